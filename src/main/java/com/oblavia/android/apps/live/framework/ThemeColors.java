package com.oblavia.android.apps.live.framework;

import android.graphics.Color;
import android.graphics.Paint;

/**
 * Fixed colors (ARGB) that views, renderers, widgets and print use where no theme setting
 * applies, most of them taken from the DesignColors palette, and small helpers for alpha. Where
 * the light and dark look differ, callers pick the light or dark constant through
 * DesignTheme.isDarkMode().
 */
public final class ThemeColors {

    // Text
    public static final int secondaryTextColor = DesignColors.TEXT_SECONDARY;
    public static final int textColor = DesignColors.TEXT_PRIMARY;
    public static final int textInactive = DesignColors.TEXT_TERTIARY;
    public static final int dimTextDark = DesignColors.DARK_TEXT_TERTIARY;
    public static final int DARK = DesignColors.BLACK;
    public static final int LIGHT = DesignColors.WHITE;
    public static final int darkTextColor = DesignColors.DARK_MODE_ACCENT;
    public static final int darkHeader = DesignColors.DARK_TEXT_SECONDARY;
    public static final int contrastTextColor = DesignColors.WHITE;
    public static final int warningTextColor = DesignColors.RED_TEXT;

    // Foregrounds drawn on a colored background (icons, day icons, badges); WHITE also means
    // "leave the icon untinted" where a caller compares against it.
    public static final int defaultForeground = DesignColors.WHITE;
    // Not WHITE: its value -1 reads as "no color" in Tech149Event.getDisplayColors.
    public static final int DEFAULT_FG_COLOR = DesignColors.WHITE_VARIANT;
    public static final int darkForegroundColor = DesignColors.DARK_MODE_ACCENT;
    public static final int LIGHT_MODE_COLOR = DesignColors.WHITE;
    /** No tint: a transparent color filter would blank the icon, so callers skip it. */
    public static final int untintedForeground = 0;

    // Backgrounds and surfaces
    public static final int backgroundColor = DesignColors.WHITE;
    public static final int summaryDefaultColor = DesignColors.WHITE;
    public static final int backgroundLight = DesignColors.GREY_ACCENT;
    public static final int iconBackgroundColor = DesignColors.WHITE_WIDGET_HIGHLIGHT;
    public static final int lightLabelBackground = DesignColors.WHITE_WIDGET_HIGHLIGHT;
    public static final int DARK_MODE_COLOR = DesignColors.BLACK;
    public static final int DARK_MODE_PRIMARY = DesignColors.BLACK;
    public static final int darkBackgroundColor = DesignColors.BLACK;
    public static final int DARK_BACKGROUND_COLOR = DesignColors.DARK_ROOT_BACKGROUND;
    public static final int cardBackgroundColor = DesignColors.BLACK_TEXT;
    public static final int darkLabelBackground = DesignColors.BLACK_TEXT;
    public static final int darkSpacerColor = DesignColors.BLACK_TEXT;
    public static final int ALTERNATE_HEADER_COLOR = DesignColors.BLACK_SHADE;
    public static final int QUOTE_BACKGROUND = DesignColors.BLUE_GREY_TEXT;
    public static final int SHADOW = 0x80000000;
    public static final int transparent = Color.TRANSPARENT;

    // Lines and grids
    public static final int gridColor = 0xFFE0E0E0;
    public static final int darkGridColor = DesignColors.BLACK_SHADE;
    public static final int separatorColor = DesignColors.BLACK_SHADE;
    public static final int dividerColor = DesignColors.DEFAULT_HEADER;
    public static final int NOW_LINE_COLOR = DesignColors.RED;

    // Accents and event defaults
    public static final int accentColor = DesignColors.BLUE;
    public static final int DEFAULT_ACTION_ICON_COLOR = DesignColors.BLUE;
    public static final int highlightColor = DesignColors.BLUE_ACCENT;
    public static final int BUSY_BAR = DesignColors.BLUE;
    public static final int lightColor = DesignColors.BLUE;
    public static final int DEFAULT_COLOR = DesignColors.BLUE;
    /** What Tech149Event.getDisplayColors gives when neither event, category nor calendar has one. */
    public static final int DEFAULT_BG_COLOR = DesignColors.BLUE_ACCENT;
    /** Stored as a color but means "no color set"; neither -1 nor 0, which count as absent. */
    public static final int UNSET_COLOR = 0x00000001;
    /** The "no color" swatch of the color picker; a transparent circle is drawn for it. */
    public static final int NO_COLOR = 0x00FFFFFF;
    public static final int EVENT_COLOR_WHITE = DesignColors.WHITE;
    public static final int SPECIAL_COLOR = 0xFEFEFEFE;

    // Icons and states
    public static final int inactiveColor = DesignColors.DARK_MODE_ICON;
    public static final int disabledColor = DesignColors.DARK_MODE_ICON;
    public static final int iconMuteColor = DesignColors.DARK_MODE_ICON;
    public static final int chevronColor = DesignColors.DARK_MODE_ICON;
    public static final int loadingIconColor = DesignColors.DARK_MODE_ICON;
    public static final int darkIconTint = DesignColors.DARK_MODE_ICON;
    public static final int iconTintColor = DesignColors.TEXT_SECONDARY;
    public static final int tintColor = DesignColors.DEFAULT_HEADER;
    public static final int warningColor = DesignColors.AMBER_TEXT;
    public static final int successIconColor = DesignColors.GREEN_TEXT;
    public static final int problemColor = DesignColors.RED_TEXT;
    public static final int linkColor = DesignColors.BLUE_TEXT;
    public static final int linkColorDark = 0xFF64B5F6;
    public static final int statusAccepted = DesignColors.GREEN;
    public static final int statusDeclined = DesignColors.RED;
    public static final int statusPending = DesignColors.AMBER;
    public static final int alertMinorColor = DesignColors.YELLOW;
    public static final int alertModerateColor = DesignColors.ORANGE;
    public static final int alertSevereColor = DesignColors.RED;
    public static final int alertExtremeColor = DesignColors.PURPLE;

    // Calendar sources
    public static final int PRIMARY_149 = DesignColors.BLUE_SHADE;
    public static final int HOLIDAY_149 = DesignColors.EXTRA_PRESET_7;
    public static final int ANDROID = 0xFF3DDC84;
    public static final int OUTLOOK = 0xFF0078D4;
    public static final int GOOGLE = 0xFF4285F4;
    public static final int FACEBOOK = 0xFF1877F2;
    public static final int TELEKOM = 0xFFE20074;
    public static final int MICROSOFT = 0xFF00A4EF;

    // Avatar backgrounds, in the order AvatarRenderer cycles through them
    public static final int PRIMARY = DesignColors.BLUE;
    public static final int SECONDARY = DesignColors.RED;
    public static final int TERTIARY = DesignColors.GREEN;
    public static final int QUATERNARY = DesignColors.ORANGE;
    public static final int QUINARY = DesignColors.PURPLE;
    public static final int SENARY = DesignColors.TEAL;
    public static final int SEPTENARY = DesignColors.PINK;
    public static final int OCTONARY = DesignColors.INDIGO;

    // Color picker: rows 1-6 and PALETTE_19 are the compact palette, 20-39 the extra shades.
    public static final int PALETTE_01 = DesignColors.RED;
    public static final int PALETTE_02 = DesignColors.PINK;
    public static final int PALETTE_03 = DesignColors.PURPLE;
    public static final int PALETTE_04 = DesignColors.DEEP_PURPLE;
    public static final int PALETTE_05 = DesignColors.INDIGO;
    public static final int PALETTE_06 = DesignColors.BLUE;
    public static final int PALETTE_07 = DesignColors.LIGHT_BLUE;
    public static final int PALETTE_08 = DesignColors.CYAN;
    public static final int PALETTE_09 = DesignColors.TEAL;
    public static final int PALETTE_10 = DesignColors.GREEN;
    public static final int PALETTE_11 = DesignColors.LIGHT_GREEN;
    public static final int PALETTE_12 = DesignColors.LIME;
    public static final int PALETTE_13 = DesignColors.AMBER;
    public static final int PALETTE_14 = DesignColors.ORANGE;
    public static final int PALETTE_15 = DesignColors.DEEP_ORANGE;
    public static final int PALETTE_16 = DesignColors.BROWN;
    public static final int PALETTE_17 = DesignColors.GREY;
    public static final int PALETTE_18 = DesignColors.BLUE_GREY;
    public static final int PALETTE_19 = DesignColors.YELLOW;
    public static final int PALETTE_20 = DesignColors.BLACK;
    public static final int PALETTE_21 = DesignColors.BLACK_SHADE;
    public static final int PALETTE_22 = DesignColors.RED_SHADE;
    public static final int PALETTE_23 = DesignColors.PINK_SHADE;
    public static final int PALETTE_24 = DesignColors.EXTRA_PRESET_1;
    public static final int PALETTE_25 = DesignColors.EXTRA_PRESET_2;
    public static final int PALETTE_26 = DesignColors.EXTRA_PRESET_3;
    public static final int PALETTE_27 = DesignColors.BLUE_SHADE;
    public static final int PALETTE_28 = DesignColors.EXTRA_PRESET_4;
    public static final int PALETTE_29 = DesignColors.EXTRA_PRESET_5;
    public static final int PALETTE_30 = DesignColors.EXTRA_PRESET_6;
    public static final int PALETTE_31 = DesignColors.EXTRA_PRESET_7;
    public static final int PALETTE_32 = DesignColors.EXTRA_PRESET_8;
    public static final int PALETTE_33 = 0xFFC0CA33;
    public static final int PALETTE_34 = DesignColors.EXTRA_PRESET_9;
    public static final int PALETTE_35 = DesignColors.EXTRA_PRESET_10;
    public static final int PALETTE_36 = DesignColors.EXTRA_PRESET_11;
    public static final int PALETTE_37 = 0xFF6D4C41;
    public static final int PALETTE_38 = DesignColors.DEFAULT_HEADER;
    public static final int PALETTE_39 = 0xFF546E7A;
    public static final int PALETTE_40 = NO_COLOR;
    public static final int PALETTE_41 = DesignColors.WHITE;

    // Daily quote card backgrounds, chosen by the quote's color index
    public static final int PALETTE_COLOR_0 = DesignColors.RED_TEXT;
    public static final int PALETTE_COLOR_1 = DesignColors.PINK_TEXT;
    public static final int PALETTE_COLOR_2 = DesignColors.PURPLE_TEXT;
    public static final int PALETTE_COLOR_3 = DesignColors.DEEP_PURPLE_TEXT;
    public static final int PALETTE_COLOR_4 = DesignColors.INDIGO_TEXT;
    public static final int PALETTE_COLOR_5 = DesignColors.BLUE_TEXT;
    public static final int PALETTE_COLOR_6 = DesignColors.LIGHT_BLUE_TEXT;
    public static final int PALETTE_COLOR_7 = DesignColors.CYAN_TEXT;
    public static final int PALETTE_COLOR_8 = DesignColors.TEAL_TEXT;
    public static final int PALETTE_COLOR_9 = DesignColors.GREEN_TEXT;
    public static final int PALETTE_COLOR_10 = DesignColors.LIGHT_GREEN_TEXT;
    public static final int PALETTE_COLOR_11 = DesignColors.LIME_TEXT;
    public static final int PALETTE_COLOR_12 = DesignColors.AMBER_TEXT;
    public static final int PALETTE_COLOR_13 = DesignColors.ORANGE_TEXT;
    public static final int PALETTE_COLOR_14 = DesignColors.DEEP_ORANGE_TEXT;
    public static final int PALETTE_COLOR_15 = DesignColors.BROWN_TEXT;
    public static final int PALETTE_COLOR_16 = DesignColors.GREY_TEXT;
    public static final int PALETTE_COLOR_17 = DesignColors.BLUE_GREY_TEXT;
    public static final int PALETTE_COLOR_18 = DesignColors.BLACK_TEXT;
    public static final int PALETTE_COLOR_19 = DesignColors.YELLOW_BACKGROUND;

    private ThemeColors() {
    }

    /** In dark mode a color synced from another calendar app is darkened by a fifth. */
    public static int adjustForTheme(int color) {
        if (!DesignTheme.isDarkMode()) {
            return color;
        }
        return Color.argb(Color.alpha(color), Color.red(color) * 4 / 5, Color.green(color) * 4 / 5,
                Color.blue(color) * 4 / 5);
    }

    /** Scales the color's own alpha by alpha/255, e.g. an opaque color and 128 give alpha 128. */
    public static int blend(int color, int alpha) {
        return DesignColors.withAlpha(color, Color.alpha(color) * alpha / 255);
    }

    /** Sets the alpha of the paint's current color; call it after setColor. */
    public static void applyAlpha(Paint paint, int alpha) {
        paint.setAlpha(alpha);
    }
}
