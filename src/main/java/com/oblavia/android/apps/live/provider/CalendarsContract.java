/*
 * Holds content URIs for the calendars table and, in the nested CalendarAudienceContract, the
 * cal_audience table of the com.oblavia.live provider; each defaultUri aliases its contentUri.
 */
package com.oblavia.android.apps.live.provider;

import android.net.Uri;
import android.provider.BaseColumns;

@SuppressWarnings("unused")
public final class CalendarsContract implements BaseColumns {

    public static final Uri contentUri = Uri.parse("content://com.oblavia.live/calendars");
    public static final Uri defaultUri = contentUri;

	public static final class CalendarAudienceContract implements BaseColumns {

        public static final Uri contentUri = Uri.parse("content://com.oblavia.live/cal_audience");
        public static final Uri defaultUri = contentUri;

	}
}
