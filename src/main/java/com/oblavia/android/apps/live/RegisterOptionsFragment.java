/*
 * Shows the entry choices of login, email registration or a trial account, and switches screens by
 * publishing fragment ids on the EventBus. The trial path checks connectivity, disables the three
 * buttons and runs InsertTrialUserTask. That task posts a type 11 graph request, validates the
 * reply, and stores the session token, user data, default calendars and optional settings.
 * onPostExecute either re-enables the buttons and shows an error dialog, or hands over to
 * onTrialSuccess, which sets up a notification, alarms and analytics before moving on. onStop
 * cancels a running task, and updateButtons restores the button state whenever the screen resumes.
 */
package com.oblavia.android.apps.live;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.oblavia.android.apps.live.alarm_service.AlarmHandler;
import com.oblavia.android.apps.live.calupd_service.CalendarRefreshJob;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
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
import com.oblavia.android.apps.live.model.Tech149Notification;
import com.oblavia.android.apps.live.model.Tech149Profile;
import com.oblavia.android.apps.live.model.Tech149User;
import com.oblavia.android.apps.live.widget.ScreenFragment;

import org.json.JSONObject;

public class RegisterOptionsFragment
    extends ScreenFragment
{
    private Subscription titleBarLeftEvent;
    private LinearLayout spinningWheel;
    private Button emailButton;
    private Button trialButton;
    private Button loginButton;
    private LinearLayout loginLayout;
    private MainActivity activity;
    /**
     * Kept so that a second tap cannot start another insert while one is running, and so that
     * onStop can cancel it.
     */
    private InsertTrialUserTask trialTask = null;
    private int expandedTeasers = 0;

    /**
     * Dispatches by view id: login and email registration open other screens by id, while the
     * trial button runs startTrial here. Unknown ids and a null view do nothing.
     */
    private void onOptionClicked(View view)
    {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.registerOptions_login:
                openFragment(12);
                break;
            case R.id.registerOptions_registerEMail:
                openFragment(20);
                break;
            case R.id.registerOptions_registerTrial:
                startTrial();
                break;
        }
    }

    private void startTrial()
    {
        // Without a network connection it shows a message and returns, leaving the buttons
        // enabled.
        if (!NetworkMonitor.isConnected2()) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "RegisterOptionsFragment", "onTrial isConnected=false");
            Utility.showMessageFromResource(activity, R.string.dialog_noConnection);
            return;
        }
        if (Utility.isTaskRunning(trialTask)) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "RegisterOptionsFragment",  "InsertTrialUserAsyncTask did not execute, pending.");
            return;
        }
        // The buttons are disabled before execute so they stay off for the whole request.
        // onPostExecute re-enables them only on failure, since success moves on to another screen.
        spinningWheel.setVisibility(View.VISIBLE);
        Utility.setEnabledRecursive(emailButton, false);
        Utility.setEnabledRecursive(trialButton, false);
        Utility.setEnabledRecursive(loginButton, false);
        trialTask = new InsertTrialUserTask();
        trialTask.execute(getAppContext());
    }

    /**
     * Non-static, so onPostExecute can reach the fragment's views, activity and onTrialSuccess.
     */
    private class InsertTrialUserTask
            extends AsyncTask<Context, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Context... params)
        {
            Context contextNew = params[0];
            String countryId = AppConfig.getDeviceInfo();

            Tech149User user = new Tech149User();
            ContentValues values = user.toContentValues(contextNew);
            // A null device info is sent as an empty country_id rather than being left out.
            values.put("country_id", countryId ==null ? "" : countryId);

            HttpGraphRequest request = new HttpGraphRequest(11, values);
            HttpGraphResponse2 graphResponse =   HttpGraphClient.executeSync(request);

            // An invalid response for request type 11 makes the task return false, and
            // onPostExecute then shows the server failure dialog.
            if (!HttpGraphResponse2.isValid(graphResponse, 11, true)) {
                return false;
            }

            JSONObject graphData = graphResponse.getData();
            int      masterId = JsonUtils.getInt(graphData, "master_id", -1);
            String   token    = JsonUtils.getString(graphData, "token");
            JSONObject userData = JsonUtils.getJsonObject(graphData, "user_data");
            JSONObject iamData  = JsonUtils.getJsonObject(graphData, "iam_data");
            boolean enableAB = JsonUtils.getBoolean(graphData, "enable_ab", true);

            // Success needs a positive master_id (a missing one reads as -1), a user_data object
            // and a non-empty token. Any gap aborts before anything is stored.
            if (masterId <= 0) {
                DebugLog.log(DebugLog.LogCategory.DATA, "RegisterOptionsFragment", "InsertTrialUserAsync: masterId=" + masterId);
                return false;
            }
            if (userData==null || Utility.isEmpty(token)) {
                DebugLog.log(DebugLog.LogCategory.DATA, "RegisterOptionsFragment", "InsertTrialUserAsync: noDataOrToken=true");
                return false;
            }
            // The token is set before applyServerData, and the default calendars are added from
            // the def_cals array in user_data under masterId.
            Tech149Session session = new Tech149Session(contextNew);
            session.setSessionToken(contextNew, token);
            session.applyServerData(contextNew, userData, false);
            CalendarServer.addDefaultCalendars(contextNew, masterId, JsonUtils.getJsonArray(userData, "def_cals"));

            // enable_ab defaults to true when absent, so the profile flag is written only when the
            // server explicitly sends false.
            if (!enableAB) {
                Tech149Profile.setBoolean(contextNew, "enableABTesting", false);
            }
            if (iamData != null) {
                InAppMessageManager.saveNextMessage(iamData);
            }
            return true;
        }


        @Override
        protected void onPostExecute(Boolean result)
        {
            if (spinningWheel != null) {
                spinningWheel.setVisibility(View.GONE);
            }
            // A null or false result re-enables all three buttons and shows the server failure
            // dialog.
            if (result==null || !result.booleanValue()) {
                if (emailButton != null) {
                    Utility.setEnabledRecursive(emailButton, true);
                }
                if (trialButton != null) {
                    Utility.setEnabledRecursive(trialButton, true);
                }
                if (loginButton != null) {
                    Utility.setEnabledRecursive(loginButton, true);
                }
                Utility.showMessageDialog(activity, R.string.registerTrialInsert_titleServerFailed, R.string.registerTrialInsert_messageServerFailed);
            }
            else {
                onTrialSuccess();
            }
        }
    }

    /**
     * Runs on the main thread after a trial user has been stored. It refreshes the activity's
     * session and sets the calendar refresh job to its maintenance flags. If a session is now
     * active, it saves a notification for that user built with the values 9 and 21, schedules the
     * analytics alarm one hour out (60*60*1000 = 3,600,000 ms), and schedules the five-minute
     * alarm. The analytics event and the switch to screen 16 happen even when no session is
     * active.
     */
    private void onTrialSuccess()
    {
        activity.refreshSession();
        CalendarRefreshJob.setWhat(activity, CalendarRefreshJob.getMaintenanceFlags());

        Tech149Session session = Tech149Session.getActiveSession();
        if (session != null) {
            long userId = session.getUserId();
            Tech149Notification notification = new Tech149Notification(userId,
                    9, 21,
                    getResources());
            notification.save(activity, userId);
            AlarmHandler.scheduleAnalyticsAlarm(activity, 60*60*1000L);
            AlarmHandler.schedule5MinutesAlarm(activity);
        }

        activity.logEvent("RegisterOptionsFragment", "user", "tech149_register_trial");

        openFragment(16);
    }

    private void setOptionClickListener(View view)
    {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOptionClicked(view);
            }
        });
    }

    private void updateButtons()
    {
        // With any stored user, the trial button and the login row are hidden, leaving only email
        // registration.
        int countExistingUsers = Tech149User.countUsers(activity);
        trialButton.setVisibility(countExistingUsers > 0 ? View.GONE : View.VISIBLE);
        loginLayout.setVisibility(countExistingUsers > 0 ? View.GONE : View.VISIBLE);

        // The spinner and the enabled state follow the trial task, so a task still running when
        // the screen resumes keeps the buttons off.
        boolean taskRunning = Utility.isTaskRunning(trialTask);
        spinningWheel.setVisibility(taskRunning ? View.VISIBLE : View.GONE);
        Utility.setEnabledRecursive(emailButton, !taskRunning);
        Utility.setEnabledRecursive(trialButton, !taskRunning);
        Utility.setEnabledRecursive(loginButton, !taskRunning);
    }

    private void openFragment(int fragmentId)
    {
        // Screen changes go through the EventBus rather than directly, and the new screen is not
        // added to the back stack.
        Bundle data = new Bundle();
        data.putInt("MainActivity_fragmentNew", fragmentId);
        data.putBoolean("MainActivity_fragmentAddBackStack", false);
        EventBus.publish("event_fragment", data);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        activity.setTitleCenterResource(R.string.app_name);
        activity.setTitleBarRightButtons(-1);
        activity.setTitleBarLeftButton(R.drawable.titlebar_button_back_48);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            expandedTeasers = savedInstanceState.getInt("RegisterOptionsFragment_expandedTeasers", 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "RegisterOptionsFragment", "onCreateView");
        activity = (MainActivity) getActivity();
        View viewBase = inflater.inflate(R.layout.fragment_register_options, container, false);

        spinningWheel = (LinearLayout) viewBase.findViewById(R.id.register_spinningWheel);
        emailButton   = (Button) viewBase.findViewById(R.id.registerOptions_registerEMail);
        trialButton   = (Button) viewBase.findViewById(R.id.registerOptions_registerTrial);
        loginButton   = (Button) viewBase.findViewById(R.id.registerOptions_login);
        loginLayout =   (LinearLayout) viewBase.findViewById(R.id.registerOptions_loginLayout);

        Utility.setViewBackgroundColor(viewBase, DesignTheme.getPrimaryColor());
        emailButton.setTextColor(getColorScheme());
        trialButton.setTextColor(getColorScheme());
        loginButton.setTextColor(getColorScheme());
        setOptionClickListener(emailButton);
        setOptionClickListener(trialButton);
        setOptionClickListener(loginButton);

        // The back button leads to screen 11. This subscription is registered in onResume and
        // removed in onPause, so it reacts only while the screen is in the foreground.
        titleBarLeftEvent = new Subscription("RegisterOptionsFragment", "event_titleBarLeft");
        titleBarLeftEvent.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String event, Bundle bundle) {
                openFragment(11);
            }
        });

        // Screen listener with nothing to reload, which always reports ready and returns color 11.
        setListener(new ScreenFragment.ScreenListener() {
            @Override
            public void reload() {
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public int getColor() {
                return 11;
            }
        });
        return viewBase;
    }


    @Override
    public void onPause()
    {
        super.onPause();
        EventBus.unsubscribe(titleBarLeftEvent);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        EventBus.subscribe(titleBarLeftEvent);

        updateButtons();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("RegisterOptionsFragment_expandedTeasers", expandedTeasers);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // cancel(false) does not interrupt the request in doInBackground, so any data it stores
        // still lands. AsyncTask then calls onCancelled instead of onPostExecute, so neither the
        // dialog nor the navigation follows.
        if (Utility.isTaskRunning(trialTask)) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, getScreenName(),   "onStop: cancelling InsertTrialUserAsyncTask.");
            trialTask.cancel(false);
        }
    }

    @Override
    public String getScreenName() {
        return "RegisterOptionsFragment";
    }
}
