/*
 * Pages weather for a list of entries, each either a saved place or a padded event instance with a
 * fallback place. Each page shows either weather alerts (displayMode flag 8) or forecast/live
 * weather. Each bind first uses the data cached on the entry, then the shared cache. If data is
 * still missing or too old, it queues a background request and shows the spinner; later rebinds
 * via refreshAll or clearViews pick up the results. `setData` drops entries whose location key is
 * already present. `setDisplayMode` discards views when the alerts flag changes and otherwise only
 * rebinds them.
 */
package com.oblavia.android.apps.live;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.oblavia.android.apps.live.calutil.EventDateTimeText;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.integration.GeocodeApi;
import com.oblavia.android.apps.live.integration.WeatherClient;
import com.oblavia.android.apps.live.integration.WeatherItem;
import com.oblavia.android.apps.live.model.PaddedInstance;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.model.Tech149Place;
import com.oblavia.android.apps.live.model.Tech149Weather;
import com.oblavia.android.apps.live.model.Tech149WeatherAlerts;
import com.oblavia.android.apps.live.model.Tech149WeatherHandler;
import com.oblavia.android.apps.live.weather.WeatherText;
import com.oblavia.android.apps.live.widget.RecyclingPagerAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Weather detail adapter.
 */
public class WeatherDetailAdapter extends RecyclingPagerAdapter {

	// display mode flags: 1 = daily forecast, 4 = follow the event time, 8 = weather alerts
	private int displayMode = 5;

	/**
	 * Holds one page's source plus the weather and alerts last bound to it. `key` is computed once
	 * in each constructor from getLocation, so it does not follow later changes to the place or
	 * event.
	 */
	public static class PageEntry {
		public PaddedInstance paddedInstance;
		PaddedInstance.TimeForWeatherData timeData;
		Tech149Place place;
		Tech149Place fallbackPlace;
		Tech149Weather weather;
		Tech149WeatherAlerts alerts;
		String key;

		PageEntry(PaddedInstance padded, Tech149Place place) {
			this.paddedInstance = null;
			this.timeData = null;
			this.place = null;
			this.fallbackPlace = null;
			this.weather = null;
			this.alerts = null;

			this.paddedInstance = padded;
			this.fallbackPlace = place;
			if (this.paddedInstance != null) {
				this.timeData = this.paddedInstance.getTimeForWeatherData();
			}
			this.key = Tech149Weather.getLocationKey(this.getLocation());
		}

		PageEntry(Tech149Place place) {
			this.paddedInstance = null;
			this.timeData = null;
			this.place = null;
			this.fallbackPlace = null;
			this.weather = null;
			this.alerts = null;

			this.place = place;
			this.key = Tech149Weather.getLocationKey(this.getLocation());
		}

		/**
		 * Returns -1 when the entry has no event time data, as for place pages.
		 */
		long getTimeMillis() {
			return (this.timeData == null) ? -1L : this.timeData.mTimeInMillis;
		}

		/**
		 * Order of precedence: an explicit place, then the event's own location, then the fallback
		 * place. The fallback is only consulted when an event exists. Without a place or event the
		 * result is null.
		 */
		public Location getLocation() {
			if (this.place != null) {
				return this.place.getLocation();
			}

			if (this.paddedInstance != null) {
				if (this.paddedInstance.getEvent() != null) {
					Location loc = this.paddedInstance.getEvent().getLocation();
					if (loc != null) {
						return loc;
					}

					if (this.fallbackPlace != null) {
						loc = this.fallbackPlace.getLocation();
					}

					return loc;
				}
			}

			return null;
		}

		/**
		 * A page without a place takes its name from the loaded weather, so it is null until
		 * weather arrives. A place falls through locality, address line, street and finally the
		 * coordinate string.
		 */
		public String getPlaceName() {
			if (this.place == null) {
				return (this.weather != null) ? this.weather.getLocality() : null;
			}

			String placeName = this.place.getLocality();

			if (Utility.isEmpty(placeName)) {
				placeName = this.place.getAddressLine();
			}

			if (Utility.isEmpty(placeName)) {
				placeName = this.place.getStreet();
			}

			if (Utility.isEmpty(placeName)) {
				placeName = this.place.getCoordinatesString();
			}

			return placeName;
		}

		void clearWeather() {
			this.weather = null;
			this.alerts = null;
		}

		/**
		 * True only when time data exists with mInfo 0. Such entries show station weather for that
		 * time instead of a forecast.
		 */
		boolean isLive() {
			return (this.timeData == null) ? false
					: (this.timeData.mInfo == 0);
		}

	}

	private class ViewHolder {
		/**
		 * Entry most recently bound to this view.
		 */
		PageEntry item;

		TextView titleView;
		TextView subTitleView;

		LinearLayout dwdLayout;
		TextView dwdInfoLine1;
		TextView dwdInfoLine2Part1;

		LinearLayout darkSkyLayout;
		TextView forecastScopeIcon;
		TextView forecastScopeText;
		TextView forecastInfoLine2;

		LinearLayout spinningWheel;

		ListView forecastList;

		FrameLayout noAlertsLayout;
		ImageView noAlertsIcon;
		TextView noAlertsText;
	}

	private List<PageEntry> items;
	private Context context;
	private final LayoutInflater inflater;

	/**
	 * These labels are static and filled once from the first context that constructs an adapter.
	 */
	private static String next24HoursLabel;
	private static String next7DaysLabel;
	private static String localityFormat;
	private static String attributionText;
	private static String dwdAlertsTitle;

	WeatherDetailAdapter(Context context) {
		this.context = context;

		this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.items = new ArrayList<PageEntry>();

		if (next24HoursLabel == null) {
			next24HoursLabel = context.getString(R.string.weather_next24Hours);
		}

		if (next7DaysLabel == null) {
			next7DaysLabel = context.getString(R.string.weather_next7Days);
		}

		if (localityFormat == null) {
			localityFormat = context.getString(R.string.moduleAction_calEventWeatherLocality);
		}

		if (attributionText == null) {
			attributionText = context.getString(R.string.weather_attribution);
		}

		if (dwdAlertsTitle == null) {
			dwdAlertsTitle = context.getString(R.string.weather_dwdAlertsTitle);
		}
	}

	/**
	 * Returns null for any index outside the list.
	 */
	public PageEntry getItem(int position) {
		if ((position > this.items.size() - 1) || (position < 0)) {
			return null;
		}

		return this.items.get(position);
	}

	/**
	 * Returns the first entry with an equal key. An empty key never matches, even if entries have
	 * empty keys.
	 */
	PageEntry findItemByKey(String key) {
		if (this.items.isEmpty() || Utility.isEmpty(key)) {
			return null;
		}

		for (PageEntry item : this.items) {
			if (Utility.stringEquals(key, item.key)) {
				return item;
			}
		}

		return null;
	}

	/**
	 * Only entries that have a place are compared; -1 when none matches.
	 */
	int indexOfPlace(long placeId) {
		int i = 0;

		for (PageEntry item : this.items) {
			if ((item.place != null) && (item.place.getId() == placeId)) {
				return i;
			}

			i++;
		}

		return -1;
	}

	/**
	 * Returns -1 both when no entry has the key and when the matching entry has no place.
	 */
	long placeIdForKey(String key) {
		PageEntry item = this.findItemByKey(key);
		if (item != null) {
			return (item.place == null) ? -1 : item.place.getId();
		}

		return -1L;
	}

	/**
	 * Counts entries whose resolved location lies in Germany. Entries with a null location are
	 * passed to the check as well.
	 */
	int countGermanItems() {
		if (this.items.isEmpty()) {
			return 0;
		}

		int count = 0;
		for (PageEntry item : this.items) {
			if (GeocodeApi.isInGermany(item.getLocation())) {
				count++;
			}
		}

		return count;
	}

	public View createView(ViewGroup parent) {
		final View view = this.inflater.inflate(R.layout.fragment_weatherdetail_page, parent, false);

		final ViewHolder holder = new ViewHolder();

		holder.titleView = (TextView) view.findViewById(R.id.weather_title);
		holder.subTitleView = (TextView) view.findViewById(R.id.weather_subTitle);

		holder.dwdLayout = (LinearLayout) view.findViewById(R.id.weather_dwdLayout);
		holder.dwdInfoLine1 = (TextView) view.findViewById(R.id.weather_dwdInfoLine1);
		holder.dwdInfoLine2Part1 = (TextView) view.findViewById(R.id.weather_dwdInfoLine2Part1);
		final TextView dwdInfoLine2Part2 = (TextView) view.findViewById(R.id.weather_dwdInfoLine2Part2);

		holder.darkSkyLayout = (LinearLayout) view.findViewById(R.id.weather_darkSkyLayout);
		holder.forecastScopeIcon = (TextView) view.findViewById(R.id.weather_forecastScopeIcon);
		holder.forecastScopeText = (TextView) view.findViewById(R.id.weather_forecastScopeText);
		holder.forecastInfoLine2 = (TextView) view.findViewById(R.id.weather_forecastInfoLine2);

		holder.spinningWheel = (LinearLayout) view.findViewById(R.id.weatherDetail_spinningWheel);
		holder.forecastList = (ListView) view.findViewById(R.id.weatherDetail_forecast);

		holder.noAlertsLayout = (FrameLayout) view.findViewById(R.id.weatherDetail_noAlertsLayout);
		holder.noAlertsIcon = (ImageView) view.findViewById(R.id.weatherDetail_noAlertsIcon);
		holder.noAlertsText = (TextView) view.findViewById(R.id.weatherDetail_noAlertsText);

		Utility.setViewBackgroundDrawable(holder.forecastScopeIcon, DesignTheme.createButtonDrawable(44, 4));

		// This runs once per inflated view, so recycled views keep the theme chosen when they were
		// created.
		DesignTheme.applyDarkThemeToView(view);
		if (DesignTheme.isDarkMode()) {
			holder.forecastList.setDivider(new ColorDrawable(ThemeColors.dividerColor));
		}

		view.setTag(holder);

		return view;
	}

	/**
	 * Used only for alert pages. It always shows the alerts header block and hides the forecast
	 * block. An event page's subtitle prefers the formatted place name over the event's location
	 * text.
	 */
	private void bindHeader(ViewHolder holder, PageEntry item, Tech149Event event) {
		String title = null;
		String subtitle = null;

		if (event == null) {
			title = item.getPlaceName();
		} else {
			title = event.getTitle();
			subtitle = (!Utility.isEmpty(item.getPlaceName())) ? String.format(Locale.US, localityFormat, item.getPlaceName()) : event
					.getLocationText();
		}

		holder.darkSkyLayout.setVisibility(View.GONE);
		holder.dwdLayout.setVisibility(View.VISIBLE);

		holder.titleView.setText((title == null) ? "" : title);
		Utility.setTextOrHide(holder.subTitleView, subtitle);

		holder.dwdInfoLine1.setText(dwdAlertsTitle);
	}

	/**
	 * Live entries reuse the alerts header block for station info, and forecast entries show the
	 * forecast block. Live event pages always use the event's location text as the subtitle.
	 */
	private void bindTitles(ViewHolder holder, PageEntry item, Tech149Event event) {
		String title = null;
		String subtitle = null;

		if (event == null) {
			title = item.getPlaceName();
		} else {
			title = event.getTitle();
			subtitle = (!Utility.isEmpty(item.getPlaceName()) && (!item.isLive())) ? String.format(Locale.US, localityFormat, item
					.getPlaceName()) : event.getLocationText();
		}

		holder.darkSkyLayout.setVisibility((item.isLive()) ? View.GONE : View.VISIBLE);
		holder.dwdLayout.setVisibility((item.isLive()) ? View.VISIBLE : View.GONE);

		holder.titleView.setText((title == null) ? "" : title);
		Utility.setTextOrHide(holder.subTitleView, subtitle);
	}

	/**
	 * Resolution order for alerts: the entry's own copy if no older than 15 minutes, then the
	 * shared cache. If both are missing or stale, a request is queued and only the spinner shows.
	 */
	private void bindAlerts(PageEntry item, View view) {
		final ViewHolder holder = (ViewHolder) view.getTag();

		holder.item = item;

		Tech149WeatherAlerts alerts = item.alerts;

		Location location = item.getLocation();
		PaddedInstance padded = item.paddedInstance;
		Tech149Event event = (padded == null) ? null : padded.getEvent();

		boolean inGermany = GeocodeApi.isInGermany(location);
		// Locations outside Germany get a warning message instead of alerts, and nothing is queued
		// or cached.
		if (!inGermany) {
			this.bindHeader(holder, item, event);
			holder.forecastList.setVisibility(View.GONE);
			holder.noAlertsLayout.setVisibility(View.VISIBLE);
			holder.noAlertsIcon.setColorFilter(ThemeColors.warningColor);
			holder.noAlertsText.setText(this.context.getString(R.string.weather_dwdNotInGermanyMessage));
			holder.spinningWheel.setVisibility(View.GONE);
			Utility.setTextOrHide(holder.dwdInfoLine2Part1, this.context.getString(R.string.weather_dwdNotAvailable));
			return;
		}

		// alerts older than 15 minutes are reloaded
		if ((alerts == null) || (alerts.getAgeMillis() > 900000L)) {
			alerts = Tech149WeatherAlerts.getCachedAlerts(location);

			if ((alerts == null) || (alerts.getAgeMillis() > 900000L)) {
				Tech149WeatherHandler.enqueueAlerts(this.context, location);

				this.bindHeader(holder, item, event);
				holder.forecastList.setVisibility(View.GONE);
				holder.noAlertsLayout.setVisibility(View.GONE);
				holder.spinningWheel.setVisibility(View.VISIBLE);
				return;
			}

			// Stored on the entry so the next bind within 15 minutes skips the cache lookup.
			item.alerts = alerts;
		}

		this.bindHeader(holder, item, event);

		String info = WeatherText.alertsUpdatedText(this.context, alerts);
		holder.dwdInfoLine2Part1.setText((info == null) ? "" : info);

		holder.spinningWheel.setVisibility(View.GONE);

		int alertCount = alerts.getAlertCount();
		if (alertCount > 0) {
			holder.forecastList.setVisibility(View.VISIBLE);
			holder.noAlertsLayout.setVisibility(View.GONE);

			// A new list adapter is created on every bind, so nothing carries over from a
			// previously bound entry.
			WeatherAlertAdapter adapter = new WeatherAlertAdapter(this.context);
			holder.forecastList.setAdapter(adapter);
			adapter.updateAlerts(alerts, item.getLocation());
		} else {
			holder.forecastList.setVisibility(View.GONE);
			holder.noAlertsLayout.setVisibility(View.VISIBLE);
			holder.noAlertsIcon.setColorFilter(ThemeColors.successIconColor);
			holder.noAlertsText.setText(this.context.getString(R.string.weather_dwdNoAlertsMessage));
		}
	}

	/**
	 * Live entries load stored weather at the entry's time; if none is found, only the spinner
	 * shows and no request is queued here. Other entries use a forecast: the entry's copy, then
	 * the shared cache. Data between 1 and 12 hours old is still shown while a refresh is queued.
	 * After binding, the list is scrolled to the forecast row that contains the event time.
	 */
	private void bindForecast(PageEntry item, View view) {
		final ViewHolder holder = (ViewHolder) view.getTag();

		holder.item = item;

		Tech149Weather weather = item.weather;

		Location location = item.getLocation();
		PaddedInstance padded = item.paddedInstance;
		Tech149Event event = (padded == null) ? null : padded.getEvent();

		String selectedScope = null;

		boolean live = item.isLive();
		if (live) {
			// current weather
			if (weather == null) {
				weather = Tech149Weather.getHistoricalWeatherWithFlags(this.context, "weather_view", location, item.getTimeMillis(), 1);

				if (weather == null) {
					this.bindTitles(holder, item, event);
					holder.forecastList.setVisibility(View.GONE);
					holder.spinningWheel.setVisibility(View.VISIBLE);
					return;
				}

				item.weather = weather;
			}

			if (event != null) {
				long itemTime = item.getTimeMillis();
				String dateStr = EventDateTimeText.formatDayDate(itemTime, 2, 1);
				String timeStr = EventDateTimeText.formatTimeNow(itemTime);
				String fmt = this.context.getString(R.string.weather_historicalDateTime);

				String info = String.format(Locale.US, fmt, dateStr, timeStr);
				holder.dwdInfoLine1.setText(info);
			}

			String info = WeatherText.stationSummary(this.context, weather);
			holder.dwdInfoLine2Part1.setText(info == null ? "" : info);
		} else {
			// weather forecast
			boolean forceDaily = Utility.hasFlag(this.displayMode, 1);

			holder.forecastScopeIcon.setText(forceDaily ? "7" : "24");
			holder.forecastScopeText.setText(forceDaily ? next7DaysLabel : next24HoursLabel);

			// forecasts older than one hour are reloaded, older than 12 hours are not shown
			if ((weather == null) || (weather.getAgeMillis() > 3600000L)) {
				weather = Tech149Weather.getCachedWeatherForLocation(location);

				if ((weather == null) || (weather.getAgeMillis() > 3600000L)) {
					Tech149WeatherHandler.enqueueForecast(this.context, location, 3600000L);

					if ((weather == null) || (weather.getAgeMillis() > 43200000L)) {
						this.bindTitles(holder, item, event);
						holder.forecastList.setVisibility(View.GONE);
						holder.spinningWheel.setVisibility(View.VISIBLE);
						return;
					}
				}

				// Data older than an hour is stored too, so each later bind finds it stale again
				// and queues another refresh until fresh data replaces it.
				item.weather = weather;
			}

			String info = WeatherText.lastUpdatedText(this.context, weather);
			if (!Utility.isEmpty(info)) {
				final ClickableSpan clickSpan = new ClickableSpan() {
					@Override
					public void onClick(View view) {
						WeatherClient.openDarkSkyLink(WeatherDetailAdapter.this.context);
					}

					@Override
					public void updateDrawState(TextPaint ds) {
						super.updateDrawState(ds);
						ds.setUnderlineText(false);
					}
				};

				final SpannableString text = new SpannableString(Utility.joinNonEmpty(info, attributionText, " \u2022 "));
				// The clickable range starts right after the update text, so it covers the
				// separator and attribution only. For example, with a 13-character info text,
				// characters from index 13 to the end are clickable.
				text.setSpan(clickSpan, info.length(), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				holder.forecastInfoLine2.setText(text);
				holder.forecastInfoLine2.setMovementMethod(LinkMovementMethod.getInstance());
				holder.forecastInfoLine2.setLinkTextColor((DesignTheme.isDarkMode()) ? ThemeColors.linkColor : ThemeColors.linkColorDark);
			}
		}

		this.bindTitles(holder, item, event);
		holder.forecastList.setVisibility(View.VISIBLE);
		holder.spinningWheel.setVisibility(View.GONE);

		long eventTime = -1;
		if (event != null) {
			boolean allDay = event.isAllDay();
			eventTime = item.getTimeMillis();
			if (eventTime != -1) {
				WeatherItem weatherItem = weather.getItemForTime(eventTime, !allDay);
				if (weatherItem != null) {
					selectedScope = weatherItem.getScope();

					// When flag 4 is set, the mode is rewritten to 1|4 = 5 for a daily item or 2|4
					// = 6 otherwise. This changes the adapter-wide mode, so later pages inherit
					// it.
					if (Utility.hasFlag(this.displayMode, 4)) {
						this.displayMode = (weatherItem.isDaily()) ? 1 : 2;
						this.displayMode |= 4;
					}
				}
			}
		}

		WeatherDetailListAdapter adapter = new WeatherDetailListAdapter(this.context);
		holder.forecastList.setAdapter(adapter);

		adapter.setData(weather, item.getLocation(), this.displayMode);

		if (!Utility.isEmpty(selectedScope)) {
			int pos = adapter.findPositionByKey(selectedScope);
			if (pos != -1) {
				adapter.setSelectedKey(selectedScope);
				holder.forecastList.setSelectionFromTop(pos, 0);
			}
		}

	}

	/**
	 * Crossing between alert and forecast pages (flag 8) discards all views, since the two bind
	 * different parts of the page. Other changes only rebind the existing views.
	 */
	void setDisplayMode(int newMode) {
		boolean oldWarnings = Utility.hasFlag(this.displayMode, 8);
		boolean newWarnings = Utility.hasFlag(newMode, 8);

		if ((oldWarnings && !newWarnings) || (!oldWarnings && newWarnings)) {
			this.displayMode = newMode;
			this.clearViews();
		} else {
			this.displayMode = newMode;
			this.refreshAll();
		}

		this.notifyDataSetChanged();
	}

	/**
	 * Duplicates are checked against entries already kept from this call, so the first entry with
	 * a key wins. Entries with an empty key are never treated as duplicates. A null list leaves
	 * the adapter empty.
	 */
	public void setData(List<PageEntry> newItems) {
		this.items.clear();
		if (newItems != null) {
			for (PageEntry newItem : newItems) {
				String key = newItem.key;
				PageEntry item = this.findItemByKey(key);
				if (item != null) {
					DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "WeatherDetailAdapter", "setData: dup=true key=" + key);
					continue;
				}

				this.items.add(newItem);
			}
		}

		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public View createView(int position, View reusableView, ViewGroup parent) {
		final View view = (reusableView == null) ? this.createView(parent) : reusableView;

		PageEntry item = this.getItem(position);

		// Flag 8 selects the alerts page for every position; otherwise the forecast or live
		// weather page is bound.
		if (Utility.hasFlag(this.displayMode, 8)) {
			bindAlerts(item, view);
		} else {
			bindForecast(item, view);
		}

		Utility.invalidateViewTree(view);

		return view;
	}

}
