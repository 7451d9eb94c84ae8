package com.oblavia.android.apps.live.integration;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.widget.Toast;

import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.Utility;

import java.util.Locale;

public class UberLauncher {
    /**
     * Returns null for a null location or when neither flag is set; isOrigin wins when both are
     * set.
     */
    private static Uri buildUri(
            String place,
            Location location,
            boolean isOrigin,
            boolean isDest
    ) {
        if ((location == null) || (!isOrigin && !isDest)) {
            return null;
        }

        double lat = location.getLatitude();
        double lon = location.getLongitude();
        String name = Utility.isEmpty(place) ? "" : Uri.encode(place);

        StringBuilder sb = new StringBuilder();

        // Origin: set as pickup location; destination: pickup at the
        // current location and set as dropoff location
        sb.append("uber://?");
        sb.append("client_id=UBER_CLIENT_ID_PLACEHOLDER&action=setPickup&");
        // Origin example: latitude 45.5 and longitude -122.6 give
        // "pickup[latitude]=45.500000&pickup[longitude]=-122.600000&pickup[nickname]=" when place
        // is empty.
        if (isOrigin) {
            sb.append(String.format(Locale.US, "pickup[latitude]=%f&pickup[longitude]=%f&pickup[nickname]=%s",
                            lat, lon, name
            ));
        } else {
            // For a destination the query becomes "pickup=my_location&dropoff[latitude]=…", with
            // the same six-decimal Locale.US formatting as the origin branch.
            String dropoff = String.format(Locale.US, "dropoff[latitude]=%f&dropoff[longitude]=%f&dropoff[nickname]=%s",
                                           lat, lon, name);
            sb.append("pickup=my_location");
            sb.append("&");
            sb.append(dropoff);
        }

        Uri uri = Uri.parse(sb.toString());
        return uri;
    }

    public static void launch(Context appCtx,
                              String place,
                              Location location,
                              boolean isOrigin,
                              boolean isDest) {
        if (location == null) {
            return;
        }

        Uri uri = buildUri(place, location, isOrigin, isDest);
        if (uri == null) {
            return;
        }

        // No explicit target is set, so the system resolves the handler from the uber scheme.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            appCtx.startActivity(intent);
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "TransportUber", "invokeApp uri=" + uri.toString());

        } catch (ActivityNotFoundException e) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "TransportUber", "count not invokeApp uri=" + uri.toString());
            // Shown when no installed app handles the URI; the failure is otherwise only logged.
            Toast.makeText(appCtx, appCtx.getResources().getString(R.string.intent_noApp), Toast.LENGTH_SHORT).show();
        }
    }
}
