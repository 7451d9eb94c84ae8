/*
 * Lists nearby venues for a calendar event by category, loading them off the main thread and
 * showing them through VenueListAdapter. setEventContext fixes the event, location, locality and
 * country; onResume subscribes to the bus and calls loadVenues, whose VenueLoadTask fills the
 * static venues list from a cached or refreshed VenueSearch, then publishes a finished event
 * tagged 405. That event's subscriber hides the spinner, hands the list to the adapter and applies
 * any pending scroll.
 */
package com.oblavia.android.apps.live;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.oblavia.android.apps.live.calupd_service.CalUpdateService;
import com.oblavia.android.apps.live.calutil.CalendarIntents;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.Subscription;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.PaddedInstance;
import com.oblavia.android.apps.live.model.Tech149App;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.model.Tech149Geocode;
import com.oblavia.android.apps.live.model.Tech149Place;
import com.oblavia.android.apps.live.model.VenueItemBase;
import com.oblavia.android.apps.live.model.VenueItemFoursquare;
import com.oblavia.android.apps.live.model.VenueItemYelp;
import com.oblavia.android.apps.live.model.VenueSearch;
import com.oblavia.android.apps.live.widget.ScreenFragment;

import java.util.List;

public class VenueListFragment extends ScreenFragment implements VenueListAdapter.VenueListListener {
    private MainActivity activity;

    private LinearLayout loadingView;
    private ListView venueListView;

    private PaddedInstance eventInstance = null;
    private String category = null;
    private Location location = null;
    private String country = null;
    private String locality = null;
    /**
     * Venue id to scroll to after the next load completes; -1 means nothing is pending, and it is
     * reset to -1 once used.
     */
    private long pendingScrollItemId = -1;

    /**
     * Result of the last load, static so a task started by one fragment instance can deliver to a
     * recreated one; setEventContext clears it.
     */
    private static List<VenueItemBase> venues;

    private VenueListAdapter venueAdapter;
    private Subscription titleBarSubscription;
    private Subscription asyncFinishedSubscription;
    private Subscription venuesSubscription;
    /**
     * Set when the adapter reports an attachment change; when true, releaseResources triggers a
     * calendar range update for the event.
     */
    private boolean venuesAttached = false;
    /**
     * Static so at most one load runs across fragment instances; every entry point checks
     * Utility.isTaskRunning before starting another.
     */
    private static VenueLoadTask loadVenuesTask = null;

    /**
     * Skips when a load is in flight, since that load's finished event will refresh the list, or
     * when no location is known, in which case the list stays as it was.
     */
    private void loadVenues() {
        if (Utility.isTaskRunning(loadVenuesTask)) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "VenueListFragment", "LoadVenuesAsyncTask did not execute, pending.");
            return;
        }

        if (location == null) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "VenueListFragment", "LoadVenuesAsyncTask did not execute, no location.");
            return;
        }

        loadingView.setVisibility(View.VISIBLE);
        loadVenuesTask = new VenueLoadTask();
        // The thread pool executor lets this task run alongside other AsyncTasks instead of
        // queueing behind them on the default serial executor.
        loadVenuesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getAppContext());
    }

    /**
     * Called on back and on reload. If attachments changed during this visit and both a session
     * and an event exist, CalUpdateService refreshes that event's range; the bitmap cache is
     * cleared whenever an adapter exists.
     */
    private void releaseResources() {
        Tech149Session session = Tech149Session.getActiveSession();

        if (venuesAttached && eventInstance != null && session != null) {
            CalUpdateService.startRangeUpdate(activity, session.getUserId(), eventInstance.getEventId(), 6);
        }
        if (venueAdapter != null) {
            venueAdapter.clearBitmapCache();
        }
    }

    /**
     * A category click during a running load is ignored, not queued, so the category stays
     * unchanged and the user must tap again after the list arrives.
     */
    private void changeCategory(String newCategory) {
        if (Utility.isTaskRunning(loadVenuesTask)) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "VenueListFragment", "onCategoryChange loadVenuesPending=true");
            return;
        }

        category = newCategory;

        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "VenueListFragment", "onCategoryChange category=" + category);
        loadVenues();
    }

    /**
     * Venue and Yelp rows open their URL through CalendarIntents and app rows go to the matching
     * Tech149App with the event; rows lacking a venue object or with an empty URL return without
     * action.
     */
    private void onVenueClick(View view, VenueListAdapter.VenueListItem item) {
        if (item == null) {
            return;
        }

        if (item.isVenue()) {
            VenueItemFoursquare venue = (VenueItemFoursquare) item.venue;
            if (venue == null) {
                return;
            }

            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "VenueListFragment", "onFoursquare venueId=" + venue.getVenueId());
            String url = venue.getVenueUrl(activity);
            if (Utility.isEmpty(url)) {
                return;
            }

            CalendarIntents.openUrl(activity, url);
        }
        else if (item.isYelp()) {
            VenueItemYelp venue = (VenueItemYelp) item.venue;
            if (venue == null) {
                return;
            }

            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "VenueListFragment", "onYelp venueId=" + venue.getVenueId());
            String url = venue.getYelpUrlMobile();
            if (Utility.isEmpty(url)) {
                return;
            }

            CalendarIntents.openUrl(activity, url);
        }
        else if (item.isApp()) {
            Tech149App app = Tech149App.getByServerId(activity, item.getVenueId());
            if (app != null) {
                app.handleClick(activity, eventInstance);
            }
        }

        // Reached only when no branch returned early, including for rows that match none of the
        // three types.
        if (venueAdapter != null) {
            venueAdapter.clearBitmapCache();
        }
    }

    /**
     * Reloads only when the broadcast refers to the category currently shown and, after both are
     * reduced by VenueSearch.toLatLng100, the same location; a null location on either side also
     * ends the check.
     */
    private void onVenuesEvent(String category, Location location) {
        if (location == null || this.location == null) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "VenueListFragment", "onVenuesEvent locationIsNull=" + (location == null));
            return;
        }

        if (!Utility.stringEquals(this.category, category)) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "VenueListFragment", "onVenuesEvent cC=" + this.category + " eC=" + category);
            return;
        }

        String cL = VenueSearch.toLatLng100(this.location);
        String eL = VenueSearch.toLatLng100(location);
        if (!Utility.stringEquals(cL, eL)) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "VenueListFragment", "onVenuesEvent cL=" + cL + " eL=" + eL);
            return;
        }

        if (Utility.isTaskRunning(loadVenuesTask)) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "VenueListFragment", "onVenuesEvent loadVenuesPending=true");
            return;
        }

        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "VenueListFragment", "onVenuesEvent");
        loadVenues();
    }

    /**
     * One listener per category view, mapping the clicked view's id to a fixed category key; the
     * key bound to the food view is also the default that setEventContext sets.
     */
    private void bindCategoryClicks(View categoryView) {
        categoryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == null) {
                    return;
                }

                switch (view.getId()) {
                    case R.id.venueList_food:
                        changeCategory("4d4b7105d754a06374d81259");
                        break;
                    case R.id.venueList_nightlife:
                        changeCategory("4d4b7105d754a06376d81259");
                        break;
                    case R.id.venueList_shop:
                        changeCategory("4d4b7105d754a06378d81259");
                        break;
                    case R.id.venueList_outdoor:
                        changeCategory("4d4b7105d754a06377d81259");
                        break;
                    case R.id.venueList_artsEntertainment:
                        changeCategory("4d4b7104d754a06370d81259");
                        break;
                    case R.id.venueList_travel:
                        changeCategory("4d4b7105d754a06379d81259");
                        break;
                }
            }
        });
    }

    /**
     * loadVenues depends on the location set here. Without an active session it returns before
     * touching any state; otherwise it drops earlier results and resets the category before
     * checking the event, so a call with no event keeps the old location but starts from the food
     * key.
     */
    public void setEventContext(Context appContext, PaddedInstance eventInstance) {
        Tech149Session session = Tech149Session.getActiveSession();
        if (session == null) {
            return;
        }

        venues = null;
        this.eventInstance = eventInstance;

        category = "4d4b7105d754a06374d81259";

        if (this.eventInstance == null || this.eventInstance.getEvent() == null) {
            return;
        }

        Tech149Event event = this.eventInstance.getEvent();

        // An event with its own location uses it, taking locality and country from a cached
        // geocode of the location text, or, only when flag 32 is set, from a stored place found by
        // that text; without a location the user's last stored place is used, and if none exists
        // the location is left as it was.
        if (event.hasLocation()) {
            location = new Location(event.getLocation());
            locality = null;
            country = null;

            Tech149Geocode geocode = Tech149Geocode.findCachedByText(appContext, event.getLocationText());
            if (geocode != null) {
                locality = geocode.getLocality();
                country = geocode.getCountryCode();
            }
            else if (Utility.hasFlag(event.getLocationFlags(), 32)) {
                Tech149Place place = Tech149Place.findPlaceByLocality(appContext, session.getUserId(), event.getLocationText(), false);
                if (place != null) {
                    locality = place.getLocality();
                    country = place.getCountryCode();
                }
            }
        }
        else {
            Tech149Place place = Tech149Place.findLastPlace(appContext, session.getUserId(), false);
            if (place != null) {
                location = place.getLocation();
                locality = place.getLocality();
                country = place.getCountryCode();
            }
        }

        // Fallback when neither the geocode nor a place supplied a country.
        if (country == null) {
            country = Utility.getCountryCode();
        }
    }

    /**
     * Ignores null or empty input, so a missing saved category cannot wipe the one set by
     * setEventContext.
     */
    void restoreCategory(String category) {
        if (Utility.isEmpty(category)) {
            return;
        }

        this.category = category;
    }

    void setPendingScrollItemId(long pendingScrollItemId) {
        this.pendingScrollItemId = pendingScrollItemId;
    }

    @Override
    public void onPhotoLoaded(int position, long itemId) {
        int firstVisiblePosition = venueListView.getFirstVisiblePosition();
        int lastVisiblePosition = venueListView.getLastVisiblePosition();

        if (position < firstVisiblePosition || position > lastVisiblePosition) {
            return;
        }

        View venueView = venueListView.getChildAt(position - firstVisiblePosition);
        if (!venueAdapter.isViewForVenue(venueView, position, itemId)) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "VenueListFragment", "Fuck. Could not get view for pos=" + position + " fvP=" + firstVisiblePosition);
            return;
        }

        DebugLog.log(DebugLog.LogCategory.EXTDEBUG, "VenueListFragment", "invoking getView for itemId " + itemId + " pos=" + position);
        venueAdapter.getView(position, venueView, null);
    }

    @Override
    public void onAttachmentChanged() {
        // Only ever set to true here; it starts false again only for an instance created without
        // saved state.
        venuesAttached = true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        venueAdapter = new VenueListAdapter(activity, this);
        venueListView.setAdapter(venueAdapter);

        venueListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VenueListAdapter.VenueListItem item = (VenueListAdapter.VenueListItem) venueAdapter.getItem(position);
                onVenueClick(view, item);
            }
        });

        activity.setTitleBarLeftButton(R.drawable.titlebar_button_back_48);
        activity.setTitleBarRightButtons(-1);
        activity.setTitleCenterResource(R.string.titlebar_NearbyEvent);

        titleBarSubscription = new Subscription("VenueListFragment", "event_titleBarLeft");
        titleBarSubscription.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String channel, Bundle data) {
                releaseResources();
                activity.finishOrReturnHome();
            }
        });

        // Filters the shared finished channel to id 405, the tag VenueLoadTask publishes, so
        // completions of other tasks are ignored.
        asyncFinishedSubscription = new Subscription("VenueListFragment", "event_asyncTaskedFinished");
        asyncFinishedSubscription.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String channel, Bundle data) {
                if (data == null) {
                    return;
                }

                int asyncTaskId = data.getInt("MainActivity_asyncTaskId", -1);
                if (asyncTaskId != 405) {
                    return;
                }

                loadingView.setVisibility(View.GONE);

                if (venueAdapter == null) {
                    return;
                }

                // Pushes the static venues list with the current category and place; the scroll
                // target is then resolved against the new data, a negative position is clamped to
                // the top, and the target is consumed.
                venueAdapter.setData(venues, category, country, locality, eventInstance);

                if (pendingScrollItemId != -1) {
                    int position = venueAdapter.findPositionByVenueId(pendingScrollItemId);
                    venueListView.setSelectionFromTop(Math.max(position, 0), 0);
                    pendingScrollItemId = -1;
                }
            }
        });

        venuesSubscription = new Subscription("VenueListFragment", "event_venues");
        venuesSubscription.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String channel, Bundle data) {
                if (data == null) {
                    return;
                }

                String category = data.getString("MainActivity_venueListCategory");
                Location location = data.getParcelable("MainActivity_location");

                onVenuesEvent(category, location);
            }
        });

        // Reload from the host only releases resources and does not start a new load.
        setListener(new ScreenListener() {
            @Override
            public void reload() {
                releaseResources();
            }

            @Override
            public int getColor() {
                return -1;
            }

            @Override
            public boolean isReady() {
                return true;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keys that onSaveInstanceState skipped because their value was null come back as null
        // here, and the attachment flag defaults to false.
        if (savedInstanceState != null) {
            category = savedInstanceState.getString("VenueListFragment_currentCategory");
            country = savedInstanceState.getString("VenueListFragment_currentCountry");
            locality = savedInstanceState.getString("VenueListFragment_currentLocality");
            location = savedInstanceState.getParcelable("VenueListFragment_currentLocation");
            eventInstance = savedInstanceState.getParcelable("VenueListFragment_currentEventInstance");
            venuesAttached = savedInstanceState.getBoolean("VenueListFragment_venuesAttached", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "VenueListFragment", "onCreateView");
        activity = (MainActivity) getActivity();

        View view = inflater.inflate(R.layout.fragment_venuelist, container, false);

        loadingView = (LinearLayout) view.findViewById(R.id.venueList_loading);
        venueListView = (ListView) view.findViewById(R.id.list_venues);

        LinearLayout food = (LinearLayout) view.findViewById(R.id.venueList_food);
        LinearLayout shop = (LinearLayout) view.findViewById(R.id.venueList_shop);
        LinearLayout outdoor = (LinearLayout) view.findViewById(R.id.venueList_outdoor);
        LinearLayout travel = (LinearLayout) view.findViewById(R.id.venueList_travel);
        LinearLayout nightlife = (LinearLayout) view.findViewById(R.id.venueList_nightlife);
        LinearLayout entertain = (LinearLayout) view.findViewById(R.id.venueList_artsEntertainment);

        bindCategoryClicks(food);
        bindCategoryClicks(shop);
        bindCategoryClicks(outdoor);
        bindCategoryClicks(travel);
        bindCategoryClicks(nightlife);
        bindCategoryClicks(entertain);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.unsubscribe(titleBarSubscription);
        EventBus.unsubscribe(asyncFinishedSubscription);
        EventBus.unsubscribe(venuesSubscription);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.subscribe(titleBarSubscription);
        EventBus.subscribe(asyncFinishedSubscription);
        EventBus.subscribe(venuesSubscription);

        // The task field is static, so this reflects a load that an earlier instance may have
        // started.
        loadingView.setVisibility(Utility.isTaskRunning(loadVenuesTask) ? View.VISIBLE : View.GONE);

        // Runs on every resume; VenueLoadTask tries VenueSearch.findCached first, so a repeat
        // visit reuses a cached search instead of always going to the server.
        loadVenues();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (location != null) {
            outState.putParcelable("VenueListFragment_currentLocation", location);
        }
        if (country != null) {
            outState.putString("VenueListFragment_currentCountry", country);
        }
        if (locality != null) {
            outState.putString("VenueListFragment_currentLocality", locality);
        }
        if (category != null) {
            outState.putString("VenueListFragment_currentCategory", category);
        }
        if (eventInstance != null) {
            outState.putParcelable("VenueListFragment_currentEventInstance", eventInstance);
        }
        outState.putBoolean("VenueListFragment_venuesAttached", venuesAttached);
    }

    @Override
    public void onStop() {
        super.onStop();

        // cancel(false) lets doInBackground finish and still publish its finished event, but
        // AsyncTask then skips onPostExecute, so no enrich request is made for a cancelled load.
        if (Utility.isTaskRunning(loadVenuesTask)) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "VenueListFragment", "onStop: cancelling LoadVenuesAsyncTask.");
            loadVenuesTask.cancel(false);
        }
    }

    @Override
    public String getScreenName() {
        return "VenueListFragment";
    }

    /**
     * Runs one search for the category and location current when the background work starts; the
     * location is copied so later changes to the field do not alter this search.
     */
    private class VenueLoadTask extends AsyncTask<Context, Void, Void> {
        private Context context;
        private VenueSearch search;

        @Override
        protected Void doInBackground(Context... params) {
            context = params[0];

            String lC = category;
            Location lL = new Location(location);

            // Uses a cached search when one exists; with none, a new search is fetched from the
            // server, and a cached search with status 1 that has expired is refreshed; otherwise
            // the cached venues are used unchanged.
            search = VenueSearch.findCached(context, lL, lC);
            if (search == null) {
                search = new VenueSearch(context, lL, lC);
                search.refreshFromServer(context, 0);
            } else if (search.getStatus() == 1 && search.isExpired()) {
                search.refreshFromServer(context, 1);
            }

            // Stored in the static field before publishing because the subscriber reads venues
            // from the field, not from the event bundle.
            venues = search.loadVenues(context);

            Bundle publishData = new Bundle();
            publishData.putInt("MainActivity_asyncTaskId", 405);
            EventBus.publish("event_asyncTaskedFinished", publishData);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after an uncancelled load; an expired search also gets an
            // enrich request.
            if (search.isExpired()) {
                search.requestEnrich(context);
            }
        }
    }
}
