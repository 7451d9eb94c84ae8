package com.oblavia.android.apps.live.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.oblavia.android.apps.live.Tech149Session;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.ImageCache;
import com.oblavia.android.apps.live.framework.ThrottledExecutor;
import com.oblavia.android.apps.live.framework.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Project class to download image asynchronously 
 */
public class ImageDownloader {
  /**
   * Callbacks are always posted through this main-thread handler.
   */
  private static final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Network downloads run up to 8 at a time and local cache lookups 2 at a time.
   */
  private static final ThrottledExecutor downloadQueue = new ThrottledExecutor(8);
  private static final ThrottledExecutor fetchQueue = new ThrottledExecutor(2);  //for local lookup
  /**
   * Holds at most one entry per key. All access holds the map's own lock, because the executors'
   * threads read and remove entries.
   */
  private static final Map<RequestKey,PendingEntry> pendingRequests = new HashMap();

  /**
   * Cancel any image download in progress for an image request. If the task already
   * started, its result is dropped instead of delivered.
   */
  static void cancelRequest(ImageRequest request) {
    if (request == null) {
      DebugLog.log(DebugLog.LogCategory.HTTP, "ImageDownload", "cancelRequest: request=null");
      return;
    }
    RequestKey key = new RequestKey(request.getUrl(), "ImageCallerTag");
    synchronized (pendingRequests) {
      PendingEntry entry = pendingRequests.get(key);
      if (entry != null) {
        //cancel() returns true if task still pending in queue
        if (entry.future.cancel())
          pendingRequests.remove(key);
        else
          entry.cancelled = true;
      }
    }
  }

  /** 
   * Download an image from the request's url synchronously (blocks the calling thread).
   * @return the decoded bitmap, resized if the request has a max size, and any IOException that occurred
   */
  public static DownloadResult download(ImageRequest request) {
    HttpURLConnection connection = null;
    InputStream imageIn = null;
    IOException imageEx = null;
    Bitmap bm = null;
    URL url = request.getUrl();
    try {
      long startTime = System.currentTimeMillis();
      connection = (HttpURLConnection) url.openConnection();
      connection.setConnectTimeout(30000);
      connection.setReadTimeout(60000);
      Tech149Session session = Tech149Session.getActiveSession();
      if (session != null) {
        // These headers are sent only while a session is active. Without one the request goes out
        // bare.
        connection.setRequestProperty("X-Tech149-Authorization", "Bearer " + session.getSessionToken());
        connection.setRequestProperty(
          "X-Tech149-DeviceId", AppConfig.getAppId());
        connection.setRequestProperty("X-Tech149-DeviceOS", "aOS");
        connection.setRequestProperty(
          "X-Tech149-AppVersion", AppConfig.getAndroidId());
      }
      int httpStatus = connection.getResponseCode();
      // A non-200 status yields a null bitmap with a null error, so callers can't tell it apart
      // from an undecodable image by the error alone.
      if (httpStatus != HttpURLConnection.HTTP_OK) {
        Utility.logHttpErrorStream(connection, "ImageDownload", url, System.currentTimeMillis() - startTime);
      } else {
        imageIn = ImageCache.cacheAndOpen(connection);
        bm = BitmapFactory.decodeStream(imageIn);
        long durationMs = System.currentTimeMillis() - startTime;
        DebugLog.log(DebugLog.LogCategory.HTTP, "ImageDownload",
            "Downloaded: " + url + " haveBm=" + (bm != null) +
            " duration=" + durationMs);
      }
    } catch (IOException e) {
      imageEx = e;
    } finally {
      // The stream and connection are released before any resizing, whatever path was taken.
      Utility.closeQuietly(imageIn);
      Utility.disconnectConnection(connection);
    }
    if (request.getMaxSize() > 0)
      bm = Utility.resizeBitmapSquare(bm, request.getMaxSize());
    return new DownloadResult(bm, imageEx);
  }
    
  static private void deliverDownload(RequestKey key) {
    ImageRequest request = getPendingRequest(key);
    if (request != null) {
      DownloadResult result = download(request);
      deliver(key, result.error, result.bitmap);
    } else
      removePending(key);
  }

  /** 
   * Load an image from the local cache or the url on a background thread.
   * The result is delivered to the request's callback on the main thread.
   */
  public static void downloadAsync(ImageRequest request) {
    if (request == null) {
      DebugLog.log(DebugLog.LogCategory.HTTP, "ImageDownload", "downloadAsync: request=null");
      return;
    }
    RequestKey key = new RequestKey(request.getUrl(), "ImageCallerTag");
    synchronized (pendingRequests) {
      PendingEntry entry = pendingRequests.get(key);
      if (entry != null) {
        DebugLog.log(DebugLog.LogCategory.HTTP, "ImageDownload", "ImageDownload found goodie in pending request list:  " + key.url);
        // The newest request replaces the older one, so only its callback receives the result, and
        // a previous cancel is undone.
        entry.request = request;
        entry.cancelled = false;
        // Move the task to the front of the queue for new priority
        entry.future.moveToFront();
      } else {
        queueDownload(request, key);
      }
    }
  }

  /**
   * Queue a task that tries the local cache first and falls back to a network download.
   */
  static private void queueDownload(ImageRequest request, RequestKey key) {
    submit(request, key, fetchQueue, new LocalLoadTask(key));
  }

  /** Queue a network download of the request on the download queue.
   */
  static private void enqueueDownload(ImageRequest request, RequestKey key) {
    DebugLog.log(DebugLog.LogCategory.HTTP, 2, "ImageDownload", "enqueueDownload url=" + key.url);
    submit(request, key, downloadQueue, new NetworkLoadTask(key));
  }

  /**
   * Push an image task on a background queue, and retain the request as pending until the
   * result is delivered.
   * @param request the pending request whose callback receives the result on the main thread
   * @param key url and tag used to hold the request
   * @param task runnable task to perform the work
   */
  static private void submit(ImageRequest request, RequestKey key, ThrottledExecutor executor, Runnable task) {
    // The entry is stored and the future assigned under the lock. A task that starts at once waits
    // in getPendingRequest until both are in place.
    synchronized (pendingRequests) {
      PendingEntry entry = new PendingEntry();
      entry.request = request;
      pendingRequests.put(key, entry);
      entry.future = executor.submit(task);
    }
  }
  
  static private ImageRequest getPendingRequest(RequestKey key) {
    ImageRequest result = null;
    synchronized (pendingRequests) {
      PendingEntry entry = pendingRequests.get(key);
      if (entry != null)
        result = entry.request;
    }
    return result;
  }

  static private Bitmap decodeScaled(URL url, BitmapFactory.Options options, int maxSize) {
    InputStream imageIn = ImageCache.openStream(url);
    Bitmap result = BitmapFactory.decodeStream(imageIn, null, options);
    Utility.closeQuietly(imageIn);
    result = Utility.resizeBitmapSquare(result, maxSize);
    return result;
  }

  private static class RequestKey {
    URL url;
    Object tag;

    RequestKey(URL url, Object tag) {
      this.url = url;
      this.tag = tag;
    }

    @Override
    public boolean equals(Object o) {
      boolean result = false;
      if (o instanceof RequestKey) {
        RequestKey other = (RequestKey)o;
        // Keys match only when they hold the same URL object and the same tag object. The tag is
        // always the one string literal, so matching depends on the request's URL instance.
        if ((other.url == url) && (other.tag == tag))
          result = true;
      }
      return result;
    }

    @Override
    public int hashCode() {
      int result = 29;
      result = 37 * result + url.hashCode();
      result = 37 * result + tag.hashCode();
      return result;
    }
  }

  private static class PendingEntry {
    ImageRequest request;
    ThrottledExecutor.TaskHandle future;
    boolean cancelled;
  }

  private static class LocalLoadTask implements Runnable {
    private final RequestKey key;

    LocalLoadTask(RequestKey key) {
      this.key = key;
    }

    @Override
    public void run() {
      decodeOrEnqueue(key);
    }
  }

  private static class NetworkLoadTask implements Runnable {
    private final RequestKey key;

    NetworkLoadTask(RequestKey key) {
      this.key = key;
    }

    @Override
    public void run() {
      deliverDownload(key);
    }
  }

  private static void deliver(RequestKey key, Exception ex, Bitmap bitmap) {
    // Removing first means a later downloadAsync for the same key starts a fresh task.
    PendingEntry entry = removePending(key);
    if (entry == null || entry.cancelled)
      return; // already cancelled or not in map
    ImageRequest request = entry.request;
    final ImageRequest.Callback callback = request.getCallback();
    if (callback == null)
      return;
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        ImageResult result = new ImageResult(request, ex, bitmap);
        callback.onResult(result);
      }
    });
  }

  /**
   * Decode the request's image from a locally opened stream, resized if the request has a max size.
   * @return the result, or null if no stream could be opened.
   */
  public static DownloadResult decodeFromStream(ImageRequest request) {
    DownloadResult result = null;
    InputStream imageIn = ImageCache.openStream(request.getUrl());
    if (imageIn != null) {
      Bitmap bitmap;
      int maxSize = request.getMaxSize();
      if (maxSize <= 0) {
        bitmap = BitmapFactory.decodeStream(imageIn, null, null);
        Utility.closeQuietly(imageIn);
      } else {
        // Sizing the sample reads the stream, so the stream is closed and the image is opened
        // again for the real decode.
        BitmapFactory.Options options =
            Utility.getSampleOptionsForStream(imageIn, maxSize, false, false);
        Utility.closeQuietly(imageIn);
        bitmap = decodeScaled(request.getUrl(), options, maxSize);
      }
      result = new DownloadResult(bitmap, null);
    }
    return result;
  }
  
  /**
   * Deliver the locally decoded image if there is one, otherwise queue a network download
   * unless the request was cancelled.
   * @param key image url and tag of the pending request
   */
  static private void decodeOrEnqueue(RequestKey key) {
    ImageRequest request = getPendingRequest(key);
    if (request == null) {
      removePending(key);
      return;
    }
    DownloadResult result = decodeFromStream(request);
    if (result != null)
      deliver(key, result.error, result.bitmap);
    else {
      // The entry is taken out before the network task re-adds it. The network download uses the
      // entry's latest request.
      synchronized (pendingRequests) {
        PendingEntry entry = removePending(key);
        if ((entry != null) && !entry.cancelled)
          enqueueDownload(entry.request, key);
      }
    }
  }

  static private PendingEntry removePending(RequestKey key) {
    synchronized (pendingRequests) {
      return pendingRequests.remove(key);
    }
  }

  public static class DownloadResult {
    final Bitmap bitmap;
    final Exception error;

    DownloadResult(Bitmap bitmap, Exception error) {
      this.bitmap = bitmap;
      this.error = error;
    }
  }
}
