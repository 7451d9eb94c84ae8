/*
 * Adds a claimed flag, a review count, two extra address lines and a mobile page URL to the base
 * venue, stored in their own venue columns beside the base ones. Like the base, it is built either
 * from server JSON or from a cached cursor row, and toContentValues extends the base values so one
 * row holds both.
 */
package com.oblavia.android.apps.live.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.oblavia.android.apps.live.framework.JsonUtils;
import com.oblavia.android.apps.live.framework.Utility;

import org.json.JSONObject;

public class VenueItemYelp extends VenueItemBase {
    static final String TAG = "VenueItemYelp";

    private boolean mIsClaimed;
    private int mReviewCount;
    private String mAddressLine1;
    private String mAddressLine2;

    private String mYelpUrlMobile;

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = super.toContentValues();
        // Stored as an integer 1 or 0; the cursor constructor treats only 1 as true.
        cv.put("is_claimed", mIsClaimed ? 1 : 0);
        cv.put("review_count", mReviewCount);

        Utility.putValueIfNotEmpty(cv, "address_1", mAddressLine1);
        Utility.putValueIfNotEmpty(cv, "address_2", mAddressLine2);
        Utility.putValueIfNotEmpty(cv, "yelp_url_mobile", mYelpUrlMobile);

        return cv;
    }

    public String getYelpUrlMobile() {
        return mYelpUrlMobile;
    }

    public int getReviewCount() { return mReviewCount; }


    /**
     * Construct a venue from data retrieved from a server
     * @param venueJson Json with venue data
     */
    public VenueItemYelp(JSONObject venueJson) {
        // The base also returns early on null JSON, leaving all fields at their defaults.
        super(venueJson);

        if(null == venueJson) {
            return;
        }
        mIsClaimed = JsonUtils.getBoolean(venueJson, "is_claimed", false);
        mReviewCount = JsonUtils.getInt(venueJson, "review_count", 0);
        mAddressLine1 = JsonUtils.getString(venueJson, "address_1");
        mAddressLine2 = JsonUtils.getString(venueJson, "address_2");

        mYelpUrlMobile = JsonUtils.getString(venueJson, "yelp_url_mobile");
    }

        public VenueItemYelp(Cursor cursor) {
        // The cursor must carry these columns, as venueProjection in the base class does.
        super(cursor);
        mIsClaimed = (1 == cursor.getInt(cursor.getColumnIndex("is_claimed")))? true : false;
        mReviewCount = cursor.getInt(cursor.getColumnIndex("review_count"));

        mAddressLine1 = cursor.getString(cursor.getColumnIndex("address_1"));
        mAddressLine2 = cursor.getString(cursor.getColumnIndex("address_2"));
        mYelpUrlMobile = cursor.getString(cursor.getColumnIndex("yelp_url_mobile"));

    }

    @Override
    public String getLogTag() {
        return TAG;
    }

    @Override
    public int getProviderId() {
        // loadByVenueId maps provider 4 back to this class when reading the cache.
        return 4;
    }
}
