/*
 * Shows a downtime notice to the user. On Android 9 (API 28) and later it shows the text from the
 * given string resource straight away. On older versions it starts a background task that fetches
 * a notice file in German or English over HTTP. When the fetch finishes, the task shows the
 * trimmed server text, or the resource text if nothing usable came back. A single static task
 * reference lets a new call cancel a fetch that is still running.
 */
package com.oblavia.android.apps.live.framework;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;

import androidx.annotation.StringRes;

import java.io.BufferedInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class DowntimeInfo {

	/**
	 * The last task started by show, shared across calls so that a newer call can cancel an older
	 * fetch before starting its own.
	 */
	private static DowntimeInfoTask currentTask;

	public static void show(Activity activity, @StringRes int messageResId) {

		String fallbackText = activity.getResources().getString(messageResId);

		// From API 28 on, no network lookup is made and the local text appears at once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			Utility.showMessage(activity, fallbackText);
			DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "Tech149DowntimeInfo", "show: API >= 28");
			return;
		}

		if (Utility.isTaskRunning(currentTask)) {
			DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "Tech149DowntimeInfo", "show: cancelling DowntimeInfoAsyncTask.");
			// Passing true interrupts the background thread, and a cancelled AsyncTask does not
			// run onPostExecute, so only the newest task shows a message.
			currentTask.cancel(true);
		}

		// The text is resolved on the calling thread, so the task carries a ready fallback string.
		currentTask = new DowntimeInfoTask(activity, fallbackText);
		currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private static class DowntimeInfoTask extends AsyncTask<Void, Void, Void>
	{
		Activity activity;
		/**
		 * This stays null unless a 200 response is read in full, and onPostExecute treats null or
		 * empty as the signal to use the fallback.
		 */
		String serverText;
		String fallbackText;

		public DowntimeInfoTask (Activity _activity, String _fallbackText){
			activity= _activity;
			serverText =null;
			fallbackText= _fallbackText;
		}

		@Override
		protected Void doInBackground(Void... nothing) {

			// Check the availability of actual notice about downtime:

			URL url;
			HttpURLConnection httpURLConnection;
			BufferedInputStream vInputStream;
			String lang;
			InputStreamReader inputStreamReader;

			lang = AppConfig.getLanguage2();
			DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "Tech149DowntimeInfo", "showDowntimeInfo language=" + lang);

			httpURLConnection = null;
			vInputStream = null;

			try {
				// "de" selects the German notice, and every other language value selects the
				// English one.
				if(Utility.stringEquals(lang, "de")){
					url = new URL( "http://www.vendor.example/dwntime_de.txt");
				}
				else {
					url = new URL( "http://www.vendor.example/dwntime_en.txt");
				}

				httpURLConnection = (HttpURLConnection) url.openConnection();
				httpURLConnection.setConnectTimeout(30000);
				httpURLConnection.setReadTimeout(60000);
				httpURLConnection.setChunkedStreamingMode(0);
				httpURLConnection.setRequestMethod("GET");
				httpURLConnection.setDoOutput(false);

				// Any code other than 200 leaves serverText null, so the fallback is shown.
				if(httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

					vInputStream = new BufferedInputStream(httpURLConnection.getInputStream());
					inputStreamReader = new InputStreamReader(vInputStream, "UTF-8");
					StringBuilder stringBuilder = new StringBuilder();
					int maxBufferSize = 2 * 1024;
					char[] c = new char[maxBufferSize];
					// Reads up to 2048 characters per call and appends them until read returns -1
					// at the end of the stream.
					int readSize = inputStreamReader.read(c, 0, maxBufferSize);
					while(readSize > 0) {
						stringBuilder.append(c, 0, readSize);
						readSize = inputStreamReader.read(c, 0, maxBufferSize);
					}
					serverText = stringBuilder.toString();
					Utility.closeQuietly(inputStreamReader);
				}
				else {
					DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "Tech149DowntimeInfo", "showDowntimeInfo: No content. url=" + url.toString());
				}
			}
			catch(Exception e) {
				// Any exception, including a timeout on the 30 s connect or 60 s read, is only
				// logged, so the fallback text still appears.
				DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "Tech149DowntimeInfo", "showDowntimeInfo: EXCEPTION e=" + e);
			}
			finally {
				Utility.closeQuietly(vInputStream);
				Utility.disconnectConnection(httpURLConnection);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void nothing) {
			DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "Tech149DowntimeInfo", "onPostExecute: haveServerText=" + !Utility.isEmpty(serverText));
			// Trimming drops surrounding whitespace and line breaks from the downloaded file
			// before it is displayed.
			if(Utility.isEmpty(serverText)) {
				Utility.showMessage(activity, fallbackText);
			}
			else {
				Utility.showMessage(activity, serverText.trim());
			}
		}
	}
}
