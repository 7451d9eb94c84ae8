/*
 * Holds the app's fixed color palette as opaque ARGB ints and maps extra shades back to the preset
 * they belong to. From RED to BLACK, each preset is declared as four shades: the base, then _TEXT,
 * _BACKGROUND and _ACCENT. The extra shades are listed in CUSTOM_SHADES as shade/preset pairs, and
 * isCustomColor and getCustomColorValue both search that table linearly. getBaseColor forces a
 * color to full opacity so it can be compared with these constants, and withAlpha sets a chosen
 * alpha instead. No state exists besides the constants.
 */
package com.oblavia.android.apps.live.framework;

import android.graphics.Color;

/**
 * The fixed design palette as ARGB ints: each preset color with its text (title bar), background
 * (status bar) and accent (light tint) shades, the dark-mode and text colors, and the extra
 * shades that stand for a preset ("custom" colors).
 */
public final class DesignColors {

    /**
     * Every preset from RED to BLACK follows the same four-line order of base, _TEXT, _BACKGROUND
     * and _ACCENT, so a new preset should add all four.
     */
    public static final int RED = 0xFFF44336;
    public static final int RED_TEXT = 0xFFD32F2F;
    public static final int RED_BACKGROUND = 0xFFB71C1C;
    public static final int RED_ACCENT = 0xFFFFCDD2;
    public static final int PINK = 0xFFE91E63;
    public static final int PINK_TEXT = 0xFFC2185B;
    public static final int PINK_BACKGROUND = 0xFF880E4F;
    public static final int PINK_ACCENT = 0xFFF8BBD0;
    public static final int PURPLE = 0xFF9C27B0;
    public static final int PURPLE_TEXT = 0xFF7B1FA2;
    public static final int PURPLE_BACKGROUND = 0xFF4A148C;
    public static final int PURPLE_ACCENT = 0xFFE1BEE7;
    public static final int DEEP_PURPLE = 0xFF673AB7;
    public static final int DEEP_PURPLE_TEXT = 0xFF512DA8;
    public static final int DEEP_PURPLE_BACKGROUND = 0xFF311B92;
    public static final int DEEP_PURPLE_ACCENT = 0xFFD1C4E9;
    public static final int INDIGO = 0xFF3F51B5;
    public static final int INDIGO_TEXT = 0xFF303F9F;
    public static final int INDIGO_BACKGROUND = 0xFF1A237E;
    public static final int INDIGO_ACCENT = 0xFFC5CAE9;
    public static final int BLUE = 0xFF2196F3;
    public static final int BLUE_TEXT = 0xFF1976D2;
    public static final int BLUE_BACKGROUND = 0xFF0D47A1;
    public static final int BLUE_ACCENT = 0xFFBBDEFB;
    public static final int LIGHT_BLUE = 0xFF03A9F4;
    public static final int LIGHT_BLUE_TEXT = 0xFF0288D1;
    public static final int LIGHT_BLUE_BACKGROUND = 0xFF01579B;
    public static final int LIGHT_BLUE_ACCENT = 0xFFB3E5FC;
    public static final int CYAN = 0xFF00BCD4;
    public static final int CYAN_TEXT = 0xFF0097A7;
    public static final int CYAN_BACKGROUND = 0xFF006064;
    public static final int CYAN_ACCENT = 0xFFB2EBF2;
    public static final int TEAL = 0xFF009688;
    public static final int TEAL_TEXT = 0xFF00796B;
    public static final int TEAL_BACKGROUND = 0xFF004D40;
    public static final int TEAL_ACCENT = 0xFFB2DFDB;
    public static final int GREEN = 0xFF4CAF50;
    public static final int GREEN_TEXT = 0xFF388E3C;
    public static final int GREEN_BACKGROUND = 0xFF1B5E20;
    public static final int GREEN_ACCENT = 0xFFC8E6C9;
    public static final int LIGHT_GREEN = 0xFF8BC34A;
    public static final int LIGHT_GREEN_TEXT = 0xFF689F38;
    public static final int LIGHT_GREEN_BACKGROUND = 0xFF33691E;
    public static final int LIGHT_GREEN_ACCENT = 0xFFDCEDC8;
    public static final int LIME = 0xFFCDDC39;
    public static final int LIME_TEXT = 0xFFAFB42B;
    public static final int LIME_BACKGROUND = 0xFF827717;
    public static final int LIME_ACCENT = 0xFFF0F4C3;
    public static final int YELLOW = 0xFFFFEB3B;
    public static final int YELLOW_TEXT = 0xFFFBC02D;
    public static final int YELLOW_BACKGROUND = 0xFFF57F17;
    public static final int YELLOW_ACCENT = 0xFFFFF9C4;
    public static final int AMBER = 0xFFFFC107;
    public static final int AMBER_TEXT = 0xFFFFA000;
    public static final int AMBER_BACKGROUND = 0xFFFF6F00;
    public static final int AMBER_ACCENT = 0xFFFFECB3;
    public static final int ORANGE = 0xFFFF9800;
    public static final int ORANGE_TEXT = 0xFFF57C00;
    public static final int ORANGE_BACKGROUND = 0xFFE65100;
    public static final int ORANGE_ACCENT = 0xFFFFE0B2;
    public static final int DEEP_ORANGE = 0xFFFF5722;
    public static final int DEEP_ORANGE_TEXT = 0xFFE64A19;
    public static final int DEEP_ORANGE_BACKGROUND = 0xFFBF360C;
    public static final int DEEP_ORANGE_ACCENT = 0xFFFFCCBC;
    public static final int BROWN = 0xFF795548;
    public static final int BROWN_TEXT = 0xFF5D4037;
    public static final int BROWN_BACKGROUND = 0xFF3E2723;
    public static final int BROWN_ACCENT = 0xFFD7CCC8;
    public static final int GREY = 0xFF9E9E9E;
    public static final int GREY_TEXT = 0xFF616161;
    public static final int GREY_BACKGROUND = 0xFF383838;
    public static final int GREY_ACCENT = 0xFFF5F5F5;
    public static final int BLUE_GREY = 0xFF607D8B;
    public static final int BLUE_GREY_TEXT = 0xFF455A64;
    public static final int BLUE_GREY_BACKGROUND = 0xFF263238;
    public static final int BLUE_GREY_ACCENT = 0xFFCFD8DC;
    public static final int BLACK = 0xFF212121;
    public static final int BLACK_TEXT = 0xFF303030;
    public static final int BLACK_BACKGROUND = 0xFF000000;
    public static final int BLACK_ACCENT = 0xFF5C5C5C;
    /**
     * WHITE breaks the four-shade pattern: only a variant and a widget highlight follow it, with
     * no _TEXT, _BACKGROUND or _ACCENT constant.
     */
    public static final int WHITE = 0xFFFFFFFF;
    public static final int WHITE_VARIANT = 0xFFFAFAFA;
    public static final int WHITE_WIDGET_HIGHLIGHT = 0xFFEEEEEE;

    // Extra shades; each one stands for the preset it is a shade of (see getCustomColorValue).
    public static final int RED_SHADE = 0xFFE53935;
    /**
     * Each shade from RED_SHADE to EXTRA_PRESET_11 is the first entry of exactly one CUSTOM_SHADES
     * row, which is how it is mapped back to its preset.
     */
    public static final int PINK_SHADE = 0xFFD81B60;
    public static final int BLUE_SHADE = 0xFF1E88E5;
    public static final int BLACK_SHADE = 0xFF424242;
    public static final int EXTRA_PRESET_1 = 0xFF8E24AA;
    public static final int EXTRA_PRESET_2 = 0xFF5E35B1;
    public static final int EXTRA_PRESET_3 = 0xFF3949AB;
    public static final int EXTRA_PRESET_4 = 0xFF039BE5;
    public static final int EXTRA_PRESET_5 = 0xFF00ACC1;
    public static final int EXTRA_PRESET_6 = 0xFF00897B;
    public static final int EXTRA_PRESET_7 = 0xFF43A047;
    public static final int EXTRA_PRESET_8 = 0xFF7CB342;
    public static final int EXTRA_PRESET_9 = 0xFFFFB300;
    public static final int EXTRA_PRESET_10 = 0xFFFB8C00;
    public static final int EXTRA_PRESET_11 = 0xFFF4511E;
    /**
     * Declared among the shades but it has no CUSTOM_SHADES row, so isCustomColor returns false
     * for it and getCustomColorValue returns it unchanged.
     */
    public static final int DEFAULT_HEADER = 0xFF757575;

    /**
     * These text and dark-mode colors are not presets and take no part in the shade lookup.
     */
    public static final int TEXT_PRIMARY = 0xFF222222;
    public static final int TEXT_SECONDARY = 0xFF666666;
    public static final int TEXT_TERTIARY = 0xFF999999;
    public static final int LIGHT_DIALOG_TEXT = 0xFF424242;
    public static final int DARK_ROOT_BACKGROUND = 0xFF1A1A1A;
    public static final int DARK_TEXT_SECONDARY = 0xFFB3B3B3;
    public static final int DARK_TEXT_TERTIARY = 0xFF8A8A8A;
    public static final int DARK_MODE_ACCENT = 0xFFE0E0E0;
    public static final int DARK_MODE_ICON = 0xFFBDBDBD;

    /**
     * Holds the same value as GREY, so a comparison against GREY cannot tell the two apart.
     */
    public static final int pressedColor = 0xFF9E9E9E;

    /**
     * Column 0 is the shade that is searched and column 1 is the preset returned for it; the first
     * matching row wins. There are 18 rows, and the last three use literal shades that have no
     * named constant.
     */
    private static final int[][] CUSTOM_SHADES = {
            { RED_SHADE, RED }, { PINK_SHADE, PINK }, { BLUE_SHADE, BLUE }, { BLACK_SHADE, BLACK },
            { EXTRA_PRESET_1, PURPLE }, { EXTRA_PRESET_2, DEEP_PURPLE }, { EXTRA_PRESET_3, INDIGO },
            { EXTRA_PRESET_4, LIGHT_BLUE }, { EXTRA_PRESET_5, CYAN }, { EXTRA_PRESET_6, TEAL },
            { EXTRA_PRESET_7, GREEN }, { EXTRA_PRESET_8, LIGHT_GREEN }, { EXTRA_PRESET_9, AMBER },
            { EXTRA_PRESET_10, ORANGE }, { EXTRA_PRESET_11, DEEP_ORANGE },
            { 0xFF6D4C41, BROWN }, { 0xFF546E7A, BLUE_GREY }, { 0xFFC0CA33, LIME },
    };

    /** The color made fully opaque, so a translucent widget color compares with the presets. */
    public static int getBaseColor(int color) {
        // OR-ing with 0xFF000000 sets the alpha byte to 255 and keeps RGB, so 0x80F44336 becomes
        // 0xFFF44336, which equals RED.
        return color | 0xFF000000;
    }

    /** The color with its alpha replaced; alpha is clamped to 0..255. */
    public static int withAlpha(int color, int alpha) {
        // The clamp keeps alpha in one byte before Color.argb, so 300 becomes 255 and -5 becomes
        // 0.
        alpha = Math.max(0, Math.min(255, alpha));
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /** True for an extra shade, which takes the text and accent shades of its preset. */
    public static boolean isCustomColor(int color) {
        // Compares the full ARGB int, so a translucent copy of a shade matches only after it has
        // been passed through getBaseColor.
        for (int[] shade : CUSTOM_SHADES) {
            if (shade[0] == color) {
                return true;
            }
        }
        return false;
    }

    /** The preset a shade stands for; any other color is returned as it is. */
    public static int getCustomColorValue(int color) {
        // For example, BLUE_SHADE gives BLUE, while RED gives RED because RED never appears in
        // column 0.
        for (int[] shade : CUSTOM_SHADES) {
            if (shade[0] == color) {
                return shade[1];
            }
        }
        // Presets, unlisted colors and 0 all come back unchanged, so it is safe to call on any
        // color.
        return color;
    }
}
