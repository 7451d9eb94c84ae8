/*
 * Keeps downloaded streams and bitmaps in one disk store, shared by all callers and created on
 * first use by getCache. cacheAndOpen passes a successful HTTP response through the store and
 * returns the stream the store gives back. openStream reads an entry back by URL, and cacheBitmap
 * and loadBitmap write and read JPEG bitmaps under keys built by cacheKey. All methods are static;
 * store failures are logged or swallowed, and only I/O errors from the connection itself in
 * cacheAndOpen reach the caller.
 */
package com.oblavia.android.apps.live.framework;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class ImageCache {
    private static final String TAG = "ImageCache";
    /**
     * volatile, together with the synchronized getCache, means the store is built once and every
     * thread sees the same instance.
     */
    private static volatile DayEvents cache;

    // Disconnects the connection once the stream is closed
    private final static class ConnectionInputStream extends BufferedInputStream {

        HttpURLConnection con;

        ConnectionInputStream(InputStream in, HttpURLConnection con) {
            super(in, 8192);
            this.con = con;
        }

        @Override
        public void close() throws IOException {
            // The buffered and underlying streams are closed before the connection is dropped.
            super.close();
            Utility.disconnectConnection(con);
        }
    }

    public static InputStream openStream(URL url) {
        if (url == null) {
            return null;
        }
        InputStream stream = null;
        try {
            // An IOException from the store gives null, the same result as a null URL.
            stream = getCache().getInputStream(url.toString());
        } catch (IOException ignored) {

        }
        return stream;
    }

    public static InputStream cacheAndOpen(HttpURLConnection urlConnection) throws IOException {
        // Any status other than 200, including 304 or 206, returns null without reading the body.
        if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            return null;
        }
        URL url = urlConnection.getURL();
        InputStream stream = urlConnection.getInputStream();
        try {
            // If the store throws, the caller still gets the body through the plain connection
            // stream obtained above.
            stream = getCache().cacheInputStream(url.toString(), new ConnectionInputStream(stream, urlConnection));
        } catch (IOException e) {

        }
        return stream;
    }

    public static boolean isCacheKey(String key) {
        if (Utility.isEmpty(key)) {
            return false;
        }
        // Example: "cachedBitmap_5_2_unkn_100" matches, while "cachedBitmapX" does not, because
        // the underscore is part of the test.
        return key.startsWith(PREFIX + "_");
    }

    public static Bitmap loadBitmap(String key) {
        if (Utility.isEmpty(key)) {
            return null;
        }
        InputStream stream = null;
        Bitmap selectBitmap = null;
        try {
            stream = getCache().getInputStream(key);
            if (stream != null) {
                // decodeStream returns null for data it cannot decode, so a corrupt entry yields
                // null just as a miss does.
                selectBitmap = BitmapFactory.decodeStream(stream);
            }
        } catch (IOException ex) {
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            DebugLog.log(DebugLog.LogCategory.DATA, TAG, "Could not read cached bitmap, key=" + key + " e=" + sw.toString());
        } finally {
            Utility.closeQuietly(stream);
        }
        return selectBitmap;
    }

    public static boolean cacheBitmap(String key, Bitmap bitmap) {
        if (!Utility.isEmpty(key) && bitmap != null) {
            BufferedOutputStream outStream = null;
            Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;

            boolean result = false;

            try {
                outStream = getCache().getOutputStream(key);
                // Always JPEG at quality 90, so any transparency in the bitmap is not kept.
                bitmap.compress(compressFormat, 90, outStream);
                // true means the store opened an output stream and compress returned without
                // throwing.
                result = true;
            } catch (IOException ex) {
                StringWriter sw = new StringWriter();
                ex.printStackTrace(new PrintWriter(sw));
                DebugLog.log(DebugLog.LogCategory.DATA, TAG, "Could not cache bitmap, e=" + sw.toString());
            } finally {
                // Closing flushes the BufferedOutputStream; without it, the last buffered bytes
                // might not reach the store.
                Utility.closeQuietly(outStream);
            }

            return result;
        }
        return false;
    }

    private static final String PREFIX = "cachedBitmap";

    /**
     * Example: cacheKey(5, 2, null, 100) gives "cachedBitmap_5_2_unkn_100", since a null or empty
     * url becomes "unkn"; Locale.US keeps the digits ASCII whatever the device locale.
     */
    public static String cacheKey(long id, int networkId, String url, long timestamp) {
        if (Utility.isEmpty(url)) {
            url = "unkn";
        }

        return String.format(Locale.US, PREFIX + "_%d_%d_%s_%d", id, networkId, url, timestamp);
    }

    private static synchronized DayEvents getCache() {
        if (cache == null) {
            cache = new DayEvents(TAG, new DayEvents.DiskCacheConfig(), true);
        }
        return cache;
    }
}
