package com.oblavia.android.apps.live;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;

import androidx.appcompat.app.AlertDialog;

import com.oblavia.android.apps.live.calupd_service.CalendarRefreshJob;
import com.oblavia.android.apps.live.calupd_service.SyncJob;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.DowntimeInfo;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.HttpGraphClient;
import com.oblavia.android.apps.live.framework.HttpGraphRequest;
import com.oblavia.android.apps.live.framework.HttpGraphResponse2;
import com.oblavia.android.apps.live.framework.InAppMessageManager;
import com.oblavia.android.apps.live.framework.JsonUtils;
import com.oblavia.android.apps.live.framework.NetworkMonitor;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.integration.CalendarSharing;
import com.oblavia.android.apps.live.integration.GoogleAccountSync;
import com.oblavia.android.apps.live.model.Tech149Calendar;
import com.oblavia.android.apps.live.model.Tech149Profile;
import com.oblavia.android.apps.live.listitem.AlertItem;
import com.oblavia.android.apps.live.listitem.EditTextItem;
import com.oblavia.android.apps.live.listitem.SectionHeaderItem;

import org.json.JSONObject;

//
// Converts a trial account into a registered account.
//
public class ConvertTrialFragment extends CalEventDetailFragment implements EditTextItem.EditTextListener {
    private String firstName = null;
    private String lastName = null;
    private EditTextItem firstNameField;
    private EditTextItem lastNameField;
    private String email = null;
    private EditTextItem emailField;
    private String password = null;
    private EditTextItem passwordField;
    // Section headers
    private SectionHeaderItem accountHeader;
    // Tasks
    private RegisterTrialTask registerTask = null;
    // Field monitoring
    private boolean shouldConvert = true;

    // AlertDialog for Trial users not sure that they want to strand their data
    private void showExitDialog(final int dirtyEvents) {
        // With no unsaved events, logout happens at once without asking.
        if (dirtyEvents == 0) {
            // No unsaved events
            activity.logoutUser();
        } else {
            // Ensure that they always notice their events ARE unsaved
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity, DesignTheme.getAlertDialogStyle());
            alertBuilder.setTitle(R.string.registerTrial_messageExitAppHeader);
            alertBuilder.setMessage(getString(R.string.registerTrial_messageExitAppWarning, dirtyEvents, dirtyEvents));
            // Not cancelable, so the user has to choose one of the two buttons.
            alertBuilder.setCancelable(false);
            alertBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Don't exit
                }
            });
            alertBuilder.setPositiveButton(R.string.close_app, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    activity.logoutUser();
                }
            });
            Utility.showAlertDialog(activity, alertBuilder);
        }
    }

    private void navigateAfterConvert() {
        activity.logEvent("ConvertTrialFragment", "user", "tech149_convert_trial");
        // If there's a response pending, then let's assume they would like to finish that up
        if (CalendarSharing.hasPendingRsvpKey(activity)) {
            startFragment(32);
        }
        // Otherwise, send them to the standard Calendar
        else {
            startFragment(66);
        }
    }

    // AlertDialog for existing Registered users that they may destroy their data with a logout
    private void showUserExistsDialog(final int dirtyEvents) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity, DesignTheme.getAlertDialogStyle());
        alertBuilder.setTitle(R.string.titlebar_Register);
        alertBuilder.setMessage(R.string.registerTrial_messageUserExists);
        alertBuilder.setCancelable(false);
        alertBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Let them return to editing as normal
            }
        });
        alertBuilder.setPositiveButton(R.string.close_app, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming here does not log out directly; with unsaved events a second warning
                // follows.
                showExitDialog(dirtyEvents);
            }
        });

        Utility.showAlertDialog(activity, alertBuilder);
    }

    private void refreshAccountHeader() {
        // Posted so the focus request runs after the current event has been handled.
        contentItems.post(new Runnable() {
            @Override
            public void run() {
                if (accountHeader != null) {
                    accountHeader.requestHeaderFocus();
                }
            }
        });
    }

    private void saveFieldValues() {
        // Values are copied only once all four fields exist, so values restored earlier survive
        // until resetViews has built the fields.
        if (firstNameField != null && lastNameField != null && emailField != null && passwordField != null) {
            firstName = firstNameField.getText();
            lastName = lastNameField.getText();
            email = emailField.getText();
            password = passwordField.getText();
        }
    }

    private void startFragment(int fragmentAction) {
        DebugLog.log(DebugLog.LogCategory.DATA, "ConvertTrialFragment", "startFragment: frag=" + fragmentAction);
        Bundle bundle = new Bundle();
        bundle.putInt("MainActivity_fragmentNew", fragmentAction);
        // The back stack is cleared so the user cannot go back to this screen after leaving it.
        bundle.putBoolean("MainActivity_fragmentClearBackStack", true);
        EventBus.publish("event_fragment", bundle);
    }

    @Override
    protected synchronized void resetViews() {
        contentItems.removeAllViews();
        AlertItem headerItem = new AlertItem(getString(R.string.registerTrial_header), AlertItem.TYPE_PLAIN);
        headerItem.inflate(inflater, contentItems);
        // "Account Details" header
        accountHeader = new SectionHeaderItem(getString(R.string.register_account_details));
        accountHeader.setFocusable(true);
        accountHeader.createView(inflater, contentItems);
        // First Name
        firstNameField = new EditTextItem(firstName);
        firstNameField.setHint(getString(R.string.register_label_firstName));
        firstNameField.setInputType(InputType.TYPE_CLASS_TEXT);
        firstNameField.setListener(this);
        firstNameField.bind(inflater, contentItems);
        // Last Name
        lastNameField = new EditTextItem(lastName);
        lastNameField.setHint(getString(R.string.register_label_lastName));
        lastNameField.setInputType(InputType.TYPE_CLASS_TEXT);
        lastNameField.setListener(this);
        lastNameField.bind(inflater, contentItems);
        // eMail Address
        emailField = new EditTextItem(email);
        emailField.setHint(getString(R.string.register_label_email));
        emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailField.setListener(this);
        emailField.bind(inflater, contentItems);
        // Password
        passwordField = new EditTextItem(password);
        passwordField.setHint(getString(R.string.register_label_password));
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordField.setListener(this);
        passwordField.bind(inflater, contentItems);
    }

    @Override
    public String getScreenName() {
        return "ConvertTrialFragment";
    }

    // Item callbacks
    @Override
    public void onEditorAction() {
        refreshAccountHeader();
    }

    @Override
    public void onFocusGained() {
        // Hide the footer while a field is being edited
        shouldConvert = false;
        contentItems.post(new Runnable() {
            @Override
            public void run() {
                hideFooter();
            }
        });
    }

    @Override
    public void onFocusLost() {
        // Show the footer again shortly after editing stops, unless editing resumed meanwhile
        shouldConvert = true;
        // If focus moves to another field within 100 ms, onFocusGained clears shouldConvert and
        // the footer stays hidden, avoiding a flicker between fields.
        contentItems.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (shouldConvert) {
                    showFooter();
                }
            }
        }, 100);
    }

    @Override
    public void onBackPressed() {
        refreshAccountHeader();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity.setTitleCenterResource(R.string.titlebar_Register);
        setButtonText(R.string.register_register);

        // Prefilled only when no e-mail was restored in onCreate, which runs first, so text the
        // user typed wins over the account name.
        if (this.email == null) {
            // Get their primary mail account
            this.email = GoogleAccountSync.getPrimaryAccountName(activity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            firstName = savedInstanceState.getString("ConvertTrialFragment_currentFName");
            lastName = savedInstanceState.getString("ConvertTrialFragment_currentLName");
            email = savedInstanceState.getString("ConvertTrialFragment_currentEMail");
            password = savedInstanceState.getString("ConvertTrialFragment_currentPasswd");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Tech149Session.isTrialUser() == false) {
            // If they're not a Trial user, they shouldn't be here
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "ConvertTrialFragment", "onResume: IsTrial=false");
            navigateAfterConvert();
        } else {
            // Reflect a registration that may still be running
            setLoading(Utility.isTaskRunning(registerTask));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copies the current field text first so the saved state holds what the user typed.
        saveFieldValues();
        // Save field values
        outState.putString("ConvertTrialFragment_currentFName", firstName);
        outState.putString("ConvertTrialFragment_currentLName", lastName);
        outState.putString("ConvertTrialFragment_currentEMail", email);
        outState.putString("ConvertTrialFragment_currentPasswd", password);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Utility.isTaskRunning(registerTask)) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "ConvertTrialFragment", "onStop: cancelling ConvertTrialAsyncTask.");
            // cancel(false) does not stop the request; the server call and its session updates can
            // still finish, but onPostExecute is skipped, so loading is recomputed in onResume.
            registerTask.cancel(false);
        }
    }

    @Override
    public void onCloseClicked() {
        saveFieldValues();
        Utility.hideSoftKeyboard(activity, contentItems);
        if (Tech149Session.isTrialUser() == false) {
            // If they're not a Trial user, they shouldn't be here
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "ConvertTrialFragment", "onClose: IsTrial=false");
            navigateAfterConvert();
        } else {
            // If the user clicked ok without bothering to set the new user fields,
            // display a message that prompts them to fill them out
            boolean pwIsEmpty = Utility.isEmpty(password);
            boolean emIsEmpty = Utility.isEmpty(email);
            boolean fnIsEmpty = Utility.isEmpty(firstName);
            boolean lnIsEmpty = Utility.isEmpty(lastName);
            if (pwIsEmpty || emIsEmpty || fnIsEmpty || lnIsEmpty) {
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "ConvertTrialFragment", "onRegister pwEmpty=" + pwIsEmpty + " emEmpty=" + emIsEmpty + " fnEmpty=" + fnIsEmpty + " lnEmpty=" + lnIsEmpty);
                Utility.showMessageFromResource(activity, R.string.register_fillOutAllFields);
            }
            // If the eMail address doesn't pass a minimal check, throw an error
            else if (Utility.isValidEmail(email) == false) {
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "ConvertTrialFragment", "onRegister isEMailAddress=false email=" + email);
                Utility.showMessageFromResource(activity, R.string.register_checkEMailAddress);
            }
            // If the phone is not connected to any form of data network, advise the user
            else if (NetworkMonitor.isConnected2() == false) {
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "ConvertTrialFragment", "onRegister isConnected=false");
                Utility.showMessageFromResource(activity, R.string.dialog_noConnection);
            }
            // If we're already checking for the existence of a user, don't validate twice
            else if (Utility.isTaskRunning(registerTask)) {
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "ConvertTrialFragment", "ConvertTrialAsyncTask did not execute, pending.");
            }
            // Since we have a valid email address, and data connection, validate the sign in
            else {
                setLoading(true);
                // All four values are non-empty at this point, so every key below is sent.
                String userName = firstName + " " + lastName;
                ContentValues registerValues = new ContentValues();
                Utility.putValueIfNotEmpty(registerValues, "request", "convertTrialUser");
                Utility.putValueIfNotEmpty(registerValues, "firstname", firstName);
                Utility.putValueIfNotEmpty(registerValues, "lastname", lastName);
                Utility.putValueIfNotEmpty(registerValues, "fullname", userName);
                Utility.putValueIfNotEmpty(registerValues, "email", email);
                Utility.putValueIfNotEmpty(registerValues, "password", password);
                // The context is passed in for use on the background thread.
                registerTask = new RegisterTrialTask(getAppContext(), registerValues);
                registerTask.execute();
            }
        }
    }

    // Submits the registration data to convert the trial account
    private class RegisterTrialTask extends AsyncTask<Void, Void, Integer> {
        final Context context; // Enclosing context
        final ContentValues values;
        /**
         * Set in doInBackground and read in onPostExecute; stays 0 when there is no active
         * session.
         */
        int dirtyEventCount = 0;

        private RegisterTrialTask(Context context, ContentValues values) {
            this.context = context;
            this.values = values;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Result codes: 0 converted, 1 rejected by the server or session mismatch, 2 request
            // failed, 3 user already exists.
            int result = 0;
            // Validate the sign in on the server
            HttpGraphRequest request = new HttpGraphRequest(
                    2,
                    values);
            HttpGraphResponse2 response = HttpGraphClient.executeSync(request);
            if (response == null || response.validateRequestType(2) == false || response.getException() != null) {
                result = 2;
            } else {
                Tech149Session activeSession = Tech149Session.getActiveSession();
                String status = response.getStatus();
                JSONObject dataObject = response.getData();
                if (Utility.stringEquals(status, "DB_USEREXISTS")) {
                    // Found a user with the same ID!
                    result = 3;
                    if (activeSession != null) {
                        dirtyEventCount = SyncJob.getDirtyEventIds(context, activeSession.getUserId()).size();
                    }
                    DebugLog.log(DebugLog.LogCategory.DATA, "ConvertTrialFragment", "RegisterTrialUserAsync: userExists=true eMail=" + values.get("email") + " dirtyEventCount=" + dirtyEventCount);
                } else if (Utility.stringEquals(status, "OK") && dataObject != null) {
                    // A missing master_id reads as -1 and fails the match unless the session user
                    // id is also -1.
                    int masterId = JsonUtils.getInt(dataObject, "master_id", -1);
                    // The response is applied only when it belongs to the user of the active
                    // session.
                    if (activeSession != null && activeSession.getUserId() == masterId) {
                        JSONObject userObj = JsonUtils.getJsonObject(dataObject, "user_data");
                        JSONObject messageObject = JsonUtils.getJsonObject(dataObject, "iam_data");
                        // Update the session
                        activeSession.updateUser(context, userObj);
                        // Update the calendar owner's eMail address
                        String eMail = values.getAsString("email");
                        Tech149Calendar.updateOwnerAndAccount(context, (long) masterId, eMail);
                        // Queue a calendar update
                        CalendarRefreshJob.addWhat(context, 4864);
                        // Remember the eMail address last used to sign in
                        Tech149Profile.setSystemString(context, "authLastEMail", eMail, false);
                        // If the message field is not null, handle the IAM message
                        if (messageObject != null) {
                            InAppMessageManager.saveNextMessage(messageObject);
                        }
                        DebugLog.log(DebugLog.LogCategory.DATA, "ConvertTrialFragment", "RegisterTrialUserAsync: success=true");
                    } else {
                        DebugLog.log(DebugLog.LogCategory.DATA, "ConvertTrialFragment", "RegisterTrialUserAsync: sessionIssue sessionUserId=" + (activeSession != null ? activeSession.getUserId() : -1L));
                        result = 1;
                    }
                } else {
                    DebugLog.log(DebugLog.LogCategory.DATA, "ConvertTrialFragment", "RegisterTrialUserAsync: serverStatus=" + status);
                    result = 1;
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // A null result is handled like a server rejection.
            if (result == null || result == 1) {
                DebugLog.log(DebugLog.LogCategory.DATA, "ConvertTrialFragment", "onPostExecute: showAlert=couldNotCreate");
                // If the user update failed, show a message indicating this
                Utility.showMessageFromResource(activity, R.string.register_couldNotCreateUser);
                // Indicate we are no longer loading
                setLoading(false);
            } else if (result == 2) {
                DebugLog.log(DebugLog.LogCategory.DATA, "ConvertTrialFragment", "onPostExecute: showAlert=httpFail");
                // If the check for the user failed outright, show a message indicating this
                DowntimeInfo.show(activity, R.string.register_serverFailed);
                // Indicate we are no longer loading
                setLoading(false);
            } else if (result == 3) {
                DebugLog.log(DebugLog.LogCategory.DATA, "ConvertTrialFragment", "onPostExecute: showAlert=userExists");
                // If we found a user with the same user name as the proposed new user, make them decide what to do
                showUserExistsDialog(dirtyEventCount);
                // Indicate we are no longer loading
                setLoading(false);
            } else {
                // If the account was created, advance to the appropriate home page
                DebugLog.log(DebugLog.LogCategory.DATA, "ConvertTrialFragment", "onPostExecute: onConvertTrialUserSuccess");
                // On success loading is left on, since the screen is being replaced.
                navigateAfterConvert();
            }
        }
    }
}
