/*
 * Shows, for one calendar, a list of recorded actions, newest first, with a name and icon for
 * entries made by users other than the signed-in one. onCreateView takes the calendar from saved
 * state (overriding the setter) and fills the header, and onActivityCreated builds the adapter and
 * the title-bar subscription. onResume either refreshes the adapter from history already loaded or
 * starts HistoryLoadTask. That task fills the shared audiences and history fields off the UI
 * thread, then refreshes the adapter and hides the spinner. Tapping an entry's action text
 * publishes a request to open the matching event screen, unless the screen was opened from the
 * detail view.
 */
package com.oblavia.android.apps.live;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.oblavia.android.apps.live.calutil.EventDateTimeText;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.Subscription;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.PaddedInstance;
import com.oblavia.android.apps.live.model.Tech149CalAudience;
import com.oblavia.android.apps.live.model.Tech149CalHistory;
import com.oblavia.android.apps.live.model.Tech149Calendar;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.widget.NetworkImageTarget;
import com.oblavia.android.apps.live.widget.NetworkImageView;
import com.oblavia.android.apps.live.widget.ScreenFragment;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Shows a list of who's done what on the calendar.
 * <br/><br/>
 *
 * Saved State:
 * <ul>
 *   <li>CalendarHistoryFragment_currentCal(Tech149Calendar) - Calendar we're looking up history for.</li>
 *   <li>CalendarHistoryFragment_fromDetailView(boolean) - whether this view was opened from the detail view.</li>
 * </ul>
 *
 * Modifies TitleBar:<br/>
 * <ul>
 *		<li>Right Button: none.</li>
 *		<li>Center Text: "History"</li>
 *		<li>Left Button: Back.</li>
 * </ul>
 */
@SuppressWarnings("CanBeFinal")
public class CalendarHistoryFragment extends ScreenFragment {
  // region Fields

  private static final Comparator<Tech149CalHistory> historyOrder=new Comparator<Tech149CalHistory>() {
    // Orders entries by action time, descending, so the newest comes first; e.g. a=1000, b=2000
    // returns 1, placing b before a. A null on either side compares as equal.
    @Override public int compare(Tech149CalHistory a, Tech149CalHistory b) {
      if (a==null) { return 0; }
      if (b==null) { return 0; }
      if (b.getActionMillis()==a.getActionMillis()) { return 0; }

      // When b is older than a, -1 puts a ahead, which keeps the order newest first.
      return b.getActionMillis()<a.getActionMillis() ? -1 : 1;
    }
  };//End historyOrder

  private MainActivity activity;
  private HistoryAdapter adapter;
  private Subscription titleBarHandle;
  /**
   * Passed to handleBackToHome on the next left title-bar press, then reset, so it affects only
   * one back navigation.
   */
  private boolean backToDetail=false;
  /**
   * When true, onViewEvent returns without navigating.
   */
  private boolean fromDetailView=false;
  /**
   * Kept so startLoadTask can skip a second load while one is running and onStop can cancel it.
   */
  private HistoryLoadTask loadTask=null;

  private Tech149Calendar calendar=null;
  /**
   * Null means not loaded yet; onResume uses this to decide between refreshing the adapter and
   * starting a load.
   */
  private List<Tech149CalHistory> history=null;
  /**
   * Written on the background thread by HistoryLoadTask and read by findAudience while binding
   * rows.
   */
  private List<Tech149CalAudience> audiences=null;

  private ListView listView;
  private LinearLayout loadingView;

  // endregion

  // region Inner Classes

	/*-------------------------------------------------------------------------
		History Adapter
	-------------------------------------------------------------------------*/
  /** Displays list of calendar history entries */
  private class HistoryAdapter extends ArrayAdapter<Tech149CalHistory>
  {
    private final LayoutInflater inflater;
    private final long currentUserId;

    /**
     * These two values are the only types getItemViewType returns for non-null items, matching
     * getViewTypeCount of 2.
     */
    public static final int HIST_SELF=0;
    public static final int HIST_USER=1;

    HistoryAdapter(Context appContext)
    { super(appContext, R.layout.item_cal_history_user);
      inflater=(LayoutInflater)appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      Tech149Session session= Tech149Session.getActiveSession();
      // With no session the id is -1, so an entry counts as the user's own only if its user id is
      // also -1.
      currentUserId = session != null ? session.getUserId() : -1;
    }							//End Constructor

    /** refreshes adapter using the loaded history. */
    synchronized private void refreshItems()
    {this.clear();

      // The list is cleared first, so missing or empty history leaves the adapter empty.
      if (history==null || history.isEmpty()){ return; }
      for (Tech149CalHistory h : history){
        this.add(h);
      }
      // Sorting after all adds applies historyOrder once to the whole list.
      sort(historyOrder);
    }//End refreshItems

    /**
     * Fills a row created by createView; itemType must be the same type that created the view, or
     * the cast to UserHistoryHolder fails.
     */
    public void bindView(View view, int position, int itemType){
      @SuppressWarnings("ConstantConditions")
      BaseHistoryHolder vHolder=((BaseHistoryHolder) view.getTag());

      Tech149CalHistory h=this.getItem(position);

      if (vHolder==null || h==null){
        return;
      }

      // The event id stored here is read back by the click listener set in createView, which acts
      // only when the tag is a Long.
      vHolder.actionLayout.setTag(h.getEventId());
      vHolder.actionText.setText(h.getActionText() != null ? h.getActionText() : "");
      vHolder.dateTimeText.setText(EventDateTimeText.formatDate(h.getActionMillis(), false));
      // Own entries use the self layout, which has no name or icon, so binding stops here.
      if (itemType != HIST_USER){
        return;
      }

      Tech149CalAudience audience=findAudience(h.getUserId());
      // The user is not in the audience list, or the list is not loaded yet. Blank the name and
      // show the tinted placeholder so a recycled row doesn't keep another user's data.
      if (audience==null){
        ((UserHistoryHolder) vHolder).userName.setText("");
        ((UserHistoryHolder) vHolder).userIcon.setColorFilter(getColorScheme());
        ((UserHistoryHolder) vHolder).userIcon.setResourceImageTarget(R.drawable.user_birthday_44);
        return;
      }

      UserHistoryHolder holder=((UserHistoryHolder) vHolder);
      holder.userName.setText(audience.getUserName() != null ? audience.getUserName() : "");
      // Each branch sets both the tint and the image, because rows are reused through convertView.
      if (!Utility.isEmpty(audience.getUserIconUrl())){
        // The tint is cleared so a placeholder tint left from an earlier use of the row doesn't
        // color the network image.
        holder.userIcon.clearColorFilter();
        holder.userIcon.setNetworkImageTarget(new NetworkImageTarget(audience.getUserIconUrl()));
      }
      else{
        holder.userIcon.setColorFilter(getColorScheme());
        holder.userIcon.setResourceImageTarget(R.drawable.user_birthday_44);
      }
    }//End bindView

    /**
     * Inflates the layout for the type and keeps the looked-up views in a holder stored as the
     * view's tag, so bindView avoids repeated findViewById calls.
     */
    public View createView(ViewGroup parent, int type){
      BaseHistoryHolder vHolder;
      View view;
      if (type==HIST_USER){
        UserHistoryHolder holder=new UserHistoryHolder();
        vHolder=holder;
        view=inflater.inflate(R.layout.item_cal_history_user, parent, false);
        holder.userIcon=(NetworkImageView) view.findViewById(R.id.calHistoryItem_userIcon);
        holder.userName=(TextView) view.findViewById(R.id.calHistoryItem_userName);
        view.setTag(vHolder);
      }
      else {
        vHolder=new BaseHistoryHolder();
        view=inflater.inflate(R.layout.item_cal_history_self, parent, false);
        view.setTag(vHolder);
      }

      vHolder.dateTimeText=(TextView) view.findViewById(R.id.calHistoryItem_actionDateTime);
      vHolder.actionText=(TextView) view.findViewById(R.id.calHistoryItem_actionText);
      vHolder.actionLayout=(ViewGroup) view.findViewById(R.id.calHistoryItem_actionTextLayout);
      vHolder.actionLayout.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          if (view==null){ return; }
          Object tag=view.getTag();
          if (!(tag instanceof Long)){ return; }
          onViewEvent((Long) tag);
        }
      });

      return view;
    }//End createView

    @Override public int getViewTypeCount(){ return 2; }

    @Override public int getItemViewType(int position){
      Tech149CalHistory h=this.getItem(position);
      // A null item gets -1; createView then builds the self layout, since only HIST_USER selects
      // the user layout.
      if (h==null){ return -1; }

      return (currentUserId==h.getUserId()) ? HIST_SELF : HIST_USER;
    }//End getItemViewType

    /**
     * convertView is reused as given. ListView hands back only views of the same type because of
     * getViewTypeCount and getItemViewType.
     */
    @Override public View getView(int position, View convertView, ViewGroup parent) {
      int type=getItemViewType(position);
      View v=convertView;
      if (v==null) {
        v = createView(parent, type);
      }
      bindView(v, position, type);
      return v;
    }//End getView

    private class BaseHistoryHolder{
      ViewGroup actionLayout;
      TextView actionText;
      TextView dateTimeText;
    }

    private class UserHistoryHolder extends BaseHistoryHolder{
      NetworkImageView userIcon;
      TextView userName;
    }//End UserHistoryHolder

  }//End HistoryAdapter

	/*-------------------------------------------------------------------------
		LoadTask
	-------------------------------------------------------------------------*/
  private class HistoryLoadTask extends AsyncTask<Context, Void, Void> {
    public HistoryLoadTask(){}

    @Override protected Void doInBackground(Context... params) {
      // The single parameter is the application context passed by startLoadTask.
      Context appContext=params[0];
      // Audiences are loaded before history, so by the time rows are bound, names and icons can be
      // found.
      audiences=Tech149CalAudience.getAudienceList(appContext, calendar);
      history= Tech149CalHistory.getHistory(appContext, calendar);
      return null;
    }

    /**
     * Runs on the UI thread. The null checks cover a view or adapter that was never set up.
     */
    @Override protected void onPostExecute(Void result) {
      if (adapter!=null){
        adapter.refreshItems();
      }
      if (loadingView!=null) {
        loadingView.setVisibility(View.GONE);
      }
    }
  }//End HistoryLoadTask

  // endregion

  // region Helper Methods

  private Tech149CalAudience findAudience(long userId){
    // Linear scan returning the first match; null while audiences are not loaded.
    if (audiences==null || audiences.isEmpty()){ return null; }

    for (Tech149CalAudience ca : audiences){
      if (ca.getUserId()==userId){ return ca; }
    }

    return null;
  }//End findAudience

  private void startLoadTask(){

    // A load already in flight will refresh the adapter when it finishes, so a second one is not
    // started.
    if (Utility.isTaskRunning(loadTask)){
      DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalendarHistoryFragment", "CalendarHistoryAsyncTask did not execute, pending.");
      return;
    }

    loadTask=new HistoryLoadTask();
    loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getAppContext());

    // Requires onCreateView to have run, since loadingView is set there.
    loadingView.setVisibility(View.VISIBLE);

  }//End startLoadTask

  // endregion

  // region Event Handlers

  /** Opens the requested event */
  public void onViewEvent(long eventId){
    DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalendarHistoryFragment", "onViewEvent eventId=" + eventId + " fromDetailView=" + fromDetailView);
    Tech149Session session= Tech149Session.getActiveSession();
    // -1 marks an entry with no event. Without a session the event can't be looked up.
    if (eventId==-1 || session ==null){
      return;
    }

    if (fromDetailView){ return; }

    //if event is gone, then forget it
    Tech149Event evt=Tech149Event.getByExternalId(activity, session.getUserId(), calendar.getSource(), String.valueOf(eventId));
    // The event may have been deleted since the history entry was written; then nothing opens.
    if (evt==null){ return; }

    //open the detail view matching the event type
    Bundle extras=new Bundle();
    // The event type picks the screen id and whether an instance built from the event's own start
    // and end or the event itself is passed.
    int evtType=evt.getType();
    if (evtType==3){
      PaddedInstance inst=new PaddedInstance(evt, evt.getDTStart(), evt.getDTEnd(), 0);
      extras.putInt("MainActivity_fragmentNew", 58);
      extras.putParcelable("MainActivity_eventInstance", inst);
    }
    else if (evtType==1){
      extras.putInt("MainActivity_fragmentNew", 57);
      extras.putParcelable("MainActivity_event", evt);
    }
    else {
      PaddedInstance inst=new PaddedInstance(evt, evt.getDTStart(), evt.getDTEnd(), 0);
      extras.putInt("MainActivity_fragmentNew", 54);
      extras.putParcelable("MainActivity_eventInstance", inst);
    }

    EventBus.publish("event_fragment", extras);

  }//End onViewEvent

  // endregion

  // region Parent Method Overrides

  @Override public String getScreenName(){ return "CalendarHistoryFragment"; }

  // endregion

  // region Setters

  /** Calendar this fragment will display history for*/
  public void setCalendar(Tech149Calendar calendar) { this.calendar = calendar; }

  /** True if user was coming from calendar edit screen when launching this view */
  public void setFromDetailView(boolean fromDetailView) { this.fromDetailView = fromDetailView; }

  /**
   * Read by the title-bar back handler to choose where back navigation goes.
   */
  public void setBackToDetail(boolean backToDetail) { this.backToDetail = backToDetail; }

  // endregion

  // region LifeCycle Methods

	/*
	 * CREATE
	 */
  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Needs listView, so onCreateView must have run first.
    adapter=new HistoryAdapter(activity);
    listView.setAdapter(adapter);

    // Created once here; onResume subscribes it and onPause unsubscribes it, so back presses are
    // handled only while the screen is in the foreground.
    titleBarHandle=new Subscription("CalendarHistoryFragment", "event_titleBarLeft");
    titleBarHandle.setListener(new Subscription.Listener() {
      @Override public void onEvent(String name, Bundle extras) {
        activity.handleBackToHome(backToDetail);
        // Reset after one use, so later back presses use the default path.
        backToDetail=false;
      }
    });

    //////////////////////////////////////////////////////////////////////
    //Titlebar Buttons
    //////////////////////////////////////////////////////////////////////
    activity.setTitleBarRightButtons(-1);
    activity.setTitleCenterResource(R.string.titlebar_History);
    activity.setTitleBarLeftButton(R.drawable.titlebar_button_back_48);

  }//End onActivityCreated

  /**
   * Creates the view.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    // The cast assumes the host is MainActivity; other methods rely on this field.
    activity=(MainActivity) getActivity();

    DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalendarHistoryFragment", "onCreateView");

    View view = inflater.inflate(R.layout.fragment_calendar_history, container, false);

    TextView titleText=(TextView)view.findViewById(R.id.calendarHistory_title);
    TextView detailText=(TextView)view.findViewById(R.id.calendarHistory_detailText);
    ImageView icon=(ImageView) view.findViewById(R.id.calendarHistory_icon);
    listView=(ListView)view.findViewById(R.id.calendarHistory_listView);
    loadingView=(LinearLayout)view.findViewById(R.id.calendarHistory_spinningWheel);

    if (savedInstanceState!=null){
      // Saved state replaces whatever setCalendar and setFromDetailView supplied before
      // recreation.
      calendar=savedInstanceState.getParcelable("CalendarHistoryFragment_currentCal");
      fromDetailView=savedInstanceState.getBoolean("CalendarHistoryFragment_fromDetailView", false);
    }


    //////////////////////////////////////////////////////////////////////
    //calendar Item
    //////////////////////////////////////////////////////////////////////
    Tech149Session session= Tech149Session.getActiveSession();
    // Without a calendar or session, the header keeps its layout defaults.
    if (calendar != null && session !=null){

      String prettyCalName=calendar.getCalName();
      int eventCount=Tech149Event.countInCalendar(activity, session.getUserId(), calendar.getCacheId());
      String detailString=String.format(Locale.US, getResources().getString(R.string.calendar_editEventCount), eventCount);
      // For calendars owned by someone else, the creator text is appended after a bullet
      // separator.
      if (calendar.isOwnedByOtherUser()){
        detailString=Utility.joinNonEmpty(
            detailString,
            Tech149CalAudience.getCreatedByText(activity, calendar),
            " \u2022 "
        );
	    }

      titleText.setText(prettyCalName==null ? "" : prettyCalName);
      detailText.setText(detailString==null ? "" : detailString);

      int curColor=calendar.getDisplayColor();
      // The icon is tinted with the calendar's display color.
      icon.setColorFilter(curColor);
    }


    return view;
  }//End onCreateView

  @Override
  public void onPause() {
    super.onPause();
    EventBus.unsubscribe(titleBarHandle);
  }

	/*
	 * START
	 */
  @Override
  public void onResume()
  { super.onResume();

    EventBus.subscribe(titleBarHandle);

    // Matches the spinner to the task's state when returning, for example after a rotation while
    // loading.
    loadingView.setVisibility(Utility.isTaskRunning(loadTask) ? View.VISIBLE : View.GONE);

    // History already loaded, even if empty, is reused instead of reloaded.
    if (adapter!=null && history!=null){
      adapter.refreshItems();
    }
    else{
      startLoadTask();
    }

  }//End onResume

  @Override public void onSaveInstanceState(Bundle outState){
    super.onSaveInstanceState(outState);
    // Only a non-null calendar is saved, so after restore the calendar stays null if none was set.
    if (calendar != null){
      outState.putParcelable("CalendarHistoryFragment_currentCal", calendar);
    }
    outState.putBoolean("CalendarHistoryFragment_fromDetailView", fromDetailView);
  }//End onSaveInstanceState


	/*
	 * STOP
	 */
  @Override
  public void onStop() {
    super.onStop();
    if (Utility.isTaskRunning(loadTask)){
      DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalendarHistoryFragment", "onStop: cancelling CalendarHistoryAsyncTask.");
      // cancel(false) doesn't interrupt the background work. AsyncTask then skips onPostExecute,
      // but history and audiences may still be assigned, and onResume will use them.
      loadTask.cancel(false);
    }

  }//End onStop

  // endregion

}//End CalendarHistoryFragment
