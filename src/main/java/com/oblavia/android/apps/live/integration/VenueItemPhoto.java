/*
 * Describes one venue photo parsed from JSON: a URL format string, a creation timestamp, and the
 * poster's name and gender. It turns the format into a concrete URL for a snapped size.
 */
package com.oblavia.android.apps.live.integration;

import android.os.Parcel;
import android.os.Parcelable;

import com.oblavia.android.apps.live.util.DensityProvider;
import com.oblavia.android.apps.live.util.JsonUtils;
import com.oblavia.android.apps.live.util.StringUtils;

import org.json.JSONObject;

public class VenueItemPhoto implements Parcelable {
	String url = null;
	long creationTimestamp = -1;

	String firstName = null;
	String lastName = null;
	String gender = null;

	public VenueItemPhoto() {
		url = null;
		creationTimestamp = -1;

		firstName = null;
		lastName = null;
		gender = null;
	}

	/**
	 * A null object leaves every field at its declared default: -1 for the timestamp and null for
	 * the strings.
	 */
	public VenueItemPhoto(JSONObject json) {
		if (json != null) {
			url = JsonUtils.getString(json, "url");
			creationTimestamp = JsonUtils.getLong(json,
					"creation_timestamp", -1);

			firstName = JsonUtils.getString(json, "fs_user_fname");
			lastName = JsonUtils.getString(json, "fs_user_lname");
			gender = JsonUtils.getString(json, "fs_user_gender");
		}
	}

	public boolean hasUrl() {
		return !StringUtils.isEmpty(url);
	}

	public String getUrl(int size, boolean density) {

		if (url == null) {
			return null;
		}

		// snap the requested size to one of the available photo sizes
		int size100 = (density ? (int) (size * DensityProvider.getDensity())
				: size);
		// The density-scaled size is truncated by the cast and then snapped upward to 36, 100, 300
		// or 500; for example, 60 at density 2.0 becomes 120 and then 300.
		if (size100 <= 36) {
			size100 = 36;
		} else if (size100 <= 100) {
			size100 = 100;
		} else if (size100 <= 300) {
			size100 = 300;
		} else {
			size100 = 500;
		}

		// The snapped size is substituted twice, once for each placeholder the format holds.
		return String.format(url, Integer.valueOf(size100),
				Integer.valueOf(size100));
	}

	public long getCreationTimestamp() {
		return creationTimestamp;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		// Nulls are written as empty strings, in a fixed order that is the Parcel layout.
		dest.writeString((this.url == null) ? "" : this.url);
		dest.writeLong(this.creationTimestamp);
		dest.writeString((this.firstName == null) ? "" : this.firstName);
		dest.writeString((this.lastName == null) ? "" : this.lastName);
		dest.writeString((this.gender == null) ? "" : this.gender);
	}

	@SuppressWarnings("rawtypes")
	public static final Parcelable.Creator CREATOR = new VenueItemPhotoCreator();
}
