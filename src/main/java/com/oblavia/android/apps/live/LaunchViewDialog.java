/*
 * Shows a picker of the screens the app can open at launch, each with an icon tinted in the accent
 * color, and a checkmark tied to the activity's launch-from-widgets setting. loadItems builds the
 * rows through createItem, which reads the host activity's current launch fragment id so that the
 * matching row comes out checked. onContentCreated wires the checkmark, and the header text and
 * layout come from the two small overrides. Every member casts getActivity() to MainActivity, so
 * the dialog only works when hosted by that activity.
 */
package com.oblavia.android.apps.live;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.widget.ListPickerFragment;

import java.util.ArrayList;
import java.util.List;

public class LaunchViewDialog extends ListPickerFragment {
    /**
     * Builds one row. It is checked only when its id equals the activity's current launch fragment
     * id, so at most one row is checked, or none if the stored id matches no row. Titles may wrap
     * to two lines.
     */
    private ListPickerFragment.ListPickerItem createItem(int id, String text, Bitmap source) {
        int fragmentId = ((MainActivity) getActivity()).getLaunchFragmentId();
        ListPickerFragment.ListPickerItem item = new ListPickerFragment.ListPickerItem();
        item.id = id;
        item.text = text;
        item.iconBitmap = Utility.applyLightingFilter(source, getAccentColor());
        item.checked = (item.id == fragmentId);
        item.maxLines = 2;
        return item;
    }

    /**
     * Icons are switched on at creation, which matches the tinted bitmap that every row carries.
     */
    public static LaunchViewDialog newInstance() {
        LaunchViewDialog fragment = new LaunchViewDialog();
        fragment.enableIcons();
        return fragment;
    }

    @Override
    public void onContentCreated(View view) {
        // A null activity means the fragment is detached, so the checkmark is left without a
        // listener rather than failing on the cast.
        final MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;

        final ImageView applyView = (ImageView) view.findViewById(R.id.launchView_applyForLaunchesFromWidget);
        Utility.setCheckmarkIconDefault(applyView, activity.isLaunchFromWidgets());

        applyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After saving, the icon is redrawn from isLaunchFromWidgets rather than from a
                // local flag, so it always shows what the activity now reports.
                activity.saveApplyFromWidgets();
                Utility.setCheckmarkIconDefault(applyView, activity.isLaunchFromWidgets());
            }
        });
    }

    @Override
    protected String getHeaderText() {
        return getResources().getString(R.string.personalize_launchViewText);
    }

    @Override
    protected List<ListPickerItem> loadItems() {
        // Each call decodes fresh bitmaps. The ids passed to createItem are compared with
        // getLaunchFragmentId, so adding a row needs the matching fragment id; 25 is also the
        // month view id that YearAdapter publishes.
        Resources resources = getResources();
        Bitmap itemBitmap;
        List<ListPickerItem> items = new ArrayList<>();

        // item ids are the fragment ids of the launch views
        itemBitmap = BitmapFactory.decodeResource(resources, R.drawable.launchview_home_28);
        items.add(createItem(0, resources.getString(R.string.personalize_launchViewHome), itemBitmap));

        itemBitmap = BitmapFactory.decodeResource(resources, R.drawable.launchview_list_28);
        items.add(createItem(14, resources.getString(R.string.menuOption_eventListView), itemBitmap));

        itemBitmap = BitmapFactory.decodeResource(resources, R.drawable.launchview_column_28);
        items.add(createItem(21, resources.getString(R.string.menuOption_eventDayView), itemBitmap));

        itemBitmap = BitmapFactory.decodeResource(resources, R.drawable.launchview_grid2_28);
        items.add(createItem(34, resources.getString(R.string.menuOption_eventWeekView), itemBitmap));

        itemBitmap = BitmapFactory.decodeResource(resources, R.drawable.launchview_grid_28);
        items.add(createItem(25, resources.getString(R.string.menuOption_eventMonthView), itemBitmap));

        itemBitmap = BitmapFactory.decodeResource(resources, R.drawable.launchview_birthday_28);
        items.add(createItem(17, resources.getString(R.string.menuOption_birthdays), itemBitmap));

        itemBitmap = BitmapFactory.decodeResource(resources, R.drawable.menu_todos_28);
        items.add(createItem(40, resources.getString(R.string.menuOption_toDos), itemBitmap));

        return items;
    }

    @Override
    protected int resolveDialogLayout() {
        return R.layout.dialog_launchview;
    }
}
