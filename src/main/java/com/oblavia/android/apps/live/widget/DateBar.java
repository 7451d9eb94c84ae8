/*
 * Draws a compact calendar strip: a row of seven weekday initials, then rows of seven day numbers,
 * with optional busy bars along the bottom of each day cell. Callers pass parallel per-day arrays
 * to setData, which copies them, then shrinks text size and padding until the grid fits the
 * available height and width, and invalidates. onMeasure repeats that fitting against the layout's
 * measure specs. onDraw lays cells out row-major from the same cell width and height that getDayAt
 * uses to map a touch back to a day key. Text sizes and paddings are kept in dp and multiplied by
 * the display density wherever pixels are needed.
 */
package com.oblavia.android.apps.live.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.oblavia.android.apps.live.calutil.CalendarUtil;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/*
 * Renders weekday headers above rows of date numbers
 */
public class DateBar extends View {
    
    /**
     * A busy interval within one day, in minutes from midnight, drawn as a colored segment of the
     * day's busy bar; flag bit 8 marks it all-day, and onDraw skips such blocks.
     */
    public static class BusyBlock {
        private int startMinute;
        private int endMinute;
        private int color;
        private int flags;
        /**
         * Maps the end minute onto the cell width over the 8am to 10pm window, clamped to the cell
         * edges. Example with cellWidth 84: an end of 720 (noon) is 240 minutes into the
         * 840-minute window, so the offset is 84 * 240 / 840 = 24.
         */
        private float getEndOffset(float cellWidth) {
            int relEndMinute = Math.max(0, endMinute - DateBar.DAY_START_MINUTES);
            if (relEndMinute > DateBar.DAY_EVENT_RANGE_MINUTES) {
                relEndMinute = DateBar.DAY_EVENT_RANGE_MINUTES;
            }
            return cellWidth * relEndMinute / DateBar.DAY_EVENT_RANGE_MINUTES;
        }
        /**
         * Same mapping as getEndOffset, applied to the start minute; a start before 8am yields 0
         * and one after 10pm yields the full cell width.
         */
        private float getStartOffset(float cellWidth) {
            int relStartMinute = Math.max(0, startMinute - DateBar.DAY_START_MINUTES);
            if (relStartMinute > DateBar.DAY_EVENT_RANGE_MINUTES) {
                relStartMinute = DateBar.DAY_EVENT_RANGE_MINUTES;
            }
            return cellWidth * relStartMinute / DateBar.DAY_EVENT_RANGE_MINUTES;
        }
        private boolean isAllDay() {
            return Utility.hasFlag(flags, 8);
        }
        private BusyBlock(int startMinute, int endMinute, int color, int flags) {
            this.startMinute = startMinute;
            this.endMinute = endMinute;
            this.color = color;
            this.flags = flags;
        }
    }

    /**
     * Busy blocks for a single day, in the order added; onDraw paints them in that order, so later
     * blocks cover earlier ones where they overlap.
     */
    public static class DayEvents {
        private List<BusyBlock> blocks = new ArrayList<BusyBlock>();
        private List<BusyBlock> getBlocks() {
            return blocks;
        }
        public void addBlock(int startMinute, int endMinute, int color, int flags) {
            BusyBlock block = new BusyBlock(startMinute, endMinute, color, flags);
            blocks.add(block);
        }
        public boolean isEmpty() {
            return blocks.isEmpty();
        }
    }

    private static final int DEFAULT_OTHER_MONTH_COLOR = ThemeColors.secondaryTextColor;
    private static final int DEFAULT_CURR_DAY_COLOR = ThemeColors.accentColor;
    private static final int DEFAULT_TODAY_COLOR = DEFAULT_CURR_DAY_COLOR;
    private static final int DEFAULT_SELECTED_COLOR = ThemeColors.contrastTextColor;
    private static final int DEFAULT_DAY_NUMBER_COLOR = ThemeColors.textColor;
    private static final int DEFAULT_DAY_BUSY_COLOR = DEFAULT_TODAY_COLOR;
    private static final int DEFAULT_OTHER_MONTH_TEXT_COLOR = DEFAULT_OTHER_MONTH_COLOR;
    private static final int DEFAULT_BUSY_BAR_COLOR = ThemeColors.BUSY_BAR;
    
    private Paint textPaint;
    private Paint circlePaint;
    private RectF cellRect = new RectF();
    
    /**
     * Parallel arrays indexed by cell position, row-major with seven cells per row; setData only
     * accepts them when all four have the same length.
     */
    private DayEvents[] dayEvents = null;
    private int[] dayNumbers = null;
    private int[] dayKeys = null;
    private int[] dayFlags = null;

    /**
     * Number of cells assumed before setData supplies real data; content height during early
     * measuring is based on it.
     */
    private int defaultNumberCount = 7;
    /**
     * Pixel width of one column; -1 until a fit or setCellWidth computes it, and set back to -1 by
     * setUseMaxWidth.
     */
    private float cellWidth = -1;
    private String[] dayNames = null;
    private float scale;
    /**
     * Explicit content size in pixels set by callers; -1 means unset, and fitting then falls back
     * to the view's own size or the measure spec.
     */
    private int contentWidth = -1;
    private int contentHeight = -1;
    
    /**
     * Text sizes and paddings in dp. The fit methods lower numberSize and cellPadX and keep
     * headerSize no larger than numberSize; they never raise them again.
     */
    private int  numberSize = 21;
    private int headerSize = 12;
    private int cellPadX = 6;
    private int cellPadY = 4;
    
    private int dayNumberColor = DEFAULT_DAY_NUMBER_COLOR;
    private int dayBusyColor = DEFAULT_DAY_BUSY_COLOR;
    private int todayColor = DEFAULT_TODAY_COLOR;
    private int currDayColor = DEFAULT_CURR_DAY_COLOR;
    private int headerColor = DEFAULT_OTHER_MONTH_COLOR;
    private int busyBarColor = DEFAULT_BUSY_BAR_COLOR;
    
    /**
     * A value of 2 draws today as a colored number with no circle, unless today is also selected.
     */
    private int todayStyle = 1;
    private boolean showBusy = false;
    private boolean useMaxWidth = true;
    private boolean showOtherMonthDays = true;

    private static final int DAY_START_MINUTES = 60 * 8; // 8am
    private static final int DAY_END_MINUTES = 60 * 22;  // 10pm
    /**
     * 840 minutes, spanning the full width of a cell's busy bar.
     */
    private static final int DAY_EVENT_RANGE_MINUTES = DAY_END_MINUTES - DAY_START_MINUTES;

    public DateBar(Context context, AttributeSet attrs) {
        super(context, attrs); 
        init();
    }

    /**
     * Uses the explicit content height when set, else the current view height; that height is 0
     * before layout, which turns the fit into a no-op.
     */
    private void fitHeight() {
        int contentHeight = this.contentHeight == -1 ? getHeight() : this.contentHeight;
        fitNumberSizeToHeight(contentHeight);
    }
    
    /**
     * Lowers numberSize one step at a time until the header plus all rows fit, stopping at 8 even
     * if they still do not fit. getContentHeight is recomputed on each pass because the cell
     * height depends on the text size.
     */
    private void fitNumberSizeToHeight(float maxHeight) {
        if (maxHeight <= 0) {
            return;
        }
        while (getContentHeight() > maxHeight) {
            if (numberSize <= 8) {
                break;
            }
            --numberSize;
            if (headerSize > numberSize) {
                headerSize = numberSize;
            }
        }
    }

    private void fitWidth() {
        int contentWidth = this.contentWidth == -1 ? getWidth() : this.contentWidth;
        fitCellWidth(contentWidth);
    }

    /**
     * Shrinks in two stages: first the horizontal padding, down to the vertical padding, then the
     * number size, down to 8. Example at density 2 with the widest number 20px and maxWidth 280:
     * cellPadX 6 gives (20 + 24) * 7 = 308, which is too wide; cellPadX 5 gives (20 + 20) * 7 =
     * 280, which fits, so the number size is unchanged. With no day numbers set, the width is
     * padding only.
     */
    private void fitCellWidth(float maxWidth) {
        if (maxWidth <= 0) {
            return;
        }
        float nw = getMaxNumberWidth() + 2 * cellPadX * scale;
        float width = nw * 7;
        while (width > maxWidth) {
            if (cellPadX <= cellPadY) {
                break;
            }
            --cellPadX;
            nw = getMaxNumberWidth() + 2 * cellPadX * scale;
            width = nw * 7;
        }
        while (width > maxWidth) {
            if (numberSize <= 8) {
                break;
            }
            --numberSize;
            nw = getMaxNumberWidth() + 2 * cellPadX * scale;
            width = nw * 7;
        }
        if (headerSize > numberSize) {
            headerSize = numberSize;
        }
        // The final column width comes from setCellWidth, so with useMaxWidth the shrinking above
        // affects only text and padding, not the column width.
        setCellWidth(maxWidth);
    }
    
    // May pass days before a month, but counts until the first of a month again. 
    public static int countVisibleDays(int dateN, int numberCount) {
        // Walks forward one day at a time from the start date, flipping showingNextMonth at each
        // 1st of a month. It stops at a whole number of weeks only while the flag is off, so the
        // count runs through the first month it enters and ends at the next week boundary.
        // Example: starting on the 28th of a 31-day month followed by a 30-day month, the 1st is
        // reached at n=4, the next 1st at n=34, and the loop stops at n=35. If no 1st falls within
        // the first eight days, it stops at n=7. The result never exceeds numberCount.
        boolean showingNextMonth = false;
        Calendar cal = Calendar.getInstance();
        long dateKey = CalendarUtil.julianDayToMillis(dateN);
        cal.setTimeInMillis(dateKey);
        int n;
        for (n=0; n<numberCount; ++n) {
            if (cal.get(Calendar.DAY_OF_MONTH) == 1) {
                showingNextMonth = !showingNextMonth;
            }
            if (!showingNextMonth) {
                if (n > 0 && (n % 7) == 0) {
                    break;
                }
            }
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        return n;
    }
    
    
    /**
     * Reads the display density before any size is computed; every dp value in this class is
     * multiplied by scale.
     */
    private void init() {
        scale = AppConfig.getDensity();
        textPaint = new Paint();
        textPaint.setColor(dayNumberColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(numberSize * scale);
        textPaint.setAntiAlias(true);
        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        loadDayNames();
    }
    
    /**
     * Height of the busy strip at the bottom of each cell: 4dp when busy display is on, otherwise
     * nothing.
     */
    private float getBusyHeight() {
        if (showBusy) {
            return 4 * scale;
        }
        return 0;
    }

    /**
     * Cell height is both vertical paddings plus the font's ascent-to-descent span plus the busy
     * strip. It leaves textPaint set to the number size, so callers that need another size must
     * set it afterwards.
     */
    private float getCellHeight() {
        float numHeight = cellPadY * scale * 2;
        textPaint.setTextSize(numberSize * scale);
        numHeight += textPaint.descent() - textPaint.ascent();
        return numHeight + getBusyHeight();
    }
    
    private float getCellWidth() {
        return cellWidth;
    }
    
    /**
     * Like getCellHeight, but at the header size and without a busy strip; it also leaves
     * textPaint at the header size.
     */
    private float getHeaderHeight() {
        float numHeight = cellPadY * scale * 2;
        textPaint.setTextSize(headerSize * scale);
        numHeight += textPaint.descent() - textPaint.ascent();
        return numHeight;
    }

    /**
     * Measures every day number at the current size and returns the widest, so two-digit numbers
     * set the column width; returns 0 when no data is set.
     */
    private float getMaxNumberWidth() {
        if (dayNumbers == null) {
            return 0;
        }
        float maxWidth = 0;
        textPaint.setTextSize(numberSize * scale);
        for (int n=0; n<dayNumbers.length; ++n) {
            int dayNumber = dayNumbers[n];
            float n0Width = textPaint.measureText(String.valueOf(dayNumber));
            if (n0Width > maxWidth) {
                maxWidth = n0Width;
            }
        }
        return maxWidth;
    }
    
    private int getNumberCount() {
        if (dayNumbers == null) {
            return defaultNumberCount;
        }
        return dayNumbers.length;
    }
    
    /**
     * Rotates the weekday initials so that column 0 is the configured first day of the week. The
     * array is read at index day2 - 1, so Calendar.SUNDAY (1) maps to index 0, and a first day of
     * Monday (2) reads indices 1 through 6 and then 0. An out-of-range setting falls back to
     * Sunday.
     */
    private void loadDayNames() {
        String[] dayNamesArray = AppConfig.getDayInitials();
        dayNames = new String[7];
        int day2 = AppConfig.getFirstDayOfWeek2();
        if (day2 < 1 || day2 > 7) {
            day2 = Calendar.SUNDAY;
        }
        for (int n=0; n<7; ++n) {
            dayNames[n] = dayNamesArray[day2 - 1];
            ++day2;
            if (day2 > 7) {
                day2 = Calendar.SUNDAY;
            }
        }
    }
    
    /**
     * With useMaxWidth the seven columns split the whole width, e.g. 280 / 7 = 40. Otherwise each
     * column is just wide enough for the widest number plus padding, and maxWidth is ignored.
     */
    private void setCellWidth(float maxWidth) {
        if (useMaxWidth) {
            cellWidth = maxWidth / 7.0F;
        }
        else {
            cellWidth = getMaxNumberWidth() + 2 * cellPadX * scale;
        }
    }
    
    /**
     * Maps a touch point to a day key using the same row-major geometry as onDraw. Example: header
     * 30px and cells 40 by 40; a touch at x=100, y=115 gives row (115 - 30) / 40 = 2 and column
     * 100 / 40 = 2, so index 2 * 7 + 2 = 16. Touches on the header or before the first cell give
     * the first key, and touches past the last cell give the last key.
     */
    public int getDayAt(float x, float y) {
        float cellY0 = getHeaderHeight();
        if (y <= cellY0) {
            // click on header, return first day
            return dayKeys[0];
        }
        int n = getNumberCount();
        if (n <= 0) {
            return -1;
        }
        int n0 = ((int) ((y - cellY0) / getCellHeight())) * 7 + ((int) (x / getCellWidth()));
        if (n0 >= n) {
            return dayKeys[n - 1];
        }
        if (n0 < 0) {
            return dayKeys[0];
        }
        return dayKeys[n0];
    }
    
    /**
     * Integer division counts only complete weeks: 35 cells give 5 rows, and 10 cells give 1.
     */
    public float getContentHeight() {
        int n = getNumberCount();
        return getHeaderHeight() + getCellHeight() * (n / 7);
    }
    
    public boolean isInHeader(float x, float y) {
        if (y <= getHeaderHeight()) {
            return true;
        }
        return false;
    }
    
    /**
     * Keeps the previous data without notice when any array is null or the lengths differ. The
     * values are copied into new arrays, but the DayEvents objects are still shared with the
     * caller. Height is fitted before width, and both fits only shrink sizes, so a later call with
     * narrower numbers does not enlarge the text again.
     */
    public void setData(DayEvents[] dayEvents, int[] dayNumbers, int[] dayKeys, int[] dayFlags) {
        if (dayEvents == null || dayNumbers == null) {
            return;
        }
        if (dayKeys == null || dayFlags == null) {
            return;
        }
        int eventCount = dayEvents.length;
        int numberCount = dayNumbers.length;
        int keyCount = dayKeys.length;
        int flagCount = dayFlags.length;
        if (numberCount != keyCount) {
            return;
        }
        if (numberCount != flagCount) {
            return;
        }
        if (numberCount != eventCount) {
            return;
        }
        this.dayEvents = new DayEvents[eventCount];
        this.dayNumbers = new int[numberCount];
        this.dayKeys = new int[keyCount];
        this.dayFlags = new int[flagCount];
        for (int n=0; n<numberCount; ++n) {
            this.dayEvents[n] = dayEvents[n];
            this.dayNumbers[n] = dayNumbers[n];
            this.dayKeys[n] = dayKeys[n];
            this.dayFlags[n] = dayFlags[n];
        }
        loadDayNames();
        fitHeight();
        fitWidth();
        invalidate();
    }
    
    /**
     * Replaces the sizes directly and does not refit, remeasure or redraw; a later fit can still
     * shrink them.
     */
    public void setNumberStyle(int textSize, int cellPadX, int cellPadY) {
        this.numberSize = textSize;
        this.cellPadX = cellPadX;
        this.cellPadY = cellPadY;
        textPaint.setTextSize((float) textSize * scale);
    }
    
    public void setShowBusy(boolean showBusy) {
        this.showBusy = showBusy;
    }
    
    public void setShowOtherMonthDays(boolean showOtherMonthDays) {
        this.showOtherMonthDays = showOtherMonthDays;
    }

    /**
     * Draws the header row, then each cell in row-major order: busy strip first, then the optional
     * circle, then the number, so the number stays on top. Per-day flag bits are 1 today, 2
     * selected, 4 other month and 0x20 dimmed.
     */
    @Override
    public void onDraw(Canvas canvas) {
        if (dayNumbers == null) {
            return;
        }
        float cellMidX;
        float cellMidY;
        float textX0; 
        float textY0;
        final float cellW = getCellWidth();
        final float numberCellHeight = getCellHeight();
        final float headerHeight = getHeaderHeight();
        final float busyHeight = getBusyHeight();
        final float cellHeight = numberCellHeight - busyHeight; // not including busy block
        float x0; 
        float y0;
        float x1; 
        float y1;
        // Difference between the longer and shorter side of the number area; the circle code uses
        // it to center its square bounds along the longer side.
        final float adjust = Math.abs(cellW - cellHeight);
        
        textPaint.setTextSize(headerSize * scale);
        textPaint.setColor(headerColor);
        // Ascent is negative, so subtracting half of descent plus ascent moves the baseline until
        // the glyphs sit vertically centered in the header.
        float headTextY = headerHeight / 2 - (textPaint.descent() + textPaint.ascent()) / 2;
        for (int n=0; n<7; ++n) {
            textX0 = cellW * n + cellW / 2;
            canvas.drawText(dayNames[n], textX0, headTextY, textPaint);
        }
        // Must follow the header pass, because the header size was set on the shared textPaint.
        textPaint.setTextSize(numberSize * scale);
        int n = getNumberCount();
        for (int n0 = 0; n0 < n; ++n0) {
            int dayNumber = dayNumbers[n0];
            int dateFlags = dayFlags[n0];
            int row = n0 / 7;
            int col = n0 % 7;
            boolean isToday = (dateFlags & 1) == 1;
            boolean isSelected = (dateFlags & 2) == 2;
            boolean isOtherMonth = (dateFlags & 4) == 4;
            boolean isDimmedDay = (dateFlags & 0x20) == 0x20;
             
            // display busy info
            if (!isOtherMonth && showBusy) {
                // The strip is the bottom busyHeight pixels of the cell, painted in busyBarColor;
                // other-month days get no strip.
                y0 = row * numberCellHeight + headerHeight;
                y1 = y0 + numberCellHeight;
                textPaint.setColor(busyBarColor);
                cellRect.top = y1 - busyHeight;
                y0 = cellRect.top;
                y1 = y0 + busyHeight;
                cellRect.bottom = y1;
                x0 = cellW * col;
                x1 = x0 + cellW;
                cellRect.left = x0;
                cellRect.right = x1;
                canvas.drawRect(cellRect, textPaint);
                // Draw any events.
                if (dayEvents[n0] != null && !dayEvents[n0].isEmpty()) {
                    for (BusyBlock block : dayEvents[n0].getBlocks()) {
                        if (block.isAllDay()) {
                            continue;
                        }
                        // Only left and right change per block, so every block covers the same
                        // vertical strip; e.g. 9:00 to 12:00 in an 84px cell spans 6 to 24px from
                        // the cell's left edge.
                        textPaint.setColor(block.color);
                        cellRect.left = x0 + block.getStartOffset(cellW);
                        cellRect.right = x0 + block.getEndOffset(cellW);
                        canvas.drawRect(cellRect, textPaint);
                    }
                }
            }
            // Color order for plain days: dimmed comes first; then days with events use
            // dayBusyColor, days without events use the number color, and other-month days use the
            // secondary color or are skipped when hidden.
            if (!isToday && !isSelected) {
                if (isDimmedDay) {
                    textPaint.setColor(dayBusyColor);
                }
                else if (dayEvents[n0] == null || dayEvents[n0].isEmpty()) {
                    if (isOtherMonth) {
                        if (showOtherMonthDays) {
                            textPaint.setColor(DEFAULT_OTHER_MONTH_TEXT_COLOR);
                        }
                        else {
                            // Skipping here also skips the number, and other-month days never get
                            // a busy strip, so nothing is drawn for the cell.
                            continue;
                        }
                    }
                    else {
                        textPaint.setColor(dayNumberColor);
                    }
                }
                else {
                    textPaint.setColor(dayBusyColor);
                }
            }
            else {
                // draw the day as a circle
                if (!isToday || isSelected || todayStyle != 2) {
                    // The circle is a square whose side is the shorter cell side minus 2dp, inset
                    // 1dp and centered along the longer side. Example at density 1 with cells 60
                    // wide and 40 high: size 38 and adjust 20, so it spans x from 11 to 49,
                    // centered on 30.
                    float size;
                    x0 = 1 * scale;
                    y0 = 1 * scale;
                    // more width than height?
                    if (cellW >= cellHeight) {
                        size = cellHeight - 2 * scale;
                        x0 += adjust / 2;
                    }
                    else {
                        size = cellW - 2 * scale;
                        y0 += adjust / 2;
                    }
                    y0 += headerHeight;
                    y0 += row * numberCellHeight;
                    cellRect.top = y0;
                    x0 += col * cellW;
                    cellRect.left = x0;
                    cellRect.bottom = cellRect.top + size; 
                    cellRect.right = cellRect.left + size;
                    circlePaint.setColor(isSelected ? currDayColor : todayColor);
                    canvas.drawOval(cellRect, circlePaint);
                    textPaint.setColor(DEFAULT_SELECTED_COLOR);
                }
                else {
                    // Today with style 2 and not selected: no circle, only the number in the today
                    // color.
                    textPaint.setColor(todayColor);
                }
            }
            cellMidX = (col * cellW) + (cellW / 2);
            // Centers the number in the area above the busy strip, not in the whole cell.
            cellMidY = (row * numberCellHeight) + headerHeight + (cellHeight / 2);
            textX0 = cellMidX; 
            textY0 = cellMidY - (textPaint.descent() + textPaint.ascent()) / 2;
            canvas.drawText(String.valueOf(dayNumber), textX0, textY0, textPaint);
        }
    }
    
    /**
     * Fits text and padding to whatever bounds exist: an EXACTLY or AT_MOST spec, an explicit
     * content size, or the smaller of the two when both are present. An UNSPECIFIED spec with no
     * content size leaves the sizes as they are.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        boolean fitHeight = false;
        boolean fitWidth = false;
        
        int modeH = MeasureSpec.getMode(heightMeasureSpec);
        int modeW = MeasureSpec.getMode(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        int w = MeasureSpec.getSize(widthMeasureSpec);
        
        if (modeH == MeasureSpec.EXACTLY || modeH == MeasureSpec.AT_MOST) {
            fitHeight = true;
        }
        if (modeW == MeasureSpec.EXACTLY || modeW == MeasureSpec.AT_MOST) {
            fitWidth = true;
        }
        
        boolean setHeight = contentHeight != -1;
        boolean setWidth = contentWidth != -1;

        // set content height and/or content width
        if (fitHeight && setHeight) {
            fitNumberSizeToHeight(Math.min(contentHeight, h));
        }
        else if (fitHeight) {
            fitNumberSizeToHeight(h);
        }
        else if (setHeight) {
            fitNumberSizeToHeight(contentHeight);
        }

        if (fitWidth && setWidth) {
            fitCellWidth(Math.min(contentWidth, w));
        }
        else if (fitWidth) {
            fitCellWidth(w);
        }
        else if (setWidth) {
            fitCellWidth(contentWidth);
        }
        else {
            // With no width bound at all, switches permanently to natural-width columns; since
            // useMaxWidth is now false, setCellWidth ignores w and uses the widest number plus
            // padding.
            if (useMaxWidth) {
                setUseMaxWidth(false);
                setCellWidth(w);
            }
        }
        
        // set height and width
        int nH = (int) getContentHeight() + 1;
        // Both natural sizes get +1 to cover the fraction dropped by the int cast.
        int nW = (int) (getCellWidth() * 7) + 1;
        int mH;
        int mW;
        if (modeH == MeasureSpec.EXACTLY) {
            mH = h;
        }
        else if (modeH == MeasureSpec.AT_MOST) {
            mH = h;
            if (nH < h) {
                mH = nH;
            }
        }
        else {
            mH = nH;
        }
        // Full-width columns take the spec width in every mode. Natural-width columns use it with
        // EXACTLY, take the smaller of it and the natural width with AT_MOST, and take the natural
        // width with UNSPECIFIED.
        if (useMaxWidth) {
            mW = w;
        }
        else {
            if (modeW == MeasureSpec.UNSPECIFIED) {
                mW = nW;
            }
            else if (modeW == MeasureSpec.AT_MOST) {
                mW = w;
                if (nW < w) {
                    mW = nW;
                }
            }
            else {
                mW = w;
            }
        }
        mH = Math.max(mH, getSuggestedMinimumHeight());
        mW = Math.max(mW, getSuggestedMinimumWidth());
        setMeasuredDimension(resolveSizeAndState(mW, widthMeasureSpec, 0),
                resolveSizeAndState(mH, heightMeasureSpec, 0));
        DebugLog.log(DebugLog.LogCategory.WIDGETS, "DateBar", "onMeasure returns:  mH=" + getMeasuredHeight() + " mW=" + getMeasuredWidth() +
                    " nH=" + nH + " modeH=" + modeH + 
                    " nW=" + nW + " modeW=" + modeW + 
                    " w=" + w + " h=" + h +
                    " numberSize=" + numberSize + 
                    " numberCount=" + getNumberCount() + 
                    " mCH=" + contentHeight + " mCW=" + contentWidth
                );
    }
    
    public void setBusyBarColor(int color) {
        busyBarColor = color;
    }
    
    public void setContentHeight(int height) {
        contentHeight = height;
    }
    
    public void setContentWidth(int width) {
        contentWidth = width;
    }
    
    public void setCurrDayColor(int cellColor2) {
        currDayColor = cellColor2;
    }
    
    public void setDayBusyColor(int color) {
        dayBusyColor = color;
    }
    
    
    public void setDayNumberColor(int color) {
        dayNumberColor = color;
    }
    
    public void setHeaderColor(int color) {
        headerColor = color;
    }

    /**
     * Used only until setData supplies day numbers; their count takes over from then on.
     */
    public void setNumberCount(int numberCount) {
        defaultNumberCount = numberCount;
    }
    
    public void   setNumberPadY(int padding) {
        cellPadY = padding;
    }
    
    public void setTodayColor(int cellColor2) {
        todayColor = cellColor2;
    }
    
    public void setTodayStyle(int style) {
        todayStyle = style;
    }
    
    /**
     * Resetting cellWidth to -1 makes the next fit or measure pass recompute it.
     */
    public void setUseMaxWidth(boolean useMaxWidth) {
        this.useMaxWidth = useMaxWidth;
        cellWidth = -1;
    }
    
    /**
     * Only switches to Roboto; passing false leaves the current typeface in place.
     */
    public void setUseRoboto(boolean useRoboto) {
        if (useRoboto) {
            Utility.setRobotoTypeface(textPaint);
        }
    }
}
