/*
 * Draws a round avatar bitmap: a disk colored from an eight-color palette chosen by the id, with
 * the uppercased first ASCII letter or digit of the name on it, or else the scaled default icon.
 * The bitmap comes from a static cache keyed by dp length and border, so every call with the same
 * pair draws over and returns the same bitmap. Each instance reuses one Canvas and one Paint.
 */
package com.oblavia.android.apps.live.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;

import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AvatarRenderer {
  /**
   * Shared by all renderers and never emptied, so each distinct length and border pair keeps one
   * bitmap for the life of the process.
   */
  private static final Map<String,Bitmap> bitmapCache = new HashMap<>();
  private RectF rect = new RectF();
  private final Paint paint = new Paint();
  private final int fallbackColor = ThemeColors.PRIMARY;
  private final int palette[];
  private final Canvas canvas = new Canvas();
  private final Bitmap defaultIcon;
  private final Typeface typeface = Typeface.create("sans-serif-light", Typeface.NORMAL);

  public AvatarRenderer(Context context) {
      this.defaultIcon = BitmapFactory.decodeResource(
          context.getResources(), R.drawable.user_birthday_44);
      this.palette = buildPalette();
  }

  /**
   * For example, length 44 and border 2 give "44_2"; Locale.US keeps the digits ASCII.
   */
  static private String cacheKey(int length, int border) {
    return String.format(Locale.US, "%d_%d", length, border);
  }

  private Bitmap obtainBitmap(int length, int border) {
    Bitmap result = bitmapCache.get(cacheKey(length, border));
    if (result == null) {
      float density = AppConfig.getDensity();
      // For example, 44 dp at density 2.5 gives 110 px. The border does not change the size even
      // though it is part of the key.
      int pixelLength = (int)(length * density);
      result = Bitmap.createBitmap(pixelLength, pixelLength, Bitmap.Config.ARGB_8888);
      bitmapCache.put(cacheKey(length, border), result);
    }
    return result;
  }

  private static int[] buildPalette() {
    int palette[] = new int[] {
      ThemeColors.PRIMARY,
      ThemeColors.SECONDARY,
      ThemeColors.TERTIARY,
      ThemeColors.QUATERNARY,
      ThemeColors.QUINARY,
      ThemeColors.SENARY,
      ThemeColors.SEPTENARY,
      ThemeColors.OCTONARY};
    return palette;
  }

  private int colorFor(long uniqueId) {
    if (palette == null)
      return fallbackColor;
    // The cast binds before %, so the id is first truncated to int. The remainder then lies in
    // -7..7 and abs maps it to 0..7; for example, -11 gives -3 and then index 3.
    int key = Math.abs((int)uniqueId % (palette.length));
    int result;
    try {
      result = palette[key];
    } catch (Exception ex) {
      result = fallbackColor;
    }
    return result;
  }

  /**
   * Draw an avatar for the initial of name shown on a monochrome disk of color by uniqueId
   */
  public Bitmap drawAvatar(long uniqueId, String name, int length, int border) {
    float density = AppConfig.getDensity();
    float sideLength = length * density;
    float startXY = border * density;
    Bitmap result = obtainBitmap(length, border);
    if (result == null)
      return null;
    Canvas canvas = this.canvas;
    canvas.setBitmap(result);
    // For example, length 44, border 2 and density 2 place the disk from 4 to 84 px inside an 88
    // px bitmap.
    rect.left = rect.top = startXY;
    rect.right = rect.bottom = (length - border) * density;
    paint.setColor(colorFor(uniqueId));
    canvas.drawOval(rect, paint);
    // A null or empty name becomes '-', which fails isAlphanumeric and so draws the icon.
    char first = TextUtils.isEmpty(name) ? '-' : name.charAt(0);
    if (isAlphanumeric(first)) {
      String initial = String.valueOf(Character.toUpperCase(first));
      TextPaint initialPaint = new TextPaint();
      initialPaint.setTypeface(this.typeface);
      initialPaint.setColor(ThemeColors.contrastTextColor);
      initialPaint.setAntiAlias(true);
      // The text is half the side length, and the baseline sits half a glyph height below textSize
      // so the initial looks vertically centered.
      float textSize = sideLength / 2;
      float containerWidth = sideLength - (2 * startXY);
      initialPaint.setTextSize(textSize);
      canvas.drawText(
        initial,
        startXY + Utility.getTextXOffset(initial, containerWidth, initialPaint),
        textSize + (Utility.getTextHeight(initial, initialPaint) / 2),
        initialPaint);
    } else {
      if (defaultIcon != null) {
        // For example, 44, 2 and density 2 give 72 px, which is 4 dp narrower than the 80 px disk.
        float areaWidth = (length - 4 - border * 2) * density;
        Matrix matrix = new Matrix();
        float scaleX = areaWidth / (defaultIcon.getWidth());
        float scaleY = areaWidth / (defaultIcon.getHeight());
        matrix.setScale(scaleX, scaleY, 0, 0);
        canvas.save();
        // setMatrix replaces the canvas matrix rather than adding to it. The restore afterwards
        // keeps the shared canvas unscaled for the next call.
        canvas.setMatrix(matrix);
        Paint dropPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        dropPaint.setAntiAlias(true);
        // The position is divided by the scale because the matrix scales it too, so the icon lands
        // 2 dp plus the border from the left and the border from the top, in pixels.
        canvas.drawBitmap(defaultIcon, (((4  * density) / 2) + startXY) / scaleX, startXY / scaleY, dropPaint);
        canvas.restore();
      }
    }
    return result;
  }

  /**
   * Only ASCII letters and digits qualify, so accented or non-Latin initials get the icon.
   */
  private static boolean isAlphanumeric(char c) {
    return ('A' <= c && c <= 'Z') ||
           ('a' <= c && c <= 'z') ||
           ('0' <= c && c <= '9');
  }
}
