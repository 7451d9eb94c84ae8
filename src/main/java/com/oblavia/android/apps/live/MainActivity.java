/*
 * Hosts a single window made of a custom title bar above one fragment container, whose content is
 * chosen by numeric fragment ids. Launch and re-launch intents go through setStartFragment, which
 * picks an id. When nobody is logged in, that id is always 11. showFragment turns the id and its
 * Bundle into a ScreenFragment, then either adds it as the root or swaps it in through
 * replaceFragment. Other screens ask for changes by publishing "event_fragment" on the EventBus.
 * Fragments report resumedFragmentTag and backPressHandler, which the back handling reads to pop
 * editors together with the view screen beneath them.
 */
package com.oblavia.android.apps.live;

import android.app.ActivityManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.oblavia.android.apps.live.alarm_service.AlarmHandler;
import com.oblavia.android.apps.live.calupd_service.CalendarRefreshJob;
import com.oblavia.android.apps.live.calutil.CalendarUtil;
import com.oblavia.android.apps.live.calutil.EvUtilEnrichEvent;
import com.oblavia.android.apps.live.calutil.PlaceSelector;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.BillingManager;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.InAppMessageManager;
import com.oblavia.android.apps.live.framework.NetworkMonitor;
import com.oblavia.android.apps.live.framework.PermissionHelper;
import com.oblavia.android.apps.live.framework.StatusBarNotification;
import com.oblavia.android.apps.live.framework.Subscription;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.integration.AttendeeLookup;
import com.oblavia.android.apps.live.integration.CalendarSharing;
import com.oblavia.android.apps.live.integration.GCMRegistrationIntentService;
import com.oblavia.android.apps.live.integration.GooglePlayServices;
import com.oblavia.android.apps.live.integration.LocationTracker;
import com.oblavia.android.apps.live.model.PaddedInstance;
import com.oblavia.android.apps.live.model.Tech149Calendar;
import com.oblavia.android.apps.live.model.Tech149DailyQuote;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.model.Tech149Instance;
import com.oblavia.android.apps.live.model.Tech149Notification;
import com.oblavia.android.apps.live.model.Tech149Profile;
import com.oblavia.android.apps.live.model.Tech149Weather;
import com.oblavia.android.apps.live.model.VenueSearch;
import com.oblavia.android.apps.live.screen_widgets.BaseWidgetProvider;
import com.oblavia.android.apps.live.calendar.addoptions.CalendarAddOptionsFragment;
import com.oblavia.android.apps.live.calendar.detail.CalendarDetailFragment;
import com.oblavia.android.apps.live.calendar.edit.CalendarEditFragment;
import com.oblavia.android.apps.live.ui.conference.GoogleConferenceFragment;
import com.oblavia.android.apps.live.widget.ScreenFragment;

import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Implements the Play services connection and location callbacks only to hand each one to
 * playServicesClient; every such callback does nothing while that tracker is null.
 */
public class MainActivity extends FragmentActivity
		implements LocationListener,
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
	//-----------------------------------------------------------------------------------------------
	private static long lastCalendarUpdateTime = -1;

	//-----------------------------------------------------------------------------------------------
	private MenuPopup menuPopup;
	/**
	 * Registered in onStart and unregistered in onStop, so connectivity changes are watched only
	 * while the activity is visible.
	 */
	private NetworkMonitor connectivityMonitor = null;
	/**
	 * Started in onStart and by refreshSession, stopped in onStop, and the receiver of every
	 * forwarded Play services callback.
	 */
	private LocationTracker playServicesClient = null;
	/**
	 * Created in onCreate and disconnected in onDestroy; every billing method below treats a null
	 * value as billing being unavailable.
	 */
	private BillingManager billingHelper = null;
	/**
	 * Created once by registerFragmentListener. onResume subscribes it and onPause unsubscribes
	 * it, so fragment requests published while the activity is paused are not delivered here.
	 */
	private Subscription fragmentEventReceiver = null;
	/**
	 * Tag that the current fragment reports through setResumedFragmentTag. The back handling
	 * compares it against fixed names by exact string. showFragment and replaceFragmentClearStack
	 * reset it to null before a new fragment arrives, so a stale tag never applies to the incoming
	 * screen.
	 */
	private String resumedFragmentTag = null;
	/**
	 * Listener installed by the visible fragment through setBackPressHandler. When it is null,
	 * onBackPressed skips all fragment-specific handling and goes straight to the back stack count
	 * check.
	 */
	private ScreenFragment.ScreenListener backPressHandler = null;

	//-----------------------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// AppConfig and the EventBus are initialised before any helper is built, because
		// registerFragmentListener further down subscribes to the bus and needs it ready.
		super.onCreate(savedInstanceState);
		AppConfig.init(getApplicationContext(), true);

		EventBus.init();

		// requestWindowFeature must run before setContentView, and the setFeatureInt call inside
		// setupTitleBar depends on the feature having been requested. Reordering these three calls
		// breaks the custom title bar.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_main);
		setupTitleBar(R.layout.window_title_main);
		DesignTheme.applyWindowBackground(this);

		DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "MainActivity", "onCreate");

		NetworkMonitor.updateConnected(this);

		connectivityMonitor = new NetworkMonitor(this);

		playServicesClient = new LocationTracker(this);

		// While this activity is in front, the hardware volume keys adjust the notification
		// stream; onKeyUp also publishes "event_audioVolume" after such a key.
		setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);

		registerFragmentListener();

		// refresh calendars at most once every two minutes
		long now = System.currentTimeMillis();
		// lastCalendarUpdateTime is static, so the throttle spans recreated activity instances,
		// and its start value of -1 lets the first onCreate through. Example: with the last
		// request at 1,000,000 ms and now at 1,100,000 ms, the difference of 100,000 is not over
		// 120,000, so nothing is queued; at 1,130,000 ms a refresh is requested and the timestamp
		// moves forward.
		if (now - lastCalendarUpdateTime > 120000)
		{
			lastCalendarUpdateTime = now;
			CalendarRefreshJob.addWhat(this, CalendarRefreshJob.getRegistrationFlags(this));
		}

		// When the profile has no stored value, the default -1 comes back; the current time is
		// then recorded and a first-launch analytics event is logged.
		long firstStartup = Tech149Profile.getLong(this, "firstStartup", -1);
		if (firstStartup == -1)
		{
			firstStartup = System.currentTimeMillis();
			Tech149Profile.setString(this, "firstStartup", String.valueOf(firstStartup));
			logEvent("MainActivity", "app", "tech149_first_launch");
		}
		AppConfig.initFirstDayOfWeek(this);

		// Prefers a session restored from the bundle written by onSaveInstanceState and falls back
		// to a new one. A session that is pending but not logged in is then loaded from cache
		// before anything reads its login state.
		Tech149Session session = Tech149Session.restoreSession(this, savedInstanceState);
		if (session == null)
			session = new Tech149Session(this);

		if (!session.isLoggedIn() && session.isPending())
			session.loadFromCache(this, "main", true, true);

		StatusBarNotification.createNotificationChannels(this);

		// The messaging instance token is fetched only when the Play services availability check
		// succeeds.
		if (GooglePlayServices.checkGooglePlayAvailable(this, false, 0))
		{
			GCMRegistrationIntentService.fetchInstanceToken(this);
		}

		billingHelper = new BillingManager(this);

		initApplicationServices();

		LocationTracker.managePermissions(this);
		PhoneStateChangedHandler.manageReceiver(this);
		CalendarChangedHandler.disableReceiver(this);
		AlarmHandler.restoreAlarms(this);
		AlarmHandler.scheduleNextAlarm(this);
		AppConfig.initAccount(this);

		// record the app standby bucket
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
		{
			// On API 28 and later, the standby bucket is stored in the profile as a string. Any
			// exception from the usage stats service is swallowed so that startup carries on.
			try
			{
				UsageStatsManager usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
				if (usageStatsManager != null)
				{
					Tech149Profile.setString(this, "androidUsageBucket",
							String.valueOf(usageStatsManager.getAppStandbyBucket()));
				}
			}
			catch(Exception ex)
			{
			}
		}

		// Clears the back-press state and builds the first fragment only on a fresh start. With a
		// saved state, the fragment manager restores the previous fragments itself, and adding
		// another root would place a second fragment in the container.
		resumedFragmentTag = null;
		backPressHandler = null;
		if (savedInstanceState == null)
			setStartFragment(getIntent(), true);
	}

	@Override
	public void onStart()
	{
		// Each time the activity becomes visible, cached instances, the birthday list, the
		// calendar list and attendee lookups are invalidated, so screens rebuild from current
		// data.
		super.onStart();
		DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "MainActivity", "onStart");

		if (connectivityMonitor != null)
			connectivityMonitor.register();

		Tech149Instance.invalidatePaddedInstances();
		Tech149Instance.invalidateBirthdayList();
		Tech149Calendar.markCalendarListDirty();

		AttendeeLookup.clearCache();

		if (playServicesClient != null)
			playServicesClient.start();

		// An in-app message fetch is requested only while the manager reports that it is still
		// waiting on the server.
		if (InAppMessageManager.isWaitingOnServer(this))
			InAppMessageManager.requestFetch(this);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "MainActivity", "onNewIntent");
		// Re-launch intents run through the same start logic with initialLaunch false. The chosen
		// fragment therefore replaces the current one instead of being added as a root, and a
		// plain ACTION_MAIN launch leaves the screen unchanged.
		setStartFragment(intent, false);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "MainActivity", "onRestart");
		Tech149Session session;

		// Repeats the session recovery from onCreate, using the active session instead of the
		// saved bundle, so a pending session is loaded again after the app returns from the
		// background.
		session = Tech149Session.getActiveSession();
		if (session == null)
			session = new Tech149Session(this);

		if (!session.isLoggedIn())
		{
			if (session.isPending())
				session.loadFromCache(this, "main", true, true);
		}

		DebugLog.flushBuffer();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Subscribes again after onPause removed the subscription, so fragment requests reach
		// showFragment only while the activity is resumed.
		EventBus.subscribe(fragmentEventReceiver);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		EventBus.unsubscribe(fragmentEventReceiver);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "MainActivity", "onStop");
		
		if (playServicesClient != null)
			playServicesClient.stop();

		if (connectivityMonitor != null)
			connectivityMonitor.unregister();

		EvUtilEnrichEvent.clearCaches();
		DebugLog.flushBuffer();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// The superclass result is returned unchanged. Volume keys additionally broadcast
		// "event_audioVolume" so listeners can react to the new level.
		boolean reter = super.onKeyUp(keyCode, event);

		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
				keyCode == KeyEvent.KEYCODE_VOLUME_UP)
		{
			DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "MainActivity", "Ficked VolUpDown");
			EventBus.publish("event_audioVolume");
		}

		return(reter);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// save session data for restoring session state
		super.onSaveInstanceState(outState);
		// Session state goes into the same bundle that onCreate later passes to
		// Tech149Session.restoreSession.
		Tech149Session.saveInstanceStateStatic(outState);
	}

	/**
	 * Handling comes in three tiers. First, with a backPressHandler, edit screens matched by
	 * resumedFragmentTag may veto the press through isReady, or pop themselves together with their
	 * view screen; registration and login screens may redirect to the id that getColor returns.
	 * Second, a non-empty back stack gets the default pop. Third, at the bottom of the stack the
	 * RSVP and setup wizard screens publish a request for fragment 0 instead of exiting.
	 */
	@Override
	/**
	 * Called when the activity has detected the user's press of the back
	 * key.  This goes back to main screen or fully exits it.
	 */
	public void onBackPressed()
	{
		String bsFragmentTag = null;
		FragmentManager fManager;
		int stackCount;
		int backTarget = -1;

		fManager = getSupportFragmentManager();
		stackCount = fManager.getBackStackEntryCount();

		if (backPressHandler != null)
		{
			if (Utility.stringEquals(resumedFragmentTag, "CalEventEditFragment")
					|| Utility.stringEquals(resumedFragmentTag, "CalEventBirthdayEditFragment")
					|| Utility.stringEquals(resumedFragmentTag, "ToDoEditFragment")
					|| Utility.stringEquals(resumedFragmentTag, "CalendarEditFragment")
					|| Utility.stringEquals(resumedFragmentTag, "PromoTrialConvertedFragment"))
			{
				boolean doAllowBack = true;

				try
				{
					// When isReady returns false, the press is consumed without popping and the
					// edit screen stays in place.
					doAllowBack = backPressHandler.isReady();
					if (!doAllowBack)
					{
						DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "MainActivity", "onBackPressed doAllowBack = " + doAllowBack);
						return;
					}

					backPressHandler.reload();
					// Scans from the oldest entry upward for the screen paired with the current
					// editor, for example "ViewEventFragment" below "CalEventEditFragment". The
					// first match is popped inclusively, so the viewer and everything above it,
					// the editor included, go in one step. With no match, control falls through to
					// the normal stack handling.
					for (int idx = 0; idx < stackCount; idx++)
					{
						FragmentManager.BackStackEntry bsEntry = fManager.getBackStackEntryAt(idx);
						bsFragmentTag = (bsEntry != null ? bsEntry.getName(): null);

						// remove ViewEvent,ViewBirthday,ViewToDo,AddCalendarOptions,CalendarDetail as well
						// as the edit fragments when backing from them
						if ((Utility.stringEquals(resumedFragmentTag, "CalEventEditFragment") &&
								Utility.stringEquals(bsFragmentTag, "ViewEventFragment")) ||
								(Utility.stringEquals(resumedFragmentTag, "CalEventBirthdayEditFragment") &&
										Utility.stringEquals(bsFragmentTag, "ViewBirthdayFragment")) ||
								(Utility.stringEquals(resumedFragmentTag, "ToDoEditFragment") &&
										Utility.stringEquals(bsFragmentTag, "ViewToDoFragment")) ||
								(Utility.stringEquals(resumedFragmentTag, "CalendarEditFragment") &&
										Utility.stringEquals(bsFragmentTag, "AddCalendarOptionsFragment")) ||
								(Utility.stringEquals(resumedFragmentTag, "CalendarEditFragment") &&
										Utility.stringEquals(bsFragmentTag, "CalendarDetailFragment")))
						{
							backTarget = idx;
							break;
						}
					}
					if (backTarget >= 0)
					{
						fManager.popBackStack(bsFragmentTag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
						return;
					}
				}
				catch(Exception ex)
				{
					// Any exception drops the back-press state and falls through to the default
					// stack handling below, so a failing handler cannot block the back key.
					DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "MainActivity", "onBackPressed mResumedFragmentTag=" + resumedFragmentTag + " EXCEPTION e=" + ex);
					resumedFragmentTag = null;
					backPressHandler = null;
				}
			}
			else if (Utility.stringEquals(resumedFragmentTag, "RegisterOptionsFragment") ||
					Utility.stringEquals(resumedFragmentTag, "RegisterEMailFragment") ||
					Utility.stringEquals(resumedFragmentTag, "LoginFragment"))
			{
				// A value other than -1 from the handler is published as the next fragment id,
				// with no back stack entry, and the press is consumed. A value of -1 falls through
				// to the default handling.
				int nextFragId = backPressHandler.getColor();
				if (nextFragId != -1)
				{
					backPressHandler.reload();
					DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "MainActivity", "onBackPressed mResumedFragmentTag=" + resumedFragmentTag + " nextFragmentId=" + nextFragId);
					Bundle args = new Bundle();
					args.putInt("MainActivity_fragmentNew", nextFragId);
					args.putBoolean("MainActivity_fragmentAddBackStack", false);
					EventBus.publish("event_fragment", args);
					return;
				}
			}
			else
			{
				backPressHandler.reload();
			}
		}

		// this indicates that we are not looking at the home fragment
		// and this isn't the bottom of the fragment stack
		if (stackCount > 0)
		{
			super.onBackPressed();
		}
		else
		{
			// we're back at the bottom of the stack - do we need to display home screen?
			int nextFragId = -1;
			if (Utility.stringEquals(resumedFragmentTag, "CalendarRSVPFragment"))
			{
				nextFragId = 0;		// defer to home fragment on RSVP confirm page
			}
			else if (Utility.stringEquals(resumedFragmentTag, "SetupWizardFragment"))
			{
				nextFragId = 0;		// defer to home fragment on Setup page
			}

			if (nextFragId != -1)
			{
				DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "MainActivity", "onBackPressed mResumedFragmentTag=" + resumedFragmentTag);
				Bundle args = new Bundle();
				args.putInt("MainActivity_fragmentNew", nextFragId);
				args.putBoolean("MainActivity_fragmentAddBackStack", false);
				EventBus.publish("event_fragment", args);
				return;
			}

			// go and do system processing for back press (this will exit the app)
			super.onBackPressed();
			if (this.isFinishing())
				DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "MainActivity", "onBackPressed isFinishing=true");
		}
	}

	// tells application to go do application specific initialization
	public void initApplicationServices()
	{
		// Failures in application-side analytics are ignored so they never interrupt startup. This
		// includes the cast failing when the application object is not a Tech149Application.
		try
		{
			((Tech149Application) getApplication()).sendUserAnalytics();
		}
		catch(Exception ex)
		{
		}
	}

	/**
	 * Only ids 0, 14, 21, 34, 25, 53, 17 and 40 are persisted; any other value is dropped without
	 * notice. In showFragment these ids build MainFragment, the event list, schedule, week, month
	 * and year views, the birthday list and the to-do list.
	 */
	public void saveLaunchFragmentId(int fragmentId)
	{
		if (fragmentId == 0 || fragmentId == 14
				|| fragmentId == 21
				|| fragmentId == 34
				|| fragmentId == 25
				|| fragmentId == 53
				|| fragmentId == 17
				|| fragmentId == 40)
		{
			Tech149Profile.setInt(this, "launchFragmentId", fragmentId);
		}
	}

	public int getLaunchFragmentId()
	{
		return Tech149Profile.getInt(this, "launchFragmentId", 0);
	}

	/**
	 * Each call writes the inverse of what isLaunchFromWidgets reads at that moment, so two calls
	 * restore the original value.
	 */
	public void saveApplyFromWidgets()
	{
		Tech149Profile.setBoolean(this, "launchFragmentApplyFromWidgets", (!isLaunchFromWidgets()));
	}

	/**
	 * When true, the widget-launched list, month and week intents open the saved launch fragment
	 * instead of their fixed fragment ids. The value is false until first written.
	 */
	public boolean isLaunchFromWidgets()
	{
		return Tech149Profile.getBoolean(this,"launchFragmentApplyFromWidgets", false);
	}

	@Override
	public void onDestroy()
	{
		// Releases the billing connection opened by the BillingManager created in onCreate, then
		// flushes buffered log output.
		super.onDestroy();
		DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "MainActivity", "onDestroy");
		
		if (billingHelper != null)
		{
			billingHelper.disconnectBillingClient();
		}

		DebugLog.flushBuffer();
	}

	/**
	 * Does nothing without an active session. Otherwise it clears every in-memory cache this
	 * activity touches, starts a background wipe of venue search data, and logs the session out.
	 * It then has all home-screen widgets redraw and finishes the activity.
	 */
	void logoutUser()
	{
		Tech149Session session;

		session = Tech149Session.getActiveSession();
		if (session == null)
			return;

		DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "MainActivity", "logging out");

		Tech149Instance.invalidatePaddedInstances();
		Tech149Instance.invalidateBirthdayList();
		Tech149Calendar.markCalendarListDirty();
		Tech149Weather.clearWeatherCache();

		AttendeeLookup.clearCache();
		VenueSearch.wipeInBackground(this);
		session.logout(this, true);

		logEvent("MainActivity", "user", "tech149_logout");

		BaseWidgetProvider.updateAllWidgets(this);
		
		finish();
	}

	/**
	 * All billing entry points treat a missing billingHelper as unavailable: null details, false
	 * readiness, and no action for inventory updates and purchase launches. isBillingReady reports
	 * hasPurchase from the helper.
	 */
	public SkuDetails getPurchaseDetails()
	{
		if (billingHelper == null)
			return (null);

		return(billingHelper.getSkuDetails());
	}

	public boolean isBillingReady()
	{
		if (billingHelper == null)
			return(false);

		return(billingHelper.hasPurchase());
	}

	public void setBillingSetupEnabled(boolean isGoing)
	{
		if (billingHelper != null)
			billingHelper.updateInventory(isGoing);
	}

	public void launchPurchase()
	{
		if (billingHelper == null)
			return;

		billingHelper.startPurchase(this);
	}

	// asks the user to purchase the design, showing its price
	public void showPurchaseDialog(String title)
	{
		// Without SKU details a toast replaces the dialog. Otherwise the price from the details is
		// inserted into the localized message using Locale.US formatting; OK starts the purchase
		// flow through launchPurchase, and Cancel only closes the dialog.
		SkuDetails details = getPurchaseDetails();
		if (details == null)
		{
			Utility.showToast(this, R.string.personalize_designNotAvailable);
			return;
		}

		String format = getResources().getString(R.string.personalize_designRequiresPurchase);
		String message = String.format(Locale.US, format, details.getPrice());
		AlertDialog.Builder builder = new AlertDialog.Builder(this, DesignTheme.getAlertDialogStyle());
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				MainActivity.this.launchPurchase();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
			}
		});
		builder.create().show();
	}

	/**
	 * Confirmation step in front of logoutUser, which also finishes the activity; choosing No only
	 * dismisses the dialog.
	 */
	protected void showLogoutDialog()
	{
		AlertDialog.Builder builder;

		builder = new AlertDialog.Builder(this, DesignTheme.getAlertDialogStyle());
		builder.setTitle(getResources().getString(R.string.menuOption_logout));
		builder.setMessage(getResources().getString(R.string.main_confirmLogout));
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				MainActivity.this.logoutUser();
			}
		});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
			}
		});
		builder.create().show();
	}

	/**
	 * Fragments call this while they are resumed. showFragment clears it before each new fragment,
	 * so only the handler of the newest fragment is consulted.
	 */
	public void setBackPressHandler(ScreenFragment.ScreenListener handler)
	{
		backPressHandler = handler;
	}

	/**
	 * This method and the logging methods below all cast the application object and forward the
	 * call to it. They swallow any exception, so analytics failures never reach the calling
	 * fragment.
	 */
	public void setScreenName(String screenName)
	{
		try
		{
			((Tech149Application) getApplication()).setScreenName(this, screenName);
		}
		catch(Exception ex)
		{
		}
	}

	// logs that an item was viewed
	public void logViewItemById(String contentType, String id, String name)
	{
		try
		{
			((Tech149Application) getApplication()).logViewItemById(contentType, id, name);
		}
		catch(Exception ex)
		{
		}
	}

	// logs that an item was viewed
	public void logViewItem(String contentType, String name)
	{
		try
		{
			((Tech149Application) getApplication()).logViewItem(contentType, name);
		}
		catch(Exception ex)
		{
		}
	}

	// logs that an item was viewed
	public void logViewItemWithParams(String contentType, String id, Bundle paramBundle)
	{
		try
		{
			((Tech149Application) getApplication()).logViewItemWithParams(contentType, id, paramBundle);
		}
		catch(Exception ex)
		{
		}
	}

	// logs that a list of items was viewed
	public void logViewItemList(String contentType, String id, String name)
	{
		try
		{
			((Tech149Application) getApplication()).logViewItemList(contentType, id, name);
		}
		catch(Exception ex)
		{
		}
	}

	// logs that a user completed an event
	public void logEvent(String className, String itemName, String eventType)
	{
		try
		{
			((Tech149Application) getApplication()).logEvent(className, itemName, eventType);
		}
		catch(Exception ex)
		{
		}
	}

	// logs that a user completed an event
	public void logEventWithParams(String className, String itemName, String eventType, Bundle paramsBundle)
	{
		try
		{
			((Tech149Application) getApplication()).logEventWithParams(className, itemName, eventType, paramsBundle);
		}
		catch(Exception ex)
		{
		}
	}

	// logs that a user interacted with a specific item
	public void logItemEvent(String className, String itemName, String eventType, String itemText)
	{
		try
		{
			((Tech149Application) getApplication()).logItemEvent(className, itemName, eventType, itemText);
		}
		catch(Exception ex)
		{
		}
	}

	// Play services callbacks are forwarded to the location tracker
	@Override
	public void onConnectionFailed(ConnectionResult connResult)
	{
		if (playServicesClient != null)
			playServicesClient.onConnectionFailed(connResult);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Every result, whatever its request code, is logged with its codes and offered to
		// GooglePlayServices.storeActivityResult; its return value leads to no further action
		// here.
		super.onActivityResult(requestCode, resultCode, data);
		DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "MainActivity", "onActivityResult, reqCode=" + requestCode
				+ " resCode=" + resultCode);
		if (GooglePlayServices.storeActivityResult(this, requestCode, resultCode, data))
		{
		}
	}

	/**
	 * Only restarts the location tracker; no session object is read or changed.
	 */
	public void refreshSession()
	{
		if (playServicesClient != null)
			playServicesClient.start();
	}

	public void refreshPlayServices()
	{
		if (playServicesClient != null)
			playServicesClient.verifyCurrentLocation();
	}

	@Override
	public void onConnected(Bundle bundle)
	{
		if (playServicesClient != null)
			playServicesClient.onConnected(bundle);
	}

	@Override
	public void onConnectionSuspended(int cause)
	{
		if (playServicesClient != null)
			playServicesClient.onConnectionSuspended(cause);
	}

	@Override
	public void onLocationChanged(Location location)
	{
		if (playServicesClient != null)
			playServicesClient.onLocationChanged2(location);
	}

	/**
	 * On API 28 and later, reads the system restriction and rewrites the profile entry as "1" or
	 * "0" when it differs from the stored boolean. Below API 28, with no ActivityManager, or when
	 * a call throws, it reports false.
	 */
	public boolean isBackgroundRestricted()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
		{
			ActivityManager activityManager;

			try
			{
				activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
				if (activityManager != null)
				{
					boolean isRestricted = activityManager.isBackgroundRestricted();
					if (isRestricted != Tech149Profile.getBoolean(this, "androidBackgroundRestricted", false))
					{
						Tech149Profile.setString(this, "androidBackgroundRestricted", String.valueOf((isRestricted? 1: 0)));
					}
					return(isRestricted);
				}
			}
			catch(Exception ex)
			{
			}
		}

		return false;
	}
	
	/**
	 * Follows the same pattern on API 23 and later, but the fallback is true. On older systems,
	 * with no PowerManager, or when a call throws, the app is treated as already exempt from
	 * battery optimization.
	 */
	public boolean isIgnoringBatteryOptimizations()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			PowerManager powerManager;

			try
			{
				powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
				if (powerManager != null)
				{
					boolean isIgnoring = powerManager.isIgnoringBatteryOptimizations(getPackageName());
					if (isIgnoring != Tech149Profile.getBoolean(this, "androidIgnoringOptimization", false))
					{
						Tech149Profile.setString(this, "androidIgnoringOptimization", String.valueOf((isIgnoring? 1: 0)));
					}
					return(isIgnoring);
				}
			}
			catch(Exception ex)
			{
			}
		}

		return true;
	}

	public void setTitleBarBackground(int bkDrawId)
	{
		RelativeLayout titleBar;

		titleBar = (RelativeLayout)findViewById(R.id.title_bar);
		Utility.setViewBackgroundColor(titleBar, bkDrawId);
	}

	public void setTitleBarLeftButton(int resId)
	{
		setTitleBarLeftButtonImage(resId, true);
	}

	/**
	 * Sets the left image, then removes the left text with -2 so the slot shows only the image.
	 * The tag on the button's parent is set to the image id, or cleared when doPopupMenu is false.
	 * The left click handler opens the menu only when its layout carries the menu drawable id as
	 * its tag.
	 */
	public void setTitleBarLeftButtonImage(int resId, boolean doPopupMenu)
	{
		setButtonImageTagged(R.id.titleBar_buttonLeft, resId, doPopupMenu);
		setTitleLeftText(-2);
	}

	/**
	 * Shows the primary right button and removes the second button and the right text. Call
	 * setTitleBarRightButton2 afterwards to show a second button.
	 */
	public void setTitleBarRightButtons(int resId)
	{
		setButtonImage(R.id.titleBar_buttonRight, resId);
		setButtonImage(R.id.titleBar_buttonRight2, -2);
		setTitleRightText(-2);
	}

	public void setTitleBarRightButton2(int resId)
	{
		setButtonImage(R.id.titleBar_buttonRight2, resId);
		setTitleRightText(-2);
	}

	public void setTitleAppName()
	{
		setTitleCenterResource(R.string.titlebar_AppTitle);
	}

	public void setTitleCenterResource(int resId)
	{
		setTextResource(R.id.titleBar_textCenter, resId);
	}

	public void setTitleCenter(String text)
	{
		setTextValue(R.id.titleBar_textCenter, text);
	}

	// -1 makes the text invisible, -2 removes it from the layout
	public void setTitleLeftText(int resId)
	{
		// A real text resource removes the left image, so text and image never share the slot; -1
		// and -2 affect only the text.
		setTextResource(R.id.titleBar_textLeft, resId);
		if (resId != -1 && resId != -2)
			setButtonImage(R.id.titleBar_buttonLeft, -2);
	}

	public void setTitleRightText(int resId)
	{
		// A real text resource removes both right buttons. -1 and -2 change only the text, so
		// buttons shown earlier stay visible.
		setTextResource(R.id.titleBar_textRight, resId);
		if (resId != -1 && resId != -2)
		{
			setButtonImage(R.id.titleBar_buttonRight, -2);
			setButtonImage(R.id.titleBar_buttonRight2, -2);
		}
	}

	/**
	 * Wires title bar taps to EventBus events. The left area opens the popup menu while tagged
	 * with the menu drawable id and otherwise publishes "event_titleBarLeft". The right text and
	 * first right button both publish "event_titleBarRight", the second button
	 * "event_titleBarRight2", and the centre text "event_titleBarCenter". The left layout starts
	 * out tagged with the menu id.
	 */
	private void setupTitleBar(int layoutId)
	{
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, layoutId);

		DesignTheme.applyActionBarStyle(this);

		LinearLayout layLeft = (LinearLayout)findViewById(R.id.titleBar_layoutLeft);
		layLeft.setTag(Integer.valueOf(R.drawable.titlebar_button_menu_48));
		layLeft.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						Integer buttonId;

						// The null check comes before the comparison because comparing the Integer
						// tag with an int unboxes it, and unboxing a null tag would throw.
						buttonId = (Integer)view.getTag();
						if (buttonId != null && buttonId == R.drawable.titlebar_button_menu_48)
							showTitleBarMenu(-1);
						else
							EventBus.publish("event_titleBarLeft");
					}
				}
		);

		TextView textRight = (TextView) findViewById(R.id.titleBar_textRight);
		textRight.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				EventBus.publish("event_titleBarRight");
			}
		});

		ImageView buttonRight = (ImageView) findViewById(R.id.titleBar_buttonRight);
		buttonRight.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				EventBus.publish("event_titleBarRight");
			}
		});

		ImageView buttonRight2 = (ImageView) findViewById(R.id.titleBar_buttonRight2);
		buttonRight2.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				EventBus.publish("event_titleBarRight2");
			}
		});

		TextView textCenter = (TextView) findViewById(R.id.titleBar_textCenter);
		textCenter.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				EventBus.publish("event_titleBarCenter");
			}
		});
	}

	/**
	 * Always tags the parent with the image id, so for the left slot a tap opens the menu only
	 * when the image is the menu drawable.
	 */
	private void setButtonImage(int buttonLayoutId, int buttonId)
	{
		setButtonImageTagged(buttonLayoutId, buttonId, true);
	}

	/**
	 * A value of -1 hides the button but keeps its space (INVISIBLE), and -2 removes it from
	 * layout (GONE); neither touches the parent's tag. Any other value is a drawable id, which is
	 * decoded and shown with its width rescaled to keep the bitmap's aspect ratio at the current
	 * layout height.
	 */
	private void setButtonImageTagged(int buttonLayoutId, int buttonId, boolean doButtonMenuForTag)
	{
		ImageView button;
		Bitmap buttonBitmap;
		LinearLayout.LayoutParams linLayParams;

		button = (ImageView)findViewById(buttonLayoutId);

		if (buttonId == -1)
		{
			button.setVisibility(View.INVISIBLE);
		}
		else if (buttonId == -2)
		{
			button.setVisibility(View.GONE);
		}
		else
		{
			// Example: a 96×48 bitmap gives a scale of 2.0, so a button whose layout height is 40
			// pixels gets a width of 80.
			buttonBitmap = BitmapFactory.decodeResource(this.getResources(), buttonId);
			double scale = (double)buttonBitmap.getWidth() / buttonBitmap.getHeight();

			linLayParams = (LinearLayout.LayoutParams)button.getLayoutParams();
			if (linLayParams != null)
			{
				linLayParams.width = (int)(linLayParams.height * scale);
				button.setLayoutParams(linLayParams);
			}

			button.setVisibility(View.VISIBLE);
			button.setImageBitmap(buttonBitmap);

			LinearLayout buttonLayout = (LinearLayout)button.getParent();
			buttonLayout.setTag((doButtonMenuForTag? Integer.valueOf(buttonId): null));
		}
	}

	/**
	 * -1 and -2 follow the same INVISIBLE and GONE convention as the buttons. Any other value is a
	 * string resource id, resolved and passed to setTextValue.
	 */
	private void setTextResource(int textId, int resId)
	{
		if (resId == -1)
		{
			((TextView) findViewById(textId)).setVisibility(View.INVISIBLE);
		}
		else if (resId == -2)
		{
			((TextView) findViewById(textId)).setVisibility(View.GONE);
		}
		else
		{
			setTextValue(textId, getResources().getString(resId));
		}
	}

	/**
	 * A null value leaves the view untouched. Side texts get the size adjustment and their parent
	 * tagged with 0, which never equals the menu drawable id, so a tap on that area publishes its
	 * event instead of opening the menu. The centre text gets font weight 0 instead.
	 */
	private void setTextValue(int textId, String value)
	{
		TextView titleBarText;
		LinearLayout buttonLayout;

		if (value == null)
			return;

		titleBarText = (TextView) findViewById(textId);
		adjustTextSize(textId, titleBarText);
		titleBarText.setVisibility(View.VISIBLE);
		titleBarText.setText(value);

		if (textId == R.id.titleBar_textCenter)
			Utility.setFontWeight(titleBarText, 0);
		else
		{
			buttonLayout = (LinearLayout)titleBarText.getParent();
			buttonLayout.setTag(Integer.valueOf(0));
		}
	}

	/**
	 * Adds the fragment without a back stack entry. Only the first-launch path calls this, so a
	 * back press at this level reaches the activity's bottom-of-stack handling.
	 */
	private void addFragmentToContainer(ScreenFragment newFrag)
	{
		FragmentManager fragManager;

		fragManager = getSupportFragmentManager();
		FragmentTransaction fragTransaction = fragManager.beginTransaction();

		fragTransaction.add(R.id.fragment_container, newFrag);
		fragTransaction.commit();
	}

	/**
	 * The centre text keeps its layout size. Side texts drop to 16dp when density is at most 1.5
	 * or the two-letter language is "de". For example, a density of 1.5 qualifies but 2.0 does
	 * not; in other cases the size is left as it is.
	 */
	private void adjustTextSize(int itemId, TextView textView)
	{
		if (itemId == R.id.titleBar_textCenter)
			return;

		float density = AppConfig.getDensity();
		boolean isDeutsch = Utility.stringEquals(AppConfig.getLanguage2(), "de");

		// smaller text on low density screens and for German
		if (density <= 1.5 || isDeutsch)
		{
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		PermissionHelper.handlePermissionResult(this, requestCode, permissions, grantResults);
	}

	/**
	 * Uses the same pairing as onBackPressed. When the current editor's view screen, or for the
	 * calendar editor its add-options or detail screen, is on the stack, popping inclusively to
	 * the first such entry removes viewer and editor together; otherwise only the top entry is
	 * popped. Example: with stack [ViewEventFragment, CalEventEditFragment] and
	 * CalEventEditFragment resumed, both go.
	 */
	private void popToAllowedFragment()
	{
		FragmentManager.BackStackEntry bsEntry;
		String prevBSFragmentTag;
		FragmentManager fManager;
		int backTarget;
		int stackCount;

		prevBSFragmentTag = null;
		backTarget = -1;

		fManager = getSupportFragmentManager();
		stackCount = fManager.getBackStackEntryCount();
		for (int idx = 0; idx < stackCount; idx++)
		{
			bsEntry = fManager.getBackStackEntryAt(idx);

			prevBSFragmentTag = (bsEntry != null ? bsEntry.getName(): null);

			if ((Utility.stringEquals(resumedFragmentTag, "CalEventEditFragment") &&
					Utility.stringEquals(prevBSFragmentTag, "ViewEventFragment")) ||
					(Utility.stringEquals(resumedFragmentTag, "CalEventBirthdayEditFragment") &&
							Utility.stringEquals(prevBSFragmentTag, "ViewBirthdayFragment")) ||
					(Utility.stringEquals(resumedFragmentTag, "ToDoEditFragment") &&
							Utility.stringEquals(prevBSFragmentTag, "ViewToDoFragment")) ||
					(Utility.stringEquals(resumedFragmentTag, "CalendarEditFragment") &&
							Utility.stringEquals(prevBSFragmentTag, "AddCalendarOptionsFragment")) ||
					(Utility.stringEquals(resumedFragmentTag, "CalendarEditFragment") &&
							Utility.stringEquals(prevBSFragmentTag, "CalendarDetailFragment")))
			{
				backTarget = idx;
				break;
			}
		}

		if (backTarget >= 0)
			fManager.popBackStack(prevBSFragmentTag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		else
			fManager.popBackStack();
	}

	/**
	 * subscribes to requests for showing a fragment
	 */
	private void registerFragmentListener()
	{
		// Every "event_fragment" publish becomes showFragment with loadFragmentRoot false and no
		// intent extras. Bus requests therefore always replace the current fragment, following the
		// bundle's back stack flags.
		fragmentEventReceiver = new Subscription("MainActivity", "event_fragment");
		fragmentEventReceiver.setListener(
				new Subscription.Listener()
				{
					@Override
					public void onEvent(String event, Bundle args)
					{
						showFragment(args, false, null);
					}
				}
		);

		EventBus.subscribe(fragmentEventReceiver);
	}

	/**
	 * Starts from the saved launch fragment id, stores any RSVP key from an m_cs.php VIEW link,
	 * and makes sure a session is loaded. It then overrides the id from the intent action, where
	 * custom notification and widget actions map to fixed ids and extra arguments. VIEW, EDIT and
	 * INSERT actions are finally resolved from the data URI by processIntentAction, which
	 * overrides everything chosen before.
	 */
	private void setStartFragment(Intent intent, boolean initialLaunch)
	{
		Bundle launchExtras = new Bundle();
		Bundle extras = null;
		int fragId;
		boolean isWidgetFragment;
		boolean noAuth = false;
		boolean isMain = false;
		boolean isView = false;
		boolean isEdit = false;
		boolean isInsert = false;

		fragId = getLaunchFragmentId();
		
		if (intent != null)
		{
			String eventAction = intent.getAction();
			Uri actionData = intent.getData();
			if (actionData != null && Utility.stringEquals(eventAction, Intent.ACTION_VIEW))
			{
				List<String> pathSegments = actionData.getPathSegments();
				// This runs before the login check, so the key is stored even when a signed-out
				// user is sent to fragment 11.
				if (pathSegments != null && !pathSegments.isEmpty() && Utility.stringEquals(pathSegments.get(0), "m_cs.php"))
				{
					// save the rsvp key until the RSVP fragment can use it
					String secureKey = actionData.getQueryParameter("key");
					CalendarSharing.storeRsvpKey(this, secureKey);
				}
			}
		}
		
		Tech149Session session = Tech149Session.getActiveSession();
		if (session == null)
			session = new Tech149Session(this);

		// Loads a pending session from cache and checks the login again, so only a session still
		// logged out after that attempt counts as unauthenticated.
		if (!session.isLoggedIn())
		{
			if (session.isPending())
				session.loadFromCache(this, "main", true, true);

			if (!session.isLoggedIn())
			{
				noAuth = true;
			}
		}

		if (noAuth)
		{
			// isMain, isView, isEdit and isInsert stay false here, so neither the ACTION_MAIN
			// early return nor processIntentAction applies. showFragment then picks AuthFragment
			// or SetupWizardFragment, depending on whether an active session object exists.
			fragId = 11;
		}
		else if (intent != null)
		{
			String intentAction = intent.getAction();
			extras = intent.getExtras();
			long activeUserId = session.getUserId();

			String actionParamString = null;
			long eventId = -1;
			String channelId = null;

			if (!Utility.isEmpty(intentAction))
				DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "MainActivity", "setStartFragment: intentAction=" + intentAction);

			if (extras != null)
			{
				actionParamString = extras.getString("com.oblavia.android.apps.live.MainActivity_intentExtraActionParams");
				isWidgetFragment = extras.getBoolean("com.oblavia.android.apps.live.MainActivity_intentExtraFromWidget", false);
				eventId = extras.getLong("com.oblavia.android.apps.live.MainActivity_intentExtraCacheId", -1);
				channelId = extras.getString("com.oblavia.android.apps.live.MainActivity_intentExtraNotificationChannel");
			}
			else
			{
				isWidgetFragment = false;
			}

			isMain = (Utility.stringEquals(intentAction, Intent.ACTION_MAIN));
			isView = (Utility.stringEquals(intentAction, Intent.ACTION_VIEW));
			isEdit = (Utility.stringEquals(intentAction, Intent.ACTION_EDIT));
			isInsert = (Utility.stringEquals(intentAction, Intent.ACTION_INSERT));

			// A notification tap opens fragment 18, the notification list. For the "channelEvent"
			// channel, a cache id removes just that status bar entry, while the default -1 clears
			// all of the user's event entries.
			if (Utility.stringEquals(intentAction, "com.oblavia.android.apps.live.MainActivity_intentActionNotification"))
			{
				fragId = 18;

				boolean isEvent = Utility.stringEquals(channelId, "channelEvent");
				if (isEvent)
				{
					if (eventId != -1)
						Tech149Notification.removeFromStatusBarById(this, activeUserId, eventId);
					else
						Tech149Notification.clearEventsFromStatusBar(this, activeUserId);
				}

				logViewItem("StatusBarActionHandler", (isEvent ? "event" : "calendar"));
			}
			else if (Utility.stringEquals(intentAction, "com.oblavia.android.apps.live.MainActivity_intentActionCalEventView"))
			{
				if (extras != null)
				{
					int notificationId = extras.getInt("com.oblavia.android.apps.live.MainActivity_intentExtraNotificationId", -1);
					int notificationType;
					long eventItemId = extras.getLong("com.oblavia.android.apps.live.MainActivity_intentExtraItemId", -1);
					Tech149Event evnote;

					// The pending notification is removed by the cache id extra, while the
					// separate item id extra selects the fragment. Event types 1, 2 and 3 pick 57,
					// 54 and 58; any other type, a missing event or a missing item id leaves the
					// saved launch fragment in place.
					Tech149Notification.removePendingNotificationById(this, activeUserId, eventId);
					StatusBarNotification.cancelNotification(this, activeUserId, channelId, notificationId);

					// get type and send to appropriate fragment directly
					if (eventItemId != -1)
					{
						evnote = Tech149Event.getByCacheId(this, session.getUserId(), eventItemId);
						if (evnote != null)
						{
							notificationType = evnote.getType();
							switch(notificationType)
							{
								case 1:
								{
									fragId = 57;
									logViewItem("StatusBarActionHandler", "birthday");
								}
								break;

								case 2:
								{
									fragId = 54;
									logViewItem("StatusBarActionHandler", "event");
								}
								break;

								case 3:
								{
									fragId = 58;
									logViewItem("StatusBarActionHandler", "todo");
								}
								break;
							}
						}
					}
				}
			}
			else if (Utility.stringEquals(intentAction, "com.oblavia.android.apps.live.MainActivity_intentActionCalEventGreetings"))
			{
				// Opens fragment 36, a DailyQuoteShareFragment created with argument 1. The
				// fromNotification flag makes it hide on close, and the item id extra becomes the
				// event it loads; without extras, that event id stays at -1.
				Tech149Notification.removePendingNotificationById(this, activeUserId, eventId);
				fragId = 36;
				launchExtras.putBoolean("MainActivity_fromNotification", true);
				if (extras != null)
				{
					long eventItemId = extras.getLong("com.oblavia.android.apps.live.MainActivity_intentExtraItemId", -1);
					launchExtras.putLong("MainActivity_eventId", eventItemId);
				}
				logEvent("StatusBarActionHandler", "birthday", "tech149_send_greetings");
			}
			else if (Utility.stringEquals(intentAction, "com.oblavia.android.apps.live.MainActivity_intentActionCalHistory"))
			{
				Tech149Calendar calendarInfo;

				launchExtras.putBoolean("MainActivity_fromNotification", true);

				// The action parameter is parsed as a calendar id. A non-numeric value throws and
				// is swallowed, leaving fragment 42 without a calendar argument.
				if (!Utility.isEmpty(actionParamString))
				{
					try
					{
						calendarInfo = Tech149Calendar.findCalendarById(this, activeUserId, Long.valueOf(actionParamString));
						launchExtras.putParcelable("MainActivity_calendar", calendarInfo);
					}
					catch(Exception ex)
					{
					}
				}

				logViewItemList("StatusBarActionHandler", "calendar", "calendar_history");
				fragId = 42;
			}
			else if (Utility.stringEquals(intentAction, "com.oblavia.android.apps.live.MainActivity_intentActionWeatherDetail"))
			{
				logViewItem((!isWidgetFragment ? "StatusBarActionHandler": "EventWidgetProvider"), "weather");
				fragId = 5;
			}
			else if (Utility.stringEquals(intentAction, "com.oblavia.android.apps.live.MainActivity_intentActionCalEventList"))
			{
				// A notification tap, or a widget tap while widget launches follow the saved
				// choice, uses the saved launch fragment; only a widget tap with that flag off
				// forces 14. Notification id 103 also passes the parameter as the Julian day to
				// start from. A missing extras bundle is logged as a widget launch.
				fragId = (!isWidgetFragment || isLaunchFromWidgets()) ? getLaunchFragmentId(): 14;
				if (extras != null)
				{
					int notificationId = extras.getInt("com.oblavia.android.apps.live.MainActivity_intentExtraNotificationId", -1);
					if (notificationId == 103)
					{
						if (!Utility.isEmpty(actionParamString))
							launchExtras.putInt("MainActivity_eventJulianDay", Integer.valueOf(actionParamString));
						logViewItemList("StatusBarActionHandler", "event", "event_list_view");
					}
				}
				else
					logViewItemList("EventWidgetProvider", "event", "event_list_view");
			}
			else if (Utility.stringEquals(intentAction, "com.oblavia.android.apps.live.MainActivity_intentActionCalEventMonthView"))
			{
				fragId = (isLaunchFromWidgets()) ? getLaunchFragmentId(): 25;
				if (!Utility.isEmpty(actionParamString))
					launchExtras.putInt("MainActivity_eventJulianDay", Integer.valueOf(actionParamString));
				logViewItemList("MonthViewWidgetProvider", "event", "event_month_view");
			}
			else if (Utility.stringEquals(intentAction, "com.oblavia.android.apps.live.MainActivity_intentActionCalEventWeekView"))
			{
				fragId = (isLaunchFromWidgets()) ? getLaunchFragmentId(): 34;
				if (!Utility.isEmpty(actionParamString))
					launchExtras.putInt("MainActivity_eventJulianDay", Integer.valueOf(actionParamString));
				logViewItemList("WeekViewWidgetProvider", "event", "event_week_view");
			}
			else if (Utility.stringEquals(intentAction, "com.oblavia.android.apps.live.MainActivity_intentActionCalBirthdayList"))
			{
				logViewItemList((!isWidgetFragment ? "PopUpActivity": "EventWidgetProvider"), "birthday", "birthday_list_view");
				fragId = 17;
			}
			else if (Utility.stringEquals(intentAction, "com.oblavia.android.apps.live.MainActivity_intentActionCalEventEdit"))
			{
				fragId = 15;
			}
			else if (Utility.stringEquals(intentAction, "com.oblavia.android.apps.live.MainActivity_intentActionAboutMe"))
			{
				fragId = 10;
			}
			else if (Utility.stringEquals(intentAction, "com.oblavia.android.apps.live.MainActivity_intentActionPersonalize"))
			{
				// Notification ids 104 and 106 open the personalize screen at scroll targets 2 and
				// 3 and log which notification led there. Other ids, or no extras, open it with no
				// scroll target.
				if (extras != null)
				{
					int notificationId = extras.getInt("com.oblavia.android.apps.live.MainActivity_intentExtraNotificationId", -1);
					if (notificationId == 104)
					{
						launchExtras.putInt("PersonalizeFragment_scrollTarget", 2);
						logEvent("StatusBarActionHandler", "daily_quote", "tech149_settings");
					}
					else if (notificationId == 106)
					{
						launchExtras.putInt("PersonalizeFragment_scrollTarget", 3);
						logEvent("StatusBarActionHandler", "missed_calls", "tech149_settings");
					}
				}

				fragId = 6;
			}
			else if (Utility.stringEquals(intentAction, "com.oblavia.android.apps.live.MainActivity_intentActionDateViewLaunch"))
			{
				fragId = getLaunchFragmentId();
				logEvent("DateWidgetProvider", "app", "tech149_launch");
			}
			else if (Utility.stringEquals(intentAction, "com.oblavia.android.apps.live.MainActivity_intentActionMain"))
			{
				fragId = 0;
			}
			else if (Utility.stringEquals(intentAction, "com.oblavia.android.apps.live.MainActivity_intentActionDailyQuote"))
			{
				// Opens the main fragment with the daily quote flag set, which showFragment passes
				// to MainFragment.setForceRefresh, and increments the quote's notification view
				// count.
				launchExtras.putBoolean("MainActivity_expandDailyQuote", true);
				fragId = 0;
				logViewItem("StatusBarActionHandler", "daily_quote");
				Tech149DailyQuote.incrementNotifViewCount(this);
			}

			// setIntent makes getIntent return this latest intent after a re-launch instead of the
			// one that first created the activity.
			extras = intent.getExtras();
			setIntent(intent);					// store the intent received on re-launch
		}

		// A launcher ACTION_MAIN that arrives through onNewIntent keeps whatever screen is
		// showing. On first launch it falls through and shows the chosen id.
		if (isMain && !initialLaunch)
		{
			DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "MainActivity", "Received main launcher event from onNewIntent, not setting fragment.");
			return;
		}

		// For the standard VIEW, EDIT and INSERT actions, the URI-based id replaces any id chosen
		// above, and processIntentAction may add more launch extras.
		if (isView || isEdit || isInsert)
			fragId = processIntentAction(intent, session.getUserId(), launchExtras);

		DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "MainActivity", "setStartFragment: startFragment=" + fragId);
		// launchExtras drive the fragment setters, while the raw intent extras are passed along
		// separately and become the fragment's arguments.
		launchExtras.putInt("MainActivity_fragmentNew", fragId);
		showFragment(launchExtras, initialLaunch, extras);
	}

	/**
	 * Maps VIEW, EDIT and INSERT intents to fragment ids, defaulting to 0. With no data URI, only
	 * a MIME type containing "/event" selects 15, the event editor. With a URI, the first path
	 * segment decides: "time" gives 22 with the last segment converted by
	 * CalendarUtil.toJulianDay, "events" gives 15 with the event looked up by that segment as an
	 * android_calendar external id, and "m_cs.php" gives 32.
	 */
	private int processIntentAction(Intent intent, long activeUserId, Bundle launchExtra)
	{
		int fragId = 0;
		List<String> pathSegments;
		Uri eventUri;
		String lastPathElement;
		boolean haveLastPath;
		int segmentCount;

		eventUri = intent.getData();
		String type = intent.getType();
		// the query may carry an rsvp key, so it is left out of the log
		Uri loggedUri = (eventUri != null ? eventUri.buildUpon().clearQuery().build() : null);
		DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "MainActivity", "processIntentAction action="+intent.getAction()+
				" data="+loggedUri + " type="+type + " haveExtras=" + (intent.getExtras() != null));
		if (eventUri == null)
		{
			// without data, use the type - if it says event, edit an event
			if (!Utility.isEmpty(type) && type.contains("/event"))
			{
				Bundle extras = intent.getExtras();
				if (extras != null)
				{
					Set<String> keys = extras.keySet();
					for (String key : keys)
					{
						DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "MainActivity", "processIntentAction (type) extraKey=" + key);
					}
				}
				fragId = 15;
			}

			return(fragId);
		}

		pathSegments = eventUri.getPathSegments();
		if (pathSegments != null && !pathSegments.isEmpty())
		{
			segmentCount = pathSegments.size();
			lastPathElement = eventUri.getLastPathSegment();
			// At least two segments are needed, so the first segment itself is never taken as an
			// id. For example, a path of just /events yields 15 with no event argument, while
			// /events/abc looks up "abc".
			haveLastPath = (segmentCount > 1 && !Utility.isEmpty(lastPathElement));
			if (Utility.stringEquals(pathSegments.get(0), "time"))
			{
				if (launchExtra != null && haveLastPath)
				{
					launchExtra.putInt("MainActivity_eventJulianDay"
							, CalendarUtil.toJulianDay(Long.valueOf(lastPathElement)));
				}

				fragId = 22;
			}
			else if (Utility.stringEquals(pathSegments.get(0), "events"))
			{
				if (launchExtra != null && haveLastPath)
				{
					Tech149Event event = Tech149Event.getByExternalId(this, activeUserId, "android_calendar", lastPathElement);
					launchExtra.putParcelable("MainActivity_event", event);
				}
				fragId = 15;
			}
			else if (Utility.stringEquals(pathSegments.get(0), "m_cs.php"))
			{
				// calendar RSVP link
				fragId = 32;
			}
		}

		return(fragId);
	}

	/**
	 * Builds the fragment for the "MainActivity_fragmentNew" id after clearing the back-press
	 * state, which the new fragment registers again. Trial users asking for 10, 31, 32, 50 or 51
	 * are redirected to 44 with a back stack entry, and the original target is logged as the
	 * convert source. The -1 default, ids with no case, and 69 without a calendar create nothing
	 * and leave the screen unchanged.
	 */
	private void showFragment(Bundle fragmentArgs, boolean loadFragmentRoot, Bundle intentExtra)
	{
		ScreenFragment newFrag = null;
		Bundle args = intentExtra;
		boolean fromNotification = false;
		boolean addBackstack = false;
		boolean clearBackstack = false;

		if (fragmentArgs == null)
			return;

		resumedFragmentTag = null;
		backPressHandler = null;

		int startFragment = fragmentArgs.getInt("MainActivity_fragmentNew", -1);
		fromNotification = fragmentArgs.getBoolean("MainActivity_fromNotification", false);
		// A back stack entry is added unless the bundle says otherwise; clearing the stack is
		// opt-in and is handled in replaceFragment.
		addBackstack = fragmentArgs.getBoolean("MainActivity_fragmentAddBackStack", true);
		clearBackstack = fragmentArgs.getBoolean("MainActivity_fragmentClearBackStack", false);			// optional

		// trial users are sent to the convert-trial options instead of these fragments
		boolean notAllowed = (Tech149Session.isTrialUser()
				&& (startFragment == 10 || startFragment == 32
				|| startFragment == 31 || startFragment == 50
				|| startFragment == 51));
		if (notAllowed)
		{
			String convertSource = "unknown";

			switch(startFragment)
			{
				case 10:
				{
					convertSource = "AboutMeFragment";
				}
				break;

				case 31:
				{
					convertSource = "ShareCalendarFragment";
				}
				break;

				case 32:
				{
					convertSource = "CalendarRSVPFragment";
				}
				break;

				case 50:
				{
					convertSource = "CalendarExportFragment";
				}
				break;

				case 51:
				{
					convertSource = "CalendarShareSelectFragment";
				}
				break;
			}

			DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "MainActivity"
					, "onShowFragment: notAllowed=" + notAllowed
					+ " isTrial=true"
					+ " fragId=" + startFragment);
			logEvent(convertSource, "user", "tech149_view_convert_trial");
			startFragment = 44;
			addBackstack = true;
		}

		switch(startFragment)
		{
			case 0:
			{
				boolean expandQuote = fragmentArgs.getBoolean("MainActivity_expandDailyQuote", false);
				newFrag = new MainFragment();
				MainFragment.skipNextRefresh();
				((MainFragment)newFrag).setForceRefresh(expandQuote);
			}
			break;

			case 2:
			{
				PaddedInstance eventInstance = (PaddedInstance)fragmentArgs.getParcelable("MainActivity_eventInstance");
				String category = fragmentArgs.getString("MainActivity_venueListCategory");
				long itemId = fragmentArgs.getLong("MainActivity_venue");
				newFrag = new VenueListFragment();
				((VenueListFragment)newFrag).setEventContext(this, eventInstance);
				((VenueListFragment)newFrag).restoreCategory(category);
				((VenueListFragment)newFrag).setPendingScrollItemId(itemId);
			}
			break;

			case 4:
			{
				newFrag = new FeedbackFragment();
			}
			break;

			case 5:
			{
				PaddedInstance eventInstance = (PaddedInstance)fragmentArgs.getParcelable("MainActivity_eventInstance");
				long venueId = fragmentArgs.getLong("MainActivity_weatherPlaceId", -1);
				newFrag = new WeatherDetailFragment();
				((WeatherDetailFragment)newFrag).setPendingInstance(venueId, eventInstance);
			}
			break;

			case 6:
			{
				int scrollTarget = fragmentArgs.getInt("PersonalizeFragment_scrollTarget", -1);

				newFrag = new PersonalizeFragment();
				if (scrollTarget != -1)
					((PersonalizeFragment)newFrag).setPendingTab(scrollTarget);
			}
			break;

			case 7:
			{
				newFrag = new PersonalizeCalendarFragment();
			}
			break;

			case 9:
			{
				PaddedInstance eventInstance = (PaddedInstance)fragmentArgs.getParcelable("MainActivity_eventInstance");
				newFrag = new CalEventMapFragment();
				((CalEventMapFragment)newFrag).setCurrentInstance(eventInstance);
			}
			break;

			case 10:
			{
				newFrag = new AboutMeFragment();
			}
			break;

			case 11:
			{
				// The wizard keeps its state in the user's profile, so without a session the entry
				// screen (log in, register or start) comes first.
				newFrag = Tech149Session.getActiveSession() == null ? new AuthFragment() : new SetupWizardFragment();
				// Entry screens 11, 12, 16, 20 and 46 never add a back stack entry, whatever the
				// request said, so a back press from them reaches the bottom-of-stack handling in
				// onBackPressed.
				addBackstack = false;
			}
			break;

			case 12:
			{
				String eMail = fragmentArgs.getString("MainActivity_eMail");
				newFrag = new LoginFragment();
				((LoginFragment)newFrag).setCurrentEMail(eMail);
				((LoginFragment)newFrag).resetAuthWizardState(this);
				addBackstack = false;
			}
			break;

			case 14:
			{
				ScreenFragment listFrag = new CalEventListFragment();
				int listStartDay = fragmentArgs.getInt("MainActivity_eventJulianDay", -1);
				if (listStartDay != -1)
					((CalEventListFragment)listFrag).setCurrentDay(listStartDay);
				newFrag = listFrag;
			}
			break;

			case 15:
			{
				PaddedInstance eventInstance = (PaddedInstance)fragmentArgs.getParcelable("MainActivity_eventInstance");
				Tech149Event event = (Tech149Event)fragmentArgs.getParcelable("MainActivity_event");
				boolean newItem = fragmentArgs.getBoolean("MainActivity_eventNewInstance", false);
				boolean copyItem = fragmentArgs.getBoolean("MainActivity_eventCopy", false);
				int julianDay = fragmentArgs.getInt("MainActivity_eventJulianDay", -1);
				int eventHour = fragmentArgs.getInt("MainActivity_eventHour", -1);
				newFrag = new CalEventEditFragment();

				// An instance takes priority over a plain event, while the start day and hour
				// apply in either case. The shared PlaceSelector singleton is cleared so places
				// picked in an earlier editor do not carry over.
				if (eventInstance != null)
					((CalEventEditFragment)newFrag).loadInstance(this, eventInstance, newItem, copyItem);
				else if (event != null)
					((CalEventEditFragment)newFrag).setEvent(event);
				if (julianDay != -1)
					((CalEventEditFragment)newFrag).setInitialStart(julianDay);
				if (eventHour != -1)
					((CalEventEditFragment)newFrag).setInitialEnd(eventHour);

				PlaceSelector.getInstance().clear();
			}
			break;

			case 16:
			{
				newFrag = new SetupWizardFragment();
				addBackstack = false;
			}
			break;

			case 17:
			{
				newFrag = new CalBirthdayListFragment();
			}
			break;

			case 18:
			{
				newFrag = new NotificationListFragment();
			}
			break;

			case 19:
			{
				PaddedInstance eventInstance = (PaddedInstance)fragmentArgs.getParcelable("MainActivity_eventInstance");
				newFrag = new EventMessageFragment();
				if (eventInstance != null)
					((EventMessageFragment)newFrag).setEventInstance(eventInstance);
			}
			break;

			case 20:
			{
				String eMail = fragmentArgs.getString("MainActivity_eMail");
				newFrag = new RegisterEMailFragment();
				((RegisterEMailFragment)newFrag).setDefaultEmail(eMail);
				addBackstack = false;
			}
			break;

			case 21:
			{
				ScreenFragment listFrag = new EventScheduleFragment();
				int listStartDay = fragmentArgs.getInt("MainActivity_eventJulianDay", -1);
				if (listStartDay != -1)
					((EventScheduleFragment)listFrag).setAnchorDay(listStartDay, false);
				newFrag = listFrag;
			}
			break;

			// the events view chosen in the profile
			case 22:
			{
				// The stored eventsViewMode picks the view: 0 for the list, 2 for month, 3 for
				// week and 4 for year. Any other value, 1 included, gives the schedule view; each
				// view gets the same optional start day.
				int viewMode = Tech149Profile.getInt(this, "eventsViewMode", 0);
				int listStartDay = fragmentArgs.getInt("MainActivity_eventJulianDay", -1);
				if (viewMode == 0)
				{
					ScreenFragment listFrag = new CalEventListFragment();
					if (listStartDay != -1)
						((CalEventListFragment)listFrag).setCurrentDay(listStartDay);
					newFrag = listFrag;
				}
				else if (viewMode == 2)
				{
					ScreenFragment listFrag = new CalEventMonthViewFragment();
					if (listStartDay != -1)
						((CalEventMonthViewFragment)listFrag).setDefaultDay(listStartDay);
					newFrag = listFrag;
				}
				else if (viewMode == 4)
				{
					ScreenFragment listFrag = new CalEventYearViewFragment();
					if (listStartDay != -1)
						((CalEventYearViewFragment)listFrag).setInitialDay(listStartDay);
					newFrag = listFrag;
				}
				else if (viewMode == 3)
				{
					ScreenFragment listFrag = new EventWeekViewFragment();
					if (listStartDay != -1)
						((EventWeekViewFragment)listFrag).setInitialDay(listStartDay);
					newFrag = listFrag;
				}
				else
				{
					ScreenFragment listFrag = new EventScheduleFragment();
					if (listStartDay != -1)
						((EventScheduleFragment)listFrag).setAnchorDay(listStartDay, false);
					newFrag = listFrag;
				}
			}
			break;

			case 23:
			{
				newFrag = new BirthdayEventEditFragment();
				Tech149Event todoItems = (Tech149Event)fragmentArgs.getParcelable("MainActivity_event");
				((BirthdayEventEditFragment)newFrag).setEvent(todoItems);
			}
			break;

			case 25:
			{
				ScreenFragment listFrag = new CalEventMonthViewFragment();
				int listStartDay = fragmentArgs.getInt("MainActivity_eventJulianDay", -1);
				if (listStartDay != -1)
					((CalEventMonthViewFragment)listFrag).setDefaultDay(listStartDay);
				newFrag = listFrag;
			}
			break;

			case 26:
			{
				newFrag = PlaceholderFragment.newInstance();
			}
			break;

			case 29:
			{
				newFrag = DailyQuoteShareFragment.newInstance(0);
			}
			break;

			case 30:
			{
				Tech149Calendar calendarInfo = (Tech149Calendar)fragmentArgs.getParcelable("MainActivity_calendar");
				if (calendarInfo != null)
				{
					newFrag = CalendarEditFragment.FACTORY.createFromCalendar(calendarInfo);
				}
				else
				{
					// Without a calendar argument, the editor is created from a content type,
					// which defaults to 2 when the bundle has none.
					int contentType = fragmentArgs.getInt("CalendarEditFragment_contentType", 2);
					newFrag = CalendarEditFragment.FACTORY.createForId(contentType);
				}
			}
			break;

			case 31:
			{
				newFrag = new CalendarShareFragment();
				long calendarId = fragmentArgs.getLong("MainActivity_calId", -1);
				int calendarFlags = fragmentArgs.getInt("MainActivity_flags", 0);
				String originatorFragment = fragmentArgs.getString("MainActivity_fragmentOriginator");
				((CalendarShareFragment)newFrag).setCalendarId(calendarId);
				((CalendarShareFragment)newFrag).setFlags(calendarFlags);
				((CalendarShareFragment)newFrag).setOriginator(originatorFragment);
			}
			break;

			case 32:
			{
				newFrag = new CalendarRsvpFragment();
			}
			break;

			case 33:
			{
				newFrag = new PickLocationFragment();
			}
			break;

			case 34:
			{
				ScreenFragment listFrag = new EventWeekViewFragment();
				int listStartDay = fragmentArgs.getInt("MainActivity_eventJulianDay", -1);
				if (listStartDay != -1)
					((EventWeekViewFragment)listFrag).setInitialDay(listStartDay);
				newFrag = listFrag;
			}
			break;

			case 36:
			{
				DailyQuoteShareFragment shareFrag = DailyQuoteShareFragment.newInstance(1);
				newFrag = shareFrag;
				long eventId = fragmentArgs.getLong("MainActivity_eventId", -1);
				shareFrag.setHideOnClose(fromNotification);
				shareFrag.loadEvent(this, eventId);
			}
			break;

			case 37:
			{
				newFrag = new EventSearchFragment();
				int calIds = fragmentArgs.getInt("MainActivity_flags", -1);
				if (calIds != -1)
					((EventSearchFragment)newFrag).setSearchScope(calIds);
			}
			break;

			case 40:
			{
				newFrag = new ToDoListFragment();
			}
			break;

			case 41:
			{
				PaddedInstance eventInstance = (PaddedInstance)fragmentArgs.getParcelable("MainActivity_eventInstance");
				Tech149Event event = (Tech149Event)fragmentArgs.getParcelable("MainActivity_event");
				boolean copyItem = fragmentArgs.getBoolean("MainActivity_eventCopy", false);
				int julianDay = fragmentArgs.getInt("MainActivity_eventJulianDay", -1);
				newFrag = new ToDoEditFragment();

				if (eventInstance != null)
					((ToDoEditFragment)newFrag).loadInstance(this, eventInstance, copyItem);
				else if (event != null)
					((ToDoEditFragment)newFrag).setEvent(event);
				if (julianDay != -1)
					((ToDoEditFragment)newFrag).setNewEventMode(julianDay);
			}
			break;

			case 42:
			{
				boolean fromDetailFlag = fragmentArgs.getBoolean("CalendarHistoryFragment_fromDetailView", false);
				Tech149Calendar calendarInfo = (Tech149Calendar)fragmentArgs.getParcelable("MainActivity_calendar");
				newFrag = new CalendarHistoryFragment();
				((CalendarHistoryFragment)newFrag).setCalendar(calendarInfo);
				((CalendarHistoryFragment)newFrag).setFromDetailView(fromDetailFlag);
				((CalendarHistoryFragment)newFrag).setBackToDetail(fromNotification);
			}
			break;

			case 43:
			{
				newFrag = new PersonalizeDesignFragment();
			}
			break;

			case 44:
			{
				newFrag = new ConvertTrialOptionsFragment();
			}
			break;

			case 45:
			{
				newFrag = new ConvertTrialFragment();
			}
			break;

			case 46:
			{
				newFrag = new RegisterOptionsFragment();
				addBackstack = false;
			}
			break;

			case 48:
			{
				long itemId = fragmentArgs.getLong("MainActivity_itemId", -1);
				newFrag = new CategoryEditFragment();
				((CategoryEditFragment)newFrag).setCategoryId(itemId);
				PlaceSelector.getInstance().clear();
			}
			break;

			case 49:
			{
				newFrag = new PersonalizeCalendarFragment();
			}
			break;

			case 50:
			{
				newFrag = new CalendarExportFragment();
				Tech149Calendar calendarInfo = (Tech149Calendar)fragmentArgs.getParcelable("MainActivity_calendar");
				((CalendarExportFragment)newFrag).setCalendar(calendarInfo);
			}
			break;

			case 51:
			{
				String messageUID = fragmentArgs.getString("MainActivity_messageUID");
				newFrag = CalendarShareSelectFragment.newInstance(messageUID);
			}
			break;

			case 52:
			{
				newFrag = new PersonalizeDesignFragment2();
			}
			break;

			case 53:
			{
				ScreenFragment listFrag = new CalEventYearViewFragment();
				int listStartDay = fragmentArgs.getInt("MainActivity_eventJulianDay", -1);
				if (listStartDay != -1)
					((CalEventYearViewFragment)listFrag).setInitialDay(listStartDay);
				newFrag = listFrag;
			}
			break;

			case 54:
			{
				PaddedInstance eventInstance = (PaddedInstance)fragmentArgs.getParcelable("MainActivity_eventInstance");
				boolean tryEnrichment = fragmentArgs.getBoolean("ViewEventFragment_tryEnrich", false);
				newFrag = new ViewEventFragment();
				((ViewEventFragment)newFrag).setEventInstance(eventInstance);
				((ViewEventFragment)newFrag).setTryEnrich(tryEnrichment);
			}
			break;

			case 55:
			{
				PaddedInstance eventInstance = (PaddedInstance)fragmentArgs.getParcelable("MainActivity_eventInstance");
				newFrag = new EventLocationInfoFragment();
				((EventLocationInfoFragment)newFrag).setEventInstance(eventInstance);
			}
			break;

			case 56:
			{
				int eventScope = fragmentArgs.getInt("personalizeEventInfoFragment_scope", 0);
				newFrag = new PersonalizeEventInfoFragment();
				((PersonalizeEventInfoFragment)newFrag).setScope(eventScope);
			}
			break;

			case 57:
			{
				Tech149Event viewEvent = (Tech149Event)fragmentArgs.getParcelable("MainActivity_event");
				newFrag = new ViewBirthdayFragment();
				((ViewBirthdayFragment)newFrag).setEvent(viewEvent);
			}
			break;

			case 58:
			{
				PaddedInstance eventInstance = (PaddedInstance)fragmentArgs.getParcelable("MainActivity_eventInstance");
				newFrag = new ViewToDoFragment();
				((ViewToDoFragment)newFrag).setCurrentInstance(eventInstance);
			}
			break;

			case 59:
			{
				newFrag = new PersonalizeWeatherFragment();
			}
			break;

			case 60:
			{
				PaddedInstance eventInstance = (PaddedInstance)fragmentArgs.getParcelable("MainActivity_eventInstance");
				Tech149Event viewEvent = (Tech149Event)fragmentArgs.getParcelable("MainActivity_event");
				newFrag = new CalEventShareOptionsFragment();
				if (eventInstance != null)
					((CalEventShareOptionsFragment)newFrag).setEventInstance(eventInstance);
				else
					((CalEventShareOptionsFragment)newFrag).setEvent(viewEvent);
			}
			break;

			case 61:
			{
				PaddedInstance eventInstance = (PaddedInstance)fragmentArgs.getParcelable("MainActivity_eventInstance");
				Tech149Event viewEvent = (Tech149Event)fragmentArgs.getParcelable("MainActivity_event");
				newFrag = new CalEventDoShareFragment();
				if (eventInstance != null)
					((CalEventDoShareFragment)newFrag).setInstance(eventInstance);
				else
					((CalEventDoShareFragment)newFrag).setEvent(viewEvent);
			}
			break;

			case 62:
			{
				newFrag = new ConvertProVersionFragment();
			}
			break;

			case 63:
			{
				newFrag = new FeedbackFaqFragment();
			}
			break;

			case 64:
			{
				newFrag = new InsightsFragment();
			}
			break;

			case 65:
			{
				newFrag = new DailyQuoteSettingsFragment();
			}
			break;

			case 66:
			{
				newFrag = ConvertTrialSuccessFragment.newInstance();
			}
			break;

			case 67:
			{
				newFrag = new DesignColorsFragment();
			}
			break;

			case 68:
			{
				long eventId = fragmentArgs.getLong("MainActivity_eventId", -1);
				newFrag = new GoogleConferenceFragment();
				// Only this case writes into the arguments. When the intent supplied no extras, a
				// new bundle is created so the event id still reaches the fragment.
				if (args == null)
					args = new Bundle();
				args.putLong("MainActivity_eventId", eventId);
			}
			break;

			case 69:
			{
				Tech149Calendar calendarInfo = (Tech149Calendar)fragmentArgs.getParcelable("MainActivity_calendar");
				// A missing calendar leaves newFrag null, so no fragment is shown and the current
				// screen stays.
				if (calendarInfo != null)
					newFrag = CalendarDetailFragment.newInstance(calendarInfo);
			}
			break;

			case 70:
			{
				newFrag = new CalendarAddOptionsFragment();
			}
			break;
		}

		if (newFrag != null)
		{
			// The fragment's arguments are the intent extras, or null for bus requests other than
			// 68; everything from fragmentArgs reaches the fragment only through the setters
			// above.
			newFrag.setArguments(args);

			// Loading the root adds the fragment instead of replacing, and ignores both back stack
			// flags.
			if (loadFragmentRoot)
				addFragmentToContainer(newFrag);
			else
				replaceFragment(newFrag, addBackstack, clearBackstack);
		}
	}

	/**
	 * Replaces the container's content, recording a back stack entry named by the fragment's
	 * screen name when addBackstack is set; onBackPressed and popToAllowedFragment match those
	 * names. Exceptions from the fragment manager are logged and swallowed, leaving the current
	 * screen in place; one example is the well-known IllegalStateException from committing after
	 * state has been saved.
	 */
	private void replaceFragment(ScreenFragment newFrag, boolean addBackstack, boolean clearBackstack)
	{
		String tag="";
		int stackEntries;
		FragmentManager fManager = null;

		try
		{
			fManager = getSupportFragmentManager();
			stackEntries = fManager.getBackStackEntryCount();

			// Pops at once down to and including the oldest entry, then commits the new fragment
			// without its own entry, so it ends up alone at the bottom of an empty stack.
			if (clearBackstack && stackEntries > 0)
			{
				// pop everything down to and including the first back stack entry
				FragmentManager.BackStackEntry bsEntry = fManager.getBackStackEntryAt(0);
				if (bsEntry != null)
				{
					fManager.popBackStackImmediate(bsEntry.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
					DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "MainActivity"
							, "replaceFragment: clearBackStack"
							+ ": bsEntry=" + bsEntry.getName());
				}
				else
				{
					DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "MainActivity"
							, "replaceFragment: clearBackStack"
							+ ": bsEntry=null");
					// A null name with the inclusive flag pops every entry on the stack.
					fManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}
				addBackstack = false;
			}
			// The screen name is read before the transaction so that the exception log can name
			// the target.
			tag = newFrag.getScreenName();
			FragmentTransaction fTransaction = fManager.beginTransaction();
			fTransaction.replace(R.id.fragment_container, newFrag);
			if (addBackstack)
			{
				fTransaction.addToBackStack(newFrag.getScreenName());
			}
			fTransaction.commit();
		}
		catch(Exception ex)
		{
			DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "MainActivity"
					, "replaceFragment: target=" + tag+ " resumed=" + resumedFragmentTag+ " EXCEPTION e=" + ex);
		}
	}

	/**
	 * pops the back stack if there is one, otherwise finishes the activity
	 */
	public void finishOrReturnHome()
	{
		// Passes false, so an empty back stack finishes the activity instead of showing home.
		handleBackToHome(false);
	}

	/**
	 * pops the back stack if there is one, otherwise returns home or finishes
	 * @param launchHome - false if we should exit, true if return to home
	 */
	public void handleBackToHome(boolean launchHome)
	{
		// A non-empty stack goes through popToAllowedFragment, so editors also drop their paired
		// view screen, and launchHome is ignored. With an empty stack, true publishes a request
		// for fragment 0 with no back stack entry, and false finishes the activity.
		int stackCnt = getSupportFragmentManager().getBackStackEntryCount();
		
		if (stackCnt > 0)
		{
			popToAllowedFragment();
			return;
		}
		if (launchHome)
		{
			Bundle args = new Bundle();
			args.putInt("MainActivity_fragmentNew", 0);
			args.putBoolean("MainActivity_fragmentAddBackStack", false);
			EventBus.publish("event_fragment", args);
		}
		else
		{
			finish();
		}
	}

	/**
	 * Resets the back-press state, then passes addBackstack true and clearBackstack false, so the
	 * existing stack is kept and the new fragment is pushed on top.
	 */
	public void replaceFragmentClearStack(ScreenFragment newFrag)
	{
		resumedFragmentTag = null;
		backPressHandler = null;
		replaceFragment(newFrag, true, false);
	}

	/**
	 * Fragments report their name here once resumed; the edit and login handling on back applies
	 * only when this equals one of the names that code compares against.
	 */
	public void setResumedFragmentTag(String tag)
	{
		resumedFragmentTag = tag;
	}

	// toggles the title bar menu popup
	public void showTitleBarMenu(int curSelection)
	{
		// Works as a toggle: a tap while the popup is showing only dismisses it. Otherwise a new
		// MenuPopup is built on each call with the given selection, which is -1 from the left
		// title bar button. It is anchored using the title bar, the fragment container as
		// backdrop, and the menu root view.
		View titleBar;
		ViewGroup root;
		View backdrop;

		if (menuPopup != null && menuPopup.isShowing())
		{
			menuPopup.dismiss();
			return;
		}

		menuPopup = new MenuPopup(this);
		menuPopup.setSelectedPosition(curSelection);

		titleBar = findViewById(R.id.title_bar);
		backdrop = findViewById(R.id.fragment_container);
		root = (ViewGroup)findViewById(R.id.menu_root);
		menuPopup.showAt(this, root, titleBar, backdrop);
	}
}
