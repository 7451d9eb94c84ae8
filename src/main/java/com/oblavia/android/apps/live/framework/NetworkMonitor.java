/*
 * Tracks whether the device has a connected network in a static flag that DebugLog and other code
 * read through isConnected2. Each instance registers or unregisters a broadcast receiver for
 * connectivity changes. Every broadcast calls updateConnected, which asks ConnectivityManager for
 * the active network, or scans all networks when none is reported. Whenever the flag changes, a
 * LIFECYCLE line is logged and "event_connectivity" is published on the EventBus, except when
 * updateConnectedFlags is given null.
 */
package com.oblavia.android.apps.live.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkMonitor
{
    private Context context = null;
    private ConnectivityReceiver receiver = null;
    private IntentFilter filter = null;
    private boolean registered = false;
    /**
     * Shared by all instances and false until updateConnected first runs; registering alone does
     * not update it.
     */
    private static boolean connected = false;
    /**
     * Static, so it guards the registered flag of every instance with one lock.
     */
    private static final Object stateLock = new Object();

    public static boolean isConnected2()
    {
        return (connected);
    }

    public NetworkMonitor(Context context)
    {
        this.context = context;
        this.filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        this.receiver = new ConnectivityReceiver();
        this.registered = false;
    }

    public void register()
    {
        synchronized (stateLock)
        {
            // Repeated calls are ignored, so registerReceiver runs at most once until unregister
            // is called.
            if (registered)
            {
                return;
            }
            try
            {
                context.registerReceiver(receiver, filter);
            }
            catch (Exception e)
            {
                DebugLog.logMessage(DebugLog.LogCategory.LIFECYCLE, "Tech149NetworkManager", "register: EXCEPTION=" + e);
            }
            // Set even when registerReceiver threw, so a later unregister still tries to remove
            // the receiver.
            registered = true;
        }
    }

    public void unregister()
    {
        synchronized (stateLock)
        {
            if (!registered)
            {
                return;
            }
            try
            {
                context.unregisterReceiver(receiver);
            }
            catch (Exception e)
            {
                DebugLog.logMessage(DebugLog.LogCategory.LIFECYCLE, "Tech149NetworkManager", "unregister: EXCEPTION=" + e);
            }
            registered = false;
        }
    }

    private static class ConnectivityReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            DebugLog.logMessage(DebugLog.LogCategory.EXTDEBUG, "Tech149NetworkManager", "connectivity: action=" + action);
            updateConnected(context);
        }
    }

    /**
     * Static synchronized, so updates from several receivers run one at a time on the class lock.
     */
    public static synchronized void updateConnected(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        if (networkInfo != null)
        {
            // update from the active network
            updateConnectedFlags(networkInfo, context);
        }
        else
        {
            // there is no active network, so on some devices active network may be null. search over all for connected network.
            NetworkInfo ni[] = cm.getAllNetworkInfo();
            // getAllNetworkInfo may return null, which is treated as an empty list.
            int niLength = (ni == null ? 0 : ni.length);

            for (int nii = 0; nii < niLength; nii++)
            {
                // The first connected network found decides the flag; if none is connected, the
                // flag drops to false below.
                if (ni[nii].isConnected())
                {
                    updateConnectedFlags(ni[nii], context);
                    return;
                }
            }

            if (connected)
            {
                connected = false;
                DebugLog.logMessage(DebugLog.LogCategory.LIFECYCLE, "Tech149NetworkManager", "updateConnectedFlags: sIsConnected=" + connected + " no connected network niLength=" + niLength);
                EventBus.publish("event_connectivity");
            }
        }
    }

    private static void updateConnectedFlags(NetworkInfo networkInfo, Context context)
    {
        if (networkInfo == null)
        {
            if (connected)
            {
                connected = false;
                DebugLog.logMessage(DebugLog.LogCategory.LIFECYCLE, "Tech149NetworkManager", "updateConnectedFlags: sIsConnected=" + connected + " networkInfo=" + networkInfo);
            }
            return;
        }

        int networkType = networkInfo.getType();
        // Only a change is logged and published; a connected network while already connected does
        // nothing.
        if (networkInfo.isConnected() != connected)
        {
            connected = networkInfo.isConnected();
            DebugLog.logMessage(DebugLog.LogCategory.LIFECYCLE, "Tech149NetworkManager", "updateConnectedFlags: sIsConnected=" + connected + " networkType=" + networkType);
            EventBus.publish("event_connectivity");
        }
    }
}
