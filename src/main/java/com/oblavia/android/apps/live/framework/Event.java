package com.oblavia.android.apps.live.framework;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * File cache of server response texts for HttpGraphClient, one file per cache tag in the cache
 * directory. Ages are in milliseconds, taken from the time the entry was written; a negative
 * maximum age means the entry never expires.
 */
public class Event {

    private static final Object lock = new Object();

    private static File fileFor(String tag) {
        File base = AppConfig.getCacheDir();
        if (base == null || Utility.isEmpty(tag)) {
            return null;
        }
        File dir = new File(base, "httpgraph");
        dir.mkdirs();
        return new File(dir, Utility.md5Hex(tag));
    }

    /** Returns the cached text, or null when there is none or it is older than maxAge. */
    public static String readCache(String tag, long maxAge) {
        if (!isFresh(tag, maxAge)) {
            return null;
        }
        File file = fileFor(tag);
        synchronized (lock) {
            try {
                return new String(Utility.readFileBytes(file), StandardCharsets.UTF_8);
            } catch (IOException e) {
                DebugLog.log(DebugLog.LogCategory.CACHE, "HttpGraphCache", "readCache: EXCEPTION tag=" + tag + " e=" + e);
                return null;
            }
        }
    }

    public static void writeCache(String tag, String content) {
        File file = fileFor(tag);
        if (file == null || content == null) {
            return;
        }
        synchronized (lock) {
            File temp = new File(file.getPath() + ".tmp");
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(temp);
                out.write(content.getBytes(StandardCharsets.UTF_8));
                out.close();
                out = null;
                file.delete();
                temp.renameTo(file);
            } catch (IOException e) {
                DebugLog.log(DebugLog.LogCategory.CACHE, "HttpGraphCache", "writeCache: EXCEPTION tag=" + tag + " e=" + e);
            } finally {
                Utility.closeQuietly(out);
                temp.delete();
            }
        }
    }

    /** Age of the entry in milliseconds, or -1 when there is none. */
    public static long cacheAge(String tag) {
        File file = fileFor(tag);
        synchronized (lock) {
            if (file == null || !file.isFile()) {
                return -1;
            }
            return Math.max(0, System.currentTimeMillis() - file.lastModified());
        }
    }

    /** True when an entry exists and is not older than maxAge. */
    public static boolean isFresh(String tag, long maxAge) {
        long age = cacheAge(tag);
        if (age < 0) {
            return false;
        }
        return maxAge < 0 || age <= maxAge;
    }

    public static void clear(String tag) {
        File file = fileFor(tag);
        if (file == null) {
            return;
        }
        synchronized (lock) {
            file.delete();
        }
    }
}
