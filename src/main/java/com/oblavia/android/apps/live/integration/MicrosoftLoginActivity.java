/*
 * Runs the Microsoft OAuth sign-in in a WebView: it builds the authorize URL with the active
 * session token as state, loads it, and checks each navigation for the redirect URL. When the
 * redirect carries a matching state and a code, the code and the optional user id go to
 * MicrosoftAzureManager.connectAccount and the activity finishes. A static flag guarded by
 * activeLock is set in start and cleared in onDestroy, so a second instance is not launched while
 * one exists. The title bar's left button publishes an event that this activity, subscribed only
 * while resumed, answers by finishing.
 */
package com.oblavia.android.apps.live.integration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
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

import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.Tech149Application;
import com.oblavia.android.apps.live.Tech149Session;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.Subscription;
import com.oblavia.android.apps.live.framework.Utility;

public class MicrosoftLoginActivity extends Activity {
    // Note: isActive is used for avoiding starting twice the same activity (by
    // setting off some asynchronous call)
    private static boolean isActive = false;
    /**
     * Guards isActive, which start reads and sets and onDestroy clears.
     */
    private static final Object activeLock = new Object();

    private WebView webView;
    /**
     * Taken from saved state after recreation, otherwise from the launching intent; it may stay
     * null.
     */
    private String microsoftUserId = null;
    private Subscription titleBarHandler;

    private class AuthWebViewClient extends WebViewClient {
        /**
         * Returns true for any URL that starts with the redirect base, whether or not it was
         * handled, so such a URL is never loaded. A state mismatch or a missing code is only
         * logged, and the activity stays open.
         */
        private boolean handleAuthRedirect(String url) {
            if(Utility.isEmpty(url) || !url.startsWith("https://graph.example/msal_cb.php")) {
                return false;
            }

            final Uri uri = Uri.parse(url);

            final String qState = uri.getQueryParameter("state");
            if(!Utility.stringEquals(qState, MicrosoftLoginActivity.authorizationState())) {
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "MicrosoftLoginActivity", "isAuthorizationUrlAndHandleUrl: stateMismatch=true");
                return true;
            }

            final String qCode = uri.getQueryParameter("code");

            if(!Utility.isEmpty(qCode)) {
                MicrosoftLoginActivity.this.loginWithCode(qCode);
            }
            else {
                final String qError = uri.getQueryParameter("error");
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "MicrosoftLoginActivity", "isAuthorizationUrlAndHandleUrl: error=" + qError);
            }

            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The redirect is also checked when a page starts loading; a matching URL skips the
            // default handling.
            if(!handleAuthRedirect(url)) {
                super.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "MicrosoftLoginActivity", "shouldOverrideUrlLoading url=" + url);

            if(handleAuthRedirect(url)) {
                view.stopLoading();
                return true;
            }

            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    /**
     * The state is the active session's token, or "unknown" with no session, and
     * handleAuthRedirect compares the redirect's state against the same value.
     */
    private static String authorizationState() {
        Tech149Session session = Tech149Session.getActiveSession();
        return session != null ? session.getSessionToken() : "unknown";
    }

    public static String buildAuthorizationUrl(Context context) {
        String state = MicrosoftLoginActivity.authorizationState();
        String baseAuthUrl = "https://login.microsoftonline.com/common/oauth2/v2.0/authorize";
        // The redirect is already percent-encoded; decoded, it is the prefix that
        // handleAuthRedirect matches.
        String redirectUrl = "https%3A%2F%2Fgraph.example%2Fmsal_cb.php";

        String clientId = MicrosoftAzureManager.getServerClientId(context);
        if(Utility.isEmpty(clientId)) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "MicrosoftLoginActivity", "onCreate: clientIdIsNullOrEmpty=true");
            clientId = "YOUR_MICROSOFT_CLIENT_ID";
        }

        // The state parameter is appended without encoding, and the client id is added after it.
        String authorizationUrl = baseAuthUrl + "?response_type=code"
                + "&redirect_uri=" + redirectUrl + "&response_mode=query"
                + "&scope=openid%20offline_access%20Calendars.ReadWrite%20User.Read"
                + "&nonce=678910&prompt=consent&state=" + state;

        authorizationUrl += "&client_id=" + clientId;

        return authorizationUrl;
    }

    private void setupWebView() {
        this.webView = (WebView)this.findViewById(R.id.microsoftLogin_webView);

        final WebSettings webSettings = this.webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        // Every navigation passes through AuthWebViewClient, which is what catches the redirect.
        this.webView.setWebViewClient(new AuthWebViewClient());
    }

    private void loadAuthorizationPage() {
        final String baseAuthUrl = MicrosoftLoginActivity.buildAuthorizationUrl(this);
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "MicrosoftLoginActivity", "loadAuthorizationWebsite: url=" + baseAuthUrl);
        this.webView.loadUrl(baseAuthUrl);
    }

    private void loginWithCode(final String code) {
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "MicrosoftLoginActivity", "loginAndProceed: haveCode=" + !Utility.isEmpty(code));

        this.logEvent("user", "app_connect", "microsoftAzure");

        // The application context is passed so the connection is not tied to this activity, which
        // finishes right away.
        MicrosoftAzureManager.connectAccount(getApplicationContext(), code, this.microsoftUserId);
        this.finish();
    }

    private void setupTitleBar(int titleBarResource) {
        // Android requires FEATURE_CUSTOM_TITLE to be requested before setContentView, which
        // onCreate does before calling this method.
        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, titleBarResource);

        final RelativeLayout mainLayout = (RelativeLayout)this.findViewById(R.id.title_bar);
        Utility.setViewBackgroundColor(mainLayout, DesignTheme.getDialogBackgroundColor());

        final LinearLayout layoutLeft = (LinearLayout)this.findViewById(R.id.titleBar_layoutLeft);
        layoutLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBus.publish("event_titleBarLeft");
            }
        });

        final TextView textRight = (TextView)this.findViewById(R.id.titleBar_textRight);
        textRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBus.publish("event_titleBarRight");
            }
        });

        ImageView buttonRight = (ImageView)this.findViewById(R.id.titleBar_buttonRight);
        buttonRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBus.publish("event_titleBarRight");
            }
        });

        final TextView textCenter = (TextView)this.findViewById(R.id.titleBar_textCenter);
        Utility.setFontWeight(textCenter, Typeface.NORMAL);
        textCenter.setText(R.string.aboutMe_connect);
        buttonRight.setVisibility(View.INVISIBLE);

        // Left button icon
        this.bindTitleButtonIcon(R.id.titleBar_buttonLeft, R.drawable.titlebar_button_back_48);
    }

    /**
     * -1 hides the view but keeps its space, and -2 removes it from layout. Otherwise the width is
     * scaled from the layout height by the bitmap's aspect ratio; for example, a 96x48 bitmap with
     * height 48 gives width 96.
     */
    private void bindTitleButtonIcon(final int id, final int icon) {
        ImageView imageView = (ImageView)this.findViewById(id);

        if(icon == -1) {
            imageView.setVisibility(View.INVISIBLE);
        }
        else if(icon == -2) {
            imageView.setVisibility(View.GONE);
        }
        else {
            final Bitmap buttonBitmap = BitmapFactory.decodeResource(this.getResources(), icon);
            final double ratioDimensions = (double)buttonBitmap.getWidth() / buttonBitmap.getHeight();

            // Setup button
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)imageView.getLayoutParams();
            if(lp != null) {
                final int min = lp.height;
                lp.width = (int)(min * ratioDimensions);
                imageView.setLayoutParams(lp);
            }

            imageView.setVisibility(View.VISIBLE);
            imageView.setImageBitmap(buttonBitmap);
        }
    }

    /**
     * Returns false without starting anything while an instance is marked active. The flag is set
     * before startActivity and is cleared only in onDestroy.
     */
    public static boolean start(Activity activity, final String microsoftUserId) {
        synchronized(activeLock) {
            if(isActive) {
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "MicrosoftLoginActivity", "start: isActive=true");
                return false;
            }

            isActive = true;

            final Intent intent = new Intent(activity, MicrosoftLoginActivity.class);

            if(!Utility.isEmpty(microsoftUserId)) {
                intent.putExtra("com.oblavia.android.apps.live.integration.MicrosoftLoginActivity_microsoftUserId", microsoftUserId);
            }

            activity.startActivity(intent);

            return true;
        }
    }

    /**
     * Any exception, including a failed cast of the application, is ignored.
     */
    private void logEvent(String category, String action, String label) {
        try {
            ((Tech149Application)this.getApplication()).logItemEvent("MicrosoftLoginActivity", category, action, label);
        }
        catch(Exception ex) {}
    }

    /**
     * Sends user analytics through the application and ignores any exception, including a failed
     * cast.
     */
    public void resetApplicationState() {
        try {
            ((Tech149Application)this.getApplication()).sendUserAnalytics();
        }
        catch(Exception e) {}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppConfig.init(this.getApplicationContext(), false);
        EventBus.init();

        // Must come before setContentView, or the custom title cannot be applied in setupTitleBar.
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        this.setContentView(R.layout.activity_microsoft_login);
        this.setupTitleBar(R.layout.window_title_main);
        DesignTheme.applyWindowBackground(this);
        this.setupWebView();

        this.titleBarHandler = new Subscription("MicrosoftLoginActivity", "event_titleBarLeft");
        this.titleBarHandler.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String eventName, Bundle startArgs) {
                MicrosoftLoginActivity.this.finish();
            }
        });

        // After recreation the saved value is used instead of the intent extra.
        if(savedInstanceState != null) {
            this.microsoftUserId = savedInstanceState.getString("com.oblavia.android.apps.live.integration.MicrosoftLoginActivity_microsoftUserId");
        }
        else{
            this.microsoftUserId = this.getIntent().getStringExtra("com.oblavia.android.apps.live.integration.MicrosoftLoginActivity_microsoftUserId");
        }

        this.resetApplicationState();

        this.loadAuthorizationPage();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Subscribing only while resumed means a left-button event published while paused does not
        // finish this activity.
        EventBus.unsubscribe(this.titleBarHandler);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.subscribe(this.titleBarHandler);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        synchronized(activeLock) {
            // Releasing the flag lets start launch the activity again.
            isActive = false;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(this.microsoftUserId != null) {
            outState.putString("com.oblavia.android.apps.live.integration.MicrosoftLoginActivity_microsoftUserId", this.microsoftUserId);
        }
    }
}
