/*
 * Works out, in the background, which days of a period have calendar items and caches that day
 * list for the UI. enqueueLoad builds a job for the active session, keyed by year and month, and
 * stores it in the pending map. It then starts the service, passing only the key in the intent.
 * The handler runs the job only while its originator is the current fragment. It gathers
 * instances, birthdays and to-dos, turns them into day-of-year numbers, and stores the list in
 * dayIndex under the same key. It publishes an action 4 bus event when an entry was replaced or
 * the new list is non-empty.
 */
package com.oblavia.android.apps.live.calutil;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.oblavia.android.apps.live.Tech149Session;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.PaddedInstance;
import com.oblavia.android.apps.live.model.Tech149Instance;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EvUtilLoadInstances extends IntentService {

    /**
     * Holds a job from enqueue until the handler finishes or skips it; a present key blocks
     * another enqueue whatever its originator.
     */
    private static final Map<String, LoadJob> pendingJobs = new HashMap<>();
    private static int currentFragment = -1;

    private static class LoadJob {

        /**
         * Filled from the session's user id by enqueueLoad and passed as the calendar id to every
         * range query.
         */
        private long calendarId;
        private int year;
        private int month;
        private int originator;
        private int listPos;
        /**
         * Only the constructor writes flags, so the load step in onHandleIntent runs for every job
         * that is not skipped.
         */
        private int flags;

        private LoadJob(long calendarId, int year, int month, int originator, int listPos) {
            this.calendarId = calendarId;
            this.year = year;
            this.month = month;
            this.originator = originator;
            this.listPos = listPos;

            // bit 1: load the month's instances
            this.flags = 1;
        }
    }

    /**
     * Day-of-year numbers keyed by dayKey, in the order first met and without duplicates; a key
     * with an empty list means the load ran and found nothing.
     */
    private static final Map<String, List<Integer>> dayIndex = new HashMap<>();

    public EvUtilLoadInstances() {
        super("149 Live Calendar LoadInstances");
        setIntentRedelivery(true);
    }

    /**
     * Year and month joined by a hyphen without padding; the separator keeps pairs such as 1 and
     * 11 apart from 11 and 1.
     */
    private static String dayKey(int year, int month) {
        return String.valueOf(year) + "-" + String.valueOf(month);
    }

    /**
     * Unlike the enrich service, this event carries no event id; listeners are told only that day
     * data changed, plus the list position when it is not -1.
     */
    private void emitEvent(String jobKey, int listPos) {

        DebugLog.log(DebugLog.LogCategory.LIFECYCLE,
                "EvUtilLoadInstances",
                "emitEvent key=" + jobKey + " listPos=" + listPos);

        Bundle eventBundle = new Bundle();
        eventBundle.putInt("Tech149Event_type", 2);
        eventBundle.putInt("Tech149Event_action", 4);
        if (listPos != -1) {
            eventBundle.putInt("Tech149Event_listPos", listPos);
        }

        EventBus.publish("event_calendar", eventBundle);
    }

    /**
     * Returns a copy so callers cannot change the index; null means not loaded yet.
     */
    public static List<Integer> getDays(int year, int month) {
        String key = dayKey(year, month);

        synchronized (dayIndex) {
            List<Integer> days = dayIndex.get(key);
            if (days != null) {
                return new ArrayList<>(days);
            }
            return null;
        }
    }

    public static boolean hasDays(int year, int month) {
        String key = dayKey(year, month);

        synchronized (dayIndex) {
            return dayIndex.containsKey(key);
        }
    }

    public static void clearDays() {

        synchronized (dayIndex) {
            dayIndex.clear();
        }
    }
    /**
     * Without an active session nothing is queued; the check and insert below happen under one
     * lock, so a duplicate key returns at once.
     */
    public static void enqueueLoad(Context context, int year, int month, int originator, int listPos) {

        Tech149Session session = Tech149Session.getActiveSession();
        if (session == null) { return; }

        String jobKey = dayKey(year, month);

        LoadJob job = new LoadJob( session.getUserId(), year, month, originator, listPos );

        synchronized (pendingJobs) {
            if (pendingJobs.containsKey(jobKey)) {
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE,
                        "EvUtilLoadInstances",
                        "runIntentInService exists=true jobKey=" + jobKey);
                return;
            }
            pendingJobs.put(jobKey, job);
        }

        DebugLog.log(DebugLog.LogCategory.LIFECYCLE,
                "EvUtilLoadInstances",
                "runIntentInService originator=" + originator + " jobKey=" + jobKey +
                        " adapterPos=" + listPos);


        try {

            Intent intent = new Intent(context, EvUtilLoadInstances.class);
            intent.putExtra("com.oblavia.android.apps.live.MainActivity_intentExtraItemId", jobKey);
            context.startService(intent);

        } catch (Exception e) {

            DebugLog.log(DebugLog.LogCategory.LIFECYCLE,
                    "EvUtilLoadInstances",
                    "runIntentInService EXCEPTION e=" + e);

            // Freeing the key after a failed start lets a later enqueue retry.
            synchronized (pendingJobs) {
                pendingJobs.remove(jobKey);
            }
        }
    }

    public static void setCurrentFragment(int frag) {
        currentFragment = frag;
    }

    @Override
    protected final void onHandleIntent(Intent intent) {

        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }

        String jobKey = extras.getString("com.oblavia.android.apps.live.MainActivity_intentExtraItemId");
        if (jobKey == null) {
            return;
        }

        LoadJob job;
        synchronized (pendingJobs) {
            job = pendingJobs.get(jobKey);
            if (job == null) {
                return;
            }
        }

        // No originator is exempt here, so a load requested by a screen that is no longer current
        // is dropped.
        if (job.originator != currentFragment) {

            DebugLog.log(DebugLog.LogCategory.LIFECYCLE,
                            "EvUtilLoadInstances",
                            "onHandleIntent skipping jobKey=" + jobKey +
                                    " orig=" + job.originator +
                                    " currFrag=" + currentFragment);

            synchronized (pendingJobs) {
                pendingJobs.remove(jobKey);
            }
            return;
        }

        boolean isChange = false;

        if (Utility.hasFlag(job.flags, 1)) {

            List<PaddedInstance> instances = Tech149Instance.getInstancesInRange(this,
                    "yearView", job.calendarId, job.year, job.month, 0, 0);

            // A null result is treated as empty, so birthdays and to-dos are still added.
            if (instances == null) { instances = new ArrayList<>(); }

            Tech149Instance.addBirthdaysInRange(this,
                    job.calendarId, instances, job.year, job.month);

            Tech149Instance.addToDosInRange(this,
                    job.calendarId, instances, job.year, job.month);

            /** index the instances by day */

            List<Integer> days = new ArrayList<>();
            Calendar cal = Calendar.getInstance();
            // The job covers one calendar year from job.year; its days are that year's numbers.
            cal.setTimeInMillis(CalendarUtil.julianDayToMillis(job.year));
            int jobYear = cal.get(Calendar.YEAR);
            // Either 365 or 366, used as the end day for instances that run past the job's year.
            int jobYearLastDay = cal.getActualMaximum(Calendar.DAY_OF_YEAR);

            for (PaddedInstance piece : instances) {
                // Multiday continuation pieces and pieces without an event are skipped.
                if (piece.isNotMultidayPiece() && piece.getEvent() != null) {

                    cal.setTimeInMillis(piece.getAdjustedStart());
                    Integer dayStart = cal.get(Calendar.DAY_OF_YEAR);
                    int startYear = cal.get(Calendar.YEAR);

                    cal.setTimeInMillis(piece.getAdjustedEnd());

                    if (piece.getEvent().isAllDay()) {
                        // An all-day event ends at midnight of the next day; stepping back one
                        // minute keeps that next day out, so an event ending at 00:00 on day 11
                        // marks only up to day 10.
                        cal.add(Calendar.MINUTE, -1);
                    }

                    Integer dayEnd = cal.get(Calendar.DAY_OF_YEAR);

                    // An instance crossing a year boundary is cut to the job's year: it starts
                    // there on day 1 or ends there on its last day.
                    if (startYear < jobYear) {
                        dayStart = 1;
                    }
                    if (cal.get(Calendar.YEAR) > jobYear) {
                        dayEnd = jobYearLastDay;
                    }

                    // Every day from start to end is added once; when dayEnd is below dayStart,
                    // the loop adds nothing.
                    for (int day = dayStart; day <= dayEnd; day++) {
                        if (!days.contains(day)) {
                            days.add(day);
                        }
                    }
                }
            }

            /** post updates to the UI layer */

            synchronized (dayIndex) {
                // Replacing an existing entry always counts as a change, even with identical days;
                // a first load counts only when it found days.
                if (dayIndex.containsKey(jobKey)) {
                    dayIndex.remove(jobKey);
                    isChange = true;
                }
                dayIndex.put(jobKey, days);

                if (!isChange) {
                    isChange = !days.isEmpty();
                }
            }
        }

        // The key is freed before publishing, so a listener may request the same month again.
        synchronized (pendingJobs) {
            pendingJobs.remove(jobKey);
        }

        if (isChange) {
            emitEvent(jobKey, job.listPos);
        }
    }
}
