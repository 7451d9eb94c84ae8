/*
 * Holds the content URI for the user table of the com.oblavia.live provider, with defaultUri
 * aliasing it.
 */
package com.oblavia.android.apps.live.provider;

import android.net.Uri;
import android.provider.BaseColumns;

@SuppressWarnings("unused")
public final class UserContract implements BaseColumns {

    public static final Uri contentUri = Uri.parse("content://com.oblavia.live/user");
    public static final Uri defaultUri = contentUri;
}
