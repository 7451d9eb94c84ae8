/*
 * Runs a change-password dialog. Tapping save checks the three fields, disables the dialog and
 * asks the active session to change the password. The outcome comes back later as an
 * "event_userChange" bus event, which onUserChangeResult handles: on success it shows a toast and
 * closes, otherwise it shows a message and re-enables the fields. The subscription is built in
 * onCreateView but is registered only between onResume and onPause.
 */
package com.oblavia.android.apps.live;

import static com.oblavia.android.apps.live.framework.DebugLog.LogCategory.LIFECYCLE;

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
import com.oblavia.android.apps.live.widget.BaseDialog;

public class ChangePasswordDialogFragment extends BaseDialog
{
	private View dialogRoot;
	private EditText oldPasswordField;
	private EditText newPasswordField;
	private EditText repeatPasswordField;
	private Button cancelButton;
	private Button saveButton;

	private Subscription userChangeSubscription;



	public static ChangePasswordDialogFragment newInstance()
	{
		ChangePasswordDialogFragment modalDialog = new ChangePasswordDialogFragment();
		modalDialog.setWidthRatio(0.90);
		return modalDialog;
	}



	/** Handles the result of a password change request. */
	private void onUserChangeResult(Bundle eventData)
	{
		// A null bundle is ignored, so the dialog stays in whatever enabled state it was in.
		if (eventData == null)
			return;

		// A missing key reads as false, so such an event is handled as a failed change.
		boolean changeSuccess = eventData.getBoolean("tech149User_changeStatus", false);
		if (changeSuccess)
		{
			Toast.makeText(getActivity(), R.string.aboutMe_changePasswordMessageSuccess,
					Toast.LENGTH_SHORT).show();
			dismiss();
		}
		else
		{
			// Show if the old password was invalid.
			Utility.showMessageFromResource(getActivity(), R.string.aboutMe_changePasswordMessageInvalidPassword);

			// This undoes the disable step in submitPasswordChange so the user can correct the old
			// password and retry.
			Utility.setEnabledRecursive(dialogRoot, true);
		}
	}



	private void submitPasswordChange()
	{
		String oldPassword = oldPasswordField.getText().toString();
		String newPassword = newPasswordField.getText().toString();
		String repeat = repeatPasswordField.getText().toString();
		// The empty check comes before the match check, so "a", "b", "" shows the no-data message
		// rather than the mismatch message.
		if (Utility.isEmpty(oldPassword) || Utility.isEmpty(newPassword)
				|| Utility.isEmpty(repeat))
		{
			Utility.showMessageFromResource(getActivity(), R.string.aboutMe_changeMessageNoData);
			return;
		}
		// Only the new password and its repeat are compared here; the old password is judged by
		// the result event.
		if (!Utility.stringEquals(newPassword, repeat))
		{
			Utility.showMessageFromResource(getActivity(), R.string.aboutMe_changePasswordMessageNoMatch);
			return;
		}


		Tech149Session session = Tech149Session.getActiveSession();
		// With no active session, nothing is sent and the dialog stays enabled.
		if (session == null)
			return;

		// Disabling the whole tree before the request stops a second tap from sending again while
		// the result is pending.
		Utility.setEnabledRecursive(dialogRoot, false);
		session.setUserProperty(oldPassword, newPassword);
	}




	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		DebugLog.log(LIFECYCLE, "ChangePasswordDialogFragment", "onCreateView");

		// Inflate the modal dialog.
		View rootView = inflater.inflate(R.layout.dialog_changepw, container, false);
		bindRootLayout(rootView);
		// This is the subtree that onUserChangeResult and submitPasswordChange enable and disable.
		dialogRoot = rootView.findViewById(R.id.tech149dialog_root);

		// Wire the button handlers.
		oldPasswordField = (EditText)rootView.findViewById(R.id.aboutMe_accountOldPassword);
		newPasswordField = (EditText)rootView.findViewById(R.id.aboutMe_accountNewPassword);
		repeatPasswordField = (EditText)rootView.findViewById(R.id.aboutMe_accountNewPasswordRepeat);

		cancelButton = (Button)rootView.findViewById(R.id.aboutMe_cancel);
		saveButton = (Button)rootView.findViewById(R.id.aboutMe_save);

		cancelButton.setBackgroundResource(getButtonBackground());
		saveButton.setBackgroundResource(getButtonBackground());

		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				dismiss();
			}
		});
		saveButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				submitPasswordChange();
			}
		});


		// Create event bus subscriptions.
		userChangeSubscription = new Subscription("ChangePasswordDialogFragment", "event_userChange");

		// Creating the subscription does not register it; onResume does that.
		userChangeSubscription.setListener(new Subscription.Listener()
		{
			@Override
			public void onEvent(String topic, Bundle eventData)
			{
				onUserChangeResult(eventData);
			}
		});

		return rootView;
	}


    @Override
    public void onPause()
    {
		// Unsubscribing here pairs with the subscribe in onResume, so the listener is registered
		// only while the dialog is resumed.
		super.onPause();

		// Unsubscribe all event bus subscriptions.
		EventBus.unsubscribe(userChangeSubscription);
    }


    @Override
    public void onResume()
    {
		super.onResume();

		// Activate event bus subscriptions.
		EventBus.subscribe(userChangeSubscription);
    }

}
