/*
 * Holds the content URI for the uprofile table of the com.oblavia.live provider, with defaultUri
 * aliasing it.
 */
package com.oblavia.android.apps.live.provider;

import android.net.Uri;
import android.provider.BaseColumns;

@SuppressWarnings("unused")
public final class UserProfileContract implements BaseColumns {

    public static final Uri contentUri = Uri.parse("content://com.oblavia.live/uprofile");
    public static final Uri defaultUri = contentUri;
	
}
