/*
 * Feeds an auto-complete field with calendar attendee entries, showing each entry's trimmed title
 * beside an avatar. refreshData either rebuilds the list at once from AttendeeLookup's cache or
 * starts a ContactsLoadTask, which loads attendees in the background and then calls reloadItems on
 * the main thread. getView shows a cached avatar if there is one; otherwise it shows the default
 * icon and starts an AvatarLoadTask. That task fills the avatar cache and updates the row only if
 * the row still shows the same account. The avatar cache and the default icon are static, so every
 * adapter instance shares them.
 */
package com.oblavia.android.apps.live;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.integration.AttendeeLookup;
import com.oblavia.android.apps.live.integration.CalendarCollection;
import com.oblavia.android.apps.live.integration.CalendarEntry;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ContactsAutoCompleteAdapter extends ArrayAdapter<CalendarEntry> {
    /**
     * Create a new ArrayAdapter.
     *
     * @param context A context for the view.
     */
    ContactsAutoCompleteAdapter(Context context) {
        super(context, 0);

        // Decoded only when the static field is still null, so later adapters reuse the first
        // bitmap.
        if (defaultIcon == null) defaultIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.attendee_grey_2_32);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    void refreshData(Context context, boolean forceRefresh) {
        // When the refresh is not forced and the cache is loaded, the list is rebuilt at once and
        // no task starts. Forcing drops the cache first, so the task below loads fresh data.
        if(!forceRefresh && AttendeeLookup.isLoaded()) {
            reloadItems();
            return;
        }
        else if(forceRefresh) AttendeeLookup.clearCache();

        final boolean busy = Utility.isTaskRunning(contactsTask);
        // Only one contacts load runs at a time per adapter. A call made while one is running is
        // logged and dropped, and the running task's onPostExecute still refreshes the list.
        if(busy) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "ContactsAutoCompleteAdapter", "refreshData did not execute, pending.");
            return;
        }

        contactsTask = new ContactsLoadTask();
        contactsTask.execute(context);
    }

    private void reloadItems() {
        // The adapter is cleared first so that a reload replaces the items instead of appending to
        // them. A null or empty collection therefore leaves the list empty.
        clear();
        CalendarCollection coll = AttendeeLookup.getCachedAttendees();
        if(coll == null || coll.isEmpty()) return;
        for (Map.Entry<String, CalendarEntry> entry : coll.entries()) {
            add(entry.getValue());
        }
        // Sorting after all items are added makes the final order independent of the collection's
        // iteration order.
        sort(CalendarEntry.BY_NAME);
    }

    /**
     * Deduplicates avatar loads by account name, so no second task starts while one for the same
     * account is running. A finished task stays in pendingLoads but does not block, because only a
     * running task is checked. The method is synchronized because pendingLoads is a plain HashMap.
     */
    private synchronized void loadAvatar(Context context, View targetView, String accountName, String avatarUri) {
        if(Utility.isEmpty(accountName) || Utility.isEmpty(avatarUri)) return;
        AvatarLoadTask currentTask = pendingLoads.get(accountName);
        if(Utility.isTaskRunning(currentTask)) return;

        AvatarLoadTask task = new AvatarLoadTask(targetView, accountName, avatarUri);
        pendingLoads.put(accountName, task);
        task.execute(context);
    }

    @Override
    public View getView(int position, View itemView, ViewGroup parent) {
        AttendeeViewHolder tag = null;
        View view = null;

        // A new row looks up its views once and keeps them in an AttendeeViewHolder tag, while a
        // recycled row reuses its holder. The e-mail view is hidden in every row created here.
        if (itemView == null) {
            tag = new AttendeeViewHolder();
            view = inflater.inflate(R.layout.item_autocomplete_attendee, parent, false);
            tag.iconView = (ImageView) view.findViewById(R.id.itemAutoCompleteAttendee_icon);
            tag.nameView = (TextView) view.findViewById(R.id.itemAutoCompleteAttendee_name);
            tag.emailView = (TextView) view.findViewById(R.id.itemAutoCompleteAttendee_eMail);
            tag.emailView.setVisibility(View.GONE);

            DesignTheme.applyThemeToView(view);
            view.setTag(tag);
        } else {
            tag = (AttendeeViewHolder) itemView.getTag();
            view = itemView;
        }

        CalendarEntry entry = getItem(position);
        String contactName = entry.getTrimmedTitle();
        String accountName = entry.getAccountName();
        // The avatar URI is read from the entry's location field.
        String avatarUri = entry.getLocation();

        Bitmap avatar = ContactsAutoCompleteAdapter.avatarCache.get(accountName);

        // Storing the account in the holder lets a finished AvatarLoadTask check whether this
        // recycled row still shows the same contact.
        tag.key = accountName;
        tag.nameView.setText(contactName != null ? contactName : "");

        if(avatar != null) {
            tag.iconView.setImageBitmap(avatar);
        }
        else {
            // The default icon is set right away, so a recycled row does not keep the previous
            // contact's avatar while the new one loads.
            tag.iconView.setImageBitmap(ContactsAutoCompleteAdapter.defaultIcon);
            if (!Utility.isEmpty(avatarUri)) {
                loadAvatar(getContext(), view, accountName, avatarUri);
            }
        }

        return view;
    }

    protected class AttendeeViewHolder {
        String key;
        ImageView iconView;
        TextView nameView;
        TextView emailView;
    }

    private class AvatarLoadTask extends AsyncTask<Context, Void, Void> {
        @Override
        protected Void doInBackground(Context ... params) {
            Context context = params[0];
            // Runs off the main thread. A failed load stores the default icon instead, so later
            // getView calls find a cached value for this account and do not start the load again.
            Bitmap avatar = Utility.loadBitmapFromUriString(context, imageUrl, 32, true);
            ContactsAutoCompleteAdapter.avatarCache.put(cacheKey, avatar != null ? avatar : defaultIcon);
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            final Bitmap cacheValue = ContactsAutoCompleteAdapter.avatarCache.get(cacheKey);
            if(cacheValue == null) return;

            // The row may have been recycled for another contact during the load. The icon is
            // changed only if the holder key still equals this task's key; otherwise the bitmap
            // stays in the cache for the next getView.
            if(isViewFor(targetView, cacheKey)) {
                AttendeeViewHolder holder = (AttendeeViewHolder)targetView.getTag();
                holder.iconView.setImageBitmap(ContactsAutoCompleteAdapter.avatarCache.get(cacheKey));
            }
        }

        private boolean isViewFor(View targetView, String cacheKey) {
            if(targetView == null) return false;
            final Object tag = targetView.getTag();
            if(!(tag instanceof AttendeeViewHolder)) return false;
            AttendeeViewHolder holder = (AttendeeViewHolder)tag;
            return Utility.stringEquals(holder.key, cacheKey);
        }

        private AvatarLoadTask(View targetView, String cacheKey, String imageUrl) {
            this.targetView = targetView;
            this.cacheKey = cacheKey;
            this.imageUrl = imageUrl;
        }

        final View targetView;
        final String cacheKey;
        final String imageUrl;

    }

    private class ContactsLoadTask extends AsyncTask<Context, Void, Void> {


        @Override
        protected Void doInBackground(Context... params) {
            final Context context = params[0];

            final long start = System.currentTimeMillis();

            int cnt = 0;
            // The returned collection is used only for the count in the log, while reloadItems
            // later reads the entries through AttendeeLookup.getCachedAttendees.
            CalendarCollection collection = AttendeeLookup.loadAttendees(context);
            if(collection != null) cnt = collection.size();
            final long time = System.currentTimeMillis() - start;
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "ContactsAutoCompleteAdapter", "Loading attendee list cnt=" + cnt + " time=" + time);
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // onPostExecute runs on the main thread, where changing the adapter's contents is
            // allowed.
            reloadItems();
        }

    }

    private final LayoutInflater inflater;
    private static Bitmap defaultIcon;
    /**
     * Wrapped with Collections.synchronizedMap because AvatarLoadTask writes to it from background
     * threads while getView reads it on the main thread.
     */
    private static Map<String, Bitmap> avatarCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
    private Map<String, AvatarLoadTask> pendingLoads = new HashMap<String, AvatarLoadTask>();
    private ContactsLoadTask contactsTask = null;
}
