/*
 * Holds the content URI for the geocode table of the com.oblavia.live provider, with defaultUri
 * aliasing it.
 */
package com.oblavia.android.apps.live.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class GeocodeContract implements BaseColumns {

	public static final Uri contentUri = Uri.parse("content://com.oblavia.live/geocode");
	public static final Uri defaultUri = contentUri;
}
