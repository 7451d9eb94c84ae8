package com.oblavia.android.apps.live.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextPaint;
import android.util.SparseArray;

import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.calupd_service.CalUpdateService;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.HttpGraphClient;
import com.oblavia.android.apps.live.framework.HttpGraphRequest;
import com.oblavia.android.apps.live.framework.HttpGraphResponse2;
import com.oblavia.android.apps.live.framework.JsonUtils;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.provider.CategoriesContract;
import com.oblavia.android.apps.live.widget.CircularAvatarShape;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Tech149Category extends Tech149BaseModel implements Parcelable {
	static final String TAG = "Tech149Category";

	// HTTP components strings.
	private static final String HTTP_REQUEST = "request";
	/**
	 * Sent under HTTP_REQUEST to tell the service which operation pushChanges is performing.
	 */
	private static final String REQUEST_ADD = "categoryAdd";
	private static final String REQUEST_UPD = "categoryUpdate";
	private static final String REQUEST_DEL = "categoryDelete";

	// Special category names.
	// The first two are never matched by name lookup.
	// The rest are standard categories that have local icons.
	private static final String NAME_UNKNOWN = "unknown";
	private static final String NAME_NODATA = "nodata";
	private static final String NAME_HOME = "home";
	private static final String NAME_MEDICAL = "medical";
	private static final String NAME_AIRPORT = "airport"; 
	private static final String NAME_CALL = "call";
	private static final String NAME_LUNCH = "lunch";
	private static final String NAME_DINNER = "dinner";
	private static final String NAME_TV = "tv";
	private static final String NAME_SPORTS = "sports";
	private static final String NAME_LEARNING = "learning";
	private static final String NAME_SHOPPING = "shopping";
	private static final String NAME_WORK = "work";

	// Prefix of generated names for user categories.
	private static final String NAME_USER_PREFIX = "user:";

	private static final String ICON_URL_LOCAL_PREFIX = "iconResName://";

	/**
	 * Tri-state: NOTSET means no choice has been made, as distinct from ON and OFF.
	 */
	public static final int FEATURE_NOTSET = 0;
	public static final int FEATURE_ON = 1;
	public static final int FEATURE_OFF = 2;

	public static final int ICON_SIZE = 40;
	public static final int ICON_BGPADDING = 6;
	
	// Category source = standard, provided by the server.
	private static final int SOURCE_STANDARD = 1;

	// Category source = user registered category.
	private static final int SOURCE_USER = 2;

	private static List<Tech149Category> sCategoryList = null;
	private static boolean sCategoryListIsDirty = false;
	private static final Object sCategoryListLock = new Object();

	// Columns to query .
	private static final String[] sProjection = new String[] {
		"_id",
		"user_id",
		"deleted", 
		"update_timestamp",
		"source",
		"name",
		"title",
		"notes",
		"def_duration",
		"def_location_text",
		"def_location_id",
		"bg_color",
		"fg_color",
		"icon_url",
		"priority",
		"feature_weather_forecast",
		"feature_weather_historical",
		"dirty",
		"dirty_1"
	};

	private int mSource;
	private String mName;
	private String mTitle;
	private String mNotes;
	private int mBackgroundColor;
	private int mForegroundColor;
	private String mIconUrl;
	private int mPriority;
	private int mDefDuration;
	private int mFeatureWeatherForecast;
	private int mFeatureWeatherHistorical;
	private String mDefLocationText;
	private String mDefLocationId;

	private boolean mDirty = false;
	private int mDirtyFlags = 0;

	private Bitmap mIconBitmap40dp = null;
	private SparseArray<Bitmap> mIconForegrounds = new SparseArray<Bitmap>();

	/**
	 * Construct an empty category.
	 * @param userId user identifier for namespace.
	 */
	public Tech149Category(long userId) {
		super(userId);
		mSource = SOURCE_USER;
		mTitle = null;
		mNotes = null;
		mBackgroundColor = DesignTheme.getPrimaryColor();
		mForegroundColor = ThemeColors.defaultForeground;
		mIconUrl = null;
		mPriority = 0;
		mDefDuration = -1;
		mDefLocationText = null;
		mDefLocationId = null;
		mFeatureWeatherForecast = FEATURE_NOTSET;
		mFeatureWeatherHistorical = FEATURE_NOTSET;
		mDirty = false;

		// Create a unique name syntactically similar to name for standard categories.
		SecureRandom random = new SecureRandom();
		// Builds a name like "user:<random>_<userId>". 130 random bits in base 18 come to at most
		// 32 digits. The user id suffix keeps names from different users apart even if the random
		// part repeats.
		mName = NAME_USER_PREFIX + new BigInteger(130, random).toString(18);
		mName = mName + "_" + String.valueOf(userId);
	}

	/**
	 * Get list of all user categories.
	 * @param context Context to use.
	 * @param userId  Unique id of current user.
	 * @return list of Tech149Category objects.
	 */
	public static List<Tech149Category> getCategoryList(Context context, long userId) {
		// sCategoryList and sCategoryListIsDirty are only touched under sCategoryListLock. Callers
		// share the returned list instance. It is null when the user has no rows, and in that case
		// every call queries again.
		synchronized (sCategoryListLock) {
			if (sCategoryList == null || sCategoryListIsDirty) {
				sCategoryList = queryAll(context, userId, false);
				sCategoryListIsDirty = false;
			}
			return sCategoryList;
		}
	}

	/**
	 * Lookup a category by cache id.
	 * @param context Context to use.
	 * @param userId  Unique id of current user.
	 * @param cacheId Unique id of category to lookup.
	 * @return Tech149Category object if found, else null.
	 */
	public static Tech149Category findById(Context context, long userId, long cacheId) {
		List<Tech149Category> categoryList = Tech149Category.getCategoryList(context, userId);
		if (categoryList == null || categoryList.isEmpty()) return null;

		for (Tech149Category cat : categoryList) {
			if (cat == null) continue;
			if (cat.getCacheId() == cacheId) return cat;
		}
		return null;
	}

	/**
	 * Lookup a category by name.
	 * @param context Context to use.
	 * @param userId  Unique id of current user.
	 * @param name Text name of category to lookup.
	 * @return Tech149Category object if found, else null.
	 */
	public static Tech149Category findByName(Context context, long userId, String name) {
		if (Utility.isEmpty(name)) return null;
		// These two names are reserved and never resolve to a category.
		if (Utility.stringEquals(name, NAME_UNKNOWN) || Utility.stringEquals(name, NAME_NODATA)) return null;

		List<Tech149Category> categoryList = Tech149Category.getCategoryList(context, userId);
		if (categoryList == null || categoryList.isEmpty()) return null;

		for (Tech149Category cat : categoryList) {
			if (cat == null) continue;
			if (Utility.stringEquals(cat.mName, name)) return cat;
		}
		return null;
	}

	/**
	 * Get the first character of the input string.
	 * Returns a digit or letter.
	 * @param text to search.
	 * @return String one letter or digit character, or "".
	 */
	public static String firstLetterOf(String text) {
		if (Utility.isEmpty(text)) return "";

		// Walks UTF-16 chars. A letter outside the basic plane is a surrogate pair and is skipped,
		// because a lone surrogate is neither a letter nor a digit.
		char[] chars = text.toCharArray();
		for (char x : chars) {
			if (Character.isDigit(x) || Character.isLetter(x)) return String.valueOf(x);
		}
		return "";
	}

	/**
	 * Get icon resource id of a local icon for the category, if available.
	 * @param context Context to use for resource lookups.
	 */
	private int getIconResId(Context context) {
		int resId = -1;

		// User can set any icon they want.
		if (!Utility.isEmpty(mIconUrl) && mIconUrl.startsWith(ICON_URL_LOCAL_PREFIX)) {
			String localList = mIconUrl.substring(ICON_URL_LOCAL_PREFIX.length());
			resId = Utility.getDrawableResourceId(context, localList + "_24");
			if (resId > 0) {
				return resId;
			}
		}		
	
		// User cannot add their own standard icons, or change them.
		// Localized standard categories have icons.
		if (mSource == SOURCE_USER) return -1;

		if (Utility.stringEquals(mName, NAME_HOME))          return R.drawable.action_home_24;
		if (Utility.stringEquals(mName, NAME_MEDICAL))      return R.drawable.action_medical_24;
		if (Utility.stringEquals(mName, NAME_AIRPORT))      return R.drawable.action_airport_24;
		if (Utility.stringEquals(mName, NAME_CALL))         return R.drawable.action_call_24;
		if (Utility.stringEquals(mName, NAME_LUNCH))        return R.drawable.action_food_24;
		if (Utility.stringEquals(mName, NAME_DINNER))       return R.drawable.action_food_24;
		if (Utility.stringEquals(mName, NAME_TV))           return R.drawable.action_tv_24;
		if (Utility.stringEquals(mName, NAME_SPORTS))       return R.drawable.action_sports_24;
		if (Utility.stringEquals(mName, NAME_LEARNING))     return R.drawable.action_education_24;
		if (Utility.stringEquals(mName, NAME_SHOPPING))     return R.drawable.action_shopping_24;
		if (Utility.stringEquals(mName, NAME_WORK))         return R.drawable.action_work_24;

		// No corresponding icon for unspecified category types.
		return -1; 
	}

	/**
	 * Query for all user categories from cache.
	 * @param context Context to use.
	 * @param userId  Unique id of current user
	 * @param includeDeleted Include records marked as deleted.
	 * @return List of all categories.
	 */
	public static List<Tech149Category> queryAll(Context context, long userId, boolean includeDeleted) {

		String selection = "";

		selection += "user_id" + "=?";
		if (!includeDeleted) {
			// Each "?" added here must be matched by an argument in the same order below. "<> 1"
			// excludes rows marked deleted.
			selection += " AND " + "deleted" + "<>? ";
		}

		ArrayList<String> selValues = new ArrayList<String>();
		selValues.add(String.valueOf(userId));
		if (!includeDeleted) {
			selValues.add("1");
		}
		String[] selectionArgs = selValues.toArray(new String[0]);

		ContentResolver resolver = context.getContentResolver();
		List<Tech149Category> list = null;
		Cursor c = null;

		try {
			c = resolver.query(
					CategoriesContract.defaultUri, 
					sProjection,
					selection,
					selectionArgs,
					null
					);
			// The list is created on the first row only. No matching rows gives null, not an empty
			// list, and callers must check for null.
			while (c != null && c.moveToNext()) {
				Tech149Category item = new Tech149Category(userId, c);
				if (list == null) {
					list = new ArrayList<Tech149Category>();
				}
				list.add(item);
			}
		} 
		finally {
			// Closed in finally so the cursor is released even if building a category throws.
			if (c != null) c.close();
		}
		return list;
	}

	/**
	 * Query for a category by cache id. 
	 * @param context Context to use.
	 * @param userId  Unique id of current user.
	 * @param cacheId Unique id of category to lookup.
	 * @return Tech149Category object, or null if not found.
	 */
	public static Tech149Category queryById(Context context, long userId, long cacheId) {

		// -1 marks a category not yet stored. save2 uses the same value to decide it is new.
		if (cacheId == -1L) return null;

		String selection = "";
		selection += "_id" + "=?";
		selection += " AND " + "user_id" + "=?";

		String[] selectionArgs = new String[2];
		selectionArgs[0] = String.valueOf(cacheId);
		selectionArgs[1] = String.valueOf(userId);

		ContentResolver resolver = context.getContentResolver();
		Cursor c = null;

		try {
			c = resolver.query(
					CategoriesContract.defaultUri, 
					sProjection,
					selection,
					selectionArgs,
					null
					);
			if (c != null && c.moveToFirst()) {
				return new Tech149Category(userId, c);
			}
			return null;
		} 
		finally {
			if (c != null) c.close();
		}
	}

	/**
	 * Query for a category by name. 
	 * @param context Context to use.
	 * @param userId  Unique id of current user.
	 * @param name Text name of category to lookup.
	 * @return Tech149Category object, or null if not found.
	 */
	private static Tech149Category queryByName(Context context, long userId, String name, boolean includeDeleted) {
		return queryByColumn(context, userId, "name", name, includeDeleted);
	}

	/**
	 * Query for a category by column value. 
	 * @param context Context to use.
	 * @param userId  Unique id of current user.
	 * @param column Name of column to query against.
	 * @param value Value of column to query for.
	 * @param includeDeleted Include instance already marked for deletion.
	 * @return Tech149Category object, or null if not found.
	 */
	private static Tech149Category queryByColumn(Context context, long userId, String column, String value, boolean includeDeleted) {

		if (Utility.isEmpty(column) || Utility.isEmpty(value)) return null;

		String selection = "";
		selection += "user_id" + "=? AND ";
		// Only the value is bound as an argument. The column name goes into the selection text and
		// comes from fixed strings in this class.
		selection += column + "=?";

		if (!includeDeleted) {
			selection += " AND " + "deleted" + "<>?";
		}

		List<String> argList = new ArrayList<String>();
		argList.add(String.valueOf(userId));
		argList.add(value);

		if (!includeDeleted) {
			argList.add("1");
		}

		String[] selectionArgs = argList.toArray(new String[0]);

		ContentResolver resolver = context.getContentResolver();
		Cursor c = null;

		try {
			c = resolver.query(
					CategoriesContract.defaultUri, 
					sProjection,
					selection,
					selectionArgs,
					null
					);
			// If several rows match, only the first returned is used.
			if (c != null && c.moveToFirst()) {
				return new Tech149Category(userId, c);
			}
			return null;
		} 
		finally {
			if (c != null) c.close();
		}
	}

	/**
	 * Query for a category by title. 
	 * @param context Context to use.
	 * @param userId  Unique id of current user.
	 * @param title Text title of category to lookup.
	 * @return Tech149Category object, or null if not found.
	 */
	public static Tech149Category queryByTitle(Context context, long userId, String title) {
		return queryByColumn(context, userId, "title", title, false);
	}

	/**
	 * Synchronize local cache with a list of categories downloaded from the service.
	 * Categories deleted on the server are removed from the cache.
	 * @param context Context to use.
	 * @param userId Unique id of current user.
	 * @param responseJson JSONObject returned from service.
	 */
	public synchronized static void refreshFromServer(Context context, long userId, JSONObject responseJson) {

		if (responseJson == null) return;
		JSONArray jsonArray = JsonUtils.getJsonArray(responseJson, "event_categories");
		if (jsonArray == null) return;
		int n = jsonArray.length();

		for (int i=0; i < n; i++) {
			JSONObject theObject = JsonUtils.getJsonObjectAt(jsonArray, i);
			if (theObject != null) {
				String name = JsonUtils.getString(theObject, "name");
				String title = JsonUtils.getString(theObject, "title");
				int source = JsonUtils.getInt(theObject, "source", SOURCE_STANDARD);
				boolean deleted = (JsonUtils.getInt(theObject, "deleted", 0) == 1);

				// If category title matches an existing custom user category, then do not add the server version.
				// Must check this first becase a user category has a generated name, user-specified title.
				if (source == SOURCE_STANDARD) {
					// Standard categories are checked by title first. A user category has a
					// generated name, so a name lookup would never find the conflict.
					Tech149Category userCat = Tech149Category.queryByTitle(context, userId, title);
					if (userCat != null && userCat.mSource == SOURCE_USER) {
						DebugLog.log(DebugLog.LogCategory.DATA, TAG, "refreshFromServer: userCatExists title=" + title);
						continue;
					}
				}

				// Get rows matching name, deleted or not.
				Tech149Category dbCategory = queryByName(context, userId, name, true);

				// If server says category is deleted, then hard delete this version.
				if (dbCategory != null && deleted) {
					DebugLog.log(DebugLog.LogCategory.DATA, TAG, "refreshFromServer: catDeletedOnServer title=" + title);
					dbCategory.hardDelete(context, userId);
				}

				if (!deleted) {
					// If we do have this category in local cache, then update.
					if (dbCategory != null) {
						// If we have flagged this category for update or delete then
						// skip server data so as to we do not lose local changes.
						if (dbCategory.isDirty() || dbCategory.isDeleted()) {
							DebugLog.log(DebugLog.LogCategory.DATA, TAG, "refreshFromServer: catIsDirty name=" + name);
							continue;
						}

						dbCategory.applyServerJson(theObject);
						// Only logs. The save below runs whether or not anything changed.
						if (dbCategory.isModified()) {
							DebugLog.log(DebugLog.LogCategory.DATA, TAG, "refreshFromServer: updating title=" + title + " name=" + name);
						}
					}
					else {
						DebugLog.log(DebugLog.LogCategory.DATA, TAG, "refreshFromServer: inserting title=" + title + " name=" + name);
						dbCategory = new Tech149Category(userId, theObject);
					}
					// Uses save rather than save2, so rows written from server data are not
					// flagged dirty and not sent back.
					dbCategory.save(context, userId);
				}

			}	
		}
		// Runs once after the whole batch, so the next getCategoryList re-queries.
		invalidateCache();
	}

	/**
	 * Update cached of list of active categories.
	 * Category can be added, removed, added or reordered so the list must be refreshed
	 * the next time it is accessed.
	 */
	private static void invalidateCache() {
		synchronized (sCategoryListLock) {
			sCategoryListIsDirty = true;
		}
	}

	/**
	 * Set flags to indicate what gets pushed to service.
	 * To send to the server, both dirty flag and dirtyflags need to be set.
	 */
	private void setDirtyFlags(int dirtyFlags) {
		// Replaces the whole flag value rather than setting a bit.
		if (mDirtyFlags == dirtyFlags) return;
		mDirtyFlags = dirtyFlags;
		setModified(true);
	}

	/**
	 * Update cached values from service JSON, marking modified only where a value differs.
	 */
	private void applyServerJson(JSONObject theObject) {
		if (theObject == null) return;

		setTitle(JsonUtils.getString(theObject, "title"));
		setNotes(JsonUtils.getString(theObject, "notes"));
		setBackgroundColor(JsonUtils.getInt(theObject, "bg_color", DesignTheme.getPrimaryColor()));
		setForegroundColor(JsonUtils.getInt(theObject, "fg_color", ThemeColors.defaultForeground));
		setIconUrl(JsonUtils.getString(theObject, "icon_url"));
		setPriority(JsonUtils.getInt(theObject, "priority", 0));
		setDefDuration(JsonUtils.getInt(theObject, "def_duration", -1));
		// Text must be applied before id. setDefLocationText resets the id to null, so the reverse
		// order would lose the server's id.
		setDefLocationText(JsonUtils.getString(theObject, "def_location_text"));
		setDefLocationId(JsonUtils.getString(theObject, "def_location_id"));
		setFeatureWeatherForecast(JsonUtils.getInt(theObject, "feature_weather_forecast", FEATURE_NOTSET));
		setFeatureWeatherHistorical(JsonUtils.getInt(theObject, "feature_weather_historical", FEATURE_NOTSET));
		// Setters above mark the object modified but leave mDirty alone. Clearing it here keeps
		// values that came from the server from being pushed back to it.
		mDirty = false;
	}

	// Get values to table row.
	@Override
	public ContentValues toContentValues(Context context) {
		ContentValues values = super.toContentValues(context);

		values.put("source", mSource);
		Utility.putValueIfNotEmpty(values, "name", mName);
		Utility.putValueIfNotEmpty(values, "title", mTitle);
		Utility.putValueIfNotEmpty(values, "notes", mNotes);
		values.put("bg_color", mBackgroundColor);
		values.put("fg_color", mForegroundColor);
		Utility.putValueIfNotEmpty(values, "icon_url", mIconUrl);
		values.put("priority", mPriority);
		values.put("def_duration", mDefDuration);
		values.put("feature_weather_forecast", mFeatureWeatherForecast);
		values.put("feature_weather_historical", mFeatureWeatherHistorical);
		Utility.putValueIfNotEmpty(values, "def_location_text", mDefLocationText);
		Utility.putValueIfNotEmpty(values, "def_location_id", mDefLocationId);
		values.put("dirty", mDirty);
		values.put("dirty_1", mDirtyFlags);

		return values;
	}

	/**
	 * Is this object prepared to sync with the service?
	 */
	public boolean isDirty() {
		return mDirty;
	}

	@Override
	protected String getTableName() {
		return "categories";
	}

	@Override
	protected Uri getContentUri() {
		return CategoriesContract.defaultUri;
	}

	/**
	 * Mark deleted, to be removed from the service later.
	 */
	public void markDeleted2(Context context, long userId) {
		// Only the delete-related columns are written, so other stored values stay unchanged.
		String selection = "";
		selection += "_id" + "=? AND ";
		selection += "user_id" + "=? ";

		String[] selValues = new String[] {
				String.valueOf(getCacheId()),
				String.valueOf(userId)
		};

		// Set all changes.
		setUpdateTimestamp(System.currentTimeMillis());
		setDeleted(true);
		setDirty(true);
		// Replaces any earlier flag rather than adding to it. A pending add (1) or update (4) is
		// dropped, so pushChanges takes the delete branch.
		setDirtyFlags(16);

		ContentValues values = new ContentValues();
		values.put("deleted", isDeleted());
		values.put("update_timestamp", getUpdateTimestamp());
		values.put("dirty", mDirty);
		values.put("dirty_1", mDirtyFlags);

		ContentResolver resolver = context.getContentResolver();
		resolver.update(getContentUri(), values, selection, selValues);

		// Update cached collections.
		invalidateCache();

		// Trigger server update.
		CalUpdateService.startRangeUpdate(context, userId, getCacheId(), 4);
	}	

	/**
	 * Send changes to the service.
	 */
	public synchronized int pushChanges(Context context, long userId) {

		// Returns 1 when there is nothing to send or on success, else 0.

		if (isDirty() == false) {
			return 1; // Not dirty.
		}

		ContentValues values = null;

		// Only one request is sent per call, checked in the order add (1), update (4), delete
		// (16). If several bits are set, only the first match is sent.
		if (Utility.hasFlag(mDirtyFlags, 1)) {
			// Add new category.
			values = toContentValues(context);
			values.put(HTTP_REQUEST, REQUEST_ADD);
		}
		else if (Utility.hasFlag(mDirtyFlags, 4)) {
			// User changed category properties.
			values = toContentValues(context);
			values.put(HTTP_REQUEST, REQUEST_UPD);
		}
		else if (Utility.hasFlag(mDirtyFlags, 16)) {
			values = new ContentValues();
			Utility.putValueIfNotEmpty(values, "name", mName);
			values.put(HTTP_REQUEST, REQUEST_DEL);
		}
		else {
			// Dirty but with no known flag: returns 0 and leaves the row dirty.
			return 0;
		}

		HttpGraphRequest request = new HttpGraphRequest(117, values);
		// On a failed or invalid response the row stays dirty with its flags, so a later call
		// sends it again.
		if (!HttpGraphResponse2.isValid(HttpGraphClient.executeSync(request), 117, true)) return 0;

		// Hard delete categories marked deleted, otherwise set clean.
		if (Utility.hasFlag(mDirtyFlags, 16)) {
			hardDelete(context, userId);
		}
		else {
			// Clears state and saves through save, not save2, so no new dirty flags are set and no
			// further service update is started.
			setDirty(false);
			setDirtyFlags(0);
			save(context, userId);
		}

		return 1;
	}

	/**
	 * Construct from JSON returned by the service.
	 */
	private Tech149Category(long userId, JSONObject theObject) {
		// Cache id and deleted state are not read from JSON. The caller handles deletion. With
		// null JSON, source stays 0 and name stays null.
		super(userId);
		mDirty = false;
		mDirtyFlags = 0;
		mIconBitmap40dp = null;
		mIconForegrounds = new SparseArray<Bitmap>();
		if (theObject == null) return;

		mSource = JsonUtils.getInt(theObject, "source", SOURCE_STANDARD);
		mName = JsonUtils.getString(theObject, "name");
		mTitle = JsonUtils.getString(theObject, "title");
		mNotes = JsonUtils.getString(theObject, "notes");
		mBackgroundColor = JsonUtils.getInt(theObject, "bg_color", DesignTheme.getPrimaryColor());
		mForegroundColor = JsonUtils.getInt(theObject, "fg_color", ThemeColors.defaultForeground);
		mIconUrl = JsonUtils.getString(theObject, "icon_url");
		mPriority = JsonUtils.getInt(theObject, "priority", 0);
		mDefDuration = JsonUtils.getInt(theObject, "def_duration", -1);
		mDefLocationText = JsonUtils.getString(theObject, "def_location_text");
		mDefLocationId = JsonUtils.getString(theObject, "def_location_id");
		mFeatureWeatherForecast = JsonUtils.getInt(theObject, "feature_weather_forecast", FEATURE_NOTSET);
		mFeatureWeatherHistorical = JsonUtils.getInt(theObject, "feature_weather_historical", FEATURE_NOTSET);
		mDirty = false;
	}	

	/**
	 * Construct from a cursor row queried with sProjection. 
	 */
	private Tech149Category(long userId, Cursor c) {
		// Every column read here must be in sProjection. Otherwise getColumnIndex returns -1 and
		// the read fails.
		super(userId);
		mDirty = false;
		mDirtyFlags = 0;
		mIconBitmap40dp = null;
		mIconForegrounds = new SparseArray<Bitmap>();

		setUserId(userId);
		setCacheId(c.getLong(c.getColumnIndex("_id")));
		setDeleted(c.getInt(c.getColumnIndex("deleted")) == 1);
		setUpdateTimestamp(c.getLong(c.getColumnIndex("update_timestamp")));
		// A freshly read row starts unmodified. The fields below are assigned directly, bypassing
		// the setters, so it stays unmodified.
		setModified(false);

		mSource = c.getInt(c.getColumnIndex("source"));
		mName = c.getString(c.getColumnIndex("name"));
		mTitle = c.getString(c.getColumnIndex("title"));
		mNotes = c.getString(c.getColumnIndex("notes"));
		mBackgroundColor = c.getInt(c.getColumnIndex("bg_color"));
		mForegroundColor = c.getInt(c.getColumnIndex("fg_color"));
		mIconUrl = c.getString(c.getColumnIndex("icon_url"));
		mPriority = c.getInt(c.getColumnIndex("priority"));
		mDefDuration = c.getInt(c.getColumnIndex("def_duration"));
		mDefLocationText = c.getString(c.getColumnIndex("def_location_text"));
		mDefLocationId = c.getString(c.getColumnIndex("def_location_id"));
		mFeatureWeatherForecast = c.getInt(c.getColumnIndex("feature_weather_forecast"));
		mFeatureWeatherHistorical = c.getInt(c.getColumnIndex("feature_weather_historical"));
		// Dirty state is kept from the row so unsent changes survive a reload.
		mDirty = (c.getInt(c.getColumnIndex("dirty")) != 0);
		mDirtyFlags = c.getInt(c.getColumnIndex("dirty_1"));
	}

	/**
	 * Return the name of this category, not localized.
	 */
	public String getName() {
		return mName;
	}

	/**
	 * Get category title.
	 */
	public String getTitle() {
		return mTitle;
	}

	/**
	 * Get default notes.
	 */
	public String getNotes() {
		return mNotes;
	}

	/**
	 * Get background color for category.
	 */
	public int getBackgroundColor() {
		return mBackgroundColor;
	}

	/**
	 * Get foreground color for category.
	 */
	public int getForegroundColor() {
		return mForegroundColor;
	}

	/**
	 * Is an icon url set for the category?
	 */
	public boolean hasIconUrl() {
		return !Utility.isEmpty(mIconUrl);
	}

	/**
	 * Create a circular avatar icon.
	 */
	public Bitmap getIcon(Context context) {
		// Kept until the title, a color or the icon URL changes. Those setters clear it.
		if (mIconBitmap40dp != null) {
			return mIconBitmap40dp;
		}

		mIconBitmap40dp = CircularAvatarShape.createIcon(
				context,
				getIconResId(context),
				firstLetterOf(mTitle),
				ICON_SIZE,
				ICON_BGPADDING,
				getBackgroundColor(),
				getForegroundColor()
				);

		return mIconBitmap40dp;
	}	

	/**
	 * Create a circular avatar icon, without background.
	 * Returns null when there is neither a local icon nor a title.
	 */
	public Bitmap getForegroundIcon(Context context, int targetSize, int padding) {
		// Cached by target size only. A later call with the same size but a different padding
		// returns the first bitmap.
		if (mIconForegrounds.get(targetSize) != null) {
			return mIconForegrounds.get(targetSize);
		}

		float density = AppConfig.getDensity();
		// targetSize is in dp. For example, 40 dp at density 2 gives 80 px.
		int w = (int)(targetSize * density);
		int h = w;

		Bitmap icon = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(icon);

		int resId = getIconResId(context);
		if (resId != -1) {
			// Icon area inside the padding. For example, (40 − 2·6) · 2 gives 56 px.
			float resSize = (targetSize - padding * 2) * density;
			Bitmap resIcon = BitmapFactory.decodeResource(context.getResources(), resId);
			Matrix matrix = new Matrix();
			float sx = resSize / (float)resIcon.getWidth();
			float sy = resSize / (float)resIcon.getHeight();
			matrix.setScale(sx, sy, 0, 0);
			// The matrix scales the whole canvas, so the draw offset is divided by the scale. With
			// a 48 px drawable, sx ≈ 1.167 and 12 / 1.167 ≈ 10.3 maps back to 12 px.
			canvas.setMatrix(matrix);
			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
			paint.setAntiAlias(true);
			canvas.drawBitmap(resIcon, padding * density / sx, padding * density / sy, paint);
		}
		else {
			if (Utility.isEmpty(mTitle)) {
				// Returns before caching, so a category without an icon or title rebuilds and
				// discards a bitmap on every call.
				return null;
			}
			String text = firstLetterOf(mTitle);
			// If the title has no letter or digit, nothing is drawn. A blank bitmap is still
			// cached and returned.
			if (text != null && text.length() == 1) {
				text = text.toUpperCase(Locale.getDefault());
				TextPaint textPaint = new TextPaint();
				// Always uses the default foreground color. That is why the color setters clear
				// only the 40dp icon and leave this cache alone.
				textPaint.setColor(ThemeColors.defaultForeground);
				textPaint.setAntiAlias(true);
				// For example, an 80 px icon gets text about 45.7 px high.
				textPaint.setTextSize(((float)Math.max(w, h)) / 1.75f);
				float textHeight = Utility.getTextHeight(text, textPaint);
				// The baseline is placed half the text height below the center, which centers the
				// glyph vertically. The x offset is measured within the padded width.
				canvas.drawText(text, padding * density + Utility.getTextXOffset(text, w - (padding * density * 2.0f), textPaint), (h / 2.0f) + (textHeight / 2.0f), textPaint);
			}
		}

		mIconForegrounds.put(targetSize, icon);
		return icon;
	}	

	/**
	 * Does this category have an icon?
	 * @param context Context to use.
	 * @return true if the category has an icon.
	 */
	public boolean hasIcon(Context context) {
		// User can set an icon directly.
		if  (mIconBitmap40dp != null && getIconResId(context) != -1) return true;
		// Any non-empty icon URL counts, even one whose drawable cannot be found.
		if (!Utility.isEmpty(mIconUrl)) return true;

		// User cannot otherwise change the icon.
		if (mSource == SOURCE_USER) return false;

		// Is a localized icon available?
		return (getIconResId(context) != -1);
	}

	/**
	 * Set category title.
	 */
	public void setTitle(String title) {
		if (Utility.stringEquals(mTitle, title)) return;
		mTitle = title;
		mIconBitmap40dp = null;
		mIconForegrounds.clear();
		setModified(true);
	}

	/**
	 * Set category notes.
	 */
	public void setNotes(String notes) {
		if (Utility.stringEquals(mNotes, notes)) return;
		mNotes = notes;
		setModified(true);
	}

	/**
	 * Set category background color.
	 */
	public void setBackgroundColor(int backgroundColor) {
		if (mBackgroundColor == backgroundColor) return;
		mBackgroundColor = backgroundColor;
		mIconBitmap40dp = null;
		setModified(true);
	}

	/**
	 * Set category foreground color.
	 */
	public void setForegroundColor(int foregroundColor) {
		if (mForegroundColor == foregroundColor) return;
		mForegroundColor = foregroundColor;
		mIconBitmap40dp = null;
		setModified(true);
	}

	/**
	 * Set category icon url.
	 */
	public void setIconUrl(String iconUrl) {
		if (Utility.stringEquals(iconUrl, mIconUrl)) return;
		mIconUrl = iconUrl;
		mIconBitmap40dp = null;
		mIconForegrounds.clear();
		setModified(true);
	}

	/**
	 * Set the name of the icon from a local set to display.
	 */
	public void setIconResName(String iconResName) {
		// Empty input is ignored, so this cannot clear an icon. Use setIconUrl(null) instead.
		if (Utility.isEmpty(iconResName)) return;
		setIconUrl(Utility.joinNonEmpty(ICON_URL_LOCAL_PREFIX, iconResName, ""));
	}

	/**
	 * Set default event duration.
	 */
	public void setDefDuration(int defDuration) {
		if (mDefDuration == defDuration) return;
		mDefDuration = defDuration;
		setModified(true);
	}

	/**
	 * Get default event duration.
	 */
	public int getDefDuration() {
		return mDefDuration;
	}

	/**
	 * Set default location text for events returned from server.
	 * Clears the default location id.
	 */
	public void setDefLocationText(String defLocationText) {
		if (Utility.stringEquals(mDefLocationText, defLocationText)) return;
		mDefLocationText = defLocationText;
		// Changing the text always drops the id. Callers that set both must set the text first.
		setDefLocationId(null);
		setModified(true);
	}

	/**
	 * Set default location id for events returned from server.
	 */
	public void setDefLocationId(String defLocationId) {
		if (Utility.stringEquals(mDefLocationId, defLocationId)) return;
		mDefLocationId = defLocationId;
		setModified(true);
	}	

	/**
	 * Get default location text for events returned from server.
	 */
	public String getDefLocationText() {
		return mDefLocationText;
	}

	/**
	 * Get default location id for events that are returned from server.
	 */
	public String getDefLocationId() {
		return mDefLocationId;
	}

	/**
	 * Set on/off flag for weather forecast.
	 */
	public void setFeatureWeatherForecast(int featureWeatherForecast) {
		if (mFeatureWeatherForecast == featureWeatherForecast) return;
		mFeatureWeatherForecast = featureWeatherForecast;
		setModified(true);
	}

	/**
	 * Set on/off flag for weather historical.
	 */
	public void setFeatureWeatherHistorical(int featureWeatherHistorical) {
		if (mFeatureWeatherHistorical == featureWeatherHistorical) return;
		mFeatureWeatherHistorical = featureWeatherHistorical;
		setModified(true);
	}	

	/**
	 * Get on/off flag for weather forecast.
	 */
	public int getFeatureWeatherForecast() {
		return mFeatureWeatherForecast;
	}	

	/**
	 * Get on/off flag for weather historical.
	 */
	public int getFeatureWeatherHistorical() {
		return mFeatureWeatherHistorical;
	}	

	/**
	 * Set category sort priority.
	 */
	public void setPriority(int priority) {
		// Does not mark the object modified. A priority-only change is therefore not flagged as an
		// update by save2.
		mPriority = priority;
	}

	/**
	 * Mark this category as needing to be pushed to the service.
	 */
	public void setDirty(boolean dirty) {
		if (mDirty == dirty) return;
		mDirty = dirty;
		setModified(true);
	}

	/**
	 * Update cached values and mark dirty, if appropriate.
	 */
	public void save2(Context context, long userId) {
		// New or modified values.
		if (getCacheId() == -1L) {
			setDirty(true);
			setDirtyFlags(1);
		}
		else if (isModified()) {
			setDirty(true);
			setDirtyFlags(Utility.hasFlag(mDirtyFlags, 1) ? 1 : 4);
		}

		// Apply insert/update.
		super.save(context, userId);

		// Update cached collections.
		invalidateCache();

		// Trigger server update.
		CalUpdateService.startRangeUpdate(context, userId, getCacheId(), 4);

	}

	/**
	 * Standard parcelable support.
	 */
	public static final Parcelable.Creator<Tech149Category> CREATOR = new Parcelable.Creator<Tech149Category>() {
		@Override
		public Tech149Category createFromParcel(Parcel in) {
			// Fields must be read in exactly the order writeToParcel writes them. Adding a field
			// means changing both methods in step.
			long userId = in.readLong();
			// This constructor also generates a random name and sets default colors. Every field
			// it sets is then overwritten from the parcel.
			Tech149Category category = new Tech149Category(userId);
			category.setCacheId(in.readLong());
			category.setDeleted(in.readInt() == 1);
			category.setUpdateTimestamp(in.readLong());
			category.mSource = in.readInt();
			// Null strings were written as "", so they come back as empty strings, not null.
			// Bitmaps are not parceled and are rebuilt on first use.
			category.mName = in.readString();
			category.mTitle = in.readString();
			category.mNotes = in.readString();
			category.mBackgroundColor = in.readInt();
			category.mForegroundColor = in.readInt();
			category.mIconUrl = in.readString();
			category.mPriority = in.readInt();
			category.mDefDuration = in.readInt();
			category.mFeatureWeatherForecast = in.readInt();
			category.mFeatureWeatherHistorical = in.readInt();
			category.mDefLocationText = in.readString();
			category.mDefLocationId = in.readString();
			category.setModified(in.readInt() == 1);
			category.mDirty = in.readInt() == 1;
			category.mDirtyFlags = in.readInt();
			return category;
		}

		@Override
		public Tech149Category[] newArray(int size) {
			return new Tech149Category[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(getUserId());
		out.writeLong(getCacheId());
		out.writeInt(isDeleted() ? 1 : 0);
		out.writeLong(getUpdateTimestamp());
		out.writeInt(mSource);
		out.writeString(mName == null ? "" : mName);
		out.writeString(mTitle == null ? "" : mTitle);
		out.writeString(mNotes == null ? "" : mNotes);
		out.writeInt(mBackgroundColor);
		out.writeInt(mForegroundColor);
		out.writeString(mIconUrl == null ? "" : mIconUrl);
		out.writeInt(mPriority);
		out.writeInt(mDefDuration);
		out.writeInt(mFeatureWeatherForecast);
		out.writeInt(mFeatureWeatherHistorical);
		out.writeString(mDefLocationText == null ? "" : mDefLocationText);
		out.writeString(mDefLocationId == null ? "" : mDefLocationId);
		out.writeInt(isModified() ? 1 : 0);
		out.writeInt(mDirty ? 1 : 0);		
		out.writeInt(mDirtyFlags);
	}

	/**
	 * Null categories and null titles sort first. Other titles are compared with the collator of
	 * the default locale when the comparator was created.
	 */
	public static final Comparator<Tech149Category> ALPHA_COMPARATOR = new Comparator<Tech149Category>() {

		private final Collator sCollator = Collator.getInstance();

		@Override
		public int compare(Tech149Category object1, Tech149Category object2) {
			String a = object1 != null ? object1.getTitle() : null;
			String b = object2 != null ? object2.getTitle() : null;

			if (a == null && b == null) {
				return 0;
			}
			else if (a == null) {
				return -1;
			}
			else if (b == null) {
				return 1;
			}
			else {
				return sCollator.compare(a, b);
			}
		}
	};	

}
