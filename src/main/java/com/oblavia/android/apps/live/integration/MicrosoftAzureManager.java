/*
 * Links the app user to Microsoft accounts. It sends connect and disconnect requests to the
 * server, stores the account list the server returns, and answers lookups from that stored list.
 * Requests go out asynchronously as type 113, and their shared callback handleConnectResponse
 * clears the pending key, saves the returned account data, queues a calendar refresh and publishes
 * a dialog event. Accounts persist in the msAccounts profile string as ';'-separated entries whose
 * ':'-separated fields are written by toStorageString and read back by the token constructor.
 * storeAccountData compares the server's list with the stored one to decide which refresh flags to
 * queue.
 */
package com.oblavia.android.apps.live.integration;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import com.oblavia.android.apps.live.MainActivity;
import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.calupd_service.CalUpdateService;
import com.oblavia.android.apps.live.calupd_service.CalendarRefreshJob;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.HttpGraphClient;
import com.oblavia.android.apps.live.framework.HttpGraphRequest;
import com.oblavia.android.apps.live.framework.HttpGraphResponse2;
import com.oblavia.android.apps.live.framework.JsonUtils;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.HelpDialogFragment;
import com.oblavia.android.apps.live.model.Tech149Profile;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only static members; the pending request key is a single field shared by the whole process.
 */
public class MicrosoftAzureManager
{
    /*
        -----------------------------------------------------------------------------------------
        Module:         Microsoft Service Layer
        Description:    Connect and disconnect requests for Microsoft accounts and the
                        locally stored account data.
        -----------------------------------------------------------------------------------------
    */

    public static class MicrosoftAccount
    {
        /**
         * -1 marks an account without a server id, and toStorageString refuses to write such an
         * account.
         */
        public long accountId = -1L;
        public String displayName;
        public String externalId;
        public String email;
        /**
         * Holds -1 when absent; isSuccessStatus counts 200 through 300 as a success.
         */
        public int status;

        /**
         * Builds an account from a server JSON object; with null input every field keeps its
         * default and status stays -1.
         */
        public MicrosoftAccount(JSONObject dataJson)
        {
            status = -1;

            if (dataJson == null)
            {
                return;
            }

            accountId = JsonUtils.getLong(dataJson, "id", -1L);
            displayName = JsonUtils.getString(dataJson, "user_displayName");
            externalId = JsonUtils.getString(dataJson, "user_externalId");
            email = JsonUtils.getString(dataJson, "user_email");
            status = JsonUtils.getInt(dataJson, "account_status", -1);
        }

        /**
         * Example: accountId 42, externalId "abc", displayName "A:B", email null and status 200
         * give "42:abc:A B:null:200". Colons in the name and email become spaces so the entry
         * still splits into five fields, and null is written as the text "null". Returns null when
         * the id is -1 or the external id is empty.
         */
        public String toStorageString()
        {
            if ((accountId == -1L) || Utility.isEmpty(externalId))
            {
                return(null);
            }

            String str =
                    accountId + ":" +
                    externalId + ":" +
                    String.valueOf(displayName).replace(":", " ") + ":" +
                    String.valueOf(email).replace(":", " ") + ":" +
                    status
                    ;

            return(str);
        }

        /**
         * Reads the fields in the order toStorageString writes them. Fewer than four tokens leave
         * the defaults, a missing fifth token gives status -1, and a non-numeric id or status
         * throws NumberFormatException.
         */
        public MicrosoftAccount(String[] tokens)
        {
            status = -1;

            if (tokens == null)
            {
                return;
            }

            int tokenCount = tokens.length;
            if (tokenCount < 4)
            {
                return;
            }

            accountId = Long.valueOf(tokens[0]);
            externalId = tokens[1];
            displayName = tokens[2];
            email = tokens[3];
            status = (tokenCount > 4) ? Integer.valueOf(tokens[4]) : -1;
        }

        public boolean isSuccessStatus()
        {
            // Both ends are inclusive: 200 and 300 pass, while 301 and -1 fail.
            return status >= 200 && status <= 300;
        }

        public boolean matchesAccount(MicrosoftAccount other)
        {
            if (other == null)
            {
                return false;
            }

            // Match on external ID (microsoftId)
            return Utility.stringEquals(other.externalId, externalId);
        }

    }

    /**
     * Key of the latest async connect or disconnect request. Each submit overwrites it and
     * handleConnectResponse clears it, so only the most recent request is tracked.
     */
    private static HttpGraphClient.RequestKey pendingRequest;

    /// -----------------------------------------------------------------------------------------------------------
    ///region Get Interface
    /// -----------------------------------------------------------------------------------------------------------

    public static void connectAccount(final Context context, String authCode, String externalId)
    {
        // Without an auth code no request is sent; the external id is optional and is added only
        // when present.
        if (Utility.isEmpty(authCode))
        {
            return;
        }

        // Pass in auth code and external ID
        ContentValues values = new ContentValues();
        values.put("request", "msConnect");
        values.put("source", "149_calendar");
        values.put("code", authCode);
        if (!Utility.isEmpty(externalId))
        {
            values.put("user_microsoftId", externalId);
        }

        HttpGraphRequest request = new HttpGraphRequest(113, values);
        // The callback keeps the application context when one exists, so a short-lived context
        // such as an Activity is not held until the reply arrives.
        final Context appContext = (context.getApplicationContext() != null) ? context.getApplicationContext() : context;
        request.setCallback(new HttpGraphRequest.ResponseCallback()
        {
            @Override
            public void onResponse(HttpGraphResponse2 response)
            {
                // Passes 0 as the action published by handleConnectResponse; disconnectAccount
                // passes 1.
                handleConnectResponse(appContext, response, 0);
            }
        });
        pendingRequest = HttpGraphClient.submitAsync(request);
    }

    public static void disconnectAccount(Context context, String externalId)
    {
        // An empty external id sends nothing.
        if (Utility.isEmpty(externalId))
        {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("request", "msDisconnect");
        values.put("source", "149_calendar");
        values.put("user_microsoftId", externalId);

        HttpGraphRequest request = new HttpGraphRequest(113, values);
        final Context appContext = (context.getApplicationContext() != null) ? context.getApplicationContext() : context;
        request.setCallback(new HttpGraphRequest.ResponseCallback()
        {
            @Override
            public void onResponse(HttpGraphResponse2 response)
            {
                handleConnectResponse(appContext, response, 1);
            }
        });
        pendingRequest = HttpGraphClient.submitAsync(request);
    }

    public static String getDisplayName(Context context, String externalId)
    {
        if (Utility.isEmpty(externalId))
        {
            return("");
        }

        // The first stored account with a matching external id wins; an empty or unmatched id
        // yields the empty string.
        List<MicrosoftAccount> accountList = loadAccounts(context);
        if (accountList != null)
        {
            for (MicrosoftAccount accountInfo : accountList)
            {
                if (accountInfo != null && Utility.stringEquals(accountInfo.externalId, externalId))
                {
                    return accountInfo.displayName;
                }
            }
        }
        return("");
    }

    public static List<String> getExternalIds(Context context)
    {
        // Returns the stored external ids in storage order, skipping empty ones; the list is
        // empty, not null, when nothing is stored.
        List<String> externalIds = new ArrayList<>();
        List<MicrosoftAccount> accountList = loadAccounts(context);
        if (accountList != null && !accountList.isEmpty())
        {
            for (MicrosoftAccount accountInfo : accountList)
            {
                if (Utility.isEmpty(accountInfo.externalId))
                {
                    continue;
                }
                externalIds.add(accountInfo.externalId);
            }
        }
        return externalIds;
    }

    public static List<MicrosoftAccount> loadAccounts(Context context)
    {
        List<MicrosoftAccount> microsoftAccounts = new ArrayList<>();

        String dataString = Tech149Profile.getString(context, "msAccounts");
        if (Utility.isEmpty(dataString))
        {
            return(microsoftAccounts);        // Nothing set
        }

        // Entries are split on ';' and fields on ':', matching saveAccounts and toStorageString;
        // an entry with fewer than four fields is skipped.
        String[] dataPieces = dataString.split(";");
        for (String piece : dataPieces)
        {
            if (Utility.isEmpty(piece))
            {
                continue;
            }

            String[] tokens = piece.split(":");
            if (tokens.length < 4)      // We expect at least 4 pieces; id, externalId, displayName and email
            {
                continue;
            }

            MicrosoftAccount microsoftAccount = new MicrosoftAccount(tokens);
            microsoftAccounts.add(microsoftAccount);
        }

        return microsoftAccounts;
    }

    public static String getServerClientId(Context context)
    {
        return Tech149Profile.getString(context, "msServerClientId");
    }

    public static boolean isUseDesktopWebsite(Context context)
    {
        return Tech149Profile.getBoolean(context, "msUseDesktopWebsite", true);
    }

    public static boolean hasPendingRequest()
    {
        // The field is read once into a local, so the null check and isPending use the same key
        // even if a reply clears the field in between.
        HttpGraphClient.RequestKey key = pendingRequest;
        return key != null && HttpGraphClient.isPending(key);
    }

    public static boolean isAccountConnected(Context context, String externalId)
    {
        // Returns true for an empty id and for an id with no stored match; only a matching account
        // is judged by isSuccessStatus.
        if (Utility.isEmpty(externalId))
        {
            DebugLog.log(DebugLog.LogCategory.DATA, "MicrosoftAzure", "isAccountConnected: microsoftId isNullOrEmpty=true");
            return true;
        }

        List<MicrosoftAccount> accountList = loadAccounts(context);
        if (accountList != null)
        {
            for (MicrosoftAccount accountInfo : accountList)
            {
                if (accountInfo == null)
                    continue;
                if (Utility.stringEquals(accountInfo.externalId, externalId))
                {
                    return accountInfo.isSuccessStatus();
                }
            }
        }

        DebugLog.log(DebugLog.LogCategory.DATA, "MicrosoftAzure", "isAccountConnected: found=false microsoftId=" + externalId);
        return true;
    }

    /// -----------------------------------------------------------------------------------------------------------
    ///endregion
    /// -----------------------------------------------------------------------------------------------------------
    ///region HTTP Send APIs
    /// -----------------------------------------------------------------------------------------------------------

    private static boolean handleConnectResponse(
            Context context,
            HttpGraphResponse2 response,
            int accountAction)
    {
        // Cleared first, so hasPendingRequest reports false even when the reply turns out to be
        // invalid.
        pendingRequest = null;
        if (!HttpGraphResponse2.isValid(response, 113, true))
        {
            DebugLog.log(DebugLog.LogCategory.EXTSERVICE, "MicrosoftAzure", "sendToServer: success=false");
            return false;
        }

        // Store the account data returned by the server
        JSONObject accountsJson = response.getData();
        // storeAccountData returns early when msauth_data is missing, but the refresh below is
        // still queued.
        MicrosoftAzureManager.storeAccountData(context, JsonUtils.getJsonObject(accountsJson, "msauth_data"));

        // Request a refresh of the external service data
        CalendarRefreshJob.addWhat(context, 256);
        CalUpdateService.startUpdate(context, true);

        // Notify any open dialog of the result
        Bundle extras = new Bundle();
        // The bundle carries the fixed picker id 274 and item id -1, together with accountAction:
        // 0 from connectAccount and 1 from disconnectAccount.
        extras.putInt("Tech149ListPicker_fickerId", 274);
        extras.putInt("MicrosoftAzure_requestAction", accountAction);
        extras.putLong("Tech149ListPicker_itemId", -1L);
        EventBus.publish("event_dialog", extras);

        return(true);
    }

    /**
     * Removes the first stored account whose external id equals the remote one and reports whether
     * it found one. The list is changed in place, and storeAccountData relies on that to see which
     * stored accounts the server no longer lists.
     */
    private static boolean removeMatchingAccount(List<MicrosoftAccount> accounts, MicrosoftAccount remoteAccount)
    {
        if (remoteAccount == null || accounts == null || accounts.isEmpty())
        {
            return false;
        }

        Iterator<MicrosoftAccount> iterator = accounts.iterator();
        while (iterator.hasNext())
        {
            MicrosoftAccount local = iterator.next();
            if (local != null && local.matchesAccount(remoteAccount))
            {
                iterator.remove();
                return true;
            }
        }

        return false;
    }

    public static void setUseDesktopWebsite(Context context, boolean useDesktop)
    {
        Tech149Profile.setBoolean(context, "msUseDesktopWebsite", useDesktop, false);
    }

    public static void showAccountAddedHelp(MainActivity mainActivity)
    {
        if (!HelpDialogFragment.isTopicShown(mainActivity, 6))
            return;

        HelpDialogFragment accountHelp = HelpDialogFragment.newInstance(mainActivity.getString(R.string.aboutMe_accountAddSuccess), "file:///android_asset/help_account_microsoft_%s.html");
        accountHelp.setRatios(0.9, 0.8);
        accountHelp.setTitleIconResId(R.drawable.account_microsoft_40);
        accountHelp.setWantBackground(false);
        accountHelp.show(mainActivity.getSupportFragmentManager(), "helpDialog");

        HelpDialogFragment.markTopicShown(mainActivity, 6, false);
    }

    /**
     * Replaces the stored account list with the server's list and queues refresh flags when the
     * list changed. It is synchronized on the class, so concurrent replies run their read, compare
     * and save of msAccounts one at a time.
     */
    public static synchronized void storeAccountData(Context context, JSONObject responseJson)
    {
        if (responseJson == null)
        {
            return;
        }

        String clientId = JsonUtils.getString(responseJson, "client_id");
        // The client id is saved even when the accounts array is missing, in which case the stored
        // list stays as it was.
        Tech149Profile.setString(context, "msServerClientId", clientId, false);

        JSONArray accountArray = JsonUtils.getJsonArray(responseJson, "accounts");
        if (accountArray == null)
        {
            // No accounts...
            return;
        }

        List<MicrosoftAccount> existingAccountList = loadAccounts(context);

        List<MicrosoftAccount> newAccountList = new ArrayList<>();

        int accountCount = accountArray.length();

        boolean hasAddedAccount = false;
        for (int ii = 0; ii < accountCount; ii++)
        {
            JSONObject microsoftAccountJson = JsonUtils.getJsonObjectAt(accountArray, ii);
            MicrosoftAccount microsoftAccount = new MicrosoftAccount(microsoftAccountJson);

            // If we find this account, remove it from the list and we can check later for any left over
            hasAddedAccount |= !removeMatchingAccount(existingAccountList, microsoftAccount);
            newAccountList.add(microsoftAccount);
        }

        // Every server entry is passed on, but saveAccounts drops any entry without an id or an
        // external id.
        saveAccounts(context, newAccountList);

        // Example: stored [A, B] and server [B, C]. B is removed from the stored list, C finds no
        // match so added is true, and A is left over so removed is true; flags 256 and 1048576 are
        // then both queued.
        boolean hasRemovedAccount = existingAccountList != null && !existingAccountList.isEmpty();

        if (hasAddedAccount || hasRemovedAccount)
        {
            DebugLog.log(DebugLog.LogCategory.EXTSERVICE, "MicrosoftAzure", "storeAccountData: added=" + hasAddedAccount + " removed=" + hasRemovedAccount);
            int whatFlag = 256;
            CalendarRefreshJob.addWhat(context, whatFlag);
            if (hasRemovedAccount)
            {
                // Clean up data of removed accounts
                CalendarRefreshJob.addWhat(context, 1048576);
            }
        }
    }

    /**
     * Clears msAccounts before writing, so an empty list, or a list of only unsaveable accounts,
     * leaves the key unset.
     */
    private static void saveAccounts(Context context, List<MicrosoftAccount> newAccountList)
    {

        // This will always overwrite, it doesn't merge
        Tech149Profile.setString(context, "msAccounts", null, false);
        if (newAccountList != null && !newAccountList.isEmpty())
        {
            // We chop the last ";" off.
            StringBuilder accountStr = new StringBuilder();
            for (MicrosoftAccount microsoftAccount : newAccountList)
            {
                String storageString = microsoftAccount.toStorageString();
                if (Utility.isEmpty(storageString))
                {
                    continue;
                }
                accountStr.append(storageString).append(";");
            }

            int length = accountStr.length();
            if (length <= 0)
                return;

            // Example: the entries "1:a:N:e:200;" and "2:b:M:f:200;" become
            // "1:a:N:e:200;2:b:M:f:200".
            String value = accountStr.substring(0, length - 1);
            Tech149Profile.setString(context, "msAccounts", value, true);
        }
    }

    ///endregion
}
