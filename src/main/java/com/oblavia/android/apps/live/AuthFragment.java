/*
 * Shows the entry screen that sends the user either to login or to first-time setup, depending on
 * how many stored users exist. onCreateView inflates the layout, wires both clickable views to
 * onAuthClick and reads userCount; onResume then calls updateLayout, which relabels the button,
 * shows or hides the register row and sizes the icon. Every navigation is sent as an
 * "event_fragment" bundle on the EventBus, never as a direct fragment transaction.
 */
package com.oblavia.android.apps.live;

import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.Tech149User;
import com.oblavia.android.apps.live.widget.ScreenFragment;

public class AuthFragment extends ScreenFragment {
    private MainActivity activity;
    /**
     * Number of stored users, read in onCreateView; zero selects the setup path, and any positive
     * count selects login and reveals the register row.
     */
    private int userCount = 0;

    private ImageView icon;
    private Button setupOrLoginButton;
    private LinearLayout registerNewAccountLayout;

    /**
     * Dispatches on the clicked view's id because both views share this handler; a click from any
     * other id does nothing.
     */
    private void onAuthClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.auth_buttonSetupOrLogin:
                onSetupOrLoginClick();
                break;
            case R.id.auth_registerNewAccountLayout:
                openFragment(20);
                break;
        }
    }

    /**
     * Uses the same userCount test as updateLayout, so the screen that opens matches the label the
     * button shows.
     */
    private void onSetupOrLoginClick() {
        if (userCount > 0) {
            openFragment(12);
        }
        else {
            openFragment(46);
        }
    }

    private void bindClick(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAuthClick(view);
            }
        });
    }

    private void updateLayout() {
        if (userCount > 0) {
            setupOrLoginButton.setText(R.string.auth_login);
            registerNewAccountLayout.setVisibility(View.VISIBLE);
        }
        else {
            setupOrLoginButton.setText(R.string.auth_setupCalendar);
            registerNewAccountLayout.setVisibility(View.GONE);
        }

        layoutIcon(icon);
    }

    /**
     * Asks the activity, through the bus, to swap in the screen with the given id; the false
     * back-stack flag keeps this screen off the back stack.
     */
    private void openFragment(int fragmentId) {
        Bundle bundle = new Bundle();
        bundle.putInt("MainActivity_fragmentNew", fragmentId);
        bundle.putBoolean("MainActivity_fragmentAddBackStack", false);
        EventBus.publish("event_fragment", bundle);
    }

    // Shrinks the icon, or hides it, when the screen is too short to fit it.
    private void layoutIcon(ImageView icon) {
        if (icon == null) {
            return;
        }

        float density = AppConfig.getDensity();
        Point screenSize = Utility.getScreenSize(activity);

        // Sizes are dp scaled by density. Example at density 2 with users present: base
        // 440+160=600 px, icon 320, padding 40, total 960; on a 900 px tall screen the icon is
        // shrunk to 160 px, giving 800 < 900, so it stays visible at the smaller size.
        float basicSpace = 220 * density;
        float minimumIconPadding = 20 * density;
        float iconSize = 160 * density;

        if (userCount > 0) {
            // Extra room for the register row, which is visible only when users exist.
            basicSpace += density * 80;
        }

        boolean showIcon = basicSpace + iconSize + minimumIconPadding < screenSize.y;
        if (!showIcon) {
            LinearLayout.LayoutParams iconParams = (LinearLayout.LayoutParams) icon.getLayoutParams();
            if (iconParams != null) {
                iconSize = density * 80;
                iconParams.height = iconParams.width = (int) iconSize;
                icon.setLayoutParams(iconParams);
            }

            // Rechecked after shrinking; if even the small icon does not fit, or the layout params
            // were null and the size stayed 160 dp, the icon is hidden.
            showIcon = basicSpace + iconSize + minimumIconPadding < screenSize.y;
        }
        icon.setVisibility(showIcon ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Relies on activity having been assigned in onCreateView, which the fragment lifecycle
        // runs before onActivityCreated.
        activity.setTitleBarRightButtons(-1);
        activity.setTitleBarLeftButton(-1);
        activity.setTitleCenterResource(R.string.app_name);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "AuthFragment", "onCreateView");
        activity = (MainActivity) getActivity();

        View view = inflater.inflate(R.layout.fragment_auth, container, false);
        icon = (ImageView) view.findViewById(R.id.auth_icon);
        setupOrLoginButton = (Button) view.findViewById(R.id.auth_buttonSetupOrLogin);
        registerNewAccountLayout = (LinearLayout) view.findViewById(R.id.auth_registerNewAccountLayout);

        Utility.setViewBackgroundColor(view, DesignTheme.getPrimaryColor());
        setupOrLoginButton.setTextColor(getColorScheme());

        bindClick(registerNewAccountLayout);
        bindClick(setupOrLoginButton);

        // Counted once per view creation, so the layout applied in onResume follows the count
        // taken when the view was built.
        userCount = Tech149User.countUsers(activity);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateLayout();
    }

    @Override
    public String getScreenName() {
        return "AuthFragment";
    }
}
