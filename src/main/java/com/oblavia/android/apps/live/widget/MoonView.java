/*
 * Draws a moon disc: a lit oval filling the view, then a translucent shadow rectangle clipped to
 * that oval. The rectangle's extent comes from the phase fraction and the waxing flag given to
 * setPhase. onMeasure keeps the default size and records it for onDraw.
 */
package com.oblavia.android.apps.live.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.oblavia.android.apps.live.framework.DebugLog;

public class MoonView extends View {
    public static final int litColor = Color.argb(255, 182,182,182);
    public static final int shadowColor = Color.argb(187, 128,102,102);

    private Paint paint;
    private RectF bounds = new RectF();
    private Path clipPath = new Path();
    /**
     * Set only in onMeasure, so onDraw uses the last measured size.
     */
    private float viewWidth;
    private float viewHeight;
    private float phase = 0f;
    private boolean waxing = true;

    public MoonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(context);
    }

    private void initPaint(final Context context) {
         paint = new Paint();
         paint.setAntiAlias(true);

        // The view renders through a software layer, so the clipPath in onDraw is applied by the
        // software canvas.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public void setPhase(float percent, boolean waxing) {
        phase = percent;
        this.waxing = waxing;
        invalidate();
    }

    @Override
    public void onDraw(final Canvas canvas) {
        // First draw the circle of brightness
        paint.setColor(litColor);
        bounds.left = 0;
        bounds.top = 0;
        bounds.right = viewWidth;
        bounds.bottom = viewHeight;
        canvas.drawOval(bounds, paint);
        // Next, clip to the circle and draw the shadow over it
        clipPath.reset();
        clipPath.addOval(bounds, Path.Direction.CW);
        canvas.clipPath(clipPath);
        paint.setColor(shadowColor);
        bounds.top = 0;
        bounds.bottom = viewHeight;
        if (waxing) {
            // While waxing, the shadow shrinks from the left to nothing at 0.5 and then grows in
            // from the right: width 100 at phase 0.25 shades 0 to 50, and at phase 0.75 shades 50
            // to 100.
            if (phase <= 0.5) {
                bounds.left = 0;
                bounds.right = viewWidth - viewWidth * phase*2;
            } else {
                bounds.left = viewWidth * (1 - phase) * 2;
                bounds.right = viewWidth;
            }
        } else {
            // While waning the sides swap: phase 0.25 shades 50 to 100 and phase 0.75 shades 0 to
            // 50.
            if (phase <= 0.5) {
                bounds.left = viewWidth * phase * 2;
                bounds.right = viewWidth;
            } else {
                bounds.left = 0;
                bounds.right = viewWidth - viewWidth * (1-phase)*2;
            }
        }
        canvas.drawRect(bounds, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Use all the space we're given.
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        DebugLog.log(DebugLog.LogCategory.WIDGETS, "MoonView", "onMeasure returns: "
                + " mH=" + viewWidth
                + " mW=" + viewHeight);
    }
}
