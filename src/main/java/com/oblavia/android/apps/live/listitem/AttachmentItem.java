/*
 * Builds one list row for an event attachment property, in either the action layout or the edit
 * layout. bind inflates an AttachmentHolder, then reads the property's state, its file work state
 * from FileWorkScheduler, its local URI and its type. From those it wires the click handling, the
 * trailing icon, the leading icon and two lines of text. When no icon bitmap is cached but an
 * image source exists, IconLoadTask loads one off the main thread, and refreshIcon applies it only
 * while the row is still attached. bind must run before the task can finish, because refreshIcon
 * reads the holder that bind creates.
 */
package com.oblavia.android.apps.live.listitem;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.work.WorkInfo;

import com.oblavia.android.apps.live.MainActivity;
import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.AttachmentStorage;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.FileWorkScheduler;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.calutil.CalendarIntents;
import com.oblavia.android.apps.live.calutil.EvUtilAttachment;
import com.oblavia.android.apps.live.model.Tech149EventXProp;
import com.oblavia.android.apps.live.widget.ImageLoaderKt;
import com.oblavia.android.apps.live.widget.ImageRequest;

public class AttachmentItem extends ListItem {
	/**
	 * Inflates the action layout for WRAP_ACTION and the edit layout for any other mode, then
	 * looks up views by the ids of the matching layout. Only the edit layout has a content area,
	 * so contentLayout stays null in action mode.
	 */
	class AttachmentHolder {
		View view;

		private final LinearLayout contentLayout;
		private final ImageView icon;
		private final TextView title1;
		private final TextView title2;
		private final ImageView trailingIcon;
		/**
		 * Tracks whether the row is on screen so that a late background icon result is not applied
		 * to a detached view.
		 */
		private boolean attached = false;

		AttachmentHolder(LayoutInflater inflater, ViewGroup parent) {
			this.view = inflater.inflate(
					mMode == WRAP_ACTION ? R.layout.item_event_action : R.layout.item_event_edit_attachment, parent,
					false);

			if (mMode == WRAP_EVENT_EDIT) {
				this.contentLayout = view.findViewById(R.id.itemEventEditAttachment_contentLayout);
				this.icon = view.findViewById(R.id.itemEventEditAttachment_icon);
				this.title1 = view.findViewById(R.id.itemEventEditAttachment_text1);
				this.title2 = view.findViewById(R.id.itemEventEditAttachment_text2);
				this.trailingIcon = view.findViewById(R.id.itemEventEditAttachment_deleteIcon);
			} else {
				this.contentLayout = null;
				this.icon = view.findViewById(R.id.eventViewItem_icon);
				this.title1 = view.findViewById(R.id.eventViewItem_text1);
				this.title2 = view.findViewById(R.id.eventViewItem_text2);
				this.trailingIcon = view.findViewById(R.id.eventViewItem_chevron);

				// position icon
				FrameLayout.LayoutParams iconParams = (FrameLayout.LayoutParams) this.icon.getLayoutParams();

				// Converts an 8 dp gap to pixels, e.g. 8 × 2.0 = 16 px at density 2.0. The cast
				// requires the icon's parent in the action layout to be a FrameLayout.
				iconParams.rightMargin = (int) (8 * AppConfig.getDensity());
				this.icon.setLayoutParams(iconParams);
			}

			this.view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {

				@Override
				public void onViewAttachedToWindow(View v) {
					AttachmentHolder.this.attached = true;
				}

				@Override
				public void onViewDetachedFromWindow(View v) {
					AttachmentHolder.this.attached = false;
				}
			});
		}
	}

	@SuppressLint("StaticFieldLeak")
	private class IconLoadTask extends AsyncTask<Void, Void, Long> {
		@Override
		protected Long doInBackground(Void... params) {
			Long startTime = System.currentTimeMillis();

			if (AttachmentItem.this.event != null) {
				String url = event.getIconUrl();

				if (!Utility.isEmpty(url)) {
					Bitmap bitmap = ImageLoaderKt.loadBitmapSized(url, 32, ImageRequest.SizeUnit.UNIT_DP);

					event.setIconBitmap(bitmap);
				} else {
					event.loadIconBitmap();
				}
			}

			return startTime;
		}

		@Override
		protected void onPostExecute(Long startTime) {
			DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "ListItemEventAttachment",
					"LoadIconAsyncTask duration=" + (System.currentTimeMillis() - startTime));

			// Runs on the main thread, where the view may safely be updated.
			refreshIcon();
		}
	}

	/**
	 * Mode passed to the constructor; it selects both the layout and how clicks and the trailing
	 * icon behave in bind.
	 */
	public static final int WRAP_ACTION      = 0;
	public static final int WRAP_EVENT_EDIT  = 1;

	private final Tech149EventXProp event;
	private final int mMode;
	private AttachmentHolder holder;
	private DeleteListener deleteListener;
	private DetailsListener detailsListener;

	public interface DeleteListener {
		void onDeleteRequested(String editId);
	}

	public interface DetailsListener {
		void onDetailsRequested();
	}

	public AttachmentItem(Tech149EventXProp event, int mode) {
		this.event = event;
		mMode = mode;
	}

	/**
	 * Picks one action in priority order: open the URL, else open the attachment, else enqueue a
	 * download for an upload that has no local file yet. With none of these flags set, nothing
	 * happens.
	 */
	private void handleAction(boolean isUrl, MainActivity activity, boolean isAttachment, boolean isUpload,
			boolean hasFile, View view) {
		if (isUrl)
			CalendarIntents.openUrl(activity, this.event.getUrl());

		else if (isAttachment)
			EvUtilAttachment.openAttachment(activity, this.event);

		else if (isUpload && !hasFile)
			FileWorkScheduler.enqueueDownload(activity, this.event.getServerId());
	}

	/**
	 * Notifies the details listener first, then opens the attachment in every case.
	 */
	private void onDetailsClick(MainActivity activity, View view) {
		if (this.detailsListener != null)
			this.detailsListener.onDetailsRequested();

		EvUtilAttachment.openAttachment(activity, this.event);
	}

	/**
	 * Only reached through the trailing icon handler that bind installs when deleteListener was
	 * non-null, so the listener call below has a target.
	 */
	private void onDeleteClick(View view) {
		// mark this item as deleted
		event.setState(-4);

		// inform listener
		this.deleteListener.onDeleteRequested(this.event.getEditId());
	}

	/**
	 * Public entry point to handleAction, taking the same flags that bind computes.
	 */
	public void performAction(boolean isUrl, MainActivity activity, boolean isAttachment, boolean isUpload,
			boolean hasFile, View view) {
		this.handleAction(isUrl, activity, isAttachment, isUpload, hasFile, view);
	}

	/**
	 * Leaves the placeholder in place when the event has no bitmap or the row has been detached
	 * since the load began.
	 */
	private void refreshIcon() {
		Bitmap bitmap = null;

		if (this.event != null)
			bitmap = this.event.getIconBitmap();

		if (bitmap != null && this.holder.attached) {
			this.holder.icon.clearColorFilter();
			this.holder.icon.setImageBitmap(bitmap);
		}
	}

	/**
	 * Each call inflates a fresh holder, so any earlier holder's view is no longer updated by this
	 * item.
	 */
	public void bind(MainActivity activity, LayoutInflater inflater, ViewGroup parent) {
		this.holder = new AttachmentHolder(inflater, parent);

		// Without an event the holder is built but never added to the parent, so nothing appears.
		if (this.event == null)
			return;

		WorkInfo.State state = null;

		// The state can be null when no work is known; every check below compares it with a
		// specific state, so null falls through to the default texts.
		state = FileWorkScheduler.getWorkInfo(this.event.getLocalWorkerUUID());

		// attachment
		int propState = this.event.getState();
		// These flags drive every later branch: the upload flag, inline content, the presence of a
		// local copy, and whether file work is still active.
		boolean isUpload = propState == 4;
		boolean isInline = this.event.getPropType() == 6;
		boolean hasFile = !Utility.isEmpty(this.event.getLocalUri());
		boolean hasWorker = FileWorkScheduler.isActive(state);

		// In action mode the whole row is clickable. In edit mode only the content area is
		// clickable, and only when a local file exists.
		if (mMode == WRAP_ACTION) // set click listener to handle the attachment action
			this.holder.view
					.setOnClickListener(new EventAttachmentClickListener(this, isInline, activity, hasFile, isUpload,
							hasWorker));

		else if (mMode == WRAP_EVENT_EDIT)
			if (hasFile) {
				if (this.holder.contentLayout != null)
					this.holder.contentLayout.setOnClickListener((v) -> this.onDetailsClick(activity, v));
			}

		// Three cases: a delete listener makes the icon a tinted delete button; in action mode
		// with no active work it stays visible as a plain indicator in the text colour; otherwise
		// it is hidden.
		if (this.deleteListener != null) {
			this.holder.trailingIcon.setColorFilter(DesignTheme.getActionIconColor());
			this.holder.trailingIcon.setOnClickListener((v) -> this.onDeleteClick(v));
		} else if (mMode == WRAP_ACTION && !hasWorker) {
			this.holder.trailingIcon.setVisibility(View.VISIBLE);
			this.holder.trailingIcon.setColorFilter(ThemeColors.textColor);
		} else {
			this.holder.trailingIcon.setVisibility(View.GONE);
		}

		// States 0 and 1 show a loading title with the placeholder icon and no second line.
		if (propState == 0 || propState == 1) {
			this.holder.title1.setText(R.string.loading);
			this.holder.title2.setVisibility(View.GONE);
			this.holder.icon.setColorFilter(ThemeColors.inactiveColor);
			this.holder.icon.setImageResource(R.drawable.event_edit_attached_file_40);
		} else {
			Resources res = this.holder.view.getResources();

			// line 1
			String title1 = this.event.getName();

			// line 2
			String size = AttachmentStorage.formatSize(this.event.getSize());
			String localState = null;

			DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "ListItemEventAttachment",
					"add xProp=" + this.event.getName() + " workState=" + state);

			// Without a local copy or inline content the placeholder is shown. If isUpload is
			// false the row reads as enqueued for upload. Otherwise the download text follows the
			// work state: ENQUEUED or BLOCKED shows enqueued, RUNNING shows downloading, and
			// anything else offers to start the download.
			if (!hasFile && !isInline) { // no local file and no inline content
				this.holder.icon.setColorFilter(ThemeColors.inactiveColor);
				this.holder.icon.setImageResource(R.drawable.event_edit_attached_file_40);

				if (!isUpload) {
					localState = res.getString(R.string.calEvent_attachmentEnqueuedForUpload);
				} else {
					// a download is not yet enqueued but it's now available as an option
					localState = res.getString(R.string.calEvent_attachmentStartDownload);

					// a download has been enqueued
					if (state == WorkInfo.State.ENQUEUED || state == WorkInfo.State.BLOCKED)
						localState = res.getString(R.string.calEvent_attachmentEnqueuedForDownload);

					// downloading from server
					else if (state == WorkInfo.State.RUNNING)
						localState = res.getString(R.string.calEvent_attachmentDownloading);
				}
			} else {
				// local file or inline content
				Bitmap bitmap = this.event.getIconBitmap();

				// A cached bitmap is shown untinted; otherwise a tinted placeholder is shown and a
				// background load is started, provided a local image or icon URL exists.
				if (bitmap != null) {
					this.holder.icon.clearColorFilter();
					this.holder.icon.setImageBitmap(bitmap);
				} else {
					this.holder.icon.setColorFilter(DesignTheme.getActionIconColor());
					this.holder.icon.setImageResource(R.drawable.event_edit_attached_file_40);

					// load the icon in the background if an image is available
					if (event.hasLocalImage() || !Utility.isEmpty(event.getIconUrl())) {
						IconLoadTask iconTask = new IconLoadTask();

						iconTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}

				// Active upload work takes precedence: state -2 shows the failure text only when
				// no work is enqueued, blocked or running.
				if (state == WorkInfo.State.ENQUEUED || state == WorkInfo.State.BLOCKED)
					localState = res.getString(R.string.calEvent_attachmentEnqueuedForUpload);
				else if (state == WorkInfo.State.RUNNING)
					localState = res.getString(R.string.calEvent_attachmentUploading);
				else if (propState == -2)
					localState = res.getString(R.string.calEvent_attachmentUploadFailed);
			}

			// Combines the formatted size and the state text with a bullet separator.
			String title2 = Utility.joinNonEmpty(size, localState, " \u2022 ");

			Utility.setTextOrHide(this.holder.title1, title1);
			Utility.setTextOrHide(this.holder.title2, title2);
		}

		// Reached only when an event is present.
		this.addToGroup(this.holder.view, parent);
	}

	/**
	 * bind reads this once, so it must be set before bind to turn the trailing icon into a delete
	 * button.
	 */
	public void setDeleteListener(DeleteListener listener) {
		this.deleteListener = listener;
	}

	public void setDetailsListener(DetailsListener listener) {
		this.detailsListener = listener;
	}

}
