/*
 * Shows everything that falls on one Julian day: calendar instances, to-dos and birthdays, loaded
 * by the inner GridAdapter and filtered to those overlapping the day. The adapter is built in
 * onActivityCreated, after onCreateView has inflated the list, and loads the day once. Tapping a
 * row opens a detail or action view chosen by the instance's view type and closes the dialog. The
 * add button publishes an event_fragment request for a new event on that day. While started, the
 * dialog listens on event_calendar and, for action 5, rebinds the matching row if it is on screen.
 */
package com.oblavia.android.apps.live;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblavia.android.apps.live.calutil.AttendeeUtil;
import com.oblavia.android.apps.live.calutil.BirthdayUtil;
import com.oblavia.android.apps.live.calutil.CalendarUtil;
import com.oblavia.android.apps.live.calutil.EventActions;
import com.oblavia.android.apps.live.calutil.EventActions2;
import com.oblavia.android.apps.live.calutil.EventDateTimeText;
import com.oblavia.android.apps.live.calutil.EventIcons2;
import com.oblavia.android.apps.live.calutil.EventUtil;
import com.oblavia.android.apps.live.calutil.EvUtilEnrichEvent;
import com.oblavia.android.apps.live.calutil.ToDoActions;
import com.oblavia.android.apps.live.calutil.ToDoEventUtil;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.Subscription;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.PaddedInstance;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.model.Tech149Instance;
import com.oblavia.android.apps.live.widget.BaseDialog;
import com.oblavia.android.apps.live.widget.DayIconView;
import com.oblavia.android.apps.live.widget.NetworkImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class GridViewDetailDialogFragment extends BaseDialog {

    private ListView listView;
    private GridAdapter adapter;
    /**
     * Only julianDay is written to the saved-instance bundle; hidePrivate falls back to false
     * after recreation.
     */
    private int julianDay;
    private Subscription eventReceiver;
    private boolean hidePrivate = false;
    /**
     * Type labels shared by all instances, resolved from resources on the first onActivityCreated
     * and then reused for the rest of the process.
     */
    private static String labelBirthday;
    private static String labelAnniversary;
    private static String labelWedding;
    private static String labelOther;

    public static GridViewDetailDialogFragment newInstance(int julianDay) {
        GridViewDetailDialogFragment frag = new GridViewDetailDialogFragment();
        frag.setRatios(0.8, 0.6);
        frag.julianDay = julianDay;
        return frag;
    }

    // When set, only instances marked public are listed
    void setHidePrivate(boolean hide) {
        hidePrivate = hide;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Resources res = getResources();
        if (labelBirthday == null) labelBirthday = res.getString(R.string.calBirthday_editTypeBirthday);
        if (labelAnniversary == null) labelAnniversary = res.getString(R.string.calBirthday_editTypeAnniversary);
        if (labelWedding == null) labelWedding = res.getString(R.string.calBirthday_editTypeWedding);
        if (labelOther == null) labelOther = res.getString(R.string.calBirthday_editTypeOther);

        // A new adapter is built and filled for each activity creation; listView is already set
        // because onCreateView runs first.
        adapter = new GridAdapter(getActivity());
        adapter.loadDay(julianDay);
        listView.setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // On recreation the day comes from the saved bundle, or 0 if the key is absent.
            julianDay = savedInstanceState.getInt("CalEventGridViewDetailDialog_julianDay",
                    0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalEventGridViewDetailDialogFragment",
                "onCreateView");

        View view = inflater.inflate(R.layout.dialog_gridview_detail, container, false);
        bindRootLayout(view);

        listView = (ListView) view.findViewById(R.id.gridViewDetail_list);
        Button closeButton = (Button) view.findViewById(R.id.gridViewDetail_close);
        TextView titleView = (TextView) view.findViewById(R.id.gridViewDetail_title);
        ImageView addBtn = (ImageView) view.findViewById(R.id.gridViewDetail_add);

        closeButton.setBackgroundResource(getButtonBackground());
        addBtn.setColorFilter(getAccentColor());

        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog closes even when openNewEvent returns early because no target
                // calendar exists.
                openNewEvent();
                dismiss();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (adapter == null) return;
                // Positions outside the adapter's items are ignored.
                if (position >= adapter.getCount() || position < 0) return;

                PaddedInstance instance = adapter.getItem(position);
                openInstanceDetail(instance);
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        eventReceiver = new Subscription("CalEventGridViewDetailDialogFragment", "event_calendar");
        eventReceiver.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String topic, Bundle bundle) {
                if (bundle == null) return;
                int action = bundle.getInt("Tech149Event_action", -1);
                int position = bundle.getInt("Tech149Event_listPos", -1);
                long id = bundle.getLong("Tech149Event_id", -1);
                // Only action 5 leads to a row refresh, and reloadItemView also needs both the id
                // and the position to be set; other actions are ignored.
                if (action == 5) {
                    reloadItemView(id, position);
                }
            }
        });

        // The header shows the date of the day's start in milliseconds.
        titleView.setText(EventDateTimeText.formatDayDate(CalendarUtil.julianDayToMillis(julianDay),
                2,
                1));

        DesignTheme.applyDarkDialogTheme(view);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("CalEventGridViewDetailDialog_julianDay", julianDay);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listening is tied to onStart and onStop, so row refreshes happen only while the dialog
        // is started.
        EventBus.subscribe(eventReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.unsubscribe(eventReceiver);
    }

    /**
     * Publishes a request for the new-event screen (fragmentNew 15) preset to this day; nothing is
     * published if EventUtil finds no target calendar.
     */
    private void openNewEvent() {

        if (!EventUtil.hasTargetCalendar(getActivity())) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putInt("MainActivity_fragmentNew", 15);
        bundle.putInt("MainActivity_eventJulianDay", julianDay);
        EventBus.publish("event_fragment", bundle);
    }

    /**
     * Routes by view type: 4 (the birthday rows in getView) opens event detail, 5 (to-do rows)
     * opens the to-do action dialog, and every other type opens event actions. Each route casts
     * the host activity to MainActivity, and the dialog closes afterwards.
     */
    private void openInstanceDetail(PaddedInstance instance) {
        if (instance == null) return;

        if (instance.getViewType() == 4) {
            EventActions.showEventDetail((MainActivity) getActivity(),
                    "CalEventGridViewDetailDialogFragment",
                    instance.getEvent());
        } else if (instance.getViewType() == 5) {
            ToDoActions.showActionDialog((MainActivity) getActivity(),
                    "CalEventGridViewDetailDialogFragment",
                    instance);
        } else {
            EventActions2.showEventActions((MainActivity) getActivity(),
                    "CalEventGridViewDetailDialogFragment",
                    instance,
                    true);
        }
        dismiss();
    }

    /**
     * Rebinds one row in place instead of reloading the adapter; position is an adapter index and
     * only rows attached to the list are touched. Example: position 7 with first visible 5 maps to
     * child index 2. The child is rebound only if its ViewHolder still carries the event's cache
     * id, so a recycled view showing another event is left alone and the mismatch is logged.
     */
    private void reloadItemView(long actionEventId, int position) {
        if (actionEventId != -1 && position != -1) {
            int firstVisible = listView.getFirstVisiblePosition();
            int lastVisible = listView.getLastVisiblePosition();

            int adapterPosition = position;

            if ((adapterPosition >= firstVisible) && (adapterPosition <= lastVisible)) {
                View view = listView.getChildAt(position - firstVisible);
                if (adapter.matchesEventId(view, actionEventId)) {
                    adapter.getView(position, view, null);
                } else {
                    DebugLog.log(DebugLog.LogCategory.LIFECYCLE,
                            "CalEventGridViewDetailDialogFragment",
                            "onActionReload: Fuck. Could not get view for pos=" +
                                    position + " fvP=" + firstVisible);
                }
            }
        }
    }

    /**
     * Holds one day's filtered instances and binds them to rows through ViewHolder tags; each row
     * records its event cache id so the dialog can find and rebind a visible row.
     */
    private class GridAdapter extends ArrayAdapter<PaddedInstance> {
        private final Context context;
        private final LayoutInflater inflater;

        /**
         * Theme primary color read once at construction; used for the divider of every row whose
         * view type is not 3.
         */
        private int dividerColor;
        private final long userId;
        /**
         * Single Calendar reused by getView to work out each row's day-icon date.
         */
        private final Calendar calendar;

        // Flag 1 excludes the instance; flag 2 requires it to start within the range
        private boolean isInRange(PaddedInstance instance, long start, long end) {
            long instStart = instance.getInstanceStart();
            long instEnd = instance.getInstanceEnd();
            if (Utility.hasFlag(instance.getFlags(), 1)) {
                return false;
            }

            if (Utility.hasFlag(instance.getFlags(), 2) && instStart < start) {
                return false;
            }

            // Overlap test
            return (instEnd > start && instStart < end);
        }

        private GridAdapter(Context ctx) {
            super(ctx, 0);
            context = ctx;
            inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            dividerColor = DesignTheme.getPrimaryColor();

            Tech149Session session = Tech149Session.getActiveSession();
            // With no active session userId is -1 and loadDay leaves the list empty.
            userId = session != null ? session.getUserId() : -1;
            calendar = Calendar.getInstance();
        }

        public void loadDay(int julianDay) {
            // Clears first so a repeat call replaces the rows rather than appending.
            clear();
            if (userId == -1) return;

            List<PaddedInstance> events = Tech149Instance.getInstancesInRange(context,
                    "gridView", userId,
                    julianDay, julianDay,
                    0, 0);

            // A null result becomes an empty list so the to-do and birthday calls, which are
            // handed this same list, still have somewhere to add their entries.
            if (events == null) events = new ArrayList<>();

            Tech149Instance.addToDosInRange(context, userId,
                    events, julianDay, julianDay);

            Tech149Instance.addBirthdaysInRange(context, userId,
                    events, julianDay, julianDay);

            long dayStart = CalendarUtil.julianDayToMillis(julianDay);
            long dayEnd = CalendarUtil.getDayEndMillis(dayStart);

            for (PaddedInstance instance : events) {
                // With hidePrivate set, any instance without an event object is skipped before the
                // range check.
                if (hidePrivate && instance.getEvent() == null) {
                    continue;
                }

                if (isInRange(instance, dayStart, dayEnd)) {
                    add(instance);
                }
            }
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // A fresh row inflates its children and caches them in a ViewHolder tag; recycled rows
            // reuse the tag. The day icon foreground follows dark mode only when the row is
            // created.
            if (view == null) {
                // New view
                viewHolder = new ViewHolder();

                view = inflater.inflate(R.layout.item_cal_gridview_detail, viewGroup, false);

                viewHolder.dayIcon = (DayIconView) view.findViewById(R.id.eventListItem_dayIconView);
                viewHolder.eventIcon = (NetworkImageView) view.findViewById(R.id.eventListItem_eventIcon);
                viewHolder.verticalDivider = (FrameLayout) view.findViewById(R.id.eventListItem_verticalDivider);
                viewHolder.timeHeader = (TextView) view.findViewById(R.id.eventListItem_timeHeader);
                viewHolder.title = (TextView) view.findViewById(R.id.eventListItem_title);
                viewHolder.locationText = (TextView) view.findViewById(R.id.eventListItem_locationText);
                viewHolder.sourceIcon = (ImageView)view.findViewById(R.id.eventListItem_sourceIcon);

                if (DesignTheme.isDarkMode()) {
                    viewHolder.dayIcon.setForegroundColor(ThemeColors.darkForegroundColor);
                } else {
                    viewHolder.dayIcon.setForegroundColor(ThemeColors.defaultForeground);
                }

                DesignTheme.applyDarkThemeToView(view);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            PaddedInstance instance = getItem(position);
            Tech149Event event = instance.getEvent();
            // Rows without an event are cleared, lose both icons and get eventId -1, so
            // matchesEventId never selects them for a refresh.
            if (event == null) {
                viewHolder.eventId = -1;
                viewHolder.timeHeader.setText("");
                viewHolder.title.setText("");
                viewHolder.locationText.setText("");
                viewHolder.dayIcon.setVisibility(View.GONE);
                viewHolder.eventIcon.setVisibility(View.GONE);
                return view;
            }

            // Recorded so reloadItemView can check that this row still shows the event before
            // rebinding it.
            viewHolder.eventId = event.getCacheId();

            int viewType = instance.getViewType();
            long instanceStart = instance.getInstanceStart();
            String title = event.getTitle();
            String header = "";
            String locationText = null;

            // Second line details
            if (viewType == 4) {
                int birthdayType = BirthdayUtil.getEventType(context, event);
                // The birthday subtype picks the header: 2 anniversary, 4 wedding, 8 or 16 other,
                // anything else birthday; the location line stays blank.
                switch (birthdayType) {
                    case 2:
                        header = labelAnniversary;
                        break;
                    case 4:
                        header = labelWedding;
                        break;
                    case 8:
                    case 16:
                        header = labelOther;
                        break;
                    default:
                        header = labelBirthday;
                }
                locationText = "";
            } else if (viewType == 5) {
                // To-do rows show their scheduled text on the location line under a to-do label.
                locationText = ToDoEventUtil.formatScheduledFor(getContext(), instance, false);
                header = ToDoEventUtil.getToDoLabel(getContext());
            } else {
                // Regular events show their location and a date range for this instance.
                locationText = event.getLocationText();
                header = EventDateTimeText.eventDateRangeText(getContext(), instance, 3);
            }

            if (header == null) header = "";

            viewHolder.timeHeader.setText(header);
            viewHolder.title.setText(title == null ? "" : title);
            viewHolder.locationText.setText(locationText != null ? locationText : "");

            // Event Icon either day icon or event specific icon
            EventIcons2.EventIcon eventIcon = EvUtilEnrichEvent.getEventIcon(event.getCacheId());

            // Without an enriched icon the row shows a day tile built from the instance start in
            // the default locale; a start on 5 March gives day 5 and the short name for March.
            if (eventIcon == null) {
                viewHolder.dayIcon.setVisibility(View.VISIBLE);
                viewHolder.eventIcon.setVisibility(View.GONE);

                calendar.setTimeInMillis(instanceStart);

                int calDay = calendar.get(Calendar.DAY_OF_MONTH);
                String calMonth = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT,
                        Locale.getDefault());
                viewHolder.dayIcon.setIcon(calDay, calMonth);
            } else {
                viewHolder.dayIcon.setVisibility(View.GONE);
                viewHolder.eventIcon.setVisibility(View.VISIBLE);
                eventIcon.applyTo(viewHolder.eventIcon);
            }

            EventIcons2.bindCategoryIcon(getContext(),
                    event,
                    viewHolder.sourceIcon,
                    20);

            // View type 3 colors the divider by the event's attendee status; other types use the
            // theme color.
            if (viewType == 3) {
                int attendeeStatus = event.getStatus();
                int color = AttendeeUtil.getStatusIcon(attendeeStatus);
                Utility.setViewBackgroundColor(viewHolder.verticalDivider, color);
            } else {
                Utility.setViewBackgroundColor(viewHolder.verticalDivider, dividerColor);
            }
            // Queues enrichment for the bound instance with its row position; this runs on every
            // bind, including rebinds from reloadItemView.
            EvUtilEnrichEvent.enqueueEnrichAt(getContext(),
                    instance,
                    5,
                    position);
            return view;
        }

        // Checks whether the view currently shows the given event
        private boolean matchesEventId(View view, long eventid) {
            // False for a null view, an id of -1, or a view whose tag is not a ViewHolder from
            // this adapter.
            if (view == null || eventid == -1) return false;

            Object tag = view.getTag();
            if (!(tag instanceof ViewHolder)) return false;

            ViewHolder holder = (ViewHolder) tag;
            return holder.eventId == eventid;
        }


        private class ViewHolder {
            DayIconView dayIcon;
            NetworkImageView eventIcon;
            FrameLayout verticalDivider;
            TextView timeHeader;
            TextView title;
            TextView locationText;
            ImageView sourceIcon;
            /**
             * Cache id of the bound event, or -1 when the row has no event.
             */
            long eventId;
        }
    }
}
