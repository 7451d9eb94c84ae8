/*
 * Keeps a local cache of server-supplied promoted apps in a content provider table, reads them
 * back for display and reacts when the user taps one. updateFromJson empties the table, builds an
 * instance for each valid JSON entry, inserts it through writeToCache and toContentValues, then
 * stores the payload version as a profile string. checkDbVersion compares that stored version with
 * a newer one and queues a refresh. getFilteredApps, getByServerId and getInstalledStatusList
 * query the table, and the first two build instances from cursor rows. handleClick then opens an
 * installed or web app, handing event details to a launcher for two packages, or opens a store
 * listing.
 */
package com.oblavia.android.apps.live.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;

import com.oblavia.android.apps.live.MainActivity;
import com.oblavia.android.apps.live.calupd_service.CalendarRefreshJob;
import com.oblavia.android.apps.live.calutil.CalendarIntents;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.JsonUtils;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.integration.MoovelLauncher;
import com.oblavia.android.apps.live.integration.UberLauncher;
import com.oblavia.android.apps.live.provider.AppsContract;
import com.oblavia.android.apps.live.PackageHelper;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Tech149App {
    static final String TAG = "Tech149App";

        public static final int STATUS_NEW            = 0;
        public static final int STATUS_PENDING        = 1;
        public static final int STATUS_AVAILABLE      = 2;
        public static final int STATUS_NODATA         = 3;
        public static final int STATUS_ERROR          = 4;

        public static final int SERVERID_UBER         = 49; // update w/ care
        public static final int SERVERID_QIXXIT       = 36; // update w/ care
        public static final int SERVERID_TAXIEU       = 50; // update w/ care

        /**
         * Bits stored in the app_flags column; getFilteredApps tests the caller's mask against
         * them with Utility.hasFlag.
         */
        public static final int FLAGS_TRANSPORT       = 0x00000001;
        public static final int FLAGS_LOCALEVENTS     = 0x00000002;
        public static final int FLAGS_SOCCER          = 0x00000004;
        public static final int FLAGS_FOOD            = 0x00000008;
        public static final int FLAGS_SHOPPING        = 0x00000010;
        public static final int FLAGS_GIFTS           = 0x00000020;

        /**
         * Marks a web entry: isInstalled reports it as installed and openApp opens mOpenUrl
         * instead of launching a package.
         */
        public static final int FLAGS_ISWEB           = 0x00001000;

    // PROJECTION is for on-device cache table
    private static final String[] sProjection = { "_id",
                                                  "server_id",
                                                  "update_timestamp",
                                                  "app_type",
                                                  "app_flags",
                                                  "promo_state",
                                                  "package_name",
                                                  "image_url",
                                                  "download_url",
                                                  "open_url",
                                                  "teaser_1",
                                                  "teaser_2",
                                                  "target_country",
                                                  "target_locality",
                                                  "target_locality2",
                                                  "publisher_name",
                                                  "supports_tablet" };

    private static final int TYPE_BATMAN = -1;
    private static final int TYPE_COMP = -2;
    /**
     * Only this app_type value is queried by getInstalledStatusList and getFilteredApps, so cached
     * rows of other types never come back from them.
     */
    private static final int TYPE_PARTNER = 1;
    private static final long MAXAGE =   30 * 24 * 3600 * 1000L;  // 30 days

    /**
     * getFilteredApps compares only against PROMO_STATE_OFF, so any other stored value counts as
     * promoted.
     */
    private static final int PROMO_STATE_ON = 1;
    private static final int PROMO_STATE_OFF = 0;

    private static final long MAXAGE_PENDING =  2 * 60 * 1000L;  // 2 minutes

    private static final Object sRefreshLock = new Object();

    /**
     * Row _id in the cache table; writeToCache updates that row when it is above zero and inserts
     * a new row otherwise.
     */
    private long mCacheId;
    private long mServerId;
    private long mUpdateTimestamp;
    private int mAppType;
    private int mAppFlags;
    private int mPromoState;
    private String mPackageName;
    private String mImageUrl;
    private String mDownloadUrl;
    private String mOpenUrl;
    private String mTeaser1;
    private String mTeaser2;
    private String mTargetCountry;
    private String mTargetLocality;
    private String mTargetLocality2;
    private String mPublisherName;
    private boolean mSupportsTablet;
    /**
     * Filled lazily by getAppIcon and kept for this instance; a null lookup result is tried again
     * on the next call.
     */
    private Drawable mAppIcon = null;

    /**
     * Reads every column of sProjection by name from the cursor's current row, so the caller must
     * have moved to a row and queried all those columns; supports_tablet is true only for the
     * stored value 1.
     */
    private Tech149App(Cursor c)
    {
        mCacheId = c.getLong(c.getColumnIndex("_id"));
        mServerId = c.getLong(c.getColumnIndex("server_id"));
        mUpdateTimestamp = c.getLong(c.getColumnIndex("update_timestamp"));
        mAppType = c.getInt(c.getColumnIndex("app_type"));
        mAppFlags = c.getInt(c.getColumnIndex("app_flags"));
        mPromoState = c.getInt(c.getColumnIndex("promo_state"));
        mPackageName = c.getString(c.getColumnIndex("package_name"));
        mImageUrl = c.getString(c.getColumnIndex("image_url"));
        mDownloadUrl = c.getString(c.getColumnIndex("download_url"));
        mOpenUrl = c.getString(c.getColumnIndex("open_url"));
        mTeaser1 = c.getString(c.getColumnIndex("teaser_1"));
        mTeaser2 = c.getString(c.getColumnIndex("teaser_2"));
        mTargetCountry = c.getString(c.getColumnIndex("target_country"));
        mTargetLocality = c.getString(c.getColumnIndex("target_locality"));
        mTargetLocality2 = c.getString(c.getColumnIndex("target_locality2"));
        mPublisherName = c.getString(c.getColumnIndex("publisher_name"));
        mSupportsTablet = (c.getInt(c.getColumnIndex("supports_tablet")) == 1);
    }

    /**
     * A null object returns at once and leaves every field at its Java default, including mCacheId
     * 0, which writeToCache still treats as a new row. Missing keys fall back to -1 for the id, 0
     * for type, flags and promo state, and true for tablet support.
     */
    private Tech149App(JSONObject jo)
    {
        if (jo == null) {
            return;
        }
        mCacheId = -1;

        mServerId = JsonUtils.getLong(jo, "id", -1L);
        mUpdateTimestamp = System.currentTimeMillis();

        mAppType = JsonUtils.getInt(jo, "app_type", 0);
        mAppFlags = JsonUtils.getInt(jo, "app_flags", 0);
        mPromoState = JsonUtils.getInt(jo, "promo_state", 0);
        mPackageName = JsonUtils.getString(jo, "package_name");

        mImageUrl = JsonUtils.getString(jo, "image_url");
        mDownloadUrl = JsonUtils.getString(jo, "download_url");
        mOpenUrl = JsonUtils.getString(jo, "open_url");

        mTargetCountry = JsonUtils.getString(jo, "target_country");
        mTargetLocality = JsonUtils.getString(jo, "target_locality");
        mTargetLocality2 = JsonUtils.getString(jo, "target_locality2");

        mPublisherName = JsonUtils.getString(jo, "publisher_name");
        mSupportsTablet = JsonUtils.getBoolean(jo, "supports_tablet", true);

        // override generic descriptions if specific language are present
        mTeaser1 = null;
        mTeaser2 = null;
        // With German as the language the _de teasers are tried first. If teaser_1_de is empty, or
        // the language is not German, both teasers come from the generic keys, so a German
        // teaser_2 without a German teaser_1 is discarded.
        if (AppConfig.isLanguage("de")) {
            mTeaser1 = JsonUtils.getString(jo, "teaser_1_de");
            mTeaser2 = JsonUtils.getString(jo, "teaser_2_de");
        }
        if (Utility.isEmpty(mTeaser1)) {
            mTeaser1 = JsonUtils.getString(jo, "teaser_1");
            mTeaser2 = JsonUtils.getString(jo, "teaser_2");
        }
    }

    /**
     * A null selection deletes every row of the table; the deleted count is only logged.
     */
    private static void clearApps(Context context) {
        ContentResolver cr = context.getContentResolver();
        int afc = cr.delete(AppsContract.defaultUri, null, null);
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, TAG, "clearApps afc=" + afc);
    }

    /**
     * Returns the first row whose server_id matches, or null when the query yields no cursor or no
     * rows; the finally block closes the cursor on the early returns too.
     */
    public static Tech149App getByServerId(Context context,
            long serverId) {
        String[] wArgs = { String.valueOf(serverId) };

        Tech149App a = null;
        ContentResolver cr = context.getContentResolver();

        Cursor c = null;
        try {
            c = cr.query(AppsContract.defaultUri, sProjection,
                    "server_id=?", wArgs, null);
            if (c == null)
                return null;
            if (c.getCount() == 0)
                return null;
            c.moveToFirst();
            a = new Tech149App(c);
        }
        finally {
            if (c != null)
                c.close();
        }

        return a;
    }

    /**
     * Builds one "serverId:installed" pair per partner row, such as rows 7 (installed) and 9 (not
     * installed) giving "7:1" and "9:0", joined with ";" by Utility.joinNonEmpty. Returns null,
     * not an empty string, when there is no cursor or no row.
     */
    public static String getInstalledStatusList(Context context) {
        int type = TYPE_PARTNER;
        String[] wArgs = { String.valueOf (type) };
        String[] pList = { "server_id", "package_name" };

        String resp = "";

        ContentResolver cr = context.getContentResolver();

        Cursor c = null;
        try {
            c = cr.query(AppsContract.defaultUri, pList,
                    "app_type=?", wArgs, null);
            if (c == null)
                return null;
            if (c.getCount() == 0)
                return null;
            while (c.moveToNext())
            {
                long serid = c.getLong(c.getColumnIndex("server_id"));
                String pkgn = c.getString(c.getColumnIndex("package_name"));

                // Checked against the device on each call, so the result reflects installs made
                // since the cache was filled.
                boolean isi = PackageHelper.isPackageInstalled(context, pkgn);

                String rs = String.valueOf(serid) + ":" + (isi ? "1" : "0");
                resp = Utility.joinNonEmpty(resp, rs, ";");
            }
        }
        finally {
            if (c != null)
                c.close();
        }

        return resp;
    }

    /**
     * Returns null rather than an empty list when nothing matches. Cheap column checks run first,
     * so an instance is built only for rows that pass the flag, tablet and promotion tests, and
     * matchesTarget runs last.
     */
    public static List<Tech149App> getFilteredApps(Context context,
                            int flagFilter, String locCountry, String locLocality)
    {
        int type = TYPE_PARTNER;
        String[] wArgs = { String.valueOf (type)
        };
        List<Tech149App> resp = null;

        ContentResolver cr = context.getContentResolver();

        Cursor c = null;
        try {
            c = cr.query(AppsContract.defaultUri, sProjection,
                    "app_type=?", wArgs, null);
            if (c == null)
                return null;
            if (c.getCount() == 0)
                return null;
            boolean isLargeTablet = AppConfig.isLargeTablet(context);
            while (c.moveToNext())
            {
                int flags = c.getInt(c.getColumnIndex("app_flags"));
                int promo = c.getInt(c.getColumnIndex("promo_state"));
                boolean stab = c.getInt(c.getColumnIndex("supports_tablet")) == 1;
                String pkg = c.getString(c.getColumnIndex("package_name"));

                if (!Utility.hasFlag(flags, flagFilter))
                    continue;
                // On a large tablet, rows whose supports_tablet value is not 1 are skipped.
                if (isLargeTablet && !stab)
                    continue;
                if (promo == PROMO_STATE_OFF) // not promoted: only listed when already installed
                {
                    if (!PackageHelper.isPackageInstalled(context, pkg)) // app is not installed
                        continue;
                }
                // Built from the cursor's current row because matchesTarget reads the instance's
                // target fields.
                Tech149App appl = new Tech149App(c);
                if (!appl.matchesTarget(locCountry, locLocality))
                    continue;
                if (resp == null)
                    resp = new ArrayList<>();
                resp.add(appl);
            }
        }
        finally {
            if (c != null)
                c.close();
        }

        return resp;
    }

    /**
     * Opens the store listing using the package name and download URL, then logs an install
     * promotion event.
     */
    private void promoteInstall(MainActivity activity) {
        PackageHelper.openStoreListing(activity, mPackageName, mDownloadUrl);
        activity.logItemEvent(TAG, "promotion", "tech149_promo_install", mPackageName);
    }

    /**
     * Web entries open mOpenUrl and return early; an empty URL returns without opening anything or
     * logging.
     */
    private void openApp(MainActivity activity, PaddedInstance instance) {
        boolean isweb = Utility.hasFlag(mAppFlags, FLAGS_ISWEB);
        if (isweb) {
            if (Utility.isEmpty(mOpenUrl))
                return;
            CalendarIntents.openUrl(activity, mOpenUrl);
            activity.logItemEvent(TAG, "promotion", "tech149_promo_open", mPackageName);
            return;
        }

        // Only these two package names get an event-aware launch; every other package is launched
        // plainly.
        boolean isUber = Utility.stringEquals(mPackageName, "com.ubercab");
        boolean isMoovel = Utility.stringEquals(mPackageName, "com.daimler.moovel.android");
        if (!isUber && !isMoovel)
            PackageHelper.launchPackage(activity, mPackageName);
        else {
            // Without an instance, an event or an event location there is nothing to hand over, so
            // the package is launched plainly.
            if (instance == null || instance.getEvent() == null || !instance.getEvent().hasLocation())
                PackageHelper.launchPackage(activity, mPackageName);
            else {
                long now = System.currentTimeMillis();
                // True only when now lies strictly between adjusted start and end, e.g. start
                // 10:00, end 11:00, now 10:30 gives true; at exactly 11:00 it is false. The
                // launchers receive this value and its negation.
                boolean pre = (instance.getAdjustedStart() < now) && (instance.getAdjustedEnd() > now);
                Tech149Event tEvent = instance.getEvent();
                String des = tEvent.getTitle();
                Location loc = tEvent.getLocation();
                if (isUber)
                    UberLauncher.launch(activity, des, loc, pre, !pre);
                else
                    MoovelLauncher.launch(activity, des, loc, pre, !pre);
            }
        }

        // Logged for every non-web path, whichever launch branch ran.
        activity.logItemEvent(TAG, "promotion", "tech149_promo_open", mPackageName);
    }

    /**
     * The table is cleared before app_data is read, so a payload with a missing or empty array
     * leaves the cache empty. The version is still stored, as -1 when the key is missing.
     */
    public static void updateFromJson(Context context, JSONObject jo)
    {
        if (jo == null)
            return;

        // start by clearing the cache
        clearApps(context);

        JSONArray ja = JsonUtils.getJsonArray(jo, "app_data");

        int version = JsonUtils.getInt(jo, "version", -1);

        if (ja != null && ja.length() != 0) {
            int jalen = ja.length();
            for (int i = 0; i < jalen; i++) {
                JSONObject je = JsonUtils.getJsonObjectAt(ja, i);
                if (je == null)
                    continue;
                long id = JsonUtils.getLong(je, "id", -1L);
                String packageName = JsonUtils.getString(je, "package_name");
                // Entries without an id or a package name are skipped; web entries need a package
                // name as well.
                if (id == -1 || Utility.isEmpty(packageName))
                    continue;
                // The JSON constructor sets mCacheId to -1, so writeToCache inserts a new row.
                Tech149App appl = new Tech149App(je);

                appl.writeToCache(context);
            }
        }

        // checkDbVersion reads this key back to decide whether to reload.
        Tech149Profile.setSystemString(context,
                "appsClientDbVersion",
                String.valueOf(version),
                true);
    }

    /**
     * A missing stored version reads as -1, so any dbv of 0 or more queues a refresh; an equal or
     * older dbv does nothing.
     */
    public static void checkDbVersion(Context context, int dbv) {
        int last = Tech149Profile.getInt(context, "appsClientDbVersion", -1);
        if (last < dbv) { // need to reload
            CalendarRefreshJob.addWhat(context, 2);
        }
    }

    /**
     * After an insert the new row id is kept in mCacheId; a null result URI sets it to -1, so a
     * later call inserts again instead of updating.
     */
    private void writeToCache(Context context)
    {
        ContentValues cv = toContentValues();
        Uri resUri;
        if (mCacheId > 0)
        {
            Uri uri = ContentUris.withAppendedId(AppsContract.defaultUri, mCacheId);
            context.getContentResolver().update(uri, cv, null, null);
            DebugLog.log(DebugLog.LogCategory.EXTDEBUG, TAG, "writeToCache: updated cacheId=" + mCacheId);
        }
        else
        {
            resUri = context.getContentResolver().insert(AppsContract.defaultUri, cv);
            mCacheId = (resUri == null) ? -1 : ContentUris.parseId(resUri);
            DebugLog.log(DebugLog.LogCategory.EXTDEBUG, TAG, "writeToCache: inserted cacheId=" + mCacheId);
        }
    }


    /**
     * Stamps the current time into mUpdateTimestamp as a side effect. Empty string fields are left
     * out of the values, so an update keeps the column's previous value and an insert leaves it
     * unset.
     */
    private ContentValues toContentValues()
    {
        mUpdateTimestamp = System.currentTimeMillis();

        ContentValues cv = new ContentValues();
        cv.put("update_timestamp", mUpdateTimestamp);
        cv.put("server_id", mServerId);
        cv.put("app_type", mAppType);
        cv.put("app_flags", mAppFlags);
        cv.put("promo_state", mPromoState);
        Utility.putValueIfNotEmpty(cv, "package_name", mPackageName);
        Utility.putValueIfNotEmpty(cv, "image_url", mImageUrl);
        Utility.putValueIfNotEmpty(cv, "download_url", mDownloadUrl);
        Utility.putValueIfNotEmpty(cv, "open_url", mOpenUrl);
        Utility.putValueIfNotEmpty(cv, "teaser_1", mTeaser1);
        Utility.putValueIfNotEmpty(cv, "teaser_2", mTeaser2);
        Utility.putValueIfNotEmpty(cv, "target_country", mTargetCountry);
        Utility.putValueIfNotEmpty(cv, "target_locality", mTargetLocality);
        Utility.putValueIfNotEmpty(cv, "target_locality2", mTargetLocality2);
        Utility.putValueIfNotEmpty(cv, "publisher_name", mPublisherName);
        cv.put("supports_tablet", mSupportsTablet ? 1 : 0);

        return cv;
    }

    /**
     * Returns null when no icon is found; otherwise the icon is drawn into a square bitmap of size
     * by size.
     */
    public Bitmap getIconBitmap(Context context, int size) {
        Drawable drawable = getAppIcon(context);
        if (drawable == null)
            return null;
        return Utility.drawableToBitmap(drawable, size, size);
    }

    public Drawable getAppIcon(Context context) {
        if (mAppIcon == null)
            mAppIcon = PackageHelper.getAppIcon(context, mPackageName);
        return mAppIcon;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public String getPublisherName() {
        return mPublisherName;
    }

    public long getServerId() {
        return mServerId;
    }

    public String getTeaser1() {
        return mTeaser1;
    }

    public String getTeaser2() {
        return mTeaser2;
    }

    /**
     * Web entries count as installed, which makes handleClick open their URL rather than promote
     * an install.
     */
    public boolean isInstalled(Context context) {
        boolean isweb = Utility.hasFlag(mAppFlags, FLAGS_ISWEB);
        if (isweb)
            return true;
        else
            return PackageHelper.isPackageInstalled(context, mPackageName);
    }

    public void handleClick(MainActivity activity, PaddedInstance instance) {
        if (isInstalled(activity))
            openApp(activity, instance);
        else
            promoteInstall(activity);
    }

    /**
     * An empty target country or locality matches any location, while a set target never matches
     * an empty location. Countries match when the lower-cased target contains the location's
     * country, e.g. target "de,at" with location "AT" passes. A locality must equal one of the two
     * target localities, e.g. location "Köln" against targets "Bonn" and "Köln" passes.
     */
    public boolean matchesTarget(String locCountry, String locLocality) {
        // allow empty targets to match anything
        if (Utility.isEmpty(locCountry) && !Utility.isEmpty(mTargetCountry))
            return false;
        else if (!Utility.isEmpty(locCountry) && !Utility.isEmpty(mTargetCountry)) {
            // Both sides are lowered with the same default locale so the contains test ignores
            // case.
            String tc = locCountry.toLowerCase(Locale.getDefault());
            String lc = mTargetCountry.toLowerCase(Locale.getDefault());
            if (!lc.contains(tc))
                return false;
        }
        if (Utility.isEmpty(locLocality) && (!Utility.isEmpty(mTargetLocality) || !Utility.isEmpty(mTargetLocality2)))
            return false;
        else if (!Utility.isEmpty(locLocality) &&
                (!Utility.isEmpty(mTargetLocality) || !Utility.isEmpty(mTargetLocality2)) &&
                !Utility.stringEquals(locLocality, mTargetLocality) &&
                !Utility.stringEquals(locLocality, mTargetLocality2))
            return false;

        return true;
    }

    /**
     * Requests the URL in params[0] on a background thread and reads only the response code. The
     * body stream is opened only on HTTP 200 and never read. Any exception is logged and
     * swallowed, and the task always returns null.
     */
    private static class ImpressAsync extends AsyncTask<String, Void, Void> {
        /**
         * Timeouts in milliseconds for connecting and for reading.
         */
        private static final int IMPRESS_TIMEOUT_CONNECT = 30000;  // 30 sec
        private static final int IMPRESS_TIMEOUT_READ    = 60000;  // 60 sec

        @Override
        protected Void doInBackground(String... params) {
            String url = params[0];
            int response = 0;

            HttpURLConnection connection = null;
            BufferedInputStream bis = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(IMPRESS_TIMEOUT_CONNECT);
                connection.setReadTimeout(IMPRESS_TIMEOUT_READ);
                response = connection.getResponseCode();
                if (response == HttpURLConnection.HTTP_OK) {
                    bis = new BufferedInputStream(connection.getInputStream());
                }
                DebugLog.log(DebugLog.LogCategory.HTTP, TAG, "ImpressAsync rc=" + response + " url=" + url);
            }
            catch (Exception e) {
                DebugLog.log(DebugLog.LogCategory.HTTP, TAG, "ImpressAsync EXCEPTION e=" + e);
            }
            finally {
                // Runs after success or an exception; the stream may still be null here when the
                // response was not 200.
                Utility.closeQuietly(bis);
                Utility.disconnectConnection(connection);
            }

            return null;
        }
    }
}
