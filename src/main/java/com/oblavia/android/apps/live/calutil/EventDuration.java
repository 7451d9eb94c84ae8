package com.oblavia.android.apps.live.calutil;

import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.Tech149Event;

import java.util.Locale;

public class EventDuration {

    // Parses ISO-8601 style durations built from weeks (W), days (D), hours (H), minutes (M) and seconds (S),
    // with an optional leading sign, e.g. "PT1H30M", "P15W" or "P90M". 'M' is always read as minutes,
    // and 'T' is skipped. Returns milliseconds, or 0 if the text cannot be parsed.
    public static long parseDuration(String str) {

        if (Utility.isEmpty(str)) {
            return 0;
        }

        int length = str.length();
        if (length < 1) {
            return 0;
        }

        int startIndex;
        int multiplier;
        char c;

        c = str.charAt(0);

        if (c == '-') {
            multiplier = -1;
            startIndex = 1;
        } else if (c == '+') {
            multiplier = 1;
            startIndex = 1;
        } else {
            multiplier = 1;
            startIndex = 0;
        }

        if (length <= startIndex) {
            return 0;
        }

        char P = str.charAt(startIndex);
        if (P != 'P') {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "EvUtilDuration", "Duration Parse: needed P at " + startIndex);
            return 0;
        }

        int d2w, d2d, d2h, d2m, d2s;

        d2w = d2d = d2h = d2m = d2s = 0;

        int x = startIndex + 1;
        int acc = 0; // built from digits, like parsing int

        // Digits accumulate until a unit letter stores and resets them. A repeated unit keeps the
        // last value, so "P1D2D" gives 2 days. Digits with no trailing unit are dropped, so "PT5"
        // gives 0.
        while (x < length) {
            int t = str.charAt(x);
            if (t >= '0' && t <= '9') {
                int v = t - '0';
                acc = acc * 10 + v;
            } else if (t == 'T') {
                // Time separator; the digits read so far are kept.
            } else if (t == 'W') {
                d2w = acc;
                acc = 0;
            } else if (t == 'D') {
                d2d = acc;
                acc = 0;
            } else if (t == 'H') {
                d2h = acc;
                acc = 0;
            } else if (t == 'M') {
                d2m = acc;
                acc = 0;
            } else if (t == 'S') {
                d2s = acc;
                acc = 0;
            } else {
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "EvUtilDuration", "Duration Parse: unexpected char '" + (char) t + "' at index=" + x);
                return 0;
            }
            x++;
        }

        // The result is in milliseconds: "PT1H30M" is 3,600 + 1,800 = 5,400 s, giving 5,400,000,
        // and "-P2D" gives -172,800,000.
        long seconds = multiplier * 1000L * (
                d2w * 7 * 24 * 3600 +  // week
                        d2d * 1 * 24 * 3600 +        // day
                        d2h * 1 * 60 * 60 +          // hour
                        d2m * 1 * 60 +               // minute
                        d2s
        );

        return seconds;

    }


    /**
     * Only for event type 2; otherwise null. Minutes are whole and truncated: 90 minutes 30
     * seconds gives "P90M", which parseDuration reads back as 90 minutes.
     */
    public static String toIsoDuration(Tech149Event evt) {

        if (evt != null && evt.getType() == 2) {
            long startTimeMillis = evt.getDTStart();
            int minutes = (int)((evt.getDTEnd() - startTimeMillis) / (1000 * 60));
            return String.format(Locale.US,"P%dM", minutes);
        }

        return null;
    }
}
