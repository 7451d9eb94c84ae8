package com.oblavia.android.apps.live.model;

import android.content.Context;
import android.net.Uri;

import com.oblavia.android.apps.live.framework.DebugLog;

/**
 * Base class for model data.
 */
public abstract class Tech149Data {

    static final String TAG = "Tech149Data";

    /**
     * Perform a hard delete of all deleted records belonging to the given user.
     */
    public static int deleteRecordsForUser(Context context, Uri uri, long userId) {
        if (userId <= 0) {
            throw new IllegalArgumentException("Invalid userId provided.");
        }
        
        String selection = "user_id" + "=? AND " + "deleted" + "=?";
        String[] selectionArgs = {String.valueOf(userId), "1"};
        // Returns the number of rows removed; nothing is logged when it is 0.
        int deletedRows = context.getContentResolver().delete(uri, selection, selectionArgs);
        if(deletedRows > 0){
            DebugLog.log(DebugLog.LogCategory.DATA, TAG, "Hard deleted "+deletedRows+" records from: "+uri);
        }
        return deletedRows;
    }

}
