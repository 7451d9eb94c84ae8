package com.oblavia.android.apps.live;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.Subscription;
import com.oblavia.android.apps.live.framework.Utility;

/**
 * The HelpActivity class displays and controlls the help UI.
 *
 */
public class HelpActivity
    extends Activity
{
    // ======================================
    // Class methods and data
    // ======================================

    private static boolean isActive = false;

    /**
     * This guards isActive, which start() sets on the caller's thread and onDestroy clears.
     */
    private static final Object activeLock = new Object();

    // ======================================
    // Fields
    // ======================================

    /**
     * WebView field, initialized in onCreate.
     */
    private WebView helpWebView;

    /**
     * Help URL, set from start(), saved and restored in Bundle
     * callbacks.
     */
    private String helpUrl = null;

    /**
     * EventBus subscription for the title bar event. Subscribed to in
     * onResume() and unsubscribed from in onPause().
     */
    private Subscription titleBarHandler;

    // ======================================
    // Private utility methods
    // ======================================

    /**
     * Gets the WebView instance, and (re-)initializes it.
     */
    private void initWebView()
    {
        // This runs from onCreate after setContentView, so help_webView must exist in
        // activity_help.
        helpWebView = (WebView) findViewById(R.id.help_webView);

        WebSettings settings = helpWebView.getSettings();

        // Wide viewport with overview mode renders pages zoomed out to fit. Built-in zoom stays
        // on, but its on-screen buttons are hidden.
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        helpWebView.setWebViewClient(new HelpWebViewClient());

    } // end initWebView

    /**
     * Actually let the web view visit the set URL.
     */
    private void loadHelpUrl()
    {
        helpWebView.loadUrl(helpUrl);
    } // end loadHelpUrl()

    private void setupTitleBar()
    {
        // The custom title works only because onCreate requested FEATURE_CUSTOM_TITLE and then
        // called setContentView before this. Otherwise the title views below are not found.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                                  R.layout.window_title_main);

        RelativeLayout titlebar = (RelativeLayout) findViewById(R.id.title_bar);
        Utility.setViewBackgroundColor(titlebar,
                                       DesignTheme.getDialogBackgroundColor());

        LinearLayout leftLayout = (LinearLayout) findViewById(R.id.titleBar_layoutLeft);
        ImageView leftButton = (ImageView) findViewById(R.id.titleBar_buttonLeft);
        TextView leftText = (TextView) findViewById(R.id.titleBar_textLeft);
        TextView rightText = (TextView) findViewById(R.id.titleBar_textRight);
        ImageView rightButton = (ImageView) findViewById(R.id.titleBar_buttonRight);
        TextView centerText = (TextView) findViewById(R.id.titleBar_textCenter);

        Utility.setFontWeight(centerText, 0);

        // A left tap is published on the bus instead of being handled here, and the subscription
        // made in onCreate finishes the activity.
        leftLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.publish("event_titleBarLeft");
                }
            });

        centerText.setText(R.string.app_name);
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setImageResource(R.drawable.titlebar_button_back_48);
        leftText.setVisibility(View.GONE);

        rightText.setVisibility(View.GONE);
        rightButton.setVisibility(View.GONE);

    } // end setupTitleBar

    // ======================================
    // Public static methods
    // ======================================

    /**
     * Opens this activity (or does nothing if it is already open). First sets
     * the forced URL.
     */
    public static boolean start(Activity parentActivity, String calContextId,
        String calendarName)
    {
        boolean status = false;

        // Only one HelpActivity opens at a time. isActive is set before startActivity and cleared
        // only in onDestroy, so a call in between returns false without starting a second copy.
        synchronized (activeLock) {
            if (isActive) {
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "HelpActivity" ,
                             "start: isActive=true");
            } else {
                isActive = true;

                Intent intent = new Intent(parentActivity, HelpActivity.class);

                // calContextId becomes the URL extra and calendarName the tag extra. When
                // calContextId is empty, neither is set and helpUrl ends up null.
                if (Utility.isEmpty(calContextId) == false) {
                    intent.putExtra("com.oblavia.android.apps.live.HelpActivity_url", calContextId);
                    intent.putExtra("com.oblavia.android.apps.live.HelpActivity_tag", calendarName);
                }

                parentActivity.startActivity(intent);
                status = true;
            }
            return status;
        }
    } // end start()

    // ======================================
    // Overridable methods
    // ======================================

    /**
     * Sets up the state of the activity. Initializes settings for the WebView.
     * Initializes the TitleBar.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        AppConfig.init(getApplicationContext(), false);
        EventBus.init();

        // This must come before setContentView, because requesting a window feature afterwards
        // throws.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_help);

        setupTitleBar();

        DesignTheme.applyWindowBackground(this);

        initWebView();

        // The subscription is created once but subscribed only while resumed, so title taps are
        // delivered only between onResume and onPause.
        titleBarHandler = new Subscription("HelpActivity", "event_titleBarLeft");
        titleBarHandler.
            setListener(new Subscription.Listener() {
                    @Override
                    public void onEvent(String eventName, Bundle startArgs) {
                        finish();
                    } // end onEvent
                } );

        // A recreated instance takes the URL from its saved state, while a fresh start takes it
        // from the intent extra.
        if (savedInstanceState != null) {
            helpUrl =
                savedInstanceState.
                    getString("com.oblavia.android.apps.live.HelpActivity_url");
        } else {
            helpUrl =
                getIntent().
                    getStringExtra("com.oblavia.android.apps.live.HelpActivity_url");
        }

        // WebView page state is not saved here, so every create, including recreation, loads the
        // URL again.
        loadHelpUrl();

    } // end onCreate

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        synchronized (activeLock) {
            // Clearing the flag lets the next start() open a new instance.
            isActive = false;
        }
    }

    @Override 
    public void onPause()
    {
        super.onPause();
        // This is paired with the subscribe in onResume, so the listener is registered only while
        // visible.
        EventBus.unsubscribe(titleBarHandler);
    } // end onPause()

    @Override
    public void onResume()
    {
        super.onResume();
        EventBus.subscribe(titleBarHandler);
    } // end onResume()

    /**
     * Saves the helpUrl to resource bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle inBundle) 
    {
        super.onSaveInstanceState(inBundle);
        // Nothing is stored for a null helpUrl, and a restore then reads null.
        if (helpUrl != null) {
            inBundle.putString("com.oblavia.android.apps.live.HelpActivity_url", helpUrl);
        }
    } // end onSaveInstanceState()

    // ======================================
    // Inner classes
    // ======================================

    /**
     * Web view client that can filter out URLs before they are loaded.
     *
     */
    private class HelpWebViewClient
        extends WebViewClient
    {
        /**
         * Skips URLs rejected by shouldBlockUrl().
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap facicon)
        {
            // The superclass onPageStarted is skipped for blocked URLs.
            if (!shouldBlockUrl(url)) {
                super.onPageStarted(view, url, facicon);
            }
        } // end onPageStarted()

        /**
         * Stops loading URLs rejected by shouldBlockUrl().
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Returning true means the WebView does not load the URL itself.
            if (shouldBlockUrl(url)) {
                view.stopLoading();
                return true;
            } else {
                return super.shouldOverrideUrlLoading(view, url);
            }
        } // end shouldOverrideUrlLoading

        /**
         * Returns true if the URL should be blocked; currently no URL is
         * blocked.
         */
        private boolean shouldBlockUrl(String url)
        {
            boolean status = false;
            return status;
        } // end shouldBlockUrl

    } // end class HelpWebViewClient

} // end class HelpActivity
