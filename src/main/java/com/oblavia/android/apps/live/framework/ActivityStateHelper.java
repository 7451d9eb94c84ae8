package com.oblavia.android.apps.live.framework;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import com.oblavia.android.apps.live.model.Tech149Profile;

import org.json.JSONObject;

/**
 * Answers questions about the state of the app's activities (closing, destroyed, state saved, in
 * the foreground), remembers when the user last left an activity, and keeps the upgrade hint the
 * server sends with the session data.
 */
public class ActivityStateHelper {

    private static final String KEY_LAST_ACTIVE_TIME = "activityLastActiveTime";

    private static boolean callbacksRegistered = false;

    /**
     * Registered on first use; from then on every pause of an activity is stored as the last time
     * the user was active.
     */
    private static synchronized void registerCallbacks(Context _context) {
        if (callbacksRegistered || _context == null) {
            return;
        }
        Context appContext = _context.getApplicationContext();
        if (!(appContext instanceof Application)) {
            return;
        }
        final Context profileContext = appContext;
        ((Application) appContext).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPaused(Activity _activity) {
                Tech149Profile.setLong(profileContext, KEY_LAST_ACTIVE_TIME, System.currentTimeMillis(), false);
            }

            @Override
            public void onActivityCreated(Activity _activity, Bundle _savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity _activity) {
            }

            @Override
            public void onActivityResumed(Activity _activity) {
            }

            @Override
            public void onActivityStopped(Activity _activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity _activity, Bundle _outState) {
            }

            @Override
            public void onActivityDestroyed(Activity _activity) {
            }
        });
        callbacksRegistered = true;
    }

    public static boolean isActivityClosing(Activity _activity) {
        registerCallbacks(_activity);
        return _activity == null || _activity.isFinishing() || _activity.isDestroyed();
    }

    public static boolean isActivityDestroyed(Activity _activity) {
        registerCallbacks(_activity);
        return _activity == null || _activity.isDestroyed();
    }

    /** True once the activity has saved its state, when fragment transactions are no longer allowed. */
    public static boolean isStateSaved(FragmentActivity _activity) {
        registerCallbacks(_activity);
        if (_activity == null || _activity.isDestroyed()) {
            return true;
        }
        return _activity.getSupportFragmentManager().isStateSaved();
    }

    /**
     * 0 while the app is in the foreground, 1 otherwise. An activity counts by its own lifecycle;
     * for another context the importance of this process decides.
     */
    public static int getActivityState(Context _context) {
        registerCallbacks(_context);
        if (_context instanceof FragmentActivity) {
            Lifecycle.State state = ((FragmentActivity) _context).getLifecycle().getCurrentState();
            return state.isAtLeast(Lifecycle.State.STARTED) ? 0 : 1;
        }
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) ? 0 : 1;
    }

    /** When an activity of the app was last paused, or -1 when that was never recorded. */
    public static long getLastActiveTime(Context _context) {
        registerCallbacks(_context);
        return Tech149Profile.getLong(_context, KEY_LAST_ACTIVE_TIME, -1);
    }

    /**
     * Stores the server's upgrade hint ("text", "target", "action", "url") for the upgrade dialog. A new
     * hint counts as not shown yet; null removes the stored hint.
     */
    public static void storeUpgradeInfo(Context _context, JSONObject _upgradeInfo) {
        if (_upgradeInfo == null) {
            Tech149Profile.remove(_context, Tech149Profile.KEY_UPGRADE_HINT_TEXT);
            Tech149Profile.remove(_context, Tech149Profile.KEY_UPGRADE_HINT_TARGET);
            Tech149Profile.remove(_context, Tech149Profile.KEY_UPGRADE_HINT_ACTION);
            Tech149Profile.remove(_context, Tech149Profile.KEY_UPGRADE_HINT_URL);
            Tech149Profile.remove(_context, Tech149Profile.KEY_UPGRADE_TIME);
            return;
        }
        String text = JsonUtils.getString(_upgradeInfo, "text");
        if (Utility.stringEquals(text, Tech149Profile.getString(_context, Tech149Profile.KEY_UPGRADE_HINT_TEXT))) {
            return;
        }
        Tech149Profile.setString(_context, Tech149Profile.KEY_UPGRADE_HINT_TEXT, text);
        Tech149Profile.setInt(_context, Tech149Profile.KEY_UPGRADE_HINT_TARGET, JsonUtils.getInt(_upgradeInfo, "target", -1));
        Tech149Profile.setInt(_context, Tech149Profile.KEY_UPGRADE_HINT_ACTION, JsonUtils.getInt(_upgradeInfo, "action", -1));
        Tech149Profile.setString(_context, Tech149Profile.KEY_UPGRADE_HINT_URL, JsonUtils.getString(_upgradeInfo, "url"));
        Tech149Profile.setLong(_context, Tech149Profile.KEY_UPGRADE_TIME, System.currentTimeMillis());
        Tech149Profile.setBoolean(_context, Tech149Profile.KEY_UPGRADE_HINT_SHOWN, false);
    }
}
