/*
 * Wraps a WeekdayHeader renderer that draws the day names for the month grid. onMeasure takes the
 * renderer's own height as the desired height, resolves it against the height spec, keeps the
 * width spec size, and passes the measured width back to the renderer so the labels are laid out
 * across it. setXOffset passes a start x to the renderer.
 */
package com.oblavia.android.apps.live.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.oblavia.android.apps.live.framework.DebugLog;

/*
 * The part of the grid view with the week labels in the month view.
 */
public class EventMonthViewHeaderView extends View {

    private WeekdayHeader renderer;
    
    public EventMonthViewHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs); 
        initRenderer();
    }

    private void initRenderer() {
        renderer = new WeekdayHeader();
    }
    
    @Override
    public void onDraw(Canvas canvas) {
        renderer.drawDayNames(canvas);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int modeH = MeasureSpec.getMode(heightMeasureSpec);
        int modeW = MeasureSpec.getMode(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        int w = MeasureSpec.getSize(widthMeasureSpec);
        // The renderer's height, truncated to whole pixels, is the desired height: UNSPECIFIED
        // uses it, AT_MOST takes the smaller of it and the bound, and EXACTLY ignores it.
        int nH = (int) renderer.getHeight();
        
        int mH;
        int mW;
        if (modeH == MeasureSpec.UNSPECIFIED) {
            mH = nH;
        }
        else if (modeH == MeasureSpec.AT_MOST) {
            mH = h;
            if (nH < h) {
                mH = nH;
            }
        }
        else {
            mH = h;
        }
        if (modeW == MeasureSpec.UNSPECIFIED) {
            mW = w;
        }
        else if (modeW == MeasureSpec.AT_MOST) {
            mW = w;
        }
        else {
            mW = w;
        }
        mH = Math.max(mH, getSuggestedMinimumHeight());
        mW = Math.max(mW, getSuggestedMinimumWidth());
        setMeasuredDimension(resolveSizeAndState(mW, widthMeasureSpec, 0),
                resolveSizeAndState(mH, heightMeasureSpec, 0));
        float measuredW = getMeasuredWidth(); // after measuring
        float measuredH = getMeasuredHeight();
        renderer.setWidth(measuredW);
        renderer.noOp(measuredH);
        DebugLog.log(DebugLog.LogCategory.WIDGETS, "EventMonthViewHeaderView", "onMeasure returns:  mH=" + measuredH + " nW=" + measuredW + " nH=" + nH + " modeH=" + modeH + " modeW=" + modeW);
    }
    
    /**
     * The color, font size and offset setters forward to the renderer without invalidating or
     * requesting layout, so a new font size changes the height only at the next measure pass.
     */
    public void setDateColor(int textColor) {
        renderer.setTextColor(textColor);
    }
    
    public void setEventFontSize(int textSizeDp) {
        renderer.setTextSize(textSizeDp);
    }

    public void setXOffset(float xOffset) {
        renderer.setStartX(xOffset);
    }
}
