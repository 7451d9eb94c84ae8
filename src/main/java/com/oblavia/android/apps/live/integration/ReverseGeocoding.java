package com.oblavia.android.apps.live.integration;

import android.location.Address;
import android.location.Location;

import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.JsonUtils;
import com.oblavia.android.apps.live.framework.Utility;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

/**
 * Finds the postal address of a location through the app's geocode request (GeocodeApi), with
 * the coordinates as the address text, and the ISO code of a country name.
 */
public class ReverseGeocoding {
	/**
	 * Originator sent with the request, the one the place picker uses for its geocodes.
	 */
	private static final int ORIGINATOR = 1000;

	private final Location location;

	public ReverseGeocoding(Location location) {
		this.location = location;
	}

	/**
	 * Runs the request on the calling thread. Null when the location is null or the server has no
	 * address for it.
	 */
	public Address lookup() {
		if (location == null)
			return null;

		String coordinates = String.format(Locale.US, "%.6f,%.6f", location.getLatitude(), location.getLongitude());
		GeocodeApi.GeocodeResult result = GeocodeApi.geocodeAddress(coordinates, AppConfig.getLanguage2(), location, null, ORIGINATOR);
		if (result == null || result.status != 2 || result.data == null)
			return null;

		// The address parts come in "types" like those Tech149Geocode reads.
		Address address = new Address(Locale.getDefault());
		address.setLatitude(location.getLatitude());
		address.setLongitude(location.getLongitude());
		String street = null;
		String streetNum = null;
		JSONArray types = JsonUtils.getJsonArray(result.data, "types");
		int count = (types != null) ? types.length() : 0;
		for (int i = 0; i < count; i++) {
			JSONObject type = JsonUtils.getJsonObjectAt(types, i);
			if (type == null)
				continue;
			String typename = JsonUtils.getString(type, "type_0");
			String longName = JsonUtils.getString(type, "long_name");
			if (Utility.stringEquals(typename, "country")) {
				address.setCountryName(longName);
				address.setCountryCode(JsonUtils.getString(type, "short_name"));
			} else if (Utility.stringEquals(typename, "administrative_area_level_1")) {
				address.setAdminArea(longName);
			} else if (Utility.stringEquals(typename, "locality")) {
				address.setLocality(longName);
			} else if (Utility.stringEquals(typename, "postal_code")) {
				address.setPostalCode(longName);
			} else if (Utility.stringEquals(typename, "route")) {
				street = longName;
			} else if (Utility.stringEquals(typename, "street_number")) {
				streetNum = longName;
			}
		}

		String formatted = JsonUtils.getString(result.data, "formatted_address");
		address.setAddressLine(0, !Utility.isEmpty(formatted) ? formatted : Utility.joinNonEmpty(street, streetNum, " "));
		address.setAddressLine(1, street);
		return address;
	}

	/**
	 * The ISO 3166 code of a country named in the device language or in English, or null.
	 */
	public static String lookupCountryCode(String countryName) {
		if (Utility.isEmpty(countryName))
			return null;

		String name = countryName.trim();
		for (String code : Locale.getISOCountries()) {
			Locale country = new Locale("", code);
			if (name.equalsIgnoreCase(country.getDisplayCountry()) || name.equalsIgnoreCase(country.getDisplayCountry(Locale.ENGLISH)))
				return code;
		}
		return null;
	}
}
