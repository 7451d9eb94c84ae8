/*
 * Draws a grid of text labels, itemsPerRow to a row, and maps touch coordinates to the item values
 * behind them. setItems stores copies of parallel item-value and label arrays. Cell width is the
 * view width split evenly across a row, and cell height comes from the paint's text metrics at the
 * density-scaled text size, so measuring, drawing, getItemAt and getRowOffset all share one
 * geometry. The item whose value equals selectedItem is drawn in the selected color.
 */
package com.oblavia.android.apps.live.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;

public class GridPicker extends View {
    /**
     * Read once from ThemeColors when the class loads, so every instance starts from the same
     * theme colors.
     */
    private final static int defaultChoiceColor;
    private final static int defaultSelectedColor;
    private int choiceColor;
    private float cellWidth;
    private int itemsPerRow;
    private int[] items;
    private String[] labels;
    private Paint paint;
    private float scale;
    private int selectedColor;
    /**
     * Holds an item value, not a position; onDraw compares it with each items[i].
     */
    private int selectedItem;
    private int textSize;

    static {
        defaultChoiceColor = ThemeColors.textColor;
        defaultSelectedColor = ThemeColors.accentColor;
    }

    public GridPicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        items = null;
        labels = null;
        selectedItem = -1;
        textSize = 21;
        itemsPerRow = 6;
        choiceColor = defaultChoiceColor;
        selectedColor = defaultSelectedColor;
        // -1 marks the width as not yet computed; updateCellWidth only recalculates once
        // getCellWidth has run.
        cellWidth = -1;

        initPaint();
    }

    private void updateCellWidth() {
        if (cellWidth != -1) {
            getCellWidth();
        }
    }

    private void initPaint() {
        scale = AppConfig.getDensity();

        paint = new Paint();
        paint.setColor(choiceColor);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(textSize * scale);
        paint.setAntiAlias(true);
        Utility.setLightTypeface(paint);
    }

    private float getCellHeight() {
        final float ePadding = 4 * scale;
        // Text size is reapplied before reading metrics so the height follows textSize; e.g. with
        // ascent -20 and descent 5 at density 1, the cell is 25 + 8 = 33 px high.
        paint.setTextSize(textSize * scale);
        final float lineHeight = paint.descent() - paint.ascent() + ePadding*2;
        return lineHeight;
    }

    private int getItemCount() {
        if (items == null) {
            return 0;
        }
        return items.length;
    }

    private int getRowCount() {
        final int itemCount = getItemCount();
        // Ceiling division: 13 items at 6 per row give rowFloor 2, and since 12 < 13 a third row
        // is added.
        final int rowFloor = itemCount / itemsPerRow;

        if (rowFloor*itemsPerRow < itemCount) {
            return rowFloor + 1;
        }
        return rowFloor;
    }

    public int getItemAt(float x, float y) {
        final int itemCount = getItemCount();
        if (itemCount <= 0) {
            return -1;
        }

        // Coordinates map to a cell by truncating division, e.g. x 130, y 50 with 60 by 40 px
        // cells gives row 1, col 2, index 8; indexes past the end return the last item's value and
        // negative ones the first item's.
        final int row = (int) (y / getCellHeight());
        final int col = (int) (x / getCellWidth());
        final int index = row * itemsPerRow + col;
        if (index >= itemCount) {
            return items[itemCount-1];
        }
        if (index < 0) {
            return items[0];
        }
        return items[index];
    }

    public int getRowOffset(int item) {
        final int itemCount = getItemCount();
        if (itemCount <= 0) {
            return -1;
        }

        // item is used as a position in the grid; the result is the top pixel of its row, clamped
        // to the last row, or -1 with no items.
        final int row = item / itemsPerRow;
        final int rowCount = getRowCount();
        final int activeRow = (row >= rowCount) ? rowCount - 1 : row;
        final float rowOffset = (activeRow * getCellHeight());
        return (int) rowOffset;
    }

    public void setItems(int[] newItems, String[] newLabels, int selected) {
        // Null arrays or unequal lengths return without any change, keeping the previous items,
        // labels and selection.
        if (newItems == null || newLabels == null) {
            return;
        }
        final int itemCount = newItems.length;
        if (itemCount != newLabels.length) {
            return;
        }
        // Both arrays are copied element by element into new arrays.
        items = new int[itemCount];
        labels = new String[itemCount];
        selectedItem = selected;

        for (int i = 0; i < itemCount; i++) {
            items[i] = newItems[i];
            labels[i] = newLabels[i];
        }
        updateCellWidth();
        requestLayout();
        invalidate();
    }

    public float getCellWidth() {
        // Recomputed from the current width on each call, so it is zero before layout.
        cellWidth = (float) getWidth() / itemsPerRow;
        return cellWidth;
    }

    public int getContentHeight() {
        final float cHeight = getCellHeight() * getRowCount();
        return (int) cHeight;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (items == null) {
            return;
        }
        final float colWidth = getCellWidth();
        final float colHeight = getCellHeight();
        final int itemCount = getItemCount();
        for (int i = 0; i < itemCount; i++) {
            final String value = labels[i];
            final int row = i / itemsPerRow;
            final int col = i - row * itemsPerRow;

            final boolean isSelected = items[i] == selectedItem;
            if (isSelected) {
                paint.setColor(selectedColor);
            } else {
                paint.setColor(choiceColor);
            }
            // Each label is centered in its cell; subtracting half of descent plus ascent, where
            // ascent is negative, shifts the baseline so the glyphs sit vertically centered on y.
            final float y = row * colHeight + colHeight / 2;
            final float x = col * colWidth + colWidth / 2;
            final float baseline = y - (paint.descent() + paint.ascent()) / 2;
            canvas.drawText(value, x, baseline, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int hSpecType = MeasureSpec.getMode(heightMeasureSpec);
        int wSpecType = MeasureSpec.getMode(widthMeasureSpec);
        int hSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        int wSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        final int needRows = getRowCount();
        final float needHeight = getCellHeight() * needRows;
        // Height needed for all rows; it is used only when the spec is UNSPECIFIED, or AT_MOST
        // with enough room, otherwise the spec size is taken. Width always comes from the spec.
        final int h = (int) needHeight;

        final int measuredHeight;
        final int measuredWidth;
        // Height: If we are at most or less the minimum, don't shrink
        if (hSpecType == MeasureSpec.UNSPECIFIED
                || (hSpecType == MeasureSpec.AT_MOST && h < hSpecSize)) {
            measuredHeight = h;
        } else {
            measuredHeight = hSpecSize;
        }
        measuredWidth = wSpecSize;

        int finalHeight = Math.max(measuredHeight, getSuggestedMinimumHeight());
        int finalWidth = Math.max(measuredWidth, getSuggestedMinimumWidth());

        finalHeight = resolveSizeAndState(finalHeight, heightMeasureSpec, 0);
        finalWidth = resolveSizeAndState(finalWidth, widthMeasureSpec, 0);
        setMeasuredDimension(finalWidth, finalHeight);

        DebugLog.log(DebugLog.LogCategory.WIDGETS,
                "GridPicker", "onMeasure returns: "
                + " mH=" + getMeasuredHeight()
                + " mW=" + getMeasuredWidth()
                + " nH=" + h
                + " modeH=" + hSpecType
                + " modeW=" + wSpecType
                + " needRows" + needRows
                + " itemCount=" + getItemCount());
    }

    public void setChoiceColor(int choiceColor) {
        // The color setters and setItemsInRow neither invalidate nor request layout; they apply at
        // the next draw or measure.
        this.choiceColor = choiceColor;
    }

    public void setItemsInRow(int itemsPerRow) {
        this.itemsPerRow = itemsPerRow;
    }

    public void setSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
    }
}
