/*
 * Builds a paged printable list of one calendar month's events and hands it to PrintHelper as a
 * PdfPageRenderer. showMonthList caches static strings and icons, configures an instance from the
 * active session and the source bit flags, and starts the print job. onPrepare gathers the month's
 * instances, plus birthdays and to-dos when requested, into EventRow objects. calculateTotalPages
 * measures each row and assigns it a zero-based page, so it must run before renderPage, which
 * draws the title, that page's rows and a bottom attribution bar. One shared textPaint is
 * reconfigured before every use.
 */
package com.oblavia.android.apps.live.print;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.SparseArray;

import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.Tech149Session;
import com.oblavia.android.apps.live.calutil.BirthdayUtil;
import com.oblavia.android.apps.live.calutil.CalendarUtil;
import com.oblavia.android.apps.live.calutil.EventDateTimeText;
import com.oblavia.android.apps.live.calutil.EventIcons2;
import com.oblavia.android.apps.live.calutil.ToDoEventUtil;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.PdfPrintAdapter.PdfPageRenderer;
import com.oblavia.android.apps.live.framework.PrintHelper;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.PaddedInstance;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.model.Tech149Instance;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Renders the events of one month as a printable list.
 */
public class MonthListPrint
    implements PdfPageRenderer
{

    /**
     * Sets 14 px defaults for all four text sizes, which showMonthList replaces with theme-scaled
     * values; flag 2 on bitmapPaint is Paint.FILTER_BITMAP_FLAG, so scaled icons are filtered.
     * Only fillPaint, which draws the day-number fallback, gets the light typeface.
     */
    public MonthListPrint(Context context, long l)
    {
        textPaint = new Paint();
        fillPaint = new Paint();
        bitmapPaint = new Paint(2);
        headerTextSize = 14F;
        rowTitleTextSize = 14F;
        rowDetailTextSize = 14F;
        rowAccentTextSize = 14F;
        rows = new ArrayList();
        this.context = context;
        accountId = l;
        textPaint.setAntiAlias(true);
        fillPaint.setAntiAlias(true);
        bitmapPaint.setAntiAlias(true);
        Utility.setLightTypeface(fillPaint);
    }

	/**
	 * Does nothing without an active session. Resources load before the printer is built because
	 * the job title passed to PrintHelper comes from them. Bits 1, 2 and 4 of sources choose
	 * birthdays, to-dos and whether canPrint allows output; monthSelection is read by onPrepare as
	 * a Julian day, or -1 for the current month.
	 */
	public static synchronized void showMonthList(Context context, int monthSelection, int sources)
	{
	    Tech149Session session;
	    MonthListPrint printer;
	
	    session = Tech149Session.getActiveSession();
	    if (session == null)
	    {
	        return;
	    }
	    loadResources(context);
	    printer = new MonthListPrint(context, session.getUserId());
	    printer.monthMillis = monthSelection;
	    printer.showFirstSource = Utility.hasFlag(sources, 1);
	    printer.showSecondSource = Utility.hasFlag(sources, 2);
	    printer.showFourthSource = Utility.hasFlag(sources, 4);
	    printer.headerTextSize = DesignTheme.getPrintListViewScale(context, 14);
	    printer.rowTitleTextSize = DesignTheme.getPrintListViewScale(context, 14);
	    printer.rowDetailTextSize = DesignTheme.getPrintListViewScale(context, 14);
	    printer.rowAccentTextSize = DesignTheme.getPrintListViewScale(context, 14);
	    PrintHelper.printPdf(context, jobTitleText, printer);
	}

    // Draws the attribution bar at the bottom of the content area.
    private void drawHeader(Canvas canvas, int pageWidth, int pageHeight, int i)
    {
        if (canvas == null)
        {
            return;
        }
        // Callers pass the page size minus both 18 px margins, so on a 612 x 792 page the bar
        // spans x 18 to 594 and y 738 to 774, the 36 px just above the bottom margin.
        Rect headerRect = new Rect();
        headerRect.left = 18;
        headerRect.right = 18 + pageWidth;
        headerRect.top = 18 + pageHeight - 36;
        headerRect.bottom = 18 + pageHeight;
        textPaint.setColor(DesignTheme.getPrimaryColor());
        canvas.drawRect(headerRect, textPaint);
        textPaint.setColor(ThemeColors.backgroundColor);
        textPaint.setTextSize(12F);
        float fontSpacing = textPaint.getFontSpacing();
        // The first attribution line sits 18 px above the bar bottom with its descent subtracted,
        // so its lowest glyphs stay on that line; the second goes one font spacing lower.
        float headerTextY = (float)(headerRect.bottom - 18) - textPaint.descent();
        float line1X = (float)Utility.getTextXOffset(attribLine1, pageWidth, textPaint) + 18F;
        canvas.drawText(attribLine1, line1X, headerTextY, textPaint);
        float line2X = (float)Utility.getTextXOffset(attribLine2, pageWidth, textPaint) + 18F;
        canvas.drawText(attribLine2, line2X, headerTextY + fontSpacing, textPaint);
    }

    private void drawMonthTitle(Canvas canvas, int width)
    {
        if (canvas == null || Utility.isEmpty(monthTitle))
        {
            return;
        }
        // Filling the whole canvas clears the page, so renderPage must call this before drawing
        // anything else; with an empty title nothing is cleared.
        canvas.drawColor(ThemeColors.backgroundColor);
        textPaint.setColor(ThemeColors.textColor);
        textPaint.setTextSize(24F);
        // Subtracting half of ascent plus descent centers the 24 px text vertically on y = 36,
        // midway through the 54 px band above the first row.
        float titleTextY = 36F - (textPaint.descent() + textPaint.ascent()) / 2.0F;
        float titleTextX = (float)Utility.getTextXOffset(monthTitle, width, textPaint) + 18F;
        canvas.drawText(monthTitle, titleTextX, titleTextY, textPaint);
    }

    /**
     * Each string and bitmap is read only while its static field is still null, so the first
     * context's resources stay cached for every later print job and are shared by all instances.
     */
    private static void loadResources(Context context)
    {
        Resources res = context.getResources();
        if (jobTitleText == null)
        {
            jobTitleText = res.getString(R.string.print_jobTitleMonthList);
        }
        if (noEventsText == null)
        {
            noEventsText = res.getString(R.string.print_noEvents);
        }
        if (attribLine1 == null)
        {
            attribLine1 = res.getString(R.string.dailyQuote_bitmapAttribLine1);
        }
        if (attribLine2 == null)
        {
            attribLine2 = res.getString(R.string.dailyQuote_bitmapAttribLine2);
        }
        if (birthdayLabel == null)
        {
            birthdayLabel = res.getString(R.string.calBirthday_editTypeBirthday);
        }
        if (anniversaryLabel == null)
        {
            anniversaryLabel = res.getString(R.string.calBirthday_editTypeAnniversary);
        }
        if (weddingLabel == null)
        {
            weddingLabel = res.getString(R.string.calBirthday_editTypeWedding);
        }
        if (otherLabel == null)
        {
            otherLabel = res.getString(R.string.calBirthday_editTypeOther);
        }
        if (googleIcon == null)
        {
            googleIcon = BitmapFactory.decodeResource(res, R.drawable.source_google_nodpi_16);
        }
        if (facebookIcon == null)
        {
            facebookIcon = BitmapFactory.decodeResource(res, R.drawable.source_facebook_nodpi_16);
        }
        if (contactsIcon == null)
        {
            contactsIcon = BitmapFactory.decodeResource(res, R.drawable.source_contacts_nodpi_16);
        }
    }

    // Measures every row, assigns it to a page and returns the number of pages.
    @Override
    public int calculateTotalPages(int pageWidth, int pageHeight)
    {
        int pageCnt;
        int currY;
        // With no rows but a nonzero event count, this reports zero pages.
        if (rows.isEmpty() && eventCount != 0)
        {
            return 0;
        }
        // A month with no rows still yields one page, which renderPage fills with the no-events
        // message.
        if (eventCount == 0)
        {
            pageCnt = 1;
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, TAG, (new StringBuilder("getPageCount eventCnt=0 pageCnt=")).append(pageCnt).append(" pageW=").append(pageWidth).append(" pageH=").append(pageHeight).toString());
            return pageCnt;
        }

        pageCnt = 1;

        // Starting at 108 reserves 54 px for the title above the rows and 54 px for the bar and
        // bottom margin below them: on a 792 px page, rows drawn from y = 54 must end by 738,
        // where the bar begins.
        currY = 108;

        EventRow row;
        // The loop update stores pageCnt - 1 after each row, so pages are zero-based, matching the
        // pageNumber renderPage receives.
        for (Iterator rowIterator = rows.iterator(); rowIterator.hasNext(); row.setPageNumber(pageCnt - 1))
        {
            row = (EventRow)rowIterator.next();
            // Measuring fixes each row's wrapped lines, column widths and rowHeight, which draw
            // depends on. The width is the page less two 18 px margins.
            int rowHeight = row.measure(pageWidth - 18 - 18);
            // A row that would cross the page height opens a new page and is placed at its top.
            if (currY + rowHeight > pageHeight)
            {
                pageCnt++;

                currY = 108;
            }
            currY += rowHeight;
        }

        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, TAG, (new StringBuilder("getPageCount eventCnt=")).append(eventCount).append(" rowCnt=").append(rows.size()).append(" pageCnt=").append(pageCnt).append(" pageW=").append(pageWidth).append(" pageH=").append(pageHeight).toString());
        return pageCnt;
    }

    @Override
    public boolean canPrint()
    {
        // Printing is allowed only when bit 4 was set in the sources passed to showMonthList.
        return showFourthSource;
    }

    @Override
    public void onPrepare()
    {
        Calendar cal;
        int year;
        int startDate;
        int endDate;
        int month;
        List<PaddedInstance> paddedInstanceList;

        cal = Calendar.getInstance();
        // -1 keeps the current date; any other value is treated as a Julian day.
        if (monthMillis != -1)
        {
            cal.setTimeInMillis(CalendarUtil.julianDayToMillis(monthMillis));
        }
        // Calendar fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH; display style 2 is
        // Calendar.LONG, giving the full month name, then the year.
        year = cal.get(1);

        month = cal.get(2);

        // clear() drops the time of day, so the first of the month starts at midnight before its
        // Julian day is taken.
        cal.clear();
        cal.set(year, month, 1);
        monthTitle = cal.getDisplayName(2, 2, Locale.getDefault());
        monthTitle += " ";
        monthTitle += cal.get(1);
        startDate = CalendarUtil.toJulianDay(cal.getTimeInMillis());
        // Moving forward a month and back a day lands on the last day, so DAY_OF_MONTH there is
        // the month length: for April it is 30, making endDate startDate + 30.
        cal.add(2, 1);
        cal.add(5, -1);
        // exclusive end: the day after the last day of the month
        endDate = cal.get(5) + startDate;

        paddedInstanceList = Tech149Instance.getInstancesInRange(context, "listPrint", accountId, startDate, endDate, 0, 0);

        if (showFirstSource)
        {
            Tech149Instance.addBirthdaysInRange(context, accountId, paddedInstanceList, startDate, endDate);
        }

        if (showSecondSource)
        {
            Tech149Instance.addToDosInRange(context, accountId, paddedInstanceList, startDate, endDate);
        }
        Tech149Instance.fillDayPlaceholders(paddedInstanceList, startDate, endDate, 1);

        int lastDay = 0;
        eventCount = 0;
        rows.clear();
        // Instances are expected in day order: each day header updates lastDay and cal, and the
        // rows after it inherit that day. Rows before the first header keep lastDay = 0 and are
        // dropped by the startDate check.
        for (Iterator instanceIterator = paddedInstanceList.iterator(); instanceIterator.hasNext();)
        {
            PaddedInstance instance = (PaddedInstance)instanceIterator.next();
            int flags = instance.getFlags();
            int viewType = instance.getViewType();
            // Instances with flag bit 1 set are never listed.
            if (Utility.hasFlag(flags, 1))
            {
                continue;
            }
            // day header rows set the day for the rows that follow
            if (viewType == 1)
            {
                lastDay = instance.getJulianDay();
                cal.setTimeInMillis(instance.getInstanceStart());
            }
            if (lastDay < startDate)
            {
                continue;
            }

            // Because the list is ordered, the first day at or past endDate ends the scan.
            if (lastDay >= endDate)
            {
                break;
            }
            // Every kept row is counted, day headers included, so eventCount equals rows.size()
            // after this loop.
            eventCount++;
            // cal still holds the latest header's start, so its DAY_OF_MONTH is the day number
            // shown when an event has no icon.
            EventRow row = new EventRow(context, lastDay, cal.get(5), instance);
            rows.add(row);
        }

    }

    @Override
    public void renderPage(Canvas canvas, int pageNumber, int pageWidth, int pageHeight, Rect contentRect)
    {
        // Content width and height exclude the 18 px margin on each side.
        int windowWidth = pageWidth - 18 - 18;
        int windowHeight = pageHeight - 18 - 18;
        drawMonthTitle(canvas, windowWidth);
        int rowCnt = 0;
        if (eventCount == 0)
        {
            // The no-events message is vertically centered on the half page; its x offset is
            // computed within the content width without adding the left margin.
            textPaint.setColor(ThemeColors.secondaryTextColor);
            textPaint.setTextSize(24F);
            float textY = (float)(pageHeight / 2) - (textPaint.descent() + textPaint.ascent()) / 2.0F;
            float textX = (float)Utility.getTextXOffset(noEventsText, windowWidth, textPaint);
            canvas.drawText(noEventsText, textX, textY, textPaint);
        } else
        {
            // Rows start below the 54 px title band and stack by the rowHeight set in measure;
            // only rows that calculateTotalPages assigned to this page are drawn.
            int currY = 54;

            for (Iterator rowIterator = rows.iterator(); rowIterator.hasNext();)
            {
                EventRow row = (EventRow)rowIterator.next();
                if (row.pageNumber != pageNumber)
                {
                    continue;
                }
                row.draw(canvas, currY);
                currY += row.rowHeight;
                rowCnt++;
            }

        }

        // The bar is drawn last, over anything that reaches into it.
        drawHeader(canvas, windowWidth, windowHeight, pageNumber);
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, TAG, (new StringBuilder("onDrawPage rowCnt=")).append(rowCnt).append(" pageNum=").append(pageNumber).append(" pageW=").append(pageWidth).append(" pageH=").append(pageHeight).append(" contentRect=").append(contentRect).toString());
        return;
    }

    /**
     * Gray fill for the day-header band drawn by drawAllDay.
     */
    private static final int ALL_DAY_COLOR = Color.argb(255, 166, 166, 166);
    /**
     * Labels drawn inside the calendar badge when the source has no icon.
     */
    private static final String TEXT_SOURCE_APP = "AP";
    private static final String TEXT_SOURCE_GOOGLE = "G";
    private static final String TEXT_SOURCE_OUTLOOK = "OL";
    private static final String TEXT_SOURCE_SYSTEM = "149";
    private static final String TAG = "MonthListPrint";
    /**
     * Static caches filled once by loadResources and shared by all instances.
     */
    private static Bitmap contactsIcon;
    private static Bitmap facebookIcon;
    private static Bitmap googleIcon;
    private static String anniversaryLabel;
    private static String attribLine1;
    private static String attribLine2;
    private static String birthdayLabel;
    private static String jobTitleText;
    private static String noEventsText;
    private static String otherLabel;
    private static String weddingLabel;
    private Context context;
    private long accountId;
    /**
     * Julian day selecting the month, or -1 for the current month.
     */
    private int monthMillis;
    /**
     * Set from bits 1, 2 and 4 of showMonthList's sources: add birthdays, add to-dos, and allow
     * printing.
     */
    private boolean showFirstSource;
    private boolean showSecondSource;
    private boolean showFourthSource;
    private String monthTitle;
    /**
     * Row count from onPrepare; zero switches rendering to the no-events page.
     */
    private int eventCount;
    /**
     * Paints are shared by all rows and get their color and size right before each use, so each
     * draw step sets what it needs rather than relying on earlier state.
     */
    private Paint textPaint;
    private Paint fillPaint;
    private Paint bitmapPaint;
    /**
     * Point sizes for day headers, type labels, wrapped titles and subtitles respectively.
     */
    private float headerTextSize;
    private float rowTitleTextSize;
    private float rowDetailTextSize;
    private float rowAccentTextSize;
    /**
     * EventRow objects in display order, rebuilt by each onPrepare.
     */
    private List rows;

    /**
     * One printed item, either a day header band or an event with its icon, two text columns and a
     * source badge; loadText fixes its text at construction, measure lays it out for a width, and
     * draw paints it at a given top.
     */
    private class EventRow
    {

        public void draw(Canvas canvas, int rowTop)
        {
            if (instance == null)
            {
                return;
            }
            int viewType = instance.getViewType();
            // View types 2 to 5 are events, birthdays and to-dos and 1 is a day header; any other
            // type draws nothing but still takes its measured height.
            if ((viewType == 2) || (viewType == 3) || (viewType == 4) || (viewType == 5))
            {
                drawEvent(canvas, instance.getEvent(), rowTop);
            }
            else if (viewType == 1)
            {
                drawAllDay(canvas, rowTop);
            }
        }

        public void drawAllDay(Canvas canvas, int rowTop)
        {
            Rect headerRect = new Rect();
            headerRect.left = 18;
            headerRect.right = 18 + width;
            headerRect.top = rowTop;
            // The band stops 8 px short of the 32 px row, leaving a 24 px bar and an 8 px gap
            // before the next row.
            headerRect.bottom = (rowTop + rowHeight) - 8;
            textPaint.setColor(ALL_DAY_COLOR);
            canvas.drawRect(headerRect, textPaint);

            textPaint.setColor(ThemeColors.backgroundColor);
            textPaint.setTextSize(headerTextSize);
            // Text is centered vertically on top + 12, the middle of the 24 px band, and inset 10
            // px from its left edge.
            float headerTextY = (float)headerRect.top + 12F - (textPaint.descent() + textPaint.ascent()) / 2.0F;
            float headerTextX = (float)headerRect.left + 10F;
            canvas.drawText(title, headerTextX, headerTextY, textPaint);

            return;
        }

        // Draws a colored circle marking the event's calendar source.
        public void drawCalendarBadge(Canvas canvas, Tech149Event event, float x, float y)
        {
            if (event == null)
            {
                return;
            }

            Bitmap sourceIcon;
            String sourceText;
            // colors[0] fills the circle and colors[1] draws the label on it.
            int colors[] = event.getDisplayColors(context);

            textPaint.setColor(colors[0]);
            RectF badgeRect = new RectF();
            badgeRect.left = x;
            badgeRect.top = y;
            badgeRect.right = x + 20F;
            badgeRect.bottom = y + 20F;
            canvas.drawOval(badgeRect, textPaint);

            textPaint.setColor(colors[1]);
            textPaint.setTextSize(10F);
            sourceIcon = null;
            sourceText = null;
            String calendarType = event.getSource();
            // Local calendars are checked first, so they show the system label whatever their
            // source string says. Unmatched sources use the contacts icon when the event type is 1
            // and the app label otherwise.
            if (event.isLocalSource())
            {
                sourceText = TEXT_SOURCE_SYSTEM;
            }
            else if (Utility.stringEquals(calendarType, "outlook_calendar"))
            {
                sourceText = TEXT_SOURCE_OUTLOOK;
            }
            else if (Utility.stringEquals(calendarType, "google_calendar"))
            {
                sourceText = TEXT_SOURCE_GOOGLE;
            }
            else if (Utility.stringEquals(calendarType, "facebook_calendar"))
            {
                sourceIcon = facebookIcon;
            }
            else if (Utility.stringEquals(calendarType, "facebook_calendar"))
            {
                sourceIcon = facebookIcon;
            }
            else
            {
                if (event.getType() == 1)
                {
                    sourceIcon = contactsIcon;
                }
                else
                {
                    sourceText = TEXT_SOURCE_APP;
                }
            }

            if (sourceText != null)
            {
                // A text label is vertically centered in the 20 px circle and placed horizontally
                // by the offset getTextXOffset returns for the badge width; an icon is instead
                // inset 2 px from the badge corner.
                float sourceWidth = badgeRect.width();
                float sourceX = (float)x + (float)Utility.getTextXOffset(sourceText, sourceWidth, textPaint);
                float sourceY = (float)y + badgeRect.height() / 2.0F - (textPaint.descent() + textPaint.ascent()) / 2.0F;
                canvas.drawText(sourceText, sourceX, sourceY, textPaint);
            }
            else
            if (sourceIcon != null)
            {
                float sourceX = (float)x + 2.0F;
                float sourceY = (float)y + 2.0F;
                canvas.drawBitmap(sourceIcon, sourceX, sourceY, bitmapPaint);
            }

            return;
        }

        // Draws the event's icon, or the day of month when it has none.
        public void drawDayIcon(Canvas canvas, Tech149Event event, float x, float y)
        {
            if (event == null)
            {
                return;
            }
            if (EventIcons2.hasEventIcon(event))
            {
                // The icon edge is 54 divided by AppConfig.getDensity(); the bitmap is made per
                // call and recycled right after drawing because it is not kept.
                int iconSize = (int)(54F / AppConfig.getDensity());
                Bitmap iconBitmap = EventIcons2.eventBitmap(context, event, iconSize);
                if (iconBitmap == null)
                {
                    return;
                }
                canvas.drawBitmap(iconBitmap, x, y, bitmapPaint);

                iconBitmap.recycle();
            }
            else
            {
                // Without an icon, the day of month is drawn in light gray, vertically centered in
                // the 54 px square the icon would occupy.
                fillPaint.setColor(Color.argb(255, 191, 191, 191));
                fillPaint.setTextSize(26F);
                float textX = (float)x + (float)Utility.getTextXOffset(String.valueOf(dayNumber), 54F, fillPaint);
                float textY = (float)y + 27F - (fillPaint.descent() + fillPaint.ascent()) / 2.0F;
                canvas.drawText(String.valueOf(dayNumber), textX, textY, fillPaint);
            }

            return;
        }

        public void drawEvent(Canvas canvas, Tech149Event event, int rowTop)
        {
            if (event == null)
            {
                return;
            }
            // The icon column spans x 23 to 77; the left text column starts at 82.
            drawDayIcon(canvas, event, 23F, rowTop);

            textPaint.setColor(ThemeColors.textColor);
            textPaint.setTextSize(rowTitleTextSize);
            float textHeight = textPaint.getFontSpacing();
            float textX = 82F;
            // Subtracting ascent puts the first baseline so the text top meets the row top. The
            // type label uses the title size, then the wrapped title lines follow at the detail
            // size.
            float textY = (float)rowTop - textPaint.ascent();
            if (!Utility.isEmpty(typeLabel))
            {
                canvas.drawText(typeLabel, textX, textY, textPaint);
                textY += textHeight;
            }

            textPaint.setColor(ThemeColors.textColor);
            textPaint.setTextSize(rowDetailTextSize);
            textHeight = textPaint.getFontSpacing();
            // Lines are read by key 0 to size() - 1, so wrapTextToLines is expected to store them
            // under consecutive keys from 0.
            for (int i = 0; i < firstLines.size(); i++)
            {
                canvas.drawText(firstLines.get(i), textX, textY, textPaint);
                textY += textHeight;
            }

            textPaint.setColor(ThemeColors.secondaryTextColor);
            textPaint.setTextSize(rowAccentTextSize);
            textHeight = textPaint.getFontSpacing();
            // The right column starts 10 px past the left one and holds the wrapped subtitle from
            // the row top, such as the location or scheduled time.
            textX = (float)leftTextWidth + 92F;
            textY = (float)rowTop - textPaint.ascent();
            for (int i = 0; i < secondLines.size(); i++)
            {
                canvas.drawText(secondLines.get(i), textX, textY, textPaint);
                textY += textHeight;
            }

            // The badge sits 5 px past the right column and 28 px above the row bottom, so its 20
            // px circle ends at the 8 px gap. With width 576 both columns are 236 px, placing the
            // badge at x 569 to 589, inside the 594 px right edge.
            textX = (float)leftTextWidth + 97F + (float)rightTextWidth;
            textY = (float)rowTop + (float)rowHeight - 8F - 20F;
            drawCalendarBadge(canvas, event, textX, textY);
        }

        // Wraps the row's text into lines for the given width and returns the row height.
        public int measure(int pageWidth)
        {
            // Each column gets half of what remains after the 54 px icon, the 20 px badge and 30
            // px of gaps: for width 576, (576 - 104) / 2 = 236.
            width = pageWidth;
            leftTextWidth = (pageWidth - 54 - 20 - 30) / 2;
            rightTextWidth = (pageWidth - 54 - 20 - 30) / 2;
            if (instance.getViewType() == 1)
            {
                // Day headers have a fixed 32 px height and need no wrapping.
                rowHeight = 32;
                return 32;
            }

            // Clearing first lets measure run again for another page size without duplicating
            // lines.
            firstLines.clear();
            secondLines.clear();
            textPaint.setTextSize(rowTitleTextSize);
            // One line at the title size is always reserved for the type label, even when it is
            // empty.
            float textHeight = textPaint.descent() - textPaint.ascent();
            float dateHeight = 0.0F;

            if (!Utility.isEmpty(title))
            {
                textPaint.setTextSize(rowDetailTextSize);
                Utility.wrapTextToLines(firstLines, title, 32, leftTextWidth, textPaint);
                textHeight += (float)firstLines.size() * (textPaint.descent() - textPaint.ascent());
            }

            if (!Utility.isEmpty(subtitle))
            {
                textPaint.setTextSize(rowAccentTextSize);
                Utility.wrapTextToLines(secondLines, subtitle, 32, rightTextWidth, textPaint);
                dateHeight = (float)secondLines.size() * (textPaint.descent() - textPaint.ascent());
            }

            // The taller column wins, at least 54 px so the day icon fits, plus 8 px spacing;
            // three 20 px title lines plus the 20 px label line give 80 + 8 = 88.
            rowHeight = Math.max(54, (int)Math.max(textHeight, dateHeight)) + 8;

            return rowHeight;
        }

        public void setPageNumber(int i)
        {
            // Zero-based page index assigned by calculateTotalPages and compared in renderPage.
            pageNumber = i;
        }

        /**
         * Text from loadText: title feeds the left column, subtitle the right, and typeLabel the
         * line above the title.
         */
        String subtitle;
        String title;
        /**
         * Wrapped title and subtitle lines, filled by measure.
         */
        SparseArray<String> firstLines;
        SparseArray<String> secondLines;
        int width;
        int leftTextWidth;
        int rightTextWidth;
        /**
         * Set by measure; 0 until then.
         */
        int rowHeight;
        /**
         * Holds 1 until calculateTotalPages assigns the real page.
         */
        int pageNumber;
        String typeLabel;
        /**
         * Day of month shown when the event has no icon.
         */
        int dayNumber;
        PaddedInstance instance;

        /**
         * position is the day of month; text is loaded at once, while layout waits for measure.
         */
        public EventRow(Context context, int startDate, int position, PaddedInstance instance)
        {
            firstLines = new SparseArray<String>();
            secondLines = new SparseArray<String>();
            dayNumber = position;

            rowHeight = 0;
            pageNumber = 1;
            width = 0;
            leftTextWidth = 0;
            rightTextWidth = 0;
            this.instance = instance;
            loadText(context);
        }

        private void loadText(Context context)
        {
            if (instance == null)
            {
                return;
            }
            title = instance.getTitle();
            int viewType = instance.getViewType();
            // For view types 2 and 3, the date range in style 3 becomes the type label and the
            // location the subtitle; a missing event leaves both null, so only the title prints.
            if ((viewType == 2) || (viewType == 3))
            {
                Tech149Event event = instance.getEvent();
                if (event == null)
                {
                    return;
                }
                typeLabel = EventDateTimeText.eventDateRangeText(context, instance, 3);
                subtitle = event.getLocationText();
            }
            else if (viewType == 4)
            {
                Tech149Event event = instance.getEvent();
                if (event == null)
                {
                    return;
                }
                // Birthday type codes 2 and 4 pick the anniversary and wedding labels, 8 and 16
                // share the other label, and anything else prints as a birthday; these rows have
                // no subtitle.
                int birthdayType = BirthdayUtil.getEventType(MonthListPrint.this.context, event);
                if (birthdayType == 2)
                {
                    typeLabel = anniversaryLabel;
                }
                else if (birthdayType == 4)
                {
                    typeLabel = weddingLabel;
                }
                else if ((birthdayType == 8) || (birthdayType == 16))
                {
                    typeLabel = otherLabel;
                }
                else
                {
                    typeLabel = birthdayLabel;
                }
                subtitle = null;
            }
            else if (viewType == 5)
            {
                // To-dos show the to-do label and the scheduled-for text as subtitle; other view
                // types keep only the title.
                typeLabel = ToDoEventUtil.getToDoLabel(MonthListPrint.this.context);
                subtitle = ToDoEventUtil.formatScheduledFor(MonthListPrint.this.context, instance, false);
            }

            return;
        }

    }

}
