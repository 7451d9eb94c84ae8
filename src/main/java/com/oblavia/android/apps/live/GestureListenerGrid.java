/*
 * Turns gesture callbacks from a GestureDetector into numeric grid event types for a single
 * GridEventListener: 0 for single tap up, 1 for double tap, 2 for long press, and 3 for a fling
 * whose movement stays within the paging slop. dispatchEvent drops a null event with a log line
 * and does nothing when no listener is set. Scrolls are declined by returning false.
 */
package com.oblavia.android.apps.live;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.oblavia.android.apps.live.framework.DebugLog;

public class GestureListenerGrid extends GestureDetector.SimpleOnGestureListener {

    public interface GridEventListener {
        void onGridEvent(MotionEvent e, final int mType);
    }

    private GridEventListener listener = null;
    private int touchSlop;
    private int pagingTouchSlop;
    private String logTag;

    GestureListenerGrid(final int touchSlopp, final int pagingTouchSlopp, final String logTagg) {
        super();
        touchSlop = touchSlopp;
        pagingTouchSlop = pagingTouchSlopp;
        logTag = logTagg;
    }

    void setListener(final GridEventListener newListener) {
        listener = newListener;
    }

    private void dispatchEvent(final MotionEvent e, final int type) {
        if(e == null) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, logTag, "onHandleEvent e=null mT=" + type);
            return;
        }
        if(listener != null) {
            listener.onGridEvent(e, type);
        }
    }

    @Override
    public boolean onContextClick(final MotionEvent e) {
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, logTag, "onContextClick");
        // Only logs the event and then defers to the default behaviour, which returns false.
        return super.onContextClick(e);
    }

    @Override
    public boolean onDoubleTap(final MotionEvent e) {
        // Returning true consumes the double tap.
        dispatchEvent(e, 1);
        return true;
    }

    /**
     * A fling is reported only when the larger of the x and y distances is at most
     * pagingTouchSlop, and the down event e1 is passed on. With a slop of 24, for example, dX 10
     * and dY 30 give a maximum of 30, so false is returned and the fling is left to other
     * handlers.
     */
    @Override
    public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
        if (e1 == null || e2 == null) {
            return false;
        }
        final int dX = (int) Math.abs(e1.getX() - e2.getX());
        final int dY = (int) Math.abs(e1.getY() - e2.getY());
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, logTag, "GestureListenerGrid: onFling dx=" + dX + " dY=" + dY + " mPTS=" + pagingTouchSlop + " mTS=" + touchSlop + " vX=" + velocityX + " vY=" + velocityY);
        if (Math.max(dX, dY) <= pagingTouchSlop) {
            dispatchEvent(e1, 3);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onLongPress(final MotionEvent e) {
        // A long press has no return value, so the event is always just dispatched.
        dispatchEvent(e, 2);
    }

    @Override
    public boolean onSingleTapUp(final MotionEvent e) {
        dispatchEvent(e, 0);
        return true;
    }

    @Override
    public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
        // Returning false leaves scrolling to other handlers.
        return false;
    }

}
