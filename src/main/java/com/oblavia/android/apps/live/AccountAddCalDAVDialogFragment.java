/*
 * Collects a login and password in a dialog, appends a fixed mail-domain suffix to the login when
 * it is missing, and connects a CalDAV account of the given type on a background AsyncTask.
 * saveAccount validates the input and starts the task. Its result reaches handleConnectResult
 * directly through onPostExecute, or, if the task was cancelled, through an EventBus event that
 * the fragment's subscription matches against asyncTaskInitId. That id marks a pending attempt: it
 * holds a timestamp while a connect is outstanding and -1 once a result has been handled, and
 * onResume uses it to recover an outcome that finished while the fragment was paused.
 */
package com.oblavia.android.apps.live;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.oblavia.android.apps.live.calutil.CalendarIntents;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.Subscription;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.integration.CalDavAccounts;
import com.oblavia.android.apps.live.widget.BaseDialog;

import java.util.Locale;

public class AccountAddCalDAVDialogFragment extends BaseDialog {

    private MainActivity activity;
    private View rootView;

    private EditText loginField;
    private EditText passwordField;

    private Subscription eventSubscription;
    private DoConnectAsyncTask connectTask = null;
    /**
     * Identifies the current connect attempt, with -1 meaning none is pending; it is compared with
     * the id carried in cancelled-task events so that results from earlier attempts are ignored.
     */
    private long asyncTaskInitId = -1L;

    private String login = null;
    private String password = null;
    private String accountType = null;

    /**
     * accountType is set only on the instance, not in fragment arguments, so after recreation it
     * comes back only from the saved-state bundle read in onCreate.
     */
    public static AccountAddCalDAVDialogFragment newInstance(final String accountType) {
        final AccountAddCalDAVDialogFragment account = new AccountAddCalDAVDialogFragment();
        account.accountType = accountType;
        return account;
    }

    /**
     * Runs when the OK button is clicked. Each early return leaves the form enabled; only a
     * launched task disables it, and handleConnectResult re-enables it on failure.
     */
    private void saveAccount() {
        readInputs();
        Utility.hideSoftKeyboard(getActivity(), loginField);
        if (Utility.isEmpty(login) || Utility.isEmpty(password)) {
            Utility.showMessageFromResource(activity, R.string.register_fillOutAllFields);
            return;
        }
        // The check is case-insensitive, so a login already ending in the suffix in any case is
        // kept. Otherwise the suffix is appended and written back to the field, so the user sees
        // the full login that is checked and sent.
        if(!Utility.containsText(login.toLowerCase(Locale.getDefault()), "@t-online.de")) {
            login += "@t-online.de";
            loginField.setText(login);
        }
        // This runs after the suffix is added, so the duplicate test uses the same full login that
        // the connect call would use.
        if(CalDavAccounts.isAccountConnected(activity, accountType, login)) {
            Utility.showMessageFromResource(activity, R.string.aboutMe_accountAddTelekomExists);
            return;
        }
        // Keeps a second click from starting another connect while the first is still running.
        if (Utility.isTaskRunning(connectTask)) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "AccountAddCalDAVDialogFragment", "onSave did not execute, pending.");
            return;
        }
        Utility.setEnabledRecursive(rootView, false);
        // The application context is preferred so the background task does not hold the activity;
        // the activity is the fallback when it is null.
        Context context = activity.getApplicationContext();
        if (context == null) {
            context = activity;
        }
        // A fresh timestamp per attempt lets the event listener tell this attempt's result from
        // one published by an older, cancelled task.
        asyncTaskInitId = System.currentTimeMillis();
        connectTask = new DoConnectAsyncTask(context, login, password, accountType, asyncTaskInitId);
        // THREAD_POOL_EXECUTOR lets the connect run in parallel with other AsyncTasks instead of
        // queuing on the default serial executor.
        connectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Copies its inputs into final fields at creation, so the background connect uses the values
     * validated in saveAccount even if the fragment's fields change later.
     */
    private class DoConnectAsyncTask extends AsyncTask<Void, Void, Boolean> {
        final Context context;
        final String login;
        final String password;
        final String accountType;
        final long initId;

        public DoConnectAsyncTask(Context context, String login, String password, String accountType, long initId) {
            this.context = context;
            this.login = login;
            this.password = password;
            this.accountType = accountType;
            this.initId = initId;
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            return CalDavAccounts.connect(context, accountType, login, password);
        }

        /**
         * After cancel(), which onStop issues, onPostExecute is not called, so the result is
         * published on the EventBus together with the attempt id instead; a null result counts as
         * false. The fragment only receives it while subscribed, between onResume and onPause.
         */
        @Override
        protected void onCancelled(Boolean result) {
            Bundle extras = new Bundle();
            extras.putBoolean("LoginFragment_asyncTaskResult", result != null && result);
            extras.putLong("LoginFragment_asyncTaskInitId", initId);
            EventBus.publish("event_asyncTaskedFinished", extras);
        }

        /**
         * Runs on the main thread when the task was not cancelled and delivers the result without
         * checking the attempt id.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            handleConnectResult(result);
        }
    }

    /**
     * Resetting the id to -1 first marks the attempt as consumed, so neither a later event nor
     * onResume handles it again. On success it may show a help page and then closes the dialog; on
     * failure it re-enables the form and shows an alert.
     */
    private synchronized void handleConnectResult(final boolean result) {
        asyncTaskInitId = -1L;
        if(result) {
            // The help dialog appears only when isTopicShown returns true for topic 5, after which
            // markTopicShown updates that topic's flag with false.
            if (HelpDialogFragment.isTopicShown(activity, 5)) {
                final HelpDialogFragment helpDialog = HelpDialogFragment.newInstance(getResources().getString(R.string.aboutMe_accountAddSuccess), "file:///android_asset/help_caldav_telekom_%s.html");
                helpDialog.setRatios(0.9, 0.8);
                helpDialog.setTitleIconResId(R.drawable.account_telekom_40);
                helpDialog.show(activity.getSupportFragmentManager(), "helpDialog");
                HelpDialogFragment.markTopicShown(activity, 5, false);
            }
            dismiss();
            return;
        }
        Utility.setEnabledRecursive(rootView, true);
        final String message = getResources().getString(R.string.aboutMe_accountAddTelekomNoUser);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            // Do nothing
            }
        });
        // The learn-more button is added only when the app language is German.
        if(AppConfig.isLanguage("de")) {
            builder.setNeutralButton(R.string.upgrade_learnMore, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                CalendarIntents.openUrl(activity, "https://kommunikationsdienste.t-online.de/mail-cloud/mail-cloud-s/");
                }
            });
        }
        // create() is called before show() so the window can be sized first on large tablets,
        // where the width is fixed at 450 dp.
        final Dialog dialog = builder.create();
        if(AppConfig.isLargeTablet(activity)) {
            final int width = Utility.dpToPx(450);
            dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        dialog.show();
    }

    /**
     * A field stays unchanged when its view does not exist yet, for example when
     * onSaveInstanceState runs before onCreateView, so values restored from saved state are kept.
     */
    private void readInputs() {
        if(loginField != null) {
            login = loginField.getText().toString();
        }
        if(passwordField != null) {
            password = passwordField.getText().toString();
        }
    }

    public void setLogin(final String newLogin) {
        this.login = newLogin;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the values written by onSaveInstanceState, including the password.
        if(savedInstanceState != null) {
            login = savedInstanceState.getString("AccountAddCalDAVDialogFragment_login");
            password = savedInstanceState.getString("AccountAddCalDAVDialogFragment_passwd");
            accountType = savedInstanceState.getString("AccountAddCalDAVDialogFragment_type");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "AccountAddCalDAVDialogFragment", "onCreateView");
        activity = (MainActivity) getActivity();
        rootView = inflater.inflate(R.layout.dialog_account_addcaldav, container, false);
        bindRootLayout(rootView);
        loginField = rootView.findViewById(R.id.accountAddCalDAV_login);
        passwordField = rootView.findViewById(R.id.accountAddCalDAV_passwd);
        // developerButton is the OK button that submits the form through saveAccount.
        final Button developerButton = rootView.findViewById(R.id.accountAddCalDAV_ok);
        final Button cancelButton = rootView.findViewById(R.id.accountAddCalDAV_cancel);
        cancelButton.setBackgroundResource(getButtonBackground());
        developerButton.setBackgroundResource(getButtonBackground());
        developerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                saveAccount();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Utility.hideSoftKeyboard(getActivity(), loginField);
                dismiss();
            }
        });
        // Pre-fills only the login, from saved state or setLogin; the password view starts empty.
        loginField.setText(!Utility.isEmpty(login) ? login : "");
        // The subscription is created here but only registered in onResume and removed in onPause.
        eventSubscription = new Subscription("AccountAddCalDAVDialogFragment", "event_asyncTaskedFinished");
        eventSubscription.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(final String event, final Bundle extras) {
                if (extras == null) {
                    return;
                }
                final long oldInitId = extras.getLong("LoginFragment_asyncTaskInitId", -1);
                // A stale id, or -1 after a result has already been handled, causes the event to
                // be dropped.
                if (oldInitId != asyncTaskInitId) {
                    DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "AccountAddCalDAVDialogFragment", "onEvent: process=false initId=" + oldInitId);
                    // ignore async task results from the past
                    return;
                }
                handleConnectResult(extras.getBoolean("LoginFragment_asyncTaskResult", false));
            }
        });
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.unsubscribe(eventSubscription);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.subscribe(eventSubscription);
        // A still-running task keeps the form disabled. If no task is running but an id is still
        // set, the task ended while the fragment was paused without being handled, so the outcome
        // is recomputed by checking whether the account is now connected.
        if(Utility.isTaskRunning(connectTask)) {
            Utility.setEnabledRecursive(rootView, false);
        } else if(asyncTaskInitId != -1) {
            handleConnectResult(CalDavAccounts.isAccountConnected(activity, accountType, login));
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Reads the views first so that text typed since the last save is persisted.
        readInputs();
        if(login != null) {
            outState.putString("AccountAddCalDAVDialogFragment_login", login);
        }
        if(password != null) {
            outState.putString("AccountAddCalDAVDialogFragment_passwd", password);
        }
        if(accountType != null) {
            outState.putString("AccountAddCalDAVDialogFragment_type", accountType);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // cancel(false) does not interrupt the running connect; its result then goes to
        // onCancelled and the EventBus instead of onPostExecute.
        if (Utility.isTaskRunning(connectTask)) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "AccountAddCalDAVDialogFragment", "onStop: cancelling DoConnectAsyncTask");
            connectTask.cancel(false);
        }
    }
}
