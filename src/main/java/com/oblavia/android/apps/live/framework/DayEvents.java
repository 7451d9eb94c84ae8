package com.oblavia.android.apps.live.framework;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Disk store of byte streams under string keys, one file per key in a folder named by tag. An
 * entry becomes visible only when its output stream is closed. An evictable store lives in the
 * cache directory and drops its oldest entries beyond the DiskCacheConfig limits; a store that is
 * not evictable lives in the files directory and keeps everything.
 */
public class DayEvents {

    /** Size limits of an evictable store. */
    public static final class DiskCacheConfig {
        private final long maxBytes = 1024L * 1024L * 8L;
        private final int maxFiles = 1024;
    }

    private final String tag;
    private final DiskCacheConfig config;
    private final boolean evictable;
    private final Object lock = new Object();

    public DayEvents(String tag, DiskCacheConfig config, boolean evictable) {
        this.tag = tag;
        this.config = config;
        this.evictable = evictable;
    }

    private File getDirectory() throws IOException {
        File base = evictable ? AppConfig.getCacheDir() : AppConfig.getFilesDir();
        if (base == null) {
            throw new IOException("no storage directory, AppConfig.init has not run");
        }
        File dir = new File(base, tag);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        IoHelper.TempFiles.register(dir);
        return dir;
    }

    private File fileFor(String key) throws IOException {
        // Keys are URLs or names with any characters, so the file is named by their hash.
        return new File(getDirectory(), Utility.md5Hex(key));
    }

    /** Returns null when the key has no entry. */
    public InputStream getInputStream(String key) throws IOException {
        File file = fileFor(key);
        synchronized (lock) {
            if (!file.isFile()) {
                return null;
            }
            return new FileInputStream(file);
        }
    }

    /** The entry is written to a temporary file and replaces the old one when the stream closes. */
    public BufferedOutputStream getOutputStream(String key) throws IOException {
        final File target = fileFor(key);
        final File temp = IoHelper.TempFiles.create(target.getParentFile());
        OutputStream out = new IoHelper.CallbackOutputStream(new FileOutputStream(temp), new IoHelper.CloseCallback() {
            @Override
            public void onClose() {
                commit(temp, target);
            }
        });
        return new BufferedOutputStream(out, 8192);
    }

    /**
     * Wraps input so that everything read from it is also written to the entry for key. The entry
     * is stored when the returned stream is closed.
     */
    public InputStream cacheInputStream(String key, InputStream input) throws IOException {
        final File target = fileFor(key);
        final File temp = IoHelper.TempFiles.create(target.getParentFile());
        final boolean[] failed = new boolean[1];
        final boolean[] complete = new boolean[1];
        final OutputStream copy = new BufferedOutputStream(new IoHelper.CallbackOutputStream(new FileOutputStream(temp), new IoHelper.CloseCallback() {
            @Override
            public void onClose() {
                if (complete[0]) {
                    commit(temp, target);
                } else {
                    temp.delete();
                }
            }
        }), 8192);
        return new FilterInputStream(input) {
            @Override
            public int read() throws IOException {
                try {
                    int b = super.read();
                    if (b >= 0) {
                        copy.write(b);
                    }
                    return b;
                } catch (IOException e) {
                    failed[0] = true;
                    throw e;
                }
            }

            @Override
            public int read(byte[] buffer, int off, int len) throws IOException {
                try {
                    int count = super.read(buffer, off, len);
                    if (count > 0) {
                        copy.write(buffer, off, count);
                    }
                    return count;
                } catch (IOException e) {
                    failed[0] = true;
                    throw e;
                }
            }

            @Override
            public void close() throws IOException {
                try {
                    // Whatever the caller did not read is copied, so the entry is complete.
                    byte[] rest = new byte[8192];
                    int count;
                    while (!failed[0] && (count = super.read(rest, 0, rest.length)) > 0) {
                        copy.write(rest, 0, count);
                    }
                    complete[0] = !failed[0];
                } finally {
                    Utility.closeQuietly(copy);
                    super.close();
                }
            }
        };
    }

    public void remove(String key) throws IOException {
        File file = fileFor(key);
        synchronized (lock) {
            file.delete();
        }
    }

    private void commit(File temp, File target) {
        synchronized (lock) {
            target.delete();
            if (!temp.renameTo(target)) {
                temp.delete();
                DebugLog.log(DebugLog.LogCategory.CACHE, "DayEvents", "commit failed tag=" + tag);
                return;
            }
            if (evictable) {
                trim(target.getParentFile());
            }
        }
    }

    /** Deletes the oldest entries until both limits hold. Called under lock. */
    private void trim(File dir) {
        // Entries are named by a 32-digit hash; temp files being written are left alone.
        File[] files = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File f) {
                return f.getName().length() == 32;
            }
        });
        if (files == null) {
            return;
        }
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        if (total <= config.maxBytes && files.length <= config.maxFiles) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        int count = files.length;
        for (File f : files) {
            if (total <= config.maxBytes && count <= config.maxFiles) {
                break;
            }
            total -= f.length();
            count--;
            f.delete();
        }
    }
}
