/*
 * Checks that signing up from a freshly launched app logs in with the typed email and moves on to
 * the setup wizard.
 */
package com.oblavia.android.apps.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Test
    public void registerCreatesTheAccountOnTheServerAndLogsIn() throws Exception {
        MainActivity activity = AppTest.start();
        String email = AppTest.register(activity);
        // AppTest.register already waited for a logged-in session, so the session here is not
        // null.
        assertEquals(email, Tech149Session.getActiveSession().getUserEmail());
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof SetupWizardFragment, 5000));
    }
}
