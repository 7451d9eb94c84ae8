/*
 * Base for top-level screens that report themselves to the hosting MainActivity. On start it sets
 * the screen name; on resume it registers its tag and its listener as the back-press handler; on
 * pause it clears both. Subclasses supply getScreenName and can read getColorScheme, which is
 * taken from DesignTheme in onCreate.
 */
package com.oblavia.android.apps.live.widget;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.oblavia.android.apps.live.MainActivity;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.ThemeColors;

public abstract class ScreenFragment extends Fragment {

    /**
     * Returns null when the fragment is not attached, and otherwise prefers the application
     * context, falling back to the activity.
     */
    public Context getAppContext() {
        Context context = getActivity();
        if (context == null) return null;
        Context appContext = context.getApplicationContext();
        if (appContext != null) return appContext;
        return context;
    }

    /**
     * Handed to the activity as the back-press handler in onResume, so it must be set before then
     * to take effect.
     */
    private ScreenListener listener = null;
    private int colorScheme = ThemeColors.DEFAULT_ACTION_ICON_COLOR;

    public interface ScreenListener {
        boolean isReady();
        int getColor();
        void reload();
    }

    public void setListener(ScreenListener l) {
        listener = l;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.colorScheme = DesignTheme.getActionIconColor();
        DesignTheme.getListItemButtonDrawable();
    }

    protected int getColorScheme() {
        return colorScheme;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The host must be a MainActivity; any other host throws ClassCastException here, as in
        // onResume and onStart.
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.setResumedFragmentTag(null);
            activity.setBackPressHandler(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.setResumedFragmentTag(this.getScreenName());
            activity.setBackPressHandler(listener);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.setScreenName(this.getScreenName());
        }
    }

    public abstract String getScreenName();

}
