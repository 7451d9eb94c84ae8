/*
 * Runs as a WorkManager job that downloads one attachment for an event property record and stores
 * it on the device. doWork reads user, event and server ids from the input data and looks up the
 * record. It then posts device info with the download target and server id as JSON, and streams a
 * 200 reply into AttachmentStorage. The record is looked up again after the download and, when a
 * file was stored, gets the new local path and is saved. A file event for the event id is emitted
 * before and after the download, and every path returns success, so WorkManager never retries.
 */
package com.oblavia.android.apps.live.framework;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.oblavia.android.apps.live.calutil.EvUtilAttachment;
import com.oblavia.android.apps.live.model.Tech149EventXProp;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.json.JSONObject;

public class FileDownloadWorker extends Worker {

	public FileDownloadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
		super(context, params);
	}

	@NonNull
	@Override
	public Result doWork() {
		final UUID uuid = getId();
		final Data inputData = getInputData();
		final long userId = inputData.getLong("user_id", -1);
		final long eventId = inputData.getLong("event_id", -1);
		final long xPropServerId = inputData.getLong("server_id", -1);

		// -1 is the default for a missing key, so any missing id ends the job with success rather
		// than failure.
		if (userId == -1 || eventId == -1 || xPropServerId == -1) {
			DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "FileDownloadWorker", "doWork: UUID=" + uuid + " userId=" + userId + " eventId=" + eventId + " xPropServerId=" + xPropServerId);
			return Result.success();
		}

		Tech149EventXProp xProp;
		xProp = Tech149EventXProp.findByServerId(getApplicationContext(), userId, xPropServerId);
		if (xProp == null) {
			DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "FileDownloadWorker", "doWork: xProp=null UUID=" + uuid + " xPropServerId=" + xPropServerId);
			return Result.success();
		}

		// Emitted once before and once after the download, so listeners learn when work on this
		// event starts and ends.
		FileWorkScheduler.emitFileEvent(eventId);

		JSONObject postData = FileWorkScheduler.buildDeviceInfo();
		JsonUtils.putString(postData, "file_download_target", "eventXProps");
		JsonUtils.putLong(postData, "server_id", xPropServerId);

		String extension = EvUtilAttachment.getFileExtension(xProp);
		String filePath = downloadFile(userId, eventId, extension, postData);

		// Looked up again after the network call, so the path is written onto the record as it is
		// now, and nothing is saved if the record was removed meanwhile.
		xProp = Tech149EventXProp.findByServerId(getApplicationContext(), userId, xPropServerId);
		if (xProp == null) {
			DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "FileDownloadWorker", "doWork: afterDownload=true xProp=null UUID=" + uuid + " xPropServerId=" + xPropServerId);
			return Result.success();
		}

		// A null path means the download failed, and the record keeps its previous local URI.
		if (!Utility.isEmpty(filePath)) {
			xProp.setLocalUri(filePath);
			xProp.save(getApplicationContext());
		}

		FileWorkScheduler.emitFileEvent(eventId);

		return Result.success();
	}

	/**
	 * Returns the storage name built by AttachmentStorage once the body has been stored, or null
	 * on a non-200 code or any exception.
	 */
	private String downloadFile(long userId, long eventId, String extension, JSONObject postData) {
		String ret;
		HttpURLConnection connection;
		BufferedInputStream vInputStream;
		DataOutputStream outputStream;
		int rc;
		String cn;

		connection = null;
		outputStream = null;
		vInputStream = null;

		try {
			URL url;

			url = new URL("https://graph.vendor.example/file_download.php");
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(30000);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json");
			outputStream = new DataOutputStream(connection.getOutputStream());

			outputStream.writeBytes(postData.toString());
			outputStream.flush();
			rc = connection.getResponseCode();

			DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "FileDownloadWorker", "doDownload: rc=" + rc);

			// Returning here still runs the finally block, which closes both streams and
			// disconnects.
			if (rc != HttpURLConnection.HTTP_OK) {
				return null;
			}

			cn = FileDownloadWorker.class.getSimpleName();

			// The class name with the current millisecond time appended gives downloads made at
			// different moments different names.
			ret = AttachmentStorage.buildFileName(userId, eventId, cn + System.currentTimeMillis());
			vInputStream = new BufferedInputStream(connection.getInputStream());

			AttachmentStorage.storeStream(ret, extension, vInputStream);
		} catch (Exception e) {
			DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "FileDownloadWorker", "doDownload: EXCEPTION e=" + e);
			return null;
		} finally {
			Utility.closeQuietly(outputStream);
			Utility.closeQuietly(vInputStream);
			Utility.disconnectConnection(connection);
		}

		return ret;
	}
}
