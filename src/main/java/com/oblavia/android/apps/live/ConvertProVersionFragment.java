/*
 * Shows the pro-version purchase screen: the price taken from the activity's billing details, one
 * button to buy or leave, and links that open teaser screens or a terms help dialog. Views and
 * click handlers are bound in onCreateView, and the bus subscriptions are created in
 * onActivityCreated. onResume registers them and fills the price text, each billing event
 * refreshes it, and onPause unregisters them. On tablets the content and footer are narrowed to a
 * fixed width and centred.
 */
package com.oblavia.android.apps.live;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.billingclient.api.SkuDetails;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.Subscription;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.widget.ScreenFragment;

public class ConvertProVersionFragment extends ScreenFragment {
    private static final String SCREEN_NAME = "ConvertProVersionFragment";

    private MainActivity mActivity;

    private Subscription titleBarListener;
    private Subscription billingListener;

    private TextView headerView;
    private Button convertButton;

    private void refreshPriceText() {
        // When the details are null, a not-available text is shown and an analytics event is
        // logged; the button label then follows isBillingReady between the purchased and
        // purchase-now texts.
        SkuDetails skuDetails = mActivity.getPurchaseDetails();

        if (skuDetails == null) {
            headerView.setText(getString(R.string.personalize_designNotAvailable));
            mActivity.logEvent(SCREEN_NAME, "billing", "tech149_billing_noDetails");
        }
        else
            headerView.setText(getString(R.string.convertProVersion_header, skuDetails.getPrice()));

        convertButton.setText(mActivity.isBillingReady() ? R.string.convertProVersion_isPurchased : R.string.convertProVersion_purchaseNow);
    }

    private void openTeaserFragment(int fragmentNew) {
        // Hands the screen number to whichever subscriber handles event_fragment; 43, 49 and 52
        // below are the values passed for the color, font size and layout teasers.
        Bundle args = new Bundle();
        args.putInt("MainActivity_fragmentNew", fragmentNew);
        EventBus.publish("event_fragment", args);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mActivity.setTitleCenterResource(R.string.titlebar_ProVersion);
        mActivity.setTitleBarRightButtons(-1);
        mActivity.setTitleBarLeftButton(R.drawable.titlebar_button_back_48);

        // Created here but registered only between onResume and onPause.
        titleBarListener = new Subscription(SCREEN_NAME, "event_titleBarLeft");
        titleBarListener.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String channel, Bundle args) {
                mActivity.finishOrReturnHome();
            }
        });

        billingListener = new Subscription(SCREEN_NAME, "event_billing");
        billingListener.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String channel, Bundle args) {
                refreshPriceText();
            }
        });
    }

    @Override
    @SuppressWarnings({"deprecation"})
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, SCREEN_NAME, "onCreateView");

        // onActivityCreated runs after onCreateView, so mActivity is already set when it and the
        // click and bus handlers use it.
        mActivity = (MainActivity)getActivity();
        View view = inflater.inflate(R.layout.fragment_convert_proversion, container, false);
        headerView = (TextView)view.findViewById(R.id.convertProVersion_header);
        convertButton = (Button)view.findViewById(R.id.convertProVersion_convertNow);
        TextView colorTextView = (TextView)view.findViewById(R.id.convertProVersion_teaserDesignColorText);
        TextView fontSizeTextView = (TextView)view.findViewById(R.id.convertProVersion_teaserDesignFontSizeText);
        TextView layoutTextView = (TextView)view.findViewById(R.id.convertProVersion_teaserDesignLayoutContentText);
        TextView oneTimeFeeHintView = (TextView)view.findViewById(R.id.convertProVersion_oneTimeFeeHint);

        colorTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTeaserFragment(43);
            }
        });
        fontSizeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTeaserFragment(49);
            }
        });
        layoutTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTeaserFragment(52);
            }
        });
        oneTimeFeeHintView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HelpDialogFragment help = HelpDialogFragment.newInstance(getString(R.string.titlebar_ProVersion), "file:///android_asset/help_pro_version_terms_%s.html");
                help.setRatios(0.9, 0.7);
                help.show(mActivity.getSupportFragmentManager(), "helpDialog");
            }
        });

        // On tablets both the scroll content and the footer get a width of 525 dp and are centred;
        // density 2.0 gives 1050 px. The casts require a RelativeLayout parent for both views.
        if (AppConfig.isTablet(mActivity)) {
            float density = AppConfig.getDensity();
            int width = (int)(density * 525.0F);
            RelativeLayout.LayoutParams params;
            ScrollView scrollView = (ScrollView)view.findViewById(R.id.convertProVersion_content);
            params = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
            params.width = width;
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            scrollView.setLayoutParams(params);

            LinearLayout layout = (LinearLayout)view.findViewById(R.id.convertProVersion_footer);
            params = (RelativeLayout.LayoutParams) layout.getLayoutParams();
            params.width = width;
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            layout.setLayoutParams(params);
        }

        // Dark mode uses the dialog background and the color scheme for the button text; otherwise
        // the theme background, a themed button background and contrast text are applied.
        if (DesignTheme.isDarkMode()) {
            Utility.setViewBackgroundColor(view, DesignTheme.getDialogBackgroundColor());
            convertButton.setTextColor(getColorScheme());
        }
        else {
            Utility.setViewBackgroundColor(view, ThemeColors.backgroundColor);
            DesignTheme.applyButtonBackground(convertButton);
            convertButton.setTextColor(ThemeColors.contrastTextColor);
        }

        convertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same button starts the purchase while isBillingReady is false and leaves the
                // screen once it is true.
                if (!mActivity.isBillingReady()) {
                    DebugLog.log(DebugLog.LogCategory.LIFECYCLE, SCREEN_NAME, "onPurchase");
                    mActivity.launchPurchase();
                }
                else
                    mActivity.finishOrReturnHome();
            }
        });

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        EventBus.unsubscribe(titleBarListener);
        EventBus.unsubscribe(billingListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        EventBus.subscribe(titleBarListener);
        EventBus.subscribe(billingListener);
        // Refreshed on every resume, so the text reflects the current details even if no billing
        // event arrives while this screen is shown.
        refreshPriceText();
    }

    @Override
    public String getScreenName() {
        return SCREEN_NAME;
    }
}
