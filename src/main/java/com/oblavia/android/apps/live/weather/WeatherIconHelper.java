/*
 * Maps weather icon names to drawable resources and turns them into Bitmaps for views and
 * notifications. iconIndexFor converts a name into a slot of two parallel 11-entry tables, one of
 * colored drawables and one of white drawables. getIcon decodes colored icons and keeps its 20 dp
 * and 40 dp versions in static per-slot caches, while getWhiteIcon keeps no cache of its own.
 * bindWeatherIcon obtains its bitmap through the PaddedInstance rather than calling these methods
 * itself.
 */
package com.oblavia.android.apps.live.weather;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.PaddedInstance;

public class WeatherIconHelper {

	/**
	 * Length of every lookup table. The icon constants below run from 0 to 10, so each one is a
	 * valid index into all four arrays.
	 */
	private static int ICON_COUNT = 11;

	private static int CLEAR_DAY = 1;
	private static int CLEAR_NIGHT = 2;
	private static int CLOUDY = 3;
	private static int FOG = 4;
	private static int RAIN = 5;
	private static int SLEET = 6;
	private static int SNOW = 7;
	private static int WIND = 8;
	private static int PARTLY_CLOUDY_DAY = 9;
	private static int PARTLY_CLOUDY_NIGHT = 10;
	private static int UNKNOWN_ICON = 0; 

	/**
	 * Colored drawables indexed by the icon constants; getIcon reads from this table.
	 */
	private static int[] iconResIds = new int[ICON_COUNT];

	static {
		iconResIds[UNKNOWN_ICON] = R.drawable.weather_thermometer_90;
		iconResIds[CLEAR_DAY] = R.drawable.weather_clear_day_90;
		iconResIds[CLEAR_NIGHT] = R.drawable.weather_clear_night_90;
		iconResIds[CLOUDY] = R.drawable.weather_cloudy_90;
		iconResIds[FOG] = R.drawable.weather_fog_90;
		iconResIds[RAIN] = R.drawable.weather_rain_90;
		iconResIds[SLEET] = R.drawable.weather_sleet_90;
		iconResIds[SNOW] = R.drawable.weather_snow_90;
		iconResIds[WIND] = R.drawable.weather_wind_90;
		iconResIds[PARTLY_CLOUDY_DAY] = R.drawable.weather_partly_cloudy_day_90;
		iconResIds[PARTLY_CLOUDY_NIGHT] = R.drawable.weather_partly_cloudy_night_90;
	}

	/**
	 * White drawables with the same indexing; getWhiteIcon reads from this table, and
	 * WeatherNotifications uses the result for its large icon.
	 */
	private static int[] whiteIconResIds = new int[ICON_COUNT];

	static {
		whiteIconResIds[UNKNOWN_ICON] = R.drawable.weather_thermometer_white_40;
		whiteIconResIds[CLEAR_DAY] = R.drawable.weather_clear_day_white_40;
		whiteIconResIds[CLEAR_NIGHT] = R.drawable.weather_clear_night_white_40;
		whiteIconResIds[CLOUDY] = R.drawable.weather_cloudy_white_40;
		whiteIconResIds[FOG] = R.drawable.weather_fog_white_40;
		whiteIconResIds[RAIN] = R.drawable.weather_rain_white_40;
		whiteIconResIds[SLEET] = R.drawable.weather_sleet_white_40;
		whiteIconResIds[SNOW] = R.drawable.weather_snow_white_40;
		whiteIconResIds[WIND] = R.drawable.weather_wind_white_40;
		whiteIconResIds[PARTLY_CLOUDY_DAY] = R.drawable.weather_partly_cloudy_day_white_40;
		whiteIconResIds[PARTLY_CLOUDY_NIGHT] = R.drawable.weather_partly_cloudy_night_white_40;
	}

	/**
	 * Lazily filled caches shared by every caller for the life of the process; a null slot means
	 * that icon has not been decoded yet at that size. The static block below only restates Java's
	 * default null values.
	 */
	private static Bitmap[] mediumIconCache = new Bitmap[ICON_COUNT];
	private static Bitmap[] smallIconCache = new Bitmap[ICON_COUNT];

	static {
		for (int i = 0; i < ICON_COUNT; ++i) {
			mediumIconCache[i] = null;
			smallIconCache[i] = null;
		}
	}

	/**
	 * Returns a colored icon for iconName at about sizeDP density-independent pixels. Every size
	 * up to 20 shares one cached bitmap scaled to 20 dp, and sizes 21 to 40 share one scaled to 40
	 * dp, so a request for 30 gets the 40 dp bitmap. Larger sizes are decoded fresh on each call.
	 */
	public static Bitmap getIcon(Context context, String iconName, int sizeDP) {
		int iconIndex = iconIndexFor(iconName);

		if ((iconIndex < 0) || (iconIndex >= ICON_COUNT))
			return null;

		int resId = iconResIds[iconIndex];

		Resources resources = context.getResources();

		// Zero and negative sizes also land in this small bucket.
		if ( sizeDP <= 20) { 
			Bitmap icon = smallIconCache[iconIndex];

			if (icon == null) {
				icon = Utility.decodeResourceBitmap(resources, resId, 20, true, false);
				
				// Converts 20 dp to pixels with the device density, e.g. 20 × 2.0 = 40 px. The
				// cast truncates, so 20 × 1.33 = 26.6 becomes 26.
				int sizePx = (int) (20 * AppConfig.getDensity());
				icon = Utility.scaleBitmap(icon, sizePx, sizePx);
				smallIconCache[iconIndex] = icon;
			}

			// The cached bitmap is handed out as the same shared object on every call, so callers
			// must not recycle or change it.
			return smallIconCache[iconIndex];
		} else if (sizeDP > 20 && sizeDP <= 40) {
			Bitmap icon = mediumIconCache[iconIndex];

			if (icon == null) {
				icon = Utility.decodeResourceBitmap(resources, resId, 40, true, false);
				
				int sizePx = (int) (40 * AppConfig.getDensity());
				icon = Utility.scaleBitmap(icon, sizePx, sizePx);

				mediumIconCache[iconIndex] = icon;
			}

			return mediumIconCache[iconIndex];
		}

		// Nothing is cached above 40 dp. The last argument is false only for exactly 60, so 60 is
		// decoded differently from every other large size.
		return Utility.decodeResourceBitmap(
				resources, resId, sizeDP, true, sizeDP != 60);
	}
	
	/**
	 * Turns an icon name into a table index by exact, case-sensitive comparison. The mostly-cloudy
	 * and mostly-clear day and night names share the matching partly cloudy slots. Names that
	 * Utility.isEmpty treats as empty, and unrecognised names such as "hail", fall back to
	 * UNKNOWN_ICON, the thermometer drawable.
	 */
	private static int iconIndexFor(String iconName) {
		int iconIndex = UNKNOWN_ICON;
		if (Utility.isEmpty(iconName))
			iconIndex = UNKNOWN_ICON;
		else if (iconName.equals("clear-day"))
			iconIndex = CLEAR_DAY;
		else if (iconName.equals("clear-night"))
			iconIndex = CLEAR_NIGHT;
		else if (iconName.equals("cloudy"))
			iconIndex = CLOUDY;
		else if (iconName.equals("fog"))
			iconIndex = FOG;
		else if (iconName.equals("partly-cloudy-day") || iconName.equals("mostly-cloudy-day") || iconName.equals("mostly-clear-day"))
			iconIndex = PARTLY_CLOUDY_DAY;
		else if (iconName.equals("partly-cloudy-night") || iconName.equals("mostly-cloudy-night") || iconName.equals("mostly-clear-night"))
			iconIndex = PARTLY_CLOUDY_NIGHT;
		else if (iconName.equals("rain"))
			iconIndex = RAIN;
		else if (iconName.equals("sleet"))
			iconIndex = SLEET;
		else if (iconName.equals("snow"))
			iconIndex = SNOW;
		else if (iconName.equals("wind"))
			iconIndex = WIND;
		return iconIndex;
	}

	/**
	 * Unlike getIcon, sizePx is already in pixels, and this method keeps no cache, so the bitmap
	 * is requested from Utility on every call.
	 */
	public static Bitmap getWhiteIcon(Context context, String iconName, int sizePx) {
		int iconIndex = iconIndexFor(iconName);

		if ((iconIndex < 0) || (iconIndex >= ICON_COUNT))
			return null;

		int resId = whiteIconResIds[iconIndex];

		Resources resources = context.getResources();

		return Utility.getResourceBitmap(resources, resId, sizePx, true);
	}

	/**
	 * Does nothing when paddedInstance or view is null, which leaves the view's current visibility
	 * and image as they were.
	 */
	public static void bindWeatherIcon(Context context, PaddedInstance paddedInstance, int iconSize, ImageView view) {
		if ((paddedInstance != null) && (view != null)) {
			// The icon is shown only when isWeatherCurrent() is true. INVISIBLE keeps the view's
			// layout space.
			if (paddedInstance.isWeatherCurrent()) {
				view.setVisibility(View.VISIBLE);
				view.setImageBitmap(paddedInstance.getWeatherBitmap(context, iconSize));
			} else {
				view.setVisibility(View.INVISIBLE);
			}
		}
	}
}
