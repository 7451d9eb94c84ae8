package com.oblavia.android.apps.live;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.oblavia.android.apps.live.calupd_service.CalendarRefreshJob;
import com.oblavia.android.apps.live.calutil.CalendarNotifications;
import com.oblavia.android.apps.live.calutil.EventActions2;
import com.oblavia.android.apps.live.calutil.EventUtil;
import com.oblavia.android.apps.live.calutil.MissedCallUtil;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.PermissionHelper;
import com.oblavia.android.apps.live.framework.StatusBarNotification;
import com.oblavia.android.apps.live.framework.Subscription;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.integration.CalendarSharing;
import com.oblavia.android.apps.live.integration.GooglePlayServices;
import com.oblavia.android.apps.live.integration.LocationTracker;
import com.oblavia.android.apps.live.model.Tech149Instance;
import com.oblavia.android.apps.live.model.Tech149Profile;
import com.oblavia.android.apps.live.screen_widgets.BaseWidgetProvider;
import com.oblavia.android.apps.live.screen_widgets.MonthViewWidgetProvider;
import com.oblavia.android.apps.live.screen_widgets.WeekViewWidgetProvider;
import com.oblavia.android.apps.live.screen_widgets.WeekViewWidgetUpdateService;
import com.oblavia.android.apps.live.widget.MainNavigationBar;
import com.oblavia.android.apps.live.widget.ScreenFragment;
import com.oblavia.android.apps.live.widget.TextBitFlagsPicker;
import com.oblavia.android.apps.live.widget.TextPickerDialog;

import java.util.HashMap;
import java.util.Locale;
import java.util.TreeMap;

/** Fragment that displays macro-level app customizations */
@SuppressLint("UseSparseArrays")
public class PersonalizeFragment extends ScreenFragment {
	/**
	 * 0 means no special handling when the view is built.
	 */
	private int pendingTab = 0;

	private LinearLayout generalLayout;
	private LinearLayout designLayout;
	private LinearLayout eventsLayout;
	private ImageView use24HourIcon;
	private ImageView showDeclinedIcon;
	private ImageView confirmDeleteIcon;
	private ImageView prefillLocationIcon;
	private Button firstDayOfWeekButton;
	private Button missedCallsButton;
	private Button launchViewButton;
	private Button bottomNavButton;
	private ImageView widgetsOptimizeIcon;
	
	private LinearLayout eventRemindersLayout;

	private TextView locationProviderHintText;
	private Button locationProviderButton;

	private Button notificationTypeButton;
	private Button notificationCalendarsButton;
	private ImageView notificationShowStatusIcon;
	private ImageView notificationCalContentIcon;
	private LinearLayout popUpLayout;
	private ImageView notificationShowPopUpIcon;
	private ImageView minimizeDelaysIcon;
	private RelativeLayout volumeLayout;
	private LinearLayout soundLayout;
	private Button notificationSoundButton;
	private SeekBar volumeSeekBar;
	private ImageView resetVolumeIcon;
	private LinearLayout batManLayout;
	private TextView batManAlertText;
	private TextView batManNameText;
	private Button batManLearnMoreButton;
	
	private LinearLayout widgetsMainLayout;
	private LinearLayout miscLayout;
	private Button newEventDurationButton;
	private Button syncPastDaysButton;

	// Parent activity params:
	private MainActivity activity;

	// Event Bus Subscriptions:
	private Subscription dialogListener;
	private Subscription titleBarListener;
	private Subscription audioVolumeListener;

	/** Is called when a picker-dialog is closed. */
	private void onPickerResult(Bundle extras) {
		// Results arrive over the event bus only while this fragment is resumed, because onPause
		// unsubscribes the dialog listener. A result published while paused is never handled here.
		if (extras == null) return;
		int pickerId = extras.getInt("Tech149ListPicker_fickerId", -1);
		// -1 is the fallback when no item id was sent; the branches below skip it and also skip a
		// value equal to the current one, so nothing is saved or refreshed without a change.
		long value = extras.getLong("Tech149ListPicker_itemId", -1L);

		// Each pickerId here must match the one set by the picker that produced the result: 6
		// first day, 19 duration, 2 location, 4 notification type, 8 missed calls, 12 launch view,
		// 18 navigation, 20 past days.
		if (pickerId == 6) {
			// User selected a new first day of week
			int currentValue = AppConfig.getFirstDayOfWeek2();
			if ((value != -1) && (value != currentValue)) {
				// The profile is written before initFirstDayOfWeek so the reloaded value is the
				// new one.
				Tech149Profile.setInt(activity, "firstDayOfWeek", (int)value);
				// Notify classes about change:
				AppConfig.initFirstDayOfWeek(activity);
				if (WeekViewWidgetProvider.hasWidgets(activity)) {
					// Update existing week-widgets:
					WeekViewWidgetUpdateService.resetToCurrentWeek(activity);
					WeekViewWidgetProvider.updateAsync(activity);
				}
				if (MonthViewWidgetProvider.hasWidgets(activity)) {
					// Update existing month-widgets:
					MonthViewWidgetProvider.updateAsync(activity);
				}
				// refreshAll also redraws the button label from AppConfig, which was reloaded
				// above.
				refreshAll();
			}
		} else if (pickerId == 19) {
			// User selected a new default event-duration:
			int currentValue = EventUtil.getDefaultDuration(activity);
			if ((value != -1) && (value != currentValue)) {
				EventUtil.setDefaultDuration(activity, (int)value);
				refreshEventSettings();
			}
		} else if (pickerId == 2) {
			// User requested new location provider:
			if (value != -1) applyLocationMode((int)value);
		} else if (pickerId == 4) {
			// User changed bit-flags that define how to be notified:
			int defaultBitFlags = StatusBarNotification.getDefaultAlertType();
			int currentValue = Tech149Profile.getInt(activity, "notificationAlertType", defaultBitFlags);
			if ((value != -1) && (value != currentValue)) {
				Tech149Profile.setInt(activity, "notificationAlertType", (int)value);
				refreshAll();
			}
		} else if (pickerId == 8) {
			// User changed the "missed calls" algorithm that he/she wants:
			if (MissedCallUtil.applyMissedCallSetting(activity, (int)value)) refreshAll();
		} else if (pickerId == 12) {
			// User requested new launch fragment:
			int currentValue = activity.getLaunchFragmentId();
			if ((value != -1) && (value != currentValue)) {
				activity.saveLaunchFragmentId((int)value);
				refreshAll();
			}
		} else if (pickerId == 18) {
			// User changed bottom navigation options:
			int currentOptions = MainNavigationBar.getOptions(activity);
			if ((value != -1) && (value != currentOptions)) {
				MainNavigationBar.setOptions(activity, (int)value);
				// Refresh displayed settings:
				refreshEventSettings();
			}
		} else if (pickerId == 20) {
			// User selected a new time-frame for which to synchronize events:
			int currentValue = CalendarRefreshJob.getPastDays(activity);
			if ((value != -1) && (value != currentValue)) {
				CalendarRefreshJob.setPastDays(activity, (int)value);
				refreshAll();
			}
		}
	}

	/** Shows a list-picker to change navigation options */
	private void showBottomNavPicker() {
		BottomNavOptionsDialogFragment picker = BottomNavOptionsDialogFragment.newInstance(MainNavigationBar.getOptions(activity));
		picker.setCurrentHint(getResources().getString(R.string.personalize_bottomNavigationHint));
		picker.setPickerId(18);
		picker.setRatios(0.9, 0.6);
		picker.show(activity.getSupportFragmentManager(), "pickBottomNavOptions");
	}

	/** Shows a list-picker to set a new first day of week */
	private void showFirstDayPicker() {
		Resources resources = getResources();
		// Prepare list with day names:
		HashMap<Integer, String> days = new HashMap<>();
		// Keys 1 to 7 are both the stored first-day value and the index passed to getLongDayName.
		days.put(1, AppConfig.getLongDayName(1));
		days.put(2, AppConfig.getLongDayName(2));
		days.put(3, AppConfig.getLongDayName(3));
		days.put(4, AppConfig.getLongDayName(4));
		days.put(5, AppConfig.getLongDayName(5));
		days.put(6, AppConfig.getLongDayName(6));
		days.put(7, AppConfig.getLongDayName(7));
		// Create dialog:
		TextPickerDialog picker = TextPickerDialog.newInstance(days, AppConfig.getFirstDayOfWeek2());
		picker.setHeader(resources.getString(R.string.personalize_firstDayOfWeek));
		picker.setPickerId(6);
		picker.setSortMode(1);
		picker.setRatios(0.9, 0.6);
		picker.show(activity.getSupportFragmentManager(), "pickFirstDayOfWeek");
	}

	/** Shows a dialog to manage missed calls */
	private void requestCalendarPermission() {
		MissedCallUtil.showMissedCallDialog(activity, 8);
	}
	/** Shows a list-picker to set a new launch fragment */
	private void showLaunchViewPicker() {
		Resources resources = getResources();
		// Create dialog:
		LaunchViewDialog picker = LaunchViewDialog.newInstance();
		picker.setPickerId(12);
		picker.setRatios(0.9, 0.75);
		picker.setCurrentHint(resources.getString(R.string.personalize_launchViewHint));
		picker.show(activity.getSupportFragmentManager(), "pickLaunchView");
	}

	/** Shows a list-picker to set a new location provider */
	private void showLocationProviderPicker() {
		Resources resources = getResources();
		// Prepare list with location providers:
		HashMap<Integer, String> providers = new HashMap<>();
		// The keys 0 to 3 are the provider modes that applyLocationMode, refreshLocationSummary
		// and showLocationDialog distinguish; 0 turns location off.
		providers.put(0, resources.getString(R.string.personalize_off));
		providers.put(1, resources.getString(R.string.personalize_locationOptionGoogle));
		providers.put(2, resources.getString(R.string.personalize_locationOptionGPS));
		providers.put(3, resources.getString(R.string.personalize_locationOptionNetwork));
		// Create dialog:
		TextPickerDialog picker = TextPickerDialog.newInstance(providers, LocationTracker.getProviderMode(activity));
		picker.setHeader(resources.getString(R.string.personalize_locationProvider));
		picker.setCurrentHint(resources.getString(R.string.personalize_locationProviderHint));
		picker.setSortMode(1);
		picker.setPickerId(2);
		picker.setRatios(0.9, 0.6);
		picker.show(activity.getSupportFragmentManager(), "pickLocationProvider");
	}

	/** Shows a list-picker to set a new (default) duration for new events */
	private void showNewEventDurationPicker() {
		// Prepare list with duration-values:
		HashMap<Integer, String> durations = new HashMap<>();
		// Keys are minutes; refreshEventSettings shows the stored key with an "m" suffix, e.g. 45
		// becomes "45m".
		durations.put(15, "15");
		durations.put(30, "30");
		durations.put(45, "45");
		durations.put(60, "60");
		durations.put(90, "90");
		durations.put(120, "120");
		// Create dialog:
		TextPickerDialog picker = TextPickerDialog.newInstance(durations, EventUtil.getDefaultDuration(activity));
		picker.setHeader(getString(R.string.personalize_newEventDuration));
		picker.setCurrentHint(getString(R.string.personalize_newEventDurationHint));
		picker.setPickerId(19);
		picker.setSortMode(1);
		picker.setRatios(0.9, 0.6);
		picker.show(activity.getSupportFragmentManager(), "pickNewEventDuration");
	}

	/** Starts ringtone-picker for notification-sound */
	private void showNotificationSoundPicker() {
		Resources resources = getResources();
		String title = resources.getString(R.string.personalize_notificationSound);
		// Request user to select notification-sound:
		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		// The current ringtone is passed in so the picker starts on the active sound; the result
		// comes back through onActivityResult with code 231.
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, title);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, StatusBarNotification.getRingtoneUri(activity));
		startActivityForResult(intent, 231);
	}

	/** Shows a list-picker to select what should trigger a notification */
	private void showNotificationTypePicker() {
		// Below Android 8 the app's own bit-flag picker is used: vibrate 1, sound 2, pop-up 4, and
		// 0 for none. The TreeMap keeps the options ordered by key.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			Resources resources = activity.getResources();
			// Prepare list in which the user can select what should trigger a notification:
			TreeMap<Integer, String> options = new TreeMap<>();
			int flag1 = 1;
			options.put(flag1, resources.getString(R.string.personalize_notificationTypeVibrate));
			int flag2 = 2;
			options.put(flag2, resources.getString(R.string.personalize_notificationTypeSound));
			int flag3 = 4;
			options.put(flag3, resources.getString(R.string.personalize_notificationTypePopup));
			options.put(0, resources.getString(R.string.none));
			// Determine which of the options are selected:
			int defaultValue = StatusBarNotification.getDefaultAlertType();
			// The picker starts with the stored flags, or the default alert type if none are
			// stored.
			int selected = Tech149Profile.getInt(activity, "notificationAlertType", defaultValue);
			// Create dialog:
			TextBitFlagsPicker picker = TextBitFlagsPicker.newInstance(options, selected);
			picker.setHeader(resources.getString(R.string.personalize_notificationType));
			picker.setPickerId(4);
			picker.setRatios(0.9, 0.5);
			picker.show(activity.getSupportFragmentManager(), "pickNotificationType");
		} else {
			// Show channel settings for Android 8 and up:
			Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
			intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
			intent.putExtra(Settings.EXTRA_CHANNEL_ID, "channelEvent");
			startActivity(intent);
		}
	}

	/** Resets notification-volume to value defined in device-settings */
	private void resetNotificationVolume() {
		// Reset notification-volume to default value:
		Tech149Profile.remove(activity, "notificationAlertVolume");
		refreshAll();
	}

	/** Handles a click on a preference */
	private void onPreferenceClicked(View view) {
		if (view == null) return;
		int itemId = view.getId();

		if ((itemId == R.id.personalize_setUse24HourTime)) {
			// User toggled 24h time-format
			toggle24HourTime();

		} else if ((itemId == R.id.personalize_setShowDeclinedEvents)) {
			// User toggled "show declined events"
			toggleShowDeclined();

		} else if ((itemId == R.id.personalize_setConfirmEventDelete)) {
			// User toggled "confirm delete event"
			toggleConfirmEventDelete();

		} else if ((itemId == R.id.personalize_setPrefillEventLocation)) {
			// User toggled "prefill location"
			togglePrefillLocation();

		} else if ((itemId == R.id.personalize_setFirstDayOfWeek)) {
			// User wants to select first-day-of-week
			showFirstDayPicker();

		} else if ((itemId == R.id.personalize_setNewEventDuration)) {
			// User wants to select default event-duration
			showNewEventDurationPicker();

		} else if ((itemId == R.id.personalize_handleMissedCalls)) {
			// User wants to manage missed calls
			requestCalendarPermission();

		} else if ((itemId == R.id.personalize_setLaunchView)) {
			// User wants to select launch fragment
			showLaunchViewPicker();
			
		} else if (itemId == R.id.personalize_setBottomNavigationOptions) {
			// User wants to select bottom navigation options
			showBottomNavPicker();

		} else if ((itemId == R.id.personalize_setEventCategories)) {
			// User wants to open "event categories"-selection
			showEventCategories();

		} else if ((itemId == R.id.personalize_setDefaultReminders)) {
			// User wants to open preferences for default calendar-event alerts:
			CalEventReminderSettingsFragment fragment = CalEventReminderSettingsFragment.newInstance();
			// The reminder settings replace this screen and the back stack is cleared.
			activity.replaceFragmentClearStack(fragment);

		} else if (itemId == R.id.personalize_setWidgetsOptimizeSize) {
			// User wants to toggle predefined widget size for optimal layout
			optimizeWidgetSize();

		} else if ((itemId == R.id.personalize_setLocationProvider)) {
			// User wants to select location provider
			showLocationProviderPicker();

		} else if ((itemId == R.id.personalize_setNotificationType)) {
			// User wants to select all notification-options at once
			showNotificationTypePicker();

		} else if ((itemId == R.id.personalize_setNotificationCalendars)) {
			// User wants to manage notifications per calendar
			openFragment(7);

		} else if ((itemId == R.id.personalize_notificationShowPopUp)) {
			// User toggles pop-up type of alert:
			toggleNotificationPopUp();

		} else if ((itemId == R.id.personalize_notificationMinimizeDelays)) {
			// User toggles "minimize alert delays"
			toggleMinimizeDelays();

		} else if ((itemId == R.id.personalize_notificationMinimizeDelaysMoreInfo)) {
			// User requests more information about this option:
			String helpUrl = "https://content.example/helpcontent.php?request=notifyMinDelays&language=%s";
			showHelpUrl(helpUrl);

		} else if ((itemId == R.id.personalize_setNotificationShowStatus)) {
			// User toggles if the status-bar icon should be shown:
			toggleNotificationStatus();

		} else if ((itemId == R.id.personalize_setNotificationCalContent)) {
			// User toggles if event info is shown for calendar-notifications:
			toggleNotificationCalContent();

		} else if ((itemId == R.id.personalize_resetNotificationVolume)) {
			// User wants to reset app-specific notification-volume to default level
			resetNotificationVolume();

		} else if ((itemId == R.id.personalize_setNotificationSound)) {
			// User wants to select custom notification-sound
			showNotificationSoundPicker();

		} else if ((itemId == R.id.personalize_batManReminderLearnMore)) {
			// User requested information for battery-optimization:
			showBatteryHelp();

		} else if ((itemId == R.id.personalize_setDesign)) {
			// User selected fragment to set design attributes
			openFragment(43);

		} else if ((itemId == R.id.personalize_setDesignFS)) {
			// User selected fragment to set design attributes (for full-screen layouts)
			openFragment(49);

		} else if ((itemId == R.id.personalize_setDesignLayoutContent)) {
			// User selected fragment to set which content-fields to show in layout
			openFragment(52);

		} else if ((itemId == R.id.personalize_setSynchronizePastDays)) {
			// User selected a new time-frame for which to synchronize events:
			showSyncPastDaysPicker();

		} else if ((itemId == R.id.personalize_setContentServices)) {
			// User wants to select preset for content-service:
			openFragment(56);

		} else if (itemId == R.id.personalize_setWeatherSettings) {
			// User wants to open weather-specific settings:
			openFragment(59);

		} else if (itemId == R.id.personalize_setDailyQuote) {
			// User wants to open quote-settings:
			openFragment(65);

		}
	}

	/** Attaches the common click-handler to passed view */
	private void bindClickListener(View element) {
		// Every bound view is routed by its id in onPreferenceClicked, so a view whose id has no
		// branch there does nothing.
		element.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPreferenceClicked(v);
			}
		});
	}

	/** Requests permission if necessary; otherwise enables provider immediately */
	private void applyLocationMode(int newValue) {
		// Mode 0 is saved right away, with no Play Services or permission check.
		if (newValue == 0) {
			// User disabled location ...
			LocationTracker.saveProviderChoice(activity, newValue);
			// Refresh active session:
			activity.refreshSession();
			refreshLocationSummary();

		} else {
			// User enabled location-tracking:

			// Check if Google Play Services are installed if user selected option that requires this:
			if ((newValue == 1) && !GooglePlayServices.checkGooglePlayAvailable(activity, true, 227)) {
				return;
			}
			// enableLocationProvider runs in both branches, but the default location is reset only
			// when permission is granted through this request, not when it was already held.
			if (!PermissionHelper.hasPermission(activity, 8)) {
				// Build up event that is called if user answers permission-request:
				PermissionHelper.PermissionRequest.PermissionCallback onPermissionRequested = new PermissionHelper.PermissionRequest.PermissionCallback() {
					@Override
					public void onResult(MainActivity activity, boolean permissionGranted) {
						if (permissionGranted) {
							// Permission granted:
							enableLocationProvider(activity, newValue);
							// Reset default location:
							EventUtil.resetDefaultLocation(activity);
						}
					}
				};
				// Request access to location:
				PermissionHelper.requestPermissionNoRationale(activity, 8, onPermissionRequested);
			} else {
				// Already has permission to access location:
				enableLocationProvider(activity, newValue);
			}
		}
	}

	/** Enables selected location provider or shows a dialog to guide user */
	private void enableLocationProvider(MainActivity activity, int newValue) {
		// An unavailable provider is not saved; the dialog lets the user open the system location
		// settings, and the stored choice stays as it was.
		if (LocationTracker.isProviderAvailable(activity, newValue)) {
			// Save setting:
			LocationTracker.saveProviderChoice(activity, newValue);
			// Refresh session:
			activity.refreshSession();
			refreshLocationSummary();
		} else {
			// Selected provider is not available ...
			showLocationDialog(newValue);
		}
	}

	/** Shows status of event-related features */
	private void refreshEventSettings() {
		// Update checkbox for "show declined events":
		boolean showDeclined = Tech149Profile.getBoolean(activity, "eventsShowDeclined", false);
		Utility.setCheckmarkIconDefault(showDeclinedIcon, showDeclined);

		// Show/hide checkbox in default colors:
		boolean confirmDelete = EventActions2.isConfirmDeleteEnabled(activity);
		Utility.setCheckmarkIconDefault(confirmDeleteIcon, confirmDelete);

		Resources resources = getResources();
		// Show number of days from which events are synchronized:
		int pastDays = CalendarRefreshJob.getPastDays(activity);
		String pastDaysText;
		// The text must match the labels built in showSyncPastDaysPicker. Integer division turns
		// 730 into "2 years" and 3650 into "10 years"; 365 gets the singular word and anything
		// below it is shown in days, such as "180 days".
		if (pastDays < 365) {
			pastDaysText = String.format(Locale.US, "%d %s", pastDays, resources.getString(R.string.days2));
		} else if (pastDays == 365) {
			pastDaysText = String.format(Locale.US, "%d %s", 1, resources.getString(R.string.year));
		} else {
			pastDaysText = String.format(Locale.US, "%d %s", pastDays/365, resources.getString(R.string.years));
		}
		syncPastDaysButton.setText(pastDaysText);

		// Show/hide checkbox in default colors:
		boolean use24HourFormat = AppConfig.is24HourFormat();
		Utility.setCheckmarkIconDefault(use24HourIcon, use24HourFormat);

		// Update checkbox for "prefill event-location":
		int locationMode = EventUtil.getDefaultLocationMode(activity);
		Utility.setCheckmarkIconDefault(prefillLocationIcon, (locationMode == 0));

		// Show first weekday:
		int firstDay = AppConfig.getFirstDayOfWeek2();
		firstDayOfWeekButton.setText(AppConfig.getLongDayName(firstDay));

		// Set default duration of events:
		int eventDuration = EventUtil.getDefaultDuration(activity);
		newEventDurationButton.setText(String.valueOf(eventDuration) + "m");

		// Display brief description for algorithm of missed calls:
		MissedCallUtil.updateMissedCallButton(activity, missedCallsButton);

		// Show active launch-fragment:
		Resources res = getResources();
		int launchFragmentId = activity.getLaunchFragmentId();
		String launchViewText;
		// Launch ids not listed here get an empty label.
		if (launchFragmentId == 0) {
			launchViewText = res.getString(R.string.personalize_launchViewHome);
		} else if (launchFragmentId == 14) {
			launchViewText = res.getString(R.string.personalize_launchViewList);
		} else if (launchFragmentId == 17) {
			launchViewText = res.getString(R.string.personalize_launchViewBirthdays);
		} else if (launchFragmentId == 21) {
			launchViewText = res.getString(R.string.personalize_launchViewDay);
		} else if (launchFragmentId == 25) {
			launchViewText = res.getString(R.string.personalize_launchViewMonth);
		} else if (launchFragmentId == 34) {
			launchViewText = res.getString(R.string.personalize_launchViewWeek);
		} else if (launchFragmentId == 40) {
			launchViewText = res.getString(R.string.personalize_launchViewToDos);
		} else {
			launchViewText = "";
		}
		launchViewButton.setText(launchViewText);
	}

	/** Shows selected location mode and status of location service */
	private void refreshLocationSummary() {
		Resources resources = getResources();
		int mode = LocationTracker.getProviderMode(activity);
		boolean granted = PermissionHelper.hasPermission(activity, 8);
		// Determine if provider is actually available:
		boolean available = LocationTracker.isProviderAvailable(activity, mode);
		// Button-label:
		int labelId = R.string.personalize_off;
		// Determine explanation if a provider is selected but not available:
		int messageId = -1;
		// Prepare values (based on selected provider):
		if (!granted && (mode != 0)) {
			// App is not allowed to access location-information:
			// -> Disable this functionality:
			LocationTracker.managePermissions(activity);
			locationProviderButton.setText(resources.getString(R.string.personalize_off));
			locationProviderHintText.setVisibility(View.GONE);
			return;
		} else {
			// A hint is shown only when a provider other than 0 is selected and is unavailable;
			// mode 0 never produces a hint.
			if (!available && (mode != 0)) {
				if (mode == 2) {
					messageId = R.string.personalize_locationHintNoGPS;
				} else if (mode == 3) {
					messageId = R.string.personalize_locationHintNoNetwork;
				} else if (mode == 1) {
					messageId = R.string.personalize_locationHintNoProvider;
				}
			}

			// Any mode outside 0 to 3 keeps the "off" label set above.
			if (mode == 0)      labelId = R.string.personalize_off;
			else if (mode == 1) labelId = R.string.personalize_locationGoogle;
			else if (mode == 2) labelId = R.string.personalize_locationGPS;
			else if (mode == 3) labelId = R.string.personalize_locationNetwork;
		}

		// Display active provider:
		locationProviderButton.setText(resources.getString(labelId));

		if (messageId != -1) {
			// Display text-hint why provider is not available:
			locationProviderHintText.setVisibility(View.VISIBLE);
			locationProviderHintText.setText(resources.getString(messageId));
		} else {
			// Hide hint-text if everything is okay:
			locationProviderHintText.setVisibility(View.GONE);
		}
	}

	/** Shows current user-options for notifications */
	private void refreshNotificationSummary() {
		Resources resources = getResources();
		String summaryText = "";
		int defaultAlertType = StatusBarNotification.getDefaultAlertType();
		int alertType = Tech149Profile.getInt(activity, "notificationAlertType", defaultAlertType);
		boolean showSound = false;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			popUpLayout.setVisibility(View.GONE);
			// Create summary of selected options:
			if (alertType == 0) {
				summaryText = resources.getString(R.string.none);
			} else if (Utility.hasFlag(alertType, 2)) {
				showSound = true;
				summaryText = resources.getString(R.string.personalize_notificationTypeSound);
				if (alertType != 2) summaryText += '+';
			} else {
				if (Utility.hasFlag(alertType, 1)) {
					summaryText = resources.getString(R.string.personalize_notificationTypeVibrate);
					if (alertType != 1) summaryText += '+';
				} else if (Utility.hasFlag(alertType, 4)) {
					summaryText = resources.getString(R.string.personalize_notificationTypePopup);
				}
			}
			notificationTypeButton.setText(summaryText);
			// Only a selection that includes the sound flag shows the ringtone and volume rows;
			// otherwise both are hidden.
			if (!showSound) {
				volumeLayout.setVisibility(View.GONE);
				soundLayout.setVisibility(View.GONE);
			} else {
				soundLayout.setVisibility(View.VISIBLE);
				String ringtoneTitle = StatusBarNotification.getRingtoneTitle(activity);
				if (Utility.isEmpty(ringtoneTitle)) {
					ringtoneTitle = resources.getString(R.string.personalize_notificationSoundDefault);
				}
				notificationSoundButton.setText(ringtoneTitle);
				Tech149Session session = Tech149Session.getActiveSession();
				// The volume row needs an active session and session flag 1 unset; otherwise it
				// stays hidden even when sound is selected.
				if ((session != null) && !session.hasFlag(activity, 1)) {
					volumeLayout.setVisibility(View.VISIBLE);
					int deviceVolume = StatusBarNotification.getVolumePercent(activity);
					int volume = Tech149Profile.getInt(activity, "notificationAlertVolume", deviceVolume);
					// The maximum of 100 matches the percent scale of getVolumePercent and of the
					// stored "notificationAlertVolume".
					volumeSeekBar.setMax(100);
					volumeSeekBar.setProgress(volume);
					resetVolumeIcon.setColorFilter(getColorScheme());
					// The reset icon appears only while the stored volume differs from the device
					// volume; resetNotificationVolume removes the stored value, which hides it
					// again.
					resetVolumeIcon.setVisibility(deviceVolume != volume ? View.VISIBLE : View.GONE);
				} else {
					volumeLayout.setVisibility(View.GONE);
				}
			}
		} else {
			// Android 8 and up: sound and volume are managed by the notification-channel:
			volumeLayout.setVisibility(View.GONE);
			soundLayout.setVisibility(View.GONE);
			// Pop-up option is hidden for Android 10 and up:
			int visibility = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ? View.GONE : View.VISIBLE;
			popUpLayout.setVisibility(visibility);
			notificationTypeButton.setText(getString(R.string.settings));
			Utility.setCheckmarkIconDefault(notificationShowPopUpIcon, StatusBarNotification.isLedAlert(activity));
		}

		// Update checkbox:
		boolean minimizeDelays = Tech149Profile.getBoolean(activity, "notificationAlertMinimizeDelays", false);
		Utility.setCheckmarkIconDefault(minimizeDelaysIcon, minimizeDelays);

		// Update checkboxes:
		boolean showNotification = Tech149Profile.getBoolean(activity, "notificationShowStatus", true);
		Utility.setCheckmarkIconDefault(notificationShowStatusIcon, showNotification);
		Utility.setCheckmarkIconDefault(notificationCalContentIcon, CalendarSharing.isContentNotificationsEnabled(activity));

		Tech149Session session = Tech149Session.getActiveSession();
		// Without an active session the calendar count and the battery hint are not updated.
		if (session == null) return;
		// Show number of calendars for which notifications are silenced:
		int silenced = CalendarNotifications.countSilenced(activity, session.getUserId());
		// Prepare text for button:
		String buttonText;
		// The count -467 is shown as "all"; 0 is shown as "none"; any other count goes into the
		// formatted text.
		if (silenced == -467) {
			buttonText = resources.getString(R.string.all);
		} else if (silenced == 0) {
			buttonText = resources.getString(R.string.none);
		} else {
			buttonText = String.format(Locale.US, resources.getString(R.string.personalize_notificationCalendarsCnt), silenced);
		}
		notificationCalendarsButton.setText(buttonText);

		// Show hint about battery-optimization:
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			boolean ignoreOptimization = activity.isIgnoringBatteryOptimizations();
			// Hide alert if battery-optimization is already disabled for app
			batManLayout.setVisibility(ignoreOptimization ? View.GONE : View.VISIBLE);
			if (ignoreOptimization) return;

			String message = getString(R.string.calEvent_reminderAlertNotIgnoringOptimization);
			message += "\n\n" + getString(R.string.calEvent_reminderAlertNotIgnoringOptimizationAction);
			batManNameText.setText(R.string.batMan_android);
			batManAlertText.setText(message);
			batManLearnMoreButton.setText(R.string.open);

		} else {
			// Below Android 6 the warning is shown when isBatteryOptimizationIgnored returns true.
			boolean showWarning = isBatteryOptimizationIgnored();
			batManLayout.setVisibility(showWarning ? View.VISIBLE : View.GONE);
			if (!showWarning) return;
			// Get name to mention in alert:
			String accountName = AppConfig.getAccountType();
			if (accountName == null) return;
			// Display alert with mentioned brand:
			String message = String.format(Locale.US, resources.getString(R.string.personalize_batManReminderAlert), accountName);
			batManAlertText.setText(message);
			batManNameText.setText(accountName);
		}
	}

	/** Shows a dialog that explains shortcomings with battery-optimization */
	private void showBatteryHelp() {
		// From Android 6 on, the system list of battery-optimization exemptions is opened instead
		// of the help dialog.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
			startActivity(intent);

		} else {
			// Do not show help if topic is not needed (on this device):
			if (!isBatteryOptimizationIgnored()) return;
			// Select help-url based on type of this device:
			String url;
			String accountType = AppConfig.getAccountName();

			if (Utility.stringEquals(accountType, "com.samsung.android.sm") ||
				Utility.stringEquals(accountType, "com.samsung.android.lool")
			) {
				// Help about battery optimization for Samsung devices:
				HelpDialogFragment.markTopicShown(activity, 1, false);
				url = "https://content.example/helpcontent.php?request=notify_samsung&language=%s";
			} else if (Utility.stringEquals(accountType, "com.huawei.systemmanager")) {
				// Help about battery optimization for Huawei devices:
				HelpDialogFragment.markTopicShown(activity, 2, false);
				url = "file:///android_asset/help_notify_huawei_%s.html";
			} else {
				return;
			}

			String title = getString(R.string.notifications);
			HelpDialogFragment fragment = HelpDialogFragment.newInstance(title, url);
			fragment.setRatios(0.9, 0.8);
			fragment.setTitleIconResId(R.drawable.event_edit_reminder_40_white);
			fragment.addUrlParameter("bat_man", accountType);
			fragment.show(activity.getSupportFragmentManager(), "helpDialog");
			// The topic was just marked, so the summary is refreshed to update the battery hint.
			refreshNotificationSummary();
		}
	}

	/** Detects device-status regarding battery-optimization */
	private boolean isBatteryOptimizationIgnored() {
		String accountType = AppConfig.getAccountName();
		boolean isHuaweiDevice = Utility.stringEquals(accountType, "com.huawei.systemmanager");
		boolean isSamsungDevice = Utility.stringEquals(accountType, "com.samsung.android.sm") ||
								  Utility.stringEquals(accountType, "com.samsung.android.lool");

		// Check topic-state of battery-optimization hint for this device type:
		return (isSamsungDevice && HelpDialogFragment.isTopicShown(activity, 1)) ||
			   (isHuaweiDevice  && HelpDialogFragment.isTopicShown(activity, 2));
	}
	
	/** Adjusts volume based on user-selection */
	private void onVolumeChanged(int value) {
		// The check must happen before setInt, or the first-time message would never appear.
		boolean contains = Tech149Profile.contains(activity, "notificationAlertVolume");
		// Get previous value (default is setting defined in device):
		int oldValue = Tech149Profile.getInt(activity, "notificationAlertVolume", StatusBarNotification.getVolumePercent(activity));
		// The fallback is the device volume, so a slider released at the device level with no
		// stored value saves nothing.
		if (oldValue == value) return;
		Tech149Profile.setInt(activity, "notificationAlertVolume", value);
		refreshNotificationSummary();
		// Show message if this is the first time that user sets volume for alerts:
		if (!contains) Utility.showMessageFromResource(activity, R.string.personalize_notificationVolumeMess);
	}

	/** Shows picker to configure the number of days into the past for which events are synchronized */
	private void showSyncPastDaysPicker() {
		Resources resources = getResources();
		// Prepare list of all time-frame options:
		String strDay   = resources.getString(R.string.days2);
		String strYear  = resources.getString(R.string.year);
		String strYears = resources.getString(R.string.years);
		HashMap<Integer, String> values = new HashMap<>();
		// Keys are days to synchronize and labels are derived from them, e.g. 1095 is shown as "3
		// years". The stored key is what refreshEventSettings formats later, so both places must
		// agree.
		values.put(60, String.format(Locale.US, "%d %s", 60, strDay));
		values.put(90, String.format(Locale.US, "%d %s", 90, strDay));
		values.put(180, String.format(Locale.US, "%d %s", 180, strDay));
		values.put(365, String.format(Locale.US, "%d %s", 1, strYear));
		values.put(730, String.format(Locale.US, "%d %s", 2, strYears));
		values.put(1095, String.format(Locale.US, "%d %s", 3, strYears));
		values.put(3650, String.format(Locale.US, "%d %s", 10, strYears));
		// Create dialog and initially select current number of past days to sync events:
		TextPickerDialog picker = TextPickerDialog.newInstance(values, CalendarRefreshJob.getPastDays(activity));
		picker.setHeader(resources.getString(R.string.personalize_synchronizePastDaysHeader));
		picker.setCurrentHint(resources.getString(R.string.personalize_synchronizePastDaysHint));
		picker.setPickerId(20);
		picker.setSortMode(1);
		picker.setRatios(0.9, 0.6);
		picker.show(activity.getSupportFragmentManager(), "pickSynchronizePastDays");
	}

	/** Updates all UI elements of this fragment */
	private void refreshAll() {
		// Dark backgrounds are applied only in dark mode; nothing here resets them to the light
		// style.
		if (DesignTheme.isDarkMode()) {
			DesignTheme.applyThemeToView(generalLayout);
			DesignTheme.applyThemeToView(designLayout);
			DesignTheme.applyThemeToView(eventsLayout);
			DesignTheme.applyThemeToView(eventRemindersLayout);
			DesignTheme.applyThemeToView(widgetsMainLayout);
			DesignTheme.applyThemeToView(miscLayout);
			use24HourIcon.setBackgroundResource(R.drawable.background_checkbox_dark);
			prefillLocationIcon.setBackgroundResource(R.drawable.background_checkbox_dark);
			confirmDeleteIcon.setBackgroundResource(R.drawable.background_checkbox_dark);
			notificationShowPopUpIcon.setBackgroundResource(R.drawable.background_checkbox_dark);
			minimizeDelaysIcon.setBackgroundResource(R.drawable.background_checkbox_dark);
			widgetsOptimizeIcon.setBackgroundResource(R.drawable.background_checkbox_dark);
			showDeclinedIcon.setBackgroundResource(R.drawable.background_checkbox_dark);
			notificationCalContentIcon.setBackgroundResource(R.drawable.background_checkbox_dark);
			notificationShowStatusIcon.setBackgroundResource(R.drawable.background_checkbox_dark);
		}
		// Display selected location-provider and its status:
		refreshLocationSummary();
		// Update event-settings:
		refreshEventSettings();
		// Update values for notifications of events:
		refreshNotificationSummary();
		// Refresh showing widget-options:
		refreshWidgetsSetting();
	}

	/** Updates showing widget-settings to user */
	private void refreshWidgetsSetting() {
		boolean optimizeSize = BaseWidgetProvider.isOptimizeSizeEnabled(activity);
		Utility.setCheckmarkIconDefault(widgetsOptimizeIcon, optimizeSize);
	}

	/** Opens the event categories */
	private void showEventCategories() {
		CalEventDetailCategoryFragment fragment = CalEventDetailCategoryFragment.newInstance(1);
		// Open category-selection as fragment on top of this view-stack:
		activity.replaceFragmentClearStack(fragment);
	}

	/** Requests MainActivity via event bus to open passed fragment */
	private void openFragment(int fragmentId) {
		// The target id travels under the key "MainActivity_fragmentNew" on the "event_fragment"
		// topic.
		Bundle extras = new Bundle();
		extras.putInt("MainActivity_fragmentNew", fragmentId);
		EventBus.publish("event_fragment", extras);
	}

	/** Shows dialog that offers to open the location settings */
	private void showLocationDialog(int locationProvider) {
		final Resources resources = getResources();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);

		if (locationProvider == 2) {
			builder.setMessage(resources.getString(R.string.personalize_locationMessageNoGPS));

		} else if (locationProvider == 3) {
			builder.setMessage(resources.getString(R.string.personalize_locationMessageNoNetwork));

		} else {
			builder.setMessage(resources.getString(R.string.personalize_locationMessageNoProvider));
		}

		builder.setCancelable(true);
		// Only the positive button opens the system location settings; the negative one just
		// closes the dialog.
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// User wants to open the location settings:
				Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(i);
			}
		});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// User does not want to open the location settings
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/** Shows help-dialog for passed url */
	private void showHelpUrl(String url) {
		// An empty url opens no dialog.
		if (Utility.isEmpty(url)) return;
		// Prepare dialog to show passed Uri:
		HelpDialogFragment fragment = HelpDialogFragment.newInstance(getString(R.string.personalize_titleEventReminders), url);
		fragment.setRatios(0.9, 0.8);
		fragment.show(activity.getSupportFragmentManager(), "helpDialog");
	}

	/** Toggles simple check if event should be confirmed by user before deleting */
	private void toggleConfirmEventDelete() {
		EventActions2.toggleConfirmDelete(activity);
		// Update setting to user:
		refreshAll();
	}

	/** Toggles if event-content is shown in notification of android-calendar */
	private void toggleNotificationCalContent() {
		CalendarSharing.toggleContentNotifications(activity);
		// Update setting to user:
		refreshAll();
	}

	/** Toggles if notification delays should be minimized */
	private void toggleMinimizeDelays() {
		// Without an active session the toggle is ignored silently.
		Tech149Session session = Tech149Session.getActiveSession();
		if (session == null) return;
		// Trial users get a message and the stored setting stays unchanged.
		if (Tech149Session.isTrialUser()) {
			// Option is not available for trial users:
			Utility.showMessageFromResource(activity, R.string.personalize_notificationMinimizeDelaysInTrialAlert);
		} else {
			// Get old setting:
			boolean minimized = Tech149Profile.getBoolean(activity, "notificationAlertMinimizeDelays", false);
			Tech149Profile.setBoolean(activity, "notificationAlertMinimizeDelays", !minimized);
			// Inform backend that data has been changed:
			session.requestServerSync(activity, true, "prof");
			refreshNotificationSummary();
		}
	}

	/** Toggles popup-alert as setting in notification for events */
	private void toggleNotificationPopUp() {
		int currentValue = Tech149Profile.getInt(activity, "notificationAlertType", StatusBarNotification.getDefaultAlertType());
		// XOR to switch (easily toggle) bit-flag:
		currentValue = currentValue ^ 4;
		Tech149Profile.setInt(activity, "notificationAlertType", currentValue);
		refreshNotificationSummary();
	}

	/** Toggles if notification should be shown in status-bar */
	private void toggleNotificationStatus() {
		boolean newValue = !Tech149Profile.getBoolean(activity, "notificationShowStatus", true);
		Tech149Profile.setBoolean(activity, "notificationShowStatus", newValue);
		refreshAll();
	}

	/** Toggles setting for adding current location as preset for new events */
	private void togglePrefillLocation() {
		// Toggle setting:
		int defaultMode = EventUtil.getDefaultLocationMode(activity);
		// Mode 0 means prefilling is on, which is why the checkmark in refreshEventSettings is set
		// for mode 0.
		int newMode = (defaultMode == 0) ? 1 : 0;
		// Check if location can be detected by user's device:
		if ((newMode == 0) &&
			!LocationTracker.isLocationAvailable(activity) && !EventUtil.hasPlaceSet(activity)
		) {
			// Ask user to select location-provider first:
			showLocationProviderPicker();
		} else {
			EventUtil.setDefaultLocationMode(activity, newMode);
			refreshEventSettings();
		}
	}

	/** Toggles simple check if event-instances should be displayed if attendee is not accepted */
	private void toggleShowDeclined() {
		// Toggle setting:
		boolean newValue = !Tech149Profile.getBoolean(activity, "eventsShowDeclined", false);
		Tech149Profile.setBoolean(activity, "eventsShowDeclined", newValue);
		// Display changes to user:
		Tech149Instance.invalidatePaddedInstances();
		refreshAll();
	}

	/** Toggles time-format so that time-picker will be 12h / 24h format */
	private void toggle24HourTime() {
		// Toggle setting:
		boolean newValue = !AppConfig.is24HourFormat();
		// The new value is written as the string "1" or "0", and initTimeFormat reloads AppConfig
		// so is24HourFormat reflects it.
		Tech149Profile.setSystemString(activity, "use24HourTimeFormat", newValue ? "1" : "0");
		// Notify classes that format was changed:
		AppConfig.initTimeFormat(activity);
		refreshAll();
	}

	/** Toggles optimization of widgets so that their layout fits into default sizes */
	private void optimizeWidgetSize() {
		// Toggle setting:
		BaseWidgetProvider.toggleOptimizeSize(activity);
		// Only widget types that are present are redrawn after the toggle.
		if (WeekViewWidgetProvider.hasWidgets(activity)) {
			WeekViewWidgetProvider.updateAsync(activity);
		}
		if (MonthViewWidgetProvider.hasWidgets(activity)) {
			MonthViewWidgetProvider.updateAsync(activity);
		}
		refreshWidgetsSetting();
	}

	// Fragment implementation:
	// ------------------------

	/** Initializes instance of this fragment. */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Update title-bar:
		activity.setTitleCenterResource(R.string.titlebar_Personalize);
		activity.setTitleBarRightButtons(-1);
		activity.setTitleBarLeftButton(R.drawable.titlebar_button_back_48);
	}

	/** Saves the id of the tab that should be selected on start */
	void setPendingTab(int tabType) {
		this.pendingTab = tabType;
	}

	/** Handles the result of the ringtone-picker */
	@Override
	public void onActivityResult(final int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// A cancelled ringtone picker returns here, so the previous sound is kept.
		if (resultCode != Activity.RESULT_OK) return;
		// 231 is the request code used by showNotificationSoundPicker.
		if (requestCode == 231) {
			StatusBarNotification.handleActivityResult(activity, requestCode, resultCode, intent);
			refreshNotificationSummary();
		}
	}

	/** Is called by main-activity when this fragment is created */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "PersonalizeFragment", "onCreateView");
		// activity is set here and every other method relies on it, so none of them may run before
		// onCreateView.
		activity = (MainActivity) getActivity();

		View view = inflater.inflate(R.layout.fragment_personalize, container, false);

		generalLayout = view.findViewById(R.id.personalize_generalLayout);
		designLayout = view.findViewById(R.id.personalize_designLayout);
		eventsLayout = view.findViewById(R.id.personalize_eventsLayout);
		eventRemindersLayout = view.findViewById(R.id.personalize_eventRemindersLayout);
		widgetsMainLayout = view.findViewById(R.id.personalize_widgetsMainLayout);
		miscLayout = view.findViewById(R.id.personalize_miscLayout);
		use24HourIcon = view.findViewById(R.id.personalize_setUse24HourTime);
		showDeclinedIcon = view.findViewById(R.id.personalize_setShowDeclinedEvents);
		confirmDeleteIcon = view.findViewById(R.id.personalize_setConfirmEventDelete);
		prefillLocationIcon = view.findViewById(R.id.personalize_setPrefillEventLocation);
		firstDayOfWeekButton = view.findViewById(R.id.personalize_setFirstDayOfWeek);
		Button eventCategoriesButton = view.findViewById(R.id.personalize_setEventCategories);
		newEventDurationButton = view.findViewById(R.id.personalize_setNewEventDuration);
		missedCallsButton = view.findViewById(R.id.personalize_handleMissedCalls);
		launchViewButton = view.findViewById(R.id.personalize_setLaunchView);
		bottomNavButton = view.findViewById(R.id.personalize_setBottomNavigationOptions);
		Button defaultRemindersButton = view.findViewById(R.id.personalize_setDefaultReminders);
		widgetsOptimizeIcon = view.findViewById(R.id.personalize_setWidgetsOptimizeSize);
		locationProviderHintText = view.findViewById(R.id.personalize_locationProviderHint);
		locationProviderButton = view.findViewById(R.id.personalize_setLocationProvider);
		notificationTypeButton = view.findViewById(R.id.personalize_setNotificationType);
		notificationCalendarsButton = view.findViewById(R.id.personalize_setNotificationCalendars);
		notificationShowStatusIcon = view.findViewById(R.id.personalize_setNotificationShowStatus);
		notificationCalContentIcon = view.findViewById(R.id.personalize_setNotificationCalContent);
		popUpLayout = view.findViewById(R.id.personalize_layoutNotificationPopUp);
		notificationShowPopUpIcon = view.findViewById(R.id.personalize_notificationShowPopUp);
		minimizeDelaysIcon = view.findViewById(R.id.personalize_notificationMinimizeDelays);
		volumeLayout = view.findViewById(R.id.personalize_layoutNotificationVolume);
		soundLayout = view.findViewById(R.id.personalize_layoutNotificationSound);
		notificationSoundButton = view.findViewById(R.id.personalize_setNotificationSound);
		volumeSeekBar = view.findViewById(R.id.personalize_setNotificationVolume);
		resetVolumeIcon = view.findViewById(R.id.personalize_resetNotificationVolume);
		batManLayout = view.findViewById(R.id.personalize_layoutBatManReminderAlert);
		batManAlertText = view.findViewById(R.id.personalize_batManReminderAlert);
		batManNameText = view.findViewById(R.id.personalize_batManName);
		syncPastDaysButton = view.findViewById(R.id.personalize_setSynchronizePastDays);
		Button contentServicesButton = view.findViewById(R.id.personalize_setContentServices);
		Button weatherSettingsButton = view.findViewById(R.id.personalize_setWeatherSettings);
		Button dailyQuoteButton = view.findViewById(R.id.personalize_setDailyQuote);

		// Tint volume seek-bar with color scheme:
		volumeSeekBar.getProgressDrawable().setColorFilter(getColorScheme(), PorterDuff.Mode.SRC_IN);
		volumeSeekBar.getIndeterminateDrawable().setColorFilter(getColorScheme(), PorterDuff.Mode.SRC_IN);
		volumeSeekBar.getThumb().setColorFilter(getColorScheme(), PorterDuff.Mode.SRC_IN);

		// Hide "missed calls" preference for Android 9 and up:
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			LinearLayout missedCallsLayout = view.findViewById(R.id.personalize_handleMissedCallsLayout);
			missedCallsLayout.setVisibility(View.GONE);
		}

		TextView notificationMinimizeDelaysMoreInfo = view.findViewById(R.id.personalize_notificationMinimizeDelaysMoreInfo);

		// Show widgets-section only if there is at least one widget:
		LinearLayout widgetsLayout = view.findViewById(R.id.personalize_widgetsLayout);
		TextView widgetsInstallHint = view.findViewById(R.id.personalize_widgetsInstallHint);
		// Widget presence is checked once, when the view is created, so the section does not
		// appear or disappear until the view is rebuilt.
		boolean hasWidgets = BaseWidgetProvider.isAnyWidgetPresent(activity);
		widgetsLayout.setVisibility(hasWidgets ? View.VISIBLE : View.GONE);
		widgetsInstallHint.setVisibility(hasWidgets ? View.GONE : View.VISIBLE);

		batManLearnMoreButton = view.findViewById(R.id.personalize_batManReminderLearnMore);

		Button designButton = view.findViewById(R.id.personalize_setDesign);
		Button designFullScreenButton = view.findViewById(R.id.personalize_setDesignFS);
		Button designLayoutContentButton = view.findViewById(R.id.personalize_setDesignLayoutContent);
		// Register click-handlers for general preferences:
		bindClickListener(showDeclinedIcon);
		bindClickListener(confirmDeleteIcon);
		bindClickListener(prefillLocationIcon);
		bindClickListener(use24HourIcon);
		bindClickListener(firstDayOfWeekButton);
		bindClickListener(newEventDurationButton);
		bindClickListener(missedCallsButton);
		bindClickListener(launchViewButton);
		bindClickListener(bottomNavButton);
		bindClickListener(eventCategoriesButton);
		bindClickListener(defaultRemindersButton);
		bindClickListener(widgetsOptimizeIcon);
		bindClickListener(locationProviderButton);
		bindClickListener(dailyQuoteButton);
		// Register click-handlers for event reminder preferences:
		bindClickListener(notificationTypeButton);
		bindClickListener(notificationCalendarsButton);
		bindClickListener(notificationShowPopUpIcon);
		bindClickListener(minimizeDelaysIcon);
		bindClickListener(notificationMinimizeDelaysMoreInfo);
		bindClickListener(notificationShowStatusIcon);
		bindClickListener(notificationCalContentIcon);
		bindClickListener(resetVolumeIcon);
		bindClickListener(notificationSoundButton);
		bindClickListener(batManLearnMoreButton);
		// Register click-handlers for design settings:
		bindClickListener(designButton);
		bindClickListener(designFullScreenButton);
		bindClickListener(designLayoutContentButton);
		// Register click-handler for synchronize-option:
		bindClickListener(syncPastDaysButton);
		// Register click-handler for content-services:
		bindClickListener(contentServicesButton);
		// Register click-handler for weather-options:
		bindClickListener(weatherSettingsButton);

		// User-interface behavior:
		volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
			@Override public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (seekBar == null) return;
				int volume = seekBar.getProgress();
				onVolumeChanged(volume);
			}
		});

		// Event bus subscriptions:
		dialogListener = new Subscription("PersonalizeFragment", "event_dialog");
		dialogListener.setListener(new Subscription.Listener() {
			@Override
			public void onEvent(String tag, Bundle extras) {
				onPickerResult(extras);
			}
		});
		titleBarListener = new Subscription("PersonalizeFragment", "event_titleBarLeft");
		titleBarListener.setListener(new Subscription.Listener() {
			// The left title-bar button set in onActivityCreated leaves through the activity.
			@Override public void onEvent(String tag, Bundle extras) { activity.finishOrReturnHome(); }
		});
		audioVolumeListener = new Subscription("PersonalizeFragment", "event_audioVolume");
		audioVolumeListener.setListener(new Subscription.Listener() {
			// A system volume change redraws the volume row, since the device volume is the
			// fallback value.
			@Override public void onEvent(String tag, Bundle extras) { refreshNotificationSummary(); }
		});

		// pendingTab must be set through setPendingTab before the view is created; it is read only
		// here.
		final int tab = pendingTab;
		// Tab 3 only recolors the missed-calls text, and only below Android 9, because the row is
		// hidden from Android 9 on.
		if (tab == 3) {
			// Emphasize the "missed calls" menu-item below Android 9:
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
				TextView missedCallsText = view.findViewById(R.id.personalize_handleMissedCallsText);
				missedCallsText.setTextColor(getColorScheme());
			}

		} else if (tab != 0) {
			// The cast requires the root of fragment_personalize to be a ScrollView.
			final ScrollView scrollView = (ScrollView) view;
			// Scroll once the layout is ready:
			scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// The listener removes itself on its first layout pass, so scrolling happens
					// once. Only tab 2 scrolls to the bottom; other non-zero tabs just add and
					// remove the listener.
					if (tab == 2) {
						scrollView.fullScroll(View.FOCUS_DOWN);
					}
					Utility.removeGlobalLayoutListener(scrollView, this);
				}
			});
		}

		DesignTheme.applyDarkThemeToView(view);
		return view;
	}

	// Switch application-states:
	// --------------------------

	/** Unregisters all listeners for bus-events */
	@Override
	public void onPause() {
		super.onPause();
		// Ignore events when application runs in background:
		EventBus.unsubscribe(dialogListener);
		EventBus.unsubscribe(titleBarListener);
		EventBus.unsubscribe(audioVolumeListener);
	}

	/** Handles resume of application and calls super-implementation */
	@Override
	public void onResume() {
		super.onResume();
		// Allow this instance to listen for events again:
		EventBus.subscribe(dialogListener);
		EventBus.subscribe(titleBarListener);
		EventBus.subscribe(audioVolumeListener);

		// Verify if GooglePlay-Services are now available:
		GooglePlayServices.ResolutionRequest request = GooglePlayServices.takePendingRequest();
		// Only a pending request with code 227, from applyLocationMode, leads to the "installed"
		// message.
		int prevRequestCode = (request != null) ? request.requestCode : -1;
		if (prevRequestCode == 227) {
			// Check if Google Play Services were installed successfully:
			if (GooglePlayServices.checkGooglePlayAvailable(activity, false, -1)) {
				// User installed Google Play Services:
				Utility.showMessageFromResource(activity, R.string.google_installedPlayPersonalize);
			}
		}

		// Refreshing on every resume picks up changes made in system screens opened from here,
		// such as channel, location or battery settings.
		refreshAll();
	}

	@Override
	public String getScreenName() {
		return "PersonalizeFragment";
	}
}
