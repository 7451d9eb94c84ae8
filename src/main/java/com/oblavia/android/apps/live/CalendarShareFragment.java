/*
 * Sends an invitation that shares one cached calendar or to-do list, in two stages. Pressing the
 * action button (onCloseClicked) creates a random share key and passes it, with the chosen access
 * value, reconfirm flag and originator, to a background ShareKeyTask. That task reports its
 * outcome over the EventBus under task id 417. onShareResult, subscribed only between onResume and
 * onPause, then opens the system share chooser with text built from an asset template. A static
 * map of keys already accepted and a static task reference are shared by every instance, so a
 * recreated fragment sees the same pending send.
 */
package com.oblavia.android.apps.live;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;

import com.oblavia.android.apps.live.calupd_service.SyncJob;
import com.oblavia.android.apps.live.calutil.CalendarShareMessages;
import com.oblavia.android.apps.live.calutil.EventIcons2;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.Subscription;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.integration.CalendarSharing;
import com.oblavia.android.apps.live.listitem.AlertItem;
import com.oblavia.android.apps.live.listitem.EventActionItem;
import com.oblavia.android.apps.live.listitem.ListItem;
import com.oblavia.android.apps.live.listitem.SectionHeaderItem;
import com.oblavia.android.apps.live.listitem.SettingCheckboxItem;
import com.oblavia.android.apps.live.model.Tech149CalAudience;
import com.oblavia.android.apps.live.model.Tech149Calendar;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.widget.AvatarRenderer;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This fragment gives the user the options for sharing their calendar with
 * followers.
 */
public class CalendarShareFragment extends CalEventDetailFragment {

    /**
     * Serves as both the log tag and the screen name returned by getScreenName.
     */
    private static final String TAG = "CalendarShareFragment";

    //----------------------------------------------------------------------------------------------
    // Constants
    //----------------------------------------------------------------------------------------------

    private static final String TASK_RESULT_KEY = "CalendarShareFragment_taskResultKey";

    /**
     * This key and the ones after it name the values written in onSaveInstanceState and read back
     * in onCreate.
     */
    private static final String CALENDAR_ID = "CalendarShareFragment_calId";

    private static final String CALENDAR_ACCESS = "CalendarShareFragment_calAccess";

    private static final String CALENDAR_RECONFIRM = "CalendarShareFragment_calReconfirm";

    private static final String SHARE_KEY = "CalendarShareFragment_shareKey";

    private static final String FLAGS = "CalendarShareFragment_flags";

    private static final String ORIGINATOR = "CalendarShareFragment_originator";

    //----------------------------------------------------------------------------------------------
    // Static data
    //----------------------------------------------------------------------------------------------

    private static final Map<String, Integer> pendingShareKeys =
            Collections.synchronizedMap(new HashMap<String, Integer>());

    /**
     * Static so it outlives a fragment recreated on rotation; onCloseClicked starts a new task
     * only when Utility.isTaskRunning reports this one idle, and onResume reads it to restore the
     * loading state.
     */
    private static ShareKeyTask shareTask;

    //----------------------------------------------------------------------------------------------
    // Private data
    //----------------------------------------------------------------------------------------------

    private Subscription eventListener;
    private long calendarId;
    /**
     * Access value sent with the key; it starts at 600, which the access checkbox shows as
     * checked, and the checkbox flips it between 600 and 200.
     */
    private int calAccess = 600;
    private boolean reconfirm = false;
    private AvatarRenderer avatarLoader;
    /**
     * Filled lazily by loadCalendarData, which also sets eventCount and the sorted audiences;
     * stays null without a session or a cached calendar, and resetViews then draws nothing but the
     * button.
     */
    private Tech149Calendar calendar = null;
    private List<Tech149CalAudience> audiences = null;
    private int eventCount;
    /**
     * Generated once and saved across recreation, so repeated presses reuse the same key and find
     * its entry in pendingShareKeys.
     */
    private String shareKey = null;
    /**
     * Flag 1 is tested both in onCloseClicked and in ShareKeyTask; when set, a calendar without an
     * external id may still be shared because the task syncs it first.
     */
    private int flags;
    private String originator;

    //----------------------------------------------------------------------------------------------
    // Public methods
    //----------------------------------------------------------------------------------------------

    public void setCalendarId(long id) {
        calendarId = id;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setOriginator(String originator) {
        this.originator = originator;
    }

    //----------------------------------------------------------------------------------------------
    // CalEventDetailFragment
    //----------------------------------------------------------------------------------------------

    @Override
    public String getScreenName() {
        return TAG;
    }

    @Override
    public void onCloseClicked() {
        Tech149Session session = Tech149Session.getActiveSession();
        if (session == null) return;
        loadCalendarData();
        long userId = session.getUserId();

        String externalId = calendar != null ? calendar.getExternalId() : null;
        // Nothing can be shared without a calendar; an empty external id is tolerated only when
        // flag 1 makes ShareKeyTask sync before sending.
        if (calendar == null || (Utility.isEmpty(externalId) && !Utility.hasFlag(flags, 1))) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, TAG, "onSend: calExternalId=null");
            Utility.showMessageFromResource(activity, R.string.calendar_shareMessageNoExternalId);
            return;
        }
        if (Utility.isEmpty(shareKey)) {
            SecureRandom random = new SecureRandom();
            // BigInteger(130, random) is a non-negative value below 2^130, written in radix 18
            // (digits 0-9 and a-h); with user id 42 the key is that base-18 string followed by
            // "_42".
            shareKey = new BigInteger(130, random).toString(18);

            // Append user ID to share key.
            shareKey += "_" + userId;
        }
        // The static synchronized map holds 1 for keys the server accepted, so a second press
        // after a successful send opens the chooser again without resending.
        Integer pendingSend = pendingShareKeys.get(shareKey);
        if (pendingSend != null && pendingSend == 1) {
            shareCalendar();
            return;
        }
        // Only one send runs at a time across all instances; a press during a running send is only
        // logged.
        if (Utility.isTaskRunning(shareTask)) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, TAG, "onSend: sendShareKeyAsync pending=true");
            return;
        }
        // Cleared in onShareResult when the task's event arrives, or in onResume if the task ended
        // in the meantime.
        setLoading(true);

        shareTask = new ShareKeyTask(userId, calendarId, calAccess, reconfirm, shareKey, originator);
        shareTask.flags = flags;
        // The thread-pool executor lets this task run in parallel instead of queuing behind other
        // AsyncTasks on the default serial executor.
        shareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getAppContext());
    }

    //----------------------------------------------------------------------------------------------
    // Fragment callback methods
    //----------------------------------------------------------------------------------------------

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The listener fires for every "event_asyncTaskedFinished" event; onShareResult keeps only
        // those carrying this task's id.
        eventListener = new Subscription(TAG, "event_asyncTaskedFinished");
        eventListener.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String eventName, Bundle info) {
                onShareResult(info);
            }
        });
        avatarLoader = new AvatarRenderer(activity);
        // The calendar is loaded before the title is set so that isToDoList can pick the to-do
        // list or calendar wording.
        loadCalendarData();
        String calGenericText = getString(isToDoList() ? R.string.toDoList : R.string.calendar);
        activity.setTitleCenter(getString(R.string.titlebar_Share, calGenericText));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults match the field initializers; shareKey reads as null when none had been
        // generated before saving.
        if (savedInstanceState != null) {
            calendarId = savedInstanceState.getLong(CALENDAR_ID);
            calAccess = savedInstanceState.getInt(CALENDAR_ACCESS, 600);
            reconfirm = savedInstanceState.getBoolean(CALENDAR_RECONFIRM, false);
            shareKey = savedInstanceState.getString(SHARE_KEY);
            flags = savedInstanceState.getInt(FLAGS, 0);
            originator = savedInstanceState.getString(ORIGINATOR);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Results reach onShareResult only while this subscription is registered, which is between
        // onResume and onPause.
        EventBus.unsubscribe(eventListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.subscribe(eventListener);
        // The loading state is rebuilt from the static task, because the task may have finished
        // while the fragment was paused.
        setLoading(Utility.isTaskRunning(shareTask));
        resetViews();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(CALENDAR_ID, calendarId);
        outState.putInt(CALENDAR_ACCESS, calAccess);
        outState.putBoolean(CALENDAR_RECONFIRM, reconfirm);
        outState.putInt(FLAGS, flags);
        outState.putString(ORIGINATOR, originator);
        // The key is written only once generated, so onCreate then restores null and a new key is
        // made on the next press.
        if (shareKey != null) {
            outState.putString(SHARE_KEY, shareKey);
        }
    }

    //----------------------------------------------------------------------------------------------
    // CalEventDetailFragment methods
    //----------------------------------------------------------------------------------------------

    @Override
    protected void resetViews() {
        // Rebuilds the content in a fixed order: info alert, calendar header and row, settings
        // header, access and reconfirm checkboxes, then the audience header and rows.
        super.resetViews();
        setButtonText(R.string.calendar_shareSendInvitation);

        // Cannot do anything without a calendar.
        if (calendar == null) {
            return;
        }

        // Format notification text.
        String text;
        if (isToDoList()) {
            text = getString(R.string.calendar_shareInfoTextToDoList);
        } else {
            text = getString(R.string.calendar_shareInfoTextCalendar);
        }
        new AlertItem(text, AlertItem.TYPE_PLAIN).inflate(inflater, contentItems);

        // Calendar section header.
        String calGenericText = getString(isToDoList() ? R.string.toDoList : R.string.calendar);
        new SectionHeaderItem(getString(R.string.calendar_rsvpSectionHeaderCalendar, calGenericText)).createView(inflater, contentItems);

        // Calendar item.
        EventActionItem.EventActionData info = new EventActionItem.EventActionData();
        info.backgroundDrawable = EventIcons2.calendarDrawable(activity, calendar, 28);
        info.iconSize = 28;
        info.title = calendar.getCalName();
        info.subtitle = getString(R.string.calendar_editEventCount, eventCount);
        new EventActionItem().bind(inflater, contentItems, info);

        // Settings section header.
        new SectionHeaderItem(getString(R.string.settings)).createView(inflater, contentItems);

        // Access setting.
        String calAccessText = getString(R.string.calendar_shareAccess, CalendarShareMessages.editContentLabel(activity, calendar));
        SettingCheckboxItem shareAccessItem = new SettingCheckboxItem(calAccessText);
        // The box shows checked only for the value 600.
        shareAccessItem.setChecked(calAccess == 600);
        shareAccessItem.setCheckedListener(new ListItem.CheckedListener() {
            @Override
            public void onCheckedChanged(boolean isChecked, ListItem item) {
                // isChecked is ignored; the field flips instead, so 600 becomes 200 and 200
                // becomes 600, while any other value becomes 200.
                calAccess = (calAccess == 200 ? 600 : 200);
            }
        });
        shareAccessItem.inflate(inflater, contentItems);

        // Reconfirm setting.
        String reconfirmText = getString(R.string.calendar_shareConfirm);
        SettingCheckboxItem reconfirmItem = new SettingCheckboxItem(reconfirmText, 1);
        reconfirmItem.setChecked(reconfirm);
        reconfirmItem.setCheckedListener(new ListItem.CheckedListener() {
            @Override
            public void onCheckedChanged(boolean isChecked, ListItem item) {
                // Same flip pattern as the access box: the field toggles rather than copying
                // isChecked.
                reconfirm = !reconfirm;
            }
        });
        reconfirmItem.setListener(new ListItem.ClickListener() {
            @Override
            public void onClick() {
                // Tapping the row text opens a help page; the asset path keeps its %s placeholder
                // for HelpDialogFragment, shown at ratios 0.9 and 0.8.
                HelpDialogFragment dialog = HelpDialogFragment.newInstance(
                        getString(R.string.calendar_shareHelpTitleConfirm),
                        "file:///android_asset/help_calshare_confirm_%s.html");
                dialog.setRatios(0.9, 0.8);
                dialog.show(activity.getSupportFragmentManager(), "helpDialog");
            }
        });
        reconfirmItem.inflate(inflater, contentItems);

        // Audience section header.
        new SectionHeaderItem(getString(R.string.calendar_rsvpSectionHeaderAudience)).createView(inflater, contentItems);

        // Audiences / followers
        if (audiences != null && !audiences.isEmpty()) {
            // One row per follower in the order set by AUDIENCE_COMPARATOR; a non-empty icon URL
            // is loaded from the network as a circle, otherwise an avatar is drawn from the user's
            // id and name.
            for (Tech149CalAudience user : audiences) {
                String imageUrl = user.getUserIconUrl();
                EventActionItem.EventActionData userInfo = new EventActionItem.EventActionData();
                if (!Utility.isEmpty(imageUrl)) {
                    userInfo.networkUrl = imageUrl;
                    userInfo.circular = true;
                } else {
                    Bitmap bitmap = avatarLoader.drawAvatar(user.getUserId(), user.getUserName(),
                            40, 0);
                    // copy with true yields a separate, mutable bitmap for the row.
                    userInfo.bitmap = bitmap.copy(bitmap.getConfig(), true);
                }
                userInfo.iconMargin = 8;
                userInfo.title = user.getUserName();
                userInfo.subtitle = Tech149CalAudience.getAccessText(activity, user);
                new EventActionItem().bind(inflater, contentItems, userInfo);
            }
        } else {
            // With no audience list, the signed-in user is shown alone with the owner access
            // label.
            Tech149Session session = Tech149Session.getActiveSession();
            if (session != null) {
                String imageUrl = session.getUserAvatarUrl();
                EventActionItem.EventActionData userInfo = new EventActionItem.EventActionData();
                if (!Utility.isEmpty(imageUrl)) {
                    userInfo.networkUrl = imageUrl;
                    userInfo.circular = true;
                } else {
                    Bitmap bitmap = avatarLoader.drawAvatar(session.getUserId(),
                            session.getUserFullName(), 40, 0);
                    userInfo.bitmap = bitmap.copy(bitmap.getConfig(), true);
                }
                userInfo.iconMargin = 8;
                userInfo.title = session.getUserFullName();
                userInfo.subtitle = getString(R.string.calendar_editAccessOwner);
                new EventActionItem().bind(inflater, contentItems, userInfo);
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // Private methods
    //----------------------------------------------------------------------------------------------

    private void shareCalendar() {
        // Sends plain text through the system chooser; any exception from startActivity, such as
        // no matching app, is only logged.
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, buildShareText());
        i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.appChooser_eMailSubjectCalendar));
        try {
            startActivity(Intent.createChooser(i, getString(R.string.calendar_shareSendInvitation)));
        } catch (Exception e) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, TAG, "onShare EXCEPTION e="+e);
        }
    }

    private boolean isToDoList() {
        // True only for a loaded calendar whose content code is 3; with no calendar loaded the
        // calendar wording is used.
        return calendar != null && calendar.getCalContent() == 3;
    }

    private void onShareResult(Bundle info) {
        if (info == null) return;
        // Other async tasks publish on the same event name; 417 is the id ShareKeyTask writes, and
        // a missing id reads as -1.
        int taskId = info.getInt("MainActivity_asyncTaskId", -1);
        if (taskId != 417) {
            return;
        }
        setLoading(false);
        // A missing result key counts as failure and shows the cannot-send message.
        boolean success = info.getBoolean(TASK_RESULT_KEY, false);
        if (!success) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, TAG, "onSend: sendKey=false");
            Utility.showMessageFromResource(activity, R.string.calendar_shareMessageCannotSendKey);
        } else {
            shareCalendar();
        }
    }

    private void loadCalendarData() {
        // Reloads only when there is no calendar yet or it lacks an external id, so a calendar
        // that gained its id through the task's sync is picked up on the next call; audiences keep
        // their previous list while the calendar stays null.
        if (calendar == null || Utility.isEmpty(calendar.getExternalId())) {
            Tech149Session session = Tech149Session.getActiveSession();
            if (session != null) {
                calendar = Tech149Calendar.findCachedCalendarById(activity, session.getUserId(),
                        calendarId);
                eventCount = Tech149Event.countInCalendar(activity, session.getUserId(), calendarId);
            }
            if (calendar != null) {
                audiences = Tech149CalAudience.getAudienceList(activity, calendar);
            }
            if (audiences != null) {
                Collections.sort(audiences, Tech149CalAudience.AUDIENCE_COMPARATOR);
            }
        }
    }

    private String buildShareText() {
        loadCalendarData();
        if (calendar == null)
            return "";

        boolean de = AppConfig.isLanguage("de");
        String messageTemplate = isToDoList() ? "share_todolist_%s.plain"
                : "share_calendar_%s.plain";
        // Example: a to-do list with a German UI reads share_todolist_de.plain, and any other
        // language uses the en file; Locale.US keeps the formatting independent of the device
        // locale.
        String messageFile = String.format(Locale.US, messageTemplate, de ? "de" : "en");

        // Retrieve the share template.
        String text = Utility.readAssetFile(activity, messageFile);
        // An unreadable asset, like a missing calendar above, yields empty share text.
        if (text == null)
            return "";

        // Change the tags in the share template.
        text = text.replace("__TAG_CALNAME__", calendar.getCalName());
        text = text.replace("__TAG_KEY__", shareKey);
        text = text.replace("__TAG_LANG__", AppConfig.getLanguage2());

        return text;
    }

    //----------------------------------------------------------------------------------------------
    // Background tasks
    //----------------------------------------------------------------------------------------------

    private static class ShareKeyTask extends AsyncTask<Context, Void, Void> {

        /**
         * The nested class is static, so it holds no fragment reference; all inputs are copied at
         * construction, and onCloseClicked sets flags before execution.
         */
        private final long accountId;
        private final long calendarId;
        private final int access;
        private final boolean reconfirm;
        private final String shareKey;
        private int flags = 0;
        private final String originator;

        private ShareKeyTask(long accountId, long calendarId, int access, boolean reconfirm,
                             String shareKey, String originator) {
            super();
            this.accountId = accountId;
            this.calendarId = calendarId;
            this.access = access;
            this.reconfirm = reconfirm;
            this.shareKey = shareKey;
            this.originator = originator;
        }

        @Override
        protected Void doInBackground(Context... args) {
            Context context = args[0];
            boolean success = true;
            // Removing the entry first means it reflects only this attempt: after a failure the
            // key stays absent and the next press sends again.
            pendingShareKeys.remove(shareKey);
            if (Utility.hasFlag(flags, 1)) {
                // With flag 1, a sync for this account and calendar runs first; a null or failed
                // result skips the send.
                SyncJob.SyncResult result = SyncJob.runSync(context, accountId, calendarId, 1);
                success = result != null && !result.failed;
            }
            if (success) {
                // The cache is re-read after any sync so that an external id it obtained is used;
                // a missing calendar counts as failure.
                Tech149Calendar calendar = Tech149Calendar.findCachedCalendarById(context,
                        accountId, calendarId);
                success = calendar != null && CalendarSharing.sendShareKey(calendar.getExternalId(),
                        access, reconfirm, shareKey, originator);
                if (success) {
                    // Marks the key as accepted so that onCloseClicked can open the chooser
                    // directly on a later press.
                    pendingShareKeys.put(shareKey, 1);
                }
            }

            // Published on every outcome, so a subscribed fragment always clears its loading state
            // and either shares or reports the failure.
            Bundle info = new Bundle();
            info.putInt("MainActivity_asyncTaskId", 417);
            info.putBoolean(TASK_RESULT_KEY, success);
            EventBus.publish("event_asyncTaskedFinished", info);
            return null;
        }
    }
}
