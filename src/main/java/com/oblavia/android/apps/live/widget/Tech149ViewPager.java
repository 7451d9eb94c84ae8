/*
 * A ViewPager that reports single taps, with their coordinates, to a listener and can size its
 * height to the current page. A GestureDetector sees every touch in onTouchEvent. Its tap handler
 * returns false, so swipes still reach the pager. With wrapContent on, onMeasure measures the
 * current page's view from the RecyclingPagerAdapter at unbounded height and uses that as the
 * pager's exact height.
 */
package com.oblavia.android.apps.live.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.oblavia.android.apps.live.framework.DebugLog;

public class Tech149ViewPager extends ViewPager {

    /**
     * When null, taps are ignored.
     */
    private ViewPagerClickListener viewPagerClickedListener = null;
    private boolean wrapContent = false;
    private GestureDetector gestureDetector = null;

    public Tech149ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGestureDetector(context);
    }

    public interface ViewPagerClickListener {
        void onViewPagerClicked(float x, float y);
    }

    private void initGestureDetector(Context context) {

        TapListener gls = new TapListener();
        gestureDetector = new GestureDetector(context, gls);
    }

    private class TapListener extends GestureDetector.SimpleOnGestureListener {

        public TapListener() {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (e == null) return false;
            if (viewPagerClickedListener == null) return false;
            viewPagerClickedListener.onViewPagerClicked(e.getX(), e.getY());
            return false; // do not return true
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // When an adapter is set it must be a RecyclingPagerAdapter, or this cast throws
        // ClassCastException.
        RecyclingPagerAdapter pa = (RecyclingPagerAdapter) getAdapter();

        if (wrapContent && pa != null) {

            int cpos = getCurrentItem();

            // Reuses the recycled view for the current page, otherwise creates one; if neither
            // gives a view, the normal measure is used.
            View child = pa.getRecycledView(cpos);
            if (child == null) {
                child = pa.createView(cpos, null, null);
            }

            if (child == null) {
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "Tech149ViewPager", "onMeasure child=null pos=" + getCurrentItem());
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            // An UNSPECIFIED height lets the page report its natural height, which then becomes an
            // EXACTLY spec so the pager matches the current page. The width spec passes through
            // unchanged.
            child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int h = MeasureSpec.makeMeasureSpec(child.getMeasuredHeight(), MeasureSpec.EXACTLY);

            DebugLog.log(DebugLog.LogCategory.EXTDEBUG, "Tech149ViewPager", "onMeasure currentItem=" + cpos);

            super.onMeasure(widthMeasureSpec, h);
            return;
        } else {
            DebugLog.log(DebugLog.LogCategory.EXTDEBUG, "Tech149ViewPager", "onMeasure mWrapContent=" + wrapContent + " haveAdapter=" + (pa != null));
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }



    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (gestureDetector != null) {
            if (gestureDetector.onTouchEvent(event)) {
                return true;
            }
        }

        return super.onTouchEvent(event);
    }

    public void setViewPagerClickedListener(ViewPagerClickListener listener) {
        viewPagerClickedListener = listener;
    }


    /**
     * Does not request a layout, so the change applies at the next measure pass.
     */
    public void setWrapContent(boolean wc) {
        wrapContent = wc;
    }


}
