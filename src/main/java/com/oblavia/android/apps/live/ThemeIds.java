/*
 * Exposes two fixed three-element int arrays of numeric ids as public static constants.
 */
package com.oblavia.android.apps.live;

public final class ThemeIds
{
    public static final int[] themeAttrs = {
        16843037,
        2130837728,
        2130837729 };

    public static final int[] drawableIds = {
        2130837559,
        2130837560,
        2130837627 };
}
