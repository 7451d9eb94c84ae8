/*
 * Models one row of a calendar list: a plain header, a day header, or one instance of an event
 * with its start, end, flag bits, cached weather and venue state. The constructors choose the row
 * kind. getViewType derives the row type from the header flag, julian day and event data, and most
 * predicates gate on that type. For all-day rows the stored times carry saved time-zone offsets,
 * which getAdjustedStart and getAdjustedEnd remove. getTimeForWeatherData turns the row's time
 * into a weather request window, which isWeatherCurrent and shouldShowWeather both rely on, and
 * rows travel between components as Parcelables.
 */
package com.oblavia.android.apps.live.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.oblavia.android.apps.live.calutil.CalendarUtil;
import com.oblavia.android.apps.live.calutil.EventDateTimeText;
import com.oblavia.android.apps.live.calutil.EventWeatherUtil;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.integration.GeocodeApi;
import com.oblavia.android.apps.live.integration.WeatherItem;
import com.oblavia.android.apps.live.weather.WeatherIconHelper;
import com.oblavia.android.apps.live.weather.WeatherText;

import java.util.Calendar;

/**
 * Represents one element of the Calendar View "list".
 *   Could be a simple event or a header.
 */
public class PaddedInstance implements Parcelable {
    static final String TAG = "PaddedInstance";

    // View Types - top item is type 0
    public static final int VIEWTYPE_HEADER = 0;
    public static final int VIEWTYPE_DAYHEADER = 1;
    public static final int VIEWTYPE_EVENT = 2;
    public static final int VIEWTYPE_EVENTATT = 3;
    public static final int VIEWTYPE_BIRTHDAY = 4;
    public static final int VIEWTYPE_TODO = 5;
    public static final int VIEW_COUNT = 6;

    // Flags
    public static final int FLAG_MULTIDAY_EVENT = 0x00000001;
    public static final int FLAG_MULTIDAY_PIECE = 0x00000002;
    public static final int FLAG_ALLDAY_EVENT = 0x00000004;

    public static final int FLAG_DAYHEADER_WEEKSTART = 0x00000080;
    public static final int FLAG_DAYHEADER_MONTHSTART = 0x00000100;
    public static final int FLAG_DAYHEADER_WEEKEND = 0x00000200;

    // 2016-04-01: earliest time for which historical weather is shown
    private static final long MILLIS_20160401 = 1459461600000L;
    /**
     * Static, so the truncation notice in the event constructor is logged at most once per
     * process.
     */
    private static boolean sLoggedMillisIssue = false;
    // Variables for header item
    private int mJulianDay = -1;
    // Variables for all event types
    private Tech149Event mEvent = null;
    private long mInstanceStart = -1;   // With UTC-based all-day this is utc-based ms
    private long mInstanceEnd = -1;
    private long mToDoPlannedInstanceStart = -1;   // Planned instance start on dueDate
    private int mTimeZoneOffsetStart = 0;   // For UTC-based all-day
    private int mTimeZoneOffsetEnd = 0;
    private boolean mIsHeader = false;
    private int mFlags = 0;   // Bitmask of FLAG_* values
    private String mTitle = null;
    /**
     * Time of the last weather fetch given to setWeather. -1 means none, and isWeatherCurrent
     * treats that as stale.
     */
    private long mWeatherLastUpdate = -1;

    private String mWeatherIcon = null;
    private String mWeatherText = null;
    private String mWeatherLocality = null;
    private String mTemperature = null;
    /**
     * Offset of the weather location from UTC, set by setWeatherTzOffsetUtc. -1 means unknown and
     * skips the day-window shift in getTimeForWeatherData.
     */
    private long mWeatherTzOffsetUTC = -1;
    /**
     * Status code set from outside: 2 is what isVenueClosed reports, and 3 makes hasMapLocation
     * false.
     */
    private int mVenueStatus = 0;
    private long mVenueId = -1;
    /**
     * Fields are read in exactly the order writeToParcel writes them; changing one side without
     * the other shifts every later field. Strings that were null are written as empty strings, so
     * they come back empty rather than null.
     */
    public static final Parcelable.Creator<PaddedInstance> CREATOR = new Parcelable.Creator<PaddedInstance>() {
        @Override
        public PaddedInstance createFromParcel(Parcel in) {
            PaddedInstance instance = new PaddedInstance();
            instance.mJulianDay = in.readInt();
            instance.mIsHeader = in.readInt() == 1;
            instance.mInstanceStart = in.readLong();
            instance.mInstanceEnd = in.readLong();
            instance.mToDoPlannedInstanceStart = in.readLong();
            instance.mTimeZoneOffsetStart = in.readInt();
            instance.mTimeZoneOffsetEnd = in.readInt();
            instance.mFlags = in.readInt();
            instance.mEvent = in.readParcelable(Tech149Event.class.getClassLoader());
            instance.mTitle = in.readString();
            instance.mWeatherIcon = in.readString();
            instance.mWeatherText = in.readString();
            instance.mWeatherLocality = in.readString();
            instance.mTemperature = in.readString();
            instance.mWeatherTzOffsetUTC = in.readLong();
            instance.mWeatherLastUpdate = in.readLong();
            instance.mVenueStatus = in.readInt();
            instance.mVenueId = in.readLong();
            return instance;
        }

        @Override
        public PaddedInstance[] newArray(int size) {
            return new PaddedInstance[size];
        }
    };
    /**
     * Builds an event row. A null event returns early, leaving the times raw and mJulianDay at -1,
     * and getViewType then reports -1.
     */
    public PaddedInstance(Tech149Event event, long start, long end, int flags) {
        super();
        mIsHeader = false;
        mEvent = event;
        mFlags = flags;
        mInstanceStart = start;
        mInstanceEnd = end;

        if (mEvent == null)
            return;
        // Truncate end times that carry sub-second milliseconds
        if ((mInstanceEnd % 1000) != 0) {
            // Drops sub-second digits by integer division, so an end of 5000999 ms becomes
            // 5000000.
            mInstanceEnd = (mInstanceEnd / 1000) * 1000;
            if (!sLoggedMillisIssue) {
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, TAG, "MSIssue=true instanceEnd=" + mInstanceEnd + " was=" + end);
                sLoggedMillisIssue = true;
            }
        }

        // Type 1 rows are treated as all-day too. The flag and offsets must be set before
        // mJulianDay is computed, because getAdjustedStart reads them.
        if (mEvent.isAllDay() || mEvent.getType() == 1) {
            mFlags |= FLAG_ALLDAY_EVENT;
            mTimeZoneOffsetStart = (int)CalendarUtil.getTimeZoneOffset(mInstanceStart, "UTC");
            mTimeZoneOffsetEnd = (int)CalendarUtil.getTimeZoneOffset(mInstanceEnd, "UTC");
        }

        mJulianDay = CalendarUtil.toJulianDay(getAdjustedStart());
    }

    /**
     * Builds a day header starting at the julian day's millis. mIsHeader and mJulianDay must be
     * set before markWeekend, which acts only on day headers, so a julianDay of -1 gives a plain
     * header that is never marked. The passed calendar has its time overwritten, and a null
     * calendar skips the weekend check.
     */
    public PaddedInstance(int julianDay, Calendar cal) {
        super();
        mJulianDay = julianDay;
        mEvent = null;
        mIsHeader = true;
        mFlags = 0;
        mInstanceStart = CalendarUtil.julianDayToMillis(julianDay);
        if (cal != null) {
            cal.setTimeInMillis(mInstanceStart);
            int dow = cal.get(Calendar.DAY_OF_WEEK);
            if (dow == Calendar.SUNDAY || dow == Calendar.SATURDAY)
                markWeekend();
        }
    }

    /**
     * Builds a row with no day or event: VIEWTYPE_HEADER when isHeader is true, otherwise
     * getViewType returns -1.
     */
    public PaddedInstance(boolean isHeader) {
        super();
        mJulianDay = -1;
        mEvent = null;
        mIsHeader = isHeader;
        mFlags = 0;
        mInstanceStart = -1;
    }

    // Used by CREATOR
    private PaddedInstance() {
        super();
    }

    /**
     * Fills mTitle lazily: a formatted date for a day header, otherwise the event's title. Rows
     * with neither keep null.
     */
    private void updateTitle() {
        if (mIsHeader && mJulianDay != -1)
            mTitle = EventDateTimeText.formatDayDate(mInstanceStart, 2, 2);

        if (mEvent != null)
            mTitle = mEvent.getTitle();
    }


    public int getFlags() {
        return mFlags;
    }

    public long getInstanceEnd() {
        return mInstanceEnd;
    }

    public long getInstanceStart() {
        return mInstanceStart;
    }

    public int getJulianDay() {
        return mJulianDay;
    }

    /**
     * Subtracts the stored end offset only for all-day rows; for example, an end of 86400000 with
     * an offset of 3600000 yields 82800000.
     */
    public long getAdjustedEnd() {
        long adjustedEnd = mInstanceEnd;
        if ((mFlags & FLAG_ALLDAY_EVENT) == FLAG_ALLDAY_EVENT) {
            adjustedEnd -= mTimeZoneOffsetEnd;
        }
        return adjustedEnd;
    }

    /**
     * Applies the same rule as getAdjustedEnd to the start. This value drives mJulianDay and the
     * day icon on the map popup.
     */
    public long getAdjustedStart() {
        long adjustedStart = mInstanceStart;
        if ((mFlags & FLAG_ALLDAY_EVENT) == FLAG_ALLDAY_EVENT) {
            adjustedStart -= mTimeZoneOffsetStart;
        }
        return adjustedStart;
    }

    public String getTemperature() {
        return mTemperature;
    }

    /**
     * Builds the time window and freshness rules for fetching weather for this row. The window is
     * classed as past, ongoing or future against the current time. All-day rows ask for daily data
     * and timed rows for hourly data.
     */
    public TimeForWeatherData getTimeForWeatherData() {
        TimeForWeatherData data;

        boolean isAllDay = Utility.hasFlag(mFlags, FLAG_ALLDAY_EVENT);
        long now = System.currentTimeMillis();
        long adjustedEnd = getAdjustedEnd();
        long adjustedStart = getAdjustedStart();
        long start = adjustedStart;
        long end = adjustedEnd;
        boolean isLastPiece = false;

        // Rows flagged as a multi-day piece have their window cut at the next local midnight after
        // the start. A piece starting at 14:30 on day D ends at 00:00 on D+1, or earlier if the
        // real end comes first.
        boolean isFirstPiece = Utility.hasFlag(mFlags, FLAG_MULTIDAY_PIECE);
        if (isFirstPiece) {
            // Cap adjustedEnd to next day as this is the best we can do for multi-day events
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(start);
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DATE);

            int h = cal.get(Calendar.HOUR_OF_DAY);
            int m = cal.get(Calendar.MINUTE);
            // Tests the 24-hour Calendar.HOUR_OF_DAY field and MINUTE. Both must be 0 for the piece to be
            // handled like an all-day day below.
            isLastPiece = h == 0 && m == 0;

            cal.clear();
            // The default lenient Calendar normalises day + 1 past the month end, so the 31st
            // rolls into the 1st of the next month.
            cal.set(year, month, day + 1, 0, 0, 0);
            end = cal.getTimeInMillis();

            end = Math.min(adjustedEnd, end);
        }

        data = new TimeForWeatherData();
        data.mTzOffsetUTC = mWeatherTzOffsetUTC;

        if (isAllDay || isLastPiece) {
            // We don't have location time hours to go by; use UTC time
            data.mScopeWanted = TimeForWeatherData.SCOPE_DAILY;
            // With a known weather-location offset, both ends move from device-local time into
            // that location's time: the device offset is added and the location offset subtracted.
            if (data.mTzOffsetUTC != -1) {
                end += CalendarUtil.getLocalTimeZoneOffset(end);
                start += CalendarUtil.getLocalTimeZoneOffset(start);
                end -= data.mTzOffsetUTC;
                start -= data.mTzOffsetUTC;
            }
        }
        else {
            // Timed events use hourly weather
            data.mScopeWanted = TimeForWeatherData.SCOPE_HOURLY;
        }

        if (end < now) {  // Event ended in past
            data.mInfo = TimeForWeatherData.INFO_PAST;
            data.mTimeInMillis = start;
            data.mMaxAge = -1;
            data.mDelta = -1;
            if (mEvent != null && (isAllDay || isLastPiece)) {
                // Use midday of the event day
                data.mScopeWanted = TimeForWeatherData.SCOPE_HOURLY;
                // That is 12 hours (43200000 ms) after the start of the day window.
                data.mTimeInMillis = start + 43200000L;
            }
        }
        else if (start < now) {  // Event is current (may have started in past)
            data.mInfo = TimeForWeatherData.INFO_ONGOING;
            // Asks for weather five minutes (300000 ms) ahead, and cached data older than one hour
            // (3600000 ms) counts as stale.
            data.mTimeInMillis = now + 300000L;
            data.mMaxAge = 3600000L;
            data.mDelta = 0;
        }
        else {  // Event in future
            data.mInfo = TimeForWeatherData.INFO_FUTURE;
            data.mTimeInMillis = start;
            // For a start three hours away, mDelta is 10800000, which is within one day, so
            // mMaxAge becomes two hours (7200000 ms); further out it is one day.
            data.mDelta = data.mTimeInMillis - now;
            // Tighten-up maxAge for near-term
            data.mMaxAge = (data.mDelta <= 86400000L) ? 7200000L : 86400000L;
        }

        // Only a row whose event has empty location text uses the default place; rows without an
        // event never do.
        data.mUseDefaultPlace = mEvent != null && Utility.isEmpty(mEvent.getLocationText());
        return data;
    }

    public String getTitle() {
        if (mTitle == null)
            updateTitle();
        return mTitle;
    }

    /**
     * -1 means no planned start was set, so the instance start is used instead.
     */
    public long getToDoStart() {
        return mToDoPlannedInstanceStart == -1 ? mInstanceStart : mToDoPlannedInstanceStart;
    }

    /**
     * Headers are told apart by mJulianDay, with -1 meaning a plain header. For events, attendee
     * data wins only on the first instance (start equals DTSTART) or a recurring event. After
     * that, types 1 and 3 map to birthday and to-do.
     */
    public int getViewType() {
        if (mIsHeader) {
            if (mJulianDay != -1)
                return VIEWTYPE_DAYHEADER;
            else
                return VIEWTYPE_HEADER;
        }

        // List Event
        if (mEvent != null) {
            if (mEvent.hasAttendeeData() && (mInstanceStart == mEvent.getDTStart() || mEvent.hasRRule()))
                return VIEWTYPE_EVENTATT;
            if (mEvent.getType() == 1)
                return VIEWTYPE_BIRTHDAY;
            if (mEvent.getType() == 3)
                return VIEWTYPE_TODO;
            return VIEWTYPE_EVENT;
        }

        // Some unknown row type
        return -1;
    }

    public Bitmap getWeatherBitmap(Context context, int sizeDip) {
        return WeatherIconHelper.getIcon(context, mWeatherIcon, sizeDip);
    }

    public String getWeatherLocality() {
        return mWeatherLocality;
    }

    public String getWeatherText() {
        return mWeatherText;
    }

    public boolean isVenueClosed() {
        return mVenueStatus == 2;
    }

    /**
     * Weather that was never fetched is stale, and weather for a past window never goes stale.
     * Otherwise it stays current while younger than the window's mMaxAge.
     */
    public boolean isWeatherCurrent() {
        if (mWeatherLastUpdate == -1)
            return false;
        TimeForWeatherData data = getTimeForWeatherData();
        if (data.mInfo == TimeForWeatherData.INFO_PAST)
            return true;
        return (System.currentTimeMillis() - mWeatherLastUpdate) < data.mMaxAge;
    }

    /**
     * Only the four event view types can be all-day; headers and unknown rows return false.
     */
    public boolean isAllDayEvent() {
        int viewType = getViewType();
        if (viewType == VIEWTYPE_EVENT || viewType == VIEWTYPE_EVENTATT || viewType == VIEWTYPE_BIRTHDAY|| viewType == VIEWTYPE_TODO)
            return Utility.hasFlag(mFlags, FLAG_ALLDAY_EVENT);
        return false;
    }

    public boolean hasDifferentPlannedStart() {
        return mToDoPlannedInstanceStart != mInstanceStart;
    }

    /**
     * Returns true for event rows lacking FLAG_MULTIDAY_PIECE, and false for every header or
     * unknown row.
     */
    public boolean isNotMultidayPiece() {
        int viewType = getViewType();
        if (viewType == VIEWTYPE_EVENT || viewType == VIEWTYPE_EVENTATT || viewType == VIEWTYPE_BIRTHDAY|| viewType == VIEWTYPE_TODO) {
            return (mFlags & FLAG_MULTIDAY_PIECE) != FLAG_MULTIDAY_PIECE;
        }
        return false;
    }

    /**
     * Today is computed at each call, so a row stops matching once the day changes.
     */
    public boolean isToday() {
        int currentDay = CalendarUtil.toJulianDay(System.currentTimeMillis());
        return (mJulianDay == currentDay);
    }

    void setToDoPlannedStart(long value) {
        mToDoPlannedInstanceStart = value;
    }

    public void setVenueId(long venueId) {
        mVenueId = venueId;
    }

    public void setVenueStatus(int venueStatus) {
        mVenueStatus = venueStatus;
    }

    /**
     * A null item is ignored and leaves any earlier weather in place.
     */
    public void setWeather(Context context, WeatherItem wi, long w_last_update, String locality) {
        if (wi == null)
            return;

        mWeatherLastUpdate = w_last_update;
        mWeatherIcon = wi.getIcon();
        mTemperature = WeatherText.temperatureRange(context, wi, 0);
        mWeatherText = wi.getIconUrl(context);
        mWeatherLocality = locality;
    }

    public void setWeatherTzOffsetUtc(long wLastTzOffsetUtc) {
        mWeatherTzOffsetUTC = wLastTzOffsetUtc;
    }

    /**
     * Like markWeekStart and markWeekend, this sets its flag only on day headers and does nothing
     * on other rows.
     */
    void markMonthStart() {
        if (getViewType() != VIEWTYPE_DAYHEADER)
            return;
        mFlags |= FLAG_DAYHEADER_MONTHSTART;
    }

    void markWeekStart() {
        if (getViewType() != VIEWTYPE_DAYHEADER)
            return;
        mFlags |= FLAG_DAYHEADER_WEEKSTART;
    }

    void markWeekend() {
        if (getViewType() != VIEWTYPE_DAYHEADER)
            return;
        mFlags |= FLAG_DAYHEADER_WEEKEND;
    }

    /**
     * Venue status 3 hides the map even when the event has coordinates.
     */
    public boolean hasMapLocation() {
        if (mVenueStatus == 3)
            return false;

        return mEvent != null && mEvent.hasLocation();
    }

    /**
     * Writes fields in the same order CREATOR reads them, turning null strings into empty strings.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mJulianDay);
        // writeBoolean requires API 29
        out.writeInt(mIsHeader ? 1 : 0);
        out.writeLong(mInstanceStart);
        out.writeLong(mInstanceEnd);
        out.writeLong(mToDoPlannedInstanceStart);
        out.writeInt(mTimeZoneOffsetStart);
        out.writeInt(mTimeZoneOffsetEnd);
        out.writeInt(mFlags);
        out.writeParcelable(mEvent, flags);
        out.writeString(mTitle == null ? "" : mTitle);
        out.writeString(mWeatherIcon == null ? "" : mWeatherIcon);
        out.writeString(mWeatherText == null ? "" : mWeatherText);
        out.writeString(mWeatherLocality == null ? "" : mWeatherLocality);
        out.writeString(mTemperature == null ? "" : mTemperature);
        out.writeLong(mWeatherTzOffsetUTC);
        out.writeLong(mWeatherLastUpdate);
        out.writeInt(mVenueStatus);
        out.writeLong(mVenueId);
    }

    /**
     * Runs its gates in order: the event must be of type 2, have coordinates or location text, and
     * not come from a Google-account calendar whose name contains "#weather". Without location
     * text, a default place must also exist. The global forecast and historical settings can then
     * be overridden by the event's category before the time class picks the final rule.
     */
    public boolean shouldShowWeather(Context context) {
        if (mEvent == null)
            return false;

        if (mEvent.getType() != 2)
            return false;

        // If event has no geospace info and there is no location name, there's no use showing weather.
        if (mEvent.hasLocation() == false && Utility.isEmpty(mEvent.getLocationText()))
            return false;

        // No weather for events from weather calendars (name contains "#weather").
        boolean isGoogleEvent = Utility.stringEquals(mEvent.getSource(), "google_calendar");
        boolean isDeviceCalendarEvent = Utility.stringEquals(mEvent.getSource(), "android_calendar");
        if (isGoogleEvent || isDeviceCalendarEvent) {
            // Google events are checked by the calendar's original id and device-calendar events
            // by its owner, and only for calendars of a Google account.
            Tech149Calendar cal = mEvent.getCalendar(context);
            if (cal != null && cal.isGoogleAccount()) {
                String calName = null;
                if (isGoogleEvent)
                    calName = cal.getOriginalId();
                else if (isDeviceCalendarEvent)
                    calName = cal.getCalOwner();

                if (calName != null && calName.contains("#weather"))
                    return false;
            }
        }

        TimeForWeatherData data = getTimeForWeatherData();

        // No weather without a location when no default place is known
        if (data.mUseDefaultPlace) {
            if (Tech149Weather.getDefaultPlace(context) == null)
                return false;
        }

        boolean weatherForecastEnabled = EventWeatherUtil.isWeatherForecastEnabled(context);
        boolean weatherHistoricalEnabled = EventWeatherUtil.isWeatherHistoricalEnabled(context);

        // Category override
        Tech149Category cat = Tech149Category.findByName(context, mEvent.getUserId(), mEvent.getEventCat());
        if (cat != null) {
            int forecast = cat.getFeatureWeatherForecast();
            int historical = cat.getFeatureWeatherHistorical();
            // Category values: 0 keeps the global setting, 1 enables, and any other value
            // disables.
            if (forecast != 0)
                weatherForecastEnabled = forecast == 1;
            if (historical != 0)
                weatherHistoricalEnabled = historical == 1;
        }

        // Past rows also need the event's own location rather than the default place, and
        // GeocodeApi must place that location in Germany.
        if (data.mInfo == TimeForWeatherData.INFO_FUTURE)
            return weatherForecastEnabled && data.mDelta < 518400000L  ;    // For forecast, must be less than six days
        else if (data.mInfo == TimeForWeatherData.INFO_ONGOING)
            return weatherForecastEnabled;
        else if (data.mInfo == TimeForWeatherData.INFO_PAST)
            return weatherHistoricalEnabled && !data.mUseDefaultPlace && GeocodeApi.isInGermany(mEvent.getLocation()) &&
                    data.mTimeInMillis >= MILLIS_20160401 &&
                    (System.currentTimeMillis() - data.mTimeInMillis) >= 172800000L;    // At least two days in the past

        return false;
    }

    public Tech149Event getEvent() {
        return mEvent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns -1 when the row has no event.
     */
    public long getEventId() {
        return mEvent == null ? -1 : mEvent.getCacheId();
    }

    /**
     * Result of getTimeForWeatherData: the moment to fetch weather for, the class of that moment,
     * and how old cached data may be.
     */
    public static class TimeForWeatherData {
        public static final int INFO_PAST = 0;
        public static final int INFO_ONGOING = 1;
        public static final int INFO_FUTURE = 2;

        public static final int SCOPE_HOURLY = 0;
        public static final int SCOPE_DAILY = 1;

        public long mTimeInMillis;
        /**
         * Longest age in ms that cached weather may have. It is -1 for past rows, where
         * isWeatherCurrent never reads it.
         */
        public long mMaxAge;
        /**
         * Ms from now until the start for future rows, 0 for ongoing rows and -1 for past rows.
         */
        public long mDelta;
        public int mInfo;
        public int mScopeWanted;    // hourly or daily?
        /**
         * Copied from the row's weather offset; -1 when unknown.
         */
        public long mTzOffsetUTC;
        /**
         * True when the event has empty location text, so a default place stands in for it.
         */
        public boolean mUseDefaultPlace;
    }
}
