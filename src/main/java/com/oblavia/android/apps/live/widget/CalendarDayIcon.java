package com.oblavia.android.apps.live.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;

import java.util.Calendar;
import java.util.Locale;

/**
 * CalendarDayIcon renders a calendar day icon showing a number above a
 * separator line and a caption below it.
 */
public class CalendarDayIcon {
    private class GlyphPlacement {
        float x;
        float leftBearing;
    }

    // Formatting variables
    private RectF       boundsRect = new RectF(0, 0, 0, 0);
    private Rect        textBounds = new Rect();
    private Path        textPath = new Path();
    private Path        clipPath = new Path();
    private Paint       paint;

    // Custom formatting
    private float       height;
    private float       width;
    /**
     * -1 means "no background". As an ARGB int it is opaque white, so opaque white cannot be used
     * as a background.
     */
    private int         textColor = ThemeColors.defaultForeground, backgroundColor = -1;
    private String      primaryText = null, secondaryText = null;
    private int         padding;
    private float       subtextScale;
    private int         cornerRadius;
    private float       density;
    private int         badgeCount;

    /**
     * Helper method for measuring the text height given text size and a string.
     * 
     * @param textSize The size of the text.
     * @param string The string to measure
     * @return The height of the text in pixels.
     */
    private int measureTextHeight(float textSize, String string) {

        paint.setTextSize(textSize);
        paint.getTextBounds(string, 0, string.length(), textBounds);

        return textBounds.height();
    }

    /**
     * Computes how the string should be laid out, returning info for drawing it
     * 
     * @param textSize The size of the text.
     * @param string The string to measure
     */
    private GlyphPlacement layoutText(float textSize, String string) {
        GlyphPlacement results = new GlyphPlacement();
        paint.setTextSize(textSize);
        // Calculate the total width
        float measuredWidth = paint.measureText(string);
        // Overwrites textPath and the shared boundsRect. draw() reads boundsRect for the
        // background and badge, so those must come before any layoutText call.
        paint.getTextPath(string, 0, string.length(), 0, 0, textPath);
        textPath.computeBounds(boundsRect, true);
        float pathWidth = boundsRect.right - boundsRect.left; // Actual width of all the
                                                              // glyphs
        // There is padding before and after them
        float spaceLeft = boundsRect.left;
        float spaceRight = measuredWidth - boundsRect.right;
        float spaceBalance = 0;
        if (spaceRight > spaceLeft) {
            // Shifts the glyphs left by a third of the extra right-side space. Example: measured
            // 100, ink 4..88 gives right 12, left 4, balance (12 - 4) / 3 ≈ 2.67.
            spaceBalance = (spaceRight - spaceLeft) / 3;
        }

        // Centers the ink, not the advance width. Example: width 100, ink width 84 gives (100 -
        // 84) / 2 - 4 - 2.67 ≈ 1.33.
        results.x = (width - pathWidth) / 2 - boundsRect.left - spaceBalance;
        results.leftBearing = boundsRect.left;
        DebugLog.log(DebugLog.LogCategory.WIDGETS, "DayIconBitmap", "onDraw: text=" + string
                + " measuredWidth=" + measuredWidth + " pathWidth=" + pathWidth + spaceLeft + spaceRight
                + " width=" + pathWidth + " spaceLeft=" + spaceLeft + " spaceRight=" + spaceRight
                + " spaceBalance=" + spaceBalance + " xPos=" + results.x);
        return results;
    }

    /**
     * Initialize the paint settings for this widget.
     */
    private void initPaint() {
        // Stroke width and default padding scale with density; padding is truncated, e.g. density
        // 1.5 gives 12.
        density = AppConfig.getDensity();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(1 * density);

        padding = (int) (8 * density);
        subtextScale = 6.0f;
        cornerRadius = 0;
        badgeCount = 0;
    }

    /**
     * Empty constructor of the CalendarDayIcon.
     */
    public CalendarDayIcon() {
        initPaint();
    }

    /**
     * Constructor is provided so that a CalendarDayIcon can be restricted to a
     * specific width and height.
     * 
     * @param iconWidth Icon width in pixels.
     * @param iconHeight Icon height in pixels.
     */
    public CalendarDayIcon(float iconWidth, float iconHeight) {
        width = iconWidth;
        height = iconHeight;
        initPaint();
    }

    /**
     * Clear all of the text from the icon.
     */
    public void clearText() {
        primaryText = null;
        secondaryText = null;
    }

    /**
     * Draw the icon into a given canvas surface.
     * 
     * @param canvas A valid canvas to draw into.
     */
    public void draw(Canvas canvas) {

        // Draw the background if there is a color set.
        if (backgroundColor != -1) {
            // Sets boundsRect to the full icon. The badge clip below reuses it.
            boundsRect.left = 0;
            boundsRect.right = width;
            boundsRect.top = 0;
            boundsRect.bottom = height;

            paint.setColor(backgroundColor);
            if (cornerRadius == 0) {
                canvas.drawRect(boundsRect, paint);
            } else {
                canvas.drawRoundRect(boundsRect, cornerRadius, cornerRadius, paint);
            }
        }

        // Badge the icon with the badge count
        if (badgeCount != 0) {
            boundsRect.set(0, 0, width, height);
            // Get rid of everything outside the icon's rounded borders
            clipPath.reset();
            if (cornerRadius == 0) {
                clipPath.addRect(boundsRect, Path.Direction.CW);
            } else {
                clipPath.addRoundRect(boundsRect, cornerRadius, cornerRadius, Path.Direction.CW);
            }
            // No save/restore, so this clip stays for the rest of the draw and also limits the
            // texts.
            canvas.clipPath(clipPath);
            // Draw a badge in the bottom right corner, partly clipped by the icon bounds
            float badgeWidth = width / 4;
            float badgeSize = width / 3;
            float badgeTextHeight = height / 6;
            // Counts above 9 show "9+". Any nonzero count shows a badge, negatives included.
            String badgeText = (badgeCount > 9 ? "9+" : String.valueOf(badgeCount));
            RectF badgeBounds = new RectF();
            badgeBounds.left = boundsRect.right - badgeWidth;
            badgeBounds.top = boundsRect.bottom - badgeWidth;
            badgeBounds.right = badgeBounds.left + badgeSize;
            badgeBounds.bottom = badgeBounds.top + badgeSize;
            // Draw an oval as the background
            paint.setColor(ThemeColors.defaultForeground);
            // 204 of 255 is 80% opacity. The next setColor replaces this alpha with the new
            // color's.
            ThemeColors.applyAlpha(paint, 204);
            canvas.drawOval(badgeBounds, paint);
            // Set the baseline to the lower bounds of the text's bounding box
            paint.setColor(backgroundColor);
            paint.setTextSize(badgeTextHeight);
            // Places the baseline so descenders end at the icon's bottom edge.
            float baseline = boundsRect.bottom - paint.descent();
            // Get the horizontal coordinate for the text's starting position
            float leftEdge = badgeBounds.left + Utility.getTextXOffset(badgeText, badgeWidth, paint);
            // Keep the badge text from running into its oval border
            if (badgeCount < 10) { // One digit
                leftEdge += density;
            }
            // Draw the badge text
            canvas.drawText(badgeText, leftEdge, baseline, paint);
        }

        // Return if there is no text to render.
        if (primaryText == null) {
            return;
        }

        // Thickness of the separator line
        float lineOffset = 1 * density;

        // Set the text color
        paint.setColor(textColor);
        Utility.setLightTypeface(paint);

        // secondaryText must be non-null whenever primaryText is set, because both layout and
        // measuring call its length().
        GlyphPlacement primaryPlacement = layoutText(height / 2, primaryText);
        float primaryHeight = measureTextHeight(height / 2, primaryText);
        GlyphPlacement secondaryPlacement = layoutText(height / subtextScale, secondaryText);
        float secondaryHeight = measureTextHeight(height / subtextScale, secondaryText);
        paint.setTextSize(height / 2);
        // Center the primary text, the separator line and the secondary text
        // vertically
        float primaryTextBaseline = height / 2 + primaryHeight / 2
                - (padding * 2 + lineOffset + secondaryHeight) / 2;
        canvas.drawText(primaryText, primaryPlacement.x, primaryTextBaseline, paint);

        float lineYPos = primaryTextBaseline + (padding + lineOffset);
        // Line up the left side of the line with the text that starts further left
        float lineXStart;
        if (primaryPlacement.x < secondaryPlacement.x) {
            lineXStart = primaryPlacement.x + primaryPlacement.leftBearing;
        } else {
            lineXStart = secondaryPlacement.x + secondaryPlacement.leftBearing;
        }
        // The line is symmetric: it ends lineXStart short of the right edge.
        canvas.drawLine(lineXStart, lineYPos, lineXStart + (width - (2 * lineXStart)), lineYPos,
                paint);

        paint.setTextSize(height / subtextScale);

        canvas.drawText(secondaryText, secondaryPlacement.x, lineYPos + (padding + secondaryHeight),
                paint);
    }

    /**
     * Creates a new bitmap based on the width and height defined for this
     * widget.
     * 
     * @return Icon bitmap with date rendered inside.
     */
    public Bitmap createBitmap() {
        // Width and height must be set above zero first. The empty constructor leaves both at 0,
        // and Bitmap.createBitmap rejects that.
        Bitmap cardBitmap = Bitmap.createBitmap((int) width, (int) height,
                android.graphics.Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(cardBitmap);
        draw(canvas);

        return cardBitmap;
    }

    /**
     * Set the background color of the icon. If this is not set, no background
     * will be drawn.
     * 
     * @param backgroundColor A valid color value.
     */
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /**
     * Set the date to today based on the current system time.
     */
    public void setToday() {
        Calendar today = Calendar.getInstance();

        // The day has no leading zero; the month is the short name in the default locale.
        primaryText = (Integer.valueOf(today.get(Calendar.DAY_OF_MONTH))).toString();
        secondaryText = today.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
    }

    /**
     * Set the day of the month and the text below it.
     * 
     * @param dayOfMonth The day of the month.
     * @param dayText The text below the day of the month.
     */
    public void setDayText(int dayOfMonth, String dayText) {
        primaryText = (Integer.valueOf(dayOfMonth)).toString();
        secondaryText = dayText;
    }

    /**
     * Set the date to a valid point in time. This will display the month as the
     * secondaryText with the day of the month on top.
     * 
     * @param time Milliseconds from the epoch.
     */
    public void setDate(long time) {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(time);

        primaryText = (Integer.valueOf(date.get(Calendar.DAY_OF_MONTH))).toString();
        secondaryText = date.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
    }

    /**
     * Sets the number shown in the badge; zero hides the badge.
     * @param count The number to show in the badge
     */
    public void setBadgeCount(int count) {
        badgeCount = count;
    }

    /**
     * Set the text color to use.
     * 
     * @param textColor The color to use for the text.
     */
    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    /**
     * Set the height that will be rendered.
     * 
     * @param height The height to use.
     */
    public void setHeight(float height) {
        this.height = height;
    }

    /**
     * Set the text scale. The secondary text size is the height divided by
     * this value. The default value is six. Larger values will make secondary
     * text smaller, smaller values make it larger.
     * 
     * @param subtextScale Number larger than 1.
     */
    public void setSubtextScale(float subtextScale) {
        this.subtextScale = subtextScale;
    }

    /**
     * Change the corner radius of the icon.
     * 
     * @param radius Corner radius; 0 draws square corners.
     */
    public void setCornerRadius(int radius) {
        cornerRadius = radius;
    }

    /**
     * Set the spacing between the texts and the separator line. The default
     * is 8 density-independent pixels.
     * 
     * @param padding The number of pixels to use.
     */
    public void setPadding(int padding) {
        this.padding = padding;
    }

    /**
     * Set the width that will be rendered.
     * 
     * @param width The width to use.
     */
    public void setWidth(float width) {
        this.width = width;
    }
}
