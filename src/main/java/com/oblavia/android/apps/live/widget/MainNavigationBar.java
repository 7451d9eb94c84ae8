/*
 * Builds the main page's bottom bar from an inflated layout. It shows or hides optional buttons by
 * a stored bit mask, tints icons for dark mode or the opaque style, and turns each tap into a
 * fragment or calendar request published on the EventBus. setup must run first, since it stores
 * the activity and creates the two subscriptions that resume registers and pause removes. Icon
 * bitmaps and the notification count are static, so every bar shares them and they outlive a
 * recreated bar. The count is loaded on a background task whose finish event comes back through
 * taskReceiver to redraw the notification icon.
 */
package com.oblavia.android.apps.live.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.oblavia.android.apps.live.MainActivity;
import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.Tech149Session;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.Subscription;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.Tech149Notification;
import com.oblavia.android.apps.live.model.Tech149Profile;

/**
 * The bottom navigation bar for the main page.
 */
public class MainNavigationBar {

    /**
     * Decoded once by loadIcons and then reused by every instance.
     */
    private static Bitmap listIcon;
    private static Bitmap columnIcon;
    private static Bitmap module2Icon;
    private static Bitmap moduleIcon;
    private static Bitmap module3Icon;
    private static Bitmap eventsIcon;
    private static Bitmap notificationsOnIcon;
    private static Bitmap notificationsOffIcon;
    // -1 until the count has been loaded.
    private static int notificationCount = -1;

    /**
     * Runs before openEventViews publishes its request; no other button calls it.
     */
    public interface PreOpenCallback {
        void run();
    }

    /**
     * Supplies the Julian day that openEventViews sends along when it cycles to the next event
     * view.
     */
    public interface JulianDaySource {
        int getJulianDay();
    }

    private MainActivity activity;
    /**
     * Fragment id passed to setup; it picks the event-view icon and lets the open methods skip a
     * request for the page already shown.
     */
    private int currentFragment;
    private JulianDaySource dayProvider;
    private PreOpenCallback preOpenCallback;

    private Subscription notificationReceiver;
    private Subscription taskReceiver;

    private ImageView eventViewIcon;
    private ImageView notificationIcon;

    /**
     * True only between resume and pause; refreshNotificationIcon does nothing while it is false.
     */
    private boolean resumed = false;

    /**
     * resumed is set first because refreshNotificationIcon returns early otherwise; passing true
     * always starts a fresh count load.
     */
    public void resume() {
        resumed = true;
        EventBus.subscribe(notificationReceiver);
        EventBus.subscribe(taskReceiver);
        refreshNotificationIcon(true);
    }

    /**
     * After unsubscribing, the finish event of a count task still running is not handled here,
     * though the task still updates the static count.
     */
    public void pause() {
        resumed = false;
        EventBus.unsubscribe(notificationReceiver);
        EventBus.unsubscribe(taskReceiver);
    }

    public static int getBarHeight(final Context context) {
        // 55 for the opaque bar, 52 for the translucent one.
        return isOpaque(context) ? 55 : 52;
    }

    public static boolean isOpaque(final Context context) {
        return Tech149Profile.getBoolean(
                context, "bottomNavIsOpaque", false);
    }

    public static int getOptions(final Context context) {
        // Bit mask of shown buttons: 4 birthdays, 8 to-dos, 16 notifications. Pre-O phones default
        // to 7, which of these shows only birthdays; other devices default to 31, which shows all
        // three.
        final int defValue =
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.O &&
                        !AppConfig.isTablet(context)) ?
                        7 :
                        31;
        return Tech149Profile.getInt(
                context, "bottomNavOptions", defValue);
    }

    public static void setOptions(final Context context, final int options) {
        // Bits 1 and 2 are always stored set, whatever the caller passes; for example 16 is saved
        // as 19.
        Tech149Profile.setInt(context, "bottomNavOptions",
                options | 2 | 1);
    }

    public static void toggleOpaque(final Context context) {
        Tech149Profile.setBoolean(context, "bottomNavIsOpaque",
                !isOpaque(context));
    }

    public void setup(final MainActivity activity,
                      final View parentView,
                      final int currentFragment) {
        // With no view, nothing is stored, including the activity and the subscriptions.
        if (parentView == null) {
            return;
        }

        final View separator =
                parentView.findViewById(R.id.main_navigationBarSep);
        final LinearLayout navigationBar = (LinearLayout)
                parentView.findViewById(R.id.main_navigationBar);
        final LinearLayout eventView = (LinearLayout)
                parentView.findViewById(R.id.main_actionEventViews);
        final LinearLayout whatsNext = (LinearLayout)
                parentView.findViewById(R.id.main_actionUpcoming);
        final LinearLayout birthdays = (LinearLayout)
                parentView.findViewById(R.id.main_actionBirthdays);
        final LinearLayout toDos = (LinearLayout)
                parentView.findViewById(R.id.main_actionToDos);
        final LinearLayout notifications = (LinearLayout)
                parentView.findViewById(R.id.main_actionNotifications);
        eventViewIcon = parentView.findViewById(R.id.main_eventViewIcon);
        notificationIcon = parentView.findViewById(R.id.main_notificationIcon);
        final ImageView whatsNextIcon = parentView.findViewById(R.id.main_homeIcon);
        final ImageView birthdayIcon = parentView.findViewById(R.id.main_birthdayListIcon);
        final ImageView toDoIcon = parentView.findViewById(R.id.main_todoListIcon);

        // Dark mode takes precedence and leaves the separator untouched; only the opaque light bar
        // gets the light background and a visible separator.
        if (DesignTheme.isDarkMode()) {
            Utility.setViewBackgroundColor(navigationBar, ThemeColors.darkBackgroundColor);
        } else if (isOpaque(activity)) {
            separator.setVisibility(View.VISIBLE);
            Utility.setViewBackgroundColor(navigationBar, ThemeColors.backgroundColor);
        }

        if (DesignTheme.isDarkMode() ||
                isOpaque(activity)) {
            // Same icon tint for dark mode and the opaque bar.
            eventViewIcon.setColorFilter(DesignTheme.getIconColor());
            notificationIcon.setColorFilter(DesignTheme.getIconColor());
            whatsNextIcon.setColorFilter(DesignTheme.getIconColor());
            birthdayIcon.setColorFilter(DesignTheme.getIconColor());
            toDoIcon.setColorFilter(DesignTheme.getIconColor());
        }

        final int options = getOptions(activity);
        birthdays.setVisibility(
                Utility.hasFlag(options, 4) ?
                        View.VISIBLE : View.GONE);
        toDos.setVisibility(
                Utility.hasFlag(options, 8) ?
                        View.VISIBLE : View.GONE);
        notifications.setVisibility(
                Utility.hasFlag(options, 16) ?
                        View.VISIBLE : View.GONE);

        setClickListener(eventView);
        setClickListener(whatsNext);
        setClickListener(birthdays);
        setClickListener(toDos);
        setClickListener(notifications);

        // dayProvider and preOpenCallback are reset to null here, so they must be set again after
        // each setup.
        this.currentFragment = currentFragment;
        this.activity = activity;
        this.dayProvider = null;
        this.preOpenCallback = null;

        notificationReceiver = new Subscription(
                "MainNavigation", "event_notification");
        notificationReceiver.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(final String event, final Bundle b) {
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "MainNavigation",
                        "mNotificationEvent: Received event.");
                MainNavigationBar.this.updateNotificationCount();
            }
        });
        taskReceiver = new Subscription(
                "MainNavigation", "event_asyncTaskedFinished");
        taskReceiver.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(final String event, final Bundle b) {
                if (b == null) {
                    return;
                }

                final int taskId = b.getInt(
                        "MainActivity_asyncTaskId", -1);
                // 418 marks the finish of NotificationCountTask; passing false only redraws from
                // the new count, so it does not start another task and loop.
                if (taskId == 418) {
                    refreshNotificationIcon(false);
                }
            }
        });

        // Must follow the activity assignment above, since loadIcons reads its resources.
        loadIcons();
        updateEventIcon();
    }

    public void setDayProvider(final JulianDaySource provider) {
        dayProvider = provider;
    }

    public void setPreOpenCallback(final PreOpenCallback callback) {
        preOpenCallback = callback;
    }

    private void setClickListener(final View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleClick(v);
            }
        });
    }

    private void handleClick(final View view) {
        // Dispatches on the clicked view's id; any other id is ignored.
        switch (view.getId()) {
            case R.id.main_actionEventViews:
                openEventViews();
                break;
            case R.id.main_actionUpcoming:
                openUpcoming();
                break;
            case R.id.main_actionBirthdays:
                openBirthdays();
                break;
            case R.id.main_actionToDos:
                openToDos();
                break;
            case R.id.main_actionNotifications:
                openNotifications();
                break;
        }
    }

    private void loadIcons() {
        final Resources res = activity.getResources();
        // Each bitmap is decoded only while its static slot is still null, so later setups reuse
        // the first decoding.
        if (listIcon == null) {
            listIcon = BitmapFactory.decodeResource(res, R.drawable.bnav_list_26);
        }
        if (columnIcon == null) {
            columnIcon = BitmapFactory.decodeResource(res, R.drawable.bnav_column_26);
        }
        if (module2Icon == null) {
            module2Icon = BitmapFactory.decodeResource(res, R.drawable.bnav_module_2_26);
        }
        if (moduleIcon == null) {
            moduleIcon = BitmapFactory.decodeResource(res, R.drawable.bnav_module_26);
        }
        if (module3Icon == null) {
            module3Icon = BitmapFactory.decodeResource(res, R.drawable.bnav_module_3_26);
        }
        if (eventsIcon == null) {
            eventsIcon = BitmapFactory.decodeResource(res, R.drawable.bnav_events_26);
        }
        if (notificationsOnIcon == null) {
            notificationsOnIcon = BitmapFactory.decodeResource(
                    res, R.drawable.bnav_notifications_on_26);
        }
        if (notificationsOffIcon == null) {
            notificationsOffIcon = BitmapFactory.decodeResource(
                    res, R.drawable.bnav_notifications_off_26);
        }
    }

    private void updateEventIcon() {
        // Shows the icon of the current event view.
        Bitmap eventViewsIcon = eventsIcon;
        // 53 list, 14 column, 34 module, 21 module 2, 25 module 3; any other fragment keeps the
        // generic events icon.
        switch (currentFragment) {
            case 53:
                eventViewsIcon = listIcon;
                break;
            case 14:
                eventViewsIcon = columnIcon;
                break;
            case 34:
                eventViewsIcon = moduleIcon;
                break;
            case 21:
                eventViewsIcon = module2Icon;
                break;
            case 25:
                eventViewsIcon = module3Icon;
                break;
            default:
                break;
        }
        // Skipped if a decode returned null or setup did not find the view.
        if ((eventViewsIcon != null) && (eventViewIcon != null)) {
            eventViewIcon.setImageBitmap(eventViewsIcon);
        }
    }

    private void refreshNotificationIcon(final boolean refreshCount) {
        if (!resumed) {
            return;
        }

        if (notificationIcon != null) {
            // Uses the cached count at once, so a stale or -1 count shows the off icon until the
            // new count arrives.
            final Bitmap notificationsIcon = (notificationCount > 0) ?
                    notificationsOnIcon : notificationsOffIcon;
            notificationIcon.setImageBitmap(notificationsIcon);
            // A count of -1 forces a load even when refreshCount is false.
            if (refreshCount ||
                    notificationCount == -1) {
                updateNotificationCount();
            }
        }
    }

    private void updateNotificationCount() {
        // The activity becomes the task's Context argument, read as obj[0] on a pool thread.
        new NotificationCountTask().executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, activity);
    }

    private static class NotificationCountTask
            extends AsyncTask<Context, Void, Void> {

        @Override
        protected Void doInBackground(final Context... obj) {
            final Context context = obj[0];
            final Tech149Session session =
                    Tech149Session.getActiveSession();
            // Without a context or an active session the count becomes 0, which shows the off icon
            // and stops -1 from forcing further loads.
            if ((context != null) && (session != null)) {
                notificationCount =
                        Tech149Notification.countActiveNotifications(
                                context, session.getUserId());
            } else {
                notificationCount = 0;
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void obj) {
            // Runs on the main thread after the count is stored; the bar learns of it only through
            // this event, as the static task holds no reference to it.
            final Bundle data = new Bundle();
            data.putInt("MainActivity_asyncTaskId", 418);
            EventBus.publish("event_asyncTaskedFinished", data);
        }
    }

    private void openEventViews() {
        if (preOpenCallback != null) {
            preOpenCallback.run();
        }

        final Bundle data = new Bundle();
        // Requests from this bar never add to the back stack.
        data.putBoolean("MainActivity_fragmentAddBackStack", false);

        // 22 is sent when there is no day provider or the current fragment is not one of the five
        // event views, and no Julian day is included then.
        int fragment = 22;
        final JulianDaySource provider = dayProvider;
        if ((provider != null) && ((currentFragment == 14) ||
                (currentFragment == 53) ||
                (currentFragment == 25) ||
                (currentFragment == 34) ||
                (currentFragment == 21))) {
            // Cycles through the event views: 14, 21, 34, 25, 53 and back to 14.
            switch (currentFragment) {
                case 14:
                    fragment = 21;
                    break;
                case 21:
                    fragment = 34;
                    break;
                case 25:
                    fragment = 53;
                    break;
                case 34:
                    fragment = 25;
                    break;
                // Given the outer check, only 53 gets here, wrapping back to 14. For example, from
                // 34 the request is 25 with the provider's current Julian day.
                default:
                    fragment = 14;
                    break;
            }
            data.putInt("MainActivity_eventJulianDay", provider.getJulianDay());
        }
        data.putInt("MainActivity_fragmentNew", fragment);
        EventBus.publish("event_fragment", data);
    }

    private void openUpcoming() {
        final Bundle data = new Bundle();
        // Tapping while already on fragment 0 sends a calendar event (type 0, action 5, id -1)
        // instead of reloading the fragment.
        if (currentFragment == 0) {
            data.putInt("Tech149Event_type", 0);
            data.putInt("Tech149Event_action", 5);
            data.putLong("Tech149Event_id", -1L);
            EventBus.publish("event_calendar", data);
        } else {
            data.putInt("MainActivity_fragmentNew", 0);
            data.putBoolean("MainActivity_fragmentAddBackStack", false);
            EventBus.publish("event_fragment", data);
        }
    }

    private void openBirthdays() {
        // When this page is already showing, no event is published; openToDos and
        // openNotifications follow the same rule.
        if (currentFragment == 17) {
            return;
        }
        final Bundle data = new Bundle();
        data.putInt("MainActivity_fragmentNew", 17);
        data.putBoolean("MainActivity_fragmentAddBackStack", false);
        EventBus.publish("event_fragment", data);
    }

    private void openToDos() {
        if (currentFragment == 40) {
            return;
        }
        final Bundle data = new Bundle();
        data.putInt("MainActivity_fragmentNew", 40);
        data.putBoolean("MainActivity_fragmentAddBackStack", false);
        EventBus.publish("event_fragment", data);
    }

    private void openNotifications() {
        if (currentFragment == 18) {
            return;
        }
        final Bundle data = new Bundle();
        data.putInt("MainActivity_fragmentNew", 18);
        data.putBoolean("MainActivity_fragmentAddBackStack", false);
        EventBus.publish("event_fragment", data);
    }
}
