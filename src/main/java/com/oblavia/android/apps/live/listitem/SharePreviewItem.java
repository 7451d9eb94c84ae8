/*
 * Displays a share preview as either an image or text, chosen by mode, with an area that opens a
 * colour picker. bind only inflates and adds the view; update fills it in and must follow bind,
 * because it uses the holder. The picker is set up with the colour id given to setColorId and the
 * colour option from the last update.
 */
package com.oblavia.android.apps.live.listitem;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblavia.android.apps.live.MainActivity;
import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.CalEventDetailColorFragment;
import com.oblavia.android.apps.live.framework.DebugLog;

public class SharePreviewItem extends ListItem {
	class SharePreviewHolder {
		View view;

		LinearLayout imageLayout;
		FrameLayout textLayout;
		TextView text;
		ImageView image;
		ImageView editColorIcon;

		SharePreviewHolder(LayoutInflater inflater, ViewGroup parent) {
			this.view = inflater.inflate(R.layout.item_event_share_preview, parent, false);

			this.imageLayout = this.view.findViewById(R.id.eventSharePreviewItem_imageLayout);
			this.textLayout = this.view.findViewById(R.id.eventSharePreviewItem_textLayout);
			this.text = this.view.findViewById(R.id.eventSharePreviewItem_text);
			this.image = this.view.findViewById(R.id.eventSharePreviewItem_image);
			this.editColorIcon = this.view.findViewById(R.id.eventSharePreviewItem_editColorIcon);

			this.view.findViewById(R.id.eventSharePreviewItem_editColorLayout)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Calls the enclosing item's method.
							launchColorDialog();
						}
					});
		}
	}

	private MainActivity activity;
	private int colorOption = 0;
	private int colorId = -1;
	// 0 shows the image preview, 1 the text preview
	private int mode = 0;
	private SharePreviewHolder holder;

	private void launchColorDialog() {
		DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "ListItemEventSharePreview", "launchColorDialog");

		// Before the first update no activity is stored, so the tap does nothing.
		if (activity != null) {
			CalEventDetailColorFragment fragment = CalEventDetailColorFragment.newInstance();

			fragment.setPickerId(this.colorId);
			fragment.enableApplyTo(this.colorOption);
			fragment.enableAlternate();

			// Opens the picker in place of the current screen and clears the back stack.
			this.activity.replaceFragmentClearStack(fragment);
		}
	}

	public void bind(LayoutInflater inflater, ViewGroup parent) {
		this.holder = new SharePreviewHolder(inflater, parent);
		this.addToGroup(this.holder.view, parent);
	}

	/**
	 * Also stores the activity and colour option that a later picker tap uses. A mode other than 0
	 * or 1 changes no views.
	 */
	public void update(MainActivity activity, String text, Bitmap bitmap, int color, int colorOption) {
		this.activity = activity;
		this.colorOption = colorOption;

		if (this.mode == 0) {
			this.holder.imageLayout.setVisibility(View.VISIBLE);
			this.holder.textLayout.setVisibility(View.GONE);
			this.holder.image.setImageBitmap(bitmap);
			// The colour tint is applied only in image mode.
			this.holder.editColorIcon.setColorFilter(color);
		} else if (this.mode == 1) {
			this.holder.imageLayout.setVisibility(View.GONE);
			this.holder.textLayout.setVisibility(View.VISIBLE);
			this.holder.text.setText(text != null ? text : "");
		}
	}

	public void setColorId(int colorId) {
		this.colorId = colorId;
	}

	/**
	 * Read by the next update call; it does not change an already shown preview.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}
}
