/*
 * Shows a dialog that tracks an account connect or disconnect task by listening on two event-bus
 * channels and updating a title, a guidance line, an icon and a progress bar. newInstance stores
 * the name, type and task in fields. onSaveInstanceState writes them to the bundle and onCreate
 * reads them back after recreation. onCreateView inflates the layout, builds both subscriptions
 * and fills the static string and icon caches. onResume subscribes and redraws, and onPause
 * unsubscribes, so bus events reach the handlers only while resumed, when the views already exist.
 */
package com.oblavia.android.apps.live;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.oblavia.android.apps.live.calutil.EventIcons2;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.Subscription;
import com.oblavia.android.apps.live.model.Tech149Calendar;
import com.oblavia.android.apps.live.widget.BaseDialog;
import com.oblavia.android.apps.live.widget.Tech149ProgressBar;

import java.util.Locale;

public class AccountConnectDialogFragment extends BaseDialog {
    /**
     * Task code chosen by the caller. In updateViews, 0 selects the connecting header and any
     * other value selects the disconnecting header. It is saved and restored together with name
     * and type.
     */
    private int currentTask;
    private String currentName;
    private String currentType;

    private TextView titleView;
    private TextView subTitleView;
    private TextView guidanceView;

    private View progressIcon;
    private TextView progressText;
    private Tech149ProgressBar progressBar;

    /**
     * Shared by every instance and loaded once from resources in onCreateView; null means not
     * loaded yet.
     */
    private static String syncGuidance = null;
    private static String syncStartedText = null;
    private static String syncFailedText = null;

    /**
     * Account icons, created once in onCreateView at size 28 and reused by later dialogs.
     */
    private static Drawable googleIcon = null;
    private static Drawable defaultIcon = null;

    /**
     * Built in onCreateView, registered in onResume and unregistered in onPause.
     */
    private Subscription googleListener;
    private Subscription calRefreshListener;

    public static AccountConnectDialogFragment newInstance(String name, String type, int task) {
        AccountConnectDialogFragment fragment = new AccountConnectDialogFragment();

        fragment.setWidthRatio(0.9d);

        // These values go into fields, not fragment arguments, so they survive recreation only
        // through onSaveInstanceState and onCreate.
        fragment.currentName = name;
        fragment.currentType = type;
        fragment.currentTask = task;

        return fragment;
    }

    private void onCalRefreshProgress(Bundle b) {
        if (b == null) {
            return;
        }

        // Missing keys read as -1, which matches no status branch and not what 32. Such a bundle
        // therefore takes the default-icon path and shows the bar with empty text.
        int what = b.getInt("calRefreshProgress_What", -1);
        int status = b.getInt("calRefreshProgress_Status", -1);
        int total = b.getInt("calRefreshProgress_Total", -1);
        int complete = b.getInt("calRefreshProgress_Complete", -1);

        DebugLog.log(DebugLog.LogCategory.EXTDEBUG, "AccountConnectDialogFragment", "onCalRefreshProgress w=" + what + " s=" + status + " t=" + total + " c=" + complete);

        // Status 2 only hides the bar and status 3 closes the dialog; both return before any icon
        // or text is changed.
        if (status == 2) {
            progressBar.setVisibility(View.INVISIBLE);
            return;
        }
        else if (status == 3) {
            dismiss();
            return;
        }

        Resources resources = getResources();
        String nextTitle = null;
        // What 32 uses the google icon and color and the sync guidance. Any other value uses the
        // default icon and color and leaves nextTitle null, which clears the progress text.
        if (what == 32) {
            progressIcon.setBackgroundDrawable(googleIcon);
            progressBar.setColor(Tech149Calendar.COLOR_GOOGLE);
            guidanceView.setText(syncGuidance);

            if (status == 0) {
                nextTitle = resources.getString(R.string.accountConn_syncDownload);
            }
            else if (status == 1) {
                // With no known total the text falls back to the started string, which also keeps
                // the division below away from a zero divisor.
                if (total <= 0) {
                    nextTitle = resources.getString(R.string.accountConn_syncStarted);
                }
                else {
                    String fmt = resources.getString(R.string.accountConn_syncItems);
                    // Integer percent, truncated: complete 3 of total 8 gives 300 / 8 = 37, shown
                    // as "37%" through the syncItems format.
                    int p = (complete * 100) / total;
                    String percent = String.valueOf(p) + "%";
                    nextTitle = String.format(Locale.US, fmt, percent);
                }
            }
        }
        else {
            progressIcon.setBackgroundDrawable(defaultIcon);
            progressBar.setColor(Tech149Calendar.COLOR_149);
            guidanceView.setText(syncStartedText);
        }

        // Every path that gets here shows the bar. Only status 0 or 1 with what 32 sets a title;
        // other cases print empty text.
        progressBar.setVisibility(View.VISIBLE);
        progressText.setText((nextTitle == null) ? "" : nextTitle);
    }

    private void onGoogleEvent(Bundle b) {
        if (b == null) {
            return;
        }

        // Only status 2 changes the views; the task string is read just for the log line.
        int status = b.getInt("GoogleOAuth_status", -1);
        String task = b.getString("GoogleOAuth_task");
        DebugLog.log(DebugLog.LogCategory.EXTDEBUG, "AccountConnectDialogFragment", "onGoogleEvent t=" + task + " s=" + status);

        // Failure state: google icon and color with the failed text, the bar hidden and the
        // progress text emptied.
        if (status == 2) {
            progressIcon.setBackgroundDrawable(googleIcon);
            progressBar.setColor(Tech149Calendar.COLOR_GOOGLE);
            guidanceView.setText(syncFailedText);
            progressBar.setVisibility(View.INVISIBLE);
            progressText.setText("");
        }
    }

    /**
     * Called from onResume, so title, subtitle, guidance and icon are reset each time the dialog
     * returns to the foreground. The bar keeps whatever visibility it had.
     */
    private void updateViews() {
        Resources resources = getResources();

        int titleId = (currentTask == 0) ? R.string.aboutMe_accountConnectingHeader : R.string.aboutMe_accountDisconnectingHeader;
        titleView.setText(resources.getString(titleId));

        // A null name shows an empty subtitle.
        subTitleView.setText((currentName == null) ? "" : currentName);
        guidanceView.setText(syncStartedText);
        progressIcon.setBackgroundDrawable(defaultIcon);
    }

    // =====================================================================
    // Interfaces of DialogFragment, and their helpers
    // =====================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs only on recreation and restores the values newInstance put in fields. A missing
        // task reads as 0, the connecting case.
        if (savedInstanceState != null) {
            currentName = savedInstanceState.getString("AccountConnectDialogFragment_currentName");
            currentType = savedInstanceState.getString("AccountConnectDialogFragment_currentType");
            currentTask = savedInstanceState.getInt("AccountConnectDialogFragment_currentTask", 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "AccountConnectDialogFragment", "onCreateView");

        View rootView = null;
        rootView = inflater.inflate(R.layout.dialog_account_connect, container, false);
        bindRootLayout(rootView);

        titleView = ((TextView) (rootView.findViewById(R.id.accountConnect_title)));
        subTitleView = ((TextView) rootView.findViewById(R.id.accountConnect_subTitle));
        guidanceView = ((TextView) rootView.findViewById(R.id.accountConnect_guidance));

        progressIcon = ((View) rootView.findViewById(R.id.accountConnect_progressIcon));
        progressText = ((TextView) rootView.findViewById(R.id.accountConnect_progressText));
        progressBar = ((Tech149ProgressBar) rootView.findViewById(R.id.accountConnect_progressBar));
        // Starts hidden; only a progress event with a status other than 2 or 3 shows it.
        progressBar.setVisibility(View.INVISIBLE);

        final Button hide = (Button) rootView.findViewById(R.id.accountConnect_hide);
        hide.setBackgroundResource(getButtonBackground());
        hide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Subscriptions are created here but not registered. onResume registers them, so no event
        // can arrive before the views above are bound.
        googleListener = new Subscription("AccountConnectDialogFragment", "event_google");
        googleListener.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String event, Bundle b) {
                onGoogleEvent(b);
            }
        });

        calRefreshListener = new Subscription("AccountConnectDialogFragment", "event_calRefresh");
        calRefreshListener.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String event, Bundle b) {
                onCalRefreshProgress(b);
            }
        });

        Resources resources = getResources();

        // Static caches are filled on the first onCreateView only; later dialogs reuse the same
        // strings and drawables.
        if (syncGuidance == null) {
            syncGuidance = resources.getString(R.string.google_guidanceSync);
        }
        if (syncStartedText == null) {
            syncStartedText = resources.getString(R.string.accountConn_syncStarted);
        }
        if (syncFailedText == null) {
            syncFailedText = resources.getString(R.string.accountConn_syncFailed);
        }
        if (googleIcon == null) {
            // Both icons come from EventIcons2 at size 28, keyed by the account type strings
            // shown.
            googleIcon = EventIcons2.accountDrawable(getActivity(), "com.google", 28);
        }
        if (defaultIcon == null) {
            defaultIcon = EventIcons2.accountDrawable(getActivity(), "com.149tech", 28);
        }

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregistering here keeps the handlers from touching views while the dialog is paused or
        // gone.
        EventBus.unsubscribe(googleListener);
        EventBus.unsubscribe(calRefreshListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registration pairs with the unsubscribe in onPause. updateViews then redraws the static
        // parts, since name and task may have just been restored after recreation.
        EventBus.subscribe(googleListener);
        EventBus.subscribe(calRefreshListener);
        updateViews();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A null name or type is left out of the bundle, and onCreate then reads back null,
        // matching the unset field.
        if (currentName != null) {
            outState.putString("AccountConnectDialogFragment_currentName", currentName);
        }
        if (currentType != null) {
            outState.putString("AccountConnectDialogFragment_currentType", currentType);
        }
        outState.putInt("AccountConnectDialogFragment_currentTask", currentTask);
    }
}
