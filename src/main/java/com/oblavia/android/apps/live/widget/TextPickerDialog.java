/*
 * Shows a map of integer ids to labels as a list where the entry matching one id is checked.
 * newInstance stores the map and the selected id, and loadItems turns each entry into a
 * ListPickerItem when the list is loaded. The header, map and selection are plain fields.
 * onSaveInstanceState therefore flattens them into indexed Bundle keys, and onCreate rebuilds them
 * from those keys when the fragment is recreated.
 */
package com.oblavia.android.apps.live.widget;

import android.annotation.SuppressLint;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * TextPickerDialog is a dialog for displaying a list of items and allowing the user to select one.
 */
@SuppressLint("UseSparseArrays")
public class TextPickerDialog extends ListPickerFragment {
    /**
     * Null until setHeader is called.
     */
    private String header;
    /**
     * Keys are option ids; list order follows HashMap iteration order, not the order entries were
     * added.
     */
    private HashMap<Integer, String> options;
    private int selectedOption;

    public static TextPickerDialog newInstance(HashMap<Integer, String> options, int selectedOption) {
        TextPickerDialog dialog = new TextPickerDialog();
        dialog.options = options;
        dialog.selectedOption = selectedOption;

        dialog.setRatios(0.9, 0.75);

        return dialog;
    }

    /*
     * ListPickerFragment implementation ===============================================
     */

    @Override
    protected String getHeaderText() {
        return header;
    }
    
    @Override
    protected List<ListPickerItem> loadItems() {
        List<ListPickerItem> items = new ArrayList<ListPickerItem>();

        // Null or empty options give an empty list.
        if (options == null || options.isEmpty()) {
            return items;
        }

        for (Map.Entry<Integer, String> option : options.entrySet()) {
            int id = option.getKey();
            String text = option.getValue();

            ListPickerItem item = new ListPickerItem();
            item.id = id;
            item.text = text;
            item.maxLines = 2;
            // Keys are unique, so at most one item is checked, and none when selectedOption is not
            // among them.
            item.checked = (id == selectedOption);

            items.add(item);
        }

        return items;
    }

    /*
     * Public methods ==================================================================
     */

    public void setHeader(String s) {
        header = s;
    }

    
    /*
     * Fragment implementation =========================================================
     */

    /**
     * Restore the header, the options and the selected option
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only a recreated fragment restores fields; a new one keeps what newInstance set.
        if (savedInstanceState != null) {
            header = savedInstanceState.getString("tech149TextPicker_currentHeader");
            selectedOption = savedInstanceState.getInt("tech149TextPicker_currentOption", 0);
            
            // Restoring always yields a map, so options saved as null come back empty.
            options = new HashMap<Integer, String>();
            
            int count = savedInstanceState.getInt("tech149TextPicker_optionCount", 0);
            for (int ndx = 0; ndx < count; ndx++) {
                // Keys look like "0_tech149TextPicker_optionId" for index 0 and must match the
                // format used in onSaveInstanceState.
                String optionIdKey = String.format(Locale.US, "%d_%s", ndx, "tech149TextPicker_optionId");
                String optionNameKey = String.format(Locale.US, "%d_%s", ndx, "tech149TextPicker_optionText");
                int optionId = savedInstanceState.getInt(optionIdKey);
                String optionName = savedInstanceState.getString(optionNameKey);
                options.put(optionId, optionName);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("tech149TextPicker_currentHeader", header);
        outState.putInt("tech149TextPicker_currentOption", selectedOption);

        if (options != null) {
            outState.putInt("tech149TextPicker_optionCount", options.size());
            
            // Counts entries so the saved keys run from 0 to size - 1, the range onCreate reads
            // back.
            int ndx = 0;
            for (Map.Entry<Integer, String> option : options.entrySet()) {
                String optionIdKey = String.format(Locale.US, "%d_%s", ndx, "tech149TextPicker_optionId");
                String optionNameKey = String.format(Locale.US, "%d_%s", ndx, "tech149TextPicker_optionText");
                outState.putInt(optionIdKey, option.getKey());
                outState.putString(optionNameKey, option.getValue());
                ndx++;
            }
        } else {
            outState.putInt("tech149TextPicker_optionCount", 0);
        }
    }
}
