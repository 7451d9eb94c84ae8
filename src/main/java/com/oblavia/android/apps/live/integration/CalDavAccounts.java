/*
 * Keeps a local record of the CalDAV accounts linked on the server and sends connect and
 * disconnect requests for them. The accounts live in one profile string: entries are separated by
 * ';' and fields are "id:login:type:lastStatus". connect waits for its response, while disconnect
 * registers a callback. Both pass a valid response to handleServerResponse, which stores the
 * returned account list, queues a calendar refresh, starts an update and publishes a dialog event.
 * storeAccountData replaces the stored list with the server's, comparing by type and login to
 * detect additions and removals.
 */
package com.oblavia.android.apps.live.integration;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import com.oblavia.android.apps.live.calupd_service.CalUpdateService;
import com.oblavia.android.apps.live.calupd_service.CalendarRefreshJob;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.HttpGraphClient;
import com.oblavia.android.apps.live.framework.HttpGraphRequest;
import com.oblavia.android.apps.live.framework.HttpGraphResponse2;
import com.oblavia.android.apps.live.framework.JsonUtils;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.Tech149Profile;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalDavAccounts {
    /**
     * One linked account; an id or lastStatus of -1 means the value was missing.
     */
    public static class CalDavAccount {
        public long id = -1;
        public String login;
        public String type;
        public int lastStatus = -1;

        /**
         * A null object leaves every field at its default, which toConfigString then refuses to
         * serialize.
         */
        public CalDavAccount(JSONObject jObject) {
            if (jObject == null) {return;}

            this.id = JsonUtils.getLong(jObject, "id", -1L);
            this.login = JsonUtils.getString(jObject, "account_login");
            this.type = JsonUtils.getString(jObject, "account_type");
            this.lastStatus = JsonUtils.getInt(jObject, "last_status", -1);
        }

        /**
         * Returns null when the id, login or type is missing, so saveAccounts skips the entry. For
         * example, id 7, login "a", type "b" and status 200 give "7:a:b:200".
         */
        public String toConfigString() {
            if (this.id == -1 || Utility.isEmpty(this.login) || Utility.isEmpty(this.type)) {return null;}

            return this.id + ":" + this.login + ":" + this.type + ":" + this.lastStatus;
        }

        /**
         * Fewer than three parts leaves the defaults; the fourth part is optional. A non-numeric
         * id or status throws NumberFormatException.
         */
        public CalDavAccount(String[] parts) {
            if (parts == null) {return;}

            int count = parts.length;
            if (count < 3) {return;}

            this.id = Long.valueOf(parts[0]);
            this.login = parts[1];
            this.type = parts[2];
            this.lastStatus = (count > 3) ?
                    Integer.valueOf(parts[3]) :
                    -1;
        }

        public boolean isSuccessful() {
            // Statuses from 200 through 299 inclusive count as success.
            return lastStatus >= 200 && lastStatus < 300;
        }

        /**
         * Matching looks only at type and login, so a changed id or status still counts as the
         * same account.
         */
        public boolean matches(CalDavAccount other) {
            if (other == null) {return false;}

            return (Utility.stringEquals(other.type, this.type) && Utility.stringEquals(other.login, this.login));
        }
    }

    /**
     * Returns false without contacting the server if any argument is empty. Otherwise it blocks
     * until the response arrives and returns whether it was valid and stored.
     */
    public static boolean connect(Context context, String type, String login, String password) {
        if (Utility.isEmpty(type) || Utility.isEmpty(login) || Utility.isEmpty(password)) {
            return false;
        }

        ContentValues params = new ContentValues();
        params.put("request", "caldavConnect");
        params.put("source", "149_calendar");
        params.put("username", login);
        params.put("password", password);
        params.put("account_type", type);

        HttpGraphRequest request = new HttpGraphRequest(113, params);

        HttpGraphResponse2 response = HttpGraphClient.executeSync(request);
        return CalDavAccounts.handleServerResponse(context, response);
    }

    /**
     * Unlike connect, the request runs asynchronously; the callback holds the application context
     * when there is one rather than the passed context.
     */
    public static void disconnect(Context context, String type, String login) {
        if (Utility.isEmpty(type) || Utility.isEmpty(login)) {return;}

        ContentValues params = new ContentValues();
        params.put("request", "caldavDisconnect");
        params.put("source", "149_calendar");
        params.put("username", login);
        params.put("account_type", type);

        HttpGraphRequest request = new HttpGraphRequest(113, params);

        Context appContext = (context.getApplicationContext() != null) ?
                context.getApplicationContext() : context;
        request.setCallback(new HttpGraphRequest.ResponseCallback() {
            @Override
            public void onResponse(HttpGraphResponse2 response) {
                CalDavAccounts.handleServerResponse(appContext, response);
            }
        });

        HttpGraphClient.submitAsync(request);
    }

    private static List<CalDavAccount> getAllAccounts(Context context) {
        return getAccountsByType(context, null);
    }

    /**
     * A null type returns every stored account. Entries with fewer than three fields are skipped;
     * an empty stored value gives an empty list.
     */
    public static List<CalDavAccount> getAccountsByType(Context context, String accountType) {
        List<CalDavAccount> result = new ArrayList<CalDavAccount>();

        String data = Tech149Profile.getString(context,
                "calDavAccounts");
        if (Utility.isEmpty(data)) {return result;}

        String[] values = data.split(";");
        for (String item : values) {
            if (Utility.isEmpty(item)) {continue;}

            String[] fields = item.split(":");
            if (fields.length < 3) {continue;}

            CalDavAccount account = new CalDavAccount(fields);
            if (accountType == null || Utility.stringEquals(account.type, accountType)) {
                result.add(account);
            }
        }

        return result;
    }

    /**
     * The first account whose login matches decides the result: true only if its last status is in
     * the 2xx range.
     */
    public static boolean isAccountConnected(Context context, String accountType, String accountLogin) {
        if (Utility.isEmpty(accountType) || Utility.isEmpty(accountLogin)) {return false;}

        List<CalDavAccount> accounts = getAccountsByType(context, accountType);
        if (accounts == null || accounts.isEmpty()) {return false;}

        for (CalDavAccount acct : accounts) {
            if (acct == null) {continue;}

            if (Utility.stringEquals(acct.login, accountLogin)) {
                return acct.isSuccessful();
            }
        }

        return false;
    }

    public static boolean isAccountTypeSupported(Context context, String type) {
        String data = Tech149Profile.getString(context,
                "calDavAccountTypes");
        return Utility.containsText(data, type);
    }

    /**
     * An invalid response leaves the stored data untouched and returns false. A valid one queues
     * refresh 256 and starts an update even when the account list did not change.
     */
    private static boolean handleServerResponse(Context context, HttpGraphResponse2 response) {
        if (!HttpGraphResponse2.isValid(response, 113, true)) {
            DebugLog.log(DebugLog.LogCategory.EXTSERVICE, "CalDAVAccounts", "sendToServer: success=false");
            return false;
        }
        CalDavAccounts.storeAccountData(context,
                JsonUtils.getJsonObject(response.getData(), "caldav_data"), false);

        CalendarRefreshJob.addWhat(context,
                256);
        CalUpdateService.startUpdate(context, true);

        Bundle bundle = new Bundle();
        bundle.putInt("Tech149ListPicker_fickerId", 272);
        bundle.putLong("Tech149ListPicker_itemId", -1L);
        EventBus.publish("event_dialog", bundle);

        return true;
    }

    /**
     * Removes only the first match, so two identical stored entries each need their own returned
     * account to be consumed.
     */
    private static boolean removeMatchingAccount(List<CalDavAccount> collection,
                                                 CalDavAccount target) {
        if (target == null || collection == null || collection.isEmpty()) {return false;}

        Iterator<CalDavAccount> iter = collection.iterator();
        while (iter.hasNext()) {
            CalDavAccount acct = iter.next();
            if (acct == null) {continue;}

            if (acct.matches(target)) {
                iter.remove();
                return true;
            }
        }

        return false;
    }

    /**
     * Stores caldav responses to local cache
     */
    public static synchronized void storeAccountData(Context context, JSONObject data, boolean clientSide) {
        if (data == null) {return;}

        String types = JsonUtils.getString(data, "account_types");
        Tech149Profile.setString(context, "calDavAccountTypes", types, false);

        JSONArray items = JsonUtils.getJsonArray(data, "accounts");
        if (items == null) {return;}

        List<CalDavAccount> originalAccounts = CalDavAccounts.getAllAccounts(context);

        List<CalDavAccount> resultAccounts = new ArrayList<CalDavAccount>();

        boolean accountAdded = false;
        boolean accountRemoved = false;

        // iterate through returned accounts
        int count = items.length();
        for (int i = 0; i < count; i++) {
            JSONObject jObject = JsonUtils.getJsonObjectAt(items, i);
            CalDavAccount acct = new CalDavAccount(jObject);

            // remove matched accounts from the original set
            accountAdded |= !CalDavAccounts.removeMatchingAccount(originalAccounts, acct);
            resultAccounts.add(acct);
        }

        // The returned list replaces the stored one as it is, including accounts that
        // toConfigString cannot serialize, which are then dropped.
        CalDavAccounts.saveAccounts(context, resultAccounts);

        // remaining accounts in the original set must have been deleted
        accountRemoved = (originalAccounts != null && !originalAccounts.isEmpty());

        if (accountAdded || accountRemoved) {
            DebugLog.log(DebugLog.LogCategory.EXTSERVICE, "CalDAVAccounts",
                    "storeAccountData: added=" + accountAdded + " removed=" + accountRemoved);

            CalendarRefreshJob.addWhat(context,
                    256);
            // Only client-side calls start the update here; server responses start it in
            // handleServerResponse.
            if (clientSide)
                CalUpdateService.startUpdate(context, true);
        }
    }

    private static void saveAccounts(Context context, List<CalDavAccount> accounts) {
        // Cleared first so that an empty or fully unserializable list leaves no stale value
        // behind.
        Tech149Profile.setString(context, "calDavAccounts",
                null, false); // clear the value

        if (accounts == null || accounts.isEmpty()) {return;}

        StringBuilder sb = new StringBuilder();
        for (CalDavAccount acct : accounts) {
            String item = acct.toConfigString();
            if (Utility.isEmpty(item)) {continue;}

            sb.append(item).append(";");
        }

        int count = sb.length();
        if (count <= 0) {return;}

        String finalValue = sb.substring(0, (count - 1)); // remove the trailing ';'
        Tech149Profile.setString(context, "calDavAccounts",
                finalValue, false);
    }
}
