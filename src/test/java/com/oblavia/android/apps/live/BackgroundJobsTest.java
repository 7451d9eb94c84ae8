/*
 * Tests the app's background work under Robolectric, with the job scheduler shadow from AppJobs
 * installed. Each test signs in through AppTest and creates items or widgets. It then drives the
 * app through AppJobs helpers such as runJobs, fire (an alarm by name) and push (a push message
 * given as key/value pairs). It checks the alarms, posted notifications, stored profile values and
 * rows, and server records that result. Expected trigger times come from the current clock,
 * checked within windows a few seconds wide. Helper methods compute reminder start times, read the
 * stored refresh mask, and locate an attachment's WorkManager work and the JobScheduler job behind
 * it.
 */
package com.oblavia.android.apps.live;

import static com.oblavia.android.apps.live.AppJobs.action;
import static com.oblavia.android.apps.live.AppJobs.alarm;
import static com.oblavia.android.apps.live.AppJobs.alarms;
import static com.oblavia.android.apps.live.AppJobs.fire;
import static com.oblavia.android.apps.live.AppJobs.posted;
import static com.oblavia.android.apps.live.AppJobs.postedOn;
import static com.oblavia.android.apps.live.AppJobs.postedText;
import static com.oblavia.android.apps.live.AppJobs.push;
import static com.oblavia.android.apps.live.AppJobs.queued;
import static com.oblavia.android.apps.live.AppJobs.runJobs;
import static com.oblavia.android.apps.live.AppJobs.runScheduledJob;
import static com.oblavia.android.apps.live.AppJobs.startUpProviders;
import static com.oblavia.android.apps.live.AppTest.ctx;
import static com.oblavia.android.apps.live.AppTest.defaultCalendar;
import static com.oblavia.android.apps.live.AppTest.eventTitled;
import static com.oblavia.android.apps.live.AppTest.minutesAhead;
import static com.oblavia.android.apps.live.AppTest.recordsOf;
import static com.oblavia.android.apps.live.AppTest.saveItem;
import static com.oblavia.android.apps.live.AppTest.text;
import static com.oblavia.android.apps.live.AppTest.token;
import static com.oblavia.android.apps.live.AppTest.userId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.CalendarContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.oblavia.android.apps.live.calupd_service.CalUpdateService;
import com.oblavia.android.apps.live.calupd_service.CalendarRefreshJob;
import com.oblavia.android.apps.live.calutil.EvUtilAttachment;
import com.oblavia.android.apps.live.calutil.MissedCallUtil;
import com.oblavia.android.apps.live.framework.AttachmentStorage;
import com.oblavia.android.apps.live.framework.FileDownloadWorker;
import com.oblavia.android.apps.live.framework.FileUploadWorker;
import com.oblavia.android.apps.live.framework.FileWorkScheduler;
import com.oblavia.android.apps.live.integration.CalendarSharing;
import com.oblavia.android.apps.live.integration.GCMRegistrationIntentService;
import com.oblavia.android.apps.live.model.Tech149Attendee;
import com.oblavia.android.apps.live.model.Tech149CalAudience;
import com.oblavia.android.apps.live.model.Tech149Calendar;
import com.oblavia.android.apps.live.model.Tech149DailyQuote;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.model.Tech149EventXProp;
import com.oblavia.android.apps.live.model.Tech149Notification;
import com.oblavia.android.apps.live.model.Tech149Profile;
import com.oblavia.android.apps.live.provider.NotificationsContract;
import com.oblavia.android.apps.live.screen_widgets.DateWidgetProvider;
import com.oblavia.android.apps.live.screen_widgets.EventListRemoteService;
import com.oblavia.android.apps.live.screen_widgets.EventWidgetProvider;
import com.oblavia.android.apps.live.screen_widgets.MonthViewWidgetProvider;
import com.oblavia.android.apps.live.screen_widgets.WeekViewWidgetProvider;
import com.oblavia.android.apps.live.widget.ScreenFragment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;

/** Background jobs: alarms, reminders and their notification actions, receivers, push messages, widgets. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppJobs.QueueingJobScheduler.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // widget bitmaps are drawn again after RemoteViews shared them, as on a device
public class BackgroundJobsTest {

    /** A start time whose reminder, reminderMin minutes before, is due at the next whole minute at least 10 s away. */
    static long startWithReminderDueSoon(int reminderMin) {
        // Adding 10 s and flooring to whole minutes, then adding 1, gives the due minute; the
        // start lies reminderMin minutes later. For example, at 10:00:55 with reminderMin 10:
        // 10:01:05 floors to 10:01, plus 1 gives 10:02, so the start is 10:12:00 and the reminder
        // is 65 s away. At 10:00:49.999 it is 10.001 s away, the least possible.
        return ((System.currentTimeMillis() + 10000) / 60000 + 1 + reminderMin) * 60000;
    }

    @Test
    public void eventReminderAlarmPostsNotificationAndSnoozeSetsItAgain() throws Exception {
        AppTest.signIn();
        // With a 10-minute reminder, the reminder is due 600000 ms before start; the assertion
        // below subtracts that amount.
        long start = startWithReminderDueSoon(10);
        Tech149Event ev = saveItem(Tech149Event.TYPE_EVENT, "Dentist", start, 10);
        runJobs();
        ShadowAlarmManager.ScheduledAlarm a = alarm("Events");
        assertNotNull("events alarm set", a);
        // alarms are set 15 s before their time, and reach the device while idle
        assertEquals(start - 600000 - 15000, a.getTriggerAtMs());
        assertTrue(a.isAllowWhileIdle());

        fire("Events");
        Notification n = posted("Dentist");
        assertNotNull("reminder posted", n);
        assertEquals("channelEvent", n.getChannelId());
        assertNotNull("dismissing is reported", n.deleteIntent);
        action(n, "View");

        // before is taken just ahead of the snooze, so the snooze alarm can be bounded between it
        // and the time after runJobs.
        long before = System.currentTimeMillis();
        action(n, "Snooze").actionIntent.send();
        runJobs();
        assertNull("reminder removed", posted("Dentist"));
        // The app's notification rows kept for this event are read back; a snooze keeps exactly
        // one row, and that row's status becomes the snooze status.
        List<Tech149Notification> rows = Tech149Notification.getNotificationsByTypeAndItem(ctx(), userId(), 4, ev.getCacheId());
        assertEquals(1, rows.size());
        assertEquals(Tech149Notification.STATUS_SNOOZE, rows.get(0).getStatus());
        // Adding back the 15 s early offset gives the moment the snoozed reminder is due. That
        // moment must lie 900000 ms (15 minutes) after some instant between before and now.
        long snoozed = alarm("Events").getTriggerAtMs() + 15000;
        assertTrue("snoozed 15 minutes: " + (snoozed - before), snoozed >= before + 900000 && snoozed <= System.currentTimeMillis() + 900000);
    }

    @Test
    public void todoReminderDoneAndEventReminderDismissed() throws Exception {
        AppTest.signIn();
        long start = startWithReminderDueSoon(1);
        Tech149Event todo = saveItem(Tech149Event.TYPE_TODO, "Buy milk", start, 1);
        Tech149Event ev = saveItem(Tech149Event.TYPE_EVENT, "Call Bob", start, 1);
        runJobs();
        fire("Events");
        Notification todoNote = posted("Buy milk");
        Notification evNote = posted("Call Bob");
        assertNotNull(todoNote);
        assertNotNull(evNote);

        action(todoNote, "Done").actionIntent.send();
        // Sending deleteIntent acts like swiping the event notification away; the assertions after
        // runJobs expect that event's notification rows to be gone.
        evNote.deleteIntent.send();
        runJobs();
        // The Done action on the to-do reminder completes the stored item and removes its
        // notification.
        assertEquals(Tech149Event.STATUS_COMPLETED, Tech149Event.getByCacheId(ctx(), userId(), todo.getCacheId()).getStatus());
        assertTrue(Tech149Notification.getNotificationsByTypeAndItem(ctx(), userId(), 4, ev.getCacheId()).isEmpty());
        assertNull(posted("Buy milk"));
    }

    @Test
    public void dailyQuoteAlarmNotifiesAndIsSetForTheNextMorning() throws Exception {
        AppTest.signIn();
        Tech149DailyQuote.toggleNotifyFlag(ctx()); // the settings switch "notify me"
        fire("DailyQuote");
        Notification n = postedOn("channelDailyQuote");
        assertNotNull("daily quote posted", n);
        // A text longer than 10 characters shows that an actual quote was filled in, not an empty
        // notification.
        assertTrue(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).length() > 10);

        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(alarm("DailyQuote").getTriggerAtMs());
        // about 08:08, with up to a minute of spread, less the 15 s all alarms are set early
        int second = next.get(Calendar.HOUR_OF_DAY) * 3600 + next.get(Calendar.MINUTE) * 60 + next.get(Calendar.SECOND);
        // The window in seconds of the day runs from 08:07:45 (29265) up to, but not including,
        // 08:08:45 (29325).
        assertTrue("at " + next.getTime(), second >= 8 * 3600 + 7 * 60 + 45 && second < 8 * 3600 + 8 * 60 + 45);
        assertTrue(next.getTimeInMillis() > System.currentTimeMillis());

        n.deleteIntent.send();
        runJobs();
        // Dismissing the quote notification increments a stored counter, which starts from 0.
        assertEquals(1, Tech149Profile.getInt(ctx(), "dailyQuoteNotificationDismiss", 0));
    }

    @Test
    public void analyticsAlarmUploadsTheLogDailyAndFiveMinutePingRunsOnce() throws Exception {
        // signUp is read before sign-in, so it is a lower bound for when the 5-minute alarm was
        // computed.
        long signUp = System.currentTimeMillis();
        AppTest.signIn();
        // The test waits up to 5000 ms for the alarm instead of expecting it to be set at once
        // after sign-in.
        assertTrue(AppTest.waitFor(() -> alarm("5Min") != null, 5000));
        long five = alarm("5Min").getTriggerAtMs();
        // The trigger must be 300000 ms after a moment between signUp and now.
        assertTrue(five >= signUp + 300000 && five <= System.currentTimeMillis() + 300000);
        fire("5Min");
        // After firing, no alarm under that name is left, so the ping does not repeat.
        assertNull("one-shot", alarm("5Min"));

        fire("Analytics");
        // One log record reaches the server's "logs" records and carries the app's package name.
        assertEquals(1, recordsOf("logs").size());
        assertEquals(ctx().getPackageName(), recordsOf("logs").get(0).getString("package"));
        // The next upload must be due between 23:59:00 and 24:00:00 from now, which leaves room
        // for the 15 s early offset and the time the test takes.
        long next = alarm("Analytics").getTriggerAtMs() - System.currentTimeMillis();
        assertTrue("again in a day: " + next, next > 86400000L - 60000 && next <= 86400000L);
    }

    @Test
    public void weatherAlarmPostsTheForecastForTheWeatherPlace() throws Exception {
        MainActivity activity = AppTest.signIn();
        AppTest.addWeatherPlace();

        // the morning notification time, picked on the weather settings screen
        PersonalizeWeatherFragment settings = AppTest.open(activity, 59, PersonalizeWeatherFragment.class);
        // The picked time is the start of the next minute: at 14:23:40 it is 14:24:00.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, 1);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        settings.onTimeSelected(9, at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        long when = alarm("Weather").getTriggerAtMs();
        // The alarm only has to fall within the picked minute, not on its first second.
        assertTrue("within the minute picked", when >= at.getTimeInMillis() && when < at.getTimeInMillis() + 60000);

        fire("Weather");
        // The forecast notification's title has to carry the weather place's name.
        assertTrue(postedText("channelWeather", Notification.EXTRA_TITLE).contains("Berlin"));
    }

    @Test
    public void bootRearmsAlarmsAndRepostsDueReminders() throws Exception {
        AppTest.signIn();
        saveItem(Tech149Event.TYPE_EVENT, "Standup", startWithReminderDueSoon(1), 1);
        runJobs();
        fire("Events");
        assertNotNull(posted("Standup"));

        // a restart loses the alarms and the status bar
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
            ((AlarmManager) ctx().getSystemService(Context.ALARM_SERVICE)).cancel(a.operation);
        }
        ((NotificationManager) ctx().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // The boot broadcast is sent only after all alarms and notifications are cleared, so
        // whatever exists afterwards was set by the app's boot handling.
        ctx().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        runJobs();
        assertNotNull(alarm("DailyQuote"));
        assertNotNull(alarm("Analytics"));
        long boot = alarm("OnBoot").getTriggerAtMs() - System.currentTimeMillis();
        // The OnBoot alarm has to be 10 to 15 s ahead; the reminders due at boot are posted again
        // when it fires.
        assertTrue("reminders again 15 s after boot: " + boot, boot > 10000 && boot <= 15000);

        fire("OnBoot");
        assertNotNull("reminder shown again", posted("Standup"));

        // after an app update the notification channels are made again
        NotificationManager manager = (NotificationManager) ctx().getSystemService(Context.NOTIFICATION_SERVICE);
        // Deleting the channel first means only the package-replaced handling can bring it back.
        manager.deleteNotificationChannel("channelEvent");
        ctx().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        runJobs();
        assertNotNull(manager.getNotificationChannel("channelEvent"));
    }

    @Test
    public void monthAndWeekWidgetsNavigateAndTheMidnightAlarmTakesThemBackToToday() throws Exception {
        AppTest.signIn();
        // Robolectric's widget manager shadow binds each provider to a new widget id and keeps the
        // view it last received for that id.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(ctx()));
        int month = widgets.createWidget(MonthViewWidgetProvider.class, R.layout.widget_eventmonthview);
        int week = widgets.createWidget(WeekViewWidgetProvider.class, R.layout.widget_eventweekview);
        runJobs();
        Calendar now = Calendar.getInstance();
        // The expected month header is the month's full name in the default locale, then the year.
        String thisMonth = now.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " " + now.get(Calendar.YEAR);
        View monthView = widgets.getViewFor(month);
        View weekView = widgets.getViewFor(week);
        assertEquals(thisMonth, text(monthView, R.id.widgetMonthView_monthName));
        String thisWeek = text(weekView, R.id.widgetWeekView_weekName);
        assertTrue(thisWeek, thisWeek.contains(" - "));
        assertNotNull("midnight alarm set by the widgets", alarm("Widget"));

        // Clicking the navigation views of the inflated widget views fires their pending intents,
        // just as a launcher would.
        monthView.findViewById(R.id.widgetMonthView_navigateNext).performClick();
        weekView.findViewById(R.id.widgetWeekView_navigatePrev).performClick();
        runJobs();
        // The expected header after Next is the following month, taken from the first of the
        // current month.
        Calendar next = (Calendar) now.clone();
        next.set(Calendar.DAY_OF_MONTH, 1);
        next.add(Calendar.MONTH, 1);
        assertEquals(next.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " " + next.get(Calendar.YEAR),
                text(widgets.getViewFor(month), R.id.widgetMonthView_monthName));
        // For the week widget, the check is only that its header changed after Prev.
        assertTrue(!thisWeek.equals(text(widgets.getViewFor(week), R.id.widgetWeekView_weekName)));

        // Firing the midnight alarm must reset both widgets to the current month and week and set
        // the alarm again.
        fire("Widget");
        assertEquals(thisMonth, text(widgets.getViewFor(month), R.id.widgetMonthView_monthName));
        assertEquals(thisWeek, text(widgets.getViewFor(week), R.id.widgetWeekView_weekName));
        Calendar midnight = Calendar.getInstance();
        midnight.setTimeInMillis(alarm("Widget").getTriggerAtMs());
        // The renewed alarm is set for hour 0 of a later day.
        assertEquals(0, midnight.get(Calendar.HOUR_OF_DAY));
        assertTrue(midnight.getTimeInMillis() > System.currentTimeMillis());
    }

    @Test
    public void dateAndEventListWidgetsShowTodayAndTheComingEvents() throws Exception {
        AppTest.signIn();
        // The event starts 90 minutes from now with a 10-minute reminder, so the list widget has
        // an upcoming item.
        saveItem(Tech149Event.TYPE_EVENT, "Piano lesson", minutesAhead(90), 10);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(ctx()));
        int date = widgets.createWidget(DateWidgetProvider.class, R.layout.widget_dateview);
        int list = widgets.createWidget(EventWidgetProvider.class, R.layout.widget_eventlist);
        runJobs();

        View icon = widgets.getViewFor(date).findViewById(R.id.dateWidget_icon);
        assertNotNull(((ImageView) icon).getDrawable());
        icon.performClick();
        // Tapping the date icon starts an activity with this action string.
        assertEquals("com.oblavia.android.apps.live.MainActivity_intentActionDateViewLaunch",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        // With a signed-in user the list is shown and the sign-in layout is hidden.
        assertEquals(View.VISIBLE, widgets.getViewFor(list).findViewById(R.id.widget_eventListView).getVisibility());
        assertEquals(View.GONE, widgets.getViewFor(list).findViewById(R.id.widget_loginLayout).getVisibility());

        // the launcher asks the list service for its rows
        Intent rows = new Intent(ctx(), EventListRemoteService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, list);
        // The service is built and its factory driven in the launcher's order: onCreate, then
        // onDataSetChanged, then the row views.
        EventListRemoteService service = Robolectric.buildService(EventListRemoteService.class, rows).create().get();
        RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(rows);
        factory.onCreate();
        factory.onDataSetChanged();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            // apply inflates each row's RemoteViews into real views; rows without a title view add
            // nothing to the list.
            View row = factory.getViewAt(i).apply(ctx(), null);
            TextView title = row.findViewById(R.id.eventListItem_title);
            if (title != null) {
                titles.add(String.valueOf(title.getText()));
            }
        }
        assertTrue(titles.toString(), titles.contains("Piano lesson"));
    }

    @Test
    public void calendarProviderChangeQueuesAnAndroidCalendarRefresh() throws Exception {
        // Both calendar permissions are granted before sign-in, which the test runs before it
        // expects the content trigger job.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_CALENDAR, android.Manifest.permission.WRITE_CALENDAR);
        AppTest.signIn();
        runJobs();
        // The job is looked up by its fixed id; its first trigger URI must be the calendar
        // provider's content URI.
        JobInfo trigger = ctx().getSystemService(JobScheduler.class).getPendingJob(1279);
        assertNotNull("content trigger on the calendar provider", trigger);
        assertEquals(CalendarContract.CONTENT_URI, trigger.getTriggerContentUris()[0].getUri());
        // A date widget is added before the trigger runs; the checks below expect the refresh to
        // run at once because a widget is shown.
        shadowOf(AppWidgetManager.getInstance(ctx())).createWidget(DateWidgetProvider.class, R.layout.widget_dateview);
        runJobs();
        // Clearing the stored mask means any bit seen next was set by the trigger.
        CalendarRefreshJob.setWhat(ctx(), 0);

        // Android N and later: the content trigger runs the job service
        runScheduledJob(1279);
        // Only bit 8 of the mask is checked; other bits may be set or clear.
        assertEquals("Android calendars queued", 8, pendingRefresh() & 8);
        assertTrue("and run at once, as a widget shows", queued(CalUpdateService.class));
        runJobs();
        // After the queued jobs run the whole mask is 0, and the content trigger job is pending
        // again.
        assertEquals(0, pendingRefresh());
        assertNotNull("trigger set again", ctx().getSystemService(JobScheduler.class).getPendingJob(1279));

        // before N: the provider-changed broadcast; with a widget shown the update runs by alarm in 2 minutes
        CalendarRefreshJob.setWhat(ctx(), 0);
        // The receiver is called directly with the provider-changed broadcast, without a real
        // broadcast.
        new CalendarChangedReceiver().onReceive(ctx(), new Intent(Intent.ACTION_PROVIDER_CHANGED, CalendarContract.CONTENT_URI));
        runJobs();
        assertEquals(8, pendingRefresh() & 8);
        long in = alarm("CalendarUpdate").getTriggerAtMs() - System.currentTimeMillis();
        // The update alarm has to be 110 to 120 s ahead, that is, due in at most 2 minutes.
        assertTrue("in 2 minutes: " + in, in > 110000 && in <= 120000);
        fire("CalendarUpdate");
        assertEquals("refresh ran", 0, pendingRefresh());
        // Running the refresh clears the mask, and firing leaves no update alarm behind.
        assertNull(alarm("CalendarUpdate"));
    }

    /** The calendar refresh parts still to run (CalendarRefreshJob's stored mask). */
    static int pendingRefresh() {
        // An unset value reads as 0, which means nothing is pending.
        return Tech149Profile.getInt(ctx(), "calRefreshNeedRun", 0);
    }

    @Test
    public void workWaitingForTheNetworkRunsWhenItIsBack() throws Exception {
        AppTest.signIn();
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) ctx().getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo online = ((ConnectivityManager) ctx().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // The active network is removed and the network list cleared, so the shadow reports no
        // connection when the Analytics alarm fires.
        connectivity.setActiveNetworkInfo(null);
        connectivity.clearAllNetworks();
        fire("Analytics");
        assertTrue(recordsOf("logs").isEmpty());
        // With no network the upload is not made; instead a job under this id waits for any
        // network.
        JobInfo job = ctx().getSystemService(JobScheduler.class).getPendingJob(1278);
        assertNotNull("the log upload waits for a network", job);
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
        // The stored run mask then holds exactly the log-upload flag.
        assertEquals(ConnChangedManager.RUN_LOGUPLOAD, Tech149Profile.getInt(ctx(), "notificationNeedRun", 0));

        connectivity.setActiveNetworkInfo(online);
        // The network is restored before the waiting job is run, so the upload can succeed.
        runScheduledJob(1278);
        runJobs();
        assertEquals("uploaded once online", 1, recordsOf("logs").size());
        // The default of -1 makes a missing value fail this check, so the mask must really be
        // stored as 0.
        assertEquals(0, Tech149Profile.getInt(ctx(), "notificationNeedRun", -1));

        // before Lollipop: the connectivity broadcast starts the handler, which sets the retry alarm 45 s ahead
        ConnChangedManager.scheduleConnChanged(ctx(), ConnChangedManager.RUN_LOGUPLOAD);
        new ConnChangedIntentReceiver().onReceive(ctx(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        runJobs();
        long in = alarm("ConnectionChange").getTriggerAtMs() - System.currentTimeMillis();
        // The retry alarm has to be 35 to 45 s ahead.
        assertTrue("in 45 s: " + in, in > 35000 && in <= 45000);
        fire("ConnectionChange");
        assertEquals(2, recordsOf("logs").size());
        assertEquals(0, Tech149Profile.getInt(ctx(), "notificationNeedRun", -1));
    }

    @Test
    public void pushMessagesFireRemindersSyncTheSessionAndKeepNotices() throws Exception {
        AppTest.signIn();
        saveItem(Tech149Event.TYPE_EVENT, "Yoga", startWithReminderDueSoon(1), 1);
        runJobs();
        // Push payloads are key/value pairs; this one asks the app to show reminders that are due.
        push("type", "gcmAlarm");
        assertNotNull("server-driven alarm shows the due reminder", posted("Yoga"));

        // The first name is changed on the server first, so only a session sync can bring it to
        // the device.
        AppTest.api("user_update.php", token(), new JSONObject().put("firstname", "Zoe"));
        push("type", "reload", "subtype", "13");
        // The sync runs in the background, so the test waits up to 5000 ms for the new name.
        assertTrue("session synced", AppTest.waitFor(() -> "Zoe".equals(Tech149Session.getActiveSession().getUserFirstName()), 5000));

        push("type", "message", "title", "Hello from us", "text1", "News");
        // Message pushes are stored in the notifications provider; the query matches on title and
        // current user so that one row is expected.
        try (Cursor c = ctx().getContentResolver().query(NotificationsContract.defaultUri, null,
                "type=9 AND title=? AND user_id=?", new String[] {"Hello from us", String.valueOf(userId())}, null)) {
            assertEquals("notice kept for the list", 1, c.getCount());
        }

        push("type", "alert", "subtype", "12", "text1", "ann@gmail.example");
        // The alert notification text has to name the account given in text1.
        assertTrue("Google account disconnected", postedText("channelAlert", Notification.EXTRA_TEXT).contains("ann@gmail.example"));
    }

    @Test
    public void pushMessagesRefreshSharedDataAndAskToConfirmAJoin() throws Exception {
        AppTest.signIn();
        Tech149Calendar cal = defaultCalendar(Tech149Calendar.CONTENT_EVENT);
        // The calendar's server id tells the server requests below which calendar they are for.
        String calServerId = cal.getExternalId();
        // another device adds an event with a guest; the server tells this one to refresh
        long start = minutesAhead(24 * 60);
        JSONObject guest = new JSONObject().put("email", "bob@mail.example").put("fullname", "Bob").put("status", 3);
        // The event is added straight through the server, as another device would, so the device
        // only learns of it from the sync push.
        AppTest.api("cal_manage.php", token(), new JSONObject().put("request", "eventAdd").put("cal_server_id", calServerId)
                .put("title", "Board meeting").put("dt_start", start).put("dt_end", start + 3600000L).put("type", 2)
                .put("has_attendee", 1).put("attendees", new JSONArray().put(guest)));
        push("type", "syncNotification", "text1", "149_calendar");
        assertTrue("event from the server", AppTest.waitFor(() -> eventTitled("Board meeting") != null, 5000));

        // the guest answers: the server pushes the new RSVP status
        JSONObject events = AppTest.api("cal_get.php", token(), new JSONObject().put("source", "149_calendar")).getJSONObject("data");
        // The guest's server id is taken from the first event's first attendee, the one added
        // above.
        String guestId = events.getJSONArray("events").getJSONObject(0).getJSONArray("attendees").getJSONObject(0).getString("id");
        // Both title and text2 carry guest id, RSVP status and event title, separated by colons.
        push("type", "shareRSVPNotification", "title", guestId + ":1:Board meeting", "text1", "Bob",
                "text2", guestId + ":1:Board meeting");
        // The attendee row stored on the device takes status 1, and the notification title reports
        // the acceptance.
        assertEquals(1, Tech149Attendee.loadByExternalId(ctx(), userId(), guestId).getStatus());
        assertEquals("Board meeting: invitation accepted",
                postedText("channelShare", Notification.EXTRA_TITLE));

        // an invitation to a shared calendar's event: shown, and the shared calendars refreshed
        push("type", "shareNotification", "title", "Garden party", "text1", "149_shared_calendar");
        assertEquals("Invitation: Garden party",
                postedText("channelShare", Notification.EXTRA_TITLE));
        // After the invitation push no calendar refresh is left pending.
        assertEquals(0, pendingRefresh());

        // two users ask to join the calendar, shared with confirmation; the owner confirms one and denies the other
        String key = "key" + System.nanoTime();
        assertTrue(CalendarSharing.sendShareKey(calServerId, 600, true, key, "test"));
        long[] joiners = new long[2];
        for (int i = 0; i < 2; i++) {
            JSONObject u = AppTest.newUser("Joiner" + i, null);
            joiners[i] = u.getLong("master_id");
            // Each joiner sends its own join request under the key; the push that follows tells
            // the owner's device.
            AppTest.api("cal_manage.php", u.getString("token"), new JSONObject().put("request", "calendarShareRSVP").put("share_key", key));
            push("type", "calShareNotification", "title", "Joiner" + i, "text1", String.valueOf(joiners[i]),
                    "text2", calServerId + ":600:" + key);
            Notification ask = postedOn("channelShare");
            assertEquals("Joiner" + i, String.valueOf(ask.extras.getCharSequence(Notification.EXTRA_TITLE)));
            // The first joiner is confirmed and the second denied; each answer has to clear the
            // request notification.
            action(ask, i == 0 ? "Confirm" : "Deny").actionIntent.send();
            runJobs();
            assertNull("request answered", postedOn("channelShare"));
        }
        String members = AppTest.api("cal_get.php", token(), new JSONObject().put("source", "149_calendar"))
                .getJSONObject("data").getJSONArray("calendars").toString().replace(" ", "");
        assertTrue(members, members.contains("\"user_id\":" + joiners[0]));
        assertTrue(members, !members.contains("\"user_id\":" + joiners[1]));
        // The audience count includes the owner, so one confirmed member gives 2.
        assertEquals("owner and the confirmed member", 2, Tech149CalAudience.getAudienceCount(ctx(), cal));

        // With this subtype, text2 ends in the member's id instead of the share key, and the
        // notification reports that the member joined.
        push("type", "calShareNotification", "subtype", "32", "title", "Joiner0", "text1", String.valueOf(joiners[0]),
                "text2", calServerId + ":600:" + joiners[0]);
        assertEquals(cal.getCalName(), postedText("channelShare", Notification.EXTRA_TITLE));
        assertEquals("Joiner0 joined your calendar.", postedText("channelShare", Notification.EXTRA_TEXT));

        // This variant names a person and a calendar name; the title shows the person and the text
        // the calendar name.
        push("type", "calShareNotification", "subtype", "31", "title", "Kim", "text1", "Team plans", "text2", "4711:600");
        assertEquals("Kim", postedText("channelShare", Notification.EXTRA_TITLE));
        assertTrue(postedText("channelShare", Notification.EXTRA_TEXT).contains("Team plans"));
    }

    @Test
    public void newPushTokenIsRegisteredWithTheServer() throws Exception {
        AppTest.signIn();
        // A unique token is passed so the register request sent to the server belongs to this run.
        Robolectric.buildService(GCMIntentService.class).create().get().onNewToken("token-" + System.nanoTime());
        runJobs();
        List<JSONObject> sent = recordsOf("push_tokens");
        assertEquals(1, sent.size());
        assertEquals("register", sent.get(0).getString("task"));
        // The token counts as registered only after the register request has been sent.
        assertTrue(GCMRegistrationIntentService.hasRegisteredToken(ctx()));
    }

    @Test
    public void reminderPopUpMarksTheToDoDone() throws Exception {
        AppTest.signIn();
        Tech149Profile.setInt(ctx(), "notificationAlertType", 4); // alert with the pop-up window
        Tech149Event todo = saveItem(Tech149Event.TYPE_TODO, "Pay rent", startWithReminderDueSoon(1), 1);
        runJobs();
        fire("Events");
        assertNotNull(posted("Pay rent"));
        // Either no activity was started or it was not the pop-up; the reminder only shows as a
        // notification.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue("no pop-up from the background on Android 10 and later",
                started == null || !PopUpActivity.class.getName().equals(started.getComponent().getClassName()));

        // The pop-up is built directly, as if opened from the notification, and shows the due
        // to-do.
        PopUpActivity popUp = Robolectric.buildActivity(PopUpActivity.class, new Intent(ctx(), PopUpActivity.class)).setup().get();
        assertEquals("Pay rent", text(popUp.getWindow().getDecorView(), R.id.popupNotification_title));
        AppTest.click(popUp.getWindow().getDecorView(), R.id.popupNotification_done);
        runJobs();
        // Done finishes the pop-up, completes the to-do and removes its notification.
        assertTrue(popUp.isFinishing());
        assertEquals(Tech149Event.STATUS_COMPLETED, Tech149Event.getByCacheId(ctx(), userId(), todo.getCacheId()).getStatus());
        assertNull(posted("Pay rent"));
    }

    @Test
    public void missedCallsAreLeftAloneFromAndroidPButACallBackCanBeSaved() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        AppTest.signIn();
        // the missed-calls setting, as saved on the settings screen
        MissedCallUtil.saveMissedCallSetting(ctx(), 4);
        // Handling the saved setting stores 0 for missed-call handling and disables the
        // phone-state receiver.
        PhoneStateChangedHandler.manageReceiver(ctx());
        assertEquals("no call log access from Android P on", 0, Tech149Profile.getInt(ctx(), "handleMissedCalls", -1));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, ctx().getPackageManager().getComponentEnabledSetting(
                new ComponentName(ctx(), PhoneStateChangedReceiver.class)));
        // A ringing then idle state, with an incoming number, is the sequence of a missed call;
        // the receiver is called directly with each.
        for (String state : new String[] {TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_IDLE}) {
            new PhoneStateChangedReceiver().onReceive(ctx(), new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra("incoming_number", "+4930555123"));
        }
        // Neither state queues the handler while handling is off.
        assertTrue("not handled", !queued(PhoneStateChangedHandler.class));

        // before P the handler hands a missed call on as a notification; its tap opens the call-back pop-up
        MissedCallUtil.handleMissedCall(ctx(), "+4930555123", 4);
        Notification missed = postedOn("channelMissedCall");
        assertNotNull(missed);
        // The notification's tap intent is read out of its PendingIntent and used to start the
        // pop-up.
        Intent tap = shadowOf(missed.contentIntent).getSavedIntent();
        MissedCallPopUpActivity popUp = Robolectric.buildActivity(MissedCallPopUpActivity.class, tap).setup().get();
        AppTest.click(popUp.getWindow().getDecorView(), R.id.popupNotification_save);
        runJobs();
        Tech149Event callBack = eventTitled("+4930555123");
        assertNotNull("call-back reminder saved", callBack);
        assertEquals("+4930555123", callBack.getLocationText());
        // The saved call-back has the caller's number as title and location and a 15-minute
        // reminder.
        assertEquals(15, callBack.getReminderMin(ctx()));
        assertNotNull("its reminder is set", alarm("Events"));
    }

    /** WorkManager's record of the file work started for this attachment. */
    static WorkInfo fileWork(Tech149EventXProp prop) throws Exception {
        // The stored row is read again by server id, so the worker UUID comes from the database
        // rather than from the passed object.
        String uuid = Tech149EventXProp.findByServerId(ctx(), userId(), prop.getServerId()).getLocalWorkerUUID();
        assertNotNull("work enqueued", uuid);
        // get blocks until WorkManager returns the work's current record.
        return WorkManager.getInstance(ctx()).getWorkInfoById(UUID.fromString(uuid)).get();
    }

    /**
     * The JobScheduler job WorkManager set for this attachment's file work; running it is how the system
     * starts the work once the job's constraints hold.
     */
    static JobInfo fileJob(Tech149EventXProp prop) throws Exception {
        String id = fileWork(prop).getId().toString();
        for (JobInfo job : ctx().getSystemService(JobScheduler.class).getAllPendingJobs()) {
            // WorkManager's job carries the work's id in its extras under this key; a match links
            // job to work.
            if (id.equals(job.getExtras().getString("EXTRA_WORK_SPEC_ID"))) {
                return job;
            }
        }
        throw new AssertionError("no job for work " + id);
    }

    /**
     * Runs the attachment's job, then polls for up to 10000 ms until the work reaches a finished
     * state; a lookup that throws counts as not finished yet. The last record is returned even if
     * the wait ran out, so the caller's state check shows the outcome.
     */
    static WorkInfo runFileJob(Tech149EventXProp prop) throws Exception {
        runScheduledJob(fileJob(prop).getId());
        AppTest.waitFor(() -> {
            try {
                return fileWork(prop).getState().isFinished();
            } catch (Exception e) {
                return false;
            }
        }, 10000);
        return fileWork(prop);
    }

    @Test
    public void attachmentIsUploadedAndDownloadedByTheFileWorkers() throws Exception {
        startUpProviders();
        AppTest.signIn();
        Tech149Event ev = saveItem(Tech149Event.TYPE_EVENT, "Budget talk", minutesAhead(5 * 60), 10);
        runJobs();
        // the file picked on the event editor, then saved with the event
        File picked = new File(ctx().getCacheDir(), "agenda.txt");
        // The file content written here is compared with the downloaded copy at the end.
        Files.write(picked.toPath(), "1. Budget 2. Hiring".getBytes(StandardCharsets.UTF_8));
        Uri uri = Uri.fromFile(picked);
        Tech149Event edited = Tech149Event.getByCacheId(ctx(), userId(), ev.getCacheId());
        Tech149EventXProp attachment = EvUtilAttachment.createAttachmentProp(edited, new Intent().setData(uri));
        EvUtilAttachment.startUpload(ctx(), attachment);
        // The upload has first copied the file once the prop reaches state 2; the event is saved
        // only after that.
        assertTrue("copied into the app's storage", AppTest.waitFor(() -> attachment.getState() == 2, 5000));
        edited.markModified();
        // List.of gives an immutable list, so it is wrapped in an ArrayList for the commit.
        edited.commitWithXProps(ctx(), userId(), new ArrayList<>(List.of(attachment)));
        runJobs();
        // The event's only attachment is read back, now with the server id set after the save.
        Tech149EventXProp saved = Tech149EventXProp.queryListForEvent(ctx(), userId(), ev.getCacheId()).get(0);
        assertTrue("server id from the event push", saved.getServerId() > 0);
        JobInfo uploadJob = fileJob(saved);
        // The upload work waits for an unmetered network and a battery that is not low.
        assertEquals("only on Wi-Fi", JobInfo.NETWORK_TYPE_UNMETERED, uploadJob.getNetworkType());
        assertTrue(uploadJob.isRequireBatteryNotLow());
        WorkInfo upload = runFileJob(saved);
        assertTrue(upload.getTags().contains(FileUploadWorker.class.getName()));
        assertEquals(WorkInfo.State.SUCCEEDED, upload.getState());
        saved = Tech149EventXProp.findByServerId(ctx(), userId(), saved.getServerId());
        // After the upload the row reaches state 4 and its URL points at the download endpoint.
        assertEquals(4, saved.getState());
        assertTrue(saved.getUrl(), saved.getUrl().contains("file_download.php"));

        // the stored copy is lost: the attachment row downloads it again
        FileWorkScheduler.enqueueDownload(ctx(), saved.getServerId());
        // Downloads need any network, unlike the Wi-Fi-only upload.
        assertEquals(JobInfo.NETWORK_TYPE_ANY, fileJob(saved).getNetworkType());
        WorkInfo download = runFileJob(saved);
        assertTrue(download.getTags().contains(FileDownloadWorker.class.getName()));
        assertEquals(WorkInfo.State.SUCCEEDED, download.getState());
        Tech149EventXProp fetched = Tech149EventXProp.findByServerId(ctx(), userId(), saved.getServerId());
        // The downloaded copy's local URI names the download worker, and its bytes match the file
        // that was uploaded.
        assertTrue(fetched.getLocalUri(), fetched.getLocalUri().contains("FileDownloadWorker"));
        try (InputStream in = AttachmentStorage.openStream(fetched)) {
            assertEquals("1. Budget 2. Hiring", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void billingReachesNoStoreSoAttachmentsStayBehindTheProGate() throws Exception {
        MainActivity activity = AppTest.signIn();
        AppTest.settle();
        // No store is present in the test, so billing never becomes ready.
        assertFalse("no purchase without a store", activity.isBillingReady());
        EvUtilAttachment.startAttachmentPick(activity, (ScreenFragment) AppTest.shown(activity), new ArrayList<>());
        AppTest.settle();
        // With billing not ready, picking an attachment shows the Pro offer dialog instead.
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("Pro offer instead of the file picker", offer);
        assertTrue(offer.isShowing());
        assertEquals("Pro version", String.valueOf(((TextView) offer.findViewById(androidx.appcompat.R.id.alertTitle)).getText()));
        // No activity was started, so the file picker never opened.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
