package com.oblavia.android.apps.live.calutil;

import android.content.Context;
import android.os.AsyncTask;

import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.PermissionHelper;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.integration.AttendeeLookup;
import com.oblavia.android.apps.live.integration.CalendarCollection;
import com.oblavia.android.apps.live.integration.CalendarEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * A span of text matching one or more contacts by name or nickname. Overlapping matches share one
 * span, whose entity list puts the widest match first.
 */
public class TextEntityContact extends TextSpan
{
	// -----------------------------------------------------------------------
	// Static members
	// -----------------------------------------------------------------------
	
	private static List<CalendarEntry> contacts = null;
	/**
	 * The loader thread replaces contacts only under this lock. findEntities rechecks it under the
	 * lock after an unlocked null test.
	 */
	private static final Object contactsLock = new Object();
	
	private static LoadContactsAsyncTask loadTask = null;
	
	private List<CalendarEntry> entities = new ArrayList<CalendarEntry>();

	private boolean hasImage;
	
	// -----------------------------------------------------------------------
	// Standard constructor
	// -----------------------------------------------------------------------

	private TextEntityContact(CalendarEntry ent, int start, int end)
	{
		// Call super class constructor function
		
		super( start, end );
		
		entities.add( ent );
		hasImage = !Utility.isEmpty( ent.getTimeZone());
	}
	
	// -----------------------------------------------------------------------
	// Add an entity to the TextEntityContact object
	// -----------------------------------------------------------------------
		
	private void addEntity(CalendarEntry ent, int start, int end)
	{
		// If "ent" is larger than the current range the new entity 
		// is added as first element otherwise it is added at the end
		// of the list.
		
		int cnt = getEnd() - getStart();
		// Example: a span 5..9 (width 4) meeting a match 3..12 (width 9) grows to 3..12 and puts
		// the new entity first.
		int newCnt = end - start;

		// Update the start of the range
	
		if (start < getStart())
			setStart( start );

		// Update the end of the range
			
		if (end > getEnd())
			setEnd( end );

		if (newCnt > cnt)
			entities.add( 0, ent );

		else
			entities.add( ent );
	}

	// -----------------------------------------------------------------------
	// Create the TextEntityContact objects linked to contacts contained
	// in the given String object
	// -----------------------------------------------------------------------

	static List<TextEntityContact> findEntities(Context context, String text, List<DetectedLink> linkList)
	{
		int start;
		int end;

		// Create a new TextEntityContact list
	
		List<TextEntityContact> links = new ArrayList<TextEntityContact>();

		// Check if something needs to be done
		
		if (Utility.isEmpty(text) || text.length() < 3)
			return links;
		
		// Check if the calendar entities need to be loaded
		
		if (contacts == null)
		{
			// The first call only starts the background load and returns an empty list. Matches
			// are found once a later call sees the loaded contacts. Without permission 4, every
			// call ends here.
			if (PermissionHelper.hasPermission(context, 4))
				loadContacts( context, false );
				
			return links;
		}
		
		synchronized (contactsLock)
		{
			// If no contacts present we return the empty list
			
			if (contacts == null)
				return links;
			
			// Loop through the contacts
			
			boolean ok;
			for (CalendarEntry ent : contacts)
			{
				// Retrieve the name
				
				String name = ent.getDisplayName();
				String nickname = ent.getNickname();

				// Check if we have a match for the name
				
				start = -1;
				end = -1;
				ok = false;

				// Names shorter than 3 characters are ignored. "Ann Lee" in "Call Ann Lee now"
				// gives 5..11; the space at 8 lets it count without DetectedLink.isValidRange.
				if (name != null && name.length() >= 3)
				{
					start = text.indexOf( name );
					if (start != -1)
					{
						end = start + name.length() - 1;
						for (int j = start; j < end; j++)
						{
							if (Character.isWhitespace( text.charAt( j ) ))
							{
								ok = true;
								break;
							}
						}
					}
				}
					
				// Check if we have a match for the nickname
				
				if (start == -1 && nickname != null && nickname.length() >= 3)
				{
					// The nickname is tried only when the name was not found at all. A found name
					// stops it, even if that name match is rejected below.
					start = text.indexOf( nickname );
					if (start != -1)
						end = start + nickname.length() - 1;
				}
					
				// Check if the matching occurrence is valid
				
				if (start == -1 || !(ok || DetectedLink.isValidRange( linkList, start, end )))
					continue;
				
				// Check if this entity matches an occurrence captured
				// by earlier found entity
				
				TextEntityContact oldEnt = TextEntityContact.findOverlapping( start, end, links );
				if (oldEnt == null)
				{
					// This is a new match so add it to the list
					
					oldEnt = new TextEntityContact( ent, start, end );
					links.add( oldEnt );
				}
				else
				{
					// Has overlap with an earlier entity so just
					// add to the range represented by the earlier
					// existing entity object
					
					oldEnt.addEntity( ent, start, end );
				}
			}
		}
		
		return links;
	}

	// -----------------------------------------------------------------------
	// Find an existing TextEntityContact that overlaps the given range
	// -----------------------------------------------------------------------
									
	private static TextEntityContact findOverlapping(int start, int end, List<TextEntityContact> links)
	{
		if (links == null)
			return null;
		
		// Ends are inclusive, so 2..5 and 5..8 overlap. The first overlapping span wins, so a
		// match bridging two spans joins only the earlier one.
		for (TextEntityContact link : links)
		{
			// Check for overlap with the current range
			
			if (link.getStart() <= end && link.getEnd() >= start)
				return link;
		}
		return null;
	}

	static boolean hasImageEntity( List<TextEntityContact> links )
    {
		if (links == null)
			return false;
		
		for (TextEntityContact link : links)
		{
			if (link.hasImage)
				return true;
		}
		
		return false;
    }
	
	// -----------------------------------------------------------------------
	// Preload contact data into cache in the background
	// -----------------------------------------------------------------------

	private static void loadContacts(Context context, boolean forceLoad)
	{
		// isTaskRunning keeps a second loader from starting. A load that yields no collection
		// leaves contacts null, so the next findEntities call retries.
		if ((forceLoad || contacts == null) && !Utility.isTaskRunning( loadTask ))
		{
			if (forceLoad)
				AttendeeLookup.clearCache();

			loadTask = new LoadContactsAsyncTask();
			loadTask.execute( context );
		}
	}

	// -----------------------------------------------------------------------
	// Functions to access members
	// -----------------------------------------------------------------------

	public List<CalendarEntry> getEntities()
	{
		return this.entities;
	}

	// -----------------------------------------------------------------------
	// LoadContactsAsyncTask class
	// -----------------------------------------------------------------------

	private static class LoadContactsAsyncTask extends AsyncTask<Context, Void, Void>
	{
		// -----------------------------------------------------------------------
		// Load the contact entries in the background
		// -----------------------------------------------------------------------

		@Override
		protected Void doInBackground(Context... context)
		{
			CalendarCollection coll;

			long startTime = System.currentTimeMillis();
			int contactCount = 0;

			coll = AttendeeLookup.loadAttendees(context[0]);
			if (coll != null)
				contactCount = coll.size();
				
			long endTime = System.currentTimeMillis() - startTime;

			// Swapped under the same lock findEntities holds while iterating the list.
			synchronized (contactsLock)
			{
				contacts = (coll != null ? coll.getCalendars() : null);
			}

			DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "TextEntityContact", "loadContactsAsyncTask cnt=" + contactCount + " time=" + endTime);

			return null;
		}
	}
}
