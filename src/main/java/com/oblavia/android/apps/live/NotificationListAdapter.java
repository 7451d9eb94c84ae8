/*
 * Shows notification items in a ListView. Each Tech149Notification becomes a title and two text
 * lines whose wording depends on its numeric type, sub-type and status, plus either a loaded image
 * or a day-of-month icon. createView builds rows with listeners, and bindView fills them and tags
 * the clickable views with the notification's cache id as a Long. Clicks match that tag against
 * item ids and are reported to an OnNotificationActionListener. For items with an action,
 * LoadImageTask builds images on the thread pool, keeps them in bitmapCache by item id and rebinds
 * the visible row when loading succeeds. Checked state lives in each item's eventFlag;
 * cancelImageTasks stops pending loads and empties the cache.
 */
package com.oblavia.android.apps.live;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.oblavia.android.apps.live.NotificationListFragment.NotificationItem;
import com.oblavia.android.apps.live.calutil.EventDateTimeText;
import com.oblavia.android.apps.live.calutil.EventIcons2;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.model.Tech149Notification;
import com.oblavia.android.apps.live.widget.DayIconView;
import com.oblavia.android.apps.live.widget.ImageLoaderKt;
import com.oblavia.android.apps.live.widget.ImageRequest;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TimeZone;

public class NotificationListAdapter extends ArrayAdapter<NotificationItem> {
	private final LayoutInflater inflater;
	private Context context;
	private ListView listView;
	private OnNotificationActionListener listener;
	/**
	 * Reused for every bindView call to pull the day and month out of event timestamps, instead of
	 * making a new one per row.
	 */
	private Calendar calendar;
	/**
	 * One task per item id; finished tasks stay until the next load for that id replaces them.
	 */
	private Map<Long,LoadImageTask> imageTasks;
	/**
	 * Wrapped as a synchronized map because LoadImageTask writes it from background threads while
	 * bindView reads it.
	 */
	private Map<Long,Bitmap> bitmapCache;

	/**
	 * Format strings shared by all instances and filled in by bindView with String.format in the
	 * US locale.
	 */
	private static String scheduledForFormat;
	private static String snoozedUntilFormat;
	private static String lastAlarmFormat;
	private static String itemAllDayFormat;
	private static String receivedFormat;

	private static String calendarShareTitleFormat;
	private static String calendarShareTextFormat;

	/**
	 * Lint's SparseArray hint is suppressed for the Long-keyed HashMaps.
	 */
	@SuppressLint("UseSparseArrays")
	NotificationListAdapter(Context context, ListView listView) {
		super(context, R.layout.item_notification);
		this.context = context;
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.listView = listView;
		this.calendar = Calendar.getInstance();
		this.bitmapCache = Collections.synchronizedMap(new HashMap<Long,Bitmap>());
		this.imageTasks = new HashMap<Long,LoadImageTask>();
		this.listener = null;

		loadStrings();
	}

	private void clearBitmapCache()
	{
		bitmapCache.clear();
	}

	private Bitmap getCachedBitmap(long id)
	{
		return bitmapCache.get(id);
	}

	/**
	 * Maps a clicked view back to its item by comparing the view's Long tag with each item's id in
	 * a linear scan. Returns null when the tag is not a Long or no item matches, for example after
	 * the list has changed.
	 */
	private NotificationItem findItemForView(View view) {
		if(view == null)
			return null;

		Object tag = view.getTag();
		if(!(tag instanceof Long))
			return null;

		int cnt = getCount();
		for(int i = 0; i < cnt; i++) {
			NotificationItem item = getItem(i);
			if(tag.equals(item.getId()))
				return item;
		}

		return null;
	}

	/**
	 * Each string is fetched only while its static field is still null, so the first adapter's
	 * resources set the text for all later instances.
	 */
	private void loadStrings() {
		Resources resources = context.getResources();

		if(lastAlarmFormat == null)
			lastAlarmFormat = resources.getString(R.string.notification_lastAlarm);
		if(snoozedUntilFormat == null)
			snoozedUntilFormat = resources.getString(R.string.notification_snoozedUntil);
		if(scheduledForFormat == null)
			scheduledForFormat = resources.getString(R.string.notification_scheduledFor);
		if(receivedFormat == null)
			receivedFormat = resources.getString(R.string.notification_received);
		if(itemAllDayFormat == null)
			itemAllDayFormat = resources.getString(R.string.notification_itemAllDay);

		if(calendarShareTitleFormat == null)
			calendarShareTitleFormat = resources.getString(R.string.notification_calendarShareTitle);
		if(calendarShareTextFormat == null)
			calendarShareTextFormat = resources.getString(R.string.notification_calendarShareText1);
	}

	/**
	 * Skips an item whose earlier task is still running. The position is kept so the result can
	 * find its row. executeOnExecutor with THREAD_POOL_EXECUTOR lets loads run in parallel, where
	 * execute would queue them one after another.
	 */
	private synchronized void loadImageAsync(int position, NotificationItem item) {
		if(item == null)
			return;

		long itemId = item.getId();
		LoadImageTask task = imageTasks.get(itemId);
		if(Utility.isTaskRunning(task)) {
			DebugLog.log(DebugLog.LogCategory.EXTDEBUG, "NotificationListAdapter", "loadImageAsync not executing, task already running for " + itemId);
			return;
		}

		task = new LoadImageTask(position, item);
		imageTasks.put(itemId, task);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * The view must come from createView, since its tag is cast to NotificationViewHolder.
	 */
	public void bindView(View view, int position) {
		NotificationViewHolder holder = (NotificationViewHolder)view.getTag();
		NotificationItem item = getItem(position);
		Tech149Notification notification = item.notification;

		long id = notification.getCacheId();
		int type = notification.getType();
		int subType = notification.getSubType();
		int status = notification.getStatus();
		String titleText = notification.getTitle();
		String text1 = null;
		String text2 = null;

		long eventTimestamp = notification.getEventTimeStamp();

		// For type 4, text1 is either the notification's own text (sub-type 2) or the formatted
		// event date. text2 is the alarm time, worded as snoozed-until when status is 2 and as
		// last alarm otherwise.
		if(type == 4)
		{
			long alarmTimestamp = notification.getAlarmTimeStamp();

			if(subType == 2)
			{
				text1 = notification.getText1();
			}
			else
			{
				String eventDateText = null;
				if(item.isAllDay())
				{
					// All-day items format only the date, in UTC rather than the local zone, and
					// use the all-day wording.
					eventDateText = EventDateTimeText.formatDateInZone(eventTimestamp, TimeZone.getTimeZone("UTC"), false);
					text1 = String.format(Locale.US, itemAllDayFormat, eventDateText);
				}
				else
				{
					eventDateText = EventDateTimeText.formatDateAndTime(eventTimestamp, false);
					text1 = String.format(Locale.US, scheduledForFormat, eventDateText);
				}
			}

			String dateText = EventDateTimeText.formatDateAndTime(alarmTimestamp, false);

			if(status == 2)
				text2 = String.format(Locale.US, snoozedUntilFormat, dateText);
			else
				text2 = String.format(Locale.US, lastAlarmFormat, dateText);
		}
		else if(type == 8 || type == 9) {
			String dateText = EventDateTimeText.formatDateAndTime(eventTimestamp, false);
			text1 = String.format(Locale.US, receivedFormat, dateText);
			text2 = notification.getText1();
		}
		else if(type == 11) {
			titleText = String.format(Locale.US, calendarShareTitleFormat, titleText != null ? titleText : "");
			text1 = String.format(Locale.US, calendarShareTextFormat, notification.getText1() != null ? notification.getText1() : "");
			String dateText = EventDateTimeText.formatDateAndTime(eventTimestamp, false);
			text2 = String.format(Locale.US, receivedFormat, dateText);
		}

		holder.notificationId = id;
		holder.titleText.setText(titleText == null ? "" : titleText);
		holder.primaryText.setText(text1 == null ? "" : text1);
		holder.secondaryText.setText(text2 == null ? "" : text2);

		// An action item with a cached bitmap shows the image view. An action item without one
		// starts a load and falls through to the day icon below.
		Bitmap bitmap = getCachedBitmap(item.getId());
		if(item.hasAction) {
			if(bitmap != null) {
				holder.dayIconView.setVisibility(View.GONE);
				holder.iconView.setVisibility(View.VISIBLE);
				holder.iconView.setImageBitmap(bitmap);
			}
			else {
				loadImageAsync(position, item);
			}
		}

		// With no cached image the row shows the day icon, built from the event timestamp in the
		// default zone and locale. For example, a timestamp on the third of a month gives day 3
		// and that month's short name.
		if(bitmap == null) {
			holder.dayIconView.setVisibility(View.VISIBLE);
			holder.iconView.setVisibility(View.GONE);

			calendar.setTimeInMillis(eventTimestamp);
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			String monthText = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());

			holder.dayIconView.setIcon(day, monthText);
		}

		// Status 2 draws the divider in the theme's action colour; every other status uses the
		// plain divider colour.
		if(status == 2)
			Utility.setViewBackgroundColor(holder.dividerView, DesignTheme.getActionIconColor());
		else
			Utility.setViewBackgroundColor(holder.dividerView, ThemeColors.dividerColor);

		Utility.setCheckmarkIconDefault(holder.checkBox, item.eventFlag);

		// The same boxed id tags all four clickable views, which lets findItemForView map a click
		// back to its item.
		Long tag = id;
		holder.checkBox.setTag(tag);
		holder.leftArea.setTag(tag);
		holder.dayIconView.setTag(tag);
		holder.iconView.setTag(tag);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = createView(parent);
		bindView(convertView, position);
		return convertView;
	}

	int countChecked() {
		int result = 0;
		int cnt = getCount();

		for(int i = 0; i < cnt; i++) {
			NotificationItem item = getItem(i);
			if(item.eventFlag)
				result++;
		}

		return result;
	}

	/**
	 * Returns null, not an empty array, when nothing is checked. Otherwise it fills exactly
	 * countChecked() ids in list order and stops as soon as the array is full.
	 */
	long[] getCheckedIds() {
		int cnt = countChecked();
		if (cnt <= 0)
			return null;

		int i = 0;
		long[] result = new long[cnt];
		cnt = getCount();
		for (int j = 0; j < cnt; j++) {
			NotificationItem item = getItem(j);
			if(item.eventFlag) {
				result[i++] = item.getId();

				if(i >= result.length)
					return result;
			}
		}

		return result;
	}

	/**
	 * Listeners look up the item at click time through the view tag, so a recycled row keeps
	 * working without new listeners.
	 */
	public View createView(ViewGroup parent) {
		View resultView;
		NotificationViewHolder holder = new NotificationViewHolder();

		resultView = inflater.inflate(R.layout.item_notification, parent, false);

		holder.leftArea = (LinearLayout)resultView.findViewById(R.id.notificationListItem_LeftArea);

		holder.titleText = (TextView)resultView.findViewById(R.id.notification_title);
		holder.primaryText = (TextView)resultView.findViewById(R.id.notification_text1);
		holder.secondaryText = (TextView)resultView.findViewById(R.id.notification_text2);

		holder.iconView = (ImageView)resultView.findViewById(R.id.notification_icon);
		holder.dayIconView = (DayIconView)resultView.findViewById(R.id.notification_dayIconView);
		holder.dividerView = resultView.findViewById(R.id.notification_verticalDivider);

		holder.checkBox = (ImageView)resultView.findViewById(R.id.notification_checkedIcon);

		holder.dayIconView.setForegroundColor(ThemeColors.defaultForeground);

		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NotificationItem item = findItemForView(v);
				if(item == null)
					return;

				if(listener != null)
					listener.onItemClicked(item);
			}
		};

		holder.dayIconView.setOnClickListener(clickListener);
		holder.iconView.setOnClickListener(clickListener);
		holder.leftArea.setOnClickListener(clickListener);

		holder.checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NotificationItem item = findItemForView(v);
				if(item == null)
					return;

				// Flips the item's flag in place, repaints the checkbox view, then reports the
				// total and checked counts.
				item.eventFlag = !item.eventFlag;
				Utility.setCheckmarkIconDefault((ImageView)v, item.eventFlag);

				if(listener != null)
					listener.onSelectionChanged(getCount(), countChecked());
			}
		});

		resultView.setTag(holder);

		DesignTheme.applyThemeToView(resultView);
		// Dark mode overrides the default foreground set above, so this must run after it.
		if(DesignTheme.isDarkMode()) {
			holder.checkBox.setBackgroundResource(R.drawable.background_checkbox_dark);
			holder.dayIconView.setForegroundColor(ThemeColors.darkForegroundColor);
		}

		return resultView;
	}

	/**
	 * Calls cancel(false), so running loads are not interrupted; AsyncTask then skips
	 * onPostExecute for them. Clearing the cache afterwards makes rows reload their images on the
	 * next bind.
	 */
	public void cancelImageTasks() {
		Set<Entry<Long, LoadImageTask>> entrySet = imageTasks.entrySet();
		for(Entry<Long,LoadImageTask> entry : entrySet) {
			LoadImageTask task = entry.getValue();
			if(Utility.isTaskRunning(task))
			{
				DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "NotificationListAdapter", "onStop: cancelling loadImageAsync for " + (Long)entry.getKey());
				task.cancel(false);
			}
		}

		clearBitmapCache();
	}

	private class NotificationViewHolder {
		LinearLayout leftArea;
		TextView titleText;
		TextView primaryText;
		TextView secondaryText;

		ImageView iconView;
		DayIconView dayIconView;
		View dividerView;

		ImageView checkBox;

		/**
		 * Holds the cache id of the bound notification; LoadImageTask compares it with its item's
		 * id to check that the row still shows that item.
		 */
		long notificationId;
	}

	private class LoadImageTask extends AsyncTask<Void, Void, Boolean> {
		int position;
		NotificationItem item;

		private LoadImageTask(int position, NotificationItem item) {
			super();

			this.position = position;
			this.item = item;
		}

		private boolean isViewForItem(View view, long id) {
			if(view == null)
				return false;

			Object tag = view.getTag();
			if(!(tag instanceof NotificationViewHolder))
				return false;

			NotificationViewHolder holder = (NotificationViewHolder)tag;
			if(holder.notificationId != id)
				return false;

			return true;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Bitmap bitmap;

			// Event items get an icon drawn from the event. Other action items load their icon URL
			// at 64 dp. Items with no action or no URL give null and report failure without
			// touching the cache.
			if(item.hasAction && item.isEventType()) {
				Tech149Event event = (Tech149Event)item.event;
				bitmap = EventIcons2.eventBitmap(context, event, 64);
			}
			else if(item.hasAction){
				String iconUrl = item.notification.getIconUrl();
				if(!Utility.isEmpty(iconUrl))
				{
					bitmap = ImageLoaderKt.loadBitmapSized(iconUrl, 64, ImageRequest.SizeUnit.UNIT_DP);
				}
				else
				{
					bitmap = null;
				}
			}
			else {
				bitmap = null;
			}

			if(bitmap != null)
				bitmapCache.put(item.getId(), bitmap);

			return bitmap != null;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if(!success)
				return;

			long itemId = item.getId();
			// Returns early if the row has scrolled out of view. Otherwise the child index is
			// position minus the first visible position: position 12 with first visible 10 is
			// child 2.
			int fvP = listView.getFirstVisiblePosition();
			int lvP = listView.getLastVisiblePosition();

			if(position < fvP || position > lvP)
				return;

			View view = listView.getChildAt(position - fvP);
			// Rebinds through getView only while the holder still carries this item's id; parent
			// is not used when a convertView is given.
			if(isViewForItem(view, itemId))
				getView(position, view, null);
			else
				DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "NotificationListAdapter", "Fuck. Could not get view for pos=" + position + " fvP=" + fvP);
		}
	}

	/**
	 * Callbacks for a click on a row's left area or icons, and for a checkbox toggle with the
	 * total and checked counts.
	 */
	protected interface OnNotificationActionListener {
		public void onItemClicked(NotificationItem item);

		public void onSelectionChanged(int cntTotal, int cntChecked);
	}

	void setListener(OnNotificationActionListener listener) {
		this.listener = listener;
	}

	/**
	 * Replaces all items; a null list leaves the adapter empty.
	 */
	public void setItems(List<NotificationItem> list) {
		clear();

		if(list == null)
			return;

		for(NotificationItem item : list) {
			add(item);
		}
	}
}
