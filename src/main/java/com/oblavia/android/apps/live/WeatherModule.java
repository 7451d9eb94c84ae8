/*
 * Shows the weather section of the main screen: a pager of weather entries for the user's last
 * place and listed places, or a teaser with actions when there are no entries. initViews must run
 * first, because the other methods use the pager and teaser views it looks up. reload,
 * onLocationUpdated and refreshEntry either update one entry in place or start LoadEntriesTask.
 * That task builds entries on a background thread, then on the UI thread replaces the adapter data
 * and calls updateViews to choose between pager and teaser. The teaser actions open another screen
 * through EventBus, request permission 8 and save provider choice 1, or hide the teaser
 * persistently through a profile flag.
 */
package com.oblavia.android.apps.live;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.oblavia.android.apps.live.WeatherModuleAdapter.WeatherEntry;
import com.oblavia.android.apps.live.calutil.EventUtil;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DebugLog.LogCategory;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.PermissionHelper;
import com.oblavia.android.apps.live.framework.PermissionHelper.PermissionRequest.PermissionCallback;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.integration.LocationTracker;
import com.oblavia.android.apps.live.model.Tech149Place;
import com.oblavia.android.apps.live.model.Tech149Profile;
import com.oblavia.android.apps.live.widget.Tech149ViewPager;

import java.util.ArrayList;
import java.util.List;

public class WeatherModule {

   private MainActivity activity;
   private WeatherModuleAdapter adapter;
   private Tech149ViewPager viewPager;
   private LinearLayout teaserLayout;
   /**
    * Last started load task, null until the first load. startLoadTask checks it so that two loads
    * never run at once.
    */
   private LoadEntriesTask loadTask = null;

   WeatherModule(MainActivity activity) {
      super();
      this.viewPager = null;
      this.activity = activity;
      this.adapter = new WeatherModuleAdapter(activity);
   }

   /**
    * Routes clicks from the three teaser views bound in initViews by view id. Other ids are
    * ignored.
    */
   private void onTeaserClick(View view) {
      int viewId = view.getId();
      switch (viewId) {
      case R.id.moduleWeather_teaserAction1Layout:
         onPickLocations();
         break;
      case R.id.moduleWeather_teaserAction2Layout:
         onTeaserAction2Click();
         break;
      case R.id.moduleWeather_teaserHide:
         onTeaserHide();
         break;
      }
   }

   /**
    * If permission 8 is missing, it is requested. Only on grant does the callback hide the teaser,
    * save provider choice 1, reset the default location and refresh the session; a denial leaves
    * everything unchanged. With the permission already held, the same steps run at once, but
    * without resetting the default location.
    */
   private void onTeaserAction2Click() {
      if (PermissionHelper.hasPermission(activity, 8) == false) {
         PermissionCallback callback = new PermissionCallback() {
            @Override
            public void onResult(MainActivity activity, boolean granted) {
               if (granted == false)
                  return;
               teaserLayout.setVisibility(View.GONE);
               LocationTracker.saveProviderChoice(activity, 1);
               EventUtil.resetDefaultLocation(activity);
               activity.refreshSession();
            }
         };
         PermissionHelper.requestPermissionNoRationale(activity, 8, callback);
         return;
      }
      teaserLayout.setVisibility(View.GONE);
      LocationTracker.saveProviderChoice(activity, 1);
      activity.refreshSession();
   }

   private void onPickLocations() {
      DebugLog.log(LogCategory.LIFECYCLE, "MainModuleWeather", "onPickLocations");
      Bundle extras = new Bundle();
      // Value 33 is carried to whatever subscribes to "event_fragment", which decides what opens.
      extras.putInt("MainActivity_fragmentNew", 33);
      EventBus.publish("event_fragment", extras);
   }

   private void onTeaserHide() {
      DebugLog.log(LogCategory.LIFECYCLE, "MainModuleWeather", "onTeaserHide");
      // Storing the flag keeps the teaser hidden in later updateViews calls too, not just for this
      // view.
      Tech149Profile.setBoolean(activity, "weatherTeaserHide", true);
      teaserLayout.setVisibility(View.GONE);
   }

   private void logPageSelected(int position, int caller) {
      // The caller value tells which path logged: 0 is the page-change listener, 1 is updateViews,
      // 2 is refreshEntry and 3 is onLocationUpdated. Age is reported in seconds, and as -1 when
      // the entry has no weather yet.
      WeatherEntry wEntry = adapter.getEntry(position);
      if (wEntry == null) {
         DebugLog.log(LogCategory.LIFECYCLE, "MainModuleWeather", "onViewPagerPageSelected pos=" + position + " wEntry=null");
      } else {
         long wAge = (wEntry.weather != null) ? (wEntry.weather.getAgeMillis() / 1000) : -1; // secs
         DebugLog.log(LogCategory.LIFECYCLE, "MainModuleWeather", "SET MODULE type=weather " 
               + "pos=" + position + " key=" + wEntry.key + " age=" + wAge + " caller=" + caller
               + " adapterCnt=" + adapter.getCount());
      }
   }

   
   //////////////////////////////////////////////////////////////////////
   //
   // View setup and update
   //
   //////////////////////////////////////////////////////////////////////

   private void bindClickListener(View clickView) {
      // Each view gets its own listener, and all of them dispatch through onTeaserClick by view
      // id.
      clickView.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            if (view == null)
               return;
            onTeaserClick(view);
         }
      });
   }
   
   private void startLoadTask() {
      // A running task makes this call do nothing, so overlapping reload requests collapse into
      // one. Otherwise a fresh task is created, because an AsyncTask instance can be executed only
      // once.
      if (Utility.isTaskRunning(loadTask) == true)
         return;
      loadTask = new LoadEntriesTask();
      // run on the thread pool executor
      loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, activity);
   }
   
   private void updateViews() {
      // With entries, shows the pager and jumps without animation to the entry the adapter reports
      // as active. When findActiveIndex gives -1, the current page is kept.
      boolean haveEntries = (adapter.getCount() > 0);
      if (haveEntries == true) {
         teaserLayout.setVisibility(View.GONE);
         viewPager.setVisibility(View.VISIBLE);
         viewPager.invalidate();
         // activate the selected location
         int selected = adapter.findActiveIndex();
         if (selected != -1) {
            viewPager.setCurrentItem(selected, false);
            logPageSelected(selected, 1);
         } else {
            logPageSelected(viewPager.getCurrentItem(), 1);
         }
         
      } else {
         // have no entries - hide the view pager and show the teaser layout unless hidden by the user
         viewPager.setVisibility(View.GONE);
         // The teaser stays hidden once the user dismissed it through onTeaserHide.
         boolean hideTeaser = Tech149Profile.getBoolean(activity, "weatherTeaserHide", false);
         teaserLayout.setVisibility((hideTeaser) ? View.GONE : View.VISIBLE);
         DebugLog.log(LogCategory.EXTDEBUG, "MainModuleWeather", "updateViews haveEntries=" + haveEntries + " hideTeaser=" + hideTeaser);
      }
   }
   
   public void initViews(View parent) {
      // Looks up the pager and teaser views and applies theme colours and scaled text sizes;
      // detail text is 16 on large tablets and 14 otherwise. Then it binds the teaser clicks and
      // the page listener.
      viewPager = (Tech149ViewPager) parent.findViewById(R.id.moduleWeather_viewPager);
      // teaser layout
      teaserLayout = (LinearLayout)parent.findViewById(R.id.moduleWeather_teaserLayout);
      ImageView iView = (ImageView)parent.findViewById(R.id.moduleWeather_teaserBigIcon);
      TextView tBigView = (TextView)parent.findViewById(R.id.moduleWeather_teaserBigText);
      TextView tDetailView = (TextView)parent.findViewById(R.id.moduleWeather_teaserDetailText);
      LinearLayout action1Layout = (LinearLayout)parent.findViewById(R.id.moduleWeather_teaserAction1Layout);
      LinearLayout action2Layout = (LinearLayout)parent.findViewById(R.id.moduleWeather_teaserAction2Layout);
      ImageView action1Icon = (ImageView)parent.findViewById(R.id.moduleWeather_teaserAction1Icon);
      ImageView action2Icon = (ImageView)parent.findViewById(R.id.moduleWeather_teaserAction2Icon);
      TextView action1View1 = (TextView)parent.findViewById(R.id.moduleWeather_teaserAction1Line1);
      TextView action2View1 = (TextView)parent.findViewById(R.id.moduleWeather_teaserAction2Line1);
      TextView action1View2 = (TextView)parent.findViewById(R.id.moduleWeather_teaserAction1Line2);
      TextView action2View2 = (TextView)parent.findViewById(R.id.moduleWeather_teaserAction2Line2);
      FrameLayout hideLayout = (FrameLayout)parent.findViewById(R.id.moduleWeather_teaserHide);
      
      Utility.setViewBackgroundColor(iView, ThemeColors.backgroundColor);
      iView.setColorFilter(ThemeColors.tintColor);
      action1View1.setTextColor(DesignTheme.getTextColorForMode());
      action2View1.setTextColor(DesignTheme.getTextColorForMode());
      action1Icon.setColorFilter(DesignTheme.getActionIconColor());
      action2Icon.setColorFilter(DesignTheme.getActionIconColor());
      DesignTheme.setTextSizeScaled(activity, tBigView, 30);
      int detailTextSize = (AppConfig.isLargeTablet(activity) == true) ? 16 : 14; 
      DesignTheme.setTextSizeScaled(activity, tDetailView, detailTextSize);
      DesignTheme.setTextSizeScaled(activity, action1View1, 14);
      DesignTheme.setTextSizeScaled(activity, action1View2, 12);
      DesignTheme.setTextSizeScaled(activity, action2View1, 14);
      DesignTheme.setTextSizeScaled(activity, action2View2, 12);

      bindClickListener(hideLayout);
      bindClickListener(action1Layout);
      bindClickListener(action2Layout);
      
      // hide action to access the current location when we already
      // have permission 
      if (PermissionHelper.hasPermission(activity, 8) == true) {
         action2Layout.setVisibility(View.GONE);
      }
      
      // configure the adapter and view pager
      viewPager.setWrapContent(true);
      viewPager.setAdapter(adapter);
      viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
         @Override
         public void onPageScrollStateChanged(int state) {
         }
         @Override
         public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
         }
         @Override
         public void onPageSelected(int position) {
            logPageSelected(position, 0);
         }
      });
      
      // in dark mode, apply the style immediately
      if (DesignTheme.isDarkMode() == true) {
         DesignTheme.applyThemeToView(teaserLayout);
      }
      
      // Both views start hidden, and updateViews decides which one appears after the first load
      // finishes.
      viewPager.setVisibility(View.GONE);
      teaserLayout.setVisibility(View.GONE);
   }
   
   //////////////////////////////////////////////////////////////////////
   //
   // Command task and worker methods
   //
   //////////////////////////////////////////////////////////////////////
   
   void onLocationUpdated(Context context) {
      // Returns without change when there is no active session. When both a selected entry and a
      // last-known place exist, that entry takes the new place and reloads its weather in place.
      // Otherwise the whole list is reloaded by the task.
      final Tech149Session session = Tech149Session.getActiveSession();
      if (session == null)
         return;
      // update the selected place, or reload the module when we don't have it loaded
      WeatherEntry selected = adapter.findSelectedEntry();
      Tech149Place place = Tech149Place.findLastPlace(context, session.getUserId(), false);
      if (selected != null && place != null) {
         // update location in entry, then reload and update the view  
         selected.setPlace(place);
         selected.loadWeather(context);
         adapter.notifyDataSetChanged();
         viewPager.invalidate();
         logPageSelected(viewPager.getCurrentItem(), 3);
      } else {
         startLoadTask();
      }
   }
   
   void reload() {
      // Starts a full load, which is skipped while a load is already running.
      startLoadTask();
   }
   
   void refreshEntry(Context context, String placeKey) {
      // Reloads weather only for the entry with the given key. An unknown key triggers a full
      // reload instead.
      WeatherEntry entry = adapter.findEntryByKey(placeKey);
      if (entry == null) {
         startLoadTask();
         return;
      }
      entry.loadWeather(context);
      adapter.notifyDataSetChanged();
      viewPager.invalidate();
      logPageSelected(viewPager.getCurrentItem(), 2);
   }
   
   //////////////////////////////////////////////////////////////////////
   //
   // Load entries
   //
   //////////////////////////////////////////////////////////////////////

   private class LoadEntriesTask extends AsyncTask<Context, Void, Boolean> {
      
      /**
       * Filled by doInBackground on a worker thread and read only in onPostExecute after that
       * finishes. Each task instance has its own list.
       */
      List<WeatherEntry> entries = new ArrayList<WeatherEntry>();
      
      @Override
      protected Boolean doInBackground(Context... params) {
         Context context = params[0];
         Tech149Session session = Tech149Session.getActiveSession();
         // Returning FALSE without a session makes onPostExecute leave the adapter untouched.
         if (session == null)
            return Boolean.FALSE;
         long userId = session.getUserId();
         
         // get the local location
         Tech149Place place = Tech149Place.findLastPlace(context, userId, false);
         // The last-known place becomes the first entry and is marked selected, which lets
         // findSelectedEntry and onLocationUpdated find it later.
         if (place != null) {
            WeatherEntry entry = new WeatherEntry(context, place);
            entry.markSelected();
            entries.add(entry);
         }
         
         // get the further places
         List<Tech149Place> nearbyPlaces = Tech149Place.listPlaces(context, userId, 32);
         // One entry is added per place listed with argument 32. A null or empty result adds
         // nothing.
         if (nearbyPlaces != null && nearbyPlaces.isEmpty() == false) {
            for (Tech149Place nPlace : nearbyPlaces) {
               WeatherEntry entry = new WeatherEntry(context, nPlace);
               entries.add(entry);
            }
         }
         
         return Boolean.TRUE;
      }
      
      @Override
      protected void onPostExecute(Boolean result) {
         if (result == false)
            return;
         
         // On success the adapter is cleared and given the new list, then updateViews chooses
         // pager or teaser. An empty list ends with the teaser, unless the user hid it.
         adapter.setData(null);
         adapter.setData(entries);
         updateViews();
      }
   }
   

}
