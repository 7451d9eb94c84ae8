package com.oblavia.android.apps.live.widget;

import android.content.Context;

import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.PaddedInstance;
import com.oblavia.android.apps.live.model.Tech149Profile;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * One cell of the day grid. Events are ordered with eventOrder and lookups go by event id; an
 * event that runs over several days has one instance in each cell it covers.
 */
public class DayCell {
  /** The events to display in the cell */
  private List<WeekViewEvent> events = new ArrayList<>();
  /** Id of the day */
  private long dayId;
  private int viewScope;
  private int removedCount;  //number of events removed by trimDeclined

  /* Orders events by descending span, then ascending start offset, then title
   */
  public static final Comparator<WeekViewEvent> eventOrder = new Comparator<WeekViewEvent>() {
    private final Collator collator = Collator.getInstance();

    @Override
    public int compare(WeekViewEvent lhs, WeekViewEvent rhs) {
      int lhsSpan = lhs.getSpan();
      int rhsSpan = rhs.getSpan();
      if (lhsSpan != rhsSpan)
        return lhsSpan >= rhsSpan ? -1 : 1; //longest span row first

      int lhsStart = lhs.getStartOffset();
      int rhsStart = rhs.getStartOffset();
      if (lhsStart != rhsStart)
        return lhsStart < rhsStart ? -1 : 1; //ascending start time

      String lhsTitle = lhs.getTitle();
      String rhsTitle = rhs.getTitle();
      if (!Utility.isNullOrEmpty(lhsTitle) && !Utility.isNullOrEmpty(rhsTitle))
        return collator.compare(lhsTitle, rhsTitle);  //otherwise by title, locale aware
      else if (!Utility.isNullOrEmpty(lhsTitle) && Utility.isNullOrEmpty(rhsTitle))
        return -1;  //empty titles at end
      else if (Utility.isNullOrEmpty(lhsTitle) && !Utility.isNullOrEmpty(rhsTitle))
        return 1;
      else
        return 0;
    }
  };

  /**
   * The view scope is read from preferences once, here, and every event added later gets it as its
   * flags.
   */
  public DayCell(Context context, long dayId, int periodScope) {
    this.dayId = dayId;
    this.viewScope = getViewScope(context, periodScope);
    this.removedCount = 0;
  }

  /**
   * Get the stored view scope for a period type.
   * @param context to read persistent preferences
   * @param periodScope type of the period being shown
   * @return the stored week or month view scope, or 3 for other period types
   */
  public static int getViewScope(Context context, int periodScope) {
    // Period types 1, 3 and 5 read the week preference and 2, 4 and 6 the month preference. Any
    // other type, and any unset preference, gives 3.
    int result = 3;
    if ((periodScope == 1) ||
        (periodScope == 3) ||
        (periodScope == 5))
      result = Tech149Profile.getInt(context, "appWeekViewScope", 3);
    else if ((periodScope == 2) ||
             (periodScope == 4) ||
             (periodScope == 6))
      result = Tech149Profile.getInt(context, "appMonthViewScope", 3);
    return result;
  }

  public static void setViewScope(Context context, int periodScope, int flagWord) {
    // Only period types 1 and 2 store a value. Any other type leaves preferences unchanged.
    if (periodScope == 1)
      Tech149Profile.setInt(context, "appWeekViewScope", flagWord, false);
    else if (periodScope == 2)
      Tech149Profile.setInt(context, "appMonthViewScope", flagWord, false);
  }

  /** From a linear array of cells with nColumns length {rows}xnColumn, find how far to the right of the
   * cell specified by row and column the event continues in neighboring cells of the same row
   * @param row index of row 0 based of specified day
   * @param col index of column 0 based of specified day
   * @return 0 based column of the last cell in the row that still contains the event
   */
  static protected int findEndOffset(DayCell dayCells[], int nColumns, WeekViewEvent event, int row, int col) {
    if (dayCells == null)
      return 0;
    long uniqueId = event.getId();
    // Example: nColumns 7, row 1, col 2 gives offset 7, loc 9 and limit 13 (or less on a short
    // last row). If cells 10 and 11 hold the event but 12 does not, the result is column 4. The
    // starting cell itself is never checked.
    int offset = row * nColumns;
    int limit = Math.min(offset+nColumns, dayCells.length) - 1;
    int loc = offset + col;
    //test whether the adjacent cell has at least one instance of this uniqueId
    while (loc < limit) {
      if (!dayCells[++loc].containsEvent(uniqueId)) {
        --loc;
        break;
      }
    }
    return loc - offset;
  }

  /** From a linear array of cells with nColumns length {rows}xnColumn, find how far to the left of the
   * cell specified by row and column the event continues in neighboring cells of the same row
   * @param row index of row 0 based of specified day
   * @param col index of column 0 based of specified day
   * @return 0 based column of the first cell in the row that still contains the event
   */
  static protected int findStartOffset(DayCell[] dayCells, int nColumns, WeekViewEvent event, int row, int col) {
    // Column 0 is already the row start, so there is nothing to scan.
    if ((col == 0) || (dayCells == null))
      return 0;
    long uniqueId = event.getId();
    int offset = row * nColumns;
    int loc = offset + col;
    // test whether previous cell has at least one instance of this uniqueId
    while (loc > offset) {
      if (!dayCells[loc-1].containsEvent(uniqueId))
        break;
      --loc;
    }
    return loc - offset;
  }

  /** From a linear array of cells with nColumns length {rows}xnColumn, check the index of the event
   * in every cell of the specified row that contains it
   * @param row index of row 0 based of specified day
   * @return true iff all the cells in specified row that contain unique id have the same index
   */
  static protected boolean sameIndexAcross(DayCell[] dayCells, int nColumns, WeekViewEvent event, int row) {
    if (dayCells == null)
      return true;
    long uniqueId = event.getId();
    int offset = row * nColumns;
    int limit = Math.min(offset+nColumns, dayCells.length) - 1;
    int index = -1;
    int loc = offset;
    while (loc <= limit) {
      int pos = dayCells[loc++].indexOfEvent(uniqueId);
      // Cells without the event are skipped, so the result is true when no cell or only one cell
      // in the row holds it.
      if (pos == -1)
        continue;
      if (index == -1)
        index = pos;  //sticky until diff or tail end
      else if (index != pos)
        return false;
    }
    return true;
  }

  /**
   * Count the flagged instances of each event in a row of cells, set that count as the span of every
   * instance of the event in the row, and re-sort each cell
   * @param row number zero based offset into array for cells of this row
   */
  static protected void applyOverlapCounts(DayCell[] dayCells, int nColumns, int row) {
    // Pass 1 must cover the whole row before any span is written, because each instance gets the
    // row total. Only flagged instances count, and two instances in one cell count twice.
    HashMap<Long, Integer> counts = new HashMap<>();
    //pass 1, count flagged events per id
    int offset = row * nColumns;
    int limit = Math.min(offset+nColumns, dayCells.length) - 1;
    Integer lookup;
    for (int loc = offset; loc <= limit; ++loc) {
      DayCell cell = dayCells[loc];
      for (WeekViewEvent event : cell.getEvents()) {
        if (!event.isFlagged())
          continue;
        long uniqueId = event.getId();
        if ((lookup = counts.get(uniqueId)) == null)
          counts.put(uniqueId, 1);
        else {
          counts.remove(uniqueId);
          counts.put(uniqueId, lookup+1);
        }
      }
    }
    //pass 2, transfer span values to all item instances in row
    for (int loc = offset; loc <= limit; ++loc) {
      DayCell cell = dayCells[loc];
      for (WeekViewEvent event : cell.getEvents()) {
        lookup = counts.get(event.getId());
        // Events with no flagged instance in the row get span 1. Sorting afterwards moves the
        // widest events to the top of each cell.
        event.setSpan(lookup != null ? lookup : 1);
      }
      cell.sortEvents();
    }
  }

  /**
   * Add a new event to the list of calendar events in this cell
   */
  public void addEvent(int spanColumns, int columnOffset, int addedOffsets[], PaddedInstance instance) {
    WeekViewEvent weekViewEvent = new WeekViewEvent(dayId, spanColumns, columnOffset, addedOffsets, instance);
    weekViewEvent.setFlags(viewScope);
    events.add(weekViewEvent);
  }

  /**
   * If the cell holds more events than maxDeclined, remove events of icon type 5 beyond those that still fit,
   * keeping the earliest ones in list order.
   * @param maxDeclined maximum number of events to keep in cell.
   */
  public void trimDeclined(int maxDeclined) {
    // Example: 10 events, maxDeclined 6, 5 of type 5. Then initial is 5 and allowed is 1, so the
    // first type-5 event stays, 4 are removed and removedCount becomes 4. If other types alone
    // reach maxDeclined, every type-5 event goes and the cell can still hold more than
    // maxDeclined.
    int total = events.size();  //size before trimming, never modified after
    if (total <= maxDeclined)
      return;
    int declined = 0;
    for (WeekViewEvent event : events) {
      if (event.getIconType() == 5)
        ++declined;
    }
    if (declined == 0)
      return; //nothing to remove
    //remaining is the count of events of other icon types
    int initial = total - declined;
    int allowed = maxDeclined - initial;  //the number of type 5 events that still fit
    for (Iterator<WeekViewEvent> iterator = events.iterator(); iterator.hasNext();) {
      if (iterator.next().getIconType() == 5) {
        if (allowed <= 0)
          iterator.remove();
        else
          --allowed;
      }
    }
    // Set only when trimming ran. The early returns leave the earlier value.
    removedCount = total - events.size();
  }

  /**
   * @return the cell's calendar event at location index, 0 based, or null if out of range
   */
  public WeekViewEvent getEvent(int index) {
    return (index >= 0) && (index < events.size()) ? events.get(index) : null;
  }

  /**
   * @param id the uniqueId of an event to find
   * @return index in calendar events list of first match for uniqueId, or -1 if not found.
   */
  public int indexOfEvent(long id) {
    int index = 0;
    for (WeekViewEvent event : events) {
      if (event.getId() == id)
        return index;
      ++index;
    }
    return -1;
  }

  /**
   * Find the first event that contains the given coordinates
   * @return the contained calendar event, or null if it wasn't found.
   */
  public WeekViewEvent eventAt(float logicalX, float logicalY) {
    for (WeekViewEvent event : events) {
      if (event.containsPoint(logicalX, logicalY))
        return event;
    }
    return null;
  }

  public List<WeekViewEvent> getEvents() {
    return events;
  }

  public int getRemovedCount() {
    return removedCount;
  }

  public boolean containsEvent(long id) {
    return indexOfEvent(id) != -1;
  }

  public boolean isEmpty()  {
    return events.isEmpty();
  }

  public int size() {
    return events.size();
  }

  /**
   * Order calendar events with eventOrder
   */
  public void sortEvents() {
    Collections.sort(events, eventOrder);
  }
}
