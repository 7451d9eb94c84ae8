/*
 * Builds image spans that show a calendar entry as a chip bitmap, or an overflow chip that shows a
 * count from a format string. createChip and createOverflowChip first fill the shared static
 * paints, sizes and drawables. They then render a bitmap sized to the ellipsized text, wrap it in
 * a BitmapDrawable and pass it to ImageSpan, aligned to the bottom. Selection is not changed in
 * place: withSelection copies the ChipState, sets its flag and builds a new span from the stored
 * recipient, carrying the tag over. The static state is shared by every span, so initPaints must
 * run before any bitmap is drawn.
 */
package com.oblavia.android.apps.live.widget;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ImageSpan;

import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.integration.CalendarEntry;

import java.util.Locale;

/**
 * A span representing a chip, either within text or as a drawable.
 */
public class RecipientChipSpan extends ImageSpan {

    /**
     * Layout input for one chip: maxWidth caps the chip width in pixels and starts at -1, and
     * selected picks the background, text color and icon placement.
     */
    static class ChipState {
        int maxWidth = -1;
        boolean selected = false;

        ChipState() {
        }

        /**
         * Copy constructor, so withSelection can change the selected flag without touching the
         * state object held by the existing span.
         */
        ChipState(ChipState src) {
            this.maxWidth = src.maxWidth;
            this.selected = src.selected;
        }
    };

    /**
     * Cached statically on the first createChip or createOverflowChip call that finds them null;
     * the light or dark variant is chosen only at that moment.
     */
    private static Drawable  unselectedBackground;
    private static Drawable  selectedBackground;
    private static Drawable  moreBackground;
    private static String    moreFormat;
    private static Bitmap    defaultAvatar;
    private static Bitmap    closeIcon;
    private static TextPaint textPaint;
    private static Paint     bitmapPaint;
    /**
     * Read once, when the class loads.
     */
    private static float     density       = AppConfig.getDensity();
    private static float     padding;
    private static int       innerPadding;
    private static int       textSize;
    private static int       chipHeight;
    /**
     * Per-span fields: overflow is true and recipient is null only for spans built by
     * createOverflowChip, and bounds is set only by createChip.
     */
    private boolean          overflow      = false;
    private CalendarEntry    recipient;
    private ChipState        state;
    private Rect             bounds;
    private String           tag;

    private RecipientChipSpan(Drawable b, CalendarEntry recipient) {
        super(b, ImageSpan.ALIGN_BOTTOM);

        this.recipient = recipient;
    }

    /**
     * @param text The text to ellipsize
     * @param ellipTarget The available width
     * @return the ellipsized string
     */
    private static CharSequence ellipsizeText(CharSequence text, float ellipTarget) {
        return TextUtils.ellipsize(text, textPaint, ellipTarget, TextUtils.TruncateAt.END);
    }

    /**
     * Computes the baseline that centers the text vertically in the chip.
     * 
     * @param chipText The text to draw
     * @param totalH The chip height
     * @return The y position of the baseline
     */
    private static float textBaselineY(String chipText, int totalH) {
        float textH = Utility.getTextHeight(chipText, textPaint);
        float textDescent = Utility.getTextBottom(chipText, textPaint);
        // Baseline = totalH - (totalH - textH) / 2 - textDescent, which centers the measured glyph
        // box; e.g. totalH 40, textH 20, textDescent 4 gives 40 - 10 - 4 = 26.
        return totalH - ((totalH - textH) / 2) - textDescent;
    }

    /**
     * Calls initPaints so the height is valid even before any chip has been created.
     */
    static float getChipHeight() {
        initPaints();

        return chipHeight;
    }

    /**
     * Relies on initPaints and on the selected and unselected backgrounds already being loaded,
     * which createChip does before calling it.
     */
    private static Bitmap createChipBitmap(CalendarEntry contact, ChipState curState) {
        textPaint.setTextSize(textSize);

        // Selected: text followed by the close icon.
        // Unselected: avatar icon followed by the text.
        CharSequence contactName = contact.getTrimmedTitle();
        // The ellipsis target reserves room for the icon (padding) and four innerPadding gaps out
        // of maxWidth.
        CharSequence chipText = ellipsizeText(contactName, curState.maxWidth - padding
                - innerPadding * 4);

        // Calculate width for text based on the paint
        int textWidth = (int) textPaint.measureText(chipText, 0, chipText.length());
        // The width is never below 2 * padding; e.g. with padding 44, innerPadding 8 and text
        // width 30, max(88, 44 + 30 + 32) = 106.
        int w = (int) Math.max(2 * padding, padding + textWidth + innerPadding * 4);
        int h = chipHeight;
        Bitmap chipBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas chipCanvas = new Canvas(chipBitmap);

        int drawX = 0;
        int drawY = 0;
        if (curState.selected) {
            selectedBackground.setBounds(0, 0, w, h);
            selectedBackground.draw(chipCanvas);

            // Text color for a selected chip
            textPaint.setColor(ThemeColors.defaultForeground);
        } else {
            unselectedBackground.setBounds(0, 0, w, h);
            unselectedBackground.draw(chipCanvas);

            // Text color for an unselected chip
            textPaint.setColor(ThemeColors.textColor);
        }

        float yStart = textBaselineY((String) chipText, h);
        float textXOffset;
        Bitmap icon;
        // Selected layout: text at innerPadding, then the close icon at innerPadding * 3 +
        // textWidth, leaving two innerPadding gaps after the text.
        if (curState.selected) {
            // Put text near left edge of chip
            textXOffset = innerPadding;
            icon = closeIcon;
            drawX += innerPadding * 3 + textWidth;
        } else {
            // Put text to right of left-side icon, leaving padding before the
            // icon and a gap between the icon and the text.
            icon = contact.getIcon() != null ? contact.getIcon() : defaultAvatar;
            // Unselected layout: icon at innerPadding, text at padding + innerPadding * 3, so the
            // icon (padding wide) is followed by a two-innerPadding gap.
            drawX += innerPadding;
            textXOffset = padding + innerPadding * 3;
        }

        chipCanvas.drawText(chipText, 0, chipText.length(), textXOffset, yStart, textPaint);

        // The icon is scaled into a padding-by-padding square placed innerPadding from the top;
        // since chipHeight is padding + 2 * innerPadding, the square sits vertically centered.
        int iconTop = drawY + innerPadding;
        int iconbWidth = icon.getWidth();
        int iconbHeight = icon.getHeight();
        Rect iconSrcRect = new Rect(0, 0, iconbWidth, iconbHeight);
        Rect iconDestRect = new Rect(drawX, iconTop, (int) (drawX + padding), (int) (iconTop + padding));
        chipCanvas.drawBitmap(icon, iconSrcRect, iconDestRect, bitmapPaint);

        return chipBitmap;
    }

    private static Bitmap createOverflowBitmap(int overflowCount, ChipState curState) {
        textPaint.setTextSize(textSize);

        // The layout:
        // innerPadding overflowText innerPadding
        CharSequence chipText = String.format(Locale.US, moreFormat, overflowCount);
        // Ellipsizes to maxWidth minus both side paddings, so the chip width w = textWidth + 2 *
        // innerPadding stays within maxWidth.
        chipText = ellipsizeText(chipText, curState.maxWidth - innerPadding * 2);

        // Calculate width for text based on the paint
        int textWidth = (int) textPaint.measureText(chipText, 0, chipText.length());
        int w = textWidth + (innerPadding * 2);
        int h = chipHeight;
        Bitmap chipBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas chipCanvas = new Canvas(chipBitmap);
        moreBackground.setBounds(0, 0, w, h);
        moreBackground.draw(chipCanvas);
        textPaint.setColor(ThemeColors.textColor);

        float yStart = textBaselineY((String) chipText, h);

        // Put text near left edge of chip
        chipCanvas.drawText(chipText, 0, chipText.length(), innerPadding, yStart, textPaint);

        return chipBitmap;
    }

    /**
     * Returns null when state is null; otherwise loads the shared paints and resources before
     * building the bitmap, since createChipBitmap draws with them.
     */
    public static RecipientChipSpan createChip(CalendarEntry contact, Resources res, ChipState state) {
        if (state == null) {
            return null;
        }

        initPaints();

        // Cache all the resource values statically
        if (unselectedBackground == null) {
            if (!DesignTheme.isDarkMode()) {
                unselectedBackground = res.getDrawable(R.drawable.background_recipient_unselected);
            } else {
                unselectedBackground = res.getDrawable(R.drawable.background_recipient_unselected_dark);
            }
        }
        if (selectedBackground == null) {
            selectedBackground = res.getDrawable(R.drawable.background_recipient_selected);
        }
        if (defaultAvatar == null) {
            defaultAvatar = BitmapFactory.decodeResource(res, R.drawable.attendee_grey_2_32);
        }
        if (closeIcon == null) {
            closeIcon = BitmapFactory.decodeResource(res, R.drawable.close_30);
        }

        // Work on a copy of the contact
        CalendarEntry newContact = new CalendarEntry(contact);
        Bitmap b = createChipBitmap(newContact, state);
        if (b == null) {
            return null;
        }

        Drawable backdrop = new BitmapDrawable(res, b);
        backdrop.setBounds(0, 0, b.getWidth(), b.getHeight());
        RecipientChipSpan resultSpan = new RecipientChipSpan(backdrop, newContact);
        // Kept in chip coordinates for isDeleteTap.
        resultSpan.bounds = new Rect(0, 0, b.getWidth(), b.getHeight());
        resultSpan.state = state;
        resultSpan.overflow = false;
        return resultSpan;
    }

    static RecipientChipSpan createOverflowChip(int overflowCount, Resources res, ChipState state) {
        if (state == null) {
            return null;
        }

        // Cache all the resource values statically
        if (moreBackground == null) {
            if (!DesignTheme.isDarkMode()) {
                moreBackground = res.getDrawable(R.drawable.background_recipient_unselected);
            } else {
                moreBackground = res.getDrawable(R.drawable.background_recipient_unselected_dark);
            }
        }
        if (moreFormat == null) {
            moreFormat = res.getString(R.string.calEvent_editAttendeesMore);
        }

        // Must run before createOverflowBitmap, which sets the size of textPaint and draws with
        // it.
        initPaints();

        Bitmap b = createOverflowBitmap(overflowCount, state);
        if (b == null) {
            return null;
        }

        Drawable backdrop = new BitmapDrawable(res, b);
        backdrop.setBounds(0, 0, b.getWidth(), b.getHeight());
        RecipientChipSpan resultSpan = new RecipientChipSpan(backdrop, null);
        resultSpan.state = state;
        resultSpan.overflow = true;
        return resultSpan;
    }

    static RecipientChipSpan withSelection(RecipientChipSpan real, Resources res, boolean selected) {
        if (real == null) {
            return null;
        }

        // Returns the same span when the selection already matches, so no bitmap is rebuilt.
        if (selected == real.isSelected()) {
            return real;
        }

        ChipState curState = new ChipState(real.state);
        curState.selected = selected;

        RecipientChipSpan result = createChip(real.recipient, res, curState);
        String tag = real.getTag();
        result.setTag(tag);
        return result;
    }

    /**
     * Runs its body once, guarded by textPaint; e.g. at density 2, innerPadding is 8, textSize 32,
     * padding is 44 unless the 16-unit line height from Utility.getTextLineHeight is larger, and
     * chipHeight is then 60.
     */
    private static void initPaints() {
        if (textPaint != null) {
            return;
        }
        textPaint = new TextPaint();
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setAntiAlias(true);

        bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        bitmapPaint.setAntiAlias(true);

        padding = RecipientChipSpan.density * 22;
        padding = Math.max(padding, Utility.getTextLineHeight(16));
        innerPadding = (int) (4 * RecipientChipSpan.density);
        textSize = (int) (16 * RecipientChipSpan.density);
        chipHeight = (int) (padding + (innerPadding * 2));
    }

    /**
     * A span without state counts as unselected.
     */
    private boolean isSelected() {
        if (state == null) {
            return false;
        }

        return state.selected;
    }

    String getTag() {
        return tag;
    }

    /**
     * These getters return null for overflow chips, whose recipient is null; the values come from
     * the entry's title, account name and display name.
     */
    public String getEmailAddress() {
        return (recipient == null) ? null : recipient.getTitle();
    }

    public String getContactName() {
        return (recipient == null) ? null : recipient.getAccountName();
    }

    public String getContactId() {
        return (recipient == null) ? null : recipient.getDisplayName();
    }

    boolean hasAvatar() {
        return (recipient == null) ? false : recipient.getIcon() != null;
    }

    /**
     * @param x horizontal tap position
     * @return true if the tap hits the delete area at the right of the chip
     */
    boolean isDeleteTap(float x) {
        DebugLog.log(DebugLog.LogCategory.DATA, "Tech149RecipientChipSpan", "isDelete x=" + x + " mBr="
                + bounds.right);

        // The delete area is the rightmost padding + 2 * innerPadding pixels, up to and including
        // bounds.right; e.g. right 106, padding 44, innerPadding 8 accepts x in (46, 106].
        return (x > (bounds.right - innerPadding * 2 - padding) && x <= bounds.right);
    }

    public boolean isOverflow() {
        return overflow;
    }

    void setTag(String tag) {
        this.tag = tag;
    }
}
