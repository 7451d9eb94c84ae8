package com.oblavia.android.apps.live.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.oblavia.android.apps.live.calutil.CalendarUtil;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.ThemeColors;

import java.util.Calendar;
import java.util.Locale;

/**
 * Header of a multi-column day view: per column a weekday name, a day-of-month number and up to
 * two rows of all-day events, plus a "+N" line when any column holds more. setContent replaces all
 * column arrays together, always with one shared length.
 */
public class ScheduleHeader extends View {
    private static final int defaultGridColor=ThemeColors.gridColor;
    private static final int defaultDateColor=ThemeColors.secondaryTextColor;
    private static final int defaultCurrDateColor=ThemeColors.accentColor;

    private static final int SEPARATOR_COLOR=Color.argb(0xFF, 0x66, 0x66, 0x66);


    private DayCell[]
            columnEvents;                   // Events to display in the grids (1 DayCell by column)
    private int[]
            columnDays,                     // The day numbers for each column
            columnFlags;

    private String[]
            weekdayNames,
            dateNumbers;                    // Strings for the column header labels

    /**
     * Largest size() + getRemovedCount() over the non-null columns. Only 2 rows are shown;
     * anything above that adds the "+N" line.
     */
    private int maxRows;

    /**
     * xOffset is the left margin before the first column. Cell width is (getWidth() - xOffset) /
     * column count.
     */
    private float
            xOffset,
            dateTextSize,
            density;
    private RectF
            multiDayRect,
            eventRect;
    private Rect textBounds;
    private int eventFontSize;

    private int dateColor, currDateColor, gridColor;

    private Paint
            eventTextPaint,
            headerTextPaint,
            gridPaint,
            moreEventsPaint;

    public ScheduleHeader(Context context, AttributeSet attrs) {
        super(context, attrs);


        this.multiDayRect=new RectF();
        this.eventRect=new RectF();
        this.textBounds=new Rect();
        this.dateTextSize=0.0f;

        this.columnEvents=null;
        this.weekdayNames=null;
        this.dateNumbers=null;
        this.columnDays=null;
        this.columnFlags=null;

        this.maxRows=0;

        this.currDateColor=defaultCurrDateColor;
        this.dateColor=defaultDateColor;
        this.gridColor=defaultGridColor;

        this.xOffset=0.0f;
        this.eventFontSize=14;

        initPaints();
    }

    /**
     * Fit header text sizes to width of cell
     *
     * @param measuredWidth - this is the width of the cell (i.e. column)
     */
    private void fitTextSizes(final float measuredWidth) {
        final  int
                viCols=getViewColumns();

        //First pass - day names, no adjustment to text sizes, just fit.
        headerTextPaint.setTextSize(12.0f*this.density);
        // Names are measured at 12dp. One name over the fitsText limit switches every column to
        // short names, which stay until setContent refills the labels.
        for(int col=0; col < viCols; col++) {
            if(this.fitsText(this.headerTextPaint.measureText(this.weekdayNames[col]), measuredWidth)) {
                //If one name does not fit, switch all columns to short names
                this.fillWeekdayNames();
                break;
            }
        }

        // Second pass - Date numbers.
        boolean fit;
        // Start at 21dp and shrink by 1dp while any date number is over the limit, stopping at
        // 12dp. At density 2 that is 42px down to at most 24px.
        this.dateTextSize=21.0f*this.density;
        do {
            fit = false;

            // Check if any of the column date numbers does not fit
            this.headerTextPaint.setTextSize(this.dateTextSize);
            for(int col=0; col < viCols; col++) {
                if (this.fitsText(this.headerTextPaint.measureText(this.dateNumbers[col]), measuredWidth)) {
                    fit=true;
                    this.dateTextSize-=this.density;
                    break;
                }
            }
            // if one date does not fit then go back round with smaller font size
        } while (fit && this.dateTextSize > 12.0f*this.density);
    }

    /**
     * Draws the grid area below the date labels and the column separator lines
     */
    private void drawGrid(Canvas canvas, final float dateAreaBottomY_) {
        float cur_x=0.0f;
        final  float
                width=getCellWidth(),
                topY=dateAreaBottomY_-this.density*3.0f,
                bottomY=getHeaderHeight();

        // fill gap in header not behind weekday and date areas as this would be header colour, not allday row colour
        this.gridPaint.setColor(this.gridColor);
        // Fill the strip left of the first column with the grid colour, from the lower edge of the
        // date separator to the bottom.
        canvas.drawRect(0,topY, this.xOffset,bottomY, this.gridPaint);

        // Only inner borders are drawn: n columns give n - 1 lines, the first one cell width right
        // of xOffset.
        for(int col=1; col < getViewColumns(); col++) {
            cur_x+=width;
            canvas.drawLine(this.xOffset+cur_x,topY,this.xOffset+cur_x, bottomY, this.gridPaint);
        }
    }

    private void fillColumnLabels(final int col_, final int day_) {
        if (col_ < 0 || col_ > this.dateNumbers.length || col_ > this.weekdayNames.length) {
            return;
        }

        // CalendarUtil turns the day number into millis, which are read back in the default time
        // zone and locale.
        long startMillis = CalendarUtil.julianDayToMillis(day_);
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(startMillis);

        //Fill the label arrays with data when column is init'd
        this.dateNumbers[col_] = Integer.valueOf(date.get(Calendar.DAY_OF_MONTH)).toString();
        // The long name is stored first; fitTextSizes may swap in short names at draw time.
        this.weekdayNames[col_] = date.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
    }

    /**
     * Replace the weekday names of all columns with their short form
     */
    private void fillWeekdayNames() {
        final int viCols=getViewColumns();
        for(int col=0; col < viCols; col++) {
            long startMillis = CalendarUtil.julianDayToMillis(this.columnDays[col]);
            Calendar date = Calendar.getInstance();
            date.setTimeInMillis(startMillis);
            this.weekdayNames[col] = date.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
        }
    }

    /**
     * Get larger row height if have more events than max rows to display (2).
     */
    private float getMoreEventsHeight() {
        if(!this.hasMoreEvents()) {
            return 0.0f;
        }
        // One text line of moreEventsPaint (12dp), present only while some column exceeds two
        // rows.
        return this.moreEventsPaint.descent()-this.moreEventsPaint.ascent()+0;
    }

    /**
     * Get header height: labels, separator, more-events line and all-day rows
     */
    private float getHeaderHeight() {
        float totalH=0.0f;

        // Must match onDraw. The weekday row, date row, 4dp separator and 3dp gap give allDayTopY;
        // then come the "+N" line, up to two 30dp rows and 3dp padding. Example at density 1 with
        // a 16px weekday row, a 34px date row and two rows: 16 + 34 + 7 + 60 + 3 = 120.
        totalH+=getWeekdayRowHeight()+getDateRowHeight();
        totalH+=4.0f*this.density;
        totalH+=this.density*3.0f;
        totalH+=this.getMoreEventsHeight();

        int vRows=this.getViewRowCount();
        if (vRows>0) {
            totalH+= vRows * this.getAllDayRowHeight();
            totalH+=this.density*3.0f;
        }
        return totalH;
    }

    /**
     * Get height of one all-day event row (30dp).
     */
    private float getAllDayRowHeight() {
        float rowHeight=0.0f;

        rowHeight+=30.0f*this.density;
        return rowHeight;
    }

    /**
     * Get row allocated for date numbers, with padding above and below.
     */
    private float getDateRowHeight() {
        float hDateH=0.0f;
        float addedVerticalPadding= 5.0f*this.density;

        // Leaves the paint at this size. It uses dateTextSize as last fitted by onDraw, so a
        // measure before the first draw uses the 21dp default.
        this.headerTextPaint.setTextSize(this.dateTextSize);

        hDateH=0.0f;
        hDateH+=this.headerTextPaint.descent()-this.headerTextPaint.ascent();
        hDateH+=addedVerticalPadding*2.0f;
        return hDateH;
    }


    /**
     * Get row allocated for weekday names - no padding around text.
     */
    private float getWeekdayRowHeight() {
        float hDateH=0.0f;
        this.headerTextPaint.setTextSize(12.0f * this.density);
        Paint.FontMetrics fm = this.headerTextPaint.getFontMetrics();
        hDateH=0.0f;
        hDateH+=fm.bottom-fm.top;
        return hDateH;
    }

    private float getCellWidth() {
        float totalW;

        totalW=getWidth()-this.xOffset;
        return totalW/getViewColumns();
    }

    /**
     * Get number of days being shown for determining width of cells
     */
    private int getViewColumns() {
        int viCols=0;
        if (null!=this.columnDays) {
            viCols=this.columnDays.length;
        }
        return viCols;
    }

    /**
     * Encapsulated logic for going over max visible rows and displaying +X for remainder.
     */
    private int getViewRowCount() {
        // Visible all-day rows are capped at 2; onDraw also stops after the second event of each
        // column.
        int viRowCount=this.maxRows;
        if (viRowCount>2) {
            viRowCount=2;
        }
        return viRowCount;
    }

    /**
     * Return true if any column has more events than the 2 rows shown
     */
    private boolean hasMoreEvents() {
        return (this.maxRows-2)>0;
    }

    /**
     * Call from constructor; init paints and the default date text size.
     */
    private void initPaints() {
        // Density is read once here; every dp size in this view is multiplied by it.
        this.density= AppConfig.getDensity();
        this.eventTextPaint=new Paint();
        this.eventTextPaint.setTextAlign(Paint.Align.CENTER);
        this.eventTextPaint.setTextSize(this.eventFontSize*this.density);
        this.eventTextPaint.setAntiAlias(true);
        this.headerTextPaint=new Paint();
        this.headerTextPaint.setTextAlign(Paint.Align.CENTER);
        this.headerTextPaint.setAntiAlias(true);
        this.moreEventsPaint=new Paint();
        this.moreEventsPaint.setColor(ThemeColors.accentColor);
        this.moreEventsPaint.setTextAlign(Paint.Align.LEFT);
        this.moreEventsPaint.setTextSize(12.0f*this.density);
        this.moreEventsPaint.setAntiAlias(true);
        this.gridPaint=new Paint();
        this.gridPaint.setStrokeWidth(1.0f * this.density);
        this.gridPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.gridPaint.setAntiAlias(true);

        this.dateTextSize=21.0f*this.density;
    }

    private boolean fitsText(final float textLength_, final float measuredWidth_) {
        // True when the text takes more than 67% of the width, or either value is zero. Callers
        // then shorten or shrink the text. Example: 70px text in a 100px cell gives 0.70, so true.
        return 0==measuredWidth_ || 0==textLength_ || textLength_/measuredWidth_>0.67;
    }

    /**
     * Returns the first column whose cell reports an event at (x_, y_), or null when there is no
     * content or no hit. Bounds come from the last onDraw.
     */
    public ScheduleHeader.HitResult hitTest(final float x_, final float y_) {
        if(null==this.columnEvents) {
            return null;
        }
        int col;
        final int viCols=getViewColumns();
        for(col=0;col<viCols; col++) {
            DayCell currCell=this.columnEvents[col];
            if (null==currCell || currCell.isEmpty()) {
                continue;
            }
            final WeekViewEvent evt = currCell.eventAt(x_,y_);
            if (null!=evt) {
                ScheduleHeader.HitResult res = new ScheduleHeader.HitResult();
                // rowCount includes hidden events, so it can exceed the two visible rows.
                res.rowCount = currCell.size() + currCell.getRemovedCount();
                // Receives the column's day number as passed to setContent.
                res.dayMillis = this.columnDays[col];
                res.event = evt;
                return res;
            }
        }
        return null;
    }

    /**
     * API for full-day header, tell us all the content to fill our columns
     *
     * @param events_ All-day events to display in this view, broken out by column
     * @param days_  day number for each column
     * @param flags_ flags for each column
     */
    public void setContent(final DayCell[] events_,final int[] days_,final int[] flags_) {
        // Null arrays, or arrays of different lengths, are ignored and the previous content stays.
        if(null==events_ || null==days_ || null==flags_) {
            return;
        }

        final int
                evtCols=events_.length,
                evtCols2=days_.length,
                evtCols3=flags_.length;

        //Length must equal viCols
        if (evtCols!=evtCols2 || evtCols2!=evtCols3) {
            return;
        }

        final int
                viCols=days_.length,
                oldMaxRows=this.maxRows;

        this.maxRows=0;
        // Arrays are copied element by element; the DayCell objects themselves are shared with the
        // caller.
        this.columnEvents=new DayCell[evtCols];
        this.columnDays=new int[viCols];
        this.columnFlags=new int[evtCols3];

        this.weekdayNames=new String[viCols];
        this.dateNumbers=new String[viCols];

        for(int col=0; col < viCols; col++) {
            final DayCell currCell=events_[col];

            this.columnEvents[col]=currCell;
            this.columnDays[col]=days_[col];
            this.columnFlags[col]=flags_[col];
            if (null!=currCell) {
                int evtSize=currCell.size()+currCell.getRemovedCount();

                if(evtSize>this.maxRows) {
                    this.maxRows=evtSize;
                }
                // Labels are filled only for columns with a non-null cell.
                this.fillColumnLabels(col, days_[col]);
            }
        }

        // Overlap counts need every column stored first, so this runs after the loop.
        DayCell.applyOverlapCounts(this.columnEvents, getViewColumns(),0);

        DebugLog.log(DebugLog.LogCategory.WIDGETS, "ScheduleHeader", "setContent  cols="+evtCols+" rows="+this.maxRows);

        // Height depends on maxRows, so a new layout is requested only when it changes. A redraw
        // is always requested.
        if(oldMaxRows!=this.maxRows) {
            this.forceLayout();
            this.requestLayout();
        }

        this.invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {

        if(null==this.columnDays) {
            return;
        }

        final int vCols=this.getViewColumns();

        final float
                cellWidth=this.getCellWidth(),
                innerCellHeight=this.getAllDayRowHeight(),
                appDensity=this.density;
        // Runs on every draw and restarts the date size from 21dp, so text refits after width
        // changes.
        this.fitTextSizes(cellWidth);

        // Allocate space for text header at the top
        final float
                hWeekday=getWeekdayRowHeight(),
                hDate=getDateRowHeight(),
                dateAreaBottomY=hWeekday+hDate,
                // Leave space below the date area before the all-day rows
                allDayTopY=appDensity*7.0f+dateAreaBottomY;
        // allDayTopY lies 7dp below the date row: the same 4dp separator plus 3dp gap counted in
        // getHeaderHeight. drawGrid starts 3dp above it, at the separator's lower edge.
        float dateCY, evtTop, padY;

        // Display the different header and content sections
        this.drawGrid(canvas, allDayTopY);

        // Fill in the date rectangles at the top
        for(int col=0; col<vCols; col++) {
            // Lowest flag bit marks the current day
            boolean isCurrent=(this.columnFlags[col]&1)==1;
            float currCellX = this.xOffset+(cellWidth*col)+(cellWidth/2.0f); //Centre of column

            // Draw text labels (weekday names + day of month)
            this.headerTextPaint.setColor(isCurrent ? currDateColor : dateColor);
            this.headerTextPaint.setTextSize(12.0f * appDensity);
            this.headerTextPaint.getTextBounds(this.weekdayNames[col], 0, this.weekdayNames[col].length(),this.textBounds);
            // Baseline that centres the weekday glyph bounds in their row. Example: a 16px row and
            // 10px glyphs give 16 - 3 = 13.
            float  wkdayCY = hWeekday - (hWeekday - (this.textBounds.bottom - this.textBounds.top)) / 2.0f;

            canvas.drawText(this.weekdayNames[col], currCellX, wkdayCY, this.headerTextPaint);

            this.headerTextPaint.setTextSize(this.dateTextSize);
            // Centre of the date row, shifted by half of (descent + ascent) so the glyphs, not the
            // baseline, sit in the middle.
            dateCY=hWeekday + (hDate/2.0f) - ((this.headerTextPaint.descent() + this.headerTextPaint.ascent()) / 2.0f);

            canvas.drawText(this.dateNumbers[col], currCellX, dateCY, this.headerTextPaint);

            // Draw events list at the bottom

            DayCell currCell=this.columnEvents[col];

            boolean evtExists = (null!=currCell && !currCell.isEmpty());

            // add any all-day events for the date -  and no drawing between top padding & bottom of date row
            if (evtExists) {
                padY=3.0f*appDensity;
                final float padX=2.0f*appDensity;
                // Check if we need to display the view-more events indicator
                if (this.hasMoreEvents()) {
                    // Events beyond two in this column, e.g. a total of 4 gives "+2". Columns with
                    // two or fewer get no label.
                    int numberMoreEvents=currCell.size()+currCell.getRemovedCount()-2;
                    if (numberMoreEvents>0) {
                        String moreEvtText="+" + String.valueOf(numberMoreEvents);
                        float
                                moreEventsX=this.xOffset+cellWidth*col+padY,
                                moreEventsY= (this.getMoreEventsHeight() / 2.0f) + allDayTopY - ((this.moreEventsPaint.descent() + this.moreEventsPaint.ascent()) / 2.0f);

                        //Shows "+1" for 3rd row or "+2" for 3rd & 4th rows
                        canvas.drawText(moreEvtText, moreEventsX, moreEventsY, this.moreEventsPaint);
                    }
                    // When any column has more than two, every column starts its rows below the
                    // "+N" line, keeping rows aligned across columns.
                    evtTop=this.getMoreEventsHeight()+allDayTopY;
                } else {
                    evtTop=allDayTopY;
                }


                // If many rows of events will display only the first 2, and display indicator eg: +1 to indicate more
                int row=0;
                for (WeekViewEvent evt : currCell.getEvents()) {
                    boolean drawEvent=true;

                    this.multiDayRect.top = evtTop + padY;
                    this.multiDayRect.bottom = this.multiDayRect.top + innerCellHeight - padY * 2.0f;
                    this.multiDayRect.left = this.xOffset+cellWidth * col+padY;

                    // A flagged event for which DayCell.sameIndexAcross holds is drawn only from
                    // its start column, stretched to its end column. Example: cellWidth 100,
                    // density 1, columns 1 to 3 give 300 - 6 = 294px.
                    if (evt.isFlagged() && DayCell.sameIndexAcross(columnEvents, vCols,evt,0)) {
                        int eventStartCol=DayCell.findStartOffset(columnEvents,vCols,evt,0,col);
                        int eventEndCol=DayCell.findEndOffset(columnEvents,vCols,evt,0,col);

                        // Multi-day events are drawn only from their first column
                        drawEvent=col==eventStartCol;
                        this.multiDayRect.right = this.multiDayRect.left + ((eventEndCol-col+1)*cellWidth) - padY * 2.0f;

                        DebugLog.log(DebugLog.LogCategory.EXTDEBUG, "ScheduleHeader", "multiDayEvent: " + evt.getTitle() + " col="+col+" row="+row + " drawItem="+drawEvent +" eventStartCol="+eventStartCol+ " eventEndCol="+eventEndCol);
                    } else {
                        this.multiDayRect.right = this.multiDayRect.left + cellWidth - padY * 2.0f;
                    }

                    if (drawEvent) {
                        this.eventTextPaint.setColor(evt.getFillColor());
                        canvas.drawRect(multiDayRect, this.eventTextPaint);
                        this.eventTextPaint.setColor(evt.getTextColor());
                        evt.layoutTitle(this.eventTextPaint, 1, multiDayRect.width() - (padX * 2.0f));
                        // Display text centered horizontally and vertically
                        String[] lines = evt.getLines();
                        if (null != lines && lines.length > 0) {

                            float lineX, lineY;
                            // Only the first line from layoutTitle is drawn.
                            lineX = multiDayRect.left + (multiDayRect.width() / 2.0f);
                            // top + innerCellHeight / 2 - padY is the box centre, since the box is
                            // innerCellHeight - 2 * padY tall.
                            lineY = multiDayRect.top + (innerCellHeight / 2.0f) - padY - ((this.eventTextPaint.descent() + this.eventTextPaint.ascent()) / 2.0f);
                            canvas.drawText(lines[0], lineX, lineY, this.eventTextPaint);

                        }
                    }

                    // Hit bounds are always one column wide and set even for segments that are not
                    // drawn, so every column of a multi-day event can be hit.
                    eventRect.left = multiDayRect.left;
                    eventRect.right = multiDayRect.left + cellWidth - padY * 2.0f;
                    eventRect.top = multiDayRect.top;
                    eventRect.bottom = multiDayRect.bottom;
                    evt.setBounds(eventRect, padY);



                    // Each row takes exactly 30dp: 3dp padding, a 24dp box, then 3dp padding.
                    evtTop = multiDayRect.bottom + padY;
                    //Prevent MAX_ROWS from being exceeded
                    if (++row == 2) {
                        break;
                    }
                }
            }
        }
        // Draw horizontal lines separating day numbers from all-day
        this.headerTextPaint.setColor(SEPARATOR_COLOR);
        // The 4dp separator is drawn last, over anything beneath. headerTextPaint's colour is set
        // again per column on the next draw.
        this.multiDayRect.left = 0;
        this.multiDayRect.top = dateAreaBottomY;
        this.multiDayRect.right = getWidth();
        this.multiDayRect.bottom = this.multiDayRect.top + (4*appDensity);
        canvas.drawRect(multiDayRect, this.headerTextPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int
                modeHeight=MeasureSpec.getMode(heightMeasureSpec),
                modeWidth=MeasureSpec.getMode(widthMeasureSpec),
                heightSize = MeasureSpec.getSize(heightMeasureSpec),
                widthSize = MeasureSpec.getSize(widthMeasureSpec);

        // Height comes from getHeaderHeight, truncated to int; width always takes the spec size.
        int
                nH = (int) this.getHeaderHeight(),
                nW = widthSize,
                measuredH;

        // Use the calculated height unless the parent fixes it or caps it below that
        if (MeasureSpec.UNSPECIFIED == modeHeight || (modeHeight==MeasureSpec.AT_MOST && nH < heightSize)) {
            measuredH = nH;
        } else {
            measuredH = heightSize;
        }

        measuredH=Math.max(measuredH, this.getSuggestedMinimumHeight());
        nW=Math.max( nW, this.getSuggestedMinimumWidth());

        setMeasuredDimension(
                resolveSizeAndState(nW,widthMeasureSpec,0),
                resolveSizeAndState(measuredH,heightMeasureSpec,0));

        DebugLog.log(DebugLog.LogCategory.WIDGETS, "ScheduleHeader", "onMeasure returns:  mH=" + getMeasuredHeight()
                + " nW=" + getMeasuredWidth() + " nH=" + nH
                + " modeH=" + modeHeight + " modeW=" + modeWidth
                + " viewColumns=" + getViewColumns());
    }

    public void setCurrDateColor(int currDateColor) {
        this.currDateColor=currDateColor;
    }

    public void setDateColor(int dateColor) {
        this.dateColor=dateColor;
    }

    /**
     * Takes effect on the next draw; no redraw or layout is requested here, nor by the other
     * setters.
     */
    public void setEventFontSize(int size) {
        this.eventFontSize = size;
        this.eventTextPaint.setTextSize(this.eventFontSize * this.density);
    }

    public void setGridColor(int gridColor) {
        this.gridColor=gridColor;
    }

    public void setXOffset(final float xOffset_) {
        this.xOffset=xOffset_;
    }

    public static class HitResult{

        public WeekViewEvent event;
        public int dayMillis;
        public int rowCount;
    }
}
