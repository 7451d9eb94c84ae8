/*
 * Receives Firebase Cloud Messaging callbacks and passes them on to the app. Each callback first
 * runs ensureInitialized, which sets up AppConfig and EventBus once per service instance. Incoming
 * message data then goes to GcmMessageHandler, and new tokens go to GCMRegistrationIntentService.
 */
package com.oblavia.android.apps.live;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.NetworkMonitor;
import com.oblavia.android.apps.live.integration.GCMRegistrationIntentService;
import com.oblavia.android.apps.live.integration.GcmMessageHandler;

public class GCMIntentService
    extends FirebaseMessagingService
{
    // ======================================
    // Members
    // ======================================

    private boolean initialized = false;

    // ======================================
    // Services
    // ======================================

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
        ensureInitialized();
        DebugLog.log(DebugLog.LogCategory.EXTSERVICE, "GCMIntentService",
            "onDeletedMessages");
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        // A null message is dropped before any initialization work is done.
        if (message == null) return;
        ensureInitialized();
        // Refreshes the stored connectivity state before the message handler runs.
        NetworkMonitor.updateConnected(this);
        // Exceptions from message handling are logged and swallowed, so a bad payload does not
        // propagate out of the callback.
        try {
            GcmMessageHandler.handleGcmMessage(this, message.getData());
        } catch (Exception ex) {
            DebugLog.log(DebugLog.LogCategory.EXTSERVICE, "GCMIntentService",
                "OnMessageReceived: EXCEPTION e=" + ex);
        }
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        ensureInitialized();
        NetworkMonitor.updateConnected(this);
        DebugLog.log(DebugLog.LogCategory.EXTSERVICE, "GCMIntentService",
            "onNewToken");
        // The token is queued for registration by the registration service instead of being
        // registered on this thread.
        GCMRegistrationIntentService.enqueueTokenRegistration(this, s);
    }

    // ======================================
    // Private utility methods
    // ======================================

    public void ensureInitialized()
    {
        // The flag lives on the instance, so a newly created service instance runs the
        // initialization again.
        if (!initialized) {
            AppConfig.init(this, false);
            EventBus.init();
            initialized = true;
        }
    }
} // end class GCMIntentService
