/*
 * Dialog that asks for an email address and asks the server, on a background thread, to send a
 * "pfp_mail" message to it. OK reads and checks the input, then requestPfp switches to state 2 and
 * starts PfpRequestTask; the task's result moves the dialog to state 3 on "OK" or back to state 1
 * with a message otherwise. onStop cancels a running task and resets to state 1, and the typed
 * address is saved and restored across recreation. The task is an inner class that calls the
 * fragment's setState, so it relies on the views found in onCreateView.
 */
package com.oblavia.android.apps.live;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.HttpGraphClient;
import com.oblavia.android.apps.live.framework.HttpGraphRequest;
import com.oblavia.android.apps.live.framework.HttpGraphResponse2;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.widget.BaseDialog;

public class LoginPfpDialogFragment extends BaseDialog
{
    private View rootView;

    private TextView emailLabel;
    private TextView hintText;

    private Button okButton;
    private Button cancelButton;

    private Button closeButton;

    private EditText emailInput;

    private TextView spamHint;

    private MainActivity activity;

    private PfpRequestTask pfpTask = null;

    private String email = null;

    /**
     * Uses the input field's window token, so onCreateView must have run.
     */
    private void hideKeyboard()
    {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(emailInput.getApplicationWindowToken(), 0);
    }

    /**
     * The address is only a prefill for the input; it is not put in arguments, so it survives
     * recreation through onSaveInstanceState alone.
     */
    public static LoginPfpDialogFragment newInstance(String email)
    {
        LoginPfpDialogFragment fragment = new LoginPfpDialogFragment();
        fragment.email = email;
        fragment.setWidthRatio(.9);
        return fragment;
    }

    /**
     * The field is re-read first so the check and the request use what is typed now, not the
     * prefill. A null or empty address shows a message and sends nothing.
     */
    private void onOkClicked()
    {
        hideKeyboard();

        readEmailInput();

        if (Utility.isNullOrEmpty(email))
        {
            Utility.showMessageFromResource(activity, R.string.login_pfpNoEMail);
            return;
        }

        requestPfp();
    }

    private void requestPfp()
    {
        // A second tap while a request runs is logged and ignored, so at most one request is in
        // flight.
        if (Utility.isTaskRunning(pfpTask))
        {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "LoginPfpDialogFragment", "pfpServerRequest did not execute, pending.");
            return;
        }

        // The state changes before the task starts, so the inputs are disabled for the whole
        // request.
        setState(2);

        // The task copies the address now, so later edits do not change the request;
        // THREAD_POOL_EXECUTOR runs it on the shared pool rather than the serial default executor.
        pfpTask = new PfpRequestTask(activity, email);
        pfpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void readEmailInput()
    {
        // Leaves email unchanged before the view exists.
        if (emailInput != null)
            email = emailInput.getText().toString();
    }

    // 1: entering the address, 2: request running, 3: request sent
    private void setState(int state)
    {
        // Any value other than 1, 2 or 3 changes nothing.
        if (state == 1)
        {
            okButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);

            closeButton.setVisibility(View.GONE);

            emailInput.setVisibility(View.VISIBLE);
            emailLabel.setVisibility(View.VISIBLE);

            hintText.setText(activity.getResources().getString(R.string.login_pfpHint));

            spamHint.setVisibility(View.GONE);

            // Re-enables everything that state 2 disabled.
            Utility.setEnabledRecursive(rootView, true);
        }
        else if (state == 2)
        {
            okButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);

            closeButton.setVisibility(View.VISIBLE);

            emailInput.setVisibility(View.VISIBLE);
            emailLabel.setVisibility(View.VISIBLE);

            hintText.setText(activity.getResources().getString(R.string.login_pfpSending));

            spamHint.setVisibility(View.GONE);
            // Disables the whole view tree so the address cannot be edited or resubmitted while
            // the request runs.
            Utility.setEnabledRecursive(rootView, false);
        }
        else if (state == 3)
        {
            okButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);

            closeButton.setVisibility(View.VISIBLE);

            // After success the input is hidden and only the result text, spam hint and close
            // button remain.
            emailInput.setVisibility(View.GONE);
            emailLabel.setVisibility(View.GONE);

            hintText.setText(activity.getResources().getString(R.string.login_pfpSuccess));

            spamHint.setTextColor(getAccentColor());
            spamHint.setVisibility(View.VISIBLE);

            Utility.setEnabledRecursive(rootView, true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // setStyle takes effect only before the dialog is created, which is why it is called in
        // onCreate.
        setStyle(2, R.style.TranslucentDialog);

        if (savedInstanceState != null)
        {
            email = savedInstanceState.getString("LoginPfpDialogFragment_currentEMail");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "LoginPfpDialogFragment", "onCreateView");

        activity = (MainActivity) getActivity();

        rootView = inflater.inflate(R.layout.dialog_login_pfp, container, false);
        bindRootLayout(rootView);

        emailInput = rootView.findViewById(R.id.loginPfp_email);
        emailLabel = rootView.findViewById(R.id.loginPfp_emailLabel);

        hintText = rootView.findViewById(R.id.loginPfp_hint);
        spamHint = rootView.findViewById(R.id.loginPfp_spamHint);

        okButton = rootView.findViewById(R.id.loginPfp_ok);
        cancelButton = rootView.findViewById(R.id.loginPfp_cancel);

        closeButton = rootView.findViewById(R.id.loginPfp_close);

        okButton.setBackgroundResource(getButtonBackground());
        cancelButton.setBackgroundResource(getButtonBackground());
        closeButton.setBackgroundResource(getButtonBackground());

        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onOkClicked();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                hideKeyboard();
                dismiss();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dismiss();
            }
        });

        // Every newly built view starts in state 1, even if the fragment is recreated after a
        // successful request.
        setState(1);

        if (!Utility.isNullOrEmpty(email))
            emailInput.setText(email);
        else
            emailInput.setText("");

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Captures text typed but not yet submitted; a null address is not stored, so a restore
        // yields null and the field is cleared.
        readEmailInput();

        if (email != null)
            savedInstanceState.putString("LoginPfpDialogFragment_currentEMail", email);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // cancel(false) lets doInBackground finish, but a cancelled AsyncTask calls onCancelled
        // instead of onPostExecute, so the result is dropped and the reset must happen here.
        if (Utility.isTaskRunning(pfpTask))
        {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "LoginPfpDialogFragment", "onStop: cancelling LoginPfpAsyncTask");
            pfpTask.cancel(false);
            // Back to state 1, so the dialog can be used again when it returns.
            setState(1);
        }
    }

    /**
     * Keeps its own copies of the context and address; onPostExecute runs on the main thread and
     * updates the dialog through the outer fragment.
     */
    private class PfpRequestTask extends AsyncTask<Void, Void, String>
    {
        final Context context;
        final String email;

        public PfpRequestTask(final Context context, final String email)
        {
            super();
            this.context = context;
            this.email = email;
        }

        @Override
        protected String doInBackground(Void... voids)
        {
            ContentValues vals = new ContentValues();

            vals.put("email", email);
            vals.put("request", "pfp_mail");

            // Request type 9 is sent and also required of the response, so a reply of another type
            // counts as no answer.
            HttpGraphRequest request = new HttpGraphRequest(9, vals);
            HttpGraphResponse2 response = HttpGraphClient.executeSync(request);

            // A missing or mismatched response returns null; only a result equal to "OK" leads to
            // state 3.
            if (response != null && response.validateRequestType(9))
                return response.getStatus();
            else
                return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);

            // "DB_NOUSER" gets its own message, any other status besides "OK" is reported as a
            // server error, and both return to state 1 so the address can be corrected and sent
            // again.
            if (Utility.stringEquals(result, "DB_NOUSER"))
            {
                DebugLog.log(DebugLog.LogCategory.DATA, "LoginPfpDialogFragment", "No user for email:" + this.email);
                setState(1);
                Utility.showMessageFromResource(this.context, R.string.login_pfpNoUser);
            }
            else if (!Utility.stringEquals(result, "OK"))
            {
                DebugLog.log(DebugLog.LogCategory.DATA, "LoginPfpDialogFragment", "Error from server on pfp:" + result);
                setState(1);
                Utility.showMessageFromResource(this.context, R.string.login_pfpServerError);
            }
            else
                setState(3);
        }
    }
}
