/*
 * A color picker screen that fills a list with rows of color swatches and sends the tapped color
 * to the parent through dispatchDialog. The setters only set fields, and resetViews reads those
 * fields each time it rebuilds the list, so they have to be called before the views are built.
 * When a color map is set, its values are laid out three per row in place of the built-in palette.
 * Otherwise fixed palette rows are drawn, followed by a compact or long tail and an optional
 * one-swatch last row. All settings and the map survive recreation through indexed keys in the
 * saved state.
 */
package com.oblavia.android.apps.live;

import android.os.Bundle;

import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.listitem.EventColorsItem;
import com.oblavia.android.apps.live.listitem.SectionHeaderItem;
import com.oblavia.android.apps.live.listitem.SettingButtonItem;
import com.oblavia.android.apps.live.listitem.SpacerItem;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CalEventDetailColorFragment extends CalEventDetailFragment {
    /**
     * Starts at -1, which is also the default when restoring. It is saved and restored along with
     * the other fields.
     */
    private int foregroundColor = -1;
    private int backgroundColor = -1;
    /**
     * When this is non-null, its values replace the whole built-in palette and its keys are kept
     * only for saving. Row order follows the map's iteration order.
     */
    private Map<String, Integer> colorMap = null;
    private boolean useCompactPalette = false;
    private boolean preferAlternate = false;
    private boolean showExtraRow = false;
    private boolean showApplyTo = false;
    /**
     * Sent with every result. A value of 1 also forces the PALETTE_41 last row in resetViews.
     */
    private int applyTo = 0; // 0 = background color, 1 = foreground color
    /**
     * Exists only when showApplyTo is set, which is why updateApplyToText checks that flag first.
     */
    private SettingButtonItem applyToButton;
    /**
     * Assigned in resetViews before any row is built, so every row gets the same callback.
     */
    private EventColorsItem.ColorSelectedListener swatchListener;

    public CalEventDetailColorFragment() {
    }

    public static CalEventDetailColorFragment newInstance() {
        return new CalEventDetailColorFragment();
    }

    /**
     * Dispatch the selected color back to the parent dialog using the Tech149ListPicker result contract.
     * A color of -1 is ignored.
     */
    private void onColorPicked(int colorInt) {
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalEventDetailColorFragment", "onPicked color=" + colorInt);
        if (colorInt == -1) return;

        // The int color is widened to long for the item-id slot. A negative ARGB int keeps the
        // same negative value as a long.
        Bundle dialogResult = new Bundle();
        dialogResult.putInt("Tech149ListPicker_fickerId", getPickerId());
        dialogResult.putLong("Tech149ListPicker_itemId", colorInt);
        dialogResult.putInt("CalEventDetailColorFragment_applyTo", applyTo);

        super.dispatchDialog(dialogResult);
    }

    /**
     * Appends one row with as many swatches as the array holds. Rows appear in the order this
     * method is called.
     */
    private void addSwatchRow(int[] colors) {
        EventColorsItem row = new EventColorsItem(colors);
        row.setListener(swatchListener);
        row.bind(inflater, contentItems);
    }

    /**
     * The list is rebuilt because the last palette row depends on applyTo. The text is then set
     * again because resetViews creates a new button that carries the generic label.
     */
    private void toggleApplyTo() {
        if (applyTo == 0) applyTo = 1; // background->foreground
        else applyTo = 0; // foreground->background

        resetViews();
        updateApplyToText();
    }

    void updateApplyToText() {
        if (showApplyTo) {
            int textResId = applyTo == 0 ? R.string.colorPicker_applyToBackground : R.string.colorPicker_applyToForeground;
            applyToButton.setText(getString(textResId));
        }
    }

    public void setColorMap(Map<String, Integer> map) {
        colorMap = map;
    }

    public void enableExtraRow() {
        showExtraRow = true;
    }

    public void enableAlternate() {
        preferAlternate = true;
    }

    public void useCompactPalette() {
        useCompactPalette = true;
    }

    /**
     * The argument becomes the starting applyTo, so 0 starts on background and 1 starts on
     * foreground.
     */
    public void enableApplyTo(int existingQuestionId) {
        showApplyTo = true;
        applyTo = existingQuestionId;
    }

    @Override
    public String getScreenName() {
        return "CalEventDetailColorFragment";
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity.setTitleCenter(getString(R.string.colorPicker_titleText));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            foregroundColor = savedInstanceState.getInt("CalEventDetailColorFragment_foregroundColor", -1);
            backgroundColor = savedInstanceState.getInt("CalEventDetailColorFragment_backgroundColor", -1);
            applyTo = savedInstanceState.getInt("CalEventDetailColorFragment_applyTo", 0);
            showApplyTo = savedInstanceState.getBoolean("CalEventDetailColorFragment_showApplyTo", false);
            useCompactPalette = savedInstanceState.getBoolean("CalEventDetailColorFragment_useCompactPalette", false);
            preferAlternate = savedInstanceState.getBoolean("CalEventDetailColorFragment_preferAlternate", false);
            showExtraRow = savedInstanceState.getBoolean("CalEventDetailColorFragment_showExtraRow", false);
            // A count of 0, including when onSaveInstanceState wrote no map, leaves colorMap null
            // and the built-in palette in use. Entries with an empty key or a value of -1 are
            // dropped, so a -1 color does not survive recreation.
            int mapCount = savedInstanceState.getInt("CalEventDetailColorFragment_colorMapCnt", 0);
            if (mapCount != 0) {
                colorMap = new HashMap<>();
                for (int i=0; i<mapCount; i++) {
                    // Locale.US keeps the index digits ASCII, so these keys match the ones written
                    // in onSaveInstanceState on any device locale.
                    String keyKey = String.format(Locale.US, "CalEventDetailColorFragment_colorMapItemKey_%d",i);
                    String valueKey = String.format(Locale.US, "CalEventDetailColorFragment_colorMapItemValue_%d",i);
                    String colorKey = savedInstanceState.getString(keyKey);
                    int colorValue = savedInstanceState.getInt(valueKey, -1);
                    if (!Utility.isEmpty(colorKey) && colorValue != -1) {
                        colorMap.put(colorKey, colorValue);
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateApplyToText();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("CalEventDetailColorFragment_foregroundColor", foregroundColor);
        outState.putInt("CalEventDetailColorFragment_backgroundColor", backgroundColor);
        outState.putInt("CalEventDetailColorFragment_applyTo", applyTo);
        outState.putBoolean("CalEventDetailColorFragment_showApplyTo", showApplyTo);
        outState.putBoolean("CalEventDetailColorFragment_useCompactPalette", useCompactPalette);
        outState.putBoolean("CalEventDetailColorFragment_preferAlternate", preferAlternate);
        outState.putBoolean("CalEventDetailColorFragment_showExtraRow", showExtraRow);
        if (colorMap != null) {
            outState.putInt("CalEventDetailColorFragment_colorMapCnt", colorMap.size());
            // Each key and its value share one suffix in iteration order, for example _0 for the
            // first entry and _1 for the second.
            int i=0;
            for (Map.Entry<String, Integer> item : colorMap.entrySet()) {
                String keyKey = String.format(Locale.US, "CalEventDetailColorFragment_colorMapItemKey_%d",i);
                String valueKey = String.format(Locale.US, "CalEventDetailColorFragment_colorMapItemValue_%d",i);
                outState.putString(keyKey, item.getKey());
                outState.putInt(valueKey, item.getValue());
                i++;
            }
        }
    }

    @Override
    protected void resetViews() {
        super.resetViews();

        hideFooter();

        // Every spacer in this list uses the background color of the current theme.
        int spacerColor = DesignTheme.isDarkMode() ? ThemeColors.DARK_MODE_COLOR : ThemeColors.LIGHT_MODE_COLOR;

        // The apply-to section is placed above the palette header.
        if (showApplyTo) {
            new SectionHeaderItem(getString(R.string.colorPicker_headerApplyTo)).createView(inflater, contentItems);

            applyToButton = new SettingButtonItem(getString(R.string.colorPicker_applyToText));
            applyToButton.setActionListener(this::toggleApplyTo);
            applyToButton.inflate(inflater, contentItems);
        }

        new SectionHeaderItem(getString(R.string.colorPicker_headerText)).createView(inflater, contentItems);
        new SpacerItem(8, spacerColor).addSpacer(contentItems);

        swatchListener = this::onColorPicked;
        if (colorMap != null) {
            // Colors are buffered and a full row is flushed when the fourth value arrives. With 5
            // values, a, b and c go out when d arrives, then d and e remain with j = 2 and become
            // a two-swatch row. An empty map produces no swatch rows.
            int buffer[] = new int[3];
            int j=0;
            for (Map.Entry<String, Integer> item : colorMap.entrySet()) {
                if (j == 3) {
                    addSwatchRow(buffer);
                    buffer = new int[3];
                    j = 0;
                }
                buffer[j++] = item.getValue();
            }
            // The leftover row is trimmed to its filled slots so no zero entries from the buffer
            // become swatches.
            if (j==3) addSwatchRow(buffer);
            else if (j==2) addSwatchRow(new int[] { buffer[0], buffer[1] });
            else if (j==1) addSwatchRow(new int[] { buffer[0] });

            new SpacerItem(8, spacerColor).addSpacer(contentItems);
            // Returning here skips the built-in palette and the extra-row choice below.
            return;
        }

        // row 1
        addSwatchRow(new int[] { ThemeColors.PALETTE_01, ThemeColors.PALETTE_02, ThemeColors.PALETTE_03 });

        // row 2
        addSwatchRow(new int[] { ThemeColors.PALETTE_04, ThemeColors.PALETTE_05, ThemeColors.PALETTE_06 });

        // row 3
        addSwatchRow(new int[] { ThemeColors.PALETTE_07, ThemeColors.PALETTE_08, ThemeColors.PALETTE_09 });

        // row 4
        addSwatchRow(new int[] { ThemeColors.PALETTE_10, ThemeColors.PALETTE_11, ThemeColors.PALETTE_12 });

        // row 5
        addSwatchRow(new int[] { ThemeColors.PALETTE_13, ThemeColors.PALETTE_14, ThemeColors.PALETTE_15 });

        // row 6
        addSwatchRow(new int[] { ThemeColors.PALETTE_16, ThemeColors.PALETTE_17, ThemeColors.PALETTE_18 });

        // The compact palette ends with a two-swatch row. The full palette continues to PALETTE_39
        // in full rows.
        if (useCompactPalette) {
            addSwatchRow(new int[] { ThemeColors.PALETTE_19, ThemeColors.DARK_MODE_COLOR });
        } else {
            addSwatchRow(new int[] { ThemeColors.PALETTE_19, ThemeColors.PALETTE_20, ThemeColors.PALETTE_21 });
            addSwatchRow(new int[] { ThemeColors.PALETTE_22, ThemeColors.PALETTE_23, ThemeColors.PALETTE_24 });
            addSwatchRow(new int[] { ThemeColors.PALETTE_25, ThemeColors.PALETTE_26, ThemeColors.PALETTE_27 });
            addSwatchRow(new int[] { ThemeColors.PALETTE_28, ThemeColors.PALETTE_29, ThemeColors.PALETTE_30 });
            addSwatchRow(new int[] { ThemeColors.PALETTE_31, ThemeColors.PALETTE_32, ThemeColors.PALETTE_33 });
            addSwatchRow(new int[] { ThemeColors.PALETTE_34, ThemeColors.PALETTE_35, ThemeColors.PALETTE_36 });
            addSwatchRow(new int[] { ThemeColors.PALETTE_37, ThemeColors.PALETTE_38, ThemeColors.PALETTE_39 });
        }

        // PALETTE_41 takes priority when preferAlternate is set or applyTo is foreground.
        // PALETTE_40 appears only when neither holds and showExtraRow is set.
        if (preferAlternate || applyTo == 1) {
            addSwatchRow(new int[] { ThemeColors.PALETTE_41 });
        } else if (showExtraRow) {
            addSwatchRow(new int[] { ThemeColors.PALETTE_40 });
        }

        new SpacerItem(8, spacerColor).addSpacer(contentItems);
    }
}
