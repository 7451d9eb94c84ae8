/*
 * Offers an autocomplete list of attendee e-mail addresses taken from one attendee directory
 * shared by every instance, and shows each row with a display name, the address and an avatar.
 * reloadAttendees loads the shared directory on a background LoadAttendeesTask. When that task
 * finishes it calls refreshList to rebuild the adapter contents and publishes a finished event. If
 * a directory is already present and no reload is forced, the refresh and the event happen at
 * once. Rows without a stored icon show the default avatar and start a LoadAvatarTask, which
 * stores the bitmap on the CalendarEntry and repaints the row only if it still shows the same
 * address. Selected addresses stay out of the list until they are deselected, and directoryLock
 * guards reading and replacing the directory.
 */
package com.oblavia.android.apps.live;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblavia.android.apps.live.calutil.AttendeeUtil;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.integration.AttendeeLookup;
import com.oblavia.android.apps.live.integration.CalendarCollection;
import com.oblavia.android.apps.live.integration.CalendarEntry;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AttendeeAutoCompleteAdapter extends ArrayAdapter<String> {
	private final LayoutInflater inflater;
	/**
	 * Decoded by the first constructor and reused by all instances, both as the placeholder image
	 * and as the icon stored when no bitmap can be built.
	 */
	private static Bitmap defaultAvatar;

	private static CalendarCollection attendeeDirectory;
	/**
	 * Keyed by entry title, so a running load for an address is not started twice; finished tasks
	 * stay in the map until a new task replaces them.
	 */
	private static Map<String,LoadAvatarTask> avatarTasks = new HashMap<String, LoadAvatarTask>();
	/**
	 * Static, so a reload asked for by any adapter while a load is running is dropped.
	 */
	private static LoadAttendeesTask loadAttendeesTask = null;

	private List<String> selectedEmails;
	private String filterText;
	private static final Object directoryLock = new Object();

	/**
	 * Orders addresses by the trimmed title of their directory entries, using the default locale's
	 * collator. Addresses with no entry, and entries with no title, sort first. It reads
	 * attendeeDirectory directly, so it may only run once the directory is loaded, which
	 * refreshList and deselectAttendee both check before sorting.
	 */
	private static final Comparator<String> nameComparator = new Comparator<String>() {
		private final Collator collator = Collator.getInstance();

		@Override
		public int compare(String eMail1, String eMail2) {
			CalendarEntry info1 = attendeeDirectory.getCalendar(eMail1);
			CalendarEntry info2 = attendeeDirectory.getCalendar(eMail2);

			if (info1 == null && info2 == null)
				return 0;
			if (info1 == null && info2 != null)
				return -1;
			if (info1 != null && info2 == null)
				return 1;

			String name1 = info1.getTrimmedTitle();
			String name2 = info2.getTrimmedTitle();

			if (name1 == null && name2 == null)
				return 0;
			if (name1 == null && name2 != null)
				return -1;
			if (name1 != null && name2 == null)
				return 1;

			return collator.compare(name1, name2);
		}
	};

	public AttendeeAutoCompleteAdapter(Context context) {
		super(context, 0);

		if (defaultAvatar == null) {
			defaultAvatar = BitmapFactory.decodeResource(context.getResources(), R.drawable.attendee_grey_2_32);
		}

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.filterText = null;
		this.selectedEmails = new ArrayList<String>();
	}

	/**
	 * Sets the icon at most once, because an existing icon is kept. A failed lookup stores
	 * defaultAvatar, so later calls and getView do not try that entry again. It runs on the
	 * caller's thread.
	 */
	private void loadAvatar(Context context, CalendarEntry entry) {
		if (entry == null)
			return;

		if (entry.getIcon() != null)
			return;

		Bitmap bitmap = AttendeeUtil.getEntityBitmap(context, entry, 32);
		if (bitmap == null)
			entry.setIcon(defaultAvatar);
		else
			entry.setIcon(bitmap);
	}

	/**
	 * Synchronized on this adapter. A null entry or an empty title means nothing is loaded, so
	 * unknown addresses keep the default avatar.
	 */
	private synchronized void loadAvatarAsync(Context context, View view, CalendarEntry entry) {
		if (entry == null || Utility.isEmpty(entry.getTitle()))
			return;

		String email = entry.getTitle();
		LoadAvatarTask task = avatarTasks.get(email);
		if (Utility.isTaskRunning(task))
			return;

		task = new LoadAvatarTask(view, entry);
		avatarTasks.put(email, task);
		task.execute(context);
	}

	public CalendarEntry getAttendeeAt(int position) {
		// Positions outside 0..getCount()-1 give null instead of throwing.
		if (position < 0 || position >= getCount())
			return null;

		return findAttendee(getItem(position));
	}

	/**
	 * Returns null for an empty address, or before any directory has been loaded.
	 */
	public CalendarEntry findAttendee(String eMail) {
		if (Utility.isEmpty(eMail))
			return null;

		synchronized (directoryLock) {
			if (attendeeDirectory == null) {
				return null;
			}

			return attendeeDirectory.getCalendar(eMail);
		}
	}

	/**
	 * Returns true when the entry has a display name and the caller passed none, or when the entry
	 * has an icon after loading it synchronously (this step is skipped when skipIcon is set).
	 * Returns false for an unknown address. Because a failed load stores defaultAvatar, the icon
	 * step normally makes this true.
	 */
	public boolean resolveAttendee(Context context, String eMail, String displayName, boolean skipIcon) {
		CalendarEntry info = findAttendee(eMail);
		if (info == null)
			return false;

		boolean loadDisplayName = info.getDisplayName() != null && displayName == null;
		boolean loadIcon = false;
		if (!skipIcon) {
			loadAvatar(context, info);
			loadIcon = info.getIcon() != null;
		}

		return loadDisplayName || loadIcon;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AttendeeViewHolder holder;
		View resultView;
		// Only freshly inflated rows get a new holder and the theme; recycled rows reuse the
		// holder kept in their tag.
		if (convertView == null) {
			holder = new AttendeeViewHolder();
			resultView = inflater.inflate(R.layout.item_autocomplete_attendee, parent, false);

			holder.icon = (ImageView) resultView.findViewById(R.id.itemAutoCompleteAttendee_icon);
			holder.nameText = (TextView) resultView.findViewById(R.id.itemAutoCompleteAttendee_name);
			holder.emailText = (TextView) resultView.findViewById(R.id.itemAutoCompleteAttendee_eMail);

			DesignTheme.applyThemeToView(resultView);
			resultView.setTag(holder);
		} else {
			holder = (AttendeeViewHolder) convertView.getTag();
			resultView = convertView;
		}

		String eMail = getItem(position);
		CalendarEntry info = findAttendee(eMail);

		String name = info == null ? null : info.getDisplayName();
		Bitmap icon = info == null ? null : info.getIcon();

		// Records which address the row now shows, so a LoadAvatarTask started for an earlier
		// address can tell that the row was recycled.
		holder.email = eMail;
		holder.nameText.setText(name == null ? "" : name);
		holder.emailText.setText(eMail == null ? "" : eMail);

		if (icon != null) {
			holder.icon.setImageBitmap(icon);
		} else {
			holder.icon.setImageBitmap(defaultAvatar);

			loadAvatarAsync(getContext(), resultView, info);
		}

		return resultView;
	}

	/**
	 * Without force, an existing directory is reused: the list is rebuilt and the same finished
	 * event as a load is published at once.
	 */
	void reloadAttendees(Context context, boolean force) {
		boolean reload = force;
		synchronized (directoryLock) {
			reload = reload || attendeeDirectory == null;
		}

		if (!reload) {
			refreshList();
			Bundle bundle = new Bundle();
			bundle.putInt("MainActivity_asyncTaskId", 411);

			EventBus.publish("event_asyncTaskedFinished", bundle);
			return;
		}

		// A second request while a load is running is logged and dropped. The running task
		// refreshes the adapter that started it when it finishes.
		if (Utility.isTaskRunning(loadAttendeesTask)) {
			DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "AttendeeAutoCompleteAdapter", "LoadAttendees did not execute, pending.");
			return;
		}

		loadAttendeesTask = new LoadAttendeesTask();
		loadAttendeesTask.execute(context);
	}

	public void setFilterText(String filterText) {
		this.filterText = filterText;
	}

	/**
	 * Moves an address from the shown list into selectedEmails; an address that is already
	 * selected is left as it is.
	 */
	public void selectAttendee(String eMail) {
		if (Utility.isEmpty(eMail))
			return;

		DebugLog.log(DebugLog.LogCategory.DATA, "AttendeeAutoCompleteAdapter", "setAttendeeSelected eMail=" + eMail);

		if (!selectedEmails.contains(eMail)) {
			selectedEmails.add(eMail);
			remove(eMail);
		}
	}

	/**
	 * Only addresses known to the directory can be deselected. The address is appended back and
	 * the whole list is sorted again.
	 */
	public void deselectAttendee(String eMail) {
		CalendarEntry info = findAttendee(eMail);
		if (info == null)
			return;

		DebugLog.log(DebugLog.LogCategory.DATA, "AttendeeAutoCompleteAdapter", "setAttendeeUnselected eMail=" + eMail);

		if (selectedEmails.contains(eMail)) {
			selectedEmails.remove(eMail);
			add(eMail);
			sort(nameComparator);
		}
	}

	public void refreshList() {
		// Clearing happens before the empty check, so a missing or empty directory leaves the list
		// empty.
		clear();

		synchronized (directoryLock) {
			//Populate the List with eMail addresses
			if (attendeeDirectory == null || attendeeDirectory.isEmpty())
				return;

			Set<Map.Entry<String, CalendarEntry>> set = attendeeDirectory.entries();
			for (Map.Entry<String, CalendarEntry> entry : set) {
				CalendarEntry info = entry.getValue();

				// With filterText set, only entries whose account name equals it are listed and
				// the selection is ignored. Without it, any entry whose title is in selectedEmails
				// is skipped. For example, three entries with one selected and no filter give two
				// addresses.
				if (filterText != null) {
					if (!Utility.stringEquals(info.getAccountName(), filterText))
						continue;
				} else {
					if (selectedEmails.contains(info.getTitle()))
						continue;
				}

				add(entry.getKey());

				sort(nameComparator);
			}
		}
	}

	/**
	 * Replaces the shared directory under directoryLock, so findAttendee and refreshList on other
	 * threads wait until the load ends. It returns the entry count, or 0 when loading gives null.
	 */
	private class LoadAttendeesTask extends AsyncTask<Context, Void, Integer> {
		@Override
		protected Integer doInBackground(Context... c) {
			Context context = c[0];
			int count = 0;
			long time = System.currentTimeMillis();

			synchronized (directoryLock) {
				attendeeDirectory = AttendeeLookup.loadAttendeeDirectory(context);
				if (attendeeDirectory != null)
					count = attendeeDirectory.size();
			}

			time = System.currentTimeMillis() - time;
			DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "AttendeeAutoCompleteAdapter", "Loading attendee list cnt=" + count + " time=" + time);

			return Integer.valueOf(count);
		}

		@Override
		protected void onPostExecute(Integer count) {
			refreshList();

			// The finished event is only published when at least one attendee was loaded.
			if (count.intValue() > 0) {
				Bundle bundle = new Bundle();
				bundle.putInt("MainActivity_asyncTaskId", 411);

				EventBus.publish("event_asyncTaskedFinished", bundle);
			}
		}
	}

	private class LoadAvatarTask extends AsyncTask<Context, Void, Void> {
		final View view;
		final CalendarEntry entry;

		LoadAvatarTask(View view, CalendarEntry entry) {
			this.view = view;
			this.entry = entry;
		}

		private boolean isViewForEmail(View view, String eMail) {
			if (view == null)
				return false;

			Object tag = view.getTag();
			if (!(tag instanceof AttendeeViewHolder))
				return false;

			AttendeeViewHolder holder = (AttendeeViewHolder) tag;
			if (!Utility.stringEquals(holder.email, eMail))
				return false;

			return true;
		}

		@Override
		protected Void doInBackground(Context... params) {
			Context context = params[0];

			loadAvatar(context, entry);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (entry.getIcon() == null)
				return;

			// The view may have been recycled for another address while loading, so the icon is
			// set only if the row's holder still carries this entry's title.
			if (isViewForEmail(view, entry.getTitle())) {
				AttendeeViewHolder holder = (AttendeeViewHolder) view.getTag();
				holder.icon.setImageBitmap(entry.getIcon());
			}
		}
	}

	/**
	 * Holds a row's child views as its tag; email ties the row to the address it currently shows.
	 */
	protected class AttendeeViewHolder {
		ImageView icon;
		TextView nameText;
		TextView emailText;
		String email;
	}
}
