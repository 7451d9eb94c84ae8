/*
 * Shows a shared calendar the user has been invited to, with its owner and audience, and lets the
 * user respond. Work runs in a CalendarLoadTask off the main thread. Task 0 fetches the calendar
 * and audience into the fragment's fields, task 1 asks for the RSVP status, and both publish a
 * result with ID 410 on "event_asyncTaskedFinished". onTaskFinished receives that result through a
 * subscription active between onResume and onPause, clears the loading state, and either rebuilds
 * the list or shows the RSVP outcome. The calendar key comes from saved state or, failing that,
 * from the pending RSVP key.
 */
package com.oblavia.android.apps.live;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.oblavia.android.apps.live.calutil.EventIcons2;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.Subscription;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.integration.CalendarSharing;
import com.oblavia.android.apps.live.listitem.AlertItem;
import com.oblavia.android.apps.live.listitem.EventActionItem;
import com.oblavia.android.apps.live.listitem.SectionHeaderItem;
import com.oblavia.android.apps.live.model.Tech149CalAudience;
import com.oblavia.android.apps.live.model.Tech149Calendar;
import com.oblavia.android.apps.live.widget.AvatarRenderer;

import java.util.List;

/*
 * Displays the owner and audience of a Tech149 calendar that the user has been
 * asked to join.
 */
public class CalendarRsvpFragment extends CalEventDetailFragment {

    /**
     * Identifies the calendar to load and respond to. onCreate restores it from saved state;
     * otherwise onActivityCreated takes it once from the pending RSVP key.
     */
    private String calendarKey;

    /**
     * Filled by load task 0. Null means nothing is loaded yet or the load failed, and resetViews
     * then sets only the button label.
     */
    private Tech149Calendar calendar;
    private List<Tech149CalAudience> audiences;
    private AvatarRenderer avatarLoader;

    /**
     * Belongs to this instance, and startAsync and onResume check it before starting another.
     * The task writes its results into the fields of the fragment that started it.
     */
    private CalendarLoadTask loadTask;

    private Subscription resultListener;

    /**
     * Runs one request chosen by taskType (0 loads, 1 gets the RSVP status) and reports through
     * the event bus rather than onPostExecute. Any other type publishes a failed result.
     */
    private class CalendarLoadTask extends AsyncTask<Context,Void,Void> {
        private final int taskType;

        private CalendarLoadTask(final int tt) {
            super();
            taskType = tt;
        }

        @Override
        protected Void doInBackground(Context... params) {
            boolean isSuccessful = false;
            final Context context = params[0];
            final Tech149Session session = Tech149Session.getActiveSession();
            // Without an active session a failed result is published, so onTaskFinished still
            // clears the loading state set by startAsync.
            if (session == null) {
                final Bundle failed = new Bundle();
                failed.putInt("MainActivity_asyncTaskId", 410);
                failed.putInt("CalendarRSVPFragment_taskKey", taskType);
                failed.putBoolean("CalendarRSVPFragment_taskResultKey", false);
                EventBus.publish("event_asyncTaskedFinished", failed);
                return null;
            }

            //Load the calendar and its audience
            final Bundle result = new Bundle();
            // The audience is fetched only when the calendar was found, so a null calendar also
            // leaves audiences null.
            if (taskType == 0) {
                calendar = CalendarSharing.fetchSharedCalendar(context, session.getUserId(), calendarKey);
                if (calendar != null) {
                    audiences = Tech149CalAudience.getAudienceList(context, calendar);
                } else {
                    audiences = null;
                }

                isSuccessful = calendar != null;

            //Request the RSVP response for the calendar key
            } else if (taskType == 1) {
                // A status of -1 marks failure; any other value goes to the UI in the result
                // bundle under the response key.
                final int status = CalendarSharing.getRsvpStatus(calendarKey);
                isSuccessful = status != -1;
                result.putInt("CalendarRSVPFragment_rsvpResponseKey", status);
            }

            if (!isSuccessful) {
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, getScreenName(), "getCalendarAsync could not " +
                            "fulfill request task=" + taskType + "key=" + calendarKey);
            }

            //Notify the UI we are finished, regardless of result
            result.putInt("MainActivity_asyncTaskId", 410);
            result.putInt("CalendarRSVPFragment_taskKey", taskType);
            result.putBoolean("CalendarRSVPFragment_taskResultKey", isSuccessful);
            EventBus.publish("event_asyncTaskedFinished", result);

            return null;
        }
    }

    /**
     * Starts the given task unless one is still running; in that case the request is dropped, not
     * queued, and only logged. For example, tapping close during the first load does not start the
     * RSVP request.
     */
    private void startAsync(final int tt) {
        if (Utility.isTaskRunning(loadTask)) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, getScreenName(),
                    "doAsync did not execute, pending. task=" + tt);
            return;
        }
        // Loading is shown before the task starts and is cleared only by onTaskFinished when the
        // ID 410 result arrives.
        setLoading(true);

        loadTask = new CalendarLoadTask(tt);
        loadTask.execute(getAppContext());
    }

    /**
     * Maps an access code to its label: 600 is read/write, 700 is owner, and any other value,
     * unknown ones included, reads as read access.
     */
    private String getAccessLabel(final int access) {
        switch(access) {
            case 600:
                return getString(R.string.calendar_editAccessReadWrite);

            case 700:
                return getString(R.string.calendar_editAccessOwner);

            default:
                return getString(R.string.calendar_editAccessRead);
        }
    }

    /**
     * True when the active session's user ID appears in the loaded audience; it is false when no
     * audience is loaded or there is no session.
     */
    private boolean isAudienceMember() {
        boolean isPresent = false;
        final Tech149Session session = Tech149Session.getActiveSession();
        if (audiences != null && session != null) {
            for (Tech149CalAudience audience : audiences) {
                if (audience.getUserId() == session.getUserId()) {
                    isPresent = true;
                    break;
                }
            }
        }
        return isPresent;
    }

    /**
     * Results without ID 410 are ignored. Task 0 rebuilds the list whether or not it succeeded,
     * while task 1 shows the RSVP outcome on success or a no-RSVP message on failure.
     */
    private void onTaskFinished(final Bundle notice) {
        if (notice == null) {
            return;
        }

        int taskId = notice.getInt("MainActivity_asyncTaskId", -1);
        if (taskId != 410) {
            return;
        }
        setLoading(false);
        final int task = notice.getInt("CalendarRSVPFragment_taskKey", -1);
        final boolean isSuccessful = notice.getBoolean("CalendarRSVPFragment_taskResultKey", false);

        if (task == 0) {
            resetViews();

        } else if (task == 1) {
            if (isSuccessful) {
                showRsvpResult(notice.getInt("CalendarRSVPFragment_rsvpResponseKey"));
            } else {
                Utility.showMessageFromResource(activity, R.string.calendar_rsvpMessageNoRSVP);
            }
        }
    }

    /**
     * With no calendar loaded it goes straight to the event list. Only a response of 2 counts as
     * done, and any other value asks the user to confirm. Calendars with content 3 use to-do list
     * wording, and writable ones add a hint about creating entries.
     */
    private void showRsvpResult(final int response) {
        if (calendar == null) {
            openEventFragment();
            return;
        }

        final boolean isToDo = calendar.getCalContent() == 3;

        //Message telling the user next steps to participate in the calendar
        final String message;
        if (response != 2) {
            message = getString(R.string.calendar_rsvpMessageNeedsConfirm);

        } else if (isToDo) {
            String toDoMsg = getString(R.string.calendar_rsvpMessageDoneToDoList);
            if (calendar.isWritable()) {
                toDoMsg = Utility.joinNonEmpty(toDoMsg, getString(R.string.calendar_rsvpMessageCreateEntriesHintToDoList), "");
            }
            message = toDoMsg;

        } else {
            String calendarMsg = getString(R.string.calendar_rsvpMessageDoneCalendar);
            if (calendar.isWritable()) {
                calendarMsg =  Utility.joinNonEmpty(calendarMsg, getString(R.string.calendar_rsvpMessageCreateEntriesHintCalendar), "");
            }
            message = calendarMsg;
        }

        //Return user to event list
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
        builder.setTitle(getString(R.string.calendar_rsvpMessageDoneTitle));
        builder.setMessage(message);
        // The dialog can't be cancelled, so its OK button, which opens the event list, is the way
        // out.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int whichButton) {
                openEventFragment();
            }
        });
        builder.create().show();
    }

    /**
     * Asks the activity, through the event bus, to show fragment 0 without adding it to the back
     * stack.
     */
    private void openEventFragment() {
        final Bundle cmd = new Bundle();
        cmd.putInt("MainActivity_fragmentNew", 0);
        cmd.putBoolean("MainActivity_fragmentAddBackStack", false);
        EventBus.publish("event_fragment", cmd);
    }


    @Override
    public void onCloseClicked() {
        if (isAudienceMember()) {
            openEventFragment();
        } else {
            startAsync(1);
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity.setTitleCenterResource(R.string.titlebar_RSVPCalendar);

        //Listen for tasks completed and provide callbacks
        resultListener = new Subscription("CalendarRSVPFragment", "event_asyncTaskedFinished");
        resultListener.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(final String topic, final Bundle payload) {
                onTaskFinished(payload);
            }
        });

        // A key restored in onCreate, which runs earlier, takes precedence over the pending RSVP
        // key.
        if (calendarKey == null) {
            calendarKey = CalendarSharing.takePendingRsvpKey(activity);
        }
        calendar = null;
        audiences = null;
        avatarLoader = new AvatarRenderer(activity);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            calendarKey = savedInstanceState.getString("CalendarRSVPFragment_currentKey");
        }
    }

    @Override
    public void onPause(){
        super.onPause();

        EventBus.unsubscribe(resultListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        EventBus.subscribe(resultListener);

        //Check if a load has completed, else start one
        final boolean isRunning = Utility.isTaskRunning(loadTask);
        setLoading(isRunning);
        if (calendar == null && !isRunning) {
            startAsync(0);
        }
        resetViews();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (calendarKey != null) {
            outState.putString("CalendarRSVPFragment_currentKey", calendarKey);
        }
    }

    @Override
    protected void resetViews() {
        super.resetViews();
        setButtonText(R.string.join);

        // Until the calendar loads, only the button label is set.
        if (calendar == null) {
            return;
        }
        final boolean isToDo = calendar.getCalContent() == 3;

        String alertMsg = null;
        if (isAudienceMember()) {

            setButtonText(R.string.ok);
            alertMsg = getString(isToDo ? R.string.calendar_rsvpExistingAlertToDoList : R.string.calendar_rsvpExistingAlertCalender);

        } else if (!calendar.isWritable()) {

            final String baseMsg = getString(isToDo ? R.string.calendar_rsvpReadOnlyAlertToDoList : R.string.calendar_rsvpReadOnlyAlertCalendar);
            alertMsg = Utility.joinNonEmpty(baseMsg, getString(R.string.calendar_rsvpReadOnlyAlertContactOwner), " ");
        }
        if (alertMsg != null) {
            new AlertItem(alertMsg, AlertItem.TYPE_DEFAULT).inflate(getLayoutInflater(), contentItems);
        }

        //Display the calendar section
        final String metaName = getString(isToDo ? R.string.toDoList : R.string.calendar);
        new SectionHeaderItem(getString(R.string.calendar_rsvpSectionHeaderCalendar, metaName)).createView(inflater, contentItems);
        final EventActionItem.EventActionData calendarData = new EventActionItem.EventActionData();
        calendarData.backgroundDrawable = EventIcons2.calendarDrawable(activity, calendar, 28);
        calendarData.iconSize = 28;
        calendarData.title = calendar.getCalName();
        calendarData.subtitle = getAccessLabel(calendar.getCalAccess());
        new EventActionItem().bind(inflater, contentItems, calendarData);

        //Display the audience section
        new SectionHeaderItem(getString(R.string.calendar_rsvpSectionHeaderAudience)).createView(inflater, contentItems);

        if (audiences != null) {
            for (Tech149CalAudience audience : audiences) {

                final String iconUrl = audience.getUserIconUrl();
                final EventActionItem.EventActionData audienceData = new EventActionItem.EventActionData();

                //Use the icon url if present, else draw a local avatar
                if (!Utility.isEmpty(iconUrl)) {
                    audienceData.networkUrl = iconUrl;
                    audienceData.circular = true;
                } else {
                    final Bitmap bitmap = avatarLoader.drawAvatar(audience.getUserId(), audience.getUserName(), 40, 0);
                    audienceData.bitmap = bitmap.copy(bitmap.getConfig(), true);
                }
                audienceData.iconMargin = 8;

                audienceData.title = audience.getUserName();
                audienceData.subtitle = getAccessLabel(audience.getCalAccess());
                new EventActionItem().bind(inflater, contentItems, audienceData);
            }
        }
    }

    @Override
    public String getScreenName() {
        return "CalendarRSVPFragment";
    }
}
