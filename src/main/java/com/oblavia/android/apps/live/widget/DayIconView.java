/*
 * Thin View around a CalendarDayIcon renderer. The text and date setters forward to it and
 * invalidate, onDraw delegates drawing, and onMeasure keeps the default View measurement and
 * passes the measured size to the renderer.
 */
package com.oblavia.android.apps.live.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.oblavia.android.apps.live.framework.DebugLog;

/*
 * A view with an icon calendar. Date and day of week are in text. 
 */
public class DayIconView extends View {
    
    private CalendarDayIcon renderer;
    
    public DayIconView(Context context, AttributeSet attrs) {
        super(context, attrs); 
        initRenderer();
    }
    
    private void initRenderer() {
        renderer = new CalendarDayIcon();
    }

    public void clear() {
        renderer.clearText();
        invalidate();
    }

    public void refresh() {
        renderer.setToday();
        invalidate();
    }

    public void setIcon(int date, String dayOfWeek) {
        renderer.setDayText(date, dayOfWeek);
        invalidate();
    }
    
    @Override
    public void onDraw(Canvas canvas) {
        renderer.draw(canvas);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The measured width goes to the renderer's width, and the measured height goes to its
        // height.
        float mH = getMeasuredWidth();
        float mW = getMeasuredHeight();
        renderer.setWidth(mH);
        renderer.setHeight(mW);
        DebugLog.log(DebugLog.LogCategory.WIDGETS, "DayIconView", "onMeasure returns:  mH=" + mH + " mW=" + mW);
    }
    
    /**
     * Colors the renderer rather than the View's own background, and does not invalidate, so the
     * change shows at the next redraw.
     */
    @Override
    public void setBackgroundColor(int color) {
        renderer.setBackgroundColor(color);
    }
    
    public void setDate(long  date) {
        renderer.setDate(date);
        invalidate();
    }

    public void setForegroundColor(int color) {
        renderer.setTextColor(color);
    }

}
