/*
 * Draws a month as rows of seven day cells on an Android Canvas: an optional left column of
 * week-of-year labels, grid lines, tinted backgrounds chosen by each day's status, a label and a
 * "+N" overflow count per cell, and stacked event boxes with text. setContent must run first with
 * four arrays of equal length; it copies them, derives rowCount and runs overlap counting for each
 * row. draw then sizes rows from height, topOffset and rowCount, may shrink the event font to fit,
 * and passes each event's box to setBounds on the event. findEventAt asks each DayCell for the
 * event at a point. The Paint and RectF fields are shared scratch state that every drawing method
 * reconfigures before use.
 */
package com.oblavia.android.apps.live.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;

import com.oblavia.android.apps.live.calutil.CalendarUtil;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

public class EventMonthViewGrid {
    private static final int DEFAULT_BACKGROUND_COLOR = ThemeColors.gridColor;
    private static final int DEFAULT_TEXT_COLOR = ThemeColors.textColor;
    private static final int DEFAULT_SELECTED_COLOR = ThemeColors.highlightColor;
    private static final int DEFAULT_SELECTED_TEXT_COLOR = DEFAULT_TEXT_COLOR;
    private static final int DEFAULT_DIMMED_TEXT_COLOR = DEFAULT_SELECTED_TEXT_COLOR;
    private static final int DEFAULT_MORE_TEXT_COLOR = ThemeColors.accentColor;
    private static final int DEFAULT_BORDER_COLOR = DEFAULT_BACKGROUND_COLOR;
    private static final int DEFAULT_EVENT_TEXT_COLOR = ThemeColors.contrastTextColor;

    private float width;
    private float height;
    /**
     * Display density from AppConfig; every text size and padding in points is multiplied by it.
     */
    private float scale;
    private Paint fillPaint;
    private TextPaint dayPaint;
    private TextPaint eventPaint;
    private RectF cellRect = new RectF();
    private RectF eventRect = new RectF();
    private WrappedText wrappedText = new WrappedText();
    /**
     * dayEvents, dates, counts and statuses are parallel, one entry per grid cell in row-major
     * order, and setContent keeps their lengths equal.
     */
    private DayCell[] dayEvents = null;
    private int[] dates = null;
    private int[] counts = null;
    /**
     * Status codes read by the drawing code: exactly 1 means selected, flag 2 means dimmed,
     * exactly 4 gets a faint fill.
     */
    private int[] statuses = null;
    /**
     * -1 means not measured yet; getLabelWidth fills it and setEventTextSize resets it.
     */
    private float labelWidth = -1;
    /**
     * Subtracted from height, so the grid rows share only the space left below this offset.
     */
    private int topOffset = 0;
    /**
     * Recomputed by setContent as the number of seven-day rows; 6 applies until then.
     */
    private int rowCount = 6;
    private int eventTextSize = 13;
    private int dayTextSize = 12;
    private int headerTextSize = 12;
    /**
     * Lets fitEventLines shrink the event font; setEventTextSize turns it off so a chosen size
     * stays fixed.
     */
    private boolean autoSize = true;
    private boolean showAllText = false;
    private int selectedColor = DEFAULT_SELECTED_COLOR;
    /**
     * With 0, dimmed cells are filled with color 0 and no alpha is applied to it.
     */
    private int cellColor = 0;
    private int moreTextColor = DEFAULT_MORE_TEXT_COLOR;
    private int textColor = DEFAULT_TEXT_COLOR;
    private int selectedTextColor = DEFAULT_SELECTED_TEXT_COLOR;
    private int dimmedTextColor = DEFAULT_DIMMED_TEXT_COLOR;
    private int gridColor = DEFAULT_BACKGROUND_COLOR;
    private boolean showWeekNumbers = true;
    /**
     * Result of findEventAt: the event found under the point and a count taken from its cell.
     */
    public static class HitResult {
        public WeekViewEvent event;
        public int eventIndex;
    }

    /**
     * Scratch holder reused for every wrapped block. drawWrappedLines reads the inputs and writes
     * back lineCount and y, the baseline after the last drawn line, so a subtitle can continue
     * under its title.
     */
    private class WrappedText {
        String text;
        int maxLines;
        int lineCount;
        float x, y;
        float lineHeight;
        float maxWidth;

        /**
         * Resets lineCount to 0 so a previous block's count never carries over.
         */
        private void init(String text, int maxLines, float x, float y, float maxWidth, float lineHeight) {
            this.text = text;
            this.maxLines = maxLines;
            this.lineCount = 0;
            this.x = x;
            this.y = y;
            this.maxWidth = maxWidth;
            this.lineHeight = lineHeight;
        }
    }

    public EventMonthViewGrid() {
        initPaints();
    }

    /**
     * Returns the longest run of characters from start that fits within maxWidth, growing one
     * character at a time. It returns null for null inputs, a start outside the text, or when not
     * even one character fits. Example: if "Meeting" from 0 overflows at 5 characters, count stops
     * at 5 and the 4-character "Meet" is returned.
     */
    private String measureLine(final String text, final int start, final float maxWidth, Paint paint) {
        if (text == null) return null;
        if (paint == null) return null;
        if (start < 0) return null;

        // Fast path only for a whole string that fits from its first character.
        if (start==0 && paint.measureText(text) <= maxWidth) {
            return text;
        }

        int count = 1;
        int len = text.length();

        if (start >= len) {
            return null;
        }
        len -= start;

        // If the rest fits, the loop ends with count one past the remaining length and the whole
        // remainder is returned.
        while (count <= len) {
            String str = text.substring(start, start + count);
            if (paint.measureText(str) > maxWidth) {
                break;
            }
            count++;
        }

        // count is still 1 only when the first character alone is too wide.
        if (count < 2) {
            return null;
        }

        int end = start + count - 1;
        return text.substring(start, end);
    }

    /**
     * Returns how many event lines, each the text height plus 2 * gridLineSize, fit into
     * gridHeight, never less than 1. With autoSize on, the font starts at eventTextSize and drops
     * by one point at most twice until a line takes no more than a third of gridHeight. The size
     * stays set on eventPaint, and draw relies on that. Example: a 24 px line in a 60 px area
     * gives 2.
     */
    private int fitEventLines(float gridHeight, float gridLineSize) {
        int fontSize = eventTextSize;

        if (autoSize) {
            eventPaint.setTextSize(fontSize * scale);
            // reduce the font size
            int tries = 2;
            while (tries > 0) {
                float lineHeight = eventPaint.descent() - eventPaint.ascent() + (2 * gridLineSize);
                if (lineHeight <= (gridHeight / 3.0f)) {
                    break;
                }
                tries--;
                fontSize -= 1;
                eventPaint.setTextSize(fontSize * scale);
            }
        }

        float lineHeight = eventPaint.descent() - eventPaint.ascent() + (2 * gridLineSize);
        // Casting truncates, so a partly fitting line is not counted; the max keeps at least one
        // slot even when no line fits.
        return Math.max((int) (gridHeight / lineHeight), 1);
    }

    private float getGridHeight() {
        return height - topOffset;
    }

    private float getRowHeight() {
        return getGridHeight() / rowCount;
    }

    /**
     * Width left after the week-number column, split into seven. Example: width 720 and label
     * width 40 give 97.14 per cell.
     */
    private float getCellWidth() {
        return (width - getLabelWidth()) / 7;
    }

    /**
     * Height of the strip at the top of each cell that holds the day label: one header-size text
     * line plus a line size above and below. As a side effect it sets dayPaint's text size to
     * headerTextSize.
     */
    private float getHeaderHeight() {
        float height = 0;
        float gridLineSize = 1.0f * scale;
        dayPaint.setTextSize(headerTextSize * scale);
        height += dayPaint.descent() - dayPaint.ascent();
        height += gridLineSize * 2;
        return height;
    }

    /**
     * With week numbers shown this reads dates[0]; before setContent the week number labels are skipped.
     */
    private void drawGrid(Canvas canvas) {
        float gridWidth = getCellWidth();
        float gridHeight = getRowHeight();
        float dNW = getLabelWidth();

        fillPaint.setColor(gridColor);
        // The label column is filled with gridColor before the numbers are written over it.
        if (showWeekNumbers && dates != null) {
            dayPaint.setTextAlign(Paint.Align.CENTER);
            dayPaint.setTextSize(dayTextSize * scale);
            cellRect.left = 0;
            cellRect.right = dNW;
            cellRect.top = 0;
            cellRect.bottom = getGridHeight();
            canvas.drawRect(cellRect, fillPaint);
            Calendar cal = Calendar.getInstance();
            // Starts at the first cell's date and adds 7 days per row, so each label is the week
            // of year of that row's first cell.
            cal.setTimeInMillis(CalendarUtil.julianDayToMillis(dates[0]));
            for (int row = 0; row < rowCount; ++row) {
                float xLabel = dNW / 2;
                float yLabel = row * gridHeight + gridHeight / 2 -
                        (dayPaint.descent() + dayPaint.ascent()) / 2;
                int weekNo = cal.get(Calendar.WEEK_OF_YEAR);
                String label = String.format(Locale.US, "%d", weekNo);
                canvas.drawText(label, xLabel, yLabel, dayPaint);
                cal.add(Calendar.DAY_OF_MONTH, 7);
            }
        }
        // Row 0 is skipped, so only the lines between rows are drawn, starting right of the label
        // column.
        for (int row = 0; row < rowCount; ++row) {
            float y = row * gridHeight;
            if (row != 0) {
                canvas.drawLine(dNW, y, width, y, fillPaint);
            }
        }
        // Columns 1 to 6 only: the six inner dividers, with no outer left or right edge.
        for (int col = 1; col < 7; ++col) {
            float x = dNW + col * gridWidth;
            canvas.drawLine(x, 0, x, 0 + getGridHeight(), fillPaint);
        }
    }

    /**
     * Fills selected or dimmed cells with selectedColor or cellColor at alpha 187, and cells whose
     * status is exactly 4 with DEFAULT_BORDER_COLOR at alpha 5. Each fill is inset by gridLineSize
     * on every side so the grid lines stay visible.
     */
    private void drawCellBackgrounds(Canvas canvas, float dNW, float gridWidth, float gridHeight, float gridLineSize) {
        int n = dayEvents.length;
        int row;
        int col;
        boolean isSelected;
        boolean isDimmed;

        for (int day = 0; day < n; ++day) {
            row = day / 7;
            col = day % 7;
            isSelected = statuses[day] == 1;
            isDimmed = Utility.hasFlag(statuses[day], 2);
            if (isSelected || isDimmed) {
                cellRect.left = gridLineSize + (col * gridWidth) + dNW;
                cellRect.right = cellRect.left + gridWidth - 2 * gridLineSize;
                cellRect.top = gridLineSize + (row * gridHeight);
                cellRect.bottom = cellRect.top + gridHeight - 2 * gridLineSize;
                int fillColor = isSelected ? selectedColor : cellColor;
                fillPaint.setColor(fillColor);
                if (fillColor != 0) {
                    ThemeColors.applyAlpha(fillPaint, 187);
                }
                canvas.drawRect(cellRect, fillPaint);
                // A selected or dimmed cell never also gets the status 4 fill.
                continue;
            }
            if (statuses[day] == 4) {
                float offset = gridLineSize;
                cellRect.left = offset + (col * gridWidth) + dNW;
                cellRect.right = cellRect.left + gridWidth - 2 * gridLineSize;
                cellRect.top = offset + (row * gridHeight);
                cellRect.bottom = cellRect.top + gridHeight - 2 * gridLineSize;
                int fillColor = DEFAULT_BORDER_COLOR;
                fillPaint.setColor(fillColor);
                ThemeColors.applyAlpha(fillPaint, 5);
                canvas.drawRect(cellRect, fillPaint);
            }
        }
    }

    /**
     * Fits the title and an optional subtitle into rect by whole lines; maxLines is the rect
     * height divided by the text height, and nothing is drawn below one line. The subtitle is used
     * only when the event's flags carry 2 and the subtitle is not empty. Example: a 50 px rect
     * with 16 px lines gives 3 lines; with a subtitle the title may take 2, and the subtitle gets
     * 3 minus the lines the title actually used.
     */
    private void drawEventText(Canvas canvas, RectF rect, WeekViewEvent event) {
        if (event == null) {
            return;
        }
        String title = event.getTitle();
        String subtitle = event.getSubtitle();
        boolean hasTitle = !Utility.isEmpty(title);
        boolean hasSubTitle = Utility.hasFlag(event.getFlags(), 2) && !Utility.isEmpty(subtitle);
        float lineHeight = eventPaint.descent() - eventPaint.ascent();
        float xText;
        float yText;
        int maxLines;
        int lineCount = 0;
        // Leaves 2 * scale of margin on the left and on the right.
        float maxWidth = rect.width() - (4 * scale);
        float dY = rect.height();

        maxLines = (int)(dY/lineHeight);
        if (maxLines < 1) {
            return;
        }

        xText = rect.left + (2 * scale);
        // ascent is negative, so this baseline puts the tops of the glyphs on the rect's top edge.
        yText = rect.top - eventPaint.ascent();
        eventPaint.setColor(event.getTextColor());
        if (hasTitle) {
            int maxTitleLines;
            // When only one line fits, the title keeps it and the subtitle gets 0 lines.
            if (maxLines == 1) {
                maxTitleLines = 1;
            }
            else if (hasSubTitle) {
                maxTitleLines = maxLines - 1;
            } else {
                maxTitleLines = maxLines;
            }
            wrappedText.init(title, maxTitleLines, xText, yText, maxWidth, lineHeight);
            drawWrappedLines(canvas, wrappedText);
            lineCount = wrappedText.lineCount;
            yText = wrappedText.y;
        }
        if (hasSubTitle) {
            wrappedText.init(subtitle, maxLines-lineCount, xText, yText, maxWidth, lineHeight);
            drawWrappedLines(canvas, wrappedText);
        }
    }

    /**
     * Breaks text at character positions using measureLine, not at word boundaries, and draws each
     * line at wt.x, moving down by lineHeight. It stops at maxLines, at the end of the text, or
     * when no character fits, then stores the count and the next baseline back into wt.
     */
    private void drawWrappedLines(Canvas canvas, WrappedText wt) {
        if (wt == null) {
            return;
        }
        String text = wt.text;
        if (Utility.isEmpty(text)) {
            return;
        }
        int length = text.length();
        float y = wt.y;
        int lineCount = 0;
        int cursor = 0;
        while (lineCount < wt.maxLines && cursor < length) {
            String str = measureLine(text, cursor, wt.maxWidth, eventPaint);
            if (str == null) {
                break;
            }
            canvas.drawText(str, wt.x, y, eventPaint);
            lineCount++;
            cursor += str.length();
            y += wt.lineHeight;
        }
        wt.lineCount = lineCount;
        wt.y = y;
    }

    /**
     * Predicts events per cell for a given pixel height and day count without needing setContent,
     * using the same sizing steps as draw. Example: 600 px and 42 days give 6 rows of 100 px each,
     * minus the header strip and two grid lines. Through fitEventLines it also leaves eventPaint's
     * text size set.
     */
    public int maxEventsFor(final int height, int numDays) {
        int rowCount = numDays/7;
        if (numDays % 7 != 0) {rowCount++;}

        float cellHeight = height/rowCount;
        float gridLineSize = 1.0f * scale;
        float headerHeight = getHeaderHeight();

        float gridHeight = cellHeight - headerHeight - (gridLineSize * 2);

        return fitEventLines(gridHeight, 2*scale);
    }

    /**
     * Width of the week-number column: the widest of the strings "0" to "52" at dayTextSize, plus
     * 4 * scale. The result is cached in labelWidth, and it is 0 whenever week numbers are hidden.
     */
    public float getLabelWidth() {
        if (!showWeekNumbers) {return 0f;}
        if (labelWidth != -1) return labelWidth;
        float dayNameStringWidth = 0;
        float width = 0;
        // Side effect: dayPaint keeps dayTextSize afterwards.
        dayPaint.setTextSize(dayTextSize * scale);
        for (int i = 0; i < 53; ++i) {
            String cur = String.format(Locale.US, "%d", i);
            float measured = dayPaint.measureText(cur);
            if (measured > width) {
                width = measured;
                dayNameStringWidth = measured;
            }
        }
        labelWidth = dayNameStringWidth + 4 * scale;
        return labelWidth;
    }

    /**
     * Does nothing, and the previous content stays, if any array is null or the lengths differ.
     * The arrays are copied into new ones, but the DayCell objects are shared with the caller.
     * rowCount rounds up: 42 cells give 6 rows, 40 give 6, 35 give 5.
     */
    public void setContent(final DayCell[] dayEvents, final int[] counts, final int[] dates, final int[] statuses) {
        if (dayEvents == null || counts == null || dates == null || statuses == null) return;
        int size = dayEvents.length;
        int size2 = counts.length;
        int size3 = dates.length;
        int size4 = statuses.length;
        if (size != size2) return;
        if (size != size3) return;
        if (size != size4) return;
        this.dayEvents = new DayCell[size];
        this.counts = new int[size2];
        this.dates = new int[size3];
        this.statuses = new int[size4];
        for (int i = 0; i < size; i++) {
            this.dayEvents[i] = dayEvents[i];
            this.counts[i] = counts[i];
            this.dates[i] = dates[i];
            this.statuses[i] = statuses[i];
        }
        rowCount = size/7;
        if (size % 7 != 0) {rowCount++;}
        // Runs overlap counting one seven-cell row at a time; draw later uses it to decide which
        // events span columns.
        for (int i = 0; i < rowCount; i++) {
            DayCell.applyOverlapCounts(this.dayEvents, 7, i);
        }
        DebugLog.log(DebugLog.LogCategory.WIDGETS, "EventMonthViewGrid", "setContent count: " + size);
    }

    /**
     * Draws the grid even with no content, then for each cell its label, its overflow count and up
     * to maxCellEvents event boxes stacked under the header strip.
     */
    public void draw(Canvas canvas) {
        drawGrid(canvas);
        if (dayEvents == null) {
            return;
        }

        float gridWidth = getCellWidth();
        float gridHeight = getRowHeight();
        float dNH = getHeaderHeight();
        float dNW = getLabelWidth();
        float gridLineSize = 1.0f * scale;
        float innerPadding = 2.0f * scale;

        // Vertical room for events: row height minus the header strip and a grid line at the top
        // and at the bottom.
        float eventHeight = gridHeight - dNH - (2 * gridLineSize);

        // This call also fixes eventPaint's size, so lineHeight is read only after it.
        int maxCellEvents = fitEventLines(eventHeight, innerPadding);
        float lineHeight = eventPaint.descent() - eventPaint.ascent();
        DebugLog.log(DebugLog.LogCategory.EXTDEBUG, "EventMonthViewGrid", "drawOnCanvas: " +
                        "textSizeEvent=" + eventPaint.getTextSize() +
                        " lineHeight=" + lineHeight +
                        " gridHeight=" + gridHeight +
                        " dNH=" + dNH +
                        " gridLineSize=" + gridLineSize +
                        " maxEvents=" + maxCellEvents);

        drawCellBackgrounds(canvas, dNW, gridWidth, gridHeight, gridLineSize);

        int n = dayEvents.length;
        int row;
        int col;
        int cellEventCount;
        int cellTotalEvents;
        float xTextLabel;
        float xTextCount;
        float yTextLabel;
        boolean isSelected;
        boolean isDimmed;
        DayCell dayCell;
        for (int day = 0; day < n; ++day) {
            row = day/7;
            col = day % 7;
            dayCell = dayEvents[day];

            if (dayCell == null || dayCell.isEmpty()) {
                cellEventCount = 0;
                cellTotalEvents = 0;
            }
            else {
                // trimDeclined runs first, so size() and getRemovedCount() below reflect what it
                // left.
                dayCell.trimDeclined(maxCellEvents);
                // cellTotalEvents is the number of boxes drawn and cellEventCount the number
                // hidden, shown as "+N". Example: 5 events, 1 removed and room for 3 give 3 boxes
                // and "+3"; 2 events with 1 removed give 2 boxes and "+1".
                if (dayCell.size() <= maxCellEvents) {
                    cellTotalEvents = dayCell.size();
                    cellEventCount = dayCell.getRemovedCount();
                }
                else {
                    cellTotalEvents = maxCellEvents;
                    cellEventCount = dayCell.size() + dayCell.getRemovedCount() - maxCellEvents;
                }
            }

            isSelected = statuses[day] == 1;
            isDimmed = Utility.hasFlag(statuses[day], 2);

            dayPaint.setTextAlign(Paint.Align.RIGHT);
            if (isSelected){
                dayPaint.setColor(selectedTextColor);
            } else {
                if (isDimmed){
                    dayPaint.setColor(dimmedTextColor);
                } else {
                    dayPaint.setColor(textColor);
                }
            }
            // The label is right-aligned inside the cell's top-right corner; the value drawn is
            // counts[day].
            xTextCount = ((col+1)*gridWidth) + dNW - (2*innerPadding);
            yTextLabel = (row*gridHeight) + (1*scale) - dayPaint.ascent();
            canvas.drawText(String.valueOf(counts[day]), xTextCount, yTextLabel, dayPaint);
            // The "+N" text is left-aligned at the top-left, two size steps smaller, and the size
            // is restored afterwards.
            if (cellEventCount > 0) {
                dayPaint.setTextAlign(Paint.Align.LEFT);
                xTextLabel = (col*gridWidth) + dNW + (2*innerPadding);
                // moreTextColor is used unless the selected or dimmed text color differs from
                // textColor, in which case that color wins.
                if (isSelected){
                    if (selectedTextColor != textColor) {
                        dayPaint.setColor(selectedTextColor);
                    }
                    else {
                        dayPaint.setColor(moreTextColor);
                    }
                } else {
                    if (isDimmed){
                        if (dimmedTextColor != textColor) {
                            dayPaint.setColor(dimmedTextColor);
                        }
                        else {
                            dayPaint.setColor(moreTextColor);
                        }
                    } else {
                        dayPaint.setColor(moreTextColor);
                    }
                }
                dayPaint.setTextSize((dayTextSize - 2) * scale);
                canvas.drawText("+"+String.valueOf(cellEventCount), xTextLabel, yTextLabel, dayPaint);
                dayPaint.setTextSize(dayTextSize * scale);
            }
            if (cellTotalEvents == 0) {
                continue;
            }

            float eventYPosition;
            // A lone event box is no taller than the cell is wide; several events split
            // eventHeight evenly.
            if (cellTotalEvents == 1) {
                eventYPosition = Math.min(eventHeight, gridWidth);
            }
            else {
                eventYPosition = eventHeight / cellTotalEvents;
            }

            // Starts below the header strip and moves down past each box plus innerPadding.
            float yOffset = row * gridHeight + dNH;
            int cellPos = 0;
            boolean drawFlag;

            Iterator<WeekViewEvent> it = dayCell.getEvents().iterator();

            // Ends when the events run out or cellPos reaches cellTotalEvents; cellTotalEvents is
            // at least 1 here.
            do {
                if (!it.hasNext()) {
                    break;
                }
                WeekViewEvent nextItem = it.next();

                float itemHeight = eventYPosition;
                drawFlag = true;

                fillPaint.setColor(nextItem.getFillColor());

                cellRect.left = (col * gridWidth) + dNW + innerPadding;
                // A flagged event that sits at the same index across the row is drawn once as a
                // wide box from its first column. Later columns skip drawing but still take a slot
                // and advance yOffset, which keeps the slots lined up. The height eventHeight /
                // maxCellEvents gives such boxes the same slot height in every column.
                if (!nextItem.isFlagged() || ! DayCell.sameIndexAcross(dayEvents, 7, nextItem, row)) {
                    cellRect.right = cellRect.left + gridWidth - innerPadding * 2;
                }
                else {
                    // event spans several columns of this row; only the first column draws it
                    int eventStartCol = DayCell.findStartOffset(dayEvents, 7, nextItem, row, col);
                    int eventEndCol = DayCell.findEndOffset(dayEvents, 7, nextItem, row, col);
                    drawFlag = col == eventStartCol;
                    itemHeight = eventHeight / maxCellEvents;
                    // Spans columns col to eventEndCol: from column 2 to 4, the box is three cells
                    // wide minus padding.
                    cellRect.right = cellRect.left + (((eventEndCol-col)+1) * gridWidth) - innerPadding * 2;
                    DebugLog.log(DebugLog.LogCategory.EXTDEBUG, "EventMonthViewGrid", "multiDayEvent: " + nextItem.getTitle() +
                        " cellPos=" + cellPos +
                        " col=" + col +
                        " row=" + row +
                        " drawItem=" + drawFlag +
                        " eventStartCol=" + eventStartCol +
                        " eventEndCol=" + eventEndCol);
                }
                cellRect.top = yOffset + innerPadding;
                cellRect.bottom = cellRect.top + itemHeight - innerPadding * 2;

                DebugLog.log(DebugLog.LogCategory.EXTDEBUG, "EventMonthViewGrid", "event: " + nextItem.getTitle() +
                        " cellPos=" + cellPos +
                        "gW=" + gridWidth +
                        " w=" + cellRect.width() +
                        " h=" + cellRect.height());

                if (drawFlag) {
                    canvas.drawRect(cellRect, fillPaint);

                    if (! showAllText) {
                        drawEventText(canvas, cellRect, nextItem);
                    }
                    else {
                        // lay out the title within the available width
                        float maxWidth = cellRect.width() - innerPadding * 2;
                        // The wrapped lines come back from getLines.
                        nextItem.layoutTitle(eventPaint, 99, maxWidth);

                        String[] lines = nextItem.getLines();

                        // draw text
                        if (lines != null && lines.length > 0) {
                            eventPaint.setColor(nextItem.getTextColor());
                            float lineYText = cellRect.top - eventPaint.ascent();
                            // The first line is always drawn; drawing stops once the next line's
                            // descent would pass the box bottom.
                            for (String line : lines) {
                                canvas.drawText(line, cellRect.left, lineYText, eventPaint);
                                lineYText += lineHeight;
                                if (lineYText + eventPaint.descent() > cellRect.bottom) {
                                    break;
                                }
                            }
                        }
                    }

                }
                // The bounds given to setBounds are one cell wide even when the drawn box spans
                // several columns.
                eventRect.left = cellRect.left;
                eventRect.right = cellRect.left + gridWidth - (2*innerPadding);
                eventRect.top = cellRect.top;
                eventRect.bottom = cellRect.bottom;
                nextItem.setBounds(eventRect, innerPadding);

                yOffset = cellRect.bottom + innerPadding;

                ++cellPos;

            }   while (cellPos < cellTotalEvents);
        }
    }

    void setShowAllText(boolean showAllText) {
        this.showAllText = showAllText;
    }

    /**
     * Shrinks the grid area; renderToBitmap's top translation is separate from this.
     */
    void setTopOffset(int top) {topOffset = top;}

    int getTopOffset() {
        return topOffset;
    }

    /**
     * draw sets dayPaint's color again for every cell, so this value matters mainly as the
     * unselected label color.
     */
    public void setTextColor(final int color) {
        this.textColor = color;
        dayPaint.setColor(color);
    }

    public void setSelectedColor(final int color) {
        selectedColor = color;
    }

    public void setSelectedTextColor(final int color) {
        selectedTextColor = color;
    }

    public void setCellColor(final int color) {
        cellColor = color;
    }

    public void setDimmedTextColor(final int color) {
        dimmedTextColor = color;
    }

    public void setMoreTextColor(final int clr) {
        moreTextColor = clr;
    }

    public void setGridColor(final int color) {
        this.gridColor = color;
        fillPaint.setColor(color);
    }

    /**
     * Reads density once into scale; the default sizes in points are converted to pixels here.
     */
    private void initPaints() {
        scale = AppConfig.getDensity();

        fillPaint = new Paint();
        fillPaint.setColor(DEFAULT_BACKGROUND_COLOR);
        fillPaint.setStrokeWidth(1.0f * scale);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillPaint.setAntiAlias(true);

        dayPaint = new TextPaint();
        dayPaint.setColor(DEFAULT_TEXT_COLOR);
        dayPaint.setTextAlign(Paint.Align.LEFT);
        dayPaint.setTextSize(dayTextSize * scale);
        dayPaint.setAntiAlias(true);

        eventPaint = new TextPaint();
        eventPaint.setColor(DEFAULT_EVENT_TEXT_COLOR);
        eventPaint.setTextAlign(Paint.Align.LEFT);
        eventPaint.setTextSize(eventTextSize * scale);
        eventPaint.setAntiAlias(true);
    }

    /**
     * Draws into the given bitmap shifted down by top and returns that same bitmap.
     */
    public Bitmap renderToBitmap(final Bitmap bitmap, float top) {
        final Canvas canvas = new Canvas(bitmap);
        canvas.translate(0, top);
        draw(canvas);
        return bitmap;
    }

    /**
     * Maps a pixel point to a date in dates: column from x after the label column, row from y,
     * index row * 7 + column, clamped to the last cell. Example: x 250, label 40 and cell width
     * 100 give column 2; y 130 with 100 px rows gives row 1, so index 9. Reads dates, so
     * setContent must have run.
     */
    public int getDayAt(float thisX, float thisY) {
        int column = (int) ((thisX - getLabelWidth()) / getCellWidth());
        int row = (int) (thisY / getRowHeight());
        int day = row*7 + column;
        day = Math.min(day, dates.length - 1);
        return dates[day];
    }

    public void setWidth(float w) {
        width = w;
    }

    /**
     * Later size and padding computations multiply by this value.
     */
    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setShowWeekNumbers(boolean showWeek) {
        showWeekNumbers = showWeek;
    }

    /**
     * Fixes the event font size and turns off autoSize shrinking. The day and header sizes are one
     * smaller above 8 (14 gives 13, while 8 stays 8), and labelWidth is cleared so it is measured
     * again.
     */
    public void setEventTextSize(int size) {
        eventTextSize = size;
        dayTextSize = (size > 8) ? size-1 : size;
        headerTextSize = (size > 8) ? size-1 : size;
        autoSize = false;
        eventPaint.setTextSize(size * scale);
        dayPaint.setTextSize(dayTextSize * scale);
        labelWidth = -1;
    }

    public void setHeight(float h) {
        height = h;
    }

    /**
     * Scans the cells in order and returns the first event that DayCell.eventAt reports at the
     * point, or null. eventIndex is set to that cell's size() plus getRemovedCount().
     */
    HitResult findEventAt(float thisX, float thisY) {
        if (dayEvents == null) {
            return null;
        }
        HitResult result = null;
        for (DayCell dayCell : dayEvents) {
            if (dayCell != null && !dayCell.isEmpty()) {
                WeekViewEvent item = dayCell.eventAt(thisX, thisY);
                if (item != null) {
                    result = new HitResult();
                    result.eventIndex = dayCell.size() + dayCell.getRemovedCount();
                    result.event = item;
                    break;
                }
            }
        }
        return result;
    }
}
