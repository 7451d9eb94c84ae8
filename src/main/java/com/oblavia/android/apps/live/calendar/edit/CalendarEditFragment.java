package com.oblavia.android.apps.live.calendar.edit;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.oblavia.android.apps.live.CalEventDetailColorFragment;
import com.oblavia.android.apps.live.CalEventDetailFragment;
import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.Tech149Session;
import com.oblavia.android.apps.live.calutil.EventIcons2;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.Subscription;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.Tech149Calendar;
import com.oblavia.android.apps.live.listitem.EditTextItem;
import com.oblavia.android.apps.live.listitem.EventActionItem;
import com.oblavia.android.apps.live.listitem.SectionHeaderItem;
import com.oblavia.android.apps.live.widget.ScreenFragment;

/**
 * Full-screen calendar editor with name, notes and color fields.
 */
public final class CalendarEditFragment
    extends CalEventDetailFragment
    implements EditTextItem.EditTextListener
    {

    /**
     * Both factory paths mark the calendar unmodified, so the close checks react only to edits
     * made in this screen.
     */
    public static final Factory FACTORY = new Factory();
    public static final class Factory {
        private Factory() {}

        public CalendarEditFragment createForId(int calId) {
            CalendarEditFragment fragment = new CalendarEditFragment();
            // Create the new Tech149 calendar and initialize settings
            Tech149Calendar calendar = Tech149Calendar.createNewCalendar(calId);
            calendar.setModified(false);
            fragment.calendar = calendar;
            return fragment;
        }
        public CalendarEditFragment createFromCalendar(Tech149Calendar calendar) {
            CalendarEditFragment fragment = new CalendarEditFragment();
            // Edits go to the new instance built from the argument, not to the argument object
            // itself.
            calendar = new Tech149Calendar(calendar);
            calendar.setModified(false);
            fragment.calendar = calendar;
            return fragment;
        }
    }

    // ----------------------------------------------------------------------
    // MEMBER VARIABLES
    // ----------------------------------------------------------------------

    private int colorApplyTo;
    /**
     * Set by the factory or, after recreation, from the saved bundle in onCreate; every use checks
     * it for null.
     */
    private Tech149Calendar calendar;

    private final SectionHeaderItem headerEditor = new SectionHeaderItem("");
    private final EditTextItem nameEditor = new EditTextItem("");
    private final EditTextItem notesEditor = new EditTextItem("");

    /** Inter-fragment communication for the color picker dialog results. */
    private final Subscription fragmentResults
            = new Subscription(getScreenName(), "event_dialog");

    // ----------------------------------------------------------------------
    // IMPLEMENTATION
    // ----------------------------------------------------------------------

    /** Populates all the field editors with calendar data. */
    private void populateEditors(Tech149Calendar calendar) {
        // Header
        headerEditor.setTitle(getString(R.string.calEvent_detailHeader));
        // Focusable so scheduleRefresh can move focus back here after editing.
        headerEditor.setFocusable(true);
        // Each call creates fresh item views in contentItems; it runs from resetViews, including
        // after every color pick.
        headerEditor.createView(inflater, contentItems);

        // Calendar name
        nameEditor.setText(calendar.getDisplayName(activity));
        nameEditor.setTextColor(ThemeColors.textColor);
        nameEditor.setHint(getString(R.string.calendar_editHintName));
        nameEditor.setInputType(InputType.TYPE_CLASS_TEXT);
        nameEditor.setListener(this);
        nameEditor.setTopPadding(0);
        nameEditor.bind(inflater, contentItems);

        // Calendar description
        notesEditor.setText(calendar.getCalDescription());
        notesEditor.setHint(getString(R.string.calendar_editHintNotes));
        notesEditor.setInputType(InputType.TYPE_CLASS_TEXT);
        notesEditor.setListener(this);
        notesEditor.bind(inflater, contentItems);

        // If it's a draft calendar then we cannot change the name or description
        if(isDraft()) {
            // The editors still show the values, and syncFieldsToCalendar skips drafts too, so
            // name and notes never change for them.
            nameEditor.setEnabled(false);
            notesEditor.setEnabled(false);
        }

        // Color picker row
        EventActionItem.EventActionData colorProps = new EventActionItem.EventActionData();
        // Keep this size and iconSize in step.
        colorProps.backgroundDrawable = EventIcons2.calendarDrawable(activity, calendar, 28);
        colorProps.iconSize = 28;
        colorProps.title = getString(R.string.calendar_editColor);
        colorProps.rowClickListener = new View.OnClickListener() {
            @Override public void onClick(View v)
                {
                openColorPickerDialog();
                }
            };
        new EventActionItem().bind(inflater, contentItems, colorProps);
    }

    /**
     * Name and notes can only be edited for Tech149 account calendars with access level 700.
     * @return TRUE if it's a draft calendar
     */
    private boolean isDraft() {
        // Also true when calendar is null, which makes syncFieldsToCalendar a no-op in that case.
        return (calendar == null || !calendar.isTech149Account() || calendar.getCalAccess() != 700);
    }

    /**
     * Shows the dialog to confirm discarding changes.
     */
    private void showDiscardDialog() {
        String explanation;
        // Calendars whose content is 3 get their own discard message.
        if(calendar != null && calendar.getCalContent() == 3) {
            explanation = getString(R.string.calendar_editMessageDiscardChangesToDoList);
        } else {
            explanation = getString(R.string.calendar_editMessageDiscardChanges);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, DesignTheme.getAlertDialogStyle());
        builder.setMessage(explanation);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.cancel, NoOpClickListener.INSTANCE);
        builder.setNegativeButton(R.string.discard, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // Leaves without saving; the edited calendar is dropped along with this screen.
                activity.handleBackToHome(isHideOnClose());
            }
        });
        builder.create().show();
    }

    private void onColorPicked(Bundle result) {
        if(result == null) return;
        // Results from other pickers on the same channel are ignored: the picker id must be 834,
        // the one set in openColorPickerDialog, and an item id must be present (-1 means none).
        int fickerId = result.getInt("Tech149ListPicker_fickerId", -1);
        long itemId = result.getLong("Tech149ListPicker_itemId", -1L);
        if(fickerId != 834 || itemId == -1L) return;
        // The item id carries the color; the cast keeps the low 32 bits, so 0xFFFF0000L becomes
        // -65536.
        int colorValue = (int)itemId;
        // Kept so the next picker opens on the same target: 0 sets the main color, any other value
        // the foreground color.
        colorApplyTo = result.getInt("CalEventDetailColorFragment_applyTo", 0);
        if(colorApplyTo == 0) {
            if(calendar != null) {
                calendar.setCalColor(colorValue);
            }
        } else {
            if(calendar != null) {
                calendar.setCalFgColor(colorValue);
            }
        }
        // Rebuilds the editors from calendar so the new color shows.
        resetViews();
    }

    /** Opens the color picker dialog which is handled in #onColorPicked **/
    private void openColorPickerDialog() {
        // Hide the open keyboard if one is open
        Utility.hideSoftKeyboard(activity, getView());
        // Make sure the calendar is up to date with the latest user changes
        syncFieldsToCalendar();
        // The sync above matters because onColorPicked rebuilds the editors from calendar; text
        // not yet copied would be overwritten.
        CalEventDetailColorFragment dialog = CalEventDetailColorFragment.newInstance();
        dialog.setPickerId(834);
        dialog.enableApplyTo(colorApplyTo);
        dialog.enableExtraRow();
        activity.replaceFragmentClearStack(dialog);
    }

    private void scheduleRefresh() {
        // Posted so the focus change runs after the current editor action or back press has
        // finished.
        contentItems.post(new Runnable() {
            @Override
            public final void run()
            {
                headerEditor.requestHeaderFocus();
            }
        });
    }

    /** Called when the user has indicated that they want to save the calendar. **/
    private boolean saveCalendar() {
        Tech149Session session = Tech149Session.getActiveSession();
        // Without an active session nothing is saved and the screen stays open.
        if(session == null) return false;
        long userId = session.getUserId();

        // First sync up changes, then we can do validation
        syncFieldsToCalendar();

        // Checked after the sync, which does nothing when calendar is null.
        if(calendar == null) return false;

        // We need at least a name
        if(Utility.isEmpty(calendar.getCalName())) {
            Utility.showMessageFromResource(activity, R.string.calendar_editMessageNoFields);
            return false;
        }

        // A cache id of -1 marks a calendar not yet cached; updateTitleBar uses the same test.
        boolean newCalendar = (calendar.getCacheId() == -1L);

        if(newCalendar) {
            // The user is creating a new calendar, so check for duplicate name
            if(Tech149Calendar.findCachedCalendar(activity, userId, calendar.getCalName(), calendar.getCalContent()) != null) {
                Utility.showMessageFromResource(activity, R.string.calendar_editMessageNameExists);
                return false;
            }
        } else if(Utility.isEmpty(calendar.getExternalId())) {
            // Trial users skip the recovery, so the external id stays empty.
            if(!Tech149Session.isTrialUser()) {
                Tech149Calendar existingCal
                        = Tech149Calendar.findCachedCalendarById(activity, calendar.getUserId(), calendar.getCacheId());
                if(existingCal != null && !Utility.isEmpty(existingCal.getExternalId())) {
                    // Recover the external Id from the cached copy
                    calendar.setExternalId(existingCal.getExternalId());
                }
            }
        }

        // Passed validation!
        if(isDraft()) {
            // Drafts take the local-flag save path instead of saveAndSync.
            calendar.addLocalFlags(1);
            calendar.saveWithFlags(activity, userId, 6);
        } else {
            calendar.saveAndSync(activity, userId);
        }
        return true;
    }

    /** Takes the local user changes and applies them to the local calendar fields **/
    private void syncFieldsToCalendar() {
        // Copies nothing for drafts or a null calendar.
        if(!isDraft()) {
            if(calendar != null) {
                calendar.setCalName(nameEditor.getText());
                calendar.setCalDescription(notesEditor.getText());
            }
        }
        // Note that color changes are done in onColorPicked.
    }

    /** Call this to update the titleBar **/
    private void updateTitleBar(Tech149Calendar calendar) {
        // Same -1 test as saveCalendar: Add for a new calendar, Edit otherwise.
        if(calendar.getCacheId() == -1L) {
            activity.setTitleCenterResource(R.string.titlebar_AddCalendar);
        } else {
            activity.setTitleCenterResource(R.string.titlebar_EditCalendar);
        }
        activity.setTitleRightText(R.string.save);
    }

    // ----------------------------------------------------------------------
    // ScreenFragment Overrides
    // ----------------------------------------------------------------------

    @Override
    public String getScreenName() {
        return "CalendarEditFragment";
    }

    @Override
    public void onFocusLost() {} // do nothing

    @Override
    public void onFocusGained() {} // do nothing

    @Override
    protected void notifyClose() {
        // Syncing first lets typed text count as a modification, the same rule isReady follows.
        Utility.hideSoftKeyboard(activity, getView());
        // Before checking for modifications, make sure local changes are synced up
        syncFieldsToCalendar();
        if(calendar != null && calendar.isModified()) {
            showDiscardDialog();
        } else {
            // No changes detected, just finish without any saving
            activity.finishOrReturnHome();
        }
    }

    // ----------------------------------------------------------------------
    // InterChange Overrides
    // ----------------------------------------------------------------------

    @Override
    protected void onTitleBarRightAction() {
        // Hide the open keyboard if one is open because we are about to save and finish
        Utility.hideSoftKeyboard(activity, getView());
        // On a failed save the screen stays open; saveCalendar has already shown any message.
        if(saveCalendar()) {
            activity.finishOrReturnHome();
        }
    }

    // ----------------------------------------------------------------------
    // EditTextListener Implementations
    // ----------------------------------------------------------------------

    @Override public void onEditorAction() {
        // Move focus back to the header
        scheduleRefresh();
    }

    @Override
    public void onBackPressed() {
        scheduleRefresh();
    }

    // ----------------------------------------------------------------------
    // Fragment Overrides
    // ----------------------------------------------------------------------

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if(calendar != null) {
            updateTitleBar(calendar);
        }
        // Catch the results of dialog calls
        fragmentResults.setListener(new Subscription.Listener() {
            @Override
            public final void onEvent(String event, Bundle result) {
                // Every event on this subscription goes to onColorPicked, which filters by picker
                // id.
                onColorPicked(result);
            }
        });
        setListener(new ScreenFragment.ScreenListener() {
            @Override
            public boolean isReady() {
                // Before checking for modifications, make sure local changes are synced up
                syncFieldsToCalendar();
                // Returning false keeps the screen open until the user answers the discard dialog.
                if(calendar != null && calendar.isModified()) {
                    // Prompt to discard changes instead of closing right away
                    showDiscardDialog();
                    return false;
                } else {
                    return true;
                }
            }

            @Override public void reload() {} // do nothing

            @Override public int getColor() {
                return -1;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the factory does not run again, so the calendar comes only from this
        // bundle.
        if(savedInstanceState != null) {
            // Restore local state
            calendar = savedInstanceState.getParcelable("CalendarEditFragment_currentCalendar");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Subscribed only while resumed; results arriving while paused are picked up by the flush
        // in onResume.
        EventBus.unsubscribe(fragmentResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.subscribe(fragmentResults);
        // Called after subscribing so a waiting color picker result reaches this fragment.
        EventBus.flushPendingEvent();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the user's current changes along with the calendar
        syncFieldsToCalendar();
        // Synced first so typed text survives recreation.
        outState.putParcelable("CalendarEditFragment_currentCalendar", calendar);
    }

    @Override
    protected void resetViews() {
        super.resetViews();

        // Without a calendar only the footer is hidden and no editors are created.
        hideFooter();

        // Populate the editors with the calendar data
        if(calendar != null) {
            populateEditors(calendar);
        }
    }

    // ----------------------------------------------------------------------
    // STATIC FACTORY CONSTRUCTOR
    // ----------------------------------------------------------------------

    /** Factory method for creating a new CalendarEditFragment instance.
     * @return A new instance of fragment CalendarEditFragment. */
    public static CalendarEditFragment newInstanceById(int idCal) {
        return CalendarEditFragment.FACTORY.createForId(idCal);
    }

    /** Factory method for creating a new CalendarEditFragment instance.
     * @return A new instance of fragment CalendarEditFragment. */
    public static CalendarEditFragment newInstanceFromCalendar(Tech149Calendar calendar) {
        return CalendarEditFragment.FACTORY.createFromCalendar(calendar);
    }

}
