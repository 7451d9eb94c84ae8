/*
 * Shows a pro-version teaser row for a MainActivity. createView picks the teaser text from the
 * activity's purchase details and enables the buy button only when those details exist. A button
 * click puts a fragment number in a Bundle and publishes it on the EventBus under
 * "event_fragment".
 */
package com.oblavia.android.apps.live.listitem;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.SkuDetails;
import com.oblavia.android.apps.live.MainActivity;
import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.Utility;

import java.util.Locale;

public class ProVersionItem extends ListItem {

	public ProVersionItem(MainActivity activity){
		this.activity = activity;
	}

	private MainActivity activity;
	private ProVersionHolder holder;

	private void openProFragment() {
		// The target fragment number travels under the key MainActivity_fragmentNew, so this row
		// needs no direct call into the activity to switch screens.
		Bundle args = new Bundle();
		args.putInt("MainActivity_fragmentNew", 62);
		EventBus.publish("event_fragment", args);
	}

	public void createView(LayoutInflater inflater, ViewGroup parent) {
		// Without an activity there is no purchase data and no string source, so no row is built
		// or added.
		if (activity == null) {
			return;
		}
		holder = new ProVersionHolder(inflater, parent);
		SkuDetails purchaseDetails = activity.getPurchaseDetails();
		// When the purchase details are not loaded yet, a fallback string is shown and the buy
		// button stays disabled, so the pro screen cannot be opened from this row.
		boolean dataLoaded = purchaseDetails != null;
		int textResource = dataLoaded ? R.string.insights_proVersionTeaser : R.string.personalize_designNotAvailable;
		String text = activity.getString(textResource);
		if (dataLoaded) {
			// The teaser string is used as a format pattern with the price inserted. SkuDetails
			// returns the price as text that is already formatted, and Locale.US only fixes how
			// the pattern itself is applied.
			text = String.format(Locale.US, text, purchaseDetails.getPrice());
		}
		holder.hintText.setText(text);
		holder.buyButton.setEnabled(dataLoaded);
		parent.addView(holder.root);
	}

	class ProVersionHolder {

		View root;
		private TextView hintText;
		private Button buyButton;

		ProVersionHolder(LayoutInflater inflater, ViewGroup parent) {
			root = inflater.inflate(R.layout.item_pro_version, parent, false);
			Utility.setViewBackgroundColor(root, DesignTheme.getPrimaryColor());
			hintText = root.findViewById(R.id.itemProVersion_hint);
			buyButton = root.findViewById(R.id.itemProVersion_buyNow);
			buyButton.setTextColor(DesignTheme.getPrimaryColor());
			buyButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openProFragment();
				}
			});
		}
	}
}
