package com.oblavia.android.apps.live.calutil;

import android.os.Bundle;

import com.oblavia.android.apps.live.CalEventOrInstanceDialogFragment;
import com.oblavia.android.apps.live.MainActivity;
import com.oblavia.android.apps.live.ToDoActionsDialogFragment;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.model.PaddedInstance;
import com.oblavia.android.apps.live.model.Tech149Calendar;
import com.oblavia.android.apps.live.model.Tech149Event;

public class ToDoActions {
    private PaddedInstance instance;
    /**
     * Set once by the constructor; sourceTag serves as the debug log tag and as the first
     * analytics argument of every action.
     */
    private String sourceTag;

    public ToDoActions(String sourceTag, PaddedInstance instance) {
        this.sourceTag = sourceTag;
        this.instance = instance;
    }

    /**
     * So action logging a bit more normalized
     */
    private void logAction(String label, Tech149Event event) {
        // Nothing is logged without both a label and an event; a missing external id appears as
        // the text null.
        if (event == null || label == null) return;

        // log action
        String externalIdLabel = event.getExternalId() != null ? event.getExternalId() : "null";
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, sourceTag, label + " source=" + event.getSource() + " exId=" + externalIdLabel);
    }

    //
    // Show the actions, as dialog or as bottom sheet depending on view style
    //

    public static void showActionDialog(MainActivity mainIn, String eId, PaddedInstance pItem) {
        // ANALYTICS EVENT: Action Dialog
        if (EventActions2.getViewStyle(mainIn) == 1) {
            // dialog style prefs
            ToDoActionsDialogFragment fragment = ToDoActionsDialogFragment.newInstance(pItem);
            fragment.show(mainIn.getSupportFragmentManager(), "eventAction_dialog");

            // The branches log differently: logEvent with tech149_actions for the dialog, and
            // logViewItem for the bottom sheet.
            mainIn.logEvent(eId, "todo", "tech149_actions");
        } else {
            // bottom style prefs
            Bundle bundle = new Bundle();
            bundle.putInt("MainActivity_fragmentNew", 58);
            bundle.putParcelable("MainActivity_eventInstance", pItem);
            EventBus.publish("event_fragment", bundle);

            // ANALYTICS EVENT: show options (bottom sheet)
            mainIn.logViewItem(eId, "todo");
        }
    }

    //
    // Actions - translate to fragment selections here
    //

    private void openEventFragment(MainActivity mainIn, int fragmentId, String logLabel, String analyticsLabel) {
        // Shared by edit and share. It publishes the given fragment id with the instance, then
        // logs with the given labels, and does neither when the instance or its event is null.
        if (instance == null || instance.getEvent() == null) return;

        // go into view, event
        Bundle bundle = new Bundle();
        bundle.putInt("MainActivity_fragmentNew", fragmentId);
        bundle.putParcelable("MainActivity_eventInstance", instance);
        EventBus.publish("event_fragment", bundle);

        // analytics & logging
        logAction(logLabel, instance.getEvent());

        // sourceTag takes the place of the eId that showActionDialog passes, so analytics here are
        // keyed by the tag given at construction.
        mainIn.logEvent(sourceTag, "todo", analyticsLabel);
    }

    public void performCopy(MainActivity mainIn) {
        if (instance == null || instance.getEvent() == null) return;

        // copy event into event fragment	(instance required not null)
        Bundle bundle = new Bundle();
        // Copy uses fragment id 41, the same id as edit, and differs only by the
        // MainActivity_eventCopy flag set to true.
        bundle.putInt("MainActivity_fragmentNew", 41);
        bundle.putParcelable("MainActivity_eventInstance", instance);
        bundle.putBoolean("MainActivity_eventCopy", true);
        EventBus.publish("event_fragment", bundle);

        // analytics & debugging
        logAction("performCopyAction", instance.getEvent());
        mainIn.logEvent(sourceTag, "todo", "tech149_copy");
    }

    public void performDelete(MainActivity mainIn) {
        // get event
        if (instance == null || instance.getEvent() == null) return;
        Tech149Event pEvent = instance.getEvent();

        // recurring needs dialog to pick scope
        if (pEvent.hasRRule()) {
            // A recurring event opens the scope dialog with mode 0 and returns at once, so this
            // path neither logs nor reaches the confirmation or soft delete below.
            CalEventOrInstanceDialogFragment fragment = CalEventOrInstanceDialogFragment.newInstance(instance, 0);
            fragment.show(mainIn.getSupportFragmentManager(), "eventDeleteInstance_dialog");
            return;
        }

        // log action
        logAction("performDeleteAction", pEvent);
        mainIn.logEvent(sourceTag, "todo", "tech149_delete");

        // deletion - confirm first if enabled
        if (EventActions2.isConfirmDeleteEnabled(mainIn)) {
            // A non-recurring event is logged first, then either goes through the EventActions2
            // confirmation or is soft-deleted at once when confirmation is off.
            EventActions2.confirmDeleteEvent(mainIn, pEvent);
        } else {
            pEvent.softDelete(mainIn);
        }
    }

    public void performDone(MainActivity mainIn) {
        // get event
        if (instance == null || instance.getEvent() == null) return;
        Tech149Event pEvent = instance.getEvent();

        // check completed flag, toggle
        boolean done = (pEvent.getStatus() == 128);
        if (done == false) {
            ToDoEventUtil.markAsDoneInstance(mainIn, instance);

            // log action
            logAction("performDoneAction", pEvent);
            mainIn.logEvent(sourceTag, "todo", "tech149_done");
        } else {
            ToDoEventUtil.markAsNotDone(mainIn, instance);

            // log action
            logAction("performNotDoneAction", pEvent);
            mainIn.logEvent(sourceTag, "todo", "tech149_not_done");
        }
    }

    public void performEdit(MainActivity mainIn) {
        // Opens fragment 41 with the instance and no copy flag.
        openEventFragment(mainIn, 41, "performEditAction", "tech149_edit");
    }

    public void performShare(MainActivity mainIn) {
        if (instance == null || instance.getEvent() == null) return;

        // view share only outside dialog style and when the calendar supports it
        Tech149Calendar pCal = instance.getEvent().getCalendar(mainIn);
        // Fragment 60 is picked only when the view style is not 1 and the event's calendar exists
        // and is an owned web calendar; otherwise it is 61. For example, dialog style 1 always
        // gives 61, whatever the calendar.
        boolean viewShare = (EventActions2.getViewStyle(mainIn) != 1 && pCal != null && pCal.isOwnedWebCal());
        int fragmentId;
        if (viewShare) {
            fragmentId = 60;
        } else {
            fragmentId = 61;
        }

        // defer using shared helper since only difference is fragmentId
        openEventFragment(mainIn, fragmentId, "performShareAction", "tech149_view_share");
    }

    public void performViewHistory(MainActivity mainIn) {
        if (instance == null || instance.getEvent() == null) return;
        Tech149Event pEvent = instance.getEvent();
        Tech149Calendar pCal = pEvent.getCalendar(mainIn);
        // History works from the calendar, not the instance, so with no calendar for the event
        // nothing is published or logged.
        if (pCal == null) return;

        // view calendar history
        Bundle bundle = new Bundle();
        // Fragment 42 receives the calendar as a Parcelable plus a fromDetailView flag, and is
        // logged through logViewItemList rather than logEvent.
        bundle.putInt("MainActivity_fragmentNew", 42);
        bundle.putParcelable("MainActivity_calendar", pCal);
        bundle.putBoolean("CalendarHistoryFragment_fromDetailView", true);
        EventBus.publish("event_fragment", bundle);

        // log action
        logAction("performViewToDoHistory", pEvent);
        mainIn.logViewItemList(sourceTag, "todo", "calendar_history");
    }
}
