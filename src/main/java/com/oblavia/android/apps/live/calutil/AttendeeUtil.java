/*
 * Resolves attendee pictures, relationship and status labels, and packs or unpacks a
 * colon-separated entity record. Both picture entry points feed resolveAvatar, which tries a
 * stored key, then a cache key, then an http URL, then a contact photo found by email. loadBitmap
 * turns the resulting AvatarHolder into a bitmap, fetching URL avatars through EventIcons2.
 * joinEntity builds records with colons inside fields escaped as "\:", and the getEntity* readers
 * split on unescaped colons only. hasNewAttendee checks typed addresses against an event's
 * attendee list.
 */
package com.oblavia.android.apps.live.calutil;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;

import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.framework.ImageCache;
import com.oblavia.android.apps.live.framework.ImageStorage;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.integration.AttendeeLookup;
import com.oblavia.android.apps.live.integration.CalendarEntry;
import com.oblavia.android.apps.live.model.Tech149Attendee;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.widget.NetworkImageTarget;
import com.oblavia.android.apps.live.widget.NetworkImageView;
import com.oblavia.android.apps.live.widget.RecipientValidator;

import java.util.List;

/**
Helper functions for attendees (including the organizer)
**/

public class AttendeeUtil 
{
	
	/**
	Get the picture for the given attendee
	**/
	
	public static Bitmap getEntityBitmap(Context context, CalendarEntry ent, int bitmapSize)
	{
		if (ent == null)
			return null;
		
		// For a CalendarEntry the location is used as the photo reference and the title as the
		// email, and both then go through the same resolution as attendee data.
		String photoUri = ent.getLocation();
		String email = ent.getTitle();

		return loadBitmap( context, photoUri, email, bitmapSize );		
	}

	public static Bitmap getAttendeeBitmap(Context context, Tech149Attendee attendee, int bitmapSize)
	{
		if (attendee == null)
			return null;
		
		String photoUri = attendee.getIconUrl();
		String email = attendee.getEmail();

		return loadBitmap( context, photoUri, email, bitmapSize );		
	}

	/**
	 * Unlike getAttendeeBitmap, a URL avatar comes back unloaded as type 1, so a NetworkImageView
	 * can fetch it itself through applyTo.
	 */
	public static AvatarHolder getAttendeeAvatar( Context context, Tech149Attendee attendee, int bitmapSize )
	{
		if (attendee == null)
			return null;
		
		String photoUri = attendee.getIconUrl();
		String email = attendee.getEmail();
		
		return resolveAvatar( context, photoUri, email, bitmapSize );
	}
	
	// avatar type 0 holds a bitmap, type 1 an url
	private static AvatarHolder resolveAvatar( Context context, String photoUri, String email, int bitmapSize )
	{
		AvatarHolder holder = new AvatarHolder();
		Bitmap bitmap = null;
		// The checks run in a fixed order: stored key, cache key, then an "http" prefix, which
		// also covers "https". A non-empty photoUri that matches none of them falls through to the
		// email lookup instead of failing.
		if (!Utility.isEmpty(photoUri))
		{
			if (ImageStorage.isStoredKey( photoUri ))
			{
				holder.setType( 0 );
				// The loaded bitmap may be null, yet the holder is still returned as type 0;
				// applyTo and loadBitmap pass that null on rather than trying the email path.
				bitmap = ImageStorage.loadBitmap( photoUri );
				holder.setBitmap( bitmap );
				return holder;
			}
			else if (ImageCache.isCacheKey( photoUri ))
			{
				holder.setType( 0 );
				bitmap = ImageCache.loadBitmap( photoUri );
				holder.setBitmap( bitmap );
				return holder;
			}
			else if (photoUri.startsWith( "http" ))
			{
				holder.setType( 1 );
				holder.setUrl( photoUri );
				return holder;
			}
		}
		
		if (!Utility.isEmpty(email))
		{
			// When the contact lookup yields no photo URI the whole result is null, so the caller
			// gets no holder at all rather than an empty one.
			photoUri = AttendeeLookup.findPhotoUri( context, email );
			if (photoUri == null)
				return null;
			
			holder.setType( 0 );
			bitmap = Utility.loadBitmapFromUriString(context, photoUri, bitmapSize, true);
			holder.setBitmap( bitmap );
			return holder;
		}
		
		return null;
	}

	private static Bitmap loadBitmap(Context context, String photoUri, String email, int bitmapSize)
	{
		AvatarHolder holder = resolveAvatar( context, photoUri, email, bitmapSize );
		if (holder == null)
			return null;
		
		switch (holder.getType())
        {
        case 0:
        	return holder.getBitmap();
			
        case 1:
        	// Type 1 holds only a URL, so it is converted to a bitmap here, which lets callers of
        	// this method get a bitmap for every case that resolveAvatar resolved.
        	return EventIcons2.loadBitmap( holder.getUrl(), bitmapSize);
        default:
        	return null;
        }
	}

    /**
     * type is -1 until set, 0 when bitmap is meaningful and 1 when url is meaningful; only the
     * field matching the type is read.
     */
    public static class AvatarHolder
    {
    		private int type = -1;
    		private Bitmap bitmap = null;
    		private String url = null;
    		
    		public Bitmap getBitmap()
        {
    	    	return bitmap;
        }
    		
    		public int getType()
        {
    	    	return type;
        }
    		
    		public String getUrl()
        {
    			return url;
        }
    		
    		/**
    		 * Does nothing for type -1, for type 0 with a null bitmap, or for type 1 with an empty
    		 * url, so the view keeps whatever it showed before.
    		 */
    		public void applyTo( NetworkImageView imageView )
        {
    			if (imageView == null)
    				return;
    			
    			if (type == 0 && bitmap != null)
    				imageView.setBitmapTarget( bitmap );
    			
    			else if (type == 1 && !Utility.isEmpty(url))
    				imageView.setNetworkImageTarget( new NetworkImageTarget(url) );
        }
    		
    		public void setBitmap(Bitmap bitmap)
        {
    			this.bitmap = bitmap;
        }
    		
			public void setType(int type)
        {
    	    	this.type = type;
        }
    		
    		public void setUrl(String url)
        {
    			this.url = url;
        }
    }
	
	/**
	Get a label indicating a calendar entity's relationship to the
	event for the given calendar entity
	**/
	
	public static String getRelationshipLabel(Context context, Tech149Attendee attendee)
	{
		if (attendee == null)
			return null;
		
		int rel = attendee.getRelationship();
		Resources res = context.getResources();

		// Relationship 1 is an attendee, split by whether it is the user, 2 is the organizer, 4 a
		// speaker and 3 a performer; any other value gives null.
		if (rel == 1)
		{
			if (!attendee.isSelf())
				return res.getString( R.string.calEvent_relationshipAttendee );

			else
				return res.getString( R.string.calEvent_relationshipSelfAttendee );
		}
		
		else if (rel == 2)
			return res.getString( R.string.calEvent_relationshipOrganizer );
		
		else if (rel == 4)
			return res.getString( R.string.calEvent_relationshipSpeaker );
		
		else if (rel == 3)
			return res.getString( R.string.calEvent_relationshipPerformer );
		
		return null;
	}

	/**
	Get the attendance status for the given attendee
	**/
	
	public static String getAttendeeStatusLabel(Context context, Tech149Attendee attendee, boolean usePastTense)
	{
		if (attendee == null)
			return null;
		
		int status = attendee.getStatus();
		return getStatusText( context, status, usePastTense );
	}

	/**
	Create the encoded data field for an entity entry by entering the
	values for the entity from the contact data
	**/
	
	public static String restoreEntity(Context context, String key)
	{
		if (key == null)
			return null;
		
		// Get the entity key
		
		String[] saveFields = key.split( "(?<!\\\\):", -1 );
		String content = saveFields[0];
		int fieldCount = saveFields.length;
		if (Utility.isEmpty(content))
			return key;
		
		// If the entity is not in the database just return the key.
		
		CalendarEntry ent = AttendeeLookup.lookup( context, content );
		if (ent == null)
			return key;
		
		boolean updateName = false;
		boolean updateNickname = false;
		
		if (fieldCount >= 2 && !Utility.isEmpty(saveFields[1]))
			updateName = true;
		
		if (fieldCount >= 3 && !Utility.isEmpty(saveFields[2]))
			updateNickname = true;
		
		return joinEntity( content,
						  (updateName ? saveFields[1].replace( "\\:", ":" ) : ent.getDisplayName()),
						  (updateNickname ? saveFields[2].replace( "\\:", ":" ) : ent.getLocation()),
						  ent.getTimeZone());
	}

	/**
	Create the encoded data field by joining the supplied fields
	**/
		
	public static String joinEntity(String email, String entName, String nickname, String timeZone)
	{
		return (Utility.isEmpty(email) ? "" : email)
				+ ":"
				+ (Utility.isEmpty(entName) ? "" : entName.replace( ":", "\\:" ))
				+ ":"
				+ (Utility.isEmpty(nickname) ? "" : nickname.replace( ":", "\\:" ))
				+ ":"
				+ (Utility.isEmpty(timeZone) ? "" : timeZone.replace( ":", "\\:" ));
	}

	/**
	Get the attendance status label for the given event
	**/
	
	public static String getEventStatusLabel(Context context, Tech149Event event, boolean usePastTense)
	{
		if (event == null)
			return null;
		
		int status = event.getStatus();
		return getStatusText( context, status, usePastTense );
	}

	/**
	Get the first field of an encoded entity
	**/
	
	public static String getEntityType(String key)
	{
		if (key == null)
			return null;
		
		// With a limit of -1 the split always has a first element, so a key without any colon is
		// returned whole.
		String[] saveFields = key.split("(?<!\\\\):", -1);
		return saveFields[0];
	}

	public static String getEntityName(String key)
	{
		if (key == null)
			return null;
		
		String[] saveFields = key.split("(?<!\\\\):");
		if (saveFields.length < 2)
			return null;
		
		return saveFields[1].replace( "\\:", ":" );
	}

	public static String getEntityAddress(String key)
	{
		if (key == null)
			return null;
		
		String[] saveFields = key.split("(?<!\\\\):");
		if (saveFields.length < 3)
			return null;
		
		return saveFields[2].replace( "\\:", ":" );
	}

	public static String getEntityExtra(String key)
	{
		if (key == null)
			return null;
		
		String[] saveFields = key.split("(?<!\\\\):");
		if (saveFields.length < 4)
			return null;
		
		return saveFields[3].replace( "\\:", ":" );
	}

	// status: 0 none, 1 accepted, 2 declined, 3 invited, 4 tentative, 16 organizer
	public static int getStatusIcon(int status)
	{
		// Any status not listed returns 0. Organizer status 16 shares the accepted color, and
		// invited and none share pending with tentative.
		int icon = 0;
		switch (status)
		{
		case 1:
			icon = ThemeColors.statusAccepted;
			break;
			
		case 2:
			icon = ThemeColors.statusDeclined;
			break;

		case 4:
		case 3:
		case 0:
			icon = ThemeColors.statusPending;
			break;
		
		case 16:
			icon = ThemeColors.statusAccepted;
			break;
		}
		return icon;
	}

	public static String getStatusText(Context context, int status, boolean usePastTense)
	{
		String statText = null;
		Resources res = context.getResources();
		// usePastTense picks the message form of each label. Statuses 3 and 0 share the invited
		// text, and any unlisted status returns null.
		if (status == 16)
		{
			if (!usePastTense)
				statText = res.getString( R.string.calEvent_statusOrganizer );
			else
				statText = res.getString( R.string.calEvent_statusMessageOrganizer );
		}
		else if (status == 1)
		{
			if (!usePastTense)
				statText = res.getString( R.string.calEvent_statusAccepted );
			else
				statText = res.getString( R.string.calEvent_statusMessageAccepted );
		}
		else if (status == 2)
		{
			if (!usePastTense)
				statText = res.getString( R.string.calEvent_statusDeclined );
			else
				statText = res.getString( R.string.calEvent_statusMessageDeclined );
		}
		else if (status == 3 || status == 0)
		{
			if (!usePastTense)
				statText = res.getString( R.string.calEvent_statusInvited );

			else
				statText = res.getString( R.string.calEvent_statusMessageInvited );
		}
		else if (status == 4)
		{
			if (!usePastTense)
				statText = res.getString( R.string.calEvent_statusTentative );

			else
				statText = res.getString( R.string.calEvent_statusMessageTentative );
		}

		return statText;
	}

	/**
	Check if the given address text holds a new attendee for the given event
	**/
	
	public static boolean hasNewAttendee(String addressText,Tech149Event event)
	{
		if (event == null)
			return false;
		
		if (Utility.isEmpty(addressText))
			return false;
		
		// Only addresses that pass RecipientValidator are checked. The first valid one missing
		// from the attendee list returns true, and with no attendee list at all any valid address
		// counts as new.
		Rfc822Token[] tokens = Rfc822Tokenizer.tokenize( addressText );
		if (tokens == null || tokens.length == 0)
			return false;
		
		List<Tech149Attendee> attendees = event.getAttendees();
		
		RecipientValidator validator = new RecipientValidator();
		for (int j=0; j < tokens.length; j++)
		{
			// Get the clean mail address
			
			String add = tokens[j].getAddress();
			if (!validator.isValid( add ))
				continue;
			
			// If no attendees loaded we consider there is a new attendee
			
			if (attendees == null || Tech149Attendee.findAttendee( attendees, 0, add ) == null)
				return true;
		}
		
		return false;
	}
}
