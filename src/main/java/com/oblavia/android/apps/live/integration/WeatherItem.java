/*
 * Models one weather reading, told apart by its scope string as current, one hourly slot or one
 * daily slot, and moves it between JSON, the weather content provider and Parcels. readFromJson
 * fills an item from a JSON object, setWeatherId ties it to a parent weather record, and
 * toContentValues turns it into a row. The two static loaders read rows back by weather id into
 * maps keyed by scope, and deleteByWeatherId removes them. Numeric fields start at the sentinel
 * -4711, which several getters test for and either pass through or turn into 0. The units string,
 * fixed at construction, decides whether precipitation is scaled to millimetres.
 */
package com.oblavia.android.apps.live.integration;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DebugLog.LogCategory;
import com.oblavia.android.apps.live.framework.JsonUtils;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.provider.WeatherContract.WeatherEntriesContract;
import com.oblavia.android.apps.live.weather.WeatherIconHelper;
import com.oblavia.android.apps.live.weather.WeatherText;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class WeatherItem implements Parcelable{
		
	/**
	 * Projection for both loaders. readFromCursor looks each value up by column name, so the order
	 * here does not matter, but every name it reads must be listed.
	 */
	private static final String[] COLUMNS = new String[] {
		"_id",
		"weather_id",
		"scope",
		"time",
		"icon",
		"summary",
		"sunrise",
		"sunset",
		"moonphase",
		"temperature",
		"temperature_min",
		"temperature_max",
		"apparent_temperature",
		"apparent_temperature_min",
		"apparent_temperature_max",
		"precip_type",
		"precip_prob",
		"precip_intensity",
		"precip_accumulation",
		"wind_speed",
		"wind_direction",
		"humidity",
		"pressure",
		"cloud_cover"
	};
	
	private long itemId;
	private long weatherId;
	private String scope;
	private long time;
	private String icon;
	private String summary;
	private long sunrise;
	private long sunset;
	private double moonPhase;
	private int temperature;
	private int temperatureMin;
	private int temperatureMax;
	private int apparentTemperature;
	private int apparentTemperatureMin;
	private int apparentTemperatureMax;
	private String precipType;
	private double precipProbability;
	private double precipIntensity;
	private int precipAccumulation;
	private int windSpeed;
	private int windDirection;
	private double humidity;
	private double pressure;
	private double cloudCover;
	/**
	 * Set only by the constructor and compared with "si" in the precipitation getters. Any other
	 * value makes them multiply the stored intensity by 25.4 to get millimetres.
	 */
	private String units;
	
	/**
	 * Reads units first because the constructor needs it, then every other field in exactly the
	 * order writeToParcel writes them. Changing one side without the other shifts every later
	 * value. Null strings were written as "", so they come back as empty strings, not null.
	 */
	public static final Parcelable.Creator<WeatherItem> CREATOR = new Parcelable.Creator<WeatherItem>() {
		@Override
		public WeatherItem createFromParcel(Parcel in) {
			String units = in.readString();
			WeatherItem item = new WeatherItem(units);
			item.itemId = in.readLong();
			item.weatherId = in.readLong();
			item.scope = in.readString(); 
			item.time = in.readLong();
			item.icon = in.readString();
			item.summary = in.readString();
			item.sunrise = in.readLong();
			item.sunset = in.readLong();
			item.moonPhase = in.readDouble();
			item.temperature = in.readInt();
			item.temperatureMin = in.readInt();
			item.temperatureMax = in.readInt();
			item.apparentTemperature = in.readInt();
			item.apparentTemperatureMin = in.readInt();
			item.apparentTemperatureMax = in.readInt();
			item.precipType = in.readString();
			item.precipIntensity = in.readDouble();
			item.precipProbability = in.readDouble();
			item.precipAccumulation = in.readInt();
			item.windSpeed = in.readInt();
			item.windDirection = in.readInt();
			item.humidity = in.readDouble();
			item.pressure = in.readDouble();
			item.cloudCover = in.readDouble();
			
			return item;
		}
		@Override
		public WeatherItem[] newArray(int size) {
			return new WeatherItem[size];
		}
	};
	
	/**
	 * Every field except units starts unset: ids at -1, strings at null and all measures at -4711,
	 * the sentinel the getters check before converting.
	 */
	public WeatherItem(String units) {
		
		this.units = units;
		this.itemId =    -1L;
		this.weatherId = -1L;
		this.scope = null;
		this.time = -4711L;
		this.icon = null;
		this.summary = null;
		this.sunrise = -4711L;
		this.sunset = -4711L;
		this.moonPhase = -4711.0;
		this.temperature = -4711;
		this.temperatureMin = -4711;
		this.temperatureMax = -4711;
		this.apparentTemperature = -4711;
		this.apparentTemperatureMin = -4711;
		this.apparentTemperatureMax = -4711;
		this.precipType = null;
		this.precipIntensity = -4711.0;
		this.precipProbability = -4711.0;
		this.precipAccumulation = -4711;
		this.windSpeed = -4711;
		this.windDirection = -4711;
		this.humidity = -4711.0;
		this.pressure = -4711.0;
		this.cloudCover = -4711.0;	
	}
	
	/**
	 * Binds the id as a selection argument rather than splicing it into the SQL. Because the map
	 * is keyed by scope, rows that share a scope collapse to the last one the cursor returns. With
	 * no rows the result is an empty map, never null.
	 */
	public static Map<String, WeatherItem> loadByWeatherId(Context context, long weatherId, String units) {
		String whereClause = "";
		whereClause += "weather_id";
		whereClause += "=?";
		
		String[] whereValues = new String[1];
		whereValues[0] = String.valueOf(weatherId);
		
		Map<String, WeatherItem> list = new HashMap<String, WeatherItem>();
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(WeatherEntriesContract.defaultUri, COLUMNS, whereClause, whereValues, null);
			if (cursor != null && cursor.getCount() > 0) {
				while(cursor.moveToNext()) {
					WeatherItem item = new WeatherItem(units);
					item.readFromCursor(cursor);
					list.put(item.getScope(), item);
				}
			}
		}
		finally {
			// Closing in finally releases the cursor even when readFromCursor throws.
			if (cursor != null)
				cursor.close();
		}
		return list;
	}
	
	/**
	 * Works like loadByWeatherId but keeps only rows whose time lies between minTime and maxTime
	 * inclusive. The bounds compare against the stored time value, which getTimeMillis multiplies
	 * by 1000, so pass values on that seconds scale.
	 */
	public static Map<String, WeatherItem> loadByWeatherIdInRange(Context context, long weatherId, String units, long minTime, long maxTime) {
		String whereClause = "";
		whereClause += "weather_id";
		whereClause += "=? AND ";
		whereClause += "time";
		whereClause += ">=? AND ";
		whereClause += "time";
		whereClause += "<=?";
		
		String[] whereValues = new String[]{
				String.valueOf(weatherId),
				String.valueOf(minTime),
				String.valueOf(maxTime),
		};
		
		Map<String, WeatherItem> list = new HashMap<String, WeatherItem>();
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(WeatherEntriesContract.defaultUri, COLUMNS, whereClause, whereValues, null);
			if (cursor != null && cursor.getCount() > 0) {
				while(cursor.moveToNext()) {
					WeatherItem item = new WeatherItem(units);
					item.readFromCursor(cursor);
					list.put(item.getScope(), item);
				}
			}
		}
		finally {
			if (cursor != null)
				cursor.close();
		}
		return list;
	}
	
	/**
	 * Fills every field except units from the current cursor row, setting the parent id through
	 * setWeatherId.
	 */
	private void readFromCursor(Cursor cursor) {
		int index;
		
		index = cursor.getColumnIndex("_id");
		this.itemId = cursor.getLong(index);

		index = cursor.getColumnIndex("weather_id");
		this.setWeatherId(cursor.getLong(index));

		index = cursor.getColumnIndex("scope");
		this.scope = cursor.getString(index); 

		index = cursor.getColumnIndex("time");
		this.time = cursor.getLong(index);

		index = cursor.getColumnIndex("icon");
		this.icon = cursor.getString(index);

		index = cursor.getColumnIndex("summary");
		this.summary = cursor.getString(index);

		index = cursor.getColumnIndex("sunrise");
		this.sunrise = cursor.getLong(index);

		index = cursor.getColumnIndex("sunset");
		this.sunset = cursor.getLong(index);

		index = cursor.getColumnIndex("moonphase");
		this.moonPhase = cursor.getDouble(index);

		index = cursor.getColumnIndex("temperature");
		this.temperature = cursor.getInt(index);

		index = cursor.getColumnIndex("temperature_min");
		this.temperatureMin = cursor.getInt(index);

		index = cursor.getColumnIndex("temperature_max");
		this.temperatureMax = cursor.getInt(index);
		
		index = cursor.getColumnIndex("apparent_temperature");
		this.apparentTemperature = cursor.getInt(index);
		
		index = cursor.getColumnIndex("apparent_temperature_min");
		this.apparentTemperatureMin = cursor.getInt(index);

		index = cursor.getColumnIndex("apparent_temperature_max");
		this.apparentTemperatureMax = cursor.getInt(index);

		index = cursor.getColumnIndex("precip_type");
		this.precipType = cursor.getString(index);

		index = cursor.getColumnIndex("precip_prob");
		this.precipProbability = cursor.getDouble(index);

		index = cursor.getColumnIndex("precip_intensity");
		this.precipIntensity = cursor.getDouble(index);

		index = cursor.getColumnIndex("precip_accumulation");
		this.precipAccumulation = cursor.getInt(index);

		index = cursor.getColumnIndex("wind_speed");
		this.windSpeed = cursor.getInt(index);

		index = cursor.getColumnIndex("wind_direction");
		this.windDirection = cursor.getInt(index);
		
		index = cursor.getColumnIndex("humidity");
		this.humidity = cursor.getDouble(index);
		
		index = cursor.getColumnIndex("pressure");
		this.pressure = cursor.getDouble(index);
		
		index = cursor.getColumnIndex("cloud_cover");
		this.cloudCover = cursor.getDouble(index);
	}

	/**
	 * Removes all rows of one weather record and logs the number deleted at EXTDEBUG level.
	 */
	public static void deleteByWeatherId(Context context, long weatherId) {
		String whereClause = "";
		whereClause += "weather_id";
		whereClause += "=?";
		
		String[] whereValues = new String[] {
				String.valueOf(weatherId),
		};

		int afc = context.getContentResolver().delete(WeatherEntriesContract.defaultUri, whereClause, whereValues);
		DebugLog.log(LogCategory.EXTDEBUG, "WeatherItem", "clearFromCacheWeatherId afc=" + afc);
	}
	
	public long getItemId() {
		return itemId;
	}
	
	/**
	 * Stored humidity is a fraction, so 0.43 becomes 43. The sentinel is returned as -4711 rather
	 * than being scaled into a percentage.
	 */
	public int getHumidityPercent() {
		if (humidity == -4711.0)
			return -4711;

		return (int)Math.round(humidity * 100);
	}

	public Bitmap getIconBitmap(Context context, int px) {
		return WeatherIconHelper.getIcon(context, icon, px);
	}
	
	/**
	 * Returns whatever WeatherText.weatherDescription gives for the icon key.
	 */
	public String getIconUrl(Context context) {
		return WeatherText.weatherDescription(context, icon);
	}
	
	public String getIcon() {
		return icon;
	}
	
	public double getMoonPhase() {
		return moonPhase;
	}
	
	/**
	 * Scores precipitation from 0 to 3. The intensity is first converted to millimetres unless
	 * units is "si". An unset value gives 0; otherwise a level is given when the converted value
	 * exceeds 0.1 or the icon is rain, snow, sleet or hail. For example, units "us" with 0.2 gives
	 * 5.08 and level 2; units "si" with 0.05 and icon "rain" gives level 1; the same 0.05 with
	 * icon "clear" gives 0.
	 */
	public int getPrecipIntensityLevel() {
		double intensity;
		if (!units.equals("si"))
			intensity = (precipIntensity * 25.4);
		else
			intensity = precipIntensity;
		
		// Tests the raw field, because once scaled the sentinel is no longer -4711.
		if (precipIntensity != -4711.0
				&& (intensity > 0.1
						|| Utility.stringEquals(icon, "rain")
						|| Utility.stringEquals(icon, "snow")
						|| Utility.stringEquals(icon, "sleet")
						|| Utility.stringEquals(icon, "hail")
					)) {
			if (intensity < 2.5) // light
				return 1;
			else if (intensity < 7.5) // moderate
				return 2;
			else // heavy
				return 3;
		}
		else
			return 0;
	}
	
	/**
	 * Unlike the level, this returns 0 for an unset value. For example, units "us" with 0.1 gives
	 * 2.54.
	 */
	public double getPrecipIntensityMm() {
		if (precipIntensity == -4711.0)
			return 0;

		if (!units.equals("si"))
			return (precipIntensity * 25.4);
		else
			return precipIntensity;
	}
	
	public double getPrecipProbability(){
		if (precipProbability == -4711.0)
			return 0.0;

		return precipProbability;
	}
	
	public String getPrecipType() {
		return precipType;
	}

	public String getScope() {
		return scope;
	}
	
	public String getSummary() {
		return summary;
	}
	
	/**
	 * The stored value is in seconds, so 1500000000 becomes 1500000000000 ms. The sentinel is
	 * returned unscaled.
	 */
	public long getSunriseMillis() {
		if (sunrise == -4711L)
			return -4711L;

		return sunrise * 1000L;  
	}

	public long getSunsetMillis() {
		if (sunset == -4711L)
			return -4711L;

		return sunset * 1000L;
	}

	public int getTemperature(){
		return temperature;
	}

	public int getTemperatureMax(){
		return temperatureMax;
	}

	public int getTemperatureMin(){
		return temperatureMin;
	}

	public long getTimeMillis() {
		if (time == -4711L)
			return -4711L;

		return time * 1000L;  
	}

	public String getUnits() {
		return units;
	}
	
	public int getWindSpeed(){
		return windSpeed;
	}
	
	/**
	 * True for scopes like "daily_0" that readFromJson builds from scope "daily" and an index; a
	 * null or empty scope gives false. isHourly works the same way with "hourly_".
	 */
	public boolean isDaily() {
		if (Utility.isEmpty(scope))
			return false;
		
		return scope.startsWith("daily_");
	}
	
	public boolean isHourly() {
		if (Utility.isEmpty(scope))
			return false;
		
		return scope.startsWith("hourly_");
	}

	/**
	 * Returns before any field changes when json is null or the scope is empty, so the item keeps
	 * its earlier values.
	 */
	public void readFromJson(JSONObject json) {
		if (json == null)
			return;
		
        String scopeStr = JsonUtils.getString(json, "scope");
        int scopeIdx = JsonUtils.getInt(json, "scope_index", 0);
    	
        if (Utility.isEmpty(scopeStr))
        	return;

        // Keeps "currently" as it is and appends scope_index to any other scope. So "hourly" with
        // index 3 becomes "hourly_3", and a missing index gives "hourly_0". Locale.US keeps the
        // digits ASCII whatever the device locale.
        if (Utility.stringEquals(scopeStr, "currently"))
        	this.scope = scopeStr;
        else
        	this.scope = String.format(Locale.US, "%s_%d", scopeStr, scopeIdx);
        
		// Missing keys fall back to -4711 through the default argument. itemId and weatherId are
		// not touched here, so call setWeatherId before toContentValues.
		this.time = JsonUtils.getLong(json, "time", -4711L);
		this.icon = JsonUtils.getString(json, "icon");
		this.summary = JsonUtils.getString(json, "summary");
		this.sunrise = JsonUtils.getLong(json, "sunrise", -4711L);
		this.sunset = JsonUtils.getLong(json, "sunset", -4711L);
		this.moonPhase = JsonUtils.getDouble(json, "moonphase", -4711.0);
		this.temperature = JsonUtils.getInt(json, "temperature", -4711);
		this.temperatureMin = JsonUtils.getInt(json, "temperature_min", -4711);
		this.temperatureMax = JsonUtils.getInt(json, "temperature_max", -4711);
		this.apparentTemperature = JsonUtils.getInt(json, "apparent_temp", -4711);
		this.apparentTemperatureMin = JsonUtils.getInt(json, "apparent_temp_min", -4711);
		this.apparentTemperatureMax = JsonUtils.getInt(json, "apparent_temp_max", -4711);
		this.precipType = JsonUtils.getString(json, "precip_type");
		this.precipProbability = JsonUtils.getDouble(json, "precip_prob", -4711.0);
		this.precipIntensity = JsonUtils.getDouble(json, "precip_intensity", -4711.0);
		this.precipAccumulation = JsonUtils.getInt(json, "precip_accumulation", -4711);
		this.windSpeed = JsonUtils.getInt(json, "windspeed", -4711);
		this.humidity = JsonUtils.getDouble(json, "humidity", -4711.0);
		this.pressure = JsonUtils.getDouble(json, "pressure", -4711.0);
		this.cloudCover = JsonUtils.getDouble(json, "cloud_cover", -4711.0);
	}
	
	public void setWeatherId(long weatherId) {
		this.weatherId = weatherId;
	}

	/**
	 * Writes null strings as "" and keeps the exact field order that CREATOR reads.
	 */
	@Override
	public void writeToParcel(Parcel out, int id) {
		out.writeString(this.units != null ? this.units : "");
		out.writeLong(this.itemId);
		out.writeLong(this.weatherId);
		out.writeString(this.scope != null ? this.scope : ""); 
		out.writeLong(this.time);
		out.writeString(this.icon != null ? this.icon : "");
		out.writeString(this.summary != null ? this.summary : "");
		out.writeLong(this.sunrise);
		out.writeLong(this.sunset);
		out.writeDouble(this.moonPhase);
		out.writeInt(this.temperature);
		out.writeInt(this.temperatureMin);
		out.writeInt(this.temperatureMax);
		out.writeInt(this.apparentTemperature);
		out.writeInt(this.apparentTemperatureMin);
		out.writeInt(this.apparentTemperatureMax);
		out.writeString(this.precipType != null ? this.precipType : "");
		out.writeDouble(this.precipIntensity);
		out.writeDouble(this.precipProbability);
		out.writeInt(this.precipAccumulation);
		out.writeInt(this.windSpeed);
		out.writeInt(this.windDirection);
		out.writeDouble(this.humidity);
		out.writeDouble(this.pressure);
		out.writeDouble(this.cloudCover);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Maps fields to provider columns. _id is left out, and the -4711 sentinels are stored as
	 * ordinary values, so after readFromCursor the getters still treat them as unset.
	 */
	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();

		cv.put("weather_id", this.weatherId);
		Utility.putValueIfNotEmpty(cv, "scope", this.scope);
		cv.put("time", this.time);
		Utility.putValueIfNotEmpty(cv, "icon", this.icon);
		Utility.putValueIfNotEmpty(cv, "summary", this.summary);
		cv.put("sunrise", this.sunrise);
		cv.put("sunset", this.sunset);
		cv.put("moonphase", this.moonPhase);
		cv.put("temperature", this.temperature);
		cv.put("temperature_min", this.temperatureMin);
		cv.put("temperature_max", this.temperatureMax);
		cv.put("apparent_temperature", this.apparentTemperature);
		cv.put("apparent_temperature_min", this.apparentTemperatureMin);
		cv.put("apparent_temperature_max", this.apparentTemperatureMax);
		Utility.putValueIfNotEmpty(cv, "precip_type", this.precipType);
		cv.put("precip_prob", this.precipProbability);
		cv.put("precip_intensity", this.precipIntensity);
		cv.put("precip_accumulation", this.precipAccumulation);
		cv.put("wind_speed", this.windSpeed);
		cv.put("wind_direction", this.windDirection);
		cv.put("humidity", this.humidity);
		cv.put("pressure", this.pressure);
		cv.put("cloud_cover", this.cloudCover);
		
		return cv;
	}	
}
