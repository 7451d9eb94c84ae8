package com.oblavia.android.apps.live;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.Utility;

/**
 * The ConnChangedJobService processes the "connection changed" event triggered
 * by JobScheduler callbacks, running the processing in a background task.
 *
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ConnChangedJobService
    extends JobService
{
    // ======================================
    // Instance members
    // ======================================

    /**
     * AsyncTask instance, used to call the processing methods in the context
     * of a background thread.
     */
    private ConnChangedAsyncTask asyncTask = null;

    /**
     * This is per service instance and is set by the first task that runs.
     */
    private boolean initialized = false;

    // ======================================
    // Overridable methods and handlers
    // ======================================

    /**
     * Processes the "connectivity changed" event.
     */
    @Override
    public boolean onStartJob(JobParameters jobParameters)
    {
        // A new task is created for each job, and onStopJob sees only the most recent one.
        asyncTask = new ConnChangedAsyncTask();
        asyncTask.setJobParameters(jobParameters);

        // The application context is preferred, with the service itself as the fallback when it is
        // null.
        Context context;
        if (getApplicationContext() != null) {
            context = getApplicationContext();
        } else context = this;

        // THREAD_POOL_EXECUTOR runs the task in parallel instead of queueing it behind other
        // AsyncTasks on the serial executor.
        asyncTask.
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
        // true tells JobScheduler the work continues on another thread, so jobFinished must be
        // called later from onPostExecute.
        return true;
    } // end onStartJob()

    /**
     * Runs in an UI thread. Cancels the AsyncTask instance if it is still
     * running.
     */
    @Override
    public boolean onStopJob(JobParameters jobParameters)
    {
        // A reschedule is requested only if the task was still running when the system stopped the
        // job.
        boolean needReschedule = Utility.isTaskRunning(asyncTask);
        if (needReschedule) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "ConnChangedJobService",
                         "onStop: cancelling ConnChangedAsyncTask.");
            // cancel(false) does not interrupt the worker. A cancelled task skips onPostExecute,
            // so jobFinished is not sent for this run.
            asyncTask.cancel(false);
        }
        return needReschedule; // start the job over again.
    } // end onStopJob()

    /**
     * This is called from the worker thread in doInBackground, not from onStartJob.
     */
    private void ensureInitialized()
    {
        if (!initialized) {
            AppConfig.init(this, false);
            initialized = true;
        }
    } // end ensureInitialized

    // ======================================
    // Inner classes
    // ======================================

    /**
     * Class ConnChangedAsyncTask does the connection-changed processing
     * on a worker thread.
     *
     */
    private class ConnChangedAsyncTask
        extends AsyncTask<Context, Void, Integer>
    {
        private JobParameters jobParameters;

        private void setJobParameters(JobParameters jobParameters)
        {
            this.jobParameters = jobParameters;
        }

        @Override
        protected Integer doInBackground(Context... params)
        {
            ensureInitialized();
            // params[0] is the context passed to executeOnExecutor.
            int newWhat = ConnChangedManager.processConnChanged(params[0]);
            return newWhat;
        } // end doInBackground()

        /**
         * Calls jobFinished() with needsReschedule 'true' if the processing
         * method returned a nonzero value. Called (once) from
         * the context of a UI thread, after doInBackground finishes.
         */
        @Override
        protected void onPostExecute(Integer newWhat)
        {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "ConnChangedJobService",
                         "ConnChangedAsyncTask: onPostExecute newWhat=" + newWhat);
            // A nonzero result asks JobScheduler to retry under its backoff policy, and zero ends
            // the job.
            jobFinished(jobParameters, (newWhat != 0));
        } // end onPostExecute()
    } // end class ConnChangedAsyncTask

} // end class ConnChangedJobService
