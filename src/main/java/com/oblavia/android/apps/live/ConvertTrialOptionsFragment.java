/*
 * Shows a registration options screen whose single button opens e-mail registration through an
 * "event_fragment" bus message. onCreateView inflates and themes the view and wires the button;
 * onActivityCreated sets up the title bar and builds a subscription whose back event asks the
 * activity to finish or return home. That subscription is created once and listens only between
 * onResume and onPause.
 */
package com.oblavia.android.apps.live;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.Subscription;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.widget.ScreenFragment;

public class ConvertTrialOptionsFragment extends ScreenFragment {
    private MainActivity activity;

    private Subscription titleBarLeftSubscription;

    /**
     * Only the target screen id goes into the bundle; unlike the auth screen, no back-stack flag
     * is set here.
     */
    private void openRegisterEmail() {
        Bundle bundle = new Bundle();
        bundle.putInt("MainActivity_fragmentNew", 45);
        EventBus.publish("event_fragment", bundle);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity.setTitleCenterResource(R.string.titlebar_Register);
        activity.setTitleBarRightButtons(-1);
        activity.setTitleBarLeftButton(R.drawable.titlebar_button_back_48);

        // Built once here rather than in onResume, so onResume and onPause hand the same object to
        // subscribe and unsubscribe.
        titleBarLeftSubscription = new Subscription("ConvertTrialOptionsFragment", "event_titleBarLeft");
        titleBarLeftSubscription.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String channel, Bundle data) {
                activity.finishOrReturnHome();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "ConvertTrialOptionsFragment", "onCreateView");
        activity = (MainActivity) getActivity();

        View view = inflater.inflate(R.layout.fragment_converttrial_options, container, false);

        Button buttonRegisterEmail = (Button) view.findViewById(R.id.registerOptions_registerEMail);

        // Dark mode uses the fixed dark background and text colours with a themed button
        // background; otherwise the view takes the primary theme colour and the button text
        // follows the screen colour scheme.
        if (DesignTheme.isDarkMode()) {
            Utility.setViewBackgroundColor(view, ThemeColors.darkBackgroundColor);
            DesignTheme.applyButtonBackground(buttonRegisterEmail);
            buttonRegisterEmail.setTextColor(ThemeColors.darkTextColor);
        } else {
            Utility.setViewBackgroundColor(view, DesignTheme.getPrimaryColor());
            buttonRegisterEmail.setTextColor(getColorScheme());
        }

        buttonRegisterEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openRegisterEmail();
            }
        });

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unsubscribed on pause so a back press handled while another screen is in front does not
        // also finish through this fragment.
        EventBus.unsubscribe(titleBarLeftSubscription);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.subscribe(titleBarLeftSubscription);
    }

    @Override
    public String getScreenName() {
        return "ConvertTrialOptionsFragment";
    }
}
