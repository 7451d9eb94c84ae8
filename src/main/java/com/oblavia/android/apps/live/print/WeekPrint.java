/*
 * Renders one week of events onto a shared bitmap, then prints it or shares it as a JPEG. print
 * caches strings and starts a WeekPrintTask. The task locks the bitmap, calls drawWeek and may
 * save a JPEG, and onPostExecute shares or prints on the UI thread. drawWeek snaps the requested
 * day to a week start, gathers instances for seven days and turns each overlapping one into minute
 * offsets in its DayCell. It then renders the week grid below a 160-pixel title area before adding
 * the title and footer; one static Paint serves every text and fill step.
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
import com.oblavia.android.apps.live.calutil.EventDateTimeText;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.PrintHelper;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.PaddedInstance;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.model.Tech149Instance;
import com.oblavia.android.apps.live.widget.DayCell;
import com.oblavia.android.apps.live.widget.EventWeekViewGrid;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class WeekPrint {

    private static Paint p = new Paint();
    /**
     * Loaded once by loadStrings. drawTitle formats weekHeaderFormat with the week number.
     */
    private static String weekTitle, weekHeaderFormat, attribLine1, attribLine2;

    /**
     * Does nothing without an active session, and that session's user id reaches drawWeek through
     * the task. A dayFirst of -1 means the week containing the current time.
     */
    public static synchronized void print(Context context, int dayFirst, int flags)	{
        Tech149Session session = Tech149Session.getActiveSession();
        if (session == null){
            return;
        }

        loadStrings(context);
        p.setAntiAlias(true);

        Bitmap b = PrintHelper.getSharedBitmap();
        WeekPrintTask task = new WeekPrintTask(context, session.getUserId(), flags, b);
        task.setFirstDay(dayFirst);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Paints the bottom 120 pixels in the primary color with two centered attribution lines. The
     * first has its baseline at height - 60 - descent, and the second sits one font spacing lower.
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
     * Draws over what is already on the bitmap without clearing it, so it can run after the week
     * grid. The title baseline sits at 80 minus the descent, and the smaller, secondary-colored
     * week-number subtitle goes one font spacing of the 60-pixel text below it.
     */
    private static void drawTitle(String title, int weekNo, Bitmap bitm){
        if (bitm == null){
            return;
        }

        float x, y;
        Canvas c;
        int width = bitm.getWidth();
        String substr;

        c = new Canvas(bitm);

        p.setColor(ThemeColors.textColor);
        p.setTextSize(60);
        y = 80.0f - p.descent();
        x = Utility.getTextXOffset(title, (float)width, p);
        c.drawText(title, x, y, p);
        float subY = y + p.getFontSpacing();

        p.setColor(ThemeColors.secondaryTextColor);
        p.setTextSize(36);
        // Locale.US fixes how the week number is formatted, whatever the device locale is.
        substr = String.format(Locale.US, weekHeaderFormat, weekNo);
        x = Utility.getTextXOffset(substr, (float)width, p);
        c.drawText(substr, x, subY, p);
    }

    private static void loadStrings(Context context){
        Resources res = context.getResources();
        if (weekTitle == null){
            weekTitle = res.getString(R.string.print_jobTitleWeek);
        }
        if (attribLine1 == null){
            attribLine1 = res.getString(R.string.dailyQuote_bitmapAttribLine1);
        }
        if (attribLine2 == null){
            attribLine2 = res.getString(R.string.dailyQuote_bitmapAttribLine2);
        }
        if (weekHeaderFormat == null){
            weekHeaderFormat = context.getResources().getString(R.string.calEventList_weekHeader);
        }
    }

    /**
     * Keeps drawing and export off the UI thread, so the result is shared or printed from
     * onPostExecute.
     */
    private static class WeekPrintTask extends AsyncTask<Void, Void, Void> {

        Context context;
        Bitmap bitmap;
        Uri shareUri = null;
        /**
         * Holds the session's user id from print, which is passed to drawWeek as userId.
         */
        long startMillis;
        int firstDay, flags;
        boolean exportToFile;

        public WeekPrintTask(Context context, long startMillis, int flags, Bitmap bitmap){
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
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "WeekViewPrint", "onDraw");

            // Serializes drawing and export among tasks holding the same Bitmap object.
            synchronized (bitmap) {
                drawWeek(context, startMillis, firstDay, flags, bitmap);
                if (exportToFile){
                    String filename = "149LiveCalendar_WeekView.jpg";
                    Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
                    shareUri = Utility.saveBitmapAndGetUri(context, bitmap, format, 90, filename);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v){
            // A null Uri, whether from a failed save or because export was not requested, falls
            // back to printing with the week job title.
            if (shareUri != null && exportToFile){
                CalendarIntents.shareImage(context, null, null, shareUri);
            } else {
                PrintHelper.saveBitmap(context, bitmap, weekTitle);
            }

            bitmap = null;
        }

        public void setFirstDay(int dayFirst){
            firstDay = dayFirst;
        }
    }

    /**
     * Excludes instances whose isNotMultidayPiece is false. The comparisons are strict, so an
     * instance ending exactly at a day's start is not placed on that day.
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

    private static void drawWeek(Context context, long userId, int dayFirst, int flags, Bitmap bitmap)	{
        if (bitmap == null){
            return;
        }

        EventWeekViewGrid weekView = new EventWeekViewGrid(context);
        String title;
        DayCell[] events;
        int daysShown = 7;
        int weeks[] = new int[daysShown];
        int weekend[] = new int[daysShown];
        int dayEnd;
        int i;
        int viewSize;

        weekView.setScale(3.0f);
        viewSize = DesignTheme.getPrintWeekViewSize(context);
        if (viewSize != 0) {
            weekView.setBaseTextSize(viewSize);
        }
        weekView.setCellWidth(bitmap.getWidth());
        // Reserves 160 pixels at the top for the title and subtitle, and 120 at the bottom for the
        // footer.
        weekView.setViewHeight(bitmap.getHeight() - 160 - 120);
        weekView.setIconMode(6);
        weekView.setSummaryTextColor(DesignTheme.getBasePrimaryColor());
        boolean getSecondary = Utility.hasFlag(flags, 1);
        boolean getTertiary = Utility.hasFlag(flags, 2);

        Calendar sharedCal = Calendar.getInstance();
        // The requested day, or today when -1, is moved back to its week start. dayEnd is
        // exclusive, seven days later.
        dayFirst = CalendarUtil.getWeekStart(dayFirst == -1 ? CalendarUtil.toJulianDay(System.currentTimeMillis()) : dayFirst);
        dayEnd = dayFirst + daysShown;
        long dayFirstMS = CalendarUtil.julianDayToMillis(dayFirst);
        // Start of the last shown day, used for the end date in the title.
        long dayEndMS = CalendarUtil.julianDayToMillis(dayEnd - 1);
        sharedCal.setTimeInMillis(dayFirstMS);
        int heading = sharedCal.get(Calendar.WEEK_OF_YEAR);
        int year = sharedCal.get(Calendar.YEAR);
        sharedCal.setTimeInMillis(dayEndMS);
        // The start date gets true only when the week crosses into another year, so a week inside
        // one year shows the year only on the end date.
        title = Utility.joinNonEmpty(EventDateTimeText.formatDate(dayFirstMS, year != sharedCal.get(Calendar.YEAR)),
                EventDateTimeText.formatDate(dayEndMS, true), " - ");

        List<PaddedInstance> instances =
                Tech149Instance.getInstancesInRange(context, "weekPrint", userId, dayFirst, dayEnd, 0, 0);
        if (instances == null){
            instances = new ArrayList<PaddedInstance>();
        }

        int taskCount = 0;
        if (getSecondary) {
            Tech149Instance.addBirthdaysInRange(context, userId, instances, dayFirst, dayEnd);
        }
        if (getTertiary){
            taskCount = Tech149Instance.addToDosInRange(context, userId, instances, dayFirst, dayEnd);
        }

        events = new DayCell[daysShown];
        int todoGridMaxEvents = -1;
        if (taskCount > 0){
            // Computed only when to-dos were added, and only then are the day cells trimmed.
            todoGridMaxEvents = weekView.maxEventsInColumn(bitmap.getHeight() - 160 - 120);
        }

        for (i = 0; i < daysShown; i++){
            sharedCal.setTimeInMillis(dayFirstMS);
            sharedCal.add(Calendar.DATE, i);
            events[i] = new DayCell(context, sharedCal.getTimeInMillis(), 3);
            // weeks receives each day's julian day number, and weekend stays 0 for every day.
            weeks[i] = dayFirst + i;
            weekend[i] = 0;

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
                // Offsets are minutes from the day's midnight, clamped to 0..1440. If placed, an
                // instance from 22:00 to 01:00 the next day becomes 1320..1440 in this cell and
                // 0..60 in the following one.
                int start = (int) ((begin - dayStartMillis)/60000);
                int stop = (int) ((end - dayStartMillis)/60000);
                if (start < 0)  { start = 0; }
                if (stop > 1440)  { stop = 1440; }
                Tech149Event e = inst.getEvent();
                if (e != null) {
                    events[i].addEvent(start, stop, e.getDisplayColors(context), inst);
                }
            }
            if (taskCount > 0){
                events[i].trimDeclined(todoGridMaxEvents);
            }
        }

        // The grid is rendered at y = 160 first, and drawTitle and drawFooter then draw into the
        // reserved top and bottom areas.
        weekView.setContent(events, weeks, weekend);
        weekView.renderToBitmap(bitmap, 160.0f);
        drawTitle(title, heading, bitmap);
        drawFooter(bitmap);
    }
}
