/*
 * Forwards each alarm broadcast, with its intent, to AlarmHandler for queued handling, then sets
 * an OK result code for the sender.
 */
package com.oblavia.android.apps.live.alarm_service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives alarm broadcasts and hands them to {@link AlarmHandler}.
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmHandler.enqueueHandling(context, intent);
        setResult(Activity.RESULT_OK, null, null);
    }
}
