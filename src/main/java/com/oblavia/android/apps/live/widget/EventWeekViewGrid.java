/*
 * Renders one week of day cells onto a Canvas as a grid of two columns and four rows, and uses the
 * eighth cell for a count of the week's distinct events. Callers first set colors, scale, cell
 * width and view height through the setters, then pass parallel day, date and flag arrays to
 * setContent, and then call draw or renderToBitmap. During draw, each event's padded rectangle is
 * stored in its WeekViewEvent; hitTest then asks each DayCell for the event at a touch point, and
 * getDateAt turns a point back into a date. The paints and the single rect are shared and changed
 * from cell to cell, so the order of steps inside draw matters.
 */
package com.oblavia.android.apps.live.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.TextPaint;

import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.calutil.CalendarUtil;
import com.oblavia.android.apps.live.calutil.EventDateTimeText;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.Tech149Profile;

import java.util.ArrayList;
import java.util.List;

/*
 * EventWeekViewGrid: Draw one week of days with events, in a grid of 2 columns and 4 rows.
 *        Also draw summary information in the last cell, to complete the week view.
 */
public class EventWeekViewGrid {

    /**
     * Theme colors are read once when the class loads; the constructor copies them into the
     * per-instance fields that the setters later override.
     */
    private static final int gridBaseColor = ThemeColors.gridColor;
    private static final int dayTextColor = ThemeColors.secondaryTextColor;

    private static final int eventDefaultColor = ThemeColors.DEFAULT_COLOR;
    private static final int backgroundDefaultColor = ThemeColors.summaryDefaultColor;

    /**
     * Both highlight and secondary defaults equal the dim day text color, so flagged and today
     * date labels look like other days until a setter changes them.
     */
    private static final int highlightDefaultColor = dayTextColor;
    private static final int secondaryDefaultColor = highlightDefaultColor;
    private static final int summaryDefaultColor = ThemeColors.summaryDefaultColor;
    private static final int summaryPaintColor = ThemeColors.DEFAULT_COLOR;

    /**
     * Static strings are loaded from resources by the first init only and are then shared by every
     * later instance, whatever Context that instance is given.
     */
    private static String summaryLabel = null;
    private static String summaryText = null;

    /**
     * Also static and created once in init: index 0 is nearly opaque black (alpha 0xef) and index
     * 1 is fully transparent.
     */
    private static int[] gradientColors = null;

    private Paint fillPaint;
    private TextPaint dayPaint;
    private TextPaint summaryPaint;
    private TextPaint eventTextPaint;
    private Paint bitmapPaint;

    private RectF rect = new RectF();

    /**
     * days, dates and flags are parallel arrays of equal length, filled only by a successful
     * setContent; while days is null, draw paints only the divider.
     */
    private DayCell[] days = null;
    private int[] dates = null;
    private int[] flags = null;
    /**
     * Pixels per dp. Every dp size in this class is multiplied by it.
     */
    private float scale;

    private Context context;
    private Bitmap birthdayIcon = null;

    private float cellWidth;
    private int cellColor;
    private int eventColor;
    private int todayColor;
    private int dimTextColor;
    private int highlightTextColor;
    private int eventBgColor;
    private int secondaryTextColor;
    private int secondaryBgColor;
    private int summaryTextColor;
    private int backgroundColor;
    /**
     * Subtracted from viewHeight to give the grid height; it is 0 unless setHeaderHeight is
     * called.
     */
    private int headerHeight = 0;
    private float viewHeight;

    /**
     * Event text size in dp. When autoSize is on, computeMaxEventCount may shrink the paint by up
     * to two steps below it; setBaseTextSize turns autoSize off.
     */
    private int baseTextSize = 12;
    private boolean autoSize = true;   // true to automatically reduce the event text size if rows can't fit

    /**
     * Passed to WeekViewEvent.loadIcon. Modes 4 and 6 build a bitmap from the event itself; any
     * other mode looks up a cached enriched icon and queues a request when none is there yet.
     */
    private int iconMode = 0x03;  // mode to be passed to loadIcon
    // layoutMode controls the order of the day cells: 1=row by row (default), 2=column by column
    private int layoutMode = 1;

    /**
     * A todayColor of 0 means today's cell gets no body fill, only its date strip color.
     */
    public EventWeekViewGrid(Context context) {
        cellColor = eventBgColor = secondaryBgColor = gridBaseColor;
        eventColor = eventDefaultColor;
        dimTextColor = dayTextColor;
        highlightTextColor = highlightDefaultColor;
        secondaryTextColor = secondaryDefaultColor;
        summaryTextColor = summaryPaintColor;
        backgroundColor = summaryDefaultColor;
        todayColor = 0;

        // init creates the paints and reads the layout mode, so the setters that touch paints or
        // the context (setScale, setCellColor, setBaseTextSize) work only because it runs here.
        init(context);
    }

    //  drawDividers: draw the line which separates the two columns of the 7-day pane
    private void drawDividers(Canvas canvas) {
        // Only one line is drawn: the loop runs once, for ii = 1, at x = columnWidth, the middle
        // of the grid.
        float columnWidth = getColumnWidth();

        // Paint for the lines
        fillPaint.setColor(cellColor);

        // Setup text paint
        dayPaint.setTextAlign(Paint.Align.CENTER);
        dayPaint.setTextSize(12 * scale);

        // Draw the lines, stopping 4 dp short of the bottom of the grid
        float startX;
        float startY = 0;
        float stopX;
        int cols = 1;  // skip the left edge (INDEX = 0)
        // Draw the columns
        for (int ii = cols; ii < 1 + cols; ii++) {
            startX = ii * columnWidth;
            stopX = startX;
            // The line stops 4 dp above the grid bottom; for example, at scale 2 with viewHeight
            // 800 and no header, it runs from y 0 to 792.
            canvas.drawLine(startX, startY, stopX, startY + getGridHeight() - (4 * scale), fillPaint);
        }
    }

    //  drawGradient: Fill the given rectangle with a vertical 2-color gradient.
    // If iFlip is true the gradient runs from gradientColors[0] at the top to gradientColors[1]
    // at the bottom, otherwise the other way round.
    private void drawGradient(Canvas canvas, float left, float top,
                              float right, float bottom, boolean iFlip) {
        // With CLAMP, colors beyond the top and bottom stay solid. When iFlip is true the rect is
        // dark at the top and fades out (the title strip over an icon); when false it fades in
        // toward a dark bottom (behind a title at the cell bottom).
        Shader gradient;
        if (iFlip) {
            gradient = new LinearGradient(left, top, left, bottom,
                    gradientColors[0], gradientColors[1],
                    Shader.TileMode.CLAMP);
        } else {
            gradient = new LinearGradient(left, top, left, bottom,
                    gradientColors[1], gradientColors[0],
                    Shader.TileMode.CLAMP);
        }
        // The shader goes on the shared bitmapPaint only for this one rect and is removed
        // afterwards, so later drawBitmap calls with the same paint are not tinted.
        bitmapPaint.setShader(gradient);

        canvas.drawRect(left, top, right, bottom, bitmapPaint);

        // Remove the shader
        bitmapPaint.setShader(null);
    }

    private float getColumnWidth() {
        // cellWidth is the width of the whole grid, so each column is half of it; for example, 720
        // gives 360.
        float totalWidth = cellWidth / 2;
        return totalWidth;
    }

    private float getGridHeight() {
        return viewHeight - headerHeight;
    }

    /**
     * Reads the stored "weekViewLayout" int, default 1. draw and getDateAt treat only the value 2
     * as column-by-column; every other value lays out row by row.
     */
    public static int loadWeekViewLayout(Context context) {
        return Tech149Profile.getInt(context,"weekViewLayout",1);
    }

    private float getRowHeight() {
        float totalHeight = getGridHeight();
        // Four equal rows; for example, viewHeight 800 with a 40 px header gives rows of 190 px.
        return totalHeight / 4;
    }

    /**
     * Height of the date strip at the top of each cell: the 12 dp day font's descent minus ascent,
     * plus 2 dp. As a side effect it resets dayPaint's size to 12 dp. For example, at scale 2, if
     * the metrics span 28 px the result is 32.
     */
    private float getTextHeight() {
        // Set up day heading size
        float textHeight = 0;
        float ascent = 0;
        float descent = 0;

        dayPaint.setTextSize(12 * scale);
        ascent = dayPaint.ascent();
        descent = dayPaint.descent();
        textHeight += descent - ascent;

        // Get the padding
        float padding = 2 * scale;

        // Get the text height and return it
        return textHeight + padding;
    }

    /**
     * Events are counted by key (event id plus adjusted start), so an event with the same key on
     * several days counts once. Events with no instance or no underlying event all share the empty
     * key and together count as one.
     */
    private int countDistinctEvents() {
        if (this.days == null) {
            return 0;
        }

        List<String> seen = new ArrayList<>();
        for (DayCell cell : this.days) {
            if (cell == null || cell.isEmpty()) continue;
            for (WeekViewEvent ev : cell.getEvents()) {
                String key = ev.getKey();
                if (!seen.contains(key)) seen.add(key);
            }
        }
        return seen.size();
    }

    // METHOD: initialize defaults
    private void init(Context context) {
        // Density comes from app config here; setScale may replace it later.
        scale = AppConfig.getDensity();
        fillPaint = new Paint();
        fillPaint.setColor(gridBaseColor);
        fillPaint.setStrokeWidth(scale * 1);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillPaint.setAntiAlias(true);

        dayPaint = new TextPaint();
        dayPaint.setColor(dayTextColor);
        dayPaint.setTextAlign(Paint.Align.LEFT);
        dayPaint.setTextSize(12 * scale);
        dayPaint.setAntiAlias(true);

        eventTextPaint = new TextPaint();
        eventTextPaint.setColor(backgroundDefaultColor);
        eventTextPaint.setTextAlign(Paint.Align.LEFT);
        eventTextPaint.setTextSize(baseTextSize * scale);
        eventTextPaint.setAntiAlias(true);

        // Bitmap filtering smooths icons drawn scaled into a cell rect or resized to the text
        // ascent.
        bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

        summaryPaint = new TextPaint();
        summaryPaint.setColor(summaryPaintColor);  // default ...
        summaryPaint.setTextAlign(Paint.Align.LEFT);
        summaryPaint.setAntiAlias(true);
        Utility.applyTextStyle(summaryPaint);

        Resources resources = context.getResources();
        if (summaryLabel == null) {
            summaryLabel = resources.getString(R.string.calEventList_weekSummaryLabel);
        }
        if (summaryText == null) {
            summaryText = resources.getString(R.string.calEventList_weekSummaryText);
        }
        // setScale later swaps this for the nodpi variant of the icon.
        birthdayIcon = BitmapFactory.decodeResource(resources, R.drawable.birthday_18);

        if (gradientColors == null) {
            // Black gradient:
            gradientColors = new int[2];
            gradientColors[0] = Color.argb(0xef,0,0,0);
            gradientColors[1] = Color.argb(0,0,0,0);
        }

        // The layout is read once, so a later saveWeekViewLayout does not change an existing
        // instance.
        layoutMode = loadWeekViewLayout(context);
        this.context = context;
    }

    public static void saveWeekViewLayout(Context context, int state) {
        Tech149Profile.setInt(context,"weekViewLayout",state,false);
    }

    public void setDimTextColor(int dimTextColor) {
        // Also overwrites the highlight and secondary text colors, so call it before
        // setHighlightTextColor or setSecondaryTextColor, not after.
        highlightTextColor = secondaryTextColor = this.dimTextColor = dimTextColor;
    }

    public void setIconMode(int mode) {
        iconMode = mode;            // mode to be passed to loadIcon
    }

    public void setSummaryTextColor(int summaryTextColor) {
        this.summaryTextColor = summaryTextColor;
    }

    public void setEventColor(int eventColor) {
        this.eventColor = eventColor;
    }

    public void setHighlightTextColor(int highlightTextColor) {
        this.highlightTextColor = highlightTextColor;
    }

    public void setTodayColor(int todayColor) {
        this.todayColor = todayColor;
    }

    public void setSecondaryBgColor(int secondaryBgColor) {
        this.secondaryBgColor = secondaryBgColor;
    }

    public void setSecondaryTextColor(int secondaryTextColor) {
        this.secondaryTextColor = secondaryTextColor;
    }

    // ---- nested class: HitResult ----
    public static class HitResult {
        public int position;
        public WeekViewEvent event;
    }

    //  SETTER METHODS:

    public void setCellWidth(float cellWidth) {
        this.cellWidth = cellWidth;
    }

    /**
     * Linear search over every shown day. getId returns -1 for events with no instance or event,
     * so an id of -1 matches those.
     */
    boolean containsEventId(long eventId) {
        if (this.days == null) {
            return false;
        }
        for (DayCell cell : days) {
            if (cell == null || cell.isEmpty()) continue;
            for (WeekViewEvent eventl : cell.getEvents()) {
                if (eventl.getId() == eventId) return true;
            }
        }
        return false;
    }

    // METHOD: draw one week view
    public void draw(Canvas canvas) {
        // Draw the heading grid
        drawDividers(canvas);
        // The divider is drawn even when there is no content.
        if (this.days == null) {
            return;     // nothing to draw
        }

        // Record several reused values for later use...
        float columnWidth = getColumnWidth();
        float rowHeight = getRowHeight();
        float textHeight = getTextHeight();
        // Space left in a row below the date strip; the event titles share it.
        float eventTextHeight = rowHeight - textHeight;
        float padding = 4 * scale;
        float border = 1 * scale;
        // This must run before lH is measured, because with autoSize on it may shrink
        // eventTextPaint's size.
        int maxEv = computeMaxEventCount(eventTextHeight, padding);
        float lH = eventTextPaint.descent() - eventTextPaint.ascent();

        // The birthday icon is shrunk to the text ascent so it sits on the title baseline; for
        // example, a 36 px square icon with a 24 px ascent becomes 24 by 24.
        float iconH = birthdayIcon.getHeight();
        float iconWidth = birthdayIcon.getWidth();
        float maxH = -eventTextPaint.ascent();
        Bitmap sizedIcon = birthdayIcon;
        if (iconH > maxH) {
            sizedIcon = Utility.scaleBitmap(birthdayIcon, (int) (iconWidth * (maxH / iconH)), (int) (maxH));
        }

        // Iterate through the day cells
        int numDays = days.length;
        for (int ii = 0; ii < numDays; ii++) {
            // FIRST DETERMINE POSITIONING:
            int dayRow = 0;
            int dayCol = 0;
            int numEv = 0;
            int numRmv = 0;
            // Column mode maps ii 5 to row 1, column 1; row mode maps it to row 2, column 1. In
            // both modes the seven days use positions 0 to 6, leaving row 3, column 1 free for the
            // summary.
            if (layoutMode == 2) {
                dayRow = ii % 4;      // fill column by column
                dayCol = ii / 4;
            } else {
                dayRow = ii / 2;      // fill row by row
                dayCol = ii % 2;
            }
            DayCell dayCell = days[ii];
            // gather values for the dayCell
            boolean good = (dayCell != null && !dayCell.isEmpty());
            if (good) {
                // Trimming runs before size and removed count are read, so both reflect it.
                dayCell.trimDeclined(maxEv);
                // If events still exceed maxEv, everything not shown goes into the "+N" count; for
                // example, with maxEv 3, size 5 and 1 removed, numRmv is 6 - 3 = 3 and numEv is 3.
                if (dayCell.size() <= maxEv) {
                    numEv = dayCell.size();
                    numRmv = dayCell.getRemovedCount();
                } else {
                    numRmv = (dayCell.size() + dayCell.getRemovedCount()) - maxEv;
                    numEv = maxEv;
                }
            }
            // Bit 0x02 of the day flag marks today. The body-fill checks below compare flags[ii]
            // with exactly 1, so a value of 3 counts as today but not as highlighted.
            boolean todayCell = Utility.hasFlag(flags[ii], 0x02);

            // Set all rect boundaries for drawing strings or filling rectangles.
            rect.left = (dayCol * columnWidth) + (border * 1) + padding;
            rect.right = rect.left + columnWidth - (2 * border) - (2 * padding);
            rect.top = dayRow * rowHeight;
            boolean drawn = false;
            // A lone event may fill the whole cell with its icon. If loadIcon returns null (for
            // example, while the icon is still being fetched), drawn stays false and the normal
            // list layout below is used.
            if (numEv == 1) {
                rect.bottom = rect.top + rowHeight - padding;
                WeekViewEvent event = dayCell.getEvent(0);
                Bitmap icon = event.loadIcon(context, (int) rect.width(), (int) rect.height(), iconMode);
                if (icon != null) {
                    canvas.drawBitmap(icon, null, rect, bitmapPaint);
                    // Gradient fill the title strip:
                    drawGradient(canvas, rect.left, rect.top, rect.right, rect.top + (textHeight), true);
                    drawn = true;
                }
            }
            if (!drawn) {
                // Body fill priority: highlighted day (flag exactly 1) uses eventColor, then today
                // uses todayColor if one is set; other days get no body fill.
                if (flags[ii] == 1) {
                    // Fill the cell down to the bottom margin
                    rect.bottom = rect.top + rowHeight - (padding);
                    fillPaint.setColor(eventColor);
                    ThemeColors.applyAlpha(fillPaint, 0xbb);  // 73% opaque
                    canvas.drawRect(rect, fillPaint);
                } else if (todayCell && (todayColor != 0)) {
                    // Fill the cell down to the bottom margin
                    rect.bottom = rect.top + rowHeight - (padding);
                    fillPaint.setColor(todayColor);
                    ThemeColors.applyAlpha(fillPaint, 0xbb);  // 73% opaque
                    canvas.drawRect(rect, fillPaint);
                }
                // Fill date region at top of cell
                rect.bottom = rect.top + textHeight;
                if (flags[ii] == 1) {
                    fillPaint.setColor(eventBgColor);
                } else if (todayCell) {
                    fillPaint.setColor(secondaryBgColor);
                } else {  // just restore to grid base color
                    fillPaint.setColor(cellColor);
                }
                canvas.drawRect(rect, fillPaint);
            }

            // Draw date above top event of cell:
            String dateText = EventDateTimeText.formatDayDate(CalendarUtil.julianDayToMillis(dates[ii]), 1, 1);
            dayPaint.setTextAlign(Paint.Align.RIGHT);
            if (drawn) {
                dayPaint.setColor(summaryDefaultColor);
            } else if (flags[ii] == 1) {
                dayPaint.setColor(highlightTextColor);
            } else if (todayCell) {
                dayPaint.setColor(secondaryTextColor);
            } else {
                dayPaint.setColor(dimTextColor);
            }
            // The date is right-aligned two paddings in from the column's right edge.
            float x = ((dayCol + 1) * columnWidth) - (padding * 2);
            // Ascent is negative, so subtracting it puts the baseline one font ascent plus 1 dp
            // below the cell top.
            float y = rect.top + (1 * scale) - dayPaint.ascent();
            canvas.drawText(dateText, x, y, dayPaint);

            if (numRmv > 0) {
                // Annotate upper-left corner of day cell with a removed count.
                dayPaint.setTextAlign(Paint.Align.LEFT);
                // The "+N" count uses a 10 dp font, and the size is set back to 12 dp afterwards
                // because later cells and getTextHeight depend on it.
                dayPaint.setTextSize(10 * scale);
                canvas.drawText("+" + String.valueOf(numRmv),
                        (dayCol * columnWidth) + (2 * padding),
                        y,
                        dayPaint);
                dayPaint.setTextSize(12 * scale);
            }
            // A day with no events keeps only its date strip, its fill and any "+N" label.
            if (numEv == 0) {  // ...continue without event titles
                continue;
            }
            if (!drawn) {
                // List all events below it:
                float cellH = rowHeight - (textHeight) - ((numEv - 1) * padding) - (2 * padding);
                float eH = 0;
                if (numEv == 1) {
                    // A single event gets the full space under the date, capped at the column
                    // width, minus two paddings.
                    eH = Math.min(eventTextHeight, columnWidth) - (2 * padding);  // only event, use all remaining
                } else {
                    eH = (cellH / numEv);  // ...use cell's remaining height divided among events
                }
                float yy = rect.top + textHeight;
                int yOffset = 0;
                // The loop walks every event in the cell but breaks once numEv are drawn, since
                // the trimmed list can still be longer than maxEv.
                for (WeekViewEvent event : dayCell.getEvents()) {
                    float iconW = 0;
                    if (event.hasIcon()) {
                        iconW = sizedIcon.getWidth();
                        iconW += padding;
                    }

                    // Prepare to draw the icon box and event title:

                    // Use inner cell width so long event titles will show more lines
                    rect.right = (rect.left = (dayCol * columnWidth) + (padding) + border) + columnWidth
                            - (2 * padding) - (2 * border);
                    float eW = rect.width() - iconW;

                    // Compute the height of this event in lines
                    int numLines = (int) (eH / lH);
                    int evLines = event.countLines(eventTextPaint, eW);
                    if (dayCell.size() <= 2 && evLines == 1) {
                        evLines = 2;
                    }
                    numLines = Math.min(numLines, evLines);  // use fewer of
                    // Each event starts one padding below where the previous one ended, beginning
                    // at the bottom of the date strip.
                    rect.top = yy + padding;  // start top padding below previous
                    rect.bottom = rect.top + (numLines * lH);
                    // The event keeps this rect grown by padding on every side; hit testing later
                    // uses these bounds.
                    event.setBounds(rect, (padding));
                    fillPaint.setColor(event.getFillColor());  // fill using event's bg color
                    canvas.drawRect(rect, fillPaint);
                    if (event.hasIcon()) {
                        canvas.drawBitmap(sizedIcon,
                                rect.left + padding,
                                rect.top - eventTextPaint.ascent() - sizedIcon.getHeight(),
                                bitmapPaint);
                        // The title then starts past the icon and its padding.
                        rect.left += iconW;
                    }
                    // LAYOUT MULTILINE TITLE INTO RECT FOR THIS EVENT
                    event.layoutTitle(eventTextPaint, numLines, rect.width() - (2 * padding));
                    String[] lines = event.getLines();  // array of lines of TITLE for this event
                    if (lines != null && lines.length > 0) {
                        eventTextPaint.setColor(event.getTextColor());
                        // Ascent is negative, so the first baseline sits one font ascent below the
                        // rect top; each later line moves down by lH.
                        float yCursor = rect.top - eventTextPaint.ascent();
                        for (String line : lines) {
                            canvas.drawText(line, rect.left + padding, yCursor, eventTextPaint);
                            yCursor += lH;
                        }
                    }
                    yy = rect.bottom;  // next title should fit below previous
                    ++yOffset;
                    if (yOffset >= numEv) {
                        break;  // done laying out events on one day
                    }
                }
            } else {  // the event icon fills the cell; draw the title over its bottom
                // This branch draws one event whose icon already fills the cell; the title is
                // drawn over the icon's bottom edge.
                float iconW = 0;
                WeekViewEvent event = dayCell.getEvent(0);
                if (event.hasIcon()) {
                    iconW = sizedIcon.getWidth();
                    iconW += padding;
                }

                // Use inner cell width so long event titles will show more lines
                rect.right = (rect.left = (dayCol * columnWidth) + (padding) + border) + columnWidth
                        - (2 * padding) - (2 * border);
                rect.top = dayRow * rowHeight;
                rect.bottom = rect.top + rowHeight - (padding);
                event.setBounds(rect, (padding));


                // The width for wrapping removes the icon space and a padding on each side.
                float eW = rect.width() - iconW - (2 * padding);
                int numLines = event.countTitleLines(eventTextPaint, eW);
                int maxTitle = 2;
                // The overlay title is capped at two lines so it covers only the bottom of the
                // icon.
                numLines = Math.min(maxTitle, numLines);  // use fewer of
                // baseline of the first line, stacked upward from bottom - padding
                float yy = rect.bottom - padding - (numLines * lH) - eventTextPaint.ascent();
                float blackLeft = rect.left;
                float blackTop = yy + eventTextPaint.ascent();
                float blackRight = rect.right;
                float blackBot = rect.bottom;
                float xOffs = blackLeft + padding + iconW;

                // Darken the lower lines of the cell:
                drawGradient(canvas, blackLeft, blackTop, blackRight, blackBot, false);
                if (event.hasIcon()) {
                    canvas.drawBitmap(sizedIcon,
                            rect.left + padding,
                            yy + eventTextPaint.ascent(),
                            bitmapPaint);
                }

                // Only the title is wrapped here; the subtitle lines are cleared and left empty.
                event.layoutAllLines(eventTextPaint, numLines, eW);  // build the title
                String[] lines = event.getLines();
                if (lines != null && lines.length > 0) {
                    float yCursor = yy;
                    for (String line : lines) {
                        canvas.drawText(line,
                                xOffs,
                                yCursor, eventTextPaint);
                        yCursor += lH;
                    }
                }
            }
        }
        // The last day cell presents summary information for the week:

        rect.right = (rect.left = (columnWidth) + (border) + padding)
                + columnWidth
                - (2 * border) - (padding) - (padding);
        rect.top = (3 * rowHeight);
        rect.bottom = rect.top + textHeight;

        // Fill date region at top of cell
        fillPaint.setColor(cellColor);
        canvas.drawRect(rect, fillPaint);

        dayPaint.setTextAlign(Paint.Align.RIGHT);
        dayPaint.setColor(dimTextColor);
        // The label's right edge sits three paddings in from the grid's right edge.
        float xx = (2 * columnWidth) - (3 * padding);
        float yy = rect.top + (1 * scale) - dayPaint.ascent();
        canvas.drawText(summaryLabel,
                xx,
                yy,
                dayPaint);

        String summaryTitle;
        // The large number is the count of distinct events across all days, not the number of
        // lines drawn.
        summaryTitle = String.valueOf(countDistinctEvents());

        float y1;
        float y2;
        float x1;
        float x2;

        summaryPaint.setColor(summaryTextColor);

        float startL = columnWidth + border;
        float startY = rect.top;

        // The count is measured at half a row high and the caption at a sixth, to get their
        // offsets and widths.
        summaryPaint.setTextSize(rowHeight / 2f);
        Utility.TextOffsets offsets = Utility.computeTextOffsets(summaryTitle, columnWidth, summaryPaint);
        float x1width = Utility.measureTextWidth(summaryTitle, summaryPaint);

        summaryPaint.setTextSize(rowHeight / 6f);
        Utility.TextOffsets offsets2 = Utility.computeTextOffsets(summaryText, columnWidth, summaryPaint);
        float x2width = Utility.measureTextWidth(summaryText, summaryPaint);

        // Compute x1/y1 (first summary line)
        // Compute x2/y2 (second summary line)
        summaryPaint.setTextSize(rowHeight / 2f);
        // The count's baseline is the cell top plus the date strip, plus half the event area, plus
        // half the count's measured width, minus half of two paddings plus the caption's width.
        y1 = ((startY)
                + textHeight
                + ((eventTextHeight / 2f) + (x1width / 2f) - (((2 * padding) + x2width) / 2f)));

        x1 = startL + offsets.xPos;
        canvas.drawText(summaryTitle,
                x1, y1,
                summaryPaint);

        // The caption's baseline sits two paddings plus the caption's measured width below the
        // count.
        y2 = y1 + ((2 * padding) + x2width);
        // The caption's x uses the offsets of whichever text has the smaller xPos: that text's
        // xPos plus its leftSpace.
        x2 = startL + (offsets.xPos < offsets2.xPos
                ? offsets.xPos + offsets.leftSpace
                : offsets2.leftSpace + offsets2.xPos);
        // The size is set back to a sixth of a row, because the paint was at half a row for the
        // count.
        summaryPaint.setTextSize(rowHeight / 6f);
        canvas.drawText(summaryText, x2, y2, summaryPaint);
    }

    // METHOD
    int getHeaderHeight() {
        return headerHeight;
    }

    // METHOD:
    HitResult hitTest(float x, float y) {
        // Returns the first event in day order whose cell reports a hit. position is the day's
        // shown plus removed event count, not an index; for example, 3 shown and 2 removed gives
        // 5.
        if (this.days == null) {
            return null;
        }
        for (DayCell dayCell : days) {
            if (dayCell == null || dayCell.isEmpty()) continue;
            WeekViewEvent hit = dayCell.eventAt(x, y);
            if (hit != null) {
                HitResult r = new HitResult();
                r.position = dayCell.size() + dayCell.getRemovedCount();
                r.event = hit;
                return r;
            }
        }
        return null;
    }

    // METHOD:
    public Bitmap renderToBitmap(Bitmap bitmap, float scrollPosY) {
        // drawColor fills the whole bitmap despite the translation. Only the grid moves by
        // scrollPosY, so callers pass a negative value to scroll content up.
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(0, scrollPosY);  // no horizontal scroll in week view
        canvas.drawColor(backgroundColor);
        draw(canvas);
        return bitmap;
    }

    // METHOD: get the date of the day cell at (x, y):
    public int getDateAt(float x, float y) {
        // headerHeight is not subtracted, so y must be relative to the grid. For example, with
        // columns of 360 and rows of 190, the point (400, 400) is column 1, row 2: index 5 in row
        // mode, or 9 in column mode, which is clamped to the last date.
        int col = (int) (x / getColumnWidth());
        int row = (int) (y / getRowHeight());
        int idx;
        if (layoutMode == 2) {
            idx = col * 4 + row;   // filled column by column
        } else {
            idx = col + (row * 2); // filled row by row
        }
        idx = Math.min(idx, dates.length - 1);
        return dates[idx];
    }

    /**
     * With autoSize on, the text shrinks by 1 dp up to two times until one line fits a third of
     * the event area less four paddings; the paint keeps the final size. maxEv is then the floor
     * of (area - padding) / (padding + line height), at least 1. For example, (158 - 8) / (8 + 28)
     * gives 4.
     */
    private int computeMaxEventCount(float eventTextHeight, float padding) {
        int tS = baseTextSize;
        if (autoSize) {
            eventTextPaint.setTextSize(tS * scale);
            for (int ii = 2; ii > 0; ii--) {
                if ((eventTextPaint.descent() - eventTextPaint.ascent())  // nH
                        <= ((eventTextHeight - (4 * padding)) / 3)) {  // aH
                    break;
                }
                eventTextPaint.setTextSize((--tS) * scale);
            }
        }

        float nH = eventTextPaint.descent() - eventTextPaint.ascent();
        float aH = eventTextHeight - padding;
        int maxEv = (int) (aH / (padding + nH));
        DebugLog.log(DebugLog.LogCategory.WIDGETS, "EventWeekViewGrid", "getMaxEventCount maxEv=" + maxEv
                + " aH=" + aH + " cH=" + eventTextHeight + " lH=" + nH + " pH=" + padding + " tS=" + tS);
        return Math.max(maxEv, 1);  // ensure that at least 1 event fits
    }

    /// M: determine the maximum number of events that could be shown in a day cell
    ///    of a grid that is xPos pixels high.
    public int maxEventsInColumn(int xPos) {
        // xPos is taken as the whole grid height; xPos / 4 is integer division, so 801 gives 200
        // before the date strip height is subtracted. Like draw, this can change the paint sizes.
        float eventTextHeight = xPos / 4 - getTextHeight();
        float padding = 4 * scale;
        return computeMaxEventCount(eventTextHeight, padding);
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setEventBgColor(int eventBgColor) {
        this.eventBgColor = eventBgColor;
    }

    /**
     * Null or mismatched arrays are ignored and the previous content is kept. The arrays are
     * copied, but the DayCell objects are shared with the caller and sorted in place; each element
     * must be non-null because sortEvents is called on it.
     */
    public void setContent(DayCell[] days, int[] dates, int[] flags) {
        if (days == null) {
            return;
        }
        if (dates == null) {
            return;
        }
        if (flags == null) {
            return;
        }
        int numDays = days.length;
        int numDates = dates.length;
        int numFlags = flags.length;
        if (numDays != numDates) {
            return;
        }
        if (numDays != numFlags) {
            return;
        }

        this.days = new DayCell[numDays];
        this.dates = new int[numDates];
        this.flags = new int[numFlags];
        for (int ii = 0; ii < numDays; ii++) {
            this.days[ii] = days[ii];
            this.dates[ii] = dates[ii];
            this.flags[ii] = flags[ii];
            this.days[ii].sortEvents();
        }

        DebugLog.log(DebugLog.LogCategory.WIDGETS, "EventWeekViewGrid", "setContent count: " + days.length);
    }

    public void setScale(float value) {
        // All dp-based paint sizes are recomputed for the new scale. This uses the context saved
        // by init, and also swaps in the nodpi birthday icon.
        scale = value;
        fillPaint.setStrokeWidth(scale * 1);

        dayPaint.setTextSize(12 * scale);

        eventTextPaint.setTextSize(baseTextSize * scale);
        birthdayIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.birthday_nodpi_18);
    }

    public void setBaseTextSize(int baseTextSize) {
        this.baseTextSize = baseTextSize;
        // A fixed size turns off the auto-shrink in computeMaxEventCount.
        this.autoSize = false;
        eventTextPaint.setTextSize(baseTextSize * scale);
    }

    void setHeaderHeight(int headerHeight) {
        this.headerHeight = headerHeight;
    }

    public void setCellColor(int cellColor) {
        this.cellColor = cellColor;
        // This also resets the event and secondary background colors, so set those after calling
        // setCellColor.
        eventBgColor = secondaryBgColor = cellColor;
        fillPaint.setColor(cellColor);
    }

    public void setViewHeight(float viewHeight) {
        this.viewHeight = viewHeight;
    }
}
