/*
 * Collects the display pieces of calendar events for a range of Julian days and answers queries
 * over them. addInstance splits multi-day events into one piece per following day, clipped to the
 * range. sortByTime orders the list with a comparator built on compareInstances, and
 * removeDuplicates drops repeated pieces by a text key. getInstancesInRange and findNextUpcoming
 * walk the list in order and stop early, so their results depend on that order. mergeFrom appends
 * another list's pieces and adopts its last day, and setLastJulianDay also changes that day, which
 * bounds later multi-day splitting.
 */
package com.oblavia.android.apps.live.model;

import com.oblavia.android.apps.live.calutil.CalendarUtil;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.Utility;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/**
 * Holds a list of padded instances.
 */
public class PaddedInstanceList {
  
    private static final String TAG = "PaddedInstanceList";
    
    /**
     * Sorts instances whose event has status 128 after all others,
     * then by the normal rules.
     */
    static final Comparator<PaddedInstance> TODOLIST_COMPARATOR = new Comparator<PaddedInstance>() {
  
        // Each comparator owns its own Collator for the default locale, so titles compare by
        // locale rules rather than by raw char codes.
        private final Collator         sCollator = Collator.getInstance();

        @Override
        public int compare(final PaddedInstance aa, final PaddedInstance ab) {

            final Tech149Event ta = aa.getEvent();
            final Tech149Event tb = ab.getEvent();
            
            // first, find out which ones are DONE and which are NOT DONE.
            boolean aDone = (ta != null) && (aa.getEvent().getStatus() == 128) ;
            boolean bDone = (tb != null) && (ab.getEvent().getStatus() == 128) ;

            // we want ALL not-done items first, then finished
            if (aDone != bDone) {
                // Example: a done and b not done gives 1, so a is placed after b.
                return aDone ? 1 : -1;
            }
             
            // now sort them using the normal rules
            return PaddedInstanceList.compareInstances(sCollator, aa, ab);
        }
    };

    /**
     * TIME_COMPARATOR : Used to sort by start time, then view type,
     * position, flags and title.
     */
    static final Comparator<PaddedInstance> TIME_COMPARATOR = new Comparator<PaddedInstance>() {
        
        private final Collator sCollator = Collator.getInstance();

        @Override
        public int compare(final PaddedInstance aa, final PaddedInstance ab) {
            return PaddedInstanceList.compareInstances(sCollator, aa, ab);
        }
    };


    private List<PaddedInstance> mPaddedInstances = new ArrayList<PaddedInstance>();
    
    private int mStartJulianDay;

    private int mLastJulianDay;


    /** 
     * Constructor 
     */
    PaddedInstanceList(final int startJulianDay, final int lastJulianDay) {
        mStartJulianDay = startJulianDay;
        mLastJulianDay  = lastJulianDay;
    }

    /**
     * Compare function used by Collections.sort()
     */
    private static int compareInstances(
        final Collator sCollator, 
        final PaddedInstance aa, 
        final PaddedInstance ab
      ) {
         
        final long aStart = aa.getAdjustedStart();
        final long bStart = ab.getAdjustedStart();

        // sort by start time.
        if (aStart == bStart) {
            
            if (aa.getViewType() == ab.getViewType()) {
                
                // view type 5: sort by position
                if (aa.getViewType() == 5) {
                
                    // An instance without an event counts as position 0.
                    int apos = (( aa.getEvent() != null) ? aa.getEvent().getPosition() : 0);
                    int bpos = (( ab.getEvent() != null) ? ab.getEvent().getPosition() : 0);
                    
                    if (apos != bpos) {
                        return (apos < bpos) ? -1 : 1;
                    }
                }

                // among items with flag 4, those with flag 1 or 2 sort first
                int aflgs = aa.getFlags();
                int bflgs = ab.getFlags();

                boolean appe = Utility.hasFlag(aflgs, 4);
                boolean bppe = Utility.hasFlag(bflgs, 4);

                if (appe && bppe) {

                    boolean apriority = Utility.hasFlag(aflgs, 1) ||
                                        Utility.hasFlag(aflgs, 2) ;

                    boolean bpriority = Utility.hasFlag(bflgs, 1) ||
                                        Utility.hasFlag(bflgs, 2) ;

                    // give priority to prio items.
                    if (apriority && !bpriority) return -1;
                    if (!apriority && bpriority) return 1;
                }

                // by title...
                String atitle = aa.getTitle();
                String btitle = ab.getTitle();

                // A non-empty title sorts before an empty one; two empty titles fall through to
                // the view type difference, which is 0 here.
                if (!Utility.isEmpty(atitle) && !Utility.isEmpty(btitle))  {
                    return sCollator.compare(atitle,btitle);
                }

                if (!Utility.isEmpty(atitle) && Utility.isEmpty(btitle))  {
                    return -1;
                }
                        
                if (Utility.isEmpty(atitle) && !Utility.isEmpty(btitle))  {
                    return 1;
                }
            }

            // by view type
            return aa.getViewType() - ab.getViewType();
        }

        // Only reached with unequal starts, so 0 is never returned here; e.g. 1000 vs 2000 gives
        // -1.
        return (aStart < bStart) ? -1 : 1;
    }


    /**
     * A null event counts as excluded. Otherwise the event's calendar id is matched against every
     * entry of exclude in a linear scan, and a null or empty array excludes nothing.
     */
    private boolean isExcludedFromUpcoming(final Tech149Event e, final long[] exclude) {

        final String TT = "PaddedInstanceList"; 
        
        if (e == null) {
            return true;
        }

        if (exclude == null || exclude.length == 0) {
            return false;
        }
        
        long calid = e.getCalId();
        
        for( int ii = 0; ii < exclude.length; ++ii ) {
        
            if (calid == exclude[ii]) {
                DebugLog.log(DebugLog.LogCategory.EXTDEBUG, 
                    TT, 
                    "excluded from upcoming: "+e.getTitle()
                  );
                return true;
            }
        }

        return false;
    }


    /**
     * Adds the padded instances of an event. A multi-day event gets a
     * piece for each following day inside the list's range.
     */
    public void addInstance(final Tech149Event event, final long startMillis, final long endMillis) {

        // Dereferences event at once, so a null event throws. A single-day event becomes one piece
        // built with 0 as the last constructor argument.
        if (!event.isMultiDay()) {
            PaddedInstance pi = new PaddedInstance(event, startMillis, endMillis, 0);
            mPaddedInstances.add(pi);
        } else {
            // A multi-day event gets two pieces for its real start, built with 1 and 2, before the
            // per-day pieces.
            PaddedInstance first = new PaddedInstance(event, startMillis, endMillis, 1);
            mPaddedInstances.add(first);
            PaddedInstance piece = new PaddedInstance(event, startMillis, endMillis, 2);
            mPaddedInstances.add(piece);

            int day;
            long dayStart;

            // all-day events are laid out in UTC
            if (!event.isAllDay()) {
                // The loop starts on the day after the start's Julian day, so the start day itself
                // only gets the two pieces above.
                day = CalendarUtil.toJulianDay(startMillis) + 1;
                dayStart = CalendarUtil.julianDayToMillis(day);
            } else {
                day = CalendarUtil.toJulianDayInZone(startMillis, TimeZone.getTimeZone("UTC")) + 1;
                dayStart = CalendarUtil.julianDayToUtcMillis(day);
            }

            // Compares in whole seconds, so a day start that falls within the same second as the
            // end adds no piece. Example: a local event from day 100 to noon on day 102, with a
            // range of days 100 to 110, adds pieces starting at day 101 and day 102; day 103
            // starts after the end, so the loop stops.
            while (dayStart / 1000L < endMillis / 1000L && day <= mLastJulianDay) {
                // Days before the range are skipped without a piece, but the loop still advances
                // through them; days past mLastJulianDay end it.
                if (day >= mStartJulianDay) {
                    PaddedInstance dayPiece = new PaddedInstance(event, dayStart, endMillis, 2);
                    mPaddedInstances.add(dayPiece);
                }
                day++;
                if (!event.isAllDay()) {
                    dayStart = CalendarUtil.julianDayToMillis(day);
                } else {
                    dayStart = CalendarUtil.julianDayToUtcMillis(day);
                }
            }
        }
    }


    /**
     * getUpcomingEvent
     */
    PaddedInstance findNextUpcoming(final long[] exclude) {

        if ( mPaddedInstances == null) return null;

        long now = System.currentTimeMillis();

        // dayStart is midnight of today's Julian day, and dayEnd adds a fixed 24 hours, so a day
        // with a clock shift is not matched exactly.
        long dayStart = CalendarUtil.julianDayToMillis(CalendarUtil.toJulianDay(System.currentTimeMillis()));
        long dayEnd   = 86400000L + dayStart;

        PaddedInstance sel_P = null;

        for( final PaddedInstance aapi : mPaddedInstances ) {

            int viewType = aapi.getViewType();
            int flags    = aapi.getFlags();

            // only view types 2 and 3, and not with flag 2 set.
            if (viewType != 2 && viewType != 3 || (flags & 2) == 2) {
                continue;
            }

            Tech149Event e = aapi.getEvent();
            if (e == null) {
                continue;
            }

            long inst_beg = aapi.getAdjustedStart();
            long inst_end = aapi.getAdjustedEnd(); 

            // skip ended instances, all-day events overlapping that day,
            // and excluded calendars.
            if (inst_end <= now
                || e.isAllDay() && inst_end > dayStart && inst_beg < dayEnd
                || isExcludedFromUpcoming(e, exclude)) {
                continue;
            }

            // Each piece already running replaces the previous candidate, so the last running
            // piece in list order is kept.
            if (inst_beg < now) {
                sel_P = aapi;  // now candidate only...
                continue;
            }

            // a running instance wins unless this one starts after it ends.
            if (sel_P != null && inst_beg > sel_P.getAdjustedEnd()) {
                return sel_P;
            }

            return aapi;
      }

      // Reached when no future piece qualifies; holds the last running candidate, or null.
      return sel_P;
    }

    /**
     * Remove dups: instances with the same id, flags and instance start/end time.
     */
    int removeDuplicates() {

        if (mPaddedInstances == null) return 0;
        if (mPaddedInstances.size() == 0) return 0;

        HashSet<String> seen = new HashSet<String>();

        int dups = 0;
        
        Iterator<PaddedInstance> p = mPaddedInstances.iterator();
        
        while (p.hasNext()) {

            PaddedInstance e = p.next();
            int viewType = e.getViewType();

            // View types 0 and 1 are never treated as duplicates.
            if (viewType == 0 || viewType == 1) {
                continue;
            }

            // holiday instances are keyed by title, others by event id
            String id;
            if ( Utility.stringEquals(
                    (e.getEvent() != null) ? e.getEvent().getSource() : null,
                    "149_holiday_calendar"
              ) ) {
                // Pieces from the source "149_holiday_calendar" are keyed by title, so different
                // events with one title can merge; a null title falls back to the event id.
                id = e.getEvent().getTitle();
                if (id == null) {
                    id = String.valueOf(e.getEventId());
                }
            } else {
                id = String.valueOf(e.getEventId());
            }

            // Example key: event 42 with flags 4 and instance times 1000 and 2000 gives
            // "42-4-1000-2000". The first piece with a key is kept, and later ones are removed
            // through the iterator.
            id += "-"+e.getFlags();
            id += "-"+e.getInstanceStart();
            id += "-"+e.getInstanceEnd();
            
            // already seen?
            if (!seen.add(id)) {
                p.remove();
                dups++;
            }
        }

        return dups;
    }
  
    void setLastJulianDay(int day) {
        mLastJulianDay = day;
    }

    public int size() {
        return mPaddedInstances == null ? 0 : mPaddedInstances.size();
    }
  
    public PaddedInstance getInstance(final int index) {
        return mPaddedInstances == null ? null : mPaddedInstances.get(index);
    }

    /** Finds and returns the instance with the given id. */
    PaddedInstance findInstance(final long eventId, final long startMillis) {

        if (mPaddedInstances == null) return null;

        for (PaddedInstance currentInstance : mPaddedInstances) {
        
            if (currentInstance.getInstanceEnd() != startMillis) continue;
            if (!currentInstance.isNotMultidayPiece()) continue;
            if (currentInstance.getEventId() != eventId) continue;
            return currentInstance;
        }

        return null;
    }

    List<PaddedInstance> getInstancesInRange(int firstJulianDay, int days) {

        List<PaddedInstance> l = new ArrayList<PaddedInstance>();
        
        // The range runs from midnight of firstJulianDay for days times 24 hours, end exclusive; a
        // piece is kept when it overlaps that span.
        if (mPaddedInstances == null) return l;

        final long startRange = CalendarUtil.julianDayToMillis(firstJulianDay);
        final long endRange   = days * 86400000L + startRange;

        for (final PaddedInstance e : mPaddedInstances) {
        
            long eventStart = e.getAdjustedStart();

            // does this instance end AFTER range start -- do dates overlap?
            if (e.getAdjustedEnd() > startRange && eventStart < endRange) {
                l.add(e);
            }
            
            // Stops at the first piece starting after the range end, which drops all later pieces.
            // A piece starting exactly at the end is not added, but the scan goes on.
            if (eventStart > endRange) break;  // no more dates apt.
        }

        return l;
    }


    /**
     * Merge padded instances
     * @param pil list whose instances are appended
     */
    void mergeFrom(PaddedInstanceList pil) {
        
        if (pil == null) return;
        
        int sz = pil.size();
        if (sz == 0) return;
        
        // The merged list takes the other list's last day even when that day is earlier than its
        // own.
        mLastJulianDay = pil.mLastJulianDay;

        // drop a leading view type 0 instance.
        if (pil.getInstance(0).getViewType() == 0) {
            // This changes pil itself, since its leading view type 0 piece is removed, not just
            // skipped.
            pil.removeAt(0);
            sz--;
        }
    
        // Pieces are shared, not copied, and appended without sorting or removing duplicates;
        // sortByTime and removeDuplicates are separate calls.
        for( int ii=0; ii < sz; ii++ ) {
          mPaddedInstances.add(pil.getInstance(ii));
        }
    }


    public PaddedInstance removeAt(final int index) {
        // An index outside the list throws from List.remove.
        return mPaddedInstances == null ? null : mPaddedInstances.remove(index);
    }

    void removeById(long eventId) {

        if (mPaddedInstances == null) return;
    
        Iterator<PaddedInstance> p = mPaddedInstances.iterator();
    
        while (p.hasNext()) {
            PaddedInstance e = p.next();
            // Removes every piece of the event, not just the first, including all multi-day
            // pieces.
            if (e.getEventId() == eventId) {
                p.remove();
            }
        }
    }

    public void sortByTime() { 

        if (mPaddedInstances == null) return;
        if (mPaddedInstances.isEmpty()) return;

        try {
            // Any exception from the sort is logged and not rethrown, so callers get no sign that
            // it failed.
            Collections.sort(mPaddedInstances,TIME_COMPARATOR);            

        } catch (final Exception e) {
        
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, 
                TAG,
                "sort: EXCEPTION e="+e
              );
        }
    }


    int getLastJulianDay() {
        return mLastJulianDay;
    }


    /**
     * @return start julian day
     */
    public int getStartJulianDay() { 
        return mStartJulianDay; 
    }


    int updateInstances(long venueId, final int venueStatus, long venueId1) {

        if (mPaddedInstances == null) return 0;

        int tweak_setup = 0;

        // Sets both values on every piece whose event id equals the first argument, and returns
        // how many pieces were changed.
        for (final PaddedInstance e : mPaddedInstances) {

            if (e.getEventId() == venueId) {
                e.setVenueStatus(venueStatus);
                e.setVenueId(venueId1);
                tweak_setup++;
            }
        }

        return tweak_setup;
    }



}
