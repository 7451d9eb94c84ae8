package com.oblavia.android.apps.live.framework;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.UUID;

/**
 * Stream and temp-file helpers for the file stores: an output stream that reports its close,
 * and temp files that are written first and renamed into place.
 */
public class IoHelper {

    public interface CloseCallback {
        void onClose();
    }

    /** Calls the callback once, after the wrapped stream is closed. */
    public static class CallbackOutputStream extends FilterOutputStream {
        private final CloseCallback callback;
        private boolean closed = false;

        public CallbackOutputStream(OutputStream _out, CloseCallback _callback) {
            super(_out);
            callback = _callback;
        }

        @Override
        public void write(byte[] _buffer, int _offset, int _length) throws IOException {
            out.write(_buffer, _offset, _length);
        }

        @Override
        public void close() throws IOException {
            if (closed) {
                return;
            }
            closed = true;
            try {
                super.close();
            } finally {
                if (callback != null) {
                    callback.onClose();
                }
            }
        }
    }

    /** Temp files live beside their targets, so the final rename stays on one file system. */
    public static class TempFiles {
        private static final String PREFIX = "tempfile_";
        private static final HashSet<String> registered = new HashSet<>();

        /** The first registration of a directory in a process deletes temp files left by an earlier run. */
        public static void register(File _dir) {
            if (_dir == null) {
                return;
            }
            synchronized (registered) {
                if (!registered.add(_dir.getAbsolutePath())) {
                    return;
                }
            }
            File[] leftovers = _dir.listFiles();
            if (leftovers == null) {
                return;
            }
            for (File f : leftovers) {
                if (f.getName().startsWith(PREFIX)) {
                    f.delete();
                }
            }
        }

        public static File create(File _dir) {
            return new File(_dir, PREFIX + UUID.randomUUID().toString());
        }
    }
}
