package com.oblavia.android.apps.live;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands boot and app-update broadcasts to BootCompletedHandler with the original action.
 */
public class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        BootCompletedHandler.enqueue(context, intent.getAction());
    }
}
