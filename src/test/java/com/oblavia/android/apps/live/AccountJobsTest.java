/*
 * Robolectric tests that drive the app from its launcher screen through the account jobs: trial
 * setup, log-in, password reset, registration, logout, trial conversion, session sync at start,
 * and the About me screen with its linked accounts. Each test makes its own users through AppTest,
 * acts on views by id, then checks both the screens shown and what the stub server has stored,
 * read back as JSON through AppTest.stub. Server replies arrive asynchronously, so most checks
 * poll with AppTest.waitFor and a timeout instead of asserting at once. The private helpers find
 * rows in the About me account list, collect form fields, post to the stub directly, and turn
 * checked exceptions into assertion failures so polling lambdas can call them.
 */
package com.oblavia.android.apps.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.oblavia.android.apps.live.integration.GooglePlayServices;
import com.oblavia.android.apps.live.integration.GoogleAccountSync;
import com.oblavia.android.apps.live.integration.MicrosoftAzureManager;
import com.oblavia.android.apps.live.integration.MicrosoftLoginActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Predicate;

/** The start, sign-up, log-in, trial, session and account jobs, driven from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * A fresh start with no account shows the entry screen with its setup button and no register
     * link; the trial is then taken through every setup wizard step, with the permission dialog
     * answered by the test rather than the system.
     */
    @Test
    public void trialFromTheEntryScreenRunsTheSetupWizardToHome() throws Exception {
        MainActivity activity = AppTest.start();
        View root = activity.findViewById(R.id.fragment_container);
        assertTrue(AppTest.shown(activity) instanceof AuthFragment);
        // The button's label tells which entry mode is shown: setup text here, login text after a
        // logout, as the logout test checks on the same view.
        assertEquals(activity.getString(R.string.auth_setupCalendar),
                ((Button) activity.findViewById(R.id.auth_buttonSetupOrLogin)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.auth_registerNewAccountLayout).getVisibility());

        startTrial(activity);
        assertTrue(Tech149Session.isTrialUser());
        // The stub's record for the new user id must already carry the trial flag, so the trial
        // was created on the server and not just locally.
        JSONObject user = stubUser(Tech149Session.getActiveSession().getUserId());
        assertTrue(user.getBoolean("trial"));

        // step 1: calendar permission, answered as the system would
        assertEquals(View.VISIBLE, activity.findViewById(R.id.setupWizard_calPermissionLayout).getVisibility());
        AppTest.click(root, R.id.setupWizard_calPermissionNext);
        // The shadow keeps the last permission request; the same request object is answered below,
        // so the reply carries the request code asserted here.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(6, asked.requestCode);
        AppTest.answerPermissions(activity, asked, true);

        // step 2 syncs and shows its progress, step 3 offers the settings, finish opens home
        assertTrue(activity.findViewById(R.id.setupWizard_calRefreshLayout).isShown());
        assertTrue(activity.findViewById(R.id.setupWizard_progressBar).isShown());
        // The sync step can take long, hence the 20 second limit; the lambda checks for null
        // because the settings layout may not exist yet while the sync step is still shown.
        assertTrue("settings step", AppTest.waitFor(() -> {
            View settings = activity.findViewById(R.id.setupWizard_calSettingsLayout);
            return settings != null && settings.isShown();
        }, 20000));
        AppTest.click(root, R.id.setupWizard_calSettingsFinish);
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof MainFragment, 5000));
    }

    /**
     * Uses one account for three log-ins: an unknown address, a wrong password, then the right
     * one; the first two must end in different dialogs.
     */
    @Test
    public void loginTellsAnUnknownUserAndAWrongPasswordApartThenLogsIn() throws Exception {
        String email = AppTest.newUser("Bo", "Berg").getString("email");
        MainActivity activity = AppTest.start();
        View root = activity.findViewById(R.id.fragment_container);
        AppTest.click(root, R.id.auth_buttonSetupOrLogin);
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof RegisterOptionsFragment, 5000));
        AppTest.click(root, R.id.registerOptions_login);
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof LoginFragment, 5000));

        // A newly generated address that no user has, so the server answers with the not-existing
        // case rather than a failed password.
        String unknown = AppTest.newEmail();
        AppTest.login(activity, unknown, "secret1");
        assertTrue(AppTest.waitFor(() -> AppTest.dialog() != null, 10000));
        assertEquals(activity.getString(R.string.login_userNonExisting, unknown), AppTest.dialogMessage());
        // The negative button of the unknown-user dialog leads to registration, and the typed
        // address must be carried over into the register form.
        AppTest.press(Dialog.BUTTON_NEGATIVE);
        assertTrue("register offered for the unknown address",
                AppTest.waitFor(() -> AppTest.shown(activity) instanceof RegisterEMailFragment, 5000));
        assertEquals(unknown, ((TextView) activity.findViewById(R.id.email_edit)).getText().toString());
        // Goes back to the login screen before the next attempt; open also checks that the
        // expected fragment class is shown.
        AppTest.open(activity, 12, LoginFragment.class);

        AppTest.login(activity, email, "wrong");
        assertTrue(AppTest.waitFor(() -> AppTest.dialog() != null, 10000));
        assertEquals(activity.getString(R.string.login_authFailed), AppTest.dialogMessage());
        // After a failed password no session may exist, so a failed log-in leaves no partial state
        // behind.
        AppTest.dialog().dismiss();
        assertEquals(null, Tech149Session.getActiveSession());

        // The same account that failed just before now logs in, showing the earlier wrong password
        // did not lock anything.
        AppTest.login(activity, email, "secret1");
        // the first account on the device asks for the calendar permission before home
        assertTrue(AppTest.waitFor(() -> activity.findViewById(R.id.login_loginPermissions).isShown(), 10000));
        assertEquals(email, Tech149Session.getActiveSession().getUserEmail());
        // The permission step here reuses the wizard's next button id, so it is answered the same
        // way as in the trial test.
        AppTest.click(root, R.id.setupWizard_calPermissionNext);
        AppTest.answerPermissions(activity, shadowOf(activity).getLastRequestedPermission(), true);
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof MainFragment, 5000));
    }

    /**
     * First asks for a reset with an address that no user has, then with the real one, and checks
     * the stub recorded a mail only through its records list.
     */
    @Test
    public void forgotPasswordAsksTheServerToMailTheAccount() throws Exception {
        String email = AppTest.newUser("Bo", "Berg").getString("email");
        MainActivity activity = AppTest.start();
        View root = AppTest.open(activity, 12, LoginFragment.class).getView();

        // The address typed in the login form is handed on to the reset dialog, as the assertion
        // on its email field shows.
        AppTest.type(root, R.id.email_edit, "nobody-" + email);
        AppTest.click(root, R.id.login_pfp);
        // The reset dialog is found by its fragment tag; its view is kept and used for the second
        // attempt, so the dialog must stay open after the error.
        View dlg = AppTest.fragment(activity, "loginPfP", Fragment.class).getView();
        assertEquals("nobody-" + email, ((TextView) dlg.findViewById(R.id.loginPfp_email)).getText().toString());
        AppTest.click(dlg, R.id.loginPfp_ok);
        AppTest.waitDialog(activity.getString(R.string.login_pfpNoUser));
        AppTest.dialog().dismiss();

        AppTest.type(dlg, R.id.loginPfp_email, email);
        AppTest.click(dlg, R.id.loginPfp_ok);
        // Success shows the spam hint and replaces the hint text; waiting on the hint's visibility
        // covers the server round trip.
        assertTrue(AppTest.waitFor(() -> dlg.findViewById(R.id.loginPfp_spamHint).isShown(), 10000));
        assertEquals(activity.getString(R.string.login_pfpSuccess),
                ((TextView) dlg.findViewById(R.id.loginPfp_hint)).getText().toString());
        assertTrue(AppTest.stub("records").getJSONArray("pfp_mails").toString().contains(email));
    }

    /**
     * Validation runs in the app before any request: a missing last name and then a malformed
     * address are each refused with their own message.
     */
    @Test
    public void registerChecksItsFieldsAndSendsAnExistingAddressToLogin() throws Exception {
        String existing = AppTest.newUser("Bo", "Berg").getString("email");
        MainActivity activity = AppTest.start();
        View root = AppTest.open(activity, 20, RegisterEMailFragment.class).getView();

        AppTest.type(root, R.id.firstName_edit, "Ann");
        AppTest.type(root, R.id.email_edit, existing);
        AppTest.type(root, R.id.password_edit, "secret1");
        refused(root, R.id.register_register, activity.getString(R.string.register_fillOutAllFields));

        AppTest.type(root, R.id.lastName_edit, "Lee");
        // The address has no at sign, so it fails the address check even though all fields are now
        // filled.
        AppTest.type(root, R.id.email_edit, "ann.lee-at-mail.example");
        refused(root, R.id.register_register, activity.getString(R.string.register_checkEMailAddress));

        // the typed fields outlive a rotation, which builds the activity anew
        activity.recreate();
        AppTest.settle();
        // Picks the resumed activity that is not the old instance; get throws if none was found,
        // which fails the test.
        MainActivity rotated = (MainActivity) ActivityLifecycleMonitorRegistry.getInstance()
                .getActivitiesInStage(Stage.RESUMED).stream().filter(a -> a != activity).findFirst().get();
        View form = AppTest.shown(rotated).getView();
        assertEquals("Ann", ((TextView) form.findViewById(R.id.firstName_edit)).getText().toString());
        assertEquals("Lee", ((TextView) form.findViewById(R.id.lastName_edit)).getText().toString());

        // Email and password are typed again after the rotation, so only the two name fields are
        // checked for surviving it.
        AppTest.type(form, R.id.email_edit, existing);
        AppTest.type(form, R.id.password_edit, "secret1");
        AppTest.click(form, R.id.register_register);
        // An address that already exists is refused by the server; the positive button then opens
        // login with that address filled in and no session started.
        AppTest.waitDialog(rotated.getString(R.string.register_userExists));
        AppTest.press(Dialog.BUTTON_POSITIVE);
        assertTrue(AppTest.waitFor(() -> AppTest.shown(rotated) instanceof LoginFragment, 5000));
        assertEquals(existing, ((TextView) rotated.findViewById(R.id.email_edit)).getText().toString());
        assertEquals(null, Tech149Session.getActiveSession());
    }

    /**
     * Logout must end the local session, finish the activity, and end the server session too; the
     * next start then offers login with the last address.
     */
    @Test
    public void logoutFromTheMenuEndsTheSessionAndTheEntryScreenThenOffersLogin() throws Exception {
        MainActivity activity = AppTest.start();
        String email = AppTest.register(activity);
        AppTest.open(activity, 0, MainFragment.class);
        // The token is read before logout, because afterwards there is no session to read it from;
        // it is then used to ask the server whether it still knows it.
        String token = AppTest.token();

        AppTest.menu(activity, R.string.menuOption_logout);
        assertEquals(activity.getString(R.string.main_confirmLogout), AppTest.dialogMessage());
        AppTest.press(Dialog.BUTTON_POSITIVE);
        assertTrue(AppTest.waitFor(() -> Tech149Session.getActiveSession() == null, 5000));
        assertTrue(activity.isFinishing());
        // Polls the stub with the old token until it answers with its no-session status, proving
        // the logout reached the server.
        assertTrue("server session ended", AppTest.waitFor(() -> serverStatus("user_get.php", token).equals("DB_NOSESSION"), 10000));

        // A new activity instance after the old one finished; the entry screen now shows the login
        // label instead of the setup label.
        MainActivity again = AppTest.start();
        View root = again.findViewById(R.id.fragment_container);
        assertTrue(AppTest.shown(again) instanceof AuthFragment);
        assertEquals(again.getString(R.string.auth_login),
                ((Button) again.findViewById(R.id.auth_buttonSetupOrLogin)).getText().toString());
        AppTest.click(root, R.id.auth_registerNewAccountLayout);
        assertTrue(AppTest.waitFor(() -> AppTest.shown(again) instanceof RegisterEMailFragment, 5000));
        // Returns to the entry screen before pressing its main button, which now leads straight to
        // login rather than to the register options.
        AppTest.open(again, 11, AuthFragment.class);
        AppTest.click(again.findViewById(R.id.fragment_container), R.id.auth_buttonSetupOrLogin);
        assertTrue(AppTest.waitFor(() -> AppTest.shown(again) instanceof LoginFragment, 5000));
        // The last logged-in address is remembered across logout and filled into the login form.
        assertEquals(email, ((TextView) again.findViewById(R.id.email_edit)).getText().toString());
    }

    @Test
    public void titleBarMenuOpensItsScreensAndThePrintDialog() throws Exception {
        MainActivity activity = AppTest.signIn();
        // The two arrays run in parallel: each menu label at an index must open the screen class
        // at the same index.
        Class<?>[] screens = {FeedbackFragment.class, InsightsFragment.class, PersonalizeFragment.class, AboutMeFragment.class};
        int[] labels = {R.string.titlebar_Feedback, R.string.insights, R.string.titlebar_Personalize, R.string.titlebar_AboutMe};
        for (int i = 0; i < screens.length; i++) {
            // Home is reopened before each entry so every menu click starts from the same screen.
            AppTest.open(activity, 0, MainFragment.class);
            AppTest.menu(activity, labels[i]);
            // The array element is copied into a local so the lambda can capture it; the loop
            // index is not effectively final.
            Class<?> expected = screens[i];
            assertTrue("menu entry " + i, AppTest.waitFor(() -> expected.isInstance(AppTest.shown(activity)), 5000));
        }
        AppTest.open(activity, 0, MainFragment.class);
        AppTest.menu(activity, R.string.print_dialogHeader);
        AppTest.settle();
        // The print entry shows a dialog fragment, not a screen, so it is looked up by its tag
        // after the fragment manager has settled.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("printOptions") instanceof PrintOptionsDialogFragment);
    }

    /**
     * A trial user is turned away from several screens to the convert offer, then converts; the
     * user id must stay the same while email and trial flag change.
     */
    @Test
    public void trialUserIsSentToConvertAndBecomesAFullAccount() throws Exception {
        // An existing address, so the first conversion attempt hits the server's user-exists
        // answer.
        String taken = AppTest.newUser("Bo", "Berg").getString("email");
        MainActivity activity = AppTest.start();
        startTrial(activity);
        long userId = Tech149Session.getActiveSession().getUserId();
        // Each listed screen must show the convert options instead for a trial user; home is
        // opened first so each attempt starts from the same place.
        for (int gated : new int[] {10, 31, 32, 50, 51}) {
            AppTest.open(activity, 0, MainFragment.class);
            AppTest.open(activity, gated, ConvertTrialOptionsFragment.class);
        }
        AppTest.click(activity.findViewById(R.id.fragment_container), R.id.registerOptions_registerEMail);
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof ConvertTrialFragment, 5000));
        List<TextView> fields = new ArrayList<>();
        // The convert form builds its fields from one shared item layout, so they are found by
        // that item id; the order found is the view order, taken here as first name, last name,
        // email, password.
        collect(AppTest.shown(activity).getView(), R.id.itemEditText_editText, fields);
        assertEquals(4, fields.size());
        fields.get(0).setText("Cy");
        fields.get(1).setText("Dahl");
        fields.get(2).setText(taken);
        fields.get(3).setText("secret2");
        // The form is sent through the view with this id, even though the id comes from another
        // screen's layout.
        AppTest.click(activity.findViewById(R.id.fragment_container), R.id.calEventDetail_close);
        AppTest.waitDialog(activity.getString(R.string.registerTrial_messageUserExists));
        // Declining the dialog leaves the user a trial user, so a refused conversion changes
        // nothing.
        AppTest.press(Dialog.BUTTON_NEGATIVE);
        assertTrue(Tech149Session.isTrialUser());

        String email = AppTest.newEmail();
        fields.get(2).setText(email);
        AppTest.click(activity.findViewById(R.id.fragment_container), R.id.calEventDetail_close);
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof ConvertTrialSuccessFragment, 10000));
        assertEquals(false, Tech149Session.isTrialUser());
        assertEquals(email, Tech149Session.getActiveSession().getUserEmail());
        // The server record keeps the same id but now holds the new address and no trial flag, so
        // conversion updates the account instead of creating another.
        JSONObject user = stubUser(userId);
        assertEquals(email, user.getString("email"));
        assertEquals(false, user.getBoolean("trial"));
        AppTest.click(activity.findViewById(R.id.fragment_container), R.id.promo_close);
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof MainFragment, 5000));
        // About me now opens instead of the convert offer, showing the account is no longer gated.
        AppTest.open(activity, 10, AboutMeFragment.class);
    }

    /**
     * Changes the user and the upgrade hint on the server behind the app's back, then restarts:
     * the start must pull in the new name and show the hint, and a token the server dropped must
     * be cleared.
     */
    @Test
    public void sessionSyncAtStartAppliesServerDataAndARevokedSessionLogsOut() throws Exception {
        MainActivity activity = AppTest.signIn();
        Tech149Session session = Tech149Session.getActiveSession();
        String token = session.getSessionToken();
        // Updates the name directly through the API, so only a sync at start can bring it into the
        // app.
        AppTest.api("user_update.php", token, new JSONObject().put("firstname", "Eva").put("lastname", "Falk")
                .put("fullname", "Eva Falk"));
        String hint = "https://graph.vendor.example/upgrade.php?v=2";
        setUpgradeInfo(session.getUserId(), new JSONObject().put("text", "Version 2").put("url", hint).put("action", 1));

        // the process starts again: the stored token is synced with the server
        session.logout(RuntimeEnvironment.getApplication(), false);
        MainActivity restarted = AppTest.start();
        assertTrue("server data applied", AppTest.waitFor(() -> Tech149Session.getActiveSession() != null
                && "Eva".equals(Tech149Session.getActiveSession().getUserFirstName()), 10000));
        // The stub records where the session sync came from; the start sync must report itself as
        // main.
        assertEquals("main", stubUser(session.getUserId()).getString("session_originator"));

        // the server's upgrade hint shows once, at home, and opens its page
        AppTest.settle();
        AppTest.open(restarted, 0, MainFragment.class);
        // The hint dialog is found by tag and its more-info button starts the help activity with
        // the server's url as an extra.
        AppTest.click(AppTest.fragment(restarted, "upgradeDialog", Fragment.class).getView(), R.id.upgrade_moreInfo);
        assertEquals(hint, shadowOf(restarted).getNextStartedActivity().getStringExtra("com.oblavia.android.apps.live.HelpActivity_url"));
        // Leaving home and coming back must not show the hint a second time; settle lets any
        // pending fragment work run before the tag lookup.
        AppTest.open(restarted, 17, CalBirthdayListFragment.class);
        AppTest.open(restarted, 0, MainFragment.class);
        AppTest.settle();
        assertEquals(null, restarted.getSupportFragmentManager().findFragmentByTag("upgradeDialog"));

        // the server no longer knows the session: the token is dropped, the next start asks to log in
        assertEquals("OK", serverStatus("user_logout.php", token));
        Tech149Session.getActiveSession().logout(RuntimeEnvironment.getApplication(), false);
        AppTest.start();
        // After that start a session object still exists but its token is null, which is how a
        // dropped server session shows locally.
        assertTrue("token dropped", AppTest.waitFor(() -> Tech149Session.getActiveSession() != null
                && Tech149Session.getActiveSession().getSessionToken() == null, 10000));
        // One more start with the token already gone must land on the entry screen, not home.
        Tech149Session.getActiveSession().logout(RuntimeEnvironment.getApplication(), false);
        MainActivity next = AppTest.start();
        assertTrue(AppTest.shown(next) instanceof AuthFragment);
    }

    /**
     * Edits name and password from About me: an emptied field and a mismatched repeat are refused
     * locally, a wrong old password by the server, then both changes are checked on the stub.
     */
    @Test
    public void aboutMeChangesTheNameAndThePasswordOnTheServer() throws Exception {
        MainActivity activity = AppTest.start();
        String email = AppTest.register(activity);
        long userId = Tech149Session.getActiveSession().getUserId();
        AppTest.open(activity, 10, AboutMeFragment.class);
        // The header row of the account list holds the user's name, address and the buttons for
        // name, password, birthday and photo.
        View header = row(activity, e -> e.isHeader());
        assertEquals("Ann Lee", ((TextView) header.findViewById(R.id.aboutMe_userFullName)).getText().toString());
        assertEquals(email, ((TextView) header.findViewById(R.id.aboutMe_userEmail)).getText().toString());

        AppTest.click(header, R.id.aboutMe_changeName);
        View names = AppTest.fragment(activity, "changeName", Fragment.class).getView();
        assertEquals("Lee", ((TextView) names.findViewById(R.id.aboutMe_accountLastName)).getText().toString());
        // Clearing the last name leaves the form without enough data, so saving is refused with
        // the no-data message and nothing is sent.
        AppTest.type(names, R.id.aboutMe_accountLastName, "");
        refused(names, R.id.aboutMe_save, activity.getString(R.string.aboutMe_changeMessageNoData));
        AppTest.type(names, R.id.aboutMe_accountLastName, "Berg");
        AppTest.click(names, R.id.aboutMe_save);
        // Polls the stored full name on the stub; the header text is then polled too, since the
        // screen updates after the server reply.
        assertTrue("name saved on the server", AppTest.waitFor(() -> "Ann Berg".equals(userField(userId, "fullname")), 10000));
        assertTrue(AppTest.waitFor(() -> "Ann Berg".equals(
                ((TextView) row(activity, e -> e.isHeader()).findViewById(R.id.aboutMe_userFullName)).getText().toString()), 5000));
        assertEquals("Berg", userField(userId, "lastname"));

        // The header row is fetched again rather than reused, since the list may have rebuilt its
        // rows after the name change.
        AppTest.click(row(activity, e -> e.isHeader()), R.id.aboutMe_changePassword);
        View pw = AppTest.fragment(activity, "changePassword", Fragment.class).getView();
        AppTest.type(pw, R.id.aboutMe_accountOldPassword, "secret1");
        AppTest.type(pw, R.id.aboutMe_accountNewPassword, "secret3");
        // The repeat differs from the new password, so the app refuses before asking the server.
        AppTest.type(pw, R.id.aboutMe_accountNewPasswordRepeat, "secret4");
        refused(pw, R.id.aboutMe_save, activity.getString(R.string.aboutMe_changePasswordMessageNoMatch));
        // Now the repeat matches but the old password is wrong, so the refusal comes from the
        // server as a dialog that must be waited for.
        AppTest.type(pw, R.id.aboutMe_accountOldPassword, "wrong1");
        AppTest.type(pw, R.id.aboutMe_accountNewPasswordRepeat, "secret3");
        AppTest.click(pw, R.id.aboutMe_save);
        AppTest.waitDialog(activity.getString(R.string.aboutMe_changePasswordMessageInvalidPassword));
        AppTest.dialog().dismiss();
        AppTest.type(pw, R.id.aboutMe_accountOldPassword, "secret1");
        AppTest.click(pw, R.id.aboutMe_save);
        assertTrue(AppTest.waitFor(() -> activity.getString(R.string.aboutMe_changePasswordMessageSuccess)
                .equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The new password is proved by authenticating with it directly against the API, with no
        // session token.
        assertEquals("OK", AppTest.api("user_auth.php", null, new JSONObject().put("email", email).put("password", "secret3"))
                .getString("status"));
    }

    /**
     * A stored birthday on a leap day is saved again without year; the save must use the no-year
     * year while keeping the date in February.
     */
    @Test
    public void aboutMeHidesTheYearOfALeapDayBirthdayWithinFebruary() throws Exception {
        MainActivity activity = AppTest.signIn();
        long userId = Tech149Session.getActiveSession().getUserId();
        // a birthday on 29 February 2024, stored as the birthday picker stores one
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear zeroes every field, so the time is midnight UTC of that date and nothing of the
        // current time leaks in.
        utc.clear();
        utc.set(2024, Calendar.FEBRUARY, 29);
        Tech149Session.getActiveSession().setUserId(activity, utc.getTimeInMillis());
        AppTest.open(activity, 10, AboutMeFragment.class);

        AppTest.click(row(activity, e -> e.isHeader()), R.id.aboutMe_birthday);
        View picker = AppTest.fragment(activity, "setBirthdayDate", Fragment.class).getView();
        // Toggling the include-year layout turns the year off before the date is set.
        AppTest.click(picker, R.id.datePicker_layoutIncludeYear);
        AppTest.click(picker, R.id.datePicker_set);
        assertTrue("saved without year", AppTest.waitFor(() -> {
            String saved = userField(userId, "birthday");
            if (saved == null) {
                return false;
            }
            // The shared calendar is reset from the saved value inside the lambda, so once the
            // wait succeeds it still holds that value for the month check below.
            utc.setTimeInMillis(Long.parseLong(saved));
            // 1789 is not divisible by four, so it has no 29 February; the test only demands the
            // month stays February, whatever day the app chooses.
            return utc.get(Calendar.YEAR) == 1789;
        }, 10000));
        assertEquals(Calendar.FEBRUARY, utc.get(Calendar.MONTH));
    }

    /**
     * Sets a birthday without year, then picks a photo from the gallery: the upload must change
     * the avatar url, and the url must survive the next sync at start.
     */
    @Test
    public void aboutMeSetsTheBirthdayAndUploadsAProfilePhoto() throws Exception {
        MainActivity activity = AppTest.signIn();
        long userId = Tech149Session.getActiveSession().getUserId();
        AppTest.open(activity, 10, AboutMeFragment.class);

        // a birthday without year: today's day in the year that stands for "no year"
        AppTest.click(row(activity, e -> e.isHeader()), R.id.aboutMe_birthday);
        View picker = AppTest.fragment(activity, "setBirthdayDate", Fragment.class).getView();
        AppTest.click(picker, R.id.datePicker_layoutIncludeYear);
        AppTest.click(picker, R.id.datePicker_set);
        // Today's month and day come from the default time zone, while the expected value is built
        // in UTC.
        Calendar today = Calendar.getInstance();
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        // After clear the expected value is midnight UTC of today's month and day in 1789; the
        // stub must hold exactly those milliseconds as a string.
        utc.set(1789, today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        assertTrue("birthday saved on the server",
                AppTest.waitFor(() -> String.valueOf(utc.getTimeInMillis()).equals(userField(userId, "birthday")), 10000));

        // the gallery hands back a picked image
        AppTest.click(row(activity, e -> e.isHeader()), R.id.aboutMe_photo);
        // The photo button must start a pick intent for a result; that same intent is answered
        // below.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The content resolver shadow serves the generated PNG for this uri, so the app can read
        // the picked image without a real media store.
        Uri image = Uri.parse("content://media/external/images/media/7");
        byte[] png = png();
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(image, () -> new ByteArrayInputStream(png));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));
        assertTrue("photo uploaded", AppTest.waitFor(() -> {
            String url = Tech149Session.getActiveSession().getUserAvatarUrl();
            // The stub hands out scaled profile image urls under this prefix, so a matching url
            // shows the upload went through the server.
            return url != null && url.startsWith("http://images.example/i_scaled/profiles/");
        }, 10000));
        // Once a photo exists the button's label switches to the change text.
        assertTrue(AppTest.waitFor(() -> activity.getString(R.string.change).equals(
                ((Button) row(activity, e -> e.isHeader()).findViewById(R.id.aboutMe_photo)).getText().toString()), 5000));

        // the next start syncs the session with the server: the photo stays
        String url = Tech149Session.getActiveSession().getUserAvatarUrl();
        Tech149Session.getActiveSession().logout(activity, false);
        AppTest.start();
        assertTrue(AppTest.waitFor(() -> Tech149Session.getActiveSession() != null
                && url.equals(Tech149Session.getActiveSession().getUserAvatarUrl()), 10000));
    }

    /**
     * A CalDAV account is added through the About me list, refused when a field is empty or the
     * same login repeats, then removed; each step is checked on the stub's caldav list.
     */
    @Test
    public void telekomCalDavAccountIsAddedAndRemovedThroughTheServer() throws Exception {
        MainActivity activity = AppTest.signIn();
        long userId = Tech149Session.getActiveSession().getUserId();
        AppTest.open(activity, 10, AboutMeFragment.class);
        // Tapping a subheader opens that account type's section, so its new-account row becomes
        // available.
        AppTest.click(row(activity, e -> e.isSubHeader() && e.isTelekom()), R.id.aboutMe_accountTypeHeaderLayout);

        AppTest.click(row(activity, e -> "TelekomNewAccount".equals(e.key)), R.id.aboutMe_accountConnect);
        View add = AppTest.fragment(activity, "addCalDAVAccount", Fragment.class).getView();
        AppTest.type(add, R.id.accountAddCalDAV_login, "ann.lee");
        refused(add, R.id.accountAddCalDAV_ok, activity.getString(R.string.register_fillOutAllFields));
        AppTest.type(add, R.id.accountAddCalDAV_passwd, "pw1");
        AppTest.click(add, R.id.accountAddCalDAV_ok);
        // The stored account key is the typed login with this domain appended, so the row is found
        // by the full address.
        String login = "ann.lee@t-online.de";
        assertTrue("account connected", AppTest.waitFor(() -> hasRow(activity, e -> login.equals(e.key) && e.connected), 10000));
        // The stub's caldav array for the user must now name the login.
        assertTrue(stubUser(userId).getJSONArray("caldav").toString().contains(login));

        // the same login again is refused before any request
        AppTest.click(row(activity, e -> "TelekomNewAccount".equals(e.key)), R.id.aboutMe_accountConnect);
        View again = AppTest.fragment(activity, "addCalDAVAccount", Fragment.class).getView();
        AppTest.type(again, R.id.accountAddCalDAV_login, "ann.lee");
        AppTest.type(again, R.id.accountAddCalDAV_passwd, "pw1");
        refused(again, R.id.accountAddCalDAV_ok, activity.getString(R.string.aboutMe_accountAddTelekomExists));
        AppTest.click(again, R.id.accountAddCalDAV_cancel);

        // Tapping the connect button of a connected row asks to remove it, with the login in the
        // confirmation text.
        AppTest.click(row(activity, e -> login.equals(e.key)), R.id.aboutMe_accountConnect);
        assertEquals(activity.getString(R.string.aboutMe_removeConfirmation, login), AppTest.dialogMessage());
        AppTest.press(Dialog.BUTTON_POSITIVE);
        assertTrue("account removed", AppTest.waitFor(() -> !hasRow(activity, e -> login.equals(e.key)), 10000));
        // After removal the stub holds no caldav entry for the user.
        assertEquals(0, stubUser(userId).getJSONArray("caldav").length());
    }

    /**
     * Covers the Microsoft sign-in both in the browser and in the app screen, removal of the
     * connected account, and the reconnect prompt for an account the session data reports as
     * expired.
     */
    @Test
    public void microsoftAccountConnectsInTheAppOrTheBrowserAndAsksToReconnect() throws Exception {
        MainActivity activity = AppTest.signIn();
        long userId = Tech149Session.getActiveSession().getUserId();
        String token = Tech149Session.getActiveSession().getSessionToken();
        AppTest.open(activity, 10, AboutMeFragment.class);
        AppTest.click(row(activity, e -> e.isSubHeader() && e.isMicrosoft()), R.id.aboutMe_accountTypeHeaderLayout);

        // by default the sign-in opens in the browser
        AppTest.click(row(activity, e -> "MicrosoftNewAccount".equals(e.key)), R.id.aboutMe_accountConnect);
        AppTest.press(Dialog.BUTTON_POSITIVE);
        AppTest.settle();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        // The authorize url carries the session token as its state and the stub's client id, which
        // is how the redirect is tied back to this session.
        String authUrl = browser.getDataString();
        assertTrue(authUrl, authUrl.startsWith("https://login.microsoftonline.com/common/oauth2/v2.0/authorize?"));
        assertTrue(authUrl, authUrl.contains("&state=" + token) && authUrl.contains("&client_id=stub-ms-client-id"));

        // with the option off it opens in the app, which passes the code of its redirect to the server
        AppTest.click(row(activity, e -> e.isFooter() && e.isMicrosoft()), R.id.aboutMe_accountFooterOptionCheckbox);
        AppTest.click(row(activity, e -> "MicrosoftNewAccount".equals(e.key)), R.id.aboutMe_accountConnect);
        Intent inApp = shadowOf(activity).getNextStartedActivity();
        // The intent the app started is used to build the sign-in activity, so it gets the same
        // extras the app set.
        ActivityController<MicrosoftLoginActivity> loginScreen =
                Robolectric.buildActivity(MicrosoftLoginActivity.class, inApp).setup();
        WebView web = loginScreen.get().findViewById(R.id.microsoftLogin_webView);
        // The in-app screen must load the same authorize url the browser got.
        assertEquals(authUrl, shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A redirect whose state differs from the token is still intercepted, but must not finish
        // the screen.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://graph.example/msal_cb.php?code=c1&state=other"));
        assertEquals(false, loginScreen.get().isFinishing());
        // Only the redirect carrying this session's token as state finishes the screen, after
        // which the account appears connected and the stub holds one entry.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://graph.example/msal_cb.php?code=c1&state=" + token));
        assertTrue(loginScreen.get().isFinishing());
        loginScreen.pause().stop().destroy();
        assertTrue("account connected", AppTest.waitFor(() -> hasRow(activity, e -> e.isMicrosoft() && e.connected), 10000));
        assertEquals(1, stubUser(userId).getJSONArray("ms").length());

        AppTest.click(row(activity, e -> e.isMicrosoft() && e.connected), R.id.aboutMe_accountConnect);
        AppTest.press(Dialog.BUTTON_POSITIVE);
        assertTrue("account removed", AppTest.waitFor(() -> !hasRow(activity, e -> e.isMicrosoft() && e.connected), 10000));
        assertEquals(0, stubUser(userId).getJSONArray("ms").length());

        // the session data reports an account whose sign-in expired: it asks to sign in again
        MicrosoftAzureManager.storeAccountData(activity, new JSONObject("{\"client_id\":\"stub-ms-client-id\",\"accounts\":"
                + "[{\"id\":5,\"user_displayName\":\"Ann Work\",\"user_externalId\":\"ms77\",\"account_status\":400}]}"));
        // Leaving About me and coming back rebuilds the list from the stored account data.
        AppTest.open(activity, 0, MainFragment.class);
        AppTest.open(activity, 10, AboutMeFragment.class);
        AppTest.click(row(activity, e -> e.isSubHeader() && e.isMicrosoft()), R.id.aboutMe_accountTypeHeaderLayout);
        View expired = row(activity, e -> "ms77".equals(e.key));
        // An expired account shows the more label instead of a connect or remove label.
        assertEquals(activity.getString(R.string.aboutMe_more),
                ((Button) expired.findViewById(R.id.aboutMe_accountConnect)).getText().toString());
        AppTest.click(expired, R.id.aboutMe_accountConnect);
        View ask = AppTest.fragment(activity, "reconnectAccount", Fragment.class).getView();
        // The reconnect text is formatted with the service name string, so the check builds the
        // same text from resources.
        assertEquals(activity.getString(R.string.aboutMe_accountReconnectText1, activity.getString(R.string.aboutMe_microsoft)),
                ((TextView) ask.findViewById(R.id.aboutMe_accountReconnectText1)).getText().toString());
        AppTest.click(ask, R.id.aboutMe_accountReconnectOk);
        AppTest.settle();
        Intent reconnect = shadowOf(activity).getNextStartedActivity();
        assertEquals(MicrosoftLoginActivity.class.getName(), reconnect.getComponent().getClassName());
        // The reconnect starts the sign-in screen with the external user id of the expired account
        // as an extra.
        assertEquals("ms77", reconnect.getStringExtra(
                "com.oblavia.android.apps.live.integration.MicrosoftLoginActivity_microsoftUserId"));
        // its title bar's back button closes the sign-in screen
        ActivityController<MicrosoftLoginActivity> again = Robolectric.buildActivity(MicrosoftLoginActivity.class, reconnect).setup();
        AppTest.click(again.get().getWindow().getDecorView(), R.id.titleBar_layoutLeft);
        assertTrue(AppTest.waitFor(() -> again.get().isFinishing(), 2000));
        again.pause().stop().destroy();
    }

    /**
     * An account registered on the server is learned by the next start; without Play services a
     * new sign-in only shows the error dialog, while the server account can still be disconnected.
     */
    @Test
    public void googleSignInNeedsPlayServicesAndAServerAccountIsDisconnected() throws Exception {
        MainActivity activity = AppTest.signIn();
        Tech149Session session = Tech149Session.getActiveSession();
        long userId = session.getUserId();
        // Registers the Google account directly through the API, so only the start sync can tell
        // the app about it.
        AppTest.api("user_gauth_register.php", session.getSessionToken(), new JSONObject()
                .put("task", "register").put("g_account_name", "ann@gmail.example").put("g_token", "t1"));
        // the next start syncs the session and learns the account connected elsewhere
        session.logout(RuntimeEnvironment.getApplication(), false);
        MainActivity next = AppTest.start();
        // The start sync must have stored one connected account before About me is opened.
        assertTrue(AppTest.waitFor(() -> GoogleAccountSync.countConnectedAccounts(next) == 1, 10000));
        AppTest.open(next, 10, AboutMeFragment.class);
        AppTest.click(row(next, e -> e.isSubHeader() && e.isGoogle()), R.id.aboutMe_accountTypeHeaderLayout);

        // no Play services here: signing in to another account shows Google's own prompt and starts nothing
        AppTest.click(row(next, e -> "GoogleNewAccount".equals(e.key)), R.id.aboutMe_accountConnect);
        AppTest.settle();
        // The Play services error dialog is looked up by this tag, and no activity may have been
        // started for sign-in.
        assertTrue(next.getSupportFragmentManager().findFragmentByTag("149 Live") instanceof GooglePlayServices.ErrorDialogFragment);
        assertEquals(null, shadowOf(next).getNextStartedActivity());

        AppTest.click(row(next, e -> "ann@gmail.example".equals(e.key) && e.connected), R.id.aboutMe_accountConnect);
        AppTest.press(Dialog.BUTTON_POSITIVE);
        // Disconnecting shows a progress dialog whose title and subtitle name the action and the
        // account.
        View progress = AppTest.fragment(next, "accountConnect_dialog", Fragment.class).getView();
        assertEquals(next.getString(R.string.aboutMe_accountDisconnectingHeader),
                ((TextView) progress.findViewById(R.id.accountConnect_title)).getText().toString());
        assertEquals("ann@gmail.example", ((TextView) progress.findViewById(R.id.accountConnect_subTitle)).getText().toString());
        assertTrue("account removed", AppTest.waitFor(() -> !hasRow(next, e -> "ann@gmail.example".equals(e.key)), 10000));
        assertEquals(0, stubUser(userId).getJSONArray("gauth").length());
    }

    /**
     * Runs with a German locale, so the help url carries the German language code.
     */
    @Test
    @Config(qualifiers = "de")
    public void helpActivityShowsTheHelpUrlOnceAndClosesFromItsTitleBar() throws Exception {
        MainActivity activity = AppTest.signIn();
        FeedbackFragment feedback = AppTest.open(activity, 4, FeedbackFragment.class);
        // The imprint line is found by its text and clicked as a view.
        View imprint = AppTest.clickable(feedback.getView(), activity.getString(R.string.feedback_imprintLine1));
        imprint.performClick();
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        // A second click while a help screen is already started starts nothing.
        imprint.performClick();
        assertEquals("one help screen at a time", null, shadowOf(activity).getNextStartedActivity());

        ActivityController<HelpActivity> screen =
                Robolectric.buildActivity(HelpActivity.class, help).setup();
        WebView web = screen.get().findViewById(R.id.help_webView);
        assertEquals("https://graph.vendor.example/helpcontent.php?request=imprint&language=de", shadowOf(web).getLastLoadedUrl());
        // Once the help screen finishes and is destroyed, a click may start a new one again.
        AppTest.click(screen.get().getWindow().getDecorView(), R.id.titleBar_layoutLeft);
        assertTrue(AppTest.waitFor(() -> screen.get().isFinishing(), 2000));
        screen.pause().stop().destroy();
        imprint.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        // The last help screen is built and destroyed only so it does not linger after the test.
        Robolectric.buildActivity(HelpActivity.class, next).setup().destroy();
    }

    // ------------------------------------------------------------------ helpers

    /** The position in the About me account list of the first entry that matches, or -1. */
    private static int position(MainActivity activity, Predicate<AccountListAdapter.AccountEntry> which) {
        // Scans the adapter's entries in order and returns the first index whose entry matches.
        AccountListAdapter adapter = (AccountListAdapter) ((ListView) activity.findViewById(R.id.aboutMe_accountList)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (which.test(adapter.getItem(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True when any entry matches; unlike row it does not assert, so it suits polling for a row to
     * appear or vanish.
     */
    private static boolean hasRow(MainActivity activity, Predicate<AccountListAdapter.AccountEntry> which) {
        return position(activity, which) >= 0;
    }

    /** The About me list row of the first entry that matches, scrolled into view. */
    private static View row(MainActivity activity, Predicate<AccountListAdapter.AccountEntry> which) {
        ListView list = activity.findViewById(R.id.aboutMe_accountList);
        int pos = position(activity, which);
        // Fails at once when no entry matches, instead of handing back a null view.
        assertTrue("no such row", pos >= 0);
        // Scrolls so the row is created; the wait covers the layout pass that makes it visible.
        list.setSelection(pos);
        assertTrue(AppTest.waitFor(() -> pos >= list.getFirstVisiblePosition() && pos <= list.getLastVisiblePosition(), 3000));
        // ListView keeps children only for visible rows, so the child index is the position minus
        // the first visible one: position 7 with position 5 first on screen gives child 2.
        return list.getChildAt(pos - list.getFirstVisiblePosition());
    }

    private static String userField(long userId, String key) {
        try {
            // Gives null when the user record has no such key; checked exceptions become assertion
            // errors so polling lambdas can call this.
            return stubUser(userId).optString(key, null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static byte[] png() {
        // A 64 by 64 image of one solid colour, enough for the upload path to decode and scale.
        Bitmap bmp = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xff3366cc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect on the bytes.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Starts a trial from the entry screen, through its setup-or-login button and the register options. */
    private static void startTrial(MainActivity activity) {
        // The entry screen's main button leads to the register options while no account exists,
        // where the trial is started.
        AppTest.click(AppTest.screen(activity), R.id.auth_buttonSetupOrLogin);
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof RegisterOptionsFragment, 5000));
        AppTest.registerTrial(activity);
    }

    /**
     * Walks the view tree depth first and collects every view with the id, in layout order,
     * starting with the view itself.
     */
    private static void collect(View view, int id, List<TextView> out) {
        if (view.getId() == id) {
            out.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), id, out);
            }
        }
    }

    /** Sends the form by its button and checks the message the app refuses it with, then dismisses that. */
    private static void refused(View form, int button, String message) {
        // The refusal dialog is expected right after the click, with no wait, since these checks
        // run before any request.
        AppTest.click(form, button);
        assertEquals(message, AppTest.dialogMessage());
        AppTest.dialog().dismiss();
    }

    private static String serverStatus(String path, String token) {
        try {
            // An empty JSON body with the token is enough for the status check; checked exceptions
            // become assertion errors so lambdas can call this.
            return AppTest.api(path, token, new JSONObject()).getString("status");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Sets the upgrade hint the server sends with this user's session data (null for none). */
    private static void setUpgradeInfo(long userId, JSONObject info) throws Exception {
        // Talks to the stub on the local loopback at the proxy port, 18443 when the property is
        // unset; NO_PROXY sends the request directly.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + Integer.getInteger("https.proxyPort", 18443)
                + "/_stub/upgrade_info").openConnection(Proxy.NO_PROXY);
        // Writing a body turns the request into a POST; asking for the response code sends it and
        // waits for the reply.
        c.setDoOutput(true);
        c.getOutputStream().write(new JSONObject().put("user_id", userId).put("upgrade_info", info).toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(200, c.getResponseCode());
    }

    private static JSONObject stubUser(long id) throws Exception {
        // The stub keeps its users keyed by the id as a string, so the numeric id is converted
        // before the lookup.
        return AppTest.stub("users").getJSONObject(String.valueOf(id));
    }
}
