/*
 * Shows the details of one birthday event on a full page. The event comes from setEvent, from
 * saved state in onCreate, or from the fragment arguments in onCreateView if it is still unset.
 * refreshView rebuilds the date header, the subheader text and two card sections (contact and
 * details) from that event. Every card and action-bar button makes a new EventActions for the
 * current event and runs one action on it. onActivityCreated, which runs after onCreateView,
 * builds the EventIcons that getNotesProvider hands to the base class.
 */
package com.oblavia.android.apps.live;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.oblavia.android.apps.live.calutil.AttendeeUtil;
import com.oblavia.android.apps.live.calutil.BirthdayUtil;
import com.oblavia.android.apps.live.calutil.EventActions;
import com.oblavia.android.apps.live.calutil.EventIcons;
import com.oblavia.android.apps.live.calutil.EventViewUtil;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.Tech149Calendar;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.listitem.EventActionItem.EventActionData;
import com.oblavia.android.apps.live.listitem.SectionHeaderItem;

import java.util.Calendar;

/**
 * 
 * Full-page view to display the details of a birthday
 * 
 */
public class ViewBirthdayFragment extends EventViewFragment {

	/**
	 * The one event this page shows. refreshView does nothing while it is null.
	 */
	private Tech149Event currentEvent;
	/**
	 * Stays null until onActivityCreated, so getNotesProvider returns null before then.
	 */
	private EventIcons eventActions = null;
	/**
	 * Found in onCreateView. refreshView clears both before refilling them, so repeated refreshes
	 * never stack duplicate cards.
	 */
	private LinearLayout contactItems, detailItems;

	@Override
	protected Tech149Event getEvent() {
		return currentEvent;
	}

	@Override
	protected EventIcons getNotesProvider() {
		return eventActions;
	}

	@Override
	protected long getInstanceTime() {
		// Local birthday time in milliseconds. refreshView uses it for the header date, the age
		// and days-to-go text, and the reminder card.
		return BirthdayUtil.getBirthdayLocalMillis(currentEvent);
	}

	@Override
	protected void refreshView() {
		super.refreshView();

		if (currentEvent == null)
			return;

		//	Make sure calendar exists
		Tech149Calendar calendar = currentEvent.getCalendar(activity);
		if (calendar == null)
			return;

		//	Populate date/time
		long bdayTime = getInstanceTime();
		// Splits the time into year, month and day with the default Calendar. The month is
		// zero-based as in java.util.Calendar (January is 0) and goes to BirthdayUtil unchanged.
		Calendar bday = Calendar.getInstance();
		bday.setTimeInMillis(bdayTime);
		int bdayYear = bday.get(Calendar.YEAR);
		int bdayMonth = bday.get(Calendar.MONTH);
		int bdayDay = bday.get(Calendar.DAY_OF_MONTH);

		// Set title and details
		String title = BirthdayUtil.getDisplayTitle(activity, currentEvent);
		// Age text and days-to-go text are joined with " • " as the separator for the subheader.
		String details = Utility.joinNonEmpty(BirthdayUtil.formatAge(activity, bdayYear, bdayMonth, bdayDay),
				BirthdayUtil.getDaysToGoText(activity, bdayMonth, bdayDay), " • ");
		// Only plain birthdays get the zodiac sign appended, again after " • ".
		if (BirthdayUtil.isPlainBirthday(activity, currentEvent)) {
			details = Utility.joinNonEmpty(details,
					BirthdayUtil.getZodiacSign(activity, bdayMonth, bdayDay, true), " • ");
		}
		setDateTimeHeader(BirthdayUtil.formatBirthdayDate(bdayTime));
		setDateTimeSubHeader(details);
		// A null display title is shown as an empty string.
		setTitleText(title == null ? "" : title);

		// Fill in contact card if necessary
		contactItems.removeAllViews();
		new SectionHeaderItem(getString(R.string.calBirthday_contactHeader)).createView(inflater, contactItems);
		// Set when any contact card is added. If it stays false, the whole contact section, header
		// included, is hidden.
		boolean add = false;
		if (BirthdayUtil.isPlainBirthday(activity, currentEvent)) {
			EventActionData data = new EventActionData();
			data.title = getString(R.string.moduleAction_birthdayMessage);
			data.subtitle = getString(R.string.moduleAction_birthdayMessageShareGreetings);
			data.fallbackIconRes = R.drawable.action_bday_40;
			data.iconTint = getColorScheme();
			data.rowClickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					shareGreeting();
				}

			};
			EventViewUtil.addCard(inflater, contactItems, data);
			add = true;
		}
		// The contact data comes from the organizer string. getEntityType's result labels the
		// email card, and getEntityExtra's labels the call and SMS cards.
		String organizer = currentEvent.getOrganizer();
		String name = AttendeeUtil.getEntityType(organizer);
		String contact = AttendeeUtil.getEntityExtra(organizer);
		if (!Utility.isEmpty(name)) {
			EventActionData data = new EventActionData();
			data.title = getString(R.string.detailAction_email);
			data.subtitle = name;
			data.fallbackIconRes = R.drawable.action_email_40;
			data.iconTint = getColorScheme();
			data.rowClickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					emailContact();
				}
			};
			EventViewUtil.addCard(inflater, contactItems, data);
			add = true;
		}
		// One contact value yields two cards, call and SMS, with the same subtitle.
		if (!Utility.isEmpty(contact)) {
			EventActionData data = new EventActionData();
			data.title = getString(R.string.detailAction_call);
			data.subtitle = contact;
			data.fallbackIconRes = R.drawable.action_call_40;
			data.iconTint = getColorScheme();
			data.rowClickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					callContact();
				}
			};
			EventViewUtil.addCard(inflater, contactItems, data);
			// A new data object for the SMS card, so the call card's fields are not changed
			// afterwards.
			data = new EventActionData();
			data.title = getString(R.string.detailAction_sms);
			data.subtitle = contact;
			data.fallbackIconRes = R.drawable.action_message_40;
			data.iconTint = getColorScheme();
			data.rowClickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					smsContact();
				}
			};
			EventViewUtil.addCard(inflater, contactItems, data);
			add = true;
		}
		contactItems.setVisibility(add ? View.VISIBLE : View.GONE);

		//	Fill in other information
		detailItems.removeAllViews();
		new SectionHeaderItem(getString(R.string.calEvent_detailHeader)).createView(inflater, detailItems);
		// The pending-changes card is added only when buildDirtyItem returns non-null. The
		// calendar and reminder cards are always added.
		EventActionData data = buildDirtyItem(calendar, currentEvent);
		if (data != null)
			EventViewUtil.addCard(inflater, detailItems, data);
		data = buildCalendarItem(calendar, currentEvent);
		EventViewUtil.addCard(inflater, detailItems, data);
		// The reminder card is built from the same birthday time used for the header.
		data = buildReminderItem(calendar, currentEvent, bdayTime);
		EventViewUtil.addCard(inflater, detailItems, data);
	}

	@Override
	protected void onViewClicked(View view) {
		// These three ids are the action-bar layouts passed to bindClick in onCreateView. Any
		// other id is ignored.
		switch (view.getId()) {
			case R.id.eventViewAction_editLayout:
				editEvent();
				break;
			case R.id.eventViewAction_deleteLayout:
				deleteEvent();
				break;
			case R.id.eventViewAction_shareLayout:
				shareEvent();
				break;
		}
	}

	@Override
	protected void onAudienceClicked() {
		// Opens the calendar history for the current event.
		new EventActions("ViewBirthdayFragment", currentEvent).viewCalendarHistory(activity);
	}

	// ***********************************************************************//
	// Event Actions //
	// ***************************************************************************//
	/**
	 * Method which calls a contact
	 */
	private void callContact() {
		// Each action wraps the current event in a new EventActions tagged with this screen's
		// name. Later changes to currentEvent therefore take effect on the next click.
		new EventActions("ViewBirthdayFragment", currentEvent).call(activity);
	}

	/**
	 * Method which deletes the current event (prompt)
	 */
	private void deleteEvent() {
		new EventActions("ViewBirthdayFragment", currentEvent).delete(activity);
	}

	/**
	 * Method which emails a contact
	 */
	private void emailContact() {
		new EventActions("ViewBirthdayFragment", currentEvent).email(activity);
	}

	/**
	 * Method which edits the current event
	 */
	private void editEvent() {
		new EventActions("ViewBirthdayFragment", currentEvent).edit(activity);
	}

	/**
	 * Method which shares a birthday message for the current event
	 */
	private void shareGreeting() {
		new EventActions("ViewBirthdayFragment", currentEvent).greetings(activity);
	}

	/**
	 * Method which texts a contact
	 */
	private void smsContact() {
		new EventActions("ViewBirthdayFragment", currentEvent).sms(activity);
	}

	/**
	 * Method which shares the current event
	 */
	private void shareEvent() {
		new EventActions("ViewBirthdayFragment", currentEvent).share(activity);
	}

	//	***************************************************************************//
	//	Lifecycle Methods //
	//	***************************************************************************/
	/**
	 * Method which sets the current event
	 * 
	 * @param event
	 *            The event to set
	 */
	public void setEvent(Tech149Event event) {
		// If saved state exists, onCreate replaces this value with the restored event.
		currentEvent = event;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// create the notes provider
		eventActions = new EventIcons(activity, currentEvent);
		// Links are parsed right after construction so the notes provider is ready before the page
		// is shown.
		eventActions.parseLinks(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//	Load event from saved instance state, if necessary
		if (savedInstanceState != null)
			currentEvent = savedInstanceState.getParcelable("ViewBirthdayFragment_currentEvent");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// If the base class gives no view, nothing is looked up or bound.
		if (view == null)
			return null;

		//	Load event if necessary
		if (currentEvent == null)
			currentEvent = loadEventFromArguments();

		//	Load views
		contactItems = (LinearLayout) view.findViewById(R.id.eventView_contactItems);
		detailItems = (LinearLayout) view.findViewById(R.id.eventView_detailItems);
		LinearLayout editLayout = (LinearLayout) view.findViewById(R.id.eventViewAction_editLayout);
		LinearLayout deleteLayout = (LinearLayout) view.findViewById(R.id.eventViewAction_deleteLayout);
		LinearLayout shareLayout = (LinearLayout) view.findViewById(R.id.eventViewAction_shareLayout);
		ImageView editImage = (ImageView) view.findViewById(R.id.eventViewAction_edit);
		ImageView deleteImage = (ImageView) view.findViewById(R.id.eventViewAction_delete);
		ImageView shareImage = (ImageView) view.findViewById(R.id.eventViewAction_share);

		//	Set colors
		boolean unavailable = isEventUnavailable(currentEvent);
		deleteImage.setColorFilter(getThemeAccent());
		editImage.setColorFilter(unavailable ? getThemeColor() : getThemeAccent());
		shareImage.setColorFilter(getThemeAccent());

		// handle click
		if (!unavailable)
			bindClick(editLayout);
		bindClick(deleteLayout);
		bindClick(shareLayout);

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		//	Save current event
		outState.putParcelable("ViewBirthdayFragment_currentEvent", currentEvent);
	}

	@Override
	public int getLayoutResId() {
		return R.layout.fragment_view_birthday;
	}

	@Override
	public String getScreenName() {
		return "ViewBirthdayFragment";
	}
}
