/*
 * Holds one venue's details parsed from a JSON object, including its photos, opening hours and
 * proposal categories. Its getters derive display values such as rounded ratings, sized icon and
 * photo URLs, and the hours for a given day. fromJson overwrites every field and resets hours and
 * photos before refilling them, while addPhoto builds the photo list one entry at a time. The
 * object is flattened into a Parcel field by field in a fixed order.
 */
package com.oblavia.android.apps.live.integration;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.util.JsonUtils;
import com.oblavia.android.apps.live.util.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VenueItem implements Parcelable {
	long venueId;
	String fsId;
	String name;
	String address;
	String postalCode;
	String city;
	String iconFormat;
	double latitude;
	double longitude;
	int distance;
	int hereNowCount;
	int checkinsCount;
	int userCount;
	int tipCount;
	double rating;
	String phone;
	String formattedPhone;
	String twitter;
	String categoryName;
	String categoryId;
	String topCategoryId;
	long proposalId;
	String[] proposalCategories;
	String[] hours;
	List photos;

	/**
	 * Set to 1 by fromJson and raised to 2 by addPhoto once a photo with a URL is kept; it travels
	 * through the Parcel with the other fields.
	 */
	int photoState;

	public VenueItem() {
	}

	public void fromJson(JSONObject json) {
		if (json == null) {
			return;
		}

		// Missing numeric keys fall back to defaults: -1 for the ids and rating, and 0 for
		// coordinates, distance and counts.
		venueId = JsonUtils.getLong(json, "venue_id", -1);
		fsId = JsonUtils.getString(json, "fs_id");
		name = JsonUtils.getString(json, "name");
		address = JsonUtils.getString(json, "address");
		postalCode = JsonUtils.getString(json, "postal_code");
		city = JsonUtils.getString(json, "city");
		iconFormat = JsonUtils.getString(json, "icon");
		rating = JsonUtils.getDouble(json, "rating", -1);
		latitude = JsonUtils.getDouble(json, "latitude", 0);
		longitude = JsonUtils.getDouble(json, "longitude", 0);
		distance = JsonUtils.getInt(json, "distance", 0);
		// Coordinates are rounded to five decimals; for example, 52.123456 becomes 5212345.6,
		// rounds to 5212346, and ends as 52.12346.
		latitude = Math.round(latitude * 100000) / 100000.0;
		longitude = Math.round(longitude * 100000) / 100000.0;

		userCount = JsonUtils.getInt(json, "user_count", 0);
		checkinsCount = JsonUtils.getInt(json, "checkins_count", 0);
		tipCount = JsonUtils.getInt(json, "tip_count", 0);
		hereNowCount = JsonUtils.getInt(json, "here_now", 0);

		phone = JsonUtils.getString(json, "phone");
		formattedPhone = JsonUtils.getString(json, "formatted_phone");
		twitter = JsonUtils.getString(json, "twitter");
		categoryName = JsonUtils.getString(json, "categoryName");
		categoryId = JsonUtils.getString(json, "categoryId");
		topCategoryId = JsonUtils.getString(json, "topCategoryId");

		proposalId = JsonUtils.getLong(json, "proposal_id", -1);

		// Reset first so that a venue without proposal_cats does not keep categories from an
		// earlier parse.
		proposalCategories = null;
		{
			JSONArray array = JsonUtils.getJSONArray(json, "proposal_cats");
			if (array != null) {
				int size = array.length();
				proposalCategories = new String[size];
				for (int i = 0; i < size; i++) {
					proposalCategories[i] = JsonUtils.getString(array, i);
				}
			}
		}

		hours = null;
		photos = null;

		photoState = 1;

		{
			JSONArray array = JsonUtils.getJSONArray(json, "photos");
			if (array != null) {
				int size = array.length();
				for (int i = 0; i < size; i++) {
					addPhoto(JsonUtils.getJSONObject(array, i));
				}
			}
		}

		{
			JSONObject hoursJson = JsonUtils.getJSONObject(json, "hours");
			if (hoursJson != null) {
				// Keys "1" to "7" fill indexes 0 to 6, which dayIndexOf reads as Monday to Sunday;
				// empty entries become null.
				hours = new String[7];
				for (int i = 1; i <= 7; i++) {
					String hoursStr = JsonUtils.getString(hoursJson,
							String.valueOf(i));
					if (StringUtils.isEmpty(hoursStr)) {
						hours[i - 1] = null;
					} else {
						hours[i - 1] = hoursStr;
					}
				}
			}
		}
	}

	/**
	 * Creates the list on the first call even when the photo is dropped for lacking a URL, so
	 * callers must test for emptiness, as hasPhotos does, and not just for null.
	 */
	public void addPhoto(JSONObject photoJson) {
		if (photos == null) {
			photos = new ArrayList<VenueItemPhoto>();
		}
		VenueItemPhoto obj = new VenueItemPhoto(photoJson);
		if (obj.hasUrl()) {
			photos.add(obj);
			photoState = 2;
		}
	}

	public long getVenueId() {
		return venueId;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	public int getDistance() {
		return distance;
	}

	public int getUserCount() {
		return userCount;
	}

	/**
	 * iconFormat is a format string; the requested size is substituted into it, and a missing
	 * format yields null.
	 */
	public String getIconUrl(int size) {
		return (iconFormat == null) ? null : String.format(iconFormat,
				Integer.valueOf(size));
	}

	/**
	 * Only the first photo is used, and its size is scaled by the screen density.
	 */
	public String getPhotoUrl(int size) {
		return !hasPhotos() ? null : ((VenueItemPhoto) photos.get(0)).getUrl(
				size, true);
	}

	public boolean hasPhotos() {
		return (photos != null && !photos.isEmpty());
	}

	public List getPhotos() {
		return photos;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public boolean hasPhone() {
		return !StringUtils.isEmpty(phone);
	}

	public String getPhone() {
		return phone;
	}

	public String getTwitter() {
		return twitter;
	}

	public String getCategoryName() {
		return categoryName;
	}

	/**
	 * Rounds to one decimal; for example, 4.46 becomes 44.6, rounds to 45, and returns 4.5. The -1
	 * marker for a missing rating passes through unchanged.
	 */
	public double getRating() {
		if (rating != -1) {
			return Math.round(rating * 10) / 10.0;
		} else {
			return -1;
		}
	}

	public long getProposalId() {
		return proposalId;
	}

	public String[] getProposalCategories() {
		return proposalCategories;
	}

	/**
	 * Looks up the hours for the weekday of the given epoch time in the default time zone, or
	 * returns null when no hours were parsed.
	 */
	public String getHoursFor(long time) {
		if (hours == null) {
			return null;
		} else {
			int dayIndex = dayIndexOf(time);
			return hours[dayIndex];
		}
	}

	/**
	 * True only if at least one of the seven days has a non-empty entry.
	 */
	public boolean hasHours() {
		if (hours == null) {
			return false;
		} else {
			for (int i = 0; i < 7; i++) {
				if (!StringUtils.isEmpty(hours[i])) {
					return true;
				}
			}
			return false;
		}
	}

	public String getFoursquareUrl(Context ctx) {
		// The client id from resources is sent as the ref parameter, and fsId is appended as an
		// already-encoded path segment.
		String clientId = ctx.getResources().getString(R.string.fs_client_id);
		Uri.Builder uriBuilder = new Uri.Builder()
				.encodedPath("https://foursquare.com/v/");
		uriBuilder.appendEncodedPath(fsId);
		uriBuilder.appendQueryParameter("ref", clientId);
		return uriBuilder.toString();
	}

	/**
	 * Converts Calendar's Sunday-first numbering: Sunday (1) becomes 7 and then 6, and Monday (2)
	 * becomes 1 and then 0.
	 */
	private int dayIndexOf(long time) {

		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);

		// Monday-based index: Monday = 0 ... Sunday = 6
		int day = c.get(Calendar.DAY_OF_WEEK);
		if (day == Calendar.SUNDAY) {
			day = 7;
		} else {
			day--;
		}

		return day - 1;
	}
	
	public static final Comparator comparator = new VenueItemComparator();

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order is the Parcel layout, so any reader must consume the same fields in the
		// same order; null strings are written as empty strings.
		dest.writeLong(venueId);
		dest.writeString((this.fsId == null) ? "" : this.fsId);
		dest.writeString((this.name == null) ? "" : this.name);
		dest.writeString((this.address == null) ? "" : this.address);
		dest.writeString((this.postalCode == null) ? "" : this.postalCode);
		dest.writeString((this.city == null) ? "" : this.city);
		dest.writeString((this.iconFormat == null) ? "" : this.iconFormat);
		dest.writeInt(this.photoState);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeInt(distance);
		dest.writeInt(hereNowCount);
		dest.writeInt(checkinsCount);
		dest.writeInt(userCount);
		dest.writeInt(tipCount);
		dest.writeDouble(rating);
		dest.writeString((this.phone == null) ? "" : this.phone);
		dest.writeString((this.formattedPhone == null) ? ""
				: this.formattedPhone);
		dest.writeString((this.twitter == null) ? "" : this.twitter);
		dest.writeString((this.categoryName == null) ? "" : this.categoryName);
		dest.writeString((this.categoryId == null) ? "" : this.categoryId);
		dest.writeString((this.topCategoryId == null) ? "" : this.topCategoryId);

		dest.writeLong(proposalId);
		// A null array and an empty one are both written as a count of 0.
		if (proposalCategories == null) {
			dest.writeInt(0);
		} else {
			int size = proposalCategories.length;
			dest.writeInt(size);
			for (String cat : proposalCategories) {
				cat = (cat == null) ? "" : cat;
				dest.writeString(cat);
			}
		}

		// All seven day slots are always written, with missing hours as empty strings.
		dest.writeString((hours == null || hours[0] == null) ? "" : hours[0]);
		dest.writeString((hours == null || hours[1] == null) ? "" : hours[1]);
		dest.writeString((hours == null || hours[2] == null) ? "" : hours[2]);
		dest.writeString((hours == null || hours[3] == null) ? "" : hours[3]);
		dest.writeString((hours == null || hours[4] == null) ? "" : hours[4]);
		dest.writeString((hours == null || hours[5] == null) ? "" : hours[5]);
		dest.writeString((hours == null || hours[6] == null) ? "" : hours[6]);

		// Photos follow as a count and then each VenueItemPhoto as a Parcelable.
		if (photos == null) {
			dest.writeInt(0);
		} else {
			int size = photos.size();
			dest.writeInt(size);
			for (Object photo : photos) {
				dest.writeParcelable((VenueItemPhoto) photo, flags);
			}
		}
	}

	@SuppressWarnings("rawtypes")
	public static final Parcelable.Creator CREATOR = new VenueItemCreator();
}
