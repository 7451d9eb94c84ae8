/*
 * Draws a row of seven short weekday names, each centered over an equal column, with a rule bar
 * under them, starting from the configured first day of the week. Names come from the default
 * locale once and are cached in a static array shared by all instances; each instance rotates them
 * into dayLabels. Before drawing, the text size is lowered one step at a time until every label
 * takes at most three quarters of a column, and that reduced textSize stays for later draws.
 */
package com.oblavia.android.apps.live.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.ThemeColors;

import java.util.Calendar;
import java.util.Locale;

public class WeekdayHeader {
    private static final int DEFAULT_TEXT_COLOR = ThemeColors.textColor;
    private static final int DEFAULT_ACCENT_COLOR = ThemeColors.accentColor;
    private static final int DEFAULT_RULE_COLOR = Color.argb(0xff, 0x66, 0x66, 0x66);
    private static final int DEFAULT_BACKGROUND_COLOR = ThemeColors.backgroundColor;

    /**
     * Filled by the first instance and indexed by DAY_OF_WEEK - 1, so index 0 holds Sunday's name.
     */
    private static String[] cachedDayNames = null;

    private float scale;
    private Paint paint;
    private RectF ruleRect = new RectF();
    private String[] dayLabels = null;
    private float width;
    private float startX = 0;
    private float top = 0;
    private int backgroundColor = DEFAULT_BACKGROUND_COLOR;
    private int textColor = DEFAULT_TEXT_COLOR;
    private int textSize = 12;
    private int ruleColor;

    public WeekdayHeader() {
        init();
    }

    /**
     * Columns share the width to the right of startX equally.
     */
    private float getColumnWidth() {
        float w = width - startX;
        w = w / 7;
        return w;
    }

    /**
     * Lowers textSize by one and measures again while any label is too wide for maxWidth, never
     * going below 8 by this loop. Example: a 50 px label in a 60 px column is 0.83 of it, above
     * 0.75, so the size drops. A maxWidth of 0 makes every label count as too wide.
     */
    private void fitTextSize(float maxWidth) {
        boolean bUpdated;
        do {
            bUpdated = false;
            paint.setTextSize(textSize * scale);
            int count = 0;
            while (count < 7) {
                float measured = paint.measureText(dayLabels[count]);
                if (fitsColumn(measured, maxWidth)) {
                    textSize = textSize - 1;
                    bUpdated = true;
                    break;
                }
                count++;
            }
            if (!bUpdated) {
                break;
            }
        } while (textSize > 8);
    }

    /**
     * One text line plus 2 * scale of padding above and below.
     */
    private float getHeaderHeight() {
        float height = 0;
        float gridLineSize = 2.0f * scale;
        paint.setTextSize(textSize * scale);
        height += paint.descent() - paint.ascent();
        height += gridLineSize * 2;
        return height;
    }

    // true when the label takes too much of the column (or nothing can be measured)
    private boolean fitsColumn(float actualWidth, float maxWidth) {
        if (maxWidth == 0.0f || actualWidth == 0.0f) {
            return true;
        }
        return (actualWidth / maxWidth) > 0.75f;
    }

    private void init() {
        scale = AppConfig.getDensity();
        paint = new Paint();
        paint.setColor(DEFAULT_TEXT_COLOR);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setAntiAlias(true);
        ruleColor = DEFAULT_RULE_COLOR;
        loadDayNames();
    }

    /**
     * Walks seven consecutive days from today and stores each name at its DAY_OF_WEEK slot, so the
     * cache order does not depend on today's date. The labels are then rotated to begin at the
     * configured first day; for example startDay 2 gives Monday through Sunday.
     */
    private void loadDayNames() {
        if (WeekdayHeader.cachedDayNames == null) {
            WeekdayHeader.cachedDayNames = new String[7];
            Calendar calendar = Calendar.getInstance();
            for (int i = 0; i < 7; ++i) {
                int day = calendar.get(Calendar.DAY_OF_WEEK);
                WeekdayHeader.cachedDayNames[day - 1] = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }
        }
        dayLabels = new String[7];
        int startDay = AppConfig.getFirstDayOfWeek2();
        // startDay uses Calendar numbering, 1 to 7; any other value falls back to 1.
        if (startDay < 1 || startDay > 7) {
            startDay = 1; // sunday
        }
        for (int i = 0; i < 7; ++i) {
            dayLabels[i] = WeekdayHeader.cachedDayNames[startDay-1];
            startDay = startDay + 1;
            if (startDay > 7) {startDay = 1;}
        }
        getHeight();
    }

    /**
     * Header height plus another 4 * scale of spacing.
     */
    public float getHeight() {
        float height = 0;
        float gridLineSize = 2.0f * scale;
        height += getHeaderHeight();
        height += gridLineSize * 2;
        return height;
    }

    /**
     * Fits the text size to the current column width, draws each name centered at half the header
     * height, then draws a 4 * scale rule under it across the full width from x 0, ignoring
     * startX.
     */
    public void drawDayNames(Canvas canvas) {
        float gridWidth = getColumnWidth();

        fitTextSize(gridWidth);
        paint.setTextSize(textSize * scale);
        float dNH = getHeaderHeight();

        float xDay;
        float yDay;

        yDay = dNH/2;
        for (int col = 0; col < 7; ++col) {
            paint.setColor(textColor);
            xDay = startX + col * gridWidth + gridWidth / 2;
            canvas.drawText(dayLabels[col], xDay, yDay, paint);
        }
        paint.setColor(ruleColor);
        ruleRect.left = 0;
        ruleRect.top = dNH;
        ruleRect.right = width;
        ruleRect.bottom = dNH + (4*scale);
        canvas.drawRect(ruleRect, paint);
    }

    public void noOp(float dayTextSize) {
        // Nothing
    }

    /**
     * The background fill runs before the translation, so the whole bitmap is filled; only the
     * header itself is shifted down by top.
     */
    public Bitmap renderToBitmap(final Bitmap bitmap, boolean fillBackground) {
        final Canvas canvas = new Canvas(bitmap);
        if (fillBackground) {
            canvas.drawColor(backgroundColor);
        }
        canvas.translate(0, top);
        drawDayNames(canvas);
        return bitmap;
    }

    public Bitmap renderHeader(final Bitmap bitmap) {
        return renderToBitmap(bitmap, true);
    }

    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
    }

    public void setTextColor(int color) {
        this.textColor = color;
        paint.setColor(color);
    }

    public void setScale(float scale) {
        this.scale = scale;
        getHeight();
    }

    /**
     * Sizes above 8 are stored one smaller: 12 becomes 11.
     */
    public void setTextSize(int size) {
        textSize = (size > 8 ? size-1 : size);
    }

    public void setRuleColor(int ruleColor) {
        this.ruleColor = ruleColor;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setStartX(float startX) {
        this.startX = startX;
    }

    public void setTop(float top) {
        this.top = top;
    }
}
