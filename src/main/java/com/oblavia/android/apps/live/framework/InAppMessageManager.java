package com.oblavia.android.apps.live.framework;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;

import com.oblavia.android.apps.live.MainActivity;
import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.Tech149Application;
import com.oblavia.android.apps.live.Tech149Session;
import com.oblavia.android.apps.live.model.Tech149CalAudience;
import com.oblavia.android.apps.live.model.Tech149Profile;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

// manages the messages to be presented inside the app.
// The data comes from the server
public class InAppMessageManager {
    /**
     * At most one fetch task exists at a time. requestFetch replaces it only after the previous
     * one has stopped running.
     */
    private static FetchTask fetchTask = null;

    // presenting logic constants
    private static final String preferenceNameShown = "inAppMessagesShown";
    private static final String preferenceNameLastTime = "inAppMessageLastTime";
    /**
     * Holds the uid the server announced. A non-empty value means a message is waiting to be
     * fetched. retrieveMessage clears it before the request and puts it back if the request fails.
     */
    private static final String preferenceWaitingOnServer = "inAppMessageWaitingOnServer";
    /**
     * Holds at most one pending message as JSON. Saving a new message overwrites the previous one.
     */
    private static final String messageFileName = "inAppMessage_next.cnf";

    // Access by exactly one thread at a time
    // If app is not in foreground -> returns null
    private static synchronized InAppMessage findNextMessage(Context context) {
        // show only if we have an active session
        if (Tech149Session.getActiveSession() == null) {
            return null;
        }

        // show only in foreground
        if (ActivityStateHelper.getActivityState(context) != 0) {
            return null;
        }

        // check if we have a message
        JSONObject jsonfile;
        // Any read or parse failure counts as no message. The file stays in place for a later
        // attempt.
        try {
            if (!Utility.privateFileExists(messageFileName)) {
                return null;
            }
            String content = Utility.readPrivateFile(messageFileName);
            if (Utility.isEmpty(content)) {
                return null;
            }
            jsonfile = new JSONObject(content);
        }
        catch (Exception e) {
            return null;
        }

        InAppMessage message = new InAppMessage(jsonfile);

        // did we already show it?
        if (wasAlreadyShown(context, message.getType())) {
            // Only an already-shown type deletes the file here. Failing the hour, wait or network
            // checks below keeps the file, so the message is retried on a later call.
            Utility.deletePrivateFile(messageFileName);
            return null;
        }

        // is it time to show message?
        // wait between two messages

        if (!message.isInHours()) {
            return null;
        }
        if (!isTimeToShow(context, message.getSilentMillis())) {
            return null;
        }

        // if we need network -> check it
        if (message.needNetwork && !NetworkMonitor.isConnected2()) {
            return null;
        }

        return message;
    }

    public static boolean hasPendingMessage(Context context) {
        InAppMessage message = findNextMessage(context);
        if (message == null) {
            return false;
        }
        return true;
    }

    public static boolean isWaitingOnServer(Context context) {
        String waiting = Tech149Profile.getString(context, preferenceWaitingOnServer);
        return !Utility.isEmpty(waiting);
    }

    // Access by exactly one thread at a time
    // Presents the next message to the user if there is
    // any pending
    public static synchronized boolean presentDialogIfWanted(MainActivity context) {
        // check if we have a pending message
        InAppMessage message = findNextMessage(context);
        if (message == null) {
            return false;
        }

        // delete message file
        Utility.deletePrivateFile(messageFileName);

        // Prepare in case we were asked to show a custom dialog
        boolean inTrial = Tech149Session.isTrialUser();
        Resources res = context.getResources();

        // status of the presentation, 1 = dialog shown
        int messStatus = 2;

        // ######### Showing special dialogs based on the message #########
        // ask for rating
        if (Utility.stringEquals(message.getType(), "getRating")) {
            messStatus = RatingDialog.showRatingDialog(context, message.getUid());
        }
        // conversion design tease
        else if (Utility.stringEquals(message.getType(), "cnvDesign")) {
            boolean hasPurchase = context.isBillingReady();
            if (hasPurchase) {
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "Tech149InAppMessage",
                        "presentDialogIfWanted: messType=" + message.getType()
                                + " hasPurchase=" + hasPurchase);
            }
            else {
                // prepare the message
                message.fragmentIdOrIcon = 62;
                message.iconRes = R.drawable.action_paint_40;
                message.header = res.getString(R.string.inAppMessage_CnvDesignTitle);
                message.text = res.getString(R.string.inAppMessage_CnvDesignText);
                messStatus = InAppMessageDialog.show(context, message);
            }
        }
        // calAudience tease
        else if (Utility.stringEquals(message.getType(), "calShare")) {
            boolean calAudienceHasEntries = Tech149CalAudience.hasAnyAudience(context);
            if (calAudienceHasEntries || inTrial) {
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "Tech149InAppMessage",
                        "presentDialogIfWanted: messType=" + message.getType()
                                + " calAudienceHasEntries=" + calAudienceHasEntries
                                + " inTrial=" + inTrial);
            }
            else {
                // prepare the message
                message.fragmentIdOrIcon = 51;
                message.iconRes = R.drawable.action_guests_40;
                message.header = res.getString(R.string.calShareTease_title);
                message.text = res.getString(R.string.calShareTease_content);
                messStatus = InAppMessageDialog.show(context, message);
            }
        }
        // conversion register
        else if (Utility.stringEquals(message.getType(), "cnvRegister")) {
            if (!inTrial) {
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "Tech149InAppMessage",
                        "presentDialogIfWanted: messType=" + message.getType()
                                + " inTrial=" + inTrial);
            }
            else {
                // prepare the message
                message.fragmentIdOrIcon = 10;
                message.iconRes = R.drawable.action_person_40;
                message.header = res.getString(R.string.inAppMessage_CnvRegisterTitle);
                message.text = res.getString(R.string.inAppMessage_CnvRegisterText);
                messStatus = InAppMessageDialog.show(context, message);
            }
        }

        // ######### Generic survey dialog #########
        else {
            // make sure message is valid
            if (!message.hasValidOptions()) {
                // This returns before recordShown, so an invalid survey is neither recorded nor
                // reported. Its file is already gone.
                return false;
            }
            messStatus = InAppMessageOptionsDialog.show(context, message);
        }

        // record which message was shown
        recordShown(context, message.getType(), messStatus);

        // report the result to the server
        String action = (messStatus == 1) ? InAppMessage.ACTION_SHOWDIALOG : InAppMessage.ACTION_POSTPONE;

        // getRating is left out of this event log but is still sent to the server below.
        if (!Utility.stringEquals(message.getType(), "getRating")) {
            context.logItemEvent("Tech149InAppMessage", "in_app_Message", action, message.getType());
        }
        Tech149Application.sendActionToServer(action, message.getUid(), message.getType());

        return true;
    }

    // begins a fetch in the background
    public static synchronized void requestFetch(Context context) {
        // already running?
        if (Utility.isTaskRunning(fetchTask)) {
            return;
        }
        fetchTask = new FetchTask();

        // use the application context if there is one
        Context useContext = (context.getApplicationContext() != null) ? context.getApplicationContext() : context;

        // lets go, start it
        fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, useContext);
        return;
    }

    private static class FetchTask extends AsyncTask<Context, Void, Void> {

        @Override
        protected Void doInBackground(Context... params) {
            retrieveMessage(params[0]);
            return null;
        }
    }

    /**
     * Static synchronized methods share the class lock. This call holds it only while reading
     * and resetting the tag and while saving the message, not during the blocking network
     * request. It must run off the main thread.
     */
    public static void retrieveMessage(Context context) {
        String uid;
        synchronized (InAppMessageManager.class) {
            // check if server ever told us that we have anything
            uid = Tech149Profile.getString(context, preferenceWaitingOnServer);
            if (Utility.isEmpty(uid)) {
                return;
            }
            // reset tag
            setWaitingOnServer(context, null);
        }

        // retrieve next message here
        ContentValues params = new ContentValues();
        params.put("action", "tech149_inAppMessage_retrieve");
        params.put("item_id", uid);
        HttpGraphResponse2 resp = HttpGraphClient.executeSync(new HttpGraphRequest(10, params));
        if (!HttpGraphResponse2.isValid(resp, 10, true)) {
            // did not succeed -> restore
            setWaitingOnServer(context, uid);
            return;
        }

        // got the message -> save it
        synchronized (InAppMessageManager.class) {
            saveNextMessage(resp.getData());
        }
    }

    //#########################
    // Helpers, not for outside use
    //#########################

    // appends the message type and status to the shown list in shared pref
    // and records the time a message was last presented
    private static void recordShown(Context context, String messageType, int status) {
        // An empty type is not recorded, and the last-shown time is not updated either.
        if (Utility.isEmpty(messageType)) {
            return;
        }
        String current = Tech149Profile.getString(context, preferenceNameShown);
        // Entries look like "type:status:epochMillis", separated by ";", e.g.
        // "cnvDesign:2:<millis>". The list only grows here.
        String newvalue = Utility.joinNonEmpty(current, messageType + ":" + String.valueOf(status)
                + ":" + String.valueOf(System.currentTimeMillis()), ";");
        Tech149Profile.setString(context, preferenceNameShown, newvalue, false);
        recordLastShownTime(context);
    }

    // sets value in shared pref that last time a message was shown
    private static void recordLastShownTime(Context context) {
        Tech149Profile.setLong(context, preferenceNameLastTime, System.currentTimeMillis(), false);
    }

    // returns if it is time to show a message - ignores the current
    // time of day.
    // Returns true if:
    //  - At least silent_hours passed since the user last active the app
    //  - AND lastShownTime is not set, or older than silent_hours
    private static boolean isTimeToShow(Context context, long silent_hours) {
        long currTime = System.currentTimeMillis();

        // if the app was active recently -> return false
        long lastActivity = ActivityStateHelper.getLastActiveTime(context);
        if (currTime - lastActivity < silent_hours) {
            return false;
        }
        // -1 means no recorded activity, and a message is never allowed then.
        if (lastActivity == -1) {
            return false;
        }

        // if lastShownTime is set and smaller silent_hours -> return false
        long testValue = getLastShownTime(context);
        // Uses <=, so a message exactly silent_hours after the last one still waits.
        if ((testValue != -1) && (currTime - testValue <= silent_hours)) {
            return false;
        }
        return true;
    }

    // returns the epoch value of when an (inApp) message was last shown
    // returns -1 if none was ever shown
    private static long getLastShownTime(Context context) {
        return Tech149Profile.getLong(context, preferenceNameLastTime, -1L);
    }

    /**
     * Uses status 1, the same as a dialog shown by presentDialogIfWanted, and restarts the wait.
     */
    static void recordDialogShown(Context context, String messageType) {
        recordShown(context, messageType, 1);
    }

    public synchronized static void setWaitingOnServer(Context context, String value) {
        Tech149Profile.setString(context, preferenceWaitingOnServer, value, false);
    }

    // Store a new next message to the file
    public static void saveNextMessage(JSONObject message) {
        if (message == null) {
            return;
        }
        try {
            Utility.writeTextFile(messageFileName, message.toString());
        }
        // write errors are ignored
        catch (Exception e) {
        }
    }

    public static void onMessageOk(MainActivity context, String logTag, String uid, String action) {
        context.logEvent(logTag, "in_app_Message", action);

        // log to server
        Tech149Application.sendActionToServer(action, uid, null);
    }

    // returns true if the message with specified type
    // was already shown
    private static boolean wasAlreadyShown(Context context, String messageType) {
        String pref = Tech149Profile.getString(context, preferenceNameShown);
        if (Utility.isEmpty(pref)) {
            return false;
        }

        // split in single messages
        String[] singles = pref.split(";", -1);
        if (singles.length < 1) {
            return false;
        }
        for (String single : singles) {
            if (single != null) {
                // command:status:time
                String[] parts = single.split(":", -1);
                if (parts.length >= 2) {
                    if (Utility.stringEquals(parts[0], messageType)) {
                        return true;
                    }
                    // an entry starting with "1" also counts as shown for calShare
                    if (Utility.stringEquals(parts[0], "1") && Utility.stringEquals(messageType, "calShare")) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    // the message content as retrieved from the server
    // and used in showDialog
    protected static class InAppMessage {
        public static final String ACTION_SHOWDIALOG = "tech149_inAppMessage_showdlg";
        public static final String ACTION_OK = "tech149_inAppMessage_ok";
        public static final String ACTION_POSTPONE = "tech149_inAppMessage_notApplicable";

        // default values are used when we are not
        // able to find the specific values in the JSON object received
        // from the server

        private String type = "unkn";
        private boolean needNetwork = true;
        // in hours before we show a message again
        private int silentHours = 72;
        // only show within this time
        private int minHour = 9;
        private int maxHour = 21;

        private String uid;
        private int fragmentIdOrIcon = -1;
        private int iconRes = -1;
        private String header = null;
        private String text = null;
        private String[] options = null;

        /**
         * Both bounds are inclusive on the hour. With 9 and 21, everything from 9:00 through 21:59
         * passes.
         */
        private boolean isInHours() {
            Calendar cal = Calendar.getInstance();
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            if (hour < minHour) {
                return false;
            }
            if (hour > maxHour) {
                return false;
            }
            return true;
        }

        private long getSilentMillis() {
            // The long literal keeps the product in long. For example, 72 hours gives 259,200,000
            // ms.
            return 60 * 60 * 1000L * silentHours;
        }

        private boolean hasValidOptions() {
            // ### check for survey messages ###
            // check if options are specified -> then this is a custom survey
            // and we need a header + text
            if ((options != null) && (options.length > 0) && (options.length <= 5)) {
                if (Utility.isEmpty(header) || Utility.isEmpty(text)) {
                    return false;
                }
                return true;
            }
            // ### End survey check ###
            return false;
        }

        boolean isValid() {
            // ### check for survey messages ###
            // check if options are specified -> then this is a custom survey
            // and we need a header + text
            if (hasValidOptions()) {
                return true;
            }
            // ### End survey check ###

            if (Utility.isEmpty(header) || Utility.isEmpty(text) || iconRes == -1 || fragmentIdOrIcon == -1) {
                return false;
            }
            return true;
        }

        // getters
        String getHeader() { return header; }
        int getFragmentIdOrIcon() { return fragmentIdOrIcon; }
        int getIcon() { return iconRes; }
        String getText() { return text; }
        String[] getOptions() { return options; }
        protected String getType() { return type; }
        String getUid() { return uid; }

        private InAppMessage(JSONObject fromJSON) {
            if (fromJSON == null) {
                return;
            }
            // Each field is overwritten with what JsonUtils returns. The field defaults apply only
            // when fromJSON is null.
            uid = JsonUtils.getString(fromJSON, "uid");
            type = JsonUtils.getString(fromJSON, "type");
            silentHours = JsonUtils.getInt(fromJSON, "silentBefore", 72);
            minHour = JsonUtils.getInt(fromJSON, "hourOfDay_min", 9);
            maxHour = JsonUtils.getInt(fromJSON, "hourOfDay_max", 21);
            int needNet = JsonUtils.getInt(fromJSON, "needNetwork", 1);
            // Only exactly 1 requires network. 0 or any other value skips the connectivity check.
            needNetwork = (needNet == 1) ? true : false;

            // ### check for survey messages ###
            // check if options are specified -> then this is a custom survey!
            String options_group = "surveyOptions";
            JSONArray options_arr = JsonUtils.getJsonArray(fromJSON, options_group);
            if ((options_arr != null) && (options_arr.length() > 0)) {
                int cnt = options_arr.length();
                options = new String[cnt];
                // load options
                for (int i = 0; i < cnt; i++) {
                    String value = JsonUtils.getStringAt(options_arr, i);
                    options[i] = value;
                }
                header = JsonUtils.getString(fromJSON, "surveyHeader");
                text = JsonUtils.getString(fromJSON, "surveyMessage");
                // Surveys get a fixed icon. fragmentIdOrIcon stays -1, which isValid does not
                // require for surveys.
                iconRes = R.drawable.venues_travel_44;
            }
            // ### End survey check ###

            if (uid == null) {
                // A non-null uid is needed for server reporting and for the dialogs' saved state.
                uid = "noUID";
            }
        }
    }
}
