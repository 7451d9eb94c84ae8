/*
 * Renders a share card onto a Canvas: a solid background, a header wrapped into lines, a primary
 * text with optional secondary text, an optional footer, two fixed attribution lines and,
 * optionally, an image on the left. setContent does the sizing (wrapping the header into listItems
 * and fitting text sizes), and draw only lays out and paints from those stored values. Because
 * setContent reads image and compactSeparator, setImage and setCompactSeparator must be called
 * before it. draw chooses drawWithImage or drawWithoutImage by whether an image is set. Both paths
 * share one textPaint and set its size before each measure or draw.
 */
package com.oblavia.android.apps.live.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.SparseArray;

import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;

public class ShareImageRenderer {

  //------------------------------------------------------------------------------------------------
  //-- Declarations
  //------------------------------------------------------------------------------------------------
  private RectF bounds = new RectF();       //-- Temporary use, only within methods
  /**
   * Applied to textPaint at the start of each layout path; drawAttribution draws in whatever color
   * that path left set.
   */
  private int textColor;              //-- The main color of the text to be rendered
  private int backgroundColor;        //-- The background color.
  /**
   * Read only in setContent, so changing it later has no effect until setContent runs again.
   */
  private boolean compactSeparator;   //-- Whether to use a narrower separator between primary and secondary texts

  /**
   * A null image selects the text-only layout in both setContent and draw.
   */
  private Bitmap image;
  private String header;
  private String primaryText;
  private String secondaryText;
  private String footerText;
  /**
   * Header lines keyed 0..n-1, refilled by fitHeaderText; drawListItems looks them up by key, so
   * the keys must run consecutively from 0.
   */
  private SparseArray<String> listItems;

  private float canvasWidth;
  private float canvasHeight;
  private Paint textPaint;
  private Paint imagePaint;
  private float headerTextSize;
  private float primaryTextSize;
  private float footerTextSize;
  private float attribTextSize;
  /**
   * Set to 5% of the width, 51.2 for the default 1024.
   */
  private float margin;

  /**
   * Static, so the first constructor loads both lines and every later instance reuses them
   * unchanged.
   */
  private static String attribLine1;
  private static String attribLine2;

  /**
   * Returns the size Utility.fitTextSize gives for text, capped at max, within canvasWidth -
   * margin (972.8 by default).
   */
  private float wrapText(float max, String text) {
    return Utility.fitTextSize(text, max, canvasWidth - margin, textPaint);
  }

  private void fitHeaderText() {
    float maxWidth = canvasWidth - margin;
    textPaint.setTextSize(headerTextSize);
    Utility.wrapWordsToLines(listItems, header, maxWidth, textPaint);
  }

  /**
   * First baseline sits two font spacings above the bottom edge and the second one spacing lower,
   * so both lines stay inside the canvas at attribTextSize.
   */
  private void drawAttribution(Canvas canvas) {
    textPaint.setTextSize(attribTextSize);
    float lineSpacing = textPaint.getFontSpacing();
    float attribY = canvasHeight - (lineSpacing * 2);
    float x = Utility.getTextXOffset(attribLine1, canvasWidth, textPaint);
    canvas.drawText(attribLine1, x, attribY, textPaint);
    x = Utility.getTextXOffset(attribLine2, canvasWidth, textPaint);
    canvas.drawText(attribLine2, x, attribY + lineSpacing, textPaint);
  }

  private void drawWithImage(Canvas canvas) {
    // Side length of the square image slot at the left; setContent's width limit subtracts the
    // same 300.
    final int dim = 300;

    textPaint.setColor(textColor);

    //-- Measure footer, main text, and sub-texts.
    textPaint.setTextSize(primaryTextSize);
    // Height of the text block: one line, or, with secondary text, 1.25 spacings plus the
    // secondary line, matching how the lines are drawn below.
    float mainText = 0;
    if (Utility.isEmpty(secondaryText)) {
      mainText += Utility.getTextHeight(primaryText, textPaint);
    } else {
      mainText += textPaint.getFontSpacing() * 1.25f;
      mainText += Utility.getTextHeight(secondaryText, textPaint);
    }
    final float footer = measureFooter();
    textPaint.setTextSize(headerTextSize);
    final float spacing = textPaint.getFontSpacing();
    final float listHeight = Utility.getLinesHeight(listItems, textPaint);

    float vertical = dim;
    if (mainText < vertical) {
      vertical = dim;
    } else {
      vertical = mainText;
    }
    // Whole block height is the taller of image and text, plus list and footer with a spacing
    // before each. For example, text 200, spacing 100, list 200 and footer 60 give
    // 300+100+200+100+60 = 760, so top = (1024-760)/2 = 132.
    vertical += spacing + listHeight + spacing + footer;
    final float top = (canvasHeight - vertical) / 2;

    //-- Draw the image
    canvas.save();
    Utility.fitBitmapRect(image, 0, top, dim, dim, bounds);
    // Clipping to the slot keeps any part of the fitted image that falls outside the 300-square
    // off the canvas.
    canvas.clipRect(0, top, dim, top + dim);
    canvas.drawBitmap(image, null, bounds, imagePaint);
    canvas.restore();

    //-- Draw the primary (and optional secondary texts).
    textPaint.setTextSize(primaryTextSize);
    final float left = dim + margin;
    vertical = top;
    // A text block shorter than the image is centred against it; text of 100 starts (300-100)/2 =
    // 100 below top.
    if (mainText < dim) {
      vertical += (dim - mainText) / 2;
    }
    // drawText takes a baseline, so the getTextTop value for the primary text is subtracted to set
    // where the text's top lands.
    vertical -= Utility.getTextTop(primaryText, textPaint);
    canvas.drawText(primaryText, left, vertical, textPaint);
    if (!Utility.isEmpty(secondaryText)) {
      vertical += textPaint.getFontSpacing() * 1.25f;
      canvas.drawText(secondaryText, left, vertical, textPaint);
    }

    //-- Draw the listitems below the taller of image and text block.
    vertical = top + (mainText < dim ? dim : mainText) + spacing * 1.5f;
    // drawListItems returns the y after the last line, which becomes the footer's baseline.
    vertical = drawListItems(canvas, vertical);

    //-- Draw the footer
    drawFooter(canvas, vertical);
  }

  private void drawFooter(Canvas canvas, float vertical) {
    // An empty footer draws nothing, matching measureFooter's zero height.
    if (Utility.isEmpty(footerText)) return;
    textPaint.setTextSize(footerTextSize);
    final float left = Utility.getTextXOffset(footerText, canvasWidth, textPaint);
    canvas.drawText(footerText, left, vertical, textPaint);
  }

  private void drawWithoutImage(Canvas canvas) {
    //-- Measure and draw text
    textPaint.setColor(textColor);
    textPaint.setTextSize(primaryTextSize);
    final float mainText = Utility.getTextHeight(primaryText, textPaint);
    final float footer = measureFooter();

    textPaint.setTextSize(headerTextSize);
    final float spacing = textPaint.getFontSpacing();
    final float listHeight = Utility.getLinesHeight(listItems, textPaint);
    // Total block: list, then main text with 1.5 spacings, then footer with one spacing, all
    // centred vertically.
    final float blockHeight = listHeight + (mainText + spacing * 1.5f) + (footer + spacing);
    float vertical = (canvasHeight - blockHeight) / 2;
    // The first list line is placed by its top edge, not its baseline.
    vertical -= Utility.getTextTop(listItems.get(0), textPaint);

    vertical = drawListItems(canvas, vertical);
    //-- Draw main text, centered.
    textPaint.setTextSize(primaryTextSize);
    float left = Utility.getTextXOffset(primaryText, canvasWidth, textPaint);
    // The advance after the last list line plus half a spacing places the main text 1.5 spacings
    // below the previous line's baseline.
    vertical += spacing * 0.5f;
    canvas.drawText(primaryText, left, vertical, textPaint);

    //-- Draw footer text.
    vertical += spacing;
    drawFooter(canvas, vertical);
  }

  /**
   * Draws each line at header size, one font spacing apart, at the x from getTextXOffset, and
   * returns the y advanced past the last line.
   */
  private float drawListItems(Canvas canvas, float vertical) {
    float left;
    String item;
    textPaint.setTextSize(headerTextSize);
    int listItemCount = listItems.size();
    final float spacing = textPaint.getFontSpacing();
    for (int listIDx = 0; listIDx < listItemCount; listIDx++) {
      item = listItems.get(listIDx);
      left = Utility.getTextXOffset(item, canvasWidth, textPaint);
      canvas.drawText(item, left, vertical, textPaint);
      vertical += spacing;
    }
    return vertical;
  }

  private float measureFooter() {
    // Zero for an empty footer, so neither layout reserves space for it.
    if (Utility.isEmpty(footerText)) return 0;
    textPaint.setTextSize(footerTextSize);
    return Utility.getTextHeight(footerText, textPaint);
  }

  //------------------------------------------------------------------------------------------------
  //-- Methods
  //------------------------------------------------------------------------------------------------
  public ShareImageRenderer(Context ctx) {
    //-- Initialise default values.
    this.textColor = ThemeColors.textColor;
    this.backgroundColor = ThemeColors.backgroundColor;
    this.compactSeparator = false;
    this.image = null;
    this.header = null;
    this.primaryText = null;
    this.secondaryText = null;
    this.footerText = null;
    this.listItems = new SparseArray<>();
    this.canvasWidth = 1024f;
    this.canvasHeight = 1024f;
    this.textPaint = new Paint();
    this.textPaint.setAntiAlias(true);
    this.imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    this.headerTextSize = 92f;
    this.primaryTextSize = 72f;
    this.footerTextSize = 48f;
    this.attribTextSize = 36f;
    // Derived from the width at construction; changing canvasWidth later would not update it.
    this.margin = this.canvasWidth * 0.05f;
    Resources res = ctx.getResources();

    //-- The attribution lines are loaded once and shared by all instances.
    if (attribLine1 == null) {
      attribLine1 = res.getString(R.string.eventShare_bitmapAttribLine1);
    }
    if (attribLine2 == null) {
      attribLine2 = res.getString(R.string.eventShare_bitmapAttribLine2);
    }
  }

  public void draw(Canvas canvas) {
    // Without a header nothing is drawn, not even the background, so a bitmap from createBitmap
    // stays fully transparent.
    if (header == null) return;
    //-- Clear background
    canvas.drawColor(backgroundColor);

    if (image != null) {
      drawWithImage(canvas);
    } else {
      drawWithoutImage(canvas);
    }
    drawAttribution(canvas);
  }

  public Bitmap createBitmap() {
    // A new 1024x1024 ARGB_8888 bitmap.
    final Bitmap bitmap = Bitmap.createBitmap((int) canvasWidth, (int) canvasHeight, Bitmap.Config.ARGB_8888);
    final Canvas canvas = new Canvas(bitmap);
    draw(canvas);
    return bitmap;
  }

  public Bitmap renderInto(Bitmap bitmap) {
    if (bitmap == null) {
      return createBitmap();
    } else {
      // Layout still uses canvasWidth and canvasHeight, whatever the size of the supplied bitmap.
      final Canvas canvas = new Canvas(bitmap);
      draw(canvas);
      return bitmap;
    }
  }

  public void setBackgroundColor(final int backgroundColor) {
    this.backgroundColor = backgroundColor;
  }

  public void setImage(final Bitmap image) {
    this.image = image;
  }

  public void setContent(String header, String eventGoal, String eventDetails, String footerText) {
    this.header = header;
    this.primaryText = eventGoal;
    this.secondaryText = eventDetails;
    this.footerText = footerText;
    // Sizes are reset here so repeated calls don't keep shrinking from the previous result.
    this.headerTextSize = 92f;
    this.primaryTextSize = 72f;
    this.footerTextSize = 48f;

    //-- Split the header into lines, shrinking the text while it needs more than two lines.
    fitHeaderText();
    // Shrinks by 3 while there are more than two lines. Because the floor check happens before the
    // decrement, the size can reach 35: 92-3*18 = 38, which still passes the check and then
    // becomes 35.
    do {
      if (listItems.size() <= 2) break;
      if (headerTextSize <= 36f) break;
      headerTextSize -= 3;
      fitHeaderText();
    } while (true);

    //-- If there is no image, we join the eventGoal + details into one and display it as one.
    if (this.image == null) {
      //-- We join the primary and secondary text together with a bullet separator.
      String separator = this.compactSeparator
          ? " "
          : " \u2022 ";
      // The text sizes are reset at the start of setContent, so each call starts from the
      // default sizes.
      this.primaryText = Utility.joinNonEmpty(this.primaryText, this.secondaryText, separator);
      // A compact separator also scales the text to 90%, for example 72 becomes 64.8, before
      // fitting.
      if (this.compactSeparator) {
        primaryTextSize *= 0.9f;
      }
      primaryTextSize = wrapText(primaryTextSize, this.primaryText);
    } else {
      //-- If not, we fit the text to the space left by the image
      final float hlimit = canvasWidth - margin * 2 - 300;
      this.primaryTextSize = 92f;
      // The image layout starts from 92, not 72. The size fitted to the primary text becomes the
      // cap for the secondary text, so one size serves both lines.
      this.primaryTextSize = Utility.fitTextSize(this.primaryText, this.primaryTextSize, hlimit, textPaint);
      this.primaryTextSize = Utility.fitTextSize(this.secondaryText, this.primaryTextSize, hlimit, textPaint);
    }
    this.footerTextSize = wrapText(this.footerTextSize, this.footerText);
  }

  public void setTextColor(final int textColor) {
    this.textColor = textColor;
  }

  public void setCompactSeparator(boolean value) {
    this.compactSeparator = value;
  }
}
