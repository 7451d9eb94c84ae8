/*
 * Uploads a locally stored attachment of an event property record to the server as a multipart
 * POST, then updates the record from the outcome. doWork reads the user and server ids and loads
 * the record. It continues only when the state is 2 or -2 and the local URI names a stored
 * attachment. uploadFile sends a JSON metadata part followed by the file bytes, reads a 200 body
 * and wraps the code and body in an UploadResult, which parses the "status" and "data" fields.
 * After the upload the record is loaded again, then merged with the returned data or given state
 * -2 or -3, saved, and announced with a file event. Every path returns success.
 */
package com.oblavia.android.apps.live.framework;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.oblavia.android.apps.live.model.Tech149EventXProp;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUploadWorker extends Worker {

	public FileUploadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
		super(context, params);
	}

	@NonNull
	@Override
	public Result doWork() {
		final UUID uuid = getId();
		final Data inputData = getInputData();
		final long userId = inputData.getLong("user_id", -1);
		final long xPropServerId = inputData.getLong("server_id", -1);

		// -1 is the default for a missing key, and the job ends with success so WorkManager does
		// not retry it.
		if (userId == -1 || xPropServerId == -1) {
			DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "FileUploadWorker", "doWork: UUID=" + uuid + " userId=" + userId + " xPropServerId=" + xPropServerId);
			return Result.success();
		}

		Tech149EventXProp xProp;
		xProp = Tech149EventXProp.findByServerId(getApplicationContext(), userId, xPropServerId);
		if (xProp == null) {
			DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "FileUploadWorker", "doWork: xProp=null UUID=" + uuid + " xPropServerId=" + xPropServerId);
			return Result.success();
		}

		int nState;
		String storageKey;
		nState = xProp.getState();
		storageKey = xProp.getLocalUri();
		// Only states 2 and -2 are to be uploaded.
		if (nState != 2 && nState != -2) {
			DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "FileUploadWorker", "doWork: state=" + nState + " UUID=" + uuid + " xPropServerId=" + xPropServerId);
			return Result.success();
		}

		// A local URI that AttachmentStorage does not recognise as one of its stored names means
		// there is no file to send.
		if (!AttachmentStorage.isStoredAttachmentName(storageKey)) {
			DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "FileUploadWorker", "doWork: storageKey=" + storageKey + " UUID=" + uuid + " xPropServerId=" + xPropServerId);
			return Result.success();
		}

		FileWorkScheduler.emitFileEvent(xProp.getEventId());

		JSONObject postData = FileWorkScheduler.buildDeviceInfo();
		JsonUtils.putString(postData, "file_upload_target", "eventXProps");
		JsonUtils.putLong(postData, "server_id", xPropServerId);

		String mimeType = xProp.getMimeType();
		// An empty MIME type falls back to the generic binary type for the payload part.
		if (TextUtils.isEmpty(mimeType)) {
			mimeType = "application/octet-stream";
		}
		UploadResult uploadResult = uploadFile(postData, xProp, mimeType);

		// Looked up again because the record may have changed or been removed while the upload
		// ran, and only the current record is updated.
		xProp = Tech149EventXProp.findByServerId(getApplicationContext(), userId, xPropServerId);
		if (xProp == null) {
			DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "FileUploadWorker", "doWork: afterUpload=true xProp=null UUID=" + uuid + " xPropServerId=" + xPropServerId);
			return Result.success();
		}

		// Evaluate upload result and set new xProp state if necessary.
		if (uploadResult == null) {
			// Null means the file could not be opened or an exception occurred, and -2 keeps the
			// record inside the states that a later run will upload.
			xProp.setState(-2);
		} else if (uploadResult.isSuccess()) {
			JSONObject jsonObject;
			jsonObject = JsonUtils.getJsonObject(uploadResult.data, "xProp");
			// The server's "xProp" object is wrapped in a new record with the same user and event
			// ids and merged into the reloaded one, so its fields, state included, come from the
			// server.
			xProp.mergeChanges(new Tech149EventXProp(userId, xProp.getEventId(), jsonObject));
		} else if (uploadResult.isHttpError()) {
			// A non-200 code also gets -2, so the upload can be tried again.
			xProp.setState(-2);
		} else {
			// The remaining case is a 200 reply whose status is not "OK", such as "CANNOT_PARSE"
			// or "NO_RESPONSE", and -3 lies outside the states the upload check accepts.
			xProp.setState(-3);
		}

		xProp.save(getApplicationContext());
		FileWorkScheduler.emitFileEvent(xProp.getEventId());

		return Result.success();
	}

	/**
	 * Returns null if the attachment stream cannot be opened or any exception occurs, and
	 * otherwise returns an UploadResult holding the HTTP code and the body, which is empty unless
	 * the code is 200.
	 */
	private UploadResult uploadFile(JSONObject vPostData, Tech149EventXProp xProp, String mimeType) {
		UploadResult ret;
		String response;
		HttpURLConnection connection;
		DataOutputStream outstream;
		BufferedInputStream inStream;
		BufferedInputStream responseStream;
		int rc;
		int maxBufferSize;
		char[] charBuffer;
		InputStreamReader inputStreamReader;

		ret = null;
		connection = null;
		outstream = null;
		inStream = null;
		responseStream = null;
		response = null;

		maxBufferSize = 262144;

		try {
			URL url;
			int bytesAvailable;
			int bufferSize;
			byte[] buffer;
			int bytesRead;
			final String lineEnd = "\r\n";
			final String twoHyphens = "--";
			// Each part begins with "--" plus this boundary plus CRLF, and the body ends with "--"
			// plus the boundary plus "--".
			final String boundary = "=======================";

			inStream = AttachmentStorage.openStream(xProp);
			if (inStream == null) {
				return null;
			}

			url = new URL("https://graph.vendor.example/file_upload.php");
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(30000);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			// Avoid using caches:
			connection.setUseCaches(false);
			// Chunked mode with 32 KiB chunks sends the body without a known total length, so the
			// file need not be held in memory to measure it.
			connection.setChunkedStreamingMode(32768);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
			outstream = new DataOutputStream(connection.getOutputStream());

			// Add meta data as JSON block...

			outstream.writeBytes(twoHyphens + boundary + lineEnd);
			outstream.writeBytes("Content-Disposition: form-data; name=\"metaData\";filename=\"metaData\"" + lineEnd);
			outstream.writeBytes("Content-Type: application/json" + lineEnd);
			outstream.writeBytes(lineEnd);
			outstream.writeBytes(vPostData.toString());
			outstream.writeBytes(lineEnd);

			// Add binary attachment...

			outstream.writeBytes(twoHyphens + boundary + lineEnd);
			outstream.writeBytes("Content-Disposition: form-data; name=\"payload\";filename=\"notUsed\"" + lineEnd);
			outstream.writeBytes("Content-Type: " + mimeType + lineEnd);
			outstream.writeBytes(lineEnd);

			// create a buffer sized by the available bytes, capped at the max buffer size
			bytesAvailable = inStream.available();
			// For example, 100000 available bytes give a 100000-byte buffer, while 1000000 give
			// 262144.
			bufferSize = Math.min(bytesAvailable, maxBufferSize);
			buffer = new byte[bufferSize];

			// read file and write it into form...
			bytesRead = inStream.read(buffer);
			while (bytesRead > 0) {
				outstream.write(buffer, 0, bytesRead);
				DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "FileUploadWorker", "doUpload: writingBytes=" + bytesRead);
				// Read next block...
				bytesRead = inStream.read(buffer);
			}

			// This CRLF ends the payload part before the closing delimiter.
			outstream.writeBytes(lineEnd);
			outstream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

			outstream.flush();

			rc = connection.getResponseCode();
			// Any code other than 200 leaves the response empty, which UploadResult turns into
			// "NO_RESPONSE".
			response = "";
			if (rc == HttpURLConnection.HTTP_OK) {
				responseStream = new BufferedInputStream(connection.getInputStream());
				inputStreamReader = new InputStreamReader(responseStream, "UTF-8");
				charBuffer = new char[maxBufferSize];
				StringBuilder responseBuilder = new StringBuilder();
				bytesRead = inputStreamReader.read(charBuffer, 0, maxBufferSize);
				while (bytesRead > 0) {
					responseBuilder.append(charBuffer, 0, bytesRead);
					bytesRead = inputStreamReader.read(charBuffer, 0, maxBufferSize);
				}
				response = responseBuilder.toString();
			}

			DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "FileUploadWorker", "doUpload: rc=" + rc + " response=" + response);

			ret = new UploadResult(rc, response);
		} catch (Exception e) {
			DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "FileUploadWorker", "doUpload: EXCEPTION e=" + e);
			ret = null;
		} finally {
			Utility.closeQuietly(inStream);
			Utility.closeQuietly(outstream);
			Utility.closeQuietly(responseStream);
			Utility.disconnectConnection(connection);
		}

		return ret;
	}

	/**
	 * Holds the HTTP code and the "status" string and "data" object parsed from a JSON reply.
	 * doWork checks isSuccess before isHttpError.
	 */
	private static class UploadResult {
		private int statusCode;
		private String status;
		private JSONObject data;

		private boolean isHttpError() {
			return statusCode != HttpURLConnection.HTTP_OK;
		}

		private boolean isSuccess() {
			// Success needs both the status "OK" and a parsed data object, whatever the HTTP code.
			return Utility.stringEquals(status, "OK") && data != null;
		}

		private UploadResult(int statusCode, String response) {
			this.statusCode = statusCode;

			if (Utility.isEmpty(response)) {
				status = "NO_RESPONSE";
				data = null;
				return;
			}

			JSONObject respJsonObject;

			try {
				respJsonObject = new JSONObject(response);
				// getString and getJSONObject throw when a key is missing or has the wrong type,
				// so a body lacking "data" ends as "CANNOT_PARSE" even if "status" was read first.
				status = respJsonObject.getString("status");
				data = respJsonObject.getJSONObject("data");
			} catch (JSONException e) {
				status = "CANNOT_PARSE";
				data = null;
			}
		}
	}
}
