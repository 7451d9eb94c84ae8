/*
 * Supplies the rows of a home-screen list widget: onDataSetChanged loads calendar events,
 * birthdays and to-dos for a window of days starting today into the instances list, and getViewAt
 * turns each stored item into RemoteViews by its view type. Day-header items get a layout that can
 * show week, month and day bands, and all other items share one event-row layout filled by a
 * type-specific builder. Text sizes and the header settings flags are kept in fields between
 * calls, and decoded icons are cached per event for as long as the factory lives. Each row carries
 * a fill-in intent holding the julian day it belongs to.
 */
package com.oblavia.android.apps.live.screen_widgets;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Binder;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.Tech149Session;
import com.oblavia.android.apps.live.calutil.BirthdayUtil;
import com.oblavia.android.apps.live.calutil.CalendarUtil;
import com.oblavia.android.apps.live.calutil.EventDateTimeText;
import com.oblavia.android.apps.live.calutil.EventIcons2;
import com.oblavia.android.apps.live.calutil.AttendeeUtil;
import com.oblavia.android.apps.live.calutil.ToDoEventUtil;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DebugLog.LogCategory;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.model.PaddedInstance;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.model.Tech149Instance;
import com.oblavia.android.apps.live.CalEventListAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@SuppressLint("UseSparseArrays")
class EventListRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    /**
     * Header and label strings are static, so the first factory constructed loads them from
     * resources and every later instance reuses those values.
     */
    private static String todayHeaderFormat;
    private static String weekHeaderFormat;

    private static String birthdayLabel;
    private static String anniversaryLabel;
    private static String weddingLabel;
    private static String otherEventLabel;

    /**
     * Read from the launching intent, so it is AppWidgetManager.INVALID_APPWIDGET_ID when the
     * extra is absent; it is only used in log messages here.
     */
    private int            appWidgetId;
    private Context        context;
    /**
     * Header flags saved by onDataSetChanged; buildDayHeaderViews reads bit 1 again to decide
     * whether a day band can be folded into a week or month band.
     */
    private int            settingsFlags = 0;

    /**
     * Rows in display order, rebuilt on every onDataSetChanged; a position passed to getViewAt
     * indexes straight into this list.
     */
    private List<PaddedInstance> instances;
    /**
     * Keyed by the event's cache id and never cleared, so an icon is decoded and scaled once per
     * event for the life of the factory.
     */
    private Map<Long, Bitmap> bitmapCache;

    /**
     * Set at the start of every getViewAt call and read by applyTextStyles and
     * buildDayHeaderViews, so the builders must only run after that assignment.
     */
    private float headerTextSize;
    private float titleTextSize;
    private float locationTextSize;

    EventListRemoteViewsFactory(Context context, Intent intent) {
        this.context = context;
        this.appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        bitmapCache = new HashMap<Long, Bitmap>();
        instances = new ArrayList<PaddedInstance>();

        Resources resources = context.getResources();
        if( todayHeaderFormat==null ) {
            todayHeaderFormat = resources.getString(R.string.calEvent_dayHeaderToday);
        }
        if( weekHeaderFormat==null ) {
            weekHeaderFormat = resources.getString(R.string.calEvent_listWeekHeader);
        }
        if( birthdayLabel==null ) {
            birthdayLabel = resources.getString(R.string.calBirthday_editTypeBirthday);
        }
        if( anniversaryLabel==null ) {
            anniversaryLabel = resources.getString(R.string.calBirthday_editTypeAnniversary);
        }
        if( weddingLabel==null ) {
            weddingLabel = resources.getString(R.string.calBirthday_editTypeWedding);
        }
        if( otherEventLabel==null ) {
            otherEventLabel = resources.getString(R.string.calBirthday_editTypeOther);
        }

        // Shared app config and the event bus are set up here so they are ready before the first
        // onDataSetChanged call.
        AppConfig.init(context.getApplicationContext(), false);
        EventBus.init();
    }

    @Override
    public void onCreate() {
        DebugLog.log(LogCategory.LIFECYCLE, "EventListRemoteService", "onCreate widgetId=" + this.appWidgetId);
    }

    @Override
    public void onDataSetChanged() {
        DebugLog.log(LogCategory.LIFECYCLE, "EventListRemoteService", "onDataSetChanged widgetId=" + this.appWidgetId);
        // Cleared first, so every early return below leaves the widget with zero rows rather than
        // the previous data.
        instances.clear();
        // Clearing the calling identity makes the data queries run under this app's own identity
        // instead of the widget host's; the finally block restores it on every exit path,
        // including both early returns.
        final long token = Binder.clearCallingIdentity();
        this.settingsFlags = CalEventListAdapter.getHeaderFlags(this.context);
        boolean showExtended = Utility.hasFlag(this.settingsFlags, 1);
        try {
            Tech149Session session = BaseWidgetProvider.openWidgetSession(this.context,"EventListRemoteService");
            if (session == null) {
                return;
            }
            int startDay = CalendarUtil.toJulianDay(System.currentTimeMillis());
            // Bit 1 of the settings widens the window; for example startDay 2460000 gives endDay
            // 2460180 with the flag and 2460060 without.
            int endDay = startDay+(showExtended?180:60);
            long userId = session.getUserId();
            List<PaddedInstance> plist = Tech149Instance.getInstancesInRange(this.context, "listWidget",
                    userId,
                    startDay, endDay,
                    0, 0);
            Tech149Instance.addBirthdaysInRange(this.context, userId, plist, startDay, endDay);

            Tech149Instance.addToDosInRange(this.context, userId, plist, startDay, endDay);

            // Placeholders are added after all three sources are merged, so day header items can
            // be created around the combined list of events.
            Tech149Instance.fillDayPlaceholders(plist, startDay, endDay, this.settingsFlags);

            if( plist.isEmpty() ) {
                return;
            }

            int cnt = plist.size();
            // Starting at 0 means every item before the first day header is dropped, because 0 is
            // always below startDay.
            int lastDay = 0;
            for (int i = 0; i < cnt; ++i) {
                PaddedInstance pitem = plist.get(i);
                int pflags = pitem.getFlags();
                int viewType = pitem.getViewType();
                // Items with bit 1 of their flags set are skipped entirely and do not update
                // lastDay either.
                if( (pflags & 1) != 1 ) {
                    if (viewType == 1) // day header
                    {
                        lastDay = pitem.getJulianDay();
                    }
                    // An item is kept only when the latest header before it falls on or after
                    // startDay, so a header dated earlier than today hides itself and the rows
                    // under it until the next in-range header.
                    if (lastDay >= startDay) { // weed out leading items outside the range
                        instances.add(pitem);
                    }
                }
            }
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    @Override
    public void onDestroy() {
        DebugLog.log(LogCategory.LIFECYCLE, "EventListRemoteService", "onDestroy widgetId=" +this.appWidgetId);
    }

    @Override
    public int getCount() {
        // Returns the list size; an empty list reports 0 rows.
        return instances.isEmpty() ? 0 : instances.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {

        int cnt = instances.size();
        // When the list is empty, the data is reloaded synchronously here so a request that
        // arrives before onDataSetChanged still gets rows.
        if( cnt==0 ) {
            DebugLog.log(LogCategory.DATA, "EventListRemoteService","getViewAt: cnt=0");
            onDataSetChanged();
            cnt = instances.size();
        }
        // A position past the end returns getLoadingView, which is null, so the host shows its
        // default loading view for that row.
        if( position >= cnt) {
            DebugLog.log(LogCategory.DATA, "EventListRemoteService","getViewAt: EXCEPTION: pos="+position+"cnt="+cnt);
            DebugLog.flushBuffer();
            return getLoadingView();
        }
        PaddedInstance pitem = instances.get(position);

        if( pitem == null ) {
            DebugLog.log(LogCategory.DATA, "EventListRemoteService","getViewAt: pItem=null pos="+position+"cnt="+cnt);
            DebugLog.flushBuffer();
            return null;
        }

        RemoteViews rViews = null;

        // Sizes are recomputed for each row from the base values 16, 14 and 12 so rows pick up the
        // current widget scale without a reload.
        this.headerTextSize = DesignTheme.getWidgetListViewScale(this.context,16);
        this.titleTextSize = DesignTheme.getWidgetListViewScale(this.context,14);
        this.locationTextSize = DesignTheme.getWidgetListViewScale(this.context,12);

        int viewType = pitem.getViewType();
        // Only the builders that read event data run with the calling identity cleared; the day
        // header builder uses stored item fields and formatted dates only.
        if( viewType==2 || viewType==3 ) { // events and tasks
            final long token = Binder.clearCallingIdentity();
            try {
                rViews = buildTimedEventViews(pitem);
            } finally {
                Binder.restoreCallingIdentity(token);
            }
        } else if( viewType==4 ) { // birthdays and other contact dates
            final long token = Binder.clearCallingIdentity();
            try {
                rViews = buildEventViews(pitem);
            } finally {
                Binder.restoreCallingIdentity(token);
            }
        } else if( viewType==5 ) { // to-dos
            final long token = Binder.clearCallingIdentity();
            try {
                rViews = buildLocationEventViews(pitem);
            } finally {
                Binder.restoreCallingIdentity(token);
            }
        } else if( viewType==1 ) { // day header
            rViews = buildDayHeaderViews(position, pitem);
        } else {
            DebugLog.log(LogCategory.LIFECYCLE, "EventListRemoteService", "invalid viewType for widget viewType=" +viewType);
        }
        // A null result is logged with the view type so a row that failed to build can be traced.
        if( rViews==null ) {
            DebugLog.log(LogCategory.DATA, "EventListRemoteService","getViewAt: rViews=null pos="+position+"cnt="+cnt+" viewType="+viewType);
            DebugLog.flushBuffer();
        }
        return rViews;
    }

    /**
     * Builds the event-row layout for a contact-date item: the time header shows a label chosen
     * from the event type, the location line is blanked, and the left side shows the event icon or
     * the day of month.
     */
    private RemoteViews buildEventViews(PaddedInstance pitem) {

        if( pitem==null ) return null;

        // The layout is inflated before the event check, so a missing event returns null and no
        // row is shown.
        final RemoteViews rView = new RemoteViews(this.context.getPackageName(), R.layout.widget_item_eventlist_event);

        Tech149Event cev = pitem.getEvent();
        if( cev == null ) return null;

        long startTime = pitem.getAdjustedStart();
        int eventType = BirthdayUtil.getEventType(this.context, cev);
        String title = cev.getTitle();

        String header = birthdayLabel;
        // The type code picks the label, for example 4 gives the wedding label and 8 or 16 the
        // other-event label; any code not listed falls back to the birthday label.
        switch(eventType) {
            case 2:
                header = anniversaryLabel;
                break;
            case 4:
                header = weddingLabel;
                break;
            case 8:
            case 16:
                header = otherEventLabel;
                break;
            default: // if not set, default is birthday
                header = birthdayLabel;
                break;
        }

        applyTextStyles(rView);
        rView.setTextViewText(R.id.eventListItem_timeHeader,header);
        rView.setTextViewText( R.id.eventListItem_title,(title!=null?title:""));

        // The shared event-row layout has a location line, so it is set to an empty string rather
        // than left with whatever the layout holds.
        String location = "";
        rView.setTextViewText(R.id.eventListItem_locationText,location);
        bindDateOrIcon(rView,cev,startTime);

        final Bitmap srcIcon = EventIcons2.renderEventBitmap(this.context, cev, 20);
        if (srcIcon != null) {
            rView.setImageViewBitmap(R.id.eventListItem_sourceIcon, srcIcon);
        }
        rView.setInt(R.id.eventListItem_verticalDivider, "setBackgroundColor", DesignTheme.getWidgetActionColor());

        // Tapping the row sends the julian day of the adjusted start time.
        bindClickIntent(rView, startTime);

        return rView;
    }

    /**
     * Builds the day header row, which can show up to three stacked bands (week, month, day)
     * depending on the item's flags 128 and 256 and on what follows it in the list.
     */
    private RemoteViews buildDayHeaderViews(int position, PaddedInstance pitem) {
        if( pitem==null ) return null;

        final RemoteViews rView = new RemoteViews(this.context.getPackageName(), R.layout.widget_item_eventlist_dayheader);
        int pflags = pitem.getFlags();
        boolean hasWeek  = Utility.hasFlag(pflags, 128);
        boolean hasMonth = Utility.hasFlag(pflags, 256);
        boolean hasDay   = true;
        // the day header is dropped when a week/month header directly precedes another day header
        if( (hasWeek||hasMonth) && Utility.hasFlag(this.settingsFlags, 1) && (position+1) < getCount()) {
            int nextViewType = instances.get(position+1).getViewType();
            if( nextViewType==1 ) {
                hasDay = false;
            }
        }

        rView.setViewVisibility(R.id.widgetEventListItem_weekHeaderLayout,(hasWeek?View.VISIBLE:View.GONE));
        rView.setViewVisibility(R.id.widgetEventListItem_monthHeaderLayout,(hasMonth?View.VISIBLE:View.GONE));
        rView.setViewVisibility(R.id.widgetEventListItem_dayHeaderLayout,(hasDay?View.VISIBLE:View.GONE));
        // may not need both header spacers, depending on number of header fields included
        if( hasWeek ) {
            // The week spans seven days, from the item's julian day through six days later, and
            // both ends are formatted as dates for the week header format.
            long t1 = CalendarUtil.julianDayToMillis(pitem.getJulianDay());
            long t2 = CalendarUtil.julianDayToMillis(pitem.getJulianDay() + 6);

            String dateStr1 = EventDateTimeText.formatDate(t1,false);
            String dateStr2 = EventDateTimeText.formatDate(t2,false);

            // Format the string into the header
            String weekHeader = String.format(Locale.US, weekHeaderFormat, dateStr1, dateStr2);

            rView.setFloat(R.id.widgetEventListItem_weekHeaderText,"setTextSize",headerTextSize);
            rView.setTextViewText(R.id.widgetEventListItem_weekHeaderText,weekHeader);
            // On any background except the dark one, the band takes the on-widget background
            // color; on the dark background it uses the alternate header color instead.
            if( DesignTheme.getWidgetBackgroundColor() != ThemeColors.darkBackgroundColor) {
                rView.setInt(R.id.widgetEventListItem_weekHeaderText,"setBackgroundColor",DesignTheme.getOnWidgetBackgroundColor());
            } else {
                rView.setInt(R.id.widgetEventListItem_weekHeaderText,"setBackgroundColor",ThemeColors.ALTERNATE_HEADER_COLOR);
            }
            // Make a fill-in Intent carrying the julian day
            Intent fillInIntent = new Intent();
            final String KEY_JULIAN_DAY = "com.oblavia.android.apps.live.MainActivity_intentExtraJulianDay";
            fillInIntent.putExtra(KEY_JULIAN_DAY,pitem.getJulianDay());
            rView.setOnClickFillInIntent(R.id.widgetEventListItem_weekHeaderLayout,fillInIntent);
        }
        if( hasMonth ) {
            // The month band shows the month name in the default locale, a space, then the year of
            // the item's julian day.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(CalendarUtil.julianDayToMillis(pitem.getJulianDay()));
            String monthName = calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " ";
            String monthHeader = monthName + calendar.get(Calendar.YEAR);
            rView.setFloat(R.id.widgetEventListItem_monthHeaderText,"setTextSize",headerTextSize);
            rView.setTextViewText(R.id.widgetEventListItem_monthHeaderText, monthHeader);
            if( DesignTheme.getWidgetBackgroundColor() != ThemeColors.darkBackgroundColor) {
                rView.setInt(R.id.widgetEventListItem_monthHeaderText,"setBackgroundColor",DesignTheme.getOnWidgetBackgroundColor());
            } else {
                rView.setInt(R.id.widgetEventListItem_monthHeaderText,"setBackgroundColor",ThemeColors.ALTERNATE_HEADER_COLOR);
            }
            // Make a fill-in Intent carrying the julian day
            Intent fillInIntent = new Intent();
            final String KEY_JULIAN_DAY = "com.oblavia.android.apps.live.MainActivity_intentExtraJulianDay";
            fillInIntent.putExtra(KEY_JULIAN_DAY,pitem.getJulianDay());
            rView.setOnClickFillInIntent(R.id.widgetEventListItem_monthHeaderLayout,fillInIntent);
        }
        // Spacers separate stacked bands: the month spacer shows when anything sits below it, the
        // week spacer only when the day band follows; week, month and day together show both, and
        // a month band alone shows neither.
        boolean monthSpacer = (hasMonth && (hasWeek || hasDay));
        boolean weekSpacer = (hasWeek && hasDay);
        rView.setViewVisibility(R.id.widgetEventListItem_weekHeaderSpacer, (weekSpacer?View.VISIBLE:View.GONE));
        rView.setViewVisibility(R.id.widgetEventListItem_monthHeaderSpacer, (monthSpacer?View.VISIBLE:View.GONE));

        if( hasDay ) {
            String header = pitem.getTitle() != null ? pitem.getTitle() : "";
            // For today's row the header format is filled with the item's title, or with an empty
            // string when the header type is compact.
            if( pitem.isToday() ) {
                if(EventWidgetUpdateService.getHeaderType(this.context)==EventWidgetUpdateService.HEADER_TYPE_COMPACT)  {
                    header = String.format(Locale.US, todayHeaderFormat, "");
                } else {
                    header = String.format(Locale.US, todayHeaderFormat, header);
                }
            }
            rView.setFloat(R.id.widgetEventListItem_dayHeaderTitle,"setTextSize",headerTextSize);
            rView.setTextViewText(R.id.widgetEventListItem_dayHeaderTitle,(header!=null?header:""));
            if( DesignTheme.getWidgetBackgroundColor() != ThemeColors.darkBackgroundColor) {
                rView.setInt(R.id.widgetEventListItem_dayHeaderLayout,"setBackgroundColor",DesignTheme.getOnWidgetBackgroundColor());
            } else {
                rView.setInt(R.id.widgetEventListItem_dayHeaderLayout,"setBackgroundColor",ThemeColors.ALTERNATE_HEADER_COLOR);
            }
            // Make a fill-in Intent carrying the julian day
            Intent fillInIntent = new Intent();
            final String KEY_JULIAN_DAY = "com.oblavia.android.apps.live.MainActivity_intentExtraJulianDay";
            fillInIntent.putExtra(KEY_JULIAN_DAY,pitem.getJulianDay());
            rView.setOnClickFillInIntent(R.id.widgetEventListItem_dayHeaderLayout,fillInIntent);

        }
        return rView;
    }

    /**
     * Builds the event-row layout for timed events and tasks: a date range line, title and
     * location, then the icon or day of month, with a divider color that depends on the type.
     */
    private RemoteViews buildTimedEventViews(PaddedInstance pItem) {
        if( pItem==null ) return null;

        final RemoteViews rView = new RemoteViews(this.context.getPackageName(), R.layout.widget_item_eventlist_event);

        Tech149Event cev = pItem.getEvent();
        if( cev == null ) return null;

        int viewType = pItem.getViewType();
        long startTime = pItem.getAdjustedStart();
        String title = cev.getTitle();
        String location = cev.getLocationText();
        // The range text is produced from the whole item, so the adjusted start and any span it
        // holds are reflected in the header line.
        String startDate = EventDateTimeText.eventDateRangeText(this.context, pItem, 3);

        applyTextStyles(rView);
        rView.setTextViewText(R.id.eventListItem_timeHeader,(startDate!=null?startDate:""));
        rView.setTextViewText( R.id.eventListItem_title,(title!=null?title:""));
        rView.setTextViewText(R.id.eventListItem_locationText,(location!=null?location:""));

        // Attendees are loaded on demand only when the event reports attendee data but has none
        // loaded yet, and this happens before the icons are rendered.
        if( cev.hasAttendeeData() ) {
            if (!cev.hasAttendees()) {
                cev.loadAttendees(this.context);
            }
        }
        bindDateOrIcon(rView, cev, startTime);
        final Bitmap srcIcon = EventIcons2.renderEventBitmap(this.context, cev, 20);
        if (srcIcon != null) {
            rView.setImageViewBitmap(R.id.eventListItem_sourceIcon, srcIcon);
        }
        // Type 3 items color the divider from the event's status; every other type handled here
        // uses the widget action color.
        if( viewType==3 ) { // tasks get their status color
            rView.setInt(R.id.eventListItem_verticalDivider, "setBackgroundColor", AttendeeUtil.getStatusIcon(cev.getStatus()));
        } else {
            rView.setInt(R.id.eventListItem_verticalDivider, "setBackgroundColor", DesignTheme.getWidgetActionColor());
        }

        bindClickIntent(rView,startTime);
        return rView;
    }

    /**
     * Builds the event-row layout for to-do items: the time header shows the to-do label and the
     * location line shows the text from formatScheduledFor for this item.
     */
    private RemoteViews buildLocationEventViews(PaddedInstance pItem) {
        if( pItem==null ) return null;

        final RemoteViews rView = new RemoteViews(this.context.getPackageName(), R.layout.widget_item_eventlist_event);

        Tech149Event cev = pItem.getEvent();
        if( cev == null ) return null;

        long startTime = pItem.getAdjustedStart();
        String title = cev.getTitle();
        String timeText = ToDoEventUtil.getToDoLabel(this.context);
        String location = ToDoEventUtil.formatScheduledFor(this.context, pItem, false);

        applyTextStyles(rView);
        rView.setTextViewText(R.id.eventListItem_timeHeader, timeText);
        rView.setTextViewText( R.id.eventListItem_title,(title!=null?title:""));
        rView.setTextViewText(R.id.eventListItem_locationText,location);

        bindDateOrIcon(rView,cev,startTime);
        final Bitmap srcIcon = EventIcons2.renderEventBitmap(this.context, cev, 20);
        if (srcIcon != null) {
            rView.setImageViewBitmap(R.id.eventListItem_sourceIcon, srcIcon);
        }
        rView.setInt(R.id.eventListItem_verticalDivider, "setBackgroundColor", DesignTheme.getWidgetActionColor());

        bindClickIntent(rView,startTime);
        return rView;
    }

    /**
     * Applies the current colors and sizes to the three text lines of the event-row layout; the
     * time header uses the title size, not the header size.
     */
    private void applyTextStyles(RemoteViews rView) {
        rView.setTextColor(R.id.eventListItem_timeHeader, DesignTheme.getTextColorOnBackground());
        rView.setTextColor(R.id.eventListItem_title, DesignTheme.getTextColorOnDarkBackground());
        rView.setTextColor(R.id.eventListItem_locationText, DesignTheme.getTextColorOnDarkBackground());

        rView.setFloat(R.id.eventListItem_timeHeader, "setTextSize", this.titleTextSize);
        rView.setFloat(R.id.eventListItem_title, "setTextSize", this.titleTextSize);
        rView.setFloat(R.id.eventListItem_locationText, "setTextSize", this.locationTextSize);
    }

    /**
     * Shows either a cached event icon or, when the event has no icon, the day of month of the
     * start time in the same slot, hiding the other view.
     */
    private void bindDateOrIcon(RemoteViews rView, Tech149Event cev, long startTime) {
        Bitmap eBitmap = null;
        if( EventIcons2.hasEventIcon(cev) ) {
            long cacheId = cev.getCacheId();
            eBitmap = bitmapCache.get(cacheId);
            if ( eBitmap == null) {
                // The icon is rendered at 56 and then scaled to 56 dp in pixels, so a density of
                // 2.0 gives a 112-pixel square that is cached under the event's cache id.
                eBitmap = EventIcons2.eventBitmap(this.context,cev, 56);
                int iconSize = (int) (AppConfig.getDensity() * 56.0F);
                eBitmap = Utility.resizeBitmapSquare(eBitmap,iconSize);
                bitmapCache.put(cacheId, eBitmap);
            }
        }

        // With no icon the start time's day of month is shown, for example a start on the 7th
        // shows the text 7.
        if( eBitmap==null ) {
            Calendar startDate = Calendar.getInstance();
            startDate.setTimeInMillis(startTime);
            int dayOfMonth = startDate.get(Calendar.DAY_OF_MONTH);

            rView.setViewVisibility(R.id.eventListItem_dayOfMonth,View.VISIBLE);
            rView.setViewVisibility(R.id.eventListItem_eventIcon,View.GONE);
            // The day number uses the on-dark-background text color on most backgrounds and the
            // contrast color on the dark background.
            if (DesignTheme.getWidgetBackgroundColor() != ThemeColors.darkBackgroundColor) {
                rView.setTextColor(R.id.eventListItem_dayOfMonth, DesignTheme.getTextColorOnDarkBackground());
            } else {
                rView.setTextColor(R.id.eventListItem_dayOfMonth, ThemeColors.contrastTextColor);
            }
            rView.setTextViewText(R.id.eventListItem_dayOfMonth, String.valueOf(dayOfMonth));
        } else {
            rView.setViewVisibility(R.id.eventListItem_dayOfMonth,View.GONE);
            rView.setViewVisibility(R.id.eventListItem_eventIcon,View.VISIBLE);
            rView.setImageViewBitmap(R.id.eventListItem_eventIcon,eBitmap);
        }
    }

    /**
     * Attaches a fill-in intent carrying the julian day of the start time to the whole row layout,
     * so a tap anywhere on the row opens that day.
     */
    private void bindClickIntent(RemoteViews rView, long startTime) {
        // Make a fill-in Intent carrying the julian day of the event
        Intent fillInIntent = new Intent();
        final String KEY_JULIAN_DAY = "com.oblavia.android.apps.live.MainActivity_intentExtraJulianDay";
        int julianDay = CalendarUtil.toJulianDay(startTime);
        fillInIntent.putExtra(KEY_JULIAN_DAY,julianDay);
        rView.setOnClickFillInIntent(R.id.eventListItem_Layout,fillInIntent);
    }

    /**
     * No custom loading view; null lets the default one be used
     */
    @Override
    public RemoteViews getLoadingView() {
        RemoteViews rView = null;
        return rView;
    }

    /**
     * Must be at least the number of distinct layouts returned by getViewAt; rows use the event
     * and day header layouts, so 6 covers them.
     */
    @Override
    public int getViewTypeCount() {
        return 6;
    }

    /**
     * The position doubles as the id, which moves whenever the list is rebuilt, matching
     * hasStableIds returning false.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

}
