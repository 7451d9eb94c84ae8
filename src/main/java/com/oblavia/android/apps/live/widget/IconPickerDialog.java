/*
 * Shows a grid of icons, four to a list row, and publishes the tapped icon's name on the event
 * bus. onCreateView finds the list view and onActivityCreated then builds the adapter, whose rows
 * come from colorMap's values when that map is set and from a fixed list otherwise. Each icon view
 * carries its icon name as its tag. onIconPicked reads that tag, bundles it with pickerId,
 * publishes "event_dialog" and dismisses. pickerId, both colors and colorMap are written in
 * onSaveInstanceState and read back in onCreate, the map as a count plus indexed key/value pairs.
 */
package com.oblavia.android.apps.live.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class IconPickerDialog extends BaseDialog {
    /**
     * Close-button handler. It dismisses without publishing, so listeners get no event when
     * nothing was picked.
     */
    private void onCancel(View view) {
        dismiss();
    }

    /**
     * Echoed back in the published bundle so the receiver can tell which picker answered; -1 means
     * it was never set.
     */
    private int pickerId = -1;
    /**
     * Fill of the circular background behind each icon. getView reads it when a row is bound, so
     * it must be set before the list is shown.
     */
    private int bgColor = DesignTheme.getPrimaryColor();
    /**
     * Applied as a color filter, so it tints every icon drawable.
     */
    private int fgColor = ThemeColors.defaultForeground;
    private ListView listView = null;
    /**
     * Only the values are used as icon names; the keys are only saved and restored. Null selects
     * the fixed icon list. It is assigned only in onCreate, when restoring saved state.
     */
    private Map<String, String> colorMap = null;

    public static IconPickerDialog newInstance() {
        IconPickerDialog dialog = new IconPickerDialog();
        return dialog;
    }

    /**
     * Each item is a String[] of up to four icon names that fill one list row.
     */
    public class IconAdapter extends ArrayAdapter<String[]> {
        private final LayoutInflater inflater;

        /**
         * Caches the row's four image views; it is stored as the row view's tag so recycled rows
         * skip findViewById.
         */
        private class IconHolder {
            ImageView icon1;
            ImageView icon2;
            ImageView icon3;
            ImageView icon4;
        }

        /**
         * Blanks the slot when the row has no entry at this index, for example the fourth slot of
         * a three-name row, or when no drawable matches the name. The tag must be cleared there
         * because recycled views keep their old tag, and onIconPicked ignores views with a null
         * tag.
         */
        private void bindIcon(ImageView icon, Drawable bgDrawable, String[] iconRow, int index) {

            int iconCount = 0;
            if (iconRow != null) {
                iconCount = iconRow.length;
            }

            if (index < 0 || index >= iconCount) {
                icon.setTag(null);
                icon.setImageDrawable(null);
                Utility.setViewBackgroundDrawable(icon, null);
                return;
            }

            // The resource is looked up with a "_24" suffix, so "action_home" resolves
            // "action_home_24". An id of 0 or less is treated as not found.
            String drawableId = iconRow[index] + "_24";
            int id = Utility.getDrawableResourceId(getContext(), drawableId);
            if (id <= 0) {
                icon.setTag(null);
                icon.setImageDrawable(null);
                Utility.setViewBackgroundDrawable(icon, null);
                return;
            }

            // The tag is the bare name without the suffix; onIconPicked publishes exactly this
            // string.
            icon.setTag(iconRow[index]);
            icon.setColorFilter(fgColor);
            icon.setImageResource(id);

            Utility.setViewBackgroundDrawable(icon, bgDrawable);

        }

        /**
         * The listener is attached once per inflated row view. Because onIconPicked reads the tag
         * that bindIcon set, a recycled row reports the icon it currently shows.
         */
        private void bindClick(View view) {
            view.setOnClickListener(IconPickerDialog.this::onIconPicked);
        }

        /**
         * Clears the adapter, then groups the map's values into rows of four in the map's
         * iteration order; a HashMap gives no fixed order. Example with 6 values: the 5th value
         * flushes the first row of four, and after the loop i is 2, so a two-element row is added.
         */
        private void populate(Map<String, String> colorMap) {
            clear();


            if (colorMap != null) {
                int i = 0;
                String[] row = new String[4];
                String value;
                for (Map.Entry<String, String> entry : colorMap.entrySet()) {
                    // A full row is flushed only when the next value arrives, so the last full row
                    // is added after the loop.
                    if (i == 4) {
                        add(row);
                        i = 0;
                        row = new String[4];
                    }
                    value = entry.getValue();
                    row[i] = value;
                    i++;
                }
                // A partial last row is copied into a shorter array so bindIcon blanks the unused
                // slots. With 0 values i stays 0 and no row is added.
                if (i == 4) {
                    add(row);
                } else if (i == 3) {
                    add(new String[] {row[0], row[1], row[2]});
                } else if (i == 2) {
                    add(new String[] {row[0], row[1]});
                } else if (i == 1) {
                    add(new String[] {row[0]});
                }
                // Returning here means a non-null map, even an empty one, never falls through to
                // the fixed list; an empty map gives an empty grid.
                return;
            }

            // use hard coded values as below
            add(new String[] {"action_home", "action_medical", "action_airport", "action_work"});
            add(new String[] {"action_call", "action_food", "action_tv", "action_shopping"});
            add(new String[] {"action_sports", "action_education", "action_favorite", "action_cafe"});
            add(new String[] {"action_lodging", "action_web", "action_warning", "action_theatre"});
            add(new String[] {"action_pets", "action_lightbulb", "action_euro_symbol", "action_directions_railway"});
            add(new String[] {"action_directions_car", "action_directions_bike", "action_alarm", "action_account_balance"});
            add(new String[] {"action_self_improvement", "action_sports_basketball", "action_sailing", "action_rowing"});
            add(new String[] {"action_golf_course", "action_content_cut", "action_handyman", "action_savings"});
            add(new String[] {"action_music", "action_directions_run", "action_directions_walk", "action_local_florist"});
            // This row has only three names, so its fourth slot is blanked.
            add(new String[] {"action_store", "action_local_pharmacy", "action_local_library"});
        }

        /**
         * Inflates the row and wires the clicks only when there is no view to reuse. It then
         * builds a new circular ShapeDrawable in the current bgColor and binds all four slots, so
         * slots past the item's length are cleared.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            IconHolder viewHolder;
            if (rowView == null) {
                viewHolder = new IconHolder();
                rowView = inflater.inflate(R.layout.item_icon, parent, false);
                viewHolder.icon1 = (ImageView) rowView.findViewById(R.id.icon_item1);
                viewHolder.icon2 = (ImageView) rowView.findViewById(R.id.icon_item2);
                viewHolder.icon3 = (ImageView) rowView.findViewById(R.id.icon_item3);
                viewHolder.icon4 = (ImageView) rowView.findViewById(R.id.icon_item4);
                bindClick(viewHolder.icon1);
                bindClick(viewHolder.icon2);
                bindClick(viewHolder.icon3);
                bindClick(viewHolder.icon4);
                rowView.setTag(viewHolder);
            } else {
                // The holder is the tag set when this view was first inflated.
                viewHolder = (IconHolder) convertView.getTag();
            }

            String[] item = getItem(position);
            // One drawable is shared as the background of all four icons in the row.
            CircularAvatarShape shape = new CircularAvatarShape(40);
            shape.setInset(6);
            ShapeDrawable bgDrawable = new ShapeDrawable(shape);
            bgDrawable.getPaint().setColor(bgColor);

            bindIcon(viewHolder.icon1, bgDrawable, item, 0);
            bindIcon(viewHolder.icon2, bgDrawable, item, 1);
            bindIcon(viewHolder.icon3, bgDrawable, item, 2);
            bindIcon(viewHolder.icon4, bgDrawable, item, 3);

            return rowView;
        }

        /**
         * Rows are filled here, once. A later change to colorMap shows only if a new adapter is
         * built.
         */
        private IconAdapter(Context context, Map<String, String> colorMap) {
            super(context, R.layout.item_icon);
            // Cache the LayoutInflater to avoid asking for a new one each time.
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            populate(colorMap);
        }
    }

    /**
     * Ignores any view whose tag is not a non-empty String, which covers blank slots. Otherwise it
     * publishes pickerId and the icon name under "event_dialog" and closes the dialog.
     */
    protected void onIconPicked(View iconView) {
        if (iconView == null) return;
        Object tag = iconView.getTag();
        if (tag == null || !(tag instanceof String)) return;
        String iconName = (String) tag;
        if (Utility.isEmpty(iconName)) return;
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "Tech149IconPickerDialog", "onPicked icon=" + iconName);
        Bundle args = new Bundle();
        args.putInt("Tech149ListPicker_fickerId", this.pickerId);
        args.putString("Tech149IconPickerDialog_iconName", iconName);
        EventBus.publish("event_dialog", args);
        dismiss();
    }

    /**
     * Affects only rows bound after the call; the value is kept across recreation through
     * onSaveInstanceState.
     */
    public void setBgColor(int color) {
        bgColor = color;
    }

    /**
     * Like setBgColor, it affects only rows bound after the call.
     */
    public void setFgColor(int color) {
        fgColor = color;
    }

    public void setPickerId(int pickerId) {
        this.pickerId = pickerId;
    }

    /**
     * Runs after onCreateView, so listView is already set, and after onCreate, so a restored
     * colorMap feeds the adapter.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        IconAdapter ia = new IconAdapter(getActivity(), colorMap);
        listView.setAdapter(ia);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup vg, Bundle savedInstanceState) {
        super.onCreateView(inflater, vg, savedInstanceState);

        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "Tech149IconPickerDialog", "onCreateView");

        int layoutId = getLayoutRes();
        View view = inflater.inflate(layoutId, vg, false);

        bindRootLayout(view);

        listView = (ListView) view.findViewById(R.id.iconPicker_listView);

        Button btn = (Button) view.findViewById(R.id.iconPicker_close);
        btn.setBackgroundResource(getButtonBackground());
        btn.setOnClickListener(v -> onCancel(v));

        setCancelable(false);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            this.pickerId = savedInstanceState.getInt("Tech149IconPickerDialog_fickerId", -1);
            this.bgColor = savedInstanceState.getInt("Tech149IconPickerDialog_iconBgColor", DesignTheme.getPrimaryColor());
            this.fgColor = savedInstanceState.getInt("Tech149IconPickerDialog_iconFgColor", ThemeColors.defaultForeground);
            int count = savedInstanceState.getInt("Tech149IconPickerDialog_colorMapCnt", 0);
            if (count != 0) {
                this.colorMap = new HashMap<String, String>();
                String cd_key, cd_value, pref;
                for (int i = 0; i < count; i++) {
                    cd_key = String.format(Locale.US, "Tech149IconPickerDialog_colorMapItemKey_%d", i);
                    cd_value = String.format(Locale.US, "Tech149IconPickerDialog_colorMapItemValue_%d", i);
                    pref = savedInstanceState.getString(cd_key);
                    String ts = savedInstanceState.getString(cd_value);
                    if (Utility.isEmpty(pref) || Utility.isEmpty(ts)) continue;
                    this.colorMap.put(pref, ts);
                }
            }
        }
    }

    /**
     * Map entries are written as indexed pairs 0..n-1 in iteration order. When colorMap is null no
     * count is written, so onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Tech149IconPickerDialog_fickerId", this.pickerId);
        outState.putInt("Tech149IconPickerDialog_iconBgColor", this.bgColor);
        outState.putInt("Tech149IconPickerDialog_iconFgColor", this.fgColor);
        if (this.colorMap != null) {
            outState.putInt("Tech149IconPickerDialog_colorMapCnt", this.colorMap.size());
            int i = 0;
            String cd_key, cd_value;
            for (Map.Entry<String, String> entry : this.colorMap.entrySet()) {
                cd_key = String.format(Locale.US, "Tech149IconPickerDialog_colorMapItemKey_%d", i);
                cd_value = String.format(Locale.US, "Tech149IconPickerDialog_colorMapItemValue_%d", i);
                outState.putString(cd_key, entry.getKey());
                outState.putString(cd_value, entry.getValue());
                i++;
            }
        }
    }

    /**
     * Subclasses can override this to supply a different layout, which must still contain the list
     * and close-button ids used in onCreateView.
     */
    protected int getLayoutRes() {
        return R.layout.dialog_iconpicker;
    }
}
