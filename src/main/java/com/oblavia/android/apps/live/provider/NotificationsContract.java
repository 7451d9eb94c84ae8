/*
 * Holds URIs for the notifications table. contentUri is private, so outside code reaches it only
 * as defaultUri, next to the public notifications_ext extUri.
 */
package com.oblavia.android.apps.live.provider;

import android.net.Uri;
import android.provider.BaseColumns;

@SuppressWarnings("unused")
public final class NotificationsContract implements BaseColumns {

    private static final Uri contentUri = Uri.parse("content://com.oblavia.live/notifications");
    public static final Uri defaultUri = contentUri;

    public static final Uri extUri = Uri.parse("content://com.oblavia.live/notifications_ext");
}
