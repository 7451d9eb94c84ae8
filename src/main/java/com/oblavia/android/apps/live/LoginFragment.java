/*
 * Runs the sign-in screen: validates the typed email and password, sends them to the server on a
 * background task, and on success stores the session and walks a small wizard whose step is kept
 * in the profile. The wizard goes from the login form, through an optional calendar-permission
 * panel, to the main screen. updateViewState picks which of these to show from the stored step,
 * the user count and the permission state, and onResume calls it each time the screen returns.
 * Results reach onLoginResult directly, or through the event bus when the task was cancelled in
 * onStop; a time-based init id ties each result to the task that made it.
 */
package com.oblavia.android.apps.live;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.oblavia.android.apps.live.calupd_service.CalendarRefreshJob;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.DowntimeInfo;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.HttpGraphClient;
import com.oblavia.android.apps.live.framework.HttpGraphRequest;
import com.oblavia.android.apps.live.framework.HttpGraphResponse2;
import com.oblavia.android.apps.live.framework.JsonUtils;
import com.oblavia.android.apps.live.framework.NetworkMonitor;
import com.oblavia.android.apps.live.framework.PermissionHelper;
import com.oblavia.android.apps.live.framework.Subscription;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.integration.CalendarSharing;
import com.oblavia.android.apps.live.model.Tech149Profile;
import com.oblavia.android.apps.live.model.Tech149User;
import com.oblavia.android.apps.live.widget.ScreenFragment;

import java.util.Locale;

import org.json.JSONObject;

public class LoginFragment extends ScreenFragment
{
	/**
	 * Background login call whose Integer result is one of the LOGIN_RESPONSE_* codes; it holds
	 * its own context and credentials so it does not read the fragment's views off the main
	 * thread.
	 */
	private class LoginAsyncTask extends AsyncTask<Void, Void, Integer>
	{
		final Context context;
		final String email;
		final String password;
		/**
		 * Copy of loginTaskInitId taken when the task was started, sent back with a forwarded
		 * result so that only the latest task's result is applied.
		 */
		final long initId;
		
		/**
		 * Runs instead of onPostExecute once onStop has cancelled the task with cancel(false);
		 * doInBackground still finishes, so a real result can arrive here and is published rather
		 * than applied to the stopped screen.
		 */
		@Override
		protected void onCancelled(Integer result)
		{
			if (result == null)
				return;
			
			// Forward the result through the event bus; the listener matches it by init id.
			Bundle bundle = new Bundle();
			bundle.putInt("LoginFragment_asyncTaskResult", result);
			bundle.putLong("LoginFragment_asyncTaskInitId", initId);
			EventBus.publish("event_asyncTaskedFinished", bundle);
		}
		
		@Override
		protected void onPostExecute(Integer result)
		{
			onLoginResult(result);
		}

		/**
		 * Checks run in a fixed order and each failure returns at once: a missing response, a
		 * wrong request type or an exception gives SERVER_FAILED; status "DB_NOUSER" gives
		 * USER_DOES_NOT_EXISTS; any other non-"OK" status, missing data, a mismatched email, a
		 * master id of 0 or less, missing user_data or an empty token gives AUTH_FAILED. Only
		 * after every check passes are the session and profile written.
		 */
		@Override
		protected Integer doInBackground(Void... params)
		{
			ContentValues loginParams = new ContentValues();
			loginParams.put("email", email);
			loginParams.put("password", password);
			HttpGraphResponse2 response = HttpGraphClient.executeSync(new HttpGraphRequest(3, loginParams));
			
			if (response == null || !response.validateRequestType(3) || response.getException() != null)
				return LOGIN_RESPONSE_SERVER_FAILED;
			
			String serverStatus = response.getStatus();
			JSONObject responseObject = response.getData();

			if (Utility.stringEquals(serverStatus, "DB_NOUSER"))
			{
				DebugLog.log(DebugLog.LogCategory.DATA, "LoginFragment", "User does not exist. eMail=" + email);
				return LOGIN_RESPONSE_USER_DOES_NOT_EXISTS;
			}
			
			if (!Utility.stringEquals(serverStatus, "OK") || responseObject == null)
			{
				DebugLog.log(DebugLog.LogCategory.DATA, "LoginFragment", "Error from server on login. serverStatus=" + serverStatus);
				return LOGIN_RESPONSE_AUTH_FAILED;
			}
			
			// A missing "master_id" reads as -1, so the masterId <= 0 check below rejects it.
			int masterId = JsonUtils.getInt(responseObject, "master_id", -1);
			String responseEmail = JsonUtils.getString(responseObject, "email");
			String serverToken = JsonUtils.getString(responseObject, "token");
			
			JSONObject userData = JsonUtils.getJsonObject(responseObject, "user_data");
				// The server must echo the same email that was sent; a reply for another account
				// is refused before anything is stored.
				if (!Utility.stringEquals(responseEmail, email))
				{
					DebugLog.log(DebugLog.LogCategory.DATA, "LoginFragment", "Response email not matching request email on user auth.");
					return LOGIN_RESPONSE_AUTH_FAILED;
				}
				
				if (masterId <= 0)
				{
					DebugLog.log(DebugLog.LogCategory.DATA, "LoginFragment", "Received masterId <= 0: " + masterId);
					return LOGIN_RESPONSE_AUTH_FAILED;
				}

				if (userData == null || Utility.isEmpty(serverToken))
				{
					DebugLog.log(DebugLog.LogCategory.DATA, "LoginFragment", "Received null user data or empty server token");
					return LOGIN_RESPONSE_AUTH_FAILED;
				}

				// The token is stored before the user data is applied, and the wizard step is
				// raised to LOGIN_COMPLETED last, so that step is only recorded after a session
				// exists.
				Tech149Session session = new Tech149Session(context);
				session.setSessionToken(context, serverToken);
				session.applyServerData(context, userData, false);

				// Remembered so onActivityCreated can prefill the email field on a later visit.
				Tech149Profile.setSystemString(context, "authLastEMail", responseEmail, false);

				setAuthWizardState(context, AUTH_WIZARD_LOGIN_COMPLETED);
			
				return LOGIN_RESPONSE_SUCCEEDED;
		}
		
		private LoginAsyncTask(Context context, String email, String password, long initId)
        {
			this.context = context;
            this.email = email;
            this.password = password;
			this.initId = initId;
        }
	}

	/**
	 * Wizard steps stored in the profile under "authWizardState"; updateViewState compares them by
	 * order, so their values must stay increasing.
	 */
	private static final int AUTH_WIZARD_NONE = 0;
	private static final int AUTH_WIZARD_LOGIN_COMPLETED = 1;
	private static final int AUTH_WIZARD_PERMS_COMPLETED = 2;
	
	/**
	 * Result codes passed from the task to onLoginResult, directly or through the event bus
	 * bundle.
	 */
	private static final int LOGIN_RESPONSE_SUCCEEDED = 0;
	private static final int LOGIN_RESPONSE_USER_DOES_NOT_EXISTS = 1;
	private static final int LOGIN_RESPONSE_AUTH_FAILED = 2;
	private static final int LOGIN_RESPONSE_SERVER_FAILED = 3;
	
	private MainActivity activity;

	private LinearLayout spinningWheel;
	private LinearLayout loginView;
	private LinearLayout loginPermissions;

	private EditText emailEdit;
	private EditText passwordEdit;
	
	private LoginAsyncTask loginTask = null;
	/**
	 * Set to the current time in milliseconds each time a task starts; the event listener drops
	 * any bundle whose id differs, and a bundle with no id reads as 0, which matches neither this
	 * -1 start value nor a time stamp.
	 */
	private long loginTaskInitId = -1;
	private String currentEMail = null;
	/**
	 * -1 means not counted yet; onActivityCreated counts the users once and the value then
	 * survives recreation through the saved state, so a first-ever login (count 0) keeps showing
	 * the permission step.
	 */
	private int userCount = -1;
	
	private Subscription titleBarLeftListener;
	private Subscription asyncTaskFinishedListener;
	
	public LoginFragment()
	{
	}
	
	/**
	 * Refreshes the session, queues a full calendar refresh and asks the activity, through the
	 * event bus, for the next fragment without adding this screen to the back stack.
	 */
	private void goToMainScreen(MainActivity activity)
	{
		activity.refreshSession();

		// Pull calendar info on login
		CalendarRefreshJob.addWhat(activity, CalendarRefreshJob.getFullRefreshFlags());
		
		int fragmentFlags = 0;

		// Adds bit 32 to the fragment flags only while CalendarSharing reports a pending RSVP key.
		if (CalendarSharing.hasPendingRsvpKey(activity))
			fragmentFlags = fragmentFlags | 32;

		Bundle bundle = new Bundle();
		bundle.putInt("MainActivity_fragmentNew", fragmentFlags);
		bundle.putBoolean("MainActivity_fragmentAddBackStack", false);
		EventBus.publish("event_fragment", bundle);
		
		activity.logEvent("LoginFragment", "user", "login");
	}
	
	/**
	 * The step is saved as a decimal string by setAuthWizardState and read back here as an int,
	 * with 0 (AUTH_WIZARD_NONE) when nothing is stored.
	 */
	private int getAuthWizardState(Context context)
	{
		return Tech149Profile.getInt(context, "authWizardState", 0);
	}
	
	private void startLoginTask(String email, String password)
	{
		// A second tap while a task is running is ignored, so at most one login request runs at a
		// time and loginTaskInitId is not overwritten.
		if (Utility.isTaskRunning(loginTask))
		{
			DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "LoginFragment", "loginUserAsync did not execute, pending.");
			return;
		}
		
		spinningWheel.setVisibility(View.VISIBLE);
		Utility.setEnabledRecursive(loginView, false);
		
		loginTaskInitId = System.currentTimeMillis();
		loginTask = new LoginAsyncTask(getAppContext(), email, password, loginTaskInitId);
		loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);		
	}
	
	private void showAuthFailed()
	{
		Utility.showMessageFromResource(activity, R.string.login_authFailed);
	}
	
	/**
	 * Bound to the permission panel's button: asks for permission 6 unless the wizard is already
	 * past the permission step or it is already granted, in which case it goes straight to the
	 * main screen.
	 */
	private void requestCalendarPermission()
	{
		int authWizardState = getAuthWizardState(activity);
		if (authWizardState != AUTH_WIZARD_PERMS_COMPLETED && !PermissionHelper.hasPermission(activity, 6))
		{
			PermissionHelper.PermissionRequest.PermissionCallback calListener = new PermissionHelper.PermissionRequest.PermissionCallback()
			{
				// Whatever the user chose, the calendar-change receiver is disabled and the wizard
				// is marked PERMS_COMPLETED, so the panel is not shown again.
				public void onResult(MainActivity activity, boolean result)
				{
					CalendarChangedHandler.disableReceiver(activity);
					setAuthWizardState(activity, AUTH_WIZARD_PERMS_COMPLETED);
				}
			};
			
			PermissionHelper.requestPermissionNoRationale(activity, 6, calListener);
		}
		else
		{
			goToMainScreen(activity);
		}
	}
	
	private void onLoginClicked()
	{
		String email = emailEdit.getText().toString();
		String password = passwordEdit.getText().toString();

		// Both fields are required, and the network is checked next, so no task starts without
		// input or a connection.
		if(Utility.isEmpty(password) || Utility.isEmpty(email))
		{
			Utility.showMessageFromResource(activity, R.string.register_fillOutAllFields);
			return;
		}

		if(!NetworkMonitor.isConnected2())
		{
			showNoConnection();
			return;
		}
		
		Utility.setEnabledRecursive(loginView, false);
		currentEMail = email;
		startLoginTask(email, password);
	}

	private void showNoConnection()
	{
		Utility.setEnabledRecursive(loginView, true);
		Utility.showMessageFromResource(activity, R.string.dialog_noConnection);
	}
	
	/**
	 * The message template is filled with the email that was tried, or an empty string if none is
	 * known, using Locale.US so formatting does not vary with the device language.
	 */
	private void showUserNotExists()
	{
		String messageTemplate = getResources().getString(R.string.login_userNonExisting);
		String message = String.format(Locale.US, messageTemplate, (currentEMail == null ? "" : currentEMail));
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, DesignTheme.getAlertDialogStyle());
		builder.setMessage(message);
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.login_btnTryAgain, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		// The register button opens fragment 20 and passes the tried email along when it is known,
		// so it does not need to be typed again.
		builder.setNegativeButton(R.string.login_btnRegister, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Bundle bundle = new Bundle();
				bundle.putInt("MainActivity_fragmentNew", 20);
				bundle.putBoolean("MainActivity_fragmentAddBackStack", false);
				
				if (currentEMail != null)
					bundle.putString("MainActivity_eMail", currentEMail);
				
				EventBus.publish("event_fragment", bundle);
			}
		});
		builder.create().show();
	}

	private void showPfpDialog()
	{
		LoginPfpDialogFragment fragment = LoginPfpDialogFragment.newInstance(emailEdit.getText().toString());
		fragment.show(activity.getSupportFragmentManager(), "loginPfP");
	}

	private void showServerFailed()
	{
		DowntimeInfo.show(activity, R.string.login_authServerFailed);
	}

	/**
	 * Re-enables the form and hides the spinner before branching; a code outside the four
	 * constants, such as the -1 default read from an event bundle, changes nothing else.
	 */
	private void onLoginResult(int result)
	{
		Utility.setEnabledRecursive(loginView, true);
		spinningWheel.setVisibility(View.GONE);
		
		switch (result)
		{
			// On success the wizard step is already LOGIN_COMPLETED, so updateViewState moves on
			// to the permission panel or the main screen.
			case LOGIN_RESPONSE_SUCCEEDED:
			{
				updateViewState();
				break;
			}
			case LOGIN_RESPONSE_AUTH_FAILED:
			{
				showAuthFailed();
				break;
			}
			case LOGIN_RESPONSE_USER_DOES_NOT_EXISTS:
			{
				showUserNotExists();
				break;
			}
			case LOGIN_RESPONSE_SERVER_FAILED:
			{
				showServerFailed();
				break;
			}
		}
	}
	
	private void setAuthWizardState(Context context, int state)
	{
		Tech149Profile.setSystemString(context, "authWizardState", String.valueOf(state), false);
	}

	/**
	 * Picks one of three states from the stored step. Example: step 0 shows the login form, with
	 * the spinner and a disabled form while a task runs; step 1 with userCount 0 and no calendar
	 * permission shows the permission panel; step 1 with userCount 2 goes to the main screen, as
	 * does step 2 in any case.
	 */
	private void updateViewState()
	{
		int authWizardState = getAuthWizardState(activity);
		boolean hasCalendarPermission = PermissionHelper.hasPermission(activity, 6);
		boolean isFirstUserLogin = (userCount == 0);
		
		if (authWizardState < AUTH_WIZARD_LOGIN_COMPLETED)
		{
			boolean asyncIsRunning = Utility.isTaskRunning(loginTask);
			
			loginView.setVisibility(View.VISIBLE);
			spinningWheel.setVisibility(asyncIsRunning ? View.VISIBLE : View.GONE);
			loginPermissions.setVisibility(View.GONE);
			
			Utility.setEnabledRecursive(loginView, !asyncIsRunning);
		}
		else if ((authWizardState >= AUTH_WIZARD_LOGIN_COMPLETED) && (authWizardState < AUTH_WIZARD_PERMS_COMPLETED) && isFirstUserLogin && !hasCalendarPermission)
		{
			loginView.setVisibility(View.GONE);
			spinningWheel.setVisibility(View.GONE);
			loginPermissions.setVisibility(View.VISIBLE);
		}
		else
		{
			goToMainScreen(activity);
		}
	}
	
	/**
	 * Setting the step back to NONE makes the next updateViewState show the login form again.
	 */
	void resetAuthWizardState(Context context)
	{
		setAuthWizardState(context, AUTH_WIZARD_NONE);
	}
	
	/**
	 * Empty or null values are ignored, so an earlier email stays in place.
	 */
	void setCurrentEMail(String eMail)
	{
		if (Utility.isEmpty(eMail))
			return;
		
		currentEMail = eMail;
	}

	@Override
	public String getScreenName()
	{
		return "LoginFragment";
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		activity.setTitleBarRightButtons(-1);
		activity.setTitleBarLeftButton(R.drawable.titlebar_button_back_48);
		activity.setTitleCenterResource(R.string.app_name);
		
		// A preset or restored email takes priority over the last email that logged in
		// successfully.
		String email = (!Utility.isEmpty(currentEMail) ? currentEMail : Tech149Profile.getString(activity, "authLastEMail"));
		
		if (!Utility.isEmpty(email))
			emailEdit.setText(email);			

		if (userCount == -1)
			userCount = Tech149User.countUsers(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null)
		{
			currentEMail = savedInstanceState.getString("LoginFragment_currentEMail");
			userCount = savedInstanceState.getInt("LoginFragment_userCount", -1);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		
		DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "LoginFragment", "onCreateView");
		
		this.activity = (MainActivity)getActivity();
		
		View view = inflater.inflate(R.layout.fragment_login, container, false);

		spinningWheel = (LinearLayout)view.findViewById(R.id.login_spinningWheel);
		loginView = (LinearLayout)view.findViewById(R.id.login_loginView);
		loginPermissions = (LinearLayout)view.findViewById(R.id.login_loginPermissions);
		
		emailEdit = (EditText)view.findViewById(R.id.email_edit);
		passwordEdit = (EditText)view.findViewById(R.id.password_edit);

		TextView headerTextLabel = (TextView)view.findViewById(R.id.login_header);
		Button loginButton = (Button)view.findViewById(R.id.login_login);
		TextView pfpLink = (TextView)view.findViewById(R.id.login_pfp);
		Button permissionLogin = (Button)view.findViewById(R.id.setupWizard_calPermissionNext);
		
		if(!AppConfig.isLargeTablet(activity))
			Utility.setViewBackgroundColor(headerTextLabel, DesignTheme.getPrimaryColor());
		else
			headerTextLabel.setTextColor(DesignTheme.getPrimaryColor());

		DesignTheme.applyButtonBackground(loginButton);
		pfpLink.setTextColor(getColorScheme());
		
		loginButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onLoginClicked();
			}			
		});
		
		pfpLink.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showPfpDialog();
			}
		});
		
		pfpLink.setPaintFlags(pfpLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		permissionLogin.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				requestCalendarPermission();
			}
		});
		
		// The title bar's left button leads to fragment 11 without adding this screen to the back
		// stack.
		titleBarLeftListener = new Subscription("LoginFragment", "event_titleBarLeft");
		titleBarLeftListener.setListener(new Subscription.Listener()
		{
			@Override
			public void onEvent(String name, Bundle params)
			{
				Bundle bundle = new Bundle();
				bundle.putInt("MainActivity_fragmentNew", 11);
				bundle.putBoolean("MainActivity_fragmentAddBackStack", false);
				EventBus.publish("event_fragment", bundle);
			}			
		});
		
		setListener(new ScreenListener()
		{
			@Override
			public boolean isReady()
			{
				return true;
			}

			@Override
			public int getColor()
			{
				// Fixed colour value reported to the ScreenFragment host for this screen.
				return 11;
			}

			@Override
			public void reload() {
				// No reloading possible
			}
		});

		// Receives results that onCancelled published after onStop, and applies one only if its
		// init id matches the task this fragment started most recently.
		asyncTaskFinishedListener = new Subscription("LoginFragment", "event_asyncTaskedFinished");
		asyncTaskFinishedListener.setListener(new Subscription.Listener()
		{
			@Override
			public void onEvent(String eventName, Bundle bundle)
			{
				if (bundle == null)
					return;

				long initId = bundle.getLong("LoginFragment_asyncTaskInitId", 0);

				if (initId != loginTaskInitId)
				{
					DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "LoginFragment", "onEvent: process=false initId=" + initId);
					return;
				}

				int result = bundle.getInt("LoginFragment_asyncTaskResult", -1);
				onLoginResult(result);
			}
		});
		
		return view;
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Subscriptions are made in onResume and dropped here, so title bar taps and forwarded
		// results only reach the screen while it is resumed.
		EventBus.unsubscribe(titleBarLeftListener);
		EventBus.unsubscribe(asyncTaskFinishedListener);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The view state is rebuilt on every resume, because the wizard step or the permission may
		// have changed while the screen was away.
		updateViewState();
		EventBus.subscribe(titleBarLeftListener);
		EventBus.subscribe(asyncTaskFinishedListener);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (currentEMail != null)
			outState.putString("LoginFragment_currentEMail", currentEMail);

		outState.putInt("LoginFragment_userCount", userCount);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		
		// cancel(false) lets the running request finish; its result is then routed through
		// onCancelled and the event bus instead of onPostExecute.
		if(Utility.isTaskRunning(loginTask))
		{
			DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "LoginFragment", "onStop: cancelling LoginAsyncTask.");
			loginTask.cancel(false);
		}
	}
}
