/*
 * Builds the reminder settings screen as a list of rows and keeps their text in step with stored
 * preferences. resetViews, run from onStart, creates the rows, and onResume then fills their text
 * through refreshSummaries and subscribes to the "event_dialog" topic. Each row opens a picker
 * tagged with an ID: 16 to 18 for default reminders, 19 for the birthday time and 20 for snooze.
 * Results come back through the bus into onPickerResult or, for the time picker, through
 * onTimeSelected; both save the value and call refreshSummaries again. The row fields are shared
 * between resetViews and refreshSummaries, so the rows must exist before any refresh.
 */
package com.oblavia.android.apps.live;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.oblavia.android.apps.live.alarm_service.AlarmHandler;
import com.oblavia.android.apps.live.calutil.BirthdayUtil;
import com.oblavia.android.apps.live.calutil.CalendarUtil;
import com.oblavia.android.apps.live.calutil.EventDateTimeText;
import com.oblavia.android.apps.live.calutil.EventUtil;
import com.oblavia.android.apps.live.calutil.ReminderUtils;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.StatusBarNotification;
import com.oblavia.android.apps.live.framework.Subscription;
import com.oblavia.android.apps.live.listitem.AlertItem;
import com.oblavia.android.apps.live.listitem.ListItem;
import com.oblavia.android.apps.live.listitem.SectionHeaderItem;
import com.oblavia.android.apps.live.listitem.SettingButtonItem;
import com.oblavia.android.apps.live.listitem.SettingCheckboxItem;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.model.Tech149Notification;
import com.oblavia.android.apps.live.widget.TimePickerFragment;

import java.util.Locale;

/*
 * Primary screen used to configure calendar reminder settings.
 */
public class CalEventReminderSettingsFragment extends CalEventDetailFragment implements TimePickerFragment.TimeSetListener {

    /**
     * Rows are kept as fields so refreshSummaries can rewrite their text after each change;
     * resetViews assigns them, and they stay null until it runs.
     */
    private SettingButtonItem newEventsReminder;
    private SettingButtonItem newBirthdaysReminder;
    private SettingButtonItem importedBirthdaysReminder;
    private SettingButtonItem birthdayReminderTime;
    private SettingButtonItem snoozeTime;
    /**
     * Created only on Android N and up, so below that it stays null and refreshSummaries checks
     * for it.
     */
    private SettingCheckboxItem notificationGroup = null;
    /**
     * Its subtitle shows the next scheduled event alarm and is set in refreshSummaries, not when
     * the row is built.
     */
    private SectionHeaderItem nextReminderHeader;

    /**
     * Created in onActivityCreated and subscribed only between onResume and onPause, so picker
     * results are handled only while the screen is resumed.
     */
    private Subscription resultListener;

    public static CalEventReminderSettingsFragment newInstance() {
        return new CalEventReminderSettingsFragment();
    }

    /**
     * Handles a bus payload from a picker by switching on its picker ID; a null payload and any ID
     * other than 16, 17, 18 and 20 are ignored.
     */
    private void onPickerResult(final Bundle notice) {
        if (notice == null) {
            return;
        }

        final int pickerId = notice.getInt("Tech149ListPicker_fickerId", -1);
        switch (pickerId) {

            // The three default-reminder pickers share one save path and differ only in the
            // preference key they write.
            case 16:
            case 17:
            case 18: {

                //Determine which default setting to update
                String setting;
                switch (pickerId) {
                    case 16:
                        setting = "eventsDefaultReminder";
                        break;

                    case 17:
                        setting = "birthdayDefaultReminderNative";
                        break;

                    case 18:
                        setting = "birthdayDefaultReminderImported";
                        break;

                    default:
                        return;
                }

                //Read updated value and save
                final int min = notice.getInt("CalEventDetailReminderFragment_extraReminderMin", -1);
                final int min2 = notice.getInt("CalEventDetailReminderFragment_extraReminderMin2", 0);
                final int min3 = notice.getInt("CalEventDetailReminderFragment_extraReminderMin3", 0);
                if (ReminderUtils.setDefaultReminder(activity, setting, min, min2, min3)) {
                    refreshSummaries();
                }
            }
            break;

            case 20: {
                // The snooze dialog returns its choice as a long item ID holding minutes, and -1
                // means no selection, so nothing is saved. For example, an item ID of 15 stores a
                // 15-minute snooze.
                final int minutes = (int) notice.getLong("Tech149ListPicker_itemId", -1L);
                if (minutes != -1) {
                    Tech149Notification.setAlertSnoozeTime(activity, minutes);
                    refreshSummaries();
                }
            }
            break;
        }
    }

    /**
     * Opens the birthday time picker tagged 19 and starting at the stored reminder time. The
     * chosen time comes back through onTimeSelected rather than the event bus.
     */
    private void showTimePicker() {
        final TimePickerFragment picker = new TimePickerFragment();
        picker.setTimeTarget(19, ReminderUtils.getBirthdayReminderTimeMillis(activity));
        picker.setListener(this);

        picker.show(activity.getSupportFragmentManager(), "timePicker");
    }

    /**
     * Opens the reminder editor for the default named by the picker ID, handing it a sample event
     * to edit, and replaces this screen while clearing the back stack. The same ID is set on the
     * editor so its result returns to the matching case in onPickerResult.
     */
    private void showReminderOptions(final int reminderType) {
        // Julian day of the current moment, used as the date of the sample event for new events.
        final int nativeEid = CalendarUtil.toJulianDay(System.currentTimeMillis());

        final CalEventReminderFragment fragment = CalEventReminderFragment.newInstance();
        fragment.setPickerId(reminderType);
        fragment.setWarnEventIssues(false);

        //Build the event the reminder options are shown for
        Tech149Event defaultEvent;
        // New events get a default event on today's date, and the two birthday IDs get the user's
        // own birthday event. Any other ID returns without opening anything.
        if (reminderType == 16) {
            defaultEvent = EventUtil.createDefaultEvent(activity, nativeEid, 0);

        } else if (reminderType == 17) {
            defaultEvent = BirthdayUtil.createOwnBirthdayEvent(activity);

        } else if (reminderType == 18) {
            defaultEvent = BirthdayUtil.createOwnBirthdayEvent(activity);
            if (defaultEvent == null) {
                return;
            }

            // The imported-birthday default is copied into the sample event's three reminder
            // slots. A first slot of -1 means no default and becomes reminder type -1; otherwise
            // the type is 0 and all three minute values are set.
            final int reminderMin1 = ReminderUtils.getReminderMinutes(activity, "birthdayDefaultReminderImported", 0);
            final int reminderMin2 = ReminderUtils.getReminderMinutes(activity, "birthdayDefaultReminderImported", 1);
            final int reminderMin3 = ReminderUtils.getReminderMinutes(activity, "birthdayDefaultReminderImported", 2);
            if (reminderMin1 == -1) {
                defaultEvent.setReminderType(-1);

            } else {
                defaultEvent.setReminderType(0);
                defaultEvent.setReminderMin(reminderMin1);
                defaultEvent.setReminderMin2(reminderMin2);
                defaultEvent.setReminderMin3(reminderMin3);
            }
        } else {
            return;
        }
        fragment.setEvent(defaultEvent);
        activity.replaceFragmentClearStack(fragment);
    }

    /**
     * Opens the snooze dialog preset to the current snooze minutes; the tag 20 routes its result
     * to the snooze case of onPickerResult.
     */
    private void showSnoozePicker() {
        final int snooze = Tech149Notification.getAlertSnoozeTime(activity);
        final NotificationSnoozeDialogFragment snoozeDialog = NotificationSnoozeDialogFragment.newInstance(snooze);
        snoozeDialog.setPickerId(20);
        snoozeDialog.show(activity.getSupportFragmentManager(), "snoozeNotification");
    }

    /**
     * Rewrites every row's text from the stored settings. It needs resetViews to have created the
     * rows first, and it runs in onResume and after each saved change.
     */
    void refreshSummaries() {

        //Refresh summary values
        String eventSummary = ReminderUtils.getReminderSummary(activity, "eventsDefaultReminder");
        if (eventSummary == null) {
            eventSummary = "";
        }
        newEventsReminder.setText(eventSummary);

        String birthdaySummary = ReminderUtils.getReminderSummary(activity, "birthdayDefaultReminderNative");
        if (birthdaySummary == null) {
            birthdaySummary = "";
        }
        newBirthdaysReminder.setText(birthdaySummary);

        String importSummary = ReminderUtils.getReminderSummary(activity, "birthdayDefaultReminderImported");
        if (importSummary == null) {
            importSummary = "";
        }
        importedBirthdaysReminder.setText(importSummary);

        final long birthdayTime = ReminderUtils.getBirthdayReminderTimeMillis(activity);
        birthdayReminderTime.setText(EventDateTimeText.formatTimeNow(birthdayTime));

        final int snoozeMinutes = Tech149Notification.getAlertSnoozeTime(activity);
        snoozeTime.setText(NotificationSnoozeDialogFragment.formatSnoozeLabel(activity, snoozeMinutes));

        // Sets the checkbox from the stored group preference; the checkbox exists only on Android
        // N and up.
        if (notificationGroup != null) {
            notificationGroup.setChecked(StatusBarNotification.useGroups(activity));
        }

        // -1 means no event alarm is scheduled, which shows the not-set text. Otherwise the
        // formatted date and time fill the template's placeholder, using Locale.US.
        final long nextTime = AlarmHandler.getNextEventAlarmTime(activity);
        if (nextTime == -1L) {
            nextReminderHeader.setSubtitle(getString(R.string.personalize_nextEventAlarmTimeNotSet));
        } else {
            final String template = getString(R.string.personalize_nextEventAlarmTime);
            final String value = String.format(Locale.US, template, EventDateTimeText.formatDateAndTime(nextTime, true));
            nextReminderHeader.setSubtitle(value);
        }
    }

    @Override
    public void onTimeSelected(int onId, int newHour, int newMinute) {
        if (onId == 19) {
            ReminderUtils.setBirthdayReminderTime(activity, newHour, newMinute);
            refreshSummaries();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity.setTitleCenter(getString(R.string.calEvent_reminderHeader));

        resultListener = new Subscription("CalEventDetailReminderSettingsFragment", "event_dialog");
        resultListener.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(final String topic, final Bundle payload) {
                onPickerResult(payload);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.unsubscribe(resultListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshSummaries();

        EventBus.subscribe(resultListener);
        EventBus.flushPendingEvent();
    }

    @Override
    public void onStart() {
        super.onStart();

        resetViews();
    }

    @Override
    protected synchronized void resetViews() {
        super.resetViews();
        hideFooter();

        //Display warning message if notification channel for events is not enabled
        if (!StatusBarNotification.isChannelEnabled(activity, "channelEvent")) {
            final AlertItem alertItem = new AlertItem(getString(R.string.calEvent_reminderAlertNotificationChannel), AlertItem.TYPE_WARNING);
            alertItem.setAction(getString(R.string.calEvent_reminderAlertNotificationChannelActionText), new ListItem.ActionListener() {
                @Override
                public void onAction() {
                    StatusBarNotification.openChannelSettings(activity, "channelEvent");
                }
            });
            alertItem.inflate(inflater, contentItems);
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, getScreenName(), "buildView: showAlert=channelInactive");

            //Display warning message if the user has restricted our background access
        } else if (activity.isBackgroundRestricted()) {
            final AlertItem alertItem = new AlertItem(getString(R.string.calEvent_reminderAlertBackgroundRestricted), AlertItem.TYPE_WARNING);
            alertItem.inflate(inflater, contentItems);
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, getScreenName(), "buildView: showAlert=backgroundRestricted");

            //Suggest ignoring battery optimization on Marshmallow or above
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !activity.isIgnoringBatteryOptimizations()) {
            final AlertItem alertItem = new AlertItem(getString(R.string.calEvent_reminderAlertNotIgnoringOptimization), AlertItem.TYPE_WARNING);
            alertItem.setAction(getString(R.string.calEvent_reminderAlertNotificationChannelActionText), new ListItem.ActionListener() {
                @Override
                public void onAction() {
                    // Opens the system battery optimization settings screen from the warning's
                    // action.
                    final Intent action = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    startActivity(action);
                }
            });
            alertItem.inflate(inflater, contentItems);
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, getScreenName(), "buildView: showAlert=notIgnoringBatteryOptimization");
        }

        //Set default alarm for new events
        final SectionHeaderItem eventHeader = new SectionHeaderItem(getString(R.string.personalize_defaultReminderSettingsHeader));
        eventHeader.setSubtitle(getString(R.string.personalize_defaultReminderHint));
        eventHeader.createView(inflater, contentItems);

        // Each reminder row passes its picker ID to showReminderOptions, and that ID decides which
        // preference onPickerResult later writes.
        newEventsReminder = new SettingButtonItem(getString(R.string.personalize_defaultReminderNewEvents));
        newEventsReminder.setWeight(2.0F);
        newEventsReminder.setActionListener(new ListItem.ActionListener() {
            @Override
            public void onAction() {
                showReminderOptions(16);
            }
        });
        newEventsReminder.inflate(inflater, contentItems);

        //Set default alarm for new birthdays
        newBirthdaysReminder = new SettingButtonItem(getString(R.string.personalize_defaultReminderNewBirthdays));
        newBirthdaysReminder.setWeight(2.0F);
        newBirthdaysReminder.setActionListener(new ListItem.ActionListener() {
            @Override
            public void onAction() {
                showReminderOptions(17);
            }
        });
        newBirthdaysReminder.inflate(inflater, contentItems);

        //Set default alarm for imported birthdays
        final SectionHeaderItem importHeader = new SectionHeaderItem(getString(R.string.personalize_importedBirthdaysHeader));
        importHeader.setSubtitle(getString(R.string.personalize_importedBirthdaysReminderHint));
        importHeader.createView(inflater, contentItems);

        importedBirthdaysReminder = new SettingButtonItem(getString(R.string.personalize_importedBirthdaysReminderAt));
        importedBirthdaysReminder.setWeight(2.0F);
        importedBirthdaysReminder.setActionListener(new ListItem.ActionListener() {
            @Override
            public void onAction() {
                showReminderOptions(18);
            }
        });
        importedBirthdaysReminder.inflate(inflater, contentItems);

        //Setting to change the time birthday reminders go off
        final SectionHeaderItem birthdaySummaryHeader = new SectionHeaderItem(getString(R.string.personalize_birthdaysHeader));
        birthdaySummaryHeader.setSubtitle(getString(R.string.personalize_birthdayReminderTimeHint));
        birthdaySummaryHeader.createView(inflater, contentItems);

        birthdayReminderTime = new SettingButtonItem(getString(R.string.personalize_birthdayReminderTime));
        birthdayReminderTime.setWeight(2.0F);
        birthdayReminderTime.setActionListener(new ListItem.ActionListener() {
            @Override
            public void onAction() {
                showTimePicker();
            }
        });
        birthdayReminderTime.inflate(inflater, contentItems);

        //Settings to change the amount of time alerts are snoozed
        final SectionHeaderItem snoozeHeader = new SectionHeaderItem(getString(R.string.personalize_snoozeHeader));
        snoozeHeader.setSubtitle(getString(R.string.personalize_snoozeHint));
        snoozeHeader.createView(inflater, contentItems);

        snoozeTime = new SettingButtonItem(getString(R.string.personalize_snoozeTime));
        snoozeTime.setWeight(2.0F);
        snoozeTime.setActionListener(new ListItem.ActionListener() {
            @Override
            public void onAction() {
                showSnoozePicker();
            }
        });
        snoozeTime.inflate(inflater, contentItems);

        //Settings to enable status bar groups on android N and up
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            final SectionHeaderItem notificationGroupHeader = new SectionHeaderItem(getString(R.string.personalize_notificationGroupHeader));
            notificationGroupHeader.setSubtitle(getString(R.string.personalize_notificationGroupHint));
            notificationGroupHeader.createView(inflater, contentItems);

            notificationGroup = new SettingCheckboxItem(getString(R.string.personalize_notificationGroup));
            // The listener ignores isChecked and calls updateGroupsPreference with only the
            // activity; refreshSummaries then sets the checkbox from useGroups.
            notificationGroup.setCheckedListener(new ListItem.CheckedListener() {
                @Override
                public void onCheckedChanged(boolean isChecked, ListItem item) {
                    StatusBarNotification.updateGroupsPreference(activity);
                    refreshSummaries();
                }
            });
            notificationGroup.inflate(inflater, contentItems);
        }

        //Next reminder time and test notification
        nextReminderHeader = new SectionHeaderItem(getString(R.string.personalize_nextReminderHeader));
        nextReminderHeader.createView(inflater, contentItems);

        // The test button shows fixed text rather than a summary, and refreshSummaries does not
        // touch it.
        final SettingButtonItem testAlarm = new SettingButtonItem(getString(R.string.personalize_testNotification));
        testAlarm.setText(getString(R.string.send));
        testAlarm.setActionListener(new ListItem.ActionListener() {
            @Override
            public void onAction() {
                AlarmHandler.showTestNotification(activity);
            }
        });
        testAlarm.inflate(inflater, contentItems);
    }

    @Override
    public String getScreenName() {
        return "CalEventDetailReminderSettingsFragment";
    }
}
