/*
 * Lets the user edit a first and last name and saves them through the active Tech149Session.
 * newInstance seeds the name fields, onCreateView prefills the inputs from them, and save
 * validates the input, requests the update and disables the form. The outcome arrives later as an
 * event_userChange bundle. onChangeResult handles it by re-enabling the form for a retry, or by
 * renaming system calendars, publishing event_dialog with pickerId and dismissing. Names, the
 * previous full name and pickerId survive recreation through the saved-instance bundle, because
 * newInstance sets fields directly rather than through arguments.
 */
package com.oblavia.android.apps.live;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.Subscription;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.Tech149Calendar;
import com.oblavia.android.apps.live.widget.BaseDialog;

public class ChangeNameDialogFragment extends BaseDialog {

    private View rootView;
    private EditText firstNameField;
    private EditText lastNameField;
    private Subscription eventReceiver;
    private String firstName;
    private String lastName;
    /**
     * Session full name captured just before the update is requested; it stays null until save
     * reaches the session, and onChangeResult renames calendars only when it is non-empty.
     */
    private String fullName;

    /**
     * Sent back in the event_dialog bundle on success; -1 when setPickerId was never called.
     */
    private int pickerId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fields set by newInstance live only on that object, so after the system recreates the
        // fragment they come only from this bundle.
        if (savedInstanceState != null) {
            firstName = savedInstanceState.getString("ChangeNameDialogFragment_firstName");
            lastName = savedInstanceState.getString("ChangeNameDialogFragment_lastName");
            fullName = savedInstanceState.getString("ChangeNameDialogFragment_fullName");

            pickerId = savedInstanceState.getInt("ChangeNameDialogFragment_fickerId", -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "ChangeNameDialogFragment", "onCreateView");

        View view = inflater.inflate(R.layout.dialog_changename, container, false);
        bindRootLayout(view);

        rootView = view.findViewById(R.id.tech149dialog_root);

        //noinspection ConstantConditions
        firstNameField = (EditText) view.findViewById(R.id.aboutMe_accountFirstName);

        //noinspection ConstantConditions
        lastNameField = (EditText) view.findViewById(R.id.aboutMe_accountLastName);

        Button cancelBtn = (Button) view.findViewById(R.id.aboutMe_cancel);
        Button saveBtn = (Button) view.findViewById(R.id.aboutMe_save);
        cancelBtn.setBackgroundResource(getButtonBackground());
        saveBtn.setBackgroundResource(getButtonBackground());

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });

        // Created here but registered only between onResume and onPause, so results are handled
        // only while the dialog is resumed.
        eventReceiver = new Subscription("ChangeNameDialogFragment", "event_userChange");
        eventReceiver.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String topic, Bundle bundle) {
                onChangeResult(bundle);
            }
        });

        // A null value leaves the field as inflated; seeded or restored names replace the layout
        // text.
        if (firstName != null) firstNameField.setText(firstName);
        if (lastName != null) lastNameField.setText(lastName);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.unsubscribe(eventReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.subscribe(eventReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pulls the current text from the fields first, so unsaved edits are what gets stored.
        readInputs();

        if (firstName != null) {
            outState.putString("ChangeNameDialogFragment_firstName", firstName);
        }
        if (lastName != null) {
            outState.putString("ChangeNameDialogFragment_lastName", lastName);
        }
        if (fullName != null) {
            outState.putString("ChangeNameDialogFragment_fullName", fullName);
        }

        outState.putInt("ChangeNameDialogFragment_fickerId", pickerId);
    }

    /**
     * Copies field text into the name fields; before onCreateView binds the views it does nothing,
     * keeping the values from newInstance or the saved bundle.
     */
    private void readInputs() {

        if (firstNameField != null) {
            firstName = firstNameField.getText().toString();
        }

        if (lastNameField != null) {
            lastName = lastNameField.getText().toString();
        }
    }

    private void save() {
        readInputs();

        // Both names are required; an empty or null value shows a message and leaves the form
        // enabled.
        if (Utility.isEmpty(firstName) || Utility.isEmpty(lastName)) {
            Utility.showMessageFromResource(getActivity(), R.string.aboutMe_changeMessageNoData);
            return;
        }

        Tech149Session session = Tech149Session.getActiveSession();
        // Without an active session nothing happens and the dialog stays open.
        if (session == null) {
            return;
        }

        // Keep old name in case calendars need to be updated
        fullName = session.getUserFullName();

        // A false return closes the dialog; in either case the root view is then disabled until
        // onChangeResult reports the outcome.
        if (!session.updateUserNames(getActivity(), firstName, lastName)) {
            dismiss();
        }
        // Disable input while the update runs
        Utility.setEnabledRecursive(rootView, false);
    }

    /**
     * A missing or false tech149User_changeStatus counts as failure: it shows a retry message and
     * re-enables the form for another save.
     */
    private void onChangeResult(Bundle bundle) {
        if (bundle == null) return;

        if (!bundle.getBoolean("tech149User_changeStatus", false)) {
            Utility.showMessageFromResource(getActivity(), R.string.aboutMe_changeMessageRetry);
            Utility.setEnabledRecursive(rootView, true);
            return;
        }

        Tech149Session session = Tech149Session.getActiveSession();
        //update calendars on user name change
        if (!Utility.isEmpty(fullName) && session != null) {
            long userId = session.getUserId();
            String lastName = session.getUserFullName();
            Tech149Calendar.renameSystemCalendars(getActivity(), userId, fullName, lastName);
        }
        Toast.makeText(getActivity(), R.string.aboutMe_changeMessageSuccess, Toast.LENGTH_SHORT).show();

        //send notice
        Bundle b = new Bundle();
        b.putInt("Tech149ListPicker_fickerId", pickerId);
        EventBus.publish("event_dialog", b);
        dismiss();
    }

    public void setPickerId(int pickerId) {
        this.pickerId = pickerId;
    }

    public static ChangeNameDialogFragment newInstance(String firstName, String lastName) {
        ChangeNameDialogFragment frag = new ChangeNameDialogFragment();
        frag.setWidthRatio(0.9);

        frag.firstName = firstName;
        frag.lastName = lastName;
        // fullName starts null so no calendar rename can happen until save records the old name.
        frag.fullName = null;
        return frag;
    }
}
