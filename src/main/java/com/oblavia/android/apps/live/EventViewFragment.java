/*
 * Base screen for showing one calendar event. Subclasses supply the layout, the event, the
 * instance time and a notes provider, and this class fills the shared header, the attachments and
 * links section and the notes section. onCreateView binds the views. onActivityCreated sets up the
 * title bar, creates two event-bus subscriptions and loads the event's extended properties.
 * onStart and onStop attach and detach those subscriptions, and onResume calls refreshView, which
 * rebuilds the sections from getEvent() and eventProperties. Package-level builders return
 * EventActionData rows, or null when a row does not apply, for subclasses to show.
 */
package com.oblavia.android.apps.live;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblavia.android.apps.live.calutil.AttendeeUtil;
import com.oblavia.android.apps.live.calutil.BirthdayUtil;
import com.oblavia.android.apps.live.calutil.CalendarIntents;
import com.oblavia.android.apps.live.calutil.CalendarNotifications;
import com.oblavia.android.apps.live.calutil.CalendarUtil;
import com.oblavia.android.apps.live.calutil.EventActions2;
import com.oblavia.android.apps.live.calutil.EventDateTimeText;
import com.oblavia.android.apps.live.calutil.EventIcons;
import com.oblavia.android.apps.live.calutil.EventIcons2;
import com.oblavia.android.apps.live.calutil.EventUtil;
import com.oblavia.android.apps.live.calutil.EventViewUtil;
import com.oblavia.android.apps.live.calutil.RecurrenceUtil;
import com.oblavia.android.apps.live.calutil.ReminderUtils;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.Subscription;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.listitem.AttachmentItem;
import com.oblavia.android.apps.live.listitem.EventActionItem.EventActionData;
import com.oblavia.android.apps.live.listitem.SectionHeaderItem;
import com.oblavia.android.apps.live.model.PaddedInstance;
import com.oblavia.android.apps.live.model.Tech149Attendee;
import com.oblavia.android.apps.live.model.Tech149CalAudience;
import com.oblavia.android.apps.live.model.Tech149Calendar;
import com.oblavia.android.apps.live.model.Tech149Category;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.model.Tech149EventXProp;
import com.oblavia.android.apps.live.model.Tech149Instance;
import com.oblavia.android.apps.live.widget.DayIconView;
import com.oblavia.android.apps.live.widget.NetworkImageView;
import com.oblavia.android.apps.live.widget.ScreenFragment;

import java.util.List;
import java.util.Locale;

public abstract class EventViewFragment extends ScreenFragment {

    /**
     * Extended properties of the current event, read by refreshView and hasLinks. onCreate
     * restores it from the saved bundle, and onActivityCreated replaces it from the store whenever
     * a session and an event exist. It starts as null and stays null if neither path sets it.
     */
    protected List<Tech149EventXProp> eventProperties = null;

    private FrameLayout eventIconFrame;
    private DayIconView dayIcon;
    private NetworkImageView icon;
    private TextView dateTimeHeaderText;
    private TextView dateTimeSubText;
    private TextView title;
    private LinearLayout attachmentsLayout;
    private LinearLayout notesLayout;
    private LinearLayout notesItemsLayout;
    private TextView notesText;

    private Subscription titleBarListener;
    private Subscription calendarListener;

    /**
     * Set in onCreateView by casting the host activity, so this fragment can only be hosted by
     * MainActivity; any other host throws ClassCastException.
     */
    protected MainActivity activity;
    /**
     * Kept from onCreateView so refreshView and the row builders can inflate section headers and
     * cards long after view creation.
     */
    protected LayoutInflater inflater;

    /**
     * The inflated layout must contain every eventView_ id looked up in onCreateView, or the casts
     * and setMovementMethod calls below fail on null.
     */
    abstract int getLayoutResId();

    abstract protected long getInstanceTime();

    abstract protected Tech149Event getEvent();

    /**
     * refreshView does nothing at all while this returns null.
     */
    abstract protected EventIcons getNotesProvider();

    protected abstract void onViewClicked(View v);
    protected abstract void onAudienceClicked();

    /**
     * Default does nothing; the guest row built by buildGuestItem calls this on click, so
     * subclasses override it to react.
     */
    protected void onAttendeesClicked() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, getScreenName() , "onCreateView");
        activity = (MainActivity) getActivity();
        this.inflater = inflater;
        // Inflated without attaching to the container (false), as the framework adds the returned
        // view itself.
        View view = inflater.inflate(getLayoutResId(), container, false);
        eventIconFrame = (FrameLayout) view.findViewById(R.id.eventView_eventIconFrame);
        dayIcon = (DayIconView)view.findViewById(R.id.eventView_dayOfMonth);
        icon = (NetworkImageView)view.findViewById(R.id.eventView_icon);
        dateTimeHeaderText = (TextView)view.findViewById(R.id.eventView_dateTimeHeaderText);
        dateTimeSubText = (TextView)view.findViewById(R.id.eventView_dateTimeHeaderSubText);

        title = (TextView)view.findViewById(R.id.eventView_title);
        // LinkMovementMethod lets clickable spans passed through setTitle react to taps instead of
        // being plain text.
        title.setMovementMethod(LinkMovementMethod.getInstance());

        attachmentsLayout = (LinearLayout)view.findViewById(R.id.eventView_attachmentsLayout);
        notesLayout = (LinearLayout)view.findViewById(R.id.eventView_notesLayout);
        notesItemsLayout = (LinearLayout) view.findViewById(R.id.eventView_notesItemsLayout);
        notesText = (TextView)view.findViewById(R.id.eventView_notesText);
        notesText.setMovementMethod(LinkMovementMethod.getInstance());

        // In dark mode the separator, bottom bar and content area get explicit colours first;
        // applyDarkThemeToView then runs in every mode.
        if (DesignTheme.isDarkMode()) {
            View bottomBarSep = view.findViewById(R.id.eventView_bottomBarSep);
            LinearLayout bottomBar = (LinearLayout)view.findViewById(R.id.eventView_bottomBar);
            LinearLayout contentLayout = (LinearLayout) view.findViewById(R.id.eventView_contentLayout);

            Utility.setViewBackgroundColor(bottomBarSep, ThemeColors.separatorColor);
            Utility.setViewBackgroundColor(bottomBar, ThemeColors.darkBackgroundColor);
            Utility.setViewBackgroundColor(contentLayout, ThemeColors.darkBackgroundColor);
        }

        DesignTheme.applyDarkThemeToView(view);
        return view;
    }

    /**
     * Queries the extended properties for the current event's cache id under the active user. When
     * there is no session or no event, eventProperties keeps its previous value, such as the list
     * restored in onCreate.
     */
    private void loadEventProperties() {
        Tech149Session session = Tech149Session.getActiveSession();
        if (session != null && getEvent() != null) {
            eventProperties = Tech149EventXProp.queryListForEvent(activity, session.getUserId(), getEvent().getCacheId());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the list written by onSaveInstanceState. loadEventProperties in
            // onActivityCreated overwrites it later when a session and an event are available.
            eventProperties = Tech149EventXProp.readListFromBundle(savedInstanceState);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every return to the foreground rebuilds the attachments, links and notes from the
        // current state, so changes made elsewhere show up.
        refreshView();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Persists whatever list is current, including null, so onCreate can read it back after
        // recreation.
        Tech149EventXProp.writeListToBundle(bundle, eventProperties);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Relies on onActivityCreated having already built both Subscription objects; subscribing
        // here and unsubscribing in onStop limits bus callbacks to the started period.
        EventBus.subscribe(titleBarListener);
        EventBus.subscribe(calendarListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.unsubscribe(titleBarListener);
        EventBus.unsubscribe(calendarListener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Shows a back button on the left, passes -1 for the right buttons and sets the centre
        // title.
        activity.setTitleBarLeftButton(R.drawable.titlebar_button_back_48);
        activity.setTitleBarRightButtons(-1);
        activity.setTitleCenterResource(R.string.titlebar_ViewEvent);

        // The left title-bar button publishes on this channel; any message on it closes the screen
        // via finishOrReturnHome.
        titleBarListener = new Subscription(getScreenName(), "event_titleBarLeft");
        titleBarListener.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String channelId, Bundle bundle) {
                activity.finishOrReturnHome();
            }
        });

        // Calendar change messages carry an action code and an event cache id under keys built
        // from the Tech149Event simple name. Missing keys default to -1. Messages are ignored when
        // there is no bundle or no event is loaded, which also keeps handleCalendarAction from
        // dereferencing a null event.
        calendarListener = new Subscription(getScreenName(), "event_calendar");
        calendarListener.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String channelId, Bundle bundle) {
                if (bundle == null || getEvent() == null) {
                    return;
                }
                int action = bundle.getInt(Tech149Event.class.getSimpleName() + "_action", -1);
                long eventCacheId = bundle.getLong(Tech149Event.class.getSimpleName() + "_id", -1);
                handleCalendarAction(action, eventCacheId);
            }
        });

        // Runs after the subscriptions are created and before onStart and onResume, so the first
        // refreshView already sees the loaded properties.
        loadEventProperties();
    }

    /**
     * A null value clears the header; any other value is set by
     * EventDateTimeText.setTextWithSmallAmPm.
     */
    void setDateTimeHeader(String value) {
        if (value == null) {
            dateTimeHeaderText.setText("");
          }
        else {
            EventDateTimeText.setTextWithSmallAmPm(dateTimeHeaderText, value);
        }
    }

    void setDateTimeSubHeader(String value) {
        Utility.setTextOrHide(dateTimeSubText, value);
    }

    /**
     * True when there is no instance, or when its event is null or read-only, because both cases
     * go through isEventUnavailable.
     */
    protected boolean isInstanceMissing(PaddedInstance instance) {
        if (instance == null) {
            return true;
        }
        return isEventUnavailable(instance.getEvent());
    }

    /**
     * Read-only events count as unavailable here, the same as a missing event.
     */
    protected boolean isEventUnavailable(Tech149Event event) {
        if (event == null) {
            return true;
        }
        return event.isReadOnly(activity);
    }

    protected void setTitle(SpannableString span) {
        // A null span clears the title instead of passing null to setText.
        title.setText(span == null ? "" : span);
    }

    protected void setTitleText(String text) {
        title.setText(text != null ? text : "");
    }

    protected boolean hasLinks() {
        // 4 = link property type
        return Tech149EventXProp.countOfType(eventProperties, 4) > 0;
    }

    /**
     * Synchronized because it can be reached from onResume and from calendar bus callbacks. It
     * returns early until both the event and the notes provider exist. Each section is cleared
     * with removeAllViews before it is refilled, so repeated refreshes do not stack duplicate
     * rows.
     */
    protected synchronized void refreshView() {
        Tech149Event ev = getEvent();
        long instanceTime = getInstanceTime();
        EventIcons notesProvider = getNotesProvider();
        if (ev == null || notesProvider == null) {
            return;
        }

        // Draws either the day-of-month icon or the network icon into the frame for this instance
        // time; invalidate then forces the frame to redraw.
        EventIcons2.bindEventDayIcon(activity, ev, instanceTime, 100, eventIconFrame, icon, dayIcon);
        eventIconFrame.invalidate();

        // property types: 4 = link, 3 and 6 = attachments
        int linkCount = Tech149EventXProp.countOfType(eventProperties, 4);
        int attachCount3 = Tech149EventXProp.countOfType(eventProperties, 3);
        int attachCount6 = Tech149EventXProp.countOfType(eventProperties, 6);
        // Types 3 and 6 are merged into one attachments count. For example, two type-3 properties,
        // one type-6 property and one type-4 property give attachCount 3 and linkCount 1. The
        // section then shows an attachments header with three rows and a links header with one
        // card.
        int attachCount = attachCount3 + attachCount6;

        // The shared layout is shown if either count is non-zero, and each sub-list gets its own
        // header only when its own count is positive.
        if (attachCount > 0 || linkCount > 0) {
            attachmentsLayout.setVisibility(View.VISIBLE);
            attachmentsLayout.removeAllViews();

            if (attachCount > 0) {
                new SectionHeaderItem(getString(R.string.calEvent_attachmentsHeader)).createView(inflater, attachmentsLayout);

                for (final Tech149EventXProp xprop : eventProperties) {
                    // The same two types that were counted above are bound as attachment rows, in
                    // list order.
                    if (xprop.getPropType() == 3 || xprop.getPropType() == 6) {
                        new AttachmentItem(xprop, 0).bind(activity, this.inflater, attachmentsLayout);
                    }
                }
            }

            if (linkCount > 0) {
                new SectionHeaderItem(getString(R.string.calEvent_linksHeader)).createView(inflater, attachmentsLayout);

                for (final Tech149EventXProp link : eventProperties) {
                    if (link.getPropType() != 4) {
                        continue;
                    }

                    EventActionData data = new EventActionData();
                    data.fallbackIconRes = R.drawable.action_web_40;
                    // Link cards use the screen's colour scheme for the tint, fall back to a web
                    // icon, and show the link name as the title with the URL below it.
                    data.iconTint = getColorScheme();
                    data.title = link.getName();
                    data.subtitle = link.getUrl();
                    data.actionVisibility = View.VISIBLE;

                    data.rowClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Each click opens the URL of the property captured by the loop
                            // variable, not the last link in the list.
                            CalendarIntents.openUrl(activity, link.getUrl());
                        }
                    };

                    EventViewUtil.addCard(inflater, attachmentsLayout, data);
                }

            }
        }
        else {
            attachmentsLayout.setVisibility(View.GONE);
        }

        String notes = ev.getDescription();
        // The description only decides whether the notes section is visible. The displayed text
        // comes from notesProvider.buildNotesText, not directly from the description.
        if (!Utility.isEmpty(notes)) {
            notesLayout.setVisibility(View.VISIBLE);
            // Only the header container is cleared and given a fresh header; notesText is
            // overwritten in place.
            notesItemsLayout.removeAllViews();

            String notesLabel = getString(R.string.calEvent_notesHeader);
            new SectionHeaderItem(notesLabel).createView(inflater, notesItemsLayout);

            notesText.setText(notesProvider.buildNotesText(activity));
        }
        else {
            notesLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Messages for the displayed event are handled by action code: 2, 3 and 6 close the screen, 5
     * reloads properties and refreshes, and any other code only refreshes. For a different event's
     * id, only action 4 triggers a reload and refresh, and all other actions are ignored.
     */
    protected void handleCalendarAction(int action, long eventCacheId) {
        if (eventCacheId == getEvent().getCacheId()) {
            switch (action) {
            case 2:
            case 3:
            case 6:
                activity.finishOrReturnHome();
                break;
            case 5:
                loadEventProperties();
                refreshView();

            default:
                refreshView();
                break;
            }
        }
        else {
            if (action == 4) {
                loadEventProperties();
                refreshView();
            }
        }
    }

    /**
     * Build a view action item primarily for associated account
     */
    EventActionData buildAccountItem(final Tech149Calendar cal) {
        // A row is produced only for calendars matching one of the three account kinds checked
        // below; any other calendar returns null and gets no disconnected-account row.
        if (cal == null) {
            return null;
        }

        String vendor = null;
        if (cal.isGoogleAccount()) {
            vendor = getString(R.string.aboutMe_google);
        }
        else if(cal.isMicrosoftAccount()) {
            vendor = getString(R.string.aboutMe_microsoft);
        }
        else if (cal.isTelekomAccount()) {
            vendor = getString(R.string.aboutMe_telekom);
        }
        else {
            return null;
        }

        EventActionData data = new EventActionData();
        data.title = cal.getCalName();
        // The subtitle fills the vendor name into the disconnected-account message, and the row
        // uses a warning-tinted sync-problem icon at size 28.
        data.subtitle = getString(R.string.calEvent_accountDisconnected, vendor);
        data.fallbackIconRes = R.drawable.sync_problem_28;
        data.iconTint = ThemeColors.warningColor;
        data.iconSize = 28;
        data.rowClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the row opens a dialog about the disconnected account of this captured
                // calendar.
                EventActions2.showAccountDisconnectedDialog(activity, cal);
            }
        };

        return data;
    }

    EventActionData buildCalendarItem(Tech149Calendar cal, Tech149Event event) {
        if (event == null || cal == null) {
            return null;
        }

        EventActionData data = new EventActionData();
        String iconTitle = null, iconSubtitle = null;

        String cat = event.getEventCat();

        String calName = cal.getCalName();
        // The source label comes from PersonalizeCalendarFragment, so both title and subtitle are
        // based on the calendar unless a category or a sharer overrides them.
        String sourceName = PersonalizeCalendarFragment.getSourceLabel(getResources(), cal);

        // With a category, a matching category record puts its title before the calendar name,
        // joined by a bullet. For example, category title "Work" and calendar "Home" give "Work •
        // Home". Without a match only the calendar name is used. The icon is then an event bitmap
        // instead of the calendar drawable.
        if (!Utility.isEmpty(cat)) {
            Tech149Category match = Tech149Category.findByName(activity, event.getUserId(), cat);
            if (match != null){
                iconTitle = Utility.joinNonEmpty(match.getTitle(), calName, " \u2022 ");
            }
            else {
                iconTitle = calName;
            }
            iconSubtitle = sourceName;

            data.bitmap = EventIcons2.renderEventBitmap(activity, event, 28);
        }
        else {
            iconTitle = calName;
            iconSubtitle = sourceName;

            data.backgroundDrawable = EventIcons2.calendarDrawable(activity, cal, 28);
        }

        // for owned by shared, put friendly name in sub header
        if (event.isOwnedByOther()) {
            String sharedBy = Tech149CalAudience.getCreatedByTextForEvent(activity, event);
            if (!Utility.isEmpty(sharedBy)) {
                iconSubtitle = sharedBy;
            }
        }

        data.title = iconTitle;
        data.subtitle = iconSubtitle;
        data.iconSize = 28;

        // The row is clickable only when the calendar has more than one audience entry; otherwise
        // rowClickListener stays unset.
        if (Tech149CalAudience.getAudienceCount(activity, cal) > 1) {
            data.rowClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAudienceClicked();
                }
            };
        }

        return data;
    }

    EventActionData buildGuestItem(Tech149Event event) {
        // Events without attendee data get no guest row.
        if (event == null || !event.hasAttendeeData()) {
            return null;
        }

        EventActionData data = new EventActionData();
        data.iconTint = getColorScheme();
        data.fallbackIconRes = R.drawable.action_guests_40;
        String subtext = AttendeeUtil.getEventStatusLabel(activity, event, false);
        String text = null;

        int numGuest = event.getAttendeeCount();
        // Exactly one guest uses the singular string. Any other count, including zero, is
        // formatted into the plural pattern with Locale.US digits.
        if (numGuest == 1) {
            text = getString(R.string.calEvent_attendeeDetailSingle);
        }
        else {
            text = String.format(Locale.US, getString(R.string.calEvent_attendeeDetail), numGuest);
        }

        // The first secondary attendee, unless it is the current user, is appended to the status
        // label after a bullet. The display name is preferred, then the email, and the subtitle
        // stays as the status alone if both are empty.
        Tech149Attendee attendee = Tech149Attendee.findFirstSecondary(event.getAttendees());
        if (attendee != null && !attendee.isSelf()) {
            if (!Utility.isEmpty(attendee.getDisplayName())) {
                subtext = Utility.joinNonEmpty(subtext, attendee.getDisplayName(), " \u2022 ");
            }
            else if (!Utility.isEmpty(attendee.getEmail())) {
                subtext = Utility.joinNonEmpty(subtext, attendee.getEmail(), " \u2022 ");
            }
        }

        data.title = text;
        data.subtitle = subtext;
        data.rowClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAttendeesClicked();
            }
        };

        return data;
    }

    PaddedInstance loadInstanceFromArguments() {
        Bundle args = getArguments();
        if (args != null) {
            // Bundle.getLong returns 0 when a key is absent, so missing arguments lead to a lookup
            // with id 0 and time 0 rather than an error.
            long eventCacheId = args.getLong("com.oblavia.android.apps.live.MainActivity_intentExtraItemId");
            long instanceStartTime = args.getLong("com.oblavia.android.apps.live.MainActivity_intentExtraEventTime");
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, getScreenName()  , "startArgs: itemId=" + eventCacheId + " instanceStart=" + CalendarUtil.formatDate(instanceStartTime));

            Tech149Session session = Tech149Session.getActiveSession();
            if (session != null) {
                // Looks up the instance of this event for the given start time under the active
                // user; with no arguments or no session the method returns null.
                return Tech149Instance.findNextInstance(activity, "eventView", session.getUserId(), eventCacheId, instanceStartTime);
            }
        }
        return null;
    }

    /**
     * Load event entity from the fragment arguments
     */
    Tech149Event loadEventFromArguments() {
        Bundle args = getArguments();
        if (args != null) {
            long eventCacheId = args.getLong("com.oblavia.android.apps.live.MainActivity_intentExtraItemId");
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, getScreenName(), "startArgs: itemId=" + eventCacheId);

            Tech149Session userSession = Tech149Session.getActiveSession();
            if (userSession != null) {
                // Fetches the event by the id from the arguments under the active user; as above,
                // an absent id key is read as 0.
                return Tech149Event.getByCacheId(activity, userSession.getUserId(), eventCacheId);
            }
        }
        return null;
    }

    /**
     * Build recurrence action item
     */
    EventActionData buildRecurrenceItem(Tech149Event event) {
        // Only events with a recurrence rule get a row; its subtitle is the readable description
        // from RecurrenceUtil.
        if (event == null || !event.hasRRule()) {
            return null;
        }

        EventActionData data = new EventActionData();
        data.iconTint = getColorScheme();
        data.fallbackIconRes = R.drawable.event_edit_recurrence_40;
        data.title = getString(R.string.calEvent_recurrence);
        data.subtitle = RecurrenceUtil.getRecurrenceDescription(activity, event);

        return data;
    }

    /**
     * Build exception action item
     */
    EventActionData buildExceptionItem(Tech149Event event) {
        // Only exception events get a row; its subtitle formats the original start time of the
        // exception through EventDateTimeText.
        if (event == null || !event.isException()) {
            return null;
        }

        EventActionData data = new EventActionData();
        data.iconTint = getColorScheme();
        data.fallbackIconRes = R.drawable.event_edit_exception_40;
        data.title = getString(R.string.calEvent_exception);
        data.subtitle = getString(R.string.calEvent_exceptionOriginalDtStart, EventDateTimeText.formatDateAndTime(event.getExOriginalDtStart(), false));
        return data;
    }


    /**
     * Build local dirty pending changes item for view
     */
    EventActionData buildDirtyItem(Tech149Calendar cal, Tech149Event event) {
        // Trial users, non-local events, and synced events that have an external id and no unsaved
        // changes get no row. What remains is shown as pending: an event without an external id
        // reads as an add waiting to sync, and one with an external id that is dirty reads as an
        // update.
        if (event == null || cal == null || Tech149Session.isTrialUser()) {
            return null;
        }

        if (!event.isLocalSource()) {
            return null;
        }

        if (!Utility.isEmpty(event.getExternalId()) && !event.isDirty()) {
            return null;
        }

        EventActionData data = new EventActionData();
        data.title = getString(R.string.calEvent_isDirty);
        if (Utility.isEmpty(event.getExternalId())) {
            data.subtitle = getString(R.string.calEvent_isDirtyAdd);
        }
        else  {
            data.subtitle = getString(R.string.calEvent_isDirtyUpdate);
        }
        data.fallbackIconRes = R.drawable.event_edit_sync_40;
        data.iconTint = getColorScheme();
        return data;
    }

 

    /**
     * Get reminder action view item
     */
    EventActionData buildReminderItem(Tech149Calendar cal, Tech149Event event, long instanceStartTime) {
        if (event == null || cal == null) {
            return null;
        }

        EventActionData data = new EventActionData();
        data.fallbackIconRes = R.drawable.event_edit_reminder_40_white;
        data.title = getString(R.string.calEvent_reminder);
        // The action button is hidden; the icon tint and subtitle below are the only signals of
        // the reminder state.
        data.actionVisibility = View.GONE;

        // General calendar notification setting
        if (!CalendarNotifications.isCalendarNotifying(activity, cal.getCacheId())) {
            data.iconTint = ThemeColors.disabledColor;
            data.subtitle = getString(R.string.calEvent_noReminderForEventCalendar, cal.getCalName());
        } else {
            // -1 means no upcoming reminder, both as the initial value and as the result from
            // computeReminderTime.
            long reminderTime = -1;

            // type 1 = birthday
            if (event.getType() != 1) {
                reminderTime = EventUtil.computeReminderTime(activity, event, instanceStartTime);
            }
            else {
                // Birthdays compute from the next birthday instead of the instance start, then add
                // the configured hour and minute in milliseconds. For example, 9 hours and 30
                // minutes add 9 × 3,600,000 + 30 × 60,000 = 34,200,000 ms. The L suffixes keep
                // this arithmetic in long.
                long utcStart = BirthdayUtil.getNextBirthdayMillis(event);
                reminderTime = EventUtil.computeReminderTime(activity, event, utcStart);
                if (reminderTime != -1) {
                    reminderTime = reminderTime + ReminderUtils.getBirthdayReminderHour(activity) * 3600000L + ReminderUtils.getBirthdayReminderMinute(activity) * 60000L;
                }
            }

            // A found reminder time is shown formatted in the theme tint; otherwise a
            // disabled-tint "no upcoming reminder" text is used.
            if (reminderTime != -1) {
                data.iconTint = getColorScheme();
                data.subtitle = getString(R.string.calEvent_upcomingReminder, EventDateTimeText.formatDateAndTime(reminderTime, false));
            } else {
                data.iconTint = ThemeColors.disabledColor;
                data.subtitle = getString(R.string.calEvent_noUpcomingReminder);
            }
        }

        return data;
    }

    int getThemeColor() {
        return DesignTheme.getThemeColor();
    }

    int getThemeAccent() {
        return DesignTheme.getAccentColor();
    }

    /**
     * Drops both bus subscriptions outside onStop, with the same calls onStop makes.
     */
    void unregisterListeners() {
        EventBus.unsubscribe(titleBarListener);
        EventBus.unsubscribe(calendarListener);
    }

    /**
     * Helper to bind on click listener
     */
    protected void bindClick(View v){
        // Sends every bound view's clicks to the abstract onViewClicked, so subclasses handle all
        // of them in one method keyed on the view.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                onViewClicked(view);
            }
        });
    }

}
