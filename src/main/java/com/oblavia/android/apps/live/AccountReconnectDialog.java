/*
 * Shows a confirmation dialog that asks the user to reconnect an account, with both text lines
 * naming a product chosen from the account type. The caller creates it through newInstance and
 * then sets the picker id, user id and user name. These four values go into the saved state and
 * are read back in onCreate, so they survive recreation. Confirming publishes them on the
 * event_dialog channel of EventBus and closes the dialog; cancelling only closes it.
 */
package com.oblavia.android.apps.live;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.widget.BaseDialog;

import java.util.Locale;

public class AccountReconnectDialog extends BaseDialog {

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saving is what keeps the caller's values after recreation: newInstance and the setters
        // only assign fields, so a recreated dialog would otherwise start with null strings and a
        // picker id of -1.
        outState.putString(DIALOGARG_ACCOUNTTYPE, accountType);
        outState.putString(DIALOGARG_NAME, userName);
        outState.putString(DIALOGARG_ID, userId);
        outState.putInt(DIALOGARG_PICKERID, pickerId);
    }

    public static AccountReconnectDialog newInstance(String accountType) {
        AccountReconnectDialog fragment = new AccountReconnectDialog();
        fragment.setWidthRatio(0.9);
        fragment.accountType = accountType;
        return fragment;
    }

    public void setPickerId(int id) {
        this.pickerId = id;
    }

    public void setUserId(String userId) { this.userId = userId; }

    public void setUserName(String name) {
        userName = name;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null bundle means a first creation, where the values from newInstance and the setters
        // are kept unchanged.
        if(savedInstanceState != null) {
            accountType = savedInstanceState.getString(DIALOGARG_ACCOUNTTYPE);
            userName = savedInstanceState.getString(DIALOGARG_NAME);
            userId = savedInstanceState.getString(DIALOGARG_ID);
            pickerId = savedInstanceState.getInt(DIALOGARG_PICKERID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "AccountReConnectDialogFragment", "onCreateView");

        final View view = inflater.inflate(R.layout.dialog_account_reconnect, container, false);
        bindRootLayout(view);

        final TextView text1View = (TextView)view.findViewById(R.id.aboutMe_accountReconnectText1);
        final TextView text2View = (TextView)view.findViewById(R.id.aboutMe_accountReconnectText2);
        final Button okButton = (Button)view.findViewById(R.id.aboutMe_accountReconnectOk);
        final Button cancelButton = (Button)view.findViewById(R.id.aboutMe_accountReconnectCancel);

        okButton.setBackgroundResource(getButtonBackground());
        cancelButton.setBackgroundResource(getButtonBackground());

        // Confirming packs the picker id, account type, name and id into one Bundle, so an
        // event_dialog subscriber can tell which picker fired and which account is meant. The
        // picker id goes under the same key that NearbyPlacesDialog uses, not under
        // DIALOGARG_PICKERID.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle args = new Bundle();
                args.putInt("Tech149ListPicker_fickerId", pickerId);
                args.putString(DIALOGARG_ACCOUNTTYPE, accountType);
                args.putString(DIALOGARG_NAME, userName);
                args.putString(DIALOGARG_ID, userId);
                EventBus.publish("event_dialog", args);
                dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Just close the dialog
                dismiss();
            }
        });

        // For any account type other than the two checked here, product stays empty and both lines
        // are formatted with an empty string in its place.
        String product = "";
        if(Utility.stringEquals(accountType, "com.google")) product = getString(R.string.aboutMe_google);
        else if(Utility.stringEquals(accountType, "com.microsoft")) product = getString(R.string.aboutMe_microsoft);

        // The localized template comes from resources, and the product text fills its first format
        // argument; Locale.US fixes the formatting rules.
        String line1 = String.format(Locale.US, getString(R.string.aboutMe_accountReconnectText1), product);
        String line2 = String.format(Locale.US, getString(R.string.aboutMe_accountReconnectText2), product);

        text1View.setText(line1);
        text2View.setText(line2);

        return view;
    }

    private static final String DIALOGARG_ACCOUNTTYPE = "AccountReConnectDialogFragment_accountType";
    private static final String DIALOGARG_NAME = "AccountReConnectDialogFragment_userName";
    private static final String DIALOGARG_ID = "AccountReConnectDialogFragment_userId";
    private static final String DIALOGARG_PICKERID = "AccountReConnectDialogFragment_fickerId";

    /**
     * Stays -1 until setPickerId is called or the saved state supplies another value.
     */
    private int   pickerId = -1;
    private String accountType;
    private String userName;
    private String userId;
}
