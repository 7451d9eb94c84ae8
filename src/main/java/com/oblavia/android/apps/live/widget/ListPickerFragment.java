/*
 * Abstract dialog fragment that shows the items from loadItems in a ListView, optionally sorted,
 * and reports a tapped item to a listener or, without one, as an "event_dialog" bus event, then
 * dismisses. Configuration such as picker id, layouts, sort mode, divider style, icons and hint
 * lives in fields that onSaveInstanceState writes and onCreate restores. onCreateView inflates the
 * layout and finds the list, and onActivityCreated then builds the adapter and loads items, so
 * refreshItems works only after both. A tap runs onItemClicked, then selectItem,
 * selectItemWithPayload and notifyPicked.
 */
package com.oblavia.android.apps.live.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.Utility;

import java.text.Collator;
import java.util.Comparator;
import java.util.List;

/**
 * Shows a list picker in a dialog.
 */
public abstract class ListPickerFragment extends BaseDialog {

    /**
     * Used instead of the bus event when set; gets the picker id, the tapped item's id and the
     * payload, which is null when reached via selectItem.
     */
    public interface ItemPickedListener {
        void onItemPicked(int pickerId, long itemId, String itemPayload);
    }

    /**
     * Not kept in saved state, so after recreation picks go to the event bus unless a listener is
     * set again.
     */
    private ItemPickedListener listener = null;
    private int pickerId = -1;
    private int dialogLayoutId = -1;
    private int itemLayoutId = -1;
    /**
     * 1 sorts by id, 2 by priority then text; any other value keeps the order loadItems returned.
     */
    private int sortMode = -1;
    /**
     * 1 removes the list dividers; other values keep the layout's.
     */
    private int dividerStyle = -1;
    private boolean iconsEnabled = false;
    private String currentHint = null;
    
    /**
     * Last list returned by loadItems; the same objects back the adapter, and click handling reads
     * checked, locked and type from them.
     */
    private List<ListPickerItem> items;
    private ListView listView;
    private ListPickerAdapter adapter;

    /**
     * Ascending id.
     */
    private final static Comparator<ListPickerItem> ID_ORDER = (o1, o2) -> Long.compare(o1.id, o2.id);

    /**
     * Higher priority first, then pinned before unpinned, then null text before any text, then the
     * default Collator's text order.
     */
    private final static Comparator<ListPickerItem> PRIORITY_THEN_TEXT_ORDER = new Comparator<ListPickerItem>()
    {
        private final Collator   collator = Collator.getInstance();

        @Override
        public int compare(ListPickerItem object1, ListPickerItem object2)
        {
            if (object1.priority != object2.priority) {
                // Descending: priorities 3 and 1 give 1 - 3 = -2, so the priority-3 item sorts
                // first.
                return object2.priority - object1.priority;
            }
            if (object1.pinned != object2.pinned) {
                return object1.pinned ? -1 : 1;
            }
            if (object1.text == null && object2.text == null) {
                return 0;
            }
            if (object1.text == null && object2.text != null) {
                return -1;
            }
            if (object1.text != null && object2.text == null) {
                return 1;
            }
	        // Collator gives the default locale's ordering rather than raw char codes.
	        return collator.compare(object1.text, object2.text);
        }
    };

    /**
     * Reads the fragment's sortMode and iconsEnabled, so both must be set before items are loaded
     * to take effect.
     */
    public class ListPickerAdapter extends ArrayAdapter<ListPickerItem> {
        
        /**
         * Kept on each row view's tag; itemId maps a tapped row back to its item, and
         * defaultMaxLines holds the layout's value before any item changes it.
         */
        private class ItemViewHolder {
            TextView nameView;
            ImageView iconView;
            ImageView checkedView;
            long itemId;
            int defaultMaxLines;
        }
        
        private final LayoutInflater inflater;
        
        private ListPickerAdapter(Context context) {
            super(context, resolveItemLayout());
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        /**
         * Replaces every row and then sorts in place; a null list empties the picker.
         */
        public void setItems(List<ListPickerItem> newItems) {
            clear();
            if (newItems != null) {
                for (ListPickerItem item : newItems) {
                    add(item);
                }
            }

            if (sortMode == 1) {
                sort(ID_ORDER);
            }
            else if (sortMode == 2) {
                sort(PRIORITY_THEN_TEXT_ORDER);
            }
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rv = convertView;
            ItemViewHolder holder;
            
            // New rows are inflated and their child views cached; recycled rows reuse the holder
            // from their tag, so each field below must be reset for every item.
            if (convertView == null) {
                holder = new ItemViewHolder();
                rv = inflater.inflate(resolveItemLayout(), parent, false);
                holder.iconView = rv.findViewById(R.id.listPicker_itemIcon);
                holder.nameView = rv.findViewById(R.id.listPicker_itemName);
                holder.checkedView = rv.findViewById(R.id.listPicker_checkedIcon);
                // Read right after inflation, before any setMaxLines, so later items can restore
                // it.
                holder.defaultMaxLines = holder.nameView.getMaxLines();
                rv.setTag(holder);
            }
            else {
                holder = (ItemViewHolder) rv.getTag();
            }

            ListPickerItem item = getItem(position);
            
            String text = item.text;

            int iconResId = item.iconRes;
            Bitmap iconBitmap = item.iconBitmap;
            int lines = item.maxLines;
            if (!iconsEnabled) {
                holder.iconView.setVisibility(View.GONE);
            }
            else {
                // With neither a resource nor a bitmap, the image is cleared so a recycled row
                // drops its old icon, and the drawable, if any, shows as background.
                if (iconResId == -1 && iconBitmap == null) {
                    holder.iconView.setImageDrawable(null);
                    if (item.iconDrawable != null) {
                        holder.iconView.setVisibility(View.VISIBLE);
                        holder.iconView.setBackgroundDrawable(item.iconDrawable);
                    } else {
                        holder.iconView.setBackgroundDrawable(null);
                    }
                } else {
                    holder.iconView.setVisibility(View.VISIBLE);
                    // A bitmap takes precedence over a resource id when both are set.
                    if (iconBitmap != null) {
                        holder.iconView.setImageBitmap(iconBitmap);
                    } else {
                        holder.iconView.setImageResource(iconResId);
                    }
                }
            }

            Utility.setCheckmarkIconDefault(holder.checkedView, item.checked);

            // Values above 1 are applied; a one-line item gets the layout's own line setting.
            if (lines > 1) {
                holder.nameView.setMaxLines(lines);
            } else if (holder.defaultMaxLines > 0) {
                holder.nameView.setMaxLines(holder.defaultMaxLines);
            }

            holder.nameView.setText(text != null ? text : "");
            // Stored so a tap can find the item by id regardless of sorting.
            holder.itemId = item.id;

	        DesignTheme.applyDarkThemeToView(rv);

            return rv;
        }
    }

    /**
     * Each item can have an optional icon, in one of three formats:
     * resource id
     * bitmap
     * drawable
     */
    public static class ListPickerItem {
        public long id = -1;
        public String text = null;
        public int maxLines = 1;
        public int iconRes = -1;
        public Bitmap iconBitmap = null;
        public Drawable iconDrawable = null;
        public boolean checked = false;
        public int priority = 0;
        public boolean pinned = false;
        /** 2: multi-select item, a tap on it while checked still reaches selectItem */
        public int type = 0;
        /** a locked item ignores taps */
        public boolean locked = false;
    }

    /**
     * Title for the header; null shows an empty header.
     */
    protected abstract String getHeaderText();

    /**
     * Called when the activity is created and by refreshItems; may return null, which shows an
     * empty list.
     */
    protected abstract List<ListPickerItem> loadItems();
    
    public int getPickerId() {
        return pickerId;
    }

    /**
     * The dialog layout that was set, or the default list picker layout.
     */
    protected int resolveDialogLayout() {
        return dialogLayoutId != -1 ? dialogLayoutId : R.layout.dialog_listpicker;
    }
    
    /**
     * The item layout that was set, or the default list picker item layout.
     */
    private int resolveItemLayout() {
        return itemLayoutId != -1 ? itemLayoutId : R.layout.item_listpicker;
    }

    protected void dismissPicker() {
        dismiss();
    }

    protected void selectItem(long id) {
        selectItemWithPayload(id, null);
    }

    /**
     * The bundle carries the picker id, item id and, when given, the payload; the picker is
     * dismissed whether or not a listener took the pick.
     */
    protected void selectItemWithPayload(long id, String payload) {
        // Without a listener, the pick is published as an event
        if (!notifyPicked(id, payload)) {
            Bundle args = new Bundle();
            args.putInt("Tech149ListPicker_fickerId", pickerId);
            args.putLong("Tech149ListPicker_itemId", id);
            if (payload != null) {
                args.putString("Tech149ListPicker_itemPayload", payload);
            }
            EventBus.publish("event_dialog", args);
        }
        dismissPicker();
    }
    
    /**
     * Only valid after onActivityCreated has built the adapter; sorting follows the current
     * sortMode.
     */
    protected void refreshItems() {
        this.items = loadItems();
        adapter.setItems(items);
    }
    
    /**
     * Applies when items next load, at creation or on refreshItems.
     */
    public void setSortMode(int sortMode) {
        this.sortMode = sortMode;
    }
    
    /**
     * Call this if you add icons into your list picker's items
     */
    protected void enableIcons() {
        // Read by getView on every row and kept in saved state; without it icon views are hidden.
        this.iconsEnabled = true;
    }

    /**
     * Read in onCreateView, so it must be set before the view is created to show.
     */
    public void setCurrentHint(String hint)
    {
        currentHint = hint;
    }

    public void setListener(ItemPickedListener listener) {
        this.listener = listener;
    }

    public void setPickerId(int pickerId) {
        this.pickerId = pickerId;
    }
    
    public void setDialogLayoutId(int dialogLayoutId) {
        this.dialogLayoutId = dialogLayoutId;
    }
    
    /**
     * Runs after onCreateView has assigned listView; the adapter uses the activity as its context.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        adapter = new ListPickerAdapter(getActivity());
        items = loadItems();
        adapter.setItems(items);
        listView.setAdapter(adapter);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Keys must match those written in onSaveInstanceState; a missing key falls back to the
        // field's default.
        if (savedInstanceState != null) {
            // Slurp state into memory
            pickerId = savedInstanceState.getInt("Tech149ListPicker_fickerId", -1);
            dialogLayoutId = savedInstanceState.getInt("Tech149ListPicker_resourceId", -1);
            itemLayoutId = savedInstanceState.getInt("Tech149ListPicker_itemResourceId", -1);
            sortMode = savedInstanceState.getInt("Tech149ListPicker_listComparator", -1);
            dividerStyle = savedInstanceState.getInt("Tech149ListPicker_dividerStyle", -1);
            iconsEnabled = savedInstanceState.getBoolean("Tech149ListPicker_hasIcon", false);
            currentHint = savedInstanceState.getString("Tech149ListPicker_currentHint");
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rv = inflater.inflate(resolveDialogLayout(), container, false);
        bindRootLayout(rv);
        TextView nameView = rv.findViewById(R.id.listpicker_header);
        TextView hintView = rv.findViewById(R.id.listpicker_hint);
        Button closeButton = rv.findViewById(R.id.listpicker_close);
        listView = rv.findViewById(R.id.listpicker_list);
        listView.setOnItemClickListener((parent,view,position,id)-> onItemClicked(parent,view,position,id));
        // Setting height to 0 as well as clearing the drawable leaves no gap between rows.
        if (dividerStyle == 1) {
            listView.setDivider(null);
            listView.setDividerHeight(0);
        }

        closeButton.setBackgroundResource(getButtonBackground());
        closeButton.setOnClickListener(closeView -> onCloseClicked(closeView));

        String titleText = getHeaderText();
        nameView.setText(titleText != null ? titleText : "");
        if (hintView != null) {
            Utility.setTextOrHide(hintView, currentHint);
        }

        onContentCreated(rv);
        
        // Back and outside touches don't dismiss; only the close button or a pick closes the
        // dialog.
        setCancelable(false);

        DesignTheme.applyDarkDialogTheme(rv);

        return rv;
    }
    
    /**
     * Hook called after the header, hint and list are bound and before the dark theme is applied.
     */
    protected void onContentCreated(View root) {
        // Override if we need to
    }

    private void onItemClicked(AdapterView<?> parent, View view, int position, long id) {
        ListPickerAdapter.ItemViewHolder holder = (ListPickerAdapter.ItemViewHolder) view.getTag();
        // Rows without a holder tag are ignored.
        if (holder == null) { return; }
        ListPickerItem item = findItem(holder.itemId);
        if (item != null && item.locked) { return; }
        // A checked item is not picked again unless it is type 2; an id with no matching item
        // counts as unchecked and is selected.
        if (isItemChecked(holder.itemId) && (item == null || item.type != 2)) { return; }
        selectItem(holder.itemId);
    }
    
    /**
     * The first item with the id decides; unknown ids are unchecked.
     */
    private boolean isItemChecked(long id) {
        if (items == null || items.isEmpty()) { return false; } 
        for (ListPickerItem item : items) {
            if (item.id != id) { continue; }
            return item.checked;
        }
        return false;
    }

    private ListPickerItem findItem(long id) {
        if (items == null) { return null; }
        for (ListPickerItem item : items) {
            if (item.id == id) { return item; }
        }
        return null;
    }

    private void onCloseClicked(View view) {
        dismissPicker();
    }

    /**
     * Saves configuration only; items are reloaded through loadItems when the fragment is
     * recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Tech149ListPicker_fickerId", pickerId);
        outState.putInt("Tech149ListPicker_resourceId", dialogLayoutId);
        outState.putInt("Tech149ListPicker_itemResourceId", itemLayoutId);
        outState.putInt("Tech149ListPicker_listComparator", sortMode);
        outState.putInt("Tech149ListPicker_dividerStyle", dividerStyle);
        outState.putBoolean("Tech149ListPicker_hasIcon", iconsEnabled);
        // A missing hint key reads back as null in onCreate, matching the field's default.
        if (currentHint != null) {
            outState.putString("Tech149ListPicker_currentHint", currentHint);
        }
    }
    
    /**
     * Returns true when a listener took the pick, which stops the bus event; subclasses may
     * override to route picks elsewhere.
     */
    protected boolean notifyPicked(long id, String payload) {
        if (listener != null) {
            listener.onItemPicked(pickerId, id, payload);
            return true;
        }
        return false;
    }
    
    /**
     * Counts checked items in the last loaded list; 0 before loading or when empty.
     */
    int countCheckedItems() {
        if (items == null || items.isEmpty()) { return 0; }
        int rv = 0;
        for (ListPickerItem i : items) {
            if (!i.checked) {
                continue;
            }
            ++rv;
        }
        return rv;
    }
}
