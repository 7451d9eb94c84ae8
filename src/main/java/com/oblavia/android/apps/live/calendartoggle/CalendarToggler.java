package com.oblavia.android.apps.live.calendartoggle;

import android.content.Context;

import com.oblavia.android.apps.live.MainActivity;
import com.oblavia.android.apps.live.Tech149Session;
import com.oblavia.android.apps.live.calutil.CalendarNotifications;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.Tech149Calendar;
import com.oblavia.android.apps.live.model.Tech149Instance;
import com.oblavia.android.apps.live.screen_widgets.BaseWidgetProvider;

import kotlin.jvm.internal.Intrinsics;

/**
 * Sync, notification and visibility helpers for a {@link Tech149Calendar}.
 */
public final class CalendarToggler {

    /**
     * Reaches the private refreshAfterChange from the static methods; the constructor is private,
     * so this is the only instance.
     */
    public static final CalendarToggler instance = new CalendarToggler();

    private CalendarToggler() {
        // Don't instantiate
    }

    /**
     * Decides whether the given calendar can be synced.
     */
    public static boolean isSyncButtonVisibleStatic(Context context, Tech149Calendar cItem) {
        // Check order decides the result. A cache id of -1, a Telekom or Microsoft account always
        // gives false, even with a webcal URL. A webcal URL gives true before any source check,
        // including for shared calendars.
        if (cItem.getCacheId() == -1L) {
            return false;
        }
        if (cItem.isTelekomAccount() || cItem.isMicrosoftAccount()) {
            return false;
        }
        if (!Utility.isEmpty(cItem.getWebCalUrl())) {
            return true;
        }
        if (Intrinsics.areEqual(cItem.getSource(), "149_holiday_calendar")) {
            return true;
        }
        if (Intrinsics.areEqual(cItem.getSource(), "android_calendar") || Intrinsics.areEqual(cItem.getSource(), "android_contacts")) {
            return false;
        }
        if (Intrinsics.areEqual(cItem.getSource(), "149_shared_calendar")) {
            return false;
        }
        // For the remaining sources, any access level other than 700 allows sync.
        if (cItem.getCalAccess() != 700) {
            return true;
        }
        // At access 700, only the three listed sources need the extra count check; any other
        // source allows sync.
        if (!Intrinsics.areEqual(cItem.getSource(), "149_calendar") && !Intrinsics.areEqual(cItem.getSource(), "149_birthdays") && !Intrinsics.areEqual(cItem.getSource(), "149_todos")) {
            return true;
        }
        // Only when more than one such calendar exists for the user
        Tech149Session session = Tech149Session.getActiveSession();
        // No active session gives false. Otherwise it needs more than one matching calendar at
        // access 700.
        return session != null && Tech149Calendar.countAccessibleCalendars(context, session.getUserId(), cItem.getSource(), 700) > 1;
    }

    /**
     * Requests a sync of the given calendar (when applicable) and refreshes the dependent data and widgets.
     */
    public static void syncStatic(Context context, Tech149Calendar cItem) {
        // Without a session nothing happens, not even the widget refresh.
        Tech149Session session = Tech149Session.getActiveSession();
        if (session == null) {
            return;
        }
        // Data and widgets are refreshed only when a sync was requested.
        if (isSyncButtonVisibleStatic(context, cItem)) {
            cItem.requestSync(context, session.getUserId());
            instance.refreshAfterChange(context, cItem);
        }
    }

    /**
     * Toggles the notification state of the calendar and logs the change.
     */
    public static synchronized void toggleNotificationStatic(MainActivity activity, Tech149Calendar cItem, String callerTag) {
        // Static synchronized, so it shares the class lock with toggleVisibilityStatic. That
        // method calls this one while holding the lock, which is fine because the lock is
        // reentrant.
        long calId = cItem.getCacheId();
        // The new state is the inverse of the current one: 1 when notifications were off, 0 when
        // they were on.
        int newState = CalendarNotifications.isCalendarNotifying(activity, calId) ? 0 : 1;
        CalendarNotifications.setCalendarMode(activity, calId, newState);
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, callerTag, "onToggleNotification: calId=" + calId + " newState=" + newState);
        if (newState == 1) {
            activity.logEvent(callerTag, "calendar", "tech149_notif_on");
        } else {
            activity.logEvent(callerTag, "calendar", "tech149_notif_off");
        }
    }

    /**
     * Flips the visibility flag, persists it, and propagates the change to
     * notifications and the dependent data and widgets.
     *
     * @return the updated calendar, or the original when no session or stored calendar is available.
     */
    public static synchronized Tech149Calendar toggleVisibilityStatic(MainActivity activity, Tech149Calendar cItem, String callerTag) {
        Tech149Session session = Tech149Session.getActiveSession();
        if (session == null) {
            return cItem;
        }
        long userId = session.getUserId();
        long calId = cItem.getCacheId();
        // Re-reads the stored calendar so the flip applies to the saved state, not a possibly
        // stale cItem.
        Tech149Calendar calendar = Tech149Calendar.findCalendarById(activity, userId, calId);
        if (calendar == null) {
            return cItem;
        }
        // Saved before notifications are synced and before the refresh, so both see the new value.
        calendar.setCalVisible(!calendar.isCalVisible());
        calendar.save(activity, userId);
        // Notifications follow visibility: they are toggled only when the two differ. Hiding stops
        // notifying and showing starts it.
        if (calendar.isCalVisible() != CalendarNotifications.isCalendarNotifying(activity, calId)) {
            toggleNotificationStatic(activity, calendar, callerTag);
        }
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, callerTag, "onToggleVisibility: calId=" + calId + " isVisible=" + calendar.isCalVisible());
        activity.logEvent(callerTag, "calendar", "tech149_cal_toggle_visibility");
        instance.refreshAfterChange(activity, calendar);
        return calendar;
    }

    /**
     * Invalidates the cached instances that depend on the calendar and updates widgets.
     */
    private void refreshAfterChange(Context context, Tech149Calendar calendar) {
        // Both checks can apply to one calendar; they are independent, not alternatives.
        if (calendar.getCalContent() == 2) {
            Tech149Instance.invalidatePaddedInstances();
        }
        if (calendar.getCalContent() == 1 || Intrinsics.areEqual(calendar.getSource(), "android_calendar") || calendar.isFacebookWebCal()) {
            Tech149Instance.invalidateBirthdayList();
        }
        // Widgets are updated only when at least one exists.
        if (BaseWidgetProvider.isAnyWidgetPresent(context)) {
            BaseWidgetProvider.updateAllWidgets(context);
        }
    }
}
