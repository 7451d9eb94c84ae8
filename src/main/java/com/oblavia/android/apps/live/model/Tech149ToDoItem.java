package com.oblavia.android.apps.live.model;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.JsonUtils;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.provider.BulkInsertContext;
import com.oblavia.android.apps.live.provider.EventsContract;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A to-do item attached to an event.
 */
public class Tech149ToDoItem implements Parcelable {
    private static final String TAG = "Tech149ToDoItem";

    /**
     * Columns read by loadEventToDoItems; the cursor constructor looks each one up by name, so a
     * column dropped here makes getColumnIndex return -1 for it.
     */
    private static final String[] sProjection = new String[] {
        "_id",
        "user_id",
        "event_id",
        "name",
        "status",
        "color",
        "sort_order",
        "update_timestamp",
        "update_user_id",
    };

    private static class RemoveToDoItemAsyncTask extends AsyncTask<Context, Void, Void> {
        final Tech149ToDoItem mToDoItem;

        @Override
        protected Void doInBackground(Context... params) {
            final Context context = params[0];
            if (mToDoItem == null) {
                return null;
            }

            // When no child event has this cache id, the task ends without any change.
            Tech149Event childEvent = Tech149Event.getByCacheId(context, mToDoItem.mUserId, mToDoItem.mCacheId);
            if (childEvent != null) {
                childEvent.softDelete(context);
            }
            return null;
        }

        private RemoveToDoItemAsyncTask(Tech149ToDoItem toDoItem) {
            mToDoItem = toDoItem;
        }
    }

    /**
     * Writes items as child events of mParentEvent off the main thread, creating a child for each
     * item that has none and updating the existing ones.
     */
    private static class SaveToDoItemsAsyncTask extends AsyncTask<Context, Void, Void> {
        final Tech149Event mParentEvent;
        final List<Tech149ToDoItem> mToDoItems;

        @Override
        protected Void doInBackground(Context... params) {
            final Context context = params[0];
            if (mToDoItems == null || mParentEvent == null) {
                return null;
            }

            long userId = mParentEvent.getUserId();
            long parentId = mParentEvent.getCacheId();

            for (Tech149ToDoItem toDoItem : mToDoItems) {
                // Find the Tech149Event child instance that belongs to the ToDo Tech149ToDoItem.
                long cacheId = toDoItem.getCacheId();
                // A cache id of -1 means the item was never stored (the field's initial value), so
                // no lookup is made and a new child is built below.
                Tech149Event childEvent = cacheId == -1L ? null :
                        Tech149Event.getByCacheId(context, userId, cacheId);

                // Make a new child event instance if there is not one.
                if (childEvent == null) {
                    // New child events get a fixed all-day date in UTC.
                    childEvent = new Tech149Event(userId, 3, -5708016000000L);
                    // The subtype, reminder type and source copied from the parent are set only on
                    // creation; an existing child keeps its own values.
                    childEvent.setSubType(32);
                    childEvent.setParentId(mParentEvent.getCacheId());
                    childEvent.setCalId(mParentEvent.getCalId());
                    childEvent.setSource(mParentEvent.getSource());
                    // The end is 86,400,000 ms (one day) after the start passed to the
                    // constructor, giving the one-day all-day span.
                    childEvent.setDTEnd(-5707929600000L);
                    childEvent.setEventTimeZone("UTC");
                    childEvent.setAllDay(true);
                    childEvent.setReminderType(-1);
                } else if (childEvent.getParentId() != parentId) {
                    DebugLog.log(DebugLog.LogCategory.LIFECYCLE, TAG, "saveAsync childParentId=" +
                            childEvent.getParentId() + " parentId=" + parentId);
                    continue;
                }

                // Apply the ToDo Tech149ToDoItem details to the child instance.
                childEvent.setTitle(toDoItem.getName());
                childEvent.setDescription(toDoItem.getDescription());
                // 128 is the same value isCompleted tests; any other item status is stored on the
                // child as 16.
                childEvent.setStatus(toDoItem.isCompleted() ? 128 : 16);

                // Save the ToDo Tech149ToDoItem, which may be new or an update.
                if (childEvent.isModified()) {
                    childEvent.commit(context, userId);
                }
            }

            return null;
        }

        private SaveToDoItemsAsyncTask(Tech149Event parentEvent, List<Tech149ToDoItem> toDoItems) {
            mParentEvent = parentEvent;
            mToDoItems = toDoItems;
        }
    }

    /**
     * -1 marks an item that has no stored row or child event yet; updateInDatabase and the async
     * save both test for it.
     */
    private long mCacheId = -1L;
    /**
     * Key that stays stable across edits: "new_<millis>_<sequence>" for items made in memory,
     * "cacheId_<id>" for loaded ones.
     */
    private String mEditId;
    private long mUserId;
    private long mEventId;
    /**
     * Filled only from child events; toContentValues and toJson never write it, so only the
     * child-event path keeps it.
     */
    private String mDescription = null;
    private String mName;
    private int mStatus;
    private int mColor;
    private int mSortOrder;
    private long mUpdateTimestamp;
    private long mUpdateUserId;

    /**
     * Appended to the time in new edit ids so two items created in the same millisecond still get
     * different ids, e.g. "new_1000_0" and "new_1000_1".
     */
    private static int sNewSequenceId;

    /**
     * The clear runs before the null check, so a null or empty array removes every stored item of
     * the event. Entries that are null or have an empty name are skipped; missing status becomes
     * 0, and missing color, sort order, timestamp and user id become -1.
     */
    public static void replaceToDoItems(Context context, long userId, long eventId, JSONArray jsonTodoItems) {
        // Replace any items previously stored for the event.
        clearToDoItems(context, userId, eventId);

        // Store the ToDo items in the database.
        if (jsonTodoItems == null || jsonTodoItems.length() == 0) {
            return;
        }

        // Rows are collected in the bulk context and handed over by the flushIfNeeded call after
        // the loop, which must stay after it.
        BulkInsertContext bulkOp = new BulkInsertContext(context, EventsContract.TodoItemsContract.defaultUri, "todo_items");
        int length = jsonTodoItems.length();
        for (int i = 0; i < length; ++i) {
            JSONObject jsonTodoItem = JsonUtils.getJsonObjectAt(jsonTodoItems, i);
            if (jsonTodoItem == null) {
                continue;
            }

            String name = JsonUtils.getString(jsonTodoItem, "name");
            if (Utility.isEmpty(name)) {
                continue;
            }

            int status = JsonUtils.getInt(jsonTodoItem, "status", 0);
            int color = JsonUtils.getInt(jsonTodoItem, "color", -1);
            int sortOrder = JsonUtils.getInt(jsonTodoItem, "sort_order", -1);
            long updateTimestamp = JsonUtils.getLong(jsonTodoItem, "update_timestamp", -1L);
            long updateUserId = JsonUtils.getLong(jsonTodoItem, "update_user_id", -1L);

            ContentValues cv = new ContentValues();
            cv.put("user_id", userId);
            cv.put("event_id", eventId);
            cv.put("name", name);
            cv.put("status", status);
            cv.put("sort_order", sortOrder);
            cv.put("color", color);
            cv.put("update_timestamp", updateTimestamp);
            cv.put("update_user_id", updateUserId);
            bulkOp.add(cv);
        }

        bulkOp.flushIfNeeded();
    }

    /**
     * Replaces the stored ToDo items of the event with the supplied ones. Items of Google Tasks
     * calendars are saved as child events in the background.
     */
    public static void saveToDoItems(Context context, Tech149Event parentEvent, List<Tech149ToDoItem> toDoItems) {
        // A null parent returns before any clear, so nothing stored changes.
        if (parentEvent == null) {
            return;
        }

        boolean isGoogleTasks = Tech149Calendar.isGoogleTodoCalendar(parentEvent.getCalendar(context));
        long userId = parentEvent.getUserId();
        long eventId = parentEvent.getCacheId();

        // Unlike the table path, no clear happens here: children absent from the list stay in
        // place and are removed only through remove().
        if (isGoogleTasks) {
            // Google Tasks items are stored as child events.
            saveToDoItemsAsync(context, parentEvent, toDoItems);
            return;
        }

        // Replace the stored items with the supplied ones.
        clearToDoItems(context, userId, eventId);
        if (toDoItems == null || toDoItems.isEmpty()) {
            return;
        }

        BulkInsertContext bulkOp = new BulkInsertContext(context, EventsContract.TodoItemsContract.defaultUri, "todo_items");
        for (Tech149ToDoItem toDoItem : toDoItems) {
            // Each item's user and event ids are overwritten on the caller's objects so every row
            // attaches to this parent, even for items loaded from another event.
            toDoItem.mUserId = userId;
            toDoItem.mEventId = eventId;
            ContentValues cv = toDoItem.toContentValues();
            bulkOp.add(cv);
        }

        bulkOp.flushIfNeeded();
    }

    /**
     * The method returns before the task runs; on the thread pool the task may overlap other saves
     * or removals.
     */
    private static void saveToDoItemsAsync(Context context, Tech149Event parentEvent, List<Tech149ToDoItem> toDoItems) {
        new SaveToDoItemsAsyncTask(parentEvent, toDoItems).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, context);
    }

    private ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("user_id", mUserId);
        cv.put("event_id", mEventId);
        Utility.putValueIfNotEmpty(cv, "name", mName);
        cv.put("status", mStatus);
        cv.put("sort_order", mSortOrder);
        cv.put("color", mColor);
        cv.put("update_timestamp", mUpdateTimestamp);
        cv.put("update_user_id", mUpdateUserId);
        return cv;
    }

    private static void clearToDoItems(Context context, long userId, long eventId) {
        final String where = "" +
                "user_id" + "=? AND " +
                "event_id" + "=? ";
        final String[] whereArgs = new String[]{String.valueOf(userId), String.valueOf(eventId)};
        int afc = context.getContentResolver().delete(EventsContract.TodoItemsContract.defaultUri,
                where, whereArgs);
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, TAG, "clearToDoItems afc=" + afc);
    }

    /**
     * Resolves the parent first; if no event has that cache id, loadToDoItems returns an empty
     * list.
     */
    public static List<Tech149ToDoItem> loadToDoItemsByIds(Context context, long userId, long eventId) {
        Tech149Event parentEvent = Tech149Event.getByCacheId(context, userId, eventId);
        return loadToDoItems(context, parentEvent);
    }

    /**
     * A null parent gives an empty, modifiable list instead of null.
     */
    public static List<Tech149ToDoItem> loadToDoItems(Context context, Tech149Event parentEvent) {
        if (parentEvent == null) {
            return new ArrayList<>();
        }

        boolean isGoogleTasks = Tech149Calendar.isGoogleTodoCalendar(parentEvent.getCalendar(context));
        long userId = parentEvent.getUserId();
        long eventId = parentEvent.getCacheId();

        // Load Google Task items as child events.
        if (isGoogleTasks) {
            return loadChildToDoItems(context, userId, eventId);
        }

        // Load other items from the ToDo items table.
        return loadEventToDoItems(context, userId, eventId);
    }

    /**
     * A parent id of 0 or less returns an empty list without querying. Children with deleted equal
     * to 1 are excluded, and the rest come in ascending position order, which becomes each item's
     * sort order.
     */
    private static List<Tech149ToDoItem> loadChildToDoItems(Context context, long userId, long parentId) {
        List<Tech149ToDoItem> result = new ArrayList<>();
        if (parentId <= 0L) {
            return result;
        }

        Cursor cursor = null;
        String where = "user_id" + "=? AND " +
                "parent_id" + "=? AND " +
                "deleted" + "<>? ";
        String[] whereArgs = new String[]{
                String.valueOf(userId),
                String.valueOf(parentId),
                "1"};
        try {
            cursor = context.getContentResolver().query(EventsContract.defaultUri, Tech149Event.sEventProjection,
                    where, whereArgs, "position ASC");
            while (cursor != null && cursor.moveToNext()) {
                Tech149Event childEvent = new Tech149Event(cursor);
                Tech149ToDoItem toDoItem = new Tech149ToDoItem(parentId, childEvent);
                result.add(toDoItem);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Rows are returned in ascending sort_order; a null cursor yields an empty list.
     */
    private static List<Tech149ToDoItem> loadEventToDoItems(Context context, long userId, long eventId) {
        List<Tech149ToDoItem> result = new ArrayList<>();
        String where = "" +
                "user_id" + "=? AND " +
                "event_id" + "=? ";
        String[] whereArgs = new String[]{String.valueOf(userId), String.valueOf(eventId)};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(EventsContract.TodoItemsContract.defaultUri, sProjection,
                    where, whereArgs, "sort_order ASC");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    result.add(new Tech149ToDoItem(cursor));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    private Tech149ToDoItem() {
    }

    /**
     * Creates an unsaved item: cache id stays -1, user and event ids stay 0 until saveToDoItems
     * sets them, and the name stays null until rename.
     */
    public Tech149ToDoItem(long userId) {
        // Give the new item a unique edit id.
        mEditId = "new_" + System.currentTimeMillis() + "_" + sNewSequenceId++;
        mStatus = 0;
        mUpdateTimestamp = System.currentTimeMillis();
        mUpdateUserId = userId;
    }

    /**
     * Each field is read by column name, so the cursor must carry every column of sProjection.
     */
    private Tech149ToDoItem(Cursor cursor) {
        mCacheId = cursor.getLong(cursor.getColumnIndex("_id"));
        mEditId = "cacheId_" + cursor.getLong(cursor.getColumnIndex("_id"));
        mUserId = cursor.getLong(cursor.getColumnIndex("user_id"));
        mEventId = cursor.getLong(cursor.getColumnIndex("event_id"));
        mName = cursor.getString(cursor.getColumnIndex("name"));
        mStatus = cursor.getInt(cursor.getColumnIndex("status"));
        mColor = cursor.getInt(cursor.getColumnIndex("color"));
        mSortOrder = cursor.getInt(cursor.getColumnIndex("sort_order"));
        mUpdateTimestamp = cursor.getLong(cursor.getColumnIndex("update_timestamp"));
        mUpdateUserId = cursor.getLong(cursor.getColumnIndex("update_user_id"));
    }

    /**
     * The timestamp is set to the load time, not to a stored value, and the owner of the child
     * event becomes the update user.
     */
    private Tech149ToDoItem(long parentId, Tech149Event childEvent) {
        mCacheId = childEvent.getCacheId();
        mEditId = "cacheId_" + mCacheId;
        mUserId = childEvent.getUserId();
        mEventId = parentId;
        mName = childEvent.getTitle();
        mDescription = childEvent.getDescription();
        mStatus = childEvent.getStatus();
        mColor = childEvent.getColor();
        mSortOrder = childEvent.getPosition();
        mUpdateTimestamp = System.currentTimeMillis();
        mUpdateUserId = childEvent.getOwnerUserId();
    }

    /**
     * Goes through the public constructor, so the copy gets a fresh edit id and cache id -1 and is
     * saved as a new item. The source's user id lands in mUpdateUserId, while mUserId stays 0.
     */
    public Tech149ToDoItem(Tech149ToDoItem other) {
        this(other.mUserId);
        mName = other.mName;
        mDescription = other.mDescription;
        mStatus = other.mStatus;
        mColor = other.mColor;
        mSortOrder = other.mSortOrder;
    }

    /**
     * Runs in the background and acts only on child events; table rows go only when saveToDoItems
     * or replaceToDoItems replaces them.
     */
    public void remove(Context context) {
        new RemoveToDoItemAsyncTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
    }

    public void setCompleted(long userId) {
        mStatus = 128;
        mUpdateTimestamp = System.currentTimeMillis();
        mUpdateUserId = userId;
    }

    public void rename(long userId, String renamed) {
        mName = renamed;
        mUpdateTimestamp = System.currentTimeMillis();
        mUpdateUserId = userId;
    }

    public void setSortOrder(int sortOrder) {
        mSortOrder = sortOrder;
    }

    /**
     * Status 128 becomes 0; any other value, e.g. 16 read from a child event, becomes 128.
     */
    public void toggleCompleted(long userId) {
        if (isCompleted()) {
            mStatus = 0;
        } else {
            mStatus = 128;
        }
        mUpdateTimestamp = System.currentTimeMillis();
        mUpdateUserId = userId;
    }

    public void updateInDatabase(Context context) {
        if (mCacheId != -1L) {
            Uri uri = ContentUris.withAppendedId(EventsContract.TodoItemsContract.defaultUri, mCacheId);
            context.getContentResolver().update(uri, toContentValues(), null, null);
        }
    }

    /**
     * Only name, status, color, sort order and the update fields are written; ids and description
     * are left out.
     */
    public JSONObject toJson() {
        JSONObject jsonTodoItem = new JSONObject();
        JsonUtils.putString(jsonTodoItem, "name", mName);
        JsonUtils.putInt(jsonTodoItem, "status", mStatus);
        JsonUtils.putInt(jsonTodoItem, "color", mColor);
        JsonUtils.putInt(jsonTodoItem, "sort_order", mSortOrder);
        JsonUtils.putLong(jsonTodoItem, "update_timestamp", mUpdateTimestamp);
        JsonUtils.putLong(jsonTodoItem, "update_user_Id", mUpdateUserId);
        return jsonTodoItem;
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Getters

    public long getCacheId() {
        return mCacheId;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getEditId() {
        return mEditId;
    }

    public String getName() {
        return mName;
    }

    public long getUpdateUserId() {
        return mUpdateUserId;
    }

    public boolean isCompleted() {
        return (mStatus == 128);
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match createFromParcel field for field. A null name or description
        // is written as "", so after a round trip it reads back as "" and not null.
        dest.writeLong(mCacheId);
        dest.writeString(mEditId);
        dest.writeLong(mUserId);
        dest.writeLong(mEventId);
        dest.writeString(mName != null ? mName : "");
        dest.writeString(mDescription != null ? mDescription : "");
        dest.writeInt(mStatus);
        dest.writeInt(mColor);
        dest.writeInt(mSortOrder);
        dest.writeLong(mUpdateTimestamp);
        dest.writeLong(mUpdateUserId);
    }

    public static final Creator<Tech149ToDoItem> CREATOR = new Creator<Tech149ToDoItem>() {
        @Override
        public Tech149ToDoItem createFromParcel(Parcel source) {
            // Uses the private no-argument constructor, so no new edit id is made and the sequence
            // counter is not advanced.
            Tech149ToDoItem toDoItem = new Tech149ToDoItem();
            toDoItem.mCacheId = source.readLong();
            toDoItem.mEditId = source.readString();
            toDoItem.mUserId = source.readLong();
            toDoItem.mEventId = source.readLong();
            toDoItem.mName = source.readString();
            toDoItem.mDescription = source.readString();
            toDoItem.mStatus = source.readInt();
            toDoItem.mColor = source.readInt();
            toDoItem.mSortOrder = source.readInt();
            toDoItem.mUpdateTimestamp = source.readLong();
            toDoItem.mUpdateUserId = source.readLong();
            return toDoItem;
        }

        @Override
        public Tech149ToDoItem[] newArray(int size) {
            return new Tech149ToDoItem[size];
        }
    };
}
