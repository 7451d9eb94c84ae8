/*
 * Keeps a process-wide in-memory map of string settings backed by a content provider table whose
 * rows are keyed by user id and profile key. load fills the shared map first with the system rows,
 * stored under a fixed negative user id, then with the active session user's rows, so a user value
 * replaces a system value with the same key. Readers load the map on demand when it is null.
 * Writers update the map first and then insert or update the provider row, choosing between the
 * two by querying for an existing row. Typed accessors store booleans, ints and longs as decimal
 * strings, and all map access goes through one lock.
 */
package com.oblavia.android.apps.live.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.oblavia.android.apps.live.Tech149Session;
import com.oblavia.android.apps.live.alarm_service.AlarmHandler;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.JsonUtils;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.provider.UserProfileContract;
import com.oblavia.android.apps.live.weather.WeatherNotifications;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * All members are static, so the cached map and lock are shared by every caller in the process and
 * nothing needs to be constructed.
 */
public class Tech149Profile {
    static final String TAG = "Tech149Profile";

    // user id under which the system-wide entries are stored
    private static final int SYSTEM_UID = -1302;

    /**
     * Guards the contents of sProfile; load and invalidate also clear or replace the reference
     * while holding it. Because Java monitors are reentrant, code that load calls back into can
     * take this lock again on the same thread.
     */
    private static final Object sProfileLock = new Object();
    /**
     * Null means not loaded yet or invalidated. Once loaded it is one merged view that does not
     * record which user id a value came from, so setSystemString and setString both write into the
     * same map.
     */
    private static Map<String, String> sProfile;

    /**
     * Columns requested from the provider; loadEntriesForUser looks up profile_key and
     * profile_value by name, so their position in this array does not matter.
     */
    public static final String[] sProjection =
            {"_id", "user_id", "update_timestamp", "profile_key", "profile_value"};

    /**
     * Each constant is stored as a profile_key. Values are always strings, and the typed getters
     * expect the format their setters wrote: a key written with setBoolean holds "1" or "0", and
     * one written with setLong holds a decimal number.
     */
    public static final String KEY_FBAUTH_ACCOUNTS = "fbauthAccounts";
    public static final String KEY_GAUTH_ACCOUNTS = "gauthAccounts";
    public static final String KEY_CALDAV_ACCOUNTS = "calDavAccounts";
    public static final String KEY_SPECIAL_CALS_AVAIL = "specialCalendarsAvailable";
    public static final String KEY_CALDAV_ACCOUNTTYPES = "calDavAccountTypes";
    public static final String KEY_RETRIEVALTIMESTAMP_G = "retrievalTimeStampGoogle";
    public static final String KEY_RETRIEVALTIMESTAMP_149_TODOS = "retrievalTimeStamp149ToDos";
    public static final String KEY_RETRIEVALTIMESTAMP_149_CALENDAR = "retrievalTimeStamp149Calendar";
    public static final String KEY_RETRIEVALTIMESTAMP_149_SHARED = "retrievalTimeStamp149Shared";
    public static final String KEY_RETRIEVALTIMESTAMP_149_BIRTHDAYS = "retrievalTimeStamp149Birthdays";
    public static final String KEY_GAUTH_SHOW_UNCONNECTED = "gauthShowUnconnected";
    public static final String KEY_CAL_SHAREKEY_RSVP = "calShareKeyRSVP";
    public static final String KEY_CAL_SHARE_CONTENTNOTIF = "calShareContentNotifications";
    public static final String KEY_PENDING_SHARES = "pendingShares";
    public static final String KEY_MS_ACCOUNTS = "msAccounts";
    public static final String KEY_MS_SERVER_CLIENT_ID = "msServerClientId";
    public static final String KEY_MS_USE_DESKTOPWEBSITE = "msUseDesktopWebsite";
    public static final String KEY_APPS_DBVERSION   = "appsClientDbVersion";
    public static final String KEY_VENUE_PROVIDERS = "venueProviders";
    public static final String KEY_VENUE_PROPOSALS = "venueProposals";
    public static final String KEY_USEGPS = "useGPS";
    public static final String KEY_USENETWORK = "useNetwork";
    public static final String KEY_EVENTS_VIEWMODE = "eventsViewMode";
    public static final String KEY_SESSION_FLAGS   = "sessionFlags";
    public static final String KEY_SESSION_TOKEN   = "sessionToken";
    public static final String KEY_CONNCHANGE_ALARM  = "connectionChangedAlarm";
    public static final String KEY_SHARE_LASTAPP  = "shareLastApp";

    public static final String KEY_NOTIFICATIONUSEGROUPS = "notificationUseGroups";
    public static final String KEY_NOTIFICATIONVOLUME = "notificationAlertVolume";
    public static final String KEY_NOTIFICATIONTYPE  = "notificationAlertType";
    public static final String KEY_NOTIFICATIONSOUND = "notificationAlertSound";
    public static final String KEY_NOTIFICATIONSNOOZEDEF = "notificationAlertSnoozeTime";
    public static final String KEY_NOTIFICATIONMINDELAYS = "notificationAlertMinimizeDelays";
    public static final String KEY_NOTIFICATION_NEEDRUN  = "notificationNeedRun";
    public static final String KEY_NOTIFICATIONCALSETTINGS  = "notificationCalSettings";
    public static final String KEY_EVENTSEARCH_SCOPE = "eventSearchScope";
    public static final String KEY_EVENTSEARCH_FLAGS = "eventSearchFlags";
    public static final String KEY_EVENTS_DEFVAL_LOC = "eventLocationDefault";
    public static final String KEY_EVENTS_DEFVAL_DURATION = "eventDurationDefault";
    public static final String KEY_EVENTS_SCHEDULEDAYS = "eventsScheduleDays";
    public static final String KEY_EVENTS_LISTSCOPE = "eventsListViewScope";
    public static final String KEY_EVENTS_MAPSCOPE = "eventsMapViewScope";
    public static final String KEY_EVENTS_LISTHEADERS = "eventsListHeaderFlags";
    public static final String KEY_EVENTS_SHOWDECLINED = "eventsShowDeclined";
    public static final String KEY_EVENTVIEW_SHOWMAP = "eventViewShowMap";
    public static final String KEY_EVENTS_WEATHERFORECAST = "eventWeatherForecast";
    public static final String KEY_WEATHERTEASERHIDE = "weatherTeaserHide";
    public static final String KEY_WEATHERUNITS = "weatherUnits";
    public static final String KEY_EVENTS_WEATHERHISTORICAL = "eventWeatherHistorical";
    public static final String KEY_EVENTS_CONFIRMDELETE = "eventsConfirmDelete";
    public static final String KEY_BIRTHDAY_REMINDERTIME  = "birthdayReminderTime";
    public static final String KEY_BIRTHDAY_TEASERHIDE = "birthdayTeaserHide";
    public static final String KEY_SHOWDAILYQUOTE = "dailyQuoteShow";
    public static final String KEY_DAILYQUOTE_LANGUAGE = "dailyQuoteLanguage";
    public static final String KEY_INAPPMESSAGE_SHOWN = "inAppMessagesShown";
    public static final String KEY_USEGOOGLELOC = "useGoogleLocation";
    public static final String KEY_APPHOMEVIEW_SCOPE = "appHomeViewScope";
    public static final String KEY_APPWEEKVIEW_SCOPE = "appWeekViewScope";
    public static final String KEY_APPMONTHVIEW_SCOPE = "appMonthViewScope";
    public static final String KEY_TABLET_BACKGROUND = "tabletBackground";
    public static final String KEY_FIRST_STARTUP = "firstStartup";
    private static final String KEY_APP_LICENSE = "appLicense";     // must not be returned!
    public static final String KEY_MIGRATION_V50  = "migrationV50";
    public static final String KEY_MIGRATION_V54  = "migrationV54";
    public static final String KEY_AUTH_LASTEMAIL = "authLastEMail";
    public static final String KEY_FIRSTDAYOFWEEK = "firstDayOfWeek";
    public static final String KEY_WEATHERNOTIFICATION = "weatherNotification";
    public static final String KEY_WEATHERNOTIF_AFTERNOON = "weatherNotificationAfternoon";
    public static final String KEY_WEATHERNOTIF_NOON = "weatherNotificationNoon";
    public static final String KEY_WEATHERNOTIF_MORNING = "weatherNotificationMorning";
    public static final String KEY_WIDGETWEEKVIEW_DATE  = "widgetWeekViewDate";
    public static final String KEY_WIDGETMONTHVIEW_DATE = "widgetMonthViewDate";
    public static final String KEY_WIDGETLISTVIEW_HEADER = "widgetListViewHeader";
    public static final String KEY_EVENTS_LASTALARM  = "eventsLastAlarm";
    public static final String KEY_EVENTS_NEXTALARM  = "eventsNextAlarm";
    public static final String KEY_DAILYQUOTE_NOTIFDISM = "dailyQuoteNotificationDismiss";
    public static final String KEY_DAILYQUOTE_NOTIFCNT = "dailyQuoteNotificationCnt";
    public static final String KEY_DAILYQUOTE_NOTIFVIEW = "dailyQuoteNotificationView";
    public static final String KEY_DAILYQUOTE_EXPANDCNT = "dailyQuoteExpandCnt";
    public static final String KEY_INAPPMESSAGE_WAITING = "inAppMessageWaitingOnServer";
    public static final String KEY_INAPPMESSAGE_LASTTIME = "inAppMessageLastTime";
    public static final String KEY_CALUPDATE_ANDROID = "calUpdateAndroidEvents";
    public static final String KEY_CALUPDATE_ALARM = "calUpdateAndroidAlarm";
    public static final String KEY_CALREFRESH_PASTDAYS = "calRefreshPastDays";
    public static final String KEY_CALREFRESH_LASTRUN  = "calRefreshLastRun";
    public static final String KEY_CALREFRESH_NEEDRUN  = "calRefreshNeedRun";
    public static final String KEY_BIRTHDAYLIST_SORTORDER = "birthdayListSortOrder";
    public static final String KEY_BIRTHDAYLIST_VISIBLECALIDS = "birthdayListVisibleCalIds";
    public static final String KEY_BIRTHDAY_DEFREMINDER_NATIVE = "birthdayDefaultReminderNative";
    public static final String KEY_BIRTHDAY_DEFREMINDER_IMPORT = "birthdayDefaultReminderImported";
    public static final String KEY_AUTH_WIZARDSTATE = "authWizardState";
    public static final String KEY_SETUPWIZARD_STATE = "setupWizardState";
    public static final String KEY_EVENTS_DEFREMINDER = "eventsDefaultReminder";
    public static final String KEY_EVENTS_VIEWSTYLE = "eventsViewStyle";
    public static final String KEY_DESIGN_APPDAYVIEWSIZE = "designAppDayViewSize";
    public static final String KEY_HANDLEMISSEDCALLS = "handleMissedCalls";
    public static final String KEY_LAUNCH_FRAGMENT = "launchFragmentId";
    public static final String KEY_LAUNCH_FRAGMENT_APPLY_FROM_WIDGETS = "launchFragmentApplyFromWidgets";
    public static final String KEY_ANALYTICS_ALARM = "analyticsAlarm";
    public static final String KEY_ANDROID_BGRESTRICTED = "androidBackgroundRestricted";
    public static final String KEY_ANDROID_IGNORINGOPTIMIZATION = "androidIgnoringOptimization";
    public static final String KEY_ANDROID_PERMISSIONS = "androidPermissions";
    public static final String KEY_ANDROID_USAGEBUCKET = "androidUsageBucket";
    public static final String KEY_FBMESS_ACCOUNTS     = "fbMessengerAccounts";
    public static final String KEY_BIRTHDAY_REMINDER_FB = "birthdayReminderFB";
    public static final String KEY_WIDGET_FONTSIZE = "widgetFontSize";
    public static final String KEY_WIDGET_DATEVIEWCOLOR = "widgetDateViewColor";
    public static final String KEY_WIDGET_OPTIMIZESIZE = "widgetOptimizeSize";
    public static final String KEY_TODOLIST_SHOWCOMPLETED = "toDoListShowCompleted";
    public static final String KEY_TODOLIST_VISIBLECALIDS = "toDoListVisibleCalIds";
    public static final String KEY_GCM_TOKEN = "gcmToken";
    public static final String KEY_GCM_TOKEN_SENT = "gcmSentToken";
    public static final String KEY_SPECIAL_CALS_CATEGORIES = "specialCalendarsCategories";
    public static final String KEY_SPECIAL_CALS_PENDING = "specialCalendarsPending";
    public static final String KEY_MIGRATION_V104 = "migrationV104";
    public static final String KEY_MIGRATION_V82 = "migrationV82";
    public static final String KEY_MIGRATION_V80 = "migrationV80";
    public static final String KEY_MIGRATION_V95 = "migrationV95";
    public static final String KEY_MIGRATION_V95TODO = "migrationV95ToDo";
    public static final String KEY_MIGRATION_V68 = "migrationV68";
    public static final String KEY_MIGRATION_V70 = "migrationV70";
    public static final String KEY_MIGRATION_V64 = "migrationV64";
    public static final String KEY_MIGRATION_V56 = "migrationV56";
    public static final String KEY_MIGRATION_V92 = "migrationV92";
    public static final String KEY_ENABLE_ABTESTING = "enableABTesting";
    public static final String KEY_HELPTOPIC_SHOWN = "helpTopicShown";

    public static final String KEY_GAUTH_SERVER_CLIENT_ID = "gauthServerClientId";
    public static final String KEY_BOTTOMNAV_OPTIONS = "bottomNavOptions";
    public static final String KEY_BOTTOMNAV_IS_OPAQUE = "bottomNavIsOpaque";

    public static final String KEY_USAGE_HINT_STATE = "usageHintState";
    public static final String KEY_DESIGN_LISTTODAYHEADERCOLOR = "designListTodayHeaderColor";
    public static final String KEY_DESIGN_LISTWEEKDAYHEADERCOLOR = "designListWeekDayHeaderColor";
    public static final String KEY_DESIGN_LISTWEEKENDHEADERCOLOR = "designListWeekendHeaderColor";
    public static final String KEY_DESIGN_GRIDVIEWTODAYCOLOR = "designGridViewTodayColor";
    public static final String KEY_DESIGN_GRIDVIEWWEEKENDCOLOR = "designGridViewWeekendColor";
    public static final String KEY_DESIGN_ACTIONICONCOLOR = "designActionIconColor";
    public static final String KEY_DESIGN_ACTIONBUTTONCOLOR = "designActionButtonColor";
    public static final String KEY_DESIGN_WIDGETDATEVIEWCOLOR = "designWidgetDateViewColor";
    public static final String KEY_DESIGN_WIDGETDATEVIEWFGCOLOR = "designWidgetDateViewFgColor";
    public static final String KEY_DESIGN_PRICOLOR = "designPrimaryColor";
    public static final String KEY_DESIGN_USAGEINFOS = "designUsageInfos";

    public static final String KEY_DESIGN_WIDGETACTIONCOLOR = "designWidgetActionColor";
    public static final String KEY_DESIGN_WIDGETBACKGROUNDCOLOR = "designWidgetBackgroundColor";
    public static final String KEY_DESIGN_APPLISTVIEWSIZE = "designAppListViewSize";
    public static final String KEY_DESIGN_APPHOMEVIEWSIZE = "designAppHomeViewSize";
    public static final String KEY_DESIGN_APPMONTHVIEWSIZE = "designAppMonthViewSize";
    public static final String KEY_DESIGN_APPWEEKVIEWSIZE = "designAppWeekViewSize";
    public static final String KEY_DESIGN_WIDGETLISTVIEWSIZE = "designWidgetListViewSize";
    public static final String KEY_DESIGN_WIDGETMONTHVIEWSIZE = "designWidgetMonthViewSize";
    public static final String KEY_DESIGN_WIDGETWEEKVIEWSIZE = "designWidgetWeekViewSize";
    public static final String KEY_DESIGN_PRINTLISTVIEWSIZE = "designPrintListViewSize";
    public static final String KEY_DESIGN_PRINTMONTHVIEWSIZE = "designPrintMonthViewSize";
    public static final String KEY_DESIGN_PRINTWEEKVIEWSIZE = "designPrintWeekViewSize";
    public static final String KEY_DESIGN_HOMEDAYICONCOLOR = "designHomeDayIconColor";
    public static final String KEY_DESIGN_EVENTLISTWIDGETDAYICON = "designEventListWidgetDayIcon";
    public static final String KEY_DESIGN_DARKMODE = "designDarkMode";
    public static final String KEY_DESIGN_WEEKVIEWLAYOUTFLAGS = "designWeekViewLayoutFlags";
    public static final String KEY_DESIGN_MONTHVIEWLAYOUTFLAGS = "designMonthViewLayoutFlags";
    public static final String KEY_WEEKVIEW_LAYOUT = "weekViewLayout";

    public static final String KEY_SW_VERSION        = "versionCode";
    public static final String KEY_UPGRADE_HINT_SHOWN= "versionUpgradeHintShown";
    public static final String KEY_UPGRADE_HINT_TEXT= "versionUpgradeText";
    public static final String KEY_UPGRADE_HINT_TARGET = "versionUpgradeTarget";
    public static final String KEY_UPGRADE_HINT_ACTION = "versionUpgradeAction";
    public static final String KEY_UPGRADE_HINT_URL = "versionUpgradeUrl";
    public static final String KEY_UPGRADE_TIME = "versionUpgradeTime";
    public static final String KEY_NOTIFICATIONSHOWSTATUS = "notificationShowStatus";
    public static final String KEY_NOTIFICATIONSHOWBDAYS = "notificationShowBirthdays";

    public static final String KEY_24HOURTIME = "use24HourTimeFormat";

    /**
     * Asks the provider whether any row matches both the user id and the key. upsertEntry uses the
     * answer to choose between insert and update, and the remove methods use it to skip a delete
     * when nothing exists. It reads the provider rather than the cached map, which merges users.
     */
    private static boolean hasEntry(Context context, long uId, String key) {
        boolean ret = false;
        // An empty key never has a row, so the provider query is skipped.
        if (Utility.isEmpty(key)) {
            return false;
        }
        String where = "";
        where += "user_id"+"=? AND ";
        where += "profile_key"+"=?";
        String[] whereArgs = { String.valueOf(uId), key };
        Cursor cur = null;
        try {
            cur = context.getContentResolver().query(UserProfileContract.defaultUri, sProjection, where, whereArgs, null);
            // moveToFirst succeeds if at least one row matched; how many matched is not checked
            // here.
            if (cur.moveToFirst()) {
                ret = true;
            }
        } finally {
            // The cursor is closed in finally so it is released even if reading it throws.
            if (cur != null) {
                cur.close();
            }
        }
        return ret;
    }

    /**
     * Rebuilds the cache from the provider while holding the lock for the whole load. An existing
     * map is cleared and reused instead of replaced, so entries deleted from the provider do not
     * survive a reload.
     */
    public static void load(Context context) {
        synchronized (sProfileLock) {
            if (sProfile != null) {
                sProfile.clear();
            } else {
                sProfile = new HashMap<>();
            }
            //add system entries
            loadEntriesForUser(context, SYSTEM_UID);
            //add session entries
            Tech149Session session = Tech149Session.getActiveSession();
            // Without an active session the map holds only system entries and none of the three
            // follow-up hooks run. With a session they run inside the lock after both loads, when
            // sProfile is already non-null, so any getString they make reads the fresh map instead
            // of triggering another load.
            if (session != null) {
                loadEntriesForUser(context, session.getUserId());
                AppConfig.onProfileLoaded(context);
                WeatherNotifications.migrateV64(context);
                AlarmHandler.onProfileLoaded(context);
            }
        }
    }

    /**
     * Drops the cache. The next contains, getString, upsert or remove call reloads everything from
     * the provider, for example after the active session changes.
     */
    public static void invalidate() {
        synchronized (sProfileLock) {
            sProfile = null;
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, TAG, "invalidated profile");
        }
    }

    /**
     * Copies every row of one user into sProfile. It takes no lock itself and relies on load, its
     * only caller here, already holding sProfileLock. When several rows share a key, the last row
     * the cursor returns wins because put overwrites.
     */
    private static void loadEntriesForUser(Context context, long uId) {
        // Returns without querying when there is no map to fill.
        if (sProfile == null) {
            return;
        }
        Cursor cur = null;
        Uri uri = UserProfileContract.defaultUri;
        String where = "user_id" + "=?";
        // The user id is passed as a bound argument in decimal form; for the system entries this
        // is "-1302".
        String[] whereArgs = {String.valueOf(uId).toString()};
        try {
            cur = context.getContentResolver().query(uri, sProjection, where, whereArgs, null);
            while (cur.moveToNext()) {
                String key = cur.getString(cur.getColumnIndex("profile_key"));
                String value = cur.getString(cur.getColumnIndex("profile_value"));
                sProfile.put(key, value);
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    /**
     * Answers from the cached map, loading it first if needed. A key that was written with a null
     * value in this process still counts as present, because HashMap.containsKey is true for a key
     * mapped to null.
     */
    public static boolean contains(Context context, String key) {
        if (Utility.isEmpty(key)) {
            return false;
        }
        // This null check runs outside the lock; load itself takes the lock before it rebuilds the
        // map.
        if (sProfile == null) {
            load(context);
        }
        synchronized (sProfileLock) {
            return sProfile.containsKey(key);
        }
    }

    /**
     * Returns null for an empty key, for a key with no entry, and for a key whose cached value is
     * null. It never falls back to another user id; the merged map already holds whichever value
     * load or the last write put there.
     */
    public static String getString(Context context, String key) {
        if (Utility.isEmpty(key)) {
            return null;
        }
        if (sProfile == null) {
            load(context);
        }
        synchronized (sProfileLock) {
            return sProfile.get(key);
        }
    }

    /**
     * Same as the four-argument form with logging enabled.
     */
    public static void setString(Context context, String key, String val) {
        setString(context, key, val, true);
    }

    /**
     * Writes under the active session's user id. Without a session it only logs and returns,
     * leaving both the map and the provider untouched.
     */
    public static void setString(Context context, String key, String val, boolean log) {
        Tech149Session session = Tech149Session.getActiveSession();
        if (session == null) {
            DebugLog.log(DebugLog.LogCategory.DATA, TAG, "Trying to set user profile without active session");
            return;
        }
        upsertEntry(context, session.getUserId(), key, val, log);
    }

    /**
     * Same as the four-argument system form with logging enabled.
     */
    public static void setSystemString(Context context, String key, String val) {
        setSystemString(context, key, val, true);
    }

    /**
     * Writes under the fixed system user id and needs no active session, so it works before anyone
     * has signed in.
     */
    public static void setSystemString(Context context, String key, String val, boolean log) {
        upsertEntry(context, SYSTEM_UID, key, val, log);
    }

    /**
     * Inserts a new row for the user and key. A failed insert is always logged, while a successful
     * one is logged only when log is true; neither outcome changes the cached map, which
     * upsertEntry has already updated.
     */
    @SuppressWarnings("SameParameterValue")
    private static void addEntry(Context context, long uId, String key, String val, boolean log) {
        ContentValues cv = new ContentValues();
        cv.put("user_id", uId);
        cv.put("profile_key", key);
        // A null value is stored as an empty string, so after a reload such a key reads back as ""
        // instead of null.
        cv.put("profile_value", val == null ? "" : val);
        // Wall-clock milliseconds of the write, recorded in update_timestamp.
        cv.put("update_timestamp", System.currentTimeMillis());
        Uri uri = context.getContentResolver().insert(UserProfileContract.defaultUri, cv);
        if (uri != null) {
            if (log) {
                DebugLog.log(DebugLog.LogCategory.DATA, TAG, "addEntry uID="+uId+" key="+key+" value="+val);
            }
        } else {
            DebugLog.log(DebugLog.LogCategory.DATA, TAG, "Could not insert profile entry for uID: "+uId+" key="+key+" value="+val);
        }
    }

    /**
     * Overwrites the value and timestamp of every row that matches the user and key. Unlike
     * addEntry it passes val through as given, including null.
     */
    private static void updateEntry(Context context, long uId, String key, String val, boolean log) {
        ContentValues cv = new ContentValues();
        cv.put("profile_value", val);
        cv.put("update_timestamp", System.currentTimeMillis());
        String where = "";
        where += "user_id"+"=? AND ";
        where += "profile_key"+"=?";
        String[] whereArgs = { String.valueOf(uId), key };
        int afc = context.getContentResolver().update(UserProfileContract.defaultUri, cv, where, whereArgs);
        // The affected-row count is logged even with logging off when more than one row matched,
        // which shows duplicate rows for one user and key.
        if (log || afc > 1) {
            DebugLog.log(DebugLog.LogCategory.DATA, TAG, "updateEntry uID="+uId+" key="+key+" value="+val+" afc="+afc);
        }
    }

    /**
     * Deletes every row that matches the user and key.
     */
    @SuppressWarnings("SameParameterValue")
    private static void deleteEntry(Context context, long uId, String key, boolean log) {
        String where = "";
        where += "user_id"+"=? AND ";
        where += "profile_key"+"=?";
        String[] whereArgs = { String.valueOf(uId), key };
        int afc = context.getContentResolver().delete(UserProfileContract.defaultUri, where, whereArgs);
        // As in updateEntry, a count above one is logged even when log is false.
        if (log || afc > 1) {
            DebugLog.log(DebugLog.LogCategory.DATA, TAG, "deleteEntry uID="+uId+" key="+key+" afc="+afc);
        }
    }

    /**
     * Shared write path for user and system values. The map is changed first, under the lock, and
     * the provider afterwards, so readers see the new value at once even if the provider write
     * fails. The existence check and the write that follows are two separate provider calls.
     */
    private static void upsertEntry(Context context, long uId, String key, String val, boolean log) {
        // An empty key is ignored, with no change to the map or the provider.
        if (Utility.isEmpty(key)) {
            return;
        }
        if (sProfile == null) {
            load(context);
        }
        synchronized (sProfileLock) {
            sProfile.put(key, val);
        }
        // Example: the first setInt(context, "x", 5) finds no row and calls addEntry; a second
        // setInt(context, "x", 6) finds that row and calls updateEntry.
        if (!hasEntry(context, uId, key)) {
            addEntry(context, uId, key, val, log);
        } else {
            updateEntry(context, uId, key, val, log);
        }
    }

    /**
     * Removes the key from the cached map whatever user id the cached value came from, then
     * deletes only the system row.
     */
    public static void removeSystem(Context context, String key) {
        if (Utility.isEmpty(key)) {
            return;
        }
        if (sProfile == null) {
            load(context);
        }
        synchronized (sProfileLock) {
            sProfile.remove(key);
        }
        // When no system row exists, only the cached entry is dropped and no delete is issued.
        if (!hasEntry(context, SYSTEM_UID, key)) {
            return;
        }

        deleteEntry(context, SYSTEM_UID, key, true);
    }

    /**
     * Removes a key for the active session user. The session is checked before anything changes,
     * so without a session neither the map nor the provider is touched.
     */
    public static void remove(Context context, String key) {
        if (Utility.isEmpty(key)) {
            return;
        }
        Tech149Session session = Tech149Session.getActiveSession();
        if (session == null) {
            DebugLog.log(DebugLog.LogCategory.DATA, TAG, "Trying to delete user profile without active session");
            return;
        }
        if (sProfile == null) {
            load(context);
        }
        synchronized (sProfileLock) {
            sProfile.remove(key);
        }
        long uId = session.getUserId();
        // The cached entry is already gone at this point; the provider delete runs only when a row
        // exists for this user.
        if (!hasEntry(context, uId, key)) {
            return;
        }
        deleteEntry(context, uId, key, true);
    }

    /**
     * Returns def only when no value is cached. Otherwise the value must parse as a decimal
     * integer, since Integer.valueOf throws NumberFormatException for anything else, empty string
     * included. Only 1 gives true: "1" is true, while "0" or "2" is false.
     */
    public static boolean getBoolean(Context context, String key, boolean def) {
        String valStr = getString(context, key);
        if (valStr == null) {
            return def;
        }
        return Integer.valueOf(valStr) == 1;
    }

    public static void setBoolean(Context context, String key, boolean val) {
        setBoolean(context, key, val, true);
    }

    /**
     * Stores true as "1" and false as "0", the format getBoolean expects.
     */
    public static void setBoolean(Context context, String key, boolean val, boolean log) {
        setString(context, key, val ? "1" : "0", log);
    }

    /**
     * Returns def only when the key is absent; a present value must be a decimal int string, or
     * Integer.valueOf throws NumberFormatException.
     */
    public static int getInt(Context context, String key, int def) {
        String valStr = getString(context, key);
        if (valStr == null) {
            return def;
        }
        return Integer.valueOf(valStr);
    }

    public static void setInt(Context context, String key, int val) {
        setInt(context, key, val, true);
    }

    /**
     * Stored as decimal text, for example 42 becomes "42" and -7 becomes "-7".
     */
    public static void setInt(Context context, String key, int val, boolean log) {
        setString(context, key, Integer.valueOf(val).toString(), log);
    }

    /**
     * Same rule as getInt but parsed with Long.valueOf, so values beyond the int range, such as
     * millisecond timestamps, read back intact.
     */
    public static long getLong(Context context, String key, long def) {
        String valStr = getString(context, key);
        if (valStr == null) {
            return def;
        }
        return Long.valueOf(valStr);
    }

    public static void setLong(Context context, String key, long val) {
        setLong(context, key, val, true);
    }

    /**
     * Stored as decimal text, for example 1500L becomes "1500".
     */
    public static void setLong(Context context, String key, long val, boolean log) {
        setString(context, key, Long.valueOf(val).toString(), log);
    }

    // reloads the profile and returns its entries as JSON, without tokens, license and special calendar data
    public static JSONObject toJson(Context context) {
        // Always reloads from the provider, even when a map is cached, which with an active
        // session also runs the hooks in load again.
        load(context);
        JSONObject ret = new JSONObject();
        synchronized (sProfileLock) {
            // Guards against invalidate running on another thread between load returning and this
            // lock being taken.
            if (sProfile == null) {
                return null;
            }
            for (Map.Entry<String, String> entry : sProfile.entrySet()) {
                String key = entry.getKey();
                String val = entry.getValue();
                if (Utility.isEmpty(key)) {
                    continue;
                }
                // Special calendar availability and categories are left out along with the token
                // and license keys below.
                if (Utility.stringEquals(key, KEY_SPECIAL_CALS_AVAIL) || Utility.stringEquals(key, KEY_SPECIAL_CALS_CATEGORIES)) {
                    continue;
                }
                if (Utility.stringEquals(key, KEY_SESSION_TOKEN) || Utility.stringEquals(key, KEY_GCM_TOKEN) || Utility.stringEquals(key, KEY_APP_LICENSE)) {
                    continue;
                }
                // A null value becomes an empty string in the JSON, matching what addEntry writes
                // to the provider for a null value.
                if (val == null) {
                    val = "";
                }
                JsonUtils.putString(ret, key, val);
            }
        }

        return ret;
    }
}
