/*
 * Holds the text, color and optional image of one summary row and binds them to a caller's views,
 * hiding each view that has nothing to show. bindTo is the entry point: it chooses the title
 * color, applies title and subtitle through applyToText and the image through applyToImage. A
 * color of -1 means the item has no color of its own, and an icon resource id of -1 means none is
 * set.
 */
package com.oblavia.android.apps.live;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;

/**
 * Item with title, subtitle and optional icon, bound to a layout
 */
public class SummaryItem {

    private String title;
    private String subtitle;
    private int iconResId;
    private int color;
    private String detail;
    private Bitmap bitmap;

    // constructor
    SummaryItem(String title, String subtitle, int color) {
        this.title = title;
        this.subtitle = subtitle;
        this.color = color;
        this.detail = null;
        this.bitmap = null;
        // Detail and bitmap start null, so the icon view stays hidden until setBitmap is called.
        this.iconResId = -1;
    }

    // getters & setters
    private int getColor() {
        return this.color;
    }
    /**
     * An item has content when either a detail string or a bitmap is set; with only a detail, the
     * icon view is made visible but no image is put on it.
     */
    private boolean hasContent() { return (this.detail != null || this.bitmap != null); }
    private boolean hasBitmap() { return (this.bitmap != null); }

    private static void applyToImage(ImageView icon, SummaryItem item) {
        if (icon == null || item == null) {
            return;
        }

        if (!item.hasContent()) {
            icon.setVisibility(View.GONE);
        }
        else {
            icon.setVisibility(View.VISIBLE);
            if (item.hasBitmap()) {
                int iconResId = item.getIconResId();
                // The icon resource id is applied as the background color only when set; -1 leaves
                // the background as it is.
                if (iconResId != -1) {
                    Utility.setViewBackgroundColor(icon, iconResId);
                }
                icon.setImageBitmap(item.getBitmap());
            }
        }
    }

    private static void applyToText(TextView textView, String text, int color) {
        if (textView == null) {
            return;
        }

        if (Utility.isEmpty(text)) {
            textView.setVisibility(View.GONE);
        }
        else{
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
            // A color of -1 keeps the view's current text color.
            if (color != -1) {
                textView.setTextColor(color);
            }
        }
    }

    static void bindTo(SummaryItem item, LinearLayout layout, ImageView icon,
                       TextView title, TextView subtitle) {

        // do nothing if layout view is not present
        if (layout == null) {
            return;
        }

        // layout: hide where no item is given
        if (item == null) {
            layout.setVisibility(View.GONE);
            return;
        }
        else {
            layout.setVisibility(View.VISIBLE);
        }

        // The title falls back to the theme text color when the item has no color; the subtitle
        // ignores the item color and uses the contrast text color in dark mode.
        int color = item.getColor();
        if (color == -1) {
            color = ThemeColors.textColor;
        }

        // title
        applyToText(title, item.getTitle(), color);

        // subtitle
        int textColor = DesignTheme.isDarkMode() ? ThemeColors.contrastTextColor : ThemeColors.textColor;
        applyToText(subtitle, item.getSubtitle(), textColor);

        // icon
        applyToImage(icon, item);
    }

    protected int getIconResId() {
        return iconResId;
    }
    protected Bitmap getBitmap() {
        return bitmap;
    }
    protected String getTitle() { return title; }
    protected String getSubtitle() { return subtitle; }
    protected void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }
    void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
