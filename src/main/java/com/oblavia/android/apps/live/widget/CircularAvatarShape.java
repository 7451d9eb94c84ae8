/*
 * Draws filled circles inset inside a square of density-scaled size, and builds round icon bitmaps
 * from them. createIcon allocates a square bitmap and paints a circle through a cached
 * CircularAvatarShape wrapped in a ShapeDrawable whose paint carries the background color. It then
 * draws either a centered, optionally tinted resource bitmap or one uppercase letter on top.
 * Shapes are cached by size and inset and shared across icons, so color lives only on each new
 * drawable's paint.
 */
package com.oblavia.android.apps.live.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.text.TextPaint;

import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Circle shape with an inset; also draws round icons holding a bitmap or a single letter.
 */
public class CircularAvatarShape extends RectShape {

    /**
     * Size and inset are in unscaled units; draw multiplies them by the density captured at
     * construction.
     */
    private int size;
    private float density;
    private int inset;
    /**
     * Reused on every draw so no rect is allocated per frame.
     */
    private RectF bounds = new RectF();

    /**
     * Static cache keyed by keyFor, so each size and inset pair builds one shape for the whole
     * process.
     */
    private final static Map<String, CircularAvatarShape> cache = new HashMap<String, CircularAvatarShape>();
    
    /**
     * Example: size 48 and inset 4 give "48_4"; Locale.US keeps the digits ASCII whatever the
     * device locale.
     */
    public static String keyFor(int size, int inset) {
        return String.format(Locale.US, "%d_%d", size, inset);
    }

    /**
     * Looks up or creates the shape, then wraps it in a fresh ShapeDrawable so differing colors
     * never touch the shared shape.
     */
    private static Drawable getIconDrawable(int size, int inset, int color) {
        CircularAvatarShape shape = cache.get(keyFor(size, inset));
        if (shape == null) {
            shape = new CircularAvatarShape(size);
            shape.setInset(inset);
            cache.put(shape.getKey(), shape);
        }

        ShapeDrawable rv = new ShapeDrawable(shape);
        Paint p = rv.getPaint();
        p.setColor(color);
        
        return rv;
    }
    
    public static Bitmap createIcon(Context context, int resId, String label,
            int size, int inset, int bgColor, int textColor) {
        float density = AppConfig.getDensity();
        float scaledSize = size * density;
        // Truncates to whole pixels; e.g. size 48 at density 1.5 gives 72.
        int sizeInPixels = (int) scaledSize;
        Bitmap rv = Bitmap.createBitmap(sizeInPixels, sizeInPixels, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(rv);
        
        Drawable underlay = getIconDrawable(size, inset, bgColor);
        // The shape draws its oval from its own size, inset and density fields rather than from
        // drawable bounds.
        underlay.draw(c);
        
        // A positive resource id wins; the letter is drawn only without one, and a resource that
        // fails to decode leaves just the circle.
        if (resId > 0) {
            Bitmap centeredBitmap = BitmapFactory.decodeResource(context.getResources(), resId);
            if (centeredBitmap != null) { 
                int bWidth = centeredBitmap.getWidth();
                // Centers in bitmap pixels: a 40-pixel-wide bitmap in a 96-pixel icon starts at
                // (96 - 40) / 2 = 28; a larger bitmap gets a negative offset and is clipped.
                float nudge = (scaledSize - bWidth) / 2F;
                int left = (int) nudge;
                int bHeight = centeredBitmap.getHeight();
                float bump = (scaledSize - bHeight) / 2F;
                int upper = (int) bump;
                Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
                p.setAntiAlias(true);
                // SRC_ATOP recolors the bitmap's opaque pixels with textColor; the two theme
                // foreground colors leave it as decoded.
                if (textColor != ThemeColors.untintedForeground && textColor != ThemeColors.defaultForeground) {
                    p.setColorFilter(new PorterDuffColorFilter(textColor, PorterDuff.Mode.SRC_ATOP));
                }
                c.drawBitmap(centeredBitmap, left, upper, p);
            }
            
        }
        else {

            // Only a one-character label is drawn; longer or empty labels leave the plain circle.
            if (!Utility.isNullOrEmpty(label) && label.length() == 1) {
                float insetInPixels = inset * density;
                // With size 48, inset 4 and density 2: 96 - 2 * 8 = 80 pixels between the insets.
                float availableSpace = scaledSize - 2 * insetInPixels;
                String defaultIcon = label.toUpperCase(Locale.getDefault());
                Paint p = new TextPaint();
                p.setColor(textColor);
                p.setAntiAlias(true);
                // e.g. 96 / 2.5 = 38.4 pixels.
                float defaultTextSize = scaledSize/2.5F; 
                p.setTextSize(defaultTextSize);
                float x = insetInPixels + Utility.getTextXOffset(defaultIcon, availableSpace, p);
                
                // y is the text baseline, placed half the text height below the vertical center so
                // the glyph sits around the middle.
                float y = scaledSize/2F + Utility.getTextHeight(defaultIcon, p)/2F;
                
                c.drawText(defaultIcon, x, y, p);
            }
        }
        
        
        return rv;
    }
    
    public CircularAvatarShape(int size) {
        this.size = size;
        this.density = AppConfig.getDensity();
        this.inset = 0;
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        
        // Example: size 48, inset 4, density 2 gives an oval from 8 to 88 on a 96-pixel canvas.
        bounds.left = inset * density;
        bounds.top = inset * density;
        bounds.right = (size - inset) * density;
        bounds.bottom = (size - inset) * density;

        canvas.drawOval(bounds, paint);
    }
    
    public String getKey() {
        return keyFor(size, inset);
    }
    
    /**
     * This also changes getKey, so a shape already in the cache must not be given a new inset.
     */
    public void setInset(int value) {
        inset = value;
    }
}
