/*
 * Builds a fixed settings list for the temperature unit, weather locations and three daily weather
 * notifications, and keeps each row's summary text in line with the stored settings. Unit changes
 * go through a TextPickerDialog whose result arrives on event_dialog. Notification times go
 * through a TimePickerFragment that calls back onTimeSelected, and locations open another screen
 * through event_fragment. Row fields are set in onCreateView and subscriptions in
 * onActivityCreated; onResume registers the subscriptions and then calls refreshSummaries, which
 * needs the rows. Every change to a notification time reschedules the weather alarm and logs an
 * on, off or edit event.
 */
package com.oblavia.android.apps.live;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.oblavia.android.apps.live.alarm_service.AlarmHandler;
import com.oblavia.android.apps.live.calutil.EventDateTimeText;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.Subscription;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.Tech149Instance;
import com.oblavia.android.apps.live.model.Tech149Profile;
import com.oblavia.android.apps.live.model.Tech149Weather;
import com.oblavia.android.apps.live.screen_widgets.EventWidgetProvider;
import com.oblavia.android.apps.live.listitem.ListItem;
import com.oblavia.android.apps.live.listitem.SettingButtonItem;
import com.oblavia.android.apps.live.listitem.SettingClearItem;
import com.oblavia.android.apps.live.listitem.SettingHintItem;
import com.oblavia.android.apps.live.weather.WeatherNotifications;
import com.oblavia.android.apps.live.widget.ScreenFragment;
import com.oblavia.android.apps.live.widget.TextPickerDialog;
import com.oblavia.android.apps.live.widget.TimePickerFragment;

import java.util.HashMap;

/**
 * Settings for the weather units, locations and the morning/noon/afternoon
 * notifications.
 */

@SuppressLint("UseSparseArrays")
public class PersonalizeWeatherFragment extends ScreenFragment implements TimePickerFragment.TimeSetListener {

    /**
     * Notification rows show the next time or the off text, with a clear button only while a time
     * is set; all row fields are assigned in onCreateView.
     */
    private SettingClearItem morningRow = null;
    private SettingClearItem noonRow = null;
    private SettingClearItem afternoonRow = null;

    private SettingButtonItem tempUnitRow = null;
    private SettingButtonItem locationsRow = null;

    private Subscription titleBarLeftEvent;
    private Subscription dialogEvent;
    private MainActivity activity;

    /**
     * Reads the stored settings and changes only row texts and clear button visibility; runs on
     * resume and after each change.
     */
    private void refreshSummaries() {
        // temperature unit
        int weatherUnits = Tech149Profile.getInt(activity, "weatherUnits", 0);
        // Unit 1 shows Fahrenheit, 2 Celsius, and any other stored value, including the default 0,
        // shows auto.
        switch(weatherUnits) {
        case 1:
            tempUnitRow.setText(getString(R.string.personalize_weatherTempUnitFahrenheit));
            break;
        case 2:
            tempUnitRow.setText(getString(R.string.personalize_weatherTempUnitCelsius));
            break;
        default:
            tempUnitRow.setText(getString(R.string.personalize_auto));
        }

        // locations
        locationsRow.setText(getString(R.string.personalize_manage));

        final String offString = getString(R.string.personalize_off);

        // next notification time
        long morningTime = WeatherNotifications.nextNotificationTime(activity, "weatherNotificationMorning", false);
        morningRow.setText((morningTime == -1) ? offString : EventDateTimeText.formatTimeNow(morningTime));
        morningRow.setClearVisible(morningTime != -1);

        long noonTime = WeatherNotifications.nextNotificationTime(activity, "weatherNotificationNoon", false);
        noonRow.setText((noonTime == -1) ? offString : EventDateTimeText.formatTimeNow(noonTime));
        noonRow.setClearVisible(noonTime != -1);

        long afternoonTime = WeatherNotifications.nextNotificationTime(activity, "weatherNotificationAfternoon", false);
        afternoonRow.setText((afternoonTime == -1) ? offString : EventDateTimeText.formatTimeNow(afternoonTime));
        afternoonRow.setClearVisible(afternoonTime != -1);
    }

    /**
     * Only results from picker 0, the id showUnitPicker sets, are handled. A missing item id (-1)
     * or the unit already stored changes nothing; picking Celsius (2) while 2 is stored, for
     * example, returns here.
     */
    private void handleUnitPicked(Bundle extras) {
        if (extras == null) return;

        int pickerId = extras.getInt("Tech149ListPicker_fickerId", -1);
        long itemId = extras.getLong("Tech149ListPicker_itemId", -1);
        if (pickerId != 0) return;

        int currentUnit = Tech149Profile.getInt(activity, "weatherUnits", 0);
        if ((itemId == -1) || (itemId == currentUnit)) return;

        // After the new unit is stored, the weather cache, default place and padded instances are
        // invalidated, and widgets are asked to update only when any exist, all before the
        // summaries are refreshed.
        Tech149Profile.setInt(activity, "weatherUnits", (int) itemId);

        Tech149Weather.clearWeatherCache();
        Tech149Weather.invalidateDefaultPlace();
        Tech149Instance.invalidatePaddedInstances();
        if (EventWidgetProvider.hasWidgets(activity)) {
            EventWidgetProvider.requestUpdate(activity);
        }

        refreshSummaries();
    }

    private void showUnitPicker() {
        // Keys are the values stored under weatherUnits (0 auto, 1 Fahrenheit, 2 Celsius), so the
        // picked item id is saved as is; the current value is passed as the preselection.
        HashMap<Integer, String> choices = new HashMap<>();
        choices.put(0, getString(R.string.personalize_auto));
        choices.put(2, getString(R.string.personalize_weatherTempUnitCelsius));
        choices.put(1, getString(R.string.personalize_weatherTempUnitFahrenheit));

        final int currentUnit = Tech149Profile.getInt(activity, "weatherUnits", 0);
        TextPickerDialog picker = TextPickerDialog.newInstance(choices, currentUnit);
        picker.setHeader(getString(R.string.personalize_weatherTempUnit));
        // Picker id 0 is what handleUnitPicked checks when the result comes back.
        picker.setPickerId(0);
        picker.setRatios(0.9, 0.5);
        picker.show(activity.getSupportFragmentManager(), "pickWeatherUnit");
    }

    /**
     * Publishes MainActivity_fragmentNew 33 on event_fragment; reached from the locations row and
     * from the no-location dialog.
     */
    private void openLocations() {
        Bundle arguments = new Bundle();
        arguments.putInt("MainActivity_fragmentNew", 33);
        EventBus.publish("event_fragment", arguments);
    }

    /**
     * Without a default weather place no picker opens; a cancelable dialog instead offers to open
     * the locations screen.
     */
    private void pickNotificationTime(String settingName) {
        // make sure we have a location
        if (Tech149Weather.getDefaultPlace(activity) == null) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "PersonalizeWeatherFragment", "setWeatherNotification: notificationPlace=null");
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
            builder.setCancelable(true);
            builder.setMessage(this.getResources().getString(R.string.personalize_weatherNotificationNoLocation));
            builder.setPositiveButton(R.string.personalize_weatherNotificationSetLocation, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openLocations();
                }
            });
            builder.create().show();
            return;
        }

        // Each setting name maps to request code 9, 10 or 11, which onTimeSelected maps back to
        // the same name; any other name returns without opening a picker.
        int pickerId;
        if(Utility.stringEquals(settingName, "weatherNotificationMorning")) {
            pickerId = 9;
        }
        else if(Utility.stringEquals(settingName, "weatherNotificationNoon")) {
            pickerId = 10;
        }
        else if(Utility.stringEquals(settingName, "weatherNotificationAfternoon")) {
            pickerId = 11;
        } else {
            return;
        }

        // Seeds the picker with the slot's time, queried with true where refreshSummaries passes
        // false.
        long lastNotificationTime = WeatherNotifications.nextNotificationTime(activity, settingName, true);
        TimePickerFragment newFragment = new TimePickerFragment();
        newFragment.setTimeTarget(pickerId, lastNotificationTime);
        newFragment.setListener(this);
        newFragment.show(activity.getSupportFragmentManager(), "timePicker");
    }

    /**
     * Deletes the stored time and refreshes the rows so the slot shows off, then reschedules the
     * weather alarm and logs tech149_notif_off.
     */
    private void cancelNotification(String settingName) {
        WeatherNotifications.removeSetting(activity, settingName);
        refreshSummaries();

        AlarmHandler.scheduleWeatherAlarm(activity);
        activity.logEvent(PersonalizeWeatherFragment.class.getSimpleName(), "weather", "tech149_notif_off");
    }

    // interface TimePickerFragment.TimeSetListener

    @Override
    public void onTimeSelected(int timeRequestCode, int hour, int minute) {
        // isNewSetting is read before the new time is stored, so it reflects whether the slot had
        // a time before this pick; unknown request codes return without storing or scheduling.
        final boolean isNewSetting;
        if (timeRequestCode == 9) {
            isNewSetting = WeatherNotifications.nextNotificationTime(activity, "weatherNotificationMorning", false) == -1;
            WeatherNotifications.storeNotificationTime(activity, "weatherNotificationMorning", hour, minute);
        }
        else if (timeRequestCode == 10) {
            isNewSetting = WeatherNotifications.nextNotificationTime(activity, "weatherNotificationNoon", false) == -1;
            WeatherNotifications.storeNotificationTime(activity, "weatherNotificationNoon", hour, minute);
        }
        else if (timeRequestCode == 11) {
            isNewSetting = WeatherNotifications.nextNotificationTime(activity, "weatherNotificationAfternoon", false) == -1;
            WeatherNotifications.storeNotificationTime(activity, "weatherNotificationAfternoon", hour, minute);
        } else {
            return;
        }

        // The alarm is rescheduled only after the new time has been stored.
        AlarmHandler.scheduleWeatherAlarm(activity);

        // A previously empty slot logs tech149_notif_on, an existing one tech149_notif_edit.
        if (isNewSetting) {
            activity.logEvent(PersonalizeWeatherFragment.class.getSimpleName(), "weather", "tech149_notif_on");
        } else {
            activity.logEvent(PersonalizeWeatherFragment.class.getSimpleName(), "weather", "tech149_notif_edit");
        }
        refreshSummaries();
    }

    // ScreenFragment

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity.setTitleCenterResource(R.string.titlebar_Personalize);
        activity.setTitleBarRightButtons(-1);
        activity.setTitleBarLeftButton(R.drawable.titlebar_button_back_48);

        // Both subscriptions are created here and registered only between onResume and onPause.
        titleBarLeftEvent = new Subscription(PersonalizeWeatherFragment.class.getSimpleName(), "event_titleBarLeft");
        titleBarLeftEvent.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String event, Bundle extras) {
                activity.finishOrReturnHome();
            }
        });

        // Every dialog result goes to handleUnitPicked, which filters by picker id.
        dialogEvent = new Subscription(PersonalizeWeatherFragment.class.getSimpleName(), "event_dialog");
        dialogEvent.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String event, Bundle extras) {
                handleUnitPicked(extras);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "PersonalizeWeatherFragment", "onCreateView");
        // The host is cast to MainActivity; every handler and summary lookup uses this field.
        activity = (MainActivity) getActivity();

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_personalize_weather, container, false);

        LinearLayout settingsLayout = (LinearLayout) view.findViewById(R.id.weatherSettings_layout);

        // Rows are added in display order: unit hint, unit, locations, notification hint, then
        // morning, noon and afternoon.
        LinearLayout contentLayout = (LinearLayout) view.findViewById(R.id.weatherSettings_contentLayout);
        (new SettingHintItem(getString(R.string.personalize_weatherHint))).inflate(inflater, contentLayout);

        tempUnitRow = new SettingButtonItem(getString(R.string.personalize_weatherTempUnit));
        tempUnitRow.setActionListener(new ListItem.ActionListener() {
            @Override
            public void onAction() {
                showUnitPicker();
            }
        });
        tempUnitRow.inflate(inflater, contentLayout);

        locationsRow = new SettingButtonItem(getString(R.string.personalize_weatherLocations));
        locationsRow.setActionListener(new ListItem.ActionListener() {
            @Override
            public void onAction() {
                openLocations();
            }
        });
        locationsRow.inflate(inflater, contentLayout);

        (new SettingHintItem(getString(R.string.personalize_weatherNotificationHint))).inflate(inflater, contentLayout);

        // Tapping a notification row picks a time and its clear button removes it; each row passes
        // its own setting name.
        morningRow = new SettingClearItem(getString(R.string.personalize_weatherNotificationMorning));
        morningRow.setActionListener(new ListItem.ActionListener() {
            @Override
            public void onAction() {
                pickNotificationTime("weatherNotificationMorning");
            }
        });
        morningRow.setClearListener(new ListItem.ActionListener() {
            @Override
            public void onAction() {
                cancelNotification("weatherNotificationMorning");
            }
        });
        morningRow.inflate(inflater, contentLayout);

        noonRow = new SettingClearItem(getString(R.string.personalize_weatherNotificationNoon));
        noonRow.setActionListener(new ListItem.ActionListener() {
            @Override
            public void onAction() {
                pickNotificationTime("weatherNotificationNoon");
            }
        });
        noonRow.setClearListener(new ListItem.ActionListener() {
            @Override
            public void onAction() {
                cancelNotification("weatherNotificationNoon");
            }
        });
        noonRow.inflate(inflater, contentLayout);

        afternoonRow = new SettingClearItem(getString(R.string.personalize_weatherNotificationAfternoon));
        afternoonRow.setActionListener(new ListItem.ActionListener() {
            @Override
            public void onAction() {
                pickNotificationTime("weatherNotificationAfternoon");
            }
        });
        afternoonRow.setClearListener(new ListItem.ActionListener() {
            @Override
            public void onAction() {
                cancelNotification("weatherNotificationAfternoon");
            }
        });
        afternoonRow.inflate(inflater, contentLayout);

        // applying dark mode
        DesignTheme.applyDarkThemeToView(view);
        // In dark mode the settings layout gets the dark theme as well as the root view.
        if(DesignTheme.isDarkMode()) {
            DesignTheme.applyDarkThemeToView(settingsLayout);
        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unit picker results arriving while paused are not handled.
        EventBus.unsubscribe(titleBarLeftEvent);
        EventBus.unsubscribe(dialogEvent);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.subscribe(titleBarLeftEvent);
        EventBus.subscribe(dialogEvent);
        // Summaries are re-read on every resume, so changes made on other screens appear.
        refreshSummaries();
    }

    @Override
    public String getScreenName() {
        return PersonalizeWeatherFragment.class.getSimpleName();
    }
}
