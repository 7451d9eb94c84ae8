/*
 * Hosts an EventMonthViewGrid renderer as a View: content, hit tests and styling calls forward to
 * it, and onDraw delegates drawing. Most of the logic is in onMeasure. It chooses a desired height
 * from an explicit override or from an enclosing Tech149ScrollView, resolves that against the
 * height spec, and hands the final measured size to the renderer, so drawing and hit testing use
 * the same dimensions.
 */
package com.oblavia.android.apps.live.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.oblavia.android.apps.live.framework.Utility;

/*
 * A view with a grid of days, in the month view.
 */
public class EventMonthViewGridView extends View {

    private EventMonthViewGrid renderer;
    /**
     * Height in pixels set by setHeight; -1 means unset. When set, the renderer's top offset is
     * added to it.
     */
    private int heightOverride = -1;
    /**
     * Bit 2 stops the top offset from being added when the height comes from the scroll view.
     */
    private int layoutFlags = 0;
    
    public EventMonthViewGridView(Context context, AttributeSet attrs) {
        super(context, attrs); 
        initRenderer();
    }
    
    private void initRenderer() {
        renderer = new EventMonthViewGrid();
    }

    public EventMonthViewGrid.HitResult getEventAt(float x, float y) {
        return renderer.findEventAt(x, y);
    }
    
    public int getDayAt(float x, float y) {
        return renderer.getDayAt(x, y);
    }
    
    public void setEvents(DayCell[] events, int[] dayNumbers, int[] dayFlags, int[] dayDates) {
        renderer.setContent(events, dayNumbers, dayFlags, dayDates);
        invalidate();
    }
    
    public void setCompact(boolean compact) {
        renderer.setShowWeekNumbers(compact);
    }
    
    public float getLabelWidth() {
        return renderer.getLabelWidth();
    }
    
    @Override
    public void onDraw(Canvas canvas) {
        renderer.draw(canvas);
    }
    
    /**
     * The desired height comes first from heightOverride, else from a Tech149ScrollView parent's
     * measured height, doubled when the scroll view is wider than it is high; e.g. an 800 by 500
     * scroll view gives 1000 plus the top offset. With neither, the default View measurement is
     * used. The width is always the spec size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int nH = -1;
        View parent = (View) getParent();
        int modeH = MeasureSpec.getMode(heightMeasureSpec);
        int modeW = MeasureSpec.getMode(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        int w = MeasureSpec.getSize(widthMeasureSpec);
        
        if (heightOverride != -1) { 
            // use the value given
            nH = heightOverride + renderer.getTopOffset();
        }
        else if ((parent instanceof Tech149ScrollView)) {
            Tech149ScrollView scrollView = (Tech149ScrollView) parent;
            nH = scrollView.getMeasureSpecHeightSize();
            if (scrollView.getMeasureSpecWidthSize() > nH) {
                nH = nH * 2; // wider than high: double the height
            }
            if (!Utility.hasFlag(layoutFlags, 2)) {
                nH += renderer.getTopOffset();
            }
        }
        if (nH == -1) {
            // not set; use the size we are given
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else {
            int mH;
            int mW;
            // UNSPECIFIED takes the desired height, AT_MOST the smaller of it and the bound, and
            // EXACTLY the bound.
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
        }
        
        // Runs on both branches, so the renderer always gets the final measured width and height.
        float mH = getMeasuredWidth(); // after measuring
        float mW = getMeasuredHeight();
        renderer.setWidth(mH);
        renderer.setHeight(mW);
    }
    
    public void setEventFontSize(int textSizeDp) {
        renderer.setEventTextSize(textSizeDp);
    }
    
    public void  setFooterPadding(int footerPadding) {
        // The footer padding becomes the renderer's top offset, which onMeasure adds to the
        // height.
        renderer.setTopOffset(footerPadding);
    }

    public void  setGridColor(int color) {
        renderer.setGridColor(color);
    }
    
    public void setHeight(int height) {
        heightOverride = height;
    }
    
    public void setLabelColor(int color) {
        renderer.setTextColor(color); 
    }
    
    public void setLayoutFlags(int flags) {
        layoutFlags = flags;
    }

    public void setMoreEventsColor(int color) {
        renderer.setMoreTextColor(color);
    }

    public void setTodayColor(int cellColor) {
        renderer.setSelectedColor(cellColor);
    }
    
    public void setTodayLabelColor(int textColor) {
        renderer.setSelectedTextColor(textColor);
    }
    
    public void setUseWordWrap(boolean useWordWrap) {
        renderer.setShowAllText(useWordWrap);
    }
    
    public void  setWeekendColor(int color) {
        renderer.setCellColor(color);
    }
    
    public void setWeekendLabelColor(int textColor) {
        renderer.setDimmedTextColor(textColor);
    }
}
