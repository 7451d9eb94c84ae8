/*
 * Keeps a user's messenger threads as one delimited profile string and requests a server-side
 * messenger logout. logoutMessenger sends request type 111 asynchronously; its callback,
 * handleLogoutResponse, checks the response, saves the threads from "fbmess_data" through
 * saveThreads, and publishes a dialog event. saveThreads turns JSON into MessengerThread objects
 * and storeAccounts writes them as "id:status:name" records joined by ";". loadAccounts parses
 * that string back.
 */
package com.oblavia.android.apps.live.integration;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.HttpGraphClient;
import com.oblavia.android.apps.live.framework.HttpGraphRequest;
import com.oblavia.android.apps.live.framework.HttpGraphResponse2;
import com.oblavia.android.apps.live.framework.JsonUtils;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.Tech149Profile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookMessenger
{
    public static class MessengerThread
    {
        public long threadId = -1;
        public String displayName = null;
        public int threadStatus = -1;

        /**
         * A null object leaves the defaults of -1 and null, and toAccountString then yields null.
         */
        public MessengerThread(JSONObject data)
        {
            if (data == null) { return; }
            String first = JsonUtils.getString(data, "fbm_firstname");
            String last = JsonUtils.getString(data, "fbm_lastname");

            this.threadId = JsonUtils.getLong(data, "id", -1);
            this.threadStatus = JsonUtils.getInt(data, "thread_status", -1);
            this.displayName = Utility.joinNonEmpty(first, last, " ");
        }

        /**
         * Returns null when the id or name is missing, and storeAccounts drops such threads.
         * Semicolons in the name become spaces because ";" separates records, while colons are
         * kept because loadAccounts splits with a limit of 3. For example, id 42, status 0 and
         * name "Ann;Lee" give "42:0:Ann Lee".
         */
        public String toAccountString()
        {
            if ((threadId == -1) || Utility.isEmpty(displayName)) { return null; }
            return threadId + ":" + threadStatus + ":" + displayName.replace(';', ' ');
        }

        public boolean isActive()
        {
            return (threadStatus == 0);
        }

        /**
         * Expects the id, status and name in that order, as split by loadAccounts; fewer than
         * three parts leave the defaults.
         */
        public MessengerThread(String[] accountData)
        {
            if ((accountData == null) || (accountData.length < 3)) { return; }
            this.threadId = Long.valueOf(accountData[0]);
            this.threadStatus = Integer.valueOf(accountData[1]);
            this.displayName = accountData[2];
        }
    }

    public static void logoutMessenger(Context glContext, long threadId)
    {
        ContentValues params = new ContentValues();
        params.put("request", "messengerLogout");
        params.put("fbmess_threadId", threadId);
        HttpGraphRequest fbRequest = new HttpGraphRequest(111, params);
        // The callback holds the application context when one is available and otherwise falls
        // back to the given context.
        final Context appContext = (glContext.getApplicationContext() != null ? glContext.getApplicationContext() : glContext);

        fbRequest.setCallback(new HttpGraphRequest.ResponseCallback()
        {
            @Override
            public void onResponse(HttpGraphResponse2 response)
            {
                handleLogoutResponse(appContext, response);
            }
        });

        HttpGraphClient.submitAsync(fbRequest);
    }

    /**
     * Returns an empty list rather than null when nothing is stored. Records that are empty or
     * have fewer than three parts are skipped.
     */
    public static List<MessengerThread> loadAccounts(Context context)
    {
        List<MessengerThread> messengerThreadList = new ArrayList<MessengerThread>();

        String messengerAccounts = Tech149Profile.getString(context, "fbMessengerAccounts");
        if (Utility.isEmpty(messengerAccounts))
        {
            return messengerThreadList;
        }

        // parse data
        String[] accountsByThread = messengerAccounts.split(";");
        for (String threadData : accountsByThread)
        {
            if (!Utility.isEmpty(threadData))
            {
                String[] accountByData = threadData.split(":", 3);
                if (accountByData.length >= 3)
                {
                    messengerThreadList.add(new MessengerThread(accountByData));
                }
            }
        }

        return messengerThreadList;
    }


    // process logout response and refresh links
    private static boolean handleLogoutResponse(Context context, HttpGraphResponse2 response)
    {
        // check status of response
        if (!HttpGraphResponse2.isValid(response, 111, true))
        {
            DebugLog.log(DebugLog.LogCategory.EXTSERVICE, "FacebookMessenger", "sendToServer: success=false");
            return false;
        }

        // save messenger links
        saveThreads(context, JsonUtils.getJsonObject(response.getData(), "fbmess_data"));

        // open list picker dialog
        Bundle extras = new Bundle();
        extras.putInt("Tech149ListPicker_fickerId", 273);
        extras.putLong("Tech149ListPicker_itemId", -1);
        EventBus.publish("event_dialog", extras);

        return true;
    }


    /**
     * Synchronized on the class, so concurrent saves do not interleave their clear-then-write of
     * the profile string.
     */
    public synchronized static void saveThreads(Context context, JSONObject messengerData)
    {
        if (messengerData == null) { return; }
        JSONArray threads = JsonUtils.getJsonArray(messengerData, "threads");
        if (threads == null) { return; }
        List<MessengerThread> threadList = new ArrayList<MessengerThread>();
        int len = threads.length();

        for (int i = 0; i < len; i++)
        {
            JSONObject threadData = JsonUtils.getJsonObjectAt(threads, i);
            threadList.add(new MessengerThread(threadData));
        }

        storeAccounts(context, threadList);
    }

    private static void storeAccounts(Context context, List<MessengerThread> accountList)
    {
        // The store is cleared first, so a null or empty list, or one with no usable threads,
        // leaves nothing stored.
        Tech149Profile.setString(context, "fbMessengerAccounts", null, false);   // clear store
        if ((accountList == null) || accountList.isEmpty()) { return; }
        StringBuilder sb = new StringBuilder();

        for (MessengerThread thread : accountList)
        {
            if (thread == null) { continue; }
            final String accountStr = thread.toAccountString();
            if (Utility.isEmpty(accountStr)) { continue; }
            sb.append(accountStr + ";");
        }

        int len = sb.length();
        if (len <= 0) { return; }
        // Drops the trailing separator; for example, two threads give "1:0:Ann;2:1:Bo".
        sb.setLength((len - 1));
        Tech149Profile.setString(context, "fbMessengerAccounts", sb.toString(), false);
    }
}
