package com.oblavia.android.apps.live;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts ConnChangedHandler on connectivity changes; enabled by ConnChangedManager before Lollipop.
 */
public class ConnChangedIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnChangedHandler.startConnChangedService(context);
    }
}
