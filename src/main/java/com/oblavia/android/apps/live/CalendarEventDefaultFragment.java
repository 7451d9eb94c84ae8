/*
 * Shows the user's writable calendars of one content type as a single-choice list and records the
 * checked one. When task is 0 the chosen calendar becomes the stored save-default; otherwise it
 * picks a calendar for the current event, and task 1 adds a checkbox that also makes the choice
 * the new default. resolveCalendarId supplies the starting choice, resetViews rebuilds every row
 * whenever the choice changes, and onCloseClicked writes the default and posts the picked id only
 * if it differs from that starting choice. The mode, content type, choice and checkbox state
 * survive fragment recreation through the saved-instance bundle.
 */
package com.oblavia.android.apps.live;

import android.os.Bundle;

import com.oblavia.android.apps.live.calutil.EventIcons2;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.model.Tech149BaseModel;
import com.oblavia.android.apps.live.model.Tech149Calendar;
import com.oblavia.android.apps.live.listitem.ListItem;
import com.oblavia.android.apps.live.listitem.SectionHeaderItem;
import com.oblavia.android.apps.live.listitem.SettingCheckboxItem;

import java.util.Collections;
import java.util.List;

public class CalendarEventDefaultFragment extends CalEventDetailFragment {

    /**
     * Mode switch: 0 edits the stored default calendar, 1 adds the "set new default" checkbox
     * section; -1 until newInstance or a restore sets it.
     */
    private int task = -1;
    /**
     * Content type that listed calendars must match; 3 switches every label to to-do wording, and
     * 2 or 3 add a title-bar add button outside task 0.
     */
    private int calContent = -1;

    /**
     * -1 means nothing chosen yet; resetViews fills it once from resolveCalendarId, so a later
     * pick by the user is not overwritten on rebuild.
     */
    private long selectedCalId = -1;
    /**
     * Flipped by the checkbox row and read only in onCloseClicked, where it decides whether a
     * non-task-0 choice is stored as the default.
     */
    private boolean setNewDefault = false;

    /**
     * Starting calendar for comparison and first selection: the stored default of this content
     * type in task 0, otherwise the event's calendar; -1 when neither exists.
     */
    private long resolveCalendarId(long userId)
    {
        if (task == 0)
        {
            Tech149BaseModel defCalendar = Tech149Calendar.findSaveDefCalendar(activity, userId, calContent);
            if (defCalendar != null)
                return defCalendar.getCacheId();
        }
        else if (super.getEvent() != null)
            return super.getEvent().getCalId();

        return -1;
    }

    /**
     * Values are set straight on the new instance rather than in arguments, so onSaveInstanceState
     * and onCreate are what carry them across recreation.
     */
    public static CalendarEventDefaultFragment newInstance(int task, int calContent)
    {
        CalendarEventDefaultFragment f = new CalendarEventDefaultFragment();
        f.calContent = calContent;
        f.task = task;
        f.setButtonText(R.string.apply);
        return f;
    }

    @Override
    public String getScreenName() { return "CalEventDetailSaveDefFragment"; }

    @Override
    public void onCloseClicked()
    {
        final Tech149Session s = Tech149Session.getActiveSession();
        if (s == null)
            return;

        // Comparing with the starting id means closing with the selection unchanged stores nothing
        // and posts nothing; e.g. default 12 with row 12 still checked skips both.
        long prevCalId = resolveCalendarId(s.getUserId());
        if (selectedCalId != prevCalId)
        {
            // In task 0 a changed selection always becomes the default; in other modes only when
            // the checkbox was set. The event is logged only if the store call reports success.
            if (setNewDefault || task == 0)
            {
                if (Tech149Calendar.setSaveDefCalendar(activity, s.getUserId(), selectedCalId))
                    activity.logEvent("CalEventDetailSaveDefFragment", "calendar", "tech149_cal_toggle_savedef");
            }

            // The picker id and chosen calendar id are handed to the event bus as a pending
            // "event_dialog" event for whoever opened this picker.
            Bundle b = new Bundle();
            b.putInt("Tech149ListPicker_fickerId", this.getPickerId());
            b.putLong("Tech149ListPicker_itemId", selectedCalId);
            EventBus.setPendingEvent("event_dialog", b);
        }

        super.onCloseClicked();
    }

    @Override
    protected void onTitleBarRightAction()
    {
        // Asks the main activity, via "event_fragment", for the screen numbered 30, passing the
        // current content type so the new calendar matches this list.
        Bundle m = new Bundle();
        m.putInt("MainActivity_fragmentNew", 30);
        m.putInt("CalendarEditFragment_contentType", calContent);
        EventBus.publish("event_fragment", m);
        activity.logEvent("CalEventDetailSaveDefFragment", "calendar", "tech149_view_create");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        String title;

        if (task == 0)
            title = getString(R.string.calendars_setDefaultTitle);
        else
        {
            // Content type 3 uses the to-do list name in the title; every other type uses the
            // calendar name.
            String calTitle = (calContent == 3) ? getString(R.string.toDoList) : getString(R.string.calendar);
            title = getString(R.string.calEvent_editChooseCalendarTitle, calTitle);

            if (calContent == 2 ||
                calContent == 3)
                activity.setTitleBarRightButtons(R.drawable.titlebar_button_add_48);
        }

        activity.setTitleCenter(title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Restored values fall back to the same defaults as the field initializers when a key is
        // missing.
        if (savedInstanceState != null)
        {
            task = savedInstanceState.getInt("CalEventDetailSaveDefFragment_task", -1);
            calContent = savedInstanceState.getInt("CalEventDetailSaveDefFragment_calContent", -1);
            selectedCalId = savedInstanceState.getLong("CalEventDetailSaveDefFragment_selectedCalId", -1);
            setNewDefault = savedInstanceState.getBoolean("CalEventDetailSaveDefFragment_setNewDefault", false);
        }
    }

    @Override
    public void onSaveInstanceState (Bundle outState)
    {
        super.onSaveInstanceState (outState);
        outState.putInt("CalEventDetailSaveDefFragment_task", task);
        outState.putInt("CalEventDetailSaveDefFragment_calContent", calContent);
        outState.putLong("CalEventDetailSaveDefFragment_selectedCalId", selectedCalId);
        outState.putBoolean("CalEventDetailSaveDefFragment_setNewDefault", setNewDefault);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Rebuilding on every start lets the list pick up calendars cached while the fragment was
        // stopped.
        resetViews();
    }

    @Override
    protected synchronized void resetViews()
    {
        super.resetViews();

        final Tech149Session s = Tech149Session.getActiveSession();
        if (s == null)
            return;

        // Only the first build resolves the starting id; afterwards the user's pick stands.
        if (selectedCalId == -1)
            selectedCalId = resolveCalendarId(s.getUserId());

        if (task == 1)
        {
            String contentTypeTxt = (calContent == 3) ? getString(R.string.toDos) : getString(R.string.events);
            String calendarTypeTxt = (calContent == 3) ? getString(R.string.toDoList) : getString(R.string.calendar);

            SectionHeaderItem sectionSetDefHeader = new SectionHeaderItem(getString(R.string.calEvent_editChooseCalendarSetNewDefaultHeader, calendarTypeTxt));
            sectionSetDefHeader.createView(inflater, contentItems);

            SettingCheckboxItem sectionSetDefAction = new SettingCheckboxItem(getString(R.string.calEvent_editChooseCalendarSetNewDefaultAction, contentTypeTxt));
            sectionSetDefAction.setIconRes(R.drawable.action_star_40);
            sectionSetDefAction.setIconTint(this.getColorScheme());
            sectionSetDefAction.setChecked(setNewDefault);
            sectionSetDefAction.setCheckedListener(new ListItem.CheckedListener()
            {
                @Override
                public void onCheckedChanged(boolean isChecked, ListItem checkedItem)
                {
                    // Flips the field instead of reading isChecked; it stays in step because the
                    // row starts from setNewDefault and each toggle fires once.
                    setNewDefault = !setNewDefault;
                }
            });
            sectionSetDefAction.inflate(inflater, contentItems);
        }

        String calendarTypeText;
        // Stays null outside task 0, so the select header then gets a null subtitle.
        String subHeaderText = null;

        if (task == 0)
        {
            calendarTypeText = getString(R.string.calendars_setDefaultSectionHeaderSetup);
            subHeaderText = getString(R.string.calendars_setDefaultSectionSubHeaderSetup);
        }
        else
            calendarTypeText = getString(R.string.calEvent_editChooseCalendarSelectHeader, (calContent == 3) ? getString(R.string.toDo) : getString(R.string.event));

        SectionHeaderItem sectionSelectHeader = new SectionHeaderItem(calendarTypeText);
        sectionSelectHeader.setSubtitle(subHeaderText);
        sectionSelectHeader.createView(inflater, contentItems);

        List<Tech149Calendar> calList = Tech149Calendar.getCachedCalendars(activity, s.getUserId());
        // With no cached calendars only the headers are shown.
        if (calList == null)
            return;

        Collections.sort(calList, PersonalizeCalendarFragment.CALENDAR_ORDER);

        // only writable calendars of the requested content type can be chosen
        for (Tech149Calendar c : calList)
        {
            // A calendar whose content type differs or which is not writable gets no row.
            if (c.getCalContent() == calContent && c.isWritable())
            {
                SettingCheckboxItem item = new SettingCheckboxItem(c.getCalName());
                // At most the row whose cache id equals selectedCalId is checked; with -1 no row
                // is checked.
                item.setChecked(c.getCacheId() == selectedCalId);
                item.setIconBitmap(EventIcons2.createCalendarBitmap(activity, c, 28));
                // The cache id stored here is what onItemSelected reads back as the new selection.
                item.setData(c.getCacheId());
                item.setCheckedListener(new ListItem.CheckedListener() {
                    @Override
                    public void onCheckedChanged(boolean isChecked, ListItem checkedItem) {
                        onItemSelected(checkedItem, isChecked);
                    }
                });
                item.inflate(inflater, contentItems);
            }
        }
    }

    /**
     * Only a change to checked with stored data moves the selection; unchecking the current row
     * leaves selectedCalId as is, so the rebuild shows it checked again, e.g. tapping checked row
     * 12 still leaves 12 selected.
     */
    private void onItemSelected(ListItem checkedItem, boolean isChecked)
    {
        if (isChecked && checkedItem instanceof SettingCheckboxItem && checkedItem.getData() != null)
            selectedCalId = (Long)checkedItem.getData();

        resetViews();
    }
}
