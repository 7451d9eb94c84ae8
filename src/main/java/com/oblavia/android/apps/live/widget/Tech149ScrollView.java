package com.oblavia.android.apps.live.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.Utility;

/**
 * Simply extends ScrollView to provide additional functionality.
 * Provides:
 *  onScrollChanged listener
 *  scrollToOnLayout() method
 *  the measure specs passed into onMeasure, cached for later use.
 */
public class Tech149ScrollView extends ScrollView {
    private OnScrollChangedListener scrollListener=null;
    private int
            measureSpecHeightSize=0,
            measureSpecHeightMode=0,
            measureSpecWidthSize=0,
            measureSpecWidthMode=0;

    public Tech149ScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Scrolls to the given position once the next layout has happened.
     * all params in view coordinates
     *
     * @param initialY - initial y-position to scroll to
     * @param ensureVisibleYBottom_ - the scroll position is limited to this y minus the view height
     */
    public void scrollToOnLayout(final int initialY, final int ensureVisibleYBottom_)
    {
        // Each call adds its own listener. It runs at the next global layout, once the height is
        // known, and then removes itself.
        final Tech149ScrollView
                self = this;

        ViewTreeObserver vto = getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Example: initialY 900, bottom 1000, height 400 gives min(900, 600) = 600. A
                // bottom smaller than the height would give a negative value, which is clamped to
                // 0.
                int
                    scrollY = initialY,
                    visibleH=Tech149ScrollView.this.getHeight(),
                    minScroll_ToEnsureVisible=(int)(float)(ensureVisibleYBottom_-visibleH);

                // Do not scroll further than ensureVisibleYBottom_ minus the visible height
                scrollY = minScroll_ToEnsureVisible<scrollY ? minScroll_ToEnsureVisible : scrollY;
                scrollY = scrollY<0 ? 0 : scrollY;

                scrollTo(0, scrollY);

                DebugLog.log(DebugLog.LogCategory.EXTDEBUG, "Tech149ScrollView", "onGlobalLayout scrollY=" + scrollY);

                // Run only once
                Utility.removeGlobalLayoutListener(self, this);
            }
        });
    }

    /**
     * These are 0 until the first onMeasure, then hold the values of the latest measure pass.
     */
    public int getMeasureSpecHeightMode() {
        return this.measureSpecHeightMode;
    }
    public int getMeasureSpecHeightSize() {
        return this.measureSpecHeightSize;
    }

    public int getMeasureSpecWidthMode() {
        return this.measureSpecWidthMode;
    }
    public int getMeasureSpecWidthSize() {
        return this.measureSpecWidthSize;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Buffer the dimensions from the height/width measure specs, for later use.
        this.measureSpecWidthMode=MeasureSpec.getMode(widthMeasureSpec);
        this.measureSpecWidthSize=MeasureSpec.getSize(widthMeasureSpec);

        this.measureSpecHeightMode=MeasureSpec.getMode(heightMeasureSpec);
        this.measureSpecHeightSize=MeasureSpec.getSize(heightMeasureSpec);

        super.onMeasure(widthMeasureSpec,heightMeasureSpec);
    }


    @Override
    protected void onScrollChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        super.onScrollChanged(scrollX, scrollY, oldScrollX, oldScrollY);
        // Only the new position is forwarded; the old values are dropped.
        if(null==this.scrollListener) {
            return;
        }
        this.scrollListener.onScrolled(this,scrollX,scrollY);
    }

    /**
     * Holds one listener at a time; passing null removes it.
     */
    public void setOnScrollChangedListener(final OnScrollChangedListener listener_) {
        this.scrollListener=listener_;
    }

    public interface OnScrollChangedListener {
        public void onScrolled(View target, int scrollX_, int scrollY_);
    }
}
