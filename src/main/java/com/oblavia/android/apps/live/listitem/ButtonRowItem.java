/*
 * Shows one row with an icon and a button whose click reports to the ActionListener. setText and
 * setIcon only store values; bind applies them when it inflates the row, so calls made after bind
 * do not change a view that is already shown.
 */
package com.oblavia.android.apps.live.listitem;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.oblavia.android.apps.live.R;

public class ButtonRowItem extends ListItem {
	class ButtonRowHolder {
		View view;
		private Button button;
		private ImageView icon;

		ButtonRowHolder(LayoutInflater inflater, ViewGroup parent) {
			this.view = inflater.inflate(R.layout.item_event_edit_buttonrow, parent, false);
			this.icon = this.view.findViewById(R.id.itemEventEditButtonRow_icon);
			this.button = this.view.findViewById(R.id.itemEventEditButtonRow_button);
		}
	}

	private ButtonRowHolder holder;
	private ActionListener listener;
	private int iconColor;
	private int iconRes;

	private String text;

	public ButtonRowItem(ActionListener listener) {
		this.listener = listener;
	}

	public void bind(LayoutInflater inflater, ViewGroup parent) {
		this.holder = new ButtonRowHolder(inflater, parent);

		// A value of -1 leaves the layout's own tint and image in place.
		if (this.iconColor != -1)
			this.holder.icon.setColorFilter(this.iconColor);
		
		if (this.iconRes != -1)
			this.holder.icon.setImageResource(this.iconRes);

		// With no listener the button gets no click handler.
		if (this.listener != null)
			this.holder.button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ButtonRowItem.this.listener.onAction();
				}
			});

		this.holder.button.setText(this.text);

		this.addToGroup(this.holder.view, parent);
	}

	public void setText(String text) {
		this.text = text;
	}
	
	public void setIcon(int iconRes, int iconColor) {
		this.iconRes = iconRes;
		this.iconColor = iconColor;
	}
}
