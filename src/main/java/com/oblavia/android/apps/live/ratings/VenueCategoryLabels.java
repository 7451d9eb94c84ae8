/*
 * Supplies localized category labels and formatted distance strings for venue lists. Both public
 * methods call initLabels first. It loads each string resource into a static field the first time
 * it finds that field null, so later calls reuse those strings whatever Context is passed.
 */
package com.oblavia.android.apps.live.ratings;

import android.content.Context;
import android.content.res.Resources;

import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.framework.Utility;

/**
 * 场所分类标签
 */
public class VenueCategoryLabels {
    private static String distanceLongFormat = null;
    private static String distanceShortFormat = null;
    private static String artsLabel = null;
    private static String foodLabel = null;
    private static String nightlifeLabel = null;
    private static String outdoorLabel = null;
    private static String shopLabel = null;
    private static String travelLabel = null;

    /**
     * Compares categoryId against six fixed id strings and returns the matching label, or null
     * when none matches.
     */
    public static String getCategoryLabel(Context context, String categoryId) {
        initLabels(context);
        if (Utility.stringEquals("4d4b7105d754a06374d81259", categoryId)) {
            return foodLabel;
        }
        if (Utility.stringEquals("4d4b7105d754a06376d81259", categoryId)) {
            return nightlifeLabel;
        }
        if (Utility.stringEquals("4d4b7105d754a06379d81259", categoryId)) {
            return travelLabel;
        }
        if (Utility.stringEquals("4d4b7105d754a06378d81259", categoryId)) {
            return shopLabel;
        }
        if (Utility.stringEquals("4d4b7105d754a06377d81259", categoryId)) {
            return outdoorLabel;
        }
        if (Utility.stringEquals("4d4b7104d754a06370d81259", categoryId)) {
            return artsLabel;
        }
        return null;
    }

    /**
     * Under 100 m the distance is truncated to tens, e.g. 87 becomes 80. Under 1000 m it is
     * truncated to hundreds, e.g. 456 becomes 400. Otherwise it is converted to kilometres, e.g.
     * 2350 becomes 2.35f. Integer division truncates toward zero, so -57 becomes -50.
     */
    public static String formatDistance(Context context, int distanceMeters) {
        initLabels(context);
        if (((double) distanceMeters) < 100.0d) {
            int distanceRounded = (distanceMeters / 10) * 10;
            // The short format receives an Integer and the long format a Float, so their
            // conversions must match those types.
            return String.format(distanceShortFormat, Integer.valueOf(distanceRounded));
        } else if (((double) distanceMeters) < 1000.0d) {
            int distanceRounded2 = (distanceMeters / 100) * 100;
            return String.format(distanceShortFormat, Integer.valueOf(distanceRounded2));
        } else {
            float distanceKm = ((float) distanceMeters) / 1000.0f;
            return String.format(distanceLongFormat, Float.valueOf(distanceKm));
        }
    }

    /**
     * Each field is checked on its own, so a null field reloads only that string.
     */
    private static void initLabels(Context context) {
        Resources res = context.getResources();
        if (distanceShortFormat == null) {
            distanceShortFormat = res.getString(R.string.venueList_distanceToHereShort);
        }
        if (distanceLongFormat == null) {
            distanceLongFormat = res.getString(R.string.venueList_distanceToHereLong);
        }
        if (foodLabel == null) {
            foodLabel = res.getString(R.string.venueFood);
        }
        if (nightlifeLabel == null) {
            nightlifeLabel = res.getString(R.string.venueNightlife);
        }
        if (shopLabel == null) {
            shopLabel = res.getString(R.string.venueShop);
        }
        if (travelLabel == null) {
            travelLabel = res.getString(R.string.venueTravel);
        }
        if (artsLabel == null) {
            artsLabel = res.getString(R.string.venueArtsEntertainment);
        }
        if (outdoorLabel == null) {
            outdoorLabel = res.getString(R.string.venueOutdoor);
        }
    }
}
