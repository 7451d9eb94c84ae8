/*
 * Groups content URIs of the com.oblavia.live provider for venues and its nested tables: venue
 * proposals, venue searches, venue photos and venues_searchXvenues. Of these, only
 * venues_searchXvenues also exposes an _ext path as extUri. Each defaultUri is the same Uri object
 * as its contentUri. Every class implements BaseColumns, so callers inherit the _ID and _COUNT
 * column names.
 */
package com.oblavia.android.apps.live.provider;

import android.net.Uri;
import android.provider.BaseColumns;

@SuppressWarnings("unused")
public final class VenuesContract implements BaseColumns {

    public static final Uri contentUri = Uri.parse("content://com.oblavia.live/venues");
    public static final Uri defaultUri = contentUri;

    public static final class VenuesProposalContract implements BaseColumns {

        public static final Uri contentUri = Uri.parse("content://com.oblavia.live/venues_proposal");
        public static final Uri defaultUri = contentUri;

    }

	public static final class VenueSearchXVenuesContract implements BaseColumns {

		public static final Uri contentUri = Uri.parse("content://com.oblavia.live/venues_searchXvenues");
		public static final Uri extUri = Uri.parse("content://com.oblavia.live/venues_searchXvenues_ext");
		public static final Uri defaultUri = contentUri;
	}

	
	public static final class VenueSearchContract implements BaseColumns {
		
		public static final Uri contentUri = Uri.parse("content://com.oblavia.live/venues_search");
		public static final Uri defaultUri = contentUri;
	}
	

	public static final class VenuePhotosContract implements BaseColumns {

		public static final Uri contentUri = Uri.parse("content://com.oblavia.live/venues_photos");
		public static final Uri defaultUri = contentUri;
	}

}
