/*
 * Shows a row of up to three colour swatches and reports the colour id of the one tapped. The
 * constructor copies the colours into a fixed array of three slots, padding unused slots with
 * null. bind shows one swatch per non-null slot and tags it with its colour value, and
 * onColorClicked reads that tag back. A null or empty array, or one with more than three colours,
 * leaves colors null, so bind adds no view.
 */
package com.oblavia.android.apps.live.listitem;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.framework.DesignColors;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;

public class EventColorsItem extends ListItem {
	public interface ColorSelectedListener {
		void onColorSelected(int colorId);
	}

	class ColorsHolder {
		View view;
		View[] swatches;

		ColorsHolder(LayoutInflater inflater, ViewGroup parent) {
			this.view = inflater.inflate(R.layout.item_event_colors, parent, false);
			this.swatches = new View[] { this.view.findViewById(R.id.color_item1),
					this.view.findViewById(R.id.color_item2), this.view.findViewById(R.id.color_item3) };

			// All three swatches share one handler; hidden swatches have a null tag and are
			// ignored.
			this.swatches[0].setOnClickListener((v) -> EventColorsItem.this.onColorClicked(v));
			this.swatches[1].setOnClickListener((v) -> EventColorsItem.this.onColorClicked(v));
			this.swatches[2].setOnClickListener((v) -> EventColorsItem.this.onColorClicked(v));
		}
	}

	private Integer[] colors = null;
	private ColorsHolder holder;
	private ColorSelectedListener listener;

	/**
	 * An array of up to 3 integers to be displayed as color swatches. If color
	 * value is ThemeColors.EVENT_COLOR_WHITE, a white circle with border is
	 * displayed. If color value is ThemeColors.NO_COLOR, a transparent
	 * circle with border is displayed.
	 * 
	 * @param colors the colors to be displayed
	 */
	public EventColorsItem(int[] colors) {
		// Example: {5, 7} becomes [5, 7, null]; {1, 2, 3, 4} is rejected and nothing is shown.
		if (colors == null || colors.length == 0 || colors.length > 3)

			return;

		this.colors = new Integer[3];

		this.colors[0] = colors[0];
		this.colors[1] = colors.length > 1 ? colors[1] : null;
		this.colors[2] = colors.length > 2 ? colors[2] : null;
	}

	public void bind(LayoutInflater inflater, ViewGroup frameLayout) {
		if (this.colors == null)
			return;

		this.holder = new ColorsHolder(inflater, frameLayout);

		// The length is always 3 here, so the null check on each slot decides visibility.
		int numColors = this.colors.length;

		for (int i = 0; i < 3; i++) {
			View view = this.holder.swatches[i];

			if (numColors > i && this.colors[i] != null) {
				view.setVisibility(View.VISIBLE);
				view.setTag(this.colors[i]);

				int color = this.colors[i].intValue();

				// The two special values get a bordered drawable; every other value is drawn with
				// the base colour that DesignColors maps it to.
				if (color == ThemeColors.EVENT_COLOR_WHITE)
					view.setBackground(view.getResources().getDrawable(R.drawable.background_coloritem_white_border));
				else if (color == ThemeColors.NO_COLOR)
					view.setBackground(view.getResources()
							.getDrawable(R.drawable.background_coloritem_transparent_border));
				else
					Utility.setViewBackgroundColor(view, DesignColors.getBaseColor(color));
			} else {
				// INVISIBLE rather than GONE, so the remaining swatches keep their positions.
				view.setVisibility(View.INVISIBLE);
				view.setTag(null);
			}
		}

		this.addToGroup(this.holder.view, frameLayout);
	}

	private void onColorClicked(View view) {
		if (view == null || this.listener == null)
			return;

		Object colorId = view.getTag();

		// The type check drops tags cleared to null on hidden slots.
		if (colorId instanceof Integer)
			this.listener.onColorSelected((Integer) colorId);
	}

	public void setListener(ColorSelectedListener listener) {
		this.listener = listener;
	}
}
