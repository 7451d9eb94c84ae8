/*
 * Sends POST requests to the server, either blocking on the calling thread or asynchronously
 * through a shared throttled queue. Asynchronous requests are tracked in pendingRequests by URL
 * and tag. A RequestRunner looks up the latest request for its key when it starts and calls
 * performRequest. deliverResult then removes the entry and posts the callback to the main thread.
 * performRequest serves from the cache when a cache tag is given and a fresh entry exists.
 * Otherwise it opens a new connection per attempt and retries on stream failures. It writes
 * successful non-empty bodies back to the cache under the same tag.
 */
package com.oblavia.android.apps.live.framework;

import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Manager for making HTTP(S) requests to the server.
 * It keeps a queue of requests to execute.
 * It keeps the identifiers for an in progress request.
 * Processes callback messages.
 *
 */
public class HttpGraphClient {
    // A list of pending requests
    private static final Map<RequestKey, PendingRequest> pendingRequests = new HashMap<>();
    /**
     * Callbacks are posted through this handler, so onResponse always runs on the main thread
     * whatever thread finished the request.
     */
    private static final android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());

    // Executor limiting the number of in-progress requests.
    private static ThrottledExecutor requestQueue = null;

    public static void clearCache(String tag) {
        // Delegates to Event.clear for the given tag.
        Event.clear(tag);
    }

    private static void enqueueRequest(HttpGraphRequest req, RequestKey requestKey, ThrottledExecutor targetExecutor, Runnable targetRunnable) {
        // The whole block holds the map's lock, and the entry is stored before submit. A runner
        // that the executor starts at once therefore waits at its own synchronized read until the
        // entry is in place.
        synchronized (pendingRequests) {
            PendingRequest pendingRequest = new PendingRequest();
            pendingRequest.request = req;
            pendingRequests.put(requestKey, pendingRequest);
            DebugLog.log(DebugLog.LogCategory.HTTP, "HttpGraph", req.getRequestId() + ": Enqueuing a request: " + requestKey.url);
            pendingRequest.cancelHandle = targetExecutor.submit(targetRunnable);
        }
    }

    /**
     * Handle a request to get graph data from the server.
     *
     * Note: If a request for the same URL is already pending, the request is replaced and
     * moved to the front of the queue, but not reenqueued.
     *
     * @param req The request information object.
     * @return requestKey data needed to get the response; may be null.
     */
    public static RequestKey submitAsync(HttpGraphRequest req) {
        if (req == null)
            return null;

        // Timing restarts here even when an already pending entry is reused.
        req.restartTiming();

        final RequestKey requestKey = new RequestKey(req.getUrl(), "GraphCallerTag");
        synchronized (pendingRequests) {
            PendingRequest pendingRequest = pendingRequests.get(requestKey);
            // A pending entry for the same key gets the new request. If its runner has not read
            // the request yet, the new request is the one executed. If it already has, the old
            // request runs but the new request's callback receives the response. moveToFront only
            // moves a task that has not started.
            if (pendingRequest != null) {
                DebugLog.log(DebugLog.LogCategory.HTTP, "HttpGraph", "HttpGraph found goodie in pending request list:  " + requestKey.url);
                pendingRequest.request = req;
                pendingRequest.superseded = false;
                pendingRequest.cancelHandle.moveToFront();
            } else {
                // The queue is created lazily inside the map lock, so only one instance is ever
                // built; it allows 8 requests in flight.
                if (requestQueue == null) {
                    requestQueue = new ThrottledExecutor(8);
                }
                enqueueRequest(req, requestKey, requestQueue, new RequestRunner(requestKey));
            }
        }
        // The key is returned for both a new and a reused entry, and callers can pass it to
        // isPending.
        return requestKey;
    }

    /**
     * Execute a blocking request without using the cache.
     *
     * @param req HttpGraph request descriptor
     */
    public static HttpGraphResponse2 executeSync(HttpGraphRequest req) {
        // A null cache key disables both the cache read and the cache write.
        return executeBlockingWithCache(req, null, 0);
    }

    /**
     * Internally convert this to a call to executeBlockingWithCache.
     */
    public static HttpGraphResponse2 executeSyncCached(HttpGraphRequest req, String cacheKey) {
        // Passes the cache key with a fixed max age to executeBlockingWithCache.
        return executeBlockingWithCache(req, cacheKey, -275);
    }

    /**
     *
     * @param cacheReadKey  Tag to use for cache checking/storage, e.g. not cached if null.
     */
    public static HttpGraphResponse2 executeBlockingWithCache(HttpGraphRequest req, String cacheReadKey, long cacheMaxAgeSeconds) {
        // Runs on the calling thread; a null request returns null rather than a response object.
        if (req == null)
            return null;

        req.restartTiming();
        DebugLog.log(DebugLog.LogCategory.HTTP, "HttpGraph", req.getRequestId() + ": Executing a blocking request: " + req.getUrl());
        return performRequest(req, cacheReadKey, cacheMaxAgeSeconds);
    }


    private static void runPendingRequest(RequestKey requestKey) {
        HttpGraphRequest request;
        synchronized (pendingRequests) {
            // Only the lookup holds the lock; the network call below runs unlocked, so other
            // submissions are not blocked during I/O. The request's own cache tag and max age
            // decide caching here.
            request = pendingRequests.get(requestKey).request;
        }
        HttpGraphResponse2 resp = performRequest(request, request.getCacheTag(), request.getCacheMaxAge());
        deliverResult(requestKey, resp);
    }

    /**
     * Make a generic HTTP POST request on the URL in the given request.
     *
     * @param req     HttpGraphRequest
     * @param cacheTagForRead Tag for reading and writing the cache; not cached if null.
     * @param cacheMaxAgeSeconds maximum age of a cached response
     * @return the response
     */
    private static HttpGraphResponse2 performRequest(HttpGraphRequest req, String cacheTagForRead, long cacheMaxAgeSeconds) {

        // Check the Cache before Trying to make a network connection.
        if (cacheTagForRead != null) {
            // A non-empty cached body within the max age ends the call with no network access, and
            // a hit is not written back. The response carries no exception, and onResult receives
            // the cache age.
            String json = Event.readCache(cacheTagForRead, cacheMaxAgeSeconds);
            boolean isSucc = !Utility.isEmpty(json);
            long age = (isSucc) ? Event.cacheAge(cacheTagForRead) : -1;
            DebugLog.log(DebugLog.LogCategory.EXTDEBUG, "HttpGraph", "execute: Trying to read cache key=" + cacheTagForRead
                    + " cacheMaxAge=" + cacheMaxAgeSeconds + " cacheAge=" + age + " isSucc=" + isSucc);
            if (!Utility.isEmpty(json)) {
                req.markEnd();
                HttpGraphResponse2 resp = new HttpGraphResponse2(req, null, json);
                resp.onResult(true, Event.cacheAge(cacheTagForRead));

                return resp;
            }
        }

        // With no connection, the response carries neither a body nor an exception.
        if (!NetworkMonitor.isConnected2()) {
            DebugLog.log(DebugLog.LogCategory.HTTP, "HttpGraph", req.getRequestId() + ": No connection for: " + req.getUrl());
            req.markEnd();
            return new HttpGraphResponse2(req, null, null);
        }

        String responseBody = null;
        HttpURLConnection urlConnection = null;
        IOException ioex = null;
        int retryCnt = 0;
        boolean keepGoing;
        BufferedInputStream is = null;
        BufferedOutputStream output = null;
        // This 2048-byte copy buffer is reused across all attempts.
        byte data[] = new byte[2048];
        do {
            try {
                // Request type 112 gets a longer read timeout.
                int read_timeout = 60000;
                if (req.getRequestType() == 112) {
                    read_timeout = 120000;
                }
                // Each attempt opens a fresh connection; chunked mode with 0 uses the default
                // chunk size, so the body length need not be known.
                urlConnection = (HttpURLConnection) req.getUrl().openConnection();
                urlConnection.setConnectTimeout(30000);
                urlConnection.setReadTimeout(read_timeout);
                urlConnection.setChunkedStreamingMode(0);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", req.getContentType());
                if (retryCnt > 0) {
                    // Retries do not reuse a kept-alive connection.
                    urlConnection.setRequestProperty("Connection", "close");
                }

                // Send the request body to the server.
                is = new BufferedInputStream(req.getContentStream());
                // The request body is copied until read reports end of stream. Both streams are
                // closed before the response code is read, so the full body has been sent.
                output = new BufferedOutputStream(urlConnection.getOutputStream());
                for (; ; ) {
                    int count = is.read(data);
                    if (count <= 0) {
                        break;
                    }
                    output.write(data, 0, count);
                }
                Utility.closeQuietly(is);
                Utility.closeQuietly(output);

                // Read the response back from the server.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    is = new BufferedInputStream(urlConnection.getInputStream());
                    InputStreamReader reader = null;
                    // The response is decoded as UTF-8 in 2048-character blocks and joined into
                    // one string.
                    reader = new InputStreamReader(is, "UTF-8");
                    StringBuilder sbResponse = new StringBuilder();
                    int count;
                    for (; ; ) {
                        char[] cbuf = new char[2048];
                        count = reader.read(cbuf, 0, 2048);
                        if (count <= 0) {
                            break;
                        }
                        sbResponse.append(cbuf, 0, count);
                    }
                    responseBody = sbResponse.toString();
                    // Save to the cache
                    if (!Utility.isEmpty(responseBody) && cacheTagForRead != null) {
                        Event.writeCache(cacheTagForRead, responseBody);
                    }
                    Utility.closeQuietly(reader);
                } else {
                    // A non-OK status only logs the error stream. responseBody stays null, ioex is
                    // cleared and no retry happens.
                    URL url = req.getUrl();

                    Utility.logHttpErrorStream(urlConnection, "HttpGraph", url, -1L);
                }
                ioex = null;
                // Successful finish.  Do not retry.
                keepGoing = false;
            } catch (EOFException eofex) {
                // An EOF adds one to the retry count. With only EOF failures there are five
                // attempts in all, the fifth failure giving a count of 5 and stopping.
                ++retryCnt;
                ioex = eofex;
                if (retryCnt < 5) {
                    DebugLog.log(DebugLog.LogCategory.HTTP, "HttpGraph", "HttpGraph retrying after EOF exception. retryCnt=" + retryCnt);
                    keepGoing = true;
                } else {
                    DebugLog.log(DebugLog.LogCategory.HTTP, "HttpGraph", "HttpGraph encountered an EOF exception. retryCnt=" + retryCnt);
                    keepGoing = false;
                }
            } catch (IOException ex) {
                ioex = ex;
                // An IO exception counts as three retries.
                retryCnt += 3;
                if (retryCnt < 5) {
                    DebugLog.log(DebugLog.LogCategory.HTTP, "HttpGraph", "HttpGraph retrying after IO exception. retryCnt=" + retryCnt / 3);
                    keepGoing = true;
                } else {
                    DebugLog.log(DebugLog.LogCategory.HTTP, "HttpGraph", "HttpGraph encountered an IO exception. retryCnt=" + retryCnt + " exception=" + ioex);
                    keepGoing = false;
                }
            } finally {
                // Streams are closed and the connection disconnected after every attempt, whether
                // it succeeded or threw.
                Utility.closeQuietly(is);
                Utility.closeQuietly(output);
                Utility.closeQuietly(is);
                Utility.disconnectConnection(urlConnection);
            }
        } while (keepGoing);
        req.markEnd();
        // ioex holds the last attempt's exception, or null after a success, a non-OK status or an
        // empty read.
        return new HttpGraphResponse2(req, ioex, responseBody);
    }


    public static boolean isPending(RequestKey requestKey) {
        // A request counts as pending from enqueueRequest until deliverResult removes it, which
        // happens before the callback is posted.
        if (requestKey == null) {
            return false;
        }
        PendingRequest pendingRequest;
        synchronized (pendingRequests) {
            pendingRequest = pendingRequests.get(requestKey);
        }
        return (pendingRequest != null);
    }

    private static void deliverResult(RequestKey requestKey, final HttpGraphResponse2 response) {
        // The entry is removed before the callback is posted. A submitAsync for the same key after
        // this point therefore creates a new entry and a new run instead of reusing this one.
        final PendingRequest pendingRequest = removePending(requestKey);
        // Nothing is delivered when the entry is marked superseded or has no callback.
        if (pendingRequest != null && !pendingRequest.superseded) {
            final HttpGraphRequest.ResponseCallback callback = pendingRequest.request.getCallback();
            if (callback != null) {
                mainHandler.post(new Runnable() {
                    public void run() {
                        callback.onResponse(response);
                    }
                });
            }
        }
    }

    private static PendingRequest removePending(RequestKey requestKey) {
        synchronized (pendingRequests) {
            return pendingRequests.remove(requestKey);
        }
    }

    public static class RequestKey {
        /**
         * Keys compare url and tag by reference in equals, and the hash combines their hash codes.
         */
        URL url;
        Object tag;

        RequestKey(URL url, Object tag) {
            this.url = url;
            this.tag = tag;
        }

        @Override
        public boolean equals(Object o) {
            return o != null && o instanceof RequestKey && ((RequestKey) o).url == url && ((RequestKey) o).tag == tag;
        }

        @Override
        public int hashCode() {
            return (1073 + url.hashCode()) * 37 + tag.hashCode();
        }

    }

    private static class PendingRequest {
        /**
         * This holds the latest request submitted for the key; runner, callback and cache settings
         * are all read from it.
         */
        HttpGraphRequest request;
        boolean superseded;
        /**
         * This handle lets a repeated submitAsync move the still-waiting task to the front.
         */
        ThrottledExecutor.TaskHandle cancelHandle;
    }

    private static class RequestRunner implements Runnable {
        /**
         * The runner keeps the key rather than the request, so it executes whichever request is
         * stored for the key when it starts.
         */
        private RequestKey key;

        RequestRunner(RequestKey key) {
            this.key = key;
        }

        public void run() {
            HttpGraphClient.runPendingRequest(key);
        }
    }
}
