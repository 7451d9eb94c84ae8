package com.oblavia.android.apps.live.listitem;

import android.view.View;

import com.oblavia.android.apps.live.MainActivity;

/**
 * Click listener of an attachment row: runs the row's action (open the link or the file, or
 * enqueue the download) with the flags captured when the row was bound.
 */
public class EventAttachmentClickListener implements View.OnClickListener {
	private final AttachmentItem item;
	private final boolean isUrl;
	private final MainActivity activity;
	private final boolean isAttachment;
	private final boolean isUpload;
	private final boolean hasFile;

	public EventAttachmentClickListener(AttachmentItem item, boolean isUrl, MainActivity activity,
			boolean isAttachment, boolean isUpload, boolean hasFile) {
		this.item = item;
		this.isUrl = isUrl;
		this.activity = activity;
		this.isAttachment = isAttachment;
		this.isUpload = isUpload;
		this.hasFile = hasFile;
	}

	@Override
	public void onClick(View view) {
		item.performAction(isUrl, activity, isAttachment, isUpload, hasFile, view);
	}
}
