/*
 * Carries out the user actions offered for a single birthday event: opening its detail, calling,
 * texting, e-mailing, editing, deleting, sending greetings, sharing and showing its calendar's
 * history. Screens open when a Bundle is published on the event_fragment EventBus topic, carrying
 * a MainActivity_fragmentNew target number and the event or calendar. Most actions also write a
 * LIFECYCLE log line under the given tag and report analytics through MainActivity with the
 * event's source and calendar account type. Delete and edit first reload the event from the cache
 * and keep the reloaded copy in the field.
 */
package com.oblavia.android.apps.live.calutil;

import android.content.Context;
import android.os.Bundle;

import com.oblavia.android.apps.live.BirthdayActionsFragment;
import com.oblavia.android.apps.live.MainActivity;
import com.oblavia.android.apps.live.Tech149Session;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.Tech149Calendar;
import com.oblavia.android.apps.live.model.Tech149Event;

public class EventActions
{
    /**
     * The event acted on. When it is null, every instance action returns without effect. delete
     * and edit replace it with a reloaded copy, which may itself be null.
     */
    private Tech149Event	event;
    private String	        logTag;
    
    public EventActions(String logTag, Tech149Event event)
    {
    	this.logTag = logTag;
    	this.event = event;
    }
    
	/**
	 * Returns null when there is no event. A missing calendar is recorded as the text null rather
	 * than leaving the key out.
	 */
	private Bundle buildAnalyticsBundle(MainActivity mainActivity)
	{
		if (event == null)
		{
			return null;
		}
		
		Bundle bundle = new Bundle();
		
		final Tech149Calendar cal = event.getCalendar(mainActivity);
		
		bundle.putString("tech149_source", event.getSource());
		bundle.putString("tech149_account_type", ((cal != null) ? cal.getAccountType() : "null"));
		
		return bundle;
	}

    /**
     * Logs nothing when action or event is null. A missing external id is written as null.
     */
    private void logAction(String action, Tech149Event event)
	{
    	if (event == null || action == null)
    	{
    		return;
    	}
    	
    	String externalId = event.getExternalId();
		
    	if (externalId == null)
    	{
    		externalId = "null";
    	}
    	
		String logMsg = action + " source=" + event.getSource() + " exId=" + externalId;
		DebugLog.log(DebugLog.LogCategory.LIFECYCLE, logTag, logMsg);
	}

	/**
	 * Works on a copy reloaded by cache id and does nothing when there is no session or the reload
	 * gives null. View style 1 shows the actions dialog; any other style publishes fragment target
	 * 57 with the event and logs an item view.
	 */
	public static void showEventDetail(MainActivity mainActivity, String logTag, Tech149Event event)
	{
		Tech149Event refreshedEvent = refreshEvent(mainActivity, event);
	
		if (refreshedEvent == null)
		{
			return;
		}
		
		if (EventActions2.getViewStyle(mainActivity) == 1)
		{
			BirthdayActionsFragment.newInstance(refreshedEvent).show(mainActivity.getSupportFragmentManager(), "eventAction_dialog");
						
			mainActivity.logEvent(logTag, "birthday", "tech149_actions");
			
		}
		else
		{
			Bundle args = new Bundle();
			args.putInt("MainActivity_fragmentNew", 57);
			args.putParcelable("MainActivity_event", refreshedEvent);
			EventBus.publish("event_fragment", args);
					
			Tech149Calendar cal = refreshedEvent.getCalendar(mainActivity);
			Bundle bundle = new Bundle();
			bundle.putString("tech149_source", refreshedEvent.getSource());
			bundle.putString("tech149_account_type", ((cal != null) ? cal.getAccountType() : "null"));
			
			mainActivity.logViewItemWithParams(logTag, "birthday", bundle);
		}
	}

	/**
	 * Shared by greetings and share. It publishes the target with the event and its cache id, then
	 * writes the log line and the analytics event.
	 */
	private void startFragment(MainActivity mainActivity, int target, String logAction, String analyticsAction)
	{
		if (event == null)
		{
			return;
		}
		
		Bundle args = new Bundle();
		args.putInt("MainActivity_fragmentNew", target);
		args.putParcelable("MainActivity_event", event);
		args.putLong("MainActivity_eventId", event.getCacheId());
		EventBus.publish("event_fragment", args);
		
		logAction(logAction, event);
		mainActivity.logEventWithParams(logTag, "birthday", analyticsAction, buildAnalyticsBundle(mainActivity));
	}

	/**
	 * Returns null without a session or an event; otherwise returns the result of the cache lookup
	 * under the active user.
	 */
	private static Tech149Event refreshEvent(Context context, Tech149Event event)
	{
		Tech149Session activeSession = Tech149Session.getActiveSession();
		
		if (activeSession == null || event == null)
		{
			return null;
		}
		
		Tech149Event refreshedEvent = Tech149Event.getByCacheId(context, activeSession.getUserId(), event.getCacheId());
		
		return refreshedEvent;
	}
	
	/**
	 * The number dialled is the organizer's entity extra, the same value sms uses. If it is empty,
	 * the method returns before anything is logged.
	 */
	public void call(MainActivity mainActivity)
	{
		if (event == null)
		{
			return;
		}
		
		String organizer = AttendeeUtil.getEntityExtra(event.getOrganizer());
		
		if (Utility.isEmpty(organizer))
		{
			return;
		}
		
		logAction("performCallAction", event);
		mainActivity.logEventWithParams(logTag, "birthday", "tech149_call", buildAnalyticsBundle(mainActivity));
		CalendarIntents.dialNumber(mainActivity, organizer);
	}
	
	/**
	 * A failed reload leaves the field null for later calls. Logging happens before either branch.
	 * With confirmation enabled the dialog handles the deletion; otherwise the event is
	 * soft-deleted at once.
	 */
	public void delete(MainActivity mainActivity)
	{
		event = refreshEvent(mainActivity, event);

		if (event == null)
		{
			return;
		}
		
		logAction("performDeleteAction", event);
		mainActivity.logEventWithParams(logTag, "birthday", "tech149_delete", buildAnalyticsBundle(mainActivity));
		
		if (EventActions2.isConfirmDeleteEnabled(mainActivity))
		{
			EventActions2.confirmDeleteEvent(mainActivity, event);
		}
		else
		{
			event.softDelete(mainActivity);
		}
	}
	
	public void email(MainActivity mainActivity)
	{
		if (event == null)
		{
			return;
		}
		
		// The address is the organizer's entity type, unlike call and sms, which use its extra.
		String organizer = AttendeeUtil.getEntityType(event.getOrganizer());
		
		if (Utility.isEmpty(organizer))
		{
			return;
		}
		
    	logAction("performEMailAction", event);
    	Bundle analyticsBundle = buildAnalyticsBundle(mainActivity);
    	mainActivity.logEventWithParams(logTag, "birthday", "tech149_eMail", analyticsBundle);
		CalendarIntents.composeEmail(mainActivity, new String[] { organizer }, null, null, null);
	}
	
	/**
	 * Opens target 23 with the reloaded event; unlike the other actions, it logs nothing.
	 */
	public void edit(MainActivity mainActivity)
	{
		event = refreshEvent(mainActivity, event);
		
		if (event == null)
		{
			return;
		}
		
		Bundle eventBundle = new Bundle();
		eventBundle.putInt("MainActivity_fragmentNew", 23);
		eventBundle.putParcelable("MainActivity_event", event);
		EventBus.publish("event_fragment", eventBundle);
	}

    public void sms(MainActivity mainActivity)
	{
		if (event == null)
		{
			return;
		}
		
    	String smsNumber = AttendeeUtil.getEntityExtra(event.getOrganizer());
		if (Utility.isEmpty(smsNumber))
		{
			return;
		}

		logAction("performSMSAction", event);
		mainActivity.logEventWithParams(logTag, "birthday", "tech149_SMS", buildAnalyticsBundle(mainActivity));
        CalendarIntents.sendSmsTo(mainActivity, smsNumber, null);
	}

	public void greetings(MainActivity mainActivity)
	{
		startFragment(mainActivity, 36, "performGreetingsAction", "tech149_send_greetings");
	}
	
	/**
	 * Target 60 is chosen only when the view style is not 1 and the event's calendar is an owned
	 * web calendar; every other case uses 61.
	 */
	public void share(MainActivity mainActivity)
	{
		if (event == null)
		{
			return;
		}
		
		boolean isOwnOrPublicCalendar = false;
		
		if (EventActions2.getViewStyle(mainActivity) != 1)
		{
			final Tech149Calendar cal = event.getCalendar(mainActivity);
			isOwnOrPublicCalendar = (cal != null) && cal.isOwnedWebCal();
		}
		
		startFragment(mainActivity, (isOwnOrPublicCalendar ? 60 : 61), "performShareAction", "tech149_view_share");
	}
	
	/**
	 * Needs the event's calendar and returns without one. The history screen receives the calendar
	 * and a flag saying it was opened from the detail view.
	 */
	public void viewCalendarHistory(MainActivity mainActivity)
    {
		if (event == null)
		{
			return;
		}
		
		Tech149Calendar cal = event.getCalendar(mainActivity);
		
		if (cal == null)
		{
			return;
		}
		
    	Bundle args = new Bundle();
    	args.putInt("MainActivity_fragmentNew", 42);
		args.putParcelable("MainActivity_calendar", cal);
		args.putBoolean("CalendarHistoryFragment_fromDetailView", true);
		EventBus.publish("event_fragment", args);
		
		logAction("performViewCalendarHistory", event);
		mainActivity.logViewItemList(logTag, "birthday", "calendar_history");
    }
}
