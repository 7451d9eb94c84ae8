package com.oblavia.android.apps.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.oblavia.android.apps.live.integration.GooglePlayServices;
import com.oblavia.android.apps.live.integration.GoogleAccountSync;
import com.oblavia.android.apps.live.integration.MicrosoftAzureManager;
import com.oblavia.android.apps.live.integration.MicrosoftLoginActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Predicate;

/** The start, sign-up, log-in, trial, session and account jobs, driven from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /** The session lives in a static field: each test starts, and leaves, as a fresh process would. */
    @Before
    @After
    public void noSessionLeft() {
        StubBackend.ensureRunning();
        Tech149Session session = Tech149Session.getActiveSession();
        if (session != null) {
            session.logout(RuntimeEnvironment.getApplication(), false);
        }
    }

    @Test
    public void trialFromTheEntryScreenRunsTheSetupWizardToHome() throws Exception {
        MainActivity activity = AppTest.start();
        View root = activity.findViewById(R.id.fragment_container);
        assertTrue(AppTest.shown(activity) instanceof AuthFragment);
        assertEquals(activity.getString(R.string.auth_setupCalendar),
                ((Button) activity.findViewById(R.id.auth_buttonSetupOrLogin)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.auth_registerNewAccountLayout).getVisibility());

        startTrial(activity);
        assertTrue(Tech149Session.isTrialUser());
        JSONObject user = stubUser(Tech149Session.getActiveSession().getUserId());
        assertTrue(user.getBoolean("trial"));

        // step 1: calendar permission, answered as the system would
        assertEquals(View.VISIBLE, activity.findViewById(R.id.setupWizard_calPermissionLayout).getVisibility());
        AppTest.click(root, R.id.setupWizard_calPermissionNext);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(6, asked.requestCode);
        grant(activity, asked);

        // step 2 syncs and shows its progress, step 3 offers the settings, finish opens home
        assertTrue(activity.findViewById(R.id.setupWizard_calRefreshLayout).isShown());
        assertTrue(activity.findViewById(R.id.setupWizard_progressBar).isShown());
        assertTrue("settings step", AppTest.waitFor(() -> {
            View settings = activity.findViewById(R.id.setupWizard_calSettingsLayout);
            return settings != null && settings.isShown();
        }, 20000));
        AppTest.click(root, R.id.setupWizard_calSettingsFinish);
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof MainFragment, 5000));
    }

    @Test
    public void loginTellsAnUnknownUserAndAWrongPasswordApartThenLogsIn() throws Exception {
        String email = serverAccount();
        MainActivity activity = AppTest.start();
        View root = activity.findViewById(R.id.fragment_container);
        AppTest.click(root, R.id.auth_buttonSetupOrLogin);
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof RegisterOptionsFragment, 5000));
        AppTest.click(root, R.id.registerOptions_login);
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof LoginFragment, 5000));

        String unknown = AppTest.newEmail();
        login(activity, unknown, "secret1");
        assertTrue(AppTest.waitFor(() -> dialog() != null, 10000));
        assertEquals(activity.getString(R.string.login_userNonExisting, unknown), dialogMessage());
        press(Dialog.BUTTON_NEGATIVE);
        assertTrue("register offered for the unknown address",
                AppTest.waitFor(() -> AppTest.shown(activity) instanceof RegisterEMailFragment, 5000));
        assertEquals(unknown, ((TextView) activity.findViewById(R.id.email_edit)).getText().toString());
        AppTest.open(activity, 12, LoginFragment.class);

        login(activity, email, "wrong");
        assertTrue(AppTest.waitFor(() -> dialog() != null, 10000));
        assertEquals(activity.getString(R.string.login_authFailed), dialogMessage());
        dialog().dismiss();
        assertEquals(null, Tech149Session.getActiveSession());

        login(activity, email, "secret1");
        // the first account on the device asks for the calendar permission before home
        assertTrue(AppTest.waitFor(() -> activity.findViewById(R.id.login_loginPermissions).isShown(), 10000));
        assertEquals(email, Tech149Session.getActiveSession().getUserEmail());
        AppTest.click(root, R.id.setupWizard_calPermissionNext);
        grant(activity, shadowOf(activity).getLastRequestedPermission());
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof MainFragment, 5000));
    }

    @Test
    public void forgotPasswordAsksTheServerToMailTheAccount() throws Exception {
        String email = serverAccount();
        MainActivity activity = AppTest.start();
        LoginFragment login = AppTest.open(activity, 12, LoginFragment.class);
        View root = login.getView();

        AppTest.type(root, R.id.email_edit, "nobody-" + email);
        AppTest.click(root, R.id.login_pfp);
        View dlg = dialogView(activity, "loginPfP");
        assertEquals("nobody-" + email, ((TextView) dlg.findViewById(R.id.loginPfp_email)).getText().toString());
        AppTest.click(dlg, R.id.loginPfp_ok);
        assertTrue(AppTest.waitFor(() -> activity.getString(R.string.login_pfpNoUser).equals(dialogMessage()), 10000));
        dialog().dismiss();

        AppTest.type(dlg, R.id.loginPfp_email, email);
        AppTest.click(dlg, R.id.loginPfp_ok);
        assertTrue(AppTest.waitFor(() -> dlg.findViewById(R.id.loginPfp_spamHint).isShown(), 10000));
        assertEquals(activity.getString(R.string.login_pfpSuccess),
                ((TextView) dlg.findViewById(R.id.loginPfp_hint)).getText().toString());
        assertTrue(stubInfo("records").getJSONArray("pfp_mails").toString().contains(email));
    }

    @Test
    public void registerChecksItsFieldsAndSendsAnExistingAddressToLogin() throws Exception {
        String existing = serverAccount();
        MainActivity activity = AppTest.start();
        RegisterEMailFragment register = AppTest.open(activity, 20, RegisterEMailFragment.class);
        View root = register.getView();

        AppTest.type(root, R.id.firstName_edit, "Ann");
        AppTest.type(root, R.id.email_edit, existing);
        AppTest.type(root, R.id.password_edit, "secret1");
        AppTest.click(root, R.id.register_register);
        assertEquals(activity.getString(R.string.register_fillOutAllFields), dialogMessage());
        dialog().dismiss();

        AppTest.type(root, R.id.lastName_edit, "Lee");
        AppTest.type(root, R.id.email_edit, "ann.lee-at-mail.example");
        AppTest.click(root, R.id.register_register);
        assertEquals(activity.getString(R.string.register_checkEMailAddress), dialogMessage());
        dialog().dismiss();

        // the typed fields outlive a rotation, which builds the activity anew
        activity.recreate();
        AppTest.settle();
        MainActivity rotated = (MainActivity) ActivityLifecycleMonitorRegistry.getInstance()
                .getActivitiesInStage(Stage.RESUMED).stream().filter(a -> a != activity).findFirst().get();
        View form = AppTest.shown(rotated).getView();
        assertEquals("Ann", ((TextView) form.findViewById(R.id.firstName_edit)).getText().toString());
        assertEquals("Lee", ((TextView) form.findViewById(R.id.lastName_edit)).getText().toString());

        AppTest.type(form, R.id.email_edit, existing);
        AppTest.type(form, R.id.password_edit, "secret1");
        AppTest.click(form, R.id.register_register);
        assertTrue(AppTest.waitFor(() -> rotated.getString(R.string.register_userExists).equals(dialogMessage()), 10000));
        press(Dialog.BUTTON_POSITIVE);
        assertTrue(AppTest.waitFor(() -> AppTest.shown(rotated) instanceof LoginFragment, 5000));
        assertEquals(existing, ((TextView) rotated.findViewById(R.id.email_edit)).getText().toString());
        assertEquals(null, Tech149Session.getActiveSession());
    }

    @Test
    public void logoutFromTheMenuEndsTheSessionAndTheEntryScreenThenOffersLogin() throws Exception {
        MainActivity activity = AppTest.start();
        String email = register(activity);
        String token = Tech149Session.getActiveSession().getSessionToken();
        AppTest.open(activity, 0, MainFragment.class);

        menu(activity, 5);
        assertEquals(activity.getString(R.string.main_confirmLogout), dialogMessage());
        press(Dialog.BUTTON_POSITIVE);
        assertTrue(AppTest.waitFor(() -> Tech149Session.getActiveSession() == null, 5000));
        assertTrue(activity.isFinishing());
        assertTrue("server session ended", AppTest.waitFor(() -> serverStatus("user_get.php", token).equals("DB_NOSESSION"), 10000));

        MainActivity again = AppTest.start();
        View root = again.findViewById(R.id.fragment_container);
        assertTrue(AppTest.shown(again) instanceof AuthFragment);
        assertEquals(again.getString(R.string.auth_login),
                ((Button) again.findViewById(R.id.auth_buttonSetupOrLogin)).getText().toString());
        AppTest.click(root, R.id.auth_registerNewAccountLayout);
        assertTrue(AppTest.waitFor(() -> AppTest.shown(again) instanceof RegisterEMailFragment, 5000));
        AppTest.open(again, 11, AuthFragment.class);
        AppTest.click(again.findViewById(R.id.fragment_container), R.id.auth_buttonSetupOrLogin);
        assertTrue(AppTest.waitFor(() -> AppTest.shown(again) instanceof LoginFragment, 5000));
        assertEquals(email, ((TextView) again.findViewById(R.id.email_edit)).getText().toString());
    }

    @Test
    public void titleBarMenuOpensItsScreensAndThePrintDialog() throws Exception {
        MainActivity activity = AppTest.start();
        register(activity);
        Class<?>[] screens = {FeedbackFragment.class, InsightsFragment.class, PersonalizeFragment.class, AboutMeFragment.class};
        for (int i = 0; i < screens.length; i++) {
            AppTest.open(activity, 0, MainFragment.class);
            menu(activity, i);
            Class<?> expected = screens[i];
            assertTrue("menu entry " + i, AppTest.waitFor(() -> expected.isInstance(AppTest.shown(activity)), 5000));
        }
        AppTest.open(activity, 0, MainFragment.class);
        menu(activity, 4);
        AppTest.settle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("printOptions") instanceof PrintOptionsDialogFragment);
    }

    @Test
    public void trialUserIsSentToConvertAndBecomesAFullAccount() throws Exception {
        String taken = serverAccount();
        MainActivity activity = AppTest.start();
        startTrial(activity);
        long userId = Tech149Session.getActiveSession().getUserId();
        for (int gated : new int[] {10, 31, 32, 50, 51}) {
            AppTest.open(activity, 0, MainFragment.class);
            AppTest.open(activity, gated, ConvertTrialOptionsFragment.class);
        }
        AppTest.click(activity.findViewById(R.id.fragment_container), R.id.registerOptions_registerEMail);
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof ConvertTrialFragment, 5000));
        List<TextView> fields = new ArrayList<>();
        collect(AppTest.shown(activity).getView(), R.id.itemEditText_editText, fields);
        assertEquals(4, fields.size());
        fields.get(0).setText("Cy");
        fields.get(1).setText("Dahl");
        fields.get(2).setText(taken);
        fields.get(3).setText("secret2");
        AppTest.click(activity.findViewById(R.id.fragment_container), R.id.calEventDetail_close);
        assertTrue(AppTest.waitFor(() -> activity.getString(R.string.registerTrial_messageUserExists).equals(dialogMessage()), 10000));
        press(Dialog.BUTTON_NEGATIVE);
        assertTrue(Tech149Session.isTrialUser());

        String email = AppTest.newEmail();
        fields.get(2).setText(email);
        AppTest.click(activity.findViewById(R.id.fragment_container), R.id.calEventDetail_close);
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof ConvertTrialSuccessFragment, 10000));
        assertEquals(false, Tech149Session.isTrialUser());
        assertEquals(email, Tech149Session.getActiveSession().getUserEmail());
        JSONObject user = stubUser(userId);
        assertEquals(email, user.getString("email"));
        assertEquals(false, user.getBoolean("trial"));
        AppTest.click(activity.findViewById(R.id.fragment_container), R.id.promo_close);
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof MainFragment, 5000));
        AppTest.open(activity, 10, AboutMeFragment.class);
    }

    @Test
    public void sessionSyncAtStartAppliesServerDataAndARevokedSessionLogsOut() throws Exception {
        MainActivity activity = AppTest.start();
        register(activity);
        Tech149Session session = Tech149Session.getActiveSession();
        String token = session.getSessionToken();
        stubPost("user_update.php", new JSONObject().put("session_token", token)
                .put("firstname", "Eva").put("lastname", "Falk").put("fullname", "Eva Falk"));

        // the process starts again: the stored token is synced with the server
        session.logout(RuntimeEnvironment.getApplication(), false);
        AppTest.start();
        assertTrue("server data applied", AppTest.waitFor(() -> Tech149Session.getActiveSession() != null
                && "Eva".equals(Tech149Session.getActiveSession().getUserFirstName()), 10000));
        assertEquals("main", stubUser(session.getUserId()).getString("session_originator"));

        // the server no longer knows the session: the token is dropped, the next start asks to log in
        assertEquals("OK", serverStatus("user_logout.php", token));
        Tech149Session.getActiveSession().logout(RuntimeEnvironment.getApplication(), false);
        AppTest.start();
        assertTrue("token dropped", AppTest.waitFor(() -> Tech149Session.getActiveSession() != null
                && Tech149Session.getActiveSession().getSessionToken() == null, 10000));
        Tech149Session.getActiveSession().logout(RuntimeEnvironment.getApplication(), false);
        MainActivity next = AppTest.start();
        assertTrue(AppTest.shown(next) instanceof AuthFragment);
    }

    @Test
    public void aboutMeChangesTheNameAndThePasswordOnTheServer() throws Exception {
        MainActivity activity = AppTest.start();
        String email = register(activity);
        long userId = Tech149Session.getActiveSession().getUserId();
        AppTest.open(activity, 10, AboutMeFragment.class);
        View header = row(activity, e -> e.isHeader());
        assertEquals("Ann Lee", ((TextView) header.findViewById(R.id.aboutMe_userFullName)).getText().toString());
        assertEquals(email, ((TextView) header.findViewById(R.id.aboutMe_userEmail)).getText().toString());

        AppTest.click(header, R.id.aboutMe_changeName);
        View names = dialogView(activity, "changeName");
        assertEquals("Lee", ((TextView) names.findViewById(R.id.aboutMe_accountLastName)).getText().toString());
        AppTest.type(names, R.id.aboutMe_accountLastName, "");
        AppTest.click(names, R.id.aboutMe_save);
        assertEquals(activity.getString(R.string.aboutMe_changeMessageNoData), dialogMessage());
        dialog().dismiss();
        AppTest.type(names, R.id.aboutMe_accountLastName, "Berg");
        AppTest.click(names, R.id.aboutMe_save);
        assertTrue("name saved on the server", AppTest.waitFor(() -> "Ann Berg".equals(userField(userId, "fullname")), 10000));
        assertTrue(AppTest.waitFor(() -> "Ann Berg".equals(
                ((TextView) row(activity, e -> e.isHeader()).findViewById(R.id.aboutMe_userFullName)).getText().toString()), 5000));
        assertEquals("Berg", userField(userId, "lastname"));

        AppTest.click(row(activity, e -> e.isHeader()), R.id.aboutMe_changePassword);
        View pw = dialogView(activity, "changePassword");
        AppTest.type(pw, R.id.aboutMe_accountOldPassword, "secret1");
        AppTest.type(pw, R.id.aboutMe_accountNewPassword, "secret3");
        AppTest.type(pw, R.id.aboutMe_accountNewPasswordRepeat, "secret4");
        AppTest.click(pw, R.id.aboutMe_save);
        assertEquals(activity.getString(R.string.aboutMe_changePasswordMessageNoMatch), dialogMessage());
        dialog().dismiss();
        AppTest.type(pw, R.id.aboutMe_accountOldPassword, "wrong1");
        AppTest.type(pw, R.id.aboutMe_accountNewPasswordRepeat, "secret3");
        AppTest.click(pw, R.id.aboutMe_save);
        assertTrue(AppTest.waitFor(() -> activity.getString(R.string.aboutMe_changePasswordMessageInvalidPassword)
                .equals(dialogMessage()), 10000));
        dialog().dismiss();
        AppTest.type(pw, R.id.aboutMe_accountOldPassword, "secret1");
        AppTest.click(pw, R.id.aboutMe_save);
        assertTrue(AppTest.waitFor(() -> activity.getString(R.string.aboutMe_changePasswordMessageSuccess)
                .equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals("OK", stubPost("user_auth.php", new JSONObject().put("email", email).put("password", "secret3"))
                .getString("status"));
    }

    @Test
    public void aboutMeSetsTheBirthdayAndUploadsAProfilePhoto() throws Exception {
        MainActivity activity = AppTest.start();
        register(activity);
        long userId = Tech149Session.getActiveSession().getUserId();
        AppTest.open(activity, 10, AboutMeFragment.class);

        // a birthday without year: today's day in the year that stands for "no year"
        AppTest.click(row(activity, e -> e.isHeader()), R.id.aboutMe_birthday);
        View picker = dialogView(activity, "setBirthdayDate");
        AppTest.click(picker, R.id.datePicker_layoutIncludeYear);
        AppTest.click(picker, R.id.datePicker_set);
        Calendar today = Calendar.getInstance();
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(1789, today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        assertTrue("birthday saved on the server",
                AppTest.waitFor(() -> String.valueOf(utc.getTimeInMillis()).equals(userField(userId, "birthday")), 10000));

        // the gallery hands back a picked image
        AppTest.click(row(activity, e -> e.isHeader()), R.id.aboutMe_photo);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri image = Uri.parse("content://media/external/images/media/7");
        byte[] png = png();
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(image, () -> new ByteArrayInputStream(png));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));
        assertTrue("photo uploaded", AppTest.waitFor(() -> {
            String url = Tech149Session.getActiveSession().getUserAvatarUrl();
            return url != null && url.startsWith("http://images.example/i_scaled/profiles/");
        }, 10000));
        assertTrue(AppTest.waitFor(() -> activity.getString(R.string.change).equals(
                ((Button) row(activity, e -> e.isHeader()).findViewById(R.id.aboutMe_photo)).getText().toString()), 5000));
    }

    @Test
    public void telekomCalDavAccountIsAddedAndRemovedThroughTheServer() throws Exception {
        MainActivity activity = AppTest.start();
        register(activity);
        long userId = Tech149Session.getActiveSession().getUserId();
        AppTest.open(activity, 10, AboutMeFragment.class);
        AppTest.click(row(activity, e -> e.isSubHeader() && e.isTelekom()), R.id.aboutMe_accountTypeHeaderLayout);

        AppTest.click(row(activity, e -> "TelekomNewAccount".equals(e.key)), R.id.aboutMe_accountConnect);
        View add = dialogView(activity, "addCalDAVAccount");
        AppTest.type(add, R.id.accountAddCalDAV_login, "ann.lee");
        AppTest.click(add, R.id.accountAddCalDAV_ok);
        assertEquals(activity.getString(R.string.register_fillOutAllFields), dialogMessage());
        dialog().dismiss();
        AppTest.type(add, R.id.accountAddCalDAV_passwd, "pw1");
        AppTest.click(add, R.id.accountAddCalDAV_ok);
        String login = "ann.lee@t-online.de";
        assertTrue("account connected", AppTest.waitFor(() -> hasRow(activity, e -> login.equals(e.key) && e.connected), 10000));
        assertTrue(stubUser(userId).getJSONArray("caldav").toString().contains(login));

        // the same login again is refused before any request
        AppTest.click(row(activity, e -> "TelekomNewAccount".equals(e.key)), R.id.aboutMe_accountConnect);
        View again = dialogView(activity, "addCalDAVAccount");
        AppTest.type(again, R.id.accountAddCalDAV_login, "ann.lee");
        AppTest.type(again, R.id.accountAddCalDAV_passwd, "pw1");
        AppTest.click(again, R.id.accountAddCalDAV_ok);
        assertEquals(activity.getString(R.string.aboutMe_accountAddTelekomExists), dialogMessage());
        dialog().dismiss();
        AppTest.click(again, R.id.accountAddCalDAV_cancel);

        AppTest.click(row(activity, e -> login.equals(e.key)), R.id.aboutMe_accountConnect);
        assertEquals(activity.getString(R.string.aboutMe_removeConfirmation, login), dialogMessage());
        press(Dialog.BUTTON_POSITIVE);
        assertTrue("account removed", AppTest.waitFor(() -> !hasRow(activity, e -> login.equals(e.key)), 10000));
        assertEquals(0, stubUser(userId).getJSONArray("caldav").length());
    }

    @Test
    public void microsoftAccountConnectsInTheAppOrTheBrowserAndAsksToReconnect() throws Exception {
        MainActivity activity = AppTest.start();
        register(activity);
        long userId = Tech149Session.getActiveSession().getUserId();
        String token = Tech149Session.getActiveSession().getSessionToken();
        AppTest.open(activity, 10, AboutMeFragment.class);
        AppTest.click(row(activity, e -> e.isSubHeader() && e.isMicrosoft()), R.id.aboutMe_accountTypeHeaderLayout);

        // by default the sign-in opens in the browser
        AppTest.click(row(activity, e -> "MicrosoftNewAccount".equals(e.key)), R.id.aboutMe_accountConnect);
        press(Dialog.BUTTON_POSITIVE);
        AppTest.settle();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        String authUrl = browser.getDataString();
        assertTrue(authUrl, authUrl.startsWith("https://login.microsoftonline.com/common/oauth2/v2.0/authorize?"));
        assertTrue(authUrl, authUrl.contains("&state=" + token) && authUrl.contains("&client_id=stub-ms-client-id"));

        // with the option off it opens in the app, which passes the code of its redirect to the server
        AppTest.click(row(activity, e -> e.isFooter() && e.isMicrosoft()), R.id.aboutMe_accountFooterOptionCheckbox);
        AppTest.click(row(activity, e -> "MicrosoftNewAccount".equals(e.key)), R.id.aboutMe_accountConnect);
        Intent inApp = shadowOf(activity).getNextStartedActivity();
        ActivityController<MicrosoftLoginActivity> loginScreen =
                Robolectric.buildActivity(MicrosoftLoginActivity.class, inApp).setup();
        WebView web = loginScreen.get().findViewById(R.id.microsoftLogin_webView);
        assertEquals(authUrl, shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(web, "https://graph.example/msal_cb.php?code=c1&state=other"));
        assertEquals(false, loginScreen.get().isFinishing());
        assertTrue(client.shouldOverrideUrlLoading(web, "https://graph.example/msal_cb.php?code=c1&state=" + token));
        assertTrue(loginScreen.get().isFinishing());
        loginScreen.pause().stop().destroy();
        assertTrue("account connected", AppTest.waitFor(() -> hasRow(activity, e -> e.isMicrosoft() && e.connected), 10000));
        assertEquals(1, stubUser(userId).getJSONArray("ms").length());

        AppTest.click(row(activity, e -> e.isMicrosoft() && e.connected), R.id.aboutMe_accountConnect);
        press(Dialog.BUTTON_POSITIVE);
        assertTrue("account removed", AppTest.waitFor(() -> !hasRow(activity, e -> e.isMicrosoft() && e.connected), 10000));
        assertEquals(0, stubUser(userId).getJSONArray("ms").length());

        // the session data reports an account whose sign-in expired: it asks to sign in again
        MicrosoftAzureManager.storeAccountData(activity, new JSONObject("{\"client_id\":\"stub-ms-client-id\",\"accounts\":"
                + "[{\"id\":5,\"user_displayName\":\"Ann Work\",\"user_externalId\":\"ms77\",\"account_status\":400}]}"));
        AppTest.open(activity, 0, MainFragment.class);
        AppTest.open(activity, 10, AboutMeFragment.class);
        AppTest.click(row(activity, e -> e.isSubHeader() && e.isMicrosoft()), R.id.aboutMe_accountTypeHeaderLayout);
        View expired = row(activity, e -> "ms77".equals(e.key));
        assertEquals(activity.getString(R.string.aboutMe_more),
                ((Button) expired.findViewById(R.id.aboutMe_accountConnect)).getText().toString());
        AppTest.click(expired, R.id.aboutMe_accountConnect);
        View ask = dialogView(activity, "reconnectAccount");
        assertEquals(activity.getString(R.string.aboutMe_accountReconnectText1, activity.getString(R.string.aboutMe_microsoft)),
                ((TextView) ask.findViewById(R.id.aboutMe_accountReconnectText1)).getText().toString());
        AppTest.click(ask, R.id.aboutMe_accountReconnectOk);
        AppTest.settle();
        Intent reconnect = shadowOf(activity).getNextStartedActivity();
        assertEquals(MicrosoftLoginActivity.class.getName(), reconnect.getComponent().getClassName());
        assertEquals("ms77", reconnect.getStringExtra(
                "com.oblavia.android.apps.live.integration.MicrosoftLoginActivity_microsoftUserId"));
        Robolectric.buildActivity(MicrosoftLoginActivity.class, reconnect).setup().destroy();
    }

    @Test
    public void googleSignInNeedsPlayServicesAndAServerAccountIsDisconnected() throws Exception {
        MainActivity activity = AppTest.start();
        register(activity);
        Tech149Session session = Tech149Session.getActiveSession();
        long userId = session.getUserId();
        stubPost("user_gauth_register.php", new JSONObject().put("session_token", session.getSessionToken())
                .put("task", "register").put("g_account_name", "ann@gmail.example").put("g_token", "t1"));
        // the next start syncs the session and learns the account connected elsewhere
        session.logout(RuntimeEnvironment.getApplication(), false);
        MainActivity next = AppTest.start();
        assertTrue(AppTest.waitFor(() -> GoogleAccountSync.countConnectedAccounts(next) == 1, 10000));
        AppTest.open(next, 10, AboutMeFragment.class);
        AppTest.click(row(next, e -> e.isSubHeader() && e.isGoogle()), R.id.aboutMe_accountTypeHeaderLayout);

        // no Play services here: signing in to another account shows Google's own prompt and starts nothing
        AppTest.click(row(next, e -> "GoogleNewAccount".equals(e.key)), R.id.aboutMe_accountConnect);
        AppTest.settle();
        assertTrue(next.getSupportFragmentManager().findFragmentByTag("149 Live") instanceof GooglePlayServices.ErrorDialogFragment);
        assertEquals(null, shadowOf(next).getNextStartedActivity());

        AppTest.click(row(next, e -> "ann@gmail.example".equals(e.key) && e.connected), R.id.aboutMe_accountConnect);
        press(Dialog.BUTTON_POSITIVE);
        View progress = dialogView(next, "accountConnect_dialog");
        assertEquals(next.getString(R.string.aboutMe_accountDisconnectingHeader),
                ((TextView) progress.findViewById(R.id.accountConnect_title)).getText().toString());
        assertEquals("ann@gmail.example", ((TextView) progress.findViewById(R.id.accountConnect_subTitle)).getText().toString());
        assertTrue("account removed", AppTest.waitFor(() -> !hasRow(next, e -> "ann@gmail.example".equals(e.key)), 10000));
        assertEquals(0, stubUser(userId).getJSONArray("gauth").length());
    }

    @Test
    @Config(qualifiers = "de")
    public void helpActivityShowsTheHelpUrlOnceAndClosesFromItsTitleBar() throws Exception {
        MainActivity activity = AppTest.start();
        register(activity);
        FeedbackFragment feedback = AppTest.open(activity, 4, FeedbackFragment.class);
        View imprint = clickableWithText(feedback.getView(), activity.getString(R.string.feedback_imprintLine1));
        imprint.performClick();
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        imprint.performClick();
        assertEquals("one help screen at a time", null, shadowOf(activity).getNextStartedActivity());

        ActivityController<HelpActivity> screen =
                Robolectric.buildActivity(HelpActivity.class, help).setup();
        WebView web = screen.get().findViewById(R.id.help_webView);
        assertEquals("https://graph.vendor.example/helpcontent.php?request=imprint&language=de", shadowOf(web).getLastLoadedUrl());
        AppTest.click(screen.get().getWindow().getDecorView(), R.id.titleBar_layoutLeft);
        assertTrue(AppTest.waitFor(() -> screen.get().isFinishing(), 2000));
        screen.pause().stop().destroy();
        imprint.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        Robolectric.buildActivity(HelpActivity.class, next).setup().destroy();
    }

    // ------------------------------------------------------------------ helpers

    private static View clickableWithText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            View v = view;
            while (v != null && !v.hasOnClickListeners()) {
                v = v.getParent() instanceof View ? (View) v.getParent() : null;
            }
            return v;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = clickableWithText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }


    private static boolean hasRow(MainActivity activity, Predicate<AccountListAdapter.AccountEntry> which) {
        ListView list = activity.findViewById(R.id.aboutMe_accountList);
        AccountListAdapter adapter = (AccountListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (which.test(adapter.getItem(i))) {
                return true;
            }
        }
        return false;
    }


    /** The About me list row of the first entry that matches, scrolled into view. */
    private static View row(MainActivity activity, Predicate<AccountListAdapter.AccountEntry> which) {
        ListView list = activity.findViewById(R.id.aboutMe_accountList);
        AccountListAdapter adapter = (AccountListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (which.test(adapter.getItem(i))) {
                final int pos = i;
                list.setSelection(pos);
                assertTrue(AppTest.waitFor(() -> pos >= list.getFirstVisiblePosition() && pos <= list.getLastVisiblePosition(), 3000));
                return list.getChildAt(pos - list.getFirstVisiblePosition());
            }
        }
        throw new AssertionError("no such row");
    }

    private static View dialogView(MainActivity activity, String tag) {
        AppTest.settle();
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull("dialog " + tag, f);
        return f.getView();
    }

    private static String userField(long userId, String key) {
        try {
            return stubUser(userId).optString(key, null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static byte[] png() {
        Bitmap bmp = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xff3366cc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }


    /** Signs up through the register screen and waits for the wizard the app opens next. */
    private static String register(MainActivity activity) {
        String email = AppTest.register(activity);
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof SetupWizardFragment, 5000));
        return email;
    }

    private static void startTrial(MainActivity activity) {
        View root = activity.findViewById(R.id.fragment_container);
        AppTest.click(root, R.id.auth_buttonSetupOrLogin);
        assertTrue(AppTest.waitFor(() -> AppTest.shown(activity) instanceof RegisterOptionsFragment, 5000));
        AppTest.click(root, R.id.registerOptions_registerTrial);
        assertTrue("setup wizard after the trial starts",
                AppTest.waitFor(() -> AppTest.shown(activity) instanceof SetupWizardFragment, 15000));
    }

    /** Taps the title bar's menu button and the menu entry at position. */
    private static void menu(MainActivity activity, int position) {
        AppTest.click(activity.getWindow().getDecorView(), R.id.titleBar_layoutLeft);
        ListPopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow();
        assertTrue("menu shows", popup != null && popup.isShowing());
        popup.performItemClick(position);
    }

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

    private static String serverStatus(String path, String token) {
        try {
            return stubPost(path, new JSONObject().put("session_token", token)).getString("status");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void login(MainActivity activity, String email, String password) {
        View root = activity.findViewById(R.id.fragment_container);
        AppTest.type(root, R.id.email_edit, email);
        AppTest.type(root, R.id.password_edit, password);
        AppTest.click(root, R.id.login_login);
    }

    /** An account made on the server beforehand (password secret1), e.g. from another device. */
    private static String serverAccount() throws Exception {
        String email = AppTest.newEmail();
        JSONObject reply = stubPost("user_insert.php", new JSONObject().put("email", email).put("password", "secret1")
                .put("firstname", "Bo").put("lastname", "Berg").put("fullname", "Bo Berg"));
        assertEquals("OK", reply.getString("status"));
        return email;
    }

    /** Answers the permission request as the system would: the activity pauses for its dialog. */
    private static void grant(MainActivity activity, ShadowActivity.PermissionsRequest asked) {
        Application app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performPause");
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performResume",
                ReflectionHelpers.ClassParameter.from(boolean.class, false),
                ReflectionHelpers.ClassParameter.from(String.class, "permission answered"));
    }

    private static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private static void press(int button) {
        ((AlertDialog) dialog()).getButton(button).performClick();
    }

    private static String dialogMessage() {
        Dialog d = dialog();
        TextView message = d == null ? null : d.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    private static int port() {
        return Integer.getInteger("https.proxyPort", 18443);
    }

    /** A request to the stub backend as another device or the server side would make it. */
    private static JSONObject stubPost(String path, JSONObject body) throws Exception {
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port()));
        HttpURLConnection c = (HttpURLConnection) new URL("http://api.service.example/" + path).openConnection(proxy);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(read(c));
    }

    private static JSONObject stubInfo(String what) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port() + "/_stub/" + what).openConnection();
        return new JSONObject(read(c));
    }

    private static JSONObject stubUser(long id) throws Exception {
        return stubInfo("users").getJSONObject(String.valueOf(id));
    }

    private static String read(HttpURLConnection c) throws Exception {
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            in.transferTo(buf);
            return buf.toString(StandardCharsets.UTF_8);
        }
    }
}
