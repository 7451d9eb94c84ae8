/*
 * Runs a calendar refresh described by a bit mask of pending work kept in the profile under
 * "calRefreshNeedRun". Callers add bits with addWhat or setWhat, and startRefresh later takes the
 * current mask and clears those bits before running refreshCalendarCache once. That run first does
 * migrations, then, bit by bit, syncs server calendars, cleans accounts that are gone, and syncs
 * birthdays, Android calendars and Google through a shared DuplicateManager. Each step returns a
 * change scope in which bit 1 means events changed and bit 2 means calendars changed. The combined
 * scope decides which caches are invalidated, what is published on the EventBus and whether
 * widgets are redrawn.
 */
package com.oblavia.android.apps.live.calupd_service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.Tech149Session;
import com.oblavia.android.apps.live.alarm_service.AlarmHandler;
import com.oblavia.android.apps.live.calutil.CalendarNotifications;
import com.oblavia.android.apps.live.calutil.CalendarUtil;
import com.oblavia.android.apps.live.calutil.ReminderUtils;
import com.oblavia.android.apps.live.calutil.SpecialCalendars;
import com.oblavia.android.apps.live.calutil.ToDoEventUtil;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.HttpGraphClient;
import com.oblavia.android.apps.live.framework.HttpGraphRequest;
import com.oblavia.android.apps.live.framework.HttpGraphResponse2;
import com.oblavia.android.apps.live.framework.JsonUtils;
import com.oblavia.android.apps.live.framework.StatusBarNotification;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.integration.AndroidCalendarSync;
import com.oblavia.android.apps.live.integration.BaseCalendarSync;
import com.oblavia.android.apps.live.integration.BirthdayCalendarUpdater;
import com.oblavia.android.apps.live.integration.CalendarServer;
import com.oblavia.android.apps.live.integration.GCMRegistrationIntentService;
import com.oblavia.android.apps.live.integration.GoogleAccountSync;
import com.oblavia.android.apps.live.integration.LocalBirthdaysCalendar;
import com.oblavia.android.apps.live.integration.MicrosoftAzureManager;
import com.oblavia.android.apps.live.integration.WebCalendarSource;
import com.oblavia.android.apps.live.model.Tech149App;
import com.oblavia.android.apps.live.model.Tech149Calendar;
import com.oblavia.android.apps.live.model.Tech149Category;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.model.Tech149Instance;
import com.oblavia.android.apps.live.model.Tech149Profile;
import com.oblavia.android.apps.live.provider.EventsContract;
import com.oblavia.android.apps.live.screen_widgets.BaseWidgetProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Each instance serves a single refresh run: startRefresh builds a new one, sets whether progress
 * is shown, then calls refreshCalendarCache once.
 */
public class CalendarRefreshJob {

    /**
     * Shared by every instance and static method; it serialises each read-modify-write of the
     * pending mask in the profile so bits added concurrently are not lost.
     */
    private static final Object syncLock = new Object();
    /**
     * The status-bar progress notification; it stays null unless initChannel ran with syncing
     * shown, so notifyStep and endChannelSync check it first.
     */
    private StatusBarNotification channel = null;
    /**
     * When false, no status-bar notification is created, updated or cancelled; EventBus progress
     * from notifyProgress is still published.
     */
    private boolean syncEnabled = false;

    private void setSyncEnabled(boolean enabled) {
        syncEnabled = enabled;
    }

    /**
     * Replaces the whole pending mask with the given value, unlike addWhat which ORs into it.
     */
    public static void setWhat(Context context, int stuffie) {
        synchronized (syncLock) {
            Tech149Profile.setSystemString(context, "calRefreshNeedRun", String.valueOf(stuffie), false);
            DebugLog.log(DebugLog.LogCategory.DATA, "ServiceJobCalendarRefresh", "setWhat: stuffie=" + stuffie);
        }
    }

    private void initChannel(Context context, long userId) {
        if (!syncEnabled)
            return;

        channel = new StatusBarNotification(context, "channelSync");
        channel.showSyncProgress(context);
    }

    /**
     * Posts a progress bundle on the "event_calRefresh" topic whether or not syncing is shown.
     * Total and Complete are always -1, so listeners get only the source and status. The run ends
     * by sending source 0 with status 3.
     */
    private void notifyProgress(int calendarSource, int status) {

        Bundle bundle = new Bundle();
        bundle.putInt("calRefreshProgress_What", calendarSource);
        bundle.putInt("calRefreshProgress_Status", status);
        bundle.putInt("calRefreshProgress_Total", -1);
        bundle.putInt("calRefreshProgress_Complete", -1);

        EventBus.publish("event_calRefresh", bundle);
    }

    /**
     * Silently does nothing when progress is hidden, no channel exists or the text is empty, so
     * callers may pass any resource string.
     */
    private void notifyStep(String step) {
        if (!syncEnabled)
            return;

        if (channel == null)
            return;

        if (Utility.isEmpty(step))
            return;

        channel.updateText(step);
    }

    /**
     * Merges bits into the pending mask without dropping any already there. For example, pending
     * 0x100 plus 0x80 is stored as 0x180. Adding bits that are already set changes nothing.
     */
    public static void addWhat(Context context, int stuffie) {
        synchronized (syncLock) {
            int needRun = getPendingWhat(context);

            needRun |= stuffie;

            Tech149Profile.setSystemString(context, "calRefreshNeedRun", String.valueOf(needRun), false);
            DebugLog.log(DebugLog.LogCategory.DATA, "ServiceJobCalendarRefresh", "addWhat: stuffie=" + stuffie);
        }
    }

    /**
     * Always reports scope 1 (events). Unless unconnected Google accounts are shown, it clears
     * every "com.google" entry by passing a null account. Otherwise it clears each Google account
     * name on the device one at a time.
     */
    private int cleanAndroidGoogleAccounts(Context context, long userId) {
        int scope = 1;

        BaseCalendarSync sync = new AndroidCalendarSync();

        if (!GoogleAccountSync.isShowUnconnected(context)) {
            sync.cleanCache(context, "com.google", null);
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "ServiceJobCalendarRefresh", "cleanGoogleAndroidCalendar: removedAllAccounts=true");
        }
        else {
            List<String> gAccounts = GoogleAccountSync.getAccountNames(context);
            for (String gId : gAccounts) {
                sync.cleanCache(context, "com.google", gId);
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "ServiceJobCalendarRefresh", "cleanGoogleAndroidCalendar: removedAccount gId=" + gId);
            }
        }

        return scope;
    }

    /**
     * Clears cached Google calendar data for each account name stored for this user that is no
     * longer among the device's Google accounts. It reports scope 3, events and calendars, even
     * when nothing was removed.
     */
    private int cleanGoogleCalendar(Context context, long userId) {
        int scope = 3;

        List<String> gCals = Tech149Calendar.getAccountNames(context, userId, "google_calendar");

        BaseCalendarSync sync = new WebCalendarSource(null, "google_calendar");

        List<String> gAccounts = GoogleAccountSync.getAccountNames(context);
        for (String gId : gCals) {
            if (!gAccounts.contains(gId)) {

                sync.cleanCache(context, "com.google", gId);
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "ServiceJobCalendarRefresh", "cleanGoogleCalendar: removedAccount gId=" + gId);
            }
        }

        return scope;
    }

    /**
     * Same pattern as cleanGoogleCalendar, but for "149_todos" calendars of type "com.google". It
     * reports scope 1 whether or not anything was cleared.
     */
    private int cleanGoogleTasksCalendar(Context context, long userId) {
        int scope = 1;

        List<String> gCals = Tech149Calendar.getAccountNamesByType(context, userId, "149_todos", "com.google");

        BaseCalendarSync sync = new CalendarServer(null, "149_todos");

        List<String> gAccounts = GoogleAccountSync.getAccountNames(context);
        for (String gId : gCals) {
            if (!gAccounts.contains(gId)) {

                sync.cleanCache(context, "com.google", gId);
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "ServiceJobCalendarRefresh", "cleanGoogleTasksCalendar: removedAccount gId=" + gId);
            }
        }

        return scope;
    }

    /**
     * Clears "149_calendar" data for each stored "com.microsoft" account id that
     * MicrosoftAzureManager no longer lists. The scope of 1 is returned even when no account was
     * removed.
     */
    private int cleanMicrosoftCalendar(Context context, long userId) {
        int scope = 1;

        List<String> msCals = Tech149Calendar.getAccountNamesByType(context, userId, "149_calendar", "com.microsoft");

        BaseCalendarSync sync = new CalendarServer(null, "149_calendar");

        List<String> msAccounts = MicrosoftAzureManager.getExternalIds(context);
        for (String msId : msCals) {
            if (!msAccounts.contains(msId)) {

                sync.cleanCache(context, "com.microsoft", msId);
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "ServiceJobCalendarRefresh", "cleanMicrosoftCalendar: removedAccount msId=" + msId);
            }
        }

        return scope;
    }

    private void endChannelSync() {
        if (!syncEnabled)
            return;

        if (channel == null)
            return;

        channel.cancel();
    }

    /**
     * Carries out one refresh for the given mask and returns the combined change scope. It returns
     * 0 at once when there is no active session, before any migration or notification runs.
     */
    private int refreshCalendarCache(Context context, int stuffie) {

        Tech149Session session = Tech149Session.getActiveSession();
        if (session == null)
            return 0;

        int scope = 0;
        int scopeNative = 0;
        long userId = session.getUserId();

        Resources resources = context.getResources();

        // Migrations run on every refresh, before any sync step reads or writes the cache.
        CalendarServer.fixCalendar54(context, userId);

        ReminderUtils.migrateV82(context, userId);

        ReminderUtils.migrateV70(context, userId);

        final String keyMigration50 = "migrationV50";

        // The flag value is read once and the marker is stored before the cleanup runs. The stale
        // value in migration50 still makes fixCalendar50 run later in this same pass. For example,
        // the first run reads 0, stores 1, cleans deleted calendars and later fixes calendar 50;
        // every later run skips both steps.
        int migration50 = Tech149Profile.getInt(context, keyMigration50, 0);
        if (migration50 != 1) {
            Tech149Profile.setInt(context, keyMigration50, 1, false);
            AndroidCalendarSync.cleanDeletedCalendars(context, userId);
        }

        initChannel(context, userId);

        // Elapsed time of the server sync step; the Microsoft cleanup time is added to it later,
        // and all timings go into the summary log line.
        long ts;        // Used to time things

        // A pending share action alone is enough to start the server sync; syncServerCalendars
        // then clears this flag when the server accepts the actions.
        boolean pendingShares = Tech149Profile.getBoolean(context, "pendingShares", false);

        // Each of these four bits selects one server calendar type in syncServerCalendars: shared,
        // personal, to-dos or birthdays.
        if (pendingShares ||
                (stuffie & 0x80) == 0x80 ||
                (stuffie & 0x100) == 0x100 ||
                (stuffie & 0x1000) == 0x1000 ||
                (stuffie & 0x200) == 0x200) {

            notifyStep(resources.getString(R.string.calSync_notifyStepNative));

            DebugLog.log(DebugLog.LogCategory.DATA, "ServiceJobCalendarRefresh", "Processing 149 Calendars");

            ts = System.currentTimeMillis();
            scopeNative = syncServerCalendars(context, userId, pendingShares, stuffie);
            ts = System.currentTimeMillis() - ts;
        } else {
            ts = 0;
        }

        // This runs after the server sync so the fix applies to calendars just fetched, and it
        // runs only on the pass that first set the migration marker.
        if (migration50 != 1) {
            CalendarServer.fixCalendar50(context, userId);
        }

        DebugLog.flushBuffer();

        ToDoEventUtil.migrateV95ToDo(context);

        // System calendars are created after the server sync and before the local and Google syncs
        // and cleanups that follow.
        Tech149Calendar.createSystemCalendars(context);

        int scopeAddin = 0;         // Google cleanup or Google sync
        long tsA = 0;
        int scopeC = 0;             // Android cleanup or Android calendars
        long tsC = 0;

        // If we're removing Google accounts from Android calendar

        if ((stuffie & 0x400) == 0x400) {
            DebugLog.log(DebugLog.LogCategory.DATA, "ServiceJobCalendarRefresh", "Cleaning Google accounts from Android Calendars");
            notifyStep(resources.getString(R.string.calSync_notifyStepAndroid));

            tsC = System.currentTimeMillis();
            scopeC = cleanAndroidGoogleAccounts(context, userId);
            tsC = System.currentTimeMillis() - tsC;
        }

        // Remove Google calendars and tasks of accounts that are no longer present

        if ((stuffie & 0x800) == 0x800) {
            DebugLog.log(DebugLog.LogCategory.DATA, "ServiceJobCalendarRefresh", "Cleaning Google accounts");
            notifyStep(resources.getString(R.string.calSync_notifyStepGoogle));

            tsA = System.currentTimeMillis();
            scopeAddin = cleanGoogleCalendar(context, userId) | cleanGoogleTasksCalendar(context, userId);
            tsA = System.currentTimeMillis() - tsA;
        }

        // The Microsoft cleanup counts as part of the native step, so its scope and elapsed time
        // are merged into scopeNative and ts.
        if (Utility.hasFlag(stuffie, 0x100000)) {
            DebugLog.log(DebugLog.LogCategory.DATA, "ServiceJobCalendarRefresh", "Cleaning Microsoft accounts");
            notifyStep(resources.getString(R.string.calSync_notifyStepNative));

            long tsStart = System.currentTimeMillis();
            scopeNative |= cleanMicrosoftCalendar(context, userId);
            ts += System.currentTimeMillis() - tsStart;
        }

        DuplicateManager dupManager = null;

        // One DuplicateManager loads the user's events once and is shared by the birthday, Android
        // and Google syncs. Records added by an earlier sync are seen by later ones, so the order
        // birthdays, Android, then Google matters. It is built only when one of those three bits
        // is set, so every sync below that receives it gets a non-null instance.
        if (Utility.hasFlag(stuffie, 0x40) ||
                Utility.hasFlag(stuffie, 0x08) ||
                Utility.hasFlag(stuffie, 0x20)) {

            dupManager = new DuplicateManager(context, userId);
        }

        int scopeB = 0;             // Android birthdays
        long tsB = 0;

        if ((stuffie & 0x40) == 0x40) {
            DebugLog.log(DebugLog.LogCategory.DATA, "ServiceJobCalendarRefresh", "Processing Android Birthdays");
            notifyStep(resources.getString(R.string.calSync_notifyStepAndroid));

            tsB = System.currentTimeMillis();
            scopeB = syncBirthdays(context, dupManager);
            tsB = System.currentTimeMillis() - tsB;
        }

        if ((stuffie & 0x08) == 0x08) {
            DebugLog.log(DebugLog.LogCategory.DATA, "ServiceJobCalendarRefresh", "Processing Android Calendars");
            notifyStep(resources.getString(R.string.calSync_notifyStepAndroid));

            long tsStart = System.currentTimeMillis();
            scopeC |= syncAndroidCalendars(context, dupManager);
            tsC += System.currentTimeMillis() - tsStart;
        }

        if ((stuffie & 0x20) == 0x20) {
            DebugLog.log(DebugLog.LogCategory.DATA, "ServiceJobCalendarRefresh", "Processing Google");
            notifyStep(resources.getString(R.string.calSync_notifyStepGoogle));

            long tsStart = System.currentTimeMillis();
            scopeAddin |= syncGoogleCalendar(context, "google_calendar", stuffie, dupManager);
            tsA += System.currentTimeMillis() - tsStart;
        }

        // For example, a server sync that changed events (1) plus a birthday update (2) gives
        // scope 3.
        scope = scopeNative | scopeC | scopeB | scopeAddin;

        // Duplicate holidays are hidden after any account cleanup, or when bit 0x20000 is set.
        if ((stuffie & 0x20000) == 0x20000 ||
            (stuffie & 0x400) == 0x400 ||
            (stuffie & 0x800) == 0x800) {

            SpecialCalendars.hideDuplicateHolidays(context, userId);
        }

        if (Utility.hasFlag(stuffie, 2)) {
            refreshDatabase(context);
        }

        // The default calendars are checked again after every sync and cleanup, whatever the
        // scope.
        Tech149Calendar.verifySaveDefCalendar(context, userId, 2);
        Tech149Calendar.verifySaveDefCalendar(context, userId, 1);
        Tech149Calendar.verifySaveDefCalendar(context, userId, 3);

        // The status-bar notification is cancelled before status 3 is published, so listeners that
        // react to the final progress event no longer see the sync notification.
        endChannelSync();
        notifyProgress(0, 3);

        CalendarNotifications.migrateBirthdayNotifications(context, userId);

        // The next alarm is scheduled from the cache as it is after this run's changes, even when
        // the scope is 0.
        AlarmHandler.scheduleNextAlarm(context, userId);

        DebugLog.log(DebugLog.LogCategory.COUNTER, "ServiceJobCalendarRefresh", "refreshCalCache w=" + stuffie + " r=" + scope + " n=" + scopeNative + "(" + ts + "ms) aCal=" + scopeC + "(" + tsC + "ms) aBDay=" + scopeB + "(" + tsB + "ms) G=" + scopeAddin + "(" + tsA + "ms)");

        // Bit 0x10000 sends the asynchronous update request after the local sync, using the
        // retrieval timestamps just stored.
        if ((stuffie & 0x10000) == 0x10000) {
            DebugLog.log(DebugLog.LogCategory.DATA, "ServiceJobCalendarRefresh", "Requesting Server Update");
            requestServerUpdate(context);
        }

        final String keyRefreshLastRun = "calRefreshLastRun";

        // The last-run time is recorded on every pass that gets past the session check, whether or
        // not anything changed.
        Tech149Profile.setLong(context, keyRefreshLastRun, System.currentTimeMillis(), false);

        // There's no point in refreshing all this stuff if nothing changed

        if (scope != 0) {

            Tech149Calendar.markCalendarListDirty();

            Bundle bundle = new Bundle();

            // Scope bits: 1 means events changed and 2 means calendars changed; every sync and
            // cleanup method here reports in these terms.
            int flagCalendars = 2;
            int flagEvents = 1;

            boolean calendars = ((scope & flagCalendars) == flagCalendars);
            boolean events = ((scope & flagEvents) == flagEvents);

            int type;

            // Maps the scope to an event type for listeners. For example, scope 1 gives type 2,
            // scope 2 gives type 1 and scope 3 gives type 0. Type -1 can only come from scope bits
            // other than 1 and 2, and then the key is left out of the bundle.
            if ((events) && (!calendars))
                type = 2;
            else if ((!events) && (calendars))
                type = 1;
            else if ((events) && (calendars))
                type = 0;
            else
                type = -1;

            if (type != -1)
                bundle.putInt("Tech149Event_type", type);

            // Cached padded instances depend on events and the birthday list depends on calendars,
            // so each is dropped only for its own kind of change.
            if (events)
                Tech149Instance.invalidatePaddedInstances();

            if (calendars)
                Tech149Instance.invalidateBirthdayList();

            bundle.putInt("Tech149Event_action", 4);
            EventBus.publish("event_calendar", bundle);
        }

        // Widgets are redrawn on any change, or when bit 262144 or bit 131072 is set even though
        // nothing changed, and only if a widget is present.
        boolean willUpdateWidgets = (scope != 0 || Utility.hasFlag(stuffie, 262144)) || Utility.hasFlag(stuffie, 131072);

        if (willUpdateWidgets && BaseWidgetProvider.isAnyWidgetPresent(context))
            BaseWidgetProvider.updateAllWidgets(context);

        Utility.logMemoryUsage("refreshCalCache End");

        return scope;
    }

    // runs the refresh for the pending flags
    public static synchronized void startRefresh(Context context, boolean showSync) {

        // The mask is read once, so this run works on a snapshot. With nothing pending, or no
        // session for "calu", it returns without clearing anything, so the bits stay pending for
        // the next call.
        final int stuffie = getPendingWhat(context);
        if (stuffie == 0) {
            return;
        }

        Tech149Session userParms = Tech149Session.getSession(context, "calu");
        if (userParms == null) {
            return;
        }

        // Only the flags read above are cleared before running, so flags added by addWhat in the
        // meantime or during this run are kept for the next call instead of being lost.
        synchronized (syncLock) {
            setWhat(context, getPendingWhat(context) & ~stuffie);
        }

        // A new instance is used for each run, so the channel and syncEnabled state never carry
        // over between runs.
        final CalendarRefreshJob job = new CalendarRefreshJob();
        job.setSyncEnabled(showSync);
        job.refreshCalendarCache(context, stuffie);

        DebugLog.flushBuffer();
    }

    /**
     * Days of past events requested from the server; the default is 90 when none has been stored.
     */
    public static int getPastDays(Context context) {
        return Tech149Profile.getInt(context, "calRefreshPastDays", 90);
    }

    /**
     * Builds a "type:timestamp;" entry for requestServerUpdate. For example, a stored value of
     * 12345 for "149_todos" gives "149_todos:12345;". Unknown types and types never fetched, which
     * are stored as -1, give an empty string, so they are simply left out of the joined list.
     */
    private String getRetrievalTimeStamp(Context context, String calendarType) {

        String keyName = null;

        if (Utility.stringEquals(calendarType, "google_calendar"))
            keyName = "retrievalTimeStampGoogle";

        if (Utility.stringEquals(calendarType, "149_shared_calendar"))
            keyName = "retrievalTimeStamp149Shared";

        if (Utility.stringEquals(calendarType, "149_holiday_calendar"))
            keyName = "retrievalTimeStamp149Shared";

        if (Utility.stringEquals(calendarType, "149_calendar"))
            keyName = "retrievalTimeStamp149Calendar";

        if (Utility.stringEquals(calendarType, "149_birthdays"))
            keyName = "retrievalTimeStamp149Birthdays";

        if (Utility.stringEquals(calendarType, "149_todos"))
            keyName = "retrievalTimeStamp149ToDos";

        if (keyName == null) {
            return "";
        }

        long ret = Tech149Profile.getLong(context, keyName, -1);

        if (ret == -1) {
            return "";
        }

        return String.format(Locale.US, "%s:%d;", calendarType, ret);
    }

    public static int getFullRefreshFlags() {
        return 267240;
    }

    public static int getRegistrationFlags(Context context) {

        boolean hasRegistration = GCMRegistrationIntentService.hasRegisteredToken(context);
        if (hasRegistration)
            return 65600;

        return 5088;
    }

    public static int getDefaultRefreshFlags() {
        int defaultLookup = 5096;

        return defaultLookup;
    }

    public static int getCalendarsFlags() {
        return 131144;
    }

    public static int getMaintenanceFlags() {
        return 131144;
    }

    private static int getPastDaysRefreshFlags() {
        return 296;
    }

    /**
     * Package-visible reader for the pending mask; it returns 0 when no value has been stored.
     */
    static int getPendingWhat(Context context) {
        synchronized (syncLock) {
            return Tech149Profile.getInt(context, "calRefreshNeedRun", 0);
        }
    }

    /*
     * Sync methods
     */

    private int syncBirthdays(Context context, DuplicateManager dupManager) {
        // The listener lets the birthday updater talk to the DuplicateManager during its update. A
        // successful update is always reported as a calendar change (2).
        BirthdayCalendarUpdater sync = new LocalBirthdaysCalendar();
        sync.setListener(dupManager);

        boolean success = sync.updateCache(context, true);

        if (success) {
            return 2;
        }

        return 0;
    }

    private int syncAndroidCalendars(Context context, DuplicateManager dupManager) {
        AndroidCalendarSync sync = new AndroidCalendarSync();
        sync.setListener(dupManager);

        // Scope is taken from the sync object only on success; a failed update reports no change.
        boolean success = sync.updateCache(context, true);

        if (success) {
            return sync.getScope();
        }

        return 0;
    }

    private void refreshDatabase(Context context) {

        // Asks the server for "get_db" and applies the returned JSON to app data only when the
        // response is valid for request type 150; any other response is ignored.
        ContentValues cv = new ContentValues();
        cv.put("request", "get_db");

        HttpGraphRequest request = new HttpGraphRequest(150, cv);
        HttpGraphResponse2 response = HttpGraphClient.executeSync(request);

        if (HttpGraphResponse2.isValid(response, 150, true) == false)
            return;

        Tech149App.updateFromJson(context, response.getData());
    }

    /**
     * Fetches changes for one server calendar type since its stored timestamp and returns the
     * change scope. A missing timestamp is sent as -1. Bit 1 of the mask sets no_exquery.
     */
    private int fetchCalendarUpdates(Context context, String calendarType, String profileKey, int stuffie) {

        int changeMask = 0;

        long timeStamp = Tech149Profile.getLong(context, profileKey, -1);

        ContentValues cv = new ContentValues();
        cv.put("request", "events, calendars");
        cv.put("source", calendarType);
        cv.put("include_past_days", getPastDays(context));
        boolean noExQuery = Utility.hasFlag(stuffie, 1);
        cv.put("no_exquery", noExQuery);
        cv.put("update_timestamp", timeStamp);

        boolean wantSpecial = false;

        // Only the shared calendar request also asks for the selected special calendars, and only
        // when some are selected.
        if (Utility.stringEquals(calendarType, "149_shared_calendar")) {
            String specialCalIds = SpecialCalendars.getSelectedExternalIds(context);
            if (!Utility.isEmpty(specialCalIds)) {
                wantSpecial = true;
                cv.put("special_cal_ids", specialCalIds);
            }
        }

        HttpGraphRequest request = new HttpGraphRequest(112, cv);
        HttpGraphResponse2 response = HttpGraphClient.executeSync(request);

        // An invalid response or missing data returns 0 and leaves the stored timestamp as it was,
        // so the next fetch asks again from the same point.
        if (HttpGraphResponse2.isValid(response, 112, true) == false)
            return changeMask;

        JSONObject responseObj = response.getData();
        if (responseObj == null)
            return changeMask;

        CalendarServer sync = new CalendarServer(responseObj, calendarType);
        long newTimeStamp = sync.getTimestamp();

        // The new timestamp is saved before the cache update, so it advances even if updateCache
        // reports no change.
        Tech149Profile.setLong(context, profileKey, newTimeStamp, false);
        if (sync.updateCache(context, false)) {

            // Birthday data counts as a calendar change (2); every other type counts as an event
            // change (1).
            if (Utility.stringEquals(calendarType, "149_birthdays"))
                changeMask |= 2;
            else
                changeMask |= 1;
        }

        // Holiday data comes as a nested "149_holiday_calendar" object in the shared response.
        // When it is absent, the method returns early and the pending special selection is not
        // cleared.
        if (wantSpecial) {
            responseObj = JsonUtils.getJsonObject(responseObj, "149_holiday_calendar");
            if (responseObj == null)
                return changeMask;

            sync = new CalendarServer(responseObj, "149_holiday_calendar");
            if (sync.updateCache(context, false))
                changeMask |= 1;

            SpecialCalendars.clearPending(context);
        }

        // Categories are refreshed only for personal calendars and to-dos. In those cases the
        // holiday block above never ran, so responseObj is still the full response.
        if (Utility.stringEquals(calendarType, "149_calendar") || Utility.stringEquals(calendarType, "149_todos")) {

            Tech149Session session = Tech149Session.getActiveSession();
            if (session != null) {
                Tech149Category.refreshFromServer(context, session.getUserId(), responseObj);
            }
        }

        return changeMask;
    }

    // syncs the server-side 149 calendars selected by the flags
    private int syncServerCalendars(Context context, long userId, boolean pendingShares, int stuffie) {

        // Runs each selected server fetch in a fixed order: shared, personal, to-dos, then
        // birthdays. The change scopes are ORed together.
        int changeMask = 0;

        if (pendingShares) {

            ContentValues cv = new ContentValues();

            cv.put("source", "149_shared_calendar");
            cv.put("request", "execPendingShareActions");

            HttpGraphRequest request = new HttpGraphRequest(113, cv);
            HttpGraphResponse2 response = HttpGraphClient.executeSync(request);

            // The pending flag is cleared only when the response has the right type and status
            // "OK"; on failure it stays set, so the next refresh retries the share actions.
            if (!response.validateRequestType(113)) {
                DebugLog.log(DebugLog.LogCategory.DATA, "ServiceJobCalendarRefresh", "Could not exec pending share actions");
            } else if (!Utility.stringEquals(response.getStatus(), "OK")) {
                DebugLog.log(DebugLog.LogCategory.DATA, "ServiceJobCalendarRefresh", "Could not exec pending share actions");
            } else {
                Tech149Profile.setBoolean(context, "pendingShares", false);

                // Once the share actions succeed, the shared calendar fetch is forced on this run
                // so the new shares show up at once. The change is made only to this local copy of
                // the mask.
                stuffie |= 0x80;
            }
        }

        if ((stuffie & 0x80) == 0x80)
            changeMask = fetchCalendarUpdates(context, "149_shared_calendar", "retrievalTimeStamp149Shared", stuffie);

        if ((stuffie & 0x100) == 0x100) {
            int mask = fetchCalendarUpdates(context, "149_calendar", "retrievalTimeStamp149Calendar", stuffie);
            // The default calendar is checked only when the fetch actually changed something.
            if (mask != 0)
                Tech149Calendar.verifySaveDefCalendar(context, userId, 2);

            changeMask |= mask;
        }

        if (Utility.hasFlag(stuffie, 0x1000)) {
            int mask = fetchCalendarUpdates(context, "149_todos", "retrievalTimeStamp149ToDos", stuffie);
            if (mask != 0)
                Tech149Calendar.verifySaveDefCalendar(context, userId, 3);

            changeMask |= mask;
        }

        if ((stuffie & 0x200) == 0x200)
            changeMask |= fetchCalendarUpdates(context, "149_birthdays", "retrievalTimeStamp149Birthdays", stuffie);

        return changeMask;
    }

    // use this to update external calendars like Google
    private int syncGoogleCalendar(Context context, String calendarType, int stuffie, DuplicateManager dupManager) {
        // Only "google_calendar" is handled; any other type returns 0 without a request. It also
        // returns 0 when no Google account is connected.
        int changeMask = 0;

        boolean eq = Utility.stringEquals(calendarType, "google_calendar");
        if (eq) {

            int connected = GoogleAccountSync.countConnectedAccounts(context);
            if (connected <= 0) {
                DebugLog.log(DebugLog.LogCategory.DATA, "ServiceJobCalendarRefresh", "Cannot refresh Google calendar, no active accounts");
                return changeMask;
            }

            notifyProgress(0x20, 0);

            boolean refresh = true;
            String requestVerb;

            // Bit 1 drops the "refresh" verb, so the server returns cached Google data without
            // refreshing it first.
            if ((stuffie & 1) == 1)
                refresh = false;

            if (refresh)
                requestVerb = "refresh, events, calendars";
            else
                requestVerb = "events, calendars";

            String profileKey = "retrievalTimeStampGoogle";

            long timeStamp = Tech149Profile.getLong(context, profileKey, -1);

            // Google
            ContentValues cv = new ContentValues();
            cv.put("request", requestVerb);
            cv.put("source", calendarType);
            cv.put("include_past_days", getPastDays(context));
            cv.put("update_timestamp", timeStamp);

            HttpGraphRequest request = new HttpGraphRequest(112, cv);
            HttpGraphResponse2 response = HttpGraphClient.executeSync(request);

            // The timestamp and cache are updated only when the response has the right type and
            // status "OK"; otherwise the stored timestamp stays as it was and 0 is returned.
            if (response.validateRequestType(112)) {

                JSONObject responseObj = response.getData();

                String status = response.getStatus();

                if (Utility.stringEquals(status, "OK")) {
                    WebCalendarSource sync = new WebCalendarSource(responseObj, calendarType);

                    // This check always passes here, since the method returns early for any other
                    // type.
                    if (Utility.stringEquals(calendarType, "google_calendar"))
                        sync.setCalendarUpdateListener(dupManager);

                    long newTimeStamp = sync.getTimestamp();
                    Tech149Profile.setLong(context, profileKey, newTimeStamp, false);
                    if (sync.updateCache(context, false))
                        changeMask |= sync.getScope();
                }
            }
        }

        return changeMask;
    }

    /**
     * Sends one "upd_async" request that carries the retrieval timestamp of each known calendar
     * type plus the selected special calendars. It only logs when the response is not valid;
     * nothing is stored.
     */
    private void requestServerUpdate(Context context) {

        ContentValues cv = new ContentValues();

        String requestVerb = "upd_async";
        String calendarType = "not_used";

        cv.put("request", requestVerb);
        cv.put("source", calendarType);
        cv.put("include_past_days", getPastDays(context));

        String stamps = "";

        String sCalType = "149_calendar";
        stamps += getRetrievalTimeStamp(context, sCalType);

        sCalType = "149_birthdays";
        stamps += getRetrievalTimeStamp(context, sCalType);

        sCalType = "149_todos";
        stamps += getRetrievalTimeStamp(context, sCalType);

        sCalType = "149_shared_calendar";
        stamps += getRetrievalTimeStamp(context, sCalType);

        sCalType = "149_holiday_calendar";
        stamps += getRetrievalTimeStamp(context, sCalType);

        sCalType = "google_calendar";
        stamps += getRetrievalTimeStamp(context, sCalType);

        // If no type has ever been fetched, every entry is empty and the key is left out.
        if (!Utility.isEmpty(stamps))
            cv.put("update_timestamps", stamps);

        String specialCalIds = SpecialCalendars.getSelectedExternalIds(context);
        if (!Utility.isEmpty(specialCalIds))
            cv.put("special_cal_ids", specialCalIds);

        HttpGraphRequest request = new HttpGraphRequest(112, cv);
        HttpGraphResponse2 response = HttpGraphClient.executeSync(request);

        if (HttpGraphResponse2.isValid(response, 112, false) == false)
            DebugLog.log(DebugLog.LogCategory.DATA, "ServiceJobCalendarRefresh", "Could not request server update.");
    }

    private static void resetWhat(Context context) {
        synchronized (syncLock) {
            Tech149Profile.setSystemString(context, "calRefreshNeedRun", "0", false);
            DebugLog.log(DebugLog.LogCategory.DATA, "ServiceJobCalendarRefresh", "resetWhat");
        }
    }

    /**
     * Storing a new day range also queues the refresh bits from getPastDaysRefreshFlags, so
     * calendars are fetched again with the new range on the next startRefresh.
     */
    public static void setPastDays(Context context, int days) {
        Tech149Profile.setInt(context, "calRefreshPastDays", days, false);

        int flags = getPastDaysRefreshFlags();
        CalendarRefreshJob.addWhat(context, flags);
    }

    // duplicate state management objects
    public static class EventRecord {
        long startTime;
        String title;
        int month;
        int dayOfMonth;
        long eventId;
        int subtype;
        int sourceType;
        String externalId;
        boolean deleted;

        private void setDeleted(boolean deleted) {
            this.deleted = deleted;
        }

        private void setExternalId(String externalId) {
            this.externalId = externalId;
        }

        private void setSourceType(int sourceType) {
            this.sourceType = sourceType;
        }

        /**
         * Source codes used by DuplicateManager: 0 for "149_birthdays", 1 for "android_contacts",
         * 2 for "google_calendar" or an Android calendar owned by the contacts owner, 4 for any
         * other Android calendar. Any other source keeps the -1 set by the constructor and never
         * matches in isDuplicate.
         */
        private void classifySource(String source, String owner) {

            if (Utility.stringEquals(source, "149_birthdays"))
                sourceType = 0;
            else if (Utility.stringEquals(source, "android_contacts"))
                sourceType = 1;
            else if (Utility.stringEquals(source, "google_calendar"))
                sourceType = 2;
            else if (Utility.stringEquals(source, "android_calendar")) {
                if (Tech149Calendar.isContactsOwner(owner))
                    sourceType = 2;
                else
                    sourceType = 4;
            }
        }

        private void setSubtype(int subtype) {
            this.subtype = subtype;
        }

        /**
         * startTime is not stored here; records loaded or added through this constructor keep
         * startTime 0, and only updateEntry sets it.
         */
        private EventRecord(long eventId, long startTime, int month, int dayOfMonth, String title) {
            this.eventId = eventId;

            this.month = month;
            this.dayOfMonth = dayOfMonth;
            this.title = title;

            subtype = 0;

            sourceType = -1;
            externalId = null;
            deleted = false;
        }
    }

    /**
     * Holds the user's events in memory so each sync can skip events that another source already
     * has. It is filled once from the events provider when built, and then grows through addEntry
     * and changes through updateEntry.
     */
    public static class DuplicateManager {

        private List<EventRecord> entries;
        private Calendar calendar;

        /**
         * Loads every event of type 1 for the user, deleted ones included. Any records already in
         * the list are dropped first.
         */
        private void loadEvents(Context context, long userId) {

            int idIdx;

            Uri uri = EventsContract.extUri;

            String[] projection = new String[] {
                    "events. _id", "events. source", "events. external_id", "events. deleted", "subtype",
                    "title", "timezone", "dt_start", "cal_owner"
            };

            String selection = "events. user_id" + "=? AND ";
            selection += "type" + "=?";

            String[] args = new String[] { String.valueOf(userId), String.valueOf(1) };

            ContentResolver resolver = context.getContentResolver();
            Cursor cursor = null;

            Calendar calGmt;
            Calendar eventCal = Calendar.getInstance();

            long eventId;
            int subtype;
            String externalId;
            String title;
            long startTime;
            String timeZoneId;
            boolean deleted;
            String source;
            String cowner;

            calGmt = Calendar.getInstance(CalendarUtil.UTC_ZONE, Locale.US);

            entries.clear();

            try {
                Calendar target;
                cursor = resolver.query(uri, projection, selection, args, null);
                while (cursor.moveToNext()) {

                    idIdx = cursor.getColumnIndex("_id");
                    eventId = cursor.getLong(idIdx);

                    idIdx = cursor.getColumnIndex("subtype");
                    subtype = cursor.getInt(idIdx);

                    idIdx = cursor.getColumnIndex("external_id");
                    externalId = cursor.getString(idIdx);

                    idIdx = cursor.getColumnIndex("title");
                    title = cursor.getString(idIdx);

                    idIdx = cursor.getColumnIndex("dt_start");
                    startTime = cursor.getLong(idIdx);

                    idIdx = cursor.getColumnIndex("timezone");
                    timeZoneId = cursor.getString(idIdx);

                    idIdx = cursor.getColumnIndex("deleted");
                    deleted = cursor.getInt(idIdx) != 0;

                    idIdx = cursor.getColumnIndex("source");
                    source = cursor.getString(idIdx);

                    idIdx = cursor.getColumnIndex("cal_owner");
                    cowner = cursor.getString(idIdx);

                    // Events stored in UTC get their month and day from a UTC calendar; the others
                    // use the device's default zone, so each day reflects the event's own time
                    // base.
                    if (Utility.stringEquals(timeZoneId, "UTC"))
                        target = calGmt;
                    else
                        target = eventCal;

                    target.setTimeInMillis(startTime);

                    int monthEvent = target.get(Calendar.MONTH);
                    int dayOfMonthEvent = target.get(Calendar.DAY_OF_MONTH);

                    EventRecord record = new EventRecord(eventId, startTime, monthEvent, dayOfMonthEvent, title);
                    record.setSubtype(subtype);
                    record.classifySource(source, cowner);
                    record.setExternalId(externalId);
                    record.setDeleted(deleted);

                    entries.add(record);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        /**
         * The time zone is set to UTC each time because the shared calendar starts in the default
         * zone. Month and day are thus taken in UTC, the same way isDuplicate reads them.
         */
        public void addEntry(long eventId, long startTime, String title, int sourceType) {

            calendar.setTimeZone(CalendarUtil.UTC_ZONE);

            calendar.setTimeInMillis(startTime);
            int month = calendar.get(Calendar.MONTH);
            int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

            EventRecord newRecord = new EventRecord(eventId, startTime, month, dayOfMonth, title);
            newRecord.setSourceType(sourceType);

            entries.add(newRecord);
        }

        /**
         * Returns the event for the first contacts-sourced record (source 1) with the same
         * external id and subtype. Records whose event id is -1 are skipped. It returns null when
         * nothing matches.
         */
        public Tech149Event findEvent(Context context, long userId, String cacheId, int subtype) {

            if (entries.isEmpty())
                return null;

            for (EventRecord evt : entries) {

                if (evt.sourceType != 1)
                    continue;

                if (!Utility.stringEquals(evt.externalId, cacheId))
                    continue;

                if (evt.subtype != subtype)
                    continue;

                if (evt.eventId == -1)
                    continue;

                Tech149Event event = Tech149Event.getByCacheId(context, userId, evt.eventId);
                return event;
            }

            return null;
        }

        /**
         * Returns true for the first kept record whose title matches by the source rules below and
         * whose UTC month and day equal those of startTime. An empty title or empty list is never
         * a duplicate, and deleted birthday records (source 0) are ignored.
         */
        public boolean isDuplicate(long startTime, String title, int sourceType) {

            if (entries.isEmpty())
                return false;

            if (Utility.isEmpty(title))
                return false;

            for (EventRecord evt : entries) {

                if (Utility.isEmpty(evt.title))
                    continue;

                if (evt.sourceType == 0 && evt.deleted)
                    continue;

                boolean result;
                boolean sameSource;     // retained entry comes from the same kind of source

                // An incoming Google event matches another Google record by equal title, or a
                // contacts record whose title it contains. For example, "Ann's birthday" matches a
                // contacts record "Ann".
                if (sourceType == 2) {
                    if (evt.sourceType == 2) {
                        result = Utility.stringEquals(evt.title, title);
                        sameSource = true;
                    }
                    else {
                        result = evt.sourceType == 1 && title.contains(evt.title);
                        sameSource = false;
                    }
                }
                else if (sourceType == 4) {
                    result = Utility.stringEquals(evt.title, title);
                    if (evt.sourceType == 4) {
                        sameSource = true;
                    }
                    else {
                        // An Android event matches a Google record when that record's title
                        // contains the new title. For every other kept source the titles must be
                        // equal.
                        if (evt.sourceType == 2)
                            result = evt.title.contains(title);
                        sameSource = false;
                    }
                }
                else if (sourceType == 1) {
                    if (evt.sourceType == 1) {
                        result = Utility.stringEquals(evt.title, title);
                        sameSource = true;
                    }
                    else if (evt.sourceType == 4 || evt.sourceType == 0) {
                        result = Utility.stringEquals(evt.title, title);
                        sameSource = false;
                    }
                    else {
                        // A contacts event matches a Google record, or a record of any other
                        // source, when that record's title contains the contact title. For
                        // example, a contacts "Ann" matches a Google record "Ann's birthday" on
                        // the same month and day.
                        result = evt.title.contains(title);
                        sameSource = false;
                    }
                }
                else {
                    result = false;
                    sameSource = false;
                }

                if (!result)
                    continue;

                calendar.setTimeZone(CalendarUtil.UTC_ZONE);

                calendar.setTimeInMillis(startTime);
                int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
                int month = calendar.get(Calendar.MONTH);

                if (evt.dayOfMonth != dayOfMonth || evt.month != month)
                    continue;

                // Only matches across different sources are logged, and only when extended debug
                // logging is enabled.
                if (!sameSource) {
                    DebugLog.LogCategory category = DebugLog.LogCategory.EXTDEBUG;
                    if (AppConfig.isCategoryEnabled(category)) {
                        DebugLog.log(category, "ServiceJobCalendarRefresh", "BirthdayDupManager foundDup source=" + sourceType + " title=" + title + " retainedTitle=" + evt.title + " retainedSource=" + evt.sourceType);
                    }
                }

                return true;
            }

            return false;
        }

        /**
         * Moves the first record with this event id to the new UTC date and title; its source and
         * deleted state stay unchanged. Nothing happens if no record has that id.
         */
        public void updateEntry(long eventId, long startTime, String title) {
            if (entries.isEmpty())
                return;

            calendar.setTimeZone(CalendarUtil.UTC_ZONE);

            calendar.setTimeInMillis(startTime);
            int month = calendar.get(Calendar.MONTH);
            int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

            for (EventRecord evt : entries) {
                if (evt.eventId == eventId) {
                    evt.startTime = startTime;
                    evt.month = month;
                    evt.dayOfMonth = dayOfMonth;
                    evt.title = title;

                    break;
                }
            }
        }

        /**
         * Building the manager queries the provider at once, so it is created only when a sync
         * that uses it will run.
         */
        private DuplicateManager(Context context, long userId) {
            super();

            entries = new ArrayList<>();
            calendar = Calendar.getInstance();

            loadEvents(context, userId);
        }
    }

}
