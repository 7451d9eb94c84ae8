package com.oblavia.android.apps.live.framework;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Simple image storage helper, for storing and loading bitmaps to disk.
 */
public class ImageStorage {
    private static final String TAG = "ImageStorage";

    private static final String PREFIX = "storedBitmap";

    private static volatile DayEvents cache;

    /**
     * Created on first use under the class lock. The volatile field makes the assigned instance
     * visible to other threads.
     */
    private static synchronized DayEvents getCache() {
        if (cache == null) {
             cache = new DayEvents(TAG, new DayEvents.DiskCacheConfig(), false);
        }
        return cache;
    }

    /**
     * Returns a storage identifying key for the passed in arguments.
     *
     * @param productId The affiliated product id
     * @param companyId The affiliated company id
     * @param timestamp The timestamp associated with the object
     * @return The key to pass into this class's methods to store, load, or
     * remove the image
     */
    public static String storedKey(long productId, int companyId,
                                   long timestamp) {

        // Locale.US keeps the digits ASCII. For example, (7, 3, 1000) gives
        // "storedBitmap_7_3_1000".
        return String.format(Locale.US, PREFIX + "_%d_%d_%d", productId, companyId,
                timestamp);
    }

    /**
     * Returns a storage identifying key for the passed in arguments.
     *
     * @param productId The affiliated product id
     * @param companyId The affiliated company id
     * @param name An identifying name for the image
     * @param timestamp The timestamp associated with the object
     * @return The key to pass into this class's methods to store, load, or
     * remove the image
     */
    public static String storedKeyWithTag(long productId, int companyId,
                                          String name, long timestamp) {

        // A null or empty name becomes "unkn", so (7, 3, null, 1000) gives
        // "storedBitmap_7_3_unkn_1000".
        if (Utility.isEmpty(name)) {
            name = "unkn";
        }

        return String.format(Locale.US, PREFIX + "_%d_%d_%s_%d", productId, companyId,
                name, timestamp);
    }

    public static boolean isStoredKey(String key) {
        if (Utility.isEmpty(key)) {
            return false;
        }

        // Checks the prefix without an underscore, so any key beginning with "storedBitmap"
        // matches, whether or not it has a tag.
        return key.startsWith(PREFIX);
    }

    /**
     * Stores a bitmap image.
     *
     * @param key The key where the bitmap will be stored
     * @param bitmap The bitmap to store
     * @return True if the bitmap was written, otherwise false
     */
    public static boolean storeBitmap(String key, Bitmap bitmap) {
        if (!Utility.isEmpty(key) && bitmap != null) {
            BufferedOutputStream outStream = null;
            // Always JPEG at quality 90, so any alpha channel is lost.
            Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;

            boolean result = false;

            try {
                outStream = getCache().getOutputStream(key);
                bitmap.compress(compressFormat, 90, outStream);
                // Success means only that compress returned without throwing. Its boolean result
                // is not checked.
                result = true;

            } catch (IOException ex) {
                DebugLog.log(DebugLog.LogCategory.DATA, TAG, "storeBitmap: EXCEPTION e=" + ex);
            } finally {
                Utility.closeQuietly(outStream);
            }

            return result;
        }
        return false;
    }

    /**
     * Loads a bitmap image, as specified by key.
     *
     * @param key The key that specifies the stored image
     * @return The bitmap or null if none was found
     */
    public static Bitmap loadBitmap(String key) {
        if (Utility.isEmpty(key)) {
            return null;
        }
        InputStream stream = null;
        Bitmap selectBitmap = null;
        try {
            stream = getCache().getInputStream(key);
            if (stream != null) {
                selectBitmap = BitmapFactory.decodeStream(stream);
            }
        } catch (IOException ex) {
            DebugLog.log(DebugLog.LogCategory.DATA, TAG, "getBitmap: EXCEPTION key=" + key
                    + " e=" + ex);
        } finally {
            Utility.closeQuietly(stream);
        }
        return selectBitmap;
    }

    /**
     * Removes an image from the storage, as specified by key.
     *
     * @param key The key that specifies the stored image
     */
    public static void removeBitmap(String key) {
        if (Utility.isEmpty(key)) {
            return;
        }
        try {
            // Every exception from removal is ignored, so callers get no sign that it failed.
            getCache().remove(key);
        } catch (Exception ignored) {

        }
    }
}
