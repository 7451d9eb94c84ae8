/*
 * Runs the app under Robolectric and mirrors it in a Swing window. The test thread renders the
 * activity to a Bitmap and copies it into a BufferedImage that the panel paints. Mouse clicks on
 * the panel are queued on the Swing thread and replayed on the test thread as touch events, either
 * on the activity or on the top dialog. The click queue, the one-element arrays and the closed
 * flag are the state the two threads share. The loop stops when the window closes or when the
 * optional time limit passes, and then disposes the frame.
 */
package com.oblavia.android.apps.live;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * A poor man's simulator: the app runs on this (Robolectric main) thread, a Swing window shows its
 * rendering and turns mouse clicks into touch events. Run through {@link AppLauncher} with a DISPLAY.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = com.oblavia.android.apps.live.stubs.ShadowPdfDocument.class)
public class AppWindow {

    @Test
    public void run() throws Exception {
        Activity activity = AppLaunch.startLauncherActivity();
        BlockingQueue<int[]> clicks = new LinkedBlockingQueue<>();
        // One-element arrays let the Swing lambdas and the loop share values, because a lambda may
        // only capture effectively final locals. The loop swaps shown[0] each pass and
        // paintComponent reads it.
        BufferedImage[] shown = {toImage(AppLaunch.render(activity))};
        boolean[] closed = {false};
        JFrame[] frame = new JFrame[1];
        // invokeAndWait builds the frame on the Swing thread and returns only afterwards, so
        // frame[0] is set before the loop repaints through it.
        SwingUtilities.invokeAndWait(() -> {
            JPanel panel = new JPanel() {
                @Override protected void paintComponent(Graphics g) {
                    super.paintComponent(g);
                    g.drawImage(shown[0], 0, 0, null);
                }
            };
            // The panel takes the size of the first rendered frame, so a click's panel coordinates
            // fall on the same bitmap pixel.
            panel.setPreferredSize(new Dimension(shown[0].getWidth(), shown[0].getHeight()));
            panel.addMouseListener(new MouseAdapter() {
                // Clicks are only queued here on the Swing thread; the touch dispatch happens
                // later on the test thread, where the app's views are used.
                @Override public void mouseClicked(MouseEvent e) { clicks.add(new int[] {e.getX(), e.getY()}); }
            });
            JFrame f = new JFrame(activity.getTitle() + " (Robolectric)");
            // DISPOSE_ON_CLOSE lets windowClosed fire, and that sets closed[0] and ends the loop.
            f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            f.addWindowListener(new WindowAdapter() {
                @Override public void windowClosed(WindowEvent e) { closed[0] = true; }
            });
            f.getContentPane().add(panel);
            f.pack();
            f.setLocation(0, 0);
            f.setVisible(true);
            frame[0] = f;
        });
        System.out.println("window shown");

        // With the property unset or 0 the run has no deadline; window.seconds=30 gives end = now
        // + 30000 ms.
        long seconds = Long.parseLong(System.getProperty("window.seconds", "0"));
        long end = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : Long.MAX_VALUE;
        while (!closed[0] && System.currentTimeMillis() < end) {
            // The 50 ms poll sets the loop's pace when nothing is clicked; each pass still
            // settles, renders and repaints.
            int[] c = clicks.poll(50, TimeUnit.MILLISECONDS);
            if (c != null) {
                tap(activity, c[0], c[1]);
            }
            AppLaunch.settle(1);
            shown[0] = toImage(AppLaunch.render(activity));
            SwingUtilities.invokeLater(() -> frame[0].repaint());
        }
        SwingUtilities.invokeAndWait(() -> frame[0].dispose());
    }

    /** A tap goes to the dialog on top if one is showing (it is modal), else to the activity window. */
    private static void tap(Activity activity, int x, int y) {
        View target = activity.getWindow().getDecorView();
        float tx = x, ty = y;
        Dialog dialog = AppLaunch.topDialog();
        if (dialog != null) {
            View d = dialog.getWindow().getDecorView();
            // Dialog decor views have their own origin, so the window coordinates are shifted by
            // the dialog's offset. A click at (200, 300) on a dialog whose left is 40 and top is
            // 100 is sent as (160, 200).
            tx = x - AppLaunch.dialogLeft(target, d);
            ty = y - AppLaunch.dialogTop(target, d);
            target = d;
        }
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, tx, ty, 0);
        // The up event comes 50 ms after the down event at the same point, so the pair reads as
        // one short tap; down is dispatched first.
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, tx, ty, 0);
        target.dispatchTouchEvent(down);
        target.dispatchTouchEvent(up);
        // The events are released only after both dispatches have returned.
        down.recycle();
        up.recycle();
        System.out.println("tap " + x + "," + y + " -> " + target.getClass().getSimpleName());
    }

    /**
     * getPixels yields packed ARGB ints with a row stride of w, the same layout that setRGB
     * expects for TYPE_INT_ARGB, so the pixels copy over unchanged.
     */
    private static BufferedImage toImage(Bitmap bmp) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        img.setRGB(0, 0, w, h, px, 0, w);
        return img;
    }
}
