/*
 * Holds content URIs for the weather table and, in the nested WeatherEntriesContract, the
 * weather_entries table; unlike its sibling contracts, this outer class is not final.
 */
package com.oblavia.android.apps.live.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class WeatherContract implements BaseColumns {

	public static final Uri contentUri = Uri.parse("content://com.oblavia.live/weather");
	public static final Uri defaultUri = contentUri;

	public static final class WeatherEntriesContract implements BaseColumns {

		public static final Uri contentUri = Uri.parse("content://com.oblavia.live/weather_entries");
		public static final Uri defaultUri = contentUri;
	}
}
