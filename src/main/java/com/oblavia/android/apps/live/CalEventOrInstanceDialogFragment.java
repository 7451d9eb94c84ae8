package com.oblavia.android.apps.live;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.oblavia.android.apps.live.calutil.EventActions2;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.model.PaddedInstance;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.widget.BaseDialog;

/**
 * 
 * Dialog fragment for handling operations on a recurring event
 * 
 *
 */
public class CalEventOrInstanceDialogFragment extends BaseDialog {

	/**
	 * Restored from the saved state, together with mode.
	 */
	private PaddedInstance eventInstance;
	//	0 = delete, 1 = edit
	private int mode = 1;

	/**
	 * Creates a new instance of CalEventOrInstanceDialogFragment
	 * 
	 * @param eventInstance	Event instance on which to act
	 * @param mode The operation mode (edit/delete)
	 * @return	The new dialog fragment
	 */
	public static CalEventOrInstanceDialogFragment newInstance(PaddedInstance eventInstance, int mode) {
		CalEventOrInstanceDialogFragment frag = new CalEventOrInstanceDialogFragment();
		frag.eventInstance = eventInstance;
		frag.mode = mode;
		return frag;
	}

	/**
	 * Event handler: edit event has been selected
	 */
	private void onEditSelected() {
		// Handles button2, the whole recurring event. A null event returns without dismissing the
		// dialog.
		Tech149Event event = eventInstance.getEvent();
		if (event == null)
			return;
		// In delete mode, the prompt from EventActions2 is shown when it is enabled.
		// Otherwise the event is soft-deleted at once.
		if (mode == 0) {
			Context context = getContext();
			if (EventActions2.isConfirmDeleteEnabled(context))
				EventActions2.confirmDeleteEvent(context, event);
			else
				event.softDelete(context);
		}
		else if (mode == 1) {
			//	Show edit prompt
			Bundle data = new Bundle();
			data.putInt("MainActivity_fragmentNew", 15);
			data.putParcelable("MainActivity_eventInstance", eventInstance);
			// false here and true in onCopySelected tell the receiver which of the two buttons was
			// chosen.
			data.putBoolean("MainActivity_eventNewInstance", false);					
			EventBus.publish("event_fragment", data);
		}
		
		//	Prompt complete - dismiss dialog
		dismiss();
	}

	/**
	 * Event handler: exception/copy event has been selected
	 */
	private void onCopySelected() {
		// Handles button1, the single instance. A null event leaves the dialog open.
		if (eventInstance.getEvent() == null)
			return;
		
		if (mode == 0) {
			Context context = getContext();
			if (EventActions2.isConfirmDeleteEnabled(context))
				EventActions2.confirmDeleteInstance(context, eventInstance);
			else
				Tech149Event.createException(context, eventInstance);
		}
		else if (mode == 1) {					
			//	Show edit prompt
			Bundle data = new Bundle();
			data.putInt("MainActivity_fragmentNew", 15);
			data.putParcelable("MainActivity_eventInstance", eventInstance);
			data.putBoolean("MainActivity_eventNewInstance", true);					
			EventBus.publish("event_fragment", data);
		}
		
		//	Prompt complete - dismiss dialog
		dismiss();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//	Load event instance if necessary
		if (savedInstanceState != null) {
			eventInstance = savedInstanceState.getParcelable("CalEventOrInstanceDialogFragment_currentEventInstance");
			mode = savedInstanceState.getInt("CalEventOrInstanceDialogFragment_mode", mode);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalEventOrInstanceDialogFragment", "onCreateView");

		//	Inflate view
		View view = inflater.inflate(R.layout.dialog_cal_event_or_instance, container, false);

		//	Load views
		TextView header = (TextView)view.findViewById(R.id.eventEditOrDelete_header);
		// button1 acts on the instance through onCopySelected. button2 acts on the whole event
		// through onEditSelected.
		Button button1 = (Button)view.findViewById(R.id.eventEditOrDelete_instance);
		Button button2 = (Button)view.findViewById(R.id.eventEditOrDelete_event);
		
		//	Set button properties
		button1.setBackgroundResource(getButtonBackground());
		button2.setBackgroundResource(getButtonBackground());
		Resources res = getResources();

		//	Set label text
		if (mode == 0) {
			// eventInstance must be non-null here, whether it came from newInstance or from the
			// saved state.
			Tech149Event event = eventInstance.getEvent();
			// Type 3 events get the to-do wording. A null event falls back to the generic event
			// wording.
			if (event == null || event.getType() != 3) {
				button1.setText(res.getString(R.string.calEvent_deleteInstance));
				header.setText(res.getString(R.string.calEvent_deleteEventOrInstance));
			}
			else {
				button1.setText(res.getString(R.string.calEvent_deleteToDoInstance));
				header.setText(res.getString(R.string.calEvent_deleteToDoOrInstance));
			}
			button2.setText(res.getString(R.string.calEvent_deleteRecurringEvent));
		}
		else {
			button1.setText(res.getString(R.string.calEvent_editInstance));
			button2.setText(res.getString(R.string.calEvent_editRecurringEvent));
			header.setText(res.getString(R.string.calEvent_editEventOrInstance));
		}
		
		//	Set click listeners
		button1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onCopySelected();
			}
		});
		button2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onEditSelected();
			}
		});
		
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		//	Save event instance
		if (eventInstance != null)
			outState.putParcelable("CalEventOrInstanceDialogFragment_currentEventInstance", eventInstance);
		outState.putInt("CalEventOrInstanceDialogFragment_mode", mode);
	}
}
