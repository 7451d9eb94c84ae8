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

public class MoovelLauncher {
    private static Uri buildUri(String place,
                         Location location,
                         boolean isOrigin,
                         boolean isDest) {
        if ((location == null) || (!isOrigin && !isDest)) {
            return null;
        }

        double lat = location.getLatitude();
        double lon = location.getLongitude();
        String name = Utility.isEmpty(place) ? "" : Uri.encode(place);

        StringBuilder sb = new StringBuilder();
        sb.append("moovel://directions?");
        if (isOrigin) {
            // Locale.US keeps a dot as the decimal separator whatever the device locale; %f prints
            // six decimals.
            sb.append(String.format(Locale.US, "startcoord=%f,%f&startname=%s",
                    lat, lon, name
            ));
        } else {
            sb.append(String.format(Locale.US, "endcoord=%f,%f&endname=%s",
                    lat, lon, name
            ));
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

        // The intent carries no explicit target, so the system picks the handler of the moovel
        // scheme.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            appCtx.startActivity(intent);
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "TransportMoovel", "invokeApp uri=" + uri.toString());

        } catch (ActivityNotFoundException e) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "TransportMoovel", "count not invokeApp uri=" + uri.toString());
            // Shown when no installed app handles the URI; the failure is otherwise only logged.
            Toast.makeText(appCtx, appCtx.getResources().getString(R.string.intent_noApp), Toast.LENGTH_SHORT).show();
        }
    }
}
