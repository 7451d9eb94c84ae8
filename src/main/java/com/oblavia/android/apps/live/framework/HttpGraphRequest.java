/*
 * Builds one JSON request for the server and records how long its round trip takes. The
 * constructor copies the caller's ContentValues into a JSON object. buildJsonBody then adds
 * session and device fields and stores the text, and getUrl maps the numeric request type to an
 * endpoint. An optional Base64 payload from setBitmapPayload or setFilePayload switches both
 * getContentStream and getContentType from plain JSON to a two-part multipart body, so it must be
 * set before either is read. HttpGraphResponse2 reads the request's id, type and elapsed time for
 * validation and logging.
 */
package com.oblavia.android.apps.live.framework;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.util.Base64;

import com.oblavia.android.apps.live.Tech149Session;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a single HTTP request that will be made to the
 * server.  When performed it will return an HttpGraphResponse2 with the server's
 * response.
 *
 */
public class HttpGraphRequest {
    /**
     * Guards sNextId so two threads constructing requests at once never receive the same id.
     */
    private static final Object sLock = new Object();
    /**
     * Next id to hand out: the first request gets 0, the next 1, and so on for the life of the
     * process.
     */
    private static long sNextId = 0;

    private long mRequestId;
    /**
     * Always greater than zero once the constructor returns; getUrl turns it into an endpoint and
     * HttpGraphResponse2.validateRequestType compares against it.
     */
    private int requestType;

    /**
     * Private copy of the constructor's parameters, so later changes to the caller's ContentValues
     * do not reach this request.
     */
    private ContentValues params;
    /**
     * Base64 text of the extra payload; while Utility.isEmpty reports it empty, the request is
     * sent as plain JSON.
     */
    private String multipartPayload;
    /**
     * Serialized JSON, sent as the whole body or as the first multipart section; assigned only by
     * buildJsonBody.
     */
    private String jsonBody;

    /**
     * Wall-clock milliseconds set by restartTiming; 0 until timing starts.
     */
    private long startTime;
    /**
     * Wall-clock milliseconds set by markEnd, and cleared back to 0 by restartTiming.
     */
    private long endTime;

    /**
     * Null unless setCacheTag is called; this class only stores and returns it.
     */
    private String cacheTag = null;

    /**
     * Holds a full header line, including the "Content-Type: " prefix, which getContentStream
     * writes verbatim into the payload section.
     */
    private String payloadContentType;
    /**
     * Starts at -275 until setCacheMaxAge replaces it; this class only stores and returns it.
     */
    private long cacheMaxAge = -275L;

    /**
     * Stored for whoever executes the request; nothing in this class invokes it.
     */
    private ResponseCallback callback;

    public HttpGraphRequest(int requestType, ContentValues sourceParams) {
        // The check runs before an id is taken, so a rejected type does not advance the counter.
        if (requestType <= 0)
            throw new IllegalArgumentException("Invalid request type provided.");

        // Reading and incrementing the counter under one lock makes the pair a single step.
        synchronized(sLock) {
            mRequestId = sNextId;
            sNextId++;
        }

        setRequestType(requestType);
        multipartPayload = null;

        startTime = 0;
        endTime = 0;
        JSONObject jsonObj = new JSONObject();

        // Insert params into local copy
        params = new ContentValues();
        // With null sourceParams the body holds only the fields that buildJsonBody adds.
        if (sourceParams != null)
            params.putAll(sourceParams);

        // Build Param Objects
        Set<Map.Entry<String, Object>> paramEntries = params.valueSet();
        for (Map.Entry<String, Object> entry : paramEntries) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // "_id" is never sent, even when the caller supplies it.
            if (key.equals("_id"))
                continue;

            try {
                if (value instanceof Long) {
                    jsonObj.put(key, ((Long) value).longValue());
                }
                else if (value instanceof Integer) {
                    jsonObj.put(key, ((Integer) value).intValue());
                }
                else if (value instanceof Double) {
                    jsonObj.put(key, ((Double) value).doubleValue());
                }
                else if (value instanceof Float) {
                    // Float is widened to double, so 1.5f is sent as 1.5, but 0.1f, which has no
                    // exact binary form, is sent as 0.10000000149011612.
                    jsonObj.put(key, ((Float) value).doubleValue());
                }
                else if (value instanceof Boolean) {
                    jsonObj.put(key, ((Boolean) value).booleanValue());
                }
                else {
                    // Any other value, such as a String or Short, is sent as text through
                    // getAsString; a null value makes org.json's put remove the key, so that key
                    // is left out.
                    jsonObj.put(key, params.getAsString(key));
                }
            }
            catch (JSONException e) {
                // A JSONException, which org.json raises for a non-finite double such as NaN,
                // skips only that key; the remaining keys are still added.
                DebugLog.log(DebugLog.LogCategory.DATA, "HttpGraphRequest", "HttpGraphRequest EXCEPTION e=" + e);
            }
        }
        buildJsonBody(jsonObj);
    }

    private void setRequestType(int type) {
        requestType = type;
    }

    /**
     * HttpGraphResponse2 uses this to tag its log lines with the request they answer.
     */
    long getRequestId() {
        return mRequestId;
    }

    /**
     * @return Returns the type of the HttpRequest
     */
    int getRequestType() {
        return requestType;
    }

    /**
     * @return Returns the URL this request should be posted to
     */
    public URL getUrl() {
        URL url = null;
        try {
            // Each listed type maps to exactly one endpoint. Any other type, such as 1 or 12,
            // leaves url null, so callers must handle a null result.
            if (getRequestType() == 2) {
                url = new URL("https://api.service.example/user_insert.php");
            } else if (getRequestType() == 3) {
                url = new URL("https://api.service.example/user_auth.php");
            } else if (getRequestType() == 4) {
                url = new URL("https://api.service.example/user_get.php");
            } else if (getRequestType() == 5) {
                url = new URL("https://api.service.example/user_gcm_register.php");
            } else if (getRequestType() == 8) {
                url = new URL("https://api.service.example/user_gauth_register.php");
            } else if (getRequestType() == 6) {
                url = new URL("https://api.service.example/user_logout.php");
            } else if (getRequestType() == 7) {
                url = new URL("https://api.service.example/user_update.php");
            } else if (getRequestType() == 9) {
                url = new URL("https://api.service.example/user_pfp.php");
            } else if (getRequestType() == 10) {
                url = new URL("https://api.service.example/user_action.php");
            } else if (getRequestType() == 11) {
                url = new URL("https://api.service.example/load_trial_config.php");
            } else if (getRequestType() == 30) {
                url = new URL("https://api.service.example/image_upload.php");
            } else if (getRequestType() == 100) {
                url = new URL("https://api.service.example/log_upload.php");
            } else if (getRequestType() == 110) {
                url = new URL("https://api.service.example/geocode.php");
            } else if (getRequestType() == 111) {
                url = new URL("https://api.service.example/facebook_v2.php");
            } else if (getRequestType() == 112) {
                url = new URL("https://api.service.example/cal_get.php");
            } else if (getRequestType() == 113) {
                url = new URL("https://api.service.example/cal_manage.php");
            } else if (getRequestType() == 116) {
                url = new URL("https://api.service.example/notify_manage.php");
            } else if (getRequestType() == 117) {
                url = new URL("https://api.service.example/cat_manage.php");
            } else if (getRequestType() == 118) {
                url = new URL("https://api.service.example/cal_export.php");
            } else if (getRequestType() == 120) {
                url = new URL("https://api.service.example/venues.php");
            } else if (getRequestType() == 130) {
                url = new URL("https://api.service.example/dailyquote.php");
            } else if (getRequestType() == 140) {
                url = new URL("https://api.service.example/weather_forecast.php");
            } else if (getRequestType() == 150) {
                url = new URL("https://api.service.example/apps.php");
            } else if (getRequestType() == 160) {
                url = new URL("https://api.service.example/billing.php");
            } else if (getRequestType() == 170) {
                url = new URL("https://api.service.example/faq.php");
            }

        }catch(MalformedURLException e){
            // No Action Defined
        }
        return url;
    }

    /**
     * Meant to be called when the response arrives, after restartTiming.
     */
    void markEnd() {
        endTime = System.currentTimeMillis();
    }

    /**
     * Clearing endTime keeps an end time from an earlier attempt from being paired with the new
     * start.
     */
    void restartTiming() {
        startTime = System.currentTimeMillis();
        endTime = 0;
    }

    /**
     * Example: restartTiming at 1000 and markEnd at 1250 gives 250. Between those two calls the
     * result is negative, because endTime is still 0.
     */
    long getElapsedTime() {
        return endTime - startTime;
    }

    /**
     * Builds a fresh in-memory stream on every call, so the body can be read again if the request
     * is resent; returns null only if UTF-8 encoding fails.
     */
    InputStream getContentStream() {
        InputStream stream = null;

        // Uses the same test as getContentType, so the body layout and the header always agree.
        if (Utility.isEmpty(multipartPayload)) {
            // Not a JSON object with multi-part payload, just turn JSON into a
            // stream and return it.
            try {
                stream = new ByteArrayInputStream(jsonBody.getBytes("UTF-8"));
            }
            catch (UnsupportedEncodingException e) {
                DebugLog.log(DebugLog.LogCategory.DATA, "HttpGraphRequest", "getContentStream mMultipartPayload=null EXCEPTION e=" + e);
            }
        }
        else {
            StringBuffer mixedSection = new StringBuffer();

            // Add the JSON body stream to the buffer
            mixedSection.append("--").append("=======================").append("\n");
            // Each part is a boundary line, a disposition line, a type line, a blank line and then
            // the content; the server tells the parts apart by the names "jsonData" and "payload".
            mixedSection.append("Content-Disposition: form-data; name=\"").append("jsonData").append("\"; filename=\"1\"\n");
            mixedSection.append("Content-Type: application/json").append("\n\n");
            mixedSection.append(jsonBody).append("\n");

            // Add in the Payload Section
            mixedSection.append("--").append("=======================").append("\n");
            mixedSection.append("Content-Disposition: form-data; name=\"").append("payload").append("\"; filename=\"2\"\n");
            // payloadContentType already carries the "Content-Type: " prefix, so it is appended as
            // a complete header line.
            mixedSection.append(payloadContentType).append("\n\n");
            mixedSection.append(multipartPayload);

            // Close the section
            mixedSection.append("--").append("=======================").append("--\n");
            try {
                stream = new ByteArrayInputStream(mixedSection.toString().getBytes("UTF-8"));
            }
            catch (UnsupportedEncodingException e) {
                DebugLog.log(DebugLog.LogCategory.DATA, "HttpGraphRequest", "getContentStream EXCEPTION e=" + e);
            }
        }
        return stream;
    }

    /**
     * Must stay in step with getContentStream, since the server parses the body according to this
     * type.
     */
    String getContentType() {
        if (Utility.isEmpty(multipartPayload)) {
            // No payload. This means that the entity data is just the plain
            // json.
            return "application/json";
        } else {
            // Multi-part payload with JSON and a second payload section
            return "multipart/form-data;boundary========================";
        }
    }

    String getCacheTag() {
        return cacheTag;
    }

    long getCacheMaxAge() {
        return this.cacheMaxAge;
    }

    public ResponseCallback getCallback() {
        return this.callback;
    }

    /**
     * Sets the tag under which the response is cached and looked up.
     *
     * @param cacheTag The cache tag
     */
    public void setCacheTag(String cacheTag) {
        this.cacheTag = cacheTag;
    }

    public void setCacheMaxAge(long cacheMaxAge) {
        this.cacheMaxAge = cacheMaxAge;
    }

    public void setCallback(ResponseCallback inCallback) {
        this.callback = inCallback;
    }

    /**
     * Sets the JSON Payload to be Sent with the Request
     *
     * @param content
     */
    public void buildJsonBody(JSONObject content) {
        // A null object leaves jsonBody as it was.
        if (content == null)
            return;

        try {
            // Insert Session Info into all Requests
            Tech149Session sess = Tech149Session.getActiveSession();
            if (sess != null) {
                // An empty token is left out rather than sent blank, while is_trial is sent as "1"
                // or "0" whenever a session exists.
                if (!Utility.isEmpty(sess.getSessionToken()))
                    content.put("session_token", sess.getSessionToken());

                String isTrial = (Tech149Session.isTrialUser())? "1" : "0";
                content.put("is_trial", isTrial);
            }

            // Add version and device info
            content.put("sw_version", AppConfig.getBuildNumber());
            content.put("device_id", AppConfig.getAppId());
            content.put("android_id", AppConfig.getAndroidId());
        }
        catch (JSONException e) {
            // On failure jsonBody keeps its previous value (null if never built), and content may
            // already hold some of the added keys.
            return;
        }
        // content is modified in place, so the caller's JSONObject also ends up holding the
        // session and device fields.
        this.jsonBody = content.toString();
    }

    /**
     * Compresses b into memory with the given format and quality (0–100 per Bitmap.compress),
     * Base64-encodes it and switches the request to multipart; b must not be null. Example:
     * CompressFormat.JPEG gives the header "Content-Type: image/JPEG", because the enum name is
     * used as it stands.
     */
    public void setBitmapPayload(Bitmap b, Bitmap.CompressFormat format, int compression) {
        // Create the payload
        ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream();
        b.compress(format, compression, byteArrayStream);
        multipartPayload = Base64.encodeToString(byteArrayStream.toByteArray(),
                Base64.DEFAULT);
        payloadContentType = "Content-Type: image/" + format.toString();
    }

    /**
     * If the file cannot be read, the error is logged and any earlier payload and content type
     * stay as they were.
     */
    void setFilePayload(File file) {
        byte[] content = null;
        try {
            content = Utility.readFileBytes(file);
        } catch (IOException e) {
            DebugLog.log(DebugLog.LogCategory.DATA, "HttpGraphRequest", "setMultiPartPayloadFile EXCEPTION e=" + e);
            return;
        }
        // The file bytes are Base64-encoded like the bitmap bytes, so the payload placed in the
        // string body is always text.
        multipartPayload = Base64.encodeToString(content, Base64.DEFAULT);
        payloadContentType = "Content-Type: text/plain; charset=UTF-8";
    }

    /**
     * Interface used as a callback for asynchronous requests to transmit
     * execution of a request and the results of that execution to client code.
     *
     */
    public interface ResponseCallback {
        public void onResponse(HttpGraphResponse2 response);
    }
}
