/*
 * Runs background enrichment for calendar event instances and stores the results in static caches
 * that the UI reads through static getters. A caller enqueues an instance with an originator code,
 * and the code computes a bit mask of missing data. Only when that mask is non-zero does it store
 * a job in the pending map, keyed by event id and instance start, and start the service with just
 * that key. The handler looks up the job and skips it unless its originator is allowed. It then
 * recomputes the mask and runs each step: attendees, attendee picture, icon, geocode, weather and
 * venue. When a step reports a change, it publishes an "event_calendar" bus event.
 */
package com.oblavia.android.apps.live.calutil;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;

import com.oblavia.android.apps.live.Tech149Session;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.integration.VenueApi;
import com.oblavia.android.apps.live.model.PaddedInstance;
import com.oblavia.android.apps.live.model.Tech149Attendee;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.model.Tech149Instance;
import com.oblavia.android.apps.live.model.Tech149Weather;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class EvUtilEnrichEvent extends IntentService {

    /**
     * Holds a job from enqueue until the handler finishes or skips it, and its entry blocks
     * duplicate enqueues of the same instance; an intent whose key has no entry here, such as one
     * redelivered after the map was emptied, is dropped.
     */
    private static final Map<String, EnrichJob> pendingJobs = new HashMap<>();
    /**
     * Originator code of the screen in front, written by setCurrentFragment; while it is -1, no
     * originator matches it.
     */
    private static int currentFragment = -1;
    /**
     * Resized primary-attendee pictures keyed by event id; a present key stops bit 2 from being
     * requested again.
     */
    private static final Map<Long, Bitmap> attendeeBitmaps = new HashMap<>();
    private static final Map<Long, EventIcons2.EventIcon> eventIcons = new HashMap<>();
    /**
     * Size-specific icon bitmaps keyed by iconKey(), written only for originator 3 jobs and read
     * by getEventIconBitmap.
     */
    private static final Map<String, Bitmap> iconBitmaps = new HashMap<>();

    /**
     * One pending request; listPos is -1 when the caller gave no list position, and point is set
     * only through enqueueEnrichAtPoint.
     */
    private static class EnrichJob {

        private PaddedInstance instance;
        private Point point;
        private int originator;
        private int listPos;

        private EnrichJob(PaddedInstance instance, int originator, int listPos) {
            this.instance = instance;
            this.point = null;
            this.originator = originator;
            this.listPos = listPos;
        }

        /**
         * Called again at run time, so work already done since enqueue, such as a cache filled by
         * another job, is not repeated.
         */
        private int computeFlags(Context ctx) {
            return computeFlagsFor(ctx, instance, originator, point);
        }

        // bits: 1 attendees, 2 attendee picture, 4 geocode, 8 weather, 16 venue proposal, 32 icon
        private static int computeFlagsFor(Context ctx, PaddedInstance instance, int originator, Point point) {

            // A zero mask means nothing to do, which enqueueJob treats as a reason not to start
            // the service.
            if (instance == null) {
                return 0;
            }

            Tech149Event event = instance.getEvent();
            if (event == null) {
                return 0;
            }

            // Attendee resolution is needed when the event says it carries attendee data but has
            // none loaded; any originator branch below may override these defaults.
            boolean needAttendees = event.hasAttendeeData() && !event.hasAttendees();
            boolean needsGeocode = event.needsGeocoding(ctx);
            boolean needAttendee = false;
            boolean needsVenue = false;
            boolean needsIcon = false;

            // Only originator 0 asks for the attendee picture and a venue proposal; the picture is
            // skipped for the "facebook_calendar" source or when already cached.
            if (originator == 0) {

                synchronized (attendeeBitmaps) {
                    needAttendee = !Utility.stringEquals(event.getSource(),
                            "facebook_calendar") &&
                            event.hasAttendeeData() &&
                            !attendeeBitmaps.containsKey(instance.getEventId());
                }

                needsVenue = VenueApi.areVenueProposalsEnabled(ctx) &&
                            instance.hasMapLocation() &&
                            !instance.isVenueClosed();

            } else if (originator == 1 || originator == 5) {

                needsIcon = EventIcons2.hasEventIcon(event) &&
                        !eventIcons.containsKey(instance.getEventId());

            } else if (originator == 7 ||
                    originator == 8 ||
                    originator == 10) {

                // Originators 7, 8 and 10 want the icon like 1 and 5 but never trigger geocoding.
                needsIcon = EventIcons2.hasEventIcon(event) &&
                        !eventIcons.containsKey(instance.getEventId());
                needsGeocode = false;

            } else if (originator == 3) {

                // icons for this originator are cached per requested size
                String iconKey = point != null
                        ? EnrichJob.formatIconKey(event.getCacheId(), point.x, point.y)
                        : String.valueOf(event.getCacheId());

                needsIcon = EventIcons2.hasEventIcon(event) &&
                        !iconBitmaps.containsKey(iconKey);
                // Originator 3 only wants a sized icon; needsWeather also returns false for it, so
                // bit 32 is the only bit it can set.
                needAttendees = false;
                needsGeocode = false;
            }

            // Example: originator 1, an event that needs geocoding, an uncached icon and current
            // weather give 4 | 32 = 36.
            return (needAttendee ? 2 : 0) |
                    (needAttendees ? 1 : 0) |
                    (needsGeocode ? 4 : 0) |
                    (needsWeather(ctx, originator, instance) ? 8 : 0) |
                    (needsVenue ? 16 : 0) |
                    (needsIcon ? 32 : 0);
        }

        /**
         * Uses the same format as getEventIconBitmap, so a bitmap stored for point (w, h) is found
         * by a lookup with width w and height h.
         */
        private String iconKey() {
            if (instance == null) { return null; }
            long eventId = instance.getEventId();
            return point == null ? String.valueOf(eventId) : EnrichJob.formatIconKey(eventId, point.x, point.y);
        }

        /**
         * Locale.US keeps the digits ASCII whatever the device locale; event 42 at 80 by 60 gives
         * "42_80_60".
         */
        private static String formatIconKey(long eventId, int x, int y) {
            return String.format(Locale.US, "%d_%d_%d", eventId, x, y);
        }

        private void setPoint(Point pt) {
            point = pt;
        }
    }


    public EvUtilEnrichEvent() {
        super("149 Live Calendar EnrichEvent");
        // With redelivery, an intent interrupted by a process kill is sent again, and the handler
        // returns if the static job entry is gone.
        setIntentRedelivery(true);
    }

    /**
     * Event 42 starting at 1000 gives "42-1000", so separate occurrences of one event get separate
     * jobs; a null instance gives null, which enqueueJob rejects.
     */
    private static String instanceKey(PaddedInstance inst) {
        if (inst == null) { return null; }
        return String.valueOf(inst.getEventId()) + "-" +
                String.valueOf(inst.getInstanceStart());
    }

    /**
     * Publishes type 2, action 5 with the event id; listPos is added only when it is not -1, so
     * receivers can tell that no position was given.
     */
    private void emitEvent(long eventId, String jobKey, int listPos) {

        DebugLog.log(DebugLog.LogCategory.EXTDEBUG,
                "EvUtilEnrichEvent",
                "emitEvent key=" + jobKey + " listPos=" + listPos);


        Bundle eventBundle = new Bundle();
        eventBundle.putInt("Tech149Event_type", 2);
        eventBundle.putInt("Tech149Event_action", 5);
        eventBundle.putLong("Tech149Event_id", eventId);
        if (listPos != -1) {
            eventBundle.putInt("Tech149Event_listPos", listPos);
        }

        EventBus.publish("event_calendar", eventBundle);
    }

    /**
     * Returns null until an originator 3 job with the same event id and size has finished.
     */
    public static Bitmap getEventIconBitmap(long eventId, int width, int height) {

        String key = EnrichJob.formatIconKey(eventId, width, height);

        synchronized (iconBitmaps) {
            if (iconBitmaps.get(key) != null) {
                DebugLog.log(DebugLog.LogCategory.EXTDEBUG,
                        "EvUtilEnrichEvent",
                        "getEventIconBitmap cached=true iconKey=" + key);
            }

            return iconBitmaps.get(key);
        }
    }

    public static EventIcons2.EventIcon getEventIcon(long eventId) {
        synchronized (eventIcons) {
            return eventIcons.get(eventId);
        }
    }

    /**
     * Each map is cleared under its own lock; pending jobs stay, so jobs already queued can fill
     * the caches again.
     */
    public static void clearCaches() {
        synchronized (attendeeBitmaps) {
            attendeeBitmaps.clear();
        }
        synchronized (eventIcons) {
            eventIcons.clear();
        }
        synchronized (iconBitmaps) {
            iconBitmaps.clear();
        }
    }

    public static void enqueueEnrich(Context ctx, PaddedInstance inst, int originator) {
        enqueueJob(ctx, inst, originator, -1, null);
    }

    public static void enqueueEnrichAt(Context ctx, PaddedInstance inst, int originator, int listPos) {
        enqueueJob(ctx, inst, originator, listPos, null);
    }

    /**
     * The mask here only decides whether to start the service; it is not stored, and the handler
     * recomputes it.
     */
    private static void enqueueJob(Context ctx, PaddedInstance inst, int originator, int listPos, Point pt) {

        String jobKey = instanceKey(inst);
        int enrichJob = EnrichJob.computeFlagsFor(ctx, inst, originator, pt);

        if (jobKey == null || enrichJob == 0) {
            return;
        }

        EnrichJob job = new EnrichJob(inst, originator, listPos);
        if (pt != null) {
            job.setPoint(pt);
        }

        // Check and insert happen under one lock, so concurrent callers cannot both start a
        // service for the same key; a duplicate leaves the waiting job's originator and listPos
        // unchanged.
        synchronized (pendingJobs) {
            if (pendingJobs.containsKey(jobKey)) {
                DebugLog.log(DebugLog.LogCategory.EXTDEBUG,
                        "EvUtilEnrichEvent",
                        "runIntentInService exists=true jobKey=" + jobKey +
                                " enrichJob=" + enrichJob);
                return;
            }
            pendingJobs.put(jobKey, job);
        }

        DebugLog.log(DebugLog.LogCategory.EXTDEBUG,
                "EvUtilEnrichEvent",
                "runIntentInService originator=" + originator + " jobKey=" + jobKey +
                        " enrichJob=" + enrichJob + " listPos=" + listPos);


        Intent intent = new Intent(ctx, EvUtilEnrichEvent.class);
        intent.putExtra("com.oblavia.android.apps.live.MainActivity_intentExtraItemId", jobKey);

        // startService can throw, for example when the app may not start a service; removing the
        // entry lets a later enqueue retry.
        try {
            ctx.startService(intent);
        } catch (Exception e) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE,
                    "EvUtilEnrichEvent",
                    "runIntentInService EXCEPTION e=" + e);
            synchronized (pendingJobs) {
                pendingJobs.remove(jobKey);
            }
        }
    }

    public static void enqueueEnrichAtPoint(Context ctx, PaddedInstance inst, int originator, Point pt) {
        enqueueJob(ctx, inst, originator, -1, pt);
    }

    public static void setCurrentFragment(int frag) {
        currentFragment = frag;
    }

    /**
     * Past instances get weather only for originator 2 with units "si"; future ones whenever
     * shouldShowWeather allows. For example, an instance that ended an hour ago with originator 0
     * gives false.
     */
    public static boolean needsWeather(Context ctx, int originator, PaddedInstance inst) {

        if (inst == null || inst.isWeatherCurrent()) { return false; }
        if (!(originator == 0 ||
                    originator == 1 ||
                    originator == 9 ||
                    originator == 2)) {

            return false;
        }

        boolean needsWeather;
        boolean isPast = inst.getAdjustedEnd() < System.currentTimeMillis();
        boolean showWeather = inst.shouldShowWeather(ctx);

        if (isPast) {
            needsWeather = Utility.stringEquals(Tech149Weather.getUnits(ctx),
                    "si") &&
                    showWeather &&
                    originator == 2;
        } else {
            needsWeather = showWeather;
        }

        return needsWeather;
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

        EnrichJob job;
        synchronized (pendingJobs) {
            job = pendingJobs.get(jobKey);
            if (job == null) {
                return;
            }
        }

        // Jobs from originators 2, 5 and 9 always run; others run only while their originator is
        // the current fragment, and a skipped job's key is freed for a later enqueue.
        if (job.originator != currentFragment &&
                job.originator != 2 &&
                job.originator != 5 &&
                job.originator != 9) {

            DebugLog.log(DebugLog.LogCategory.LIFECYCLE,
                    "EvUtilEnrichEvent",
                    "onHandleIntent skipping jobKey=" + jobKey +
                            " orig=" + job.originator +
                            " currFrag=" + currentFragment);

            synchronized (pendingJobs) {
                pendingJobs.remove(jobKey);
                return;
            }
        }

        int enrichJob = job.computeFlags(this);
        boolean result = false;

        Tech149Event event = job.instance.getEvent();
        long eventId = job.instance.getEventId();

        if (Utility.hasFlag(enrichJob, 1)) {
            // we propagate this boolean to notify UI of changes
            Tech149Instance.tryResolveEvent(this, eventId);
            result |= event.hasAttendees();
        }

        // The picture is requested at 40 and then squared to 40 times the screen density, so
        // density 2.0 gives 80 px.
        if (Utility.hasFlag(enrichJob, 2)) {
            Tech149Attendee attendee = Tech149Attendee.findFirstPrimary(event.getAttendees());
            if (attendee != null) {
                Bitmap picture = AttendeeUtil.getAttendeeBitmap(this, attendee, 40);
                if (picture != null) {
                    float density =  AppConfig.getDensity();
                    int dim = (int) (density * 40.0F);

                    picture = Utility.resizeBitmapSquare(picture, dim);
                    synchronized (attendeeBitmaps) {
                        attendeeBitmaps.remove(eventId);
                        attendeeBitmaps.put(eventId, picture);
                        result = true;
                    }
                }
            }
        }

        if (Utility.hasFlag(enrichJob, 32)) {
            if (job.originator != 3) {
                EventIcons2.EventIcon icon = EventIcons2.resolveEventIcon(this, event, 56);
                if (icon != null) {
                    synchronized (eventIcons) {
                        eventIcons.put(eventId, icon);
                    }
                    // The icon result is published at once and result is cleared, so the final
                    // publish fires only if a later step reports a change.
                    emitEvent(eventId, jobKey, job.listPos);
                    result = false;
                }
            } else if (job.point != null){
                Bitmap bitmap = EventIcons2.eventBitmap(this, event, -1);
                if (bitmap != null) {
                    Bitmap result2 = Utility.fillBitmapToSize(bitmap, job.point.x, job.point.y);
                    String iconKey = job.iconKey();

                    synchronized (iconBitmaps) {
                        iconBitmaps.remove(iconKey);
                        iconBitmaps.put(iconKey, result2);
                        result = true;
                    }
                }
            }
        }

        if (Utility.hasFlag(enrichJob, 4)) {

            // A local event with no external id is geocoded only for trial users; any other event
            // always is.
            boolean freeCalendarEvent = event.isLocalSource() &&
                                                Utility.isEmpty(event.getExternalId());

            if (Tech149Session.isTrialUser() || !freeCalendarEvent) {

                // A snapshot of the location fields, compared after setCachedEventStatus, decides
                // whether geocoding changed anything.
                int existingFlags = event.getLocationFlags();
                String existingCat = event.getLocationCat();
                boolean hadMap = event.hasLocation();

                Tech149Instance.setCachedEventStatus(this, eventId, job.originator);
                if (event.hasLocation() != hadMap ||
                    event.getLocationFlags() != existingFlags ||
                        !Utility.stringEquals(event.getLocationCat(), existingCat)) {

                    result = true;
                }
            }
        }

        if (Utility.hasFlag(enrichJob, 8)) {

            Tech149Instance.attachForecast(this, job.instance);
            // Counts as a change only when the forecast is current after attaching.
            if (job.instance.isWeatherCurrent()) {
                result = true;
            }
        }

        if (Utility.hasFlag(enrichJob, 16)) {

            Tech149Instance.attachVenueProposal(this, job.instance);
            if (job.instance.isVenueClosed()) {
                result = true;
            }
        }

        // The key is freed before publishing, so a listener may enqueue the same instance again.
        synchronized (pendingJobs) {
            pendingJobs.remove(jobKey);
        }

        if (result) {

            emitEvent(eventId, jobKey, job.listPos);
        }
    }
}
