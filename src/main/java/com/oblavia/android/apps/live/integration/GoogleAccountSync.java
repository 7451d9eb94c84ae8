/*
 * Keeps the app's list of linked Google accounts and runs the Google sign-in and server
 * registration that change it. startSignIn records the account name in pendingAccountName and
 * launches the sign-in screen. processSignInIntent reads that name, sends the server auth code
 * with a "register" request, and clears the name. A valid reply reaches storeAccountData, which
 * rewrites the "gauthAccounts" profile string and starts a calendar update if any account was
 * added, removed or changed. Before that update, CalendarDefaultSaver records the default save
 * calendar so it can be put back once the update finishes.
 */
package com.oblavia.android.apps.live.integration;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.oblavia.android.apps.live.MainActivity;
import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.Tech149Session;
import com.oblavia.android.apps.live.calupd_service.CalUpdateService;
import com.oblavia.android.apps.live.calupd_service.CalendarRefreshJob;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.HttpGraphClient;
import com.oblavia.android.apps.live.framework.HttpGraphRequest;
import com.oblavia.android.apps.live.framework.HttpGraphResponse2;
import com.oblavia.android.apps.live.framework.JsonUtils;
import com.oblavia.android.apps.live.framework.PermissionHelper;
import com.oblavia.android.apps.live.framework.StatusBarNotification;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.Tech149Calendar;
import com.oblavia.android.apps.live.model.Tech149Notification;
import com.oblavia.android.apps.live.model.Tech149Profile;
import com.oblavia.android.apps.live.widget.ScreenFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoogleAccountSync {
    /**
     * One parsed account record; the defaults of a null name, status -1 and syncType 1 stay in
     * place for any field the text lacks.
     */
    public static class AccountEntry {
        public String accountName = null;
        public int status = -1;
        public int syncType = 1;
        // Parses an entry of the form "name:status[:syncType]"
        AccountEntry(String s) {
            // A null or colon-free entry still yields an object with only the defaults, so
            // loadAccountEntries can return entries with a null name.
            if (s == null) {
                return;
            }
            String[] parts = s.split(":");
            if (parts.length < 2) {
                return;
            }
            accountName = parts[0];
            status = Integer.valueOf(parts[1]).intValue();
            if (parts.length > 2) {
                syncType = Integer.valueOf(parts[2]).intValue();
            }
        }
    }
    /**
     * Shared between startSignIn, which sets it, and processSignInIntent, which reads it and
     * always clears it.
     */
    private static String pendingAccountName = null;

    /**
     * Captures the default save calendar before an account update and builds a callback that puts
     * it back if the update moved the default to another calendar.
     */
    private static class CalendarDefaultSaver {
        /**
         * Holds the active session's user id, despite its name; it stays -1 when there is no
         * session.
         */
        long calendarId = -1;
        long savedCalendarId = -1;
        String savedCalendarName = null;
        String savedCalendarKey = null;

        /**
         * Fills the saved fields only when a type-2 default save calendar exists and belongs to a
         * Google account; otherwise savedCalendarId stays -1 and no callback is made.
         */
        private CalendarDefaultSaver(Context appContext) {
            Tech149Session comboSession = Tech149Session.getActiveSession();
            if (comboSession == null) {
                return;
            }
            this.calendarId = comboSession.getUserId();
            Tech149Calendar combo = Tech149Calendar.findSaveDefCalendar(appContext, this.calendarId, 2);
            if (combo != null && combo.isGoogleAccount()) {
                this.savedCalendarId = combo.getCacheId();
                this.savedCalendarName = combo.getCalName();
                this.savedCalendarKey = combo.getAccountName();
            }
        }

        // Restores the default save calendar after the update if it was lost
        private CalUpdateService.Task.Callback createRestoreCallback() {
            // Returns null when nothing was captured, so the update runs with no restore step.
            if (this.savedCalendarId == -1 || this.calendarId == -1) {
                return null;
            }
            CalUpdateService.Task.Callback callback = new CalUpdateService.Task.Callback() {
                @Override
                public void onStarted(Context appContext) {
                }

                @Override
                public void onFinished(Context appContext, boolean abort) {
                    Tech149Calendar combo = Tech149Calendar.findSaveDefCalendar(appContext, CalendarDefaultSaver.this.calendarId, 2);
                    // Same cache id as before means the default survived the update and nothing
                    // needs to change.
                    if (combo != null && combo.getCacheId() == CalendarDefaultSaver.this.savedCalendarId) {
                        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "GoogleOAuth", "calSaveDefCallback: Survived calSaveDef=" + CalendarDefaultSaver.this.savedCalendarName);
                        return;
                    }
                    // Looks up the calendar that now carries the saved name, then restores only
                    // when its account name matches the one recorded before the update.
                    Tech149Calendar cachedCombo = Tech149Calendar.findCachedCalendar(appContext, CalendarDefaultSaver.this.calendarId, CalendarDefaultSaver.this.savedCalendarName, 2);
                    if (combo == null || cachedCombo == null || !Utility.stringEquals(cachedCombo.getAccountName(), CalendarDefaultSaver.this.savedCalendarKey)) {
                        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "GoogleOAuth", "calSaveDefCallback: CannotRestore calSaveDef=" + CalendarDefaultSaver.this.savedCalendarName + " ciN=" + (cachedCombo == null) + " siN=" + (combo == null));
                        return;
                    }
                    // Clears the flag on the current default before setting it on the cached
                    // calendar, so only one calendar is marked as the save default; the list is
                    // then marked dirty.
                    combo.setCalSaveDef(false);
                    combo.save(appContext, CalendarDefaultSaver.this.calendarId);
                    cachedCombo.setCalSaveDef(true);
                    cachedCombo.save(appContext, CalendarDefaultSaver.this.calendarId);
                    Tech149Calendar.markCalendarListDirty();
                    DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "GoogleOAuth", "calSaveDefCallback: Restored calSaveDef=" + CalendarDefaultSaver.this.savedCalendarName);
                }
            };
            return callback;
        }
    }

    public static boolean isGoogleSyncEnabled(Context appContext) {
        return PermissionHelper.hasPermission(appContext, 4);
    }

    /**
     * Returns the first entry whose name matches, or null for an empty name or no match; each call
     * parses the stored profile string again.
     */
    public static AccountEntry findAccountEntry(Context appContext, String accountName) {
        if (Utility.isEmpty(accountName)) {
            return null;
        }
        List<AccountEntry> acctList = loadAccountEntries(appContext);
        for (AccountEntry acctCur : acctList) {
            if (Utility.stringEquals(acctCur.accountName, accountName)) {
                return acctCur;
            }
        }
        return null;
    }

    /**
     * With onlyOk false every parsed entry is counted, including malformed ones; with onlyOk true
     * only entries whose status is 1 are counted.
     */
    public static int countAccounts(Context appContext, boolean onlyOk) {
        int count = 0;
        List<AccountEntry> acctList = loadAccountEntries(appContext);
        for (AccountEntry acctCur : acctList) {
            if (!onlyOk) {
                count++;
            } else if (acctCur.status == 1) {
                count++;
            }
        }
        return count;
    }

    public static Map<String, Integer> getAccountColorMap(Context appContext, Tech149Calendar accountCal) {
        Map<String, Integer> map = AndroidCalendarSync.getColorMap(appContext, accountCal);
        // Falls back to a fixed table of eleven colours keyed "1" to "11" when the calendar sync
        // returns no map or an empty one.
        if (map == null || map.isEmpty()) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "GoogleOAuth", "getAccountColorMap: map=nullOrEmpty useDefault=true");
            // Default color table keyed by color id
            map = new HashMap<>();
            map.put("1", -5980676);
            map.put("2", -8722497);
            map.put("3", -2380289);
            map.put("4", -30596);
            map.put("5", -272549);
            map.put("6", -18312);
            map.put("7", -12134693);
            map.put("8", -1973791);
            map.put("9", -11238163);
            map.put("10", -11421879);
            map.put("11", -2350809);
        }
        return map;
    }

    public static List<String> getAccountNames(Context appContext) {
        List<String> nameList = new ArrayList<>();
        List<AccountEntry> acctList = loadAccountEntries(appContext);
        for (AccountEntry acctCur : acctList) {
            // Skips entries whose name is null or empty, which are the malformed ones that
            // loadAccountEntries keeps.
            if (!Utility.isEmpty(acctCur.accountName)) {
                nameList.add(acctCur.accountName);
            }
        }
        return nameList;
    }

    public static int getSyncType(Context appContext, String accountName) {
        AccountEntry acctCur = findAccountEntry(appContext, accountName);
        // An unknown account gives 0, which differs from the default of 1 that a parsed entry
        // without a third field gets.
        return acctCur == null ? 0 : acctCur.syncType;
    }

    public static int getAccountStatus(Context appContext, String accountName) {
        AccountEntry acctCur = findAccountEntry(appContext, accountName);
        return acctCur == null ? -1 : acctCur.status;
    }

    /**
     * The stored text is a ";"-separated list of "name:status[:syncType]" entries; an empty or
     * missing value gives an empty list, never null.
     */
    public static List<AccountEntry> loadAccountEntries(Context appContext) {
        List<AccountEntry> acctList = new ArrayList<>();
        String acctTxt = Tech149Profile.getString(appContext, "gauthAccounts");
        if (Utility.isEmpty(acctTxt)) {
            return acctList;
        }
        String[] entryTxt = acctTxt.split(";");
        for (String txt : entryTxt) {
            AccountEntry acctCur = new AccountEntry(txt);
            acctList.add(acctCur);
        }
        return acctList;
    }

    public static int countConnectedAccounts(Context appContext) {
        return countAccounts(appContext, true);
    }

    /**
     * Returns an empty array, never null, when permission 4 is missing, when AccountManager
     * returns null, or when the lookup throws.
     */
    public static Account[] getGoogleAccounts(Activity appContext) {
        if (!isGoogleSyncEnabled(appContext)) {
            return new Account[0];
        }
        try {
            AccountManager accountManager = AccountManager.get(appContext);
            Account[] accounts = accountManager.getAccountsByType("com.google");
            return accounts != null ? accounts : new Account[0];
        } catch (Exception e) {
            return new Account[0];
        }
    }

    public static String getPendingAccountName() {
        return pendingAccountName;
    }

    /**
     * Takes the first Google account that AccountManager lists, or null when there is none.
     */
    public static String getPrimaryAccountName(Activity appContext) {
        Account[] accounts = getGoogleAccounts(appContext);
        if (accounts.length < 1) {
            return null;
        }
        Account primaryAccount = accounts[0];
        return primaryAccount.name;
    }

    /**
     * Acts only on notifications of subType 12 that carry an account name in text1; the name is
     * swapped for a formatted message, the notification is saved, and a local-only status-bar
     * alert is shown.
     */
    static void notifyAccountDisconnected(Context appContext, long sessionId, Tech149Notification notif) {
        if (notif == null) {
            return;
        }
        String accountName = notif.getText1();
        if (Utility.isEmpty(accountName)) {
            return;
        }
        int subType = notif.getSubType();
        Resources res = appContext.getResources();
        if (subType != 12) {
            return;
        }
        String defText = res.getString(R.string.notification_googleDisconnected);
        String notTitle = res.getString(R.string.notification_accountDisconnected);
        String message = String.format(Locale.US, defText, accountName);
        String bundleTxt = "subType=" + subType + ":accountName=" + accountName;
        notif.setTitle(notTitle);
        notif.setText1(message);
        notif.save(appContext, sessionId);
        StatusBarNotification statusNotif = new StatusBarNotification(appContext, "channelAlert");
        statusNotif.setActionWithParams("com.oblavia.android.apps.live.MainActivity_intentActionAboutMe", bundleTxt);
        statusNotif.setLocalOnly(true);
        statusNotif.show(appContext, notTitle, message);
    }

    /**
     * Publishes status 1 when the reply is valid for request type 8 and its data has been stored;
     * otherwise it publishes status 2. Either way the command name goes into the "event_google"
     * event.
     */
    private static void handleRegisterResult(Context appContext, HttpGraphResponse2 resp, final String accountCommand) {
        int status = 2;
        if (HttpGraphResponse2.isValid(resp, 8, true)) {
            storeAccountData(appContext, resp.getData());
            status = 1;
        }
        Bundle msgInfo = new Bundle();
        msgInfo.putInt("GoogleOAuth_status", status);
        msgInfo.putString("GoogleOAuth_task", accountCommand);
        EventBus.publish("event_google", msgInfo);
    }

    public static int processSignInIntent(Context appContext, Intent intent) {
        try {
            // getResult throws ApiException on a failed sign-in; that exception's status code
            // becomes the return value.
            GoogleSignInAccount account = com.google.android.gms.auth.api.signin.GoogleSignIn.getSignedInAccountFromIntent(intent).getResult(com.google.android.gms.common.api.ApiException.class);
            if (account == null) {
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "GoogleOAuth", "processSignInIntent: account=null");
                return 12500;
            }
            String authCode = account.getServerAuthCode();
            // Reads pendingAccountName before the finally block clears it; if the name is null,
            // sendAccountRequest sends nothing, yet 0 is still returned.
            sendAccountRequest(appContext, pendingAccountName, authCode, "register");
            return 0;
        } catch (com.google.android.gms.common.api.ApiException ex) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "GoogleOAuth", "processSignInIntent: ApiException statusCode=" + ex.getStatusCode());
            return ex.getStatusCode();
        } finally {
            pendingAccountName = null;
        }
    }

    /**
     * Does nothing when the name is empty or no server client id has been stored yet; that id is
     * written by storeAccountData from an earlier server reply.
     */
    public static void startSignIn(ScreenFragment screenFrag, String accountName) {
        if (Utility.isEmpty(accountName)) {
            return;
        }
        Context appContext = screenFrag.getAppContext();
        String serverId = Tech149Profile.getString(appContext, "gauthServerClientId");
        if (serverId == null) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "GoogleOAuth", "register: serverClientId=null");
            return;
        }
        // Set before the sign-in activity starts, so processSignInIntent can tell which account
        // the returned auth code belongs to.
        pendingAccountName = accountName;
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        builder.requestScopes(new Scope("https://www.googleapis.com/auth/calendar"), new Scope("https://www.googleapis.com/auth/tasks"));
        // Asks for a server auth code for the calendar and tasks scopes, which processSignInIntent
        // forwards to the server.
        builder.requestServerAuthCode(serverId, true);
        builder.setAccountName(accountName);
        GoogleSignInOptions gso = builder.build();
        com.google.android.gms.auth.api.signin.GoogleSignInClient googleSignInClient = com.google.android.gms.auth.api.signin.GoogleSignIn.getClient(appContext, gso);
        Intent signInIntent = googleSignInClient.getSignInIntent();
        screenFrag.startActivityForResult(signInIntent, 236);
    }

    /**
     * Sends a type-8 request with the task name, the account name and the token; unregisterAccount
     * sends an empty token. The reply is handled off the caller's thread through
     * handleRegisterResult.
     */
    private static void sendAccountRequest(Context appContext, String accountName, String intentToken, String accountCommand) {
        if (Utility.isEmpty(accountName)) {
            return;
        }
        ContentValues args = new ContentValues();
        args.put("task", accountCommand);
        args.put("g_account_name", accountName);
        args.put("g_token", intentToken);
        HttpGraphRequest req = new HttpGraphRequest(8, args);
        // The callback keeps the application context when one exists and otherwise the context it
        // was given.
        final Context appContext2 = appContext.getApplicationContext() != null ? appContext.getApplicationContext() : appContext;
        req.setCallback(new HttpGraphRequest.ResponseCallback() {
            @Override
            public void onResponse(HttpGraphResponse2 response2) {
                GoogleAccountSync.handleRegisterResult(appContext2, response2, accountCommand);
            }
        });
        HttpGraphClient.submitAsync(req);
    }

    /**
     * Does nothing when the value is unchanged; otherwise it stores the flag, queues refresh flag
     * 8 when showing or 1024 when hiding, and starts an update.
     */
    public static void setShowUnconnected(Context appContext, boolean showIt) {
        if (isShowUnconnected(appContext) == showIt) {
            return;
        }
        Tech149Profile.setBoolean(appContext, "gauthShowUnconnected", showIt, false);
        CalendarRefreshJob.addWhat(appContext, showIt ? 8 : 1024);
        CalUpdateService.startUpdate(appContext, true);
    }

    public static boolean isShowUnconnected(Context appContext) {
        Tech149Session sess = Tech149Session.getActiveSession();
        // Defaults to true when there is no active session or the signup app version is 122 or
        // later.
        boolean defValue = sess == null || sess.getSignupAppVersion() >= 122;
        return Tech149Profile.getBoolean(appContext, "gauthShowUnconnected", defValue);
    }

    /**
     * Synchronized so that two replies handled at once cannot interleave their reads and rewrites
     * of "gauthAccounts".
     */
    public static synchronized void storeAccountData(Context appContext, JSONObject accountData) {
        if (accountData == null) {
            return;
        }
        String serverClientId = JsonUtils.getString(accountData, "server_id");
        // A reply without "server_id" is ignored completely. With the id but without "accounts",
        // only the id is stored.
        if (serverClientId == null) {
            return;
        }
        Tech149Profile.setString(appContext, "gauthServerClientId", serverClientId, false);
        JSONArray accounts = JsonUtils.getJsonArray(accountData, "accounts");
        if (accounts == null) {
            return;
        }
        // Names in the old list that the reply does not mention stay in oldNames; anything left
        // there after the loop counts as removed.
        List<String> oldNames = getAccountNames(appContext);
        boolean accountsAdded = false;
        boolean accountsChanged = false;
        boolean accountsRemoved = false;
        int numAccts = accounts.length();
        StringBuilder acctInfo = new StringBuilder();
        for (int i = 0; i < numAccts; i++) {
            JSONObject accountObj = JsonUtils.getJsonObjectAt(accounts, i);
            String accountName = JsonUtils.getString(accountObj, "account_name");
            int status = JsonUtils.getInt(accountObj, "account_status", -1);
            String scope = JsonUtils.getString(accountObj, "token_scope");
            if (!Utility.isEmpty(accountName)) {
                acctInfo.append(accountName);
                acctInfo.append(":");
                acctInfo.append(status);
                // An entry without a scope gets no third field; on parsing, this gives the same
                // syncType 1 that is compared here.
                int syncType = 1;
                if (!Utility.isEmpty(scope)) {
                    if (scope.contains("auth/tasks")) {
                        syncType = 3;
                    }
                    acctInfo.append(":");
                    acctInfo.append(syncType);
                }
                acctInfo.append(";");
                if (!oldNames.contains(accountName)) {
                    DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "GoogleOAuth", "storeAccountData: addedAccount name=" + accountName);
                    accountsAdded = true;
                } else {
                    // These lookups still read the old stored list, because "gauthAccounts" is
                    // only rewritten after the loop; writing it earlier would hide every change.
                    int oldStatus = getAccountStatus(appContext, accountName);
                    int oldType = getSyncType(appContext, accountName);
                    if (oldStatus != status || oldType != syncType) {
                        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "GoogleOAuth", "storeAccountData: changedAccount name=" + accountName);
                        accountsChanged = true;
                    }
                    oldNames.remove(accountName);
                }
            }
        }
        // An empty reply, or one whose entries all lack a name, stores null. Otherwise the
        // trailing ";" is cut off, so "a:1;b:2;" becomes "a:1;b:2".
        if (numAccts == 0 || acctInfo.length() <= 0) {
            acctInfo = null;
        } else {
            int newLen = acctInfo.length() - 1;
            acctInfo.setLength(newLen);
        }
        String newList = acctInfo == null ? null : acctInfo.toString();
        Tech149Profile.setString(appContext, "gauthAccounts", newList, false);
        if (!oldNames.isEmpty()) {
            accountsRemoved = true;
        }
        // No calendar update runs when the set of names, statuses and sync types is unchanged.
        if (!accountsAdded && !accountsRemoved && !accountsChanged) {
            return;
        }
        // Created before the update starts so that it records the default save calendar as it was
        // before any account changes.
        CalendarDefaultSaver calSaveDef = new CalendarDefaultSaver(appContext);
        // The refresh flags of each kind of change are OR-ed together, so a reply that both adds
        // and removes accounts queues both sets.
        int updateWhat = accountsChanged ? 4129 : 0;
        if (accountsAdded) {
            updateWhat |= 5153;
        }
        if (accountsRemoved) {
            updateWhat |= 2056;
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "GoogleOAuth", "storeAccountData: accountsRemoved=true");
        }
        // Resets the Google retrieval timestamp so the update that follows starts a full
        // retrieval.
        Tech149Profile.setLong(appContext, "retrievalTimeStampGoogle", -1L);
        CalendarRefreshJob.addWhat(appContext, updateWhat);
        CalUpdateService.startUpdateWithCallback(appContext, true, calSaveDef.createRestoreCallback());
    }

    public static void unregisterAccount(MainActivity appContext, String accountName) {
        if (Utility.isEmpty(accountName)) {
            return;
        }
        sendAccountRequest(appContext, accountName, "", "unregister");
    }
}
