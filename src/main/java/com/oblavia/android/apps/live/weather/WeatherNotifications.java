/*
 * Schedules and builds the daily weather status-bar notification. Up to three times are stored in
 * the profile as "hour_minute" strings under morning, noon and afternoon keys.
 * nextNotificationTime and earliestNotificationTime turn these into epoch milliseconds for today
 * or tomorrow. migrateV64 converts an older single integer setting into these strings once per
 * profile. notifyWeather resolves the default place, obtains weather with a one-hour age limit,
 * picks today's or tomorrow's daily entry, and posts it with a white icon drawn over the theme's
 * primary color.
 */
package com.oblavia.android.apps.live.weather;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.os.Build;
import android.text.format.DateUtils;

import com.oblavia.android.apps.live.ConnChangedManager;
import com.oblavia.android.apps.live.Tech149Session;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.EventTextFormatter;
import com.oblavia.android.apps.live.framework.NetworkMonitor;
import com.oblavia.android.apps.live.framework.StatusBarNotification;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.integration.LocationTracker;
import com.oblavia.android.apps.live.integration.WeatherItem;
import com.oblavia.android.apps.live.model.Tech149Place;
import com.oblavia.android.apps.live.model.Tech149Profile;
import com.oblavia.android.apps.live.model.Tech149Weather;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Random;

public class WeatherNotifications {
	/**
	 * Returns the stored time for settingsKey as a timestamp for today, or -1 when the key is
	 * empty or its value is missing or malformed. With useDefault, a random default time replaces
	 * -1 for a non-empty key. The result can lie in the past, because no day is added here.
	 */
	public static long nextNotificationTime(Context context, String settingsKey, boolean useDefault) {
		if (Utility.isEmpty(settingsKey))
			return -1;

		long nextTime = parseNotificationTime(Tech149Profile.getString(context, settingsKey));

		if ((nextTime == -1) && useDefault)
			nextTime = defaultNotificationTime(settingsKey);

		return nextTime;
	}

	/**
	 * Builds a timestamp for today at hour 8, 12 for the noon key or 17 for the afternoon key; any
	 * other key falls back to 8. Seconds and milliseconds stay as the current clock has them.
	 */
	private static long defaultNotificationTime(String settingsKey) {
		Random random = new Random();
		// nextInt(4) yields 0 to 3, so minutes run from 40 to 43; e.g. 2 gives 8:42.
		int minutes = random.nextInt(4) + 40;

		int hour = 8;
		if (Utility.stringEquals(settingsKey, "weatherNotificationNoon"))
			hour = 12;
		else if (Utility.stringEquals(settingsKey, "weatherNotificationAfternoon"))
			hour = 17;

		Calendar displayTime = Calendar.getInstance();
		displayTime.set(Calendar.HOUR_OF_DAY, hour);
		displayTime.set(Calendar.MINUTE, minutes);
		return displayTime.getTimeInMillis();
	}

	// parses a time stored as "hour_minute" into today's timestamp
	private static long parseNotificationTime(String s) {
		// Returns -1 for empty input, for a value that does not split into exactly two parts on
		// "_", or when either part is not an integer (caught below). For example, "8_40" becomes
		// 8:40:00 today.
		if (Utility.isEmpty(s))
			return -1;

		try {
			String[] split = s.split("_");
			if (split.length != 2) return -1;

			Calendar nextTime = Calendar.getInstance();
			// Calendar is lenient by default, so out-of-range parts roll over instead of throwing;
			// e.g. "25_70" becomes 02:10 on the next day.
			nextTime.set(Calendar.HOUR_OF_DAY, Integer.valueOf(split[0]));
			nextTime.set(Calendar.MINUTE, Integer.valueOf(split[1]));
			// Milliseconds are not reset, so the result carries the current clock's millisecond
			// fraction.
			nextTime.set(Calendar.SECOND, 0);

			return nextTime.getTimeInMillis();
		}
		catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Returns the next upcoming notification time among the three stored settings, or -1 when none
	 * of them parses. The first sorted value later than now wins; otherwise the earliest set time
	 * is moved to tomorrow. For example, with 8:40 and 17:40 set and the clock at 18:00, nothing
	 * lies ahead today, so 8:40 tomorrow is returned.
	 */
	public static long earliestNotificationTime(Context context) {
		long[] sorted = new long[NUN_NOTIFICATIONS];
		sorted[0] = parseNotificationTime(Tech149Profile.getString(context, "weatherNotificationMorning"));
		sorted[1] = parseNotificationTime(Tech149Profile.getString(context, "weatherNotificationNoon"));
		sorted[2] = parseNotificationTime(Tech149Profile.getString(context, "weatherNotificationAfternoon"));

		if ((sorted[0] == -1) && (sorted[1] == -1) && (sorted[2] == -1))
			return -1;
		
		// Sorting ascending puts the -1 placeholders for unset slots at the front, where the
		// comparison with now skips them.
		Arrays.sort(sorted);

		Calendar calendar = Calendar.getInstance();
		long now = calendar.getTimeInMillis();
		long selectedTime = -1;
		boolean tomorrow = false;
		for (int i = 0; i < NUN_NOTIFICATIONS; ++i) {
			if (sorted[i] > now) {
				selectedTime = sorted[i];
				break;
			}
		}

		// Every set time has already passed today, so the first value that isn't -1, which is the
		// earliest, is taken for tomorrow.
		if (selectedTime == -1) {
			for (int i = 0; i < NUN_NOTIFICATIONS; ++i) {
				if (sorted[i] != -1) {
					selectedTime = sorted[i];
					tomorrow = true;
					break;
				}
			}
		}

		if (selectedTime == -1) return -1;
		
		// Adding to DAY_OF_MONTH rolls over months and years, e.g. the 31st becomes the 1st of the
		// next month.
		calendar.setTimeInMillis(selectedTime);
		if (tomorrow)
			calendar.add(Calendar.DAY_OF_MONTH, 1);

		return calendar.getTimeInMillis();
	}

	/**
	 * One-time conversion of the integer weatherNotification setting: 1 enables morning and
	 * afternoon, 2 morning only, 3 afternoon only, and 0 or missing enables neither; noon is never
	 * set. It needs an active session. The migrationV64 flag is written before the conversion
	 * runs, so every later call returns at the early check.
	 */
	public static void migrateV64(Context context) {
		Tech149Session activeSession = Tech149Session.getActiveSession();
		if (activeSession == null) return;

		if (1 == Tech149Profile.getInt(context, "migrationV64", 0))
			return;
		Tech149Profile.setInt(context, "migrationV64", 1, false);

		boolean morning = false;
		boolean afternoon = false;
		int weatherNotification = Tech149Profile.getInt(context, "weatherNotification", 0);
		if (weatherNotification != 0) {
			morning = (weatherNotification == 2) || (weatherNotification == 1);
			afternoon = (weatherNotification == 3) || (weatherNotification == 1);

			Random random = new Random();
			// Morning and afternoon share one random minute from 40 to 43, e.g. 41 yields "8_41"
			// and "17_41".
			int minutes = random.nextInt(4) + 40;

			if (morning)
				Tech149Profile.setString(context, "weatherNotificationMorning", "8_" + String.valueOf(minutes));

			if (afternoon)
				Tech149Profile.setString(context, "weatherNotificationAfternoon", "17_" + String.valueOf(minutes));
		}

		DebugLog.log(DebugLog.LogCategory.EXTSERVICE, "WeatherUtilNotification", "migrateV64: storeAfternoon=" + afternoon + " storeMorning=" + morning);
	}
	/**
	 * After the key is removed, nextNotificationTime returns -1 for it, or the default time when
	 * useDefault is set.
	 */
	public static void removeSetting(Context context, String settingsKey) {
		Tech149Profile.remove(context, settingsKey);
	}

	/**
	 * Writes hour and minute without zero padding, e.g. 8 and 5 become "8_5", which
	 * parseNotificationTime reads back as 8:05.
	 */
	public static void storeNotificationTime(Context context, String settingsKey, int hour, int minute) {
		if (Utility.isEmpty(settingsKey))
			return;

		String timeString = String.valueOf(hour) + "_" + String.valueOf(minute);
		Tech149Profile.setString(context, settingsKey, timeString);
	}

	/**
	 * Number of stored notification slots that earliestNotificationTime reads: morning, noon and
	 * afternoon.
	 */
	private static final int NUN_NOTIFICATIONS = 3;
	
	/**
	 * Posts one weather notification for the default place after calling
	 * LocationTracker.fetchLocationBlocking. It returns after only a log line when there is no
	 * place or the place has no location. It calls ConnChangedManager.scheduleConnChanged when the
	 * network is down and no cached weather within one hour exists, or when the weather can't be
	 * obtained.
	 */
	public static void notifyWeather(Context context) {
		LocationTracker.fetchLocationBlocking(context);
		Tech149Place place = Tech149Weather.getDefaultPlace(context);

		if (place == null) {
			DebugLog.log(DebugLog.LogCategory.EXTSERVICE, "WeatherUtilNotification", "No current or weather place available.");
			return;
		}

		Location location = place.getLocation();
		if (location == null) {
			DebugLog.log(DebugLog.LogCategory.EXTSERVICE, "WeatherUtilNotification", "No location available from current place.");
			return;
		}
		
		// Connectivity is refreshed before it is read, and it matters only when
		// Tech149Weather.isCacheFresh rejects the cached weather under the one-hour limit.
		NetworkMonitor.updateConnected(context);
		if (!Tech149Weather.isCacheFresh(location, 1 * DateUtils.HOUR_IN_MILLIS)
				&& !NetworkMonitor.isConnected2()) {
			ConnChangedManager.scheduleConnChanged(context, 1);
			return;
		}
		Tech149Weather weather = Tech149Weather.getWeather(context, "weather_notif", location, 1 * DateUtils.HOUR_IN_MILLIS);
		
		if (weather == null) {
			DebugLog.log(DebugLog.LogCategory.EXTSERVICE, "WeatherUtilNotification", "Could not retrieve weather lat=" + location.getLatitude() + " lng=" + location.getLongitude());
			ConnChangedManager.scheduleConnChanged(context, 1);
			return;
		}
		
		// From 17:00 onward the notification describes tomorrow (daily_1) instead of today
		// (daily_0), so a 17:40 notification shows tomorrow's forecast.
		String dailyKey = "daily_0";
		boolean isToday = true;
		Calendar calendar = Calendar.getInstance();
		if (calendar.get(Calendar.HOUR_OF_DAY) >= 17) {
			dailyKey = "daily_1";
			isToday = false;
		}
		
		WeatherItem weatherItem = weather.getItemByKey(dailyKey);
		// A missing daily entry ends the call without scheduling anything, unlike a missing
		// weather object.
		if (weatherItem == null) {
			DebugLog.log(DebugLog.LogCategory.EXTSERVICE, "WeatherUtilNotification", "Could not retrieve weatherItem lat=" + location.getLatitude() + " lng=" + location.getLongitude() + " showToday=" +isToday);
			return;
		}
		
		String line1 = WeatherText.notificationTitle(context, weather, isToday, place.getLocality());
		String line2 = WeatherText.notificationContent(context, weather, isToday);
		
		String icon = weatherItem.getIcon();
		String latLng = weather.getLatLng();
		StatusBarNotification notification = new StatusBarNotification(context, "channelWeather");
		
		String action = "com.oblavia.android.apps.live.MainActivity_intentActionWeatherDetail";
		notification.setActionWithParams(action, latLng);

		// Large-icon size minus 4 dp of padding on each side; e.g. a 64 px large icon at density 2
		// gives 64 − 2 × 8 = 48 px.
		int smallIconSize = StatusBarNotification.getLargeIconSize(context) - (2 * (int) (4.0f * AppConfig.getDensity()));
		Bitmap bmp = WeatherIconHelper.getWhiteIcon(context, icon, smallIconSize);

		if (bmp != null) {
			// On Lollipop and later, the white glyph is drawn onto a same-sized bitmap filled with
			// the theme's primary color; earlier versions get the white bitmap as it is.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Bitmap bmpPrimary = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);

				Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
				Canvas canvas = new Canvas(bmpPrimary);
				canvas.drawColor(DesignTheme.getPrimaryColor());
				canvas.drawBitmap(bmp, 0, 0, paint);
				notification.setLargeIcon(bmpPrimary);
			} else {
				notification.setLargeIcon(bmp);
			}
		}

		// The style is built from the plain white bitmap even on Lollipop, and receives null when
		// no icon bitmap was produced.
		notification.setStyle(EventTextFormatter.buildStyle(context, bmp));
		notification.showDeleteAction(context, 134);
		notification.show(context, line1, line2);
		
		DebugLog.log(DebugLog.LogCategory.EXTSERVICE, "WeatherUtilNotification", "Notified weather locationKey=" + latLng);
	}
}
