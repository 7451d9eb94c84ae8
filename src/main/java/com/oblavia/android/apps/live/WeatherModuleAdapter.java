/*
 * Supplies one pager page per saved place, showing current weather, today's range, a day summary
 * and four short-term forecast slots. setData fills the entry list and drops entries whose
 * location key repeats. createView inflates a row once, caches its child views in a holder stored
 * as the row's tag, then bindView fills it from the entry's cached weather. bindView also queues a
 * forecast refresh when the data is older than an hour. It shows a loading state instead when
 * there is no data or the data is older than twelve hours. Clicks walk up from the tapped view to
 * the row holder to find the entry, then publish a fragment event on EventBus.
 */
package com.oblavia.android.apps.live;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblavia.android.apps.live.calutil.EventDateTimeText;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.integration.WeatherItem;
import com.oblavia.android.apps.live.model.Tech149Place;
import com.oblavia.android.apps.live.model.Tech149Weather;
import com.oblavia.android.apps.live.model.Tech149WeatherHandler;
import com.oblavia.android.apps.live.weather.WeatherText;
import com.oblavia.android.apps.live.widget.RecyclingPagerAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Adapter that binds rows of {@link WeatherModuleAdapter.WeatherEntry}.
 */
public class WeatherModuleAdapter extends RecyclingPagerAdapter
{
	/**
	 * Kept in page order, with at most one entry per non-empty location key.
	 */
	private List<WeatherEntry> entries;
	private Context context;
	private final LayoutInflater inflater;
	/**
	 * These strings are static and shared by all adapters and by WeatherEntry.getDisplayName.
	 * loadStrings fills each only while it is null, so the first loaded values stay.
	 */
	private static String detailTodayFormat;
	private static String loadingText;
	private static String currentLocationName;
	private static String attributionText;
	/**
	 * Both theme colors are read once at construction and applied on every bind.
	 */
	private int textColor;
	private int tintColor;

	WeatherModuleAdapter(Context contextUse)
	{
		this.context = contextUse;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.entries = new ArrayList<>();
		textColor = DesignTheme.getTextColorForMode();
		tintColor = DesignTheme.getActionIconColor();
		loadStrings(context);
	}

	/**
	 * Replaces the list and keeps the first entry for each key. For example, keys A, B, A give A,
	 * B. Entries with a null or empty key are never treated as duplicates, because findEntryByKey
	 * returns null for them.
	 */
	public void setData(List<WeatherEntry> entriesParm)
	{
		entries.clear();

		if(entriesParm != null)
		{
			for(WeatherEntry e : entriesParm)
			{
				String key = e.key;
				boolean dup = findEntryByKey(key) != null;

				if(dup)
				{
					DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "ModuleRowWeatherAdapter", "setData: dup=true key=" + key);
					continue;
				}

				this.entries.add(e);
			}
		}

		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return entries.size();
	}

	/** Every page is rebuilt on notifyDataSetChanged, so a page shows its entry's latest weather. */
	@Override
	public int getItemPosition(Object object)
	{
		return POSITION_NONE;
	}

	@Override
	public View createView(int position, View convertView, ViewGroup container)
	{
		// A new row is inflated only when no recycled view is given. bindView needs the holder
		// that createRowView sets as the tag.
		if(convertView == null)
		{
			convertView = createRowView(container);
		}

		bindView(position, convertView);

		return convertView;
	}

	/**
	 * This holder is the row view's tag. Its entry field is replaced on every bind, so click
	 * handlers resolve the page's current entry, not the one it had when inflated.
	 */
	private class RowViewHolder
	{
		LinearLayout contentLayout;
		LinearLayout forecastLayout;
		LinearLayout minisLayout;
		ImageView icon;
		TextView bigText;
		TextView detailText1;
		TextView detailText2;
		TextView title;
		ImageView[] forecastIcons;
		TextView[] forecastTemps;
		TextView[] forecastTimes;
		ImageView action1Icon;
		ImageView action2Icon;
		TextView action1Line1;
		TextView action2Line1;
		TextView action1Line2;

		WeatherEntry entry;
	}

	/**
	 * Climbs the parent chain from the clicked view until it finds a view tagged with a holder.
	 * The row root carries that tag. Returns null if no ancestor has one.
	 */
	private WeatherEntry findEntryForView(View v)
	{
		for(; v != null; v = (View) v.getParent())
		{
			Object tag = v.getTag();

			if(tag instanceof RowViewHolder)
			{
				return ((RowViewHolder) tag).entry;
			}
		}

		return null;
	}

	private void openWeatherPlace(WeatherEntry entry)
	{
		// Does nothing until both the place and its weather are loaded.
		if(entry == null || entry.weather == null || entry.place == null)
			return;

		DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "ModuleRowWeatherAdapter", "onAction1");
		Bundle bParams = new Bundle();
		// The published bundle carries fragment code 5 and the place id.
		bParams.putInt("MainActivity_fragmentNew", 5);
		bParams.putLong("MainActivity_weatherPlaceId", entry.place.getId());
		EventBus.publish("event_fragment", bParams);
	}

	private void openWeatherDetail()
	{
		DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "ModuleRowWeatherAdapter", "onAction2");
		Bundle bParams = new Bundle();
		// Publishes fragment code 59 with no place data.
		bParams.putInt("MainActivity_fragmentNew", 59);
		EventBus.publish("event_fragment", bParams);
	}

	private void onInnerClick(View v)
	{
		WeatherEntry entry = findEntryForView(v);

		// This also blocks the second action when no entry is found, even though openWeatherDetail
		// does not use the entry.
		if(entry == null)
			return;

		// The content area and the first action both open the place. The second action opens the
		// detail screen.
		switch(v.getId())
		{
			case R.id.moduleWeather_contentLayout:
			case R.id.moduleWeather_action1Layout:
				openWeatherPlace(entry);
				break;
			case R.id.moduleWeather_action2Layout:
				openWeatherDetail();
				break;
		}
	}

	/**
	 * Every clickable part of a row goes through onInnerClick, which finds the entry from the view
	 * at click time.
	 */
	private void bindClickListener(View view)
	{
		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onInnerClick(v);
			}
		});
	}

	private void showMiniForecasts(final RowViewHolder holder, final Tech149Weather weather, String tzString)
	{
		// The calendar starts at the current time. It uses the place's time zone when one is
		// given, and the device zone otherwise.
		Calendar iterCal = Calendar.getInstance();

		try
		{
			if(!Utility.isEmpty(tzString))
				iterCal.setTimeZone(TimeZone.getTimeZone(tzString));
		}
		catch(Exception e)
		{
			DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "ModuleRowWeatherAdapter", "showMiniForecasts tzString=" + tzString + " EXCEPTION e=" + e);
		}

		// Four matches the length of the holder's forecast arrays.
		final int count = 4;
		int nullCount = 0;

		for(int i = 0; i < count; ++i)
		{
			// Each step adds two hours, then snaps the calendar to the returned slot's own time,
			// so the next step counts from that slot. For example, 10:15 becomes 12:15, the 12:00
			// item resets it to 12:00, and the next step asks for 14:00.
			iterCal.add(Calendar.HOUR, 2);
			WeatherItem wItem = weather.getItemForTime(iterCal.getTimeInMillis(), true);

			if(wItem != null && wItem.isHourly())
			{
				iterCal.setTimeInMillis(wItem.getTimeMillis());
				String tempText = WeatherText.temperatureText(wItem);
				holder.forecastIcons[i].setImageBitmap(wItem.getIconBitmap(context, 40));
				holder.forecastTemps[i].setText(Utility.isEmpty(tempText) ? "" : tempText);
				holder.forecastTimes[i].setText(EventDateTimeText.formatTimeNow(wItem.getTimeMillis()));
			}
			else
			{
				String wItemScope = (wItem == null) ? "null" : wItem.getScope();
				DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "ModuleRowWeatherAdapter", "showMiniForecasts: Fuck. wItemScope=" + wItemScope);
				++nullCount;
			}
		}

		// Two or more missing slots out of four hide the whole strip. A single gap still shows it.
		if(nullCount >= 2)
			holder.minisLayout.setVisibility(View.GONE);
	}

	/**
	 * The order here matters: title and colors first, then the freshness checks, then either an
	 * early loading state or the full weather content.
	 */
	public void bindView(int pos, View row)
	{
		WeatherEntry entry = getEntry(pos);
		RowViewHolder holder = (RowViewHolder) row.getTag();
		holder.entry = entry;

		final Tech149Weather weather = entry.weather;
		final String name = entry.getDisplayName();

		holder.action1Line1.setTextColor(textColor);
		holder.action2Line1.setTextColor(textColor);
		holder.action2Icon.setColorFilter(tintColor);
		holder.title.setText(name);

		// A missing or stale forecast is enqueued for refresh; the result is shown on a later bind.
		long defaultWeatherStaleness1 = 1 * 60 * 60 * 1000L;

		// Data between one and twelve hours old is shown while a refresh is queued. For example, a
		// 3-hour-old forecast is both queued and drawn. The new data only appears after
		// loadWeather and a later bind.
		if(weather == null || weather.getAgeMillis() > defaultWeatherStaleness1)
		{
			// 1 * 1000L * 60 * 60 = 1 hour TTL.
			Tech149WeatherHandler.enqueueForecastForPlace(context, entry.place, defaultWeatherStaleness1);

			// -1 in the log marks that there is no weather.
			long wAge = weather != null ? weather.getAgeMillis() / 1000L : -1L;
			DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "ModuleRowWeatherAdapter", "bindView pos=" + pos + " key=" + entry.key + " age=" + wAge);

			if(weather == null || weather.getAgeMillis() > 12 * 60 * 60 * 1000L) // 12 hours. treat bad forecasts.
			{
				// INVISIBLE keeps the strip's space in the layout. The big temperature, icon and
				// first detail line keep their earlier content.
				holder.forecastLayout.setVisibility(View.INVISIBLE);
				holder.minisLayout.setVisibility(View.INVISIBLE);
				holder.detailText2.setText(loadingText);
				holder.action1Icon.setColorFilter(ThemeColors.loadingIconColor);
				holder.action1Line2.setText(loadingText);
				return;
			}
		}

		final long currentMillis = System.currentTimeMillis();
		WeatherItem now = weather.getItemByKey("currently");
		// today and tomorrow are looked up with false, unlike the hourly preference used for now,
		// at the current time and 24 hours later. tomorrow feeds the sunrise and sunset text.
		WeatherItem today = weather.getItemForTime(currentMillis, false);
		WeatherItem tomorrow = weather.getItemForTime(currentMillis + 24 * 60 * 60 * 1000L, false);

		// A current reading older than 30 minutes is replaced by the item for the present time.
		if(now == null || currentMillis - now.getTimeMillis() > 30 * 60 * 1000L) // 30 min
			now = weather.getItemForTime(currentMillis, true); // get hourly preference

		// If now or today is still missing, the method only logs. The row keeps its earlier
		// content and is not invalidated.
		if(now == null || today == null)
		{
			WeatherItem d0 = weather.getItemByKey("daily_0");
			long d0StartMillis = d0 != null ? d0.getTimeMillis() : -1L;
			DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "ModuleRowWeatherAdapter", "bindView" + " nowIsNull=" + (now == null) + " todayIsNull=" + (today == null) + " d0StartMillis=" + d0StartMillis + " currentMillis=" + currentMillis + " tz=" + weather.getTimeZone());
		}
		else
		{
			String tz = weather.getTimeZone();
			Bitmap icon = now.getIconBitmap(context, 90);

			String nowTemp = WeatherText.temperatureText(now);
			String lastUpdatedLine = WeatherText.lastUpdatedText(context, weather);
			String todayLow = WeatherText.temperatureRange(context, today, 0);
			String sunMom = WeatherText.sunriseSunsetString(context, today, tomorrow, tz);
			// The format from main_weatherDetailToday receives the temperature range and the sun
			// times, joined by " • ".
			String detail1 = String.format(Locale.US, detailTodayFormat, Utility.joinNonEmpty(todayLow, sunMom, " • "));
			String detail2 = WeatherText.daySummary(context, weather);

			holder.forecastLayout.setVisibility(View.VISIBLE);
			holder.minisLayout.setVisibility(View.VISIBLE);
			holder.bigText.setText(nowTemp == null ? "" : nowTemp);
			holder.detailText1.setText(detail1);
			holder.detailText2.setText(detail2 == null ? "" : detail2);
			holder.icon.setImageBitmap(icon);
			showMiniForecasts(holder, weather, tz);
			holder.action1Icon.setColorFilter(tintColor);

			// Without an updated line no link text is built, and action1Line2 keeps its previous
			// text.
			if(!Utility.isEmpty(lastUpdatedLine))
			{
				// Both spans open the place screen. They pick the link color by dark mode when
				// drawn and remove the underline.
				ClickableSpan clickForecastIo = new ClickableSpan()
				{
					@Override
					public void onClick(View widget)
					{
						openWeatherPlace(findEntryForView(widget));
					}

					@Override
					public void updateDrawState(TextPaint textPaint)
					{
						super.updateDrawState(textPaint);
						textPaint.setColor(DesignTheme.isDarkMode() ? ThemeColors.linkColorDark : ThemeColors.linkColor);
						textPaint.setUnderlineText(false);
					}
				};

				ClickableSpan clickLastUpdated = new ClickableSpan()
				{
					@Override
					public void onClick(View widget)
					{
						openWeatherPlace(findEntryForView(widget));
					}

					@Override
					public void updateDrawState(TextPaint textPaint)
					{
						super.updateDrawState(textPaint);
						textPaint.setColor(DesignTheme.isDarkMode() ? ThemeColors.linkColorDark : ThemeColors.linkColor);
						textPaint.setUnderlineText(false);
					}
				};

				String content = Utility.joinNonEmpty(lastUpdatedLine, attributionText, " • ");
				SpannableString spannable = new SpannableString(content);
				spannable.setSpan(clickLastUpdated, 0, lastUpdatedLine.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				// The offset 3 skips the " • " separator that joinNonEmpty places between the two
				// parts. For example, a 10-character updated line gives spans 0 to 10 and 13 to
				// the end.
				spannable.setSpan(clickForecastIo, lastUpdatedLine.length() + 3, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.action1Line2.setText(spannable);
			}

			Utility.invalidateViewTree(row);
		}
	}

	/**
	 * Returns the first entry marked by markSelected, or null if none is marked.
	 */
	WeatherEntry findSelectedEntry()
	{
		for(WeatherEntry e : entries)
			if(e.selected)
				return e;

		return null;
	}

	/**
	 * Returns the index of the first entry whose place has the default flag, or -1 if none does.
	 */
	int findActiveIndex()
	{
		final int n = entries.size();

		for(int i = 0; i < n; ++i)
		{
			WeatherEntry e = entries.get(i);

			if(e.isPlaceResolved())
				return i;
		}

		return -1;
	}

	public WeatherEntry getEntry(int position)
	{
		// Any position outside 0 to size-1 yields null.
		if(position > entries.size() - 1 || position < 0)
			return null;

		return entries.get(position);
	}

	/**
	 * Pairs a place with its cached weather. The weather is loaded once in the constructor.
	 */
	public static class WeatherEntry
	{
		Tech149Weather weather = null;
		String key = null;
		Tech149Place place;
		private boolean selected = false;

		WeatherEntry(Context context, Tech149Place p)
		{
			this.place = p;
			loadWeather(context);
		}

		/**
		 * Falls back from locality to address line, then to street. If all are empty, it uses the
		 * current-location label when selected and the coordinates otherwise. The label is null
		 * until an adapter has loaded the strings.
		 */
		public String getDisplayName()
		{
			if(this.place == null)
				return null;

			String name = place.getLocality();

			if(Utility.isEmpty(name))
				name = place.getAddressLine();

			if(Utility.isEmpty(name))
				name = place.getStreet();

			if(Utility.isEmpty(name))
			{
				if(selected)
					name = currentLocationName;
				else
					name = place.getCoordinatesString();
			}

			return name;
		}

		/**
		 * Returns whether the place carries its default flag.
		 *
		 * @return false when there is no place.
		 */
		boolean isPlaceResolved()
		{
			if(this.place == null)
				return false;

			return this.place.hasDefaultFlag();
		}

		/**
		 * Derives the key used for de-duplication in setData from the place's location and reads
		 * the cached weather for it. With no place, both stay unchanged.
		 */
		void loadWeather(final Context context)
		{
			if(this.place == null)
				return;

			final Location location = this.place.getLocation();
			this.key = Tech149Weather.getLocationKey(location);
			this.weather = Tech149Weather.getWeatherWithFlags(context, "weather_module", location, 12 * 60 * 60 * 1000L, 1);

			long wAge = this.weather == null ? -1L : this.weather.getAgeMillis();
			DebugLog.log(DebugLog.LogCategory.EXTDEBUG, "ModuleRowWeatherAdapter" //
					, "WeatherEntry latLng=" + this.place.getCoordinatesString() //
					+ " haveWeather=" + (this.weather != null) //
					+ " wAge=" + wAge);
		}

		void markSelected()
		{
			selected = true;
		}

		/**
		 * Only swaps the place. The key and weather still belong to the old one until loadWeather
		 * runs again.
		 */
		public void setPlace(Tech149Place place)
		{
			this.place = place;
		}
	}

	/**
	 * A linear scan that returns the first entry with an equal key. It returns null at once for an
	 * empty list or an empty key.
	 */
	WeatherEntry findEntryByKey(String key)
	{
		if(entries.isEmpty() || Utility.isEmpty(key))
			return null;

		for(WeatherEntry td : entries)
			if(Utility.stringEquals(key, td.key))
				return td;

		return null;
	}

	public void loadStrings(Context context)
	{
		final Resources res = context.getResources();

		if(this.detailTodayFormat == null)
			this.detailTodayFormat = res.getString(R.string.main_weatherDetailToday);

		if(this.currentLocationName == null)
			this.currentLocationName = res.getString(R.string.currentLocation);

		if(this.loadingText == null)
			this.loadingText = res.getString(R.string.main_weatherLoadingForecast);

		if(this.attributionText == null)
			this.attributionText = res.getString(R.string.weather_attribution);
	}

	/**
	 * The holder is set as the tag before the row is returned, so bindView and click lookups can
	 * find it. LinkMovementMethod on action1Line2 lets its clickable spans receive taps.
	 */
	public View createRowView(ViewGroup parent)
	{
		View row = inflater.inflate(R.layout.module_weather, parent, false);
		RowViewHolder holder = this.new RowViewHolder();
		holder.contentLayout = row.findViewById(R.id.moduleWeather_contentLayout);
		holder.forecastLayout = row.findViewById(R.id.moduleWeather_forecastLayout);
		holder.minisLayout = row.findViewById(R.id.moduleWeather_minisLayout);
		holder.icon = row.findViewById(R.id.moduleWeather_icon);
		holder.bigText = row.findViewById(R.id.moduleWeather_bigText);
		holder.detailText1 = row.findViewById(R.id.moduleWeather_detailText1);
		holder.detailText2 = row.findViewById(R.id.moduleWeather_detailText2);
		holder.title = row.findViewById(R.id.moduleWeather_title);
		holder.forecastIcons = new ImageView[4];
		holder.forecastIcons[0] = row.findViewById(R.id.weather_icon1);
		holder.forecastIcons[1] = row.findViewById(R.id.weather_icon2);
		holder.forecastIcons[2] = row.findViewById(R.id.weather_icon3);
		holder.forecastIcons[3] = row.findViewById(R.id.weather_icon4);
		holder.forecastTemps = new TextView[4];
		holder.forecastTemps[0] = row.findViewById(R.id.weather_temp1);
		holder.forecastTemps[1] = row.findViewById(R.id.weather_temp2);
		holder.forecastTemps[2] = row.findViewById(R.id.weather_temp3);
		holder.forecastTemps[3] = row.findViewById(R.id.weather_temp4);
		holder.forecastTimes = new TextView[4];
		holder.forecastTimes[0] = row.findViewById(R.id.weather_time1);
		holder.forecastTimes[1] = row.findViewById(R.id.weather_time2);
		holder.forecastTimes[2] = row.findViewById(R.id.weather_time3);
		holder.forecastTimes[3] = row.findViewById(R.id.weather_time4);
		holder.action1Icon = row.findViewById(R.id.moduleWeather_action1Icon);
		holder.action2Icon = row.findViewById(R.id.moduleWeather_action2Icon);
		holder.action1Line1 = row.findViewById(R.id.moduleWeather_action1Line1);
		holder.action2Line1 = row.findViewById(R.id.moduleWeather_action2Line1);
		holder.action1Line2 = row.findViewById(R.id.moduleWeather_action1Line2);
		TextView action2Line2 = row.findViewById(R.id.moduleWeather_action2Line2);
		LinearLayout action1Layout = row.findViewById(R.id.moduleWeather_action1Layout);
		LinearLayout action2Layout = row.findViewById(R.id.moduleWeather_action2Layout);

		// Scale text sizes for the current display.
		DesignTheme.setTextSizeScaled(context, holder.title, 24);
		DesignTheme.setTextSizeScaled(context, holder.bigText, 30);
		DesignTheme.setTextSizeScaled(context, holder.detailText1, 14);
		DesignTheme.setTextSizeScaled(context, holder.detailText2, 14);
		final int miniTextSize = 12;

		// Four matches the holder arrays filled above.
		for(int i = 0; i < 4; ++i)
		{
			DesignTheme.setTextSizeScaled(context, holder.forecastTimes[i], miniTextSize);
			DesignTheme.setTextSizeScaled(context, holder.forecastTemps[i], miniTextSize);
		}

		holder.action1Line2.setMovementMethod(LinkMovementMethod.getInstance());
		holder.action1Line2.setLinkTextColor(ThemeColors.linkColor);

		DesignTheme.setTextSizeScaled(context, holder.action1Line1, 14);
		DesignTheme.setTextSizeScaled(context, holder.action2Line1, 14);
		DesignTheme.setTextSizeScaled(context, holder.action1Line2, 12);
		DesignTheme.setTextSizeScaled(context, action2Line2, 12);

		bindClickListener(holder.contentLayout);
		bindClickListener(action1Layout);
		bindClickListener(action2Layout);

		row.setTag(holder);
		DesignTheme.applyThemeToView(row);

		// In dark mode only the main and forecast icons get the dark tint. The action icons are
		// tinted in bindView instead.
		if(DesignTheme.isDarkMode())
		{
			holder.icon.setColorFilter(ThemeColors.darkIconTint);

			for(int i = 0; i < 4; ++i)
				holder.forecastIcons[i].setColorFilter(ThemeColors.darkIconTint);
		}

		return row;
	}
}
