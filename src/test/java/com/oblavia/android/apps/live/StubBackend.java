package com.oblavia.android.apps.live;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Starts stubs/backend.py, the local stand-in for the app's own backend, for tests and the launcher.
 * {@link #ensureRunning()} starts it as a child process when its port is not listening yet, waits until
 * it listens and stops it at JVM exit. The JVM reaches it as an HTTP proxy with its own trust store
 * (http(s).proxyHost/Port and javax.net.ssl.trustStore, set by Surefire's argLine and the exec plugin;
 * set here too when missing). Call it before the first network request, e.g. in a @BeforeClass.
 */
public final class StubBackend {
    private static final String HOST = "127.0.0.1";
    private static final int DEFAULT_PORT = 18443;
    private static Process process;

    private StubBackend() {
    }

    public static synchronized void ensureRunning() {
        File root = projectRoot();
        int port = Integer.getInteger("https.proxyPort", DEFAULT_PORT);
        setIfMissing("http.proxyHost", HOST);
        setIfMissing("http.proxyPort", String.valueOf(port));
        setIfMissing("https.proxyHost", HOST);
        setIfMissing("https.proxyPort", String.valueOf(port));
        setIfMissing("javax.net.ssl.trustStore", new File(root, "target/stubs/truststore.p12").getAbsolutePath());
        setIfMissing("javax.net.ssl.trustStorePassword", "stubpass");
        if (isListening(port)) {
            return;
        }
        if (process == null || !process.isAlive()) {
            // the stub keeps its certificate and trust store beside the trust store the JVM was given
            File stateDir = new File(System.getProperty("javax.net.ssl.trustStore")).getParentFile();
            File log = new File(stateDir, "backend.log");
            log.getParentFile().mkdirs();
            ProcessBuilder pb = new ProcessBuilder(System.getProperty("stub.python", "python3"),
                    new File(root, "stubs/backend.py").getPath(), "--port", String.valueOf(port), "--bind", HOST,
                    "--state-dir", stateDir.getPath());
            pb.directory(root);
            pb.redirectErrorStream(true);
            pb.redirectOutput(ProcessBuilder.Redirect.appendTo(log));
            try {
                process = pb.start();
            } catch (IOException e) {
                throw new IllegalStateException("cannot start stubs/backend.py: " + e, e);
            }
            final Process started = process;
            Runtime.getRuntime().addShutdownHook(new Thread(started::destroy, "stub-backend-stop"));
        }
        long deadline = System.currentTimeMillis() + 60000;
        while (!isListening(port)) {
            if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("stub backend did not start, see target/stubs/backend.log");
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("interrupted while waiting for the stub backend", e);
            }
        }
    }

    private static boolean isListening(int port) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(HOST, port), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void setIfMissing(String key, String value) {
        if (System.getProperty(key) == null) {
            System.setProperty(key, value);
        }
    }

    /** The folder holding stubs/backend.py: the working directory or one of its parents. */
    private static File projectRoot() {
        File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
        for (File d = dir; d != null; d = d.getParentFile()) {
            if (new File(d, "stubs/backend.py").isFile()) {
                return d;
            }
        }
        throw new IllegalStateException("stubs/backend.py not found above " + dir);
    }
}
