/*
 * Shows a dialog where the user types an email address. OK publishes the text on the event bus
 * under "event_dialog", together with the picker id the caller set. Cancel only hides the keyboard
 * and dismisses. The typed text and the picker id are saved in onSaveInstanceState, read back in
 * onCreate and put back into the field by onCreateView, so a recreated dialog keeps them.
 */
package com.oblavia.android.apps.live;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.widget.BaseDialog;

public class AccountAddGoogleDialogFragment extends BaseDialog {

    private EditText emailField;
    /**
     * Stays -1 unless setPickerId is called before the dialog is shown; the value is sent back in
     * the published bundle under the fickerId key.
     */
    private int pickerId = -1;
    /**
     * Null until the field is read or a saved value is restored; onCreateView shows null as an
     * empty field.
     */
    private String email = null;

    public AccountAddGoogleDialogFragment() {
    }

    public static AccountAddGoogleDialogFragment newInstance() {
        AccountAddGoogleDialogFragment instance = new AccountAddGoogleDialogFragment();
        return instance;
    }

    /**
     * Reads the field first so the payload is the current text rather than a restored value. The
     * item id is always -1 here, and the text travels as the payload.
     */
    private void submitEmail(){
        readEmailField();
        Utility.hideSoftKeyboard(this.getActivity(), emailField);
        Bundle parameters = new Bundle();
        parameters.putInt("Tech149ListPicker_fickerId", pickerId);
        parameters.putInt("Tech149ListPicker_itemId", -1);
        parameters.putString("Tech149ListPicker_itemPayload", email);
        EventBus.publish("event_dialog", parameters);
        this.dismiss();
    }

    /**
     * Does nothing until onCreateView has bound the field, so email keeps whatever value it
     * already holds.
     */
    private void readEmailField(){
        if (emailField != null) {
            email = emailField.getText().toString();
        }
    }

    public void setPickerId(int id){
        pickerId = id;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(2, R.style.TranslucentDialog);
        // Keys must match those written in onSaveInstanceState; a missing picker id falls back to
        // -1.
        if(savedInstanceState!=null){
            email = savedInstanceState.getString("AccountAddGoogleDialogFragment_eMail");
            pickerId = savedInstanceState.getInt("AccountAddGoogleDialogFragment_fickerId", -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "AccountAddGoogleDialogFragment", "onCreateView");
        View view = inflater.inflate(R.layout.dialog_account_addgoogle, container, false);
        bindRootLayout(view);
        emailField = (EditText)view.findViewById(R.id.accountAddGoogle_eMail);
        Button okButton = (Button)view.findViewById(R.id.accountAddGoogle_ok);
        Button cancelButton = (Button)view.findViewById(R.id.accountAddGoogle_cancel);
        okButton.setBackgroundResource(getButtonBackground());
        cancelButton.setBackgroundResource(getButtonBackground());
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitEmail();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utility.hideSoftKeyboard(getActivity(), emailField);
                AccountAddGoogleDialogFragment.this.dismiss();
            }
        });
        String eMailString = Utility.isEmpty(email)?"":email;
        emailField.setText(eMailString);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Reads the live text before saving so recent edits are kept; a null email is simply not
        // stored.
        readEmailField();
        if (email != null) {
            outState.putString("AccountAddGoogleDialogFragment_eMail", email);
        }
        outState.putInt("AccountAddGoogleDialogFragment_fickerId", pickerId);
    }
}
