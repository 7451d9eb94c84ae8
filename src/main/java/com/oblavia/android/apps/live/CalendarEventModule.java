/*
 * Keeps a horizontally paged strip of calendar instances for a day-number range [startDay, endDay]
 * and extends that range as the user pages toward either end. Loads are keyed by a job code: 0
 * loads the current month, widened to the padded instance range, on the calling thread; 1 and 2
 * push the start back or the end forward by 30 days; 3 restores a range and page from a key made
 * by buildStateKey. Jobs 1 to 3 run in DataSetLoadTask, whose result is applied by applyLoadResult
 * and shown by updateVisibility on the main thread. bindView must run before any load or refresh,
 * since they all use the pager and spacer views it looks up.
 */
package com.oblavia.android.apps.live;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.oblavia.android.apps.live.calutil.CalendarUtil;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.integration.VenueApi;
import com.oblavia.android.apps.live.model.PaddedInstance;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.model.Tech149Instance;
import com.oblavia.android.apps.live.model.VenueProposal;
import com.oblavia.android.apps.live.widget.Tech149ViewPager;

import java.util.Calendar;
import java.util.List;

public class CalendarEventModule {

    /**
     * At most one background load runs; requests for jobs 1 to 3 made while it runs are dropped,
     * not queued.
     */
    private DataSetLoadTask loadTask = null;
    private ModuleRowCalEventAdapter adapter;
    private MainActivity activity;

    private View spacerView;
    private Tech149ViewPager viewPager = null;
    /**
     * Page to show at the next updateVisibility; -1 leaves the pager where it is.
     */
    private int selectedPosition = -1;
    /**
     * Index of the instance given to the last load or restore, used by scrollToLastPosition; job 1
     * recomputes it because prepending days shifts indices.
     */
    private int lastPosition = -1;

    /**
     * Day numbers from CalendarUtil.toJulianDay bounding the loaded range; -1 until the first load
     * or a restore sets them.
     */
    private int startDay = -1;
    private int endDay = -1;

    /**
     * Hides the pager and spacer when there is nothing to show; otherwise jumps to
     * selectedPosition, logging with caller 0 only when the page actually changes.
     */
    private void updateVisibility()
    {
        final boolean hasEvent = (adapter.getCount() > 0);
        viewPager.setVisibility(hasEvent ? View.VISIBLE : View.GONE);
        spacerView.setVisibility(hasEvent ? View.VISIBLE : View.GONE);

        if (hasEvent && selectedPosition != -1)
        {
            if (viewPager.getCurrentItem() != selectedPosition)
               logPageSelected(selectedPosition, 0);
            // jump without animation
            viewPager.setCurrentItem(selectedPosition, false);
        }
    }

    /**
     * Static, so impression dedup holds across module instances; only the last id is kept, so
     * paging A, B, A logs A twice.
     */
    private static long lastLoggedEventId = -1;
    /**
     * Logs the impression for the page at position; caller tells in the debug line which path
     * asked (0 visibility, 1 swipe, 2 and 3 refreshes, 4 scroll back).
     */
    private void logPageSelected(int position, int caller)
    {
        PaddedInstance item = adapter.getInstance(position);
        if (item == null)
        {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "MainModuleCalEvent", "logViewPagerPageSelected pos=" + position + " pItem=null");
            return;
        }

        Tech149Event eItem = item.getEvent();
        if (eItem == null)
        {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "MainModuleCalEvent", "logViewPagerPageSelected pos=" + position + " eItem=null");
            return;
        }

        boolean haveVenueProp = false;
        String pPackage = null;
        // A promotion impression is logged only for a closed venue with proposals enabled and a
        // type 1 proposal that names a package; unlike the event impression it is not
        // deduplicated.
        if (item.isVenueClosed() &&
            VenueApi.areVenueProposalsEnabled(activity))
        {
            VenueProposal p = VenueProposal.findByEventId(activity, item.getEventId());
            if (p != null && p.getProposalType() == 1)
            {
                pPackage = p.getAppPackage();
                haveVenueProp = !Utility.isEmpty(pPackage);
            }
        }

        if (haveVenueProp)
            activity.logItemEvent("MainModuleCalEvent", "promotion", "tech149_promo_imp_modu", pPackage);

        // each event's impression is logged only once in a row
        if (eItem.getCacheId() != lastLoggedEventId)
        {
            Bundle extras = eItem.buildExtras(activity);
            // The id is recorded only when extras exist, so an event without extras is tried again
            // on its next selection.
            if (extras != null)
            {
                lastLoggedEventId = eItem.getCacheId();
                activity.logEventWithParams("MainModuleCalEvent", "event", "tech149_imp_modu", extras);
            }
        }

        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "MainModuleCalEvent",
                   "SET MODULE type=calEvent pos=" + position + " id=" + eItem.getCacheId() + " source=" + eItem.getSource() +
                   " gc=" + eItem.hasLocation() + " att=" + eItem.hasAttendeeData() + " weather=" + item.isWeatherCurrent() + " venue=" + item.isVenueClosed() + " caller=" + caller + " flags=" + eItem.getLocationFlags() + " haP=" + haveVenueProp);
    }

    /**
     * Carries the job and restore values to applyLoadResult; the range itself is read from
     * startDay and endDay of the module when the task runs.
     */
    private class DataSetLoadTask extends AsyncTask<Context, Void, Boolean> {

        PaddedInstance instance = null;
        List<PaddedInstance> instances = null;
        int job;
        int restoreCount;
        int restoreFocus;
        long restoreEventId;

        public DataSetLoadTask(int job, PaddedInstance instance, int restoreCount, int restoreFocus, long restoreEventId)
        {
            this.job = job;
            this.instance = instance;
            this.restoreCount = restoreCount;
            this.restoreFocus = restoreFocus;
            this.restoreEventId = restoreEventId;
        }

        @Override
        protected Boolean doInBackground(Context... params)
        {
            // The only parameter is the activity passed in at execution.
            Context c = params[0];

            Tech149Session s = Tech149Session.getActiveSession();
            if (s == null)
                return false;

            instances = Tech149Instance.getInstancesInRange(c, "mainModuleCalEvent_updateDataSetAsync", s.getUserId(), startDay, endDay, 0, 0);

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // Without an active session the pager and its data are left untouched.
            if (!result)
                return;

            applyLoadResult(job, instances, instance, restoreCount, restoreFocus, restoreEventId);
            updateVisibility();
        }
    }

    /**
     * Before replacing the data it captures the current page's instance (when none was given) and
     * the one at lastPosition, then finds them again in the new list. Job 3 keeps restoreFocus
     * only if the count and the event id at that index still match the key; e.g. key count 10,
     * focus 4, id 77 restores page 4 when the new list has 10 items and item 4 is event 77, else
     * it falls back to lastPosition.
     */
    private void applyLoadResult(int job, List<PaddedInstance> newInstances, PaddedInstance instance, int restoreCount, int restoreFocus, long restoreEventId)
    {
        if (instance == null)
            instance = adapter.getInstance(viewPager.getCurrentItem());

        final PaddedInstance lastItem = adapter.getInstance(lastPosition);

        adapter.setInstances(newInstances);

        if (job == 3) {
            lastPosition = adapter.indexOfInstance(instance);
            selectedPosition = restoreFocus;

            // if the item count has changed we will use the last viewed item
            if (restoreCount != adapter.getCount())
            {
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "MainModuleCalEvent", "updateDataSet restoreCnt=" + restoreCount + " cnt=" + adapter.getCount());
                selectedPosition = lastPosition;
            }
            else
            {
                PaddedInstance pr = adapter.getInstance(restoreFocus);
                if (pr == null || pr.getEventId() != restoreEventId)
                {
                    DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "MainModuleCalEvent", "updateDataSet haveRestoreMe=" + (pr != null));
                    selectedPosition = lastPosition;
                }
            }
        }
        else
            selectedPosition = adapter.indexOfInstance(instance);

        // Job 1 prepends days and shifts every index, so the remembered item is found again; job 2
        // only appends and leaves lastPosition valid.
        if (job == 1)
            lastPosition = adapter.indexOfInstance(lastItem);
    }

    /**
     * Used for plain loads, so the restore values are zero.
     */
    private void loadInstances(int job, PaddedInstance inst)
    {
        updateDataSet(job, inst, 0, 0, 0);
    }

    private void updateDataSet(int job, PaddedInstance instance, int restoreCount, int restoreFocus, long restoreEventId)
    {
        if (job != 0)
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "MainModuleCalEvent", "updateDataSet job=" + job + " mStartDay=" + startDay);

        int start = -1;

        // Jobs 1 to 3 also take this branch when the range is unset, and then use the fresh month
        // range without any 30-day shift.
        if (job == 0 || startDay == -1 || endDay == -1)
        {
            // the range defaults to the current month, widened to the padded instance range

            Calendar c = Calendar.getInstance();

            int currentMonth = c.get(Calendar.MONTH);
            int currentYear = c.get(Calendar.YEAR);

            // Clearing before setting drops the time of day, so start is the first of the month at
            // midnight.
            c.clear();
            c.set(currentYear, currentMonth, 1);

            start = CalendarUtil.toJulianDay(c.getTimeInMillis());

            // last day of the month
            c.add(Calendar.MONTH, 1);
            c.add(Calendar.DATE, -1);
            int after = CalendarUtil.toJulianDay(c.getTimeInMillis());

            int paddedStart = Tech149Instance.getPaddedStart();
            int paddedEnd = Tech149Instance.getPaddedEnd();

            endDay = after;

            // Padded bounds apply only when both are nonzero, and they can only widen the month
            // range, never shrink it.
            if (paddedStart != 0 && paddedEnd != 0)
            {
                startDay = Math.min(start, paddedStart);
                endDay = Math.max(endDay, paddedEnd);
            }
            else
            {
                startDay = start;
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "MainModuleCalEvent", "updateDataSet job=" + job + " pListStartDay=0");
            }
        }
        else if (job == 1)
        {
            startDay -= 30;
        }
        else if (job == 2)
        {
            endDay += 30;
        }
        else if (job != 3)
            return;

        if (job == 0)
        {
            Tech149Session s = Tech149Session.getActiveSession();
            if (s == null)
                return;

            List<PaddedInstance> newInstances = Tech149Instance.getInstancesInRange(activity, "mainModuleCalEvent_updateDataSet", s.getUserId(), startDay, endDay, 0, 0);

            adapter.setInstances(newInstances);

            // Both positions point at the given instance; indexOfInstance decides what happens
            // when it is not in the list.
            lastPosition = selectedPosition = adapter.indexOfInstance(instance);

            updateVisibility();

            // Span in days from month start to the loaded end; more future days are fetched only
            // while it is under 366.
            int diffCnt = endDay - start;

            // True when the selection is on the last page, e.g. index 9 of 10 gives 9 > 8 and
            // triggers a job 2 load.
            boolean needFutureItems = selectedPosition > (adapter.getCount() - 2);
            if (needFutureItems && diffCnt < 366)
            {
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "MainModuleCalEvent", "updateDataSet job=" + job + " needFutureItems=" + needFutureItems);
                loadInstances(2, instance);
            }
        }

        else
        {
            // The dropped request is not retried here; the next idle swipe near an end asks again.
            if (Utility.isTaskRunning(loadTask))
            {
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "MainModuleCalEvent", "updateDataSet pending=true");
                return;
            }

            loadTask = new DataSetLoadTask(job, instance, restoreCount, restoreFocus, restoreEventId);
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, activity);
        }
    }
    
    public CalendarEventModule(MainActivity activity)
    {
        this.adapter = new ModuleRowCalEventAdapter(activity);
        this.activity = activity;
    }

    /**
     * Builds "startDay-endDay-count-page-eventId", e.g. "100-160-12-3-77", which restoreState
     * splits back into five fields; null when no range is loaded or the page has no instance.
     */
    public String buildStateKey()
    {
        if (startDay == -1 || endDay == -1)
            return null;

        int pos = viewPager.getCurrentItem();
        PaddedInstance inst = adapter.getInstance(pos);

        if (inst == null)
            return null;

        String key = String.valueOf(startDay) + "-";
        key += String.valueOf(endDay) + "-";
        key += String.valueOf(adapter.getCount()) + "-";
        key += String.valueOf(pos) + "-";
        key += String.valueOf(inst.getEventId());

        return key;
    }

    /**
     * The adapter always refreshes that event, but redraw and logging happen only when the current
     * page shows it.
     */
    public void refreshInstance(long _eventId)
    {
        adapter.refreshForItem(_eventId);
        int pos = viewPager.getCurrentItem();
        PaddedInstance item = adapter.getInstance(pos);
        if (item == null || item.getEventId() != _eventId)
            return;

        viewPager.invalidate();
        logPageSelected(pos, 2);
    }

    /**
     * After refreshing all items, redraw and log only when the current event has no location text.
     */
    public void refreshCurrent()
    {
        adapter.refreshAll();

        int pos = viewPager.getCurrentItem();
        PaddedInstance item = adapter.getInstance(pos);

        if (item != null &&
            item.getEvent() != null &&
            Utility.isEmpty(item.getEvent().getLocationText()))
        {
            viewPager.invalidate();
            logPageSelected(pos, 3);
        }
    }

    /**
     * Must run before loading; both views start hidden until a load shows them.
     */
    public void bindView(View parent)
    {
        viewPager = (Tech149ViewPager)parent.findViewById(R.id.moduleCalEvent_viewPager);
        spacerView = parent.findViewById(R.id.moduleCalEvent_spacer);
        viewPager.setWrapContent(true);
        viewPager.setAdapter(adapter);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageScrollStateChanged(int state)
            {
                // Acting only when scrolling settles gives one load check and one impression per
                // finished swipe.
                if (state == ViewPager.SCROLL_STATE_IDLE)
                {
                    int pos = viewPager.getCurrentItem();
                    loadMoreIfNeeded(pos);
                    logPageSelected(pos, 1);
                }
            }

            @Override
            public void onPageSelected(int position) { }
        });

        viewPager.setVisibility(View.GONE);
        spacerView.setVisibility(View.GONE);
    }

    /**
     * Loads earlier days within two pages of the start and later days within two of the end; with
     * 10 items, pages 0 and 1 give job 1 and pages 8 and 9 give job 2.
     */
    public void loadMoreIfNeeded(int position)
    {
        selectedPosition = position;

        int loadType = 0;

        int count = adapter.getCount();

        // distance from either end at which more items are loaded
        int preloadCount = 2;

        if (position < (0 + preloadCount))
        {
            // don't load earlier than this day
            int checkDate = startDay - 30;
            if (checkDate < 2456672)
                return;
            loadType = 1;
        }
        else if (position > (count - (preloadCount + 1)))
        {
            loadType = 2;
        }

        if (loadType > 0)
            loadInstances(loadType, null);
    }

    /**
     * Starts a fresh synchronous job 0 load centred on the given instance.
     */
    public void setInstanceWithoutKey(PaddedInstance instance)
    {
        DebugLog.log(DebugLog.LogCategory.EXTDEBUG, "MainModuleCalEvent", "setCurrentEventInstance haveKey=false");
        loadInstances(0, instance);
    }

    /**
     * An empty key or one without exactly five fields falls back to a fresh load; otherwise the
     * saved range is restored and job 3 reloads it in the background.
     */
    public void restoreState(String key, PaddedInstance instance)
    {
        DebugLog.log(DebugLog.LogCategory.EXTDEBUG, "MainModuleCalEvent", "setCurrentEventInstance haveKey=" + key);

        if (Utility.isEmpty(key))
            setInstanceWithoutKey(instance);
        else
        {
            String keys[] = key.split("-");
            if (keys.length != 5)
                setInstanceWithoutKey(instance);
            else {
                startDay = Integer.valueOf(keys[0]);
                endDay = Integer.valueOf(keys[1]);
                int restoreCount = Integer.valueOf(keys[2]);
                int restoreFocus = Integer.valueOf(keys[3]);
                long restoreEventId = Integer.valueOf(keys[4]);
                updateDataSet(3, instance, restoreCount, restoreFocus, restoreEventId);
            }
        }
    }

    public void hideView()
    {
        viewPager.setVisibility(View.GONE);
        spacerView.setVisibility(View.GONE);
    }

    /**
     * Does nothing when lastPosition is unset or beyond the current item count.
     */
    public void scrollToLastPosition()
    {
        if (lastPosition >= 0 && lastPosition < adapter.getCount())
        {
            viewPager.setCurrentItem(lastPosition, false);
            logPageSelected(lastPosition, 4);
        }
    }
}
