/*
 * Extends the base venue with user, check-in, tip and here-now counts, a twitter handle and seven
 * days of opening hours, adding them to the content values the base class writes and reading them
 * back from the same venue columns. It also builds URLs for display. The venue page URL comes from
 * the source id and a client id resource. The icon URL comes from filling a size into the stored
 * icon template. A photo URL comes from snapping a requested size to one of four service sizes and
 * formatting the cached photo URL template. getPhotoUrl loads the cached photos newest first
 * through getPhotos and picks one by position.
 */
package com.oblavia.android.apps.live.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.JsonUtils;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.widget.ImageRequest;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class VenueItemFoursquare extends VenueItemBase {
    static final String TAG = "VenueItemFoursquare";

    // number of elements in hours data
    public static final int DAYS_OF_WEEK = 7;

    public static final int FS_ICONSIZE_NORMAL = 88;
    /**
     * The four photo sizes that buildPhotoUrl snaps any requested size to.
     */
    public static final int VENUE_PHOTO_36 = 36;
    public static final int VENUE_PHOTO_100 = 100;
    public static final int VENUE_PHOTO_300= 300;
    public static final int VENUE_PHOTO_500 = 500;


    private String mContactTwitter;

    /**
     * Slot 0 to 6 holds day 1 to 7, matching the JSON hour keys and the columns hours_1 to
     * hours_7; null means no hours were given for that day.
     */
    private String[] mHours = new String[DAYS_OF_WEEK];
    private int mUsersCount;
    private int mCheckInsCount;
    private int mTipCount;
    private int mHereNow;


    @Override
    public ContentValues toContentValues() {
        ContentValues cv = super.toContentValues();
        // Counts are always put, even when 0, while twitter and hours go through
        // putValueIfNotEmpty as the base strings do.
        cv.put("here_now", mHereNow);
        cv.put("checkins_count", mCheckInsCount);
        cv.put("user_count", mUsersCount);
        cv.put("tip_count", mTipCount);
        Utility.putValueIfNotEmpty(cv,"twitter", mContactTwitter);
        Utility.putValueIfNotEmpty(cv,"hours_1", mHours[0]);
        Utility.putValueIfNotEmpty(cv,"hours_2", mHours[1]);
        Utility.putValueIfNotEmpty(cv,"hours_3", mHours[2]);
        Utility.putValueIfNotEmpty(cv,"hours_4", mHours[3]);
        Utility.putValueIfNotEmpty(cv,"hours_5", mHours[4]);
        Utility.putValueIfNotEmpty(cv,"hours_6", mHours[5]);
        Utility.putValueIfNotEmpty(cv,"hours_7", mHours[6]);

        return cv;
    }

    /**
     * Hours come as one string per day, keyed by the day index 1 to 7.
     * They are stored as sent.
     * @param venueJson Json with venue data
     */
    public VenueItemFoursquare(JSONObject venueJson) {
        // The base constructor also returns early on null JSON, so a null argument leaves every
        // field at its Java default.
        super(venueJson);

        if(null == venueJson) {
            return;
        }
        mUsersCount = JsonUtils.getInt(venueJson, "user_count", 0);
        mCheckInsCount = JsonUtils.getInt(venueJson, "checkins_count", 0);
        mTipCount = JsonUtils.getInt(venueJson, "tip_count", 0);
        mHereNow = JsonUtils.getInt(venueJson, "here_now", 0);
        mContactTwitter = JsonUtils.getString(venueJson, "twitter");

        for(int i = 0; i < DAYS_OF_WEEK; ++i) {
            mHours[i] = null;
        }

        JSONObject hours = JsonUtils.getJsonObject(venueJson, "hours");
        if(null != hours) {
            // JSON keys "1" to "7" map to mHours[0] to mHours[6], so key "3" lands in mHours[2]; a
            // missing or empty value leaves that slot null.
            for( int i = 1; i <= DAYS_OF_WEEK; ++i) {
                String dayHours = JsonUtils.getString(hours, String.valueOf(i));
                if(!Utility.isEmpty(dayHours)) {
                    mHours[i-1] = dayHours;
                }
            }
        }
    }


    /**
     * The cursor must include the extra columns read here, as the base class venueProjection does.
     */
    public VenueItemFoursquare(Cursor cursor) {
        super(cursor);

        mUsersCount = cursor.getInt(cursor.getColumnIndex("user_count"));
        mCheckInsCount = cursor.getInt(cursor.getColumnIndex("checkins_count"));
        mTipCount = cursor.getInt(cursor.getColumnIndex("tip_count"));
        mHereNow = cursor.getInt(cursor.getColumnIndex("here_now"));
        mContactTwitter = cursor.getString(cursor.getColumnIndex("twitter"));

        mHours[0] = cursor.getString(cursor.getColumnIndex("hours_1"));
        mHours[1] = cursor.getString(cursor.getColumnIndex("hours_2"));
        mHours[2] = cursor.getString(cursor.getColumnIndex("hours_3"));
        mHours[3] = cursor.getString(cursor.getColumnIndex("hours_4"));
        mHours[4] = cursor.getString(cursor.getColumnIndex("hours_5"));
        mHours[5] = cursor.getString(cursor.getColumnIndex("hours_6"));
        mHours[6] = cursor.getString(cursor.getColumnIndex("hours_7"));
    }

    public int getUsersCount() {
        return mUsersCount;
    }

    @Override
    public String getLogTag() {
        return TAG;
    }

    @Override
    public int getProviderId() {
        // Written as venue_provider by the base toContentValues; loadByVenueId maps 2 back to this
        // class, so the two values must stay in step.
        return 2;
    }

    public String getVenueUrl(Context context) {
        String clientId = context.getResources().getString(R.string.fs_client_id);
        String venueId = getSourceId();
        if(Utility.isEmpty(venueId)) {
            return null;
        }

        // The source id is appended as a path segment after the fixed venue page path, and the
        // client id as the ref parameter; with no source id the method returns null before
        // building.
        Uri.Builder builder = new Uri.Builder().encodedPath("https://foursquare.com/v/");
        builder.appendEncodedPath(venueId);
        builder.appendQueryParameter("ref", clientId);
        return builder.toString();
    }

    public String buildIconUrl(int modSize) {

        String baseUrl = getIconUrl();
        if (null == baseUrl) {
            return null;
        }
        // The stored icon URL is a format template; modSize fills its specifier, and Locale.US
        // keeps the digits unlocalized.
        return String.format(Locale.US, baseUrl, modSize);
    }

    public static String buildPhotoUrl(Photo photo, int modSize, ImageRequest.SizeUnit sizeUnit) {
        if(null == photo || Utility.isEmpty(photo.mUrl)) {
            return null;
        }
        // convert dp size to pixels if necessary
        if(sizeUnit == ImageRequest.SizeUnit.UNIT_DP) {
            // Multiplies by display density and truncates, so 100 dp at density 2.0 becomes 200
            // px, which then snaps to 300.
            modSize = (int)((float)modSize* AppConfig.getDensity());
        }

        // default to service '300x300'
        int actualModSize = VENUE_PHOTO_300;
        // Up to 36 gives 36, 37 to 100 gives 100, 101 to 300 stays 300, and above 300 gives 500.
        // For example 150 gives 300 and 301 gives 500.
        if(modSize <= VENUE_PHOTO_36) {
            actualModSize = VENUE_PHOTO_36;
        }
        else if (modSize <= VENUE_PHOTO_100) {
            actualModSize = VENUE_PHOTO_100;
        }
        else if (modSize > VENUE_PHOTO_300) {
            actualModSize = VENUE_PHOTO_500;
        }

        // The photo template takes the size twice, as width and height, for example 500 and 500.
        return String.format(Locale.US, photo.mUrl, actualModSize, actualModSize);
    }

    /**
     * getPhotos queries the provider on every call and never returns null; a position outside 0 to
     * size-1 gives null.
     */
    public String getPhotoUrl(Context context, int widthDp, int position, ImageRequest.SizeUnit unit) {
        List<Photo> photos = getPhotos(context);
        if(null == photos || position >= photos.size() || position < 0) {
            return null;
        }

        Photo photo = photos.get(position);
        return buildPhotoUrl(photo, widthDp, unit);
    }
}
