/*
 * Shows an event's attendees in a selectable list so the user can open an e-mail or SMS to the
 * chosen ones. The event arrives through setEventInstance or from saved state. onActivityCreated
 * hands it to an AttendeeListAdapter, loading attendees first when the event has none. The adapter
 * is also asked for a pinned header that shows the event, its attendance status and an attendee
 * count. Row taps toggle selection in the adapter and re-evaluate the two send buttons. The
 * title-bar back subscription is only active between onResume and onPause.
 */
package com.oblavia.android.apps.live;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.oblavia.android.apps.live.calutil.AttendeeUtil;
import com.oblavia.android.apps.live.calutil.CalendarIntents;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.Subscription;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.PaddedInstance;
import com.oblavia.android.apps.live.model.Tech149CalAudience;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.listitem.EventActionItem;
import com.oblavia.android.apps.live.listitem.EventHeaderHolder;
import com.oblavia.android.apps.live.listitem.SectionHeaderItem;
import com.oblavia.android.apps.live.widget.ScreenFragment;

//
// Lets the user send an e-mail or text message to an event's attendees.
//
public class EventMessageFragment extends ScreenFragment implements AttendeeListAdapter.SpecialRowProvider {
    /**
     * Assigned in onCreateView by casting the host, so any other host class throws a
     * ClassCastException there; every click and title-bar handler goes through it.
     */
    private MainActivity activity;
    private AttendeeListAdapter adapter;
    /**
     * Must be set before onActivityCreated on a fresh fragment; while it is null the pinned header
     * is omitted and the adapter is given no event.
     */
    private PaddedInstance eventInstance = null;

    // Views
    private Button smsButton;
    private Button emailButton;
    private ListView attendeeList;

    // Subscriptions
    private Subscription titleAction;

    /**
     * Each button is enabled only while the adapter yields a non-empty list for its channel: index
     * 0 supplies the SMS numbers and index 1 the e-mail addresses, as sendSms and sendEmail read
     * them.
     */
    private void updateButtons() {
        smsButton.setEnabled(!Utility.isEmpty(adapter.getNamesCsv(0)));
        emailButton.setEnabled(!Utility.isEmpty(adapter.getNamesCsv(1)));
    }

    /**
     * Selecting a row changes which recipients exist, so the button states are refreshed after
     * every toggle.
     */
    private void onAttendeeClicked(int position, View view) {
        adapter.toggleSelection(position);
        if (view != null) {
            // Passing the tapped row as the reusable view lets the adapter rebind just that row;
            // without a view the whole list is redrawn instead.
            adapter.getView(position, view, null);
        } else {
            adapter.notifyDataSetChanged();
        }
        updateButtons();
    }

    private void sendEmail() {
        Tech149Event event = eventInstance.getEvent();
        if (event == null) {
            return;
        }
        // A null array launches no composer and logs no analytics event.
        String[] emailAddresses = adapter.getNamesArray(1);
        if (emailAddresses != null) {
            CalendarIntents.composeEmail(activity, emailAddresses, event.getTitle(), "", null);
            activity.logEvent("CalEventMessageFragment", "event", "tech149_eMail");
        }
    }

    private void sendSms() {
        Tech149Event event = eventInstance.getEvent();
        if (event == null) {
            return;
        }
        // SMS takes the recipients as one joined string, unlike e-mail, which takes an array.
        String phoneNumbers = adapter.getNamesCsv(0);
        if (!Utility.isEmpty(phoneNumbers)) {
            CalendarIntents.sendSmsTo(activity, phoneNumbers, event.getTitle());
            activity.logEvent("CalEventMessageFragment", "event", "tech149_SMS");
        }
    }

    public void setEventInstance(PaddedInstance instance) {
        this.eventInstance = instance;
    }

    @Override
    public String getScreenName() {
        return "CalEventMessageFragment";
    }

    @Override
    public boolean hasPinnedRow() {
        return true;
    }

    @Override
    public View getPinnedView(LayoutInflater inflater, View scrollView, ViewGroup contentItems) {
        // Returning null leaves the list without a pinned header when there is no event to
        // describe.
        if (eventInstance == null || eventInstance.getEvent() == null) {
            return null;
        }
        View pinnedView = inflater.inflate(R.layout.item_cal_eventmessage_header, contentItems, false);
        LinearLayout eventHeader = (LinearLayout) pinnedView.findViewById(R.id.eventHeader); //inserted content
        // Empties the inflated placeholder so it holds only the items added below.
        eventHeader.removeAllViews();
        // event header
        EventHeaderHolder eventHeaderItem = new EventHeaderHolder();
        eventHeaderItem.createView(inflater, eventHeader);
        eventHeaderItem.bindEvent(activity, eventInstance);
        // event action
        EventActionItem.EventActionData actionData = new EventActionItem.EventActionData();
        Tech149Event event = eventInstance.getEvent();
        int attendStatus = event.getStatus();
        // Picks the fallback icon from the attendance status: for example 2 gives the decline
        // icon, 0 and 3 share the e-mail icon, and any unlisted value such as 16 gets the generic
        // event icon.
        switch (attendStatus) {
            case 0:
                actionData.fallbackIconRes = R.drawable.action_email_40;
                break;
            case 1:
                actionData.fallbackIconRes = R.drawable.action_done_40;
                break;
            case 2:
                actionData.fallbackIconRes = R.drawable.action_decline_40;
                break;
            case 3:
                actionData.fallbackIconRes = R.drawable.action_email_40;
                break;
            case 4:
                actionData.fallbackIconRes = R.drawable.action_tentative_40;
                break;
            default:
                actionData.fallbackIconRes = R.drawable.action_event_40;
        }

        actionData.iconTint = getColorScheme();

        // Only status 16 on an event owned by someone else shows who created it; every other case
        // shows the status text instead.
        if (attendStatus == 16 && event.isOwnedByOther()) {
            actionData.title = Tech149CalAudience.getCreatedByTextForEvent(activity, event);
        } else {
            actionData.title = AttendeeUtil.getStatusText(activity, attendStatus, true);
        }

        new EventActionItem().bind(inflater, eventHeader, actionData);

        // attendees
        int attendeeCount = event.getAttendeeCount();
        // Exactly one attendee uses the singular string; any other count, including 0, fills the
        // plural string, e.g. 3 gives the plural text with 3.
        String groupTitle = attendeeCount == 1 ? getString(R.string.calEvent_attendeeDetailSingle) : getString(R.string.calEvent_attendeeDetail, attendeeCount);
        SectionHeaderItem attendeeHeader = new SectionHeaderItem(groupTitle);
        attendeeHeader.createView(inflater, eventHeader);

        return pinnedView;
    }

    @Override
    public View getFooterView(LayoutInflater inflater, View scrollView, ViewGroup contentItems) {
        return null;
    }

    @Override
    public boolean hasFooterRow() {
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity.setTitleBarLeftButton(R.drawable.titlebar_button_back_48);
        activity.setTitleBarRightButtons(-1);
        activity.setTitleCenterResource(R.string.titlebar_EventMessage);

        // Title bar
        titleAction = new Subscription("CalEventMessageFragment", "event_titleBarLeft");
        titleAction.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String event, Bundle data) {
                activity.finishOrReturnHome();
            }
        });

        // Built here rather than in onCreateView because it needs the list view, which
        // onCreateView has already found.
        adapter = new AttendeeListAdapter(activity, attendeeList, R.layout.item_cal_eventmessage);
        adapter.setRowListener(this);
        attendeeList.setAdapter(adapter);

        if (savedInstanceState != null) {
            // A saved state replaces whatever setEventInstance stored, even with null if the key
            // was never written.
            eventInstance = savedInstanceState.getParcelable("CalEventMessageFragment_currentEvent");
        }

        if (eventInstance != null && eventInstance.getEvent() != null) {
            Tech149Event event = eventInstance.getEvent();
            // Attendees are loaded on demand so the adapter always receives an event with its
            // attendee data filled in.
            if (!event.hasAttendees()) {
                event.loadAttendees(activity);
            }
            adapter.setEvent(event);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        activity = (MainActivity) getActivity();
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalEventMessageFragment", "onCreateView");
        View view = inflater.inflate(R.layout.fragment_event_attendees, container, false);

        // Views
        attendeeList = (ListView) view.findViewById(R.id.calEventMessage_attendeeList);
        emailButton = (Button) view.findViewById(R.id.calEventMessage_sendEMailButton);
        smsButton = (Button) view.findViewById(R.id.calEventMessage_sendMessageButton);

        // Events
        attendeeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, View itemView, int position, long rowId) {
                onAttendeeClicked(position, itemView);
            }
        });
        DesignTheme.applyButtonBackground(emailButton);
        DesignTheme.applyButtonBackground(smsButton);
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEmail();
            }
        });
        smsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSms();
            }
        });

        DesignTheme.applyDarkThemeToView(view);
        // The bottom separator is recoloured only in dark mode; otherwise it keeps the color from
        // the layout.
        if (DesignTheme.isDarkMode()) {
            Utility.setViewBackgroundColor(view.findViewById(R.id.calEventMessage_bottomBarSep), ThemeColors.separatorColor);
        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.unsubscribe(titleAction);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.subscribe(titleAction);
        // Re-run on every resume so the buttons match the adapter's current selection.
        updateButtons();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only when an event exists, under the same key that onActivityCreated reads back.
        if (eventInstance != null) {
            outState.putParcelable("CalEventMessageFragment_currentEvent", eventInstance);
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // The adapter exists only once onActivityCreated has run, so a fragment stopped before
        // that has nothing to cancel.
        if (adapter != null) {
            adapter.cancelLoads();
        }
    }
}
