/*
 * Forwards only ACTION_PROVIDER_CHANGED broadcasts to CalendarChangedHandler.runIntentService,
 * which takes a wake lock before starting the service; other actions are ignored.
 */
package com.oblavia.android.apps.live;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CalendarChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_PROVIDER_CHANGED.equals(action)) {
            CalendarChangedHandler.runIntentService(context);
        }
    }
}
