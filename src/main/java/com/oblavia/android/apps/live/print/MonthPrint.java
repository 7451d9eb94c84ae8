/*
 * Renders one calendar month onto a shared bitmap, then either prints it or shares it as a JPEG.
 * print loads cached strings and starts a MonthPrintTask on the thread pool. The task locks the
 * bitmap, calls drawMonth and may save the image; onPostExecute then chooses between sharing and
 * printing. drawMonth fetches instances for the visible day range, places each overlapping
 * instance into a DayCell as minute offsets, and paints the title band, weekday header, grid and
 * footer in that order. All text and fills go through one static Paint, and each draw method
 * resets its color and size before using it.
 */
package com.oblavia.android.apps.live.print;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;

import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.Tech149Session;
import com.oblavia.android.apps.live.calutil.CalendarIntents;
import com.oblavia.android.apps.live.calutil.CalendarUtil;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.PrintHelper;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.PaddedInstance;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.model.Tech149Instance;
import com.oblavia.android.apps.live.widget.DateBar;
import com.oblavia.android.apps.live.widget.DayCell;
import com.oblavia.android.apps.live.widget.EventMonthViewGrid;
import com.oblavia.android.apps.live.widget.WeekdayHeader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class MonthPrint {

    /**
     * Shared by drawTitle and drawFooter. Color and text size carry over between uses, so each
     * method sets both before drawing.
     */
    private static Paint p = new Paint();
    /**
     * Filled by loadStrings on the first print and reused on every later call.
     */
    private static String monthTitle, attribLine1, attribLine2;

    /**
     * Returns without drawing when there is no active session, and that session's user id is what
     * the task passes to drawMonth. dayFirst is a julian day, or -1 for the month containing the
     * current time.
     */
    public static synchronized void print(Context context, int dayFirst, int flags)	{
        Tech149Session session = Tech149Session.getActiveSession();
        if (session == null){
            return;
        }

        loadStrings(context);
        p.setAntiAlias(true);

        Bitmap b = PrintHelper.getSharedBitmap();
        MonthPrintTask task = new MonthPrintTask(context, session.getUserId(), flags, b);
        task.setFirstDay(dayFirst);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fills the bottom 120 pixels with the primary color and centers two attribution lines in that
     * band. With a height of 3000 and a descent of 9, the first baseline is 3000 - 60 - 9 = 2931,
     * and the second sits one font spacing lower.
     */
    private static void drawFooter(Bitmap b)	{
        if (b == null){
            return;
        }

        Canvas c;
        Rect r;
        float x, y;
        int w = b.getWidth();
        int h = b.getHeight();

        c = new Canvas(b);

        r = new Rect();
        r.left = 0; r.right = w;
        r.top = h - 120; r.bottom = h;
        p.setColor(DesignTheme.getPrimaryColor());
        c.drawRect(r, p);

        p.setColor(ThemeColors.backgroundColor);
        p.setTextSize(36);
        float sep = p.getFontSpacing();
        y = h - 60 - p.descent();
        x = Utility.getTextXOffset(attribLine1, (float)w, p);
        c.drawText(attribLine1, x, y, p);
        x = Utility.getTextXOffset(attribLine2, (float)w, p);
        c.drawText(attribLine2, x, y + sep, p);
    }

    /**
     * Clears the whole bitmap to the background color, so it must run before anything else is
     * drawn. Descent plus a negative ascent gives a negative sum, and subtracting half of it
     * centers the text on y = 60 inside the top 120-pixel band: an ascent of -56 and a descent of
     * 15 give y = 60 + 20.5 = 80.5.
     */
    private static void drawTitle(String title, Bitmap bitm){
        if (bitm == null){
            return;
        }
        float x, y;
        Canvas c;
        int width = bitm.getWidth();

        c = new Canvas(bitm);

        c.drawColor(ThemeColors.backgroundColor);
        p.setColor(ThemeColors.textColor);
        p.setTextSize(60.0f);
        float titleHeight = p.descent() + p.ascent();
        y = 60.0f - titleHeight / 2;
        x = Utility.getTextXOffset(title, width, p);
        c.drawText(title, x, y, p);
    }

    private static void loadStrings(Context context){
        Resources res = context.getResources();
        if (monthTitle == null){
            monthTitle = res.getString(R.string.print_jobTitleMonth);
        }
        if (attribLine1 == null){
            attribLine1 = res.getString(R.string.dailyQuote_bitmapAttribLine1);
        }
        if (attribLine2 == null){
            attribLine2 = res.getString(R.string.dailyQuote_bitmapAttribLine2);
        }
    }

    /**
     * Draws and exports off the UI thread; AsyncTask then runs onPostExecute on the UI thread.
     */
    private static class MonthPrintTask extends AsyncTask<Void, Void, Void> {

        Context context;
        Bitmap bitmap;
        Uri shareUri = null;
        /**
         * Receives the session's user id from print, not a time, and hands it to drawMonth as
         * userId.
         */
        long startMillis;
        int firstDay, flags;
        boolean exportToFile;

        public MonthPrintTask(Context context, long startMillis, int flags, Bitmap bitmap){
            this.context = context;
            this.startMillis = startMillis;
            firstDay = -1;
            this.flags = flags;
            // Export to a JPEG file instead of printing
            exportToFile = Utility.hasFlag(flags, 4);
            this.bitmap = bitmap;
        }

        @Override
        protected Void doInBackground(Void... v){
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "MonthViewPrint", "onDraw");

            // Tasks holding the same Bitmap object are serialized here, so drawing and saving from
            // two prints on one bitmap cannot interleave.
            synchronized (bitmap) {
                drawMonth(context, startMillis, firstDay, flags, bitmap);
                if (exportToFile){
                    String filename = "149LiveCalendar_MonthView.jpg";
                    Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
                    shareUri = Utility.saveBitmapAndGetUri(context, bitmap, format, 90, filename);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v){
            // When saving returned no Uri, or export was not requested, the bitmap goes to the
            // print path with the month job title.
            if (shareUri != null && exportToFile){
                CalendarIntents.shareImage(context, null, null, shareUri);
            } else {
                PrintHelper.saveBitmap(context, bitmap, monthTitle);
            }

            bitmap = null;
        }

        public void setFirstDay(int dayFirst){
            firstDay = dayFirst;
        }
    }

    /**
     * Never places an instance whose isNotMultidayPiece is false. The comparisons are strict, so
     * an instance ending exactly at dayStartMillis does not count for that day.
     */
    private static boolean overlaps(PaddedInstance instance, long dayStartMillis, long dayEndMillis){
        if ( ! instance.isNotMultidayPiece()){
            return false;
        }

        long instanceStart = instance.getAdjustedStart();
        long instanceEnd = instance.getAdjustedEnd();

        if (instanceEnd > dayStartMillis  &&  instanceStart < dayEndMillis){
            return true;
        }

        return false;
    }

    private static void drawMonth(Context context, long userId, int dayFirst, int flags, Bitmap bitmap)	{
        if (bitmap == null){
            return;
        }

        WeekdayHeader hdr = new WeekdayHeader();
        EventMonthViewGrid grid = new EventMonthViewGrid();
        String title;
        DayCell[] cells;
        int[] days, daydays, dayFlags;
        int dayLastInt;
        long dayFirstLong;
        int i, endDay;
        int eventViewSize;
        boolean colShade = false;

        grid.setSelectedColor(DesignTheme.getGridViewTodayColor());
        grid.setMoreTextColor(DesignTheme.getPrimaryColor());
        hdr.setRuleColor(DesignTheme.getPrimaryColor());
        hdr.setScale(3.0f);
        grid.setScale(3.0f);
        eventViewSize = DesignTheme.getPrintMonthViewSize(context);
        grid.setShowWeekNumbers( ! Utility.hasFlag(DesignTheme.getMonthViewLayoutFlags(context), 1));
        if (eventViewSize != 0) {
            grid.setEventTextSize(eventViewSize);
            hdr.setTextSize(eventViewSize);
        }
        grid.setWidth(bitmap.getWidth());
        hdr.setWidth(bitmap.getWidth());
        float headerHeight = hdr.getHeight();
        // Leaves room for the 120-pixel title band and the 120-pixel footer: a 3000-pixel bitmap
        // with a 90-pixel header gives 3000 - 90 - 240 = 2670.
        float gridHeight = bitmap.getHeight() - headerHeight - 120.0f - 120.0f;
        grid.setHeight(gridHeight);

        Calendar sharedCal = Calendar.getInstance();
        if (dayFirst != -1){
            sharedCal.setTimeInMillis(CalendarUtil.julianDayToMillis(dayFirst));
        }

        int year = sharedCal.get(Calendar.YEAR);
        int month = sharedCal.get(Calendar.MONTH);
        // Clearing drops the time fields, so the calendar points at midnight on day 1 of the
        // month, which both the title and the week-start lookup use.
        sharedCal.clear();
        sharedCal.set(year, month, 1);
        title = sharedCal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " ";
        title += sharedCal.get(Calendar.YEAR);

        boolean getSecondary = Utility.hasFlag(flags, 1);
        boolean getTertiary = Utility.hasFlag(flags, 2);
        // Moves the range start back to the start of the week that contains day 1, so the leading
        // cells show the previous month unless day 1 is itself a week start.
        dayFirst = CalendarUtil.getWeekStart( CalendarUtil.toJulianDay(sharedCal.getTimeInMillis()) );
        dayFirstLong = CalendarUtil.julianDayToMillis(dayFirst);
        dayLastInt = DateBar.countVisibleDays(dayFirst, 42);
        endDay = dayFirst + dayLastInt;
        List<PaddedInstance> instances =
                Tech149Instance.getInstancesInRange(context, "monthPrint", userId, dayFirst, endDay, 0, 0);
        if (instances == null){
            instances = new ArrayList<PaddedInstance>();
        }

        int taskCount = 0;
        if (getSecondary) {
            Tech149Instance.addBirthdaysInRange(context, userId, instances, dayFirst, endDay);
        }
        if (getTertiary){
            taskCount = Tech149Instance.addToDosInRange(context, userId, instances, dayFirst, endDay);
        }

        // From here dayLastInt is the exclusive end day, so dayLastInt - dayFirst equals the count
        // returned by countVisibleDays.
        dayLastInt = dayFirst + dayLastInt;

        cells = new DayCell[dayLastInt - dayFirst];
        days = new int[dayLastInt - dayFirst];
        daydays = new int[dayLastInt - dayFirst];
        dayFlags = new int[dayLastInt - dayFirst];

        int todoGridMaxEvents = -1;
        if (taskCount > 0){
            // Computed only when to-dos were added, and only in that case are the cells trimmed
            // below.
            todoGridMaxEvents = grid.maxEventsFor((int)gridHeight, cells.length);
        }

        for (i = 0; i < cells.length; i++){
            // Rebuilt from dayFirstLong on each pass rather than advanced in place, so each cell's
            // date comes from a single add.
            sharedCal.setTimeInMillis(dayFirstLong);
            sharedCal.add(Calendar.DATE, i);
            cells[i] = new DayCell(context, sharedCal.getTimeInMillis(), 4);
            days[i] = sharedCal.get(Calendar.DATE);
            daydays[i] = dayFirst + i;
            dayFlags[i] = 0;
            // Toggle shading at the start of each month
            if (days[i] == 1){
                colShade = !colShade;
            }
            // colShade starts false. Days before the first of the month get flag 4, days of the
            // month itself do not, and trailing days of the next month get it again after the
            // second toggle.
            if ( ! colShade){
                dayFlags[i] |= 4;
            }

            if (instances.isEmpty()){
                continue;
            }

            long dayStartMillis = sharedCal.getTimeInMillis();
            long dayEndMillis = CalendarUtil.getDayEndMillis(dayStartMillis);

            for (PaddedInstance inst : instances){
                if ( ! overlaps(inst, dayStartMillis, dayEndMillis)) {
                    continue;
                }
                long begin = inst.getAdjustedStart();
                long end = inst.getAdjustedEnd();
                // Offsets are minutes from the cell's midnight. An instance from 23:00 to 02:00
                // the next day gives start 1380 and stop 1560, which is clamped to 1440; one that
                // began the evening before gets a negative start, which is clamped to 0.
                int start = (int) ((begin - dayStartMillis)/60000);
                int stop = (int) ((end - dayStartMillis)/60000);
                if (start < 0)  { start = 0; }
                if (stop > 1440)  { stop = 1440; }
                Tech149Event e = inst.getEvent();
                if (e != null) {
                    cells[i].addEvent(start, stop, e.getDisplayColors(context), inst);
                }
            }
            if (taskCount > 0){
                cells[i].trimDeclined(todoGridMaxEvents);
            }
        }

        // Order matters: drawTitle erases the bitmap, the header sits just under the 120-pixel
        // title band, the grid starts below the header, and the footer overwrites the bottom 120
        // pixels last.
        drawTitle(title, bitmap);
        grid.setContent(cells, days, daydays, dayFlags);
        hdr.setStartX(grid.getLabelWidth());
        hdr.setTop(120.0f);
        hdr.renderToBitmap(bitmap, false);
        grid.renderToBitmap(bitmap, 120.0f + headerHeight);
        drawFooter(bitmap);
    }
}
