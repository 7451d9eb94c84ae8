/*
 * Builds a Graph API profile picture URL for a stored profile id, optionally sized, and treats two
 * targets as the same image when their profile ids match. It also flattens itself into a Parcel as
 * three strings.
 */
package com.oblavia.android.apps.live.integration;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.oblavia.android.apps.live.util.StringUtils;
import com.oblavia.android.apps.live.widget.NetworkImageTarget;

import java.net.MalformedURLException;
import java.net.URL;

public class FBProfilePictureTarget extends NetworkImageTarget {
	private String profileId = null;

	public FBProfilePictureTarget(String profileId) {
		super();
		this.profileId = profileId;
	}

	@Override
	public URL getUrl(int height, int width) {
		// Without an id there is nothing to fetch, so no URL is produced.
		if (StringUtils.isEmpty(profileId)) {
			return null;
		}

		Uri.Builder uriBuilder = new Uri.Builder()
				.encodedPath(String.format(
						"https://graph.facebook.com/%s/picture", profileId));

		// A zero dimension is left out of the query rather than sent as 0.
		if (height != 0) {
			uriBuilder.appendQueryParameter("height", String.valueOf(height));
		}
		if (width != 0) {
			uriBuilder.appendQueryParameter("width", String.valueOf(width));
		}

		// If parsing fails, the inherited url field keeps whatever it held before, which may be
		// null.
		try {
			url = new URL(uriBuilder.toString());
		} catch (MalformedURLException ex) {
			// keep the previously built URL
		}

		return url;
	}

	@Override
	public boolean isSameTarget(NetworkImageTarget other) {

		if (other == null || ! (other instanceof FBProfilePictureTarget)) {
			return false;
		}

		return StringUtils.equals(this.profileId, ((FBProfilePictureTarget)other).profileId);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Nulls are written as empty strings, so all three string slots are always present.
		dest.writeString((this.profileId == null) ? "" : this.profileId);
		dest.writeString((this.url == null) ? "" : this.url.toString());
		dest.writeString((this.key == null) ? "" : this.key);
	}

	@SuppressWarnings("rawtypes")
	public static final Parcelable.Creator CREATOR = new FBProfilePictureTargetCreator();
}
