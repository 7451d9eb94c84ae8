/*
 * Shows a dialog-sized popup for the newest pending status bar notification and turns the user's
 * taps into snooze, done, dismiss or open actions. On each onResume, loadNotification fetches the
 * notification list and takes its last entry as the current one. It resolves that entry's event
 * (and, except for subtype 2, its instance) and then builds the view in refreshUi. Clicks pass
 * integer action codes to onActionClicked, which hides and cancels the notification, performs the
 * action and finishes the activity. A subscription held between onStart and onStop redraws the
 * popup when a calendar bus message with action 5 names the shown event.
 */
package com.oblavia.android.apps.live;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblavia.android.apps.live.alarm_service.AlarmHandler;
import com.oblavia.android.apps.live.calutil.BirthdayUtil;
import com.oblavia.android.apps.live.calutil.EvUtilEnrichEvent;
import com.oblavia.android.apps.live.calutil.EventDateTimeText;
import com.oblavia.android.apps.live.calutil.EventIcons2;
import com.oblavia.android.apps.live.calutil.ToDoEventUtil;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.NetworkMonitor;
import com.oblavia.android.apps.live.framework.StatusBarNotification;
import com.oblavia.android.apps.live.framework.Subscription;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.PaddedInstance;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.model.Tech149Instance;
import com.oblavia.android.apps.live.model.Tech149Notification;
import com.oblavia.android.apps.live.model.Tech149Weather;
import com.oblavia.android.apps.live.listitem.EventActionItem;
import com.oblavia.android.apps.live.widget.DayIconView;
import com.oblavia.android.apps.live.widget.NetworkImageView;

import java.util.Calendar;
import java.util.List;

public class PopUpActivity extends Activity
{

    private LinearLayout contentLayout;
    private FrameLayout iconFrame;
    private DayIconView dayIcon;

    private NetworkImageView eventIcon;
    private TextView bigText;
    private TextView detailText1;
    private TextView titleText;
    private TextView detailText2;
    private LinearLayout detailItems;
    private LinearLayout actionsLayout;
    private Button doneButton;

    private Subscription eventObserver;
    /**
     * Set by loadNotification: notification is the last entry of notifications, event is set
     * whenever loading succeeds, and instance stays null for subtype 2 notifications.
     */
    private List<Tech149Notification> notifications = null;
    private Tech149Notification notification = null;
    private PaddedInstance instance = null;
    private Tech149Event event = null;

    /**
     * Null views are skipped; the listener captures the action code and passes it to
     * onActionClicked on each tap.
     */
    private void setClickAction(View button, final int action)
    {
        if(button == null)
            return;
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onActionClicked(action);
            }
        });
    }

    private void refreshUi()
    {
        // Texts are built in one of two ways: subtype 2 notifications use the event's birthday
        // date, and all others use the instance's adjusted start. Both paths then feed the same
        // views and the day icon.
        boolean isEvent = isEventNotification();

        long showTime = 0;
        String title = null;
        String bigText_ = null;
        String detailText1_ = null;
        String detailText2_ = null;
        if(isEvent)
        {
            // instance is null on this path, so only event-based helpers are used.
            showTime = BirthdayUtil.getBirthdayLocalMillis(event);
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(showTime);
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DAY_OF_MONTH);
            title = BirthdayUtil.getDisplayTitle(this,event);
            bigText_ = EventDateTimeText.formatDate(showTime, false);
            detailText1_ = BirthdayUtil.getDaysToGoText(this,month,day);

            // Zodiac and age are added only for plain birthdays; otherwise detailText2_ stays
            // null.
            if(BirthdayUtil.isPlainBirthday(this, event))
            {
                String age = BirthdayUtil.formatAge(this, year, month, day);
                String zodiac = BirthdayUtil.getZodiacSign(this, month, day, false);
                detailText2_ = Utility.joinNonEmpty(zodiac, age, " \u2022 ");
            }

        }
        else
        {
            // Tasks (subtype 3) also take this path, since loadNotification resolves an instance
            // for them.
            showTime = instance.getAdjustedStart();
            String days_togo = EventDateTimeText.countdownText(this,instance);
            String date = EventDateTimeText.eventDateSummary(this,instance);
            title = event.getTitle();
            bigText_ = EventDateTimeText.eventDateRangeText(this, instance, 0);
            detailText1_ = Utility.joinNonEmpty(date, days_togo, " \u2022 ");
            // skip the location for tasks
            if(!isTaskNotification())
                detailText2_ = event.getLocationText();
        }

        titleText.setText(title != null ? title : "");
        detailText1.setText(detailText1_ != null ? detailText1_ : "");
        Utility.setTextOrHide(detailText2, detailText2_);
        EventDateTimeText.setTextWithSmallAmPm(bigText, bigText_);
        EventIcons2.bindEventDayIcon(this, event, showTime, 96, iconFrame, eventIcon, dayIcon);

        // Rows are cleared first because refreshUi can run again from the event subscription, and
        // adding rows without clearing would duplicate them.
        detailItems.removeAllViews();
        if(!isEventNotification() && !isTaskNotification())
        {
            PaddedInstance inst = instance;
            // The weather row is added only when isWeatherCurrent() returns true.
            if(inst != null && inst.isWeatherCurrent())
            {
                String weatherText = inst.getWeatherText();
                String temperature = inst.getTemperature();
                String weatherLocality = inst.getWeatherLocality();
                PaddedInstance.TimeForWeatherData timeFor = inst.getTimeForWeatherData();
                EventActionItem.EventActionData actData = new EventActionItem.EventActionData();

                // The title is chosen in order: an mInfo of 0 gives a date and time title,
                // otherwise a non-empty locality names the place, and otherwise a generic weather
                // title is used.
                if(timeFor != null && timeFor.mInfo == 0)
                {
                    String dateText = EventDateTimeText.formatDate(timeFor.mTimeInMillis, false);
                    String timeText = EventDateTimeText.formatTimeNow(timeFor.mTimeInMillis);
                    actData.title = getString(R.string.weather_historicalDateTime, dateText, timeText);
                }
                else if(!Utility.isEmpty(weatherLocality))
                    actData.title = getString(R.string.moduleAction_calEventWeatherLocality, weatherLocality);
                else
                    actData.title = getString(R.string.moduleAction_calEventWeather);
                actData.subtitle = Utility.joinNonEmpty(weatherText, temperature, " \u2022 ");
                actData.bitmap = instance.getWeatherBitmap(this, 36);
                actData.iconSize = 36;
                actData.iconTint = DesignTheme.getActionIconColor();
                actData.rowClickListener = new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        onActionClicked(2646);
                    }
                };
                new EventActionItem().bind(getLayoutInflater(), detailItems, actData);
            }
        }
        // For example, with notifications A, B, C and C current, the title counts 2 others, and
        // the loop adds B then A to the subtitle, skipping C by cache id.
        int nn = notifications.size();
        if(nn > 1)
        {
            EventActionItem.EventActionData actData = new EventActionItem.EventActionData();
            actData.title = getString(R.string.notificationPopup_moreNotifications, nn - 1);

            for(int ii = nn - 1; ii >= 0; ii--)
            {
                Tech149Notification not = notifications.get(ii);
                if(!isCurrentNotification(not))
                    actData.subtitle = Utility.joinNonEmpty(actData.subtitle, not.getTitle(), " \u2022 ");
            }
            actData.fallbackIconRes = R.drawable.event_edit_reminder_40_white;
            actData.iconTint = DesignTheme.getActionIconColor();
            actData.rowClickListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onActionClicked(2647);
                }
            };
            new EventActionItem().bind(getLayoutInflater(), detailItems, actData);
        }
        // The section is hidden when neither the weather row nor the more row was added.
        detailItems.setVisibility(detailItems.getChildCount() == 0 ? View.GONE : View.VISIBLE);
        doneButton.setVisibility(isTaskNotification() ? View.VISIBLE : View.GONE);

        if(isEventNotification() || isTaskNotification())
            return;

        // Enrichment is queued only for ordinary event instances, because birthdays and tasks
        // return above.
        EvUtilEnrichEvent.enqueueEnrich(this, instance, 9);
    }

    private void bindViews()
    {
        // Button action codes: 2643 snooze, 2648 done, 2644 dismiss, and a tap on the content area
        // gives 2645.
        contentLayout = findViewById(R.id.popupNotification_content);
        iconFrame = findViewById(R.id.popupNotification_iconFrame);
        dayIcon = findViewById(R.id.popupNotification_dayOfMonth);
        eventIcon = findViewById(R.id.popupNotification_eventIcon);
        bigText = findViewById(R.id.popupNotification_bigText);
        detailText1 = findViewById(R.id.popupNotification_detail1);
        titleText = findViewById(R.id.popupNotification_title);
        detailText2 = findViewById(R.id.popupNotification_detail2);
        detailItems = findViewById(R.id.popupNotification_detailItems);
        actionsLayout = findViewById(R.id.popupNotification_actions);
        Button snoozeButton = findViewById(R.id.popupNotification_snooze);
        doneButton = findViewById(R.id.popupNotification_done);
        Button dismissButton = findViewById(R.id.popupNotification_dismiss);

        setClickAction(snoozeButton, 2643);
        setClickAction(doneButton, 2648);
        setClickAction(dismissButton, 2644);
        setClickAction(contentLayout, 2645);

        // Re-enabled here because onActionClicked disables both layouts to block a second click.
        Utility.setEnabledRecursive(actionsLayout, true);
        Utility.setEnabledRecursive(contentLayout,true);

        LinearLayout contentRoot = findViewById(R.id.popupNotification_contentRoot);

        if(AppConfig.isLargeTablet(this))
        {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)contentRoot.getLayoutParams();
            // Fixes the content width at 525 density-independent units on large tablets, e.g. 1050
            // pixels at a density of 2.0.
            params.width = (int)(AppConfig.getDensity() * 525.0F);
            contentRoot.setLayoutParams(params);
        }
        DesignTheme.applyButtonBackground(snoozeButton);
        DesignTheme.applyButtonBackground(doneButton);
        DesignTheme.applyButtonBackground(dismissButton);
        DesignTheme.applyDarkThemeToView(contentRoot);
    }
    private boolean isEventNotification()
    {
        return notification != null && notification.getSubType() == 2;
    }
    private boolean isCurrentNotification(Tech149Notification not)
    {
        // Notifications are matched by cache id, not by object identity, so a freshly loaded copy
        // still counts as current.
        return not != null && notification != null && not.getCacheId() == notification.getCacheId();
    }
    private boolean isTaskNotification()
    {
        return notification != null && notification.getSubType() == 3;
    }

    // load notification, instance and event
    private void loadNotification()
    {
        Tech149Session session = Tech149Session.getActiveSession();
        if(session == null)
        {
            // finish() does not stop this method, so each failure path returns to keep refreshUi
            // from running with a null notification, event or instance.
            finish();
            return;
        }
        long userId = session.getUserId();
        notifications = Tech149Notification.getStatusBarNotifications(this, userId, 20);
        if(notifications.isEmpty())
        {
            finish();
            return;
        }
        event = null;
        instance = null;
        // The last list entry is the one shown; the rest appear only in the more row.
        notification = notifications.get(notifications.size() - 1);
        long itemId = notification.getItemId();
        long eventTimeStamp = notification.getEventTimeStamp();

        if(isEventNotification())
        {
            event = Tech149Event.getByCacheId(this, userId, itemId);
            if(event == null)
            {
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "PopUpActivity", "loadEventInstance: event is null, exiting.");
                finish();
                return;
            }
        }
        else
        {
            Tech149Instance.invalidatePaddedInstances();
            instance = Tech149Instance.findNextInstance(this, "popUp", userId, itemId, eventTimeStamp);
            // An instance without an event is treated as missing, since refreshUi reads the
            // event's title and location.
            if((instance == null) || (instance.getEvent() == null))
            {
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "PopUpActivity", "loadEventInstance: instance is null, exiting.");
                finish();
                return;
            }
            event = instance.getEvent();
        }
        refreshUi();
    }
    /**
     * Every path past the session check hides and cancels the current notification first, then
     * acts on the code, and ends in finish. A missing session returns without finishing.
     */
    private synchronized void onActionClicked(int action)
    {
        Tech149Session session = Tech149Session.getActiveSession();
        if(session == null)
            return;
        long userId = session.getUserId();

        // disable to block second click
        Utility.setEnabledRecursive(actionsLayout, false);
        Utility.setEnabledRecursive(contentLayout, false);

        if(notification != null)
        {
            notification.hideFromStatusBar(this, userId);
            StatusBarNotification.cancelEventNotification(this, userId, notification);

            if(action == 2643)
            {
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "PopUpActivity", "snoozing nId=" + notification.getCacheId());
                // The notification stays pending in snoozed form, then the next alarm for the user
                // is rescheduled.
                notification.snooze(this);
                trackEvent(notification.getTypeKey(), "tech149_notif_snooze");
                AlarmHandler.scheduleNextAlarm(this, userId);
            }
            else if(action == 2648)
            {
                // remove single notification
                Tech149Notification.removePendingNotification(this, userId, notification);
                long taskId = notification.getItemId();
                long instStart = notification.getEventTimeStamp();
                // If either id is -1, marking done is skipped, but the notification is still
                // removed and the alarm rescheduled.
                if((taskId != -1) && (instStart != -1))
                    ToDoEventUtil.markAsDone(this, taskId, instStart);
                trackEvent(notification.getTypeKey(), "tech149_done");
                AlarmHandler.scheduleNextAlarm(this, userId);
            }
            else if(action == 2644)
            {
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "PopUpActivity", "dismissing nId=" + notification.getCacheId());
                // remove single notification
                Tech149Notification.removePendingNotification(this, userId, notification);
                trackEvent(notification.getTypeKey(), "tech149_notif_dismiss");
                AlarmHandler.scheduleNextAlarm(this, userId);
            }
            else if(action == 2647)
            {
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "PopUpActivity", "onNotifications");
                if(notifications != null)
                {
                    // The current notification was already hidden above, so only the others are
                    // hidden here before the list opens in MainActivity.
                    for(Tech149Notification not : notifications)
                    {
                        if(isCurrentNotification(not))
                            continue;
                        not.hideFromStatusBar(this, userId);
                        StatusBarNotification.cancelEventNotification(this, userId, not);
                    }
                }
                launchMain("com.oblavia.android.apps.live.MainActivity_intentActionNotification", null);
            }
            else if(action == 2645)
            {
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "PopUpActivity", "onOpen");
                launchMain("com.oblavia.android.apps.live.MainActivity_intentActionCalEventView", null);
            }
            else if(action == 2646 && instance != null)
            {
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "PopUpActivity", "onActionWeather");
                // Uses the instance's own event, which shadows the field of the same name.
                Tech149Event event = instance.getEvent();
                if(event != null)
                {
                    // Builds the action parameter from the location key, the cache id and the
                    // start, joined by colons; e.g. an empty key, cache id 42 and start 1000 give
                    // "null:42:1000".
                    String locKey = Tech149Weather.getLocationKey(event.getLocation());
                    locKey = Utility.isEmpty(locKey) ? "null" : locKey;
                    locKey += ":";
                    locKey += event.getCacheId();
                    locKey += ":";

                    launchMain("com.oblavia.android.apps.live.MainActivity_intentActionWeatherDetail", locKey + instance.getAdjustedStart());
                }
            }
        }
        // Reached for every action code, including codes not matched above, and also when
        // notification is null.
        finish();
    }
    private void launchMain(String action, String actionParams)
    {
        // FLAG_ACTIVITY_SINGLE_TOP below reuses a MainActivity already on top, which then receives
        // this intent through onNewIntent.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(action);
        intent.putExtra("com.oblavia.android.apps.live.MainActivity_intentExtraNotificationChannel", "channelEvent");
        if((notifications != null) && (notification != null))
        {
            // When the list action is used with several notifications, cache id -1 is sent instead
            // of one item's ids.
            if("com.oblavia.android.apps.live.MainActivity_intentActionNotification".equals(action) && (notifications.size() > 1))
                intent.putExtra("com.oblavia.android.apps.live.MainActivity_intentExtraCacheId", -1);
            else
            {
                intent.putExtra("com.oblavia.android.apps.live.MainActivity_intentExtraItemId", notification.getItemId());
                intent.putExtra("com.oblavia.android.apps.live.MainActivity_intentExtraCacheId", notification.getCacheId());
                intent.putExtra("com.oblavia.android.apps.live.MainActivity_intentExtraEventTime", notification.getEventTimeStamp());
            }
        }
        if(!Utility.isEmpty(actionParams))
            intent.putExtra("com.oblavia.android.apps.live.MainActivity_intentExtraActionParams", actionParams);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    private void trackEvent(String key, String event)
    {
        try
        {
            Tech149Application app = (Tech149Application) getApplication();
            app.logEvent("PopUpActivity", key, event);
        }
        catch(Exception ex)
        {
        }
    }
    public void releaseApp()
    {
        // Asks the application to send user analytics and ignores any failure; onCreate calls it
        // once.
        try
        {
            Tech149Application app = (Tech149Application) getApplication();
            app.sendUserAnalytics();
        }
        catch(Exception ex)
        {
        }
    }

    // lifecycle handlers
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, since Android rejects window features requested
        // after content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_popup);
        bindViews();

        AppConfig.init(getApplicationContext(), false);
        EventBus.init();
        NetworkMonitor.updateConnected(this);

        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "PopUpActivity", "onCreate haveSaveInstance=" + (savedInstanceState != null));
        // Session restore order: saved state first, then a new session, then the cache when a
        // login is pending.
        Tech149Session session = Tech149Session.restoreSession(this, savedInstanceState);
        if(session == null)
            session = new Tech149Session(this);
        if(!session.isLoggedIn() && session.isPending())
            session.loadFromCache(this, "popu", true, true);
        if(!session.isLoggedIn())
        {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "PopUpActivity", "onCreate cannot open session, exiting.");
            // finish() does not return, so the subscription below is still built and onStart still
            // subscribes it.
            finish();
        }

        eventObserver = new Subscription("PopUpActivity", "event_calendar");
        eventObserver.setListener(new Subscription.Listener()
        {
            @Override
            public void onEvent(String eventName, Bundle args)
            {
                if(args == null)
                    return;
                // Only bus messages with action 5 for the cache id of the shown event redraw the
                // popup.
                if(event == null)
                    return;
                int action = args.getInt("Tech149Event_action", -1);
                long id = args.getLong("Tech149Event_id", -1);
                if((action == 5) && (id == event.getCacheId()))
                    refreshUi();
            }
        });
        releaseApp();
    }
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "PopUpActivity", "onNewIntent");
        // Only the stored intent is updated; onResume reloads the popup content from notification
        // storage, not from the intent.
        setIntent(intent);
    }
    @Override
    protected void onRestart()
    {
        super.onRestart();
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "PopUpActivity", "onRestart");
        // Loads a pending session from cache as onCreate does, but unlike onCreate it does not
        // finish when no login results.
        Tech149Session session = Tech149Session.getActiveSession();
        if(session == null)
            session = new Tech149Session(this);
        if(!session.isLoggedIn() && session.isPending())
            session.loadFromCache(this, "popu", true, true);
        DebugLog.flushBuffer();
    }
    @Override
    public void onResume()
    {
        super.onResume();

        int displayWidth = Utility.getVisibleFrameWidth(this);
        // The width is 95% of the visible frame, e.g. 1080 pixels give 1026, and the height
        // follows the content.
        getWindow().setLayout((int)(displayWidth * 0.95), ViewGroup.LayoutParams.WRAP_CONTENT);

        // Reloading on each resume lets the popup show whichever notification is newest at that
        // moment.
        loadNotification();
    }
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // restoreSession in onCreate reads this saved session back.
        Tech149Session.saveInstanceStateStatic(outState);
    }
    @Override
    public void onStart()
    {
        super.onStart();
        // Subscribed only between onStart and onStop, so event updates redraw the popup only while
        // it is visible.
        EventBus.subscribe(eventObserver);
    }
    @Override
    public void onStop()
    {
        super.onStop();
        EventBus.unsubscribe(eventObserver);
    }
}
