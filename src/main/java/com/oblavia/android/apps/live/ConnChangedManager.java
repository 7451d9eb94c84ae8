/*
 * Keeps a saved bit mask of network work that is waiting for a connection, under the profile key
 * notificationNeedRun, and runs that work later. scheduleConnChanged ORs new bits into the mask.
 * It then schedules job 1278, or on versions before Lollipop it enables the connectivity receiver.
 * processConnChanged reads the mask and runs each flagged task, but only when the device is
 * connected and a session exists. It writes back the bits of tasks that failed. Both methods are
 * synchronized on the class, so their read-modify-write of the mask never interleaves.
 */
package com.oblavia.android.apps.live;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.oblavia.android.apps.live.calupd_service.SyncJob;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.NetworkMonitor;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.Tech149DailyQuote;
import com.oblavia.android.apps.live.model.Tech149Profile;
import com.oblavia.android.apps.live.weather.WeatherNotifications;

import java.util.List;

public class ConnChangedManager
{
	/**
	 * Each flag is a distinct power of two, so several pending tasks can be combined into one int
	 * mask.
	 */
	public static final int RUN_WEATHERNOTIFY = 1;
	public static final int RUN_QUOTENOTIFY = 2;
	public static final int RUN_SYNC_DIRTY = 4;
	public static final int RUN_LOGUPLOAD = 16;

	public static synchronized void scheduleConnChanged(Context context, int flag)
	{
		// The new flag is merged with the stored bits, so work that is already pending is kept.
		// For example, stored 4 and flag 2 give 6. The mask is saved before any scheduling, so it
		// survives even if scheduling fails.
		int what = Tech149Profile.getInt(context, "notificationNeedRun", 0) | flag;
		Tech149Profile.setSystemString(context, "notificationNeedRun", String.valueOf(what), false);

		// Returns early only when both the stored mask and flag are zero.
		if(what == 0)
			return;

		try
		{
			// On Lollipop and later a job is scheduled; older versions enable the connectivity receiver.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
				// Job id 1278 identifies this work. If a job with that id is already pending, no
				// duplicate is scheduled. The method returns early and skips the final log line,
				// because the merged mask is already saved.
				List<JobInfo> pendingList = scheduler.getAllPendingJobs();
				boolean havePendingJobService = false;

				if(pendingList != null && !pendingList.isEmpty())
				{
					for(JobInfo pendingJob : pendingList)
					{
						if(pendingJob != null && pendingJob.getId() == 1278)
						{
							havePendingJobService = true;
							break;
						}
					}
				}

				if(!havePendingJobService)
				{
					ComponentName serviceName = new ComponentName(context, ConnChangedJobService.class);
					JobInfo.Builder builder = new JobInfo.Builder(1278, serviceName);

					// Reschedule job if interrupted.
					builder.setBackoffCriteria(60_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL);

					// The job runs no sooner than 30 seconds after scheduling. The backoff set
					// above starts retries at 60 seconds and grows them exponentially.
					builder.setMinimumLatency(30_000);

					// Persist to survive reboots.
					builder.setPersisted(true);

					// Run if network is connected.
					builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

					builder.setRequiresCharging(false);
					builder.setRequiresDeviceIdle(false);

					// A failed schedule is only logged. The saved mask stays, so a later call can
					// schedule again.
					int scheduleRc = scheduler.schedule(builder.build());

					if(scheduleRc != JobScheduler.RESULT_SUCCESS)
					{
						DebugLog.log(DebugLog.LogCategory.EXTSERVICE, "ConnChangedManager", "add: scheduleRc=" + scheduleRc);
					}
				}
				else
				{
					DebugLog.log(DebugLog.LogCategory.EXTSERVICE, "ConnChangedManager", "add: havePendingJobService=true what=" + what);
					return;
				}
			}
			else
			{
				ComponentName receiver = new ComponentName(context, ConnChangedIntentReceiver.class);
				PackageManager pm = context.getPackageManager();
				pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
			}
		}
		catch(Exception e)
		{
			// Any failure while scheduling or enabling the receiver is only logged. The final
			// "added" log still runs.
			DebugLog.log(DebugLog.LogCategory.EXTSERVICE, "ConnChangedManager", "add: EXCEPTION e=" + e);
		}

		DebugLog.log(DebugLog.LogCategory.EXTSERVICE, "ConnChangedManager", "added onConnectionTask what=" + what + " androidVersion=" + Build.VERSION.SDK_INT);
	}

	/**
	 * Resets the mask to 0 and disables the receiver. It does not cancel a scheduled job.
	 */
	public static void clearConnChanged(Context context)
	{
		Tech149Profile.setSystemString(context, "notificationNeedRun", "0", false);
		disableConnChangedReceiver(context);
		DebugLog.log(DebugLog.LogCategory.EXTSERVICE, "ConnChangedManager", "cleared onConnectionTask");
	}

	static void disableConnChangedReceiver(Context context)
	{
		try
		{
			ComponentName receiver = new ComponentName(context, ConnChangedIntentReceiver.class);
			PackageManager pm = context.getPackageManager();
			pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		}
		catch(Exception e)
		{
			DebugLog.log(DebugLog.LogCategory.EXTSERVICE, "ConnChangedManager", "clear: EXCEPTION e=" + e);
		}
	}

	/**
	 * Returns the mask of work that is still pending. When offline, it returns the stored mask
	 * without changing it.
	 */
	public static synchronized int processConnChanged(Context context)
	{
		long startMillis = System.currentTimeMillis();
		int what = Tech149Profile.getInt(context, "notificationNeedRun", 0);
		NetworkMonitor.updateConnected(context);
		boolean isProcessed = false;

		if(!NetworkMonitor.isConnected2())
		{
			DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "ConnChangedManager", "onConnectionChange what=" + what + " isConn=false");
			return what;
		}

		Tech149Session session = Tech149Session.getSession(context, "ccng");
		int newWhat = what;

		// Pending work is only processed when a session is available; otherwise it is kept for later.
		if(session != null)
		{
			// Clearing first means the stored mask is 0 while the tasks run. Only failed bits are
			// written back afterwards.
			isProcessed = true;
			clearConnChanged(context);

			if((what & RUN_WEATHERNOTIFY) == RUN_WEATHERNOTIFY)
			{
				WeatherNotifications.notifyWeather(context);
			}

			// The weather bit is dropped after one attempt, whatever notifyWeather did. The other
			// bits come back only when their task reports failure. For example, what 7 with a
			// failing quote and a successful sync gives newWhat 2.
			newWhat = 0;

			if((what & RUN_QUOTENOTIFY) == RUN_QUOTENOTIFY)
			{
				boolean isNotifyOK = Tech149DailyQuote.notifyQuote(context);

				if(!isNotifyOK)
					newWhat |= RUN_QUOTENOTIFY;
			}

			if((what & RUN_SYNC_DIRTY) == RUN_SYNC_DIRTY)
			{
				if(!SyncJob.syncAllDirty(context))
					newWhat |= RUN_SYNC_DIRTY;
			}

			if(Utility.hasFlag(what, RUN_LOGUPLOAD))
			{
				if(!DebugLog.upload(context))
					newWhat |= RUN_LOGUPLOAD;
			}
		}

		// Without a session, newWhat still equals what, so the same mask is written again. A zero
		// result leaves the 0 written by clearConnChanged.
		if(newWhat != 0)
		{
			Tech149Profile.setSystemString(context, "notificationNeedRun", String.valueOf(newWhat), false);
		}

		long time = System.currentTimeMillis() - startMillis;
		DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "ConnChangedManager", "onConnectionChange what=" + what + " isProcessed=" + isProcessed + " newWhat=" + newWhat + " time=" + time);

		return newWhat;
	}
}
