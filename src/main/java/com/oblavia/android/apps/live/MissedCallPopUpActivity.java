/*
 * Shows a pop-up for a missed call that prefills a calendar event from the caller id and lets the
 * user adjust its start date, start time and duration before saving it. onCreate restores or opens
 * a session, then loads the event either from the launching intent's extras through loadEvent or
 * from saved instance state; onNewIntent reloads it from the new extras. Buttons are bound to
 * integer action codes that onAction dispatches: 21 saves and closes, 22 closes, 23 and 24 open
 * the date and time pickers, and 25 opens a duration list whose picker id 25 is matched again in
 * onItemPicked. Each picker callback edits the event and calls refreshViews, which redraws every
 * field and may start EnrichEventTask to resolve the event icon in the background.
 */
package com.oblavia.android.apps.live;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.oblavia.android.apps.live.calutil.EventDateTimeText;
import com.oblavia.android.apps.live.calutil.EventIcons2;
import com.oblavia.android.apps.live.calutil.EventUtil;
import com.oblavia.android.apps.live.calutil.MissedCallUtil;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.NetworkMonitor;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.widget.DatePickerFragment;
import com.oblavia.android.apps.live.widget.DayIconView;
import com.oblavia.android.apps.live.widget.ListPickerFragment;
import com.oblavia.android.apps.live.widget.NetworkImageView;
import com.oblavia.android.apps.live.widget.TextPickerDialog;
import com.oblavia.android.apps.live.widget.TimePickerFragment;

import java.util.HashMap;
import java.util.Locale;

/**
 * Class MissedCallPopUpActivity renders a pop-up window that lets the user
 * save a missed call as a calendar event.
 *
 */
public class MissedCallPopUpActivity
    extends FragmentActivity
    implements
        DatePickerFragment.DateSetCallback,
        TimePickerFragment.TimeSetListener,
        ListPickerFragment.ItemPickedListener
{
    // ====================================
    // Members
    // ====================================

    // Asynchronously loaded event icon.
    private EventIcons2.EventIcon eventIconResult = null;

    /**
     * The event being edited; it stays null until loadEvent or a state restore sets it, and
     * refreshViews does nothing while it is null.
     */
    private Tech149Event event;

    private String callerId;

    /**
     * Call time in epoch milliseconds, shown in the header; loadEvent uses the current time when
     * the extra is missing.
     */
    private long callTime;

    // Views

    private DayIconView dayOfMonthIcon;

    private NetworkImageView eventIcon;

    private TextView headerView, titleView, busyTimeView;

    private Button startDateButton, startTimeButton, durationButton;

    /**
     * The icon task that is running, if any; onPostExecute clears it, and enrichEventAsync checks
     * it so that a second task is not started.
     */
    private EnrichEventTask enrichTask = null;

    // ====================================
    // Overridable methods and handlers
    // ====================================

    @Override
    public void onDateChosen(int requestId, int year, int month, int day)
    {
        // Only the start date is changed here; refreshViews then redraws the date, time, duration
        // and busy state from the event.
        EventUtil.setEventStartDate(this, event, year, month, day);
        refreshViews();
    } // end onDateChosen()

    @Override
    public void onItemPicked(int pickerId, long longKey, String stringKey)
    {
        // 25 is the picker id set in showDurationPicker; picks with any other id are ignored.
        if (pickerId == 25) {
            long durMin = longKey;
            long startMsec = event.getDTStart();
            // The picked key is a duration in minutes that is added to the start, e.g. 45 gives an
            // end 45 * 60000 = 2,700,000 ms after the start.
            long endMsec = startMsec + durMin * 60000L;
            event.setDTEnd(endMsec);
            refreshViews();
        }
    } // end onItemPicked()

    @Override
    public void onTimeSelected(int requestId, int hours, int minutes)
    {
        EventUtil.setEventStartTime(this, event, hours, minutes);
        refreshViews();
    } // end onTimeSelected()
 
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_missedcall_popup);
        // Views are bound before any event data exists; refreshViews fills them in later.
        bindViews();

        AppConfig.init(getApplicationContext(), false);
        EventBus.init();
        NetworkMonitor.updateConnected(this);

        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "MissedCallPopUpActivity",
                     "onCreate haveSaveInstance=" + (savedInstanceState != null));

        // Restores the session from saved state when possible, otherwise creates a new one, and
        // loads a pending session from the cache when it is not yet logged in.
        Tech149Session session = Tech149Session.restoreSession(this, savedInstanceState);
        if (session == null) {
            session = new Tech149Session(this);
        }
        if ((session.isLoggedIn() == false) && session.isPending()) {
            session.loadFromCache(this, "popu", true, true);
        }

        // Without a logged-in session the pop-up closes.
        if (session.isLoggedIn() ==  false) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "MissedCallPopUpActivity",
                         "onCreate cannot open session, exiting.");
            finish();
        }

        // A fresh launch reads the call from the intent extras; a recreated activity reads caller
        // id, call time and event from the keys written in onSaveInstanceState.
        if (savedInstanceState == null) {
            loadEvent(getIntent().getExtras());
        } else {
            this.callerId = savedInstanceState.getString("MissedCallPopUpActivity_callerId");
            this.callTime = savedInstanceState.getLong("MissedCallPopUpActivity_callTime");
            this.event = savedInstanceState.getParcelable("MissedCallPopUpActivity_event");
        }

        notifyApplication();
    } // end onCreate()

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        DebugLog.flushBuffer();
    } // end onDestroy()

    /**
     * Reloads the event from the extras of the new intent.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "MissedCallPopUpActivity",
                     "onNewIntent");

        // loadEvent replaces the event and clears the cached icon, so a late EnrichEventTask for
        // the old event is discarded; setIntent makes getIntent return this newest intent.
        loadEvent(intent.getExtras());
        setIntent(intent);
    } // end onNewIntent()

    @Override
    protected void onRestart()
    {
        super.onRestart();
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "MissedCallPopUpActivity",
                     "onRestart");
        // Reuses the active session, or creates one if there is none, and reloads it from the
        // cache when login is pending, in the same way as onCreate.
        Tech149Session session = Tech149Session.getActiveSession();
        if (session == null) {
            session = new Tech149Session(this);
        }
        if ((session.isLoggedIn() == false) && session.isPending()) {
            session.loadFromCache(this, "popu", true, true);
        }
        DebugLog.flushBuffer();
    } // end onRestart()

    @Override
    public void onResume()
    {
        super.onResume();
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "MissedCallPopUpActivity",
                     "onResume");
        // Sets the window width to 95% of the visible frame width, lets the height wrap its
        // content, and then redraws the fields.
        int screenHeight = Utility.getVisibleFrameWidth(this);
        getWindow().setLayout((int) (screenHeight * 0.95), 
                              WindowManager.LayoutParams.WRAP_CONTENT);

        refreshViews();
    } // end onResume

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Session state is saved along with the activity's own fields so that restoreSession in
        // onCreate can rebuild it.
        Tech149Session.saveInstanceStateStatic(outState);
        outState.putString("MissedCallPopUpActivity_callerId", callerId);
        outState.putLong("MissedCallPopUpActivity_callTime", callTime);
        outState.putParcelable("MissedCallPopUpActivity_event", event);
    } // onSaveInstanceState()

    // ====================================
    // Package methods
    // ====================================

    private class EnrichEventTask
        extends AsyncTask<Void, Boolean, Boolean>
    {
        final Context context;

        /**
         * The event captured when the task is created; onPostExecute compares it with the
         * activity's current event to detect that the event was replaced.
         */
        final Tech149Event taskEvent;

        EventIcons2.EventIcon iconResult = null;

        public EnrichEventTask(Context parContext)
        {
            this.context = parContext;
            this.taskEvent = event;
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            // This runs on a worker thread and resolves the icon of the event captured at creation;
            // onPostExecute stores it on the activity.
            boolean status = false;

            if (EventIcons2.hasEventIcon(taskEvent)) {
                // Skips the lookup when the activity already holds an icon; status then stays
                // false and nothing is stored.
                if (eventIconResult == null) {
                    iconResult =
                        EventIcons2.resolveEventIcon(context, taskEvent, 100);
                    if (iconResult != null) {
                        status = true;
                    }
                }
            }
            return status;
        } // end doInBackground

        @Override
        protected void onPostExecute(Boolean status)
        {
            enrichTask = null;
            // If the event changed while the task ran, the icon belongs to the old event, so it is
            // dropped and the views are redrawn for the current event, which can start a new task.
            if (taskEvent != event) {
                refreshViews();
                return;
            }
            // The icon is stored only on success; a failed lookup leaves eventIconResult null, so
            // the next refreshViews starts another attempt.
            if (status) {
                eventIconResult = iconResult;
                refreshViews();
            }
        }
    } // end class EnrichEventTask

    // ====================================
    // Private methods
    // ====================================

    /**
     * (Re-)set the handlers that process click events on a button.
     */
    private void setActionClick(View button, final int action)
    {
        // Null buttons are skipped, so a layout without one of these views does not throw here.
        if (button == null) return;
        button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAction(action);
                }
            } );
    } // end setActionClick()

    private void enrichEventAsync()
    {
        // A task starts only when the event has an icon, no icon is cached yet and no earlier task
        // is still running.
        if (EventIcons2.hasEventIcon(event)) {
            if (eventIconResult == null) {
                if (Utility.isTaskRunning(enrichTask)) {
                    DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "MissedCallPopUpActivity",
                                 "enrichEventAsync did not execute, pending.");
                } else {
                    enrichTask = new EnrichEventTask(this);
                    enrichTask.execute();
                }
            }
        }
    } // end enrichEventAsync

    /**
     * Updates the view fields to values of event.
     */
    private void refreshViews()
    {
        if (event == null) return;

        String timeText, headerText, title;
        String dateText;
        String durationText;
        long eventDate;

        // The header uses the time of the call, not the start time of the event.
        timeText = EventDateTimeText.formatTimeNow(this.callTime);
        headerText = String.format(
                Locale.US,
                getResources().getString(R.string.missedCallPopup_header),
                timeText);
        title = event.getTitle();
        eventDate = event.getDTStart();

        EventDateTimeText.
            setTextWithSmallAmPm(this.headerView, headerText);

        titleView.setText((title != null) ? title : "");

        // The duration is end minus start; under one hour it is shown in minutes, otherwise in
        // whole hours by integer division, e.g. 5,400,000 ms (90 minutes) is shown as 1 hour.
        long durationMsec = event.getDTEnd() - event.getDTStart();
        dateText = EventUtil.formatEventTime(event, true);
        timeText = EventDateTimeText.formatTimeNow(event.getDTStart());
        if (durationMsec < 60*60*1000L) {
            int durMin = (int) (durationMsec / 60000L);
            durationText =
                String.format(
                    Locale.US,
                    getResources().getString(R.string.calEvent_editDurationMin),
                    durMin);
        } else {
            int durMin = (int) (durationMsec / 3600000L);
            durationText =
                String.format(
                    Locale.US,
                    getResources().getString(R.string.calEvent_editDurationHours),
                    durMin);
        }

        startDateButton.setText(dateText);

        startTimeButton.setText(timeText);

        durationButton.setText(durationText);

        EventIcons2.bindEventDayIcon(this, event, eventDate,
                               100,
                               null, eventIcon, dayOfMonthIcon);

        // The busy label is shown when EventUtil reports the chosen interval as busy; it is
        // evaluated on every refresh, so picker changes update it.
        boolean isBusy = 
            EventUtil.isTimeBusy(MissedCallPopUpActivity.this, event.getDTStart(), event.getDTEnd());
        busyTimeView.setVisibility(isBusy ? View.VISIBLE : View.GONE);

        // Called at the end of every refresh, so the icon lookup is retried after each edit while
        // no icon is cached.
        enrichEventAsync();

    } // end refreshViews()

    private void bindViews()
    {
        this.dayOfMonthIcon = (DayIconView) findViewById(R.id.popupNotification_dayOfMonth);
        this.eventIcon = (NetworkImageView) findViewById(R.id.popupNotification_eventIcon);
        this.headerView = (TextView) findViewById(R.id.popupNotification_header);
        this.titleView = (TextView) findViewById(R.id.popupNotification_title);
        this.startTimeButton = (Button) findViewById(R.id.event_dtStartTime);
        this.startDateButton = (Button) findViewById(R.id.event_dtStartDate);
        this.durationButton = (Button) findViewById(R.id.event_duration);
        this.busyTimeView = (TextView) findViewById(R.id.event_isBusyTime);
        Button saveButton = (Button) findViewById(R.id.popupNotification_save);
        Button cancelButton = (Button) findViewById(R.id.popupNotification_cancel);

        int buttonBackground = DesignTheme.getListItemButtonDrawable();
        saveButton.setBackgroundResource(buttonBackground);
        cancelButton.setBackgroundResource(buttonBackground);

        this.busyTimeView.setTextColor(DesignTheme.getActionIconColor());

        // These action codes must match the cases in onAction: 24 time, 23 date, 25 duration, 21
        // save, 22 cancel.
        setActionClick(startTimeButton, 24);
        setActionClick(startDateButton, 23);
        setActionClick(durationButton, 25);
        setActionClick(saveButton, 21);
        setActionClick(cancelButton, 22);
    } // end bindViews()

    private void loadEvent(Bundle startArgs)
    {
        // Missing extras or an empty caller id close the pop-up, because no event can be built
        // without them.
        if (startArgs == null) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "MissedCallPopUpActivity", "loadEvent: no startArgs, exiting.");
            finish();
            return;
        }
        this.callerId = startArgs.getString("com.oblavia.android.apps.live.MainActivity_intentExtraItemId");

        if (Utility.isEmpty(this.callerId)) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "MissedCallPopUpActivity", "loadEvent: no callerId, exiting.");
            finish();
            return;
        }

        // -1 marks an absent time extra, and the current time is used in its place.
        this.callTime = startArgs.getLong("com.oblavia.android.apps.live.MainActivity_intentExtraEventTime", -1);
        if (this.callTime == -1) {
            this.callTime = System.currentTimeMillis();
        }

        // Builds a new event from the caller id and clears the icon of any previous event, so
        // refreshViews resolves the icon again.
        this.event = MissedCallUtil.createMissedCallEvent(this, this.callerId);
        this.eventIconResult = null;

    } // end loadEvent()

    /**
     * synchronized makes actions on this activity instance run one at a time.
     */
    private synchronized void onAction(int action)
    {
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "MissedCallPopUpActivity",
                     "onAction action=" + action);
        switch (action) {
            case 21:
                // The save is attempted before closing; the pop-up closes even when saveEvent
                // returns early.
                saveEvent();
                finish();
                break;

            case 23: {
                DatePickerFragment dialog = new DatePickerFragment();
                dialog.setRequest(23, event.getDTStart());
                dialog.setCallback(this);
                dialog.show(getSupportFragmentManager(), "datePicker");
            }
            break;

            case 24: {
                TimePickerFragment dialog = new TimePickerFragment();
                dialog.setTimeTarget(24, event.getDTStart());
                dialog.setListener(this);
                dialog.show(getSupportFragmentManager(), "timePicker");
            }
            break;

            case 25:
                showDurationPicker();
            break;

            // Cancel and any unknown code close the pop-up without saving.
            case 22:
                /* FALLTHRU */
            default:
                finish();
        }
    } // end onAction

    private void showDurationPicker()
    {
        HashMap<Integer, String> data = new HashMap<Integer, String>();
        String minFormatText = getResources().getString(R.string.calEvent_editDurationMin);
        String hoursFormatText = getResources().getString(R.string.calEvent_editDurationHours);

        // The current duration in minutes is passed as the preselected key, e.g. a 30-minute event
        // preselects 30; the keys are minutes, which is how onItemPicked reads longKey.
        long durationMsec = event.getDTEnd() - event.getDTStart();
        int durMin = (int) (durationMsec / 60000L);

        data.put(15, String.format(Locale.US, minFormatText, 15));
        data.put(30, String.format(Locale.US, minFormatText, 30));
        data.put(45, String.format(Locale.US, minFormatText, 45));
        data.put(60, String.format(Locale.US, hoursFormatText, 1));
        data.put(120, String.format(Locale.US, hoursFormatText, 2));

        TextPickerDialog dialog = TextPickerDialog.newInstance(data, durMin);
        dialog.setHeader(getResources().getString(R.string.calEvent_editDuration));
        dialog.setPickerId(25);
        dialog.setSortMode(1);
        dialog.setListener(this);
        dialog.setRatios(0.75, 0.5);
        dialog.show(getSupportFragmentManager(), "pickDuration");
    } // end showDurationPicker

    private void saveEvent()
    {
        Tech149Session session = Tech149Session.getActiveSession();
        // Without an active session nothing is committed.
        if (session == null) return;

        DebugLog.log(DebugLog.LogCategory.DATA, "MissedCallPopUpActivity",
                     "saveEvent source=" + this.event.getSource());

        // Commits the event under the user id of the session.
        this.event.commit(this, session.getUserId());

    } // end saveEvent()

    /**
     * Notifies the application; any exception is ignored.
     */
    public void notifyApplication() {
        // Failures here, including a failed cast of the Application, are ignored so that they
        // cannot stop the pop-up.
        try {
            Tech149Application app = (Tech149Application)getApplication();
            app.sendUserAnalytics();
        } catch(Exception ex) {

        }
    }

} // end class MissedCallPopUpActivity
