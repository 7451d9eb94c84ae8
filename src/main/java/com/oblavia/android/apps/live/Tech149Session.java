/*
 * Tracks the signed-in user's session as a state (none, pending, logged in), a persisted token and
 * a cached user. One process-wide active session is kept in a static guarded by a lock. A session
 * starts pending when a stored token exists. getValidSession promotes it by loading from cache the
 * user whose id prefixes the token, optionally followed by a server sync. An OK sync response
 * applies account, calendar, category and config data, while DB_NOSESSION clears the token. The
 * class is Parcelable so screens can save and restore the session through a Bundle.
 */
package com.oblavia.android.apps.live;

import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.oblavia.android.apps.live.calutil.CalendarUtil;
import com.oblavia.android.apps.live.calutil.SpecialCalendars;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.ActivityStateHelper;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.HttpGraphClient;
import com.oblavia.android.apps.live.framework.HttpGraphRequest;
import com.oblavia.android.apps.live.framework.HttpGraphResponse2;
import com.oblavia.android.apps.live.framework.JsonUtils;
import com.oblavia.android.apps.live.framework.NetworkMonitor;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.integration.CalDavAccounts;
import com.oblavia.android.apps.live.integration.FacebookMessenger;
import com.oblavia.android.apps.live.integration.GCMRegistrationIntentService;
import com.oblavia.android.apps.live.integration.GoogleAccountSync;
import com.oblavia.android.apps.live.integration.MicrosoftAzureManager;
import com.oblavia.android.apps.live.model.Tech149App;
import com.oblavia.android.apps.live.model.Tech149Category;
import com.oblavia.android.apps.live.model.Tech149Profile;
import com.oblavia.android.apps.live.model.Tech149User;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;

public class Tech149Session implements Parcelable
{
	/**
	 * Guards reads and writes of activeSession.
	 */
	private static final Object lock = new Object();
	private static Tech149Session activeSession = null;
	/**
	 * Set by requestServerSync so the response handler, which may run on another thread, has a
	 * context. It holds the application context when one is available.
	 */
	private static volatile Context appContext = null;

	/**
	 * Falls back to the given context if getApplicationContext returns null. A null argument
	 * leaves the stored context unchanged.
	 */
	private static void setAppContext(Context context) {
		if(context != null) {
			Context tmpContext = context.getApplicationContext();
			if (tmpContext != null)
				context = tmpContext;

			appContext = context;
		}
	}

	public static boolean isTrialUser() {
		Tech149Session session = getActiveSession();
		if (session == null)
			return false;

		Tech149User user = session.user;
		if (user == null)
			return false;

		return user.isTrial();
	}

	private void loadSessionToken(Context context) {
		sessionToken = Tech149Profile.getString(context, "sessionToken");
	}

	public static void saveInstanceStateStatic(Bundle bundle)
	{
		Tech149Session session = activeSession;
		if (session == null)
			return;

		session.saveInstanceState(bundle);
	}
	
	/**
	 * Responses not of request type 4 are ignored. DB_NOSESSION only clears the token and leaves
	 * state and the active session untouched. Any other status, or OK with no data, is only
	 * logged.
	 */
	private void handleServerResponse(HttpGraphResponse2 response, boolean async)
	{
		if(!response.validateRequestType(4))
			return;

		String serverStatus = response.getStatus();
		JSONObject responseData = response.getData();
		if(Utility.stringEquals(serverStatus, "DB_NOSESSION"))
		{
			clearSessionToken(appContext);
			DebugLog.log(DebugLog.LogCategory.DATA, "Tech149Session", "No session for token anymore on server:" + sessionToken);
		}
		else if(Utility.stringEquals(serverStatus, "OK") && responseData != null)
		{
			applyServerData(appContext, responseData, async);
		}
		else
			DebugLog.log(DebugLog.LogCategory.DATA, "Tech149Session", "serverStatus received=" + serverStatus);
	}

	/**
	 * Sends the token as request type 6 with no callback. logout calls this before clearing the
	 * token, so the request still carries its value.
	 */
	private void sendSessionToken() {
		ContentValues parameters = new ContentValues();
		parameters.put("session_token", sessionToken);
		HttpGraphRequest httpReq = new HttpGraphRequest(6, parameters);
		HttpGraphClient.submitAsync(httpReq);
	}

	/**
	 * Only the assignment is under the lock; the later checks read the field again. An active
	 * session loads the profile, and a null one invalidates it. A user id of 0 or less is logged
	 * and the buffer flushed at once.
	 */
	private static void setActiveSession(Context context, Tech149Session session) {
		synchronized(lock) {
			if(session != activeSession) {
				activeSession = session;
			}
		}

		Tech149Session tmpSession = activeSession;
		if(tmpSession != null && tmpSession.getUserId() <= 0) {
			DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "Tech149Session", "Fuck. Set a session active which has userId <= 0");
			DebugLog.flushBuffer();
		}

		if(activeSession != null) {
			Tech149Profile.load(context);
		}
		else {
			Tech149Profile.invalidate();
		}
	}

	/**
	 * -1 marks a missing server value and keeps the stored flags.
	 */
	private void saveSessionFlags(Context context, int serverSessionFlags) {
		if(serverSessionFlags == -1)
			return;
		Tech149Profile.setInt(context, "sessionFlags", serverSessionFlags, false);
	}

	private void clearSessionToken(Context context) {
		sessionToken = null;
		Tech149Profile.setSystemString(context, "sessionToken", null);
	}

	/**
	 * Always one of the STATE_ constants declared at the end of the class.
	 */
	private int state;
	private Tech149User user;
	private String sessionToken;
	
	/**
	 * Reads the stored token. A non-empty token makes the session pending, otherwise it stays
	 * none. The session is not made active here; that happens in loadFromCache or applyServerData.
	 */
	public Tech149Session(Context context) {
		super();

		state = STATE_NONE;
		user = null;

		sessionToken = null;

		loadSessionToken(context);
		if(!Utility.isEmpty(sessionToken))
			state = STATE_PENDING;
	}
	
	/**
	 * Used only by CREATOR, which fills every field from the parcel, so nothing is read from the
	 * profile.
	 */
	private Tech149Session() {
		super();

		state = STATE_NONE;
		user = null;
		sessionToken = null;
	}

	public static Tech149Session getActiveSession() {
		synchronized(lock) {
			return activeSession;
		}
	}

	/**
	 * A session found in the bundle replaces the active one. With no bundle or no entry, the
	 * current active session is returned unchanged.
	 */
	public static Tech149Session restoreSession(Context context, Bundle savedInstance) {
		if(savedInstance == null)
			return getActiveSession();

		Tech149Session tmpSession = savedInstance.getParcelable("Tech149Session_parcelKey");
		if(tmpSession == null)
			return getActiveSession();

		DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "Tech149Session", "Session restored from savedInstance, state:" + tmpSession.state);
		setActiveSession(context, tmpSession);
		return getActiveSession();
	}

	public static Tech149Session getSession(Context context, String originator) {
		return getValidSession(context, originator, true);
	}

	/**
	 * Reuses the active session or builds one from the stored token. Only a pending session is
	 * loaded, and async is passed as requestSync. So true, as getSession passes, runs a blocking
	 * server sync on the calling thread after the cache load. Returns null unless the session ends
	 * up logged in.
	 */
	public static Tech149Session getValidSession(Context context, String originator, boolean async) {
		Tech149Session session = getActiveSession();
		if(session == null)
			session = new Tech149Session(context);

		if(!session.isLoggedIn() && session.isPending()) {
			NetworkMonitor.updateConnected(context);
			session.loadFromCache(context, originator, false, async);
		}

		if(!session.isLoggedIn())
			return null;

		return session;
	}

	// the token starts with the user id, followed by "_"
	private long parseUserIdFromToken() {
		// Example: "42_abc" gives 42, and a token without "_" gives -1. A non-numeric prefix makes
		// Long.valueOf throw NumberFormatException.
		String token = sessionToken;
		if(token == null)
			return -1;

		String[] tokenParts = token.split("_");
		if(tokenParts.length < 2)
			return -1;

		return Long.valueOf(tokenParts[0]);
	}
	
	public boolean isLoggedIn() {
		return state == STATE_LOGGED_IN;
	}	
	
	public boolean isPending() {
		return state == STATE_PENDING;
	}

	/**
	 * Flags come from the profile and default to 0, so every flag tests false until the server has
	 * sent some.
	 */
	public boolean hasFlag(Context context, int flag) {
		int flags = getSessionFlags(context);
		return Utility.hasFlag(flags, flag);
	}	
	
	public void updateUser(Context context, JSONObject jsonUser) {
		if(user == null)
			return;
		
		user.updateCache(context, jsonUser);
	}
	
	/**
	 * Creates the user if needed, then marks the session logged in and active before storing the
	 * account, calendar, category, upgrade and config sections. A missing app_dbversion or
	 * session_flags is read as -1, and saveSessionFlags ignores that value.
	 */
	public void applyServerData(Context context, JSONObject jsonData, boolean async) {
		if(user == null)
			user = new Tech149User();

		user.updateCache(context, jsonData);
		state = STATE_LOGGED_IN;

		setActiveSession(context, this);

		GoogleAccountSync.storeAccountData(context, JsonUtils.getJsonObject(jsonData, "gauth_data"));
		MicrosoftAzureManager.storeAccountData(context, JsonUtils.getJsonObject(jsonData, "msauth_data"));
		CalDavAccounts.storeAccountData(context, JsonUtils.getJsonObject(jsonData, "caldav_data"), false);
		FacebookMessenger.saveThreads(context, JsonUtils.getJsonObject(jsonData, "fbmess_data"));
		SpecialCalendars.saveFromJson(context, JsonUtils.getJsonObject(jsonData, "special_cals"));

		JSONObject categoryData = JsonUtils.getJsonObject(jsonData, "category_data");
		Tech149Category.refreshFromServer(context, getUserId(), categoryData);

		ActivityStateHelper.storeUpgradeInfo(context, JsonUtils.getJsonObject(jsonData, "upgrade_info"));

		Tech149App.checkDbVersion(context, JsonUtils.getInt(jsonData, "app_dbversion", -1));

		saveSessionFlags(context, JsonUtils.getInt(jsonData, "session_flags", -1));
		GCMRegistrationIntentService.resendTokenIfChanged(context, JsonUtils.getString(jsonData, "gcm_server_hash"), async);

		DesignTheme.migrateDateViewColor(context);
		DesignTheme.migrateWidgetSizes(context);
	}
	
	/**
	 * Runs only while pending. If the token yields no user id or no cached user matches it, it
	 * returns and leaves the session pending, so getValidSession returns null. On success the
	 * session is logged in and active, and a sync follows only when requested.
	 */
	public void loadFromCache(Context context, String originator, boolean fromCurrentContext, boolean requestSync) {
		if(!isPending())
			return;

		long tokenUserId = parseUserIdFromToken();
		if(tokenUserId == -1) {
			DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "Tech149Session", "Could not get userId from token");
			return;
		}

		user = Tech149User.findByMasterId(context, tokenUserId);
		if(user == null) {
			DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "Tech149Session", "Could not load user from cache:" + tokenUserId);
			return;
		}
		DebugLog.log(DebugLog.LogCategory.EXTDEBUG, "Tech149Session", "Loaded user from cache, signupAppVersion=" + getSignupAppVersion());

		state = STATE_LOGGED_IN;
		setActiveSession(context, this);

		if(requestSync)
			requestServerSync(context, fromCurrentContext, originator);
	}

	public void saveInstanceState(Bundle savedInstance)
	{
		savedInstance.putParcelable("Tech149Session_parcelKey", this);
	}
	
	public void setSessionToken(Context context, String token) {
		sessionToken = token;
		Tech149Profile.setSystemString(context, "sessionToken", sessionToken, false);
	}

	/**
	 * The value is stored as the user's birthday, and only when it differs from the current one.
	 * It is then saved locally and pushed to the server.
	 */
	public void setUserId(Context context, long birthday) {
		if(user == null)
			return;

		if(user.getBirthday() == birthday)
			return;

		user.setBirthday(birthday);
		user.updateUser(context);
		user.pushToServer(context);
	}

	public void setUserNick(Context context, String nick) {
		if(user == null)
			return;

		user.setPictureUrlString(nick);
		user.updateUser(context);
	}

	/**
	 * Returns false with no writes when first, last and joined full name all match. Otherwise it
	 * saves locally, pushes to the server and returns true.
	 */
	public boolean updateUserNames(Context context, String firstName, String lastName) {
		if(user == null)
			return false;

		String fullName = Utility.joinNonEmpty(firstName, lastName, " ");
		if(Utility.stringEquals(user.getFirstName(), firstName)
			&& Utility.stringEquals(user.getLastName(), lastName)
			&& Utility.stringEquals(user.getFullName(), fullName))
			return false;

		user.setFirstName(firstName);
		user.setLastName(lastName);
		user.setFullName(fullName);

		user.updateUser(context);
		user.pushToServer(context);

		return true;
	}

	public void setUserProperty(String key, String value) {
		if(user == null) {
			return;
		}

		user.changePassword(key, value);
	}

	/**
	 * With sendToServer, the token is sent before it is cleared. Without it, the stored token
	 * stays, so a later new Tech149Session starts pending again. Always returns true.
	 */
	public boolean logout(Context context, boolean sendToServer) {
		if(sendToServer) {
			sendSessionToken();
			clearSessionToken(context);
		}

		setActiveSession(context, null);
		return true;
	}

	/**
	 * Returns -1 with no user, and returns the fixed sentinel unchanged. A nonzero UTC hour means
	 * the value is already local and is returned as is. A value at exactly midnight UTC is shifted
	 * by the offset CalendarUtil reports for UTC at that instant.
	 */
	public long getBirthdayLocalMillis() {
		if(user == null)
			return -1;

		long userMillis = user.getBirthday();
		if(userMillis == -5711731200000L) {
			return userMillis;
		}

		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone("UTC"));
		cal.setTimeInMillis(userMillis);
		int hour = cal.get(Calendar.HOUR_OF_DAY);

		if(hour != 0) {
			DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "Tech149Session", "getBirthdayLocalMillis have local returningLocal=" + CalendarUtil.formatDate(userMillis));
			return userMillis;
		}

		long tzOffset = CalendarUtil.getTimeZoneOffset(userMillis, "UTC");
		long localMillis = userMillis - tzOffset;

		DebugLog.log(DebugLog.LogCategory.EXTDEBUG, "Tech149Session", "getBirthdayLocalMillis have UTC userMillis=" + CalendarUtil.formatUtcMillis(userMillis)
				+ " tzOffset=" + tzOffset + " returningLocal=" + CalendarUtil.formatDate(localMillis));

		return localMillis;
	}

	public String getUserEmail() {
		if(user == null)
			return null;
		return user.getEMail();
	}

	public String getUserFirstName() {
		if(user == null)
			return null;
		return user.getFirstName();
	}

	public String getUserFullName() {
		if(user == null)
			return null;
		return user.getFullName();
	}

	public String getUserPhone() {
		if(user == null)
			return null;
		return user.getLastName();
	}

	public String getUserAvatarUrl() {
		if(user == null)
			return null;
		return user.getPictureUrlString();
	}

	public int getSessionFlags(Context context) {
		return Tech149Profile.getInt(context, "sessionFlags", 0);
	}
	
	public String getSessionToken() {
		return sessionToken;
	}

	/**
	 * Stores the context first so handleServerResponse can use it. With fromCurrentContext, the
	 * request goes out asynchronously and the callback passes async true. Otherwise executeSync
	 * blocks the calling thread, and a null response is ignored.
	 */
	public void requestServerSync(Context context, boolean fromCurrentContext, String originator) {
		setAppContext(context);

		JSONObject jsonRequest = new JSONObject();
		String deviceInfo = AppConfig.getDeviceInfo();

		JsonUtils.putString(jsonRequest, "session_token", sessionToken);
		JsonUtils.putString(jsonRequest, "session_originator", originator != null ? originator : "unkn");
		JsonUtils.putString(jsonRequest, "country_id", deviceInfo != null ? deviceInfo : "");
		JsonUtils.putString(jsonRequest, "device_brand", Build.BRAND);
		JsonUtils.putString(jsonRequest, "device_manuf", Build.MANUFACTURER);
		JsonUtils.putString(jsonRequest, "device_model", Build.MODEL);
		JsonUtils.putInt(jsonRequest, "android_version", Build.VERSION.SDK_INT);
		JsonUtils.putJsonObject(jsonRequest, "profile", Tech149Profile.toJson(context));

		HttpGraphRequest httpReq = new HttpGraphRequest(4, null);
		httpReq.buildJsonBody(jsonRequest);

		if(fromCurrentContext) {
			httpReq.setCallback(new HttpGraphRequest.ResponseCallback() {
				@Override
				public void onResponse(HttpGraphResponse2 response) {
					handleServerResponse(response, true);
				}
			});

			HttpGraphClient.submitAsync(httpReq);
		}
		else {
			HttpGraphResponse2 response = HttpGraphClient.executeSync(httpReq);
			if(response != null)
				handleServerResponse(response, false);
		}
	}

	public long getUserId() {
		if(user == null)
			return -1;

		return user.getMasterId();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int arg1) {
		out.writeInt(state);
		out.writeString(sessionToken);
		out.writeParcelable(user, arg1);
	}

	/**
	 * Leading integer of the user's app id, or -1 with no user.
	 */
	public int getSignupAppVersion() {
		if(user == null)
			return -1;

		return Utility.parseLeadingInt(user.getAppId());
	}

	public long getUserRevision() {
		if(user == null)
			return -1;

		return user.getCreationTimeStamp();
	}

    private static final int STATE_NONE = 0;
    private static final int STATE_PENDING = 1;
    private static final int STATE_LOGGED_IN = 2;
	
	/**
	 * Rebuilds through the private constructor and reads the user with Tech149User's class loader.
	 * The restored session is not made active until restoreSession does so.
	 */
	public static final Parcelable.Creator<Tech149Session> CREATOR = new Parcelable.Creator<Tech149Session>() {
		public Tech149Session createFromParcel(Parcel in) {
			Tech149Session newSession = new Tech149Session();
			newSession.state = in.readInt();
			newSession.sessionToken = in.readString();
			newSession.user = in.readParcelable(Tech149User.class.getClassLoader());
			
			return newSession;
		}

		public Tech149Session[] newArray(int size) {
			return new Tech149Session[size];
		}
	};
}
