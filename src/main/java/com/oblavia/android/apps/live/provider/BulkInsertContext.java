/*
 * Buffers ContentValues rows for one table and sends them to a content provider in batches through
 * ContentResolver.call with the method name "bulkInsert". add fills a fixed 300-slot array and
 * sends it as soon as it is full. flushIfNeeded sends any partial batch, so callers need to call
 * it when they are done, or up to 299 rows stay unsent. Each send packs the row count and the
 * whole array, unused null slots included, into a Bundle; clear then nulls every slot and resets
 * count to zero.
 */
package com.oblavia.android.apps.live.provider;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;

import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;

public class BulkInsertContext {

	private static final int BULK_INSERT_COUNT = 300;
	
	private Context context;
	private ContentValues[] buffer = null;
	Uri uri = null;
	String tableName = null;
	int count;
	private long createdTime;

	public BulkInsertContext(Context context, Uri uri, String tableName) {
		this.context = context;
		this.uri = uri;
		this.tableName = tableName;
		this.buffer = new ContentValues[BULK_INSERT_COUNT];
		this.count = 0;
		this.createdTime = System.currentTimeMillis();
	}

	private void clear() {
		for (int i = 0; i < BULK_INSERT_COUNT; i++)
			buffer[i] = null;

		count = 0;
	}

	private void logBundle(Bundle bundle) {
		Parcel parcel = Parcel.obtain();
		bundle.writeToParcel(parcel, 0);
		DebugLog.log(DebugLog.LogCategory.DATA, "BulkInsertContext", "tableName=" + tableName + " dataSize: " + parcel.dataSize());
		parcel.recycle();
	}
	
	private void flush() {
		Bundle bundle = new Bundle();
		bundle.putInt("valCount", count);
		bundle.putParcelableArray("contentValues", buffer);
		if (AppConfig.isCategoryEnabled(DebugLog.LogCategory.EXTDEBUG))
			logBundle(bundle);

		// The provider reports how many rows it took under "numProcessed". When the call returns
		// no Bundle, -1 is logged instead.
		Bundle returnArg = context.getContentResolver().call(uri, "bulkInsert", tableName, bundle);

		int inserted = -1;
		if (returnArg != null)
			inserted = returnArg.getInt("numProcessed");

		DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "BulkInsertContext", "shoot: tableName=" + tableName + " inserted=" + inserted);
	}

    public void flushIfNeeded() {
        if (count == 0) return;

        flush();
        clear();
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void add(ContentValues cv) {
		// No bounds check is needed here, because a full buffer is flushed and cleared within the
		// same call, which keeps count below 300 on entry.
		buffer[count] = cv;
		count++;

		if (count >= BULK_INSERT_COUNT) {
			flush();
			clear();
		}
	}
	
}
