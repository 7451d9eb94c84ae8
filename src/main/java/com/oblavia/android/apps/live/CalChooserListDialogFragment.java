/*
 * Shows a list picker dialog where the user chooses which cached calendars of one content kind
 * (calContent) are included. newInstance copies the starting ids into two lists. currentCalIds
 * stays as the baseline, while selectItem toggles selectedCalIds and loadItems marks rows checked
 * from it. On dismissal both lists are joined to comma strings and compared, and an "event_dialog"
 * event with the picker id and new selection is published only when they differ. calContent and
 * both lists survive recreation as comma-joined strings in the saved-instance bundle.
 */
package com.oblavia.android.apps.live;

import android.os.Bundle;

import com.oblavia.android.apps.live.calutil.EventIcons2;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.Tech149Calendar;
import com.oblavia.android.apps.live.widget.ListPickerFragment;

import java.util.ArrayList;
import java.util.List;

public class CalChooserListDialogFragment extends ListPickerFragment
{
  /**
   * Stays -1 until newInstance or restored state sets it. A value of 3 picks the to-do header and
   * toast strings, and any other value picks the birthday ones.
   */
  private int calContent = -1;
  private List<Long> currentCalIds = null;
  private List<Long> selectedCalIds = null;

  public static CalChooserListDialogFragment newInstance(int calContent, List<Long> currentCalIds)
  {
    CalChooserListDialogFragment pickerFragment = new CalChooserListDialogFragment();
    pickerFragment.setRatios(0.90, 0.60);
    pickerFragment.setSortMode(2);
    pickerFragment.enableIcons();

    pickerFragment.calContent = calContent;

    // A null input becomes two empty lists, so later contains and add calls never meet null.
    if (currentCalIds != null)
    {
      // The two lists are separate copies, so toggling the selection never changes the baseline
      // that dismissPicker compares against.
      pickerFragment.currentCalIds = new ArrayList<>(currentCalIds);
      pickerFragment.selectedCalIds = new ArrayList<>(currentCalIds);
    }
    else
    {
      pickerFragment.currentCalIds = new ArrayList<>();
      pickerFragment.selectedCalIds = new ArrayList<>();
    }

    return pickerFragment;
  }

  @Override
  protected String getHeaderText()
  {
    if (calContent == 3)
    {
      return getString(R.string.calToDo_selectCalendars);
    }

    return getString(R.string.calBirthday_selectCalendars);
  }

  @Override
  protected List<ListPickerItem> loadItems()
  {
    Tech149Session session = Tech149Session.getActiveSession();
    if (session == null)
    {
      // With no active session there is no user id for the calendar lookup, so no list is built.
      return null;
    }

    List<ListPickerItem> pickerItems = new ArrayList<>();

    List<Tech149Calendar> listCalendars = Tech149Calendar.getCachedCalendars(getActivity(), session.getUserId());
    for (Tech149Calendar calendar : listCalendars)
    {
      // Only calendars of the same content kind as this picker are listed.
      if (calendar.getCalContent() != calContent) continue;

      ListPickerItem pickerItem = new ListPickerItem();
      pickerItem.id = calendar.getCacheId();
      pickerItem.text = calendar.getDisplayName(getActivity());
      pickerItem.iconDrawable = EventIcons2.calendarDrawable(getActivity(), calendar, 28);
      // The checked state is read from selectedCalIds, so refreshItems after a toggle redraws the
      // marks.
      pickerItem.checked = selectedCalIds.contains(pickerItem.id);
      pickerItem.type = 2;

      pickerItems.add(pickerItem);
    }

    return pickerItems;
  }

  @Override
  protected void dismissPicker()
  {
    // The comparison is order-sensitive: deselecting 5 and reselecting it turns [5,7] into [7,5],
    // which still counts as a change.
    String strCurrent = Utility.joinLongs(currentCalIds, ',');
    String strSelect = Utility.joinLongs(selectedCalIds, ',');

    if (!Utility.stringEquals(strCurrent, strSelect))
    {
      Bundle listParams = new Bundle();
      listParams.putInt("Tech149ListPicker_fickerId", getPickerId());
      listParams.putString("Tech149ListPicker_itemPayload", strSelect);

      EventBus.publish("event_dialog", listParams);
    }

    super.dismissPicker();
  }

  @Override
  protected void selectItem(long itemId)
  {
    if (selectedCalIds.contains(itemId))
    {
      // At least one calendar must stay selected, so removing the last one is refused with a
      // toast.
      if (selectedCalIds.size() == 1)
      {
        // Can't zero-out list
        if (calContent == 3)
        {
          Utility.showToast(getContext(), R.string.calToDo_selectCalendarsMinItemHint);
        }
        else
        {
          Utility.showToast(getContext(), R.string.calBirthday_selectCalendarsMinItemHint);
        }

        return;
      }

      // Boxing with Long.valueOf makes this call remove(Object) rather than remove(int index).
      selectedCalIds.remove(Long.valueOf(itemId));
    }
    else
    {
      selectedCalIds.add(itemId);
    }

    refreshItems();
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // A fragment recreated by the framework skips newInstance, so its fields are rebuilt here from
    // the strings written in onSaveInstanceState.
    if (savedInstanceState != null)
    {
      this.calContent = savedInstanceState.getInt("CalChooserListDialogFragment_calContent", -1);

      String currentIds = savedInstanceState.getString("CalChooserListDialogFragment_currentCalIds");
      String includeIds = savedInstanceState.getString("CalChooserListDialogFragment_selectedCalIds");

      this.currentCalIds = Utility.splitLongs(currentIds, ',');
      this.selectedCalIds = Utility.splitLongs(includeIds, ',');
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    outState.putInt("CalChooserListDialogFragment_calContent", calContent);
    outState.putString("CalChooserListDialogFragment_currentCalIds", Utility.joinLongs(currentCalIds, ','));
    outState.putString("CalChooserListDialogFragment_selectedCalIds", Utility.joinLongs(selectedCalIds, ','));
  }
}
