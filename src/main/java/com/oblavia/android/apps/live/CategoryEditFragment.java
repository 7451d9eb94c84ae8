/*
 * Edits one category on a single screen: its title, notes, icon, colors, default event duration,
 * default location and per-category weather flags. onCreateView loads the category from saved
 * state, by id or as a new one, and routes every clickable view to onButtonClick, which opens
 * pickers or toggles values. Picker choices come back through the event bus into
 * applyPickerResult, and place picks come back through onActivityResult. Before any picker opens
 * or the views are redrawn, syncFieldsToCategory copies the typed text into the category, because
 * refreshViews rewrites the edit fields from it. Save and cancel arrive as title-bar events,
 * subscribed in onResume and dropped in onPause.
 */
package com.oblavia.android.apps.live;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.oblavia.android.apps.live.calutil.EventWeatherUtil;
import com.oblavia.android.apps.live.calutil.EventUtil;
import com.oblavia.android.apps.live.calutil.PlaceSelector;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.Subscription;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.integration.GooglePlayServices;
import com.oblavia.android.apps.live.model.Tech149Category;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.model.Tech149Instance;
import com.oblavia.android.apps.live.model.Tech149Weather;
import com.oblavia.android.apps.live.screen_widgets.BaseWidgetProvider;
import com.oblavia.android.apps.live.widget.IconPickerDialog;
import com.oblavia.android.apps.live.widget.ScreenFragment;
import com.oblavia.android.apps.live.widget.TextPickerDialog;
import com.oblavia.android.apps.live.widget.Tech149AutoCompleteTextView;

import java.util.HashMap;
import java.util.Locale;

public class CategoryEditFragment extends ScreenFragment {
	
	private MainActivity activity;

	private ImageView iconView;
	private EditText titleEdit;
	private EditText notesEdit;
	private ImageView forecastIcon;
	private ImageView historicalIcon;
	private TextView thirdPartyAttribution;
	private TextView deleteText;

	private Tech149AutoCompleteTextView locationText;
	private ImageView locationSearchIcon;
	private ImageView googleAttributionIcon;

	private LinearLayout deleteLayout;
	private LinearLayout spinningWheel;

	private Button iconButton;
	private ImageView iconClearView;
	private Button durationButton;

	private Tech149Category category;

	/**
	 * Set while the place autocomplete is open so a second tap cannot launch another one; it is
	 * cleared on any activity result or on a failed launch, and kept across recreation in the
	 * saved state.
	 */
	private boolean placePickerPending = false;

	/**
	 * Number of events in the stored category, used in the delete row text and the confirmation
	 * message; stays 0 for a category that has not been stored yet.
	 */
	private int eventCount;
	/**
	 * Id of the stored category to edit, set through setCategoryId before the view is built; -1
	 * makes onCreateView create a new category for the current user.
	 */
	private long categoryId = -1;
	/**
	 * Color target from the last color pick: 0 sets the background color, any other value sets the
	 * foreground; it is handed back to the next color picker through enableApplyTo.
	 */
	private int applyTo = 0;

	private Subscription titleBarLeftSubscription;
	private Subscription titleBarRightSubscription;
	private Subscription dialogSubscription;

	/**
	 * Shown only for a category that still has events; the message format receives eventCount, and
	 * Yes re-enters deleteCategory with force set so the count check is skipped.
	 */
	@SuppressWarnings("deprecation")
	private void showDeleteConfirm() {
		Resources resources = activity.getResources();
		String description = resources.getString(R.string.categoryEdit_deleteConfirm);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity, DesignTheme.getAlertDialogStyle());
		builder.setTitle(resources.getString(R.string.categoryEdit_deleteTitle));
		builder.setMessage(String.format(Locale.US, description, eventCount));
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteCategory(true);
			}
		});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// nothing
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Deletes at once when the category holds no events or force is true, otherwise asks first;
	 * nothing happens without an active session. After marking it deleted, cached instances and
	 * widgets are refreshed and the screen closes.
	 */
	private void deleteCategory(boolean force) {
		hideSoftKeyboard();

		Tech149Session session = Tech149Session.getActiveSession();
		if (session == null) {
			return;
		}
		
		long userId = session.getUserId();

		DebugLog.log(DebugLog.LogCategory.DATA, "CategoryEditFragment", "deleteCategory id="+category.getCacheId()+
				" force="+force);
		
		if (eventCount == 0 || (force)) {
			category.markDeleted2(activity, userId);
			refreshAfterChange();
			activity.finishOrReturnHome();
		}
		else {
			showDeleteConfirm();
		}
	}

	private void hideSoftKeyboard() {
		Utility.hideSoftKeyboard(activity, titleEdit);
	}

	/**
	 * Redraws every control from the category object, so text typed but not yet synced would be
	 * overwritten; callers sync first. Returns early while the category is null, which happens
	 * when no session existed when the view was built.
	 */
	private synchronized void refreshViews() {
		if (category == null) {
			return;
		}
		String title = category.getTitle();
		String notes = category.getNotes();

		Bitmap bmp = category.getIcon(activity);
		iconView.setImageBitmap(bmp);

		titleEdit.setText(title != null ? title : "");
		notesEdit.setText(notes != null ? notes : "");

		// compensate for padding width of 'x' icon in case of custom category button
		int padding1 = (int) (5 * AppConfig.getDensity());
		int padding2 = (int) (34 * AppConfig.getDensity());
		// Example: at density 2.0 padding1 is 10 px and padding2 is 68 px, so a button with an
		// icon URL keeps 68 px free on its right for the clear icon.
		if (!category.hasIconUrl()) {
			iconClearView.setVisibility(View.GONE);
			iconButton.setPadding(padding1, padding1, padding1, padding1);
		}
		else {
			iconClearView.setVisibility(View.VISIBLE);
			iconButton.setPadding(padding1, padding1, padding2, padding1);
		}
		
		// -1 means the category has no duration of its own, so the app-wide default is shown; a
		// value of 45 is displayed as "45m".
		int duration = category.getDefDuration();
		if (duration == -1) {
			duration = EventUtil.getDefaultDuration(activity);
		}
		durationButton.setText(String.valueOf(duration) + "m");

		boolean forecastEnabled = isForecastEnabled();
		Utility.setCheckmarkIconDefault(forecastIcon, forecastEnabled);

		boolean historicalEnabled = isHistoricalEnabled();
		Utility.setCheckmarkIconDefault(historicalIcon, historicalEnabled);

		boolean googlePlacesAvailable = GooglePlayServices.isGooglePlayAvailable(activity);
		// The Google attribution icon is shown only when the stored place id contains "google".
		boolean isGoogle = Utility.containsText(category.getDefLocationId(), "google");
		String location = category.getDefLocationText();

		if (googlePlacesAvailable) {
			// search icon
			locationSearchIcon.setVisibility(View.VISIBLE);
			locationSearchIcon.setColorFilter(getColorScheme());
		}

		else {
			// search icon
			locationSearchIcon.setVisibility(View.GONE);

			// adjust entry box padding
			int left = locationText.getPaddingLeft();
			int top = locationText.getPaddingTop();
			int bottom = locationText.getPaddingBottom();
			// With the search icon hidden, the right padding is set equal to the left one.
			locationText.setPadding(left, top, left, bottom);
		}

		// location
		locationText.setText(location != null ? location : "", false);

		// attribution
		googleAttributionIcon.setVisibility(isGoogle ? View.VISIBLE : View.GONE);
		if (PlaceSelector.getInstance().hasAttributions()) {
			thirdPartyAttribution.setVisibility(View.VISIBLE);
			thirdPartyAttribution.setText(PlaceSelector.getInstance().getAttributionText());
		}
		else {
			thirdPartyAttribution.setVisibility(View.GONE);
		}

		// delete
		String deleteFormat = getResources().getString(R.string.categoryEdit_deleteText);
		deleteText.setText(String.format(Locale.US, deleteFormat, eventCount));
		// The delete row is hidden for a category that has not been stored yet (cache id -1).
		deleteLayout.setVisibility(category.getCacheId() == -1 ? View.GONE : View.VISIBLE);

		// Hides the progress wheel that pickPlace shows; onActivityResult ends here once the place
		// picker returns.
		spinningWheel.setVisibility(View.GONE);
	}

	/**
	 * Every dialog event goes to applyPickerResult, which tells the pickers apart by the picker id
	 * in the bundle; the event type is not used.
	 */
	private void onDialogEvent(String eventType, Bundle eventData) {
		applyPickerResult(eventData);
	}

	@SuppressLint("NonConstantResourceId")
	private void onButtonClick(View view) {
		// If the location field had focus, losing it runs its focus listener, which moves the
		// selection back to the start.
		locationText.clearFocus();

		int id = view.getId();
		switch (id) {
			case R.id.categoryEdit_deleteLayout: {
				deleteCategory(false);
				break;
			}
			case R.id.categoryEdit_iconButton: {
				openIconPicker();
				break;
			}
			case R.id.categoryEdit_iconClear: {
				clearIcon();
				break;
			}
			case R.id.categoryEdit_colorButton: {
				openColorPicker();
				break;
			}
			case R.id.categoryEdit_durationButton: {
				openDurationPicker();
				break;
			}
			// Both weather checkmarks share toggleWeather, which tells them apart by the view id.
			case R.id.categoryEdit_showWeatherForecast:
			case R.id.categoryEdit_showWeatherHistoricalData: {
				toggleWeather(id);
				break;
			}
			case R.id.categoryEdit_locationSearch: {
				pickPlace();
				break;
			}
			case R.id.categoryEdit_showWeatherForecastMoreInfo: {
				String url = "https://help.example/helpcontent.php?request=eventWeatherForecast&language=%s";
				openHelpUrl(url);
				break;
			}
			case R.id.categoryEdit_showWeatherHistoricalDataMoreInfo: {
				String url = "https://help.example/helpcontent.php?request=eventWeatherHistorical&language=%s";
				openHelpUrl(url);
				break;
			}
		}
	}

	/**
	 * Typed text is synced first because refreshViews rewrites the edit fields from the category.
	 */
	private void clearIcon() {
		syncFieldsToCategory();
		category.setIconUrl("");
		refreshViews();
	}

	/**
	 * Picker ids match those set when each picker is opened: 1789 by openDurationPicker, 834 by
	 * openColorPicker and 835 by openIconPicker. An item id of -1 or an empty icon name leaves the
	 * category unchanged and skips the redraw.
	 */
	private void applyPickerResult(Bundle eventData) {
		if (eventData == null) {
			return;
		}

		int pickerId = eventData.getInt("Tech149ListPicker_fickerId", -1);
		long itemId = eventData.getLong("Tech149ListPicker_itemId", -1);

		if (pickerId == 1789) {
			if (itemId != -1) {
				category.setDefDuration((int) itemId);
				refreshViews();
			}
		}
		else if (pickerId == 834) {
			if (itemId != -1) {
				int colorCode = (int) itemId;
				// The picker reports which color it changed; the value is kept so the next color
				// picker is opened with the same target.
				applyTo = eventData.getInt("CalEventDetailColorFragment_applyTo", 0);
				if (applyTo == 0) {
					category.setBackgroundColor(colorCode);
				}
				else {
					category.setForegroundColor(colorCode);
				}
				refreshViews();
			}
		}
		else if (pickerId == 835) {
			String iconName = eventData.getString("Tech149IconPickerDialog_iconName");
			if (!Utility.isEmpty(iconName)) {
				category.setIconResName(iconName);
				refreshViews();
			}
		}
	}

	/**
	 * This fragment is replaced rather than overlaid, so the typed text is synced into the
	 * category first; applyPickerResult handles the choice under picker id 834.
	 */
	private void openColorPicker() {
		hideSoftKeyboard();
		syncFieldsToCategory();

		CalEventDetailColorFragment colorPicker = CalEventDetailColorFragment.newInstance();
		colorPicker.setPickerId(834);
		colorPicker.enableApplyTo(applyTo);
		colorPicker.enableExtraRow();

		activity.replaceFragmentClearStack(colorPicker);
	}

	private void openDurationPicker() {
		hideSoftKeyboard();
		syncFieldsToCategory();

		DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CategoryEditFragment", "onSetDuration");

		// Keys are minutes and the values are their labels; the dialog gets the category's stored
		// duration, which is -1 when the category has none.
		HashMap<Integer, String> durationMap = new HashMap<>();
		durationMap.put(15, "15");
		durationMap.put(30, "30");
		durationMap.put(45, "45");
		durationMap.put(60, "60");
		durationMap.put(90, "90");
		durationMap.put(120, "120");
		durationMap.put(180, "180");

		int currentDuration = category.getDefDuration();

		TextPickerDialog dialog = TextPickerDialog.newInstance(durationMap, currentDuration);
		dialog.setPickerId(1789);
		dialog.setHeader(getResources().getString(R.string.personalize_newEventDuration));
		dialog.setCurrentHint(getResources().getString(R.string.personalize_newEventDurationHint));
		dialog.setSortMode(1);
		dialog.setRatios(.9, .6);

		dialog.show(activity.getSupportFragmentManager(), "pickNewEventDuration");
	}

	private void openIconPicker() {
		hideSoftKeyboard();
		syncFieldsToCategory();

		// The category's foreground and background colors are passed to the dialog; the chosen
		// icon name is handled under picker id 835.
		IconPickerDialog dlg = IconPickerDialog.newInstance();
		dlg.setPickerId(835);
		dlg.setRatios(.9, .65);
		dlg.setFgColor(category.getForegroundColor());
		dlg.setBgColor(category.getBackgroundColor());
		dlg.show(activity.getSupportFragmentManager(), "icon");
	}

	/**
	 * Opens place autocomplete seeded with the current location text. Does nothing while a pick is
	 * pending or when Google Play services are unavailable. The search icon is retinted and the
	 * wheel shown until a result arrives; if the launch throws, the pending flag, the wheel and
	 * the icon tint are all restored.
	 */
	private synchronized void pickPlace() {
		if (placePickerPending) {
			return;
		}
	
		// do nothing if google play is not available
		if (!GooglePlayServices.isGooglePlayAvailable(activity)) {
			return;
		}
	
		try {
			hideSoftKeyboard();
			syncFieldsToCategory();

			locationSearchIcon.setColorFilter(ThemeColors.iconTintColor);
			spinningWheel.setVisibility(View.VISIBLE);

			placePickerPending = true;
			PlaceSelector.getInstance().launchAutocomplete(activity, this, category.getDefLocationText());

			activity.logEvent("CategoryEditFragment", "category", "tech149_place_pick");
		}
		catch (Exception e) {
			DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CategoryEditFragment", "pickPlace: EXCEPTION e="+e);
			placePickerPending = false;
			spinningWheel.setVisibility(View.GONE);
			locationSearchIcon.setColorFilter(getColorScheme());
		}
	
	}
	
	/**
	 * Returns true only when the category was written. A missing session, an empty title, or a new
	 * category whose title already exists stops the save and returns false; the two title cases
	 * also show a message.
	 */
	private boolean saveCategory() {
		Tech149Session session = Tech149Session.getActiveSession();
		if (session == null) {
			return false;
		}
		
		syncFieldsToCategory();
		long userId = session.getUserId();

		String title = category.getTitle();
		if (Utility.isEmpty(title)) {
			Utility.showMessageFromResource(activity, R.string.categoryEdit_messageNoFields);
			return false;
		}

		// prevent duplicate categories
		if (category.getCacheId() == -1) {
			Tech149Category dupe = Tech149Category.queryByTitle(activity, userId, title);
			if (dupe != null) {
				Utility.showMessageFromResource(activity, R.string.categoryEdit_messageTitleExists);
				return false;
			}
		}

		DebugLog.log(DebugLog.LogCategory.DATA, "CategoryEditFragment", "saveCategory id="+category.getCacheId());
		category.save2(activity, userId);

		refreshAfterChange();
		return true;
	}

	/**
	 * Copies the title, notes and location text into the category, skipping each field whose view
	 * has not been created. It must run before refreshViews or before opening a picker, or the
	 * typed text is lost.
	 */
	private void syncFieldsToCategory() {
		if (titleEdit != null) {
			String title = titleEdit.getText().toString();
			category.setTitle(title);
		}
		if (notesEdit != null) {
			String notes = notesEdit.getText().toString();
			category.setNotes(notes);
		}

		// default location
		if (locationText != null) {
			String location = locationText.getText().toString();
			category.setDefLocationText(location);
		}
	}

	private void bindClick(View view) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onButtonClick(view);
			}
		});
	}

	/**
	 * Category state 0 defers to the app-wide setting, 1 means on and 2 means off. Example: state
	 * 0 with the global forecast setting on normalizes to 1, so this returns true; state 2 returns
	 * false whatever the default.
	 */
	private boolean isForecastEnabled() {
		int forecastState = category.getFeatureWeatherForecast();
		boolean forecastDefault = EventWeatherUtil.isWeatherForecastEnabled(this.getContext());
		int normalized = forecastState == 0 ? (forecastDefault ? 1 : 2) : forecastState;
		return normalized == 1;
	}

	/**
	 * Same normalization as isForecastEnabled, using the app-wide historical-data setting as the
	 * default.
	 */
	private boolean isHistoricalEnabled() {
		int historicalState = category.getFeatureWeatherHistorical();
		boolean historicalDefault = EventWeatherUtil.isWeatherHistoricalEnabled(this.getContext());
		int normalized = historicalState == 0 ? (historicalDefault ? 1 : 2) : historicalState;
		return normalized == 1;
	}

	private void openHelpUrl(String url) {
		if (Utility.isEmpty(url)) {
			return;
		}

		// The url is passed to the help dialog unchanged, under the shared weather help header.
		HelpDialogFragment helpDialogFragment = HelpDialogFragment.newInstance(getString(R.string.personalize_eventWeatherHelpHeader), url);
		helpDialogFragment.setRatios(0.9, 0.8);
		helpDialogFragment.show(activity.getSupportFragmentManager(), "helpDialog");
	}

	/**
	 * Stores the inverse of the effective state as an explicit 1 or 2, so after one toggle the
	 * category no longer follows the app-wide default. Example: state 0 with the default on is
	 * effectively enabled, so 2 is stored. Any other id returns without syncing or redrawing.
	 */
	private void toggleWeather(int id) {
		if (id == R.id.categoryEdit_showWeatherForecast) {
			boolean forecastEnabled = isForecastEnabled();
			category.setFeatureWeatherForecast(!forecastEnabled ? 1 : 2);
		}
		else if (id == R.id.categoryEdit_showWeatherHistoricalData) {
			boolean historicalEnabled = isHistoricalEnabled();
			category.setFeatureWeatherHistorical(!historicalEnabled ? 1 : 2);
		}
		else {
			return;
		}
		syncFieldsToCategory();
		refreshViews();
    }

	/**
	 * Runs after every save or delete: invalidates the padded-instance cache and updates home
	 * screen widgets only when any are present.
	 */
	private void refreshAfterChange() {
		Tech149Instance.invalidatePaddedInstances();
		if (BaseWidgetProvider.isAnyWidgetPresent(activity)) {
			BaseWidgetProvider.updateAllWidgets(activity);
		}
	}

	/**
	 * Takes effect only if called before onCreateView, which reads it once to load the category.
	 */
	void setCategoryId(long categoryId) {
		this.categoryId = categoryId;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		activity.setTitleCenterResource(R.string.category);
		activity.setTitleLeftText(R.string.cancel);
		activity.setTitleRightText(R.string.save);

		// The subscriptions are created here but registered only in onResume and removed in
		// onPause, so title-bar and dialog events reach this fragment only while it is resumed.
		titleBarRightSubscription = new Subscription(getScreenName(), "event_titleBarRight");
		titleBarRightSubscription.setListener(new Subscription.Listener() {
			@Override
			public void onEvent(String eventType, Bundle eventData) {
				hideSoftKeyboard();
				// A failed save has already returned early (with a message when the title was the
				// cause), so the screen stays open for correction.
				if (!saveCategory()) {
					return;
				}
				activity.finishOrReturnHome();
			}
		});

		titleBarLeftSubscription = new Subscription(getScreenName(), "event_titleBarLeft");
		titleBarLeftSubscription.setListener(new Subscription.Listener() {
			@Override
			public void onEvent(String eventType, Bundle eventData) {
				// Cancel leaves without saving, so edits held only in the category object are
				// dropped.
				hideSoftKeyboard();
				activity.finishOrReturnHome();
			}
		});

		dialogSubscription = new Subscription(getScreenName(), "event_dialog");
		dialogSubscription.setListener((eventType, eventData) -> onDialogEvent(eventType, eventData));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cleared for every result, including a cancelled pick, so the search can be started
		// again.
		placePickerPending = false;

		if (resultCode == Activity.RESULT_OK) {
			// take the picked place as default location
			if (requestCode == 233) {
				// Only an OK result with request code 233 sets the place; the display label and
				// the place id both come from the shared PlaceSelector.
				PlaceSelector place = PlaceSelector.getInstance();
				place.setPlaceFromIntent(data);

				String display = place.getDisplayLabel();
				String placeId = place.getPlaceId();

				category.setDefLocationText(display);
				category.setDefLocationId(placeId);
			}
		}

		// Redraws even when nothing was picked, which hides the progress wheel shown by pickPlace.
		refreshViews();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// restore current category
		if (savedInstanceState != null) {
			// A restored category takes precedence over categoryId in onCreateView, so unsaved
			// edits survive recreation.
			category = savedInstanceState.getParcelable("CategoryEditFragment_currentCategory");
			placePickerPending = savedInstanceState.getBoolean("CategoryEditFragment_currentPlaceFickerPending", false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
		super.onCreateView(inflater, viewGroup, savedInstanceState);
		DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CategoryEditFragment", "onCreateView");

		activity = (MainActivity) getActivity();
		View view = inflater.inflate(R.layout.fragment_categoryedit, viewGroup, false);

		iconView = view.findViewById(R.id.categoryEdit_icon);
		iconButton = view.findViewById(R.id.categoryEdit_iconButton);
		iconClearView = view.findViewById(R.id.categoryEdit_iconClear);
		titleEdit = view.findViewById(R.id.categoryEdit_title);
		notesEdit = view.findViewById(R.id.categoryEdit_notes);
		durationButton = view.findViewById(R.id.categoryEdit_durationButton);
		forecastIcon = view.findViewById(R.id.categoryEdit_showWeatherForecast);
		historicalIcon = view.findViewById(R.id.categoryEdit_showWeatherHistoricalData);
		spinningWheel = view.findViewById(R.id.categoryEdit_spinningWheel);
		locationText = view.findViewById(R.id.categoryEdit_locationText);
		locationSearchIcon = view.findViewById(R.id.categoryEdit_locationSearch);
		googleAttributionIcon = view.findViewById(R.id.categoryEdit_locationGoogleAttribution);
		thirdPartyAttribution = view.findViewById(R.id.categoryEdit_location3rdPartyAttribution);
		deleteText = view.findViewById(R.id.categoryEdit_deleteText);
		deleteLayout = view.findViewById(R.id.categoryEdit_deleteLayout);

		ImageView locationIcon = view.findViewById(R.id.categoryEdit_locationIcon);
		ImageView deleteIcon = view.findViewById(R.id.categoryEdit_deleteIcon);
		Button colorButton = view.findViewById(R.id.categoryEdit_colorButton);

		locationText.setContentRootView(view);

		iconClearView.setColorFilter(getColorScheme());
		deleteIcon.setColorFilter(getColorScheme());
		locationIcon.setColorFilter(getColorScheme());

		TextView weatherForecastMoreInfo = view.findViewById(R.id.categoryEdit_showWeatherForecastMoreInfo);
		TextView weatherHistoricalMoreInfo = view.findViewById(R.id.categoryEdit_showWeatherHistoricalDataMoreInfo);
		weatherForecastMoreInfo.setText(Html.fromHtml(getString(R.string.personalize_eventShowWeatherForecast)));
		weatherHistoricalMoreInfo.setText(Html.fromHtml(getString(R.string.personalize_eventShowWeatherHistoricalData)));

		LinearLayout weatherHistoricalDataOption = view.findViewById(R.id.categoryEdit_showWeatherHistoricalDataLayout);
		// The historical-weather option is shown only when the weather units are "si" and the
		// country code is "de".
		boolean siUnits = Utility.stringEquals(Tech149Weather.getUnits(activity), "si");
		boolean deCountryCode = Utility.stringEquals(Utility.getCountryCode(), "de");
		weatherHistoricalDataOption.setVisibility(siUnits && deCountryCode ? View.VISIBLE : View.GONE);

		// event handlers
		bindClick(colorButton);
		bindClick(iconButton);
		bindClick(iconClearView);
		bindClick(durationButton);
		bindClick(forecastIcon);
		bindClick(historicalIcon);
		bindClick(locationSearchIcon);
		bindClick(deleteLayout);
		bindClick(weatherForecastMoreInfo);
		bindClick(weatherHistoricalMoreInfo);

		// Without an active session the category stays null and refreshViews does nothing. A
		// category kept from saved state is not reloaded, and a lookup by id can return null.
		Tech149Session session = Tech149Session.getActiveSession();
		if (session != null) {
			long userId = session.getUserId();
			if (category == null) {
				if (categoryId != -1) {
					category = Tech149Category.queryById(activity, userId, categoryId);
				}
				else {
					category = new Tech149Category(userId);
				}
			}
			if (category != null) {
				// Events are counted only for a stored category; a new one has none.
				if (category.getCacheId() != -1) {
					eventCount = Tech149Event.countInCategory(activity, userId, category.getName());
				} else {
					eventCount = 0;
				}
			}
		}

		titleEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The icon is rebuilt only when firstLetterOf gives a different result for the old
				// and the new title, and only then is the new title written into the category, so
				// the category title can lag behind the field until syncFieldsToCategory runs.
				CharSequence title = titleEdit.getText();
				if (title == null || category == null || iconView == null) {
					return;
				}

				String previousTitle = category.getTitle();
				String newTitle = title.toString();
				String previousFirst = Tech149Category.firstLetterOf(previousTitle);
				String newFirst = Tech149Category.firstLetterOf(newTitle);

				if (!Utility.stringEquals(previousFirst, newFirst)) {
					category.setTitle(newTitle);
					Bitmap bmp = category.getIcon(activity);
					iconView.setImageBitmap(bmp);
				}
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		locationText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// Moving the selection to 0 shows the start of a long location once the field
				// loses focus.
				if (!hasFocus && locationText != null) {
					locationText.setSelection(0);
				}
			}
		});

		LocationAutoCompleteAdapter adapter = new LocationAutoCompleteAdapter(activity);
		adapter.refreshSuggestions();
		adapter.loadLocations(activity);
		locationText.setAdapter(adapter);
		// Suggestions are offered from the first typed character.
		locationText.setThreshold(1);

		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		
		EventBus.unsubscribe(titleBarLeftSubscription);
		EventBus.unsubscribe(titleBarRightSubscription);
		EventBus.unsubscribe(dialogSubscription);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Subscribing and refreshing are done before flushPendingEvent, so the listeners are
		// already registered when it runs.
		EventBus.subscribe(titleBarLeftSubscription);
		EventBus.subscribe(titleBarRightSubscription);
		EventBus.subscribe(dialogSubscription);
		
		refreshViews();

		EventBus.flushPendingEvent();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Typed text is copied into the category before it is parcelled so it survives recreation;
		// the pending flag is saved too, so pickPlace stays blocked until the result of a pick in
		// progress arrives.
		syncFieldsToCategory();

		if (category != null) {
			outState.putParcelable("CategoryEditFragment_currentCategory", category);
		}
		outState.putBoolean("CategoryEditFragment_currentPlaceFickerPending", placePickerPending);
	}

	@Override
	public String getScreenName() {
		return "CategoryEditFragment";
	}
}
