/*
 * Forwards the extras of a phone-state broadcast to a queued handler, so the receiver does no work
 * of its own beyond checking the action.
 */
package com.oblavia.android.apps.live;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Hands phone state changes to PhoneStateChangedHandler; enabled by PhoneStateChangedHandler.manageReceiver.
 */
public class PhoneStateChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action that reaches this receiver is dropped without a call.
        if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
            PhoneStateChangedHandler.enqueueHandling(context, intent.getExtras());
        }
    }
}
