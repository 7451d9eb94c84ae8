package com.oblavia.android.apps.live;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.oblavia.android.apps.live.calutil.CalendarIntents;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.Utility;

import java.util.List;

/**
 * PackageHelper: Helper methods operating on packages.
 */
public class PackageHelper {
	
	/**
	 * Returns the name of the battery-manager application preinstalled on the current device, or null
	 * if no battery management tool is installed.
	 *
     * @param context A Context.
	 * @return The package name of the installed battery-manager, or null if no known battery-manager
	 * is installed.
	 */
	public static String getBatteryManagerPackage(Context context) {
        // The first installed match wins, and the Samsung packages are checked in this order.
        // getBatteryManagerName must keep the same order so the name matches this package.
        if (isPackageInstalled(context, "com.samsung.android.lool")) {
            return "com.samsung.android.lool";

        } else if (isPackageInstalled(context, "com.samsung.android.sm")) {
            return "com.samsung.android.sm";

        } else if (isPackageInstalled(context, "com.huawei.systemmanager")) {
            return "com.huawei.systemmanager";
        }
		return null;	// No known battery-manager installed.
	}

	/**
	 * Returns the name of the battery-manager application preinstalled on the current device, or null
	 * if no battery management tool is installed. The name is returned in human-readable form.
	 *
     * @param context A Context.
	 * @return The battery-manager name, or null if no known battery-manager is installed.
	 */
	public static String getBatteryManagerName(Context context) {
		Resources resources = context.getResources();

        // Same order as getBatteryManagerPackage, so both methods describe the same app.
        if (isPackageInstalled(context, "com.samsung.android.lool")) {
            return resources.getString(R.string.batMan_nameSamsungLool);

        } else if (isPackageInstalled(context, "com.samsung.android.sm")) {
            return resources.getString(R.string.batMan_nameSamsung);

        } else if (isPackageInstalled(context, "com.huawei.systemmanager")) {
            return resources.getString(R.string.batMan_nameHuawei);
        }
        return null;	// No known battery-manager installed.
	}


    /**
     * Returns the package name of the default launcher.
     *
     * @param context A Context.
     * @return The package name of the default launcher. May be null, if there's no default launcher set.
     */
    public static String getLauncherPackage(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);

        try {
            PackageManager pm = context.getPackageManager();
            ResolveInfo resolveInfo = pm.resolveActivity(intent, 0);
            if ((resolveInfo == null) || (resolveInfo.activityInfo == null)) {
                return null;
            }

            //  A resolver instead of a launcher: no default launcher is set, only log the installed launchers:
            //
            if ((resolveInfo.activityInfo.name != null) && resolveInfo.activityInfo.name.contains("ResolverActivity")) {
                List<ResolveInfo> launchers = pm.queryIntentActivities(intent, 0);
                if (launchers == null) {
                    return null;
                }

                for (ResolveInfo launcher : launchers) {
                    DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "AppChooserAdapter", "getLauncherPackage: multipleLaunchers=true packName=" + launcher.activityInfo.packageName);
                }
                return null;
            }
            return resolveInfo.activityInfo.packageName;

        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Returns the application icon for the passed-in package name.
     *
     * @param context     A Context.
     * @param packageName The package name of the installed app.
     * @return The application icon for the passed-in package name, or null if the package cannot be found.
     */
    public static Drawable getAppIcon(Context context, String packageName) {
        try {
            // Throws NameNotFoundException for unknown packages. That is caught and returned as
            // null.
            return context.getPackageManager().getApplicationIcon(packageName);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Opens the passed-in package name in the respective URL, or in Google Play Store.
     *
     * @param context            A Context.
     * @param packageName        The package name of the package to be opened in Google Play Store.
     * @param optionalPackageUrl An optional package URL. If the URL is passed in, it will be passed to
     *                           CalendarIntents.openUrl(). Otherwise, the package name will be passed
     *                           to the Google Play Store.
     */
    public static void openStoreListing(Context context, String packageName, String optionalPackageUrl) {
        // An empty package name returns without opening anything, even when a URL is given.
        if (Utility.isEmpty(packageName)) {
            return;
        }

        if (!Utility.isEmpty(optionalPackageUrl)) {
            CalendarIntents.openUrl(context, optionalPackageUrl);
        } else {
            // The market scheme opens the listing in an installed store app.
            CalendarIntents.openUrl(context, "market://details?id=" + packageName);
        }
    }

    /**
     * Tries to find out whether the passed-in package name is an installed package.
     *
     * @param context     A Context.
     * @param packageName The name of the package to check for.
     * @return true, the package is installed, false otherwise.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        boolean found = true;

        try {
            PackageManager pm = context.getPackageManager();
            // Any exception counts as not installed. Besides NameNotFoundException, this covers a
            // null package name.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (Exception e) {
            found = false;
        }
        return found;
    }

    /**
     * Launches an application using the supplied package name.
     *
     * @param context     A Context.
     * @param packageName The application's package name.
     * @return true, the application was launched, false in case of an error.
     */
    public static boolean launchPackage(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            // Throws when the package is not installed, which returns false before any launch is
            // tried.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);

            // Null for a package without a launchable activity. The resulting exception is caught
            // below and returns false.
            Intent intent = pm.getLaunchIntentForPackage(packageName);
            // Required when the context is not an Activity, for example an application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;

        } catch (Exception ignored) {
            return false;
        }
    }
}
