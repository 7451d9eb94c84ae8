/*
 * Lets the user switch nearby-place providers on and off in a checklist with one icon per
 * provider. Each tap toggles a provider through VenueApi and refreshes the list. settingBefore
 * holds the provider setting as read when newInstance ran, and the saved state carries it across
 * recreation. On dismissal the current setting is compared with it: if they differ, venue search
 * data is wiped in the background. In every case an event_dialog event with the picker id is then
 * published.
 */
package com.oblavia.android.apps.live;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.integration.VenueApi;
import com.oblavia.android.apps.live.model.VenueSearch;
import com.oblavia.android.apps.live.widget.ListPickerFragment;

import java.util.ArrayList;
import java.util.List;

public class NearbyPlacesDialog extends ListPickerFragment {

    @Override
    protected String getHeaderText() {
        return getResources().getString(R.string.personalize_setNearbyPlacesProviders);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("NearbyPlacesDialogFragment_settingBefore", settingBefore);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(savedInstanceState != null) {
            settingBefore = savedInstanceState.getInt("NearbyPlacesDialogFragment_settingBefore", 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "NearbyPlacesDialogFragment", "onCreateView");

        return view;
    }

    @Override
    protected List<ListPickerItem> loadItems() {

        Resources res = getResources();

        // The static icons are decoded on first use and shared by later dialogs.
        if(foursquareIcon == null) foursquareIcon = BitmapFactory.decodeResource(res, R.drawable.foursquare_28);
        if(yelpIcon == null) yelpIcon = BitmapFactory.decodeResource(res, R.drawable.yelp_28);

        // The list holds two items with provider ids 2 and 4; selectItem passes these same ids to
        // VenueApi.
        List<ListPickerItem> items = new ArrayList<ListPickerItem>();

        // Foursquare
        items.add(buildProviderItem(2, res.getString(R.string.personalize_nearbyPlacesFoursquare), foursquareIcon));

        // Yelp
        items.add(buildProviderItem(4, res.getString(R.string.personalize_nearbyPlacesYelp), yelpIcon));

        return items;
    }

    @Override
    protected void dismissPicker() {
        // getVenueProviders returns one int for all providers, so a single comparison with
        // settingBefore decides whether the wipe runs.
        int selectionNow = VenueApi.getVenueProviders(getActivity());
        if(settingBefore != selectionNow) {
            Context appContext = getActivity().getApplicationContext();
            if(appContext == null) appContext = getActivity();
            VenueSearch.wipeInBackground(appContext);
        }
        Bundle eventArgs = new Bundle();
        eventArgs.putInt("Tech149ListPicker_fickerId", getPickerId());
        EventBus.publish("event_dialog", eventArgs);
        dismiss();
    }

    @Override
    protected void selectItem(long id) {
        // The long id is narrowed to int, which holds for the ids 2 and 4 built in loadItems.
        // refreshItems then rebuilds the items so their check marks show the new setting.
        VenueApi.toggleVenueProvider((MainActivity)getActivity(), (int)id);
        refreshItems();
    }

    private ListPickerItem buildProviderItem(int providerId, String itemTitle, Bitmap icon) {
        ListPickerItem item = new ListPickerItem();
        item.id = providerId;
        item.text = itemTitle;
        item.iconBitmap = icon;
        // checked is read from VenueApi each time an item is built, so a refreshed list always
        // reflects the current setting.
        item.checked = VenueApi.isProviderEnabled(getActivity(), providerId);
        item.type = 2;
        return item;
    }

    public static NearbyPlacesDialog newInstance(Context context) {
        NearbyPlacesDialog dialog = new NearbyPlacesDialog();
        dialog.enableIcons();
        // Captured at creation, before any toggle, so dismissPicker can detect a change.
        dialog.settingBefore = VenueApi.getVenueProviders(context);
        return dialog;
    }

    public static Bitmap foursquareIcon;
    public static Bitmap yelpIcon;

    private int settingBefore = 0;

}
