/*
 * Shows weather alerts as list rows. updateAlerts clears the adapter, adds the alert items and
 * sorts them with the severity comparator. getView either inflates a new row and caches its child
 * views in a ViewHolder stored as the row's tag, or reuses a recycled row through that tag. Then
 * bindItem fills the row's text and picks a color from the item's severity. Light theme paints the
 * severity strip with that color, while dark theme paints the strip with the card background and
 * tints the icon instead.
 */
package com.oblavia.android.apps.live;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblavia.android.apps.live.calutil.CalendarUtil;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.model.Tech149WeatherAlertItem;
import com.oblavia.android.apps.live.model.Tech149WeatherAlerts;

import java.util.List;

public class WeatherAlertAdapter extends ArrayAdapter<Tech149WeatherAlertItem> {
	private final LayoutInflater inflater;

	/**
	 * The superclass gets the layout id, but getView inflates every row itself with this inflater.
	 */
	WeatherAlertAdapter(Context context) {
		super(context, R.layout.item_weatheralert);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Holds the row's child views, found once at inflation, so recycled rows skip the findViewById
	 * lookups.
	 */
	private class ViewHolder {
		FrameLayout severityLayout;
		ImageView severityIcon;
		TextView headline;
		TextView effectiveDate;
		TextView description;
		TextView instruction;
		TextView areaNames;
	}

	private void bindItem(ViewHolder vh, Tech149WeatherAlertItem itm) {
		final String headline = itm.getHeadline();
		final String desc = itm.getDescription();
		final String instruction = itm.getInstruction();
		final int severity = itm.getSeverity();

		// Stays null when there is no onset, so the date view gets null and no range is built.
		String effectiveStr = null;
		final long effectiveUnixtime = itm.getOnsetMillis();
		final long expiryUnixtime = itm.getExpiresMillis();

		// -1 means the time is not set
		if (effectiveUnixtime != -1) {
			effectiveStr = CalendarUtil.formatDate(effectiveUnixtime, 1) + " " + CalendarUtil.formatTime(effectiveUnixtime, false);
			// An expiry is shown only after an onset, so an expiry without an onset never appears.
			if (expiryUnixtime != -1) {
				effectiveStr = Utility.joinNonEmpty(effectiveStr, CalendarUtil.formatDate(expiryUnixtime, 1) + " " + CalendarUtil.formatTime(expiryUnixtime, false), " - ");
			}
		}

		vh.headline.setText(headline == null ? "" : headline);
		vh.description.setText(desc == null ? "" : desc);
		Utility.setTextOrHide(vh.effectiveDate, effectiveStr);
		Utility.setTextOrHide(vh.instruction, instruction);
		// Area names always get null here, whatever the item holds.
		Utility.setTextOrHide(vh.areaNames, null);

		// This default covers severities outside 1 to 4; for example, 0 or 7 both get the minor
		// color.
		int severityColor = ThemeColors.alertMinorColor;
		switch (severity) {
			case 1:
				severityColor = ThemeColors.alertMinorColor;
				break;
			case 2:
				severityColor = ThemeColors.alertModerateColor;
				break;
			case 3:
				severityColor = ThemeColors.alertSevereColor;
				break;
			case 4:
				severityColor = ThemeColors.alertExtremeColor;
				break;
		}

		final boolean isDarkMode = DesignTheme.isDarkMode();
		// Both branches set the strip background, so a recycled row never keeps the previous
		// alert's strip color.
		if (!isDarkMode) { // LIGHT THEME
			vh.severityLayout.setBackgroundColor(severityColor);
		} else { // DARK THEME
			vh.severityLayout.setBackgroundColor(ThemeColors.cardBackgroundColor);
			vh.severityIcon.setColorFilter(severityColor);
		}
	}

	public void updateAlerts(Tech149WeatherAlerts alerts, Location location) {
		// Clearing first means null input, or a null or empty list, leaves the adapter empty.
		clear();
		if (alerts == null) {
			return;
		}

		final List<Tech149WeatherAlertItem> alertItems = alerts.getAlertItems();
		if (alertItems == null || alertItems.isEmpty()) {
			return;
		}

		addAll(alertItems);
		// Sorting after addAll orders the whole new set; each call replaces the old contents.
		sort(Tech149WeatherAlerts.SEVERITY_COMPARATOR);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder vh;
		View rowView = convertView;

		if (convertView == null) {
			vh = new ViewHolder();

			rowView = inflater.inflate(R.layout.item_weatheralert, parent, false);

			vh.severityLayout = (FrameLayout) rowView.findViewById(R.id.itemWeatherAlert_severityLayout);
			vh.severityIcon = (ImageView) rowView.findViewById(R.id.itemWeatherAlert_severityIcon);
			vh.headline = (TextView) rowView.findViewById(R.id.itemWeatherAlert_headline);
			vh.effectiveDate = (TextView) rowView.findViewById(R.id.itemWeatherAlert_effectiveDate);
			vh.description = (TextView) rowView.findViewById(R.id.itemWeatherAlert_description);
			vh.instruction = (TextView) rowView.findViewById(R.id.itemWeatherAlert_instruction);
			vh.areaNames = (TextView) rowView.findViewById(R.id.itemWeatherAlert_areaNames);

			// The theme is applied only when a row is inflated, not when a recycled row is
			// rebound.
			DesignTheme.applyThemeToView(rowView);

			rowView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		final Tech149WeatherAlertItem alert = getItem(position);
		// A null item is skipped, so the row keeps whatever it showed before.
		if (alert != null) {
			bindItem(vh, alert);
		}

		return rowView;
	}
}
