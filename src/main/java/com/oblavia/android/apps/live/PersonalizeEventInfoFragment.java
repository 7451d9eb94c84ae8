/*
 * Shows settings for the event detail view: weather toggles, a button to choose nearby-places
 * providers and, when scope is 1, a map toggle. onCreateView builds the rows and keeps references
 * to them. onResume subscribes to title-bar and dialog events and sets each row from its stored
 * value through refreshToggles. The provider button opens a picker dialog with id 126, and a
 * dialog event with that id calls refreshToggles again so the label shows the new choice. scope
 * comes from setScope and is kept across recreation.
 */
package com.oblavia.android.apps.live;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.oblavia.android.apps.live.calutil.EventWeatherUtil;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.Subscription;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.integration.VenueApi;
import com.oblavia.android.apps.live.listitem.ListItem;
import com.oblavia.android.apps.live.listitem.SettingButtonItem;
import com.oblavia.android.apps.live.listitem.SettingCheckboxItem;
import com.oblavia.android.apps.live.model.Tech149Weather;
import com.oblavia.android.apps.live.widget.ScreenFragment;

public class PersonalizeEventInfoFragment extends ScreenFragment {

    /**
     * Stays null unless the units are si and the country code is de; refreshToggles skips it when
     * null.
     */
    private SettingCheckboxItem historicalWeatherToggle = null;
    private SettingCheckboxItem forecastWeatherToggle = null;
    private SettingButtonItem nearbyPlacesOption = null;

    /**
     * Non-null only when scope is 1; onCreateView sets it back to null for any other scope.
     */
    private SettingCheckboxItem mapToggle = null;

    private Subscription titleBarSubscription;
    private Subscription dialogSubscription;

    private MainActivity activity;
    /**
     * Defaults to 0, and only the value 1 adds the map section.
     */
    private int scope = 0;

    // update toggles with data
    // ------------------------

    private void refreshToggles() {
        // Each row is null-checked because some are built only on some conditions and none exist
        // before onCreateView. Values are read from storage, so changes made elsewhere show here.
        if (historicalWeatherToggle != null) {
            historicalWeatherToggle.setChecked(EventWeatherUtil.isWeatherHistoricalEnabled(activity));
        }

        if (forecastWeatherToggle != null) {
            forecastWeatherToggle.setChecked(EventWeatherUtil.isWeatherForecastEnabled(activity));
        }

        if (nearbyPlacesOption != null) {
            // The button text is the provider label computed from the stored settings.
            nearbyPlacesOption.setText(VenueApi.getVenueProvidersLabel(activity));
        }

        if (mapToggle != null) {
            mapToggle.setChecked(ViewEventFragment.isMapShown(activity));
        }
    }

    // event handlers
    // --------------

    private void onPickerResult(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        // An absent id reads as -1, which never matches 126.
        int pickerId = bundle.getInt("Tech149ListPicker_fickerId", -1);

        // 126 is the nearby places picker
        if (pickerId == 126) {
            // Reloads every row, so the provider label picks up the choice the picker reported.
            refreshToggles();
        }
    }

    // other listeners and helpers
    // ---------------------------

    private void showNearbyPlacesPicker() {
        NearbyPlacesDialog dialog = NearbyPlacesDialog.newInstance(activity);
        // 126 must match the check in onPickerResult, or picker results will never refresh the
        // label.
        dialog.setPickerId(126);
        dialog.setRatios(0.9, 0.6);
        String hint = getResources().getString(R.string.personalize_setNearbyPlacesProvidersHint);
        dialog.setCurrentHint(hint);
        dialog.show(activity.getSupportFragmentManager(), "pickNearbyPlacesProviders");
    }

    public void setScope(int scope) {
        // Must be called before onCreateView, which decides whether to build the map row; a later
        // call only changes the saved value.
        this.scope = scope;
    }

    // fragment lifecycle
    // ------------------

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity.setTitleCenterResource(R.string.titlebar_Personalize);
        activity.setTitleBarRightButtons(-1);
        activity.setTitleBarLeftButton(R.drawable.titlebar_button_back_48);

        // handle titlebar events
        titleBarSubscription = new Subscription("PersonalizeEventInfoFragment", "event_titleBarLeft");
        // Any left title-bar event closes this screen.
        titleBarSubscription.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String eventName, Bundle bundle) {
                activity.finishOrReturnHome();
            }
        });

        // handle picker events
        dialogSubscription = new Subscription("PersonalizeEventInfoFragment", "event_dialog");
        // Forwards every dialog event, and onPickerResult filters them by picker id.
        dialogSubscription.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String eventName, Bundle bundle) {
                onPickerResult(bundle);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the value that onSaveInstanceState wrote under the same key, or 0 if it is
            // absent.
            this.scope = savedInstanceState.getInt("personalizeEventInfoFragment_scope", 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "PersonalizeEventInfoFragment", "onCreateView");
        activity = (MainActivity) getActivity();
        // inflate layout
        View view = inflater.inflate(R.layout.fragment_personalize_eventinfo, container, false);

        LinearLayout settingsLayout = view.findViewById(R.id.eventInfoSettings_settingsLayout);
        LinearLayout contentLayout = view.findViewById(R.id.eventInfoSettings_contentLayout);

        LinearLayout eventDetailViewLayout = view.findViewById(R.id.eventInfoSettings_eventDetailViewLayout);
        LinearLayout designEventDetailViewContentLayout = view.findViewById(R.id.eventInfoSettings_designEventDetailViewContentLayout);

        // --
        // Option: Weather historical
        // --
        boolean hasSiMetric = Utility.stringEquals(Tech149Weather.getUnits(activity), "si");
        // Both must hold: si units with country code de show the historical row, while si units in
        // any other country do not.
        boolean isGermany = Utility.stringEquals(Utility.getCountryCode(), "de");
        if (hasSiMetric && isGermany) {
            historicalWeatherToggle = new SettingCheckboxItem(getString(R.string.personalize_eventShowWeatherHistoricalData), 1);
            historicalWeatherToggle.setCheckedListener(new ListItem.CheckedListener() {
                @Override
                public void onCheckedChanged(boolean isChecked, ListItem item) {
                    // The stored setting is flipped instead of set from isChecked; refreshToggles
                    // on resume sets the box from the stored value.
                    EventWeatherUtil.toggleWeatherHistorical(activity);
                }
            });
            historicalWeatherToggle.setListener(new ListItem.ClickListener() {
                @Override
                public void onClick() {
                    // The help URL is a template whose %s is left for showWeatherHelp to fill.
                    EventWeatherUtil.showWeatherHelp(activity, "https://graph.vendor.example/helpcontent.php?request=eventWeatherHistorical&language=%s");
                }
            });
            historicalWeatherToggle.inflate(inflater, contentLayout);
        }

        // --
        // Option: Weather forecast
        // --
        forecastWeatherToggle = new SettingCheckboxItem(getString(R.string.personalize_eventShowWeatherForecast), 1);
        // Unlike the historical row, the forecast row is always built.
        forecastWeatherToggle.setCheckedListener(new ListItem.CheckedListener() {
            @Override
            public void onCheckedChanged(boolean isChecked, ListItem item) {
                EventWeatherUtil.toggleWeatherForecast(activity);
            }
        });
        forecastWeatherToggle.setListener(new ListItem.ClickListener() {
            @Override
            public void onClick() {
                EventWeatherUtil.showWeatherHelp(activity, "https://graph.vendor.example/helpcontent.php?request=eventWeatherForecast&language=%s");
            }
        });
        forecastWeatherToggle.inflate(inflater, contentLayout);

        // --
        // Option: Select nearby places provider
        // --
        nearbyPlacesOption = new SettingButtonItem(getString(R.string.personalize_setNearbyPlacesProviders));
        nearbyPlacesOption.setActionListener(new ListItem.ActionListener() {
            @Override
            public void onAction() {
                // Opens the picker, and its result comes back as a dialog event handled by
                // onPickerResult.
                showNearbyPlacesPicker();
            }
        });
        nearbyPlacesOption.inflate(inflater, contentLayout);

        // Scope 1 shows the event detail section with the map toggle; any other scope hides it and
        // clears mapToggle so refreshToggles skips it.
        if (scope == 1) {
            eventDetailViewLayout.setVisibility(View.VISIBLE);

            // --
            // Option: Show map (only visible if scope = view event)
            // --
            mapToggle = new SettingCheckboxItem(getString(R.string.personalize_designCLEventDetailShowMap));
            mapToggle.setCheckedListener(new ListItem.CheckedListener() {
                @Override
                public void onCheckedChanged(boolean isChecked, ListItem item) {
                    ViewEventFragment.toggleMapShown(activity);
                }
            });
            mapToggle.inflate(inflater, designEventDetailViewContentLayout);
        } else {
            eventDetailViewLayout.setVisibility(View.GONE);
            mapToggle = null;
        }

        DesignTheme.applyDarkThemeToView(view);
        // In dark mode the theme is applied a second time, to the settings layout.
        if (DesignTheme.isDarkMode()) {
            DesignTheme.applyDarkThemeToView(settingsLayout);
        }
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // No events are handled while paused; onResume subscribes both again.
        EventBus.unsubscribe(titleBarSubscription);
        EventBus.unsubscribe(dialogSubscription);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.subscribe(titleBarSubscription);
        // Subscribed only while resumed, and the refreshToggles call that follows sets the rows
        // from stored values each time the screen returns.
        EventBus.subscribe(dialogSubscription);

        // initialize data
        refreshToggles();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved so onCreate can restore the scope, and with it whether the map section is shown.
        savedInstanceState.putInt("personalizeEventInfoFragment_scope", scope);
    }

    @Override
    public String getScreenName() {
        return "PersonalizeEventInfoFragment";
    }

}
