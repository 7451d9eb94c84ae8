/*
 * Checks that a fresh launch under Robolectric with no signed-in session starts the app's
 * Application class, opens MainActivity from the launcher and shows AuthFragment with its
 * setup-or-login button visible.
 */
package com.oblavia.android.apps.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherWithoutSessionShowsEntryScreen() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof Tech149Application);
        Activity activity = AppLaunch.startLauncherActivity();
        assertTrue(activity instanceof MainActivity);

        // The fragment in fragment_container is read after the launch returns, and its string form
        // is the failure message, so a wrong fragment is named in the report.
        Fragment shown = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(String.valueOf(shown), shown instanceof AuthFragment);
        View setup = activity.findViewById(R.id.auth_buttonSetupOrLogin);
        assertEquals(View.VISIBLE, setup.getVisibility());
    }
}
