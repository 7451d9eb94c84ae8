/*
 * Builds a share screen for one event instance: a header for the event, then up to two cards, one
 * to share the whole calendar and one to share only this event. The instance comes from
 * setEventInstance or setEvent before display, or from the saved state after recreation, and
 * onResume rebuilds both layouts from it each time. Each card's button publishes a fragment-switch
 * request on the event bus with an action code, the instance and, for the calendar card, the
 * calendar's cache id. The back-button subscription is created in onActivityCreated and is active
 * only between onStart and onStop.
 */
package com.oblavia.android.apps.live;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.Subscription;
import com.oblavia.android.apps.live.listitem.EventHeaderHolder;
import com.oblavia.android.apps.live.listitem.EventTeaserItem;
import com.oblavia.android.apps.live.listitem.ListItem;
import com.oblavia.android.apps.live.listitem.SectionHeaderItem;
import com.oblavia.android.apps.live.model.PaddedInstance;
import com.oblavia.android.apps.live.model.Tech149Calendar;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.widget.ScreenFragment;

public class CalEventShareOptionsFragment extends ScreenFragment {

    /**
     * Set in onCreateView, which runs before onActivityCreated and onResume, so the title bar
     * setup and populateShareOptions can use it.
     */
    private MainActivity activity;
    /**
     * The inflater given to onCreateView, kept so populateShareOptions can build rows again on
     * each resume.
     */
    private LayoutInflater inflater;
    private LinearLayout eventHeaderLayout;
    private LinearLayout shareOptionsLayout;
    /**
     * Survives recreation through onSaveInstanceState and onCreate; when it is null,
     * populateShareOptions leaves both layouts as they are.
     */
    private PaddedInstance eventInstance;
    private Subscription titleBarSubscription;

    /**
     * Clears each layout before filling it, so running on every resume replaces the rows instead
     * of adding more. With no instance or event it returns before clearing anything.
     */
    private void populateShareOptions() {
        if (eventInstance == null || eventInstance.getEvent() == null) {
            return;
        }
        // event header
        eventHeaderLayout.removeAllViews();
        EventHeaderHolder headerHolder = new EventHeaderHolder();
        headerHolder.createView(inflater, eventHeaderLayout);
        headerHolder.bindEvent(activity, eventInstance);

        // share options layout
        shareOptionsLayout.removeAllViews();
        Tech149Event event = eventInstance.getEvent();
        Tech149Calendar calendar = event.getCalendar(activity);
        // type 3 marks a to-do
        boolean isToDo = (event.getType() == 3);

        // share calendar option
        if (calendar.isOwnedWebCal()) {
            // The strings depend on to-do versus event and on trial status: a trial user sharing a
            // to-do gets the to-do title and list header with the NoAccount text.
            int title, header, text;
            boolean isTrial = Tech149Session.isTrialUser();
            if (isToDo) {
                title = R.string.calEvent_shareOptionToDoTitle;
                header = R.string.calEvent_shareOptionToDoListHeader;
                text = isTrial ? R.string.calEvent_shareOptionToDoListTextNoAccount : R.string.calEvent_shareOptionToDoListText;
            } else {
                title = R.string.calEvent_shareOptionEventTitle;
                header = R.string.calEvent_shareOptionCalendarHeader;
                text = isTrial ? R.string.calEvent_shareOptionCalendarTextNoAccount : R.string.calEvent_shareOptionCalendarText;
            }
            // section header
            new SectionHeaderItem(getString(title)).createView(inflater, shareOptionsLayout);

            // button action
            int action = isTrial ? 44 : 31;
            // The action chosen just above is 44 for trial users and 31 otherwise; onAction logs a
            // different analytics event for each.
            EventTeaserItem teaser = new EventTeaserItem();
            // The calendar name fills the format argument of the body string.
            teaser.setText(getString(header), getString(text, calendar.getCalName()));
            teaser.setIcon(R.drawable.action_folder_40, getColorScheme());
            teaser.setButton(getString(R.string.do_continue), new ShareOptionListener(action, calendar));
            teaser.inflate(inflater, shareOptionsLayout);
            teaser.updateViews();
        }

        // share single event option
        int header, text;
        // This card is always added, whatever the calendar, and only the to-do flag picks its
        // strings.
        if (isToDo) {
            header = R.string.calEvent_shareOptionSingleToDoHeader;
            text = R.string.calEvent_shareOptionSingleToDoText;
        } else {
            header = R.string.calEvent_shareOptionSingleEventHeader;
            text = R.string.calEvent_shareOptionSingleEventText;
        }
        EventTeaserItem teaser = new EventTeaserItem();
        teaser.setText(getString(header), getString(text));
        teaser.setIcon(R.drawable.action_event_40, getColorScheme());
        // A null calendar makes onAction leave the calendar id out of the bundle; action 61 logs
        // no analytics event.
        teaser.setButton(getString(R.string.do_continue), new ShareOptionListener(61, null));
        teaser.inflate(inflater, shareOptionsLayout);
        teaser.updateViews();
    }

    /**
     * Reads the eventInstance field when clicked, not when created, so a later setEventInstance
     * changes what gets sent.
     */
    private class ShareOptionListener implements ListItem.ActionListener {
        private int action;
        private Tech149Calendar calendar;

        private ShareOptionListener(int action, Tech149Calendar calendar) {
            this.action = action;
            this.calendar = calendar;
        }

        @Override
        public void onAction() {
            Bundle bundle = new Bundle();
            // MainActivity reads these keys to open the requested fragment; the originator names
            // this screen.
            bundle.putInt("MainActivity_fragmentNew", action);
            bundle.putString("MainActivity_fragmentOriginator", "CalEventShareOptionsFragment");
            bundle.putParcelable("MainActivity_eventInstance", eventInstance);
            // Only the calendar card passes a calendar, so only its request carries the cache id.
            if (calendar != null) {
                bundle.putLong("MainActivity_calId", calendar.getCacheId());
            }
            EventBus.publish("event_fragment", bundle);

            // Trial status is checked again at click time, so action 44 is logged only while the
            // user is still on a trial.
            if (Tech149Session.isTrialUser() && action == 44) {
                activity.logEvent("CalEventShareOptionsFragment", "user", "tech149_view_convert_trial");
            } else if (action == 31) {
                activity.logEvent("CalEventShareOptionsFragment", "calendar", "tech149_view_share");
            }
        }
    }

    // getters and setters
    // -------------------

    public void setEventInstance(PaddedInstance instance) {
        this.eventInstance = instance;
    }

    /**
     * Wraps the event in an instance that spans the event's own start and end; passing null clears
     * the current instance.
     */
    public void setEvent(Tech149Event event) {
        if (event != null) {
            this.eventInstance = new PaddedInstance(event, event.getDTStart(), event.getDTEnd(), 0);
        } else {
            this.eventInstance = null;
        }
    }

    // fragment lifecycle
    // ------------------

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // -1 is passed for the right buttons, and the left button shows a back icon.
        activity.setTitleBarLeftButton(R.drawable.titlebar_button_back_48);
        activity.setTitleBarRightButtons(-1);
        activity.setTitleCenter(getString(R.string.share));

        // handle titlebar events
        titleBarSubscription = new Subscription("CalEventShareOptionsFragment", "event_titleBarLeft");
        // Any left title-bar event closes this screen, whatever its bundle holds.
        titleBarSubscription.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String eventName, Bundle bundle) {
                activity.finishOrReturnHome();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Uses the same key as onSaveInstanceState and replaces any instance set before
            // recreation.
            this.eventInstance = savedInstanceState.getParcelable("CalEventShareOptionsFragment_currentEventInstance");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalEventShareOptionsFragment", "onCreateView");

        // The cast needs the host activity to be MainActivity, or it throws ClassCastException.
        activity = (MainActivity) getActivity();
        this.inflater = inflater;

        View view = inflater.inflate(R.layout.fragment_event_shareoptions, container, false);

        eventHeaderLayout = view.findViewById(R.id.eventHeader);
        shareOptionsLayout = view.findViewById(R.id.eventShareOptions_options);

        DesignTheme.applyDarkThemeToView(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding here means the rows match the current instance each time the screen comes
        // back.
        populateShareOptions();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putParcelable("CalEventShareOptionsFragment_currentEventInstance", eventInstance);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The subscription built in onActivityCreated exists here, because that callback runs
        // before onStart.
        EventBus.subscribe(titleBarSubscription);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.unsubscribe(titleBarSubscription);
    }

    @Override
    public String getScreenName() {
        return "CalEventShareOptionsFragment";
    }

}
