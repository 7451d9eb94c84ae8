package com.oblavia.android.apps.live;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;

import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.EventBus;

/**
 * The title-bar menu: a list under the title bar's left button that opens the screens with no
 * other way in (help and feedback, insights, settings, about me), the print dialog and log out.
 */
public class MenuPopup
{
	// fragment ids opened through "event_fragment"; -1 marks the print and log out entries
	private static final int[] menuLabels = { R.string.titlebar_Feedback, R.string.insights,
			R.string.titlebar_Personalize, R.string.titlebar_AboutMe, R.string.print_dialogHeader,
			R.string.menuOption_logout };
	private static final int[] menuFragments = { 4, 64, 6, 10, -1, -1 };

	private final MainActivity activity;
	private ListPopupWindow popup = null;
	// julian day the calendar view shows, -1 for today; the print dialog starts there
	private int selectedDay = -1;

	public MenuPopup(MainActivity activity)
	{
		this.activity = activity;
	}

	public void setSelectedPosition(int julianDay)
	{
		selectedDay = julianDay;
	}

	public boolean isShowing()
	{
		return (popup != null && popup.isShowing());
	}

	public void dismiss()
	{
		if (popup != null)
			popup.dismiss();
	}

	// anchors the list at the title bar's left button, or at the top of root without a title bar
	public void showAt(MainActivity activity, ViewGroup root, View titleBar, View backdrop)
	{
		View anchor = (titleBar != null ? titleBar.findViewById(R.id.titleBar_layoutLeft) : null);
		if (anchor == null)
			anchor = root;

		String[] labels = new String[menuLabels.length];
		for (int idx = 0; idx < menuLabels.length; idx++)
			labels[idx] = activity.getString(menuLabels[idx]);

		popup = new ListPopupWindow(activity);
		popup.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, labels));
		popup.setAnchorView(anchor);
		popup.setContentWidth((int)(240 * AppConfig.getDensity()));
		popup.setModal(true);
		popup.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				popup.dismiss();
				onItemSelected(position);
			}
		});
		popup.show();
	}

	private void onItemSelected(int position)
	{
		DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "MenuPopup", "onItemSelected position=" + position);

		if (menuFragments[position] != -1)
		{
			Bundle args = new Bundle();
			args.putInt("MainActivity_fragmentNew", menuFragments[position]);
			EventBus.publish("event_fragment", args);
		}
		else if (menuLabels[position] == R.string.print_dialogHeader)
		{
			PrintOptionsDialogFragment dialog = PrintOptionsDialogFragment.newInstance();
			dialog.setPickerId2(selectedDay);
			dialog.show(activity.getSupportFragmentManager(), "printOptions");
		}
		else
		{
			activity.showLogoutDialog();
		}
	}
}
