/*
 * Shows the signed-in user's active notifications in a list and lets the user snooze or dismiss
 * the checked ones, or open what a notification points to. Loading and the snooze and dismiss
 * actions run as AsyncTasks on the thread pool. Both kinds of task end in loadItems, which
 * replaces the static items list and publishes "event_asyncTaskedFinished" with task id 408. The
 * fragment's own subscription to that topic then copies the list into the adapter. The three
 * subscriptions are created in onActivityCreated, attached in onResume and detached in onPause,
 * and onResume reloads so that changes missed while paused still appear. The snooze length comes
 * back from NotificationSnoozeDialogFragment over the "event_dialog" topic.
 */
package com.oblavia.android.apps.live;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.oblavia.android.apps.live.alarm_service.AlarmHandler;
import com.oblavia.android.apps.live.calutil.CalendarIntents;
import com.oblavia.android.apps.live.calutil.EventIcons2;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.StatusBarNotification;
import com.oblavia.android.apps.live.framework.Subscription;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.PaddedInstance;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.model.Tech149Instance;
import com.oblavia.android.apps.live.model.Tech149Notification;
import com.oblavia.android.apps.live.widget.MainNavigationBar;
import com.oblavia.android.apps.live.widget.ScreenFragment;

import java.util.ArrayList;
import java.util.List;

public class NotificationListFragment extends ScreenFragment implements NotificationListAdapter.OnNotificationActionListener {

    private Subscription notificationEvent;

    private MainActivity activity;

    private ListView listView;
    private ImageView snoozeIcon;
    private ImageView dismissIcon;
    private MainNavigationBar bannerHelper;
    private NotificationListAdapter adapter;

    /**
     * Static, so the running-task check in loadNotifications applies across every instance of this
     * fragment, not just the current one.
     */
    private static LoadNotificationsTask loadTask;
    /**
     * Shared by all instances and replaced as a whole in loadItems, never changed in place, so
     * whoever reads it sees a complete list.
     */
    private static List<NotificationItem> items = new ArrayList<>();

    /**
     * Holds the last action task, so execAction can refuse to start a second one while it runs.
     */
    private ExecActionTask execTask = null;
    private Subscription dialogEvent;
    private Subscription taskFinishedEvent;

    /**
     * Pairs a notification with data looked up off the main thread (its event, all-day flag and
     * whether it has an action), so the adapter does not need to query the cache while drawing.
     */
    protected static class NotificationItem {

        Tech149Notification notification;
        Object event;
        boolean hasAction;
        boolean eventFlag;
        boolean allDay;

        /**
         * Returns -1 when no notification is set, otherwise the notification's cache id, which the
         * adapter's checked ids are also built from.
         */
        public long getId() {
            if (notification == null) {
                return -1;
            }
            return notification.getCacheId();
        }

        /**
         * Only two types fill extra fields. Type 11 sets hasAction when the icon URL is not empty.
         * Type 4 loads the event by the notification's item id and takes hasAction and allDay from
         * it. Any other type, or a type 4 whose event is not in the cache, keeps the false
         * defaults set by the constructor.
         */
        private void loadEvent(Context context, long userId) {
            if (notification == null) {
                return;
            }
            int type = notification.getType();

            if (type == 11) {
                hasAction = Utility.isEmpty(notification.getIconUrl()) == false;
                return;
            }

            if (type != 4) {
                return;
            }

            Tech149Event event = Tech149Event.getByCacheId(context, userId, notification.getItemId());
            if (event == null) {
                return;
            }
            this.event = event;
            this.hasAction = EventIcons2.hasEventIcon(event);
            allDay = event.isAllDay();
        }

        public boolean isAllDay() {
            return allDay;
        }

        boolean isEventType() {
            if (notification == null) {
                return false;
            }
            return notification.getType() == 4;
        }

        private NotificationItem(Tech149Notification notification) {
            this.notification = notification;
            this.event = null;
            this.hasAction = false;
            this.eventFlag = false;
            this.allDay = false;
        }
    }

    /**
     * Starts at most one action task, and only with an active session and at least one checked
     * row. The checked ids are copied into the task now, so changing the selection later does not
     * affect it. Action 2643 snoozes for snoozeMinutes and action 2644 dismisses.
     */
    private void execAction(int action, int snoozeMinutes) {
        final Tech149Session session = Tech149Session.getActiveSession();
        if (session == null) {
            return;
        }
        if (adapter.countChecked() < 1) {
            return;
        }
        if (Utility.isTaskRunning(execTask) == true) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "NotificationListFragment", "execActionAsync pending=true");
            return;
        }

        long[] nIds = adapter.getCheckedIds();

        execTask = new ExecActionTask(session.getUserId(), nIds, action, snoozeMinutes);
        execTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void loadNotifications() {
        // Skips the load when one is already in flight. For example, onResume and an incoming
        // "event_notification" arriving together start only one task, and that task's result
        // serves both.
        if (Utility.isTaskRunning(loadTask) == true) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "NotificationListFragment", "LoadNotifsAsyncTask did not execute, pending.");
            return;
        }
        final Tech149Session session = Tech149Session.getActiveSession();
        if (session == null) {
            return;
        }
        loadTask = new LoadNotificationsTask(session.getUserId());
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void dismissSelected() {
        if (adapter.countChecked() < 1) {
            // An empty selection only shows a message. execAction itself would return silently in
            // that case.
            Utility.showMessageFromResource(activity, R.string.notification_listNoItemsSelected);
            return;
        }
        // The minutes are 0 because only the snooze branch of ExecActionTask reads them.
        execAction(2644, 0);
    }

    /**
     * Every dialog result arrives on the shared "event_dialog" topic, so the picker id decides
     * what to do. A result with picker 2643 and an item id of, for example, 30 snoozes the checked
     * notifications for 30 minutes. Picker 2645 only reloads the list. Any other picker is
     * ignored.
     */
    private void onDialogResult(Bundle results) {
        if (results == null) {
            return;
        }

        int pickerId = results.getInt("Tech149ListPicker_fickerId", -1);
        long itemId = results.getLong("Tech149ListPicker_itemId", -1);

        if (pickerId == 2643 && itemId != -1) {
            execAction(pickerId, (int) itemId);

        } else if (pickerId == 2645) {
            loadNotifications();
        }
    }

    private void showSnoozeDialog() {
        if (adapter.countChecked() < 1) {
            Utility.showMessageFromResource(activity, R.string.notification_listNoItemsSelected);
            return;
        }
        // The picker id set here is what onDialogResult checks to send the chosen length into the
        // snooze action.
        NotificationSnoozeDialogFragment df = NotificationSnoozeDialogFragment.newInstance(-1);
        df.setPickerId(2643);
        df.show(activity.getSupportFragmentManager(), "snoozeNotification");
    }

    /**
     * Synchronized on the fragment, so the load and action tasks of one instance cannot build
     * lists at the same time. The new list is filled completely before it is assigned, and the
     * adapter learns of it only through the published event.
     */
    private synchronized void loadItems(long userId) {
        List<Tech149Notification> notifs = Tech149Notification.getActiveNotifications(activity, userId);

        List<NotificationItem> loaded = new ArrayList<>();

        for (Tech149Notification n : notifs) {
            NotificationItem item = new NotificationItem(n);
            item.loadEvent(activity, userId);
            loaded.add(item);
        }
        items = loaded;

        Bundle data = new Bundle();
        // Id 408 marks this result. Other async tasks also publish on this topic, and the listener
        // ignores every other id.
        data.putInt("MainActivity_asyncTaskId", 408);
        EventBus.publish("event_asyncTaskedFinished", data);
    }

    /**
     * Tints both action icons with the icon color when at least one row is checked, otherwise with
     * the dialog text color. It returns early if the icons do not exist yet.
     */
    @Override
    public void onSelectionChanged(int items, int items_selected) {
        if (this.snoozeIcon == null || this.dismissIcon == null) {
            return;
        }
        this.snoozeIcon.setColorFilter((items_selected > 0 ? DesignTheme.getIconColor() : DesignTheme.getDialogTextColor()));
        this.dismissIcon.setColorFilter((items_selected > 0 ? DesignTheme.getIconColor() : DesignTheme.getDialogTextColor()));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Depends on activity and listView, which onCreateView sets before this callback runs.
        adapter = new NotificationListAdapter(activity, listView);
        adapter.setListener(this);
        listView.setAdapter(adapter);

        notificationEvent = new Subscription("NotificationListFragment", "event_notification");
        notificationEvent.setListener(new Subscription.Listener() {

            @Override
            public void onEvent(String topic, Bundle data) {
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "NotificationListFragment", "mNotificationEvent: Received event.");
                loadNotifications();

            }
        });

        dialogEvent = new Subscription("NotificationListFragment", "event_dialog");
        dialogEvent.setListener(new Subscription.Listener() {

            @Override
            public void onEvent(String topic, Bundle data) {
                onDialogResult(data);
            }
        });

        taskFinishedEvent = new Subscription("NotificationListFragment", "event_asyncTaskedFinished");
        taskFinishedEvent.setListener(new Subscription.Listener() {

            @Override
            public void onEvent(String topic, Bundle data) {
                if (data == null) {
                    return;
                }
                // A missing id gives -1 and is dropped like any other id other than 408.
                int taskId = data.getInt("MainActivity_asyncTaskId", -1);
                if (taskId != 408) {
                    return;
                }
                if (items == null || adapter == null) {
                    return;
                }

                // The adapter receives the fresh list. The icons are then tinted as if nothing
                // were selected, so they match an empty selection.
                adapter.setItems(items);
                onSelectionChanged(adapter.getCount(), 0);

            }
        });

        activity.setTitleBarRightButtons(-1);
        activity.setTitleBarLeftButton(R.drawable.titlebar_button_menu_48);
        activity.setTitleCenterResource(R.string.titlebar_AppTitle);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "NotificationListFragment", "onCreateView");

        // The host must be a MainActivity, or this cast throws. Every later use of activity
        // depends on this assignment.
        activity = (MainActivity) this.getActivity();

        View rootView = inflater.inflate(R.layout.fragment_notificationlist, container, false);

        this.listView = (ListView) rootView.findViewById(R.id.notification_list);

        this.snoozeIcon = (ImageView) rootView.findViewById(R.id.notification_snoozeIcon);
        this.dismissIcon = (ImageView) rootView.findViewById(R.id.notification_dismissIcon);

        Button snoozeButton = (Button) rootView.findViewById(R.id.notification_snooze);
        Button dismissButton = (Button) rootView.findViewById(R.id.notification_dismiss);

        // Starts the icons in the unselected tint, because nothing is checked before the first
        // load.
        this.snoozeIcon.setColorFilter(DesignTheme.getDialogTextColor());
        this.dismissIcon.setColorFilter(DesignTheme.getDialogTextColor());

        snoozeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSnoozeDialog();
            }
        });
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissSelected();
            }
        });

        bannerHelper = new MainNavigationBar();
        bannerHelper.setup(activity, rootView, 18);

        DesignTheme.applyDarkThemeToView(rootView);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaching here matches the attach in onResume, so a paused fragment neither reloads nor
        // touches its adapter when events arrive.
        EventBus.unsubscribe(notificationEvent);
        EventBus.unsubscribe(dialogEvent);
        EventBus.unsubscribe(taskFinishedEvent);

    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.subscribe(notificationEvent);
        EventBus.subscribe(dialogEvent);
        EventBus.subscribe(taskFinishedEvent);
        // Reloads on every resume, because anything published while unsubscribed was missed.
        loadNotifications();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (bannerHelper != null) {
            bannerHelper.resume();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (bannerHelper != null) {
            bannerHelper.pause();
        }

        // Stopping cancels any running task. Passing true to cancel also interrupts the worker
        // thread.
        if (Utility.isTaskRunning(execTask) == true) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "NotificationListFragment", "onStop: cancelling ExecActionTask.");
            execTask.cancel(true);
        }

        if (Utility.isTaskRunning(loadTask) == true) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "NotificationListFragment", "onStop: cancelling LoadNotifsAsyncTask.");
            loadTask.cancel(true);
        }

        if (adapter != null) {
            // Also stops the adapter's image loading, so it does not keep working for a list that
            // is no longer visible.
            adapter.cancelImageTasks();
        }
    }

    /**
     * Routes a tap by notification type. Type 8 with subtype 10, 11 or 12 requests fragment 10,
     * and other subtypes do nothing. Type 4 opens the event or one of its instances. Type 9 opens
     * a URL built from text2. Type 11 shows the share confirmation dialog. Any other type does
     * nothing beyond the log lines.
     */
    @Override
    public void onItemClicked(NotificationItem item) {
        if (item == null || item.notification == null) {
            return;
        }
        int type = item.notification.getType();
        int subType = item.notification.getSubType();
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "NotificationListFragment", "onOpen type=" + type + " subType=" + subType + " nId=" + item.getId());
        this.activity.logViewItem("NotificationListFragment", item.notification.getTypeKey());

        if (type == 8) {
            if (subType == 10 || subType == 11 || subType == 12) {

                Bundle data = new Bundle();
                data.putInt("MainActivity_fragmentNew", 10);

                EventBus.publish("event_fragment", data);
            }

        } else if (type == 4) {

            final Tech149Session session = Tech149Session.getActiveSession();
            if (session == null) {
                return;
            }

            Bundle data = new Bundle();

            long eventId = item.notification.getItemId();
            long timestamp = item.notification.getEventTimeStamp();
            long userId = session.getUserId();
            // Subtype 2 opens the cached event itself as fragment 57. Subtype 3 requests fragment
            // 58 and every other subtype fragment 54, both with the next instance found from the
            // notification's event timestamp. A failed lookup returns without publishing.
            if (subType == 2) {
                Tech149Event e = Tech149Event.getByCacheId(activity, userId, eventId);
                if (e == null) {
                    return;
                }
                data.putInt("MainActivity_fragmentNew", 57);
                data.putParcelable("MainActivity_event", e);

            } else if (subType == 3) {
                PaddedInstance anyInstance = Tech149Instance.findNextInstance(activity, "notifList", userId, eventId, timestamp);
                if (anyInstance == null) {
                    return;
                }
                data.putInt("MainActivity_fragmentNew", 58);
                data.putParcelable("MainActivity_eventInstance", anyInstance);

            } else {
                PaddedInstance anyInstance = Tech149Instance.findNextInstance(activity, "notifList", userId, eventId, timestamp);
                if (anyInstance == null) {
                    return;
                }
                data.putInt("MainActivity_fragmentNew", 54);
                data.putParcelable("MainActivity_eventInstance", anyInstance);
            }//if subtype

            EventBus.publish("event_fragment", data);

        } else if (type == 9) {
            final Tech149Session session = Tech149Session.getActiveSession();
            if (session == null) {
                return;
            }

            String link = item.notification.getText2();
            // Looked up before the link check, so it runs even when the link turns out to be
            // empty.
            String batman = PackageHelper.getBatteryManagerPackage(activity);
            if (Utility.isEmpty(link) == true) {
                return;
            }
            // encodedPath takes the link exactly as stored, without encoding it again. The query
            // parameters appended below are encoded by the builder.
            Uri.Builder b = new Uri.Builder().encodedPath(link);
            b.appendQueryParameter("session_token", session.getSessionToken());
            b.appendQueryParameter("language", AppConfig.getLanguage2());
            // When the lookup returns null, the parameter is sent as the string "none" instead of
            // being left out.
            b.appendQueryParameter("batman", (batman == null ? "none" : batman));
            b.appendQueryParameter("isTrial", (Tech149Session.isTrialUser() == true ? "1" : "0"));
            b.appendQueryParameter("android_id", AppConfig.getAndroidId());

            // Subtypes 20 and 21 open the URL inside HelpActivity with the "m_welcome" tag. Every
            // other subtype hands the URL to CalendarIntents.openUrl.
            if (subType == 20 || subType == 21) {
                HelpActivity.start(activity, b.build().toString(), "m_welcome");

            } else {
                CalendarIntents.openUrl(activity, b.build().toString());

            }//if subType

        } else if (type == 11) {
            // Show caldav share dialog
            DialogFragment f = CalendarShareConfirmDialogFragment.create(activity, item.notification);
            // A null dialog means there is nothing to confirm for this notification, so nothing is
            // shown.
            if (f == null) {
                return;
            }
            f.show(activity.getSupportFragmentManager(), "calendarShareConfirm");
        }//if type
    }

    @Override
    public String getScreenName() {
        return "NotificationListFragment";
    }

    /**
     * Applies one action to a fixed set of notification ids in the background, then reschedules
     * alarms and reloads the list.
     */
    private class ExecActionTask extends AsyncTask<Void, Void, Void> {

        final long userId;
        final int action;
        final int snoozeMinutes;
        final long[] notificationIds;

        @Override
        protected Void doInBackground(Void... voids) {
            if (notificationIds == null || notificationIds.length == 0) {
                return null;
            }
            // Ids no longer found are skipped. Each notification found is first hidden and removed
            // from the status bar, whatever the action. Then 2643 snoozes it and 2644 hard-deletes
            // it. Any other action value leaves it only hidden.
            for (long nId : notificationIds) {

                Tech149Notification notif = Tech149Notification.findById(activity, userId, nId);
                if (notif == null) {
                    continue;
                }

                notif.hideFromStatusBar(activity, userId);
                StatusBarNotification.cancelEventNotification(activity, userId, notif);

                if (action == 2643) {
                    DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "NotificationListFragment", "snoozing nId=" + nId);
                    notif.snoozeForMinutes(activity, snoozeMinutes);

                    activity.logEvent("NotificationListFragment", notif.getTypeKey(), "tech149_notif_snooze");

                } else if (action == 2644) {
                    DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "NotificationListFragment", "dismissing nId=" + nId);
                    notif.hardDelete(activity, userId);

                    activity.logEvent("NotificationListFragment", notif.getTypeKey(), "tech149_notif_dismiss");
                }
            }//for all notifications

            // Schedule the next notification
            AlarmHandler.scheduleNextAlarm(activity, userId);

            // Rebuilds the list inside this task, so the adapter is refreshed through the same 408
            // event as a normal load, without starting a separate load task.
            loadItems(userId);

            return null;
        }

        private ExecActionTask(long userId, long[] nIds, int action, int snoozeMinutes) {
            this.userId = userId;
            this.action = action;
            this.snoozeMinutes = snoozeMinutes;
            this.notificationIds = nIds;
        }
    }

    /**
     * Runs loadItems for one user off the main thread. The result reaches the UI only through the
     * event that loadItems publishes.
     */
    private class LoadNotificationsTask extends AsyncTask<Void, Void, Void> {

        final long userId;

        @Override
        protected Void doInBackground(Void... params) {

            loadItems(userId);
            return null;
        }

        private LoadNotificationsTask(long userId) {
            this.userId = userId;
        }
    }
}
