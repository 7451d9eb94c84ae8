/*
 * Draws a row of seven short weekday names, each centered in an equal cell that starts after a
 * horizontal offset, with a dark bar beneath them. Names are read once from the default locale
 * into a static cache, then rotated so the row begins on the first day of week supplied by
 * DensityProvider. Each draw shrinks the text until every label fits its cell. The measured height
 * and the drawn row both come from the same paint metrics, so they follow whatever text size was
 * last set.
 */
package com.oblavia.android.apps.live.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.Calendar;
import java.util.Locale;

import com.oblavia.android.apps.live.b.AppLog;
import com.oblavia.android.apps.live.b.DensityProvider;
import com.oblavia.android.apps.live.b.LogCategory;
import com.oblavia.android.apps.live.b.ThemeColors;

public class EventMonthViewHeader extends View
{
    private Paint textPaint;
    private float headerTextSize = 0;
    private static final int headerTextColor = ThemeColors.TEXT;
    private static final int lineColor = ThemeColors.LINE;
    private static final int dividerColor = Color.argb(255, 102, 102, 102);
    private RectF dividerRect = new RectF();
    private float density;
    /**
     * Shared by all instances and indexed Sunday = 0 through Saturday = 6; it is filled only on
     * the first build.
     */
    private static String[] weekdayNames = null;
    private String[] dayLabels = null;
    /**
     * Cells are laid out after this offset, and cell width is the remaining width divided by
     * seven.
     */
    private float xOffset = 0.0f;

    public EventMonthViewHeader(Context context)
    {
        super(context);
        initPaints();
    }

    public EventMonthViewHeader(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initPaints();
    }

    public EventMonthViewHeader(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initPaints();
    }

    public void setXOffset(float offset)
    {
        xOffset = offset;
    }

    private void initPaints()
    {
        density = DensityProvider.getDensity();

        textPaint = new Paint();
        textPaint.setColor(headerTextColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
        headerTextSize = 12.0f * density;
        buildDayLabels();
    }

    private void buildDayLabels()
    {
        if (weekdayNames == null)
        {
            // Seven consecutive days starting today hit each weekday exactly once, so every slot
            // is filled whatever today is.
            weekdayNames = new String[7];

            Calendar calendar = Calendar.getInstance();
            for (int i = 0; i < 7; i++)
            {
                // DAY_OF_WEEK cycle - Sunday = 1
                int day = calendar.get(Calendar.DAY_OF_WEEK) - 1;
                weekdayNames[day] = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }
        }

        dayLabels = new String[7];
        int cycle = DensityProvider.getFirstDayOfWeek();
        // Calendar weekday constants run 1 to 7, so any other value falls back to Sunday.
        if (cycle < 1 || cycle > 7) cycle = Calendar.SUNDAY;
        for (int i = 0; i < 7; i++)
        {
            // For example, a cycle of 2 (Monday) yields Mon through Sat, then wraps to Sun in the
            // last cell.
            dayLabels[i] = weekdayNames[cycle - 1];

            // cycle to next
            cycle++;
            if (cycle > 7) cycle = 1;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int measureH, nH = 0, nW = 0;
        int modeH, modeW;

        modeH = MeasureSpec.getMode(heightMeasureSpec);
        modeW = MeasureSpec.getMode(widthMeasureSpec);

        measureH = MeasureSpec.getSize(heightMeasureSpec);
        nW = MeasureSpec.getSize(widthMeasureSpec);

        nH = (int) getHeaderHeight();

        // If the mode is UNSPECIFIED, or AT_MOST with room to spare, the natural header height is
        // used. EXACTLY keeps the given size. For example, AT_MOST 100 with nH 30 gives 30.
        if (modeH == MeasureSpec.UNSPECIFIED || (modeH == MeasureSpec.AT_MOST && nH < measureH))
            measureH = nH;

        measureH = Math.max(measureH, getSuggestedMinimumHeight());
        nW = Math.max(nW, this.getSuggestedMinimumWidth());
        this.setMeasuredDimension(resolveSizeAndState(nW, widthMeasureSpec, 0), resolveSizeAndState(measureH, heightMeasureSpec, 0));

        AppLog.log(LogCategory.WIDGETS, "EventMonthViewHeader", "onMeasure returns:  mH=" + getMeasuredHeight() + " nW=" + getMeasuredWidth() + " nH=" + nH + " modeH=" + modeH + " modeW=" + modeW);
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        float cW = getCellWidth();

        // The fit must run before getDateRowHeight, which also applies headerTextSize to the
        // paint.
        fitTextSize(cW);
        textPaint.setTextSize(headerTextSize);

        // draw the weekday names
        float dy = getDateRowHeight() / 2.0f;
        float dx = 0;
        for (int i = 0; i < 7; i++)
        {
            textPaint.setColor(headerTextColor);
            // The paint is center-aligned, so x is the middle of cell i. With width 700 and offset
            // 0, cell 0 is centered at 50.
            dx = ((float) xOffset + (float) i * cW + cW / 2.0f);
            canvas.drawText(dayLabels[i], dx, dy, textPaint);
        }

        // just a line under the header
        textPaint.setColor(dividerColor);
        dividerRect.left = 0.0f;
        dividerRect.top = getDateRowHeight();
        dividerRect.right = getWidth();
        // Four dp tall, matching the extra 4 * density that getHeaderHeight adds below the text
        // row.
        dividerRect.bottom = dividerRect.top + 4.0f * density;
        canvas.drawRect(dividerRect, textPaint);
    }

    private void fitTextSize(float cellWidth)
    {
        // Restarting at 12 dp on each draw lets the text grow back when the view gets wider.
        headerTextSize = 12.0f * density;
        float textWidth = 0;
        boolean shrink = true;
        int i = 0;

        // shrink the text until every label fits or the minimum size is reached
        while (shrink)
        {
            textPaint.setTextSize(headerTextSize);
            for (i = 0; i < 7; i++)
            {
                textWidth = textPaint.measureText(dayLabels[i]);
                if (isTooWide(textWidth, cellWidth))
                {
                    headerTextSize -= density;
                    break;
                }
            }
            // The loop stops once all seven labels fit (i reaches 7) or the size is no longer
            // above 8 dp. With density 2, sizes step 24, 22, 20, 18, 16 and then stop, even if a
            // label is still too wide.
            shrink = (i < 7 && headerTextSize > 8.0f * density);
        }
    }

    private boolean isTooWide(float textWidth, float cellWidth)
    {
        // A zero cell or label width counts as too wide, which drives the size down to the
        // minimum. Otherwise a label may fill at most 75% of its cell.
        return (cellWidth == 0f || textWidth == 0f || (textWidth / cellWidth) > 0.75);
    }

    private float getCellWidth()
    {
        float headerWidth = 0;
        headerWidth = (float)(getWidth() - xOffset) / 7.0f;
        return headerWidth;
    }

    public float getHeaderHeight()
    {
        float headerHeight = 0.0f;
        headerHeight += getDateRowHeight();
        headerHeight += 4.0f * density;
        return headerHeight;
    }

    private float getDateRowHeight()
    {
        float padding = density * 2.0f;
        float headerHeight = 0.0f;

        textPaint.setTextSize(headerTextSize);
        // The row height is the ascent-to-descent span at the current text size, plus 2 dp of
        // padding above and below.
        headerHeight += textPaint.descent() - textPaint.ascent();
        headerHeight += padding * 2;
        return headerHeight;
    }
}
