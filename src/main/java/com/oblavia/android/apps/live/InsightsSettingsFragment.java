/*
 * Edits the options for an insights report: a date range, a data type, a grouping, and whether
 * multi-day events count once. resetViews builds one row per option, and each row opens a picker
 * only after checkProAccess passes. List-picker results arrive through an "event_dialog"
 * subscription that is active only between onResume and onPause; date results arrive through
 * onDateChosen. On apply, onCloseClicked puts the dates in order, converts them to Julian days,
 * and leaves the settings as a pending "event_dialog" bundle. Dates are held and saved as
 * milliseconds.
 */
package com.oblavia.android.apps.live;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.oblavia.android.apps.live.calutil.CalendarUtil;
import com.oblavia.android.apps.live.calutil.EventDateTimeText;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.Subscription;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.listitem.ListItem;
import com.oblavia.android.apps.live.listitem.ProVersionItem;
import com.oblavia.android.apps.live.listitem.SectionHeaderItem;
import com.oblavia.android.apps.live.listitem.SettingButtonItem;
import com.oblavia.android.apps.live.listitem.SettingCheckboxItem;
import com.oblavia.android.apps.live.widget.DatePickerFragment;
import com.oblavia.android.apps.live.widget.TextPickerDialog;

import java.util.Calendar;
import java.util.HashMap;

public class InsightsSettingsFragment extends CalEventDetailFragment implements DatePickerFragment.DateSetCallback {

    private SettingButtonItem startDateItem;
    private SettingButtonItem endDateItem;
    private SettingButtonItem dataTypeItem;
    private SettingButtonItem groupByItem;
    private SettingCheckboxItem countMultiDaysItem;
    private Subscription eventListener;

    /**
     * Held in milliseconds; setDateRange and onCloseClicked convert to and from Julian day
     * numbers.
     */
    private long startDate = System.currentTimeMillis();
    private long endDate = System.currentTimeMillis();
    /**
     * 0 and 1 are the keys offered by showDataTypePicker; resetViews shows the multi-day checkbox
     * only for 0.
     */
    private int dataType = 0;
    private int groupBy = 0;
    private boolean countMultiDayEventsAsSingleEvent = true;

    /**
     * Counts whole days between the two dates, truncated and taken as an absolute value, so their
     * order does not matter. Example: a gap of 366 days is accepted, but 367 days gives 367 > 366,
     * shows a message and returns false.
     */
    private boolean isDateRangeValid(long startDate, long endDate) {

        int checkDays = 366;

        int daysDiff = Math.abs((int) ((endDate - startDate) / 86400000L));

        if (daysDiff > checkDays) {
            Utility.showMessage(activity, getString(R.string.insights_maxDateRangeExceeded));
            return false;
        }
        else {
            return true;
        }

    }

    /**
     * When billing is not ready, shows a dialog whose positive button publishes a fragment-switch
     * event with id 62, and returns false so the caller aborts. Otherwise it returns true with no
     * UI.
     */
    private boolean checkProAccess() {

        if (activity.isBillingReady() == false) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, DesignTheme.getAlertDialogStyle());
            builder.setTitle(getString(R.string.titlebar_ProVersion));
            builder.setMessage(getString(R.string.insights_settingsNoPurchase));
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.learn_more, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("MainActivity_fragmentNew", 62);
                    EventBus.publish("event_fragment", bundle);
                }
            });
            builder.setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // do nothing
                }
            });

            builder.create().show();
            return false;
        }
        return true;
    }

    public static InsightsSettingsFragment newInstance() {
        InsightsSettingsFragment fragment = new InsightsSettingsFragment();
        // The shared close button is labelled Apply, since onCloseClicked submits the settings.
        fragment.setButtonText(R.string.apply);
        return fragment;
    }

    /**
     * Applies a list-picker result to the field chosen by the picker id. A missing item id (-1) is
     * ignored.
     */
    private void handlePickerResult(Bundle bundle) {

        if (bundle == null) {
            return;
        }
        int pickerId = bundle.getInt("Tech149ListPicker_fickerId", -1);
        long itemIndex = bundle.getLong("Tech149ListPicker_itemId", -1L);

        if (itemIndex == -1L) {
            return;
        }
        switch (pickerId) {
            case 801:
                // resetViews is needed here because whether the checkbox row exists depends on
                // dataType.
                dataType = (int) itemIndex;
                resetViews();
                break;

            case 802:
                groupBy = (int) itemIndex;
                break;

            default:
                break;
        }
        updateSummaries();
    }

    @SuppressLint("UseSparseArrays")
    private void showDataTypePicker() {

        if (checkProAccess() == false) {
            return;
        }
        HashMap<Integer, String> map = new HashMap<>();
        map.put(0, getString(R.string.insights_settingsDataTypeCountLong));
        map.put(1, getString(R.string.insights_settingsDataTypeTimeLong));

        // The current dataType is preselected; picker id 801 routes the result back to the
        // dataType case in handlePickerResult.
        TextPickerDialog picker = TextPickerDialog.newInstance(map, dataType);
        picker.setHeader(getString(R.string.insights));
        picker.setCurrentHint(getString(R.string.insights_settingsDataType));
        picker.setPickerId(801);
        picker.setSortMode(1);
        picker.setRatios(0.9, 0.6);
        picker.show(activity.getSupportFragmentManager(), "pickInsightsDataType");
    }

    @SuppressLint("UseSparseArrays")
    private void showGroupByPicker() {

        if (checkProAccess() == false) {
            return;
        }
        HashMap<Integer, String> map = new HashMap<>();
        map.put(0, getString(R.string.calendar));
        map.put(1, getString(R.string.category));

        TextPickerDialog picker = TextPickerDialog.newInstance(map, groupBy);
        picker.setHeader(getString(R.string.insights));
        picker.setCurrentHint(getString(R.string.insights_settingsGroupBy));
        picker.setPickerId(802);
        picker.setSortMode(1);
        picker.setRatios(0.9, 0.6);
        picker.show(activity.getSupportFragmentManager(), "pickInsightsGroup");
    }

    /**
     * Request 0 edits the start date and request 1 the end date; onDateChosen dispatches on the
     * same codes.
     */
    private void showDatePicker(int request, long defaultDate) {

        if (checkProAccess() == false) {
            return;
        }
        DatePickerFragment picker = new DatePickerFragment();
        picker.setRequest(request, defaultDate);
        picker.setCallback(this);
        picker.show(activity.getSupportFragmentManager(), "datePicker");
    }

    @Override
    public void onCloseClicked() {

        if (checkProAccess() == false) {
            return;
        }
        // Swaps the dates when the end comes first, e.g. a start five days after the end, so
        // receivers always get start <= end.
        if (endDate < startDate) {
            long aswap = startDate;
            startDate = endDate;
            endDate = aswap;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("Tech149ListPicker_fickerId", getPickerId());
        // Item id 0 rather than -1, so receivers that ignore -1 accept this bundle.
        bundle.putLong("Tech149ListPicker_itemId", 0L);
        bundle.putInt("CalEventDetailInsightsSettingsFragment_startDate", CalendarUtil.toJulianDay(startDate));
        bundle.putInt("CalEventDetailInsightsSettingsFragment_endDate", CalendarUtil.toJulianDay(endDate));
        bundle.putInt("CalEventDetailInsightsSettingsFragment_dataType", dataType);
        bundle.putInt("CalEventDetailInsightsSettingsFragment_group", groupBy);
        bundle.putBoolean("CalEventDetailInsightsSettingsFragment_countMultiDayEventsAsSingleEvent", countMultiDayEventsAsSingleEvent);
        EventBus.setPendingEvent("event_dialog", bundle);

        super.onCloseClicked();
    }

    /**
     * Writes the current field values into the rows. The checkbox is refreshed only for dataType
     * 0, the only case in which resetViews inflates it; unknown dataType or groupBy values leave
     * the row text unchanged.
     */
    void updateSummaries() {

        startDateItem.setText(EventDateTimeText.formatDate(startDate, true));
        endDateItem.setText(EventDateTimeText.formatDate(endDate, true));

        if (dataType == 0) {
            dataTypeItem.setText(getString(R.string.insights_settingsDataTypeCountShort));
            countMultiDaysItem.setChecked(countMultiDayEventsAsSingleEvent);
        }
        else if (dataType == 1) {
            dataTypeItem.setText(getString(R.string.insights_settingsDataTypeTimeShort));
        }

        if (groupBy == 0) {
            groupByItem.setText(getString(R.string.calendar));
        }
        else if (groupBy == 1) {
            groupByItem.setText(getString(R.string.category));
        }
    }

    void setCountMultiDays(boolean isCheck) {
        countMultiDayEventsAsSingleEvent = isCheck;
    }

    void setDataType(int type) {
        dataType = type;
    }

    void setGroupBy(int groupBy) {
        this.groupBy = groupBy;
    }

    /**
     * Takes Julian day numbers, the same form onCloseClicked sends, and stores them as
     * milliseconds.
     */
    void setDateRange(int startDate, int endDate) {
        this.startDate = CalendarUtil.julianDayToMillis(startDate);
        this.endDate = CalendarUtil.julianDayToMillis(endDate);
    }

    @Override
    public void onActivityCreated(Bundle b) {

        super.onActivityCreated(b);

        activity.setTitleCenter(getString(R.string.settings));

        // Only created here; onResume subscribes it and onPause unsubscribes it.
        eventListener = new Subscription("CalEventDetailInsightsSettingsFragment", "event_dialog");
        eventListener.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String event, Bundle bundle) {
                handlePickerResult(bundle);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Defaults match the field initialisers: both dates fall back to now, with count and
        // calendar grouping.
        if (savedInstanceState != null) {
            startDate = savedInstanceState.getLong("CalEventDetailInsightsSettingsFragment_startDate", System.currentTimeMillis());
            endDate = savedInstanceState.getLong("CalEventDetailInsightsSettingsFragment_endDate", System.currentTimeMillis());
            dataType = savedInstanceState.getInt("CalEventDetailInsightsSettingsFragment_dataType", 0);
            groupBy = savedInstanceState.getInt("CalEventDetailInsightsSettingsFragment_group", 0);
            countMultiDayEventsAsSingleEvent = savedInstanceState.getBoolean("CalEventDetailInsightsSettingsFragment_countMultiDayEventsAsSingleEvent", true);
        }
    }

    @Override
    public void onPause() {

        super.onPause();
        EventBus.unsubscribe(eventListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the rows before subscribing, so values restored or changed while paused are
        // shown.
        updateSummaries();
        EventBus.subscribe(eventListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        outState.putLong("CalEventDetailInsightsSettingsFragment_startDate", startDate);
        outState.putLong("CalEventDetailInsightsSettingsFragment_endDate", endDate);
        outState.putInt("CalEventDetailInsightsSettingsFragment_dataType", dataType);
        outState.putInt("CalEventDetailInsightsSettingsFragment_group", groupBy);
        outState.putBoolean("CalEventDetailInsightsSettingsFragment_countMultiDayEventsAsSingleEvent", countMultiDayEventsAsSingleEvent);
    }

// ----------
// DateSetCallback
// ----------

    @Override
    public void onDateChosen(int requestCode, int year, int month, int day) {

        // Only year, month and day are set, so the time of day stays at the current time; month is
        // zero-based as in java.util.Calendar.
        long ldate;
        Calendar fcal = Calendar.getInstance();
        fcal.set(year, month, day);
        ldate = fcal.getTimeInMillis();

        // A date that would make the range longer than 366 days is rejected and the old value
        // kept, but the summaries are still redrawn.
        if (requestCode == 0) {
            if (isDateRangeValid(ldate, endDate) == true) {
                startDate = ldate;
            }
        }
        else if (requestCode == 1) {
            if (isDateRangeValid(startDate, ldate) == true) {
                endDate = ldate;
            }
        }
        updateSummaries();
    }

    @Override
    protected void resetViews() {

        super.resetViews();

        // Shows the pro-version row only when billing is not ready and purchase details exist.
        if (activity.isBillingReady() == false && activity.getPurchaseDetails() != null) {

            ProVersionItem proItem = new ProVersionItem(activity);
            proItem.createView(inflater, contentItems);
        }

        SectionHeaderItem headerItem = new SectionHeaderItem(this.getString(R.string.insights_settingsDateRangeHeader));
        headerItem.createView(inflater, contentItems);

        startDateItem = new SettingButtonItem(this.getString(R.string.insights_settingsStartDate));
        startDateItem.setActionListener(new ListItem.ActionListener() {
            @Override
            public void onAction() {
                showDatePicker(0, startDate);
            }
        });
        startDateItem.inflate(inflater, contentItems);

        endDateItem = new SettingButtonItem(this.getString(R.string.insights_settingsEndDate));
        endDateItem.setActionListener(new ListItem.ActionListener() {
            @Override
            public void onAction() {
                showDatePicker(1, endDate);
            }
        });
        endDateItem.inflate(inflater, contentItems);

        headerItem = new SectionHeaderItem(this.getString(R.string.insights_settingsDataHeader));
        headerItem.createView(inflater, contentItems);

        dataTypeItem = new SettingButtonItem(this.getString(R.string.insights_settingsDataType));
        dataTypeItem.setActionListener(new ListItem.ActionListener() {
            @Override
            public void onAction() {
                showDataTypePicker();
            }
        });
        dataTypeItem.inflate(inflater, contentItems);

        groupByItem = new SettingButtonItem(this.getString(R.string.insights_settingsGroupBy));
        groupByItem.setActionListener(new ListItem.ActionListener() {
            @Override
            public void onAction() {
                showGroupByPicker();
            }
        });
        groupByItem.inflate(inflater, contentItems);

        countMultiDaysItem = new SettingCheckboxItem(this.getString(R.string.insights_settingsCountMultiDays));
        countMultiDaysItem.setCheckedListener(new ListItem.CheckedListener() {
            @Override
            public void onCheckedChanged(boolean isChecked, ListItem item) {
                // Flips the stored flag instead of reading isChecked; updateSummaries then writes
                // the flag back into the checkbox.
                countMultiDayEventsAsSingleEvent = !countMultiDayEventsAsSingleEvent;
                updateSummaries();
            }
        });

        // The checkbox row is added only for data type 0; handlePickerResult rebuilds the rows
        // whenever the type changes.
        if (dataType == 0) {
            countMultiDaysItem.inflate(inflater, contentItems);
        }
    }

    @Override
    public String getScreenName() {
        return "CalEventDetailInsightsSettingsFragment";
    }

}
