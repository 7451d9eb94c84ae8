/*
 * Offers a fixed list of snooze lengths in minutes as a single-choice picker on top of
 * ListPickerFragment, with the value passed to newInstance shown as checked. loadItems builds one
 * item per duration via createSnoozeItem, and formatSnoozeLabel turns a minute count into a
 * minute, hour, day or week label. The selected value survives recreation through the saved
 * instance state.
 */
package com.oblavia.android.apps.live;

import android.content.Context;
import android.os.Bundle;

import com.oblavia.android.apps.live.widget.ListPickerFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NotificationSnoozeDialogFragment extends ListPickerFragment {
    /**
     * -1 matches none of the offered durations, so no item is checked until a real value is set.
     */
    private int selectedMinutes = -1;

    /**
     * These format strings are loaded lazily from the first context passed to formatSnoozeLabel
     * and then kept for the life of the class.
     */
    private static String snoozeMinFormat;
    private static String snoozeHourFormat;
    private static String snoozeDayFormat;
    private static String snoozeWeekFormat;

    private ListPickerItem createSnoozeItem(int snoozeMin) {
        ListPickerItem snoozeItem = new ListPickerItem();
        // The minute count doubles as the item id, and the checked state is found by comparing
        // that id with selectedMinutes.
        snoozeItem.id = snoozeMin;
        snoozeItem.checked = snoozeItem.id == selectedMinutes;
        snoozeItem.text = formatSnoozeLabel(getContext(), snoozeMin);

        return snoozeItem;
    }

    /**
     * Picks the largest unit whose threshold the value reaches and divides with integer division,
     * so 90 gives 1 hour, 2880 gives 2 days and 20160 gives 2 weeks; Locale.US fixes number
     * formatting regardless of device locale.
     */
    static String formatSnoozeLabel(Context context, int snoozeMin)
    {
        if (snoozeMinFormat == null) {
            snoozeMinFormat = context.getString(R.string.notification_snoozeMin);
        }
        if (snoozeHourFormat == null) {
            snoozeHourFormat = context.getString(R.string.notification_snoozeHour);
        }
        if (snoozeDayFormat == null) {
            snoozeDayFormat = context.getString(R.string.notification_snoozeDay);
        }
        if (snoozeWeekFormat == null) {
            snoozeWeekFormat = context.getString(R.string.notification_snoozeWeek);
        }

        if (snoozeMin < 60) {
            return String.format(Locale.US, snoozeMinFormat, snoozeMin);
        }
        if (snoozeMin < 24*60) {
            int hour = snoozeMin/60;
            return String.format(Locale.US, snoozeHourFormat, hour);
        }
        if (snoozeMin < 7*24*60) {
            int day = snoozeMin/(24*60);
            return String.format(Locale.US, snoozeDayFormat, day);
        }

        int week = snoozeMin/(7*24*60);
        return String.format(Locale.US, snoozeWeekFormat, week);
    }

    public static NotificationSnoozeDialogFragment newInstance(int snoozeMin) {
        NotificationSnoozeDialogFragment dialog = new NotificationSnoozeDialogFragment();
        dialog.selectedMinutes = snoozeMin;

        dialog.setRatios(0.9, 0.75);
        return dialog;
    }

    @Override
    protected String getHeaderText() {
        return getString(R.string.notification_snoozeHeader);
    }

    @Override
    protected List<ListPickerItem> loadItems() {
        List<ListPickerItem> items = new ArrayList<ListPickerItem>();
        items.add(createSnoozeItem(5));
        items.add(createSnoozeItem(10));
        items.add(createSnoozeItem(15));
        items.add(createSnoozeItem(30));
        items.add(createSnoozeItem(45));
        items.add(createSnoozeItem(60));
        items.add(createSnoozeItem(120));
        items.add(createSnoozeItem(180));
        items.add(createSnoozeItem(240));
        items.add(createSnoozeItem(360));
        items.add(createSnoozeItem(720));
        items.add(createSnoozeItem(1440));
        items.add(createSnoozeItem(2880));
        items.add(createSnoozeItem(10080));
        items.add(createSnoozeItem(20160));
        return items;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the choice after recreation; without saved state the value set by newInstance
        // is kept.
        if (savedInstanceState != null) {
            selectedMinutes = savedInstanceState.getInt("NotificationSnoozeDialogFragment_snoozeMin", -1);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("NotificationSnoozeDialogFragment_snoozeMin", selectedMinutes);
    }
}
