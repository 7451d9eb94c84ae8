/*
 * Shows weather in a swipeable pager, with one page per saved place or a single page for one
 * calendar event instance. onCreateView wires the views and subscriptions and parses any start
 * arguments. onActivityCreated sets up the title bar and creates the adapter, and onResume
 * subscribes and starts LoadPlacesTask. That task builds page entries off the main thread and
 * hands them to the adapter; updateView then shows or hides the pager and picks the starting page.
 * The fields eventInstance, pendingId and startKey decide which page is current, and a non-null
 * eventInstance also switches loading to single-entry mode and removes the add button.
 */
package com.oblavia.android.apps.live;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblavia.android.apps.live.framework.ActivityHeaderHelper;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.Subscription;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.PaddedInstance;
import com.oblavia.android.apps.live.model.Tech149Instance;
import com.oblavia.android.apps.live.model.Tech149Place;
import com.oblavia.android.apps.live.model.Tech149Weather;
import com.oblavia.android.apps.live.widget.MainNavigationBar;
import com.oblavia.android.apps.live.widget.ScreenFragment;
import com.oblavia.android.apps.live.widget.Tech149ViewPager;

import java.util.ArrayList;
import java.util.List;

public class WeatherDetailFragment extends ScreenFragment
{
	private static final String LOG_TAG="WeatherDetailFragment";

	//=================================================================================================================
	//=================================================================================================================
	@Override public String getScreenName()
	{
		return "WeatherDetailFragment";
	}

	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Restored here so onActivityCreated and the load task see the same event and origin as
		// before recreation.
		if(savedInstanceState!=null)
		{
			fromNotification=savedInstanceState.getBoolean("WeatherDetailFragment_fromNotification");

			eventInstance=savedInstanceState.getParcelable("WeatherDetailFragment_eventInstance");
		}
	}

	@Override public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// With an event shown there is no right button; otherwise the add button appears, and its
		// tap reaches pickLocations through the event_titleBarRight subscription.
		if(eventInstance!=null)
			activity.setTitleBarRightButtons(-1);
			else
			activity.setTitleBarRightButtons(R.drawable.titlebar_button_add_48);

		activity.setTitleBarLeftButton(R.drawable.titlebar_button_back_48);
		activity.setTitleCenterResource(R.string.titlebar_Weather);

		// The adapter is created after onCreateView has found viewPager and before onResume starts
		// the load, whose onPostExecute writes into this adapter.
		weatherAdapter=new WeatherDetailAdapter(activity);
		viewPager.setAdapter(weatherAdapter);
	}

	private MainActivity activity;

	@Override public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
	{
		super.onCreateView(inflater,container,savedInstanceState);
		DebugLog.log(DebugLog.LogCategory.LIFECYCLE,LOG_TAG,"onCreateView");

		// Kept for the click and event handlers, and passed as the Context to the background load.
		activity=(MainActivity)getActivity();

		View rootView=inflater.inflate(R.layout.fragment_weatherdetail,container,false);
		viewPager=rootView.findViewById(R.id.weatherDetail_viewPager);

		ActivityHeaderHelper headerHelper=new ActivityHeaderHelper(activity,rootView,4);
		View bottomNavSep=rootView.findViewById(R.id.weatherDetail_bottomNavSep);
		LinearLayout bottomNav=rootView.findViewById(R.id.weatherDetail_bottomNav);
		LinearLayout mode24Hour=rootView.findViewById(R.id.weatherDetail_24hours);
		LinearLayout mode7Day=rootView.findViewById(R.id.weatherDetail_7days);
		TextView text24Hour=rootView.findViewById(R.id.weatherDetailBottomNav_24hoursText);
		TextView text7Day=rootView.findViewById(R.id.weatherDetailBottomNav_7daysText);
		ImageView alertIcon=rootView.findViewById(R.id.weatherDetailBottomNav_alertIcon);

		alertsLayout=rootView.findViewById(R.id.weatherDetail_alerts);

		// Each of the three tap targets hides the header first and then switches the adapter's
		// display mode.
		mode24Hour.setOnClickListener(
					new View.OnClickListener()
					{
						@Override public void onClick(View view)
						{
							headerHelper.hideHeader(activity,true);
							setCurrentMode(2);
						}
					});

		mode7Day.setOnClickListener(
					new View.OnClickListener()
					{
						@Override public void onClick(View view)
						{
							headerHelper.hideHeader(activity,true);
							setCurrentMode(1);
						}
					});

		alertsLayout.setOnClickListener(
					new View.OnClickListener()
					{
						@Override public void onClick(View view)
						{
							headerHelper.hideHeader(activity,true);
							setCurrentMode(8);
						}
					});

		// Subscriptions are only built here; they receive events between onResume and onPause.
		weatherEvent=new Subscription(LOG_TAG,"event_newWeather");
		weatherEvent.setListener(
					new Subscription.Listener()
					{
						@Override public void onEvent(String eventToken,Bundle extras)
						{
							handleWeatherEvent(extras);
						}
					});

		titleBarLeftEvent=new Subscription(LOG_TAG,"event_titleBarLeft");
		titleBarLeftEvent.setListener(
					new Subscription.Listener()
					{
						@Override public void onEvent(String eventToken,Bundle extras)
						{
							// Tells the activity whether this screen was opened with start
							// arguments.
							activity.handleBackToHome(fromNotification);
						}
					});

		titleBarRightEvent=new Subscription(LOG_TAG,"event_titleBarRight");
		titleBarRightEvent.setListener(
					new Subscription.Listener()
					{
						@Override public void onEvent(String eventToken,Bundle extras)
						{
							pickLocations();
						}
					});

		// Any arguments bundle marks the screen as opened from a notification, even when the
		// params string inside is missing or empty.
		Bundle arguments=getArguments();
		if(arguments!=null)
		{
			handleStartArgs(arguments.getString("com.oblavia.android.apps.live.MainActivity_intentExtraActionParams"));
			fromNotification=true;
		}

		DesignTheme.applyDarkThemeToView(rootView);

		// The mode bar is hidden once the shown event's adjusted end lies in the past; otherwise
		// it is coloured for the current theme.
		if((eventInstance!=null)&&(eventInstance.getAdjustedEnd()<System.currentTimeMillis()))
			bottomNav.setVisibility(View.GONE);
			else
			{
				// Defaults apply in light mode with a see-through navigation bar; dark mode and an
				// opaque bar each swap in the icon colour, and the opaque bar also shows the
				// separator.
				int backColor=ThemeColors.DEFAULT_COLOR,textColor=ThemeColors.contrastTextColor;

				if(DesignTheme.isDarkMode())
				{
					textColor=ThemeColors.darkTextColor;
					backColor=DesignTheme.getIconColor();
				}
				else
				if(MainNavigationBar.isOpaque(activity))
				{
					bottomNavSep.setVisibility(View.VISIBLE);
					textColor=-1;
					backColor=DesignTheme.getIconColor();
				}

				Utility.setViewBackgroundColor(bottomNav,textColor);

				// One cached shape drawable is shared by both mode labels.
				Drawable gradient=DesignTheme.getCachedShapeDrawable(26,1,backColor);

				Utility.setViewBackgroundDrawable(text24Hour,gradient);
				Utility.setViewBackgroundDrawable(text7Day,gradient);

				alertIcon.setColorFilter(backColor);
				text24Hour.setTextColor(textColor);
				text7Day.setTextColor(textColor);
			}

		return(rootView);
	}

	//=================================================================================================================
	//=================================================================================================================
	private Tech149ViewPager viewPager=null;
	/**
	 * Kept so startLoad can skip starting a second load while one is still running.
	 */
	private LoadPlacesTask loadTask=null;
	private WeatherDetailAdapter weatherAdapter;
	private LinearLayout alertsLayout;
	/**
	 * Place key from the start arguments; used once by updateView to choose the first page and
	 * then cleared.
	 */
	private String startKey=null;
	private boolean fromNotification=false;
	private PaddedInstance eventInstance=null;
	/**
	 * Place to select after the next load; -1 means none.
	 */
	private long pendingId=-1;

	/**
	 * Setting a non-null instance makes updateView ignore placeId, because page selection only
	 * happens when no event is set.
	 */
	void setPendingInstance(long placeId,PaddedInstance instance)
	{
		pendingId=placeId;
		eventInstance=instance;
	}

	@Override public void onResume()
	{
		super.onResume();

		// Subscribing before the load means a weather update that arrives mid-load is not missed;
		// each resume reloads the list.
		EventBus.subscribe(weatherEvent);
		EventBus.subscribe(titleBarLeftEvent);
		EventBus.subscribe(titleBarRightEvent);

		startLoad();
	}

	@Override public void onPause()
	{
		super.onPause();

		EventBus.unsubscribe(weatherEvent);
		EventBus.unsubscribe(titleBarLeftEvent);
		EventBus.unsubscribe(titleBarRightEvent);
	}

	@Override public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The event is saved only when one is set; onCreate then reads back null for a screen that
		// had none.
		if(eventInstance!=null)
			outState.putParcelable("WeatherDetailFragment_eventInstance",eventInstance);

		outState.putBoolean("WeatherDetailFragment_fromNotification",fromNotification);
	}

	//=================================================================================================================
	//=================================================================================================================
	private Subscription weatherEvent;
	private Subscription titleBarLeftEvent;
	private Subscription titleBarRightEvent;

	private void handleWeatherEvent(Bundle extras)
	{
		if(extras==null)
			return;

		String key=extras.getString("MainActivity_weatherKey");
		DebugLog.log(DebugLog.LogCategory.LIFECYCLE,LOG_TAG,"onWeatherEvent key="+key);

		// An unknown key means the page list is out of date, so a full reload runs; a known key
		// only drops that page's cached weather and redraws.
		WeatherDetailAdapter.PageEntry wEntry=weatherAdapter.findItemByKey(key);
		if(wEntry==null)
		{
			DebugLog.log(DebugLog.LogCategory.LIFECYCLE,LOG_TAG,"onWeatherEvent wEntry=null key="+key);
			startLoad();
			return;
		}

		wEntry.clearWeather();

		weatherAdapter.refreshAll();
		viewPager.invalidate();
	}

	private void pickLocations()
	{
		DebugLog.log(DebugLog.LogCategory.LIFECYCLE,LOG_TAG,"onPickLocations");

		Bundle params=new Bundle();
		// This fragment does not navigate itself; it asks the activity for another screen by
		// publishing a fragment request.
		params.putInt("MainActivity_fragmentNew",33);
		EventBus.publish("event_fragment",params);
	}

	//=================================================================================================================
	//=================================================================================================================
	private synchronized void setCurrentMode(int mode)
	{
		DebugLog.log(DebugLog.LogCategory.LIFECYCLE,LOG_TAG,"setCurrentMode: newMode="+mode);
		weatherAdapter.setDisplayMode(mode);
	}

	// Arguments are "key" or "key:begin:end"; a colon escaped with a backslash does not split.
	private void handleStartArgs(String startArgs)
	{
		if(Utility.isEmpty(startArgs))
			return;

		DebugLog.log(DebugLog.LogCategory.LIFECYCLE,LOG_TAG,"startArgs: "+startArgs);

		// The negative lookbehind skips a colon after a backslash, and the backslash stays in the
		// part. For example "home:100:200" gives ["home","100","200"], while ":1:2" gives
		// ["","1","2"] and stops at the check below.
		String parts[]=startArgs.split("(?<!\\\\):");
		if((parts.length<1)||Utility.isEmpty(parts[0]))
			return;

		startKey=parts[0];
		// Two parts use only the key; a non-numeric time makes Long.valueOf throw
		// NumberFormatException.
		if(parts.length==3)
		{
			Tech149Session session=Tech149Session.getActiveSession();
			if(session==null)
				return;

			long userId=session.getUserId();
			long beginTime=Long.valueOf(parts[1]);
			long endTime=Long.valueOf(parts[2]);
			// Set during onCreateView, so it already affects the title bar in onActivityCreated
			// and the single-entry load.
			eventInstance=Tech149Instance.findNextInstance(activity,"weatherDetail",userId,beginTime,endTime);
		}
	}

	//=================================================================================================================
	//=================================================================================================================
	private void startLoad()
	{
		// A weather event that arrives during a load therefore does not start a second one.
		if(Utility.isTaskRunning(loadTask))
			return;

		loadTask=new LoadPlacesTask();
		// Runs on the thread pool with the activity as the Context.
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,activity);
	}

	//=================================================================================================================
	//=================================================================================================================
	private void updateView()
	{
		boolean haveEntries=weatherAdapter.getCount()>0;

		if(haveEntries)
		{
			boolean showAlerts=(weatherAdapter.countGermanItems()>0);
			// Alerts show only when the adapter holds German items and the app language is German.
			alertsLayout.setVisibility(showAlerts&&(AppConfig.isLanguage("de"))?View.VISIBLE:View.GONE);

			viewPager.setVisibility(View.VISIBLE);
			viewPager.invalidate();

			// If an event has been specified, do not set the current item
			if(eventInstance==null)
			{
				// See if we have been passing startup args.
				if((pendingId==-1)&&(!Utility.isEmpty(startKey)))
					pendingId=weatherAdapter.placeIdForKey(startKey);

				int currentSlot=weatherAdapter.indexOfPlace(pendingId);
				if(currentSlot!=-1)
					viewPager.setCurrentItem(currentSlot);

				// Both are reset, so later reloads on each resume keep the page the user swiped
				// to.
				pendingId=-1;
				startKey=null;
			}
		}
		else
		{
			DebugLog.log(DebugLog.LogCategory.LIFECYCLE,LOG_TAG,"updateView haveEntries=false");
			viewPager.setVisibility(View.GONE);
		}
	}

	//=================================================================================================================
	private class LoadPlacesTask extends AsyncTask<Context,Void,Boolean>
	{
		/**
		 * Filled on the background thread and read only in onPostExecute, after the task finishes.
		 */
		List<WeatherDetailAdapter.PageEntry> entries;

		public LoadPlacesTask()
		{
			super();

			entries=new ArrayList<>();
		}

		@Override protected Boolean doInBackground(Context...params)
		{
			Context appContext=params[0];

			// In event mode a single page pairs the event with the default place, and no session
			// is needed.
			if(eventInstance!=null)
			{
				Tech149Place place=Tech149Weather.getDefaultPlace(appContext);
				WeatherDetailAdapter.PageEntry entry=new WeatherDetailAdapter.PageEntry(eventInstance,place);
				entries.add(entry);

				return(true);
			}

			Tech149Session session=Tech149Session.getActiveSession();
			// Without a session the task reports failure and the adapter keeps its old pages.
			if(session==null)
				return(false);

			long userId=session.getUserId();
			Tech149Place home=Tech149Place.findLastPlace(appContext,userId,false);
			List<Tech149Place> list=Tech149Place.listPlaces(appContext,userId,32);

			// The last home place, when found, comes first, followed by the user's listed places.
			if(home!=null)
			{
				WeatherDetailAdapter.PageEntry entry=new WeatherDetailAdapter.PageEntry(home);
				entries.add(entry);
			}

			if((list!=null)&&(!list.isEmpty()))
				for(Tech149Place place : list)
				{
					WeatherDetailAdapter.PageEntry entry=new WeatherDetailAdapter.PageEntry(place);
					entries.add(entry);
				}

			return(true);
		}

		@Override protected void onPostExecute(Boolean result)
		{
			// On failure nothing on screen changes.
			if(!result)
				return;

			// Old page views are dropped before the new entries go in, then updateView reapplies
			// visibility and selection.
			weatherAdapter.clearViews();
			weatherAdapter.setData(entries);

			updateView();
		}
	}
}
