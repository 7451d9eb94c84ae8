/*
 * Builds display strings from weather data: temperatures, wind, humidity, precipitation, sunrise
 * and sunset, station info, the age of an update, and notification texts. The public methods
 * return null rather than throw when the weather input is null, and many also return null when a
 * value carries the -4711 marker, so callers must handle null. Format strings come from Android
 * resources and are cached in static fields by initStrings. Each method that reads a cached field
 * calls initStrings first, either directly or through temperatureRange.
 */
package com.oblavia.android.apps.live.weather;

import android.content.Context;
import android.content.res.Resources;

import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.calutil.EventDateTimeText;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.integration.WeatherItem;
import com.oblavia.android.apps.live.model.Tech149Weather;
import com.oblavia.android.apps.live.model.Tech149WeatherAlerts;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The class {@code WeatherText} contains static methods for building and
 * formatting weather strings.
 */
public class WeatherText {
  /**
   * Resource strings cached by initStrings; each stays null until its first load and is never
   * reloaded after that.
   */
  private static String rainLabel;
  private static String rainExtLabel;
  private static String snowLabel;
  private static String sleetLabel;
  private static String hailLabel;
  private static String precipProbabilityFormat;
  private static String precipLightLabel;
  private static String precipModerateLabel;
  private static String precipStrongLabel;
  private static String windSpeedFormat;
  private static String humidityFormat;
  private static String sunsetFormat;
  private static String sunriseFormat;
  private static String temperatureMinMaxShortFormat;
  private static String temperatureMinMaxFormat;
  private static String lastUpdatedFormat;
  private static String dwdStationNameFormat;
  private static String dwdStationDistanceShortFormat;

  private static String dwdStationDistanceLongFormat;
  /**
   * Picks the next sun event still to come. It shows today's sunrise if now is at or before it,
   * otherwise today's sunset if that has not passed, otherwise tomorrow's sunrise. For example, at
   * 21:00 after a 20:30 sunset it shows the sunrise from itemTomorrow. It returns null when a
   * needed time is missing or itemTomorrow is absent.
   */
  public static String sunriseSunsetString(Context context, WeatherItem item, WeatherItem itemTomorrow, String calendarTimeZoneId) {
    if(item == null) {
      return null;
    }
    initStrings(context);
    long sunriseTime = item.getSunriseMillis();
    long sunsetTime = item.getSunsetMillis();
    // -4711 marks a missing value
    if ((sunriseTime == -4711L) || (sunsetTime == -4711L)) {
      return null;
    }
    String formatString;
    Calendar calendar = Calendar.getInstance();
    // Any exception while setting the zone is logged and the default zone is kept.
    try {
      if (!Utility.isEmpty(calendarTimeZoneId)) {
        calendar.setTimeZone(TimeZone.getTimeZone(calendarTimeZoneId));
      }
    } catch(Exception e) {
      DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "WeatherUtilText", "buildNextSunriseSunsetString tzString=" + calendarTimeZoneId +" EXCEPTION e=" + e);
    }
    // The comparisons below use epoch milliseconds, so they compare the current instant with the
    // event times.
    long nowTime = calendar.getTimeInMillis();
    if (nowTime <= sunriseTime) {
      calendar.setTimeInMillis(sunriseTime);
      formatString = sunriseFormat;
    } else if (nowTime <= sunsetTime) {
      calendar.setTimeInMillis(sunsetTime);
      formatString = sunsetFormat;
    } else {
      // now is after today's sunset, retrieve tomorrow's sunrise
      if (itemTomorrow == null) {
        return null;
      }
      long sunriseTimeTomorrow =  itemTomorrow.getSunriseMillis();
      if (sunriseTimeTomorrow == -4711L) {
        return null;
      }
      calendar.setTimeInMillis(sunriseTimeTomorrow);
      formatString = sunriseFormat;
    }
    // The chosen event time is formatted and placed into the matching sunrise or sunset format.
    String date = EventDateTimeText.formatTimeNow(calendar.getTimeInMillis());
    return String.format(Locale.US, formatString, date);
  }

  /**
   * Uses the daily_0 item when today is true and daily_1 otherwise, and puts its summary into the
   * matching resource format.
   */
  public static String notificationContent(Context context, Tech149Weather weather, boolean today) {
    if(weather == null) {
      return null;
    }
    String key = today ? "daily_0" : "daily_1";
    WeatherItem item = weather.getItemByKey(key);
    if(item == null) {
      return null;
    }
    Resources resources = context.getResources();
    String formatString = !today ? resources.getString(R.string.notification_weatherContentTomorrow) : resources.getString(R.string.notification_weatherContentToday);
    return String.format(Locale.US, formatString, item.getSummary());
  }

  /**
   * The title is the short min/max range (format 0), joined with locationName through a resource
   * format. Without a location the bare range is returned, and the result is null if the item or
   * the range is missing.
   */
  public static String notificationTitle(Context context, Tech149Weather weather, boolean today, String locationName) {
    if(weather == null) {
      return null;
    }
    String key = today ? "daily_0" : "daily_1";
    WeatherItem item = weather.getItemByKey(key);
    if(item == null) {
      return null;
    }
    String temperature = temperatureRange(context, item, 0);
    if(temperature == null) {
      return null;
    }
    if(Utility.isEmpty(locationName)) {
      return temperature;
    }
    Resources resources = context.getResources();
    String formatString = resources.getString(R.string.notification_weatherTitle);
    return String.format(Locale.US, formatString, temperature, locationName);
  }

  /**
   * Returns a short summary of the day.
   * @param context the context
   * @param weather the weather
   * @return the day summary
   */
  public static String daySummary(Context context, Tech149Weather weather) {
    if(weather == null) {
      return null;
    }
    // Before 12:00 this returns the daily_0 summary as is. From 12:00 on it uses daily_1, with the
    // short temperature range joined ahead of the summary by ", " inside the tomorrow format.
    int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    String key = (hour < 12) ? "daily_0" : "daily_1";
    WeatherItem item = weather.getItemByKey(key);
    if(item == null) {
      return null;
    }
    String text = item.getSummary();
    if(key.equals("daily_0")) {
      return text;
    } else if(key.equals("daily_1")) {
      Resources resources = context.getResources();
      String temperature = temperatureRange(context, item, 0);
      text = Utility.joinNonEmpty(temperature, text, ", ");
      return String.format(resources.getString(R.string.main_weatherSummaryTomorrow), text);
    } else {
      return null;
    }
  }

  /**
   * Returns String with DWD station info.
   * @param context the context
   * @return the string
   */
  public static String stationSummary(Context context, Tech149Weather weather) {
    if(weather == null || Utility.isEmpty(weather.getStationInfo())) {
      return null;
    }
    initStrings(context);
    // A station distance of 0 or less returns only the station name text.
    String stationText = String.format(Locale.US, dwdStationNameFormat, weather.getStationInfo());
    int distance = weather.getStationDistance();
    if(distance <= 0) {
      return stationText;
    }
    String distanceText;
    // Values under 1000 go into the short format as an integer, and larger values are divided by
    // 1000 for the long format, e.g. 2500 becomes 2.5.
    if(distance < 1000) {
      distanceText = String.format(Locale.US, dwdStationDistanceShortFormat, distance);
    } else {
      distanceText = String.format(Locale.US, dwdStationDistanceLongFormat, distance / 1000.0f);
    }
    return Utility.joinNonEmpty(stationText, distanceText, " ");
  }

  /**
   * Humidity text string.
   * @param item the weather data item
   * @return the humidity text or null
   */
  public static String humidityText(Context context, WeatherItem item) {
    if (item == null) {
      return null;
    }
    initStrings(context);
    int humidity = item.getHumidityPercent();
    // The percent sign is appended outside String.format, so the resource format does not need an
    // escaped percent.
    String humidityString = String.format(Locale.US, humidityFormat, humidity);
    return humidityString + "%";
  }

  /**
   * Weather description from weather icon string.
   * @param icon the summary type hint
   * @return the description
   */
  public static String weatherDescription(Context context, String icon) {
    // Maps a known icon key to its localized description; an empty key or any key not listed gives
    // null.
    if(Utility.isEmpty(icon)) {
      return null;
    }
    int resourceId = -1;
    if(icon.equals("clear-day")) {
      resourceId = R.string.weather_descClearDay;
    } else if(icon.equals("clear-night")) {
      resourceId = R.string.weather_descClearNight;
    } else if(icon.equals("cloudy")) {
      resourceId = R.string.weather_descCloudy;
    } else if(icon.equals("fog")) {
      resourceId = R.string.weather_descFog;
    } else if(icon.equals("mostly-clear-day")) {
      resourceId = R.string.weather_descMostlyClearDay;
    } else if(icon.equals("mostly-clear-night")) {
      resourceId = R.string.weather_descMostlyClearNight;
    } else if(icon.equals("partly-cloudy-day")) {
      resourceId = R.string.weather_descPartlyCloudyDay;
    } else if(icon.equals("partly-cloudy-night")) {
      resourceId = R.string.weather_descPartlyCloudyNight;
    } else if(icon.equals("mostly-cloudy-day")) {
      resourceId = R.string.weather_descMostlyCloudyDay;
    } else if(icon.equals("mostly-cloudy-night")) {
      resourceId = R.string.weather_descMostlyCloudyNight;
    } else if(icon.equals("rain")) {
      resourceId = R.string.weather_descRain;
    } else if(icon.equals("sleet")) {
      resourceId = R.string.weather_descSleet;
    } else if(icon.equals("snow")) {
      resourceId = R.string.weather_descSnow;
    } else if(icon.equals("wind")) {
      resourceId = R.string.weather_descWind;
    }
    if(resourceId == -1) {
      return null;
    }
    Resources resources = context.getResources();
    return resources.getString(resourceId);
  }
  /**
   * The 'last updated' string for the weather data.
   * @param context the context
   * @param weather the weather data
   * @return the 'last updated' string
   */
  public static String lastUpdatedText(Context context, Tech149Weather weather) {
    if(weather == null) {
      return null;
    }
    initStrings(context);
    // The age is rounded down to whole minutes and then one is added, so an age under a minute
    // reads 1 and 90,000 ms reads 2.
    int minutes = (int)(weather.getAgeMillis() / 60000) + 1;
    return String.format(Locale.US, lastUpdatedFormat, minutes);
  }

  /**
   * The 'last updated' string for the weather alerts timestamp.
   * @param context the context
   * @param alerts the Tech149WeatherAlerts data
   * @return the 'last updated' string
   */
  public static String alertsUpdatedText(Context context, Tech149WeatherAlerts alerts) {
    if(alerts == null) {
      return null;
    }
    initStrings(context);
    long jetzt = System.currentTimeMillis();
    long dieZeit = alerts.getLastUpdateMillis();
    // Uses the same minute rounding as lastUpdatedText, with the age measured from the alerts'
    // last update time to now.
    int minutes = (int)((jetzt - dieZeit) / 60000) + 1;
    return String.format(Locale.US, lastUpdatedFormat, minutes);
  }

  /**
   * Returns precipitation info with intensity and probability.
   * @param item the weather data item
   * @return the precipitation string
   */
  public static String precipitationText(Context context, WeatherItem item) {
    if (item == null) {
      return null;
    }
    initStrings(context);
    String type = item.getPrecipType();
    String text;
    double probability = item.getPrecipProbability();
    String label;
    // Level 0 gives no text at all; level 1 is light, level 2 is moderate, and any higher level is
    // strong.
    final int intensity = item.getPrecipIntensityLevel();
    if(intensity == 0) {
      return null;
    } else if(intensity == 1) {
      label = precipLightLabel;
    } else if(intensity == 2) {
      label = precipModerateLabel;
    } else {
      label = precipStrongLabel;
    }
    if (Utility.stringEquals(type, "snow")) {
      // Snow, sleet and hail each put the intensity label into their own format; any other type,
      // null included, is treated as rain.
      text = String.format(snowLabel, label);
    } else if (Utility.stringEquals(type, "sleet")) {
      text = String.format(sleetLabel, label);
    } else if (Utility.stringEquals(type, "hail")) {
      text = String.format(hailLabel, label);
    } else {
      // Light rain uses the short rain format. Heavier rain uses the extended format, which also
      // receives the value from getPrecipIntensityMm.
      if(intensity == 1) {
        text = String.format(rainLabel, precipLightLabel);
      } else {
        double intensityDisplay = item.getPrecipIntensityMm();
        text = String.format(rainExtLabel, label, intensityDisplay);
      }
    }
    // A probability of zero adds nothing. Otherwise it is scaled and rounded, e.g. 0.347 becomes
    // 35, and "%" is passed as a separate format argument.
    if (intensity != 0) {
      if (probability != 0) {
        long probabilityPercent = Math.round((probability * 100));
        text = text + " " + String.format(precipProbabilityFormat, probabilityPercent, "%");
      }
    }
    return text;
  }

  /**
   * Line strings of sunrise and sunset formatted in local time zone.
   * @param item the weather data item
   * @return the sunrise / sunset strings
   */
  public static String sunriseSunsetText(Context context, WeatherItem item) {
    if (item == null) {
      return null;
    }
    initStrings(context);
    long sunsetTime = item.getSunsetMillis();
    long sunriseTime = item.getSunriseMillis();
    if ((sunriseTime == -4711L) || (sunsetTime == -4711L)) {
      return null;
    }
    // Unlike sunriseSunsetString, this shows both times, sunrise first, joined by ", ".
    String sunrise = String.format(Locale.US, sunriseFormat, EventDateTimeText.formatTimeNow(sunriseTime));
    String sunset = String.format(Locale.US, sunsetFormat, EventDateTimeText.formatTimeNow(sunsetTime));
    return sunrise + ", " + sunset;
  }

  /**
   * Temperature min / max text string.
   * @param context the context
   * @param text 0 for the short format, otherwise the full format
   * @return the temperature min / max text
   */
  public static String temperatureRange(Context context, WeatherItem item, int text) {
    if (item == null) {
      return null;
    }
    initStrings(context);
    int temperatureMin = item.getTemperatureMin();
    int temperatureMax = item.getTemperatureMax();
    // The units value "si" selects °C, and any other value selects °F.
    boolean useCelsius = Utility.stringEquals(item.getUnits(), "si");
    boolean useShortFormat = (text == 0);
    // If either bound is missing, this falls back to the current temperature text, which can
    // itself be null.
    if((temperatureMin == -4711) || (temperatureMax == -4711)) {
      return temperatureText(item);
    }
    String formatString = useShortFormat ? temperatureMinMaxShortFormat : temperatureMinMaxFormat;
    if(useCelsius) {
      // The format receives the minimum, the maximum and the unit symbol, in that order.
      return String.format(formatString, temperatureMin, temperatureMax, "°C");
    } else {
      return String.format(formatString, temperatureMin, temperatureMax, "°F");
    }
  }

  /**
   * Current temperature string.
   * @param item the weather data item
   * @return the temperature string
   */
  public static String temperatureText(WeatherItem item) {
    if (item == null) {
      return null;
    }
    int temperature = item.getTemperature();
    boolean useCelsius = Utility.stringEquals(item.getUnits(), "si");
    if (temperature == -4711) {
      return null;
    }
    final String string;
    if(useCelsius) {
      // Locale.US keeps the digits ASCII whatever the device locale is.
      string = String.format(Locale.US, "%d °C", temperature);
    } else {
      string = String.format(Locale.US, "%d °F", temperature);
    }
    return string;
  }

  /**
   * Wind speed string.
   * @param item the weather data item
   * @return the wind speed
   */
  public static String windSpeedText(Context context, WeatherItem item) {
    if (item == null) {
      return null;
    }
    initStrings(context);
    float windSpeed = item.getWindSpeed();
    boolean useCelsius = Utility.stringEquals(item.getUnits(), "si");
    if (windSpeed == -4711.0f) {
      return null;
    }
    String format;
    if(useCelsius) {
      // Treats the speed as metres per second and converts it to km/h, e.g. 10 becomes 36.0; other
      // units print the raw value as mph.
      float speedKmh = windSpeed * 3600.0f / 1000.0f;
      format = String.format(Locale.US, windSpeedFormat, speedKmh, "km/h");
    } else {
      format = String.format(Locale.US, windSpeedFormat, windSpeed, "mph");
    }
    return format;
  }

  /**
   * Loads resource strings for the build functions.
   * @param context the Context
   */
  private static void initStrings(Context context) {
    // Each field is loaded only while it is null, so the Resources of the first call decide the
    // cached text for as long as the class stays loaded.
    Resources resources = context.getResources();
    if(rainLabel == null) {
      rainLabel = resources.getString(R.string.weather_rain);
    }
    if(rainExtLabel == null) {
      rainExtLabel = resources.getString(R.string.weather_rainExt);
    }
    if(snowLabel == null) {
      snowLabel = resources.getString(R.string.weather_snow);
    }
    if(sleetLabel == null) {
      sleetLabel = resources.getString(R.string.weather_sleet);
    }
    if(hailLabel == null) {
      hailLabel = resources.getString(R.string.weather_hail);
    }
    if(precipProbabilityFormat == null) {
      precipProbabilityFormat = resources.getString(R.string.weather_precipProbability);
    }
    if(precipLightLabel == null) {
      precipLightLabel = resources.getString(R.string.weather_precipLight);
    }
    if(precipModerateLabel == null) {
      precipModerateLabel = resources.getString(R.string.weather_precipModerate);
    }
    if(precipStrongLabel == null) {
      precipStrongLabel = resources.getString(R.string.weather_precipStrong);
    }
    if(windSpeedFormat == null) {
      windSpeedFormat = resources.getString(R.string.weather_windSpeed);
    }
    if(temperatureMinMaxShortFormat == null) {
      temperatureMinMaxShortFormat = resources.getString(R.string.main_weatherTemperatureMinMaxShort);
    }
    if(temperatureMinMaxFormat == null) {
      temperatureMinMaxFormat = resources.getString(R.string.main_weatherTemperatureMinMax);
    }
    if(humidityFormat == null) {
      humidityFormat = resources.getString(R.string.weather_humidity);
    }
    if(sunsetFormat == null) {
      sunsetFormat = resources.getString(R.string.main_weatherSunset);
    }
    if(sunriseFormat == null) {
      sunriseFormat = resources.getString(R.string.main_weatherSunrise);
    }
    if(lastUpdatedFormat == null) {
      lastUpdatedFormat = resources.getString(R.string.weather_lastUpdated);
    }
    if(dwdStationNameFormat == null) {
      dwdStationNameFormat = resources.getString(R.string.weather_dwdStationName);
    }
    if(dwdStationDistanceShortFormat == null) {
      dwdStationDistanceShortFormat = resources.getString(R.string.weather_dwdStationDistanceShort);
    }
    if(dwdStationDistanceLongFormat == null) {
      dwdStationDistanceLongFormat = resources.getString(R.string.weather_dwdStationDistanceLong);
    }
  }
}
