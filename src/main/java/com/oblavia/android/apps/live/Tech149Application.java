/*
 * Application object that owns one FirebaseAnalytics instance, created in onCreate, and exposes
 * thin wrappers that build event bundles with screen-name and category keys. Every wrapper catches
 * all exceptions, so analytics failures never reach callers. That includes use before onCreate or
 * after a failed getInstance, when the field is null. A static helper sends a fire-and-forget
 * action request to the server.
 */
package com.oblavia.android.apps.live;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.media.MediaPlayer;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.HttpGraphClient;
import com.oblavia.android.apps.live.framework.HttpGraphRequest;
import com.oblavia.android.apps.live.framework.HttpGraphResponse2;
import com.oblavia.android.apps.live.framework.Utility;

public class Tech149Application extends Application
{
	/**
	 * Null until onCreate succeeds; wrappers called while it is null fail inside their own try
	 * blocks.
	 */
	private FirebaseAnalytics analytics;

	public Tech149Application()
	{
		analytics = null;
	}

	/**
	 * Null item id or param are sent as empty strings. The request of type 10 is submitted
	 * asynchronously, and its callback ignores the response.
	 */
	public static void sendActionToServer(String actionId, String itemId, String param) {
		ContentValues parameters = new ContentValues();
		parameters.put("action", actionId);
		parameters.put("item_id", itemId != null ? itemId : "");
		parameters.put("param", param != null ? param : "");
		HttpGraphRequest httpReq = new HttpGraphRequest(10, parameters);
		httpReq.setCallback(new HttpGraphRequest.ResponseCallback() {
			@Override
			public void onResponse(HttpGraphResponse2 response)
			{
			}
		});

		HttpGraphClient.submitAsync(httpReq);
	}

	/**
	 * Does nothing without an active session. The user id is the session's master id, or -1 when
	 * the session has no user.
	 */
	public void sendUserAnalytics(){
		try
		{
			Tech149Session session = Tech149Session.getActiveSession();
			if (session != null)
			{
				analytics.setUserId(String.valueOf(session.getUserId()));
				analytics.setUserProperty("tech149_is_trial", String.valueOf(Tech149Session.isTrialUser()));
			}
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		try
		{
			analytics = FirebaseAnalytics.getInstance(this);
		}
		catch (Exception e)
		{
			DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "Tech149Application", "onCreate: EXCEPTION e=");
		}
	}
	
	public synchronized void onPlayerPrepared(MediaPlayer player) {
	}

	public void logEvent(String screenName, String category, String eventName) {
		logEventWithParams(screenName, category, eventName, null);
	}

	public void logEventWithParams(String screenName, String category, String eventName, Bundle params) {
		try
		{
			Bundle bundle = new Bundle();
			if (params != null)
				bundle.putAll(params);
			if(!Utility.isEmpty(screenName))
				bundle.putString("tech149_screen_name", screenName);
			bundle.putString("item_category", category);
			analytics.logEvent(eventName, bundle);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * The item name is added only when non-empty, then the normal event path adds screen name and
	 * category.
	 */
	public void logItemEvent(String screenName, String category, String eventName, String itemName) {
		try
		{
			Bundle params = new Bundle();
			if (!Utility.isEmpty(itemName))
				params.putString("item_name", itemName);
			logEventWithParams(screenName, category, eventName, params);
		}
		catch (Exception e)
		{
		}
	}

	public void setScreenName(Activity activity, String screenName) {
		try
		{
			analytics.setCurrentScreen(activity, screenName, screenName);
		}
		catch (Exception e)
		{
		}
	}

	public void logViewItem(String screenName, String category) {
		logEventWithParams(screenName, category, FirebaseAnalytics.Event.VIEW_ITEM, null);
	}

	public void logViewItemWithParams(String screenName, String category, Bundle params) {
		logEventWithParams(screenName, category, FirebaseAnalytics.Event.VIEW_ITEM, params);
	}

	public void logViewItemById(String screenName, String category, String itemId) {
		try
		{
			Bundle params = new Bundle();
			if (!Utility.isEmpty(itemId))
				params.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
			logEventWithParams(screenName, category, FirebaseAnalytics.Event.VIEW_ITEM, params);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Builds its bundle directly rather than through logEventWithParams, using the same
	 * screen-name and category keys plus an optional item list.
	 */
	public void logViewItemList(String screenName, String category, String item_list) {
		try
		{
			Bundle params = new Bundle();
			if(!Utility.isEmpty(item_list))
				params.putString(FirebaseAnalytics.Param.ITEM_LIST, item_list);
			if(!Utility.isEmpty(screenName))
				params.putString("tech149_screen_name", screenName);
			params.putString("item_category", category);
			analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM_LIST, params);
		}
		catch (Exception e)
		{
		}
	}
}
