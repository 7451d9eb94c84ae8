/*
 * Background job run after a boot or an app upgrade that restores the app's scheduled state.
 * enqueue stores the triggering action in the intent. onHandleWork then initializes once,
 * refreshes network state, schedules the quote and analytics alarms and adjusts receivers. Next it
 * opens or reuses a Tech149Session. Only with a session does it migrate reminders and schedule the
 * weather, on-boot and next alarms for that user; an upgrade also recreates notification channels.
 */
package com.oblavia.android.apps.live;

import static com.oblavia.android.apps.live.framework.DebugLog.LogCategory.LIFECYCLE;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.JobIntentService;

import com.oblavia.android.apps.live.alarm_service.AlarmHandler;
import com.oblavia.android.apps.live.calutil.ReminderUtils;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.NetworkMonitor;
import com.oblavia.android.apps.live.framework.StatusBarNotification;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.Tech149Profile;

public class BootCompletedHandler extends JobIntentService {
    private static final String TAG = "BootCompletedHandler";
    private static final String INT_EXTRA_DATA = "com.oblavia.android.apps.live.BootCompletedHandler_orgAction";

    /**
     * Guards initialize, so AppConfig and EventBus are set up once per service instance, before
     * any later step uses them.
     */
    private boolean initialized = false;

    private void initialize() {
        if (!initialized) {
            AppConfig.init(this, false);
            EventBus.init();
            initialized = true;
        }
    }

    public static void enqueue(Context context, String orgAction) {
        Intent intent = new Intent(context, BootCompletedHandler.class);
        // A null action is stored as an empty string, so the extra is always present; 1001 is the
        // job id JobIntentService uses for this work.
        intent.putExtra(INT_EXTRA_DATA, orgAction != null ? orgAction : "");
        JobIntentService.enqueueWork(context, BootCompletedHandler.class, 1001, intent);
    }

    @Override
    protected final void onHandleWork(Intent intent) {
        initialize();

        NetworkMonitor.updateConnected(this);

        // Stays "unkn" only when the intent has no extras at all; a bundle without the key gives
        // getString's null instead.
        String orgName = "unkn";
        Bundle extras = intent.getExtras();
        if (extras != null) {
            orgName = extras.getString(INT_EXTRA_DATA);
        }
        DebugLog.log(LIFECYCLE, TAG, "onHandleIntent orgName=" + orgName);

        AlarmHandler.scheduleDailyQuoteAlarm(this);
        AlarmHandler.rescheduleAnalyticsAlarm(this);

        PhoneStateChangedHandler.manageReceiver(this);
        CalendarChangedHandler.disableReceiver(this);

        Tech149Session session;
        // After a package replace, an already open session is kept and asked to sync, tagged
        // "upgr", and a new one is obtained only when none is open. Any other action opens one
        // tagged "boot".
        if (Utility.stringEquals(orgName, Intent.ACTION_MY_PACKAGE_REPLACED)) {
            session = Tech149Session.getActiveSession();
            if (session != null) {
                DebugLog.log(LIFECYCLE, TAG, "onHandleIntent sessionWasOpen=true");
                session.requestServerSync(this, false, "upgr");
            } else {
                session = Tech149Session.getSession(this, "upgr");
            }
        } else {
            session = Tech149Session.getSession(this, "boot");
        }

        // Every step below needs the session's user id, so without a session the migration,
        // channels and user alarms are skipped.
        if (session == null) {
            DebugLog.log(LIFECYCLE, TAG, "onHandleIntent session=null");
            return;
        }

        ReminderUtils.migrateV80(this, session.getUserId());

        if (Utility.stringEquals(orgName, Intent.ACTION_MY_PACKAGE_REPLACED)) {
            StatusBarNotification.createNotificationChannels(this);
        }

        AlarmHandler.scheduleWeatherAlarm(this);
        AlarmHandler.scheduleOnBootAlarm(this, session.getUserId());
        AlarmHandler.scheduleNextAlarm(this, session.getUserId());

        // Only on pre-Lollipop devices that are connected does a nonzero "notificationNeedRun"
        // profile value start ConnChangedHandler's service.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && NetworkMonitor.isConnected2()) {
            int what = Tech149Profile.getInt(this, "notificationNeedRun", 0);
            if (what != 0) {
                DebugLog.log(LIFECYCLE, TAG, "Invoking ConnChangedHandler what=" + what);
                ConnChangedHandler.startConnChangedService(this);
            }
        }
    }
}
