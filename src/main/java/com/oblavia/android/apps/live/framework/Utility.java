/*
 * Static helpers with no instances and no mutable state: null-safe emptiness checks, parsing and
 * hashing of text, streams and files, device and location values, dialogs, view trees, bitmaps and
 * text measuring. isNullOrEmpty dispatches by runtime type to the typed isEmpty overloads. Files
 * are read through readFileBytes and readAll, and shared images and PDFs are written under
 * AppConfig's directories and handed out as FileProvider uris. Bitmap loading runs in two passes:
 * a bounds-only decode feeds sampleOptions, then the sampled decode goes through sizeDecoded for
 * its final size. Dialogs end in showAlertDialog, which skips a finishing activity, while
 * showDialog falls back to a toast.
 */
package com.oblavia.android.apps.live.framework;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfDocument;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.android.gms.maps.model.LatLng;
import com.oblavia.android.apps.live.framework.DebugLog.LogCategory;
import com.oblavia.android.apps.live.widget.NetworkImageView;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

/**
 * Static helpers shared across the app: null-safe string and collection checks, flags, views,
 * bitmaps, text measuring, files, hashing, keyboard and message dialogs.
 */
public final class Utility {

	/**
	 * This is the authority passed to FileProvider.getUriForFile by both saveBitmapAndGetUri and
	 * savePdfAndGetUri.
	 */
	private static final String FILE_PROVIDER = "com.oblavia.android.apps.live.fileprovider";

	/**
	 * Blocks instantiation, since every method here is static.
	 */
	private Utility() {
	}

	///region Strings and collections

	public static boolean isEmpty(CharSequence _s) {
		return _s == null || _s.length() == 0;
	}

	public static boolean isEmpty(Collection<?> _c) {
		return _c == null || _c.isEmpty();
	}

	public static boolean isEmpty(Map<?, ?> _m) {
		return _m == null || _m.isEmpty();
	}

	public static boolean isEmpty(Object[] _a) {
		return _a == null || _a.length == 0;
	}

	public static boolean isEmpty(long[] _a) {
		return _a == null || _a.length == 0;
	}

	public static boolean isEmpty(int[] _a) {
		return _a == null || _a.length == 0;
	}

	public static boolean isEmpty(byte[] _a) {
		return _a == null || _a.length == 0;
	}

	/** True for null, and for an empty text, collection, map or array. */
	public static boolean isNullOrEmpty(Object _value) {
		// The instanceof checks are false for null, so a null value falls through to the last line
		// and gives true.
		if (_value instanceof CharSequence) {
			return isEmpty((CharSequence) _value);
		} else if (_value instanceof Collection) {
			return isEmpty((Collection<?>) _value);
		} else if (_value instanceof Map) {
			return isEmpty((Map<?, ?>) _value);
		} else if (_value != null && _value.getClass().isArray()) {
			return Array.getLength(_value) == 0;
		}
		// Any other non-null object, such as an Integer, counts as not empty.
		return _value == null;
	}

	/** True when both are null or both hold the same characters. */
	public static boolean stringEquals(String _a, String _b) {
		return _a == null ? _b == null : _a.equals(_b);
	}

	public static boolean equalsNullSafe(Object _a, Object _b) {
		return Objects.equals(_a, _b);
	}

	public static boolean containsText(String _text, String _part) {
		return _text != null && _part != null && _text.contains(_part);
	}

	/** Joins the non-empty parts with the separator; an empty part adds no separator. */
	public static String joinNonEmpty(String _first, String _second, String _separator) {
		// For example, ("a", "b", ", ") gives "a, b", ("", "b", ", ") gives "b", and a null
		// separator joins the two parts directly.
		if (isEmpty(_first)) {
			// Gives "" rather than null even when both parts are null.
			return isEmpty(_second) ? "" : _second;
		}
		if (isEmpty(_second)) {
			return _first;
		}
		return _first + (_separator == null ? "" : _separator) + _second;
	}

	public static String joinLongs(Collection<Long> _values, char _separator) {
		StringBuilder sb = new StringBuilder();
		if (_values != null) {
			for (Long value : _values) {
				// The separator goes before every value except the first; a null element is
				// appended as the text "null".
				if (sb.length() > 0) {
					sb.append(_separator);
				}
				sb.append(value);
			}
		}
		return sb.toString();
	}

	/** Parses "4,9" into [4, 9]; parts that are not numbers are skipped. Never returns null. */
	public static ArrayList<Long> splitLongs(String _text, char _separator) {
		ArrayList<Long> result = new ArrayList<Long>();
		if (isEmpty(_text)) {
			return result;
		}
		// Pattern.quote makes separators such as '.' or '|' literal rather than regex syntax.
		// Empty or non-numeric parts throw in parseLong and are skipped, so "4, x,9" gives [4, 9].
		for (String part : _text.split(Pattern.quote(String.valueOf(_separator)))) {
			try {
				result.add(Long.parseLong(part.trim()));
			} catch (NumberFormatException e) {
				// skipped
			}
		}
		return result;
	}

	public static int parseIntOrDefault(String _text, int _default) {
		if (isEmpty(_text)) {
			return _default;
		}
		try {
			// trim lets " 12 " parse, and a number beyond int range throws NumberFormatException,
			// which yields the default.
			return Integer.parseInt(_text.trim());
		} catch (NumberFormatException e) {
			return _default;
		}
	}

	/** The digits at the start of the text as a number, e.g. "312 (2.1)" gives 312; 0 if none. */
	public static int parseLeadingInt(String _text) {
		if (_text == null) {
			return 0;
		}
		String s = _text.trim();
		int end = 0;
		// The scan is capped at 9 digits so Integer.parseInt cannot overflow: "1234567890" gives
		// 123456789. A leading sign stops the scan, so "-5" gives 0. getVersionString's "312
		// (2.1)" reads back as 312.
		while (end < s.length() && end < 9 && Character.isDigit(s.charAt(end))) {
			end++;
		}
		return end == 0 ? 0 : Integer.parseInt(s.substring(0, end));
	}

	public static boolean isValidEmail(String _email) {
		// The address is trimmed only for matching, so surrounding spaces are accepted.
		return !isEmpty(_email) && Patterns.EMAIL_ADDRESS.matcher(_email.trim()).matches();
	}

	public static boolean hasFlag(int _flags, int _flag) {
		// Every bit of _flag must be set: with flags 0b0110, flag 0b0010 is true and 0b0011 is
		// false, and a flag of 0 is always true.
		return (_flags & _flag) == _flag;
	}

	public static boolean hasFlag(long _flags, long _flag) {
		return (_flags & _flag) == _flag;
	}

	/**
	 * An empty value leaves the key out entirely, unlike putString, which stores null to clear the
	 * column.
	 */
	public static void putValueIfNotEmpty(ContentValues _values, String _key, String _value) {
		if (!isEmpty(_value)) {
			_values.put(_key, _value);
		}
	}

	/** Puts the value, or null for an empty one, so an update clears the column. */
	public static void putString(ContentValues _values, String _key, String _value) {
		if (isEmpty(_value)) {
			_values.putNull(_key);
		} else {
			_values.put(_key, _value);
		}
	}

	public static String sha1Hex(String _text) {
		return digestHex("SHA-1", _text);
	}

	public static String md5Hex(String _text) {
		return digestHex("MD5", _text);
	}

	private static String digestHex(String _algorithm, String _text) {
		if (_text == null) {
			return null;
		}
		try {
			// The digest is taken over the UTF-8 bytes. Event names its cache files with md5Hex of
			// the tag.
			byte[] digest = MessageDigest.getInstance(_algorithm).digest(_text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// The & 0xff stops negative bytes from sign-extending, so each byte becomes
				// exactly two lowercase hex digits: 32 characters for MD5 and 40 for SHA-1.
				sb.append(String.format(Locale.US, "%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// An unavailable algorithm also gives null, the same result as a null text.
			return null;
		}
	}

	/** Removes the underline from the links of the text, keeping them clickable. */
	public static Spannable replaceUrlSpansNoUnderline(Spanned _text) {
		// Works on a new SpannableString built from the text, so the spans are changed on that
		// copy.
		Spannable result = new SpannableString(_text);
		for (URLSpan span : result.getSpans(0, result.length(), URLSpan.class)) {
			int start = result.getSpanStart(span);
			int end = result.getSpanEnd(span);
			// The old span is removed before the replacement is set on the same start and end, so
			// each link keeps one span.
			result.removeSpan(span);
			// The subclass keeps the URL, so clicking still behaves as URLSpan does; only the
			// underline is turned off after the default draw state is applied.
			result.setSpan(new URLSpan(span.getURL()) {
				@Override
				public void updateDrawState(TextPaint _ds) {
					super.updateDrawState(_ds);
					_ds.setUnderlineText(false);
				}
			}, start, end, 0);
		}
		return result;
	}

	///endregion

	///region Tasks, connections, streams

	/** True while the task exists, has not finished and was not cancelled. */
	public static boolean isTaskRunning(AsyncTask<?, ?, ?> _task) {
		// A cancelled task counts as not running even while its background work has not yet
		// finished.
		return _task != null && _task.getStatus() != AsyncTask.Status.FINISHED && !_task.isCancelled();
	}

	public static boolean isTaskRunning(Future<?> _future) {
		// A cancelled Future also reports isDone, so it counts as not running.
		return _future != null && !_future.isDone();
	}

	public static void closeQuietly(Closeable _closeable) {
		if (_closeable == null) {
			return;
		}
		try {
			// Any exception from close is swallowed, including runtime ones.
			_closeable.close();
		} catch (Exception e) {
			// ignored
		}
	}

	public static void disconnectConnection(HttpURLConnection _connection) {
		if (_connection != null) {
			_connection.disconnect();
		}
	}

	/** Logs the status and error body of a failed request; _durationMs below 0 is left out. */
	public static void logHttpErrorStream(HttpURLConnection _connection, String _tag, URL _url, long _durationMs) {
		if (_connection == null) {
			return;
		}
		String body = null;
		int status = -1;
		try {
			// getResponseCode can itself throw; status then stays -1 and the body holds the
			// exception text.
			status = _connection.getResponseCode();
			InputStream es = _connection.getErrorStream();
			if (es != null) {
				// The whole error body is read into memory before it is logged.
				body = new String(readAll(es), StandardCharsets.UTF_8);
				closeQuietly(es);
			}
		} catch (Exception e) {
			body = "exception " + e;
		}
		// With a _durationMs of -1 the "ms=" part is left out of the line.
		DebugLog.log(LogCategory.HTTP, _tag, "HTTP error status=" + status + " url=" + _url
				+ (_durationMs >= 0 ? " ms=" + _durationMs : "") + " body=" + body);
	}

	public static void logMemoryUsage(String _label) {
		Runtime rt = Runtime.getRuntime();
		// Used heap is the allocated total minus its free part, shown in KB.
		long usedKb = (rt.totalMemory() - rt.freeMemory()) / 1024;
		DebugLog.log(LogCategory.MEMORY, "Memory", _label + " usedKb=" + usedKb + " maxKb=" + rt.maxMemory() / 1024);
	}

	///endregion

	///region Files

	private static byte[] readAll(InputStream _in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		// read returns -1 at end of stream, which ends the loop; the data is collected in memory.
		while ((n = _in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void copyStream(InputStream _in, OutputStream _out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = _in.read(buffer)) > 0) {
			_out.write(buffer, 0, n);
		}
	}

	public static byte[] readFileBytes(File _file) throws IOException {
		// The constructor throws for a missing file before the try, so there is nothing to close;
		// Event.readCache catches that IOException.
		FileInputStream in = new FileInputStream(_file);
		try {
			return readAll(in);
		} finally {
			closeQuietly(in);
		}
	}

	public static String readAssetFile(Context _context, String _assetName) {
		InputStream in = null;
		try {
			in = _context.getAssets().open(_assetName);
			return new String(readAll(in), StandardCharsets.UTF_8);
		} catch (IOException e) {
			DebugLog.log(LogCategory.DATA, "Utility", "readAssetFile " + _assetName + " failed: " + e);
			return null;
		} finally {
			closeQuietly(in);
		}
	}

	/** A file of that name in the app's files directory (AppConfig.getFilesDir). */
	private static File privateFile(String _name) {
		return new File(AppConfig.getFilesDir(), _name);
	}

	public static boolean privateFileExists(String _name) {
		// A missing files directory gives false without building a File.
		return AppConfig.getFilesDir() != null && privateFile(_name).exists();
	}

	public static String readPrivateFile(String _name) {
		// A read error also gives null, so callers cannot tell a missing file from an unreadable
		// one.
		if (!privateFileExists(_name)) {
			return null;
		}
		try {
			return new String(readFileBytes(privateFile(_name)), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}

	public static boolean writeTextFile(String _name, String _text) {
		if (AppConfig.getFilesDir() == null) {
			return false;
		}
		FileOutputStream out = null;
		try {
			// Replaces any existing content; a null text writes an empty file.
			out = new FileOutputStream(privateFile(_name));
			out.write((_text == null ? "" : _text).getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			closeQuietly(out);
		}
	}

	public static boolean deletePrivateFile(String _name) {
		// False when the directory is missing, the file does not exist, or the delete fails.
		return AppConfig.getFilesDir() != null && privateFile(_name).delete();
	}

	public static void copyFile(File _source, File _target) throws IOException {
		writeFile(_source, _target, false);
	}

	public static void appendFile(File _source, File _target) throws IOException {
		writeFile(_source, _target, true);
	}

	private static void writeFile(File _source, File _target, boolean _append) throws IOException {
		// The source is opened before the target, so a missing source throws before the target is
		// opened or created.
		FileInputStream in = new FileInputStream(_source);
		FileOutputStream out = null;
		try {
			// With append, the bytes go to the end of the target; copyFile passes false and
			// truncates the target first.
			out = new FileOutputStream(_target, _append);
			copyStream(in, out);
		} finally {
			closeQuietly(in);
			closeQuietly(out);
		}
	}

	/** Deletes the file if it exists, so a new capture starts from nothing. */
	public static void resetFile(File _file) {
		if (_file != null && _file.exists()) {
			_file.delete();
		}
	}

	/** Writes the bitmap to the shared images directory and returns its FileProvider uri. */
	public static Uri saveBitmapAndGetUri(Context _context, Bitmap _bitmap, Bitmap.CompressFormat _format, int _quality, String _fileName) {
		// The file name is used as given, so an existing file of that name in the directory is
		// overwritten.
		File dir = AppConfig.getSharedImagesDir();
		if (dir == null || _bitmap == null) {
			return null;
		}
		File file = new File(dir, _fileName);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			_bitmap.compress(_format, _quality, out);
			out.flush();
			// getUriForFile throws IllegalArgumentException for a path its provider does not
			// cover, and the catch then returns null.
			return FileProvider.getUriForFile(_context, FILE_PROVIDER, file);
		} catch (Exception e) {
			DebugLog.log(LogCategory.DATA, "Utility", "saveBitmapAndGetUri failed: " + e);
			return null;
		} finally {
			closeQuietly(out);
		}
	}

	public static Uri savePdfAndGetUri(Context _context, PdfDocument _document, String _fileName) {
		File dir = AppConfig.getSharedPdfDir();
		if (dir == null || _document == null) {
			return null;
		}
		File file = new File(dir, _fileName);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// A write failure throws IOException, which is logged and gives null.
			_document.writeTo(out);
			return FileProvider.getUriForFile(_context, FILE_PROVIDER, file);
		} catch (Exception e) {
			DebugLog.log(LogCategory.DATA, "Utility", "savePdfAndGetUri failed: " + e);
			return null;
		} finally {
			closeQuietly(out);
		}
	}

	public static boolean isContentUri(String _uri) {
		return _uri != null && _uri.startsWith("content://");
	}

	/** Adds the flags to the intent and grants them on the uri to every app that can handle it. */
	public static void grantUriPermissions(Context _context, Intent _intent, Uri _uri, int _flags) {
		// The flags are added first so the queried intent and the one later launched carry the
		// same grant.
		_intent.addFlags(_flags);
		// MATCH_DEFAULT_ONLY limits the query to activities that accept the default category; each
		// matching package is granted access to the uri.
		List<ResolveInfo> handlers = _context.getPackageManager().queryIntentActivities(_intent, PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo info : handlers) {
			_context.grantUriPermission(info.activityInfo.packageName, _uri, _flags);
		}
	}

	public static void grantReadUriPermission(Context _context, Intent _intent, Uri _uri) {
		grantUriPermissions(_context, _intent, _uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
	}

	///endregion

	///region Device

	public static Point getScreenSize(Context _context) {
		DisplayMetrics dm = _context.getResources().getDisplayMetrics();
		Point size = new Point(dm.widthPixels, dm.heightPixels);
		WindowManager wm = (WindowManager) _context.getSystemService(Context.WINDOW_SERVICE);
		if (wm != null) {
			// getSize overwrites the metrics size with the default display's size; the metrics
			// values are kept only when there is no WindowManager.
			wm.getDefaultDisplay().getSize(size);
		}
		return size;
	}

	public static int getDisplayHeight(Activity _activity) {
		return getScreenSize(_activity).y;
	}

	/** The window's visible frame (without status bar and keyboard); the screen before layout. */
	private static Rect getVisibleFrame(Activity _activity) {
		Rect rect = new Rect();
		_activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		// Before layout the visible frame can be empty, so the screen size is used in its place.
		if (rect.width() <= 0 || rect.height() <= 0) {
			Point size = getScreenSize(_activity);
			rect.set(0, 0, size.x, size.y);
		}
		return rect;
	}

	public static int getVisibleFrameWidth(Activity _activity) {
		return getVisibleFrame(_activity).width();
	}

	public static int getVisibleFrameHeight(Activity _activity) {
		return getVisibleFrame(_activity).height();
	}

	public static boolean isLandscape(Context _context) {
		return _context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public static int dpToPx(int _dp) {
		// The +0.5f rounds to the nearest pixel: 3 dp at density 2.625 is 7.875, plus 0.5 is
		// 8.375, which truncates to 8.
		return (int) (_dp * AppConfig.getDensity() + 0.5f);
	}

	/** Pixels for a size in sp, with the user's font scale. */
	public static float spToPixels(int _sp) {
		// Uses the system resources' scaledDensity, which already includes the user's font scale.
		return _sp * Resources.getSystem().getDisplayMetrics().scaledDensity;
	}

	public static boolean hasCamera(Context _context) {
		return _context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
	}

	public static String getAndroidId(Context _context) {
		return Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/** The version code and name of the installed app, e.g. "312 (2.1)". */
	public static String getVersionString(Context _context) {
		try {
			PackageInfo info = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0);
			// This is the "312 (2.1)" form that parseLeadingInt reads back to 312.
			return info.versionCode + " (" + info.versionName + ")";
		} catch (Exception e) {
			return null;
		}
	}

	public static String getDeviceInfoString() {
		return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
	}

	/** The SIM's country (when allowed and known) else the locale's, lower case, e.g. "de". */
	public static String getSimCountryCode(Context _context, boolean _allowSimLookup) {
		// The SIM is asked only when the caller allows it; any exception from the lookup falls
		// back to the locale, whose country may be empty.
		if (_allowSimLookup) {
			try {
				TelephonyManager tm = (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);
				String iso = tm == null ? null : tm.getSimCountryIso();
				if (!isEmpty(iso)) {
					return iso.toLowerCase(Locale.US);
				}
			} catch (Exception e) {
				// falls back to the locale
			}
		}
		return Locale.getDefault().getCountry().toLowerCase(Locale.US);
	}

	/** The country found by AppConfig.init, else the locale's, lower case. */
	public static String getCountryCode() {
		// Whatever AppConfig.getDeviceInfo returns is used as the country, and an empty result
		// falls back to the locale.
		String country = AppConfig.getDeviceInfo();
		if (isEmpty(country)) {
			country = Locale.getDefault().getCountry();
		}
		return country.toLowerCase(Locale.US);
	}

	public static int getDrawableResourceId(Context _context, String _name) {
		if (isEmpty(_name)) {
			return 0;
		}
		// getIdentifier returns 0 when no drawable of that name exists, the same value given for
		// an empty name.
		return _context.getResources().getIdentifier(_name, "drawable", _context.getPackageName());
	}

	public static void setStatusBarColor(Activity _activity, int _color) {
		_activity.getWindow().setStatusBarColor(_color);
	}

	///endregion

	///region Locations

	/** "lat,lng" with _precision decimals, or null for no location. */
	public static String formatLocationKey(Location _location, int _precision) {
		if (_location == null) {
			return null;
		}
		// Precision 3 builds "%.3f,%.3f", giving for example "52.520,13.405". Locale.US keeps '.'
		// as the decimal mark so parseLocation can split on ','.
		String pattern = "%." + _precision + "f,%." + _precision + "f";
		return String.format(Locale.US, pattern, _location.getLatitude(), _location.getLongitude());
	}

	public static Location parseLocation(String _key) {
		if (isEmpty(_key)) {
			return null;
		}
		String[] parts = _key.split(",");
		// Only the two-part form written by formatLocationKey is accepted; any extra comma gives
		// null.
		if (parts.length != 2) {
			return null;
		}
		try {
			Location location = new Location("");
			location.setLatitude(Double.parseDouble(parts[0].trim()));
			location.setLongitude(Double.parseDouble(parts[1].trim()));
			return location;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static boolean isSameLocation(Location _a, Location _b) {
		if (_a == null || _b == null) {
			// Two nulls count as the same location, while one null does not match a location.
			return _a == _b;
		}
		// Compares with exact double equality, so a location read back from a rounded key usually
		// differs from the original.
		return _a.getLatitude() == _b.getLatitude() && _a.getLongitude() == _b.getLongitude();
	}

	public static Location latLngToLocation(LatLng _latLng) {
		if (_latLng == null) {
			return null;
		}
		Location location = new Location("");
		location.setLatitude(_latLng.latitude);
		location.setLongitude(_latLng.longitude);
		return location;
	}

	///endregion

	///region Keyboard and messages

	public static void hideSoftKeyboard(Activity _activity, View _view) {
		if (_activity == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) _activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Without a given view the focused one is used; with nothing focused the call does
		// nothing.
		View view = _view != null ? _view : _activity.getCurrentFocus();
		if (imm != null && view != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public static void showSoftKeyboard(Activity _activity, View _view) {
		if (_activity == null || _view == null) {
			return;
		}
		// Focus comes first so the input method has a target to attach to.
		_view.requestFocus();
		InputMethodManager imm = (InputMethodManager) _activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(_view, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	public static void showToast(Context _context, int _messageId) {
		if (_context != null) {
			Toast.makeText(_context, _messageId, Toast.LENGTH_SHORT).show();
		}
	}

	/** A dialog with an OK button on a live activity; a toast otherwise. */
	private static void showDialog(Context _context, CharSequence _title, CharSequence _message) {
		if (_context == null) {
			return;
		}
		// A context that is not an activity, or one that is finishing, gets a long toast instead,
		// and the title is dropped.
		if (!(_context instanceof Activity) || ((Activity) _context).isFinishing()) {
			Toast.makeText(_context, _message, Toast.LENGTH_LONG).show();
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(_context, DesignTheme.getAlertDialogStyle());
		if (!isEmpty(_title)) {
			builder.setTitle(_title);
		}
		builder.setMessage(_message);
		// A null listener means the OK button just dismisses the dialog.
		builder.setPositiveButton(android.R.string.ok, null);
		showAlertDialog((Activity) _context, builder);
	}

	public static void showMessage(Context _context, String _message) {
		showDialog(_context, null, _message);
	}

	public static void showMessageFromResource(Context _context, int _messageId) {
		if (_context != null) {
			showDialog(_context, null, _context.getString(_messageId));
		}
	}

	public static void showMessageDialog(Context _context, int _titleId, int _messageId) {
		if (_context != null) {
			showDialog(_context, _context.getString(_titleId), _context.getString(_messageId));
		}
	}

	public static void showInfoDialog(Activity _activity, String _title, CharSequence _message, int _buttonId) {
		showConfirmDialog(_activity, _title, _message, _buttonId, null);
	}

	/** A dialog whose one button runs the listener (null: just closes). */
	public static void showConfirmDialog(Activity _activity, String _title, CharSequence _message, int _buttonId,
			DialogInterface.OnClickListener _listener) {
		// A finishing activity gets no dialog and no toast.
		if (_activity == null || _activity.isFinishing()) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(_activity, DesignTheme.getAlertDialogStyle());
		builder.setTitle(_title);
		builder.setMessage(_message);
		builder.setPositiveButton(_buttonId, _listener);
		showAlertDialog(_activity, builder);
	}

	/** Shows the built dialog unless the activity is finishing. */
	public static void showAlertDialog(Activity _activity, AlertDialog.Builder _builder) {
		if (_activity == null || _activity.isFinishing() || _builder == null) {
			return;
		}
		try {
			// show can throw when the activity's window is no longer valid; the error is logged
			// instead of crashing.
			_builder.create().show();
		} catch (Exception e) {
			DebugLog.log(LogCategory.LIFECYCLE, "Utility", "showAlertDialog failed: " + e);
		}
	}

	///endregion

	///region Views

	public static void setViewBackgroundColor(View _view, int _color) {
		if (_view != null) {
			_view.setBackgroundColor(_color);
		}
	}

	public static void setViewBackgroundDrawable(View _view, Drawable _drawable) {
		if (_view != null) {
			_view.setBackground(_drawable);
		}
	}

	/** Sets a drawable resource as background, keeping the view's padding. */
	public static void setViewBackground(View _view, int _drawableResId) {
		if (_view != null) {
			DesignTheme.setViewBackgroundKeepPadding(_view, _drawableResId);
		}
	}

	public static void clearViewBackground(View _view) {
		setViewBackgroundDrawable(_view, null);
	}

	/** Colours an image view's image, or another view's background. */
	public static void tintView(View _view, int _color) {
		// An ImageView gets its image tinted with SRC_IN, so the shape is kept and the color
		// replaced.
		if (_view instanceof ImageView) {
			((ImageView) _view).setColorFilter(_color, PorterDuff.Mode.SRC_IN);
		} else if (_view instanceof NetworkImageView) {
			((NetworkImageView) _view).setColorFilter(_color);
		} else if (_view != null && _view.getBackground() != null) {
			// mutate gives the view its own drawable state before the filter is set, so other
			// users of the same drawable are not tinted.
			_view.getBackground().mutate().setColorFilter(new PorterDuffColorFilter(_color, PorterDuff.Mode.SRC_IN));
		} else if (_view != null) {
			// A view without a background gets a plain background color instead.
			_view.setBackgroundColor(_color);
		}
	}

	public static void clearTint(View _view) {
		// Only image filters are cleared; a background filter set by tintView stays in place.
		if (_view instanceof ImageView) {
			((ImageView) _view).clearColorFilter();
		} else if (_view instanceof NetworkImageView) {
			((NetworkImageView) _view).clearColorFilter();
		}
	}

	/** Sets the text colour of every TextView in the tree. */
	public static void applyTextColor(View _view, int _color) {
		// The walk goes down through every ViewGroup; other leaf views are left as they are.
		if (_view instanceof TextView) {
			((TextView) _view).setTextColor(_color);
		} else if (_view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) _view;
			for (int i = 0; i < group.getChildCount(); i++) {
				applyTextColor(group.getChildAt(i), _color);
			}
		}
	}

	public static void setEnabledRecursive(View _view, boolean _enabled) {
		if (_view == null) {
			return;
		}
		// The parent itself is enabled or disabled before its descendants.
		_view.setEnabled(_enabled);
		if (_view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) _view;
			for (int i = 0; i < group.getChildCount(); i++) {
				setEnabledRecursive(group.getChildAt(i), _enabled);
			}
		}
	}

	public static void invalidateViewTree(View _view) {
		if (_view == null) {
			return;
		}
		_view.invalidate();
		if (_view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) _view;
			for (int i = 0; i < group.getChildCount(); i++) {
				invalidateViewTree(group.getChildAt(i));
			}
		}
	}

	public static void setVisibility(View _view, int _visibility) {
		if (_view != null) {
			_view.setVisibility(_visibility);
		}
	}

	public static void setText(TextView _view, CharSequence _text) {
		if (_view != null) {
			// A null text is set as "" so the previous text is cleared.
			_view.setText(_text == null ? "" : _text);
		}
	}

	/** Shows the text, or hides the view (GONE) when the text is empty. */
	public static void setTextOrHide(TextView _view, CharSequence _text) {
		if (_view == null) {
			return;
		}
		if (isEmpty(_text)) {
			// GONE removes the view from layout, unlike INVISIBLE. The old text stays set but is
			// not shown.
			_view.setVisibility(View.GONE);
		} else {
			_view.setText(_text);
			_view.setVisibility(View.VISIBLE);
		}
	}

	public static void setFontWeight(TextView _view, int _style) {
		if (_view != null) {
			// Creating from the current typeface keeps its family and applies the style, such as
			// Typeface.BOLD.
			_view.setTypeface(Typeface.create(_view.getTypeface(), _style));
		}
	}

	public static void setLightTypeface(Paint _paint) {
		_paint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
	}

	public static void setLightTypefaceForView(TextView _view) {
		if (_view != null) {
			_view.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
		}
	}

	public static void setRobotoTypeface(Paint _paint) {
		_paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
	}

	/** The text style of drawn summaries: light sans-serif, anti-aliased. */
	public static void applyTextStyle(Paint _paint) {
		setLightTypeface(_paint);
		_paint.setAntiAlias(true);
	}

	public static void removeGlobalLayoutListener(View _view, ViewTreeObserver.OnGlobalLayoutListener _listener) {
		if (_view != null) {
			_view.getViewTreeObserver().removeOnGlobalLayoutListener(_listener);
		}
	}

	///endregion

	///region Check marks

	/** Shows a check box image, ticked or empty, tinted with the colour (a colour filter). */
	public static void setCheckmarkIcon(ImageView _view, int _color, boolean _checked) {
		if (_view == null) {
			return;
		}
		// Before layout both sizes are 0, so a 24 dp bitmap is drawn.
		int size = Math.max(_view.getWidth(), _view.getHeight());
		if (size <= 0) {
			size = dpToPx(24);
		}
		_view.setImageBitmap(createCheckmarkBitmap(size, _checked));
		// The bitmap is drawn in white, and the SRC_IN filter replaces that white with _color
		// wherever the bitmap has ink.
		_view.setColorFilter(_color, PorterDuff.Mode.SRC_IN);
	}

	public static void setCheckmarkIconDefault(ImageView _view, boolean _checked) {
		setCheckmarkIcon(_view, DesignTheme.getActionIconColor(), _checked);
	}

	private static Bitmap createCheckmarkBitmap(int _size, boolean _checked) {
		Bitmap bitmap = Bitmap.createBitmap(_size, _size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.STROKE);
		// The stroke is a twelfth of the size with a minimum of 1 px, so a 48 px icon gets a 4 px
		// line.
		float stroke = Math.max(1f, _size / 12f);
		paint.setStrokeWidth(stroke);
		// The box is inset 15% on each side, so at 48 px it spans 7.2 to 40.8.
		RectF box = new RectF(_size * 0.15f, _size * 0.15f, _size * 0.85f, _size * 0.85f);
		canvas.drawRoundRect(box, stroke, stroke, paint);
		if (_checked) {
			Path tick = new Path();
			// The three tick points are fractions of the size, so the tick scales with the box.
			tick.moveTo(_size * 0.28f, _size * 0.52f);
			tick.lineTo(_size * 0.44f, _size * 0.68f);
			tick.lineTo(_size * 0.74f, _size * 0.34f);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeJoin(Paint.Join.ROUND);
			canvas.drawPath(tick, paint);
		}
		return bitmap;
	}

	///endregion

	///region Bitmaps

	public static Bitmap scaleBitmap(Bitmap _bitmap, int _width, int _height) {
		if (_bitmap == null || _width <= 0 || _height <= 0) {
			return _bitmap;
		}
		// A bitmap already at the requested size is returned as the same instance, not as a copy.
		if (_bitmap.getWidth() == _width && _bitmap.getHeight() == _height) {
			return _bitmap;
		}
		return Bitmap.createScaledBitmap(_bitmap, _width, _height, true);
	}

	/** Scales to fit inside _width x _height, keeping the aspect ratio. */
	public static Bitmap resizeBitmap(Bitmap _bitmap, int _width, int _height) {
		if (_bitmap == null || _width <= 0 || _height <= 0) {
			return _bitmap;
		}
		// The smaller ratio keeps both sides inside the bounds: 400x200 into 100x100 gives scale
		// 0.25 and a 100x50 result.
		float scale = Math.min((float) _width / _bitmap.getWidth(), (float) _height / _bitmap.getHeight());
		// The minimum of 1 stops a very thin image from rounding to a zero-sized side.
		int w = Math.max(1, Math.round(_bitmap.getWidth() * scale));
		int h = Math.max(1, Math.round(_bitmap.getHeight() * scale));
		return scaleBitmap(_bitmap, w, h);
	}

	/** Crops the centre square and scales it to _size x _size. */
	public static Bitmap resizeBitmapSquare(Bitmap _bitmap, int _size) {
		return fillBitmapToSize(_bitmap, _size, _size);
	}

	/** Scales to cover _width x _height and crops the overflow evenly from both sides. */
	public static Bitmap fillBitmapToSize(Bitmap _bitmap, int _width, int _height) {
		if (_bitmap == null || _width <= 0 || _height <= 0) {
			return _bitmap;
		}
		if (_bitmap.getWidth() == _width && _bitmap.getHeight() == _height) {
			return _bitmap;
		}
		Bitmap result = Bitmap.createBitmap(_width, _height, Bitmap.Config.ARGB_8888);
		RectF bounds = new RectF();
		// A null source rectangle draws the whole bitmap into the covering bounds, and the canvas
		// clips whatever falls outside.
		fitBitmapRect(_bitmap, 0, 0, _width, _height, bounds);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(_bitmap, null, bounds, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
		return result;
	}

	/** Sets _bounds to the bitmap scaled to cover the rectangle, centred on it (it may overflow). */
	public static void fitBitmapRect(Bitmap _bitmap, float _left, float _top, float _width, float _height, RectF _bounds) {
		// The larger ratio covers both sides: 400x200 into 100x100 gives scale 0.5, so 200x100 at
		// left -50, cutting 50 px from each side.
		float scale = Math.max(_width / _bitmap.getWidth(), _height / _bitmap.getHeight());
		float w = _bitmap.getWidth() * scale;
		float h = _bitmap.getHeight() * scale;
		float left = _left + (_width - w) / 2f;
		float top = _top + (_height - h) / 2f;
		_bounds.set(left, top, left + w, top + h);
	}

	public static Bitmap copyBitmap(Bitmap _bitmap) {
		if (_bitmap == null) {
			return null;
		}
		// getConfig can return null for some bitmaps, so ARGB_8888 is used then; the copy is
		// mutable.
		Bitmap.Config config = _bitmap.getConfig() != null ? _bitmap.getConfig() : Bitmap.Config.ARGB_8888;
		return _bitmap.copy(config, true);
	}

	public static Bitmap createColorBitmap(int _size, int _color) {
		Bitmap bitmap = Bitmap.createBitmap(_size, _size, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(_color);
		return bitmap;
	}

	/** A filled circle of the colour with a thin grey ring, so light colours stay visible. */
	public static Bitmap createCircleWithBorder(int _size, int _color) {
		Bitmap bitmap = Bitmap.createBitmap(_size, _size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The border is a 24th of the size with a minimum of 1 px. At 48 px the fill has radius 22
		// and the 2 px ring is centred at 23, so it reaches the edge.
		float border = Math.max(1f, _size / 24f);
		float radius = _size / 2f;
		paint.setColor(_color);
		canvas.drawCircle(radius, radius, radius - border, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(border);
		paint.setColor(Color.GRAY);
		canvas.drawCircle(radius, radius, radius - border / 2f, paint);
		return bitmap;
	}

	/** A copy with every pixel in the colour, keeping the alpha (shape) of the source. */
	public static Bitmap applyLightingFilter(Bitmap _bitmap, int _color) {
		// A multiply of 0 and an add of _color sets every pixel's RGB to the color while the
		// source alpha is kept.
		return filterBitmap(_bitmap, new LightingColorFilter(0, _color));
	}

	public static Bitmap tintBitmap(Bitmap _bitmap, int _color) {
		// SRC_IN keeps the source shape and also multiplies in the color's own alpha.
		return filterBitmap(_bitmap, new PorterDuffColorFilter(_color, PorterDuff.Mode.SRC_IN));
	}

	private static Bitmap filterBitmap(Bitmap _bitmap, android.graphics.ColorFilter _filter) {
		if (_bitmap == null) {
			return null;
		}
		// The result is a new bitmap, and the source is left unchanged.
		Bitmap result = Bitmap.createBitmap(_bitmap.getWidth(), _bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		paint.setColorFilter(_filter);
		new Canvas(result).drawBitmap(_bitmap, 0, 0, paint);
		return result;
	}

	public static Bitmap drawableToBitmap(Drawable _drawable, int _width, int _height) {
		if (_drawable == null) {
			return null;
		}
		// The drawable is stretched to the given bounds; width and height must be positive for
		// createBitmap.
		Bitmap bitmap = Bitmap.createBitmap(_width, _height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		_drawable.setBounds(0, 0, _width, _height);
		_drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * Options with the largest power-of-two sample that keeps the image at least _sizeDp x
	 * density: the shorter side when it will be cropped square, else the longer. Reads the stream.
	 */
	public static BitmapFactory.Options getSampleOptionsForStream(InputStream _in, int _sizeDp, boolean _resizeLarger, boolean _resizeSquare) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		// A bounds-only decode fills outWidth and outHeight without allocating pixels; it consumes
		// the stream, which is why decodeUri reopens the uri.
		BitmapFactory.decodeStream(_in, null, bounds);
		return sampleOptions(bounds, targetPixels(_sizeDp), _resizeSquare);
	}

	private static int targetPixels(int _sizeDp) {
		// 48 dp at density 2.0 gives 96 px; a size of 0 or less gives -1, which turns off both
		// sampling and sizing.
		return _sizeDp <= 0 ? -1 : (int) (_sizeDp * AppConfig.getDensity());
	}

	private static BitmapFactory.Options sampleOptions(BitmapFactory.Options _bounds, int _targetPx, boolean _square) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		if (_targetPx > 0 && _bounds.outWidth > 0 && _bounds.outHeight > 0) {
			// Square output uses the shorter side, so the centre crop still reaches the target.
			int side = _square ? Math.min(_bounds.outWidth, _bounds.outHeight) : Math.max(_bounds.outWidth, _bounds.outHeight);
			// The sample only doubles while the sampled side stays at or above the target. For a
			// 1000 px side and a 96 px target it goes 2, 4, 8 and stops before 16, since 1000/16
			// is 62.
			while (side / (options.inSampleSize * 2) >= _targetPx) {
				options.inSampleSize *= 2;
			}
		}
		return options;
	}

	/**
	 * Scales a decoded bitmap to the target: a centre square when _square, else fitting its longer
	 * side. Smaller bitmaps are enlarged only when _resizeLarger.
	 */
	private static Bitmap sizeDecoded(Bitmap _bitmap, int _targetPx, boolean _resizeLarger, boolean _square) {
		if (_bitmap == null || _targetPx <= 0) {
			return _bitmap;
		}
		int longer = Math.max(_bitmap.getWidth(), _bitmap.getHeight());
		// Without _resizeLarger, a bitmap whose longer side already fits is not enlarged: it is
		// returned as is, or cropped to a square of its shorter side.
		if (!_resizeLarger && longer <= _targetPx) {
			return _square ? resizeBitmapSquare(_bitmap, Math.min(_bitmap.getWidth(), _bitmap.getHeight())) : _bitmap;
		}
		// Otherwise the bitmap is scaled to the target, so larger images always shrink and smaller
		// ones grow here.
		return _square ? resizeBitmapSquare(_bitmap, _targetPx) : resizeBitmap(_bitmap, _targetPx, _targetPx);
	}

	/** Decodes a drawable resource sampled and scaled to _sizeDp (see sizeDecoded for the flags). */
	public static Bitmap decodeResourceBitmap(Resources _res, int _resId, int _sizeDp, boolean _resizeLarger, boolean _resizeSquare) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		// The bounds pass measures the resource so the second decode can be sampled.
		BitmapFactory.decodeResource(_res, _resId, bounds);
		int target = targetPixels(_sizeDp);
		Bitmap bitmap = BitmapFactory.decodeResource(_res, _resId, sampleOptions(bounds, target, _resizeSquare));
		return sizeDecoded(bitmap, target, _resizeLarger, _resizeSquare);
	}

	/** A drawable resource at _sizeDp, its longer side fitted (a centre square when _square). */
	public static Bitmap getResourceBitmap(Resources _res, int _resId, int _sizeDp, boolean _square) {
		// Resources are enlarged when smaller than the target, because _resizeLarger is true.
		return decodeResourceBitmap(_res, _resId, _sizeDp, true, _square);
	}

	private static Bitmap decodeUri(Context _context, Uri _uri, int _sizeDp, boolean _square) {
		if (_context == null || _uri == null) {
			return null;
		}
		InputStream in = null;
		try {
			in = _context.getContentResolver().openInputStream(_uri);
			// The stream is consumed by the bounds pass, so it is closed and the uri is opened a
			// second time for the real decode.
			BitmapFactory.Options options = getSampleOptionsForStream(in, _sizeDp, true, _square);
			closeQuietly(in);
			in = _context.getContentResolver().openInputStream(_uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			// Uri images are never enlarged, unlike getResourceBitmap.
			return sizeDecoded(bitmap, targetPixels(_sizeDp), false, _square);
		} catch (Exception e) {
			DebugLog.log(LogCategory.GRAPHICS, "Utility", "loadBitmap " + _uri + " failed: " + e);
			return null;
		} finally {
			closeQuietly(in);
		}
	}

	/** Decodes a content, file or android.resource uri (or a file path) at _sizeDp; null if it can't be read. */
	public static Bitmap loadBitmapFromUriString(Context _context, String _uri, int _sizeDp, boolean _square) {
		if (isEmpty(_uri)) {
			return null;
		}
		// A string starting with '/' is treated as a file path, and anything else is parsed as a
		// uri.
		Uri uri = _uri.startsWith("/") ? Uri.fromFile(new File(_uri)) : Uri.parse(_uri);
		return decodeUri(_context, uri, _sizeDp, _square);
	}

	public static Bitmap loadScaledBitmap(Context _context, File _file, int _sizeDp, boolean _square) {
		if (_file == null || !_file.exists()) {
			return null;
		}
		return decodeUri(_context, Uri.fromFile(_file), _sizeDp, _square);
	}

	/** The picked image of a result intent (its data uri, or the camera's "data" thumbnail). */
	public static Bitmap getBitmapFromIntent(Context _context, Intent _data, int _sizeDp) {
		if (_data == null) {
			return null;
		}
		if (_data.getData() != null) {
			// A data uri is preferred over the extras.
			return decodeUri(_context, _data.getData(), _sizeDp, false);
		}
		if (_data.getExtras() != null && _data.getExtras().get("data") instanceof Bitmap) {
			// The camera thumbnail is returned as delivered, without scaling to _sizeDp.
			return (Bitmap) _data.getExtras().get("data");
		}
		return null;
	}

	/** Turns the bitmap upright by the EXIF orientation stored in the file. */
	public static Bitmap rotateBitmapByExif(File _file, Bitmap _bitmap) throws IOException {
		if (_file == null || _bitmap == null) {
			return _bitmap;
		}
		// A missing orientation tag reads as normal, so the bitmap is returned unchanged.
		int orientation = new ExifInterface(_file.getAbsolutePath())
				.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		int degrees = 0;
		if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
			degrees = 90;
		} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
			degrees = 180;
		} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
			degrees = 270;
		}
		// Other orientation values, the mirrored ones included, leave the bitmap as is.
		if (degrees == 0) {
			return _bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// A new bitmap is created; its width and height are swapped for 90 and 270 degrees.
		return Bitmap.createBitmap(_bitmap, 0, 0, _bitmap.getWidth(), _bitmap.getHeight(), matrix, true);
	}

	///endregion

	///region Text measuring

	/** Where a text sits in a width: xPos centres it, leftSpace is the blank before its first glyph. */
	public static class TextOffsets {
		public float xPos;
		public float leftSpace;
	}

	public static TextOffsets computeTextOffsets(String _text, float _width, Paint _paint) {
		TextOffsets offsets = new TextOffsets();
		Rect bounds = new Rect();
		_paint.getTextBounds(_text, 0, _text.length(), bounds);
		// xPos comes from the advance width while leftSpace comes from the ink bounds, so the two
		// use different measurements.
		offsets.xPos = getTextXOffset(_text, _width, _paint);
		offsets.leftSpace = bounds.left;
		return offsets;
	}

	public static float measureTextWidth(String _text, Paint _paint) {
		// A null text measures 0, so getTextXOffset then returns half the width.
		return _text == null ? 0f : _paint.measureText(_text);
	}

	/** The left offset that centres the text in the width. */
	public static float getTextXOffset(String _text, float _width, Paint _paint) {
		// A width of 100 and a text of 40 px give an offset of 30.
		return (_width - measureTextWidth(_text, _paint)) / 2f;
	}

	private static Rect textBounds(String _text, Paint _paint) {
		Rect bounds = new Rect();
		// An empty text leaves the Rect at zero, so the height, top and bottom all come out as 0.
		if (!isEmpty(_text)) {
			_paint.getTextBounds(_text, 0, _text.length(), bounds);
		}
		return bounds;
	}

	/** Height of the inked area of the text. */
	public static float getTextHeight(String _text, Paint _paint) {
		return textBounds(_text, _paint).height();
	}

	/** Top of the inked area relative to the baseline (negative above it). */
	public static float getTextTop(String _text, Paint _paint) {
		return textBounds(_text, _paint).top;
	}

	/** Bottom of the inked area relative to the baseline (the descent actually used). */
	public static float getTextBottom(String _text, Paint _paint) {
		return textBounds(_text, _paint).bottom;
	}

	/** Line height in pixels of text of _sp size. */
	public static float getTextLineHeight(int _sp) {
		Paint paint = new Paint();
		paint.setTextSize(spToPixels(_sp));
		// getFontSpacing is the paint's recommended line distance at that text size.
		return paint.getFontSpacing();
	}

	/** Height of the lines when drawn one font spacing apart. */
	public static float getLinesHeight(SparseArray<String> _lines, Paint _paint) {
		// Assumes keys 0 to n-1, as wrapTextToLines fills them; only the count of lines is used.
		return _lines == null ? 0f : _lines.size() * _paint.getFontSpacing();
	}

	/** The largest size from _maxSize down (in steps of 1) at which the text fits the width; sets it on the paint. */
	public static float fitTextSize(String _text, float _maxSize, float _width, Paint _paint) {
		float size = _maxSize;
		_paint.setTextSize(size);
		// Shrinks by 1 px per step and stops at 1 even if the text is still too wide; a null text
		// keeps _maxSize.
		while (size > 1f && _text != null && _paint.measureText(_text) > _width) {
			size -= 1f;
			_paint.setTextSize(size);
		}
		return size;
	}

	/**
	 * Fills _lines (keys 0, 1, ...) with the text wrapped at spaces to the width, keeping line
	 * breaks; a word too long for a line is cut. Stops after _maxLines lines.
	 */
	public static void wrapTextToLines(SparseArray<String> _lines, String _text, int _maxLines, float _width, Paint _paint) {
		// Cleared first, so the same SparseArray can be reused on each call.
		_lines.clear();
		if (isEmpty(_text)) {
			return;
		}
		// split drops trailing newlines. An empty paragraph still runs the loop once and stores ""
		// as a blank line: count becomes 1 and substring(0, 0) is empty.
		for (String paragraph : _text.split("\n")) {
			String rest = paragraph.trim();
			do {
				// Checked before every line, so reaching the limit drops the rest of the text.
				if (_lines.size() >= _maxLines) {
					return;
				}
				// breakText returns how many leading characters fit in the width.
				int count = _paint.breakText(rest, true, _width, null);
				if (count < rest.length()) {
					// lastIndexOf searches back from count itself, so a space just after the
					// fitting part is found. With no space the word is cut at count.
					int space = rest.lastIndexOf(' ', count);
					if (space > 0) {
						count = space;
					}
				}
				// At least one character is taken so the loop always advances, even when no
				// character fits the width.
				count = Math.max(1, count);
				// The key is the current size, which gives 0, 1, 2 and so on; trimming removes the
				// space at the break.
				_lines.put(_lines.size(), rest.substring(0, Math.min(count, rest.length())).trim());
				rest = rest.substring(Math.min(count, rest.length())).trim();
			} while (rest.length() > 0);
		}
	}

	public static void wrapWordsToLines(SparseArray<String> _lines, String _text, float _width, Paint _paint) {
		// Integer.MAX_VALUE effectively removes the line limit.
		wrapTextToLines(_lines, _text, Integer.MAX_VALUE, _width, _paint);
	}

	///endregion
}
