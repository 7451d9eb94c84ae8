/*
 * Draws an indeterminate progress bar: a row of bars along the top, moved by an endlessly
 * repeating animator, over a translucent gradient. Each animation frame invalidates the view, and
 * onDraw places the bars from the current animated value. The animator starts when the view
 * becomes visible or is attached while visible, and is cancelled when hidden or detached. onLayout
 * derives the bar count and the animation duration from the width.
 */
package com.oblavia.android.apps.live.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;

import com.oblavia.android.apps.live.ThemeIds;

/**
 * Simple animating progress bar.
 */
public class Tech149ProgressBar extends View {

    private final ValueAnimator animator;
    private final Paint paint = new Paint();
    private final GradientDrawable gradient;

    // Configurable values:
    private final int barHeight;
    private final int barGap;
    private int color;


    // The number of bars is dynamically adjusted as the control is resized.

    // The duration of the animation is dynamically adjusted as the view is resized.

    private int barCount;
    private final float density;

    public Tech149ProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        density = context.getResources().getDisplayMetrics().density;

        // Attributes are read by index: 0 is the colour, 1 the bar height and 2 the gap. Their
        // defaults are holo blue light, 4dp and 3dp.
        final TypedArray a = context.obtainStyledAttributes(attrs, ThemeIds.drawableIds);

        try {
            color = a.getColor(0, context.getResources().getColor(android.R.color.holo_blue_light));

            barHeight = a.getDimensionPixelSize(1, Math.round(4 * density));
            barGap = a.getDimensionPixelSize(2, Math.round(3 * density));
        } finally {
            a.recycle();
        }

        // Create the animator
        animator = new ValueAnimator();
        animator.setFloatValues(1, 2);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new ExponentialInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                invalidate();
            }
        });

        // Initialise
        paint.setColor(color);
        // Strips the alpha and keeps the RGB, then sets alpha 0x22, so the gradient fades from a
        // faint tint to fully transparent.
        final int opaqueColor = color & 0x00ffffff;
        final int translucentColor = 0x22 << 24 | opaqueColor;
        gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                translucentColor, 0
        });
    }

    private void startAnimation()
    {
        if (animator == null)
        {
            return;
        }
        animator.start();
    }

    private void stopAnimation()
    {
        if (animator == null)
        {
            return;
        }
        animator.cancel();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!animator.isStarted()) { return; }

        // Draw background gradient
        gradient.draw(canvas);

        // Draw bars
        float val = (Float) animator.getAnimatedValue();
        int w = getWidth();
        // Bar i spans from (w>>(i+1))*val to twice that, each half the length of the one before.
        // Example: w=1080 and five bars give w0=67, and at val=1 bar 0 covers 540..1147 and bar 1
        // covers 270..540, before the w0 shift and the gap. At val=2 each bar reaches about where
        // the previous one started, so the repeat looks seamless.
        int w0 = w >> (barCount - 1);
        for (int i = 0; i < barCount; ++i) {
            float s = (w >> (i + 1)) * val;
            float e = i == 0 ? w + w0 : 2 * s;
            canvas.drawRect(s + barGap - w0, 0, e - w0, barHeight, paint);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (!changed) {
            return;
        }

        // Set gradient bounds
        final int w = getWidth();
        gradient.setBounds(0, barHeight, w, getHeight() - barHeight);

        // Recalculate bar count and animation duration
        float normalized = w / density / 300 - 1;
        animator.setDuration((int) (500 * (1 + 0.3f * normalized)));
        barCount = (int) (5 * (1 + 0.1f * normalized));
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Visibility changes of ancestors also arrive here; only changes to this view start or
        // stop the animation.
        if (changedView != this) {
            return;
        }

        if (visibility == View.VISIBLE) {
            startAnimation();
        } else {
            stopAnimation();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Checking isStarted keeps an animator that is already running from being restarted.
        if (getVisibility() == View.VISIBLE && !animator.isStarted()) {
            startAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimation();
        super.onDetachedFromWindow();
    }

    public void setColor(int color) {
        // Only the bar paint changes; the gradient keeps the colour read in the constructor.
        this.color = color;
        paint.setColor(color);
    }

    private static class ExponentialInterpolator implements Interpolator {
        @Override
        public float getInterpolation(float interval) {
            // 2^t-1 maps 0 to 0 and 1 to 1, and 0.5 to about 0.41, so motion starts slowly and
            // speeds up.
            return (float) Math.pow(2, interval) - 1;
        }
    }
}
