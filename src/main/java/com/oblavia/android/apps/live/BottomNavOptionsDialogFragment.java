package com.oblavia.android.apps.live;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.widget.ListPickerFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog fragment for managing which items appear in the bottom navigation bar
 */
public class BottomNavOptionsDialogFragment extends ListPickerFragment {

    /**
     * Static, so these are shared by every instance. loadItems decodes only the icons still null,
     * so each one is decoded once per process.
     */
    private static Bitmap homeIcon, eventsIcon, birthdayIcon, todosIcon, notificationsIcon;
    /**
     * Bitmask of the checked items. Each item id is one bit: 1, 2, 4, 8 or 16.
     */
    private int options;

    /**
     * Method which generates an item for this picker
     *
     * @param id       The id of the item
     * @param title    The title of the item
     * @param icon     The icon for the item
     * @param editable Whether or not the item is editable
     * @return The new ListPickerItem
     */
    private ListPickerItem createItem(int id, String title, Bitmap icon, boolean editable) {
        ListPickerItem item = new ListPickerItem();
        item.id = id;
        item.text = title;
        item.iconBitmap = Utility.applyLightingFilter(icon, getAccentColor());
        // An item is checked when its bit is set. For example, options 5 checks Events (1) and
        // Birthdays (4).
        item.checked = Utility.hasFlag(options, id);
        // Events and Home are created with editable false, so they are locked.
        item.locked = !editable;
        item.type = 2;
        return item;
    }

    /**
     * Method which generates a new BottomNavOptionsDialogFragment
     *
     * @param options Option flags denoting which items to check
     * @return The new dialog
     */
    public static BottomNavOptionsDialogFragment newInstance(int options) {
        BottomNavOptionsDialogFragment picker = new BottomNavOptionsDialogFragment();
        picker.enableIcons();
        // This is assigned before onCreate. On recreation, onCreate overwrites it with the saved
        // value.
        picker.options = options;
        return picker;
    }

    @Override
    protected String getHeaderText() {
        return getResources().getString(R.string.personalize_bottomNavigationText);
    }

    @Override
    protected List<ListPickerItem> loadItems() {
        //	Load icons
        Resources resources = getResources();
        if (homeIcon == null)
            homeIcon = BitmapFactory.decodeResource(resources, R.drawable.launchview_home_28);
        if (eventsIcon == null)
            eventsIcon = BitmapFactory.decodeResource(resources, R.drawable.launchview_list_28);
        if (birthdayIcon == null)
            birthdayIcon = BitmapFactory.decodeResource(resources, R.drawable.launchview_birthday_28);
        if (todosIcon == null)
            todosIcon = BitmapFactory.decodeResource(resources, R.drawable.menu_todos_28);
        if (notificationsIcon == null)
            notificationsIcon = BitmapFactory.decodeResource(resources, R.drawable.menu_notifications_28);

        //	Load options
        List<ListPickerItem> items = new ArrayList<ListPickerItem>();
        // The ids must stay distinct powers of two, or the XOR toggle in selectItem would flip
        // several items at once.
        items.add(createItem(1, resources.getString(R.string.personalize_bottomNavigationOptionEvents), eventsIcon, false));
        items.add(createItem(2, resources.getString(R.string.personalize_bottomNavigationOptionHome), homeIcon, false));
        items.add(createItem(4, resources.getString(R.string.personalize_bottomNavigationOptionBirthdays), birthdayIcon, true));
        items.add(createItem(8, resources.getString(R.string.personalize_bottomNavigationOptionToDos), todosIcon, true));
        items.add(createItem(16, resources.getString(R.string.notifications), notificationsIcon, true));
        return items;
    }

    @Override
    protected void dismissPicker() {
        //	Inform listener, if present
        if (!notifyPicked(options, null)) {
            //	Send custom dialog event
            Bundle data = new Bundle();
            data.putInt("Tech149ListPicker_fickerId", getPickerId());
            // The whole bitmask is sent as the item id, widened to long.
            data.putLong("Tech149ListPicker_itemId", options);
            EventBus.publish("event_dialog", data);
        }
        //	Let base class dismiss itself
        super.dismissPicker();
    }

    @Override
    protected void selectItem(long itemId) {
        int bottomNavigationOptionId = (int) itemId;
        // Id 0 clears every bit, including those of the locked items.
        if (bottomNavigationOptionId == 0)
            //	Reset selected options to 0
            options = 0;
        else
            options ^= bottomNavigationOptionId;
        refreshItems();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //	Load instance state, if present
        if (savedInstanceState != null)
            options = savedInstanceState.getInt("BottomNavOptionsDialogFragment_currentOptions", 0);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("BottomNavOptionsDialogFragment_currentOptions", options);
    }
}
