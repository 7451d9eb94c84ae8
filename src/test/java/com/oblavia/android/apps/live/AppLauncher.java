package com.oblavia.android.apps.live;

import java.io.File;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the app as its user would, in its host Robolectric: Robolectric boots the Application named in
 * the manifest, then the manifest's MAIN/LAUNCHER activity is started.
 * <pre>
 *   AppLauncher png    [out.png]      -> AppLaunch: writes a PNG of the window (activity + dialog)
 *   AppLauncher window [seconds]      -> AppWindow: shows it in a Swing window (needs DISPLAY, e.g. Xvfb),
 *                                        mouse clicks are sent to the app as touch events; 0 = until closed
 * </pre>
 */
public final class AppLauncher {
    public static void main(String[] args) {
        String mode = args.length > 0 ? args[0] : "png";
        Class<?> entry;
        if ("window".equals(mode)) {
            System.setProperty("window.seconds", args.length > 1 ? args[1] : "0");
            // under Robolectric a JFrame threw HeadlessException although DISPLAY was set;
            // AWT caches its first answer, so settle it here, before Robolectric starts
            System.setProperty("java.awt.headless", "false");
            if (java.awt.GraphicsEnvironment.isHeadless()) {
                throw new IllegalStateException("no display: set DISPLAY (e.g. Xvfb :99 and DISPLAY=:99)");
            }
            entry = AppWindow.class;
        } else {
            System.setProperty("launch.out", new File(args.length > 1 ? args[1] : "target/app-screen.png").getAbsolutePath());
            entry = AppLaunch.class;
        }
        StubBackend.ensureRunning();
        Result result = new JUnitCore().run(entry);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.out.println(result.wasSuccessful() ? "app exited normally" : "launch failed");
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
