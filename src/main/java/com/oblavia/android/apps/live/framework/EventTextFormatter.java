package com.oblavia.android.apps.live.framework;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat;

import com.oblavia.android.apps.live.calutil.EventIcons2;
import com.oblavia.android.apps.live.model.Tech149Event;

/**
 * Builds the wearable extender that StatusBarNotification.setStyle applies: the notification's
 * picture becomes the background shown on a watch.
 */
public class EventTextFormatter {

    /** A null image gives an extender without background. */
    public static NotificationCompat.Extender buildStyle(Context context, Bitmap image) {
        NotificationCompat.WearableExtender extender = new NotificationCompat.WearableExtender();
        if (image != null) {
            extender.setBackground(image);
        }
        return extender;
    }

    /** Uses the event's own picture, at the size of a notification's large icon. */
    public static NotificationCompat.Extender buildStyle(Context context, Tech149Event event) {
        int sizeDp = (int) (StatusBarNotification.getLargeIconSize(context) / AppConfig.getDensity());
        Bitmap image = (event != null) ? EventIcons2.eventBitmap(context, event, sizeDp) : null;
        return buildStyle(context, image);
    }
}
