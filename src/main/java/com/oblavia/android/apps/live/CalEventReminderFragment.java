package com.oblavia.android.apps.live;

import android.os.Bundle;

import com.oblavia.android.apps.live.calutil.CalendarNotifications;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.StatusBarNotification;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.listitem.AlertItem;
import com.oblavia.android.apps.live.listitem.ListItem;
import com.oblavia.android.apps.live.listitem.SectionHeaderItem;
import com.oblavia.android.apps.live.listitem.SettingCheckboxItem;
import com.oblavia.android.apps.live.model.PaddedInstance;
import com.oblavia.android.apps.live.model.Tech149Calendar;
import com.oblavia.android.apps.live.model.Tech149Event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Fragment allowing user to select when reminder should be triggered
 *
 * Saved State:<br/>
 * <ul>
 *     <li>CalEventDetailReminderFragment_reminders(ArrayList&lt;Integer&gt;) - current reminder settings</li>
 *     <li>CalEventDetailReminderFragment_warnEventIssues(boolean) - whether we should show event issue alerts</li>
 * </ul>
 *
 * Modifies Button behavior:<br/>
 * <ul>
 *     <li>onCloseClicked() - Sets pending 'event_dialog' event with the selected reminders</li>
 * </ul>
 * */
public class CalEventReminderFragment extends CalEventDetailFragment {
  // region Fields and Consts

  private ArrayList<Integer> reminders=null;
  private boolean warnEventIssues=true;
  private static String reminderMinBeforeLabel;
  private static String reminderHourBeforeLabel;
  private static String reminderDayBeforeLabel;
  private static String reminderWeekBeforeLabel;

  // endregion

  // region Helper Methods

  /**
   * Adds a reminder option
   * @param val the value element of the unit. Actual # mins is val * unit
   * @param unit 1 for minutes, 60 for hours, 1440 for days, 10080 for weeks
   * @param minsUntilEvent number of minutes left until the event; any reminders that will have
   *                       passed by the time the event arrives will be grayed out
   * */
  private void addReminderOption(int val, int unit, int minsUntilEvent){
    // Value stored in reminders and matched against saved ones, e.g. 2 weeks is 2*10080 = 20160
    // minutes and 3 hours is 3*60 = 180.
    int minutes=val*unit;
    String label;
    switch (unit){
    // default shares the minutes case, so any unit other than 60, 1440 or 10080 gets the minutes
    // label.
    default:
    case 1	: label=reminderMinBeforeLabel; break;
    case 60	: label=reminderHourBeforeLabel; break;
    case 1440 : label=reminderDayBeforeLabel; break;
    case 10080: label=reminderWeekBeforeLabel; break;
    }

    // Each label is a format string that takes val. Locale.US keeps the number formatting fixed
    // whatever the device locale.
    SettingCheckboxItem reminderItem=new SettingCheckboxItem(String.format(Locale.US, label, val));
    reminderItem.setChecked(reminders.contains(minutes));
    reminderItem.setData(minutes);
    // Grayed out unless the reminder still lies ahead. For an event 90 minutes away, 60 stays
    // active but 120 is grayed. A reminder exactly equal to the time left is grayed too.
    reminderItem.setTextColor(minsUntilEvent>minutes ?
        ThemeColors.textColor : ThemeColors.textInactive
    );
    reminderItem.setCheckedListener(new ListItem.CheckedListener() {
      @Override public void onCheckedChanged(boolean checked, ListItem item) {
        onReminderToggled(item, checked);
      }
    });
    reminderItem.inflate(inflater, contentItems);
  }//End addReminderOption

  private int minutesUntilEvent(){
    // With warnings off, MAX_VALUE keeps every option active and stops the past-event alert and
    // message.
    if (!warnEventIssues){ return Integer.MAX_VALUE; }

    Tech149Event evt=getEvent();
    if (evt!=null){
      //notes: pretend future
      if (evt.getType()==1){
        // MAX_VALUE means no option is grayed and no past alert is shown.
        return Integer.MAX_VALUE;
      }

      PaddedInstance inst=getInstance();
      if (inst!=null){
        long eventDTStart=inst.getAdjustedStart();
        if (evt.hasRRule() && evt.getEffectiveStart()==eventDTStart){
          //first instance of a repeating event
          return Integer.MAX_VALUE;
        }
        long now=System.currentTimeMillis();
        // Integer division truncates toward zero. An event 90 seconds away gives 1, and one 30
        // seconds past gives 0, so it only counts as past (negative) after a full minute.
        return (int) ((eventDTStart-now)/60000L);
      }
    }

    // With no event or instance, -1 treats the event as past: every option is grayed, and the past
    // alert may show.
    return -1;
  }//End minutesUntilEvent

  /**
   * Labels are cached in static fields and fetched only while null, so resources are read once per
   * process, not once per fragment.
   */
  private void loadLabels(){
    if (reminderMinBeforeLabel==null){
      reminderMinBeforeLabel=getString(R.string.calEvent_reminderMinBefore);
    }
    if (reminderHourBeforeLabel==null){
      reminderHourBeforeLabel=getString(R.string.calEvent_reminderHourBefore);
    }
    if (reminderDayBeforeLabel==null){
      reminderDayBeforeLabel=getString(R.string.calEvent_reminderDayBefore);
    }
    if (reminderWeekBeforeLabel==null){
      reminderWeekBeforeLabel=getString(R.string.calEvent_reminderWeekBefore);
    }
  }//End loadLabels

  // endregion

  // region Static Methods

  /** Creates new instance of dialog */
  public static CalEventReminderFragment newInstance(){
    CalEventReminderFragment res=new CalEventReminderFragment();
    res.setButtonText(R.string.apply);
    return res;
  }//End newInstance

  // endregion

  // region Event Handlers

  /**
   * Adds/removes reminder as appropriate
   * @param item the ListItem that was toggled
   * @param checked new value of checked property for item
   * */
  private void onReminderToggled(ListItem item, boolean checked){
    // reminders stays null until resetViews builds it or onCreate restores it, so toggles before
    // then are ignored.
    if (reminders==null){ return; }
    if (!(item instanceof SettingCheckboxItem)){ return; }
    if (item.getData()==null){ return; }

    //only allowed three at most
    if (reminders.size()>=3 && checked) {
      ((SettingCheckboxItem)item).setChecked(false);
      // The box is unchecked again so the row matches the list, which keeps its three entries. The
      // cap of three matches the three result slots written in onCloseClicked.
      Utility.showMessageFromResource(activity, R.string.calEvent_reminderMessageMaxCount);
      return;
    }

    Integer reminderMin=(Integer)item.getData();

    // A reminder already in the past is only reported, not refused. It is still added below.
    if (checked && reminderMin>minutesUntilEvent()){
      Utility.showMessageFromResource(activity, R.string.calEvent_reminderMessageReminderInThePast);
    }

    // The contains check keeps duplicates out of the list.
    if (checked && !reminders.contains(reminderMin)){
      reminders.add(reminderMin);
    }
    else if (!checked){
      // reminderMin is an Integer, so this removes by value. A plain int would remove by index.
      reminders.remove(reminderMin);
    }

    // Rebuild so the None row, the checks and the colors reflect the updated list.
    resetViews();
  }//End onReminderToggled

  /** Adds appropriate extras to pending Result then lets parent handle the rest. */
  @Override public void onCloseClicked(){
    Bundle pendingResult=new Bundle();
    pendingResult.putInt("Tech149ListPicker_fickerId", getPickerId());
    pendingResult.putLong("Tech149ListPicker_itemId", 0);

    // Same encoding resetViews reads back: type -1 means no reminders, and 0 in the second or
    // third slot means empty.
    if (reminders==null || reminders.isEmpty()){
      pendingResult.putInt("CalEventDetailReminderFragment_extraReminderType", -1);
      pendingResult.putInt("CalEventDetailReminderFragment_extraReminderMin", -1);
      pendingResult.putInt("CalEventDetailReminderFragment_extraReminderMin2", 0);
      pendingResult.putInt("CalEventDetailReminderFragment_extraReminderMin3", 0);
    }
    else {
      // Ascending sort puts the shortest lead time first, e.g. [60, 5, 1440] gives 5, 60, 1440. A
      // 0 (at event) can therefore only reach the first slot. The sort also reorders the field
      // itself.
      Collections.sort(reminders);
      pendingResult.putInt("CalEventDetailReminderFragment_extraReminderType", 0);
      pendingResult.putInt("CalEventDetailReminderFragment_extraReminderMin", reminders.get(0));
      pendingResult.putInt("CalEventDetailReminderFragment_extraReminderMin2", reminders.size()>1 ? reminders.get(1) : 0);
      pendingResult.putInt("CalEventDetailReminderFragment_extraReminderMin3", reminders.size()>2 ? reminders.get(2) : 0);
    }

    // The result is left as a pending event rather than published, before the parent's close
    // handling runs.
    EventBus.setPendingEvent("event_dialog", pendingResult);

    super.onCloseClicked();
  }//End onCloseClicked

  // endregion

  // region Parent Method Overrides

  @Override public String getScreenName() { return "CalEventDetailReminderFragment"; }

  // endregion

  // region LifeCycle Methods

  //region Public Methods
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    activity.setTitleCenter(getString(R.string.calEvent_reminderHeader));
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (savedInstanceState!=null){
      // Null when nothing was saved; resetViews then rebuilds the list from the event.
      reminders=savedInstanceState.getIntegerArrayList("CalEventDetailReminderFragment_reminders");
      warnEventIssues=savedInstanceState.getBoolean("CalEventDetailReminderFragment_warnEventIssues", true);
    }
  }//End onCreate

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // A null list is not saved, so after restore the list is re-read from the event.
    if (reminders!=null){
      outState.putIntegerArrayList("CalEventDetailReminderFragment_reminders", reminders);
    }
    outState.putBoolean("CalEventDetailReminderFragment_warnEventIssues", warnEventIssues);
  }//End onSaveInstanceState

  @Override
  public void onStart() {
    super.onStart();
    resetViews();
  }

  //endregion

  //region View Building
  @Override
  protected synchronized void resetViews(){
    super.resetViews();

    // Labels must be loaded before any addReminderOption call below.
    loadLabels();

    Tech149Event evt=getEvent();
    if (evt==null){ return; }

    //handle if calendar disappeared
    final Tech149Calendar calendar=evt.getCalendar(activity);
    // Returning here leaves reminders null when it was not already set, so later toggles do
    // nothing.
    if (calendar==null){ return; }

    //initialize reminder array from pending event, if not already done
    if (reminders==null){
      reminders=new ArrayList<>();
      int reminderType=evt.getResolvedReminderType(activity);
      // m1 is always kept, even when it is 0 (at event time). m2 and m3 are kept only when above
      // 0, because 0 marks an empty slot there.
      if (reminderType!=-1){
        int m1=evt.getReminderMin(activity);
        int m2=evt.getReminderMin2(activity);
        int m3=evt.getReminderMin3(activity);
        reminders.add(m1);
        if (m2>0){
          reminders.add(m2);
        }
        if (m3>0){
          reminders.add(m3);
        }
      }
    }

    //Different types of alerts can appear above reminder section
    int minsUntilEvent=minutesUntilEvent();
    int evtType=evt.getType();

    //If event in past, show warning message
    if (warnEventIssues && minsUntilEvent<0){
      if (evtType==2){
        new AlertItem(getString(R.string.calEvent_reminderAlertEventInThePast), AlertItem.TYPE_DEFAULT)
            .inflate(inflater, contentItems);
      }
      else if (evtType==3){
        new AlertItem(getString(R.string.calEvent_reminderAlertToDoInThePast), AlertItem.TYPE_DEFAULT)
            .inflate(inflater, contentItems);
      }
    }


    //Show alert that notifications are off for the following reasons:
    // 1) Event Channel has been muted.
    // 2) Background restrictions are on, so notifications won't be delivered
    // 3) Calendar has had notifications turned off
    else if (!StatusBarNotification.isChannelEnabled(activity, "channelEvent")){
      AlertItem alert=new AlertItem(
          getString(R.string.calEvent_reminderAlertNotificationChannel),
          AlertItem.TYPE_WARNING
      );
      alert.setAction(
          getString(R.string.calEvent_reminderAlertNotificationChannelActionText),
          new ListItem.ActionListener() {
            @Override public void onAction() {
              StatusBarNotification.openChannelSettings(activity, "channelEvent");
            }
          }
      );
      alert.inflate(inflater, contentItems);
      DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalEventDetailReminderFragment", "buildView: showAlert=channelInactive");
    }
    else if (activity.isBackgroundRestricted()){
      AlertItem alert=new AlertItem(
          getString(R.string.calEvent_reminderAlertBackgroundRestricted),
          AlertItem.TYPE_WARNING
      );
      alert.inflate(inflater, contentItems);
      DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalEventDetailReminderFragment", "buildView: showAlert=backgroundRestricted");
    }
    else if (warnEventIssues && !CalendarNotifications.isCalendarNotifying(activity, evt.getCalId())){
      String message;
      if (evtType==3){
        message=getString(R.string.calEvent_reminderAlertNotificationsOffToDo, calendar.getCalName());
      }
      else{
        message=getString(R.string.calEvent_reminderAlertNotificationsOff, calendar.getCalName());
      }
      AlertItem alert=new AlertItem(
          message,
          AlertItem.TYPE_WARNING
      );
      alert.setAction(
          getString(R.string.calEvent_reminderAlertNotificationsOffActionText),
          new ListItem.ActionListener() {
            @Override public void onAction() {
              // The rebuild re-runs the alert chain after the calendar mode changes.
              CalendarNotifications.setCalendarMode(activity, calendar.getCacheId(), 1);
              resetViews();
            }
          }
      );
      alert.inflate(inflater, contentItems);
      DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalEventDetailReminderFragment", "buildView: showAlert=calendarNotificationsOff");
    }

    //Reminders section
    new SectionHeaderItem(getString(R.string.calEvent_reminderSectionTitle))
        .createView(inflater, contentItems);

    // Any change to this row, check or uncheck, clears every reminder. Unchecking it while the
    // list is empty leaves it checked again after the rebuild.
    SettingCheckboxItem oncePerItem=new SettingCheckboxItem(getString(R.string.calEvent_reminderNone));
    oncePerItem.setChecked(reminders.isEmpty());
    oncePerItem.setData(-1);
    oncePerItem.setCheckedListener(new ListItem.CheckedListener() {
      @Override public void onCheckedChanged(boolean checked, ListItem item) {
        reminders.clear();
        resetViews();
      }
    });
    oncePerItem.inflate(inflater, contentItems);

    SettingCheckboxItem onTimeItem=new SettingCheckboxItem(getString(R.string.calEvent_reminderAtEvent));
    onTimeItem.setChecked(reminders.contains(0));
    onTimeItem.setData(0);
    // Active only while the event is still ahead, the same test addReminderOption applies with
    // minutes 0.
    onTimeItem.setTextColor(minsUntilEvent>0 ?
        ThemeColors.textColor : ThemeColors.textInactive
    );
    onTimeItem.setCheckedListener(new ListItem.CheckedListener() {
      @Override public void onCheckedChanged(boolean checked, ListItem item) {
        onReminderToggled(item, checked);
      }
    });
    onTimeItem.inflate(inflater, contentItems);

    //notes get no minute or hour options
    if (evt.getType() != 1){
      //minutes
      addReminderOption(5, 1, minsUntilEvent);
      addReminderOption(10, 1, minsUntilEvent);
      addReminderOption(15, 1, minsUntilEvent);
      addReminderOption(30, 1, minsUntilEvent);
      addReminderOption(45, 1, minsUntilEvent);
      //hours
      addReminderOption(1, 60, minsUntilEvent);
      addReminderOption(2, 60, minsUntilEvent);
      addReminderOption(3, 60, minsUntilEvent);
      addReminderOption(4, 60, minsUntilEvent);
      addReminderOption(6, 60, minsUntilEvent);
      addReminderOption(12, 60, minsUntilEvent);
    }
    //days
    addReminderOption(1, 1440, minsUntilEvent);
    addReminderOption(2, 1440, minsUntilEvent);
    //weeks
    addReminderOption(1, 10080, minsUntilEvent);
    addReminderOption(2, 10080, minsUntilEvent);
    addReminderOption(3, 10080, minsUntilEvent);
    addReminderOption(4, 10080, minsUntilEvent);
    addReminderOption(6, 10080, minsUntilEvent);
    addReminderOption(8, 10080, minsUntilEvent);
    addReminderOption(12, 10080, minsUntilEvent);

  }//End resetViews

  //endregion

  //endregion

  // region Getters and Setters

  /** By default, we warn about issues. */
  void setWarnEventIssues(boolean warnEventIssues) { this.warnEventIssues = warnEventIssues; }

  // endregion

}//End CalEventReminderFragment
