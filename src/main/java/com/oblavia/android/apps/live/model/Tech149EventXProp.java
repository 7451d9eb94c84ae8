/*
 * Models one item attached to a locally cached event (a venue, attachment, link or conference
 * entry, chosen by the type constants) and stores it as a row in the content provider table at
 * EventXPropsContract.defaultUri. Rows are read through cursors into instances, edited in memory,
 * and written back one at a time by save or in bulk by saveProps; mCacheId is -1 until a row
 * exists. Server JSON for an event is reconciled against local rows by updateFromServer, and
 * server ids for uploaded rows are attached later by processServerMappings, which matches the
 * client_id that toJson sends. Instances also travel through Parcel and Bundle, and a static map
 * holds conference data per event id.
 */
package com.oblavia.android.apps.live.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.oblavia.android.apps.live.Tech149Session;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.AttachmentStorage;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.JsonUtils;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.entities.GoogleConferenceData;
import com.oblavia.android.apps.live.network.GoogleConferenceRemoteDataSource;
import com.oblavia.android.apps.live.provider.BulkInsertContext;
import com.oblavia.android.apps.live.provider.EventXPropsContract;

import java.io.BufferedInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Tech149EventXProp implements Parcelable {

	static final String TAG = "Tech149EventXProp";
    private static final String BUNDLE_ITEMCNT = "com.oblavia.android.apps.live.model.Tech149EventXProps_itemCnt";
    private static final String BUNDLE_ITEM = "com.oblavia.android.apps.live.model.Tech149EventXProps_item_%d";
    /**
     * Shared by every caller and keyed by event id; entries are added by cacheConferenceData and
     * removed for an event each time updateFromServer runs for it.
     */
    private static final HashMap<Long, GoogleConferenceData> googleConferenceDataCache = new HashMap<>();

    public static final int TYPE_VENUE_FS = 1;
    public static final int TYPE_VENUE_YELP = 2;
    public static final int TYPE_ATTACHMENT = 3;
    public static final int TYPE_LINK = 4;
    public static final int TYPE_GOOGLE_CONFERENCE = 5;
    public static final int TYPE_GOOGLE_ATTACHMENT = 6;

    /**
     * Upload errors and deletion are negative; STATE_DELETED marks a prop that saveProps removes
     * instead of inserting, and the find and count helpers skip it.
     */
    public static final int STATE_UPLOADERROR_FATAL = -3;
    public static final int STATE_UPLOADERROR_RETRY = -2;
    public static final int STATE_ERROR = -1;
    public static final int STATE_NEW = 0;
    public static final int STATE_CACHING = 1;
    public static final int STATE_LOCALCACHE = 2;
    public static final int STATE_UPLOADED = 4;
    public static final int STATE_DELETED = -4;

    /**
     * Returns null when no conference data has been cached for the event, or after
     * updateFromServer has removed it.
     */
    public static GoogleConferenceData getConferenceDataForEvent(long eventId) {
        return googleConferenceDataCache.get(eventId);
    }

    public static GoogleConferenceData getConferenceDataForProp(Tech149EventXProp prop) {
        return googleConferenceDataCache.get(prop.mEventId);
    }

    public static void openPropUrl(Tech149EventXProp prop) {
        GoogleConferenceRemoteDataSource.getConferenceDataWithEvent(prop.mUrl, prop.mEventId);
    }

	/**
	 * Returns 0 for a null or empty list, and also when every sort order is 0 or below; for sort
	 * orders 2, 7 and 0 it returns 7.
	 */
	private static int getMaxSortOrder(List<Tech149EventXProp> props) {
		if (props == null || props.isEmpty()) {
			return 0;
		}

		int maxSort = 0;
		for (Tech149EventXProp prop : props) {
			if (prop.mSortOrder > maxSort) {
				maxSort = prop.mSortOrder;
			}
		}

		return maxSort;
	}

	// only return the first one
	public static Tech149EventXProp findFirstOfType(List<Tech149EventXProp> props, int type) {
		if (props == null) {
			return null;
		}

		for (Tech149EventXProp prop : props) {
			// make sure this check is duplicated in countOfType(List<Tech149EventXProp> props, int type)
			if (prop.mPropType == type && (prop.getState() != Tech149EventXProp.STATE_DELETED)) {
				return prop;
			}
		}

		return null;
	}

	/**
	 * The provider returns the new row's uri; its trailing id becomes mCacheId, and a null result
	 * keeps the prop marked unsaved with -1.
	 */
	private void insertRow(Context context, ContentValues values) {
		Uri eventXPropsUri = context.getContentResolver().insert(EventXPropsContract.defaultUri, values);
		if (eventXPropsUri == null) {
			mCacheId = -1L;
		}
		else {
			mCacheId = ContentUris.parseId(eventXPropsUri);
		}
	}

	/**
	 * Only props without a local row are passed to delete2, which skips the database delete for
	 * them, so the visible effect is removing any stored attachment file.
	 */
	public static void removeUnsavedProps(Context context, List<Tech149EventXProp> props) {
		if (props != null) {
			for (Tech149EventXProp prop : props) {
				if (prop.mCacheId == -1L) {
					prop.delete2(context);
				}
			}
		}
	}

	/**
	 * A null list is written as count -1 so readers can tell it apart from an empty list, though
	 * readListFromBundle turns both into an empty list.
	 */
	public static void writeListToBundle(Bundle bundle, List<Tech149EventXProp> props) {
		if (bundle == null) {
			return;
		}

		if (props == null) {
			bundle.putInt(BUNDLE_ITEMCNT, -1);
		}
		else {
			int count = props.size();
			bundle.putInt(BUNDLE_ITEMCNT, count);
			for (int ii = 0; ii < count; ii++) {
				// Locale.US keeps the formatted index in ASCII digits, so the key for item 0 ends
				// in "_item_0" on every device locale.
				bundle.putParcelable(String.format(Locale.US, BUNDLE_ITEM, ii), props.get(ii));
			}
		}
	}

	public static List<Tech149EventXProp> readListFromBundle(Bundle bundle) {
		List<Tech149EventXProp> props = new ArrayList<>();
		if (bundle != null) {
			// A missing count gives -1 and the loop never runs; entries that come back null are
			// dropped, so the result can be shorter than the stored count.
			int count = bundle.getInt(BUNDLE_ITEMCNT, -1);
			for (int ii = 0; ii < count; ii++) {
				Tech149EventXProp prop = bundle.getParcelable(String.format(Locale.US, BUNDLE_ITEM, ii));
				if (prop != null) {
					props.add(prop);
				}
			}
		}

		return props;
	}

	/**
	 * Only props with no local row and not marked deleted are inserted, each stamped with the
	 * given user and event; deleted-state props are then removed, which for saved rows deletes the
	 * row too.
	 */
	static void saveProps(Context context, long user_id, long event_id, List<Tech149EventXProp> props) {
		if (props == null || props.isEmpty()) {
			return;
		}

		BulkInsertContext bulkInsertContext = new BulkInsertContext(context,
				EventXPropsContract.defaultUri,
				"eventXprops");

		// New rows are numbered after the highest sort order in the whole list: with existing
		// orders 1 and 3 and two new props, the new ones get 4 and 5.
		int sortOrder = getMaxSortOrder(props) + 1;
		for (Tech149EventXProp prop : props) {
			// Props that already have a row are not updated here; their changes need save.
			if (prop.mCacheId != -1L || prop.getState() == Tech149EventXProp.STATE_DELETED) {
				continue;
			}

			prop.mUserId = user_id;
			prop.mEventId = event_id;
			prop.mSortOrder = sortOrder++;
			prop.mUpdateTimestamp = System.currentTimeMillis();

			bulkInsertContext.add(prop.toContentValues());
		}

		bulkInsertContext.flushIfNeeded();

		// process deletes
		for (Tech149EventXProp prop : props) {
			// Deletes run after the bulk flush, and apply to deleted-state props whether or not
			// they ever had a row.
			if (prop.getState() == Tech149EventXProp.STATE_DELETED) {
	    		prop.delete2(context);
			}
		}
	}

	public long getCacheId() {
		return mCacheId;
	}

	public long getEventId() {
		return mEventId;
	}

	/**
	 * Null or empty icons and the generic list icon both give "", so callers only need to check
	 * for an empty string.
	 */
	public String getIconUrl() {
		if (Utility.isEmpty(mIconUrl)) {
			return "";
		}

		if (mIconUrl.contains("icon_10_generic_list.png")) {
			return "";
		} else if (mIconUrl.startsWith("https://drive-thirdparty.googleusercontent.com/16")) {
			// The 16-size prefix is exactly 49 characters, so substring(49) keeps everything after
			// it and the result requests the 128 size of the same icon.
			return "https://drive-thirdparty.googleusercontent.com/128" + mIconUrl.substring(49);
		}
		else {
			return mIconUrl;
		}
	}

	public Bitmap getIconBitmap() {
		return mIconBitmap40dp;
	}

	public String getLocalUri() {
		return mLocalUri;
	}

	public String getLocalWorkerUUID() {
		return mLocalWorkerUUID;
	}

	public String getMimeType() {
		return mMimeType;
	}

	public String getName() {
		return mName;
	}

	public String getPropId() {
		return mPropId;
	}

	public int getPropType() {
		return mPropType;
	}

	public long getServerId() {
		return mServerId;
	}

	public long getSize() {
		return mSize;
	}

	public int getState() {
		return mState;
	}

	public String getUrl() {
		return mUrl;
	}

	public long getUserId() {
		return mUserId;
	}

	public void setIconBitmap(Bitmap iconBitmap40dp) {
		mIconBitmap40dp = iconBitmap40dp;
	}

	public void setLocalUri(String localUri) {
		mLocalUri = localUri;
	}

	public void setLocalWorkerUUID(String localWorkerUUID) {
		mLocalWorkerUUID = localWorkerUUID;
	}

	public void setMimeType(String mimeType) {
		mMimeType = mimeType;
	}

	public void setName(String name) {
		mName = name;
	}

	public void setSize(long size) {
		mSize = size;
	}

	public void setState(int state) {
		mState = state;
	}

	/**
	 * Each entry pairs the local row id the client sent as client_id with the id the server
	 * assigned; entries missing either id are logged and skipped, and unknown client ids are only
	 * logged.
	 */
	public static void processServerMappings(Context context, long user_id, JSONArray arr) {
		if (arr == null) {
			return;
		}

		for(int ii = 0; ii < arr.length(); ii++) {
			JSONObject json = JsonUtils.getJsonObjectAt(arr, ii);
			if (json != null) {
				long severId = JsonUtils.getLong(json, "server_id", -1);
				long clientId = JsonUtils.getLong(json, "client_id", -1);
				if (severId == -1 || clientId == -1) {
					DebugLog.log(DebugLog.LogCategory.DATA, TAG, "processMappings invalid=true clientId=" + clientId + " serverId=" + severId);
					continue;
				}

				// The lookup also matches the user, so a client id belonging to another user's row
				// is treated as not found.
				Tech149EventXProp prop = findByCacheId(context, user_id, clientId);
				if (prop == null) {
					DebugLog.log(DebugLog.LogCategory.DATA, TAG, "processMappings found=false clientId=" + clientId);
				} else {
					prop.mServerId = severId;
					prop.save(context);

					DebugLog.log(DebugLog.LogCategory.DATA, TAG, "processMappings clientId=" + clientId + " serverId=" + severId);
				}
			}
		}
	}

	/**
	 * Only state, url and icon url are compared; if any one differs all three are copied from the
	 * server copy and true tells the caller to save.
	 */
	public boolean mergeChanges(Tech149EventXProp fromServer) {
		if (fromServer == null) {
			return false;
		}

		boolean isChanged = false;
		// Utility.stringEquals is used so null and non-null strings compare without throwing.
		if (!(mState == fromServer.mState && Utility.stringEquals(mUrl, fromServer.mUrl) && Utility.stringEquals(mIconUrl, fromServer.mIconUrl))) {
			isChanged = true;
			mState = fromServer.mState;
			mUrl = fromServer.mUrl;
			mIconUrl = fromServer.mIconUrl;
		}

		return isChanged;
	}

	// return number of items deleted, 0 indicating that list was untouched
	private static int clearItems(Context context, long userId, long eventId) {
		String selection = "";
		String[] selectionArgs;
		selection += "user_id" + "=? AND ";
		selection += "event_id" + "=? ";
		selectionArgs = new String[]{String.valueOf(userId), String.valueOf(eventId)};

		ContentResolver contentResolver = context.getContentResolver();
		int afc = contentResolver.delete(EventXPropsContract.defaultUri, selection, selectionArgs);
		DebugLog.log(DebugLog.LogCategory.EXTDEBUG, TAG, "clearItems afc=" + afc);
		return afc;
	}

	public static void cacheConferenceData(long eventId, GoogleConferenceData gcdResult) {
		googleConferenceDataCache.put(eventId, gcdResult);
	}

	/**
	 * Returns the total of additions, updates and deletions; for example two new server items, one
	 * changed item and one local row absent from the server give 4.
	 */
	public static int updateFromServer(Context context, long userId, long eventId, JSONArray arr) {
        // Cached conference data for the event is dropped on every sync, before the early return,
        // so stale data never survives a refresh.
        googleConferenceDataCache.remove(eventId);

		// A null or empty server array means the event has no props, so all local rows for it are
		// deleted.
		if (arr == null || arr.length() == 0) {
			return clearItems(context, userId, eventId);
        }

		int additionsCnt = 0;
        int deletionsCnt = 0;
        int updatesCnt = 0;

		// Local rows are read once before the loop, so rows inserted for new server items are not
		// matched against later array entries.
		List<Tech149EventXProp> local = queryListForEvent(context, userId, eventId);
        List<Long> remoteServerIds = new ArrayList<>();

		int len = arr.length();
        for (int ii = 0; ii < len; ii++) {
            JSONObject json = JsonUtils.getJsonObjectAt(arr, ii);
			if (json != null) {
                long server_id = JsonUtils.getLong(json, "id", -1);
				if (server_id != -1) {
                    Tech149EventXProp remote = new Tech149EventXProp(userId, eventId, json);

                    boolean found = false;
					for (Tech149EventXProp localProp : local) {
						// Matching is by server id only; a match is recorded in remoteServerIds
						// whether or not anything changed, so it survives the deletion pass.
						if (localProp.mServerId == server_id) {
                            found = true;
							if (localProp.mergeChanges(remote)) {
                                localProp.save(context);
								updatesCnt++;
                            }

							remoteServerIds.add(server_id);
							break;
                        }
                    }

					// A server item with no local match is built with mCacheId -1, so save inserts
					// it as a new row.
					if (!found) {
                        remote.save(context);
                        additionsCnt++;
                    }
                }
            }
        }

		// handle deletions
		for (Tech149EventXProp localProp : local) {
			// Any local row whose server id was not matched is deleted, and that includes rows
			// whose server id is still -1, since entries with id -1 are skipped above.
			if (!remoteServerIds.contains(localProp.mServerId)) {
				localProp.delete2(context);
                deletionsCnt++;
            }
        }

		if (additionsCnt + deletionsCnt + updatesCnt > 0) {
			DebugLog.log(DebugLog.LogCategory.DATA, TAG, "updateFromServer eventId=" + eventId + " add=" + additionsCnt + " upd=" + updatesCnt + " del=" + deletionsCnt);
		}
		return additionsCnt + deletionsCnt + updatesCnt;
	}

	/**
	 * Uses the same type and not-deleted filter as findFirstOfType, so a non-null result from that
	 * method implies a count of at least 1.
	 */
	public static int countOfType(List<Tech149EventXProp> props, int type) {
		if (props == null) {
			return 0;
		}

		int cnt = 0;
		for (Tech149EventXProp prop : props) {
			// make sure this check is duplicated in findFirstOfType(List<Tech149EventXProp> props, int type)
			if (prop.mPropType == type && (prop.getState() != Tech149EventXProp.STATE_DELETED)) {
				cnt++;
			}
		}
		return cnt;
	}

	/**
	 * Returns an empty list rather than null when nothing matches or the provider returns no
	 * cursor; the cursor is closed in finally even if building a prop throws.
	 */
	public static List<Tech149EventXProp> queryListForEvent(Context context, long user_id, long event_id) {

		List<Tech149EventXProp> eventXProps = new ArrayList<>();

		String selection = "";
		String[] selectionArgs;
		selection += "user_id" + "=? AND ";
		selection += "event_id" + "=?";
		selectionArgs = new String[]{String.valueOf(user_id), String.valueOf(event_id)};

		// Rows come grouped by prop type and, within a type, by sort order, both ascending.
		String sortOrder = "";
		sortOrder += "prop_type";
		sortOrder += ", ";
		sortOrder += "sort_order";
		sortOrder += " ASC";

		ContentResolver contentResolver = context.getContentResolver();
		Cursor cursor = null;
		try {
			cursor = contentResolver.query(
					EventXPropsContract.defaultUri,
					sProjection,
					selection,
					selectionArgs,
					sortOrder);

			while (cursor != null && cursor.moveToNext()) {
				Tech149EventXProp prop = new Tech149EventXProp(cursor);
				eventXProps.add(prop);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return eventXProps;
	}

	/**
	 * An empty prop id returns null without querying, so toggleAttached always creates a new row
	 * for it.
	 */
	private static Tech149EventXProp findByPropId(Context context, long user_id, long event_id, int prop_type, String prop_id) {
		if (Utility.isEmpty(prop_id)) {
			return null;
		}

		String selection = "";
		selection += "user_id" + "=? AND ";
		selection += "event_id" + "=? AND ";
		selection += "prop_id" + "=? AND ";
		selection += "prop_type" + "=?";

		String[] selectionArgs = new String[]{
				String.valueOf(user_id),
				String.valueOf(event_id),
				prop_id,
				String.valueOf(prop_type)};

		return queryFirst(context, selection, selectionArgs);
	}

	public static Tech149EventXProp findByCacheId(Context context, long user_id, long client_id) {
		String selection = "";
		selection += "_id" + "=? AND ";
		selection += "user_id" + "=?";
		String[] selectionArgs = new String[]{String.valueOf(client_id), String.valueOf(user_id)};

		return queryFirst(context, selection, selectionArgs);
	}

	public static Tech149EventXProp findByServerId(Context context, long user_id, long server_id) {
		String selection = "";
		selection += "server_id" + "=? AND ";
		selection += "user_id" + "=?";
		String[] selectionArgs = new String[]{String.valueOf(server_id), String.valueOf(user_id)};

		return queryFirst(context, selection, selectionArgs);
	}

	/**
	 * Returns only the first row in provider order, with no sort given, and null when there is
	 * none; the cursor is closed on every path.
	 */
	private static Tech149EventXProp queryFirst(Context context, String selection, String[] selectionArgs) {
		ContentResolver contentResolver = context.getContentResolver();

		Cursor cursor = null;
		try {
			cursor = contentResolver.query(EventXPropsContract.defaultUri, sProjection, selection, selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				return new Tech149EventXProp(cursor);
			}
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return null;
	}

	/**
	 * Without an event or an active session nothing happens; otherwise an existing matching row is
	 * deleted and a missing one is created in STATE_NEW.
	 */
	public static void toggleAttached(Context context, Tech149Event event, int prop_type, String prop_id) {
		if (event == null) {
			return;
		}

		Tech149Session session = Tech149Session.getActiveSession();
		if (session == null) {
			return;
		}

		long user_id = session.getUserId();
		long event_id = event.getCacheId();

		// The event's local cache id, not a server id, is the event key stored in this table.
		Tech149EventXProp attachedItem = findByPropId(context, user_id, event_id, prop_type, prop_id);
		if (attachedItem == null) {
			new Tech149EventXProp(user_id, event_id, prop_type, prop_id).save(context);
			DebugLog.log(DebugLog.LogCategory.LIFECYCLE, TAG, "toggleAttached attached=true eventId=" + event_id + " propId=" + prop_id + " propType=" + prop_type);
		}
		else {
			attachedItem.delete2(context);
			DebugLog.log(DebugLog.LogCategory.LIFECYCLE, TAG, "toggleAttached attached=false eventId=" + event_id + " propId=" + prop_id + " propType=" + prop_type);
		}
	}

	/**
	 * -1 means no row exists yet; save inserts when it is -1 and updates otherwise, and delete2
	 * skips the database delete for it.
	 */
	private long mCacheId = -1;
	/**
	 * Set to "new_" plus creation millis for new props, "cacheId_" plus the row id when read from
	 * a cursor, and "" when built from server JSON.
	 */
	private String mEditId;

	private long mUserId;
	private long mServerId;
	private long mEventId;
	private int mState;
	private int mSortOrder;
	private int mPropType;
	private String mPropId;
	private long mUpdateTimestamp;

	// property detail
	private String mName;
	private String mMimeType;
	private long mSize;
	private String mUrl;
	private String mIconUrl;
	private String mLocalUri;
	private String mLocalWorkerUUID;

	private Bitmap mIconBitmap40dp = null;		// never saved or restored

	private Tech149EventXProp() {
	}

	/**
	 * Starts with no server id and no row, stamped with the current time, ready for save to insert
	 * it.
	 */
	public Tech149EventXProp(long user_id, long event_id, int propType, String prop_id) {
		mEditId = "new_" + System.currentTimeMillis();
		mUserId = user_id;
		mServerId = -1;
		mEventId = event_id;
		mState = Tech149EventXProp.STATE_NEW;
		mPropId = prop_id;
		mPropType = propType;
		mUpdateTimestamp = System.currentTimeMillis();
	}

	/**
	 * The cursor must include every column named here, as sProjection does, because getColumnIndex
	 * on a missing column does not give a usable index.
	 */
	private Tech149EventXProp(Cursor cursor) {
		mCacheId = cursor.getLong(cursor.getColumnIndex("_id"));
		mEditId = "cacheId_" + mCacheId;

		mUpdateTimestamp = cursor.getLong(cursor.getColumnIndex("update_timestamp"));
		mUserId = cursor.getLong(cursor.getColumnIndex("user_id"));
		mServerId = cursor.getLong(cursor.getColumnIndex("server_id"));
		mEventId = cursor.getLong(cursor.getColumnIndex("event_id"));
		mState = cursor.getInt(cursor.getColumnIndex("state"));
		mSortOrder = cursor.getInt(cursor.getColumnIndex("sort_order"));
		mPropType = cursor.getInt(cursor.getColumnIndex("prop_type"));
		mPropId = cursor.getString(cursor.getColumnIndex("prop_id"));

		mName = cursor.getString(cursor.getColumnIndex("name"));
		mMimeType = cursor.getString(cursor.getColumnIndex("mime_type"));
		mSize = cursor.getLong(cursor.getColumnIndex("size"));
		mUrl = cursor.getString(cursor.getColumnIndex("url"));
		mIconUrl = cursor.getString(cursor.getColumnIndex("icon_url"));
		mLocalUri = cursor.getString(cursor.getColumnIndex("local_uri"));
		mLocalWorkerUUID = cursor.getString(cursor.getColumnIndex("local_worker_uuid"));
	}

	// constructs from server api data
	public Tech149EventXProp(long userId, long eventId, JSONObject json) {
		mCacheId = -1;
		mEditId = "";
		mUpdateTimestamp = System.currentTimeMillis();

		mUserId = userId;
		mEventId = eventId;
		mServerId = JsonUtils.getLong(json, "id", -1);
		mPropType = JsonUtils.getInt(json, "prop_type", -1);
		mPropId = JsonUtils.getString(json, "prop_id");
		mState = JsonUtils.getInt(json, "state", -1);
		mSortOrder = JsonUtils.getInt(json, "sort_order", 0);
		mName = JsonUtils.getString(json, "name");
		mMimeType = JsonUtils.getString(json, "mime_type");
		mSize = JsonUtils.getInt(json, "size", 0);
		mUrl = JsonUtils.getString(json, "url");
		mIconUrl = JsonUtils.getString(json, "icon_url");

		mLocalUri = null;
		mLocalWorkerUUID = null;
	}

	/**
	 * The column list used by every query in this class; it must hold each column the cursor
	 * constructor reads.
	 */
	private static final String[] sProjection = new String[]{
			"_id",
			"user_id",
			"server_id",
			"update_timestamp",
			"event_id",
			"state",
			"sort_order",
			"prop_type",
			"prop_id",
			"name",
			"mime_type",
			"size",
			"url",
			"icon_url",
			"local_uri",
			"local_worker_uuid",
	};

	/**
	 * Targets the single row addressed by mCacheId appended to the table uri, so no selection is
	 * needed.
	 */
	private void updateRow(Context context, ContentValues values) {
		Uri tableUri = EventXPropsContract.defaultUri;
		Uri uri = ContentUris.withAppendedId(tableUri, mCacheId);
		ContentResolver contentResolver = context.getContentResolver();
		contentResolver.update(uri, values, null, null);
	}

	/**
	 * The timestamp is refreshed before the values are built, so every stored write carries the
	 * time of this call.
	 */
	public void save(Context context) {
		mUpdateTimestamp = System.currentTimeMillis();
		ContentValues values = toContentValues();
		// STATE_ERROR has the value -1, the same value that marks a prop without a row, so this
		// test chooses between insert and update.
		if (mCacheId != Tech149EventXProp.STATE_ERROR) {
			updateRow(context, values);
		}
		else {
			insertRow(context, values);
		}
	}

	/**
	 * String columns go through Utility.putValueIfNotEmpty, while numeric columns are always
	 * written.
	 */
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("update_timestamp", mUpdateTimestamp);
		values.put("user_id", mUserId);
		values.put("server_id", mServerId);
		values.put("event_id", mEventId);
		values.put("state", mState);
		values.put("sort_order", mSortOrder);
		values.put("prop_type", mPropType);
		Utility.putValueIfNotEmpty(values, "prop_id", mPropId);
		Utility.putValueIfNotEmpty(values, "name", mName);
		Utility.putValueIfNotEmpty(values, "mime_type", mMimeType);
		values.put("size", mSize);
		Utility.putValueIfNotEmpty(values, "url", mUrl);
		Utility.putValueIfNotEmpty(values, "icon_url", mIconUrl);
		Utility.putValueIfNotEmpty(values, "local_uri", mLocalUri);
		Utility.putValueIfNotEmpty(values, "local_worker_uuid", mLocalWorkerUUID);

		return values;
	}

	/**
	 * Only props whose MIME type starts with "image" are decoded; any exception leaves the icon
	 * null, and other types keep whatever icon was set before.
	 */
	public void loadIconBitmap() {
		if (mMimeType != null && mMimeType.startsWith("image")) {
			BufferedInputStream inputStream2a = null;
			BufferedInputStream inputStream2b = null;
			try {
				int dimensionInDensityPixels = 40;
				boolean resizeLarger = true;
				boolean resizeSquare = true;
				// The first stream is read only to compute sampling options and is then closed,
				// because measuring consumes it; a second stream is opened for the real decode.
				inputStream2a = AttachmentStorage.openStream(this);
				BitmapFactory.Options options = Utility.getSampleOptionsForStream(inputStream2a, dimensionInDensityPixels, resizeLarger, resizeSquare);
				Utility.closeQuietly(inputStream2a);

				inputStream2b = AttachmentStorage.openStream(this);
				mIconBitmap40dp = BitmapFactory.decodeStream(inputStream2b, null, options);
				Utility.closeQuietly(inputStream2b);
				// The target edge is 40 density pixels converted to pixels, so at a density of 2.0
				// the square icon is 80 by 80.
				mIconBitmap40dp = Utility.resizeBitmapSquare(mIconBitmap40dp, (int) (dimensionInDensityPixels * AppConfig.getDensity()));
				mIconBitmap40dp = AttachmentStorage.rotateBitmap(this, mIconBitmap40dp);

				if (mIconBitmap40dp != null) {
					DebugLog.log(DebugLog.LogCategory.DATA, TAG, " bmSize=" + mIconBitmap40dp.getWidth());
				} else {
					DebugLog.log(DebugLog.LogCategory.DATA, TAG, " mIconBitmap40dp is null");
				}
			}
			catch (Exception ex) {
				if (inputStream2a != null) {
					Utility.closeQuietly(inputStream2a);
				}
				if (inputStream2b != null) {
					Utility.closeQuietly(inputStream2b);
				}
				mIconBitmap40dp = null;
			}
		}
	}

	/**
	 * Sends the local row id as client_id so the server can return it with its own id for
	 * processServerMappings; user id, timestamp and local file fields are not included.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		JsonUtils.putLong(json, "client_id", mCacheId);
		JsonUtils.putLong(json, "server_id", mServerId);
		JsonUtils.putLong(json, "event_id", mEventId);
		JsonUtils.putInt(json, "state", mState);
		JsonUtils.putInt(json, "sort_order", mSortOrder);
		JsonUtils.putInt(json, "prop_type", mPropType);
		JsonUtils.putString(json, "prop_id", mPropId);
		JsonUtils.putString(json, "name", mName);
		JsonUtils.putString(json, "mime_type", mMimeType);
		JsonUtils.putLong(json, "size", mSize);
		JsonUtils.putString(json, "url", mUrl);
		JsonUtils.putString(json, "icon_url", mIconUrl);

		return json;
	}

	/**
	 * True only when a local uri is set and the MIME type starts with "image", the same type test
	 * loadIconBitmap uses.
	 */
	public boolean hasLocalImage() {
		return !Utility.isEmpty(mLocalUri) && (mMimeType != null && mMimeType.startsWith("image"));
	}

	/**
	 * For attachments whose local uri names a stored attachment, the file is removed first, even
	 * when no database row exists.
	 */
	public void delete2(Context context) {
		if (mPropType == Tech149EventXProp.TYPE_ATTACHMENT && AttachmentStorage.isStoredAttachmentName(mLocalUri)) {
			AttachmentStorage.deleteAttachment(this);
		}

		// Compares against -1, the value that marks a prop without a row.
		if (mCacheId != Tech149EventXProp.STATE_ERROR) {
			Uri tableUri = EventXPropsContract.defaultUri;
			Uri uri = ContentUris.withAppendedId(tableUri, mCacheId);
			ContentResolver contentResolver = context.getContentResolver();
			contentResolver.delete(uri, null, null);
		}
	}

	// Parcelable methods
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Fields are written in a fixed order that CREATOR reads back in the same order; adding or
	 * reordering one side without the other corrupts every later field.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mCacheId);

		// Writing the rest. If adding here, add to end and update CREATOR
		dest.writeString(mEditId);
		dest.writeLong(mUpdateTimestamp);
		dest.writeLong(mUserId);
		dest.writeLong(mServerId);
		dest.writeLong(mEventId);
		dest.writeInt(mState);
		dest.writeInt(mSortOrder);
		dest.writeInt(mPropType);
		// Null strings are written as "", so after a round trip these fields come back as ""
		// rather than null; mEditId is written as it stands.
		dest.writeString(mPropId == null ? "" : mPropId);
		dest.writeString(mName == null ? "" : mName);
		dest.writeString(mMimeType == null ? "" : mMimeType);
		dest.writeLong(mSize);
		dest.writeString(mUrl == null ? "" : mUrl);
		dest.writeString(mIconUrl == null ? "" : mIconUrl);
		dest.writeString(mLocalUri == null ? "" : mLocalUri);
		dest.writeString(mLocalWorkerUUID == null ? "" : mLocalWorkerUUID);
	}

	/**
	 * Uses the private no-argument constructor and fills every field in writeToParcel order; the
	 * icon bitmap is not part of the parcel and stays null.
	 */
	public static final Creator<Tech149EventXProp> CREATOR = new Creator<Tech149EventXProp>() {
		@Override
		public Tech149EventXProp createFromParcel(Parcel in) {
			Tech149EventXProp prop = new Tech149EventXProp();
			prop.mCacheId = in.readLong();

			// Extracting the rest in same order as writeToParcel
			prop.mEditId = in.readString();
			prop.mUpdateTimestamp = in.readLong();
			prop.mUserId = in.readLong();
			prop.mServerId = in.readLong();
			prop.mEventId = in.readLong();
			prop.mState = in.readInt();
			prop.mSortOrder = in.readInt();
			prop.mPropType = in.readInt();
			prop.mPropId = in.readString();
			prop.mName = in.readString();
			prop.mMimeType = in.readString();
			prop.mSize = in.readLong();
			prop.mUrl = in.readString();
			prop.mIconUrl = in.readString();
			prop.mLocalUri = in.readString();
			prop.mLocalWorkerUUID = in.readString();
			return prop;
		}

		@Override
		public Tech149EventXProp[] newArray(int size) {
			return new Tech149EventXProp[size];
		}
	};

	/**
	 * Gives a string key that exists even before the prop has a row, in one of the three forms the
	 * constructors set.
	 */
	public String getEditId() {
		return mEditId;
	}
}
