/*
 * Wraps a Tech149EditText in a list row. The item stores its text, hint, input type, colour,
 * enabled flag and top padding; bind inflates the view and bindHolder applies them. Focus changes,
 * the Done action and back presses are forwarded to an optional listener. The setters for enabled,
 * hint and text also update a view that is already bound, while inputType, textColor and
 * topPadding only take effect at the next bind. getText reads the live view.
 */
package com.oblavia.android.apps.live.listitem;

import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.widget.Tech149EditText;

public class EditTextItem extends ListItem {
	public interface EditTextListener {
		void onEditorAction();

		void onBackPressed();

		void onFocusLost();

		void onFocusGained();
	}

	/**
	 * getLayoutId is called from the constructor and can be overridden in a subclass to inflate a
	 * different layout, as long as that layout keeps the same edit text id.
	 */
	static class EditTextHolder {
		View view;
		Tech149EditText editText;

		EditTextHolder(LayoutInflater inflater, ViewGroup parent) {
			this.view = inflater.inflate(this.getLayoutId(), parent, false);
			this.editText = this.view.findViewById(R.id.itemEditText_editText);
		}

		int getLayoutId() {
			return R.layout.item_edittext;
		}
	}

	private EditTextHolder holder = null;
	private EditTextListener listener = null;
	private String text;
	private String hint;
	/**
	 * 0 keeps the layout's input type, and -1 keeps the layout's top padding.
	 */
	private int inputType = 0;
	private int textColor = ThemeColors.textColor;
	private int topPadding = -1;
	private boolean enabled = true;

	public EditTextItem(String text) {
		this.text = text;
	}

	private void onFocusChanged(View v, boolean hasFocus) {
		if (!hasFocus) { // lost focus
			if (this.listener != null)
				this.listener.onFocusLost();
		} else {
			if (this.listener != null)
				this.listener.onFocusGained();
		}
	}

	/**
	 * Returns false so the event is not consumed and the editor's default handling still runs.
	 */
	private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// if done button was pressed
		if (actionId == EditorInfo.IME_ACTION_DONE)
			if (this.listener != null)
				this.listener.onEditorAction();

		return false;
	}

	private void onBackPressed(Tech149EditText v) {
		if (this.listener != null)
			this.listener.onBackPressed();
	}

	public void bind(LayoutInflater inflater, ViewGroup frameLayout) {
		this.holder = new EditTextHolder(inflater, frameLayout);

		// The top padding is given in dp and scaled by density, e.g. 12 × 3.0 = 36 px; the other
		// three sides keep the layout's values.
		if (this.topPadding != -1) {
			int padding = this.holder.view.getPaddingBottom();
			int leftPadding = this.holder.view.getPaddingLeft();
			int rightPadding = this.holder.view.getPaddingRight();
			int scaledTopPadding = (int) (this.topPadding * AppConfig.getDensity());

			this.holder.view.setPadding(leftPadding, scaledTopPadding, rightPadding, padding);
		}

		this.bindHolder(this.holder, frameLayout);
	}

	/**
	 * Empty text and hint are skipped, which leaves the layout's defaults visible. A null holder
	 * adds nothing to the group.
	 */
	void bindHolder(EditTextHolder holder, ViewGroup frameLayout) {
		if (holder == null)
			return;

		if (!Utility.isEmpty(this.text))
			holder.editText.setText(this.text);

		if (!Utility.isEmpty(this.hint))
			holder.editText.setHint(this.hint);

		if (this.inputType != 0)
			holder.editText.setInputType(this.inputType);

		holder.editText.setTextColor(this.textColor);
		holder.editText.setEnabled(this.enabled);

		holder.editText.setOnFocusChangeListener((v, hasFocus) -> this.onFocusChanged(v, hasFocus));

		holder.editText.setOnEditorActionListener((v, actionId, event) -> this.onEditorAction(v, actionId, event));

		holder.editText.setOnBackPressedListener((v1) -> this.onBackPressed(v1));

		this.addToGroup(holder.view, frameLayout);
	}

	/**
	 * Returns what the user has typed rather than the stored text; it returns "" before bind.
	 */
	public String getText() {
		if (this.holder != null) {
			Editable editable = this.holder.editText.getText();

			if (editable != null)
				return editable.toString();
		}

		return "";
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;

		if (this.holder != null)
			this.holder.editText.setEnabled(this.enabled);
	}

	public void setHint(String hint) {
		this.hint = hint;

		if (this.holder != null)
			this.holder.editText.setHint(this.hint);
	}

	public void setInputType(int inputType) {
		this.inputType = inputType;
	}

	public void setListener(EditTextListener listener) {
		this.listener = listener;
	}

	public void setText(String text) {
		this.text = text;

		if (this.holder != null)
			this.holder.editText.setText(this.text);
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public void setTopPadding(int topPadding) {
		this.topPadding = topPadding;
	}
}
