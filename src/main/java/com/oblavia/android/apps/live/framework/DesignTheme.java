/*
 * Holds the app's current look in static fields, maps each preset primary color to a matching set
 * of text, background and accent colors plus drawable and dialog style resources, and recolors
 * view trees for dark and light modes. reloadDesignSettings must run before the color getters
 * return stored values; until then they return the field initializers. Most color setters write
 * one profile key through Tech149Profile and then call reloadDesignSettings, so values derived
 * from other settings are recomputed in one pass. Size, layout-flag and usage settings are not
 * cached: their getters read the profile on each call, with 0 meaning unset. The two migrate
 * methods each run once, guarded by a flag stored in the profile.
 */
package com.oblavia.android.apps.live.framework;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.oblavia.android.apps.live.MainActivity;
import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.Tech149Session;
import com.oblavia.android.apps.live.model.Tech149Profile;
import com.oblavia.android.apps.live.screen_widgets.DateWidgetProvider;
import com.oblavia.android.apps.live.screen_widgets.MonthViewWidgetProvider;
import com.oblavia.android.apps.live.screen_widgets.WeekViewWidgetProvider;
import com.oblavia.android.apps.live.widget.CircularAvatarShape;
import com.oblavia.android.apps.live.widget.Tech149AutoCompleteTextView;
import com.oblavia.android.apps.live.widget.Tech149RecipientEditTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Every member is static and shared by all callers; nothing here creates an instance.
 */
public class DesignTheme {
    /**
     * In-memory copies of the design settings. The initializers are what the getters return before
     * the first reloadDesignSettings call; after that, each field holds either the stored value or
     * the default computed there.
     */
    private static boolean darkMode = false;
    /**
     * primaryColor selects the palette used by most getters, and on reload actionIconColor and
     * actionButtonColor default to it when their own keys are absent.
     */
    private static int primaryColor = DesignColors.BLUE;
    private static int actionIconColor = DesignColors.BLUE;
    private static int actionButtonColor = DesignColors.BLUE;
    private static int homeDayIconColor = DesignColors.BLUE_TEXT;
    private static int gridViewTodayColor = DesignColors.BLUE_ACCENT;
    /**
     * Starts at 0, the same default reloadDesignSettings uses when the weekend key is missing,
     * instead of a palette value.
     */
    private static int gridViewWeekendColor = 0;
    /**
     * The three list header colors start at DEFAULT_HEADER; after a reload the weekend and today
     * headers default to the weekday header value.
     */
    private static int listWeekDayHeaderColor = DesignColors.DEFAULT_HEADER;
    private static int listWeekendHeaderColor = DesignColors.DEFAULT_HEADER;
    private static int listTodayHeaderColor = DesignColors.DEFAULT_HEADER;
    private static int widgetActionColor = DesignColors.BLUE;
    private static int widgetBackgroundColor = DesignColors.WHITE;
    private static int eventListWidgetDayIcon = DesignColors.BLUE;
    private static int widgetDateViewColor = DesignColors.BLUE_TEXT;
    private static int widgetDateViewFgColor = DesignColors.WHITE;

    /**
     * Reuses CircularAvatarShape instances across drawables, keyed by color and inset. Entries are
     * only ever added, so the map grows by one for each distinct color and inset pair.
     */
    private static final Map<String, CircularAvatarShape> shapeCache = new HashMap<>();

    /**
     * Looks up the palette that belongs to one preset color. The field initializers are the blue
     * set, and the constructor overwrites all seven fields when the color matches a preset. A new
     * instance is built on each lookup, so it holds nothing beyond one call.
     */
    private static class ThemeColors {
        int textColor = DesignColors.BLUE_TEXT;
        int backgroundColor = DesignColors.BLUE_BACKGROUND;
        int accentColor = DesignColors.BLUE_ACCENT;
        int buttonDrawable = R.drawable.background_button_blue;
        int outlineButtonDrawable = R.drawable.background_button_outline_blue;
        int dateTimePickerStyle = R.style.DateTimePickerDialogStyle;
        int alertDialogStyle = R.style.AppCompatAlertDialogStyle;

        /**
         * The tests are separate ifs, not an else-if chain, so if two constants shared a value the
         * later branch would win. BLUE has no branch of its own; it and any value that matches no
         * branch keep the blue defaults.
         */
        private ThemeColors(int color) {
            if (color == DesignColors.PINK) {
                this.textColor = DesignColors.PINK_TEXT;
                this.backgroundColor = DesignColors.PINK_BACKGROUND;
                this.accentColor = DesignColors.PINK_ACCENT;
                this.buttonDrawable = R.drawable.background_button_pink;
                this.outlineButtonDrawable = R.drawable.background_button_outline_pink;
                this.dateTimePickerStyle = R.style.DateTimePickerDialogStylePink;
                this.alertDialogStyle = R.style.AppCompatAlertDialogStylePink;
            }
            if (color == DesignColors.BLACK) {
                this.textColor = DesignColors.BLACK_TEXT;
                this.backgroundColor = DesignColors.BLACK_BACKGROUND;
                this.accentColor = DesignColors.BLACK_ACCENT;
                this.buttonDrawable = R.drawable.background_button_black;
                this.outlineButtonDrawable =
                        R.drawable.background_button_outline_black;
                this.dateTimePickerStyle = R.style.DateTimePickerDialogStyleBlack;
                this.alertDialogStyle = R.style.AppCompatAlertDialogStyleBlack;
            }
            if (color == DesignColors.RED) {
                this.textColor = DesignColors.RED_TEXT;
                this.backgroundColor = DesignColors.RED_BACKGROUND;
                this.accentColor = DesignColors.RED_ACCENT;
                this.buttonDrawable = R.drawable.background_button_red;
                this.outlineButtonDrawable =
                        R.drawable.background_button_outline_red;
                this.dateTimePickerStyle = R.style.DateTimePickerDialogStyleRed;
                this.alertDialogStyle = R.style.AppCompatAlertDialogStyleRed;
            }
            if (color == DesignColors.PURPLE) {
                this.textColor = DesignColors.PURPLE_TEXT;
                this.backgroundColor = DesignColors.PURPLE_BACKGROUND;
                this.accentColor = DesignColors.PURPLE_ACCENT;
                this.buttonDrawable = R.drawable.background_button_purple;
                this.outlineButtonDrawable =
                        R.drawable.background_button_outline_purple;
                this.dateTimePickerStyle = R.style.DateTimePickerDialogStylePurple;
                this.alertDialogStyle = R.style.AppCompatAlertDialogStylePurple;
            }
            if (color == DesignColors.DEEP_PURPLE) {
                this.textColor = DesignColors.DEEP_PURPLE_TEXT;
                this.backgroundColor = DesignColors.DEEP_PURPLE_BACKGROUND;
                this.accentColor = DesignColors.DEEP_PURPLE_ACCENT;
                this.buttonDrawable = R.drawable.background_button_deep_purple;
                this.outlineButtonDrawable =
                        R.drawable.background_button_outline_deep_purple;
                this.dateTimePickerStyle =
                        R.style.DateTimePickerDialogStyleDeep_purple;
                this.alertDialogStyle =
                        R.style.AppCompatAlertDialogStyleDeep_purple;
            }
            if (color == DesignColors.INDIGO) {
                this.textColor = DesignColors.INDIGO_TEXT;
                this.backgroundColor = DesignColors.INDIGO_BACKGROUND;
                this.accentColor = DesignColors.INDIGO_ACCENT;
                this.buttonDrawable = R.drawable.background_button_indigo;
                this.outlineButtonDrawable =
                        R.drawable.background_button_outline_indigo;
                this.dateTimePickerStyle =
                        R.style.DateTimePickerDialogStyleIndigo;
                this.alertDialogStyle =
                        R.style.AppCompatAlertDialogStyleIndigo;
            }
            if (color == DesignColors.LIGHT_BLUE) {
                this.textColor = DesignColors.LIGHT_BLUE_TEXT;
                this.backgroundColor = DesignColors.LIGHT_BLUE_BACKGROUND;
                this.accentColor = DesignColors.LIGHT_BLUE_ACCENT;
                this.buttonDrawable = R.drawable.background_button_light_blue;
                this.outlineButtonDrawable =
                        R.drawable.background_button_outline_light_blue;
                this.dateTimePickerStyle =
                        R.style.DateTimePickerDialogStyleLight_blue;
                this.alertDialogStyle =
                        R.style.AppCompatAlertDialogStyleLight_blue;
            }
            if (color == DesignColors.CYAN) {
                this.textColor = DesignColors.CYAN_TEXT;
                this.backgroundColor = DesignColors.CYAN_BACKGROUND;
                this.accentColor = DesignColors.CYAN_ACCENT;
                this.buttonDrawable = R.drawable.background_button_cyan;
                this.outlineButtonDrawable =
                        R.drawable.background_button_outline_cyan;
                this.dateTimePickerStyle =
                        R.style.DateTimePickerDialogStyleCyan;
                this.alertDialogStyle =
                        R.style.AppCompatAlertDialogStyleCyan;
            }
            if (color == DesignColors.TEAL) {
                this.textColor = DesignColors.TEAL_TEXT;
                this.backgroundColor = DesignColors.TEAL_BACKGROUND;
                this.accentColor = DesignColors.TEAL_ACCENT;
                this.buttonDrawable = R.drawable.background_button_teal;
                this.outlineButtonDrawable =
                        R.drawable.background_button_outline_teal;
                this.dateTimePickerStyle =
                        R.style.DateTimePickerDialogStyleTeal;
                this.alertDialogStyle =
                        R.style.AppCompatAlertDialogStyleTeal;
            }
            if (color == DesignColors.GREEN) {
                this.textColor = DesignColors.GREEN_TEXT;
                this.backgroundColor = DesignColors.GREEN_BACKGROUND;
                this.accentColor = DesignColors.GREEN_ACCENT;
                this.buttonDrawable = R.drawable.background_button_green;
                this.outlineButtonDrawable =
                        R.drawable.background_button_outline_green;
                this.dateTimePickerStyle =
                        R.style.DateTimePickerDialogStyleGreen;
                this.alertDialogStyle =
                        R.style.AppCompatAlertDialogStyleGreen;
            }
            if (color == DesignColors.LIGHT_GREEN) {
                this.textColor = DesignColors.LIGHT_GREEN_TEXT;
                this.backgroundColor = DesignColors.LIGHT_GREEN_BACKGROUND;
                this.accentColor = DesignColors.LIGHT_GREEN_ACCENT;
                this.buttonDrawable = R.drawable.background_button_light_green;
                this.outlineButtonDrawable =
                        R.drawable.background_button_outline_light_green;
                this.dateTimePickerStyle =
                        R.style.DateTimePickerDialogStyleLight_green;
                this.alertDialogStyle =
                        R.style.AppCompatAlertDialogStyleLight_green;
            }
            if (color == DesignColors.LIME) {
                this.textColor = DesignColors.LIME_TEXT;
                this.backgroundColor = DesignColors.LIME_BACKGROUND;
                this.accentColor = DesignColors.LIME_ACCENT;
                this.buttonDrawable = R.drawable.background_button_lime;
                this.outlineButtonDrawable =
                        R.drawable.background_button_outline_lime;
                this.dateTimePickerStyle =
                        R.style.DateTimePickerDialogStyleLime;
                this.alertDialogStyle =
                        R.style.AppCompatAlertDialogStyleLime;
            }
            if (color == DesignColors.YELLOW) {
                this.textColor = DesignColors.YELLOW_TEXT;
                this.backgroundColor = DesignColors.YELLOW_BACKGROUND;
                this.accentColor = DesignColors.YELLOW_ACCENT;
                this.buttonDrawable = R.drawable.background_button_yellow;
                this.outlineButtonDrawable =
                        R.drawable.background_button_outline_yellow;
                this.dateTimePickerStyle =
                        R.style.DateTimePickerDialogStyleYellow;
                this.alertDialogStyle =
                        R.style.AppCompatAlertDialogStyleYellow;
            }
            if (color == DesignColors.AMBER) {
                this.textColor = DesignColors.AMBER_TEXT;
                this.backgroundColor = DesignColors.AMBER_BACKGROUND;
                this.accentColor = DesignColors.AMBER_ACCENT;
                this.buttonDrawable = R.drawable.background_button_amber;
                this.outlineButtonDrawable =
                        R.drawable.background_button_outline_amber;
                this.dateTimePickerStyle =
                        R.style.DateTimePickerDialogStyleAmber;
                this.alertDialogStyle =
                        R.style.AppCompatAlertDialogStyleAmber;
            }
            if (color == DesignColors.ORANGE) {
                this.textColor = DesignColors.ORANGE_TEXT;
                this.backgroundColor = DesignColors.ORANGE_BACKGROUND;
                this.accentColor = DesignColors.ORANGE_ACCENT;
                this.buttonDrawable = R.drawable.background_button_orange;
                this.outlineButtonDrawable =
                        R.drawable.background_button_outline_orange;
                this.dateTimePickerStyle =
                        R.style.DateTimePickerDialogStyleOrange;
                this.alertDialogStyle =
                        R.style.AppCompatAlertDialogStyleOrange;
            }
            if (color == DesignColors.DEEP_ORANGE) {
                this.textColor = DesignColors.DEEP_ORANGE_TEXT;
                this.backgroundColor = DesignColors.DEEP_ORANGE_BACKGROUND;
                this.accentColor = DesignColors.DEEP_ORANGE_ACCENT;
                this.buttonDrawable = R.drawable.background_button_deep_orange;
                this.outlineButtonDrawable =
                        R.drawable.background_button_outline_deep_orange;
                this.dateTimePickerStyle =
                        R.style.DateTimePickerDialogStyleDeep_orange;
                this.alertDialogStyle =
                        R.style.AppCompatAlertDialogStyleDeep_orange;
            }
            if (color == DesignColors.BROWN) {
                this.textColor = DesignColors.BROWN_TEXT;
                this.backgroundColor = DesignColors.BROWN_BACKGROUND;
                this.accentColor = DesignColors.BROWN_ACCENT;
                this.buttonDrawable = R.drawable.background_button_brown;
                this.outlineButtonDrawable =
                        R.drawable.background_button_outline_brown;
                this.dateTimePickerStyle =
                        R.style.DateTimePickerDialogStyleBrown;
                this.alertDialogStyle =
                        R.style.AppCompatAlertDialogStyleBrown;
            }
            if (color == DesignColors.GREY) {
                this.textColor = DesignColors.GREY_TEXT;
                this.backgroundColor = DesignColors.GREY_BACKGROUND;
                this.accentColor = DesignColors.GREY_ACCENT;
                this.buttonDrawable = R.drawable.background_button_grey;
                this.outlineButtonDrawable =
                        R.drawable.background_button_outline_grey;
                this.dateTimePickerStyle =
                        R.style.DateTimePickerDialogStyleGrey;
                this.alertDialogStyle =
                        R.style.AppCompatAlertDialogStyleGrey;
            }
            if (color == DesignColors.BLUE_GREY) {
                this.textColor = DesignColors.BLUE_GREY_TEXT;
                this.backgroundColor = DesignColors.BLUE_GREY_BACKGROUND;
                this.accentColor = DesignColors.BLUE_GREY_ACCENT;
                this.buttonDrawable = R.drawable.background_button_blue_grey;
                this.outlineButtonDrawable =
                        R.drawable.background_button_outline_blue_grey;
                this.dateTimePickerStyle =
                        R.style.DateTimePickerDialogStyleBlue_grey;
                this.alertDialogStyle =
                        R.style.AppCompatAlertDialogStyleBlue_grey;
            }
        }
    }

    // ===== Initialization =====

    public static void reloadDesignSettings(Context context) {
        // Reads every design key and rebuilds all cached colors. Order matters: primaryColor is
        // read first because the action icon and button colors default to it,
        // widgetBackgroundColor comes before widgetActionColor, which is in turn the default for
        // eventListWidgetDayIcon, and the weekday header color is the default for the weekend and
        // today headers. A missing key falls back to its derived value, so clearing a key makes it
        // follow its source color again.
        DesignTheme.darkMode = Tech149Profile.getBoolean(context, "designDarkMode", false);
        DesignTheme.primaryColor = Tech149Profile.getInt(context, "designPrimaryColor", DesignColors.BLUE);
        DesignTheme.actionIconColor = Tech149Profile.getInt(context, "designActionIconColor", DesignTheme.primaryColor);
        DesignTheme.actionButtonColor = Tech149Profile.getInt(context, "designActionButtonColor", DesignTheme.primaryColor);
        DesignTheme.widgetBackgroundColor = Tech149Profile.getInt(context, "designWidgetBackgroundColor", DesignColors.WHITE);
        int bgColor = DesignTheme.widgetBackgroundColor;
        // Default widget action color: the primary color when the background's base is not a
        // preset and its alpha is at least 128, otherwise WHITE. For example, a background with
        // alpha 100 fails the alpha test and gets WHITE.
        DesignTheme.widgetActionColor = Tech149Profile.getInt(context, "designWidgetActionColor",
                (!DesignTheme.isWidgetBackgroundPreset() && Color.alpha(bgColor) >= 128) ? DesignTheme.primaryColor : DesignColors.WHITE);
        DesignTheme.eventListWidgetDayIcon = Tech149Profile.getInt(context, "designEventListWidgetDayIcon", DesignTheme.widgetActionColor);
        // One palette lookup for the primary color supplies the defaults for the home day icon,
        // the grid today color and the widget date view color.
        ThemeColors tc = new ThemeColors(DesignTheme.primaryColor);
        DesignTheme.homeDayIconColor = Tech149Profile.getInt(context, "designHomeDayIconColor", tc.textColor);
        DesignTheme.gridViewTodayColor = Tech149Profile.getInt(context, "designGridViewTodayColor", tc.accentColor);
        DesignTheme.gridViewWeekendColor = Tech149Profile.getInt(context, "designGridViewWeekendColor", 0);
        DesignTheme.listWeekDayHeaderColor = Tech149Profile.getInt(context, "designListWeekDayHeaderColor", DesignColors.DEFAULT_HEADER);
        DesignTheme.listWeekendHeaderColor = Tech149Profile.getInt(context, "designListWeekendHeaderColor", DesignTheme.listWeekDayHeaderColor);
        DesignTheme.listTodayHeaderColor = Tech149Profile.getInt(context, "designListTodayHeaderColor", DesignTheme.listWeekDayHeaderColor);
        DesignTheme.widgetDateViewColor = Tech149Profile.getInt(context, "designWidgetDateViewColor", tc.textColor);
        DesignTheme.widgetDateViewFgColor = Tech149Profile.getInt(context, "designWidgetDateViewFgColor", DesignColors.WHITE);
    }

    /**
     * Passes a color to Utility.setStatusBarColor: BLACK_BACKGROUND in dark mode, otherwise the
     * background shade of the primary color's palette. It reads darkMode and primaryColor as they
     * were last loaded or set.
     */
    public static void applyWindowBackground(Activity activity) {
        if (DesignTheme.isDarkMode()) {
            Utility.setStatusBarColor(activity, DesignColors.BLACK_BACKGROUND);
        } else {
            Utility.setStatusBarColor(activity, new ThemeColors(DesignTheme.getPrimaryColor()).backgroundColor);
        }
    }

    /**
     * Paints the title bar with getDialogBackgroundColor, so the bar follows dark mode and the
     * primary color in the same way dialogs do.
     */
    public static void applyActionBarStyle(MainActivity activity) {
        activity.setTitleBarBackground(DesignTheme.getDialogBackgroundColor());
    }

    /**
     * Does nothing in light mode, and the null check runs only in dark mode. In dark mode the root
     * gets a BLACK background, and then its whole tree is recolored with no exclusions.
     */
    public static void applyDarkThemeToView(View view) {
        if (DesignTheme.darkMode) {
            if (view == null) {
                return;
            }
            Utility.setViewBackgroundColor(view, DesignColors.BLACK);
            DesignTheme.adaptViewColors(view, null);
        }
    }

    /**
     * Same as applyThemeToViewList with no excluded views, so it also does nothing in light mode.
     */
    public static void applyThemeToView(View view) {
        DesignTheme.applyThemeToViewList(view, null);
    }

    // ===== Mode & color queries =====

    public static boolean isDarkMode() {
        // Returns the cached flag. toggleDarkMode flips it directly, and reloadDesignSettings
        // reads it back from the profile.
        return darkMode;
    }

    /**
     * getThemeColor, getBasePrimaryColor and getPrimaryColorForDialog all return primaryColor
     * unchanged.
     */
    public static int getThemeColor() {
        return DesignTheme.getPrimaryColor();
    }

    /**
     * In dark mode DARK_MODE_ICON replaces any chosen action icon color.
     */
    public static int getIconColor() {
        return DesignTheme.isDarkMode() ? DesignColors.DARK_MODE_ICON : DesignTheme.getActionIconColor();
    }

    /**
     * In light mode this is the text shade of the primary color's palette, not the primary color
     * itself.
     */
    public static int getTextColorForMode() {
        return DesignTheme.isDarkMode() ? DesignColors.DARK_MODE_ACCENT : DesignTheme.getTextColor();
    }

    /**
     * Returns the widget action color on a white-based background and otherwise the color from
     * getTextColorOnDarkBackground. The comparison with WHITE uses the value from
     * DesignColors.getBaseColor, not the raw ARGB background.
     */
    public static int getWidgetTextColor() {
        int baseColor = DesignColors.getBaseColor(DesignTheme.getWidgetBackgroundColor());
        if (baseColor == DesignColors.WHITE) {
            return DesignTheme.getWidgetActionColor();
        }
        return DesignTheme.getTextColorOnDarkBackground();
    }

    /**
     * Three cases by the background's base color. WHITE gives the widget action color. A custom
     * color is turned into a color value by DesignColors.getCustomColorValue, and that value's
     * palette text shade is returned. Any other base returns its palette background shade.
     */
    public static int getWidgetActionTextColor() {
        int baseColor = DesignColors.getBaseColor(DesignTheme.getWidgetBackgroundColor());
        if (baseColor == DesignColors.WHITE) {
            return DesignTheme.getWidgetActionColor();
        }
        if (DesignColors.isCustomColor(baseColor)) {
            return new ThemeColors(DesignColors.getCustomColorValue(baseColor)).textColor;
        }
        return new ThemeColors(baseColor).backgroundColor;
    }

    /**
     * A white-based background takes the accent from the widget action color's palette. A custom
     * base returns its own color value with no palette lookup, and any other base returns its
     * palette accent.
     */
    public static int getWidgetHeaderColor() {
        int baseColor = DesignColors.getBaseColor(DesignTheme.getWidgetBackgroundColor());
        if (baseColor == DesignColors.WHITE) {
            return new ThemeColors(DesignTheme.getWidgetActionColor()).accentColor;
        }
        if (DesignColors.isCustomColor(baseColor)) {
            return DesignColors.getCustomColorValue(baseColor);
        }
        return new ThemeColors(baseColor).accentColor;
    }

    /**
     * Backgrounds with alpha above 128 get a solid highlight: WHITE_WIDGET_HIGHLIGHT for white,
     * the custom color value, or the palette text shade. Otherwise the base color is reused with
     * its alpha raised by 40. For example, alpha 100 gives 140, and exactly 128 also takes this
     * path and gives 168, so the result never goes past 168.
     */
    public static int getOnWidgetBackgroundColor() {
        int baseColor = DesignColors.getBaseColor(DesignTheme.getWidgetBackgroundColor());
        int alpha = Color.alpha(DesignTheme.getWidgetBackgroundColor());
        if (alpha > 128) {
            if (baseColor == DesignColors.WHITE) {
                return DesignColors.WHITE_WIDGET_HIGHLIGHT;
            }
            if (DesignColors.isCustomColor(baseColor)) {
                return DesignColors.getCustomColorValue(baseColor);
            }
            return new ThemeColors(baseColor).textColor;
        }
        return DesignColors.withAlpha(baseColor, alpha + 40);
    }

    /**
     * Dark mode uses BLACK_TEXT; light mode uses the primary palette's text shade, which
     * applyActionBarStyle also uses for the title bar.
     */
    public static int getDialogBackgroundColor() {
        if (DesignTheme.isDarkMode()) {
            return DesignColors.BLACK_TEXT;
        }
        return new ThemeColors(DesignTheme.getPrimaryColor()).textColor;
    }

    public static int getDialogTextColor() {
        return DesignTheme.isDarkMode() ? DesignColors.DARK_TEXT_TERTIARY : DesignColors.LIGHT_DIALOG_TEXT;
    }

    /**
     * Builds a new palette on each call, so the result changes only when primaryColor does.
     */
    public static int getTextColor() {
        return new ThemeColors(DesignTheme.getPrimaryColor()).textColor;
    }

    public static int getAccentColor() {
        return new ThemeColors(DesignTheme.getPrimaryColor()).accentColor;
    }

    /**
     * Returns the stored widget action color without checking dark mode.
     */
    public static int getDefaultActionColor() {
        return DesignTheme.getWidgetActionColor();
    }

    // ===== Layout drawing helpers =====

    public static void applyButtonBackground(Button button) {
        // Picks the list item button drawable for the current mode and action button color, and
        // keeps the button's padding.
        setViewBackgroundKeepPadding(button, DesignTheme.getListItemButtonDrawable());
    }

    /**
     * An inset of 0 dp asks for the shape with no inset.
     */
    public static Drawable getButtonDrawable(int color) {
        return DesignTheme.createButtonDrawable(color, 0);
    }

    /**
     * The color argument only selects or builds the cached shape; the fill painted into the
     * drawable is always actionIconColor as it is at call time.
     */
    public static Drawable createButtonDrawable(int color, int dp) {
        return DesignTheme.getCachedShapeDrawable(color, dp, DesignTheme.getActionIconColor());
    }

    public static Drawable createRoundedRectDrawable(int cornerRadiusDp) {
        // Converts dp to px with AppConfig.getDensity; for example, 4 dp at density 2.0 gives 8
        // px.
        float radiusPx = cornerRadiusDp * AppConfig.getDensity();
        // RoundRectShape takes eight values, an x and a y radius for each of the four corners, so
        // every corner gets the same radius.
        float[] radii = {radiusPx, radiusPx, radiusPx, radiusPx, radiusPx, radiusPx, radiusPx, radiusPx};
        // Null inset and inner radii give a filled rectangle with no hole.
        RoundRectShape shape = new RoundRectShape(radii, null, null);
        ShapeDrawable drawable = new ShapeDrawable(shape);
        // The fill takes actionIconColor as it stands when the drawable is built, and a later
        // color change does not update an existing drawable.
        drawable.getPaint().setColor(DesignTheme.getActionIconColor());
        return drawable;
    }

    /**
     * Looks up the shape under CircularAvatarShape.keyFor(color, dp). On a miss it builds a shape
     * with that color and inset and stores it under the shape's own getKey. paintColor is not part
     * of the key, so different paint colors share one shape, but each call still returns a new
     * ShapeDrawable with its own paint.
     */
    public static Drawable getCachedShapeDrawable(int color, int dp, int paintColor) {
        CircularAvatarShape shape = shapeCache.get(CircularAvatarShape.keyFor(color, dp));
        if (shape == null) {
            shape = new CircularAvatarShape(color);
            shape.setInset(dp);
            shapeCache.put(shape.getKey(), shape);
        }
        ShapeDrawable drawable = new ShapeDrawable(shape);
        drawable.getPaint().setColor(paintColor);
        return drawable;
    }

    /**
     * setBackgroundResource can replace a view's padding with the new drawable's padding, so the
     * four values are saved first and restored afterwards. A null view is ignored.
     */
    public static void setViewBackgroundKeepPadding(View view, int drawableResId) {
        if (view == null) {
            return;
        }
        int left = view.getPaddingLeft();
        int right = view.getPaddingRight();
        int top = view.getPaddingTop();
        int bottom = view.getPaddingBottom();
        view.setBackgroundResource(drawableResId);
        view.setPadding(left, top, right, bottom);
    }

    /**
     * Dark mode always uses the single dark dialog style; light mode uses the primary palette's
     * style.
     */
    public static int getAlertDialogStyle() {
        if (!DesignTheme.isDarkMode()) {
            return new ThemeColors(DesignTheme.getPrimaryColor()).alertDialogStyle;
        }
        return R.style.AppCompatAlertDialogStyleDarkMode;
    }

    public static int getDatePickerDialogStyle() {
        if (!DesignTheme.isDarkMode()) {
            return new ThemeColors(DesignTheme.getPrimaryColor()).dateTimePickerStyle;
        }
        return R.style.DatePickerDialogStyleDarkMode;
    }

    /**
     * Light mode returns the same dateTimePickerStyle as getDatePickerDialogStyle; only dark mode
     * has a separate time picker style.
     */
    public static int getTimePickerDialogStyle() {
        if (!DesignTheme.isDarkMode()) {
            return new ThemeColors(DesignTheme.getPrimaryColor()).dateTimePickerStyle;
        }
        return R.style.TimePickerDialogStyleDarkMode;
    }

    /**
     * Keyed on actionButtonColor, not primaryColor, so button drawables follow the separate button
     * color setting.
     */
    public static int getListItemButtonDrawable() {
        if (!DesignTheme.isDarkMode()) {
            return new ThemeColors(DesignTheme.getActionButtonColor()).buttonDrawable;
        }
        return R.drawable.background_listitem_button_dark;
    }

    public static int getButtonOutlineDrawable() {
        if (!DesignTheme.isDarkMode()) {
            return new ThemeColors(DesignTheme.getActionButtonColor()).outlineButtonDrawable;
        }
        return R.drawable.background_button_outline_dark;
    }

    /**
     * Acts only in dark mode. If the dialog has a root with the tech149dialog_root id, that root
     * gets the dark dialog background and keeps its padding; the whole dialog tree is then
     * recolored.
     */
    public static void applyDarkDialogTheme(View dialogView) {
        if (DesignTheme.darkMode) {
            if (dialogView == null) {
                return;
            }
            View root = dialogView.findViewById(R.id.tech149dialog_root);
            if (root != null) {
                DesignTheme.setViewBackgroundKeepPadding(root, R.drawable.background_dialog_dark);
            }
            DesignTheme.adaptViewColors(dialogView, null);
        }
    }

    /**
     * Counterpart of applyDarkThemeToView that acts only when dark mode is off. It sets the
     * lite_mode_background resource color and then runs the same recoloring, which here takes its
     * light-mode branches.
     */
    public static void applyLiteModeBackground(Context context, View rootView) {
        if (!DesignTheme.darkMode) {
            if (rootView == null) {
                return;
            }
            Utility.setViewBackgroundColor(rootView, context.getResources().getColor(R.color.lite_mode_background));
            DesignTheme.adaptViewColors(rootView, null);
        }
    }

    /**
     * exclude protects only leaf views from recoloring; see adaptViewColors.
     */
    public static void applyThemeToViewList(View rootView, ArrayList<View> exclude) {
        if (DesignTheme.darkMode) {
            if (rootView == null) {
                return;
            }
            Utility.setViewBackgroundColor(rootView, DesignColors.DARK_ROOT_BACKGROUND);
            DesignTheme.adaptViewColors(rootView, exclude);
        }
    }

    /**
     * Walks the tree depth first. A ViewGroup is never checked against exclude, and its children
     * are always visited; a ListView group also gets a background, BLACK in dark mode and WHITE
     * otherwise. Leaf views listed in exclude are skipped.
     */
    private static void adaptViewColors(View view, ArrayList<View> exclude) {
        try {
            if (view instanceof ViewGroup) {
                int background;
                if (view instanceof ListView) {
                    if (DesignTheme.darkMode) {
                        background = DesignColors.BLACK;
                    } else {
                        background = DesignColors.WHITE;
                    }
                    Utility.setViewBackgroundColor(view, background);
                }
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    DesignTheme.adaptViewColors(group.getChildAt(i), exclude);
                }
                return;
            }
            // Only leaf views reach this check, so listing a group here does not protect its
            // children.
            if (exclude != null && exclude.contains(view)) {
                return;
            }
            // Button and EditText are TextView subclasses, and the checks below are separate ifs,
            // so both also go through the text color remap at the end.
            if (view instanceof Button) {
                if (DesignTheme.darkMode) {
                    DesignTheme.setViewBackgroundKeepPadding(view, R.drawable.background_listitem_button_dark);
                } else {
                    DesignTheme.setViewBackgroundKeepPadding(view, R.drawable.background_caledit_button);
                }
            }
            // The highlight and tint changes happen only in dark mode; light mode leaves EditText
            // backgrounds unchanged.
            if (view instanceof EditText) {
                EditText editText = (EditText) view;
                if (DesignTheme.darkMode) {
                    editText.setHighlightColor(DesignColors.DARK_MODE_ACCENT);
                    // mutate() gives this view its own drawable state, so the color filter does
                    // not tint other views that share the same background. A view with no
                    // background skips the tint.
                    Drawable bg = editText.getBackground();
                    if (bg != null) {
                        bg.mutate().setColorFilter(DesignColors.BLACK_TEXT, PorterDuff.Mode.SRC_ATOP);
                    }
                    // Each of the two widget classes has its own drop-down background, so each is
                    // cast and tinted separately, again after mutate().
                    if (view instanceof Tech149AutoCompleteTextView) {
                        Drawable dd = ((Tech149AutoCompleteTextView) view).getDropDownBackground().mutate();
                        dd.setColorFilter(DesignColors.BLACK_TEXT, PorterDuff.Mode.SRC_ATOP);
                    } else if (view instanceof Tech149RecipientEditTextView) {
                        Drawable dd = ((Tech149RecipientEditTextView) view).getDropDownBackground().mutate();
                        dd.setColorFilter(DesignColors.BLACK_TEXT, PorterDuff.Mode.SRC_ATOP);
                    }
                }
            }
            // Only exact color matches are remapped, in both directions. In dark mode
            // TEXT_PRIMARY, TEXT_SECONDARY and TEXT_TERTIARY become WHITE, DARK_TEXT_SECONDARY and
            // DARK_TEXT_TERTIARY; light mode maps them back. Any other color is left as it is.
            if (view instanceof TextView) {
                TextView tv = (TextView) view;
                int textColor = tv.getCurrentTextColor();
                if (DesignTheme.darkMode) {
                    if (textColor == DesignColors.TEXT_PRIMARY) {
                        tv.setTextColor(DesignColors.WHITE);
                    } else if (textColor == DesignColors.TEXT_SECONDARY) {
                        tv.setTextColor(DesignColors.DARK_TEXT_SECONDARY);
                    } else if (textColor == DesignColors.TEXT_TERTIARY) {
                        tv.setTextColor(DesignColors.DARK_TEXT_TERTIARY);
                    }
                } else if (textColor == DesignColors.WHITE) {
                    tv.setTextColor(DesignColors.TEXT_PRIMARY);
                } else if (textColor == DesignColors.DARK_TEXT_SECONDARY) {
                    tv.setTextColor(DesignColors.TEXT_SECONDARY);
                } else if (textColor == DesignColors.DARK_TEXT_TERTIARY) {
                    tv.setTextColor(DesignColors.TEXT_TERTIARY);
                }
            }
        } catch (Exception e) {
            // Each recursive call has its own try, so an exception in one child is logged and its
            // siblings are still processed. An exception inside a group's own loop ends that
            // group's loop.
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "Tech149Design",
                    "adaptColorScheme: EXCEPTION e=" + e);
        }
    }

    // ===== Print screen scaling =====
    public static synchronized void setPrintListViewSize(Context context, int size) {
        // A size of 0 clears the key, so getPrintListViewSize reads 0 again.
        saveSizePreference(context, "designPrintListViewSize", size);
    }

    public static synchronized void setPrintMonthViewSize(Context context, int size) {
        saveSizePreference(context, "designPrintMonthViewSize", size);
    }

    public static synchronized void setPrintWeekViewSize(Context context, int size) {
        saveSizePreference(context, "designPrintWeekViewSize", size);
    }

    /**
     * The default of 0 means no size is set, and the scale methods then return the base size.
     */
    public static int getPrintListViewSize(Context context) {
        return Tech149Profile.getInt(context, "designPrintListViewSize", 0);
    }

    public static int getPrintMonthViewSize(Context context) {
        return Tech149Profile.getInt(context, "designPrintMonthViewSize", 0);
    }

    public static int getPrintWeekViewSize(Context context) {
        return Tech149Profile.getInt(context, "designPrintWeekViewSize", 0);
    }

    /**
     * Scales baseSize by the stored size divided by 14 and returns the base size when nothing is
     * stored. The size is held as a float so the division keeps its fraction. For example, a
     * stored 21 with baseSize 12 gives 21 / 14 * 12 = 18.
     */
    public static float getPrintListViewScale(Context context, int baseSize) {
        float size = DesignTheme.getPrintListViewSize(context);
        if (size == 0.0F) {
            return baseSize;
        }
        return (size / 14.0F) * baseSize;
    }

    // ===== Setters =====

    public static void toggleDarkMode(MainActivity activity) {
        // Flips the in-memory flag first, then persists it as "1" or "0" and repaints the status
        // and title bars. reloadDesignSettings is not called, so the other cached colors stay as
        // they were.
        DesignTheme.darkMode = !DesignTheme.darkMode;
        Tech149Profile.setSystemString(activity, "designDarkMode", String.valueOf(DesignTheme.darkMode ? 1 : 0));
        DesignTheme.applyWindowBackground(activity);
        DesignTheme.applyActionBarStyle(activity);
    }

    /**
     * Does nothing when the color is unchanged. Otherwise it persists the new color and reloads,
     * so the action colors and other settings that default to the primary color follow it, and
     * then repaints the status and title bars.
     */
    public static synchronized void setPrimaryColor(MainActivity activity, int color) {
        if (DesignTheme.getPrimaryColor() != color) {
            Tech149Profile.setSystemString(activity, "designPrimaryColor", String.valueOf(color));
            DesignTheme.reloadDesignSettings(activity);
            DesignTheme.applyWindowBackground(activity);
            DesignTheme.applyActionBarStyle(activity);
        }
    }

    /** Stores the navigation bar style; style 2 is the opaque bar. */
    public static synchronized void setNavigationBarStyle(MainActivity activity, int style) {
        Tech149Profile.setSystemString(activity, "designNavigationBarStyle", String.valueOf(style));
    }

    /** Stores the status bar style and repaints the status bar. */
    public static synchronized void setStatusBarStyle(MainActivity activity, int style) {
        Tech149Profile.setSystemString(activity, "designStatusBarStyle", String.valueOf(style));
        DesignTheme.applyWindowBackground(activity);
    }

    public static synchronized void setActionIconColor(Context context, int color) {
        // Compares against the cached value, so it depends on reloadDesignSettings having run;
        // before that, the comparison is made against the field initializer.
        if (DesignTheme.getActionIconColor() != color) {
            Tech149Profile.setSystemString(context, "designActionIconColor", String.valueOf(color));
            DesignTheme.reloadDesignSettings(context);
        }
    }

    public static synchronized void setActionButtonColor(Context context, int color) {
        if (DesignTheme.getActionButtonColor() != color) {
            Tech149Profile.setSystemString(context, "designActionButtonColor", String.valueOf(color));
            DesignTheme.reloadDesignSettings(context);
        }
    }

    public static synchronized void setWidgetActionColor(Context context, int color) {
        // Normalizes before comparing and storing, so each black variant and each white variant is
        // stored as a single value.
        int normalized = DesignTheme.normalizeColor(color);
        if (DesignTheme.getWidgetActionColor() != normalized) {
            Tech149Profile.setSystemString(context, "designWidgetActionColor", String.valueOf(normalized));
            DesignTheme.reloadDesignSettings(context);
        }
    }

    public static synchronized void setEventListWidgetDayIcon(Context context, int color) {
        if (DesignTheme.getEventListWidgetDayIcon() != color) {
            Tech149Profile.setSystemString(context, "designEventListWidgetDayIcon", String.valueOf(color));
            DesignTheme.reloadDesignSettings(context);
        }
    }

    /**
     * A new background also removes the widget action and day icon keys, so the reload below
     * recomputes both from the new background instead of keeping colors chosen for the old one.
     */
    public static synchronized void setWidgetBackgroundColor(Context context, int argb) {
        int normalized = DesignTheme.normalizeColor(argb);
        if (DesignTheme.getWidgetBackgroundColor() != normalized) {
            Tech149Profile.setSystemString(context, "designWidgetBackgroundColor", String.valueOf(normalized));
            Tech149Profile.removeSystem(context, "designWidgetActionColor");
            Tech149Profile.removeSystem(context, "designEventListWidgetDayIcon");
            DesignTheme.reloadDesignSettings(context);
        }
    }

    public static synchronized void setHomeDayIconColor(Context context, int color) {
        if (DesignTheme.getHomeDayIconColor() != color) {
            Tech149Profile.setSystemString(context, "designHomeDayIconColor", String.valueOf(color));
            DesignTheme.reloadDesignSettings(context);
        }
    }

    /**
     * The grid and list header setters normalize as well, so a WHITE_VARIANT pick is stored as
     * WHITE and reaches the WHITE tests in the resolver methods.
     */
    public static synchronized void setGridViewTodayColor(Context context, int color) {
        int normalized = DesignTheme.normalizeColor(color);
        if (DesignTheme.getGridViewTodayColor() != normalized) {
            Tech149Profile.setSystemString(context, "designGridViewTodayColor", String.valueOf(normalized));
            DesignTheme.reloadDesignSettings(context);
        }
    }

    public static synchronized void setGridViewWeekendColor(Context context, int color) {
        int normalized = DesignTheme.normalizeColor(color);
        if (DesignTheme.getGridViewWeekendColor() != normalized) {
            Tech149Profile.setSystemString(context, "designGridViewWeekendColor", String.valueOf(normalized));
            DesignTheme.reloadDesignSettings(context);
        }
    }

    public static synchronized void setListWeekDayHeaderColor(Context context, int color) {
        int normalized = DesignTheme.normalizeColor(color);
        if (DesignTheme.getListWeekDayHeaderColor() != normalized) {
            Tech149Profile.setSystemString(context, "designListWeekDayHeaderColor", String.valueOf(normalized));
            DesignTheme.reloadDesignSettings(context);
        }
    }

    public static synchronized void setListWeekendHeaderColor(Context context, int color) {
        int normalized = DesignTheme.normalizeColor(color);
        if (DesignTheme.getListWeekendHeaderColor() != normalized) {
            Tech149Profile.setSystemString(context, "designListWeekendHeaderColor", String.valueOf(normalized));
            DesignTheme.reloadDesignSettings(context);
        }
    }

    public static synchronized void setListTodayHeaderColor(Context context, int color) {
        int normalized = DesignTheme.normalizeColor(color);
        if (DesignTheme.getListTodayHeaderColor() != normalized) {
            Tech149Profile.setSystemString(context, "designListTodayHeaderColor", String.valueOf(normalized));
            DesignTheme.reloadDesignSettings(context);
        }
    }

    /**
     * fgColor is a selector, not a color: 0 updates widgetDateViewColor, 1 updates
     * widgetDateViewFgColor, and any other value does nothing.
     */
    public static synchronized void setWidgetDateViewColors(Context context, int color, int fgColor) {
        if (fgColor == 0) {
            if (DesignTheme.getWidgetDateViewColor() != color) {
                Tech149Profile.setSystemString(context, "designWidgetDateViewColor", String.valueOf(color));
                DesignTheme.reloadDesignSettings(context);
            }
        } else if (fgColor == 1) {
            if (DesignTheme.getWidgetDateViewFgColor() != color) {
                Tech149Profile.setSystemString(context, "designWidgetDateViewFgColor", String.valueOf(color));
                DesignTheme.reloadDesignSettings(context);
            }
        }
    }

    // Maps the alternate black and white variants onto the stored black and white colors.
    private static int normalizeColor(int color) {
        if (color == DesignColors.BLACK_BACKGROUND) {
            return DesignColors.BLACK;
        }
        if (color == DesignColors.WHITE_VARIANT) {
            return DesignColors.WHITE;
        }
        return color;
    }

    private static boolean isPresetColor(int c) {
        // A fixed list of color constants. WHITE is not named in it, so the resolver methods
        // handle WHITE in a branch of their own before calling this.
        return c == DesignColors.BLACK || c == DesignColors.BROWN || c == DesignColors.RED ||
                c == DesignColors.PINK || c == DesignColors.PURPLE || c == DesignColors.DEEP_PURPLE ||
                c == DesignColors.INDIGO || c == DesignColors.BLUE || c == DesignColors.LIGHT_BLUE ||
                c == DesignColors.CYAN || c == DesignColors.TEAL || c == DesignColors.GREEN ||
                c == DesignColors.LIGHT_GREEN || c == DesignColors.LIME || c == DesignColors.AMBER ||
                c == DesignColors.ORANGE || c == DesignColors.DEEP_ORANGE || c == DesignColors.BLUE_GREY ||
                c == DesignColors.GREY || c == DesignColors.RED_SHADE || c == DesignColors.PINK_SHADE ||
                c == DesignColors.EXTRA_PRESET_2 || c == DesignColors.EXTRA_PRESET_3 || c == DesignColors.EXTRA_PRESET_4 ||
                c == DesignColors.BLUE_SHADE || c == DesignColors.EXTRA_PRESET_5 || c == DesignColors.EXTRA_PRESET_7 ||
                c == DesignColors.EXTRA_PRESET_1 || c == DesignColors.EXTRA_PRESET_8 || c == DesignColors.EXTRA_PRESET_9 ||
                c == DesignColors.EXTRA_PRESET_10 || c == DesignColors.BLACK_SHADE || c == DesignColors.EXTRA_PRESET_6 ||
                c == DesignColors.EXTRA_PRESET_11 || c == DesignColors.DEFAULT_HEADER;
    }

    private static boolean isWidgetBackgroundPreset() {
        // Tests the base color from DesignColors.getBaseColor, not the raw ARGB background value.
        int baseColor = DesignColors.getBaseColor(DesignTheme.getWidgetBackgroundColor());
        return isPresetColor(baseColor);
    }

    // ===== Usage infos =====

    public static void setUsageInfos(Context context, int flags) {
        // ORs the new bits into the stored mask, so flags only accumulate; nothing here clears a
        // flag.
        int current = Tech149Profile.getInt(context, "designUsageInfos", 0);
        Tech149Profile.setInt(context, "designUsageInfos", current | flags, false);
    }

    public static void setAppMonthViewSize(Context context, int size) {
        DesignTheme.saveSizePreference(context, "designAppMonthViewSize", size);
    }

    public static synchronized void setAppWeekViewSize(Context context, int size) {
        DesignTheme.saveSizePreference(context, "designAppWeekViewSize", size);
    }

    public static synchronized void setAppDayViewSize(Context context, int size) {
        DesignTheme.saveSizePreference(context, "designAppDayViewSize", size);
    }

    public static synchronized void setAppListViewSize(Context context, int size) {
        DesignTheme.saveSizePreference(context, "designAppListViewSize", size);
    }

    public static synchronized void setAppHomeViewSize(Context context, int size) {
        DesignTheme.saveSizePreference(context, "designAppHomeViewSize", size);
    }

    public static synchronized void setWidgetMonthViewSize(Context context, int size) {
        DesignTheme.saveSizePreference(context, "designWidgetMonthViewSize", size);
    }

    public static synchronized void setWidgetWeekViewSize(Context context, int size) {
        DesignTheme.saveSizePreference(context, "designWidgetWeekViewSize", size);
    }

    public static synchronized void setWidgetListViewSize(Context context, int size) {
        DesignTheme.saveSizePreference(context, "designWidgetListViewSize", size);
    }

    /**
     * Read back through Tech149Profile.getInt with a default of 0 by getMonthViewLayoutFlags, and
     * likewise for the week view.
     */
    public static void setMonthViewLayoutFlags(Context context, int flags) {
        Tech149Profile.setSystemString(context, "designMonthViewLayoutFlags", String.valueOf(flags));
    }

    public static void setWeekViewLayoutFlags(Context context, int flags) {
        Tech149Profile.setSystemString(context, "designWeekViewLayoutFlags", String.valueOf(flags));
    }

    /**
     * An empty key is ignored. Size 0 removes the key instead of storing "0", and every matching
     * getter defaults to 0, so reading it back still gives 0.
     */
    private static synchronized void saveSizePreference(Context context, String prefKey, int size) {
        if (Utility.isEmpty(prefKey)) {
            return;
        }
        if (size == 0) {
            Tech149Profile.removeSystem(context, prefKey);
        } else {
            Tech149Profile.setSystemString(context, prefKey, String.valueOf(size));
        }
    }

    public static void setTextSizeScaled(Context context, TextView textView, int baseSize) {
        // A null view is ignored. When no home view size is stored, the view keeps its current
        // text size.
        if (textView == null) {
            return;
        }
        // Read as a float so that the division by 24 keeps its fraction; integer division would
        // turn 30 / 24 into 1. A stored 30 with baseSize 16 gives 20 dip.
        float current = DesignTheme.getAppHomeViewSize(context);
        if (current == 0.0F) {
            return;
        }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (current / 24.0F) * baseSize);
    }

    /**
     * Moves the old widgetDateViewColor key to designWidgetDateViewColor once. It needs an active
     * session and returns early once the migrationV92 flag is 1.
     */
    public static synchronized void migrateDateViewColor(Context context) {
        if (Tech149Session.getActiveSession() == null) {
            return;
        }
        int migrated = Tech149Profile.getInt(context, "migrationV92", 0);
        if (migrated == 1) {
            return;
        }
        // The flag is written before the copy, so a later call returns early even if a step below
        // throws.
        Tech149Profile.setInt(context, "migrationV92", 1, false);
        // -1 marks a missing old key. The old key is removed in either case, but a value is copied
        // only when one was found.
        int dwColor = Tech149Profile.getInt(context, "widgetDateViewColor", -1);
        Tech149Profile.remove(context, "widgetDateViewColor");
        if (dwColor != -1) {
            Tech149Profile.setSystemString(context, "designWidgetDateViewColor", String.valueOf(dwColor));
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "Tech149Design",
                    "migrateV92: dwColor=" + dwColor);
            // Date widgets are refreshed only when a value was moved and the provider reports
            // existing widgets.
            if (DateWidgetProvider.hasWidgets(context)) {
                DateWidgetProvider.requestUpdate(context);
            }
        }
    }

    /**
     * Follows the same pattern as migrateDateViewColor with its own migrationV95 flag; the single
     * old widgetFontSize value is copied into both the month and week widget size keys.
     */
    public static synchronized void migrateWidgetSizes(Context context) {
        if (Tech149Session.getActiveSession() == null) {
            return;
        }
        int migrated = Tech149Profile.getInt(context, "migrationV95", 0);
        if (migrated == 1) {
            return;
        }
        Tech149Profile.setInt(context, "migrationV95", 1, false);
        int savedSize = Tech149Profile.getInt(context, "widgetFontSize", -1);
        Tech149Profile.remove(context, "widgetFontSize");
        if (savedSize != -1) {
            Tech149Profile.setSystemString(context, "designWidgetMonthViewSize", String.valueOf(savedSize));
            Tech149Profile.setSystemString(context, "designWidgetWeekViewSize", String.valueOf(savedSize));
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "Tech149Design",
                    "migrateV95: widgetSize=" + savedSize);
            // Each provider is checked on its own, so only providers that report widgets are
            // updated.
            if (MonthViewWidgetProvider.hasWidgets(context)) {
                MonthViewWidgetProvider.updateAsync(context);
            }
            if (WeekViewWidgetProvider.hasWidgets(context)) {
                WeekViewWidgetProvider.updateAsync(context);
            }
        }
    }

    public static int getAppMonthViewSize(Context context) {
        return Tech149Profile.getInt(context, "designAppMonthViewSize", 0);
    }

    public static int getAppWeekViewSize(Context context) {
        return Tech149Profile.getInt(context, "designAppWeekViewSize", 0);
    }

    public static int getAppDayViewSize(Context context) {
        return Tech149Profile.getInt(context, "designAppDayViewSize", 0);
    }

    public static int getAppListViewSize(Context context) {
        return Tech149Profile.getInt(context, "designAppListViewSize", 0);
    }

    /**
     * Subtracts two from list sizes above 8: 12 gives 10, while 8, and 0 for unset, are returned
     * unchanged.
     */
    public static int getAdjustedAppListViewSize(Context context) {
        int size = getAppListViewSizeOrDefault(context);
        if (size > 8) {
            return size - 2;
        }
        return size;
    }

    public static int getAppHomeViewSize(Context context) {
        return Tech149Profile.getInt(context, "designAppHomeViewSize", 0);
    }

    public static int getWidgetMonthViewSize(Context context) {
        return Tech149Profile.getInt(context, "designWidgetMonthViewSize", 0);
    }

    public static int getWidgetWeekViewSize(Context context) {
        return Tech149Profile.getInt(context, "designWidgetWeekViewSize", 0);
    }

    public static int getWidgetListViewSize(Context context) {
        return Tech149Profile.getInt(context, "designWidgetListViewSize", 0);
    }

    /**
     * Same rule as getPrintListViewScale but using the widget list size: 0 returns baseSize,
     * otherwise size / 14 * baseSize, so 7 with baseSize 12 gives 6.
     */
    public static float getWidgetListViewScale(Context context, int baseSize) {
        float size = DesignTheme.getWidgetListViewSize(context);
        if (size == 0.0F) {
            return baseSize;
        }
        return (size / 14.0F) * baseSize;
    }

    public static int getMonthViewLayoutFlags(Context context) {
        return Tech149Profile.getInt(context, "designMonthViewLayoutFlags", 0);
    }

    public static int getWeekViewLayoutFlags(Context context) {
        return Tech149Profile.getInt(context, "designWeekViewLayoutFlags", 0);
    }

    /**
     * Tests the accumulated setUsageInfos bits against mask through Utility.hasFlag.
     */
    public static boolean hasUsageInfo(Context context, int mask) {
        int infos = Tech149Profile.getInt(context, "designUsageInfos", 0);
        return Utility.hasFlag(infos, mask);
    }

    /**
     * Uses 24 as its reference, as setTextSizeScaled does: 36 with baseSize 10 gives 15, and 0
     * returns baseSize.
     */
    public static float getAppHomeViewScale(Context context, int baseSize) {
        float size = DesignTheme.getAppHomeViewSize(context);
        if (size == 0.0F) {
            return baseSize;
        }
        return (size / 24.0F) * baseSize;
    }

    /**
     * Returns the raw stored value, which is 0 when unset; no other default is applied here.
     */
    public static int getAppListViewSizeOrDefault(Context context) {
        return DesignTheme.getAppListViewSize(context);
    }

    public static int getBasePrimaryColor() {
        return DesignTheme.getPrimaryColor();
    }

    public static int getGridViewTodayColor() {
        return gridViewTodayColor;
    }

    /**
     * Chooses a text color to draw over the today cell: TEXT_SECONDARY when the cell color is
     * WHITE or not a preset, and WHITE over a preset color. It reads the cached field, so
     * reloadDesignSettings must have run.
     */
    public static int resolveGridViewTodayColor() {
        if (DesignTheme.gridViewTodayColor == DesignColors.WHITE) {
            return DesignColors.TEXT_SECONDARY;
        }
        if (!DesignTheme.isPresetColor(DesignTheme.gridViewTodayColor)) {
            return DesignColors.TEXT_SECONDARY;
        }
        return DesignColors.WHITE;
    }

    public static int getGridViewWeekendColor() {
        return gridViewWeekendColor;
    }

    /**
     * Same rule as resolveGridViewTodayColor, applied to the weekend color.
     */
    public static int resolveGridViewWeekendColor() {
        if (DesignTheme.gridViewWeekendColor == DesignColors.WHITE) {
            return DesignColors.TEXT_SECONDARY;
        }
        if (!DesignTheme.isPresetColor(DesignTheme.gridViewWeekendColor)) {
            return DesignColors.TEXT_SECONDARY;
        }
        return DesignColors.WHITE;
    }

    public static int getHomeDayIconColor() {
        return homeDayIconColor;
    }

    /**
     * A WHITE header returns the caller's defaultColor, a non-preset header gives TEXT_PRIMARY,
     * and a preset one gives WHITE. The WHITE test must come first, because WHITE is not in the
     * preset list and would otherwise give TEXT_PRIMARY.
     */
    public static int resolveListTodayHeaderColor(int defaultColor) {
        if (DesignTheme.listTodayHeaderColor == DesignColors.WHITE) {
            return defaultColor;
        }
        if (!DesignTheme.isPresetColor(DesignTheme.listTodayHeaderColor)) {
            return DesignColors.TEXT_PRIMARY;
        }
        return DesignColors.WHITE;
    }

    public static int getListWeekDayHeaderColor() {
        return listWeekDayHeaderColor;
    }

    public static int getListWeekendHeaderColor() {
        return listWeekendHeaderColor;
    }

    public static int getListTodayHeaderColor() {
        return listTodayHeaderColor;
    }

    /**
     * Same three cases as resolveListTodayHeaderColor, returning the caller's dayViewColor for a
     * WHITE header.
     */
    public static int resolveListWeekDayHeaderColor(int dayViewColor) {
        if (DesignTheme.listWeekDayHeaderColor == DesignColors.WHITE) {
            return dayViewColor;
        }
        if (!DesignTheme.isPresetColor(DesignTheme.listWeekDayHeaderColor)) {
            return DesignColors.TEXT_PRIMARY;
        }
        return DesignColors.WHITE;
    }

    /**
     * Weekend header version of the same rule; a WHITE header returns weekViewColor.
     */
    public static int resolveListWeekendHeaderColor(int weekViewColor) {
        if (DesignTheme.listWeekendHeaderColor == DesignColors.WHITE) {
            return weekViewColor;
        }
        if (!DesignTheme.isPresetColor(DesignTheme.listWeekendHeaderColor)) {
            return DesignColors.TEXT_PRIMARY;
        }
        return DesignColors.WHITE;
    }

    /**
     * Cached value from the last reload; when no key is stored, the reload derives it from the
     * widget background's alpha and base color.
     */
    public static int getWidgetActionColor() {
        return widgetActionColor;
    }

    public static int getWidgetBackgroundColor() {
        return widgetBackgroundColor;
    }

    public static int getEventListWidgetDayIcon() {
        return eventListWidgetDayIcon;
    }

    public static int getWidgetDateViewColor() {
        return widgetDateViewColor;
    }

    public static int getWidgetDateViewFgColor() {
        return widgetDateViewFgColor;
    }

    /**
     * Equals primaryColor unless designActionIconColor is stored; the same holds for
     * actionButtonColor below.
     */
    public static int getActionIconColor() {
        return actionIconColor;
    }

    public static int getActionButtonColor() {
        return actionButtonColor;
    }

    public static int getPrimaryColor() {
        return primaryColor;
    }

    public static int getPrimaryColorForDialog() {
        return DesignTheme.getPrimaryColor();
    }

    /**
     * Removes all fifteen color and mode keys, then reloads so every cached field takes its
     * default, and repaints the status and title bars. Size, print, layout flag, usage and bar
     * style keys are left unchanged.
     */
    public static void resetDesignSettings(MainActivity activity) {
        Tech149Profile.removeSystem(activity, "designDarkMode");
        Tech149Profile.removeSystem(activity, "designPrimaryColor");
        Tech149Profile.removeSystem(activity, "designActionIconColor");
        Tech149Profile.removeSystem(activity, "designActionButtonColor");
        Tech149Profile.removeSystem(activity, "designWidgetActionColor");
        Tech149Profile.removeSystem(activity, "designWidgetBackgroundColor");
        Tech149Profile.removeSystem(activity, "designEventListWidgetDayIcon");
        Tech149Profile.removeSystem(activity, "designHomeDayIconColor");
        Tech149Profile.removeSystem(activity, "designGridViewTodayColor");
        Tech149Profile.removeSystem(activity, "designGridViewWeekendColor");
        Tech149Profile.removeSystem(activity, "designListWeekDayHeaderColor");
        Tech149Profile.removeSystem(activity, "designListWeekendHeaderColor");
        Tech149Profile.removeSystem(activity, "designListTodayHeaderColor");
        Tech149Profile.removeSystem(activity, "designWidgetDateViewColor");
        Tech149Profile.removeSystem(activity, "designWidgetDateViewFgColor");
        DesignTheme.reloadDesignSettings(activity);
        DesignTheme.applyWindowBackground(activity);
        DesignTheme.applyActionBarStyle(activity);
    }

    /**
     * Chooses text over the widget background: backgrounds with alpha below 128 and preset bases
     * get WHITE, and any other base gets TEXT_PRIMARY. An alpha of exactly 128 counts as opaque
     * here, whereas getOnWidgetBackgroundColor requires more than 128.
     */
    public static int getTextColorOnBackground() {
        if (Color.alpha(DesignTheme.getWidgetBackgroundColor()) < 128) {
            return DesignColors.WHITE;
        }
        if (DesignTheme.isWidgetBackgroundPreset()) {
            return DesignColors.WHITE;
        }
        return DesignColors.TEXT_PRIMARY;
    }

    /**
     * Runs the same tests as getTextColorOnBackground, returning DARK_MODE_ACCENT where that
     * method returns WHITE and TEXT_SECONDARY otherwise; getWidgetTextColor uses it for
     * backgrounds that are not white-based.
     */
    public static int getTextColorOnDarkBackground() {
        if (Color.alpha(DesignTheme.getWidgetBackgroundColor()) < 128) {
            return DesignColors.DARK_MODE_ACCENT;
        }
        if (DesignTheme.isWidgetBackgroundPreset()) {
            return DesignColors.DARK_MODE_ACCENT;
        }
        return DesignColors.TEXT_SECONDARY;
    }
}
