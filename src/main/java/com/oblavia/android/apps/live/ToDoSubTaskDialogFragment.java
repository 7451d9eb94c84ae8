/*
 * Dialog for naming a to-do sub-task. The name field starts with the item's current name. Save
 * renames the item under the active session's user and publishes it with the picker id on the
 * "event_dialog" topic, while Cancel only closes the dialog. The item and picker id are kept
 * across recreation through the saved-instance bundle, and the typed name is written into the item
 * before state is saved.
 */
package com.oblavia.android.apps.live;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.Tech149ToDoItem;
import com.oblavia.android.apps.live.widget.BaseDialog;

public class ToDoSubTaskDialogFragment extends BaseDialog {
	private int pickerId;
	/**
	 * Set by newInstance, or restored in onCreate when the fragment is recreated.
	 */
	private Tech149ToDoItem item = null;
	private EditText nameInput;

	public static ToDoSubTaskDialogFragment newInstance(Tech149ToDoItem item) {
		ToDoSubTaskDialogFragment dialog = new ToDoSubTaskDialogFragment();
		dialog.item = item;
		dialog.setWidthRatio(0.9);

		return dialog;
	}

	/**
	 * Renames first so the published item carries the typed text. Nothing is published when there
	 * is no item or the resulting name is empty, but the dialog closes either way.
	 */
	private void submitItem() {
		saveName();

		Utility.hideSoftKeyboard(getActivity(), nameInput);

		if (item != null && !Utility.isEmpty(item.getName())) {
			Bundle bundle = new Bundle();

			bundle.putInt("Tech149ListPicker_fickerId", pickerId);
			bundle.putParcelable("ToDoSubTaskDialogFragment_item", item);

			EventBus.publish("event_dialog", bundle);
		}

		dismiss();
	}

	/**
	 * Does nothing without an input view, an item or an active session; otherwise the rename is
	 * recorded under the session's user id.
	 */
	private void saveName() {
		if(nameInput != null && item != null) {
			final Tech149Session session = Tech149Session.getActiveSession();
			if(session != null) {
				item.rename(session.getUserId(), nameInput.getText().toString());
			}
		}
	}

	public void setPickerId(int pickerId) {
		this.pickerId = pickerId;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Reads back the keys written in onSaveInstanceState; pickerId falls back to 0.
		if(savedInstanceState != null) {
			pickerId = savedInstanceState.getInt("ToDoSubTaskDialogFragment_pickerId", 0);
			item = (Tech149ToDoItem)savedInstanceState.getParcelable("ToDoSubTaskDialogFragment_item");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "ToDoSubTaskDialogFragment", "onCreateView");

		View rootView = inflater.inflate(R.layout.dialog_todo_subtask, container, false);
		bindRootLayout(rootView);

		nameInput = (EditText)rootView.findViewById(R.id.calToDoSubTask_name);

		Button buttonSave = (Button)rootView.findViewById(R.id.calToDoSubTask_save);
		Button buttonCancel = (Button)rootView.findViewById(R.id.calToDoSubTask_cancel);

		buttonCancel.setBackgroundResource(getButtonBackground());
		buttonSave.setBackgroundResource(getButtonBackground());

		buttonSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitItem();
			}
		});

		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utility.hideSoftKeyboard(getActivity(), nameInput);
				dismiss();
			}
		});

		// A null or empty name is shown as blank text.
		if(item != null) {
			String name = item.getName();
			if(Utility.isEmpty(name))
				name = "";
			nameInput.setText(name);
		}

		DesignTheme.applyDarkDialogTheme(rootView);
		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		// Copies the current input into the item before it is parcelled, so typed text survives
		// recreation when a session is active.
		saveName();

		if(item != null)
			bundle.putParcelable("ToDoSubTaskDialogFragment_item", item);

		bundle.putInt("ToDoSubTaskDialogFragment_pickerId", pickerId);
	}
}
