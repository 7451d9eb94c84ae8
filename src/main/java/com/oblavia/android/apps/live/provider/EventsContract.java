package com.oblavia.android.apps.live.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class EventsContract implements BaseColumns {
	
	public static final Uri contentUri = Uri.parse("content://com.oblavia.live/events");
	
	/**
	 * distinctUri and extUri are separate provider paths from contentUri; defaultUri is the plain
	 * events path.
	 */
	public static final Uri distinctUri = Uri.parse("content://com.oblavia.live/events_distinct");
	
	public static final Uri defaultUri = contentUri;

	public static final Uri extUri = Uri.parse("content://com.oblavia.live/events_ext");
	
	public static final class TodoItemsContract implements BaseColumns {
		
		public static final Uri contentUri = Uri.parse("content://com.oblavia.live/todo_items");
		public static final Uri defaultUri = contentUri;
	}

    public static final class OccurrencesContract implements BaseColumns {

        public static final Uri contentUri = Uri.parse("content://com.oblavia.live/occurrences");
        public static final Uri defaultUri = contentUri;
    }

	public static final class AttendeesContract implements BaseColumns {
		
		public static final Uri contentUri = Uri.parse("content://com.oblavia.live/attendees");
		/**
		 * Assigned in the static block, so it is set only after the attendees_ext parse. It ends
		 * up equal to contentUri.
		 */
		public static final Uri defaultUri;

		static {
			// the extended uri is parsed but not kept
			Uri.parse("content://com.oblavia.live/attendees_ext");
			defaultUri = contentUri;
		}
	}
	
}
