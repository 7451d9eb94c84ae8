/*
 * Keeps the push-messaging token in the profile and triggers its registration. fetchInstanceToken
 * asks Firebase for the instance token and passes it to enqueueTokenRegistration, which queues it
 * as a job extra. onHandleWork stores a changed token and resets the sent flag, then calls
 * registerGcmClient whenever the token is not marked as sent. hasRegisteredToken reads the same
 * "gcmToken" and "gcmSentToken" profile keys. resendTokenIfChanged compares a given value with the
 * SHA-1 hex of the stored token and re-registers when they differ.
 */
package com.oblavia.android.apps.live.integration;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.JobIntentService;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.NetworkMonitor;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.Tech149Profile;

public class GCMRegistrationIntentService extends JobIntentService {
    public static final String TOKEN_EXTRA = "com.oblavia.android.apps.live.integration.GCMRegistrationIntentService.TOKEN_EXTRA";

    /**
     * Kept per service instance, so AppConfig and EventBus setup runs at most once for each
     * instance, however many works it handles.
     */
    private boolean initialized = false;

    /**
     * Requires both a non-empty stored token and a set sent flag; a token that is stored but not
     * sent yields false.
     */
    public static boolean hasRegisteredToken(final Context context) {
        final String token = Tech149Profile.getString(context, "gcmToken");
        final boolean has = Tech149Profile.getBoolean(context, "gcmSentToken", false);

        return !Utility.isEmpty(token) && has;
    }

    public static void fetchInstanceToken(Context context) {
        try {
            // Only success is handled: a failed task produces no log here, and only exceptions
            // thrown while requesting the task reach the catch.
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<InstanceIdResult>() {
                @Override
                public void onSuccess(InstanceIdResult result) {
                    if(result != null) {
                        GCMRegistrationIntentService.enqueueTokenRegistration(context, result.getToken());
                    }
                    else{
                        DebugLog.log(DebugLog.LogCategory.EXTSERVICE, "GCMRegistrationIntentService", "runIntentInService token=null");
                    }
                }
            });
        }
        catch(Exception e) {
            DebugLog.log(DebugLog.LogCategory.EXTSERVICE, "GCMRegistrationIntentService", "runIntentInService EXCEPTION e=" + e);
        }
    }

    public static void enqueueTokenRegistration(Context context, final String token) {
        if(Utility.isEmpty(token)) {
            DebugLog.log(DebugLog.LogCategory.EXTSERVICE, "GCMRegistrationIntentService", "runIntentInService(2) token=null");
            return;
        }

        Intent intent = new Intent(context, GCMRegistrationIntentService.class);
        intent.putExtra(TOKEN_EXTRA, token);
        // Every registration is queued under the same job id, 1006, for this service class.
        JobIntentService.enqueueWork(context, GCMRegistrationIntentService.class, 1006, intent);
    }

    public static void resendTokenIfChanged(Context context, final String token, final boolean isInit) {
        String checkToken = Tech149Profile.getString(context, "gcmToken");
        if(Utility.isEmpty(checkToken)) return;
        // The given token is expected to be the SHA-1 hex of the stored token. With nothing
        // stored, the method returns above without registering.
        if(!Utility.stringEquals(token, Utility.sha1Hex(checkToken))) {
            GcmMessageHandler.registerGcmClient(context, isInit);
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        try {
            final Bundle extras = intent.getExtras();
            if(extras == null) return;

            final String token = extras.getString(TOKEN_EXTRA);

            // AppConfig and EventBus are initialized before the profile is read and before
            // registration runs.
            this.initializeOnce();
            NetworkMonitor.updateConnected(this);

            // Compare with the stored token; a new one has to be sent again
            final String checkToken = Tech149Profile.getString(this, "gcmToken");
            boolean sentToken = Tech149Profile.getBoolean(this, "gcmSentToken", false);

            // A changed token is stored and its sent flag reset, so hasRegisteredToken reports
            // false for it until the flag is set again.
            if(!Utility.stringEquals(token, checkToken)) {
                Tech149Profile.setSystemString(this, "gcmToken", token, false);
                Tech149Profile.setSystemString(this, "gcmSentToken", "0", false);
                sentToken = false;
            }

            DebugLog.log(DebugLog.LogCategory.EXTSERVICE, "GCMRegistrationIntentService", "onHandleWork haveToken=" + !Utility.isEmpty(token)
                    + " isEqual=" + Utility.stringEquals(token, checkToken) + " sentToken=" + sentToken);

            // An unchanged token that is already marked as sent skips registration.
            if(!sentToken) {
                GcmMessageHandler.registerGcmClient(this, false);
            }
        }
        catch(Exception e) {
            DebugLog.log(DebugLog.LogCategory.EXTSERVICE, "GCMRegistrationIntentService", "onHandleIntent EXCEPTION e=" + e);
        }
    }

    public void initializeOnce() {
        if(!this.initialized) {
            AppConfig.init(this, false);

            EventBus.init();

            this.initialized = true;
        }
    }
}
