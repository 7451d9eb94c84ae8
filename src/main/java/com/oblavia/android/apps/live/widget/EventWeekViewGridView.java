/*
 * Wraps an EventWeekViewGrid renderer in a View: event content, colors and text size are forwarded
 * to it, drawing and hit tests are answered by it, and this class only decides the view's height.
 * onMeasure picks a height from an explicit override, from the enclosing Tech149ScrollView's
 * measure spec, or from the default View rules. It then hands the final measured width and height
 * back to the renderer, so draw and hitTest work on the same geometry.
 */
package com.oblavia.android.apps.live.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.oblavia.android.apps.live.framework.Utility;

public class EventWeekViewGridView extends View {
    /**
     * Height set through setHeight, or -1 when unset; a set value wins over the scroll-view sizing
     * in onMeasure and has the renderer's header height added to it.
     */
    private int heightOverride = -1;
    private int layoutFlags = 0;

    private EventWeekViewGrid renderer;

    public EventWeekViewGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initRenderer(context);
    }

    private void initRenderer(Context context) {
        renderer = new EventWeekViewGrid(context);
    }

    public boolean hasEventAt(long eventId) {
        return renderer.containsEventId(eventId);
    }

    public EventWeekViewGrid.HitResult getEventAt(float x, float y) {
        return renderer.hitTest(x, y);
    }

    public int getCellIndexAt(float x, float y) {
        return renderer.getDateAt(x, y);
    }

    /**
     * Only this method calls invalidate; the color and size setters below leave repainting to the
     * next draw.
     */
    public void setEvents(DayCell[] cells, int[] channelColors, int[] tierColors) {
        renderer.setContent(cells, channelColors, tierColors);
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        renderer.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View parent = (View) getParent();
        int h = -1;

        int hSpecType = MeasureSpec.getMode(heightMeasureSpec);
        int wSpecType = MeasureSpec.getMode(widthMeasureSpec);
        int hSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        int wSpecSize = MeasureSpec.getSize(widthMeasureSpec);

        if (heightOverride != -1) {
            h = heightOverride;
            h += renderer.getHeaderHeight();
        } else if (parent instanceof Tech149ScrollView) {
            // Inside a scroll view, size from its measure spec; double it in landscape.
            Tech149ScrollView scroller = (Tech149ScrollView) parent;
            h = scroller.getMeasureSpecHeightSize();
            // When the scroll view's width exceeds its height the height is doubled, e.g. a 1280
            // by 720 spec gives h = 1440 before any header is added.
            if (scroller.getMeasureSpecWidthSize() > h) {
                h *= 2;
            }
            // The header height is added unless Utility.hasFlag reports flag 2 set in layoutFlags.
            if (!Utility.hasFlag(layoutFlags, 2)) {
                h += renderer.getHeaderHeight();
            }
        }
        // h stays -1 when there is no override and the parent is not a Tech149ScrollView, so the
        // standard View measure applies.
        if (h == -1) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            int measuredHeight = h;
            int measuredWidth = wSpecSize;


            // If our parent is constraining us and we are forcing more height, shrink.
            if (hSpecType == MeasureSpec.UNSPECIFIED
                    || (hSpecType == MeasureSpec.AT_MOST && h < hSpecSize)) {
                measuredHeight = h;
            } else {
                measuredHeight = hSpecSize;
            }
            measuredHeight = Math.max(measuredHeight, getSuggestedMinimumHeight());
            measuredWidth = Math.max(measuredWidth, getSuggestedMinimumWidth());

            // resolveSizeAndState still caps the result by the spec: with AT_MOST 500 and h = 800
            // the height is 500, while UNSPECIFIED keeps 800.
            measuredHeight = resolveSizeAndState(measuredHeight, heightMeasureSpec, 0);
            measuredWidth = resolveSizeAndState(measuredWidth, widthMeasureSpec, 0);
            setMeasuredDimension(measuredWidth, measuredHeight);
        }

        // Runs after either branch, so the renderer always receives the final measured size, with
        // the full width going to setCellWidth.
        float w = (float) getMeasuredWidth();
        float hFloat = (float) getMeasuredHeight();
        renderer.setCellWidth(w);
        renderer.setViewHeight(hFloat);
    }

    public void setEventFontSize(int size) {
        renderer.setBaseTextSize(size);
    }

    public void setFooterPadding(int padding) {
        // The value goes to the renderer's header height, the same value getHeaderHeight returns
        // to onMeasure.
        renderer.setHeaderHeight(padding);
    }

    public void setGridColor(int color) {
        renderer.setCellColor(color);
    }

    public void setHeight(int height) {
        // Nothing requests a new layout here; the value is used on the next measure pass.
        heightOverride = height;
    }

    public void setLabelColor(int color) {
        renderer.setDimTextColor(color);
    }

    public void setLayoutFlags(int flags) {
        layoutFlags = flags;
    }

    public void setSummaryColor(int color) {
        renderer.setSummaryTextColor(color);
    }

    public void setTodayColor(int color) {
        renderer.setEventColor(color);
    }

    public void setTodayLabelBackground(int color) {
        renderer.setEventBgColor(color);
    }

    public void setTodayLabelColor(int color) {
        renderer.setHighlightTextColor(color);
    }

    public void setWeekendColor(int color) {
        renderer.setTodayColor(color);
    }

    public void setWeekendLabelBackground(int color) {
        renderer.setSecondaryBgColor(color);
    }

    public void setWeekendLabelColor(int color) {
        renderer.setSecondaryTextColor(color);
    }
}
