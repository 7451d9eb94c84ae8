package com.oblavia.android.apps.live.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DebugLog.LogCategory;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.Event;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.EventTextFormatter;
import com.oblavia.android.apps.live.framework.HttpGraphClient;
import com.oblavia.android.apps.live.framework.HttpGraphRequest;
import com.oblavia.android.apps.live.framework.HttpGraphResponse2;
import com.oblavia.android.apps.live.framework.JsonUtils;
import com.oblavia.android.apps.live.framework.NetworkMonitor;
import com.oblavia.android.apps.live.framework.StatusBarNotification;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.ConnChangedManager;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Class presenting a daily quote.
 *
 * Use getCachedQuote() to return the current instance - or null if it has not
 * yet been downloaded - and start a request using requestDailyQuote() to build
 * up the cache. When the request is complete an event_newDailyQuote is sent.
 */
public class Tech149DailyQuote implements Parcelable {
	/**
	 * Milliseconds in one day (24 × 60 × 60 × 1000 = 86400000), used as the maximum age of the
	 * cached response and for the file cache freshness check.
	 */
	private static final String TAG = "Tech149DailyQuote";
	private static final String DAILYQUOTE_BASE = "dailyquote_";
	private static final long DQ_CACHE_MAXAGE = 86400000L;

	public static final String ORIGINATOR_GREETINGS = "shareGreetings";
	private static final String ORIGINATOR_FMAIN = "fragmentMain";
	private static final String ORIGINATOR_NOTIF = "notification";
	public static final String KEY_REQUEST = "request";
	public static final String KEY_ORIGINATOR = "originator";
	private static final String KEY_DATE = "dateKey";
	public static final String KEY_LANG = "language";

	private static final String KEY_NOTIFSHOWCNT = "notifShowCnt";
	private static final String KEY_NOTIFDISMCNT = "notifDismCnt";
	private static final String KEY_NOTIFVIEWCNT = "notifViewCnt";
	private static final String KEY_EXPANDCNT = "expandCnt";

	/**
	 * Show modes are bit flags stored under "dailyQuoteShow". SHOW_NEVER (0) disables everything,
	 * and SHOW_NOTIFY is added on top of SHOW_ALWAYS, so 2 means shown without notification and 6
	 * means shown with notification.
	 */
	private static final int SHOW_NEVER = 0;
	private static final int SHOW_ALWAYS = 2;
	private static final int SHOW_NOTIFY = 4;
	
    // Static cache of quotes by date key, guarded by sContentLock.
	private static Map<String, Tech149DailyQuote> sContentCache = new HashMap<>();
	private static final Object sContentLock = new Object();

	private String mKey = null;
	/**
	 * -1 means the response had no color. For the background it is an index into sColorArray, not
	 * a color value.
	 */
	private int mBgColor = -1;
	private int mFgColor = -1;
	private String mText = null;
	private String mAuthor = null;
	private String mAuthorInfo = null;
	private String mBgImage = null;
	private String mLanguage = null;

	public String getAuthor() {
		return mAuthor;
	}
	public String getAuthorInfo() {
		return mAuthorInfo;
	}
	/**
	 * Falls back to the theme color when no index was sent or the index is outside 0..19.
	 */
	public int getBgColor() {
		if (mBgColor == -1)
			return DesignTheme.getActionIconColor();
		return colorAt(mBgColor);
	}
	/**
	 * Returns the raw value, which is -1 when the response had no fg_color.
	 */
	public int getFgColor() {
		return mFgColor;
	}
    public String getText(){
        return mText;
    }

	/**
	 * Tech149DailyQuote is a parcelable so it can be saved and restored.
	 */
	public static final Parcelable.Creator<Tech149DailyQuote> CREATOR = new Creator<Tech149DailyQuote>() {
		@Override
		public Tech149DailyQuote createFromParcel(Parcel parcel) {
			// Fields must be read in exactly the order writeToParcel() writes them.
			Tech149DailyQuote content = new Tech149DailyQuote();
			content.mKey = parcel.readString();
			content.mBgColor = parcel.readInt();
			content.mFgColor = parcel.readInt();
			content.mText = parcel.readString();
			content.mAuthor = parcel.readString();
			content.mAuthorInfo = parcel.readString();
			content.mBgImage = parcel.readString();
			content.mLanguage = parcel.readString();
			
			return content;
		}
		@Override
		public Tech149DailyQuote[] newArray(int size) {
			return new Tech149DailyQuote[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// Null strings are written as "", so after a round trip a missing field reads back as an
		// empty string rather than null.
		parcel.writeString(mKey != null ? mKey : "");
        parcel.writeInt(mBgColor);
        parcel.writeInt(mFgColor);
		parcel.writeString(mText != null ? mText : "");
		parcel.writeString(mAuthor != null ? mAuthor : "");
		parcel.writeString(mAuthorInfo != null ? mAuthorInfo : "");
		parcel.writeString(mBgImage != null ? mBgImage : "");
		parcel.writeString(mLanguage != null ? mLanguage : "");
	}

	/**
     * Increment the notification dismiss count, which is sent with the quote request.
	 *
	 * @return the new count
	 */
	public static int incrementNotifDismissCount(Context context) {
		// The profile key names are shared with buildRequest(), which sends these counters to the
		// server; renaming one here drops it from the request.
		int cnt = Tech149Profile.getInt(context, "dailyQuoteNotificationDismiss", 0);
		cnt++;
		Tech149Profile.setInt(context, "dailyQuoteNotificationDismiss", cnt);
		return cnt;
	}

	/**
	 * Increment the notificationView number.
	 */
	public static void incrementNotifViewCount(Context context) {
		int cnt = Tech149Profile.getInt(context, "dailyQuoteNotificationView", 0);
		cnt++;
		Tech149Profile.setInt(context, "dailyQuoteNotificationView", cnt);
	}

	/**
	 * Verify the object.
	 * @return True if the object is usable and matches the specified key.
	 */
	private boolean verifyKey(String askedKey) {
		// A quote with no text or no author is unusable even when the key matches.
		if(Utility.isEmpty(mText) || Utility.isEmpty(mAuthor))
			return false;
		return Utility.stringEquals(mKey, askedKey);
	}

	/**
	 * Request the quote asynchronously.
	 */
	public static void requestDailyQuote(final Context context) {
		final String dateKey = getDateKey();
		final String cacheKey = buildCacheKey(context, dateKey);
		
		HttpGraphRequest request = buildRequest(context, dateKey, false);
		request.setCacheTag(cacheKey);

		HttpGraphRequest.ResponseCallback callback = new HttpGraphRequest.ResponseCallback() {
			@Override
			public void onResponse(HttpGraphResponse2 response) {
				onQuoteResponse(dateKey, cacheKey, response);
			}
		};
		request.setCallback(callback);

		HttpGraphClient.submitAsync(request);
	}
	
	/**
	 * Fetch the quote blocking, using the cache.
	 * @return false on an I/O error.
	 */
	private static boolean fetchQuote(Context context, final String dateKey, final String cacheKey, boolean showNotif) {
		HttpGraphRequest request = buildRequest(context, dateKey, showNotif);
		HttpGraphResponse2 response = HttpGraphClient.executeBlockingWithCache(request, cacheKey, DQ_CACHE_MAXAGE);
		// Only an IOException counts as a failure to retry. Any other error is treated as done, so
		// notifyQuote() does not reschedule.
		if(response != null && (response.getException() instanceof IOException)){
			return false;
		}
		
		onQuoteResponse(dateKey, cacheKey, response);
		return true;
	}
	
	private static void onQuoteResponse(String dateKey, String cacheKey, HttpGraphResponse2 response) {
		// Clearing the cache entry keeps a bad or mismatched response from being served again for
		// up to a day by executeBlockingWithCache().
		if (!HttpGraphResponse2.isValid(response, 130, true)) {
			HttpGraphClient.clearCache(cacheKey);
			return;
		}
		JSONObject jsonData = response.getData();
		final Tech149DailyQuote quote = new Tech149DailyQuote(jsonData);
		// Rejects a quote for another day, e.g. a response for "4_3" when "5_3" was asked.
		if(!quote.verifyKey(dateKey)) {
			DebugLog.log(LogCategory.DATA, TAG, "ErrorVerifying key="+dateKey);
			HttpGraphClient.clearCache(cacheKey);
			return;
		}
		
		synchronized (sContentLock) {
			sContentCache.remove(dateKey);
			sContentCache.put(dateKey, quote);
		}

		// Published only after the map is updated, so listeners calling getCachedQuote() find the
		// new quote.
		Bundle bundle = new Bundle();
		bundle.putString(KEY_DATE, dateKey);
		EventBus.publish("event_newDailyQuote", bundle);
	}

	/**
	 * Build the quote from the "quote" object of the response data.
     */
	public Tech149DailyQuote(JSONObject jsonData) {
		// With no data or no "quote" object, all fields stay unset and verifyKey() fails.
		if (jsonData == null)
			return;

		JSONObject jsonQuote = JsonUtils.getJsonObject(jsonData, "quote");
		if(jsonQuote == null)
			return;

		mKey = JsonUtils.getString(jsonQuote, "key");
        mBgColor = JsonUtils.getInt(jsonQuote,"bg_color",-1);
        mFgColor = JsonUtils.getInt(jsonQuote,"fg_color",-1);
		mText = JsonUtils.getString(jsonQuote, "text");
		mAuthor = JsonUtils.getString(jsonQuote, "author");
		mAuthorInfo = JsonUtils.getString(jsonQuote, "author_info");
		mBgImage = JsonUtils.getString(jsonQuote, "bg_image");
		mLanguage = JsonUtils.getString(jsonQuote, "language");
    }
	
	/**
	 * Empty object for parcelable processing.
	 */
	private Tech149DailyQuote() {}
	
	/**
	 * Build a quote from text and author.
	 */
	public Tech149DailyQuote(String text, String author) {
		mText = text;
		mAuthor = author;
	}

	/**
	 * Build the quote request, including the notification statistics.
	 */
	private static HttpGraphRequest buildRequest(Context context, String dateKey, boolean showNotif) {
		// notifShowCnt is raised only in the request when a notification is about to be shown. The
		// stored count is raised by incrementNotifCount() only after show().
		int notifShowCnt = Tech149Profile.getInt(context, "dailyQuoteNotificationCnt", 0);
		int notifDismCnt = Tech149Profile.getInt(context, "dailyQuoteNotificationDismiss", 0);
		int notifViewCnt = Tech149Profile.getInt(context, "dailyQuoteNotificationView", 0);
		int expandCnt = Tech149Profile.getInt(context, "dailyQuoteExpandCnt", 0);

		String notif_originator = ORIGINATOR_FMAIN;
		if(showNotif){
			notifShowCnt++;
			notif_originator = ORIGINATOR_NOTIF;
		}
		
		// Build input data
		ContentValues values = new ContentValues();
		values.put(KEY_DATE, dateKey);
		values.put(KEY_LANG, getLanguage(context));
		values.put(KEY_ORIGINATOR, notif_originator);
		
		values.put(KEY_NOTIFSHOWCNT, notifShowCnt);
		values.put(KEY_NOTIFDISMCNT, notifDismCnt);
		values.put(KEY_NOTIFVIEWCNT, notifViewCnt);
		values.put(KEY_EXPANDCNT, expandCnt);
		
		// build the request
        HttpGraphRequest request = new HttpGraphRequest(130, values);
        request.setCacheMaxAge(DQ_CACHE_MAXAGE);
		return request;
	}

	/**
	 * Get the key we use to build up the cache map - contains day and month.
	 */
	public static String getDateKey() {
		Calendar cal = Calendar.getInstance();
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int month = cal.get(Calendar.MONTH)+1;
		return String.format(Locale.US,"%d_%d", day, month);
	}

	/**
	 * Cache key for the quote of the given date in the current language.
	 */
	private static String buildCacheKey(Context context, String dateKey) {
		// E.g. "dailyquote_de_5_3". The file cache is per language and date, unlike the in-memory
		// map.
		return DAILYQUOTE_BASE + getLanguage(context) + "_" + dateKey;
	}
	
	/**
	 * Clear the cache quotes.
	 */
	private static void clearCache() {
		synchronized (sContentLock) {
			sContentCache.clear();
		}
	}

	/**
	 * Set the language we use: "de" for German, anything else becomes "en".
	 */
	public static void setLanguage(Context context, String language) {
		if(Utility.stringEquals(language, "de"))
			language = "de";
		else
			language = "en";
		Tech149Profile.setString(context, "dailyQuoteLanguage", language, false);
		clearCache();
	}

	/**
	 * Get the language we use.
	 */
	public static String getLanguage(Context context) {
		String language = Tech149Profile.getString(context, "dailyQuoteLanguage");
		if(language == null) {
			// With no stored choice, German is used only when the app language is German.
			language = "de";
			if(!AppConfig.isLanguage("de"))
				language = "en";
		}
		return language;
	}

	/**
	 * Show the daily quote notification if enabled and not yet fetched.
	 * @return false if it has to be rescheduled.
	 */
	public static boolean notifyQuote(Context context) {
		if(!shouldNotify(context)){
			DebugLog.log(LogCategory.EXTSERVICE, TAG, "Not notifying quote, notifyMe=false");
			return true;
		}

		final String dateKey = getDateKey();
		final String cacheKey = buildCacheKey(context, dateKey);
		
		Tech149DailyQuote quote = getCachedQuote();
		// A quote already loaded today means the user has seen it, so no notification.
		if(quote != null){
			DebugLog.log(LogCategory.EXTSERVICE, TAG, "Not notifying quote, memory cached. key="+getDateKey());
			return true;
		}
		
		// skip if the file cache holds fresh data
		if(Event.isFresh(cacheKey, DQ_CACHE_MAXAGE)){
			DebugLog.log(LogCategory.EXTSERVICE, TAG, "Not notifying quote, file cached. key="+getDateKey());
			return true;
		}

		// check connectivity and reschedule if we are not online
		NetworkMonitor.updateConnected(context);
		if(!NetworkMonitor.isConnected2()){
			ConnChangedManager.scheduleConnChanged(context, 2);
			return false;
		}

		// try to fetch the quote
		if(!fetchQuote(context, dateKey, cacheKey, true)){
			ConnChangedManager.scheduleConnChanged(context, 2);
			return false;
		}
		
		// make sure the quote is loaded into cache else skip it
		quote = getCachedQuote();
		if(quote == null){
			DebugLog.log(LogCategory.EXTSERVICE, TAG, "Not notifying quote, could not load. key="+getDateKey());
			return true;
		}

		// format the message
		Resources resources = context.getResources();
		String title = resources.getString(R.string.dailyQuote_notificationTitle);
		String formatString = resources.getString(R.string.dailyQuote_notificationContent);
		// The format string takes the text first and the author second.
		String message = String.format(Locale.US, formatString, quote.getText(), quote.getAuthor());

		// build icon
		Bitmap notifIcon = null;
		if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.LOLLIPOP) {
			notifIcon = BitmapFactory.decodeResource(resources, R.drawable.notification_icon_quote_blue, null);
			int largeSize = StatusBarNotification.getLargeIconSize(context);
			notifIcon = Utility.scaleBitmap(notifIcon, largeSize, largeSize);
		} else {
			notifIcon = BitmapFactory.decodeResource(resources, R.drawable.notification_icon_quote, null);
		}

		// send and return
		StatusBarNotification notif = new StatusBarNotification(context, "channelDailyQuote");
		notif.setActionWithParams("com.oblavia.android.apps.live.MainActivity_intentActionDailyQuote", null);
		notif.showDeleteAction(context, 133);
		notif.setLargeIcon(notifIcon);
		notif.setStyle(EventTextFormatter.buildStyle(context, notifIcon));
		notif.show(context, title, message);

		DebugLog.log(LogCategory.EXTSERVICE, TAG, "Notified quote key="+dateKey);
		incrementNotifCount(context);
		return true;
	}

	/**
	 * Increase the number of notifications we have done.
	 */
	private static void incrementNotifCount(Context context) {
		int cnt = Tech149Profile.getInt(context, "dailyQuoteNotificationCnt", 0);
		cnt++;
		Tech149Profile.setInt(context, "dailyQuoteNotificationCnt", cnt);
	}
	
	public static Tech149DailyQuote getCachedQuote() {
		synchronized(sContentLock) {
			return sContentCache.get(getDateKey());
		}
	}

	/**
	 * Toggle between never and always showing the daily quote.
	 */
	public static void toggleShowMode(Context context) {
		// Always writes 0 or 2, so turning showing on again also leaves notify off.
		boolean isEnabled = isShowEnabled(context);
        Tech149Profile.setInt(context, "dailyQuoteShow", 
                          isEnabled ? SHOW_NEVER : SHOW_ALWAYS, 
                          false);
	}

	/**
	 * Whether the notify flag is set.
	 */
	public static boolean shouldNotify(Context context) {
		int showModes= Tech149Profile.getInt(context, "dailyQuoteShow", getDefaultShowMode());
		return Utility.hasFlag(showModes, SHOW_NOTIFY);
	}

	/**
	 * The default has no SHOW_NOTIFY bit, so notifications are off until toggled on.
	 */
	private static int getDefaultShowMode() {
        return SHOW_ALWAYS;
    }

    /**
	 * Whether the daily quote is shown at all.
	 */
	public static boolean isShowEnabled(Context context) {
		return Tech149Profile.getInt(context, "dailyQuoteShow", getDefaultShowMode()) != SHOW_NEVER;
	}
	/**
	 * Toggle the notify flag unless showing is disabled.
	 */
	public static void toggleNotifyFlag(Context context) {
		int showModes = Tech149Profile.getInt(context, "dailyQuoteShow", getDefaultShowMode());
		// 0 and 4 here are SHOW_NEVER and SHOW_NOTIFY. While showing is disabled the flag cannot
		// be set; otherwise XOR flips 2 to 6 and 6 to 2.
		if (showModes == 0) return;
		showModes = showModes ^ 4; //toggle

		Tech149Profile.setInt(context, "dailyQuoteShow", showModes, false);
	}

	/**
	 * Background colors selected by the quote's color index.
	 */
	private static final int[] sColorArray = {
			ThemeColors.PALETTE_COLOR_0,
			ThemeColors.PALETTE_COLOR_1,
			ThemeColors.PALETTE_COLOR_2,
			ThemeColors.PALETTE_COLOR_3,
			ThemeColors.PALETTE_COLOR_4,
			ThemeColors.PALETTE_COLOR_5,
			ThemeColors.PALETTE_COLOR_6,
			ThemeColors.PALETTE_COLOR_7,
			ThemeColors.PALETTE_COLOR_8,
			ThemeColors.PALETTE_COLOR_9,
			ThemeColors.PALETTE_COLOR_10,
			ThemeColors.PALETTE_COLOR_11,
			ThemeColors.PALETTE_COLOR_12,
			ThemeColors.PALETTE_COLOR_13,
			ThemeColors.PALETTE_COLOR_14,
			ThemeColors.PALETTE_COLOR_15,
			ThemeColors.PALETTE_COLOR_16,
			ThemeColors.PALETTE_COLOR_17,
			ThemeColors.PALETTE_COLOR_18,
			ThemeColors.PALETTE_COLOR_19
	};

	private int colorAt(int index) {
		if(index >= 0 && index < sColorArray.length)
			return sColorArray[index];
		else
			return DesignTheme.getActionIconColor();
	}

	public static void incrementExpandCount(Context context) {
		int cnt = Tech149Profile.getInt(context, "dailyQuoteExpandCnt", 0);
		cnt++;
		Tech149Profile.setInt(context, "dailyQuoteExpandCnt", cnt);
	}
}
