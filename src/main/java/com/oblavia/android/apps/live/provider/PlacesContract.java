/*
 * Holds content URIs for the places table and, in the nested VisitsContract, the visits table of
 * the com.oblavia.live provider. Both defaultUri fields alias the plain contentUri; VisitsContract
 * assigns its own in a static block.
 */
package com.oblavia.android.apps.live.provider;

import android.net.Uri;
import android.provider.BaseColumns;

@SuppressWarnings("unused")
public final class PlacesContract implements BaseColumns {

    public static final Uri contentUri = Uri.parse("content://com.oblavia.live/places");
    public static final Uri defaultUri = contentUri;

    public static final class VisitsContract implements BaseColumns {

        public static final Uri contentUri = Uri.parse("content://com.oblavia.live/visits");
        public static final Uri defaultUri;

        static {
            // the extended uri is parsed but not kept
            Uri.parse("content://com.oblavia.live/visits_ext");
            defaultUri = contentUri;
        }

    }

}
