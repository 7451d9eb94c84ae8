/*
 * Turns user actions on one calendar event occurrence into screen changes, dialogs and logging. An
 * instance is built with a source tag and a PaddedInstance, and its action methods check that the
 * instance and its event exist before acting. Most of them publish a Bundle on the
 * "event_fragment" topic of EventBus, carrying a fragment number and the instance, then log
 * through DebugLog and the activity's analytics methods. Static helpers read and write two profile
 * settings: the view style and whether deletes need confirmation. Those settings decide whether an
 * action shows a dialog or is applied at once.
 */
package com.oblavia.android.apps.live.calutil;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.oblavia.android.apps.live.CalEventActionsDialogFragment;
import com.oblavia.android.apps.live.CalEventOrInstanceDialogFragment;
import com.oblavia.android.apps.live.MainActivity;
import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.integration.MicrosoftAzureManager;
import com.oblavia.android.apps.live.model.PaddedInstance;
import com.oblavia.android.apps.live.model.Tech149Calendar;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.model.Tech149Instance;
import com.oblavia.android.apps.live.model.Tech149Profile;

public class EventActions2 {

    /**
     * Tag passed to DebugLog and as the first argument of every analytics call the activity makes
     * for this object.
     */
    private String source;
    /**
     * May be null; each public instance method here returns early when it or its event is null.
     */
    private PaddedInstance instance;

    public EventActions2(String source, PaddedInstance instance) {
        this.source = source;
        this.instance = instance;
    }

    /**
     * Returns null when there is no event. Otherwise it sets the event source and the account
     * type, using the literal "null" when the calendar is missing. Then it merges the event's own
     * extras, which overwrite these two keys if they share a name.
     */
    private Bundle buildExtras(MainActivity activity) {
        if (this.instance == null || this.instance.getEvent() == null) {
            return null;
        }
        Bundle result = new Bundle();
        Tech149Event event = this.instance.getEvent();
        Tech149Calendar calendar = event.getCalendar(activity);
        result.putString("tech149_source", event.getSource());
        result.putString("tech149_account_type", calendar != null ? calendar.getAccountType() : "null");
        Bundle extras = event.buildExtras(activity);
        if (extras != null) {
            result.putAll(extras);
        }
        return result;
    }

    /**
     * Silent when either argument is null; a missing external id is written as the text "null".
     */
    private void logAction(String str, Tech149Event event) {
        if (event != null && str != null) {
            String externalId = event.getExternalId() != null ? event.getExternalId() : "null";
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, this.source, str + " source=" + event.getSource() + " exId=" + externalId);
        }
    }

    /**
     * Defaults to 0. Style 1 makes showEventActions open the actions dialog and makes shareEvent
     * skip its web-calendar check.
     */
    public static int getViewStyle(Context context) {
        return Tech149Profile.getInt(context, "eventsViewStyle", 0);
    }

    public static void setViewStyle(Context context, int style) {
        Tech149Profile.setInt(context, "eventsViewStyle", style, false);
    }

    /**
     * Defaults to false, so a non-recurring delete from deleteEvent applies immediately unless
     * this is switched on.
     */
    public static boolean isConfirmDeleteEnabled(Context context) {
        return Tech149Profile.getBoolean(context, "eventsConfirmDelete", false);
    }

    /**
     * Reads the current value and writes its negation, so two calls restore the original setting.
     */
    public static void toggleConfirmDelete(Context context) {
        Tech149Profile.setBoolean(context, "eventsConfirmDelete", !isConfirmDeleteEnabled(context), false);
    }

    /**
     * Type 3 gets the to-do label; a null event or any other type gets the event label.
     */
    private static String getTypeLabel(Context context, Tech149Event event) {
        return (event != null && event.getType() == 3) ? context.getString(R.string.toDo) : context.getString(R.string.event);
    }

    public static void confirmDeleteEvent(final Context context, final Tech149Event event) {
        if (event == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context, DesignTheme.getAlertDialogStyle());
        String label = getTypeLabel(context, event);
        // When called from deleteEvent the event never has an RRule, because recurring events go
        // to the choice dialog there. The recurring wording is reached only by other callers.
        int messageResId = event.hasRRule() ? R.string.calEvent_deleteItemConfirmationRecurringText : R.string.calEvent_deleteItemConfirmationText;
        Resources resources = context.getResources();
        builder.setTitle(resources.getString(R.string.calEvent_deleteItemHeader, label));
        builder.setMessage(resources.getString(messageResId, label));
        // Not cancelable, so a back press or a touch outside does not close it; only the two
        // buttons do.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.detailAction_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The soft delete runs only from the positive button and takes its context from
                // the dialog.
                event.softDelete(((Dialog) dialog).getContext());
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    /**
     * Removes a single occurrence by creating an exception for it instead of soft-deleting the
     * whole event. It always uses the non-recurring message text.
     */
    public static void confirmDeleteInstance(final Context context, final PaddedInstance instance) {
        if (instance == null || instance.getEvent() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context, DesignTheme.getAlertDialogStyle());
        Resources resources = context.getResources();
        String label = getTypeLabel(context, instance.getEvent());
        builder.setTitle(resources.getString(R.string.calEvent_deleteItemHeader, label));
        builder.setMessage(resources.getString(R.string.calEvent_deleteItemConfirmationText, label));
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.detailAction_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Tech149Event.createException(((Dialog) dialog).getContext(), instance);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    /**
     * Shows nothing for a null calendar or for an account that matches none of the three account
     * checks. So when deleteEvent or editEvent find no calendar, the user sees no response.
     */
    public static void showAccountDisconnectedDialog(Context context, Tech149Calendar calendar) {
        String string;
        String accountName;
        if (calendar == null) {
            return;
        }
        if (calendar.isGoogleAccount()) {
            string = context.getString(R.string.aboutMe_google);
            accountName = calendar.getAccountName();
        } else if (calendar.isMicrosoftAccount()) {
            string = context.getString(R.string.aboutMe_microsoft);
            // For this account kind the dialog shows a display name resolved from the stored
            // account name, not the raw name.
            accountName = MicrosoftAzureManager.getDisplayName(context, calendar.getAccountName());
        } else if (!calendar.isTelekomAccount()) {
            return;
        } else {
            string = context.getString(R.string.aboutMe_telekom);
            accountName = calendar.getAccountName();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        builder.setTitle(context.getString(R.string.calEvent_accountDiscoDialogHeader));
        builder.setMessage(context.getString(R.string.calEvent_accountDiscoDialogMessage, string, accountName));
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    public void copyEvent(MainActivity activity) {
        if (this.instance == null || this.instance.getEvent() == null) {
            return;
        }
        Bundle data = new Bundle();
        // Fragment 15 with the copy flag set; editEvent publishes the same fragment number with a
        // "new instance" flag of false instead.
        data.putInt("MainActivity_fragmentNew", 15);
        data.putParcelable("MainActivity_eventInstance", this.instance);
        data.putBoolean("MainActivity_eventCopy", true);
        EventBus.publish("event_fragment", data);
        // Logging runs only after the publish, with the same extras that buildExtras produces for
        // every analytics call here.
        logAction("performCopyAction", this.instance.getEvent());
        activity.logEventWithParams(this.source, "event", "tech149_copy", buildExtras(activity));
    }

    public void deleteEvent(MainActivity activity) {
        if (this.instance == null || this.instance.getEvent() == null) {
            return;
        }
        Tech149Event event = this.instance.getEvent();
        Tech149Calendar calendar = event.getCalendar(activity);
        // A missing or disconnected calendar blocks the delete. Only the non-recurring branch logs
        // anything; recurring events open the choice dialog in mode 0, while editEvent uses mode
        // 1.
        if (calendar == null || !calendar.isAccountConnected(activity)) {
            showAccountDisconnectedDialog(activity, calendar);
        } else if (event.hasRRule()) {
            CalEventOrInstanceDialogFragment.newInstance(this.instance, 0).show(activity.getSupportFragmentManager(), "eventDeleteInstance_dialog");
        } else {
            logAction("performDeleteAction", event);
            activity.logEventWithParams(this.source, "event", "tech149_delete", buildExtras(activity));
            // Analytics are recorded before the confirmation dialog appears, so a delete that is
            // later cancelled is still counted.
            if (isConfirmDeleteEnabled(activity)) {
                confirmDeleteEvent(activity, event);
            } else {
                event.softDelete(activity);
            }
        }
    }

    public void editEvent(MainActivity activity) {
        if (this.instance == null || this.instance.getEvent() == null) {
            return;
        }
        Tech149Event event = this.instance.getEvent();
        Tech149Calendar calendar = event.getCalendar(activity);
        if (calendar == null || !calendar.isAccountConnected(activity)) {
            showAccountDisconnectedDialog(activity, calendar);
        } else if (!event.hasRRule() || event.isReadOnly(activity)) {
            Bundle data = new Bundle();
            data.putInt("MainActivity_fragmentNew", 15);
            data.putParcelable("MainActivity_eventInstance", this.instance);
            data.putBoolean("MainActivity_eventNewInstance", false);
            EventBus.publish("event_fragment", data);
        } else {
            CalEventOrInstanceDialogFragment.newInstance(this.instance, 1).show(activity.getSupportFragmentManager(), "eventEditInstance_dialog");
        }
    }

    public void shareEvent(MainActivity activity) {
        if (this.instance == null || this.instance.getEvent() == null) {
            return;
        }
        // Starts at 61 and becomes 60 only when the style is not 1 and the calendar is an owned
        // web calendar. Example: style 0 with an owned web calendar gives 60, while style 1 always
        // gives 61.
        int fragment = 61;
        if (getViewStyle(activity) != 1) {
            Tech149Calendar calendar = this.instance.getEvent().getCalendar(activity);
            if (calendar != null && calendar.isOwnedWebCal()) {
                fragment = 60;
            }
        }
        openEventFragment(activity, fragment, "performShareAction", "tech149_view_share");
    }

    /**
     * This and the next four methods only supply a fragment number, a debug action name and an
     * analytics event name to openEventFragment.
     */
    public void openMap(MainActivity activity) {
        openEventFragment(activity, 9, "performMapAction", "tech149_map");
    }

    public void viewLocationInfo(MainActivity activity) {
        openEventFragment(activity, 55, "performViewLocationInfoAction", "tech149_locationInfo");
    }

    public void viewNearby(MainActivity activity) {
        openEventFragment(activity, 2, "performViewNearbyAction", "tech149_nearby");
    }

    public void viewWeather(MainActivity activity) {
        openEventFragment(activity, 5, "performWeatherAction", "tech149_weather");
    }

    public void viewGuests(MainActivity activity) {
        openEventFragment(activity, 19, "performViewGuestsAction", "tech149_guests");
    }

    /**
     * The status value is passed through unchanged to the event after both log calls.
     */
    public void respondRsvp(MainActivity activity, int status) {
        if (this.instance == null || this.instance.getEvent() == null) {
            return;
        }
        Tech149Event event = this.instance.getEvent();
        logAction("performRSVPRespondAction", event);
        activity.logEventWithParams(this.source, "event", "tech149_rsvp", buildExtras(activity));
        event.updateStatus(activity, status);
    }

    public void viewCalendarHistory(MainActivity activity) {
        if (this.instance == null || this.instance.getEvent() == null) {
            return;
        }
        // Stops silently when the calendar is missing. This screen receives the calendar instead
        // of the instance and is logged with logViewItemList, without extras.
        Tech149Calendar calendar = this.instance.getEvent().getCalendar(activity);
        if (calendar == null) {
            return;
        }
        Bundle data = new Bundle();
        data.putInt("MainActivity_fragmentNew", 42);
        data.putParcelable("MainActivity_calendar", calendar);
        data.putBoolean("CalendarHistoryFragment_fromDetailView", true);
        EventBus.publish("event_fragment", data);
        logAction("performViewCalendarHistory", this.instance.getEvent());
        activity.logViewItemList(this.source, "event", "calendar_history");
    }

    /**
     * Shared path for the view-type actions. The null check here means the wrapper methods need
     * none of their own.
     */
    private void openEventFragment(MainActivity activity, int fragmentId, String action, String event) {
        if (this.instance == null || this.instance.getEvent() == null) {
            return;
        }
        Bundle data = new Bundle();
        data.putInt("MainActivity_fragmentNew", fragmentId);
        data.putParcelable("MainActivity_eventInstance", this.instance);
        EventBus.publish("event_fragment", data);
        logAction(action, this.instance.getEvent());
        activity.logEventWithParams(this.source, "event", event, buildExtras(activity));
    }

    // View style 1 shows the actions dialog; any other style opens the event view directly.
    public static void showEventActions(MainActivity activity, String source, PaddedInstance instance, boolean enrichData) {
        PaddedInstance resolvedInstance;
        if (getViewStyle(activity) == 1) {
            // With style 1 the caller's enrichData goes to the dialog unchanged, and a null
            // instance is passed on too.
            androidx.fragment.app.DialogFragment newInstance = CalEventActionsDialogFragment.newInstance(instance, enrichData);
            // An exception from show is written to DebugLog instead of being thrown. The analytics
            // call runs only when show returns normally.
            try {
                newInstance.show(activity.getSupportFragmentManager(), "eventAction_dialog");
                activity.logEvent(source, "event", "tech149_actions");
            } catch (Exception e) {
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, source, "EXCEPTION e=" + e);
            }
        } else if (instance == null) {
        } else {
            // With flag 2 set, prefer the stored instance and ask the view to enrich it.
            if (!Utility.hasFlag(instance.getFlags(), 2) || (resolvedInstance = Tech149Instance.findInstanceByKey(instance.getEventId(), instance.getInstanceEnd())) == null) {
                // When flag 2 is unset or no stored instance matches the event id and end time,
                // the caller's instance and enrichData are used as given.
                resolvedInstance = instance;
            } else {
                enrichData = true;
            }
            Bundle data = new Bundle();
            data.putInt("MainActivity_fragmentNew", 54);
            data.putParcelable("MainActivity_eventInstance", resolvedInstance);
            data.putBoolean("ViewEventFragment_tryEnrich", enrichData);
            EventBus.publish("event_fragment", data);
            // Built from the resolved instance with the same two keys as buildExtras but without
            // the event's own extras. It stays null when the resolved instance has no event.
            Bundle extras = null;
            if (resolvedInstance.getEvent() != null) {
                Tech149Event event = resolvedInstance.getEvent();
                Tech149Calendar calendar = event.getCalendar(activity);
                extras = new Bundle();
                extras.putString("tech149_source", event.getSource());
                extras.putString("tech149_account_type", calendar != null ? calendar.getAccountType() : "null");
            }
            activity.logViewItemWithParams(source, "event", extras);
        }
    }
}
