/*
 * A screen for creating, copying and editing one calendar event. It keeps a working copy in the
 * event field and fills every widget from it in refreshViews. Before any picker opens,
 * syncFieldsToEvent copies the typed text back into the event. Picker results come back through
 * EventBus subscriptions into onPickerResult, or through onActivityResult for gallery, camera,
 * attachment and place pickers. setEvent or loadInstance must run before onCreateView, which
 * otherwise builds a default event; a save runs through validation, an optional invitation prompt,
 * then persistEvent.
 */
package com.oblavia.android.apps.live;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.util.Rfc822Tokenizer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.model.LatLng;
import com.oblavia.android.apps.live.calutil.AttendeeUtil;
import com.oblavia.android.apps.live.calutil.CalendarNotifications;
import com.oblavia.android.apps.live.calutil.CalendarUtil;
import com.oblavia.android.apps.live.calutil.EvUtilAttachment;
import com.oblavia.android.apps.live.calutil.EventDateTimeText;
import com.oblavia.android.apps.live.calutil.EventIcons;
import com.oblavia.android.apps.live.calutil.EventIcons2;
import com.oblavia.android.apps.live.calutil.EventUtil;
import com.oblavia.android.apps.live.calutil.PlaceSelector;
import com.oblavia.android.apps.live.calutil.RecurrenceUtil;
import com.oblavia.android.apps.live.calutil.ReminderUtils;
import com.oblavia.android.apps.live.framework.ActivityHeaderHelper;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DebugLog.LogCategory;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.Subscription;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.integration.AndroidCalendarSync;
import com.oblavia.android.apps.live.integration.GoogleAccountSync;
import com.oblavia.android.apps.live.integration.GooglePlayServices;
import com.oblavia.android.apps.live.model.PaddedInstance;
import com.oblavia.android.apps.live.model.Tech149CalAudience;
import com.oblavia.android.apps.live.model.Tech149Calendar;
import com.oblavia.android.apps.live.model.Tech149Category;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.model.Tech149EventXProp;
import com.oblavia.android.apps.live.model.Tech149Geocode;
import com.oblavia.android.apps.live.listitem.AttachmentItem;
import com.oblavia.android.apps.live.listitem.ButtonRowItem;
import com.oblavia.android.apps.live.listitem.ListItem;
import com.oblavia.android.apps.live.widget.DatePickerFragment;
import com.oblavia.android.apps.live.widget.DayIconView;
import com.oblavia.android.apps.live.widget.NetworkImageView;
import com.oblavia.android.apps.live.widget.RecipientValidator;
import com.oblavia.android.apps.live.widget.ScreenFragment;
import com.oblavia.android.apps.live.widget.Tech149AutoCompleteTextView;
import com.oblavia.android.apps.live.widget.Tech149RecipientEditTextView;
import com.oblavia.android.apps.live.widget.TimePickerFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Implements the date and time picker callbacks: openDateTimePicker hands target id 1 for the
 * start and 3 for the end to the pickers, and onDateChosen and onTimeSelected branch on those same
 * ids.
 */
public class CalEventEditFragment extends ScreenFragment implements DatePickerFragment.DateSetCallback, TimePickerFragment.TimeSetListener {

    ////////////////////////////////////////////////////////////
    //
    // internals
    //
    private MainActivity activity = null;
    /**
     * Kept from onCreateView so that refreshViews can inflate the attachment rows it rebuilds on
     * every refresh.
     */
    private LayoutInflater inflater = null;

    /**
     * All widget references below are looked up once in onCreateView and stay null until then;
     * refreshViews assumes every one of them exists.
     */
    private DayIconView dayIcon = null;
    private NetworkImageView eventIcon = null;
    private ImageView editPhotoIcon = null;
    private ImageView takePhotoIcon = null;
    private ImageView editColorIcon = null;
    private LinearLayout categoryLayout = null;
    private ImageView categoryIcon = null;
    private Button categoryButton = null;
    private Tech149AutoCompleteTextView titleText = null;
    private Button calendarButton = null;
    private View calendarSourceView = null;
    private Button startTimeButton = null;
    private Button startDateButton = null;
    private Button endTimeButton = null;
    private Button endDateButton = null;
    private ImageView allDayToggle = null;
    private Tech149AutoCompleteTextView locationText = null;
    private Button reminderButton = null;
    private LinearLayout recurrenceLayout = null;
    private Button recurrenceButton = null;
    private LinearLayout attendeesLayout = null;
    private Tech149RecipientEditTextView attendeesEditText = null;
    private Button attendeesReadOnlyButton = null;
    private Button attendeesTrialButton = null;
    private LinearLayout attachmentsLayout = null;
    private EditText notesEditText = null;
    private ImageView recurrenceIcon = null;
    private ImageView reminderIcon = null;
    private LinearLayout spinningWheel = null;
    private ImageView locationIcon = null;
    private ImageView locationSearchIcon = null;
    private ImageView locationAttributionIcon = null;
    private TextView locationAttributionText = null;

    /**
     * Static, so one flag is shared by all instances. requestReload sets it, and the next
     * onCreateView passes it to the attendee adapter's reloadAttendees and then clears it.
     */
    private static boolean reloadAttendees = false;
    /**
     * The four subscriptions are created in onActivityCreated, subscribed in onStart and
     * unsubscribed in onStop, so title bar, picker and async results reach this screen only while
     * it is started.
     */
    private Subscription titleBarRightHandler = null;
    private Subscription titleBarLeftHandler = null;
    private Subscription dialogHandler = null;
    private Subscription asyncTaskHandler = null;

    ////////////////////////////////////////////////////////////
    //
    // internals
    //
    private Tech149Event event = null;
    private RecipientValidator attendeeValidator = new RecipientValidator();
    /**
     * Set once the place autocomplete has been launched, and cleared by any activity result;
     * pickPlace refuses to launch a second time while it is set. It is saved and restored with the
     * instance state.
     */
    private boolean placePickerPending = false;
    /**
     * True when the fragment was given an arguments bundle; it is passed to handleBackToHome when
     * the user leaves without saving.
     */
    private boolean launchedWithArguments = false;
    /**
     * Attachment props of the event, shared with the EvUtilAttachment helpers, which add to and
     * remove from this list. A null value means none are loaded; the list is written to and read
     * back from the saved bundle.
     */
    private List<Tech149EventXProp> attachments = null;
    /**
     * lastDtStart, lastDtEnd and lastTimeZone hold the timed values from before toggleAllDay
     * switched the event to all-day, so switching back restores them; -1 means nothing has been
     * recorded.
     */
    private long lastDtStart = -1L;
    private long lastDtEnd = -1L;
    /**
     * The calendar id the event had when it was loaded; persistEvent compares it with the current
     * calendar id to detect that the user moved the event to another calendar.
     */
    private long lastCalId = -1L;
    private String lastTimeZone = null;
    /**
     * Attendee addresses as one string. It is filled from the launch arguments, from the loaded
     * event's attendee names, or from the attendee field when that field is visible, and is passed
     * to commitWithProps on save.
     */
    private String attendeeEmails = null;
    /**
     * initialStart and initialEnd are minute values handed to createDefaultEvent; they only matter
     * when onCreateView has to build a new event, and -1 is passed through unchanged.
     */
    private int initialStart = -1;
    private int initialEnd = -1;
    private boolean isCopyAction = false;
    /**
     * 0 means a picked color goes to the event's main color; any other value sends it to the
     * foreground color. It is kept so the color picker reopens with the last choice.
     */
    private int colorApplyTo = 0;

    /**
     * With no event yet, attendee editing is allowed. Otherwise the decision depends on the
     * event's calendar. canEditAttendeesIn dereferences the event, which is why the null check has
     * to come first.
     */
    private boolean canEditAttendees() {
        if (event == null) {
            return true;
        }
        Tech149Calendar calendar = event.getCalendar(activity);
        return canEditAttendeesIn(calendar);
    }

    /**
     * Combined with canWriteCalendar, this is true exactly when the calendar exists and the event
     * is not owned by another user. For an event owned by another user it returns false even if
     * the calendar is writable.
     */
    private boolean canEditAttendeesIn(Tech149Calendar calendar) {
        if (!canWriteCalendar(calendar)) {
            return false;
        }
        return !event.isOwnedByOther();
    }

    /**
     * The positive button is Cancel and only closes the dialog, as do a back press or an outside
     * tap, since the dialog is cancelable. Discard first removes attachment props that were never
     * saved and then leaves the screen.
     */
    private void showDiscardDialog() {

        DebugLog.log(LogCategory.LIFECYCLE, "CalEventEditFragment", "confirmDiscardChanges");

        String message = getResources().getString(R.string.calEvent_editMessageDiscardChanges);

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity, DesignTheme.getAlertDialogStyle());
        alertBuilder.setMessage(message);
        alertBuilder.setCancelable(true);
        alertBuilder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertBuilder.setNegativeButton(R.string.discard, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Tech149EventXProp.removeUnsavedProps(activity, attachments);
                activity.handleBackToHome(launchedWithArguments);
            }
        });

        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    /**
     * Not cancelable, so the user must choose one answer. Both answers persist the event and leave
     * the screen; they differ only in whether invitations are sent.
     */
    private void confirmSendInvitations() {

        String message = getResources().getString(R.string.calEvent_editMessageSendInvitations);

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity, DesignTheme.getAlertDialogStyle());
        alertBuilder.setMessage(message);
        alertBuilder.setCancelable(false);
        alertBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                persistEvent(true);
                activity.finishOrReturnHome();
            }
        });
        alertBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                persistEvent(false);
                activity.finishOrReturnHome();
            }
        });

        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    /**
     * Does nothing without an active session. When an already stored event (cache id not -1) now
     * has a calendar id different from lastCalId, the stored row is soft-deleted first and the
     * event is replaced by a copy built with the same constructor flag that loadInstance uses for
     * copies and exceptions; the copy is then committed. For example, an event loaded from
     * calendar 7 and saved in calendar 9 takes this path.
     */
    private void persistEvent(boolean sendInvites) {

        Tech149Session session = Tech149Session.getActiveSession();
        if (session == null) {
            return;
        }
        long userId = session.getUserId();
        boolean calendarChanged = false;
        if (event.getCacheId() != -1L && event.getCalId() != lastCalId) {
            calendarChanged = true;
        }
        boolean haveLocation = !Utility.isNullOrEmpty(event.getLocation());
        boolean haveBitmap = !Utility.isNullOrEmpty(event.getIconUrl());

        DebugLog.log(LogCategory.DATA, "CalEventEditFragment", "saveEvent source=" + event.getSource() + " haveLocation=" + haveLocation + " haveBitmap=" + haveBitmap + " calChanged=" + calendarChanged + " haveAtts=" + (!Utility.isNullOrEmpty(attendeeEmails)));

        if (calendarChanged) {
            Tech149Event.getByCacheId(activity, userId, event.getCacheId()).softDelete(activity);
            event = new Tech149Event(event, true);
        }
        // Computed after any replacement, so the logged action follows the cache id of the event
        // that is actually committed.
        String eventAction = (event.getCacheId() != -1L ? "tech149_update" : "tech149_create");

        event.commitWithProps(activity, userId, attendeeEmails, sendInvites, attachments);
        activity.logEvent("CalEventEditFragment", "event", eventAction);
    }

    /**
     * Package-visible hook that asks the next onCreateView of any instance to have the attendee
     * adapter reload its attendees.
     */
    static void requestReload() {
        reloadAttendees = true;
    }

    ////////////////////////////////////////////////////////////
    //
    // internals
    //

    // midnight UTC of the given local day, or of the following day when dayOffset is 1
    private long dayBoundaryMillis(long inMillis, int dayOffset) {
        // The year, month and day are read in the device's default time zone, then rebuilt as
        // midnight UTC. A local evening that is already the next day in UTC therefore still maps
        // to the local day, not to the UTC day.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(inMillis);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        // clear() drops every field and the old instant before the zone switches to UTC, so only
        // the year, month and day set next decide the result.
        cal.clear();
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        cal.set(year, month, day, 0, 0, 0);
        // Only 1 moves to the next day; any other value behaves like 0. toggleAllDay uses 1 for
        // the end, which gives an exclusive end at the next midnight.
        if (dayOffset == 1) {
            cal.add(Calendar.DATE, 1);
        }
        return cal.getTimeInMillis();
    }

    /**
     * Uses the title field to locate the window whose soft keyboard is hidden, so it needs the
     * views from onCreateView.
     */
    private void hideKeyboard() {
        Utility.hideSoftKeyboard(activity, titleText);
    }

    /**
     * Pushes the event into every widget, including the title, location and notes text. Typed text
     * that has not been copied back by syncFieldsToEvent is therefore overwritten. It returns
     * early without a session or when the event's calendar cannot be found, leaving widgets and
     * the spinner as they were. It is called after every change and is synchronized.
     */
    private synchronized void refreshViews() {

        Tech149Session session = Tech149Session.getActiveSession();
        if (session == null) {
            return;
        }

        String title = event.getTitle();
        boolean allDay = event.isAllDay();
        String location = event.getLocationText();
        String notes = event.getDescription();
        Tech149Calendar calendar = event.getCalendar(activity);
        if (calendar == null) {
            return;
        }
        boolean isLocalCalendar = Utility.stringEquals(calendar.getSource(), "android_calendar");
        boolean isGoogleCalendar = Utility.stringEquals(calendar.getSource(), "google_calendar");
        Tech149Category category = Tech149Category.findByName(activity, session.getUserId(), event.getEventCat());

        String startDateLong = EventUtil.formatEventTime(event, true);
        String endDateLong = EventUtil.formatEventTime(event, false);
        String startTime = EventDateTimeText.formatTimeNow(event.getDTStart());
        String endTime = EventDateTimeText.formatTimeNow(event.getDTEnd());
        String reminderText = EventDateTimeText.reminderSummary(activity, event);

        long eventDtStart = event.getEffectiveStart();

        EventIcons2.bindEventDayIcon(activity, event, eventDtStart, 100, null, eventIcon, dayIcon);

        calendarButton.setText(calendar.getCalName());
        calendarSourceView.setBackgroundDrawable(EventIcons2.calendarDrawable(activity, calendar, 24));

        // The category row appears only for Tech149 account, shared or Google calendars. A
        // category without an icon falls back to the tinted default icon and the generic label.
        if ((!calendar.isTech149Account()) && (!calendar.isSharedCalendar()) && (!isGoogleCalendar)) {
            categoryLayout.setVisibility(View.GONE);
        } else {
            categoryLayout.setVisibility(View.VISIBLE);
            if ((category != null) && (category.getIcon(activity) != null)) {
                categoryIcon.clearColorFilter();
                categoryIcon.setImageBitmap(category.getIcon(activity));
                categoryButton.setText(category.getTitle() != null ? category.getTitle() : "");
            } else {
                categoryIcon.setColorFilter(getColorScheme());
                categoryIcon.setImageResource(R.drawable.event_edit_category_40);
                categoryButton.setText(R.string.category);
            }
        }
        titleText.setText(title != null ? title : "", false);
        startDateButton.setText(startDateLong);
        startTimeButton.setText(startTime);
        endDateButton.setText(endDateLong);
        endTimeButton.setText(endTime);
        Utility.setCheckmarkIconDefault(allDayToggle, allDay);
        // INVISIBLE rather than GONE keeps the space of the time buttons in the layout, so the
        // date buttons do not move when all-day is switched.
        if (allDay) {
            startTimeButton.setVisibility(View.INVISIBLE);
            endTimeButton.setVisibility(View.INVISIBLE);
        } else {
            startTimeButton.setVisibility(View.VISIBLE);
            endTimeButton.setVisibility(View.VISIBLE);
        }
        locationText.setText(location != null ? location : "", false);
        updateLocationIcon();
        boolean havePlacePicker = GooglePlayServices.isGooglePlayAvailable(activity);
        boolean isGoogleLocation = Utility.containsText(event.getLocationId(), "google");
        // The place search icon appears only when Google Play services are available. Without it,
        // the right padding of the location field is set to its left padding value.
        if (havePlacePicker) {
            locationSearchIcon.setVisibility(View.VISIBLE);
            locationSearchIcon.setColorFilter(getColorScheme());
        } else {
            locationSearchIcon.setVisibility(View.GONE);
            int textPaddingLeft = locationText.getPaddingLeft();
            int textPaddingTop = locationText.getPaddingTop();
            int textPaddingBottom = locationText.getPaddingBottom();
            locationText.setPadding(textPaddingLeft, textPaddingTop, textPaddingLeft, textPaddingBottom);
        }
        // The attribution icon depends on the location id containing "google"; the attribution
        // text is taken from the shared PlaceSelector instance.
        locationAttributionIcon.setVisibility(isGoogleLocation ? View.VISIBLE : View.GONE);
        if (PlaceSelector.getInstance().hasAttributions()) {
            locationAttributionText.setVisibility(View.VISIBLE);
            locationAttributionText.setText(PlaceSelector.getInstance().getAttributionText());
        } else {
            locationAttributionText.setVisibility(View.GONE);
        }
        // The reminder icon is tinted as active only when the event has a pending reminder and
        // notifications are on for its calendar; in every other case it is drawn in the disabled
        // color.
        boolean remindersEnabled = false;
        if (EventUtil.isReminderPending(activity, event) && CalendarNotifications.isCalendarNotifying(activity, calendar.getCacheId())) {
            remindersEnabled = true;
        }
        if (remindersEnabled) {
            reminderIcon.setColorFilter(getColorScheme());
        } else {
            reminderIcon.setColorFilter(ThemeColors.disabledColor);
        }
        reminderText = (reminderText != null ? reminderText : "");
        reminderButton.setText(reminderText);
        // The recurrence row is hidden whenever isNotFacebookCalendar returns false. Otherwise it
        // shows the rule description or the "none" text, with a matching icon tint.
        if (!calendar.isNotFacebookCalendar()) {
            recurrenceLayout.setVisibility(View.GONE);
        } else {
            recurrenceLayout.setVisibility(View.VISIBLE);

            String rrText = null;
            if (RecurrenceUtil.hasRecurrence(event)) {
                rrText = RecurrenceUtil.getRecurrenceDescription(activity, event);
                recurrenceIcon.setColorFilter(getColorScheme());
            } else {
                rrText = getResources().getString(R.string.calEvent_editRRNone);
                recurrenceIcon.setColorFilter(ThemeColors.disabledColor);
            }
            recurrenceButton.setText((rrText != null ? rrText : ""));
        }
        // Without write access the attendee block is hidden. With edit rights, trial users on
        // Tech149 accounts see only the trial button and everyone else sees the editable field.
        // Without edit rights, a read-only button shows the attendee count.
        if (!canWriteCalendar(calendar)) {
            attendeesLayout.setVisibility(View.GONE);
        } else {
            attendeesLayout.setVisibility(View.VISIBLE);
            if (canEditAttendees()) {
                if (Tech149Session.isTrialUser() && calendar.isTech149Account()) {
                    attendeesEditText.setVisibility(View.GONE);
                    attendeesReadOnlyButton.setVisibility(View.GONE);
                    attendeesTrialButton.setVisibility(View.VISIBLE);
                } else {
                    attendeesEditText.setVisibility(View.VISIBLE);
                    attendeesReadOnlyButton.setVisibility(View.GONE);
                    attendeesTrialButton.setVisibility(View.GONE);
                }
            } else {
                attendeesEditText.setVisibility(View.GONE);
                attendeesReadOnlyButton.setVisibility(View.VISIBLE);
                attendeesTrialButton.setVisibility(View.GONE);
                int attendeeCount = event.getAttendeeCount();
                // Locale.US fixes the number formatting of the count rather than following the
                // device locale.
                String attendeeString = String.format(Locale.US, getResources().getString(R.string.calEvent_attendeeDetail), attendeeCount);
                attendeesReadOnlyButton.setText(attendeeString);
            }
        }
        // Sources other than Tech149, local Android, Google or shared calendars show a disabled
        // color icon. Otherwise the icon uses the first display color, or the second when the
        // first equals the default background color.
        if ((!calendar.isTech149Account()) && (!isLocalCalendar) && (!isGoogleCalendar) && (!calendar.isSharedCalendar())) {
            editColorIcon.setColorFilter(ThemeColors.disabledColor);
        } else {
            int[] eventColors = event.getDisplayColors(activity);

            if (eventColors[0] != ThemeColors.DEFAULT_BG_COLOR) {
                editColorIcon.setColorFilter(eventColors[0]);
            } else {
                editColorIcon.setColorFilter(eventColors[1]);
            }
        }
        editPhotoIcon.setColorFilter((calendar.isTech149Account() || isGoogleCalendar || calendar.isSharedCalendar() ? getColorScheme() : ThemeColors.disabledColor));
        takePhotoIcon.setColorFilter((calendar.isTech149Account() || isGoogleCalendar || calendar.isSharedCalendar() ? getColorScheme() : ThemeColors.disabledColor));
        // The attachment list exists only for Tech149 account calendars. It is cleared and rebuilt
        // on every refresh, with the "add attachment" row always first.
        if (calendar.isTech149Account()) {
            attachmentsLayout.setVisibility(View.VISIBLE);
            attachmentsLayout.removeAllViews();

            ButtonRowItem navItem = new ButtonRowItem(
                    new ListItem.ActionListener() {

                        public void onAction() {
                            EvUtilAttachment.startAttachmentPick(activity, CalEventEditFragment.this, attachments);
                        }
                    });
            navItem.setText(getString(R.string.calEvent_addAttachment));
            navItem.setIcon(R.drawable.event_edit_attachment_40, getColorScheme());
            navItem.bind(inflater, attachmentsLayout);

            if (attachments != null) {
                for (Tech149EventXProp xProp : attachments) {
                    // type 3 is an attachment, state -4 marks it as deleted
                    if ((xProp.getPropType() == 3) && (xProp.getState() != -4)) {

                        AttachmentItem item = new AttachmentItem(xProp, 1);
                        item.setDeleteListener(new AttachmentItem.DeleteListener() {

                            // Marks the event modified so that cancelling asks before discarding,
                            // then redraws the list.
                            public void onDeleteRequested(String id) {
                                event.markModified();
                                refreshViews();
                            }
                        });
                        item.setDetailsListener(new AttachmentItem.DetailsListener() {

                            // Syncs the typed fields before the details screen opens, so later
                            // refreshes do not overwrite the user's text with stale event values.
                            public void onDetailsRequested() {
                                hideKeyboard();
                                syncFieldsToEvent();
                            }
                        });
                        item.bind(activity, inflater, attachmentsLayout);

                        // Uploads are started from here for props still in state 0, so a newly
                        // added attachment begins uploading the first time the list is drawn after
                        // it was added.
                        if (xProp.getState() == 0) {
                            EvUtilAttachment.startUpload(getAppContext(), xProp);
                        }
                    }
                }
            }
        } else {
            attachmentsLayout.setVisibility(View.GONE);
        }
        notesEditText.setText((notes != null ? notes : ""));

        // Hides the spinner that pickPlace shows. It is reached only when the method did not
        // return early.
        spinningWheel.setVisibility(View.GONE);
    }

    /**
     * Routes every bound click by view id. openDateTimePicker codes are 0 for start time, 1 for
     * start date, 2 for end time and 3 for end date. Ids not listed are ignored.
     */
    private void onFieldClick(View view) {

        int id = view.getId();

        // our focus should be anywhere but addr or title text
        locationText.clearFocus();
        titleText.clearFocus();

        switch (id) {
            case R.id.event_calendar: {
                openCalendarPicker();
                break;
            }
            case R.id.event_dtStartTime: {
                openDateTimePicker(0);
                break;
            }
            case R.id.event_dtEndTime: {
                openDateTimePicker(2);
                break;
            }
            case R.id.event_dtStartDate: {
                openDateTimePicker(1);
                break;
            }
            case R.id.event_dtEndDate: {
                openDateTimePicker(3);
                break;
            }
            case R.id.event_allDayToggle: {
                toggleAllDay();
                break;
            }
            case R.id.event_reminder: {
                openReminderPicker();
                break;
            }
            case R.id.event_recurrence: {
                openRecurrenceDialog();
                break;
            }
            case R.id.event_category: {
                openCategoryPicker();
                break;
            }
            case R.id.event_editPhotoLayout: {
                openPhotoPicker();
                break;
            }
            case R.id.event_takePhotoLayout: {
                startCameraCapture();
                break;
            }
            case R.id.event_editColorLayout: {
                openColorPicker();
                break;
            }
            case R.id.event_attendeesTrial: {
                showTrialGuestsMessage();
                break;
            }
            case R.id.calEvent_locationSearch: {
                pickPlace();
                break;
            }
        }
    }

    /**
     * Handles results posted to the dialog subscription. The picker id selects the branch: 0
     * calendar, 1 reminders, 2 recurrence, 4 color, 5 category. Any other id changes nothing but
     * still refreshes. Missing keys read as -1, so a result without an item id leaves the color
     * and category unchanged.
     */
    private void onPickerResult(Bundle args) {

        if (args == null) {
            return;
        }
        int pickerId = args.getInt("Tech149ListPicker_fickerId", -1);
        long itemId = args.getLong("Tech149ListPicker_itemId", -1L);

        if (pickerId == 0) {
            Tech149Session session = Tech149Session.getActiveSession();
            if (session == null) {
                return;
            }
            Tech149Calendar calendar = Tech149Calendar.findCalendarById(activity, session.getUserId(), itemId);
            if (calendar == null) {
                return;
            }
            // Colors are cleared only when the new calendar has a different source string; moving
            // between two calendars of the same source keeps them.
            if (!Utility.stringEquals(event.getSource(), calendar.getSource())) {
                event.clearColors();
            }
            event.setCalId(calendar.getCacheId());
            event.setSource(calendar.getSource());
        } else if (pickerId == 1) {
            int reminderType = args.getInt("CalEventDetailReminderFragment_extraReminderType", -1);
            int reminderMins = args.getInt("CalEventDetailReminderFragment_extraReminderMin", -1);
            // Missing second and third reminders default to 0, while a missing type or first
            // reminder becomes -1.
            int reminderMins2 = args.getInt("CalEventDetailReminderFragment_extraReminderMin2", 0);
            int reminderMins3 = args.getInt("CalEventDetailReminderFragment_extraReminderMin3", 0);
            event.setReminderType(reminderType);
            event.setReminderMin(reminderMins);
            event.setReminderMin2(reminderMins2);
            event.setReminderMin3(reminderMins3);
        } else if (pickerId == 2) {
            String recurrence = args.getString("Tech149ListPicker_itemPayload");
            event.setRRule(recurrence);
        } else if (pickerId == 4) {
            if (itemId != -1L) {
                // The picked color travels in the item id and is narrowed to int. colorApplyTo is
                // stored so that the next openColorPicker preselects the same target.
                int color = (int) itemId;
                colorApplyTo = args.getInt("CalEventDetailColorFragment_applyTo", 0);

                if (colorApplyTo == 0) {
                    event.setColor(color);
                } else {
                    event.setFgColor(color);
                }
            }
        } else if (pickerId == 5) {
            // An item id of -2 removes the category and -1 means nothing was chosen. Any other id
            // is looked up, and its defaults are applied only when it differs from the current
            // category.
            if (itemId == -2L) {
                event.setEventCat(null);
            } else if (itemId != -1L) {
                Tech149Session session = Tech149Session.getActiveSession();
                if (session == null) {
                    return;
                }
                Tech149Category category = Tech149Category.findById(activity, session.getUserId(), itemId);
                if (category != null && !Utility.stringEquals(event.getEventCat(), category.getName())) {
                    event.setEventCat(category.getName());
                    event.clearColors();

                    String defLocation = category.getDefLocationText();
                    int defDuration = category.getDefDuration();

                    if (defLocation != null) {
                        event.setLocationText(defLocation);
                        event.setLocationId(category.getDefLocationId());
                    }
                    // A default duration of -1 or an all-day event leaves the end alone. For
                    // example, a default of 45 minutes sets the end to the start plus 45 × 60000 =
                    // 2,700,000 ms.
                    if ((defDuration != -1) && !event.isAllDay()) {
                        event.setDTEnd(event.getDTStart() + (defDuration * 60000L));
                    }
                }
            }
        }
        refreshViews();
    }

    /**
     * Syncs the typed fields first, because the picker replaces this screen. The choice comes back
     * through the dialog subscription with picker id 5.
     */
    private void openCategoryPicker() {
        hideKeyboard();
        syncFieldsToEvent();

        CalEventDetailFragment picker = CalEventDetailCategoryFragment.newInstance(0);

        picker.setPickerId(5);
        picker.setEvent(event);
        activity.replaceFragmentClearStack(picker);
    }

    /**
     * Synchronized, and guarded by placePickerPending so that repeated taps launch one
     * autocomplete. The icon is dimmed and the spinner shown before the launch. The pending flag
     * is set only if the launch did not throw, and onActivityResult clears it. If the launch
     * throws, the dimmed icon and spinner stay until the next refresh.
     */
    private synchronized void pickPlace() {

        if (placePickerPending) {
            return;
        }
        if (!GooglePlayServices.isGooglePlayAvailable(activity)) {
            return;
        }
        try {
            hideKeyboard();
            syncFieldsToEvent();

            locationSearchIcon.setColorFilter(ThemeColors.disabledColor);
            spinningWheel.setVisibility(View.VISIBLE);

            PlaceSelector.getInstance().launchAutocomplete(activity, this, event.getLocationText());

            activity.logEvent("CalEventEditFragment", "event", "tech149_place_pick");

            placePickerPending = true;
        } catch (Exception e) {
            DebugLog.log(LogCategory.LIFECYCLE, "CalEventEditFragment", "pickPlace: EXCEPTION e=" + e);
        }
    }

    /**
     * The key names match the extras of the platform's calendar insert intent. Each value
     * overrides the corresponding field only when its key is present. EXTRA_EMAIL is read as a
     * single string.
     */
    private void applyArguments(Bundle args) {
        if (args == null) {
            return;
        }
        if (args.containsKey("title")) {
            event.setTitle(args.getString("title"));
        }
        if (args.containsKey("description")) {
            event.setDescription(args.getString("description"));
        }
        if (args.containsKey("eventLocation")) {
            event.setLocationText(args.getString("eventLocation"));
        }
        if (args.containsKey("beginTime")) {
            event.setDTStart(args.getLong("beginTime"));
        }
        if (args.containsKey("endTime")) {
            event.setDTEnd(args.getLong("endTime"));
        }
        if (args.containsKey("allDay")) {
            event.setAllDay(args.getBoolean("allDay"));
        }
        if (args.containsKey(Intent.EXTRA_EMAIL)) {
            attendeeEmails = args.getString(Intent.EXTRA_EMAIL);
        }
    }

    /**
     * Copies the title, location, notes and attendee text from the widgets into the event; each
     * widget is checked for null, so it can run before the views exist. Attendees are read only
     * while the editable field is visible, so a hidden field never replaces the addresses loaded
     * from the event.
     */
    private void syncFieldsToEvent() {

        if (event == null) {
            return;
        }
        if (titleText != null) {
            String title = titleText.getText().toString();
            event.setTitle(title);
        }
        if (locationText != null) {
            String loc = locationText.getText().toString();
            event.setLocationText(loc);
        }
        if (notesEditText != null) {
            String notes = notesEditText.getText().toString();
            event.setDescription(notes);
        }
        if ((attendeesEditText != null) && (attendeesEditText.getVisibility() == View.VISIBLE)) {
            attendeeEmails = attendeesEditText.getText().toString();
        }
    }

    /**
     * Validation runs before the sync so that the attendee text read by syncFieldsToEvent is
     * already in validated form. An audience address stops the save with a message and keeps the
     * screen open. New attendees on a Tech149 account calendar lead to the invitation prompt.
     * Every other case persists without invitations and leaves the screen.
     */
    private void saveEvent() {

        boolean canEditAtt = canEditAttendees();
        if (canEditAtt) {
            attendeesEditText.performValidation();
        }
        syncFieldsToEvent();

        event.adjustTimes(activity, 0, 11);

        MainFragment.skipNextRefresh();

        if (canEditAtt) {
            // audience addresses are refused as attendees
            if (Tech149CalAudience.isEmailInAudience(activity, event.getCalId(), event.getUserId(), attendeeEmails)) {
                DebugLog.log(LogCategory.DATA, "CalEventEditFragment", "saveEvent containsAudienceEMail=true eMail=" + attendeeEmails);
                Utility.showMessageFromResource(activity, R.string.calEvent_editMessageAudienceAttendees);
                return;
            }

            if (AttendeeUtil.hasNewAttendee(attendeeEmails, event)) {
                Tech149Calendar calendar = event.getCalendar(activity);
                if ((calendar != null) && calendar.isTech149Account()) {
                    confirmSendInvitations();
                    return;
                }
            }
        }
        persistEvent(false);
        activity.finishOrReturnHome();
    }

    private void openCalendarPicker() {

        // Only stored events (cache id not -1) are checked for attendees and for recurrence
        // exceptions; a new event can always change calendar unless it is an exception itself.
        if (event.getCacheId() != -1L) {

            ///////////////////////////////////////////////////////////
            //
            // calendar change not supported for attendee events
            //
            if (event.hasAttendees()) {
                Utility.showMessageFromResource(activity, R.string.calEvent_editMessageNoCalChangeAttendees);
                return;
            }

            Tech149Session session = Tech149Session.getActiveSession();
            if (session == null) {
                return;
            }

            ///////////////////////////////////////////////////////////
            //
            // calendar change not supported for recurring events with exceptions
            //
            if (event.hasRRule() && Tech149Event.hasExceptions(activity, session.getUserId(), event.getCacheId())) {
                Utility.showMessageFromResource(activity, R.string.calEvent_editMessageNoCalChangeHasException);
                return;
            }
        }

        ///////////////////////////////////////////////////////////
        //
        // calendar change not supported for exception events
        //
        if (event.isException()) {
            Utility.showMessageFromResource(activity, R.string.calEvent_editMessageNoCalChangeHasException);
            return;
        }
        hideKeyboard();
        syncFieldsToEvent();

        // The chosen calendar returns through the dialog subscription as picker id 0 and is
        // applied in onPickerResult.
        CalEventDetailFragment d = CalendarEventDefaultFragment.newInstance(1, 2);
        d.setPickerId(0);
        d.setEvent(event);
        activity.replaceFragmentClearStack(d);
    }

    /**
     * Every field button and layout bound here ends up in the single switch in onFieldClick.
     */
    private void bindClickListener(View view) {
        view.setOnClickListener(
                new View.OnClickListener() {

                    public void onClick(View v) {
                        onFieldClick(v);
                    }
                });
    }

    /**
     * The picker opens only for Tech149, local Android, Google or shared calendars. Local and
     * Google calendars need a non-empty color map from their sync helper; otherwise a message
     * naming the calendar is shown. Tech149 and shared calendars pass a null map and also get the
     * apply-to choice.
     */
    private void openColorPicker() {

        Tech149Calendar calendar = event.getCalendar(activity);
        if (calendar == null) {
            return;
        }
        boolean isLocalCalendar = Utility.stringEquals(calendar.getSource(), "android_calendar");
        boolean isGoogleCalendar = Utility.stringEquals(calendar.getSource(), "google_calendar");

        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalEventEditFragment", "onSetColor source=" + calendar.getSource());

        if ((!calendar.isTech149Account()) && (!isLocalCalendar) && (!isGoogleCalendar) && (!calendar.isSharedCalendar())) {
            return;
        }
        boolean colorMapIsNullOrEmpty = false;
        Map<String, Integer> colorMap = null;

        if (isLocalCalendar || isGoogleCalendar) {
            colorMap = (isLocalCalendar ? AndroidCalendarSync.getColorMap(activity, calendar) :
                    GoogleAccountSync.getAccountColorMap(activity, calendar)
            );
            if ((colorMap == null) || colorMap.isEmpty()) {
                colorMapIsNullOrEmpty = true;
            }
        }
        if (colorMapIsNullOrEmpty) {
            String noColorsText = getResources().getString(R.string.calEvent_editMessageNoColors);
            Utility.showMessage(activity, String.format(noColorsText, calendar.getCalName()));
            DebugLog.log(LogCategory.LIFECYCLE, "CalEventEditFragment", "setColor: colorMapIsNullOrEmpty=" + colorMapIsNullOrEmpty);
            return;
        }
        syncFieldsToEvent();

        CalEventDetailColorFragment picker = CalEventDetailColorFragment.newInstance();
        picker.setPickerId(4);
        picker.setColorMap(colorMap);
        if (calendar.isTech149Account() || calendar.isSharedCalendar()) {
            picker.enableApplyTo(colorApplyTo);
        }
        activity.replaceFragmentClearStack(picker);
    }

    /**
     * The icon is chosen in priority order: the category icon when the category has one, then the
     * generic event icons when location flag bit 1 is not set, then the event's own place icon.
     * The location text watcher calls this on every change.
     */
    private void updateLocationIcon() {

        Tech149Category category = null;

        if (!Utility.isNullOrEmpty(event.getEventCat())) {
            category = Tech149Category.findByName(activity, event.getUserId(), event.getEventCat());
        }

        boolean useCategoryIcon = false;
        if ((category != null) && category.hasIcon(activity)) {
            useCategoryIcon = true;
        }
        boolean hasPlace = Utility.hasFlag(event.getLocationFlags(), 1);

        if ((useCategoryIcon)) {
            EventIcons.setCategoryIcon(activity, locationIcon, category.getIcon(activity));
        } else if (!hasPlace) {
            new EventIcons(activity, event).setIconView(activity, locationIcon);
        } else {
            EventIcons.setEventIcon(activity, locationIcon, event);
        }
    }

    /**
     * Only Tech149, Google and shared calendars can take a photo, matching the tint of the photo
     * icon in refreshViews. The picked image returns to onActivityResult under request code 232.
     */
    private void openPhotoPicker() {

        Tech149Calendar calendar = event.getCalendar(activity);
        if (calendar == null) {
            return;
        }
        boolean isGoogleCalendar = Utility.stringEquals(calendar.getSource(), "google_calendar");

        if ((!calendar.isTech149Account() && (!isGoogleCalendar) && (!calendar.isSharedCalendar()))) {
            return;
        }
        DebugLog.log(LogCategory.LIFECYCLE, "CalEventEditFragment", "setPhoto");

        syncFieldsToEvent();

        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, 232);
    }

    private void openRecurrenceDialog() {

        // Exception events cannot change recurrence. Other events get the recurrence dialog, whose
        // rule comes back as the payload of picker id 2.
        if (event.isException()) {
            // recurrence change not supported for exceptions
            Utility.showMessageFromResource(activity, R.string.calEvent_editMessageNoRecurrenceOnException);
            return;
        }
        syncFieldsToEvent();

        RecurrenceDialogFragment rec = RecurrenceDialogFragment.newInstance(event);
        rec.setPickerId(2);
        rec.show(activity.getSupportFragmentManager(), "setRecurrence");
    }

    /**
     * The reminder picker replaces this screen, so the fields are synced first. Its values come
     * back under picker id 1 with up to three reminder minutes.
     */
    private void openReminderPicker() {
        hideKeyboard();
        syncFieldsToEvent();

        CalEventDetailFragment rem = CalEventReminderFragment.newInstance();
        rem.setPickerId(1);
        rem.setEvent(event);
        activity.replaceFragmentClearStack(rem);
    }

    /**
     * A missing calendar is never writable. Events not owned by another user are always treated as
     * writable, and only events of other owners depend on the calendar's own writable flag.
     */
    private boolean canWriteCalendar(Tech149Calendar calendar) {
        if (calendar == null) {
            return false;
        }
        if (!event.isOwnedByOther()) {
            return true;
        }
        return calendar.isWritable();
    }

    /**
     * Time pickers get target 1 or 3, the ids that onTimeSelected expects. For all-day events, the
     * date pickers receive the stored time shifted by the offset that CalendarUtil reports. The
     * end is also moved back by 60000 ms, so an exclusive end at the next midnight shows the last
     * included day rather than the following one.
     */
    private void openDateTimePicker(int pickerId) {

        syncFieldsToEvent();

        if (pickerId == 0) {
            TimePickerFragment frag = new TimePickerFragment();
            frag.setTimeTarget(1, event.getDTStart());
            frag.setListener(this);
            frag.show(activity.getSupportFragmentManager(), "timePicker");
        } else if (pickerId == 2) {
            TimePickerFragment frag = new TimePickerFragment();
            frag.setTimeTarget(3, event.getDTEnd());
            frag.setListener(this);
            frag.show(activity.getSupportFragmentManager(), "timePicker");
        } else if (pickerId == 1) {
            long dtstart = event.getDTStart();

            if (event.isAllDay()) {
                int offset = (int) CalendarUtil.getTimeZoneOffset(dtstart, "UTC");
                dtstart -= offset;
            }
            DatePickerFragment frag = new DatePickerFragment();
            frag.setRequest(1, dtstart);
            frag.setCallback(this);
            frag.show(activity.getSupportFragmentManager(), "datePicker");
        } else if (pickerId == 3) {
            long dtend = event.getDTEnd();

            if (event.isAllDay()) {
                int offset = (int) CalendarUtil.getTimeZoneOffset(dtend, "UTC");
                dtend = dtend - offset - 60000L;
            }
            DatePickerFragment frag = new DatePickerFragment();
            frag.setRequest(3, dtend);
            frag.setCallback(this);
            frag.show(activity.getSupportFragmentManager(), "datePicker");
        }
    }

    private void showTrialGuestsMessage() {
        Utility.showMessageFromResource(activity, R.string.calEvent_editMessageGuestsInTrial);
    }

    /**
     * Applies the same calendar rule as the photo picker. A null camera intent ends quietly, and
     * any exception while starting the camera is only logged. The capture returns under request
     * code 235.
     */
    private void startCameraCapture() {

        Tech149Calendar calendar = event.getCalendar(activity);
        if (calendar == null) {
            return;
        }
        boolean isGoogleCalendar = Utility.stringEquals(calendar.getSource(), "google_calendar");

        if ((!calendar.isTech149Account() && (!isGoogleCalendar) && (!calendar.isSharedCalendar()))) {
            return;
        }
        DebugLog.log(LogCategory.LIFECYCLE, "CalEventEditFragment", "startCamera");
        syncFieldsToEvent();
        try {
            Intent intent = EventUtil.createCameraIntent(activity);
            if (intent == null) {
                return;
            }
            startActivityForResult(intent, 235);
        } catch (Exception e) {
            DebugLog.log(LogCategory.LIFECYCLE, "CalEventEditFragment", "startCamera: EXCEPTION e=" + e);
        }
    }

    private void toggleAllDay() {

        // The flag is read before the sync, so the branch follows the state the user actually saw.
        boolean isAllDay = event.isAllDay();
        syncFieldsToEvent();

        // Switching on stores the timed values, then sets the start to midnight UTC of the local
        // start day and the end to midnight UTC of the day after the local end day. For example,
        // 10:00–11:00 on one day becomes that day's midnight UTC up to the next day's midnight
        // UTC. Switching off restores the stored values only if some were recorded, otherwise it
        // keeps the day bounds.
        if (!isAllDay) {
            lastDtStart = event.getDTStart();
            lastDtEnd = event.getDTEnd();
            lastTimeZone = event.getEventTimeZone();

            {
                long newStart = dayBoundaryMillis(lastDtStart, 0);
                long newEnd = dayBoundaryMillis(lastDtEnd, 1);
                event.setDTStart(newStart);
                event.setDTEnd(newEnd);
            }
            event.setEventTimeZone("UTC");
            event.setAllDay(true);
        } else {
            if (lastDtStart != -1L) {
                event.setDTStart(lastDtStart);
                event.setDTEnd(lastDtEnd);
                event.setEventTimeZone(lastTimeZone);
            }
            event.setAllDay(false);
        }
        // All three reminders are reset to the defaults for the new all-day state, so any custom
        // reminders are replaced on every toggle.
        event.setReminderMin(ReminderUtils.getDefaultReminder(activity, event));
        event.setReminderMin2(ReminderUtils.getSecondDefaultReminder(activity, event));
        event.setReminderMin3(ReminderUtils.getThirdDefaultReminder(activity, event));

        refreshViews();
    }

    ////////////////////////////////////////////////////////////
    //
    // exported
    //
    public void setEvent(Tech149Event exportedEvent) {
        // A null argument is ignored and leaves any current event in place. lastCalId is recorded
        // from the original before copying, so persistEvent can detect a later calendar change.
        if (exportedEvent == null) {
            return;
        }
        lastCalId = exportedEvent.getCalId();
        event = new Tech149Event(exportedEvent, false);
    }

    /**
     * Three modes. An exception becomes a copy without a rule, linked to the parent's cache id and
     * the instance's original start, and timed to the instance. A copy keeps the attendee names
     * and moves to the default save calendar when the original is read-only. Anything else is a
     * plain copy. clearModified lets an untouched load leave without the discard prompt.
     */
    public void loadInstance(Context context, PaddedInstance instance, boolean isException, boolean copy) {
        if (instance == null) {
            return;
        }
        isCopyAction = copy;
        // Assigned before the null check, so an instance without an event leaves the field null
        // and onCreateView then builds a default event.
        event = instance.getEvent();
        if (event == null) {
            return;
        }
        long eventStartTime = instance.getInstanceStart();
        long eventEndTime = instance.getInstanceEnd();

        lastCalId = event.getCalId();

        if (isException) {
            long parentId = event.getCacheId();
            // The attendee names are captured from the original before the copy replaces it, and
            // onCreateView then skips loading them again.
            if (event.hasAttendees()) {
                attendeeEmails = event.getAttendeeNames(context);
            }
            event = new Tech149Event(event, true);
            event.setRRule(null);
            event.setExOriginalId(parentId);
            event.setExOriginalDtStart(eventStartTime);
            event.setDTStart(eventStartTime);
            event.setDTEnd(eventEndTime);
        } else if (copy) {
            if (event.hasAttendees()) {
                attendeeEmails = event.getAttendeeNames(context);
            }
            event = new Tech149Event(event, true);
            if (event.isReadOnly(context)) {
                Tech149Calendar cal = Tech149Calendar.findSaveDefCalendar(context, event.getUserId(), 2);
                if (cal != null) {
                    event.setCalId(cal.getCacheId());
                    event.setSource(cal.getSource());
                }
            }
        } else {
            event = new Tech149Event(event, false);
        }
        event.clearModified();
    }

    @Override
    public void onTimeSelected(int targetId, int hour, int minute) {
        // Target ids 1 and 3 come from openDateTimePicker. Any other id changes nothing but still
        // refreshes.
        if (targetId == 1) {
            EventUtil.setEventStartTime(activity, event, hour, minute);
        } else if (targetId == 3) {
            EventUtil.setEventEndTime(activity, event, hour, minute);
        }
        refreshViews();
    }

    /**
     * The minutes set here reach only the default event that onCreateView creates when no event
     * was supplied.
     */
    void setInitialStart(int minutes) {
        initialStart = minutes;
    }

    void setInitialEnd(int minutes) {
        initialEnd = minutes;
    }

    ////////////////////////////////////////////////////////////
    //
    // lifecycle
    //
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // The title shows Add, or Copy when isCopyAction is set, only for events without a cache
        // id that are not exceptions; every other case shows Edit. This dereferences the event, so
        // one must exist by now.
        super.onActivityCreated(savedInstanceState);

        if ((event.getCacheId() == -1L) && (!event.isException())) {
            activity.setTitleCenterResource(isCopyAction ? R.string.titlebar_CopyEvent : R.string.titlebar_AddEvent);
        } else {
            activity.setTitleCenterResource(R.string.titlebar_EditEvent);
        }
        activity.setTitleLeftText(R.string.cancel);
        activity.setTitleRightText(R.string.save);

        titleBarRightHandler = new Subscription("CalEventEditFragment", "event_titleBarRight");
        titleBarRightHandler.setListener(new Subscription.Listener() {

            public void onEvent(String tag, Bundle args) {
                hideKeyboard();
                saveEvent();
            }
        });
        titleBarLeftHandler = new Subscription("CalEventEditFragment", "event_titleBarLeft");
        // Cancel syncs first, so typing alone can count as a change if setting the fields marks
        // the event modified. In that case it asks before discarding; otherwise it leaves
        // directly.
        titleBarLeftHandler.setListener(new Subscription.Listener() {

            public void onEvent(String tag, Bundle args) {
                hideKeyboard();
                syncFieldsToEvent();
                if (event.isModified()) {
                    showDiscardDialog();
                } else {
                    activity.handleBackToHome(launchedWithArguments);
                }
            }
        });
        dialogHandler = new Subscription("CalEventEditFragment", "event_dialog");
        dialogHandler.setListener(new Subscription.Listener() {

            public void onEvent(String tag, Bundle args) {
                onPickerResult(args);
            }
        });
        asyncTaskHandler = new Subscription("CalEventEditFragment", "event_asyncTaskedFinished");
        asyncTaskHandler.setListener(new Subscription.Listener() {

            public void onEvent(String tag, Bundle args) {
                if (args == null) {
                    return;
                }
                // Async task 411 refreshes the attendee chips. Task 413 reports an attachment
                // result: a nonzero code removes the attachment with that edit id and shows the
                // matching error. The fields are synced before the refresh so typed text survives
                // it.
                int asyncTaskId = args.getInt("MainActivity_asyncTaskId", -1);
                if (asyncTaskId == 411) {

                    attendeesEditText.enrichChips();
                } else if (asyncTaskId == 413) {
                    int requestCode = args.getInt("com.oblavia.android.apps.live.calutil.EvUtilAttachment_attaResult");
                    if (requestCode != 0) {
                        String editId = args.getString("com.oblavia.android.apps.live.calutil.EvUtilAttachment_attaEditId");
                        EvUtilAttachment.removeAttachment(activity, attachments, editId);
                        EvUtilAttachment.showErrorMessage(activity, requestCode);
                    }
                    syncFieldsToEvent();
                    refreshViews();
                }
            }
        });
        setListener(new ScreenListener() {

            // The same discard check as the Cancel button. Returning false keeps the screen while
            // the dialog is open.
            public boolean isReady() {
                syncFieldsToEvent();
                if (event.isModified()) {
                    showDiscardDialog();
                    return false;
                }
                return true;
            }

            public void reload() {
            }

            public int getColor() {
                return Color.WHITE;
            }
        });
    }

    /**
     * Request codes: 232 gallery image, 233 place autocomplete, 234 attachment, 235 camera. The
     * pending flag is cleared for every result. A cancelled place pick still refreshes, to hide
     * the spinner and restore the search icon tint; other cancelled requests change nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        placePickerPending = false;

        if (resultCode != Activity.RESULT_OK) {
            if (requestCode == 233) {
                refreshViews();
            }
            return;
        }

        if (requestCode == 234) {
            // A null prop means the returned intent gave no usable attachment, and a message is
            // shown. A valid prop is appended, creating the list if needed, and marks the event
            // modified.
            Tech149EventXProp xProp = EvUtilAttachment.createAttachmentProp(event, intent);
            if (xProp == null) {
                Utility.showMessageFromResource(activity, R.string.calEvent_addAttachmentMessageNoResult);
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalEventEditFragment", "onActivityResult xProp=null");
            } else {

                if (attachments == null) {
                    attachments = new ArrayList<Tech149EventXProp>();
                }
                attachments.add(xProp);
                event.markModified();
            }
            refreshViews();
        } else if (requestCode == 232) {

            EventUtil.applyIntentImage(activity, event, intent, 336);
            refreshViews();
        } else if (requestCode == 235) {
            EventUtil.applyCameraImage(activity, event, 336);
            refreshViews();
        } else if (requestCode == 233) {

            PlaceSelector selector = PlaceSelector.getInstance();
            selector.setPlaceFromIntent(intent);

            // A place without coordinates is ignored before any event field changes.
            if (!selector.hasLatLng()) {
                return;
            }
            LatLng latLng = selector.getLatLng();
            String place = selector.getDisplayLabel();
            event.setLocationText(place);
            event.setLocationId(selector.getPlaceId());
            event.setLatitude(latLng.latitude);
            event.setLongitude(latLng.longitude);

            // Country and city are filled only when a cached geocode matches the place label
            // exactly as text; otherwise they keep their previous values.
            Tech149Geocode geocode = Tech149Geocode.findCachedByText(activity, place);
            if (geocode != null) {
                event.setLocationCountry(geocode.getCountryCode());
                event.setLocationCity(geocode.getLocality());
            }
            refreshViews();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores exactly the values written in onSaveInstanceState under the same keys. A
        // restored event makes onCreateView skip creating a default event, and restored
        // attachments skip the database query.
        if (savedInstanceState != null) {
            event = savedInstanceState.getParcelable("CalEventEditFragment_currentEvent");
            lastDtStart = savedInstanceState.getLong("CalEventEditFragment_lastDtStart");
            lastDtEnd = savedInstanceState.getLong("CalEventEditFragment_lastDtEnd");
            lastCalId = savedInstanceState.getLong("CalEventEditFragment_lastCalId");
            lastTimeZone = savedInstanceState.getString("CalEventEditFragment_lastTimeZone");
            attendeeEmails = savedInstanceState.getString("CalEventEditFragment_attendeeEMails");
            placePickerPending = savedInstanceState.getBoolean("CalEventEditFragment_currentPlaceFickerPending", false);
            isCopyAction = savedInstanceState.getBoolean("CalEventEditFragment_isCopyAction", false);

            attachments = Tech149EventXProp.readListFromBundle(savedInstanceState);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalEventEditFragment", "onCreateView");

        // The activity is captured here, which is why nearly every other method needs onCreateView
        // to have run first.
        this.inflater = inflater;
        activity = (MainActivity) getActivity();

        View view = inflater.inflate(R.layout.fragment_caledit, container, false);

        dayIcon = (DayIconView) view.findViewById(R.id.event_dayOfMonthIcon);
        eventIcon = (NetworkImageView) view.findViewById(R.id.event_icon);
        editPhotoIcon = (ImageView) view.findViewById(R.id.event_editPhoto);
        takePhotoIcon = (ImageView) view.findViewById(R.id.event_takePhoto);
        editColorIcon = (ImageView) view.findViewById(R.id.event_editColor);
        categoryLayout = (LinearLayout) view.findViewById(R.id.event_categoryLayout);
        categoryIcon = (ImageView) view.findViewById(R.id.calEvent_categoryIcon);
        categoryButton = (Button) view.findViewById(R.id.event_category);
        titleText = (Tech149AutoCompleteTextView) view.findViewById(R.id.event_title);
        calendarButton = (Button) view.findViewById(R.id.event_calendar);
        calendarSourceView = view.findViewById(R.id.event_calendarSource);
        startTimeButton = (Button) view.findViewById(R.id.event_dtStartTime);
        startDateButton = (Button) view.findViewById(R.id.event_dtStartDate);
        endTimeButton = (Button) view.findViewById(R.id.event_dtEndTime);
        endDateButton = (Button) view.findViewById(R.id.event_dtEndDate);
        allDayToggle = (ImageView) view.findViewById(R.id.event_allDayToggle);
        locationText = (Tech149AutoCompleteTextView) view.findViewById(R.id.event_locationText);
        reminderButton = (Button) view.findViewById(R.id.event_reminder);
        recurrenceLayout = (LinearLayout) view.findViewById(R.id.event_recurrenceLayout);
        recurrenceButton = (Button) view.findViewById(R.id.event_recurrence);
        attendeesLayout = (LinearLayout) view.findViewById(R.id.event_attendeesLayout);
        attendeesEditText = (Tech149RecipientEditTextView) view.findViewById(R.id.event_attendeesEditText);
        attendeesReadOnlyButton = (Button) view.findViewById(R.id.event_attendeesReadOnly);
        attendeesTrialButton = (Button) view.findViewById(R.id.event_attendeesTrial);
        attachmentsLayout = (LinearLayout) view.findViewById(R.id.event_attachmentsLayout);
        notesEditText = (EditText) view.findViewById(R.id.event_notes);
        recurrenceIcon = (ImageView) view.findViewById(R.id.calEvent_recurrenceIcon);
        reminderIcon = (ImageView) view.findViewById(R.id.calEvent_reminderIcon);
        spinningWheel = (LinearLayout) view.findViewById(R.id.eventEdit_spinningWheel);
        locationIcon = (ImageView) view.findViewById(R.id.calEvent_locationIcon);
        locationSearchIcon = (ImageView) view.findViewById(R.id.calEvent_locationSearch);
        locationAttributionIcon = (ImageView) view.findViewById(R.id.calEvent_locationGoogleAttribution);
        locationAttributionText = (TextView) view.findViewById(R.id.calEvent_location3rdPartyAttribution);

        LinearLayout editPhotoLayout = (LinearLayout) view.findViewById(R.id.event_editPhotoLayout);
        LinearLayout takePhotoLayout = (LinearLayout) view.findViewById(R.id.event_takePhotoLayout);
        LinearLayout editColorLayout = (LinearLayout) view.findViewById(R.id.event_editColorLayout);

        titleText.setContentRootView(view);
        locationText.setContentRootView(view);

        /////////////////////////////////////////////////////////////////
        //
        // Click Listeners
        //
        bindClickListener(editPhotoLayout);
        bindClickListener(takePhotoLayout);
        bindClickListener(editColorLayout);
        bindClickListener(calendarButton);
        bindClickListener(categoryButton);
        bindClickListener(startTimeButton);
        bindClickListener(endTimeButton);
        bindClickListener(startDateButton);
        bindClickListener(endDateButton);
        bindClickListener(allDayToggle);
        bindClickListener(reminderButton);
        bindClickListener(recurrenceButton);
        bindClickListener(attendeesTrialButton);
        bindClickListener(locationSearchIcon);

        /////////////////////////////////////////////////////////////////
        //
        // adjust camera-based UI controls
        //
        if (!Utility.hasCamera(activity)) {
            DebugLog.log(LogCategory.LIFECYCLE, "CalEventEditFragment", "hasCamera=false");
            takePhotoLayout.setVisibility(View.GONE);
        }

        /////////////////////////////////////////////////////////////////
        //
        // text listeners
        //
        locationText.setOnFocusChangeListener(
                new View.OnFocusChangeListener() {

                    // When a field loses focus, the cursor goes back to the start, so long text
                    // shows its beginning.
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus && (locationText != null)) {
                            locationText.setSelection(0);
                        }
                    }
                });
        titleText.setOnFocusChangeListener(
                new View.OnFocusChangeListener() {

                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus && (titleText != null)) {
                            titleText.setSelection(0);
                        }
                    }
                });
        notesEditText.setOnFocusChangeListener(
                new View.OnFocusChangeListener() {

                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus && (notesEditText != null)) {
                            notesEditText.setSelection(0);
                        }
                    }
                });

        Tech149Session session = Tech149Session.getActiveSession();

        // A null event means no setEvent, loadInstance or saved state supplied one. A default
        // event is created and marked unmodified, so an untouched new event can be cancelled
        // without a prompt.
        if (event == null) {
            event = EventUtil.createDefaultEvent(activity, initialStart, initialEnd);
            event.clearModified();
            attachments = null;

            /////////////////////////////////////////////////////////////////////////
            //
            // show the calendar hint when the user has more than one such calendar
            //
            if (!ActivityHeaderHelper.wasShown(activity, 2)) {
                if ((session != null) && (session.getSignupAppVersion() >= 83)) {
                    long userId = session.getUserId();
                    Tech149Calendar cal = Tech149Calendar.findSaveDefCalendar(activity, userId, 2);
                    if ((cal != null) && cal.isTech149Account()) {
                        int count = Tech149Calendar.countWritableCalendars(activity, userId, 2);
                        if (count > 1) {
                            new ActivityHeaderHelper(activity, view, 2);
                        }
                    }
                }
            }
        } else {
            // Attendees and attachments are loaded from storage only when not already set by
            // loadInstance or the restored state. Attachments also need an active session.
            if (attendeeEmails == null) {
                attendeeEmails = event.getAttendeeNames(activity);
            }
            if ((attachments == null) && (session != null)) {
                attachments = Tech149EventXProp.queryListForEvent(activity, session.getUserId(), event.getCacheId());
            }
        }

        // Arguments are applied after the event exists and override its fields; an email extra
        // replaces the attendee string.
        Bundle intent = getArguments();
        if (intent != null) {

            launchedWithArguments = true;
            applyArguments(intent);
        }

        locationText.addTextChangedListener(
                new TextWatcher() {

                    public void afterTextChanged(Editable s) {
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    // Every change writes the location text into the event right away, so the
                    // location icon follows the typing without waiting for a sync.
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        CharSequence location = locationText.getText();

                        if (location != null && event != null) {
                            event.setLocationText(location.toString());
                            updateLocationIcon();
                        }
                    }
                });

        LocationAutoCompleteAdapter locAdapter = new LocationAutoCompleteAdapter(activity);
        locAdapter.refreshSuggestions();
        locAdapter.loadLocations(activity);
        locationText.setAdapter(locAdapter);
        // Location suggestions start after one typed character, title suggestions after two.
        locationText.setThreshold(1);

        AutoCompleteAdapter titleAdapter = new AutoCompleteAdapter(activity, 2);
        titleAdapter.refresh();
        titleAdapter.loadSuggestions(activity);
        titleText.setAdapter(titleAdapter);
        titleText.setThreshold(2);

        AttendeeAutoCompleteAdapter attAdapter = new AttendeeAutoCompleteAdapter(activity);
        attendeesEditText.setTokenizer(new Rfc822Tokenizer());
        attendeesEditText.setValidator(attendeeValidator);
        attendeesEditText.setAdapter(attAdapter);
        attendeesEditText.setThreshold(1);

        // The recipient field is filled only when attendees are editable; otherwise refreshViews
        // hides it and shows the read-only count.
        if (canEditAttendees()) {
            attendeesEditText.setRecipientText(attendeeEmails);
        }
        EventBus.subscribe(asyncTaskHandler);
        // The shared static flag is handed to the adapter and then reset, so a requested reload
        // happens once.
        attAdapter.reloadAttendees(activity, reloadAttendees);

        if (reloadAttendees) {
            reloadAttendees = false;
        }

        DesignTheme.applyThemeToView(view);

        if (DesignTheme.isDarkMode()) {
            allDayToggle.setBackgroundResource(R.drawable.background_checkbox_dark);
        }
        // The first fill of all widgets happens last, after the event, attendees, attachments and
        // arguments are final.
        refreshViews();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Delivers any event that EventBus is holding, now that the screen is resumed and the
        // handlers from onStart are subscribed.
        EventBus.flushPendingEvent();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Syncs first so typed but unsynced text goes into the saved event parcel.
        syncFieldsToEvent();
        outState.putParcelable("CalEventEditFragment_currentEvent", event);
        outState.putLong("CalEventEditFragment_lastDtStart", lastDtStart);
        outState.putLong("CalEventEditFragment_lastDtEnd", lastDtEnd);
        outState.putLong("CalEventEditFragment_lastCalId", lastCalId);
        outState.putString("CalEventEditFragment_lastTimeZone", lastTimeZone);
        outState.putString("CalEventEditFragment_attendeeEMails", attendeeEmails);
        outState.putBoolean("CalEventEditFragment_currentPlaceFickerPending", placePickerPending);
        outState.putBoolean("CalEventEditFragment_isCopyAction", isCopyAction);

        Tech149EventXProp.writeListToBundle(outState, attachments);
    }

    @Override
    public void onStart() {

        super.onStart();

        // Subscriptions added here are removed in onStop, so picker and title bar results are
        // handled only while started.
        EventBus.subscribe(titleBarLeftHandler);
        EventBus.subscribe(titleBarRightHandler);
        EventBus.subscribe(dialogHandler);
        EventBus.subscribe(asyncTaskHandler);
    }

    @Override
    public void onStop() {

        super.onStop();

        EventBus.unsubscribe(titleBarLeftHandler);
        EventBus.unsubscribe(titleBarRightHandler);
        EventBus.unsubscribe(dialogHandler);
        EventBus.unsubscribe(asyncTaskHandler);
    }

    @Override
    public void onDateChosen(int targetId, int year, int month, int day) {
        // Target ids 1 and 3 come from openDateTimePicker; the date setters receive year, month
        // and day as the picker reports them.
        if (targetId == 1) {
            EventUtil.setEventStartDate(activity, event, year, month, day);
        } else if (targetId == 3) {
            EventUtil.setEventEndDate(activity, event, year, month, day);
        }
        refreshViews();
    }

    @Override
    public String getScreenName() {
        return "CalEventEditFragment";
    }
}
