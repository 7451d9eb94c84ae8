/*
 * Turns a missed call into a calendar event and stores the user's choice of how missed calls are
 * handled. handleMissedCall dispatches on a mode code: 1 saves an event built by
 * createMissedCallEvent, 2 opens the popup activity, 4 posts a notification showing the built
 * event, and 0 does nothing. The mode is read from the profile key "handleMissedCalls", with
 * getMissedCallMode as the default. It is changed through applyMissedCallSetting, which may first
 * ask for phone permission. The picker dialog and the button label use the same codes 0, 1, 2 and
 * 4.
 */
package com.oblavia.android.apps.live.calutil;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.format.DateUtils;
import android.widget.Button;

import com.oblavia.android.apps.live.MainActivity;
import com.oblavia.android.apps.live.MissedCallPopUpActivity;
import com.oblavia.android.apps.live.PhoneStateChangedHandler;
import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.Tech149Session;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.PermissionHelper;
import com.oblavia.android.apps.live.framework.StatusBarNotification;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.integration.AttendeeLookup;
import com.oblavia.android.apps.live.integration.CalendarEntry;
import com.oblavia.android.apps.live.model.Tech149Calendar;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.model.Tech149Profile;
import com.oblavia.android.apps.live.widget.TextPickerDialog;

import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

public class MissedCallUtil {

    /**
     * Returns null without an active session. Otherwise it returns an unsaved 15-minute event that
     * is titled with the contact's name or the number.
     */
    public static Tech149Event createMissedCallEvent (Context context, String phoneNumber) {

        Tech149Session session = Tech149Session.getActiveSession();
        if (session == null)
            return null;

        long requestUserId = session.getUserId();
        Calendar cal = Calendar.getInstance();
        TimeZone timeZone = TimeZone.getDefault();


        // start at the full hour two hours from now
        int hour = cal.get(Calendar.HOUR_OF_DAY) + 2;
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        cal.clear();
        // Calendar is lenient by default, so an hour past 23 rolls over into the next day. At
        // 23:40, hour 25 becomes 01:00 tomorrow.
        cal.set(year, month, day, hour, 0, 0);
        long startTimeMillis = cal.getTimeInMillis();

        // Find next free 15 min slot from that time
        long slotMillis = 15 * DateUtils.MINUTE_IN_MILLIS;
        // When no free slot is found (-1), the event falls back to the rounded hour, even if that
        // time is already taken.
        startTimeMillis = EventUtil.findFreeSlot(context, startTimeMillis, slotMillis);
        if (startTimeMillis == -1)
            startTimeMillis = cal.getTimeInMillis();


        Tech149Event event = new Tech149Event(requestUserId, 2, startTimeMillis);

        event.setDTEnd(startTimeMillis + slotMillis);
        event.setEventTimeZone(timeZone.getID());

        // A reminder is set 15 minutes before the start.
        event.setReminderType(0);
        event.setReminderMin(15);

        // Without a default calendar, the calendar id and source are left unset.
        Tech149Calendar tech149Cal = Tech149Calendar.findSaveDefCalendar(context, requestUserId, 2);
        if (tech149Cal != null) {
          event.setCalId(tech149Cal.getCacheId());
          event.setSource(tech149Cal.getSource());
        }

        // A leading "tel:" is removed, so "tel:123" and "123" give the same location text. A null
        // or empty number becomes "".
        if (!Utility.isEmpty(phoneNumber)) {
            if (phoneNumber.startsWith("tel:"))
                phoneNumber = phoneNumber.substring(4);
        }
        else
            phoneNumber = "";

        event.setLocationText(phoneNumber);

        // The lookup runs on the calling thread. On a match, the event takes the contact's trimmed
        // title and icon URL, and otherwise the number itself is the title.
        CalendarEntry calendarEntry = AttendeeLookup.findByPhoneNumber(context, phoneNumber);
        if (calendarEntry != null) {
            event.setIconUrl(calendarEntry.getLocation());
            event.setTitle(calendarEntry.getTrimmedTitle());
            DebugLog.log(DebugLog.LogCategory.EXTDEBUG, "EvUtilMissedCalls", "handleMissedCall name=" + calendarEntry.getTrimmedTitle() + " iconUrl=" + calendarEntry.getLocation() + " number=" + calendarEntry.getTimeZone() + " lastContact=" + CalendarUtil.formatDate(calendarEntry.getRowId()));
        }
        else {
            event.setTitle(phoneNumber);
        }
        return event;
    }

    /**
     * Returns 4 only for a session whose signup version is 62 and whose user id is even, and 0 for
     * every other case.
     */
    public static int getMissedCallMode(Context context) {

        Tech149Session session = Tech149Session.getActiveSession();
        if (session != null && session.getSignupAppVersion() == 62
                && session.getUserId() % 2 == 0)
            return 4;

        return 0;
    }

    /**
     * A null number or action 0 returns at once. Codes other than 1, 2 and 4 fall through every
     * branch and do nothing.
     */
    public static void handleMissedCall(Context context, String missedCallNumberText, int missedCallAction) {

        if (missedCallNumberText == null || missedCallAction == 0)
            return;

        if (missedCallAction == 2) {

            // FLAG_ACTIVITY_NEW_TASK is needed because the given context may not be an Activity.
            Intent popupIntent = new Intent(context, MissedCallPopUpActivity.class);
            popupIntent.putExtra("com.oblavia.android.apps.live.MainActivity_intentExtraItemId", "tel:" + missedCallNumberText);
            popupIntent.putExtra("com.oblavia.android.apps.live.MainActivity_intentExtraEventTime", System.currentTimeMillis());
            popupIntent.putExtra("com.oblavia.android.apps.live.MainActivity_intentExtraFromNotification", false);
            popupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            popupIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            context.startActivity(popupIntent);
        }
        else if (missedCallAction == 1) {

            // This session check runs before any event is built, and only action 1 commits the
            // event.
            Tech149Session session = Tech149Session.getActiveSession();
            if (session == null)
                return;

            // Blocking Lookup of attendee
            Tech149Event event = createMissedCallEvent(context, missedCallNumberText);
            if (event == null)
                return;

            // Save the event directly
            event.commit(context, session.getUserId());

             DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "EvUtilMissedCalls", "handleMissedCall savedEvent");

        }
        else if (missedCallAction == 4) {

            Tech149Session session = Tech149Session.getActiveSession();
            if (session == null)
                return;

            // Blocking Lookup of attendee
            Tech149Event event = createMissedCallEvent(context, missedCallNumberText);
            if (event == null)
                return;

            // This intent is handed to the notification rather than started here, so it carries
            // fromNotification true and has no NEW_TASK flag.
            Intent popupIntent = new Intent(context, MissedCallPopUpActivity.class);
            popupIntent.putExtra("com.oblavia.android.apps.live.MainActivity_intentExtraItemId", "tel:" + missedCallNumberText);
            popupIntent.putExtra("com.oblavia.android.apps.live.MainActivity_intentExtraEventTime", System.currentTimeMillis());
            popupIntent.putExtra("com.oblavia.android.apps.live.MainActivity_intentExtraFromNotification", true);

            popupIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            String title = context.getResources().getString(R.string.missedCallNotification_header);

            StatusBarNotification notification = new StatusBarNotification(context, "channelMissedCall");
            notification.setIntent(popupIntent);
            notification.showDeleteAction(context, 137);
            notification.showAction(context, 136);

            // Calendar event icon as large notification icon
            int iconSizeDp = (int)(StatusBarNotification.getLargeIconSize(context) / AppConfig.getDensity());
            // The icon size is the large-icon size divided by the density, for example 128 / 2.0 =
            // 64. When eventBitmap returns null, the notification is shown without a large icon.
            Bitmap largeIcon = EventIcons2.eventBitmap(context, event, iconSizeDp);
            if (largeIcon != null) {
                notification.setLargeIcon(largeIcon);
            }
            // The event is only used for the icon and the text and is never committed here. The
            // notification text is the contact name or the number.
            notification.show(context, title, event.getTitle());

            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "EvUtilMissedCalls", "handleMissedCall showNotification");
        }
    }

    /**
     * Returns false when the picker was cancelled (-1) or the value is unchanged. Otherwise it
     * returns true at once, even when saving waits for the permission callback.
     */
    public static boolean applyMissedCallSetting(final MainActivity mainActivity, final int setting) {

        int defaultSetting = MissedCallUtil.getMissedCallMode(mainActivity);
        int oldMissedCallMode = Tech149Profile.getInt(mainActivity, "handleMissedCalls", defaultSetting);

        if (setting == -1 || setting == oldMissedCallMode)
            return false;

        // Every non-zero mode needs permission 1. On a grant, the callback saves the mode and
        // updates the receiver; on a refusal, it shows a message and the old mode stays.
        if (setting != 0 && !PermissionHelper.hasPermission(mainActivity, 1)) {
            PermissionHelper.requestPermissionNoRationale(mainActivity, 1, new PermissionHelper.PermissionRequest.PermissionCallback() {
                @Override
                public void onResult(MainActivity mainActivity, boolean granted) {
                    if (granted) {

                        saveMissedCallSetting(mainActivity, setting);
                        PhoneStateChangedHandler.manageReceiver(mainActivity);
                        mainActivity.logEvent("EvUtilMissedCalls", "missed_calls", "tech149_granted");
                    }
                    else {
                        Utility.showMessageFromResource(mainActivity, R.string.permission_phoneNotGranted);
                        mainActivity.logEvent("EvUtilMissedCalls", "missed_calls", "tech149_refused");
                    }
                }
            });
        }
        else {
            // The receiver is updated after saving, since it depends on the stored mode.
            saveMissedCallSetting(mainActivity, setting);
            PhoneStateChangedHandler.manageReceiver(mainActivity);
            if (setting == 0)
                mainActivity.logEvent("EvUtilMissedCalls", "missed_calls", "tech149_settings_off");
        }

        return true;
    }

    /**
     * The mode is written as a decimal string and read back elsewhere through
     * Tech149Profile.getInt.
     */
    public static void saveMissedCallSetting(Context context, int setting) {
        Tech149Profile.setSystemString(context, "handleMissedCalls", String.valueOf(setting));
    }

    // Personalize Button gets updated here
    public static void updateMissedCallButton(Context context, Button button) {
        if (button == null)
            return;

        // A stored value other than 0, 1, 2 or 4 leaves the button text unchanged.
        int defaultSetting = MissedCallUtil.getMissedCallMode(context);
        int missedCallsMode = Tech149Profile.getInt(context, "handleMissedCalls", defaultSetting);
        Resources res = context.getResources();
        switch (missedCallsMode) {
            case 0:
                button.setText(res.getString(R.string.personalize_off));
                break;
            case 1:
                button.setText(res.getString(R.string.personalize_handleMissedCallsShortAuto));
                break;
            case 2:
                button.setText(res.getString(R.string.personalize_handleMissedCallsShortPopup));
                break;
            case 4:
                button.setText(res.getString(R.string.personalize_handleMissedCallsShortNotify));
                break;
        }
    }

    public static void showMissedCallDialog (MainActivity actv, int requestcode) {
        Resources resources = actv.getResources();
        HashMap<Integer, String> strValuesMap = new HashMap<>();

        // The keys are the mode codes handleMissedCall understands, so a picked key can be passed
        // straight to applyMissedCallSetting.
        strValuesMap.put(0, resources.getString(R.string.personalize_off));
        strValuesMap.put(1, resources.getString(R.string.personalize_handleMissedCallsAuto));
        strValuesMap.put(2, resources.getString(R.string.personalize_handleMissedCallsPopup));

        strValuesMap.put(4, resources.getString(R.string.personalize_handleMissedCallsNotify));

        // The preselected entry is the stored mode, or the computed default when none is stored.
        int profileInt = getMissedCallMode(actv);
        int initIntVal = Tech149Profile.getInt(actv, "handleMissedCalls", profileInt);


        TextPickerDialog newFragment = TextPickerDialog.newInstance(strValuesMap, initIntVal);
        newFragment.setHeader(resources.getString(R.string.personalize_handleMissedCallsTitle));
        newFragment.setPickerId(requestcode);
        newFragment.setDialogLayoutId(R.layout.dialog_missedcalls);
        newFragment.setSortMode(1);
        newFragment.setRatios(0.9d, 0.6d);

        newFragment.show(actv.getSupportFragmentManager(), "handleMissedCalls");
    }
}
