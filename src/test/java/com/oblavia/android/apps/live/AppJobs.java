package com.oblavia.android.apps.live;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;

import androidx.core.app.JobIntentService;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Runs the app's background work for the tests as the system would: the work queued for its
 * JobIntentServices (kept by {@link QueueingJobScheduler}, which a test class names in its @Config), the
 * IntentServices it starts, scheduled jobs, alarms and push messages; and finds the notifications posted.
 */
public final class AppJobs {
    private static final String ALARM = "com.oblavia.android.apps.live.alarm_service.AlarmHandler.IntentAction";

    /** Services the app started that no run has taken yet. */
    private static final List<Intent> started = new ArrayList<>();

    private AppJobs() {
    }

    /** JobScheduler that keeps the work enqueued for a JobIntentService, so the test runs it as the system would. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class QueueingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        static final List<Object[]> work = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            synchronized (work) {
                work.add(new Object[] {job, item});
            }
            return super.enqueue(job, item);
        }
    }

    /** Forgets the work of an earlier test's app (AppTest.start, as a new process starts without it). */
    static void clear() {
        synchronized (QueueingJobScheduler.work) {
            QueueingJobScheduler.work.clear();
        }
        started.clear();
    }

    /**
     * Runs, as the system would, the work queued for JobIntentServices and the IntentServices started, until
     * none is left; with services named, only theirs (the others wait for a later run).
     */
    static void runJobs(Class<?>... only) throws Exception {
        List<String> names = new ArrayList<>();
        for (Class<?> c : only) {
            names.add(c.getName());
        }
        for (int round = 0; round < 50; round++) {
            AppTest.settle();
            Object[] next = take(names);
            if (next == null) {
                return;
            }
            Class<?> cls = Class.forName((String) next[0]);
            Intent intent = (Intent) next[1];
            Method handle = JobIntentService.class.isAssignableFrom(cls)
                    ? JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class)
                    : IntentService.class.isAssignableFrom(cls) ? IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class) : null;
            if (handle != null) {
                handle.setAccessible(true);
                handle.invoke(Robolectric.buildService(cls.asSubclass(Service.class), intent).create().get(), intent);
            }
        }
        System.out.println("AppJobs.runJobs: work left after 50 rounds");
    }

    /** The next queued work or started service of the named services (any when none is named): its class and intent. */
    private static Object[] take(List<String> names) {
        synchronized (QueueingJobScheduler.work) {
            for (Iterator<Object[]> it = QueueingJobScheduler.work.iterator(); it.hasNext(); ) {
                Object[] w = it.next();
                String cls = ((JobInfo) w[0]).getService().getClassName();
                if (names.isEmpty() || names.contains(cls)) {
                    it.remove();
                    return new Object[] {cls, ((JobWorkItem) w[1]).getIntent()};
                }
            }
        }
        Intent intent;
        while ((intent = shadowOf(AppTest.ctx()).getNextStartedService()) != null) {
            started.add(intent);
        }
        for (Iterator<Intent> it = started.iterator(); it.hasNext(); ) {
            Intent i = it.next();
            if (i.getComponent() != null && (names.isEmpty() || names.contains(i.getComponent().getClassName()))) {
                it.remove();
                return new Object[] {i.getComponent().getClassName(), i};
            }
        }
        return null;
    }

    /** Whether work for this JobIntentService is queued. */
    static boolean queued(Class<?> service) {
        synchronized (QueueingJobScheduler.work) {
            for (Object[] w : QueueingJobScheduler.work) {
                if (((JobInfo) w[0]).getService().getClassName().equals(service.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Runs the JobScheduler job with this id as the system does once its constraints hold, and waits for it to finish. */
    static void runScheduledJob(int jobId) throws Exception {
        JobScheduler scheduler = AppTest.ctx().getSystemService(JobScheduler.class);
        JobInfo info = scheduler.getPendingJob(jobId);
        assertNotNull("job " + jobId + " scheduled", info);
        scheduler.cancel(jobId);
        JobService service = Robolectric.buildService(
                Class.forName(info.getService().getClassName()).asSubclass(JobService.class)).create().bind().get();
        Constructor<?> make = null;
        for (Constructor<?> c : JobParameters.class.getDeclaredConstructors()) {
            if (make == null || c.getParameterCount() > make.getParameterCount()) {
                make = c; // the full one the system uses, not the Parcel one
            }
        }
        Object[] args = new Object[make.getParameterCount()];
        Class<?>[] types = make.getParameterTypes();
        boolean idSet = false;
        for (int i = 0; i < args.length; i++) {
            if (types[i] == int.class) {
                args[i] = idSet ? 0 : jobId;
                idSet = true;
            } else if (types[i] == boolean.class) {
                args[i] = false;
            } else if (types[i] == long.class) {
                args[i] = 0L;
            } else if (types[i] == PersistableBundle.class) {
                args[i] = info.getExtras();
            }
        }
        make.setAccessible(true);
        JobParameters params = (JobParameters) make.newInstance(args);
        if (service.onStartJob(params)) {
            // the job goes on in the background and ends with jobFinished
            AppTest.waitFor(() -> false, 1500);
        }
    }

    /**
     * Creates the start-up provider of the manifest, which the system creates when the app's process starts
     * and Robolectric only on first use: it initializes WorkManager (once a test run).
     */
    static void startUpProviders() {
        if (WorkManagerImpl.getInstance() == null) {
            Robolectric.setupContentProvider(InitializationProvider.class, "com.oblavia.android.apps.live.androidx-startup");
        }
    }

    /** Delivers a push message from the app's server to the app's messaging service, and runs the work it queues. */
    static void push(String... keyValues) throws Exception {
        RemoteMessage.Builder message = new RemoteMessage.Builder("app@fcm.example");
        message.addData("user_id", String.valueOf(AppTest.userId()));
        for (int i = 0; i < keyValues.length; i += 2) {
            message.addData(keyValues[i], keyValues[i + 1]);
        }
        Robolectric.buildService(GCMIntentService.class).create().get().onMessageReceived(message.build());
        runJobs();
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) AppTest.ctx().getSystemService(Context.ALARM_SERVICE));
    }

    /** The alarm set for AlarmHandler's action IntentAction<name>, or null. */
    static ShadowAlarmManager.ScheduledAlarm alarm(String name) {
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
            if ((ALARM + name).equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                return a;
            }
        }
        return null;
    }

    /** Lets AlarmManager deliver the alarm and runs the work it queues. */
    static void fire(String name) throws Exception {
        ShadowAlarmManager.ScheduledAlarm a = alarm(name);
        assertNotNull("alarm " + name + " set", a);
        alarms().fireAlarm(a);
        runJobs();
    }

    static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) AppTest.ctx().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The notification posted with this title, or null. */
    static Notification posted(String title) {
        for (Notification n : notifications().getAllNotifications()) {
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                return n;
            }
        }
        return null;
    }

    /** A notification posted on this channel, or null. */
    static Notification postedOn(String channel) {
        for (Notification n : notifications().getAllNotifications()) {
            if (channel.equals(n.getChannelId())) {
                return n;
            }
        }
        return null;
    }

    /** The title or text (Notification.EXTRA_*) of the notification posted on the channel, which must be there. */
    static String postedText(String channel, String extra) {
        Notification n = postedOn(channel);
        assertNotNull("posted on " + channel, n);
        return String.valueOf(n.extras.getCharSequence(extra));
    }

    static Notification.Action action(Notification n, String title) {
        return Arrays.stream(n.actions).filter(a -> title.equals(String.valueOf(a.title))).findFirst()
                .orElseThrow(() -> new AssertionError("no action " + title));
    }
}
