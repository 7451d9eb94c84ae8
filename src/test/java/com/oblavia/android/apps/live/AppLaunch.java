package com.oblavia.android.apps.live;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.oblavia.android.apps.live.stubs.DeviceProviders;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Not a unit test (no *Test suffix, so surefire skips it): run through {@link AppLauncher}. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = com.oblavia.android.apps.live.stubs.ShadowPdfDocument.class)
public class AppLaunch {

    /**
     * Starts the manifest's launcher activity, after Robolectric created the manifest's Application; the device's
     * calendar and contacts providers, which Robolectric lacks, are the stand-ins of stubs/.
     */
    static Activity startLauncherActivity() throws Exception {
        // The providers are registered before the activity is built, so queries the app makes
        // while starting find them.
        Robolectric.setupContentProvider(DeviceProviders.class, DeviceProviders.CALENDAR);
        Robolectric.setupContentProvider(DeviceProviders.class, DeviceProviders.CONTACTS);
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) throw new AssertionError("no MAIN/LAUNCHER activity in the manifest");
        Class<? extends Activity> cls =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("application " + app.getClass().getName() + ", launcher " + cls.getName());
        // setup() takes the activity through create, start and resume, and makes it visible.
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        // 50 rounds of 20 ms advance the main looper about one second of clock time.
        settle(50);
        return activity;
    }

    /** Lets posted work and coroutines run for a while. */
    static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            // Each round moves the looper's clock 20 ms, then sleeps 5 ms of real time so
            // background threads can post results for the next round.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }

    /** The dialog on top, if one is showing. */
    static Dialog topDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dialog that was already dismissed can still be the latest one, so it is ignored unless
        // it is showing.
        return d != null && d.isShowing() ? d : null;
    }

    /** Renders the activity window and, dimmed behind it, a showing dialog, as the screen would look. */
    static Bitmap render(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor's laid-out size, for example 720x1280 pixels for a
        // full-screen decor at 360x640 dp and xhdpi.
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        decor.draw(canvas);
        Dialog dialog = topDialog();
        if (dialog != null) {
            // Alpha 0x99 (153 of 255, about 60%) black darkens everything drawn so far, like the
            // scrim behind a dialog.
            canvas.drawColor(Color.argb(0x99, 0, 0, 0));
            View d = dialog.getWindow().getDecorView();
            int save = canvas.save();
            canvas.translate(dialogLeft(decor, d), dialogTop(decor, d));
            d.draw(canvas);
            // Restoring undoes the translation.
            canvas.restoreToCount(save);
        }
        return bmp;
    }

    /**
     * Centres the dialog: a 720-pixel decor and a 600-pixel dialog give (720 - 600) / 2 = 60.
     */
    static int dialogLeft(View decor, View dialogDecor) { return (decor.getWidth() - dialogDecor.getWidth()) / 2; }
    static int dialogTop(View decor, View dialogDecor) { return (decor.getHeight() - dialogDecor.getHeight()) / 2; }

    @Test
    public void launch() throws Exception {
        Activity activity = startLauncherActivity();
        Bitmap bmp = render(activity);
        // Without the property, a relative path under the working directory is used.
        File out = new File(System.getProperty("launch.out", "target/app-screen.png"));
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("wrote " + out + " " + bmp.getWidth() + "x" + bmp.getHeight());
    }
}
