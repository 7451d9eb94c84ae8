/*
 * JobScheduler entry point for calendar content changes. onStartJob hands the work to an AsyncTask
 * on the thread pool and returns true to keep the job open. The task queues a refresh with code 8
 * and starts CalUpdateService when widgets exist. It then reschedules the content trigger through
 * manageReceiver(ctx, true) and reports completion.
 */
package com.oblavia.android.apps.live;

import static com.oblavia.android.apps.live.framework.DebugLog.LogCategory.LIFECYCLE;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.oblavia.android.apps.live.calupd_service.CalUpdateService;
import com.oblavia.android.apps.live.calupd_service.CalendarRefreshJob;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.screen_widgets.BaseWidgetProvider;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CalendarChangedJobService extends JobService {
    private static final String TAG = "CalendarChangedJobService";

    private class UpdateTask extends AsyncTask<Context, Void, Void> {
        private JobParameters jobParams;

        private void setJobParameters(JobParameters jobParams) {
            this.jobParams = jobParams;
        }

        @Override
        protected Void doInBackground(Context... args) {
            // Calls the outer service's initialize from the worker thread, so AppConfig is set up
            // before the refresh is queued.
            initialize();

            Context ctx = args[0];

            CalendarRefreshJob.addWhat(ctx, 8);

            boolean hasWidgets = BaseWidgetProvider.isAnyWidgetPresent(ctx);
            DebugLog.log(LIFECYCLE, TAG, "doInBackground hasWidgets=" + hasWidgets);

            if (hasWidgets) {
                CalUpdateService.startUpdate(ctx, false);
            }

            CalendarChangedHandler.manageReceiver(ctx, true);
            // Comes last because it tells JobScheduler the work is done. false asks for no retry,
            // since manageReceiver has just scheduled the next trigger.
            jobFinished(jobParams, false);
            return null;
        }
    }

    private UpdateTask updateTask = null;

    private boolean initialized = false;

    private void initialize() {
        if (!initialized) {
            AppConfig.init(this, false);
            initialized = true;
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        updateTask = new UpdateTask();
        updateTask.setJobParameters(params);
        // Uses the service itself only when no application context is available.
        Context appCtx = (getApplicationContext() != null)? getApplicationContext() : this;
        updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, appCtx);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Cancels a running task without interrupting it, then returns false so JobScheduler does
        // not retry this run.
        boolean isRunning = Utility.isTaskRunning(updateTask);
        if (isRunning) {
            updateTask.cancel(false);
        }
        return false;
    }
}
