/*
 * Screen for creating an account from a first name, last name, email and password.
 * onRegisterClicked validates the form, copies it into currentUser and starts RegisterTask, which
 * posts the user to the server on a background thread. On success the task stores the session and
 * profile data, and in every case it publishes a numeric result on event_asyncTaskedFinished.
 * onAsyncTaskResult turns that result into success navigation or one of three error messages. The
 * task sits in a static field and reports over the event bus instead of holding this fragment, so
 * a recreated fragment still sees that it is running and can receive its result while subscribed
 * between onResume and onPause. currentUser goes into the saved state bundle and refills the form
 * on resume, and navigation is done by publishing fragment targets on event_fragment.
 */
package com.oblavia.android.apps.live;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.oblavia.android.apps.live.alarm_service.AlarmHandler;
import com.oblavia.android.apps.live.calupd_service.CalendarRefreshJob;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.DowntimeInfo;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.HttpGraphClient;
import com.oblavia.android.apps.live.framework.HttpGraphRequest;
import com.oblavia.android.apps.live.framework.HttpGraphResponse2;
import com.oblavia.android.apps.live.framework.InAppMessageManager;
import com.oblavia.android.apps.live.framework.JsonUtils;
import com.oblavia.android.apps.live.framework.NetworkMonitor;
import com.oblavia.android.apps.live.framework.Subscription;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.integration.CalendarServer;
import com.oblavia.android.apps.live.integration.GoogleAccountSync;
import com.oblavia.android.apps.live.model.Tech149Notification;
import com.oblavia.android.apps.live.model.Tech149Profile;
import com.oblavia.android.apps.live.model.Tech149User;
import com.oblavia.android.apps.live.widget.ScreenFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegisterEMailFragment extends ScreenFragment {
    private MainActivity activity;
    private Tech149User currentUser;
    private View rootView;
    private LinearLayout spinningWheel;
    private EditText firstNameEdit;
    private EditText lastNameEdit;
    private EditText emailEdit;
    private EditText passwordEdit;
    private String defaultEmail = null;

    private Subscription titleBarListener;
    private Subscription asyncTaskListener;
    /**
     * Static, so it outlives fragment recreation; isRegisterTaskRunning reads it to block a second
     * submit and to restore the busy state.
     */
    private static RegisterTask registerTask = null;

    private void hideKeyboard() {
        // Uses the first-name field's window token, so it needs the views from onCreateView.
        InputMethodManager iMgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        iMgr.hideSoftInputFromWindow(firstNameEdit.getApplicationWindowToken(), 0);
    }

    private void startInsertUser(String email, ContentValues values) {
        // A second submit while the previous task is pending or running is dropped, so two inserts
        // for one form can't overlap.
        if (isRegisterTaskRunning()) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "RegisterEMailFragment", "insertServerUserAsync did not execute, pending.");
            return;
        }

        spinningWheel.setVisibility(View.VISIBLE);
        // The form stays disabled until onAsyncTaskResult or onResume enables it again.
        Utility.setEnabledRecursive(rootView.findViewById(R.id.user_registerView), false);
        // The task gets the application context rather than the activity, so it holds no reference
        // to this screen.
        registerTask = new RegisterTask(activity.getApplicationContext(), email, values);
        registerTask.execute();
    }

    //------------------------------------------------------------------------------------------
    private static class RegisterTask extends AsyncTask<Void, Void, Void> {
        final Context context;
        final String email;
        final ContentValues values;

        @Override
        protected Void doInBackground(Void... arg0) {
            final HttpGraphRequest request = new HttpGraphRequest(2, values);
            final HttpGraphResponse2 response = HttpGraphClient.executeSync(request);
            // A null response, one for another request type, or one carrying an exception all give
            // result 3.
            if (response != null && response.validateRequestType(2) && response.getException() == null) {
                String status = response.getStatus();
                JSONObject data = response.getData();

                if (Utility.stringEquals(status, "DB_USEREXISTS")) {
                    DebugLog.log(DebugLog.LogCategory.DATA, "RegisterEMailFragment", "User already exists: Key:" + email);
                    reportResult(1);

                } else if (Utility.stringEquals(status, "OK") && data != null) {
                    // A missing master_id reads as -1, which the masterId <= 0 check below turns
                    // into result 2.
                    final int masterId = JsonUtils.getInt(data, "master_id", -1);
                    final String responseEmail = JsonUtils.getString(data, "email");
                    final String token = JsonUtils.getString(data, "token");
                    final JSONObject userData = JsonUtils.getJsonObject(data, "user_data");
                    final JSONObject iamData = JsonUtils.getJsonObject(data, "iam_data");
                    final boolean pendingShares = JsonUtils.getBoolean(data, "pending_shares", false);
                    final boolean enableAB = JsonUtils.getBoolean(data, "enable_ab", true);

                    // The server must echo the submitted email; any mismatch, including a missing
                    // one, is treated as a failed insert.
                    if (!Utility.stringEquals(responseEmail, email)) {
                        DebugLog.log(DebugLog.LogCategory.DATA, "RegisterEMailFragment", "Response email not matching request email on user insert.");
                        reportResult(2);

                    } else if (masterId <= 0) {
                        DebugLog.log(DebugLog.LogCategory.DATA, "RegisterEMailFragment", "Received masterId <= 0: " + masterId);
                        reportResult(2);

                    } else if (userData == null || Utility.isEmpty(token)) {
                        DebugLog.log(DebugLog.LogCategory.DATA, "RegisterEMailFragment", "Received null user data or empty server token");
                        reportResult(2);

                    } else {
                        // Success path: the token and user data go into a new session, default
                        // calendars are added for masterId, and the email is remembered as the
                        // last one used.
                        Tech149Session session = new Tech149Session(context);
                        session.setSessionToken(context, token);
                        session.applyServerData(context, userData, false);

                        final JSONArray defCals = JsonUtils.getJsonArray(userData, "def_cals");
                        CalendarServer.addDefaultCalendars(context, masterId, defCals);

                        Tech149Profile.setSystemString(context, "authLastEMail", responseEmail, false);
                        // These flags are written only in one direction: pendingShares only when
                        // true, enableABTesting only when the server sends false (a missing value
                        // defaults to true). The other value leaves the stored setting unchanged.
                        if (pendingShares) {
                            Tech149Profile.setBoolean(context, "pendingShares", true);
                        }

                        if (!enableAB) {
                            Tech149Profile.setBoolean(context, "enableABTesting", false);
                        }

                        if (iamData != null) {
                            InAppMessageManager.saveNextMessage(iamData);
                        }

                        reportResult(0);
                    }

                } else {
                    DebugLog.log(DebugLog.LogCategory.DATA, "RegisterEMailFragment", "Error from server on user insert:" + status);
                    reportResult(2);
                }
            } else {
                reportResult(3);
            }

            return null;
        }
        /**
         * The result travels over the bus instead of a callback into the fragment, which may have
         * been destroyed or recreated meanwhile.
         */
        private void reportResult(int result) {
            Bundle m = new Bundle();
            m.putInt("RegisterEMailFragment_asyncTaskResult", result);
            EventBus.publish("event_asyncTaskedFinished", m);
        }

        private RegisterTask(Context context, String email, ContentValues values) {
            super();
            this.context = context;
            this.email = email;
            this.values = values;
        }
    }

    private boolean isRegisterTaskRunning() {
        // Null or FINISHED counts as not running; a task that is PENDING or RUNNING counts as
        // running.
        return registerTask != null && registerTask.getStatus() != AsyncTask.Status.FINISHED;
    }


    /**
     * The form is re-enabled for every result. An unknown code, such as -1 when the bundle lacks
     * the key, shows no message.
     */
    private void onAsyncTaskResult(int result) {
        Utility.setEnabledRecursive(rootView.findViewById(R.id.user_registerView), true);
        spinningWheel.setVisibility(View.GONE);

        switch(result) {
            case 0:
                onRegistrationSucceeded();
                break;
            case 1:
                showUserExistsError();
                break;
            case 2:
                showCreateUserError();
                break;
            case 3:
                showServerError();
                break;
        }
    }

    private void showNoConnectionError() {
        Utility.showMessageFromResource(activity, R.string.dialog_noConnection);
    }

    private void onRegisterClicked() {
        final String firstName = firstNameEdit.getText().toString();
        final String lastName = lastNameEdit.getText().toString();
        final String email = emailEdit.getText().toString();
        final String password = passwordEdit.getText().toString();

        hideKeyboard();
        // All four fields are required. The email format and then connectivity are checked in that
        // order, so only the first failing check shows a message.
        final boolean pwEmpty = Utility.isEmpty(password);
        final boolean emEmpty = Utility.isEmpty(email);
        final boolean fnEmpty = Utility.isEmpty(firstName);
        final boolean lnEmpty = Utility.isEmpty(lastName);
        if (pwEmpty || emEmpty || fnEmpty || lnEmpty) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "RegisterEMailFragment", "onRegister pwEmpty=" + pwEmpty + " emEmpty=" + emEmpty + " fnEmpty=" + fnEmpty + " lnEmpty=" + lnEmpty);
            Utility.showMessageFromResource(activity, R.string.register_fillOutAllFields);

        } else if (!Utility.isValidEmail(email)) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "RegisterEMailFragment", "onRegister isEMailAddress=false email=" + email);
            Utility.showMessageFromResource(activity, R.string.register_checkEMailAddress);

        } else if (!NetworkMonitor.isConnected2()) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "RegisterEMailFragment", "onRegister isConnected=false");
            showNoConnectionError();

        } else {
            currentUser.setFirstName(firstName);
            currentUser.setLastName(lastName);
            // The full name joins both parts with one space, e.g. "Ann" and "Lee" give "Ann Lee".
            currentUser.setFullName(firstName + " " + lastName);
            currentUser.setEMail(email);
            currentUser.setPassword(password);

            final ContentValues values = currentUser.toContentValues(activity);
            final String countryId = AppConfig.getDeviceInfo();
            // A null device value is sent as an empty string so the key is always present.
            values.put("country_id", (countryId == null) ? ("") : (countryId));
            startInsertUser(email, values);
        }
    }

    private void showServerError() {
        DowntimeInfo.show(activity, R.string.register_serverFailed);
    }

    private void showCreateUserError() {
        Utility.showMessageFromResource(activity, R.string.register_couldNotCreateUser);
    }

    private void showUserExistsError() {
        String message = getResources().getString(R.string.register_userExists);
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(activity, DesignTheme.getAlertDialogStyle());
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Confirming sends the user to target 12, which navigateTo supplies with the
                // entered email.
                navigateTo(12);
            }
        });
        builder.create().show();
    }

    private void onRegistrationSucceeded() {
        // The session is refreshed before the active session is read below.
        activity.refreshSession();
        final int onlyAccountName = CalendarRefreshJob.getCalendarsFlags();
        CalendarRefreshJob.setWhat(activity, onlyAccountName);
        Tech149Session session = Tech149Session.getActiveSession();

        if (session != null) {
            final long mid = session.getUserId();
            new Tech149Notification(mid, 9, 20,
                    activity.getResources()).save(activity, mid);

            // 3600000 ms is one hour.
            AlarmHandler.scheduleAnalyticsAlarm(activity, 3600000L);
            AlarmHandler.schedule5MinutesAlarm(activity);
        }
        Bundle boption = new Bundle();
        boption.putString("method", "email");
        activity.logEvent("RegisterEMailFragment", "user", "sign_up");

        navigateTo(16);
    }

    private void saveFieldsToUser()
    {
        if (currentUser == null) return;
        // Can run before the views exist; then the user keeps its previous values.
        if (firstNameEdit == null || lastNameEdit == null || emailEdit == null || passwordEdit == null) return;

        currentUser.setFirstName(firstNameEdit.getText().toString());
        currentUser.setLastName(lastNameEdit.getText().toString());
        currentUser.setEMail(emailEdit.getText().toString());
        currentUser.setPassword(passwordEdit.getText().toString());
    }

    private void restoreFieldsFromUser()
    {
        if (currentUser == null) return;
        final String firstName = currentUser.getFirstName();
        final String lastName = currentUser.getLastName();
        String email = currentUser.getEMail();

        // Email falls back from the user's own value to defaultEmail and then to the primary
        // account name; a null result becomes an empty field. The password is never written back
        // into its field.
        if (Utility.isEmpty(email)) {
            if (!Utility.isEmpty(defaultEmail)) {
                email = defaultEmail;
            } else {
                email = GoogleAccountSync.getPrimaryAccountName(activity);
            }
        }
        firstNameEdit.setText((firstName == null) ? ("") : (firstName));
        lastNameEdit.setText((lastName == null) ? ("") : (lastName));
        emailEdit.setText((email == null) ? ("") : (email));
    }

    private void navigateTo(int target) {
        Bundle m = new Bundle();
        m.putInt("MainActivity_fragmentNew", target);
        // Only target 12 carries the current email. Every target is published with
        // fragmentAddBackStack set to false.
        if (target == 12) {
            if (currentUser != null) {
                m.putString("MainActivity_eMail", currentUser.getEMail());
            }
        }
        m.putBoolean("MainActivity_fragmentAddBackStack", false);
        EventBus.publish("event_fragment", m);
    }

    //------------------------------------------------------------------------------------------
    void setDefaultEmail(String defaultEmail) {
        // Empty values are ignored, so an earlier default is kept.
        if (!Utility.isEmpty(defaultEmail)) {
            this.defaultEmail = defaultEmail;
        }
    }

    @Override
    public String getScreenName() {
        return "RegisterEMailFragment";
    }

    //------------------------------------------------------------------------------------------
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity.setTitleBarLeftButton(R.drawable.titlebar_button_back_48);
        activity.setTitleBarRightButtons(-1);
        activity.setTitleCenterResource(R.string.app_name);
    }

    //------------------------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "RegisterEMailFragment", "onCreateView");
        activity = (MainActivity) getActivity();
        rootView = inflater.inflate(R.layout.fragment_register_email, container, false);
        spinningWheel = rootView.findViewById(R.id.register_spinningWheel);
        firstNameEdit = rootView.findViewById(R.id.firstName_edit);
        lastNameEdit = rootView.findViewById(R.id.lastName_edit);
        emailEdit = rootView.findViewById(R.id.email_edit);
        passwordEdit = rootView.findViewById(R.id.password_edit);
        final TextView titleView = rootView.findViewById(R.id.register_title);
        final Button registerButton = rootView.findViewById(R.id.register_register);

        if (!AppConfig.isLargeTablet(activity)) {
            Utility.setViewBackgroundColor(titleView, DesignTheme.getPrimaryColor());
        } else {
            titleView.setTextColor(DesignTheme.getPrimaryColor());
        }
        DesignTheme.applyButtonBackground(registerButton);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRegisterClicked();
            }
        });

        // The back target is 11 when at least one user is stored and 46 otherwise; it is fixed
        // when the view is created.
        final int backTarget = (Tech149User.countUsers(activity) > 0) ? (11) : (46);
        titleBarListener = new Subscription("RegisterEMailFragment", "event_titleBarLeft");
        titleBarListener.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String eventType, Bundle m) {
                navigateTo(backTarget);
            }
        });

        setListener(new ScreenFragment.ScreenListener() {
            @Override
            public boolean isReady() {
                return true;
            }
            @Override
            public void reload() {
            }
            @Override
            public int getColor() {
                return  backTarget;
            }
        });

        // Both subscriptions are only created here; onResume subscribes them and onPause removes
        // them again.
        asyncTaskListener = new Subscription("RegisterEMailFragment", "event_asyncTaskedFinished");
        asyncTaskListener.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String eventType, Bundle m) {
                if (m == null) return;
                final int result = m.getInt("RegisterEMailFragment_asyncTaskResult", -1);
                onAsyncTaskResult(result);
            }
        });

        if (savedInstanceState == null) {
            currentUser = new Tech149User();
        } else {
            // Restores the user saved in onSaveInstanceState, including form text copied there.
            currentUser = savedInstanceState.getParcelable("RegisterEMailFragment_currentUser");
        }
        return rootView;
    }

    //------------------------------------------------------------------------------------------
    @Override
    public void onPause() {
        super.onPause();
        // While paused, results from the bus are not handled here. onResume recomputes the spinner
        // and enabled state from the task status.
        EventBus.unsubscribe(asyncTaskListener);
        EventBus.unsubscribe(titleBarListener);
    }

    //------------------------------------------------------------------------------------------
    @Override
    public void onResume() {
        super.onResume();
        Tech149Session session = Tech149Session.getActiveSession();

        // When a logged-in session already exists, the form is skipped and the success steps run
        // immediately.
        if (session != null && session.isLoggedIn()) {
            onRegistrationSucceeded();

        } else {
            spinningWheel.setVisibility(isRegisterTaskRunning() ? View.VISIBLE : View.GONE);
            Utility.setEnabledRecursive(rootView.findViewById(R.id.user_registerView), !isRegisterTaskRunning());
            EventBus.subscribe(asyncTaskListener);
            EventBus.subscribe(titleBarListener);
            restoreFieldsFromUser();
        }
    }

    //------------------------------------------------------------------------------------------
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The live field text is copied into currentUser first, so input typed since the last save
        // survives recreation.
        saveFieldsToUser();
        savedInstanceState.putParcelable("RegisterEMailFragment_currentUser", currentUser);
    }
}
