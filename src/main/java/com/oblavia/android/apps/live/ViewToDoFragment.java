package com.oblavia.android.apps.live;

import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblavia.android.apps.live.calupd_service.CalUpdateService;
import com.oblavia.android.apps.live.calutil.EventDateTimeText;
import com.oblavia.android.apps.live.calutil.EventIcons;
import com.oblavia.android.apps.live.calutil.EventViewUtil;
import com.oblavia.android.apps.live.calutil.ToDoActions;
import com.oblavia.android.apps.live.calutil.ToDoEventUtil;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.PaddedInstance;
import com.oblavia.android.apps.live.model.Tech149Calendar;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.model.Tech149ToDoItem;
import com.oblavia.android.apps.live.listitem.EventActionItem;
import com.oblavia.android.apps.live.listitem.SectionHeaderItem;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ViewToDoFragment extends EventViewFragment
{
  /**
   * Created in onActivityCreated. refreshView does nothing beyond the base refresh while it is
   * null.
   */
  private EventIcons contentHelper = null;

  private LinearLayout subTasksLayout = null;
  private LinearLayout subTaskHeadersLayout = null;
  private LinearLayout subTaskItemsLayout = null;
  private LinearLayout detailItemsLayout = null;

  private ImageView doneIcon = null;

  private PaddedInstance currentInstance = null;
  private List<Tech149ToDoItem> toDoItems = null;
  private boolean toDoItemsModified = false;

  private void addSubTaskView(final Tech149ToDoItem itemSubTask)
  {
    // Null entries in the sub-task list are skipped.
    if (itemSubTask == null) return;

    View reminderLayout = inflater.inflate(R.layout.item_todo_subtask, subTasksLayout, false);

    TextView nameView = (TextView)reminderLayout.findViewById(R.id.calToDoSubTaskItem_name);
    TextView descriptionView = (TextView)reminderLayout.findViewById(R.id.calToDoSubTaskItem_description);
    final ImageView statusIcon = (ImageView)reminderLayout.findViewById(R.id.calToDoSubTaskItem_statusIcon);

    // A null name is shown as empty text rather than left as is.
    nameView.setText((itemSubTask.getName() == null) ? "" : itemSubTask.getName());
    Utility.setTextOrHide(descriptionView, itemSubTask.getDescription());
    Utility.setCheckmarkIconDefault(statusIcon, itemSubTask.isCompleted());

    // For a missing or completed to-do the checkbox gets no listener, so sub-tasks are read-only.
    if (!isInstanceMissing(currentInstance))
    {
      statusIcon.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View clickedView)
        {
          // The icon is flipped from the current state before saveSubTask toggles the item itself,
          // so the display matches the state that is about to be saved.
          Utility.setCheckmarkIconDefault(statusIcon, !itemSubTask.isCompleted());
          saveSubTask(itemSubTask);
        }
      });
    }

    if (DesignTheme.isDarkMode())
    {
      DesignTheme.applyDarkThemeToView(reminderLayout);
      statusIcon.setBackgroundResource(R.drawable.background_checkbox_dark);
    }

    subTaskItemsLayout.addView(reminderLayout);
  }

  /**
   * A missing event counts as completed, which makes isInstanceMissing report true whenever there
   * is no event.
   */
  private boolean isCompleted()
  {
    Tech149Event event = getEvent();
    if (event == null)
    {
      return true;
    }

    if (event.getStatus() == 128)
    {
      return true;
    }

    return false;
  }

  private boolean isCalendarBacked()
  {
    // With no event it returns false. Otherwise the result depends on
    // Tech149Calendar.isGoogleTodoCalendar for the event's calendar.
    if (getEvent() == null) return false;
    return Tech149Calendar.isGoogleTodoCalendar(getEvent().getCalendar(activity));
  }

  private void onCopyClicked()
  {
    // Because && binds tighter than ||, copying is blocked only for a calendar-backed to-do that
    // has sub-tasks or links. In that case a message is shown instead of copying.
    if (isCalendarBacked() &&
      (toDoItems != null && !toDoItems.isEmpty() || hasLinks()))
    {
      Utility.showMessageDialog(activity, R.string.calToDo_editMessageTitle, R.string.calToDo_editMessageCopyToDoGoogleTasks);
      return;
    }

    ToDoActions actions = new ToDoActions(getScreenName(), currentInstance);
    actions.performCopy(activity);
  }

  private void onDeleteClicked()
  {
    ToDoActions actions = new ToDoActions(getScreenName(), currentInstance);
    actions.performDelete(activity);
  }

  private void onDoneClicked()
  {
    ToDoActions actions = new ToDoActions(getScreenName(), currentInstance);
    // Listeners are dropped first, so the fragment is no longer registered when the done action
    // runs, and the screen is then left through onBackPressed.
    unregisterListeners();

    actions.performDone(activity);
    activity.onBackPressed();
  }

  private void onEditClicked()
  {
    ToDoActions actions = new ToDoActions(getScreenName(), currentInstance);
    actions.performEdit(activity);
  }

  private void onShareClicked()
  {
    ToDoActions actions = new ToDoActions(getScreenName(), currentInstance);
    actions.performShare(activity);
  }

  private void saveSubTask(Tech149ToDoItem itemSubTask)
  {
    Tech149Session session = Tech149Session.getActiveSession();
    if (session == null) return;
    // Nothing is saved without a session, a sub-task and a current instance.
    if (itemSubTask == null || currentInstance == null) return;

    long sessionId = session.getUserId();
    // The completed flag is toggled before either save path, so both paths persist the new state.
    itemSubTask.toggleCompleted(sessionId);
    if (!isCalendarBacked())
    {
      // For a to-do that is not calendar-backed, the row is written locally and then a range
      // update is started for the parent event.
      itemSubTask.updateInDatabase(activity);
      CalUpdateService.startRangeUpdate(activity, sessionId, currentInstance.getEventId(), 5);
    }
    else
    {
      Tech149Event eventToDo = Tech149Event.getByCacheId(activity, sessionId, itemSubTask.getCacheId());
      if (eventToDo == null) return;

      PaddedInstance instance = new PaddedInstance(eventToDo, eventToDo.getDTStart(), eventToDo.getDTEnd(), 0);
      ToDoActions actions = new ToDoActions(getScreenName(), instance);
      actions.performDone(activity);
    }
  }

  @Override
  protected Tech149Event getEvent()
  {
    if (currentInstance == null) return null;
    return currentInstance.getEvent();
  }

  @Override
  protected EventIcons getNotesProvider()
  {
    return contentHelper;
  }

  @Override
  protected long getInstanceTime()
  {
    // Returns -1 when no instance is set.
    if (currentInstance == null) return -1L;
    return currentInstance.getAdjustedStart();
  }

  @Override
  protected void refreshView()
  {
    super.refreshView();

    Tech149Event event = getEvent();
    if (event == null || contentHelper == null) return;

    Tech149Calendar calendar = event.getCalendar(activity);
    if (calendar == null) return;

    boolean isDone = ToDoEventUtil.isDone(currentInstance);
    // A to-do start equal to this fixed constant is treated as having no due date.
    boolean hasDueDate = (currentInstance.getToDoStart() != -5708016000000L);

    String headerDate;
    if (!event.isAllDay())
    {
      // Events that are not all-day use the formatted date summary instead of a weekday name.
      headerDate = EventDateTimeText.eventDateSummary(activity, currentInstance);
    }
    else
    {
      // All-day events show the weekday of their UTC start.
      Calendar calChange = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
      calChange.setTimeInMillis(currentInstance.getInstanceStart());
      headerDate = calChange.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
    }

    String headerDateAll = headerDate;
    // An overdue to-do that is not done gets a second part after a bullet. Example: "Tuesday"
    // becomes "Tuesday • " plus the scheduled-for text, or plus the not-scheduled string when
    // there is no due date.
    if (!isDone && currentInstance.getAdjustedEnd() < System.currentTimeMillis())
    {
      String headerTime = (hasDueDate) ? ToDoEventUtil.formatScheduledFor(activity, currentInstance, false) : getString(R.string.calToDo_listNotScheduled);
      headerDateAll = Utility.joinNonEmpty(headerDate, headerTime, " \u2022 ");
    }

    String headerTime = EventDateTimeText.eventDateRangeText(activity, currentInstance, 0);
    SpannableString headerTitle = contentHelper.buildTitleText(activity);

    setDateTimeHeader(headerTime);
    setDateTimeSubHeader(headerDateAll);
    setTitle(headerTitle);

    // The sub-task section is hidden when there are no sub-tasks. Otherwise its header and rows
    // are cleared and rebuilt, so repeated refreshes never duplicate views.
    if (toDoItems == null || toDoItems.isEmpty())
    {
      subTasksLayout.setVisibility(View.GONE);
    }
    else
    {
      subTasksLayout.setVisibility(View.VISIBLE);

      subTaskHeadersLayout.removeAllViews();
      SectionHeaderItem headerItem = new SectionHeaderItem(getString(R.string.calToDoView_subTasksHeader));
      headerItem.createView(inflater, subTaskHeadersLayout);

      subTaskItemsLayout.removeAllViews();
      for (Tech149ToDoItem itemSubTask : toDoItems)
      {
        addSubTaskView(itemSubTask);
      }
    }

    // The detail cards are rebuilt from scratch on each refresh. The dirty-state card is added
    // only when buildDirtyItem returns one.
    detailItemsLayout.removeAllViews();
    SectionHeaderItem itemHeader = new SectionHeaderItem(getString(R.string.calEvent_detailHeader));
    itemHeader.createView(inflater, detailItemsLayout);

    EventActionItem.EventActionData itemAction = buildDirtyItem(calendar, event);
    if (itemAction != null) EventViewUtil.addCard(inflater, detailItemsLayout, itemAction);

    itemAction = buildCalendarItem(calendar, event);
    EventViewUtil.addCard(inflater, detailItemsLayout, itemAction);

    itemAction = buildRecurrenceItem(event);
    EventViewUtil.addCard(inflater, detailItemsLayout, itemAction);

    // Once the instance has ended, a fixed "no upcoming reminder" card with its action hidden
    // replaces the reminder built from the adjusted start.
    if (currentInstance.getAdjustedEnd() < System.currentTimeMillis())
    {
      itemAction = new EventActionItem.EventActionData();
      itemAction.fallbackIconRes = R.drawable.event_edit_reminder_40_white;
      itemAction.iconTint = ThemeColors.iconTintColor;
      itemAction.title = getString(R.string.calEvent_reminder);
      itemAction.subtitle = getString(R.string.calEvent_noUpcomingReminder);
      itemAction.actionVisibility = View.GONE;
    }
    else
    {
      itemAction = buildReminderItem(calendar, event, currentInstance.getAdjustedStart());
    }

    EventViewUtil.addCard(inflater, detailItemsLayout, itemAction);

    // A completed to-do shows an undo icon on the done button. Any other to-do shows the done
    // icon.
    if (isCompleted())
    {
      doneIcon.setImageResource(R.drawable.bnav_undo_26);
    }
    else
    {
      doneIcon.setImageResource(R.drawable.bnav_done_26);
    }
  }

  @Override
  protected boolean isInstanceMissing(PaddedInstance instance)
  {
    // An instance counts as missing if the base class says so or if the to-do is completed.
    if (super.isInstanceMissing(instance))
    {
      return true;
    }

    return isCompleted();
  }

  @Override
  protected void onViewClicked(View clickedView)
  {
    switch (clickedView.getId())
    {
      case R.id.eventViewAction_copyLayout:
        onCopyClicked();
        break;

      case R.id.eventViewAction_deleteLayout:
        onDeleteClicked();
        break;

      case R.id.eventViewAction_editLayout:
        onEditClicked();
        break;

      case R.id.eventViewAction_shareLayout:
        onShareClicked();
        break;

      case R.id.toDoViewAction_doneLayout:
        onDoneClicked();
        break;
    }
  }

  @Override
  protected void handleCalendarAction(int action, long argument)
  {
    // For every action except 6 and 2, the sub-task list is reloaded from the event before the
    // base class handles the action.
    if (action != 6 && action != 2)
    {
      toDoItems = Tech149ToDoItem.loadToDoItems(activity, getEvent());
    }

    super.handleCalendarAction(action, argument);
  }

  @Override
  protected void onAudienceClicked()
  {
    ToDoActions actions = new ToDoActions(getScreenName(), currentInstance);
    actions.performViewHistory(activity);
  }

  @Override
  public String getScreenName()
  {
    return "ViewToDoFragment";
  }

  @Override
  public int getLayoutResId()
  {
    return R.layout.fragment_view_todo;
  }

  public void setCurrentInstance(PaddedInstance currentInstance)
  {
    this.currentInstance = currentInstance;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);

    activity.setTitleCenterResource(R.string.titlebar_ViewToDo);

    // This runs after onCreate and onCreateView, so currentInstance is already restored or loaded
    // from the arguments when the helper is built from it.
    contentHelper = new EventIcons(activity, currentInstance);
    contentHelper.parseLinks(activity);

    toDoItems = Tech149ToDoItem.loadToDoItems(activity, getEvent());
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    if (savedInstanceState != null)
    {
      currentInstance = savedInstanceState.getParcelable("ViewToDoFragment_currentEventInstance");
      toDoItemsModified = savedInstanceState.getBoolean("ViewToDoFragment_toDoItemsModified", false);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View rootView = super.onCreateView(inflater, container, savedInstanceState);
    if (rootView == null)
    {
      return null;
    }

    // The arguments are used only when neither setCurrentInstance nor saved state supplied an
    // instance.
    if (this.currentInstance == null)
    {
      this.currentInstance = loadInstanceFromArguments();
    }

    subTasksLayout = (LinearLayout)rootView.findViewById(R.id.toDoView_subTasksLayout);
    subTaskHeadersLayout = (LinearLayout)rootView.findViewById(R.id.toDoView_subTaskHeaders);
    subTaskItemsLayout = (LinearLayout)rootView.findViewById(R.id.toDoView_subTaskItems);

    detailItemsLayout = (LinearLayout)rootView.findViewById(R.id.eventView_detailItems);

    LinearLayout editLayout = (LinearLayout)rootView.findViewById(R.id.eventViewAction_editLayout);
    LinearLayout deleteLayout = (LinearLayout)rootView.findViewById(R.id.eventViewAction_deleteLayout);
    LinearLayout copyLayout = (LinearLayout)rootView.findViewById(R.id.eventViewAction_copyLayout);
    LinearLayout shareLayout = (LinearLayout)rootView.findViewById(R.id.eventViewAction_shareLayout);
    LinearLayout doneLayout = (LinearLayout)rootView.findViewById(R.id.toDoViewAction_doneLayout);

    ImageView deleteIcon = (ImageView)rootView.findViewById(R.id.eventViewAction_delete);
    ImageView editIcon = (ImageView)rootView.findViewById(R.id.eventViewAction_edit);
    ImageView copyIcon = (ImageView)rootView.findViewById(R.id.eventViewAction_copy);
    ImageView shareIcon = (ImageView)rootView.findViewById(R.id.eventViewAction_share);
    doneIcon = (ImageView)rootView.findViewById(R.id.toDoViewAction_doneIcon);

    // Checked once at view creation. For a missing or completed to-do, the edit icon gets the
    // plain theme color and its layout is never bound, so edit stays inactive until the view is
    // recreated.
    boolean isMissing = (isInstanceMissing(currentInstance));

    deleteIcon.setColorFilter(getThemeAccent());
    editIcon.setColorFilter(!isMissing ? getThemeAccent() : getThemeColor());
    copyIcon.setColorFilter(getThemeAccent());
    shareIcon.setColorFilter(getThemeAccent());
    doneIcon.setColorFilter(getThemeAccent());

    if (!isMissing) bindClick(editLayout);
    bindClick(deleteLayout);
    bindClick(copyLayout);
    bindClick(shareLayout);
    bindClick(doneLayout);

    return rootView;
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    outState.putParcelable("ViewToDoFragment_currentEventInstance", currentInstance);
    outState.putBoolean("ViewToDoFragment_toDoItemsModified", toDoItemsModified);
  }
}
