/*
 * Holds process-wide configuration in static fields: directories, screen density, device
 * identifiers, language, locale date settings and the set of enabled debug-log categories.
 * init(Context, boolean) fills most of these once, and onProfileLoaded later re-reads the settings
 * that the user profile can override. Until init runs, the getters return null or the field
 * defaults (density 1.0, 24-hour format, Monday). Day-name arrays are built lazily from the
 * default locale on first use. The conf and shared directories are created under the files
 * directory on each request.
 */
package com.oblavia.android.apps.live.framework;

import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.text.format.DateFormat;

import com.oblavia.android.apps.live.PackageHelper;
import com.oblavia.android.apps.live.framework.DebugLog.LogCategory;
import com.oblavia.android.apps.live.model.Tech149Profile;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.Executor;

public final class AppConfig {

	/**
	 * Lower-cases with Locale.US so the comparison with "lge" does not depend on the device
	 * locale. A missing manufacturer counts as not LG.
	 */
	public static boolean isLgDevice() {
		String manufacturer = Build.MANUFACTURER;
		if (manufacturer == null) {
			return false;
		}
		return Utility.stringEquals(manufacturer.toLowerCase(Locale.US), "lge");
	}

	/**
	 * Compares against the language code that init captured from Locale.getDefault(), not the
	 * current locale.
	 */
	public static boolean isLanguage(String _testLanguage) {
		String preferred = getLanguage2();
		return Utility.stringEquals(preferred, _testLanguage);
	}

	/**
	 * Reads under the same set monitor that enableCategory writes under, so checks from any thread
	 * see a consistent set.
	 */
	public static final boolean isCategoryEnabled(LogCategory _category) {
		synchronized (enabledCategories) {
			return enabledCategories.contains(_category);
		}
	}

	/**
	 * Uses the smaller screen side, so orientation does not matter: 1080 px at density 2.625 gives
	 * about 411 dp, which is not a tablet, while 1600 px at density 2.0 gives 800 dp, which is.
	 */
	public static boolean isTablet(Context _context) {
		final int smallestWidth = 600; // dip screen pixels
		Point point = Utility.getScreenSize(_context);
		int minDimension = Math.min(point.x, point.y);
		float density = getDensity();
		float widthDp = minDimension / density;
		if (widthDp >= smallestWidth)
			return true;
		return false;
	}

	/**
	 * Walks seven consecutive days from today and stores each name at DAY_OF_WEEK - 1, so index 0
	 * always holds Sunday (Calendar.SUNDAY is 1) whatever today is.
	 */
	private static void initShortDayNames() {
		if (shortDayNames != null) {
			return;
		}
		shortDayNames = new String[7];
		Calendar cal = Calendar.getInstance();
		int count = 7;
		int dayIndex;
		while (count > 0) {
			dayIndex = cal.get(Calendar.DAY_OF_WEEK);
			String dayName = cal.getDisplayName(Calendar.DAY_OF_WEEK,
					Calendar.SHORT, Locale.getDefault());
			shortDayNames[dayIndex - 1] = dayName;
			cal.add(Calendar.DATE, 1);
			count--;
		}
	}

	/**
	 * A stored "firstDayOfWeek" profile value always wins. Otherwise the locale's first day is the
	 * default, and a firstStartup of -1 means unknown, so it never triggers the Monday rule.
	 */
	public static void initFirstDayOfWeek(Context _context) {
		long firstStartup = Tech149Profile.getLong(_context,
				"firstStartup", -1);
		// forcing monday as first day of week for old installations
		int defaultFirstDay = Calendar.getInstance().getFirstDayOfWeek();
		if (firstStartup <= 1416009633000L
				&& firstStartup != -1) {
			defaultFirstDay = Calendar.MONDAY;
		}
		firstDayOfWeek = Tech149Profile.getInt(_context,
				"firstDayOfWeek", defaultFirstDay);
	}

	/** Re-reads the settings kept in the user's profile once it is loaded. */
	public static void onProfileLoaded(Context _context) {
		initFirstDayOfWeek(_context);
		initTimeFormat(_context);
		DesignTheme.reloadDesignSettings(_context);
	}

	/**
	 * The profile value overrides the system 12/24-hour setting, which is used only as the
	 * default.
	 */
	public static void initTimeFormat(Context _context) {
		use24HourFormat = Tech149Profile.getBoolean(_context,
				"use24HourTimeFormat", DateFormat.is24HourFormat(_context));
	}

	 /**
	  * Guarded by synchronizing on the set itself, because enableCategory and isCategoryEnabled
	  * may run on different threads.
	  */
	 private final static HashSet<DebugLog.LogCategory> enabledCategories = new
	 HashSet<DebugLog.LogCategory>();

	 private static File cacheDir = null;
	 private static File filesDir = null;
	 /**
	  * Stays 1.0 until init, so dp calculations made earlier treat pixels as dp.
	  */
	 private static float density = 1.0f;
	 private static boolean use24HourFormat = true;
	 private static int firstDayOfWeek = Calendar.MONDAY;
	 private static char[] dateFormatOrder = null;
	 private static String datePattern = null;
	 private static String appId = null;
	 private static String androidId = null;
	 private static String buildNumber = null;
	 private static String language = null;
	 private static String deviceInfo = null;
	 /**
	  * Lazy caches indexed by Calendar.DAY_OF_WEEK - 1, filled from the default locale on first
	  * use.
	  */
	 private static String[] shortDayNames = null;
	 private static String[] longDayNames = null;
	 private static String[] dayInitials = null;

	 public static String getAndroidId() {
	 return androidId;
	 }

	 /**
	  * Looks up AsyncTask.THREAD_POOL_EXECUTOR by reflection. A missing field, an access failure,
	  * a null value or a non-Executor value all yield null, so callers must handle null.
	  */
	 public static Executor getThreadPoolExecutor() {
	 Field f;
	 try {
	 f = AsyncTask.class.getField("THREAD_POOL_EXECUTOR");
	 } catch (NoSuchFieldException e) {
	 return null;
	 }
	
	 if (f == null) {
	 return null;
	 }
	
	 Object obj;
	 try {
	 obj = f.get(null);
	 } catch (IllegalAccessException e) {
	 return null;
	 }
	
	 if (obj == null) {
	 return null;
	 }
	
	 if (!(obj instanceof Executor)) {
	 return null;
	 }
	
	 Executor exec = (Executor) obj;
	 return exec;
	 }

	private static String accountName = null;
	private static String accountType = null;
	
	public static String getAccountType() {
		return accountType;
	}
	
	public static String getAccountName() {
		return accountName;
	}
	
	 public static void ignoreDelay(long _delay) {
	 }

	 public static File getCacheDir() {
	 return cacheDir;
	 }

	/**
	 * Creates filesDir/conf on every call. The mkdirs result is not checked, so the File is
	 * returned whether or not the directory exists; only an exception yields null.
	 */
	public static File getConfDir() {
		if (filesDir == null) {
			return null;
		}
		try {
			File confDir = new File(filesDir, "conf");
			confDir.mkdirs();
			return confDir;
		} catch (Exception e) {
			return null;
		}
	}

	 public static float getDensity() {
	 return density;
	 }

	 public static String getAppId() {
	 return appId;
	 }

	 public static File getFilesDir() {
	 return filesDir;
	 }

	 public static int getFirstDayOfWeek2() {
	 return firstDayOfWeek;
	 }

	 public static String getLanguage2() {
	 return language;
	 }

	/**
	 * Returns the first of space, slash, dot or dash found in the localized pattern: "dd.MM.yyyy"
	 * gives '.'. With no pattern, or none of these characters, it falls back to '/'.
	 */
	public static char getDateSeparator() {
		if (datePattern != null) {
			for (char c : datePattern.toCharArray()) {
				if (c == ' ' || c == '/' || c == '.' || c == '-') {
					return c;
				}
			}
		}
		return '/';
	}

	 public static String getDeviceInfo() {
	 return deviceInfo;
	 }

	public static File getSharedImagesDir() {
		if (filesDir == null) {
			return null;
		}
		try {
			File dir = new File(filesDir, "shared_images");
			dir.mkdirs();
			return dir;
		} catch (Exception e) {
			return null;
		}
	}

	public static File getSharedPdfDir() {
		if (filesDir == null) {
			return null;
		}
		try {
			File dir = new File(filesDir, "shared_pdf");
			dir.mkdirs();
			return dir;
		} catch (Exception e) {
			return null;
		}
	}
	 public static boolean is24HourFormat() {
	 return use24HourFormat;
	 }

	 /**
	  * Whichever of d or m comes first decides: ['d','M','y'] gives true, ['y','M','d'] gives
	  * false. Other characters are skipped, and a missing order gives false.
	  */
	 public static boolean isDayFirstDateOrder() {
	 if (dateFormatOrder != null) {
	 for (char c : dateFormatOrder) {
	 if (c == 'd' || c == 'D') {
	 return true;
	 }
	 if (c == 'm' || c == 'M') {
	 return false;
	 }
	 }
	 }
	 return false;
	 }

	 /**
	  * Unlike isTablet, this uses only the x size, so it depends on orientation: 2560 px wide at
	  * density 2.0 gives 1280 dp and returns true.
	  */
	 public static boolean isLargeTablet(Context _context) {
	 Point point = Utility.getScreenSize(_context);
	 int left = point.x;
	 float density = getDensity();
	 float widthDp = left / density;
	 if (widthDp >= 600)
	 return true;
	 return false;
	 }

	 /**
	  * Returns 0 before init has stored the version string; otherwise it returns whatever
	  * Utility.parseLeadingInt derives from it.
	  */
	 public static int getVersionCode() {
	 if (buildNumber == null) {
	 return 0;
	 }
	 return Utility.parseLeadingInt(buildNumber);
	 }

	 public static String getBuildNumber() {
	 return buildNumber;
	 }

	 /**
	  * Takes the first character of each long day name, Sunday first, so "Monday" contributes "M".
	  */
	 public static String[] getDayInitials() {
	 if (dayInitials != null) {
	 return dayInitials;
	 }
	 String[] initials = new String[7];
	 String[] dayNames = getLongDayNames();
	 for (int i = 0; i < 7; i++) {
	 initials[i] = dayNames[i].substring(0, 1);
	 }
	 return initials;
	 }

	 /**
	  * Accepts Calendar.SUNDAY (1) through Calendar.SATURDAY (7); anything else gives null.
	  */
	 public static String getLongDayName(int _day) {
	 if (_day < 1 || _day > 7) {
	 return null;
	 }
	 String[] dayNames = getLongDayNames();
	 return dayNames[_day - 1];
	 }

	 /**
	  * Same seven-day walk as initShortDayNames, but with LONG display names.
	  */
	 private static String[] getLongDayNames() {
	 if (longDayNames != null) {
	 return longDayNames;
	 }
	 longDayNames = new String[7];
	 Calendar cal = Calendar.getInstance();
	 int count = 7;
	 int dayIndex;
	 while (count > 0) {
	 dayIndex = cal.get(Calendar.DAY_OF_WEEK);
	 String dayName = cal.getDisplayName(Calendar.DAY_OF_WEEK,
	 Calendar.LONG, Locale.getDefault());
	 longDayNames[dayIndex - 1] = dayName;
	 cal.add(Calendar.DATE, 1);
	 count--;
	 }
	 return longDayNames;
	 }

	 public static String getShortDayName(int _day) {
	 if (_day < 1 || _day > 7) {
	 return null;
	 }
	 initShortDayNames();
	 return shortDayNames[_day - 1];
	 }

	 /**
	  * Enables the listed log categories, then captures directories, identifiers, language, SIM
	  * country info, density, design settings and the time format.
	  */
	 public static void init(Context _context, boolean _allowSimLookup) {
	
	 enableCategory(DebugLog.LogCategory.COUNTER);
	 enableCategory(DebugLog.LogCategory.TIMER);
	 enableCategory(DebugLog.LogCategory.LIFECYCLE);
	 enableCategory(DebugLog.LogCategory.LOCATION);
	 enableCategory(DebugLog.LogCategory.DATA);
	 enableCategory(DebugLog.LogCategory.HTTP);
	 enableCategory(DebugLog.LogCategory.EXTSERVICE);
	 enableCategory(DebugLog.LogCategory.GRAPHICS);
	 enableCategory(DebugLog.LogCategory.MEMORY);
		 
		 cacheDir = _context.getCacheDir();
		 filesDir = _context.getFilesDir();
		 appId = Utility.getAndroidId(_context);
		 androidId = Utility.getAndroidId(_context);
		 buildNumber = Utility.getVersionString(_context);
		 language = Locale.getDefault().getLanguage();
		 deviceInfo = Utility.getSimCountryCode(_context, _allowSimLookup);
		 density = _context.getResources().getDisplayMetrics().density;
		 DesignTheme.reloadDesignSettings(_context);
		 initTimeFormat(_context);
	 
	 // Any failure here, including the cast to SimpleDateFormat, leaves dateFormatOrder and
	 // datePattern null, so getDateSeparator falls back to '/' and isDayFirstDateOrder returns
	 // false.
	 try {
	 dateFormatOrder = DateFormat.getDateFormatOrder(_context);
	 SimpleDateFormat formatter = (SimpleDateFormat) DateFormat.getDateFormat(_context);
	 datePattern = formatter.toLocalizedPattern();
	 } catch (Exception e) {
		// date format details are optional
	 }
	 
	 }

	 private static void enableCategory(DebugLog.LogCategory _category) {
	 synchronized (enabledCategories) {
	 enabledCategories.add(_category);
	 }
	 }

	 /**
	  * accountType is only refreshed when a name is found, so a null name leaves the previous
	  * accountType in place.
	  */
	 public static void initAccount(Context _context){
	 accountName = PackageHelper.getBatteryManagerPackage(_context);
	 if(accountName != null)
	 accountType = PackageHelper.getBatteryManagerName(_context);
	 }

	 public static final boolean isEnabled() {
		 return true;
	 }
 

}
