/*
 * Keeps one venue or app proposal per event in a content provider table and refreshes it from a
 * remote API. An instance is either created unsaved for an event or loaded from its row by
 * findByEventId. fetchForEvent uses the status and timestamp to decide whether to call the server,
 * marks the row pending, then applyResponse parses the JSON into fields and writeToCache inserts
 * or updates the row. The static sRefreshLock lets only one fetch-and-apply run at a time across
 * all instances. The getters expose the cached fields, and getCategories drops empty category
 * slots.
 */
package com.oblavia.android.apps.live.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.DateUtils;

import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.JsonUtils;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.integration.VenueApi;
import com.oblavia.android.apps.live.provider.VenuesContract.VenuesProposalContract;
import com.oblavia.android.apps.live.widget.ImageRequest;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds proposal info for an event
 */
public class VenueProposal {
    static final String TAG = "VenueProposal";

    /**
     * Stored in the "status" column; applyResponse passes response.status straight to setStatus,
     * so the server's status values share these codes.
     */
    public static final int STATUS_NEW = 0;
    public static final int STATUS_PENDING = 1;
    public static final int STATUS_AVAILABLE = 2;
    public static final int STATUS_NODATA = 3;
    public static final int STATUS_ERROR = 4;

    /**
     * applyResponse treats a missing proposal_type as TYPE_VENUE; any other value fills no
     * type-specific fields but is still written.
     */
    public static final int TYPE_UNKNOWN = -1;
    public static final int TYPE_VENUE = 0;
    public static final int TYPE_APP = 1;

    /**
     * Stays -1 until a row is inserted; writeToCache updates by this id only when it is greater
     * than zero.
     */
    private long mCacheId;
    /**
     * Set at construction and on every write, and compared against MAXAGE and MAXAGE_PENDING in
     * isStale and fetchForEvent.
     */
    private long mUpdateTimestamp;
    private int mStatus;
    private long mEventId;

    private long mVenueId;
    private String mVenueProvider;
    private long mProposalId;
    private int mProposalType;
    private String mProposalCat0;
    private String mProposalCat1;
    private String mProposalCat2;
    private String mImageUrl;
    private String mProposalAppPackage;
    private String mProposalAppTeaser1;
    private String mProposalAppTeaser2;
    private String mProposalAppDownloadUrl;

    /**
     * The cursor constructor looks up each of these names with getColumnIndex, so every column it
     * reads must appear here; the order does not matter.
     */
    private static final String[] proposalProjection = {
        "_id",
        "update_timestamp",
        "event_id",
        "proposal_type",
        "venue_id",
        "venue_provider",
        "proposal_id",
        "image_url",
        "proposal_cat0",
        "proposal_cat1",
        "proposal_cat2",
        "proposal_app_package",
        "proposal_app_teaser1",
        "proposal_app_teaser2",
        "proposal_app_download_url",
        "status",
    };

    /**
     * AVAILABLE data older than one day is fetched again.
     */
    private static final long MAXAGE = DateUtils.DAY_IN_MILLIS;
    /**
     * A PENDING fetch whose last write is older than two minutes may be retried.
     */
    private static final long MAXAGE_PENDING = DateUtils.MINUTE_IN_MILLIS * 2;

    /**
     * Size requested for the first venue photo in applyResponse, in dp units.
     */
    private static final int IMAGE_SIZE = 66;       // DP

    /**
     * Constructor
     * @param eventId cached event id
     */
    public VenueProposal(long eventId) {
        // Unsaved state: the -1 cache id makes the first writeToCache insert a row.
        mCacheId = -1;
        mUpdateTimestamp = System.currentTimeMillis();
        mStatus = STATUS_NEW;
        mEventId = eventId;
        mVenueId = -1;
        mVenueProvider = null;
        mProposalId = -1;
        mProposalType = TYPE_UNKNOWN;
        mProposalCat0 = null;
        mProposalCat1 = null;
        mProposalCat2 = null;
        mImageUrl = null;
        mProposalAppPackage = null;
        mProposalAppTeaser1 = null;
        mProposalAppTeaser2 = null;
        mProposalAppDownloadUrl = null;
    }

    /**
     * Static, so it is shared by every instance and held for the whole network call in refresh and
     * fetchForEvent.
     */
    private static final Object sRefreshLock = new Object();

    private ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        // The assignment also moves the in-memory timestamp, so staleness and pending checks count
        // from the last write, including status-only writes.
        values.put("update_timestamp", (mUpdateTimestamp = System.currentTimeMillis()));
        values.put("event_id", mEventId);
        values.put("venue_id", mVenueId);
        Utility.putValueIfNotEmpty(values, "venue_provider", mVenueProvider);
        values.put("proposal_id", mProposalId);
        values.put("proposal_type", mProposalType);
        Utility.putValueIfNotEmpty(values, "image_url", mImageUrl);
        Utility.putValueIfNotEmpty(values, "proposal_cat0", mProposalCat0);
        Utility.putValueIfNotEmpty(values, "proposal_cat1", mProposalCat1);
        Utility.putValueIfNotEmpty(values, "proposal_cat2", mProposalCat2);
        Utility.putValueIfNotEmpty(values, "proposal_app_package", mProposalAppPackage);
        Utility.putValueIfNotEmpty(values, "proposal_app_teaser1", mProposalAppTeaser1);
        Utility.putValueIfNotEmpty(values, "proposal_app_teaser2", mProposalAppTeaser2);
        Utility.putValueIfNotEmpty(values, "proposal_app_download_url", mProposalAppDownloadUrl);
        values.put("status", mStatus);
        return values;
    }

    /**
     * Clear any cached data for this event
     *
     * @param eventId cached event id
     */
    public static void clearProposal(Context context, long eventId) {
        // Removes every row for the event, so duplicate rows go too; afc is the deleted-row count
        // from the resolver.
        String selection = "event_id=?";
        String[] selArgs = new String[] { String.valueOf(eventId) };
        int afc = context.getContentResolver().delete(VenuesProposalContract.defaultUri, selection, selArgs);
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, TAG, "clearProposal eventId=" + eventId + " afc=" + afc);
    }

    /**
     * Find the cached data for the given event
     */
    public static VenueProposal findByEventId(Context context, long eventId) {
        String selection = "event_id=?";
        String[] selArgs = new String[] { String.valueOf(eventId) };
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            // No sort order is given, so if several rows match, the provider's order decides which
            // row is first and used.
            cursor = resolver.query(VenuesProposalContract.defaultUri, proposalProjection, selection, selArgs, null);
            if (cursor == null) {
                return null;
            } else if (cursor.getCount() == 0) {
                return null;
            } else {
                cursor.moveToFirst();
                // The cursor is closed in finally right after this returns, so the constructor
                // must copy every value it needs.
                return new VenueProposal(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private boolean isStale() {
        // Example: with a one-day MAXAGE, a row written 25 hours ago is earlier than the cutoff
        // and counts as stale.
        long cutoffTime = System.currentTimeMillis() - MAXAGE;
        return mUpdateTimestamp < cutoffTime;
    }

    /**
     * A null response changes nothing, so a row set to PENDING by fetchForEvent stays PENDING. A
     * non-available status is stored without clearing older fields, and an AVAILABLE response
     * without data becomes STATUS_ERROR.
     */
    private void applyResponse(Context context, VenueApi.VenueResult response) {
        if (response == null) {
            return;
        }
        if (response.status != STATUS_AVAILABLE) {
            setStatus(context, response.status);
            return;
        }
        JSONObject data = response.data;
        if (data == null) {
            setStatus(context, STATUS_ERROR);
            return;
        }
        // Set directly rather than through setStatus, so one write at the end saves all fields. On
        // the error returns below, setStatus still writes because ERROR differs from AVAILABLE,
        // and that row also carries the new proposal id and type.
        mStatus = STATUS_AVAILABLE;
        mProposalId = JsonUtils.getLong(data, "proposal_id", -1);
        mProposalType = JsonUtils.getInt(data, "proposal_type", TYPE_VENUE);
        if (mProposalType == TYPE_VENUE) {
            JSONObject venueObject = JsonUtils.getJsonObject(data, "venue");
            if (venueObject == null) {
                setStatus(context, STATUS_ERROR);
                return;
            }
            // venue_id, venue_provider and proposal_cats come from the top-level data, not from
            // the venue object.
            mVenueId = JsonUtils.getLong(data, "venue_id", -1);
            mVenueProvider = JsonUtils.getString(data, "venue_provider");
            JSONArray cats = JsonUtils.getJsonArray(data, "proposal_cats");
            mProposalCat0 = JsonUtils.getStringAt(cats, 0);
            mProposalCat1 = JsonUtils.getStringAt(cats, 1);
            mProposalCat2 = JsonUtils.getStringAt(cats, 2);

            // The venue is cached as its own item before its photos are collected, and mImageUrl
            // then comes from that item's first photo.
            VenueItemFoursquare venueItem = new VenueItemFoursquare(venueObject);
            venueItem.syncCache(context);

            List<ContentValues> photoList = venueItem.collectPhotoValues(context, venueObject, null);
            if (photoList != null && !photoList.isEmpty()) {
                int count = photoList.size();
                // Copies the list into an array because bulkInsertPhotos takes an array and a
                // count.
                ContentValues[] vals = new ContentValues[count];
                for (int i = 0; i < count; ++i) {
                    vals[i] = photoList.get(i);
                }
                VenueItemBase.bulkInsertPhotos(context, vals, count);
            }
            if (venueItem.getPhotoCount() > 0) {
                mImageUrl = venueItem.getPhotoUrl(context, IMAGE_SIZE, 0, ImageRequest.SizeUnit.UNIT_DP);
            }
        } else if (mProposalType == TYPE_APP) {
            JSONObject appObject = JsonUtils.getJsonObject(data, "app");
            if (appObject == null) {
                setStatus(context, STATUS_ERROR);
                return;
            }
            // For apps the image URL is read from the top-level data, while the other app fields
            // come from the "app" object.
            mImageUrl = JsonUtils.getString(data, "image_url");
            mProposalAppPackage = JsonUtils.getString(appObject, "package_name");
            mProposalAppTeaser1 = JsonUtils.getString(appObject, "teaser1");
            mProposalAppTeaser2 = JsonUtils.getString(appObject, "teaser2");
            mProposalAppDownloadUrl = JsonUtils.getString(appObject, "download_url");
        }
        // Reached for both types and also for an unrecognised type, where only status, id, type
        // and event are new.
        writeToCache(context);
    }

    private void setStatus(Context context, int status) {
        // An unchanged status skips the write, so mUpdateTimestamp is not moved either.
        if (status == mStatus) {
            return;
        }
        mStatus = status;
        writeToCache(context);
    }

    private void writeToCache(Context context) {
        ContentValues values = toContentValues();
        // Inserts when the row has no id yet and keeps the id parsed from the returned URI. A null
        // URI leaves -1, so the next write inserts again.
        if (mCacheId > 0) {
            Uri cacheUri = ContentUris.withAppendedId(VenuesProposalContract.defaultUri, mCacheId);
            context.getContentResolver().update(cacheUri, values, null, null);
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, TAG, "writeToCache: updated cacheId=" + mCacheId + " eventId=" + mEventId
                    + " status=" + mStatus + " proposalId=" + mProposalId + " proposalType=" + mProposalType + " venueId=" + mVenueId);
        } else {
            Uri cacheUri = context.getContentResolver().insert(VenuesProposalContract.defaultUri, values);
            mCacheId = (cacheUri == null) ? -1 : ContentUris.parseId(cacheUri);
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, TAG, "writeToCache: inserted cacheId=" + mCacheId
                    + " eventId=" + mEventId);
        }
    }

    /**
     * Get the cached data age in minutes
     */
    public long getAgeMinutes() {
        // Integer division truncates: 119,999 ms gives 1 minute.
        long age = System.currentTimeMillis() - mUpdateTimestamp;
        age = age / DateUtils.MINUTE_IN_MILLIS;
        return age;
    }

    /**
     * Get the app download URL (for proposal type APP)
     */
    public String getAppDownloadUrl() {
        return mProposalAppDownloadUrl;
    }

    /**
     * Get the app package (for proposal type APP)
     */
    public String getAppPackage() {
        return mProposalAppPackage;
    }

    /**
     * Get app teaser 1 (for proposal type APP)
     */
    public String getAppTeaser1() {
        return mProposalAppTeaser1;
    }

    /**
     * Get app teaser 2 (for proposal type APP)
     */
    public String getAppTeaser2() {
        return mProposalAppTeaser2;
    }

    /**
     * Get the venue categories (for proposal type VENUE)
     * @return array of categories, or null if none
     */
    public String[] getCategories() {
        // Counts the non-empty slots first so the array has the exact size. Example: cat0 "a",
        // cat1 empty and cat2 "c" give ["a", "c"], keeping the order and closing the gap.
        int numValid = (Utility.isEmpty(mProposalCat0) ? 0 : 1)
                + (Utility.isEmpty(mProposalCat1) ? 0 : 1)
                + (Utility.isEmpty(mProposalCat2) ? 0 : 1);
        if (numValid == 0) {
            return null;
        }
        String[] cats = new String[numValid];
        int index = 0;
        if (!Utility.isEmpty(mProposalCat0)) {
            cats[index++] = mProposalCat0;
        }
        if (!Utility.isEmpty(mProposalCat1)) {
            cats[index++] = mProposalCat1;
        }
        if (!Utility.isEmpty(mProposalCat2)) {
            cats[index++] = mProposalCat2;
        }
        return cats;
    }

    /**
     * Get the image URL (for proposal type VENUE or APP)
     */
    public String getImageUrl() {
        return mImageUrl;
    }

    /**
     * Get the proposal id
     */
    public long getProposalId() {
        return mProposalId;
    }

    /**
     * Get the proposal type
     */
    public int getProposalType() {
        return mProposalType;
    }

    /**
     * Get the venue name (for proposal type VENUE)
     */
    public String getVenueName(Context context) {
        // Loads the venue by id on every call. It falls back to the first category when no venue
        // is found or its getSourceTopCategoryId value is null.
        VenueItemBase venue = VenueItemBase.loadByVenueId(context, mVenueId);
        if (venue == null) {
            return mProposalCat0;       // fallback to first category
        } else {
            String venueName = venue.getSourceTopCategoryId();
            return venueName != null ? venueName : mProposalCat0;
        }
    }

    /**
     * Get the proposal status
     */
    public int getStatus() {
        return mStatus;
    }

    public long getVenueId() {
        return mVenueId;
    }

    /**
     * Fetches by the eventId argument rather than mEventId, with no staleness check and no PENDING
     * mark before the call.
     */
    public void refresh(Context context, long eventId) {
        synchronized (sRefreshLock) {
            VenueApi.VenueResult response = VenueApi.fetchVenueProposal(eventId);
            applyResponse(context, response);
        }
    }

    /**
     * Fetch new proposal data if needed
     */
    public void fetchForEvent(Context context, Tech149Event event, long attId) {
        // Only NEW, ERROR, stale AVAILABLE and pending-too-long states reach the fetch below;
        // NODATA is never fetched again.
        if (event == null) {
            return;
        }

        // no proposal data for this event
        if (mStatus == STATUS_NODATA) {
            return;
        }

        // if we already have data, check if it's valid or can be refreshed
        if (mStatus == STATUS_AVAILABLE) {
            if (!isStale()) {
                return;
            }
        }

        // check if we're re-trying a pending fetch
        if (mStatus == STATUS_PENDING) {
            // Example: a PENDING row written 90 s ago is later than the cutoff of now minus 120 s,
            // so the call returns.
            long cutoffTime = System.currentTimeMillis() - MAXAGE_PENDING;
            if (mUpdateTimestamp > cutoffTime) {
                return;
            }
        }

        // Built outside the lock so the shared lock is held only for the status write and the
        // network exchange.
        String pkgList = Tech149App.getInstalledStatusList(context);

        synchronized (sRefreshLock) {
            // Writes the pending mark before the network call, so readers of the row back off for
            // two minutes. It also inserts the row and sets mCacheId when none exists yet.
            setStatus(context, STATUS_PENDING);
            VenueApi.VenueResult response = VenueApi.submitVenueProposal(context, event, attId, pkgList);
            applyResponse(context, response);
        }
    }


    private VenueProposal(Cursor cursor) {
        // The caller must have moved the cursor to a row; each value is read by column name.
        mCacheId = cursor.getLong(cursor.getColumnIndex("_id"));
        mUpdateTimestamp = cursor.getLong(cursor.getColumnIndex("update_timestamp"));
        mStatus = cursor.getInt(cursor.getColumnIndex("status"));
        mEventId = cursor.getLong(cursor.getColumnIndex("event_id"));
        mVenueId = cursor.getLong(cursor.getColumnIndex("venue_id"));
        mVenueProvider = cursor.getString(cursor.getColumnIndex("venue_provider"));
        mProposalId = cursor.getLong(cursor.getColumnIndex("proposal_id"));
        mProposalType = cursor.getInt(cursor.getColumnIndex("proposal_type"));
        mProposalCat0 = cursor.getString(cursor.getColumnIndex("proposal_cat0"));
        mProposalCat1 = cursor.getString(cursor.getColumnIndex("proposal_cat1"));
        mProposalCat2 = cursor.getString(cursor.getColumnIndex("proposal_cat2"));
        mImageUrl = cursor.getString(cursor.getColumnIndex("image_url"));
        mProposalAppPackage = cursor.getString(cursor.getColumnIndex("proposal_app_package"));
        mProposalAppTeaser1 = cursor.getString(cursor.getColumnIndex("proposal_app_teaser1"));
        mProposalAppTeaser2 = cursor.getString(cursor.getColumnIndex("proposal_app_teaser2"));
        mProposalAppDownloadUrl = cursor.getString(cursor.getColumnIndex("proposal_app_download_url"));
    }


}
