/*
 * Builds and fills the header row of an event screen. createView inflates the layout and adds it
 * to the container, and bindEvent then picks date, subtext, title and location by event type and
 * writes them into the held views. createView must run before bindEvent, because bindEvent writes
 * into the views that createView stores. Birthdays get a birthday date with days-to-go, age and
 * zodiac extras. Types 2 and 3 use the instance's adjusted start, and other types leave the views
 * unchanged.
 */
package com.oblavia.android.apps.live.listitem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.calutil.BirthdayUtil;
import com.oblavia.android.apps.live.calutil.EventDateTimeText;
import com.oblavia.android.apps.live.calutil.EventIcons2;
import com.oblavia.android.apps.live.calutil.EventViewUtil;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.PaddedInstance;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.widget.DayIconView;
import com.oblavia.android.apps.live.widget.NetworkImageView;

// ---------------------------------------------------------------------------
// EventHeaderHolder
// ---------------------------------------------------------------------------

/**
 * List item showing the header of an event: icon, date/time, title and location.
 */
	public class EventHeaderHolder extends ListItem
	{
		/**
		 * Set by createView; bindEvent dereferences it for any supported event type, so it must be
		 * non-null by then.
		 */
		private EventHeaderViews header;

		public void createView(LayoutInflater inflater, ViewGroup cont)
		{
			header = new EventHeaderViews(inflater, cont);
			addToGroup(header.rootView, cont);
		}

		public void bindEvent(Context context, PaddedInstance inst)
		{
			// Returns before touching any view when there is no instance or event, so earlier
			// content stays shown.
			if(inst == null || inst.getEvent() == null)
				return;

			Tech149Event event = inst.getEvent();
			String dateTimeText = null;
			String dateTimeSubText = null;
			String title = null;
			String locationText = null;
			long eventDate;

			switch(event.getType())
			{
				// Birthday branch: the date comes from the birthday in local millis and is split
				// into year, month and day with a default-zone calendar.
				case 1: // birthday
				{
					long bdayDate = BirthdayUtil.getBirthdayLocalMillis(event);
					java.util.Calendar now = java.util.Calendar.getInstance();
					now.setTimeInMillis(bdayDate);
					int year = now.get(java.util.Calendar.YEAR);
					// MONTH from java.util.Calendar is zero-based, and it is passed on to the
					// birthday helpers as is.
					int month = now.get(java.util.Calendar.MONTH);
					int day = now.get(java.util.Calendar.DAY_OF_MONTH);

					eventDate = bdayDate;
					dateTimeSubText = BirthdayUtil.getDaysToGoText(context, month, day);
					// Only plain birthdays get the extras, each joined with a bullet, giving the
					// order age, days-to-go, zodiac sign.
					if(BirthdayUtil.isPlainBirthday(context, event))
					{
						String ageText = BirthdayUtil.formatAge(context, year, month, day);
						String zodiacSign = BirthdayUtil.getZodiacSign(context, month, day, true);
						dateTimeSubText = Utility.joinNonEmpty(ageText, dateTimeSubText, " \u2022 ");
						dateTimeSubText = Utility.joinNonEmpty(dateTimeSubText, zodiacSign, " \u2022 ");
					}
					dateTimeText = BirthdayUtil.formatBirthdayDate(bdayDate);
					title = BirthdayUtil.getDisplayTitle(context, event);
					break;
				}
				// Type 3 shows a date-range text and summary but sets no location, so locationText
				// stays null.
				case 3:
				{
					eventDate = inst.getAdjustedStart();
					dateTimeText = EventDateTimeText.eventDateRangeText(context, inst, 0);
					dateTimeSubText = EventDateTimeText.eventDateSummary(context, inst);
					title = event.getTitle();
					break;
				}
				// Type 2 joins the date summary with a countdown, uses a formatted date range, and
				// is the only branch that sets a location.
				case 2:
				{
					eventDate = inst.getAdjustedStart();
					String countdownText = EventDateTimeText.countdownText(context, inst);
					String dateSummary = EventDateTimeText.eventDateSummary(context, inst);
					dateTimeText = EventViewUtil.formatDateRange(inst);
					dateTimeSubText = Utility.joinNonEmpty(dateSummary, countdownText, " \u2022 ");
					title = event.getTitle();
					locationText = event.getLocationText();
					break;
				}
				// Any other type returns before the icon or texts are written, leaving the
				// previous content in place.
				default:
					return;
			}

			// Set icon and day-of-month
			EventIcons2.bindEventDayIcon(context, event, eventDate,
					100,
					header.iconFrame, header.iconView, header.dayOfMonthView);
			// Invalidates the icon frame so it redraws after the icon and day-of-month views were
			// rebound.
			header.iconFrame.invalidate();
			// Null date and title become empty strings, while the subtext and location go through
			// setTextOrHide instead.
			header.dateTimeText.setText(dateTimeText != null ? dateTimeText : "");
			Utility.setTextOrHide(header.dateTimeSubText, dateTimeSubText);
			header.titleText.setText(title != null ? title : "");
			Utility.setTextOrHide(header.locationText, locationText);
		}

		/**
		 * Holds the inflated row and its child views, looked up once at creation so bindEvent can
		 * reuse them on each bind.
		 */
		class EventHeaderViews
		{
			View rootView;
			private FrameLayout iconFrame;
			private DayIconView dayOfMonthView;
			private NetworkImageView iconView;
			private TextView dateTimeText;
			private TextView dateTimeSubText;
			private TextView titleText;
			private TextView locationText;

			EventHeaderViews(LayoutInflater inflater, ViewGroup parent)
			{
				// Inflates without attaching to the parent; createView adds the root to the
				// container through addToGroup.
				rootView = inflater.inflate(R.layout.item_event_header, parent, false);
				iconFrame = (FrameLayout)rootView.findViewById(R.id.eventView_eventIconFrame);
				dayOfMonthView = (DayIconView)rootView.findViewById(R.id.eventView_dayOfMonth);
				iconView = (NetworkImageView)rootView.findViewById(R.id.eventView_icon);
				dateTimeText = (TextView)rootView.findViewById(R.id.eventView_dateTimeHeaderText);
				dateTimeSubText = (TextView)rootView.findViewById(R.id.eventView_dateTimeHeaderSubText);
				titleText = (TextView)rootView.findViewById(R.id.eventView_title);
				locationText = (TextView)rootView.findViewById(R.id.eventView_locationText);
			}
		}

	}
