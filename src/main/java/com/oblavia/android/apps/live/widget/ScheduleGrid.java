/*
 * Draws a 24-hour schedule view with a left gutter of hour labels, hour lines, one vertical band
 * per day column, a current-time line, and colored event boxes with wrapped title and location
 * text. Callers fill EventColumn objects through addEvent and pass them to setContent along with
 * parallel day and today-flag arrays. setContent lays out each column: it sorts events by start,
 * packs overlapping ones into side-by-side sub-columns, and widens them across free sub-columns.
 * onDraw maps minute offsets to y through the hour row height, then stores each drawn box in its
 * event so findEventAt can hit-test against the last drawing.
 */
package com.oblavia.android.apps.live.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.PaddedInstance;
import com.oblavia.android.apps.live.model.Tech149Event;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class ScheduleGrid extends View {
    /**
     * Screen density, read once at construction. Every density-scaled size here (margins, font
     * sizes, row height) is multiplied by it.
     */
    private float density;

    private static final int defaultGridColor = ThemeColors.gridColor;
    private static final int defaultLabelColor = ThemeColors.secondaryTextColor;
    private static final int nowLineColor = ThemeColors.NOW_LINE_COLOR;
    private static final int defaultEventTextColor = ThemeColors.contrastTextColor;

    private Paint gridPaint;
    private TextPaint labelPaint;
    private TextPaint eventPaint;

    /**
     * A single rectangle reused for the gutter, split strips and event boxes.
     * ScheduleEvent.setBounds copies its values, so reusing it later does not move stored bounds.
     */
    private RectF scratchRect = new RectF();
    /**
     * Shared scratch block. drawEventText sets it up for the title, reads back where the title
     * stopped, then sets it up again for the location.
     */
    private TextBlock textBlock = new TextBlock();

    /**
     * Parallel arrays, equal in length once setContent accepts them: the laid-out events, the day
     * value returned by columnAt, and a flag where 1 marks a column that turns on the now line.
     */
    private EventColumn[] columns = null;
    private int[] columnDays = null;
    private int[] todayFlags = null;
    /**
     * Divisor for column width in getGridColWidth. getViewColumns uses it only until setContent
     * supplies columnDays; after that the array length decides how many columns are drawn and
     * searched.
     */
    private int columnCount = 2;

    /**
     * -1 means not yet measured. getLabelWidth fills it on the first call, and nothing here clears
     * it.
     */
    private float cachedLabelWidth = -1;

    /**
     * Both colors start from theme defaults and can be replaced by setGridColor and setLabelColor.
     */
    private int labelColor = defaultLabelColor;
    private int gridColor = defaultGridColor;
    private int eventFontSize = 14;
    private int labelFontSize =12;

    /**
     * Orders events by ascending start minute, treating equal starts as equal. Collections.sort is
     * stable, so events with the same start keep the order they were added in.
     */
    private static final Comparator<ScheduleEvent> START_ORDER =
            new Comparator<ScheduleEvent>() {
                @Override
                public int compare(ScheduleEvent c1, ScheduleEvent c2) {
                    if (c1.startTime == c2.startTime) {
                        return 0;
                    }
                    return (c1.startTime < c2.startTime) ? -1 : 1;
                }
            };

    public ScheduleGrid(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initPaints();
    }

    /**
     * Draws the event's title, then its location, inside r, each wrapped by drawTextLines and
     * limited to the number of whole text lines that fit in the box height.
     */
    private void drawEventText(Canvas canvas, RectF r, ScheduleEvent event) {
        if (event == null) {
            return;
        }
        String title = event.getTitle();
        String location = event.getLocation();
        boolean hasTitle = !Utility.isEmpty(title);
        boolean hasLocation = !Utility.isEmpty(location);
        float textHeight = eventPaint.descent() - eventPaint.ascent();
        float x = r.left + 2 * density; //force left margin of 2
        // ascent is negative, so subtracting it puts the first baseline one ascent below the box
        // top and keeps the glyphs inside.
        float y = r.top - eventPaint.ascent();
        float maxWidth = r.width() - 2 * density;
        // For a box 3.5 text lines tall, maxLines is 3. With a location present the title may use
        // 2 lines, and the location gets 3 minus however many title lines were actually drawn.
        int maxLines = (int) (r.height() / textHeight);
        if (maxLines < 1) {
            return;
        }
        int linesDrawn = 0;
        eventPaint.setColor(event.getTextColor());
        if (hasTitle) {
            int maxTitleLines = maxLines;
            if (maxLines == 1) {
                maxTitleLines = 1;
            } else {
                if (hasLocation) {
                    maxTitleLines = maxLines - 1; //always save one line for location if one is available
                }
            }
            textBlock.setup(title, maxTitleLines, x, y, maxWidth, textHeight);
            drawTextLines(canvas, textBlock);
            // Continue from where the title stopped, so the location starts on the line after the
            // last title line.
            y = textBlock.y;
            linesDrawn = textBlock.linesDrawn;
        }
        if (hasLocation) {
            textBlock.setup(location, maxLines - linesDrawn, x, y, maxWidth, textHeight);
            drawTextLines(canvas, textBlock);
        }
    }

    /**
     * Input and output of drawTextLines. setup resets linesDrawn, and drawTextLines writes back
     * the line count and the y of the next free baseline.
     */
    private class TextBlock {
        String text;
        int maxLines;
        int linesDrawn;

        float x;
        float y;
        float maxWidth;
        float lineHeight;

        private void setup (String text, int maxLines, float x, float y, float maxWidth, float lineHeight) {
            this.text = text;
            this.maxLines = maxLines;
            this.linesDrawn = 0;

            this.x = x;
            this.y = y;

            this.maxWidth = maxWidth;
            this.lineHeight = lineHeight;
        }
    }


    /**
     * Returns the longest run of characters from start that measures within maxWidth, breaking
     * mid-word if needed. count grows one character at a time until the run is too wide or reaches
     * the end, and count - 1 characters are returned: if "Mee" fits but "Meet" does not, count
     * stops at 4 and "Mee" comes back. If the rest fits, the whole remainder is returned. Returns
     * null when not even one character fits.
     */
    private String fitSubstring(String s, int start, float maxWidth, Paint p) {
        if (s == null || p == null || start < 0) {
            return null;
        }

        // Fast path: a whole string that fits is returned without measuring prefixes.
        if (start == 0 && p.measureText(s) <= maxWidth) {
            return s;
        }

        int length = s.length();
        if (start >= length) {
            return null;
        }

        int count = 1;
        while (true) {
            if (count > length - start) break;
            if (p.measureText(s, start, start + count) > maxWidth) break;
            count++;
        }
        if (count < 2) {
            return null;
        }
        return s.substring(start, start + count - 1);
    }

    /**
     * Draws consecutive lines of text.text until maxLines is reached, the string is used up, or
     * fitSubstring returns null because a single character no longer fits. Each line moves the
     * baseline down by lineHeight.
     */
    private void drawTextLines (Canvas canvas, TextBlock text) {
        if (text == null) {
            return;
        }

        String str = text.text;

        if (Utility.isEmpty(str)) {
            return;
        }

        int startPos = 0;
        int length = str.length();

        float y = text.y;
        int lines = 0;

        while (lines < text.maxLines && startPos < length) {
            String s = fitSubstring(str, startPos, text.maxWidth, eventPaint);
            if (s == null) {
                break;
            }

            canvas.drawText(s, text.x, y, eventPaint);
            lines++;

            startPos += s.length();
            y += text.lineHeight;
        }
        // Written back so drawEventText knows how many lines the title used and where the next
        // line starts.
        text.linesDrawn = lines;
        text.y = y;
    }

    /**
     * Paints the gutter background, then labels and lines for hours 1 to 23 (the top and bottom
     * edges stand for hours 0 and 24), then a vertical divider between each pair of day columns.
     */
    private void drawGrid(Canvas canvas) {
        float gW = getGridColWidth();
        float gH = getHourRowHeight();
        float labelWidth = getLabelWidth();

        gridPaint.setColor(gridColor);
        labelPaint.setColor(labelColor);

        scratchRect.left = 0;
        scratchRect.right =labelWidth;
        scratchRect.top = 0;
        scratchRect.bottom = getHeight();
        // gridPaint uses FILL_AND_STROKE, so this fills the whole label gutter with the grid
        // color.
        canvas.drawRect(scratchRect, gridPaint);

        int hour;

        //Hour lines and labels
        for (hour=1; hour < 24; hour++) {
            String label;
            // Reset on every pass because the 12-hour branch leaves the paint at the smaller
            // suffix size.
            labelPaint.setTextSize(labelFontSize * density);
            if (AppConfig.is24HourFormat()) {
                label = String.format(Locale.US,"%02d", hour);
                // Subtracting half of descent plus ascent centers the text vertically on the hour
                // line at hour * gH.
                canvas.drawText(label, (labelWidth - labelPaint.measureText(label))/2, hour * gH - (labelPaint.descent() + labelPaint.ascent()) / 2, labelPaint);
            } else {
                boolean pm;
                // Maps 24-hour to 12-hour: hour 13 gives "1" with " PM", and hour 12 gives 0,
                // which is forced to "12 PM". Hour 0 never occurs because the loop starts at 1.
                int twelveHour = hour % 12;
                pm = (hour >= 12);
                if (pm && hour == 12) {//special case for 12PM
                    twelveHour = 12;
                }

                label = String.valueOf(twelveHour);
                float mainFieldWidth= labelPaint.measureText(label);
                String suffix = pm ? " PM" : " AM";
                // For superscript label section, use a smaller font
                labelPaint.setTextSize(labelFontSize  * density / 3f * 2f);
                float suffixWidth = labelPaint.measureText(suffix);
                labelPaint.setTextSize(labelFontSize * density); //restore initial labelPaint size

                // Horizontal: center text as a group
                // Vertical :  position main field. Superscript section will paint relative to that position
                float x = (labelWidth - mainFieldWidth - suffixWidth) / 2;
                float y = hour * gH - (labelPaint.descent() + labelPaint.ascent()) / 2;

                canvas.drawText(label, x,y, labelPaint);
                labelPaint.setTextSize(labelFontSize * density / 3f * 2f);
                // The suffix shares the main label's baseline and follows it directly, at
                // two-thirds size.
                canvas.drawText(suffix, x + mainFieldWidth, y, labelPaint);
            }
            float y = hour * gH;
            canvas.drawLine(labelWidth , y, (float) getWidth(), y, gridPaint);
        }

        // Starting at 1 skips the gutter edge. With 3 columns, dividers go at labelWidth + gW and
        // labelWidth + 2 * gW.
        for (int day = 1; day < getViewColumns(); day++) {
            float x = labelWidth + day * gW;
            canvas.drawLine(x, 0f, x, 0f + getHeight(), gridPaint);
        }
    }

    /**
     * Scans columns left to right, and each column's events in start order. Returns the first
     * event whose box from the last onDraw contains the point, or null when no content is set.
     */
    public ScheduleEvent findEventAt(float x, float y) {
        if (columns == null) {
            return null;
        }
        for (int i = 0; i < getViewColumns(); i++) {
            EventColumn column = columns[i];
            if (column != null) {
                if (column.isEmpty()) {
                    continue;
                }
                ScheduleEvent e = column.hitTest(x, y);
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    /**
     * Only y matters: the hour is y divided by the row height, truncated, so y = 100 with 48-unit
     * rows gives hour 2.
     */
    public int hourAt (float x, float y) {
        return (int)(y/getHourRowHeight());
    }

    public float getContentHeight() {
        return getHourRowHeight() * 24;
    }

    /**
     * Row height is 48 density-scaled units for event font sizes up to 14. Above that it scales
     * with the font at the same ratio, since 3.4285715 * 14 is 48, so a font size of 16 gives
     * about 54.9 units per hour.
     */
    private float getHourRowHeight() {
        float gridHeight = 48;
        if (eventFontSize > 14) {
            gridHeight = 3.4285715f * eventFontSize;
        }
        return gridHeight * density;
    }

    /**
     * Splits the width after the gutter evenly by columnCount, for example (400 - 40) / 3 = 120.
     */
    private float getGridColWidth() {
        return (getWidth() - getLabelWidth())/columnCount;
    }


    /**
     * Widest hour label plus 8 density units of padding. In 24-hour mode every two-digit label is
     * measured. In 12-hour mode the width is "12" at full size plus " PM" at two-thirds size, the
     * same sizes drawGrid uses.
     */
    public float getLabelWidth() {
        if (cachedLabelWidth != -1)  {
            return cachedLabelWidth;
        }
        String label;
        float w = 0;
        labelPaint.setTextSize(labelFontSize * density);
        if (AppConfig.is24HourFormat()) {
            for (int hour = 0; hour < 24; hour++) {
                label = String.format(Locale.US,"%02d", hour);
                float lw = labelPaint.measureText(label);
                if (lw > w) {w = lw;}
            }
        } else {
            w = labelPaint.measureText("12");
                labelPaint.setTextSize(labelFontSize * density / 3f * 2f);
            w += labelPaint.measureText(" PM");
        }
        cachedLabelWidth = w + 8 * density;
        return cachedLabelWidth;
    }

    public int getViewColumns() {
        if (columnDays != null) {
            return columnDays.length;
        }
        return columnCount;
    }

    /**
     * Returns the day value, not the index, of the column under x, with the index clamped to the
     * last column. With a 40-unit gutter and 100-unit columns, x = 250 gives 210 / 100 + 1 = 3,
     * which reads columnDays[2]. Needs content from setContent.
     */
    public int columnAt(float x, float y) {
        int i = (int)((x - getLabelWidth()) / getGridColWidth()) + 1;
        i = Math.min(i, columnDays.length);
        return columnDays[i - 1];
    }

    /**
     * Clamps the hour to 0..23 before converting, so asking for 24 or more gives the top of the
     * last row.
     */
    public float hourToY(int hour) {
        if (hour < 0) {
            hour = 0;
        } else if (hour >= 24) {
            hour = 23;
        }
        return  hour * getHourRowHeight();
    }

    /**
     * Accepts the three arrays only when none is null and all have the same length; otherwise the
     * earlier content stays. The arrays are copied, but the EventColumn objects are shared, and
     * laying each one out writes column assignments into its events.
     */
    public void setContent(EventColumn[] aColumns, int[] aColumnDays, int[] aTodayFlags) {
        if (aColumns == null || aColumnDays == null || aTodayFlags == null) {
            return;
        }
        final int iColumnLength = aColumns.length;
        final int iDayLength = aColumnDays.length;
        final int iTodayFlagLength = aTodayFlags.length;
        if (iColumnLength == iDayLength) {
            if (iColumnLength != iTodayFlagLength) {
                return;
            }
        } else {
            return;
        }

        columns = new EventColumn[iColumnLength];
        columnDays = new int[iDayLength];
        todayFlags = new int[iTodayFlagLength];
        for (int i = 0; i < iColumnLength; i++)  {
            columns[i] = aColumns[i];
            columnDays[i] = aColumnDays[i];
            todayFlags[i] = aTodayFlags[i];
            // Layout runs here, before any draw, so onDraw can rely on column, columnCount and
            // columnSpan being set.
            columns[i].layout();
        }
        DebugLog.log(DebugLog.LogCategory.WIDGETS, "ScheduleGrid", "setContent count: " + iColumnLength);
        invalidate();
    }

    /**
     * The grid is drawn first so events paint over it. Without content, only the empty grid
     * appears.
     */
    @Override
    public void onDraw(Canvas canvas) {
        drawGrid(canvas);
        if (columnDays == null) {
            return;
        }

        float gW = getGridColWidth();
        float gH = getHourRowHeight();
        float xStart = getLabelWidth();

        boolean hasToday = false;

        // now line
        //See if there is a day with today's date
        for (int i = 0; i < getViewColumns(); i++) {
            // Any column flagged 1 turns on the now line, which then spans every column, not only
            // the flagged one.
            if (todayFlags[i] ==   1) {
                hasToday = true;
                break;
            }
        }


        if (hasToday) {
            Calendar calendar = Calendar.getInstance();
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            gridPaint.setColor(nowLineColor);
            // Each minute adds gH / 60: at 14:30 with 48-unit rows, y is 14 * 48 + 24 = 696.
            float y = hour * gH + (gH/60) * minute;
            canvas.drawLine(xStart,  y, (float) getWidth(), y, gridPaint);
        }

        for (int i = 0; i < getViewColumns(); i++) {
            EventColumn events = columns[i];
            if (events == null) {
                continue;
            }
            if (events.isEmpty()) {
                continue;
            }
            List<ScheduleEvent> eventList = events.getEvents();
            for (ScheduleEvent e : eventList) {
                gridPaint.setColor(e.getColor());
                DebugLog.log(DebugLog.LogCategory.WIDGETS, "ScheduleGrid", "event: " + e.getTitle() + " mOCC=" + e.columnCount + " mOCS=" + e.columnSpan +
                        " mOCP=" + e.column + " gW=" + gW);
                // Each day column is split into columnCount equal sub-columns, and the box covers
                // columnSpan of them starting at its own column. With gW 120, columnCount 3,
                // column 1 and span 2: xWidth is 40, eLeft is 40 and nWidth is 80.
                float xWidth = gW / e.columnCount;
                float eLeft = xWidth * e.column;
                float nWidth = xWidth * e.columnSpan;
                int offset = 3;
                // Adds the day offset i * gW and a 3-unit inset. The right edge later subtracts
                // twice the inset, so neighbouring boxes keep a gap.
                float xEventLeft = xStart + eLeft + i * gW + offset * density;
                float margin = 0;
                if (e.displayEnd != e.endTime) { //i.e. event is shorter than its displayed box
                    //If event has height = 0 due to short duration, enforce a minimal
                    //height for it.
                    float minHeight = 4 * density;
                    //Draw the first chunk of a split event
                    float splitSection = 0.1f;
                    // For events shorter than the 30-minute display minimum, a strip 10% of the
                    // box width shows the real duration, and the main box is shifted right past
                    // it.
                    margin = splitSection * nWidth;
                    scratchRect.left = xEventLeft;
                    scratchRect.right = scratchRect.left + margin;
                    // Units per minute: with 48-unit rows this is 0.8, so a 10-minute event
                    // starting at minute 600 gets a strip from 483 to 488.
                    float minset = gH / 60;
                    scratchRect.top = minset * e.startTime + offset * density;
                    scratchRect.bottom = minset * e.endTime;
                    // A 2-minute event would end above its inset top, so it is raised to 4 units
                    // tall.
                    if (scratchRect.height() < minHeight) {
                        scratchRect.bottom = scratchRect.top + minHeight;
                    }
                    canvas.drawRect(scratchRect, gridPaint);
                    xEventLeft += margin;
                }
               // Draw the second chunk (or only chunk)
               scratchRect.left = xEventLeft;
               scratchRect.right = scratchRect.left + nWidth - margin - 2 * offset * density;
               float minset = gH / 60;
               scratchRect.top = minset * e.startTime + offset * density;
               // The main box always runs to displayEnd, so it is at least 30 minutes tall minus
               // the two insets.
               scratchRect.bottom = minset * e.displayEnd - offset * density;
               canvas.drawRect(scratchRect, gridPaint);
               // Only the main box is recorded, so findEventAt does not match points on the split
               // strip.
               e.setBounds(scratchRect);
               drawEventText(canvas, scratchRect, e);
            }
        }
    }

    /**
     * Width takes whatever the parent offers. Height is the full 24 rows unless the spec is
     * EXACTLY or an AT_MOST limit is smaller. At density 2 the content is 96 * 24 = 2304 pixels,
     * so AT_MOST 1000 yields 1000, while UNSPECIFIED yields 2304.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int h;
        int w;

        /* Compute desired height and width for our layout */
        final int modeH = MeasureSpec.getMode(heightMeasureSpec);
        final int modeW = MeasureSpec.getMode(widthMeasureSpec);
        final int sizeH = MeasureSpec.getSize(heightMeasureSpec);
        final int sizeW = MeasureSpec.getSize(widthMeasureSpec);


        int nW = sizeW;
        int nH = (int) (getHourRowHeight() * 24);

        h = nH;
        if (modeH == MeasureSpec.AT_MOST || modeH == MeasureSpec.EXACTLY) {
            if (modeH == MeasureSpec.EXACTLY || nH >= sizeH)
                h = sizeH;
        }
        w = Math.max(nW, getSuggestedMinimumWidth());
        h = Math.max(h, getSuggestedMinimumHeight());
        setMeasuredDimension(resolveSizeAndState(w, widthMeasureSpec, 0), resolveSizeAndState(h, heightMeasureSpec, 0));
        DebugLog.log(DebugLog.LogCategory.WIDGETS, "ScheduleGrid", "onMeasure returns: " + " mH=" + getMeasuredHeight() + " nW=" + getMeasuredWidth() + " nH=" + nH + " modeH=" + modeH +
                " modeW=" + modeW + " viewColumns=" + getViewColumns());
    }

    /**
     * Called once from the constructor. Label text size is set again on each draw, while event
     * text size changes only through setEventFontSize.
     */
    private void initPaints() {
        density = AppConfig.getDensity();
        gridPaint = new Paint();
        gridPaint.setStrokeWidth(1 * density);
        gridPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        gridPaint.setAntiAlias(true);

        labelPaint = new TextPaint();
        labelPaint.setAntiAlias(true);

        eventPaint = new TextPaint();
        eventPaint.setColor(defaultEventTextColor);
        eventPaint.setTextAlign(Paint.Align.LEFT);
        eventPaint.setTextSize(eventFontSize * density);
        eventPaint.setAntiAlias(true);
    }

    /**
     * Labels run 2 sizes smaller than event text above size 8, so 16 gives 14. Row height follows
     * eventFontSize on the next measure and draw, though this method requests neither, and the
     * cached label width keeps its first value.
     */
    public void setEventFontSize(int eventFontSize) {
        this.eventFontSize = eventFontSize;
        if (eventFontSize > 8) {
            this.labelFontSize = eventFontSize - 2;
        } else {
            this.labelFontSize =eventFontSize;
        }
        eventPaint.setTextSize(eventFontSize * density);
    }

    public void setGridColor (int gridColor) {
        this.gridColor = gridColor;
    }

    public void setLabelColor (int labelColor) {
        this.labelColor = labelColor;
    }

    /**
     * Sets only the width divisor; see getViewColumns for how many columns are drawn.
     */
    public void setViewColumns(int viewColumns) {
        columnCount  = viewColumns;
    }

    /**
     * Holds the events of one day column plus the sub-column count found by layout, which ranges
     * from 1 to 6 when the column has events.
     */
    public static class EventColumn {
        private int columnTotal = 0;
        private List<ScheduleEvent> events = new ArrayList<>();

        /**
         * Greedy packing in start order. Each pass fills one sub-column with events that do not
         * overlap the one placed just before them in that pass, using displayEnd so the 30-minute
         * minimum counts, and defers the rest. Only events still at -1 are considered. With
         * minutes A 540-600, B 570-630 and C 600-660, pass 0 puts A and C in column 0 and defers
         * B, and pass 1 puts B in column 1, giving columnTotal 2.
         */
        private void assignColumns() {
            int eventCount = events.size();
            if (eventCount == 0) {
                return;
            }
            // BusyCount = current column currently being scanned
            int busyCount = 0;
            boolean finished;
            do {
                ScheduleEvent lastScheduled = null;      // last event placed in the current column; null if none yet
                finished = true;
                // Scan through the event list, placing every event that has no column yet
                // into the current column unless it overlaps the event placed before it.
                for (int i = 0; i < eventCount; i++) {
                    ScheduleEvent event = events.get(i);
                    if (event.column == -1) {
                        if (lastScheduled == null)  {
                            event.column = busyCount;
                            lastScheduled = event;
                        } else if (event.startTime < lastScheduled.displayEnd) {
                            //overlaps, needs a later column
                            finished = false;
                        } else {
                            event.column = busyCount;
                            lastScheduled = event;
                        }
                    }
                }
                busyCount++;
            } while (!finished && busyCount <= 5); //if finished == false, repeat scan for a new column
            columnTotal = busyCount;
            // Events still unplaced after the last pass share the last column.
            for (ScheduleEvent event : events) {
                if (event.column == -1) {
                    // Only reachable after the sixth pass, so leftovers land in column 5 alongside
                    // what is already there.
                    event.column = busyCount - 1;
                }
            }
        }

        // Second pass: assigns column span
        private void assignSpans() {
            if (events.size() == 0) {
                return;
            }
            //mark last column (i.e., columnTotal-1) to have a span == 1. Then work right to left, across all columns
            //for every column, look for events in later columns that overlap the event
            //if found, span up to the nearest of them
            //otherwise, span to the last column

            //First set all the events in the last column
            for (ScheduleEvent e : events) {
                // Last-column events get span 1 and the full sub-column count, the base from which
                // earlier columns take their counts.
                if (e.column == columnTotal - 1) {
                    e.columnSpan = 1;
                    e.columnCount = columnTotal;
                }
            }
            if (columnTotal == 1) { //if the last column is the same as the first, we are done
                return;
            }

            // Right to left because spanEvent reads columnCount from events in later columns,
            // which must already be set.
            for (int column = columnTotal - 2; column >= 0; column--) {
                for (ScheduleEvent e: events) {
                    if (e.column != column) {
                        continue;
                    }
                    spanEvent(e);
                }
            }
        }

        // Packs overlapping events into columns.
        private void layout() {
            // Sorting must come first, because assignColumns compares each event only with the
            // last one placed, which assumes start order.
            columnTotal = 0;
            Collections.sort(events, START_ORDER);
            assignColumns();
            assignSpans();
        }


        // Return the ScheduleEvent at coordinate x,y ; null if none
        private ScheduleEvent hitTest(float x, float y) {
            // Events are tested in start order, and edges count as inside.
            for (ScheduleEvent evt : events) {
                if (evt.contains(x, y)) {

                return evt;
                }
            }
            return null;
        }

        /**
         * Returns the live list, not a copy; onDraw iterates it directly.
         */
        private List<ScheduleEvent> getEvents() {
            return events;
        }

        /**
         * Sets the width of an event not in the last column. Among later-column events that
         * overlap it in time, the span reaches the nearest one, and columnCount is the largest
         * count they carry, so A above (column 0, overlapping B with count 2) gets span 1 of 2,
         * half the width. With no overlap, columnCount becomes column + 1 with span 1, so a
         * column-0 event fills the whole day column.
         */
        private void spanEvent(ScheduleEvent evt) {
            if (evt == null) {
                return;
            }
            int evtStartTime = evt.startTime;
            int evtEndTime = evt.displayEnd;     // Use the displayed end time
            int evtColumn = evt.column;

            int minColSpan = 5;
            int colCount = 0;
            boolean foundCollision = false;
            for (ScheduleEvent evt1 : events) {
                if (evt1.column <= evtColumn) {
                    continue;
                }
                // Two events overlap when each starts before the other's displayed end; touching
                // ends do not count.
                if (!(evt1.startTime < evtEndTime && evt1.displayEnd > evtStartTime)) {
                    continue;// no overlap
                }
                //found at least one in a later column
                int colSpan;
                colSpan = evt1.column - evtColumn;
                int eventColCount = evt1.columnCount;
                if (colSpan < minColSpan) {
                    minColSpan = colSpan;
                }
                if (eventColCount > colCount)
                    colCount = eventColCount;
                foundCollision = true;
            }
            if (foundCollision) {
                evt.columnCount = colCount;
                evt.columnSpan = minColSpan;
            } else {
                evt.columnCount = evt.column + 1;
                evt.columnSpan = evt.columnCount - evtColumn;
            }
        }

        /**
         * Adds an event without laying it out; setContent does that. Times are minutes from the
         * top of the grid, since onDraw places them at gH / 60 units per minute.
         */
        public void addEvent(int startTime, int endTime, int[] colors, PaddedInstance paddedInstance) {
            ScheduleEvent event = new ScheduleEvent(startTime, endTime, colors, paddedInstance);
            events.add(event);
        }

        public boolean isEmpty() {
            return events.isEmpty();
        }
    }

/**
 * One event box: times in minutes, colors, the backing instance, layout results, and the bounds
 * from the last draw.
 */
public static class ScheduleEvent {
        private int startTime;
        private int endTime;
        /**
         * End used for layout and the main box, at least 30 minutes after start; endTime keeps the
         * real end for the split strip.
         */
        private int displayEnd;

        private int color;
        private int textColor;
        private PaddedInstance instance;
        /**
         * Owned copy of the last drawn box; it holds zeros until the first onDraw.
         */
        private RectF bounds;

        private int columnCount;
        /**
         * Starts at -1 until assignColumns places the event; columnCount and columnSpan are then
         * filled by assignSpans or spanEvent.
         */
        private int column;
        private int columnSpan;



        private int getColor() {
            return color;
        }

        private int getTextColor() {
            return textColor;
        }


        /**
         * Location text of the backing event, or null when the instance or its event is missing;
         * drawEventText treats null as no location.
         */
        private String getLocation() {
            if (this.instance == null) {
                return null;
            }

            Tech149Event event = instance.getEvent();
            if (event == null) return null;

            return event.getLocationText();
        }

        private String getTitle() {
            if (instance == null) {
                return null;
            }
            return instance.getTitle();
        }

        private boolean contains(float x, float y) {
            if (x < bounds.left || x > bounds.right || y < bounds.top || y > bounds.bottom) {
                return false;
            }
            return true;
        }

        /**
         * Copies the values instead of keeping rect, because onDraw passes its shared scratch
         * rectangle.
         */
        private void setBounds (RectF rect) {
            if (rect == null) {
                return;
            }
            bounds.left = rect.left;
            bounds.right = rect.right;
            bounds.top = rect.top;
            bounds.bottom = rect.bottom;
        }

    /**
     * Public so callers of findEventAt can reach the instance behind a tapped box.
     */
    public  PaddedInstance getInstance() {
            return instance;
    }

    /**
     * Private, so events are created only through EventColumn.addEvent.
     */
    private ScheduleEvent(int startTime, int endTime, int[] colors, PaddedInstance instance) {
            this.startTime = startTime;
            this.endTime = endTime;

            //force a minimum displayed length of 30min
            int displayDuration = endTime - startTime;
            // An event from 600 to 610 gets displayEnd 630; longer events keep their own end.
            if (displayDuration <  30) {
                this.displayEnd = startTime + 30;
            } else {
                this.displayEnd = endTime;
            }

            // colors[0] fills the box and colors[1] colors its text; without an array, both fall
            // back to theme colors.
            this.color = colors != null ? colors[0] :  ThemeColors.DEFAULT_COLOR;
            this.textColor = colors != null ? colors[1] : ThemeColors.contrastTextColor;
            this.instance = instance;
            this.columnCount = 0;
            this.column = -1;
            this.columnSpan = 0;
            this.bounds = new RectF();
        }
    }
}
