package com.oblavia.android.apps.live.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;

import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.JsonUtils;
import com.oblavia.android.apps.live.provider.CalendarsContract;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A member of a calendar's audience: a user and the access rights to the calendar.
 */
public class Tech149CalAudience implements Parcelable {

    /**
     * Log tag for this class; also used when a calendar audience insert fails.
     */
    static final String     TAG             = "Tech149CalAudience";

    private static final Uri                  sUri            = CalendarsContract.CalendarAudienceContract.defaultUri;

    public static final String[] sProjection     =              {
            "_id",
            "cal_id",
            "user_id",
            "user_fullname",
            "user_email",
            "user_icon_url",
            "cal_access",
            "update_timestamp"
                                                        };

    private long            mCacheId;
    private long            mCalId;
    private long            mUserId;
    private String          mUserName;
    private String          mUserEMail;
    private String          mUserIconUrl;
    private int             mCalAccess;

    private static String sTextAccessOwner        = null;
    private static String sTextAccessRead         = null;
    private static String sTextAccessReadWrite    = null;

    /**
     * Orders members by access, highest value first (700 before 600 before 200), then by user name
     * using the default locale's collation.
     */
    public static final Comparator<Tech149CalAudience> AUDIENCE_COMPARATOR  = new Comparator<Tech149CalAudience>() {

        // Collator.getInstance() picks up the default locale once, when this comparator is
        // created.
        private final Collator sCollator   = Collator.getInstance();

        @Override
        public int compare(final Tech149CalAudience audience1, final Tech149CalAudience audience2) {

            int ret;

            final int access1 = audience1.getCalAccess();
            final int access2 = audience2.getCalAccess();

            // First check by access type
            if (access1 != access2) {

                // different, return higher authority first
                if (access2 > access1) {
                    ret = +1;
                }
                else {
                    ret = -1;
                }
            }
            else {

                // else sort by name
                ret = sCollator.compare(audience1.getUserName(), audience2.getUserName());
            }

            return ret;
        }
    };

    /**
     * A constructor for the calendar audience.
     */
    public Tech149CalAudience() {

        mCacheId    = -1L;
        mCalId      = -1L;
        mUserId     = -1L;
        mUserName   = null;
        mUserEMail  = null;
        mUserIconUrl = null;
        // 200 is the value getAccessText labels as read access, so a fresh object shows as a
        // reader.
        mCalAccess  = 200;
    }

    /**
     * A constructor for the calendar audience.
     * 
     * @param c         the cursor from the database.
     */
    public Tech149CalAudience(final Cursor c) {

        mCacheId        = c.getLong(c.getColumnIndex("_id"));
        mCalId          = c.getLong(c.getColumnIndex("cal_id"));
        mUserId         = c.getLong(c.getColumnIndex("user_id"));
        mUserName       = c.getString(c.getColumnIndex("user_fullname"));
        mUserEMail      = c.getString(c.getColumnIndex("user_email"));
        mUserIconUrl    = c.getString(c.getColumnIndex("user_icon_url"));
        mCalAccess      = c.getInt(c.getColumnIndex("cal_access"));
    }

    /**
     * insert the calendar audience entries from a json object
     * 
     * @param context    a valid context
     * @param jarray     the json array
     */
    public static void insertFromJson(final Context context, final JSONArray jarray) {

        if (jarray == null || jarray.length() == 0) {
            return;
        }

        // One ContentValues object is reused for every row; it is cleared first so no key carries
        // over from the row before.
        final ContentValues values = new ContentValues();
        final int jacnt = jarray.length();

        final long updateTimeStamp = System.currentTimeMillis();
        for (int i = 0; i < jacnt; i++) {

            // Add the entry
            values.clear();
            final JSONObject jobj = JsonUtils.getJsonObjectAt(jarray, i);
            // Elements that are not objects are skipped without a log entry.
            if (jobj != null) {

                final long calId        = JsonUtils.getLong(jobj, "cal_id", -1L);
                final long userId       = JsonUtils.getLong(jobj, "user_id", -1L);
                final String userName   = JsonUtils.getString(jobj, "user_fullname");
                final String userEmail  = JsonUtils.getString(jobj, "user_email");
                final String userIcon   = JsonUtils.getString(jobj, "user_icon_url");
                final int access        = JsonUtils.getInt(jobj, "cal_access", 200);

                values.put("cal_id", calId);
                values.put("user_id", userId);
                values.put("user_fullname", userName);
                values.put("user_email", userEmail);
                values.put("user_icon_url", userIcon);
                values.put("cal_access", access);
                values.put("update_timestamp", updateTimeStamp);

                final Uri uri = context.getContentResolver().insert(sUri, values);
                // A failed insert is only logged; the loop goes on with the next element and
                // nothing is rolled back.
                if (uri == null) {

                    DebugLog.log(DebugLog.LogCategory.DATA, TAG, "Could not insert calendar audience entry for calID: " + calId + " userId="
                            + userId);
                }
            }
        }
    }

    /**
     * Delete all audience entries for a calendar with a given id.
     * 
     * @param context   a valid context
     * @param calId     the id of the calendar whose audience entries are deleted
     */
    public static void hardDeleteForCalendar(final Context context, final long calId) {

        int afc = 0;
        final String where      = "cal_id" + "=?";
        final String[] selArgs  = { String.valueOf(calId) };
        afc = context.getContentResolver().delete(sUri, where, selArgs);

        DebugLog.log(DebugLog.LogCategory.EXTDEBUG, TAG, "Hard deleted audience entries for calId=" + calId + " afc=" + afc);
    }

    /**
     * Check if an E-Mail address is in an audience list for a calendar
     * 
     * @param context           a valid context
     * @param calId             the calendar id of the calendar to check
     * @param accountId         the account id for the current user
     * @param userAddressList   the address to check
     * @return true if in list, false otherwise
     */
    public static boolean isEmailInAudience(final Context context,
                                            final long calId,
                                            final long accountId,
                                            final String userAddressList) {

        if (Utility.isNullOrEmpty(userAddressList)) {
            return false;
        }

        // Check if at least one of the addresses is internal
        //
        boolean isInternal = false;
        // The input may hold several comma-separated addresses; each token's bare address is
        // compared, not its display name.
        final Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(userAddressList);
        if (tokens == null || tokens.length == 0) {
            return isInternal;
        }

        final Tech149Calendar calendar = Tech149Calendar.findCachedCalendarById(context, accountId, calId);
        if (calendar != null &&
                Utility.stringEquals(calendar.getSource(), "149_calendar")) {

            final List<Tech149CalAudience> audienceList = Tech149CalAudience.getAudienceList(context, calendar);
            if (audienceList != null && !audienceList.isEmpty()) {

                for (Rfc822Token rfc822Token : tokens) {

                    if (rfc822Token == null) {
                        continue;
                    }
                    for (Tech149CalAudience calAudience : audienceList) {

                        if (calAudience == null) {
                            continue;
                        }
                        if (Utility.stringEquals(rfc822Token.getAddress(), calAudience.getUserEMail())) {
                            isInternal = true;
                            // This only leaves the member loop. The remaining tokens are still
                            // checked, but the result stays true.
                            break;
                        }
                    }
                }
            }
        }

        return isInternal;
    }

    /**
     * Get the text label for an access rights
     * 
     * @param context   a valid context
     * @param audience  the audience to get the text for
     * @return the text
     */
    public static String getAccessText(final Context context, final Tech149CalAudience audience) {

        if (audience == null)
            return "";

        if (sTextAccessOwner == null)
            sTextAccessOwner       = context.getString(R.string.calendar_editAccessOwner);
        if (sTextAccessRead == null)
            sTextAccessRead        = context.getString(R.string.calendar_editAccessRead);
        if (sTextAccessReadWrite == null)
            sTextAccessReadWrite   = context.getString(R.string.calendar_editAccessReadWrite);

        switch (audience.getCalAccess()) {

            case 200:
                return sTextAccessRead;

            case 600:
                return sTextAccessReadWrite;

            case 700:
                return sTextAccessOwner;

            // Access values other than 200, 600 and 700 get an empty label.
            default:
                return "";
        }
    }

    /**
     * Get the calendar audience list
     * 
     * @param context   a valid context
     * @param calendar  the calendar to get the audience list for
     * @return the list of audience objects, can be null
     */
    public static List<Tech149CalAudience> getAudienceList(final Context context, final Tech149Calendar calendar) {

        List<Tech149CalAudience> list   = null;

        if (calendar == null || Utility.isNullOrEmpty(calendar.getExternalId())) {
            return null;
        }
        else if (!android.text.TextUtils.isDigitsOnly(calendar.getExternalId())) {

            return null;
        }

        Cursor c = null;
        final String where      = "cal_id" + "=?";
        final String[] selArgs  = { calendar.getExternalId() };
        try {
            c = context.getContentResolver().query(sUri, sProjection, where, selArgs, null);

            if (c == null)
                return null;

            while (c.moveToNext()) {

                final Tech149CalAudience entry = new Tech149CalAudience(c);
                if (list == null) {
                    list = new ArrayList<Tech149CalAudience>();
                }
                list.add(entry);
            }
        }
        finally {

            if (c != null) {
                c.close();
            }
        }

        return list;
    }

    /**
     * Get the calendar audience count
     * 
     * @param context   a valid context
     * @param calendar  the calendar to get the audience count for
     * @return the number of users in the audience list
     */
    public static int getAudienceCount(final Context context, final Tech149Calendar calendar) {

        if (calendar == null || Utility.isNullOrEmpty(calendar.getExternalId())) {
            return 0;
        }
        else if (!android.text.TextUtils.isDigitsOnly(calendar.getExternalId())) {

            return 0;
        }

        int cnt = 0;
        Cursor c = null;
        final String where      = "cal_id" + "=?";
        final String[] selArgs  = { calendar.getExternalId() };
        try {
            // The full projection is queried only to count rows, using the cursor's row count.
            c = context.getContentResolver().query(sUri, sProjection, where, selArgs, null);

            if (c != null)
                cnt = c.getCount();
        }
        finally {

            if (c != null) {
                c.close();
            }
        }

        return cnt;
    }

    /**
     * Get the first Tech149CalAudience for this calendar/this user
     * 
     * @param context   a valid context
     * @param calendar  the calendar to get the audience entry for
     * @param userId    the user for which the audience entry is requested
     * @return the audience entry or null if no entry found
     */
    private static Tech149CalAudience findForUser(final Context context,
                                                  final Tech149Calendar calendar,
                                                  final long userId) {

        if (calendar == null || Utility.isNullOrEmpty(calendar.getExternalId())) {
            return null;
        }
        else if (!android.text.TextUtils.isDigitsOnly(calendar.getExternalId())) {

            return null;
        }

        Tech149CalAudience entry = null;
        Cursor c = null;
        final String where      = "cal_id" + "=? AND " + "user_id" + "=?";
        final String[] selArgs  = { calendar.getExternalId(), String.valueOf(userId) };
        try {
            c = context.getContentResolver().query(sUri, sProjection, where, selArgs, null);
            if (c == null || !c.moveToFirst())
                return null;

            entry = new Tech149CalAudience(c);
        }
        finally {

            if (c != null) {
                c.close();
            }
        }

        return entry;
    }

    /**
     * Get the created by text.
     * 
     * @param context       a valid context
     * @param calendar      the calendar for which the created by text should be returned
     * @return the text
     */
    public static String getCreatedByText(final Context context, final Tech149Calendar calendar) {

        if (calendar == null)
            return null;

        final List<Tech149CalAudience> audienceList = getAudienceList(context, calendar);
        if (audienceList == null || audienceList.isEmpty()) {
            return null;
        }

        String ret = null;
        for (Tech149CalAudience calendarAudience : audienceList) {

            if (calendarAudience.getCalAccess() == 700) {

                final String createdByText = context.getResources().getString(R.string.detailAction_createdBy);
                // Locale.US fixes number formatting inside the pattern. The user name is inserted
                // as is.
                ret = String.format(Locale.US, createdByText, calendarAudience.getUserName());
                break;
            }
        }

        return ret;
    }

    /**
     * Get the created by text.
     * 
     * @param context   a valid context
     * @param event     the entry for which the created by text should be returned
     * @return the text
     */
    public static String getCreatedByTextForEvent(final Context context, final Tech149Event event) {

        if (event == null)
            return null;

        String ret = null;
        final Tech149Calendar calendar = event.getCalendar(context);
        if (calendar == null)
            return null;

        final Tech149CalAudience audience = findForUser(context, calendar, event.getOwnerUserId());
        if (audience != null && !Utility.isNullOrEmpty(audience.getUserName())) {

            final String createdByText = context.getResources().getString(R.string.detailAction_createdBy);
            ret = String.format(Locale.US, createdByText, audience.getUserName());
        }

        return ret;
    }

    /**
     * Check if there is any calendar audience data available.
     * 
     * @param context   a valid context
     * @return true if audience data exists, false otherwise
     */
    public static boolean hasAnyAudience(final Context context) {

        boolean exists = false;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(sUri, 
                                                        sProjection, 
                                                        null, 
                                                        null, 
                                                        null);

            // moveToFirst is true only if at least one row exists.
            exists = cursor != null && cursor.moveToFirst();
        }
        finally {

            if (cursor != null) {

                cursor.close();
            }
        }

        return exists;
    }

    /**
     * @return the mCacheId
     */
    public long getCacheId() {
        return mCacheId;
    }


    public int getCalAccess() {
        return mCalAccess;
    }

    public String getUserEMail() {
        return mUserEMail;
    }

    public String getUserIconUrl() {
        return mUserIconUrl;
    }

    public long getUserId() {
        return mUserId;
    }

    public String getUserName() {
        return mUserName;
    }

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(final Parcel dest, final int flags) {

        dest.writeLong(mCacheId);
        dest.writeLong(mCalId);
        dest.writeLong(mUserId);
        // Null strings are written as "", so a parcel round trip turns a null name, e-mail or icon
        // URL into an empty string.
        dest.writeString(mUserName != null ? mUserName : "");
        dest.writeString(mUserEMail != null ? mUserEMail : "");
        dest.writeString(mUserIconUrl != null ? mUserIconUrl : "");
        dest.writeInt(mCalAccess);
    }

    public static final Parcelable.Creator<Tech149CalAudience> CREATOR = new Parcelable.Creator<Tech149CalAudience>() {

        @Override
        public Tech149CalAudience createFromParcel(final Parcel source) {

            // The default constructor's values are all overwritten below, in the same order as
            // writeToParcel.
            final Tech149CalAudience calAudience = new Tech149CalAudience();

            calAudience.mCacheId        = source.readLong();
            calAudience.mCalId          = source.readLong();
            calAudience.mUserId         = source.readLong();
            calAudience.mUserName       = source.readString();
            calAudience.mUserEMail      = source.readString();
            calAudience.mUserIconUrl    = source.readString();
            calAudience.mCalAccess      = source.readInt();

            return calAudience;
        }

        @Override
        public Tech149CalAudience[] newArray(final int size) {

            return new Tech149CalAudience[size];
        }
    };
}
