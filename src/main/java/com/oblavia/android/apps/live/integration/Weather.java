/*
 * Holds a weather snapshot for a location and time: a summary, a time zone, an optional alert, a
 * current flag, and forecast items stored by name, such as hourly_N and daily_N. getItemForTime
 * picks the item whose period covers a requested time, and writeToParcel flattens the snapshot,
 * including every item.
 */
package com.oblavia.android.apps.live.integration;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.oblavia.android.apps.live.util.AppLog;
import com.oblavia.android.apps.live.util.LogCategory;
import com.oblavia.android.apps.live.util.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class Weather implements Parcelable {
	private Location location = null;
	private long timestamp = 0;
	private String timezone = null;
	private String summary = null;
	String alert = null;
	boolean current = false;

	/**
	 * Keyed by item name; addItem replaces any item with the same name and ignores unnamed items.
	 */
	Map items = null;

	public Weather(Location location, long timestamp, String timezone,
			String summary) {
		super();

		this.timestamp = timestamp;
		this.location = location;
		this.timezone = timezone;
		this.summary = summary;
		this.items = new HashMap();
	}

	public void setCurrent(boolean flag) {
		this.current = flag;
	}

	public void setAlert(String alert) {
		this.alert = alert;
	}

	public void addItem(WeatherItem item) {
		if (item != null) {
			String name = item.getName();
			if (!StringUtils.isEmpty(name)) {
				items.put(name, item);
			}
		}
	}

	public WeatherItem getItem(String name) {
		return StringUtils.isEmpty(name) ? null : ((WeatherItem) items
				.get(name));
	}

	/**
	 * Returns null unless hourly_0 exists and the time is not before it. If asked, it then checks
	 * hourly_0 to hourly_23 as one-hour windows, followed by daily_0 to daily_6 as one-day
	 * windows, and returns the first window that ends after the time. For example, with hourly_0
	 * at 10:00 and a time of 10:30, it returns hourly_0, since its window ends at 11:00.
	 */
	public WeatherItem getItemForTime(long time, boolean includeHourlyItems) {
		if ((items == null) || (items.isEmpty())) {
			return null;
		}

		WeatherItem item = (WeatherItem) items.get("hourly_0");
		if ((item == null) || (time < item.getTime())) {
			return null;
		}

		if (includeHourlyItems) {
			for (int i = 0; i < 24; i++) {
				String myName = String.format(Locale.US, "hourly_%d", new Object[] {
						Integer.valueOf(i) });
				item = (WeatherItem) items.get(myName);
				if (item != null) {
					if (item.getTime() + 3600000L > time) {
						return item;
					}
					item = null;

				}

			}

		}

		for (int i = 0; i < 7; i++) {
			String myName = String.format(Locale.US, "daily_%d", new Object[] {
					Integer.valueOf(i) });
			item = (WeatherItem) items.get(myName);
			if (item != null) {
				if (item.getTime() + 86400000L > time) {
					return item;
				}
				item = null;
			}
		}

		// Reaching this line means no window matched, and item is null here.
		return item;
	}

	public boolean isCurrent() {
		return this.current;
	}

	public long getTimestamp() {
		return this.timestamp;
	}

	/**
	 * Milliseconds elapsed since the snapshot's timestamp.
	 */
	public long getAge() {
		return System.currentTimeMillis() - getTimestamp();
	}

	public String getTimezone() {
		return this.timezone;
	}

	public Location getLocation() {
		return this.location;
	}

	public String getAlert() {
		return this.alert;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeParcelable(this.location, flags);
		out.writeLong(this.timestamp);
		out.writeString((this.timezone != null) ? this.timezone : "");
		out.writeString((this.summary != null) ? this.summary : "");
		out.writeString((this.alert != null) ? this.alert : "");
		out.writeInt(this.current ? 1 : 0);
		// Items are written as a count followed by name and Parcelable pairs, in the map's
		// iteration order.
		int size = this.items.size();
		out.writeInt(size);
		if (size > 0) {
			Iterator iter = this.items.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry e = (Map.Entry) iter.next();

				out.writeString((String) e.getKey());
				out.writeParcelable((Parcelable) e.getValue(),
						flags);
			}
		}
		AppLog.log(LogCategory.EXTDEBUG, "Weather",
				"WeatherItems to parcel:" + size);
	}

	@SuppressWarnings("rawtypes")
	public static final Parcelable.Creator CREATOR = new WeatherCreator();
}
