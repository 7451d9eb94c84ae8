/*
 * Drives a first-run setup whose stage is a persisted profile integer "setupWizardState". Stage 1
 * asks for calendar permission, stage 2 shows sync progress while a background CalendarSyncTask
 * runs, and stage 3 lists follow-up actions above a finish button that opens the main screen.
 * onResume reads the stage and starts the task when needed. The task writes stage 3 and then
 * publishes "event_asyncTaskedFinished", which redraws the views, while "event_calRefresh" events
 * feed the progress fields. Subscriptions are created in onCreateView, active from onResume to
 * onPause, and the task and icons are static so they outlive any single fragment instance.
 */
package com.oblavia.android.apps.live;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblavia.android.apps.live.calupd_service.CalendarRefreshJob;
import com.oblavia.android.apps.live.calutil.CalendarNotifications;
import com.oblavia.android.apps.live.calutil.EventIcons2;
import com.oblavia.android.apps.live.calutil.SpecialCalendars;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.PermissionHelper;
import com.oblavia.android.apps.live.framework.Subscription;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.integration.CalendarSharing;
import com.oblavia.android.apps.live.listitem.AlertItem;
import com.oblavia.android.apps.live.listitem.EventActionItem;
import com.oblavia.android.apps.live.listitem.SectionHeaderItem;
import com.oblavia.android.apps.live.model.Tech149Calendar;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.model.Tech149Profile;
import com.oblavia.android.apps.live.widget.ScreenFragment;
import com.oblavia.android.apps.live.widget.Tech149ProgressBar;

import java.util.List;
import java.util.Locale;

public class SetupWizardFragment extends ScreenFragment {

    /**
     * Decoded once at size 40 in onActivityCreated and then shared by every later instance.
     */
    private static Bitmap phoneIcon;
    private static Bitmap guestsIcon;
    /**
     * Static so that a task started by an earlier instance is still seen by Utility.isTaskRunning
     * after recreation; startSetupTask and onResume then skip starting a second one.
     */
    private static CalendarSyncTask syncTask;

    /**
     * The last values reported by "event_calRefresh"; they are saved and restored so stage 2
     * redraws with them after recreation. refreshProgress is a percentage from 0 to 100.
     */
    private int refreshWhat = -1;
    private int refreshStatus = -1;
    private int refreshProgress = 0;

    /**
     * Set in onCreateView, so any method using it relies on the view having been created.
     */
    private MainActivity activity;
    private LinearLayout permissionLayout;
    private LinearLayout refreshLayout;
    private TextView refreshHeader;
    private TextView refreshStep;
    private ImageView refreshIcon;
    private TextView progressText;
    private Tech149ProgressBar progressBar;
    private RelativeLayout settingsLayout;
    private LinearLayout settingsItems;

    /**
     * Built in onCreateView but only registered between onResume and onPause.
     */
    private Subscription calRefreshSubscription;
    private Subscription asyncFinishedSubscription;

    public SetupWizardFragment()
    {
    }

    // Setup states: 1 = permission, 2 = syncing, 3 = finished
    private int getSetupState(Context context) {
        // A missing value reads as 0; onResume then either starts syncing, if permission is
        // already granted, or stores stage 1.
        return Tech149Profile.getInt(context, "setupWizardState", 0);
    }

    private void saveSetupState(Context context, int setupState) {
        Tech149Profile.setInt(context, "setupWizardState", setupState, false);
    }

    @Override
    public String getScreenName() {
        return "SetupWizardFragment";
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity.setTitleBarLeftButton(-1);
        activity.setTitleBarRightButtons(-1);
        activity.setTitleCenterResource(R.string.app_name);
        // The null checks make the first instance pay the decoding cost; later instances reuse the
        // static bitmaps.
        if (phoneIcon == null) {
            phoneIcon = Utility.getResourceBitmap(this.getResources(), R.drawable.action_phone_40, 40, true);
        }
        if (guestsIcon == null) {
            guestsIcon = Utility.getResourceBitmap(this.getResources(), R.drawable.action_guests_40, 40, true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            this.refreshWhat = savedInstanceState.getInt("SetupWizardFragment_calRefreshWhat",-1);
            this.refreshStatus = savedInstanceState.getInt("SetupWizardFragment_calRefreshStatus",-1);
            this.refreshProgress = savedInstanceState.getInt("SetupWizardFragment_calRefreshProgress",0);
        }
    }

    /**
     * Asks MainActivity, through the event bus, for fragment type 31 showing the given calendar
     * id, then logs an analytics event. The originator string names this screen.
     */
    private void showCalendar(long appid) {
        Bundle parameters = new Bundle();
        parameters.putInt("MainActivity_fragmentNew", 31);
        parameters.putString("MainActivity_fragmentOriginator", "SetupWizardFragment");
        parameters.putLong("MainActivity_calId", appid);
        EventBus.publish("event_fragment", parameters);
        activity.logEvent("SetupWizardFragment","calendar","tech149_view_share");
    }

    /**
     * Both bound buttons come here and are told apart by view id; any other id is ignored.
     */
    private void onButtonClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.setupWizard_calPermissionNext:
                requestCalendarPermission();
                break;
            case R.id.setupWizard_calSettingsFinish:
                finishSetup();
                break;
        }
    }

    private void requestCalendarPermission() {
        // When the permission is missing, the request runs without a rationale. The callback
        // starts the setup task whether or not permission was granted, after calling
        // CalendarChangedHandler.disableReceiver.
        if (!PermissionHelper.hasPermission(activity, 6)) {
            PermissionHelper.PermissionRequest.PermissionCallback callback = new PermissionHelper.PermissionRequest.PermissionCallback() {
                @Override
                public void onResult(MainActivity callingActivity, boolean granted) {
                    CalendarChangedHandler.disableReceiver(callingActivity);
                    startSetupTask();
                }
            };
            PermissionHelper.requestPermissionNoRationale(activity, 6, callback);
        } else {
            startSetupTask();
        }
    }

    /**
     * Static nested class, so it holds no reference to the fragment and works only through the
     * context it is given. The steps run in a fixed order: refresh, calendar scan, pending special
     * calendars, then stage 3 is written before the finish event is published, so the updateViews
     * that the event triggers already reads stage 3. The debug log upload comes last.
     */
    private static class CalendarSyncTask extends AsyncTask<Context, Void, Void> {

        @Override
        protected Void doInBackground(Context... params) {
            // Only the first argument is used; startSetupTask passes the result of
            // getAppContext().
            Context context = params[0];
            CalendarRefreshJob.startRefresh(context, true);
            syncCalendarEvents(context);
            SpecialCalendars.addPendingForNewUser(context);
            Tech149Profile.setInt(context, "setupWizardState", 3, false);
            EventBus.publish("event_asyncTaskedFinished");
            DebugLog.upload(context);
            return null;
        }

        /**
         * Returns early, logging calCnt=0, when there is no active session or no cached calendars.
         * Otherwise it counts events per non-null calendar, turns notifications off for large
         * content or Facebook calendars, and logs a per-calendar line plus a final total.
         */
        private void syncCalendarEvents(Context context) {

            Tech149Session session = Tech149Session.getActiveSession();
            if (session == null) {
                return;
            }
            long userId = session.getUserId();
            int totalEventCount = 0;
            List<Tech149Calendar> calendars = Tech149Calendar.getCachedCalendars(context, userId);
            if (calendars == null || calendars.isEmpty()) {
                DebugLog.log(DebugLog.LogCategory.DATA, "SetupWizardFragment", "lcs: calCnt=0");
                return;
            }
            for (Tech149Calendar cal : calendars) {
                if (cal == null) {
                    continue;
                }
                long calId = cal.getCacheId();
                int eventCount = Tech149Event.countInCalendar(context, userId, calId);
                boolean isContent = (cal.getCalContent() == 1);
                // Both checks must match: the source must be "android_calendar" and the name
                // exactly "Facebook".
                boolean isFB = Utility.stringEquals(cal.getSource(), "android_calendar") && Utility.stringEquals(cal.getCalName(), "Facebook");
                // Large content or Facebook calendars get notifications turned off
                int lcsFlags = 1;
                // The threshold is strict. A content calendar with 250 events gets mode 0 and logs
                // notify=0, while one with exactly 200 events is left alone and logs notify=1.
                if (eventCount > 200 && (isContent || isFB)) {
                    CalendarNotifications.setCalendarMode(context, calId, 0);
                    lcsFlags = 0;
                }
                DebugLog.log(DebugLog.LogCategory.DATA, "SetupWizardFragment", "lcs: cS=" + cal.getSource()+" cN=" + cal.getCalName()+" evCnt=" + eventCount+" notify=" + lcsFlags);
                totalEventCount += eventCount;
            }
            DebugLog.log(DebugLog.LogCategory.DATA, "SetupWizardFragment", "lcs: calCnt=" + calendars.size()+" evCnt=" + totalEventCount);
        }

    }

    /**
     * Null parameters are ignored. The percentage uses integer division: complete 37 of total 120
     * gives 3700 / 120 = 30. A total of 0 or a missing total gives 0, so there is no division by
     * zero. The redraw uses caller 3, so it is skipped while the fragment is not visible.
     */
    private void onCalRefreshProgress(Bundle parameters) {
        if (parameters == null) {
            return;
        }
        this.refreshWhat = parameters.getInt("calRefreshProgress_What", -1);
        this.refreshStatus = parameters.getInt("calRefreshProgress_Status", -1);
        int totalValue = parameters.getInt("calRefreshProgress_Total", 0);
        int completeValue = parameters.getInt("calRefreshProgress_Complete", 0);
        if (totalValue > 0){
            this.refreshProgress = (completeValue * 100) / totalValue;
        }
        else {
            this.refreshProgress = 0;
        }
        updateViews(3);
    }

    /**
     * Leaves the stored stage at 3 and only logs the event before leaving the wizard.
     */
    private void finishSetup() {
        activity.logEvent("SetupWizardFragment","user", "tech149_setup_finish");
        openMainScreen();
    }

    private void saveDefaultCalendar() {
        // Replaces this screen through replaceFragmentClearStack with a
        // CalendarEventDefaultFragment built with arguments 0 and 2.
        activity.replaceFragmentClearStack(CalendarEventDefaultFragment.newInstance(0, 2));
    }

    private void addHolidayCalendar() {
        InterestingCalendarsFragment fragment = new InterestingCalendarsFragment();
        activity.replaceFragmentClearStack(fragment);
        activity.logEvent("SetupWizardFragment","calendar","tech149_cal_add_holiday");
    }

    private void bindClick(View v) {
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButtonClick(view);
            }
        });
    }

    /**
     * Callers pass 1 from onResume, 0 from the finish event and 3 from progress events. Each call
     * shows only the layout matching the stored stage and hides the others.
     */
    private void updateViews(int caller) {
        MainActivity activity = (MainActivity)this.getActivity();
        // && binds tighter than ||, so onResume (caller 1) draws even before the fragment is
        // visible, other callers skip while it is hidden, and every caller skips when the activity
        // is null.
        if (caller != 1 && !this.isVisible() || activity == null) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "SetupWizardFragment", "setViews: isVisible=" + this.isVisible()+" activityIsNull=" + (activity == null)+" caller=" + caller);
            return;
        }
        int setupState = getSetupState(activity);
        if (setupState == 1) {
            permissionLayout.setVisibility(View.VISIBLE);
        }
        else {
            permissionLayout.setVisibility(View.GONE);
        }
        if (setupState == 2) {

            activity.setTitleCenterResource(R.string.app_name);

            Bitmap icon = null;
            String header = null;
            String step = null;
            progressBar.setVisibility(View.VISIBLE);
            refreshLayout.setVisibility(View.VISIBLE);
            String progress;

            // A refreshWhat value other than those listed clears the icon background and leaves
            // icon, header and step null.
            switch (this.refreshWhat) {
                // shared calendars
                case 128:
                    progressBar.setColor(Tech149Calendar.COLOR_149);
                    refreshIcon.setBackgroundResource(R.drawable.background_menu_blue);
                    icon = guestsIcon;
                    header = getString(R.string.setupWizard_headerSyncNativeShared);
                    step = getString(R.string.setupWizard_guidanceSyncNativeShared);
                    break;
                // device calendars
                case 8:
                case 64:
                    progressBar.setColor(Tech149Calendar.COLOR_ANDROID);
                    refreshIcon.setBackgroundResource(R.drawable.background_menu_purple);
                    icon = phoneIcon;
                    header = getString(R.string.permission_headerCalendarContacts);
                    step = getString(R.string.setupWizard_guidanceSyncAndroid);
                    break;
                default:
                    refreshIcon.setBackgroundDrawable(null);
            }
            // Status 0 shows the download text. Any other status fills the template with the
            // percentage under Locale.US, so refreshProgress 30 is passed in as "30%".
            if (this.refreshStatus == 0) {
                progress = getString(R.string.setupWizard_syncDownload);
            }
            else {
                String progressTemplate = getString(R.string.setupWizard_syncItems);
                progress = String.format(Locale.US, progressTemplate, String.valueOf(this.refreshProgress)+"%");
            }
            refreshIcon.setImageBitmap(icon);
            Utility.setTextOrHide(refreshHeader, header);
            Utility.setTextOrHide(refreshStep, step);
            progressText.setText(progress);
        }
        else {
            refreshLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
        // In stage 3, a missing session or a missing default save calendar sends the user straight
        // to the main screen instead of showing the settings list.
        if (setupState == 3) {
            Tech149Session session = Tech149Session.getActiveSession();
            if (session == null) {
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "SetupWizardFragment", "setViews: session=null");
                openMainScreen();
                return;
            }
            long userId = session.getUserId();
            Tech149Calendar targetCal = Tech149Calendar.findSaveDefCalendar(activity, userId, 2);
            if (targetCal == null) {
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "SetupWizardFragment", "setViews: targetCal=null");
                openMainScreen();
                return;
            }
            activity.setTitleCenterResource(R.string.titlebar_SetupCalendar);
            settingsLayout.setVisibility(View.VISIBLE);
            // The list is rebuilt on each call, so clearing it first stops repeated redraws from
            // stacking duplicate rows.
            settingsItems.removeAllViews();

            AlertItem alert = new AlertItem(getString(R.string.setupWizard_finishHint), AlertItem.TYPE_PLAIN);
            alert.inflate(getLayoutInflater(), settingsItems);

            SectionHeaderItem header = new SectionHeaderItem(getString(R.string.setupWizard_headerCalSaveDef));
            header.createView(getLayoutInflater(), settingsItems);

            EventActionItem.EventActionData settingsData;

            settingsData = new EventActionItem.EventActionData();
            settingsData.backgroundDrawable = EventIcons2.calendarDrawable(activity, targetCal, 28);
            settingsData.iconSize = 28;
            settingsData.title = getString(R.string.setupWizard_actionCalSaveDef);
            settingsData.subtitle = targetCal.getCalName();
            settingsData.rowClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveDefaultCalendar();
                }
            };
            EventActionItem item = new EventActionItem();
            item.bind(getLayoutInflater(), settingsItems, settingsData);

            // The holiday section appears only when SpecialCalendars.hasUnsynced reports calendars
            // not yet synced.
            if (SpecialCalendars.hasUnsynced(this.activity)) {

                header = new SectionHeaderItem(getString(R.string.setupWizard_headerHolidayCal));
                header.createView(getLayoutInflater(), settingsItems);

                settingsData = new EventActionItem.EventActionData();
                settingsData.backgroundDrawable = EventIcons2.accountDrawable(this.activity, "com.149tech", 28);
                settingsData.iconSize = 28;
                settingsData.title = getString(R.string.setupWizard_actionHolidayCal);
                settingsData.rowClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        addHolidayCalendar();
                    }
                };
                item = new EventActionItem();
                item.bind(getLayoutInflater(), settingsItems, settingsData);

            }

            // Trial users never get the invite section. Otherwise it is offered for the first
            // "149_calendar" calendar that isOwnedWebCal accepts.
            boolean isTrialUser = Tech149Session.isTrialUser();
            Tech149Calendar interestingCal = null;
            if (!isTrialUser) {
                List<Tech149Calendar> calList = Tech149Calendar.getCalendarsBySource(this.activity, userId, "149_calendar");
                if (calList != null && !calList.isEmpty()) {
                    for (Tech149Calendar cal : calList) {
                        if (cal.isOwnedWebCal()) {
                            interestingCal = cal;
                            break;
                        }
                    }
                }
            }
            if (interestingCal != null) {
                // Copied into a final local so that the click listener below can capture it.
                final long calendarId =interestingCal.getCacheId();

                header = new SectionHeaderItem(getString(R.string.setupWizard_headerInvite));
                header.createView(getLayoutInflater(), settingsItems);

                settingsData= new EventActionItem.EventActionData();
                settingsData.iconTint = getColorScheme();
                settingsData.fallbackIconRes = R.drawable.action_user_add_40;
                settingsData.title = getString(R.string.setupWizard_actionInvite);
                settingsData.subtitle = getString(R.string.setupWizard_infoInvite,interestingCal.getCalName());
                settingsData.rowClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showCalendar(calendarId);
                    }
                };
                item = new EventActionItem();
                item.bind(getLayoutInflater(), settingsItems, settingsData);

            }
        }
        else {
            settingsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Returns early while the static task is still running, so repeated permission callbacks or
     * resumes start at most one sync at a time. Stage 2 is stored before the task starts so the
     * next redraw shows the syncing layout.
     */
    private void startSetupTask() {
        if (Utility.isTaskRunning(syncTask)) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "SetupWizardFragment", "setupAsync did not execute, pending.");
            return;
        }
        saveSetupState(getActivity(), 2);
        syncTask = new CalendarSyncTask();
        syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getAppContext());
    }

    private void openMainScreen() {
        // Which main fragment type is opened depends on CalendarSharing.hasPendingRsvpKey.
        int fragmentType = CalendarSharing.hasPendingRsvpKey(getActivity()) ? 32 : 0;
        Bundle parameters = new Bundle();
        parameters.putInt("MainActivity_fragmentNew", fragmentType);
        // The main screen is opened without adding a back stack entry.
        parameters.putBoolean("MainActivity_fragmentAddBackStack", false);
        EventBus.publish("event_fragment", parameters);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "SetupWizardFragment", "onCreateView");
        activity = (MainActivity)getActivity();
        View view = inflater.inflate(R.layout.fragment_setupwizard, container, false);

        permissionLayout = (LinearLayout)view.findViewById(R.id.setupWizard_calPermissionLayout);
        Button calPermissionNextButton = (Button)view.findViewById(R.id.setupWizard_calPermissionNext);
        refreshLayout = (LinearLayout)view.findViewById(R.id.setupWizard_calRefreshLayout);
        refreshHeader = (TextView)view.findViewById(R.id.setupWizard_calRefreshHeader);
        refreshStep = (TextView)view.findViewById(R.id.setupWizard_calRefreshStep);
        refreshIcon = (ImageView)view.findViewById(R.id.setupWizard_calRefreshIcon);
        progressText = (TextView)view.findViewById(R.id.setupWizard_progressText);
        progressBar = (Tech149ProgressBar)view.findViewById(R.id.setupWizard_progressBar);
        settingsLayout = (RelativeLayout)view.findViewById(R.id.setupWizard_calSettingsLayout);
        settingsItems = (LinearLayout)view.findViewById(R.id.setupWizard_calSettingsContentItems);

        // On tablets, the finish button row, the permission button row and the permission hint are
        // set to one fixed width. The hint's parent is a RelativeLayout, so its params are cast
        // differently.
        if (AppConfig.isTablet(this.activity)) {
            // Fixed-width buttons and hint on tablets
            LinearLayout layout = (LinearLayout)view.findViewById(R.id.setupWizard_calSettingsFinishButtonLayout);
            LinearLayout linearLayout = (LinearLayout)view.findViewById(R.id.setupWizard_calPermissionNextButtonLayout);
            LinearLayout linearLayout2 = (LinearLayout)view.findViewById(R.id.setupWizard_calPermissionHintLayout);
            // Scales 525 by the screen density; a density of 2.0 gives 1050 pixels.
            int offset = (int)(AppConfig.getDensity() * 525.0f);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)layout.getLayoutParams();
            layoutParams.width = offset;
            layout.setLayoutParams(layoutParams);
            layoutParams = (LinearLayout.LayoutParams)linearLayout.getLayoutParams();
            layoutParams.width = offset;
            linearLayout.setLayoutParams(layoutParams);
            RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams)linearLayout2.getLayoutParams();
            layoutParams2.width = offset;
            linearLayout2.setLayoutParams(layoutParams2);
        }
        final Button settingsFinishButton = (Button)view.findViewById(R.id.setupWizard_calSettingsFinish);
        bindClick(calPermissionNextButton);
        bindClick(settingsFinishButton);
        // Created here but not yet registered; onResume subscribes them.
        this.calRefreshSubscription = new Subscription("SetupWizardFragment", "event_calRefresh");
        this.calRefreshSubscription.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String event, Bundle parameters) {
                onCalRefreshProgress(parameters);
            }
        });
        this.asyncFinishedSubscription = new Subscription("SetupWizardFragment", "event_asyncTaskedFinished");
        this.asyncFinishedSubscription.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String event, Bundle parameters) {
                updateViews(0);
            }
        });
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused the fragment receives no events. Progress missed in that time is not
        // replayed, and onResume redraws from the stored stage and the last saved values.
        EventBus.unsubscribe(this.calRefreshSubscription);
        EventBus.unsubscribe(this.asyncFinishedSubscription);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subscribing before the stage is read means a finish event published after this point is
        // still delivered.
        EventBus.subscribe(this.calRefreshSubscription);
        EventBus.subscribe(this.asyncFinishedSubscription);
        int setupState = getSetupState(this.activity);
        boolean hasCalPermission = PermissionHelper.hasPermission(activity, 6);
        // For example, stage 0 with permission already granted starts the task, stage 0 or 1
        // without permission stores stage 1, and stage 3 starts nothing. In every case the redraw
        // below uses caller 1, so it happens even before the fragment is visible.
        if (setupState > 1 || hasCalPermission) {
            if (setupState < 3 && !Utility.isTaskRunning(syncTask)) {
                startSetupTask();
            }
        }
        else {
            saveSetupState(this.activity, 1);
        }
        this.updateViews(1);
    }

    /**
     * Only the progress fields need saving; the setup stage itself lives in the profile.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("SetupWizardFragment_calRefreshWhat", this.refreshWhat);
        outState.putInt("SetupWizardFragment_calRefreshStatus", this.refreshStatus);
        outState.putInt("SetupWizardFragment_calRefreshProgress", this.refreshProgress);
    }
}
