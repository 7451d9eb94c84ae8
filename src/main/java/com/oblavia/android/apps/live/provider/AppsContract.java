/*
 * Holds the content URI for the apps table of the com.oblavia.live provider; defaultUri is the
 * same object as contentUri.
 */
package com.oblavia.android.apps.live.provider;

import android.net.Uri;
import android.provider.BaseColumns;

@SuppressWarnings("unused")
public final class AppsContract implements BaseColumns {

	public static final Uri contentUri = Uri.parse("content://com.oblavia.live/apps");
	public static final Uri defaultUri = contentUri;

}
