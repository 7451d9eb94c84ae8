/*
 * Watches phone call state broadcasts on Android versions before P and turns a ring that ends
 * without being answered into a missed call action. enqueueHandling queues broadcast extras as
 * background work, and onHandleWork reads the call state from them. Three static fields carry the
 * ringing flag, the answered flag and the caller number across separate work items. manageReceiver
 * turns the receiver on or off from the saved missed call mode and the phone permission, and
 * clears that shared call state each time it runs.
 */
package com.oblavia.android.apps.live;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import androidx.core.app.JobIntentService;

import com.oblavia.android.apps.live.calutil.MissedCallUtil;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.PermissionHelper;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.Tech149Profile;

public class PhoneStateChangedHandler extends JobIntentService
{
    /**
     * Static, so the call state survives between work items and service instances within the
     * process; RINGING sets it, OFFHOOK clears it, and IDLE reads and then resets it.
     */
    private static boolean ringing;
    private static boolean offHook;
    private static String incomingNumber;

    /**
     * Per instance, so startOnce runs its setup once for each service instance, however many work
     * items that instance handles.
     */
    private boolean started = false;
    public PhoneStateChangedHandler()
    {
        started = false;
    }
    private void startOnce()
    {
        if(started)
            return;
        AppConfig.init(this, false);
        releaseApp();
        started = true;
    }

    // enables the receiver only while missed call handling is on and the phone permission is held
    public static void manageReceiver(Context context)
    {
        // From Android P on, havePerms is always false, so any nonzero mode is saved back as 0 and
        // the receiver ends up disabled.
        boolean havePerms = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? false : PermissionHelper.hasPermission(context, 1);
        int missedCallMode = Tech149Profile.getInt(context, "handleMissedCalls", MissedCallUtil.getMissedCallMode(context));

        ComponentName componentName = new ComponentName(context, PhoneStateChangedReceiver.class);
        PackageManager packageManager = context.getPackageManager();

        // A mode left on without permission is written back as off, so the saved setting and the
        // receiver state agree.
        if((missedCallMode != 0) && !havePerms)
        {
            MissedCallUtil.saveMissedCallSetting(context, 0);
            missedCallMode = 0;
            DebugLog.log(DebugLog.LogCategory.EXTSERVICE, "PhoneStateChangedHandler", "manageReceiver enabled=true havePerms=false");
        }

        if (missedCallMode == 0)
        {
            packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            DebugLog.log(DebugLog.LogCategory.EXTDEBUG, "PhoneStateChangedHandler", "manageReceiver enabled=false");
        }
        else
        {
            packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            DebugLog.log(DebugLog.LogCategory.EXTSERVICE, "PhoneStateChangedHandler", "manageReceiver enabled=true");
        }

        // reset state
        ringing = false;
        offHook = false;
        incomingNumber = null;
    }
    public static void enqueueHandling(Context context, Bundle extras)
    {
        // On Android P and later nothing is queued, which matches manageReceiver disabling the
        // receiver there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            return;
        Intent i = new Intent(context, PhoneStateChangedHandler.class);
        if(extras != null)
            i.putExtras(extras);
        // JobIntentService expects one fixed job id per service class, and 1005 is used for every
        // enqueue here.
        enqueueWork(context, PhoneStateChangedHandler.class, 1005, i);
    }
    private void reportEvent(String event)
    {
        try
        {
            // Any exception, such as the application not being a Tech149Application, is swallowed
            // so an analytics failure does not stop call handling.
            Tech149Application app = (Tech149Application) getApplication();
            app.logEvent("PhoneStateChangedHandler", "missed_calls", event);
        }
        catch(Exception ex)
        {
        }
    }

    @Override
    protected final void onHandleWork(Intent intent)
    {
        startOnce();
        // Permission is checked on every work item; without it, manageReceiver disables the
        // receiver and clears the call state before returning.
        if (!PermissionHelper.hasPermission(this, 1))
        {
            manageReceiver(this);
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "PhoneStateChangedHandler", "onHandleIntent exiting. havePerms=false");
            return;
        }

        int missedCallMode = Tech149Profile.getInt(this, "handleMissedCalls", MissedCallUtil.getMissedCallMode(this));
        if(missedCallMode == 0)
        {
            manageReceiver(this);
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "PhoneStateChangedHandler", "onHandleIntent exiting. hmc=0");
            return;
        }

        Bundle extras = intent.getExtras();
        if(extras == null)
        {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "PhoneStateChangedHandler", "onHandleIntent exiting. extras=null");
            return;
        }
        String stateString = extras.getString(TelephonyManager.EXTRA_STATE);
        if(stateString == null)
        {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "PhoneStateChangedHandler", "onHandleIntent exiting. state=null");
            return;
        }
        // Worked sequence: RINGING then IDLE leaves ringing true and offHook false at IDLE, which
        // counts as a missed call; RINGING, OFFHOOK, IDLE clears ringing at OFFHOOK, so IDLE
        // reports nothing. Any other state string leaves the fields unchanged.
        if(Utility.stringEquals(stateString, TelephonyManager.EXTRA_STATE_RINGING))
        {

            ringing = true;
            offHook = false;
            // The number may be null when the broadcast carries none, and handleMissedCall
            // receives it as is.
            incomingNumber = extras.getString("incoming_number");
        }
        else if(Utility.stringEquals(stateString, TelephonyManager.EXTRA_STATE_OFFHOOK))
        {

            ringing = false;
            offHook = true;
            incomingNumber = null;
        }
        else if(Utility.stringEquals(stateString, TelephonyManager.EXTRA_STATE_IDLE))
        {
            if (ringing)
            {
                if (!offHook)
                {
                    DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "PhoneStateChangedHandler", "onHandleIntent state=idle missedCall=true havePhoneNumber=" + (incomingNumber != null));
                    Tech149Session session = Tech149Session.getValidSession(this,"mcll", false);
                    if (session == null)
                    {
                        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "PhoneStateChangedHandler", "onHandleIntent exiting. session=null");
                        // Returning here skips the reset at the end, so the ringing state stays
                        // set until a later state replaces it.
                        return;
                    }
                    MissedCallUtil.handleMissedCall(this, incomingNumber, missedCallMode);

                    // Only mode 1 is reported as an automatic save.
                    if(missedCallMode == 1)
                        reportEvent("tech149_auto_save");
                }
            }

            // Every IDLE ends the call cycle, whether or not it was missed, so the next ring
            // starts from a clean state.
            ringing = false;
            offHook = false;
            incomingNumber = null;
        }
    }
    public void releaseApp()
    {
        try
        {
            Tech149Application app = (Tech149Application) getApplication();
            app.sendUserAnalytics();
        }
        catch(Exception ex)
        {
        }
    }
}
