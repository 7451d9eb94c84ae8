package com.oblavia.android.apps.live;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.oblavia.android.apps.live.calutil.CalendarNotifications;
import com.oblavia.android.apps.live.calutil.CalendarUtil;
import com.oblavia.android.apps.live.calutil.EvUtilAttachment;
import com.oblavia.android.apps.live.calutil.EventDateTimeText;
import com.oblavia.android.apps.live.calutil.EventIcons2;
import com.oblavia.android.apps.live.calutil.EventUtil;
import com.oblavia.android.apps.live.calutil.RecurrenceUtil;
import com.oblavia.android.apps.live.calutil.ReminderUtils;
import com.oblavia.android.apps.live.calutil.ToDoEventUtil;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.Subscription;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.PaddedInstance;
import com.oblavia.android.apps.live.model.Tech149Calendar;
import com.oblavia.android.apps.live.model.Tech149Category;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.model.Tech149EventXProp;
import com.oblavia.android.apps.live.model.Tech149ToDoItem;
import com.oblavia.android.apps.live.listitem.AttachmentItem;
import com.oblavia.android.apps.live.listitem.ButtonRowItem;
import com.oblavia.android.apps.live.listitem.ListItem;
import com.oblavia.android.apps.live.widget.DatePickerFragment;
import com.oblavia.android.apps.live.widget.DayIconView;
import com.oblavia.android.apps.live.widget.NetworkImageView;
import com.oblavia.android.apps.live.widget.ScreenFragment;
import com.oblavia.android.apps.live.widget.Tech149AutoCompleteTextView;
import com.oblavia.android.apps.live.widget.TimePickerFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * To-do edit screen for creating and modifying to-do events.
 *
 * <p>This fragment manages:
 * <ul>
 *   <li>Core to-do details (title, calendar, category, description)</li>
 *   <li>Date, time, reminder, and recurrence configuration</li>
 *   <li>Sub-task creation and management</li>
 *   <li>Attachment handling (create, upload, remove)</li>
 * </ul>
 *
 * <p>The screen operates on a cloned {@link Tech149Event} instance and only persists
 * changes when {@link #saveToDo()} is invoked, allowing safe discard handling.
 *
 * <p>Sub-task data is backed by {@link Tech149ToDoItem} and attachments by
 * {@link Tech149EventXProp}. Both are kept in memory until save.
 */
public class ToDoEditFragment extends ScreenFragment
        implements DatePickerFragment.DateSetCallback, TimePickerFragment.TimeSetListener {

    private static final String TAG = "ToDoEditFragment";

    private static final String BUNDLE_CUR_EVENT = "ToDoEditFragment_currentEvent";
    private static final String BUNDLE_SUBTASK_COUNT = "ToDoEditFragment_currentToDoItemCount";
    private static final String BUNDLE_SUBTASK_PREFIX = "ToDoEditFragment_currentToDoItem_";
    private static final String BUNDLE_LAST_CAL_ID = "ToDoEditFragment_lastCalId";
    private static final String BUNDLE_IS_COPY = "ToDoEditFragment_isCopyFromEventId";
    private static final String BUNDLE_NEW_ITEM_NAME = "ToDoEditFragment_currentToDoNewItemName";

    private LayoutInflater inflater;
    private MainActivity activity;

    private Subscription titleBarLeftSubscription;
    private Subscription titleBarRightSubscription;
    private Subscription dialogSubscription;
    private Subscription asyncTaskSubscription;

    private Tech149Event event;

    private EditText notesEditText;
    private LinearLayout attachmentsLayout;

    private Button categoryButton;
    private ImageView categoryIcon;

    private DayIconView dayIcon;
    private NetworkImageView eventIcon;
    private Tech149AutoCompleteTextView titleText;
    private View calendarSourceView;
    private Button calendarButton;

    private ImageView editColorIcon;
    private ImageView editPhotoIcon;
    private ImageView takePhotoIcon;

    private Button startTimeButton;
    private Button startDateButton;
    private ImageView allDayIcon;
    private ImageView unscheduledIcon;

    private ImageView reminderIcon;
    private Button reminderButton;

    private Button recurrenceButton;
    private ImageView recurrenceIcon;

    private long lastCalId = -1;
    private long copyFromEventId = -1; // source event id when copying
    private int newEventMode = -1;

    private static final int PICK_PHOTO_REQUEST_CODE = 232;

    // Color picker: store which color (background or foreground) to apply to.
    private int applyTo = 0;
    private static final int TAKE_PICTURE_REQUEST_CODE = 235;

    // Attachments: store previously loaded, and watch changes during edit.
    private List<Tech149EventXProp> attachments = null;

    // Sub-to-do items: store previously loaded, and watch changes during edit.
    private List<Tech149ToDoItem> subTasks = null;
    private String newSubTaskName = null;
    private EditText subTaskText;
    private ImageView addSubTaskAction;
    private SubTaskTextWatcher subTaskTextWatcher = new SubTaskTextWatcher();
    private LinearLayout subTasksLayout;

    private boolean backToHome = false;

    /**
     * Watches the sub-to-do text input and updates the action button tint:
     * colored when there is text, disabled color otherwise.
     */
    private class SubTaskTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        @Override
        public void afterTextChanged(Editable s) {
            if (addSubTaskAction != null) {
                boolean hasText = (s != null && s.length() > 0);
                // Only the tint changes here; the add button stays clickable even with an empty
                // box, and addNewSubTask ignores the tap.
                addSubTaskAction.setColorFilter(hasText ? getColorScheme() : ThemeColors.disabledColor);
            }
        }
    }

    /**
     * Adds the current sub-to-do text as a new entry in {@link #subTasks}.
     * Called when the add action button is pressed.
     */
    private void addNewSubTask() {
        // Copies the typed text into newSubTaskName first, because the add button reads only that
        // field, never the text box. Blank text, or no active session, leaves the list unchanged.
        syncFieldsToEvent();
        if (Utility.isEmpty(newSubTaskName)) {
            return;
        }
        Tech149Session session = Tech149Session.getActiveSession();
        if (session == null) {
            return;
        }
        final Tech149ToDoItem todo = new Tech149ToDoItem(session.getUserId());
        todo.rename(session.getUserId(), newSubTaskName);
        if (subTasks == null) {
            subTasks = new ArrayList<Tech149ToDoItem>();
        }
        subTasks.add(todo);
        event.markModified();
        // Cleared before updateViews, so the rebind empties the input box and switches the hint to
        // the "add another" text.
        newSubTaskName = null;
        updateViews();
    }

    /**
     * Inflates one row for a sub-to-do item and appends it to {@link #subTasksLayout}.
     * Each row has a status icon, title, optional description, and a delete icon.
     * The row is themed for dark mode and wired with:
     * <ul>
     *   <li>Tap on status icon to toggle completion.</li>
     *   <li>Tap on title to open the sub-to-do edit dialog.</li>
     *   <li>Tap on delete icon to remove the item and update the event’s modified state.</li>
     * </ul>
     */
    private void addSubTaskRow(final Tech149ToDoItem todoItem) {
        if (todoItem == null) {
            return;
        }
        LayoutInflater inflater = this.inflater;
        View row = inflater.inflate(R.layout.item_todo_subtask, subTasksLayout, false);
        TextView name = (TextView) row.findViewById(R.id.calToDoSubTaskItem_name);
        TextView description = (TextView) row.findViewById(R.id.calToDoSubTaskItem_description);
        final ImageView statusIcon = (ImageView) row.findViewById(R.id.calToDoSubTaskItem_statusIcon);
        ImageView deleteIcon = (ImageView) row.findViewById(R.id.calToDoSubTaskItem_deleteIcon);
        name.setText(todoItem.getName() != null ? todoItem.getName() : "");
        Utility.setTextOrHide(description, todoItem.getDescription());
        Utility.setCheckmarkIconDefault(statusIcon, todoItem.isCompleted());
        deleteIcon.setVisibility(View.VISIBLE);
        deleteIcon.setColorFilter(getColorScheme());
        statusIcon.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                subTaskText.clearFocus();
                Tech149Session session = Tech149Session.getActiveSession();
                if (session == null) {
                    return;
                }
                // Without an active session the tap does nothing: the icon is not updated and the
                // event is not marked modified.
                todoItem.toggleCompleted(session.getUserId());
                Utility.setCheckmarkIconDefault(statusIcon, todoItem.isCompleted());
                event.markModified();
            }
        });
        name.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                subTaskText.clearFocus();
                // Sync before opening the dialog, because its result triggers updateViews, which
                // would otherwise overwrite unsaved text.
                syncFieldsToEvent();
                ToDoSubTaskDialogFragment d = ToDoSubTaskDialogFragment.newInstance(todoItem);
                // Picker id 6 routes the dialog's result to the sub-to-do branch of
                // handleDialogResult.
                d.setPickerId(6);
                d.show(activity.getSupportFragmentManager(), "addSubTask");
            }
        });
        deleteIcon.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                subTaskText.clearFocus();
                syncFieldsToEvent();
                subTasks.remove(todoItem);
                // For a Google Tasks to-do that has a cache id, the stored item is removed at
                // once, not on save. In every other case the removal exists only in subTasks until
                // saveToDo commits the list.
                if (isGoogleTodoEvent()) {
                    if (todoItem.getCacheId() != -1) {
                        todoItem.remove(activity);
                    }
                }
                event.markModified();
                updateViews();
            }
        });
        if (DesignTheme.isDarkMode()) {
            DesignTheme.applyThemeToView(row);
            statusIcon.setBackgroundResource(R.drawable.background_checkbox_dark);
        }
        subTasksLayout.addView(row);
    }

    /**
     * Shows a confirmation dialog asking whether to discard unsaved changes.
     * If the user confirms, unsaved attachments are dropped and the screen is closed.
     */
    private void showDiscardDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.activity, DesignTheme.getAlertDialogStyle());
        alertDialogBuilder.setMessage(getString(R.string.calToDo_editMessageDiscardChanges));
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.discard, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Props that were never saved are removed before leaving, so discarding drops
                // newly added attachments as well.
                Tech149EventXProp.removeUnsavedProps(activity, attachments);
                activity.handleBackToHome(backToHome);
            }
        });
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void hideKeyboard() {
        Utility.hideSoftKeyboard(activity, titleText);
    }

    /**
     * Rebinds all visible UI to the current in-memory event and sub-to-do list.
     *
     * <p>This includes:
     * <ul>
     *   <li>To-do icon and color</li>
     *   <li>Calendar, category, title, all-day state, start date/time</li>
     *   <li>Reminder and recurrence summaries</li>
     *   <li>Sub-to-do input and list, attachments UI</li>
     *   <li>Notes/description</li>
     * </ul>
     * If the to-do’s calendar is no longer available, the method exits without changing the UI.
     */
    private synchronized void updateViews() {
        Tech149Session session = Tech149Session.getActiveSession();
        if (session == null) {
            return;
        }
        Tech149Calendar cal = event.getCalendar(activity);
        if (cal == null) {
            return;
        }
        String title = event.getTitle();
        boolean isAllDay = event.isAllDay();
        String description = event.getDescription();
        String reminderSummary = EventDateTimeText.reminderSummary(activity, event);
        Tech149Category category = Tech149Category.findByName(activity, session.getUserId(), event.getEventCat());
        long startLocal = event.getEffectiveStart();
        {
            int color[] = event.getDisplayColors(activity);
            // The day icon is shown plain, with only its background color, when the to-do has no
            // date and no icon URL. In every other case the binding helper decides between the
            // image and the day icon.
            if (isUnscheduled() && Utility.isEmpty(event.getIconUrl())) {
                eventIcon.setVisibility(View.GONE);
                dayIcon.setVisibility(View.VISIBLE);
                dayIcon.setBackgroundColor(color[0]);
                dayIcon.clear();
            } else {
                EventIcons2.bindEventDayIcon(activity, event, startLocal, 100, null, eventIcon, dayIcon);
            }

            // The primary color is used for the tint unless it equals the theme background. In
            // that case the second display color is used, so the icon never blends into the
            // screen.
            if (color[0] != ThemeColors.backgroundColor) {
                editColorIcon.setColorFilter(color[0]);
            } else {
                editColorIcon.setColorFilter(color[1]);
            }
        }
        calendarButton.setText(cal.getCalName());
        calendarSourceView.setBackgroundDrawable(EventIcons2.calendarDrawable(activity, cal, 24));
        if (category != null && category.getIcon(activity) != null) {
            categoryIcon.clearColorFilter();
            categoryIcon.setImageBitmap(category.getIcon(activity));
            categoryButton.setText(category.getTitle() != null ? category.getTitle() : "");
        } else {
            categoryIcon.setColorFilter(getColorScheme());
            categoryIcon.setImageResource(R.drawable.event_edit_category_40);
            categoryButton.setText(R.string.category);
        }
        // updateViews overwrites every text field from the event and from newSubTaskName. Each
        // action that ends in a rebind calls syncFieldsToEvent first; otherwise text typed since
        // the last sync would be replaced by the older model values.
        titleText.setText(title == null ? "" : title, false);
        String timeOfDayStr;
        if (isAllDay) {
            timeOfDayStr = getString(R.string.calToDo_editNoDateOrTimeSet);
            // INVISIBLE rather than GONE keeps the row layout stable. The all-day button is hidden
            // only while the to-do is already all-day, and the unscheduled button only while it is
            // already unscheduled.
            allDayIcon.setVisibility(View.INVISIBLE);
        } else {
            timeOfDayStr = EventDateTimeText.formatTimeNow(event.getDTStart());
            allDayIcon.setVisibility(View.VISIBLE);
        }
        String dateStr;
        if (!isUnscheduled()) {
            dateStr = EventUtil.formatEventTime(event, true);
            unscheduledIcon.setVisibility(View.VISIBLE);
        } else {
            dateStr = getString(R.string.calToDo_editNoDateOrTimeSet);
            unscheduledIcon.setVisibility(View.INVISIBLE);
        }
        startDateButton.setText(dateStr);
        startTimeButton.setText(timeOfDayStr);
        boolean isRemiderPending = EventUtil.isReminderPending(activity, event);
        // The reminder icon is colored only when a reminder is pending and notifications are on
        // for this calendar. Otherwise it shows the disabled color.
        if (isRemiderPending && CalendarNotifications.isCalendarNotifying(activity, cal.getCacheId())) {
            reminderIcon.setColorFilter(getColorScheme());
        } else {
            reminderIcon.setColorFilter(ThemeColors.disabledColor);
        }
        reminderButton.setText(reminderSummary == null ? "" : reminderSummary);
        editPhotoIcon.setColorFilter(getColorScheme());
        takePhotoIcon.setColorFilter(getColorScheme());
        String recurrenceDescription;
        if (RecurrenceUtil.hasRecurrence(event)) {
            recurrenceDescription = RecurrenceUtil.getRecurrenceDescription(activity, event);
            recurrenceIcon.setColorFilter(getColorScheme());
        } else {
            recurrenceDescription = getResources().getString(R.string.calEvent_editRRNone);
            recurrenceIcon.setColorFilter(ThemeColors.disabledColor);
        }
        recurrenceButton.setText(recurrenceDescription == null ? "" : recurrenceDescription);
        if (Utility.isEmpty(newSubTaskName)) {
            subTaskText.setText("");
            boolean hasSubTasks = subTasks != null && !subTasks.isEmpty();
            subTaskText.setHint(hasSubTasks ? R.string.calEvent_editAddAnotherSubTask : R.string.calEvent_editAddSubTask);
        } else {
            subTaskText.setText(newSubTaskName);
        }
        if (subTasks != null && !subTasks.isEmpty()) {
            subTasksLayout.setVisibility(View.VISIBLE);
            // Rows are rebuilt from scratch on every rebind. Removing the old ones first keeps
            // each sub-task from appearing twice. When the list is empty, the layout is only
            // hidden.
            subTasksLayout.removeAllViews();
            for (final Tech149ToDoItem item : subTasks) {
                addSubTaskRow(item);
            }
        } else {
            subTasksLayout.setVisibility(View.GONE);
        }

        if (cal.isTech149Account()) {
            attachmentsLayout.setVisibility(View.VISIBLE);
            // The attachment section is rebuilt the same way: the add row always comes first,
            // followed by one row per prop. Rows appear only for props of type 3 whose modified
            // state is not -4.
            attachmentsLayout.removeAllViews();
            ButtonRowItem addAttaRow = new ButtonRowItem(new ListItem.ActionListener() {
                @Override
                public void onAction() {
                    EvUtilAttachment.startAttachmentPick(activity, ToDoEditFragment.this, attachments);
                }
            });
            addAttaRow.setText(getString(R.string.calEvent_addAttachment));
            addAttaRow.setIcon(R.drawable.event_edit_attachment_40, getColorScheme());
            addAttaRow.bind(inflater, attachmentsLayout);
            if (attachments != null) {
                for (Tech149EventXProp xProp : attachments) {
                    if (xProp.getPropType() == 3) {
                        if (xProp.getState() != -4) {
                            AttachmentItem item = new AttachmentItem(xProp, 1);
                            item.setDeleteListener(new AttachmentItem.DeleteListener() {
                                @Override
                                public void onDeleteRequested(String editId) {
                                    event.markModified();
                                    updateViews();
                                }
                            });
                            item.setDetailsListener(new AttachmentItem.DetailsListener() {
                                @Override
                                public void onDetailsRequested() {
                                    hideKeyboard();
                                    syncFieldsToEvent();
                                }
                            });
                            item.bind(activity, inflater, attachmentsLayout);
                            if (xProp.getState() == 0) {
                                // Not uploaded yet: start the upload.
                                EvUtilAttachment.startUpload(getAppContext(), xProp);
                            }
                        }
                    }
                }
            }
        } else {
            attachmentsLayout.setVisibility(View.GONE);
        }
        notesEditText.setText(description == null ? "" : description);
    }

    /**
     * Returns whether the current to-do target calendar is the Google Tasks list.
     * Some actions (e.g. recurrence, time editing) are not allowed for such to-dos.
     */
    private boolean isGoogleTodoEvent() {
        Tech149Calendar calendar = event.getCalendar(activity);
        return Tech149Calendar.isGoogleTodoCalendar(calendar);
    }

    /**
     * Returns whether this to-do is "unscheduled".
     *
     * <p>The store encodes "unscheduled" using a specific sentinel value for DTSTART.
     */
    private boolean isUnscheduled() {
        long dtStart = event.getDTStart();
        // This literal must stay identical to the one setUnscheduled writes to DTSTART and DTEND.
        // Comparing with any other value would make unscheduled to-dos look scheduled here and in
        // updateViews.
        return dtStart == -5708016000000L;
    }

    /**
     * Centralized click dispatcher for views that use {@link #bindClickListener(View)}.
     * Routes to the associated action: pickers (date/time/calendar/category/color),
     * photo/camera, reminders/recurrence, and sub-to-do add.
     */
    private void dispatchClick(View view) {
        int viewId = view.getId();
        titleText.clearFocus();
        // Focus stays in the sub-to-do box when its own add button is tapped. Every other action
        // takes focus away from both text inputs.
        if (viewId != R.id.calToDo_addSubTaskAction) {
            subTaskText.clearFocus();
        }
        switch(viewId) {
            case R.id.event_setUnscheduled:
                setUnscheduled();
                break;
            case R.id.event_setAllDay:
                setAllDay(true);
                break;
            case R.id.event_dtStartDate: {
                pickDateOrTime(1);
                break;
            }
            case R.id.event_dtStartTime: {
                pickDateOrTime(0);
                break;
            }
            case R.id.event_calendar: {
                openCalendarPicker();
                break;
            }
            case R.id.event_category: {
                openCategoryPicker();
                break;
            }
            case R.id.event_editColorLayout: {
                openColorPicker();
                break;
            }
            case R.id.event_editPhotoLayout:
                pickPhoto();
                break;
            case R.id.event_takePhotoLayout:
                startCamera();
                break;
            case R.id.event_reminder:
                openReminderPicker();
                break;
            case R.id.event_recurrence:
                openRecurrenceDialog();
                break;
            case R.id.calToDo_addSubTaskAction:
                addNewSubTask();
                break;
            default:
                break;
        }
    }

    /**
     * Applies results returned from modal pickers back into {@link #event}.
     *
     * <p>Handles the following picker IDs:
     * <ol>
     *   <li>0 — Calendar selection: updates {@code calId} and {@code calSource}.</li>
     *   <li>1 — Reminder: updates reminder type and minutes values.</li>
     *   <li>2 — Recurrence: updates {@code rRule} with the selected rule string.</li>
     *   <li>6 — Sub-to-do edit: updates the matching to-do item in {@link #subTasks}.</li>
     *   <li>4 — Color picker: applies color to background or foreground based on {@code applyTo}.</li>
     *   <li>5 — Category: applies or clears category and clears color overrides if changed.</li>
     * </ol>
     * After applying changes, {@link #updateViews()} is invoked to sync the UI.
     */
    private void handleDialogResult(Bundle args) {
        if (args == null) {
            return;
        }
        // The key names must match the ones the pickers write. An absent picker id of -1 matches
        // no branch, so only the rebind runs.
        int pickerId = args.getInt("Tech149ListPicker_fickerId", -1);
        long itemId = args.getLong("Tech149ListPicker_itemId", -1);
        if (pickerId == 0) { // calendar
            Tech149Session session = Tech149Session.getActiveSession();
            if (session == null) {
                return;
            }
            Tech149Calendar cal = Tech149Calendar.findCachedCalendarById(activity, session.getUserId(), itemId);
            if (cal == null) {
                return;
            }
            event.setCalId(cal.getCacheId());
            event.setSource(cal.getSource());
        } else if (pickerId == 1) { // reminder
            // Missing extras fall back to -1 for the type and first minutes, and to 0 for the
            // second and third minutes.
            event.setReminderType(args.getInt("CalEventDetailReminderFragment_extraReminderType", -1));
            event.setReminderMin(args.getInt("CalEventDetailReminderFragment_extraReminderMin", -1));
            event.setReminderMin2(args.getInt("CalEventDetailReminderFragment_extraReminderMin2", 0));
            event.setReminderMin3(args.getInt("CalEventDetailReminderFragment_extraReminderMin3", 0));
        } else if (pickerId == 2) { // recurrence
            String rrule = args.getString("Tech149ListPicker_itemPayload");
            event.setRRule(rrule);
        } else if (pickerId == 6) { // sub-to-do
            Tech149ToDoItem todoItem = (Tech149ToDoItem) args.getParcelable(
                    "ToDoSubTaskDialogFragment_item");
            if (todoItem != null && subTasks != null) {
                for (Tech149ToDoItem item : subTasks) {
                    // The dialog returns a parcelled copy of the item, so it is matched to the
                    // item in the list by edit id rather than by reference. Only the name is
                    // carried over. If no edit id matches, nothing changes and the event is not
                    // marked modified.
                    if (Utility.stringEquals(item.getEditId(), todoItem.getEditId())) {
                        item.rename(todoItem.getUpdateUserId(), todoItem.getName());
                        event.markModified();
                        break;
                    }
                }
            }
        } else if (pickerId == 4) { // color
            // An item id of -1 means no color was chosen. The cast keeps the low 32 bits, which
            // hold the int color that was widened to a long.
            if (itemId != -1) {
                int color = (int) itemId;
                // Kept in a field so the next openColorPicker starts on the same background or
                // foreground choice.
                applyTo = args.getInt(
                        "CalEventDetailColorFragment_applyTo", 0);
                if (applyTo == 0) {
                    event.setColor(color);
                } else {
                    event.setFgColor(color);
                }
            }
        } else if (pickerId == 5) { // category
            // An item id of -2 clears the category, and -1 leaves it as it is. Colors are cleared
            // only when the name actually changes, so picking the current category again keeps the
            // custom colors.
            if (itemId == -2) {
                event.setEventCat(null);
            } else if (itemId != -1) {
                Tech149Session session = Tech149Session.getActiveSession();
                if (session == null) {
                    return;
                }
                Tech149Category category = Tech149Category.findById(activity, session.getUserId(), itemId);
                if (category != null && !Utility.stringEquals(event.getEventCat(), category.getName())) {
                    event.setEventCat(category.getName());
                    event.clearColors();
                }
            }
        }
        updateViews();
    }

    /**
     * Opens the category picker for the current to-do.
     * The picker's result comes back through {@link #handleDialogResult(Bundle)}.
     */
    private void openCategoryPicker() {
        syncFieldsToEvent();
        hideKeyboard();
        CalEventDetailFragment s = CalEventDetailCategoryFragment.newInstance(0);
        s.setPickerId(5); // category
        s.setEvent(event);
        activity.replaceFragmentClearStack(s);
    }

    /**
     * Pulls current values from the UI into {@link #event} and local caches.
     *
     * <p>Copies from text fields into the model:
     * <ul>
     *   <li>Title → {@code event.setTitle(...)}</li>
     *   <li>Notes → {@code event.setDescription(...)}</li>
     * </ul>
     * Also captures pending text for the “add sub-to-do” box into {@link #newSubTaskName}
     * so it is not lost during navigation or save.
     */
    private void syncFieldsToEvent() {
        if (this.event == null) {
            return;
        }
        if (this.titleText != null) {
            String title = this.titleText.getText().toString();
            this.event.setTitle(title);
        }
        if (this.notesEditText != null) {
            String description = this.notesEditText.getText().toString();
            this.event.setDescription(description);
        }
        if (this.subTaskText != null) {
            this.newSubTaskName = this.subTaskText.getText().toString();
        }
    }

    /**
     * Validate and persist the to-do, then finish the screen.
     *
     * <p>If the to-do is unscheduled, saving with a recurrence or a reminder is
     * blocked (a message is shown).
     * If {@code calId} changed for an existing event, the current record is
     * deleted and replaced by a clone assigned to the new calendar while
     * preserving current status.
     *
     * <p>Sub-to-do list order is normalized: each item’s sort order is set to its
     * 1-based position in {@link #subTasks} before persistence.
     */
    private void saveToDo() {
        Tech149Session session = Tech149Session.getActiveSession();
        if (session == null) {
            return;
        }
        long userId = session.getUserId();

        // Computed before syncFieldsToEvent and before any clone, from the calId recorded when the
        // to-do was loaded. A cache id of -1 is a to-do that has never been stored, so only a
        // stored to-do can count as moving between calendars.
        boolean movingCals = event.getCacheId() != -1 && event.getCalId() != lastCalId;

        syncFieldsToEvent();

        // These checks run before the move below, so a blocked save returns with the source to-do
        // untouched and the editor still open. The reminder check uses the resolved type, which
        // setUnscheduled sets to -1.
        if (isUnscheduled()) {
            if (event.hasRRule()) {
                Utility.showMessageDialog(activity, R.string.calToDo_editMessageTitle,
                        R.string.calToDo_editMessageRecurrenceForUnscheduledTask);
                return;
            } else if (event.getResolvedReminderType(activity) != -1) {
                Utility.showMessageDialog(activity, R.string.calToDo_editMessageTitle,
                        R.string.calToDo_editMessageReminderForUnscheduledTask);
                return;
            }
        }

        DebugLog.log(DebugLog.LogCategory.DATA, TAG, "saveToDo source=" + event.getSource() + " calChanged=" + movingCals + " haveBitmap=" + !Utility.isEmpty(event.getIconUrl()));

        // calId changed? => delete original event, clone it, write it.
        if (movingCals) {
            Tech149Event sourceEvent = Tech149Event.getByCacheId(activity, userId, event.getCacheId());
            if (sourceEvent != null) {
                sourceEvent.softDelete(activity);
            }
            // The status is read before cloning and written back afterwards, so the to-do saved in
            // the new calendar carries the status shown in the editor. The source record has
            // already been soft-deleted at this point; if no source record is found, the clone is
            // still written.
            int status = event.getStatus();
            event = new Tech149Event(event, true);
            event.setStatus(status);
        }

        // Chosen after any move, so it describes the event actually being committed rather than
        // the one that was loaded.
        String tech149Action = event.getCacheId() == -1 ? "tech149_create" : "tech149_update";

        if (this.subTasks != null && !this.subTasks.isEmpty()) {
            // Sort orders are 1-based list positions. For example, three sub-tasks get 1, 2 and 3
            // in the order they appear in subTasks, and new sub-tasks are always appended at the
            // end. A null or empty list is passed to commitWithTodos unchanged.
            int sortOrder = 1;
            for (Tech149ToDoItem todo : this.subTasks) {
                todo.setSortOrder(sortOrder++);
            }
        }

        event.commitWithTodos(activity, userId, subTasks, attachments);

        activity.logEvent(TAG, "todo", tech149Action);

        activity.finishOrReturnHome();
    }

    /**
     * Opens the calendar picker for this to-do.
     *
     * <p>Behavior and constraints:
     * <ul>
     *   <li>If the to-do is linked to a Google Tasks list and already saved once (existing
     *       cache ID), changing calendars is disallowed (user is informed and we exit).</li>
     *   <li>If the event has a recurrence and exceptions exist, changing calendars is disallowed.</li>
     * </ul>
     * Otherwise, the current editor screen is replaced with the calendar picker.
     */
    private void openCalendarPicker() {
        syncFieldsToEvent();
        hideKeyboard();
        // Google Tasks to-dos may pick a list only before their first save. Once stored, a cache
        // id of -1 no longer applies and the change is refused.
        if (isGoogleTodoEvent() && event.getCacheId() != -1) {
            Utility.showMessageDialog(activity, R.string.calToDo_editMessageTitle,
                    R.string.calToDo_editMessageChangeToDoListGoogleTasks);
            return;
        }
        Tech149Session session = Tech149Session.getActiveSession();
        if (session == null) {
            return;
        }
        // A recurring to-do that has stored exceptions cannot change calendar.
        if (event.hasRRule() && Tech149Event.hasExceptions(activity, session.getUserId(), event.getCacheId())) {
            Utility.showMessageDialog(activity, R.string.calToDo_editMessageTitle,
                    R.string.calToDo_editMessageNoCalChangeHasException);
            return;
        }
        CalEventDetailFragment s = CalendarEventDefaultFragment.newInstance(1, 3);
        s.setPickerId(0); // calendar
        s.setEvent(event);
        activity.replaceFragmentClearStack(s);
    }

    /**
     * Set or clear "all-day" on the to-do.
     *
     * <p>No-op if the requested state already matches the current flag. Otherwise the
     * date fields are converted and the reminder minutes are recomputed.
     */
    private void setAllDay(boolean isAllDay) {
        // Returning early keeps any reminders the user picked. The defaults below replace them
        // only when the all-day state really changes.
        if (event.isAllDay() == isAllDay) {
            // no change
            return;
        }

        syncFieldsToEvent();

        if (isAllDay) {
            ToDoEventUtil.setAllDayUtc(event);
        } else {
            ToDoEventUtil.setFloatingTime(event);
        }

        // Recompute reminders for the new DTSTART semantics.
        event.setReminderMin(ReminderUtils.getDefaultReminder(activity, event));
        // Only the reminder minutes are reset here; the reminder type is kept.
        event.setReminderMin2(ReminderUtils.getSecondDefaultReminder(activity, event));
        event.setReminderMin3(ReminderUtils.getThirdDefaultReminder(activity, event));

        updateViews();
    }

    /**
     * Binds a shared {@link View.OnClickListener} to a view that forwards to
     * {@link #dispatchClick(View)} for centralized routing.
     */
    private void bindClickListener(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dispatchClick(view);
            }
        });
    }

    /**
     * Opens the color picker to choose either a background or foreground color.
     * The result comes back through {@link #handleDialogResult(Bundle)}.
     */
    private void openColorPicker() {
        syncFieldsToEvent();
        hideKeyboard();
        CalEventDetailColorFragment fragment = CalEventDetailColorFragment.newInstance();
        fragment.setPickerId(4); // color
        fragment.enableApplyTo(applyTo);
        activity.replaceFragmentClearStack(fragment);
    }

    /**
     * Starts the system "pick image" flow and, on success, applies the resulting
     * image to the current to-do.
     *
     * <p>Guards:
     * <ul>
     *   <li>Requires a resolvable calendar (exits early if unavailable).</li>
     * </ul>
     * The activity result is handled in {@link #onActivityResult(int, int, Intent)}
     * with request code {@link #PICK_PHOTO_REQUEST_CODE}.
     */
    private void pickPhoto() {
        Tech149Calendar calendar = this.event.getCalendar(this.activity);
        if (calendar == null) {
            return;
        }
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, TAG, "setPhoto");
        syncFieldsToEvent();
        hideKeyboard();
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, PICK_PHOTO_REQUEST_CODE);
    }

    /**
     * Opens the recurrence dialog with picker ID {@code 2}.
     *
     * <p>Preconditions:
     * <ul>
     *   <li>Syncs UI → model before showing the dialog.</li>
     *   <li>Disallows recurrence on Google Tasks-linked to-dos (informs user and returns).</li>
     *   <li>Requires a non-unscheduled to-do (informs user and returns otherwise).</li>
     * </ul>
     */
    private void openRecurrenceDialog() {
        syncFieldsToEvent();
        hideKeyboard();
        // The Google Tasks check comes first, so such a to-do always gets that message, even when
        // it is also unscheduled.
        if (isGoogleTodoEvent()) {
            Utility.showMessageDialog(activity, R.string.calToDo_editMessageTitle,
                    R.string.calToDo_editMessageRecurrenceGoogleTasks);
            return;
        }
        if (isUnscheduled()) {
            Utility.showMessageDialog(activity, R.string.calToDo_editMessageTitle,
                    R.string.calToDo_editMessageRecurrenceForUnscheduledTask);
            return;
        }
        RecurrenceDialogFragment s = RecurrenceDialogFragment.newInstance(event);
        s.setPickerId(2); // recurrence
        s.show(activity.getSupportFragmentManager(), "setRecurrence");
    }

    /**
     * Opens the reminder picker for this to-do.
     * Disallowed for unscheduled to-dos (shows a message and exits).
     *
     * <p>Results are applied in {@link #handleDialogResult(Bundle)} with
     * pickerId {@code 1}.
     */
    private void openReminderPicker() {
        syncFieldsToEvent();
        hideKeyboard();
        if (isUnscheduled()) {
            Utility.showMessageDialog(activity, R.string.calToDo_editMessageTitle,
                    R.string.calToDo_editMessageReminderForUnscheduledTask);
            return;
        }
        CalEventDetailFragment s = CalEventReminderFragment.newInstance();
        s.setPickerId(1); // reminder
        s.setEvent(event);
        activity.replaceFragmentClearStack(s);
    }

    /**
     * Marks the to-do as "unscheduled" by assigning the sentinel DTSTART/DTEND,
     * switching to all-day, and clearing the reminder and the recurrence.
     */
    private void setUnscheduled() {
        syncFieldsToEvent();
        hideKeyboard();
        // This is the same value isUnscheduled compares against. Start and end are both set to it.
        event.setDTStart(-5708016000000L);
        event.setDTEnd(-5708016000000L);
        ToDoEventUtil.setAllDayUtc(event);
        // The -1 reminder type and the empty rule are what saveToDo checks, so an unscheduled
        // to-do stays saveable.
        event.setReminderType(-1);
        event.setRRule("");
        updateViews();
    }

    /**
     * Shows the picker for choosing a to-do’s date or time.
     *
     * <p>Picking a time is not allowed for Google Tasks-linked to-dos. For an all-day
     * or unscheduled to-do, the picker starts at today 12:00.
     *
     * @param pickerId {@code 1} → date picker, {@code 0} → time picker
     */
    private void pickDateOrTime(int pickerId) {
        syncFieldsToEvent();
        hideKeyboard();

        // Time picks are refused for Google Tasks to-dos. Date picks are still allowed for them.
        if (pickerId == 0 && isGoogleTodoEvent()) {
            Utility.showMessageDialog(activity, R.string.calToDo_editMessageTitle,
                    R.string.calToDo_editMessageTimeGoogleTasks);
            return;
        }

        // Initial value for the picker.
        long dateEpoch = event.getDTStart();
        // For a date pick, an unscheduled to-do starts the picker at today at 12:00. Any other
        // all-day date is shifted by the UTC zone's offset at that instant before it is shown.
        if (pickerId == 1) {
            if (event.isAllDay()) {
                if (isUnscheduled()) {
                    Calendar dateTime = Calendar.getInstance();
                    dateTime.set(Calendar.HOUR_OF_DAY, 12);
                    dateTime.set(Calendar.MINUTE, 0);
                    dateEpoch = dateTime.getTimeInMillis();
                } else {
                    String tzId = "UTC";
                    int gmtOffset = (int)CalendarUtil.getTimeZoneOffset(dateEpoch, tzId);
                    dateEpoch -= gmtOffset;
                }
            }
            DatePickerFragment fragment = new DatePickerFragment();
            fragment.setRequest(1, dateEpoch);
            fragment.setCallback(this);
            fragment.show(activity.getSupportFragmentManager(), "datePicker");
        } else if (pickerId == 0) {
            // An all-day to-do has no meaningful time of day, so the time picker starts at 12:00
            // today instead.
            if (event.isAllDay()) {
                Calendar dateTime = Calendar.getInstance();
                dateTime.set(Calendar.HOUR_OF_DAY, 12);
                dateTime.set(Calendar.MINUTE, 0);
                dateEpoch = dateTime.getTimeInMillis();
            }
            TimePickerFragment fragment = new TimePickerFragment();
            fragment.setTimeTarget(0, dateEpoch);
            fragment.setListener(this);
            fragment.show(activity.getSupportFragmentManager(), "timePicker");
        }
    }

    /**
     * Launches the camera intent to capture a new photo for the to-do.
     *
     * <p>Guard conditions:
     * <ul>
     *   <li>Exits if there is no resolvable calendar for the current {@link #event}.</li>
     * </ul>
     * Uses request code {@link #TAKE_PICTURE_REQUEST_CODE}, handled in
     * {@link #onActivityResult(int, int, Intent)}.
     */
    private void startCamera() {
        Tech149Calendar calendar = this.event.getCalendar(this.activity);
        if (calendar == null) {
            return;
        }
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, TAG, "startCamera");
        syncFieldsToEvent();
        hideKeyboard();
        try {
            Intent cameraIntent = EventUtil.createCameraIntent(activity);
            // A null intent does nothing. Any exception from building or starting the intent is
            // logged and the screen stays as it was.
            if (cameraIntent != null) {
                startActivityForResult(cameraIntent, TAKE_PICTURE_REQUEST_CODE);
            }
        } catch (Exception ex) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, TAG, "startCamera: EXCEPTION e=" + ex);
        }
    }

    /**
     * Initializes the fragment with a copy of the given {@link Tech149Event}.
     */
    public void setEvent(Tech149Event event) {
        if (event == null) {
            return;
        }
        // Unlike loadInstance, this neither clears the modified flag nor resets copyFromEventId.
        this.event = new Tech149Event(event, false);
        lastCalId = this.event.getCalId();
    }

    /**
     * Loads an existing to-do into the editor.
     *
     * <p>If {@code isCopy} is {@code true}, the editor works on a new copy of the to-do:
     * the source id is remembered in {@link #copyFromEventId}, a read-only calendar is
     * replaced by the default save calendar (when one exists) and the status is reset.
     * Otherwise the to-do is edited as-is.
     *
     * <p>Always clears the modified flag and records {@link #lastCalId}.
     */
    public void loadInstance(Context context, PaddedInstance instance, boolean isCopy) {
        // The event is rebuilt through the copy constructor in both branches, so edits never touch
        // the instance's own event object.
        if (instance == null || instance.getEvent() == null) {
            return;
        }
        event = instance.getEvent();
        if (isCopy) {
            // Copy from existing event.
            copyFromEventId = event.getCacheId();
            event = new Tech149Event(event, true);
            // A read-only source calendar is replaced by one we can write to.
            if (event.isReadOnly(context)) {
                Tech149Calendar calendar = Tech149Calendar.findSaveDefCalendar(context, this.event.getUserId(), 3);
                if (calendar != null) {
                    event.setCalId(calendar.getCacheId());
                    event.setSource(calendar.getSource());
                }
            }
            event.setStatus(16);
        } else {
            copyFromEventId = -1;
            event = new Tech149Event(event, false);
        }
        // Clearing the flag here means that just opening the to-do never triggers the discard
        // prompt. lastCalId is read after any calendar swap, so the swap is not seen as a move on
        // save.
        event.clearModified();
        lastCalId = event.getCalId();
    }

    /**
     * Sets the mode used to create a brand-new to-do when no event was given.
     */
    void setNewEventMode(int newEventMode) {
        this.newEventMode = newEventMode;
    }

    @Override
    public void onTimeSelected(int pickerId, int hourOfDay, int minute) {
        // Order matters here. An unscheduled to-do first gets today's date, so the time lands on a
        // real day. setAllDay(false) then converts the date fields and recomputes reminders; it
        // does nothing if the to-do was already timed. The time of day is applied last.
        if (pickerId == 0) {
            // Changing the time ends the all-day and unscheduled states.
            if (this.isUnscheduled()) {
                // Use today's date first.
                Calendar dateTime = Calendar.getInstance();
                int day = dateTime.get(Calendar.DAY_OF_MONTH);
                // Calendar.MONTH is zero-based (January is 0), and it is passed through unchanged.
                int month = dateTime.get(Calendar.MONTH);
                int year = dateTime.get(Calendar.YEAR);
                ToDoEventUtil.setAllDayDate(this.event, year, month, day);
            }
            this.setAllDay(false);
            ToDoEventUtil.setTimeOfDay(this.event, hourOfDay, minute);
        }
        updateViews();
    }

    /**
     * Called when the activity’s views (toolbar/actions) are ready.
     *
     * <p>Responsibilities:
     * <ul>
     *   <li>Set the correct screen title (Edit, Add, or Copy To-Do).</li>
     *   <li>Configure the title bar button labels.</li>
     *   <li>Subscribe to title bar actions:
     *     <ul>
     *       <li>{@code event_titleBarRight} → persist changes via {@link #saveToDo()}.</li>
     *       <li>{@code event_titleBarLeft}  → if the event has uncommitted changes:
     *           confirm discard via {@link #showDiscardDialog()}; otherwise navigate back.</li>
     *     </ul>
     *   </li>
     *   <li>Subscribe to dialog results and apply them via {@link #handleDialogResult(Bundle)}.</li>
     *   <li>Subscribe to async task completion events to surface attachment upload results and
     *       refresh the UI.</li>
     * </ul>
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A cache id of -1 means the to-do has not been stored yet. copyFromEventId then tells a
        // copy apart from a fresh add.
        if (this.event.getCacheId() != -1) {
            activity.setTitleCenterResource(R.string.titlebar_EditToDo);
        } else {
            activity.setTitleCenterResource(copyFromEventId != -1 ? R.string.titlebar_CopyToDo : R.string.titlebar_AddToDo);
        }
        activity.setTitleLeftText(R.string.cancel);
        activity.setTitleRightText(R.string.save);

        titleBarRightSubscription = new Subscription(TAG, "event_titleBarRight");
        titleBarRightSubscription.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String type, Bundle args) {
                hideKeyboard();
                saveToDo();
            }
        });
        titleBarLeftSubscription = new Subscription(TAG, "event_titleBarLeft");
        titleBarLeftSubscription.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String type, Bundle args) {
                hideKeyboard();
                // Sync before isModified is checked, so the decision to prompt sees text typed
                // since the last sync.
                syncFieldsToEvent();
                if (event.isModified()) {
                    showDiscardDialog();
                } else {
                    activity.handleBackToHome(backToHome);
                }
            }
        });
        dialogSubscription = new Subscription(TAG, "event_dialog");
        dialogSubscription.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String type, Bundle args) {
                handleDialogResult(args);
            }
        });

        asyncTaskSubscription = new Subscription(TAG, "event_asyncTaskedFinished");
        asyncTaskSubscription.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String type, Bundle args) {
                if (args == null) {
                    return;
                }
                int iAsyncTaskId = args.getInt("MainActivity_asyncTaskId", -1);
                // On a nonzero result, the attachment with that edit id is dropped from the
                // in-memory list and an error is shown. The rows are rebuilt in either case.
                if (iAsyncTaskId == 413) {
                    int attaResult = args.getInt("com.oblavia.android.apps.live.calutil.EvUtilAttachment_attaResult");
                    if (attaResult != 0) {
                        String attaEditId = args.getString("com.oblavia.android.apps.live.calutil.EvUtilAttachment_attaEditId");
                        EvUtilAttachment.removeAttachment(activity, attachments, attaEditId);
                        EvUtilAttachment.showErrorMessage(activity, attaResult);
                    }
                    syncFieldsToEvent();
                    updateViews();
                }
            }
        });

        setListener(new ScreenListener() {
            @Override
            public int getColor() {
                return -1;
            }

            @Override
            public boolean isReady() {
                syncFieldsToEvent();
                // Returning false keeps the screen open while the discard prompt is shown. If the
                // user confirms, the prompt itself navigates back.
                if (event.isModified()) {
                    showDiscardDialog();
                    return false;
                }
                return true;
            }

            @Override
            public void reload() {
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, and the UI is left as it was.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // This request code is handled as an attachment pick. A null prop leaves the list and the
        // modified flag unchanged.
        if (requestCode == 234) {
            Tech149EventXProp xProp = EvUtilAttachment.createAttachmentProp(event, data);
            if (xProp == null) {
                Utility.showMessageFromResource(activity, R.string.calEvent_addAttachmentMessageNoResult);
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, TAG, "onActivityResult xProp=null");
            } else {
                if (attachments == null) {
                    attachments = new ArrayList<Tech149EventXProp>();
                }
                attachments.add(xProp);
                event.markModified();
            }
        } else if (requestCode == PICK_PHOTO_REQUEST_CODE) {
            EventUtil.applyIntentImage(activity, event, data, 336);
        } else if (requestCode == TAKE_PICTURE_REQUEST_CODE) {
            EventUtil.applyCameraImage(activity, event, 336);
        }
        updateViews();
    }

    /**
     * Called once to create the fragment.
     *
     * <p>Restores persisted state from {@code savedInstanceState} (if non-null):
     * <ul>
     *   <li>The working copy of the {@link Tech149Event}.</li>
     *   <li>The sub-tasks list (count + individual {@link Tech149ToDoItem} parcels);
     *       a count of {@code -1} means no list.</li>
     *   <li>Identifiers such as {@link #lastCalId} and {@link #copyFromEventId}.</li>
     *   <li>The attachments and the pending add-sub-to-do text.</li>
     * </ul>
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            this.event = (Tech149Event) savedInstanceState.getParcelable(BUNDLE_CUR_EVENT);

            int todoCount = savedInstanceState.getInt(BUNDLE_SUBTASK_COUNT, -1);
            if (todoCount == -1) {
                // A count of -1 restores a null list and 0 restores an empty one, mirroring what
                // onSaveInstanceState wrote. Null parcels are skipped, so the restored list can be
                // shorter than the count.
                this.subTasks = null;
            } else if (todoCount >= 0) { // check for error
                this.subTasks = new ArrayList<Tech149ToDoItem>();
                for (int i = 0; i < todoCount; ++i) {
                    String subTaskKey = String.format(Locale.US, BUNDLE_SUBTASK_PREFIX + "%d", i);
                    Tech149ToDoItem todoItem = (Tech149ToDoItem) savedInstanceState.getParcelable(subTaskKey);
                    if (todoItem != null) {
                        this.subTasks.add(todoItem);
                    }
                }
            }
            lastCalId = savedInstanceState.getLong(BUNDLE_LAST_CAL_ID, -1);
            copyFromEventId = savedInstanceState.getLong(BUNDLE_IS_COPY, -1);

            attachments = Tech149EventXProp.readListFromBundle(savedInstanceState);
            this.newSubTaskName = savedInstanceState.getString(BUNDLE_NEW_ITEM_NAME);
        }
    }

    /**
     * Creates the UI for this screen, binds views, and performs initial state setup.
     *
     * <p>Responsibilities:
     * <ul>
     *   <li>Inflate the root layout, keep a reference to the inflater for row views.</li>
     *   <li>Bind all UI widgets and wire click listeners via {@link #bindClickListener(android.view.View)}.</li>
     *   <li>Hide camera UI when the device lacks a camera.</li>
     *   <li>If {@code this.event == null}: create a new to-do using {@code newEventMode}.
     *       Otherwise, on a fresh start, load the sub-to-dos (copies of them when copying)
     *       and, if missing, the attachments.</li>
     *   <li>Set up the title auto-complete adapter, apply the theme and render the state.</li>
     * </ul>
     *
     * @return the root {@link View} for this fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        activity = (MainActivity)getActivity();
        this.inflater = inflater;

        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, TAG, "onCreateView");

        // fragment_todo_edit.xml
        View view = inflater.inflate(R.layout.fragment_todo_edit, container, false);
        dayIcon = (DayIconView) view.findViewById(R.id.event_dayOfMonthIcon);
        eventIcon = (NetworkImageView) view.findViewById(R.id.event_icon);
        editPhotoIcon = (ImageView) view.findViewById(R.id.event_editPhoto);
        takePhotoIcon = (ImageView) view.findViewById(R.id.event_takePhoto);
        editColorIcon = (ImageView) view.findViewById(R.id.event_editColor);
        categoryIcon = (ImageView) view.findViewById(R.id.calEvent_categoryIcon);
        categoryButton = (Button) view.findViewById(R.id.event_category);
        titleText = (Tech149AutoCompleteTextView) view.findViewById(R.id.event_title);
        calendarButton = (Button) view.findViewById(R.id.event_calendar);
        calendarSourceView = view.findViewById(R.id.event_calendarSource);
        startTimeButton = (Button) view.findViewById(R.id.event_dtStartTime);
        startDateButton = (Button) view.findViewById(R.id.event_dtStartDate);
        allDayIcon = (ImageView) view.findViewById(R.id.event_setAllDay);
        unscheduledIcon = (ImageView) view.findViewById(R.id.event_setUnscheduled);
        reminderButton = (Button) view.findViewById(R.id.event_reminder);
        recurrenceButton = (Button) view.findViewById(R.id.event_recurrence);
        recurrenceIcon = (ImageView) view.findViewById(R.id.calEvent_recurrenceIcon);
        attachmentsLayout = (LinearLayout) view.findViewById(R.id.event_attachmentsLayout);
        notesEditText = (EditText) view.findViewById(R.id.event_notes);
        reminderIcon = (ImageView) view.findViewById(R.id.calEvent_reminderIcon);
        ImageView subTaskIcon = (ImageView) view.findViewById(R.id.calToDo_addSubTaskIcon);
        subTasksLayout = (LinearLayout) view.findViewById(R.id.calToDo_subTasksLayout);
        subTaskText = (EditText) view.findViewById(R.id.calToDo_addSubTaskText);
        addSubTaskAction = (ImageView) view.findViewById(R.id.calToDo_addSubTaskAction);

        LinearLayout editPhotoLayout = (LinearLayout) view.findViewById(R.id.event_editPhotoLayout);
        LinearLayout takePhotoLayout = (LinearLayout) view.findViewById(R.id.event_takePhotoLayout);
        LinearLayout editColorLayout = (LinearLayout) view.findViewById(R.id.event_editColorLayout);

        titleText.setContentRootView(view);
        allDayIcon.setColorFilter(getColorScheme());
        unscheduledIcon.setColorFilter(getColorScheme());
        subTaskIcon.setColorFilter(getColorScheme());
        addSubTaskAction.setColorFilter(ThemeColors.disabledColor);

        bindClickListener(editPhotoLayout);
        bindClickListener(takePhotoLayout);
        bindClickListener(editColorLayout);
        bindClickListener(categoryButton);
        bindClickListener(calendarButton);
        bindClickListener(startTimeButton);
        bindClickListener(startDateButton);
        bindClickListener(allDayIcon);
        bindClickListener(unscheduledIcon);
        bindClickListener(reminderButton);
        bindClickListener(recurrenceButton);
        bindClickListener(addSubTaskAction);

        if (!Utility.hasCamera(activity)) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, TAG, "hasCamera=false");
            takePhotoLayout.setVisibility(View.GONE);
        }

        // Move the cursor back to the start when a field loses focus.
        titleText.setOnFocusChangeListener(new EditText.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (titleText != null) {
                        titleText.setSelection(0);
                    }
                }
            }
        });
        notesEditText.setOnFocusChangeListener(new EditText.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (notesEditText != null) {
                        notesEditText.setSelection(0);
                    }
                }
            }
        });
        subTaskText.setOnFocusChangeListener(new EditText.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (subTaskText != null) {
                        subTaskText.setSelection(0);
                    }
                }
            }
        });

        if (this.event == null) {
            // A new to-do starts unmodified, so Cancel without edits goes straight back with no
            // prompt.
            this.event = ToDoEventUtil.createToDoEvent(activity, newEventMode);
            this.event.clearModified();
            this.attachments = null;
            this.subTasks = null;
        } else {
            Tech149Session session = Tech149Session.getActiveSession();
            if (session != null) {
                // Sub-tasks are loaded from storage only on a fresh start. After a restore, the
                // in-memory list from the bundle, including unsaved edits, is kept, as is the list
                // the editor already holds when its view is made again on return from a sub-screen.
                if (savedInstanceState == null && this.subTasks == null) {
                    if (copyFromEventId == -1) {
                        this.subTasks = Tech149ToDoItem.loadToDoItems(activity, this.event);
                    } else {
                        List<Tech149ToDoItem> origTodoList = Tech149ToDoItem.loadToDoItemsByIds(activity, session.getUserId(), copyFromEventId);
                        this.subTasks = new ArrayList<Tech149ToDoItem>();
                        for (Tech149ToDoItem todoItem : origTodoList) {
                            // When copying, each source item is wrapped in a new Tech149ToDoItem,
                            // so the copy's list never holds the source to-do's own item
                            // instances.
                            this.subTasks.add(new Tech149ToDoItem(todoItem));
                        }
                    }
                }
                // A list restored from the bundle takes precedence over the stored attachments.
                if (this.attachments == null) {
                    this.attachments = Tech149EventXProp.queryListForEvent(activity, session.getUserId(), this.event.getCacheId());
                }
            }
        }

        // Auto-complete adapter for the title.
        AutoCompleteAdapter adapter = new AutoCompleteAdapter(activity, 3);
        adapter.refresh();
        adapter.loadSuggestions(activity);
        titleText.setAdapter(adapter);
        // Title suggestions appear once two characters have been typed.
        titleText.setThreshold(2);

        DesignTheme.applyThemeToView(view);
        updateViews();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onStart has subscribed, so whatever the bus delivers reaches this screen's
        // listeners.
        EventBus.flushPendingEvent();
    }

    /**
     * Saves the current state of the fragment into the given {@link Bundle}.
     *
     * <p>What is saved:
     * <ul>
     *   <li>The working copy of the {@link Tech149Event} ({@code BUNDLE_CUR_EVENT}).</li>
     *   <li>The current sub-tasks list:
     *     <ul>
     *       <li>{@link #BUNDLE_SUBTASK_COUNT} is written as {@code -1} when {@link #subTasks} is {@code null},
     *           otherwise the item count.</li>
     *       <li>Each item is saved individually under {@code BUNDLE_SUBTASK_PREFIX + index}.</li>
     *     </ul>
     *   </li>
     *   <li>{@link #BUNDLE_LAST_CAL_ID} and {@link #BUNDLE_IS_COPY}.</li>
     *   <li>The attachments and any pending sub-to-do text under {@link #BUNDLE_NEW_ITEM_NAME}.</li>
     * </ul>
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Sync first, so that text typed but not yet synced is saved with the event.
        syncFieldsToEvent();
        outState.putParcelable(BUNDLE_CUR_EVENT, this.event);
        if (this.subTasks == null) {
            outState.putInt(BUNDLE_SUBTASK_COUNT, -1);
        } else {
            int itemCount = this.subTasks.size();
            outState.putInt(BUNDLE_SUBTASK_COUNT, itemCount);
            for (int i = 0; i < itemCount; ++i) {
                // Must build the same keys that onCreate reads back.
                String subTaskKey = String.format(Locale.US, BUNDLE_SUBTASK_PREFIX + "%d", i);
                outState.putParcelable(subTaskKey, this.subTasks.get(i));
            }
        }
        outState.putLong(BUNDLE_LAST_CAL_ID, this.lastCalId);
        outState.putLong(BUNDLE_IS_COPY, this.copyFromEventId);
        Tech149EventXProp.writeListToBundle(outState, this.attachments);
        outState.putString(BUNDLE_NEW_ITEM_NAME, this.newSubTaskName);
    }

    /**
     * Called when the fragment becomes visible to the user.
     *
     * <p>Subscribe to view-scoped events so user actions propagate to this screen:
     * <ul>
     *   <li>{@link #titleBarLeftSubscription} – Cancel/Back handling (unsaved-changes check).</li>
     *   <li>{@link #titleBarRightSubscription} – Save action.</li>
     *   <li>{@link #dialogSubscription} – Results from sub-pickers/dialogs.</li>
     *   <li>{@link #asyncTaskSubscription} – Attachment upload completion notifications.</li>
     * </ul>
     *
     * <p>Also attach the {@link #subTaskTextWatcher} to the
     * sub-to-do input so the action icon color updates as the user types.
     */
    @Override
    public void onStart() {
        super.onStart();
        // These subscriptions are created in onActivityCreated, which runs before onStart. onStop
        // undoes each step, so events are delivered only while the screen is started.
        EventBus.subscribe(titleBarLeftSubscription);
        EventBus.subscribe(titleBarRightSubscription);
        EventBus.subscribe(dialogSubscription);
        EventBus.subscribe(asyncTaskSubscription);
        subTaskText.addTextChangedListener(subTaskTextWatcher);
    }

    @Override
    public void onStop() {
        super.onStop();
        subTaskText.removeTextChangedListener(subTaskTextWatcher);
        EventBus.unsubscribe(titleBarLeftSubscription);
        EventBus.unsubscribe(titleBarRightSubscription);
        EventBus.unsubscribe(dialogSubscription);
        EventBus.unsubscribe(asyncTaskSubscription);
    }

    /**
     * Handle when a date is selected.
     */
    @Override
    public void onDateChosen(int pickerId, int year, int month, int day) {
        if (pickerId == 1) {
            ToDoEventUtil.setAllDayDate(event, year, month, day);
        }
        updateViews();
    }

    @Override
    public String getScreenName() {
        return TAG;
    }
}
