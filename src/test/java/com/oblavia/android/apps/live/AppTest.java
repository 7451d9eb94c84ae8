package com.oblavia.android.apps.live;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.oblavia.android.apps.live.framework.EventBus;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Drives the app as its user would for the tests: starts it from the launcher with the stub backend
 * (stubs/backend.py) running, opens screens the way the app does, fills fields, clicks, and waits
 * while background work (AsyncTasks, services, network) finishes.
 */
final class AppTest {
    private static final AtomicInteger users = new AtomicInteger();

    private AppTest() {
    }

    /** Starts the app as the launcher does. */
    static MainActivity start() throws Exception {
        StubBackend.ensureRunning();
        return (MainActivity) AppLaunch.startLauncherActivity();
    }

    /** Runs the main looper and lets background threads work until the condition holds. */
    static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    static void settle() {
        waitFor(() -> false, 300);
    }

    static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Opens screen fragmentId the way the app's screens do, and waits until a screen of that class shows. */
    static <T extends Fragment> T open(MainActivity activity, int fragmentId, Class<T> expected) {
        Bundle bundle = new Bundle();
        bundle.putInt("MainActivity_fragmentNew", fragmentId);
        EventBus.publish("event_fragment", bundle);
        assertTrue("screen " + fragmentId + " shows " + expected.getSimpleName(),
                waitFor(() -> expected.isInstance(shown(activity)), 5000));
        return expected.cast(shown(activity));
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    static void click(View root, int id) {
        View v = root.findViewById(id);
        assertTrue("view " + root.getResources().getResourceEntryName(id) + " shown", v != null && v.isShown());
        v.performClick();
    }

    static String newEmail() {
        return "user" + System.nanoTime() + "-" + users.incrementAndGet() + "@mail.example";
    }

    /** Registers a new account through the register screen (20) and waits for its session. */
    static String register(MainActivity activity) {
        String email = newEmail();
        open(activity, 20, RegisterEMailFragment.class);
        View root = activity.findViewById(R.id.fragment_container);
        type(root, R.id.firstName_edit, "Ann");
        type(root, R.id.lastName_edit, "Lee");
        type(root, R.id.email_edit, email);
        type(root, R.id.password_edit, "secret1");
        click(root, R.id.register_register);
        assertTrue("logged in after registering",
                waitFor(() -> Tech149Session.getActiveSession() != null && Tech149Session.getActiveSession().isLoggedIn(), 15000));
        // the register screen then moves on to the setup wizard (16)
        assertTrue(waitFor(() -> shown(activity) instanceof SetupWizardFragment, 5000));
        return email;
    }
}
