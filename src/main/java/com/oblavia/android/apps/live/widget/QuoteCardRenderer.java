package com.oblavia.android.apps.live.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.SparseArray;

import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;

/**
 * QuoteCardRenderer renders the current daily quote onto a canvas.
 */
public class QuoteCardRenderer {
    /**
     * Field defaults hold until the matching setter is called; sizes below are in pixels for the
     * canvas, not density-scaled.
     */
    private int                textColor       = ThemeColors.defaultForeground;
    private int                backgroundColor = ThemeColors.QUOTE_BACKGROUND;
    private Bitmap             backgroundImage = null;
    private boolean            shadowEnabled   = false;

    private float              quoteTextSize;
    private float              authorTextSize;
    private float              attribTextSize;

    private String             quoteText      = null;
    private String             authorText     = null;

    private SparseArray<String>
                               quoteLines     = new SparseArray<String>();

    private Paint              textPaint;
    private Paint              bitmapPaint;
    private float              canvasWidth    = 1024;
    private float              canvasHeight   = 1024;
    private float              scale          = 1.0f;

    // Shared attribution resources
    private static Bitmap      attribBitmap;
    /**
     * Static and shared by every renderer. The strings and the bitmap come from whichever context
     * first builds a renderer and are never reloaded.
     */
    private static String      attribLine1;
    private static String      attribLine2;

    /**
     * Initialize the renderer.
     * 
     * @param context The application context
     */
    public QuoteCardRenderer(Context context) {
        textPaint = new Paint();
        textPaint.setAntiAlias(true);

        bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

        // Initialize default sizes
        quoteTextSize  = 84;
        authorTextSize = 48;
        attribTextSize = 36;

        scale = 1.0f;

        // Load string resources
        Resources thisResources = context.getResources();
        if (attribLine1 == null) {
            attribLine1 = thisResources.getString(R.string.dailyQuote_bitmapAttribLine1);
        }
        if (attribLine2 == null) {
            attribLine2 = thisResources.getString(R.string.dailyQuote_bitmapAttribLine2);
        }

        // Load the bitmap
        if (attribBitmap == null) {
            attribBitmap = BitmapFactory.decodeResource(thisResources,
                    R.drawable.dailyquote_attrib_180x180);
        }
    }

    /*
     * Private methods =================================================================
     */

    /**
     * Shrink the author text size until it fits the canvas width or reaches
     * the given minimum size.
     */
    private void shrinkAuthorTextToFit(float minTextSize) {
        // The author line may use 90% of the canvas width: 1024 * 0.9 = 921.6 px.
        float targetLineWidth = canvasWidth * .9f;

        textPaint.setTextSize(authorTextSize);
        float measuredAuthorWidth = textPaint.measureText(authorText);

        // Shrinks 1 px per pass. It stops at minTextSize even when the text is still wider than
        // the target, so the author line can overflow the target width.
        while (measuredAuthorWidth > targetLineWidth) {
            // Not enough room, start linewidth slimdown
            if (authorTextSize > minTextSize) {
                authorTextSize--;
                textPaint.setTextSize(authorTextSize);
                measuredAuthorWidth = textPaint.measureText(authorText);
            } else {
                // Reached minimum text size, exit loop
                break;
            }
        }
    }

    /**
     * Wordwrap the quote into lines that fit the available canvas width.
     */
    private void wrapQuoteLines() {
        // The same 90% width as the author line, so both blocks share the same side margins.
        float targetLineWidth = canvasWidth * 0.9f;

        // Break quote into lines
        textPaint.setTextSize(quoteTextSize);
        Utility.wrapWordsToLines(quoteLines, quoteText, targetLineWidth, textPaint);
    }

    /**
     * Apply the default shadow effect on the given paint.
     * 
     * @param paint A valid paint object.
     */
    private void applyShadow(Paint paint, float textSize) {
        if (shadowEnabled && paint != null) {
            paint.setShadowLayer(textSize, 0f, 0f, ThemeColors.SHADOW);
        }
    }

    /**
     * Render the quote, the author and the attribution onto the canvas.
     * 
     * @param canvas The canvas to use when drawing
     */
    public void drawOn(Canvas canvas) {
        // Nothing is drawn without a quote, not even the background. A bitmap passed to renderOnto
        // then keeps its previous pixels.
        if (quoteText == null) {
            return;
        }

        // drawColor fills the whole canvas, so an earlier card on a reused bitmap is fully
        // covered.
        canvas.drawColor(backgroundColor);

        if (backgroundImage != null) {
            canvas.drawBitmap(backgroundImage, 0, 0, bitmapPaint);
        }

        // Color the text
        textPaint.setColor(textColor);

        // Set the text font size for the author
        textPaint.setTextSize(authorTextSize);
        float authorHeight = Utility.getTextHeight(authorText, textPaint);
        float authorLineHeight = textPaint.getFontSpacing();

        // Set the text font size for the quote
        textPaint.setTextSize(quoteTextSize);
        // One line height is used for every quote line and for the gap before the author, so a
        // larger author font also spreads out the quote lines.
        float lineHeight = Math.max(textPaint.getFontSpacing(), authorLineHeight);
        float quoteHeight = Utility.getLinesHeight(quoteLines, textPaint);

        // Determine the amount of vertical space we have, then center the
        // quote in that space.
        float totalAuthorHeight = (authorHeight + (lineHeight * 0.5f));
        float totalHeight = quoteHeight + totalAuthorHeight;
        // Reserves 180 px at the bottom for the attribution, then centers the rest. Example: (1024
        // - 300 quote - 100 author - 180) / 2 = 222.
        float verticalOffset = (canvasHeight - totalHeight - 180f) / 2f;

        // Getting the text bounds of the first quote line and figuring out how
        // much extra space we have at the top of the text.
        float yCursor = verticalOffset - Utility.getTextTop(quoteLines.get(0), textPaint);

        int numQuoteLines = quoteLines.size();

        // Apply the shadow for the quote lines
        applyShadow(textPaint, quoteTextSize);

        for (int line = 0; line < numQuoteLines; line++) {
            String lineText = quoteLines.get(line);

            // Center the line horizontally
            float xTextStart = Utility.getTextXOffset(lineText, canvasWidth, textPaint);

            canvas.drawText(lineText, xTextStart, yCursor, textPaint);

            yCursor += lineHeight;
        }

        // Draw the author cursor just below the quote cursor
        textPaint.setTextSize(authorTextSize);

        applyShadow(textPaint, authorTextSize);

        // Center the author info below the quote
        float authorTextStart = Utility.getTextXOffset(authorText, canvasWidth, textPaint);

        // The author baseline sits half a line below the point after the last quote line.
        canvas.drawText(authorText, authorTextStart, yCursor + lineHeight * .5f, textPaint);

        // Draw the attribution text centered at the bottom of the canvas
        textPaint.setTextSize(attribTextSize);

        applyShadow(textPaint, attribTextSize);

        float attribLineHeight = textPaint.getFontSpacing();

        float attribLine1YOffset = canvasHeight - 12 - (2 * attribLineHeight);
        float attribLine1X = Utility.getTextXOffset(attribLine1, canvasWidth, textPaint);
        canvas.drawText(attribLine1, attribLine1X, attribLine1YOffset, textPaint);

        float attribLine2X = Utility.getTextXOffset(attribLine2, canvasWidth, textPaint);
        canvas.drawText(attribLine2, attribLine2X, attribLine1YOffset + attribLineHeight,
                textPaint);

        // Draw the attribution bitmap in the lower right
        float bitmapYOffset = canvasHeight - 192;
        float bitmapXOffset = canvasWidth - 192;

        // Tint the attribution bitmap when a custom text color is set
        Bitmap bitmap = attribBitmap;
        // The shared bitmap is used as is only for the default color. Any other color produces a
        // filtered bitmap on every draw.
        if (textColor != ThemeColors.defaultForeground) {
            bitmap = Utility.applyLightingFilter(bitmap, textColor);
        }

        canvas.drawBitmap(bitmap, bitmapXOffset, bitmapYOffset, bitmapPaint);
    }

    /**
     * Creates a new bitmap based on the size of the canvas used to initialize
     * the renderer.
     * 
     * @return Bitmap to hold the rendered graphics.
     */
    public Bitmap createBitmap() {
        Bitmap cardBitmap = Bitmap.createBitmap((int) canvasWidth, (int) canvasHeight,
                android.graphics.Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(cardBitmap);
        drawOn(canvas);
        return cardBitmap;
    }

    /**
     * Creates a new bitmap if the sourceBitmap is null, otherwise it renders
     * onto the provided bitmap.
     * 
     * @param sourceBitmap A currently existing bitmap or null.
     * @return Bitmap with the rendered quote.
     */
    public Bitmap renderOnto(Bitmap sourceBitmap) {
        if (sourceBitmap == null) {
            return createBitmap();
        }

        Canvas canvas = new Canvas(sourceBitmap);
        drawOn(canvas);
        return sourceBitmap;
    }

    /**
     * Set the color to use for the quote background
     * 
     * @param backgroundColor The color to use.
     */
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /**
     * Set a bitmap that is drawn behind the quote text.
     * 
     * @param backgroundBitmap A bitmap to draw behind the renderer's canvas.
     */
    public void setBackgroundImage(Bitmap backgroundBitmap) {
        this.backgroundImage = backgroundBitmap;
    }

    /**
     * Enable or disable the shadow layer for the text.
     * 
     * @param enabled True to enable the shadow, false to disable.
     */
    public void setShadowEnabled(boolean enabled) {
        this.shadowEnabled = enabled;
    }

    /**
     * Set the text color for the widget.
     * 
     * @param color The color to use.
     */
    public void setTextColor(int color) {
        textColor = color;
    }

    /**
     * Set the quote text and author text, then cacluate the required font
     * size, etc.
     * 
     * @param quote The quote text.
     * @param author Quote author text.
     */
    public void setQuote(String quote, String author) {
        quoteText = quote;
        authorText = author;

        // These multiply the current sizes rather than the defaults. The shrink below also
        // persists, so a later setQuote starts from the previous, already reduced quote size
        // unless setQuoteTextSize resets it.
        quoteTextSize *= scale;
        authorTextSize *= scale;
        // The attribution size is reset from the constant each time, unlike the quote and author
        // sizes.
        attribTextSize = 36 * scale;

        float quoteTextMinSize = 36 * scale;
        float authorTextMinSize = 12 * scale;

        wrapQuoteLines();

        // Shrink the quote until it fits in five lines or reaches its
        // minimum size
        while ((quoteLines.size() > 5) && (quoteTextSize > quoteTextMinSize)) {
            quoteTextSize -= AppConfig.getDensity();
            wrapQuoteLines();
        }

        // Runs after the quote loop, but the author size is independent of the quote size.
        shrinkAuthorTextToFit(authorTextMinSize);
    }

    /**
     * Dynamically change the author text size.
     * 
     * @param textSize The size to use.
     */
    public void setAuthorTextSize(int textSize) {
        authorTextSize = textSize;
    }

    /**
     * Dynamically change the quote text size
     * 
     * @param textSize The size to use
     */
    public void setQuoteTextSize(int textSize) {
        quoteTextSize = textSize;
    }
}
