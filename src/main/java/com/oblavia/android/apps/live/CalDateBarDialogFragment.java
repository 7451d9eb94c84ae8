/*
 * Shows a swipeable pager of days from CalEventDateAdapter and opens it on the page that holds the
 * day given to newInstance. A tap on the pager becomes a day through the adapter, using the
 * current page and the tap offset. That day is logged and published on the "event_dialog" channel
 * with a fixed picker id, and then the dialog closes. The selected day survives recreation through
 * the saved-state bundle. onCreate reads it back before onCreateView builds the adapter from it.
 */
package com.oblavia.android.apps.live;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.oblavia.android.apps.live.calutil.CalendarUtil;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.widget.BaseDialog;
import com.oblavia.android.apps.live.widget.Tech149ViewPager;

public class CalDateBarDialogFragment extends BaseDialog implements Tech149ViewPager.ViewPagerClickListener
{
	private static final String LOG_TAG="CalDateBarDialogFragment";

	//=================================================================================================================
	//=================================================================================================================
	public static CalDateBarDialogFragment newInstance(int currentDay)
	{
		CalDateBarDialogFragment dialog=new CalDateBarDialogFragment();
		// Set straight on the field, not through arguments, so after recreation only the
		// saved-state bundle read in onCreate brings it back; otherwise it stays -1.
		dialog.selectedDay=currentDay;
		return(dialog);
	}

	//=================================================================================================================
	//=================================================================================================================
	private Tech149ViewPager viewPager;
	private int selectedDay=-1;
	private CalEventDateAdapter dayAdapter;

	@Override public void onViewPagerClicked(float offsetX,float offsetY)
	{
		int currentSlot=viewPager.getCurrentItem();
		// The adapter turns the page plus the tap position into a day index, which the log line
		// then treats as a julian day.
		int day=dayAdapter.getDayIndexAt(currentSlot,offsetX,offsetY);

		DebugLog.log(DebugLog.LogCategory.LIFECYCLE,LOG_TAG,"ficked "+CalendarUtil.formatDate(CalendarUtil.julianDayToMillis(day)));

		Bundle params;
		params=new Bundle();
		params.putInt("Tech149ListPicker_fickerId",24515);
		// Receivers read the fixed picker id and the chosen day from these two keys; the int day
		// is widened to a long.
		params.putLong("Tech149ListPicker_itemId",day);
		EventBus.publish("event_dialog",params);

		// Closing right after publishing means each opening yields at most one pick.
		dismiss();
	}

	//=================================================================================================================
	//=================================================================================================================
	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Only a recreated dialog has a bundle; a fresh one keeps the value from newInstance.
		if(savedInstanceState!=null)
			selectedDay=savedInstanceState.getInt("CalDateBarDialogFragment_currentDay");
	}

	@Override public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
	{
		super.onCreateView(inflater,container,savedInstanceState);
		DebugLog.log(DebugLog.LogCategory.LIFECYCLE,LOG_TAG,"onCreateView");

		MainActivity activity=(MainActivity)getActivity();

		View rootView=inflater.inflate(R.layout.dialog_cal_date_bar,container,false);

		viewPager=rootView.findViewById(R.id.dateBarDialog_viewPager);

		Button button=rootView.findViewById(R.id.listpicker_close);
		button.setBackgroundResource(getButtonBackground());
		button.setOnClickListener(
				new View.OnClickListener()
				{
					@Override public void onClick(View view)
					{
						dismiss();
					}
				});

		viewPager.setViewPagerClickedListener(this);

		dayAdapter=new CalEventDateAdapter(activity,selectedDay);
		dayAdapter.setMode(1);
		dayAdapter.setTextSize(22);
		viewPager.setAdapter(dayAdapter);

		// selectedDay is passed as an adapter position to find the page that holds it, so the
		// pager opens on that day.
		int currentSlot=dayAdapter.getSectionForPosition(selectedDay);
		viewPager.setCurrentItem(currentSlot);

		return(rootView);
	}

	@Override public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The key must match the one onCreate reads.
		outState.putInt("CalDateBarDialogFragment_currentDay",selectedDay);
	}
}
