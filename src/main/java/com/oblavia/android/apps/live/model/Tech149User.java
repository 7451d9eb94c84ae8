/*
 * Holds one app user's profile and keeps it in step with a local content provider table and a
 * remote graph service. Rows come in through findByMasterId (via the Cursor constructor) or from
 * server JSON in updateCache, which decides whether to insert or update the local row. Both write
 * paths share toContentValues, which also builds the payload for pushToServer. Server calls run
 * asynchronously and report back through onServerUpdateResponse, which publishes a success flag on
 * the event bus. mCacheId links an instance to its local row and stays -1 until an insert or
 * lookup sets it; the object also travels between components as a Parcelable.
 */
package com.oblavia.android.apps.live.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.HttpGraphClient;
import com.oblavia.android.apps.live.framework.HttpGraphRequest;
import com.oblavia.android.apps.live.framework.HttpGraphResponse2;
import com.oblavia.android.apps.live.framework.JsonUtils;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.provider.UserContract;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Mutable user model; timestamp fields use -1 for unset, except the birthday, which uses
 * NO_BIRTHDAY.
 */
public class Tech149User implements Parcelable{
	
	/**
	 * Bundle key under which onServerUpdateResponse stores the success flag of a server call.
	 */
	public final static String USER_CHANGE_STATUS = "tech149User_changeStatus";
	public final static String USER_REQUEST = "request";
	public final static String REQUEST_TRIAL_CONVERT = "convertTrialUser";
	
	static final String TAG = "Tech149User";
	/**
	 * Suffix of e-mail addresses that isTrial treats as trial accounts.
	 */
	private static final String TRIAL_DOMAIN = "@android_ids.trial.appvendor.example";
	
    /**
     * mCacheId is the local provider row id (-1 until inserted or loaded); mMasterId is the
     * server-side id that updateCache requires and findByMasterId searches by.
     */
    private long mCacheId, mMasterId;

    private int mActivationState;

    private long mCreationTimeStamp, mUpdateTimeStamp, mLastSessionTimeStamp;
    private String mTimeZone, mLocale, mAppId, mDeviceInfo;
    
    private String mFullName, mFirstName, mLastName, mHometown;
    /**
     * Starts at the NO_BIRTHDAY sentinel, the same fallback updateCache uses when the JSON has no
     * birthday.
     */
    private long mBirthday=NO_BIRTHDAY;

    private String mPictureUrlString;

    private String mEMail;
    private String mPassword;

    /**
     * Builds a fresh, unsaved user stamped with the device's current time zone, locale, build
     * number and device description. The creation and update timestamps come from one clock read,
     * so they start equal, and both ids stay -1 until the row is stored or looked up.
     */
    public Tech149User(){
    	mCacheId = -1;
        mMasterId = -1;
        mActivationState = 0;
        mCreationTimeStamp = mUpdateTimeStamp = Calendar.getInstance().getTimeInMillis();
        mLastSessionTimeStamp = -1;
        mTimeZone = TimeZone.getDefault().getID();
        mLocale = Locale.getDefault().toString();
        mAppId = AppConfig.getBuildNumber();
        mDeviceInfo = Utility.getDeviceInfoString();
    }

    
	public long getCreationTimeStamp(){
        return mCreationTimeStamp;
    }
	public long getMasterId(){
        return mMasterId;
    }
	
	public void setEMail(String eMail){
        mEMail = eMail;
    }
	public String getEMail(){
        return mEMail;
    }

    public void setBirthday(long epochMilis){
        mBirthday = epochMilis;
    }
    
    public long getBirthday(){
        return mBirthday;
    }

    /**
     * Returns false for an empty or missing address, so users without an e-mail never count as
     * trial; otherwise only the TRIAL_DOMAIN suffix decides.
     */
    public boolean isTrial() {
        if (Utility.isEmpty(mEMail))
            return false;

        return mEMail.endsWith(TRIAL_DOMAIN);
    }
    
	public void setFullName(String fullName){
        mFullName = fullName;
    }

    public String getFullName(){
        return mFullName;
    }
    
    public void setPassword(String pass){
        mPassword = pass;
    }

    public void setFirstName(String firstName){
        mFirstName = firstName;
    }

    public String getFirstName(){
        return mFirstName;
    }

    public void setLastName(String lastName){
        mLastName = lastName;
    }

    public String getLastName(){
        return mLastName;
    }

    public void setPictureUrlString(String pictureUrlString){
        mPictureUrlString = pictureUrlString;
    }

    public String getPictureUrlString(){
        return mPictureUrlString;
    }
    
    public String getAppId(){ return mAppId; }
	
	public void setUpdateTimeStamp(long timestamp){
        mUpdateTimeStamp = timestamp;
    }
	
	/**
	 * Shared callback for pushToServer and changePassword. It does not touch this object's fields
	 * and only publishes whether HttpGraphResponse2.isValid accepted the response, so listeners of
	 * event_userChange must read the result from the bundle.
	 */
	private void onServerUpdateResponse(HttpGraphResponse2 response){
        boolean success = HttpGraphResponse2.isValid(response, 7, false);
        
        Bundle eventData = new Bundle();
        eventData.putBoolean(USER_CHANGE_STATUS, success);
        
        EventBus.publish("event_userChange", eventData);

        DebugLog.log(DebugLog.LogCategory.DATA, TAG, "processServerUserUpdateResponse: succ=" + success + " localId=" + mCacheId);
    }
	
	/**
	 * Reads every column by name, so the cursor must come from a query that includes all of
	 * sProjection's columns. It reads the current row and does not move the cursor.
	 */
	private Tech149User(Cursor cursor) {
        this.mCacheId = cursor.getInt(cursor.getColumnIndex("_id"));
        mMasterId = cursor.getLong(cursor.getColumnIndex("master_id"));
        mFullName = cursor.getString(cursor.getColumnIndex("fullname"));
        mFirstName = cursor.getString(cursor.getColumnIndex("firstname"));
        mLastName = cursor.getString(cursor.getColumnIndex("lastname"));
        mBirthday = cursor.getLong(cursor.getColumnIndex("birthday"));
        mHometown = cursor.getString(cursor.getColumnIndex("hometown"));
        mEMail = cursor.getString(cursor.getColumnIndex("email"));
        mPassword = cursor.getString(cursor.getColumnIndex("password"));
        mPictureUrlString = cursor.getString(cursor.getColumnIndex("picture_url"));
        mCreationTimeStamp = cursor.getLong(cursor.getColumnIndex("creation_timestamp"));
        mUpdateTimeStamp = cursor.getLong(cursor.getColumnIndex("update_timestamp"));
        mLastSessionTimeStamp = cursor.getLong(cursor.getColumnIndex("lastsession_timestamp"));
        mActivationState = cursor.getInt(cursor.getColumnIndex("activation_state"));
        mLocale = cursor.getString(cursor.getColumnIndex("locale"));
        mTimeZone = cursor.getString(cursor.getColumnIndex("timezone"));
        mAppId = cursor.getString(cursor.getColumnIndex("appid"));
        mDeviceInfo = cursor.getString(cursor.getColumnIndex("device"));
    }
	
	/**
	 * Column list used by findByMasterId; it must stay in step with the Cursor constructor, which
	 * looks up each of these names.
	 */
	private final static String[] sProjection = new String[]{
            "_id",
            "master_id", 
            "fullname",
            "firstname", 
            "lastname", 
            "birthday",
            "hometown",
            "email", 
            "password",
            "picture_url",
            "creation_timestamp",
            "update_timestamp",
            "lastsession_timestamp",
            "activation_state",
            "locale",
            "timezone",
            "device",
            "appid"
    };


    /**
     * Returns the first row whose master_id matches, or null when the query yields no cursor or no
     * rows. The finally block closes the cursor even on the early returns.
     */
    public static Tech149User findByMasterId(Context context, long masterId){
        String[] selectionArgs = new String[]{String.valueOf(masterId)};
        String selection = "master_id=?";

        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;

        try {
            cursor = cr.query(UserContract.defaultUri, sProjection, selection, selectionArgs, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    Tech149User u = new Tech149User(cursor);
                    return u;
                }
                else
                    return null;
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Writes this user as a new row and records the id parsed from the returned Uri. A null Uri
     * leaves mCacheId at -1, which makes a later updateUser a no-op.
     */
    private long insertUser(Context context){
        DebugLog.log(DebugLog.LogCategory.DATA, TAG, "Inserting new user:" + mEMail);

        ContentValues zv = toContentValues(context);

        ContentResolver cr = context.getContentResolver();
        Uri newUserUri = cr.insert(UserContract.defaultUri, zv);

        if (newUserUri == null) {
            mCacheId = -1;
        }
        else {
            mCacheId = ContentUris.parseId(newUserUri);
        }

        return mCacheId;
    }

    /**
     * Counts rows by querying only _id. Returns -1 when the query throws or yields no cursor, so
     * callers must not read -1 as zero users.
     */
    public static int countUsers(Context context){
        String[] p = new String[]{ "_id" };
        Uri smsListUri = UserContract.defaultUri;

        Cursor cursor = null;
        int count = -1;
        try {
            cursor = context.getContentResolver().query(smsListUri, p, null, null, null);
            if (cursor != null) {
                count = cursor.getCount();
            }
        } catch (Exception e){
            DebugLog.log(DebugLog.LogCategory.DATA, TAG, "getCount: EXCEPTION: " + e);
            return -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }
    
    /**
     * Does nothing for a user with no local row (mCacheId -1); otherwise it overwrites that row by
     * id with toContentValues.
     */
    public void updateUser(Context context){
    	if(mCacheId==-1) return;
    	
    	ContentValues zv = toContentValues(context);

        ContentResolver cr = context.getContentResolver();
        Uri userUri = ContentUris.withAppendedId(UserContract.defaultUri, mCacheId);
        cr.update(userUri, zv, null, null);

        DebugLog.log(DebugLog.LogCategory.DATA, TAG, "Updated user with Id=" + mCacheId);
    }
    
    /**
     * Merges a server JSON object into this instance and the local cache. It first looks up any
     * local row with the same master_id to get its id and stored update_timestamp, then copies the
     * JSON fields into memory, then writes to the provider only when the server's timestamp is
     * newer. The password is not read from the JSON, so mPassword keeps its previous value.
     */
    public void updateCache(Context context, JSONObject o){
        long localId = -1;
        long storedUpdateTimeStamp = -1;
        long masterId = JsonUtils.getLong(o, "master_id", -1);
        long updateTimeStamp = JsonUtils.getLong(o, "update_timestamp", -1);

        // A master_id is required because the local row is matched by it; a missing key yields -1
        // and aborts before any query.
        if (masterId == -1)
            throw new IllegalStateException("updateCache received Master_ID -1.");

        Uri userListUri = UserContract.defaultUri;
        String[] projection = new String[]{"_id", "update_timestamp"};

        String sel = "";
        sel += "master_id";

        String whereClause = sel + "=?";
        String[] params = {Long.toString(masterId)};

        Cursor c = null;
        try {
            c = context.getContentResolver().query(userListUri, projection, whereClause, params, null);
            if (c.getCount() > 0){
                c.moveToFirst();
                localId = c.getInt(c.getColumnIndex("_id"));
                storedUpdateTimeStamp = c.getLong(c.getColumnIndex("update_timestamp"));
            }
        }
        finally {
            if (c != null)
                c.close();
        }
        
        // Fields are replaced even when the write below is skipped, so the in-memory copy can
        // differ from the cached row. Example: with a stored stamp of 200 and an incoming stamp of
        // 150, the row is left alone but this object now holds the incoming data.
        mCacheId = localId;
        mMasterId = masterId;
        mFullName = JsonUtils.getString(o, "fullname");
        mFirstName = JsonUtils.getString(o, "firstname");
        mLastName = JsonUtils.getString(o, "lastname");
        mBirthday = JsonUtils.getLong(o, "birthday", NO_BIRTHDAY);
        mHometown = JsonUtils.getString(o, "hometown");
        mEMail = JsonUtils.getString(o, "email");
        mPictureUrlString = JsonUtils.getString(o, "picture_url");
        mActivationState = JsonUtils.getInt(o, "activation_state", 0);
        mCreationTimeStamp = JsonUtils.getLong(o, "creation_timestamp" , -1);
        mUpdateTimeStamp = updateTimeStamp;
        mLastSessionTimeStamp = JsonUtils.getLong(o, "lastsession_timestamp", -1);
        mTimeZone = JsonUtils.getString(o, "timezone");
        mLocale = JsonUtils.getString(o, "locale");
        mAppId = JsonUtils.getString(o, "appid");
        mDeviceInfo = JsonUtils.getString(o, "device");

        // The cached row is only written when the server's copy is newer.
        if (storedUpdateTimeStamp >= updateTimeStamp)
            return;

        // Reached only when the incoming stamp beats the stored one. With no local row the stored
        // stamp is -1, so any incoming stamp of 0 or more gets here and inserts, while a JSON
        // without update_timestamp (also -1) never does.
        if (localId != -1)
            updateUser(context);
        else
            insertUser(context);
    }
    
    /**
     * Stamps the update time with now before building the payload, so the payload carries the new
     * time. This object keeps that stamp, although no local row is written here; the result
     * arrives through onServerUpdateResponse.
     */
    public void pushToServer(final Context context) {

        this.setUpdateTimeStamp(Calendar.getInstance().getTimeInMillis());

        ContentValues payload = toContentValues(context);

        HttpGraphRequest req = new HttpGraphRequest(7, payload);
        req.setCallback(new HttpGraphRequest.ResponseCallback() {
            @Override
            public void onResponse(HttpGraphResponse2 response) {
                onServerUpdateResponse(response);
            }
        });

        HttpGraphClient.submitAsync(req);
	}
    
    /**
     * Used both for the provider writes and as the server payload. Numeric fields are always put,
     * so -1 and NO_BIRTHDAY values are sent as they are, while string fields go through
     * Utility.putValueIfNotEmpty. The Context parameter is not used.
     */
    public ContentValues toContentValues(Context context) {
        ContentValues values = new ContentValues();
        values.put("master_id", mMasterId);

        Utility.putValueIfNotEmpty(values, "fullname", mFullName);
        Utility.putValueIfNotEmpty(values, "firstname", mFirstName);
        Utility.putValueIfNotEmpty(values, "lastname", mLastName);
        values.put("birthday", mBirthday);
        Utility.putValueIfNotEmpty(values, "hometown", mHometown);
        Utility.putValueIfNotEmpty(values, "email", mEMail);
        Utility.putValueIfNotEmpty(values, "password", mPassword);
        Utility.putValueIfNotEmpty(values, "picture_url", mPictureUrlString);
        values.put("creation_timestamp", mCreationTimeStamp);
        values.put("update_timestamp", mUpdateTimeStamp);
        values.put("lastsession_timestamp", mLastSessionTimeStamp);
        values.put("activation_state", mActivationState);
        Utility.putValueIfNotEmpty(values, "locale", mLocale);
        Utility.putValueIfNotEmpty(values, "timezone", mTimeZone);
        Utility.putValueIfNotEmpty(values, "device", mDeviceInfo);
        Utility.putValueIfNotEmpty(values, "appid", mAppId);

        return values;
    }
    
    /**
     * Silently returns when either password is empty. Sends both passwords to the server but does
     * not change mPassword, so the local copy keeps the old value whatever the response.
     */
    public void changePassword(String currentPassword, String newPassword){
        if (Utility.isEmpty(currentPassword) || Utility.isEmpty(newPassword))
            return;

        ContentValues payload = new ContentValues();
        payload.put("password", currentPassword);
        payload.put("new_password", newPassword);

        HttpGraphRequest req = new HttpGraphRequest(7, payload);
        req.setCallback(new HttpGraphRequest.ResponseCallback() {
            @Override
            public void onResponse(HttpGraphResponse2 response) {
                onServerUpdateResponse(response);
            }
        });

        HttpGraphClient.submitAsync(req);
    }
    
    /**
     * Sentinel epoch-millisecond value for an unknown birthday, used as the field default and as
     * the fallback in updateCache.
     */
    public static final long NO_BIRTHDAY = -5711731200000L;
    
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Fields are written in a fixed order that createFromParcel must read back in the same order.
	 * Null strings are written as empty strings, so a null field arrives as an empty one after the
	 * round trip.
	 */
	@Override
	public void writeToParcel(Parcel out, int arg1) {
		out.writeLong(mCacheId);
		out.writeLong(mMasterId);
		out.writeString((mFullName == null) ? "" : mFullName);
		out.writeString((mFirstName == null) ? "" : mFirstName);
		out.writeString((mLastName == null) ? "" : mLastName);
		out.writeLong(mBirthday);
		out.writeString((mHometown == null) ? "" : mHometown);
		out.writeString((mEMail == null) ? "" : mEMail);
		out.writeString((mPassword == null) ? "" : mPassword);
		out.writeString((mPictureUrlString == null) ? "" : mPictureUrlString);
		out.writeInt(mActivationState);
		out.writeLong(mCreationTimeStamp);
		out.writeLong(mUpdateTimeStamp);
		out.writeLong(mLastSessionTimeStamp);
		out.writeString((mTimeZone == null) ? "" : mTimeZone);
		out.writeString((mLocale == null) ? "" : mLocale);
		out.writeString((mAppId == null) ? "" : mAppId);
		out.writeString((mDeviceInfo == null) ? "" : mDeviceInfo);
	}
	
	public static final Parcelable.Creator<Tech149User> CREATOR = new Parcelable.Creator<Tech149User>() {
		@Override
		public Tech149User createFromParcel(Parcel in) {
			// The no-argument constructor first fills defaults from the current device, but every
			// one of those fields is overwritten by the reads below.
			Tech149User u = new Tech149User();
			u.mCacheId = in.readLong();
			u.mMasterId = in.readLong();
			u.mFullName = in.readString();
			u.mFirstName = in.readString();
			u.mLastName = in.readString();
			u.mBirthday = in.readLong();
			u.mHometown = in.readString();
			u.mEMail = in.readString();
			u.mPassword = in.readString();
			u.mPictureUrlString = in.readString();
			u.mActivationState = in.readInt();
			u.mCreationTimeStamp = in.readLong();
			u.mUpdateTimeStamp = in.readLong();
			u.mLastSessionTimeStamp = in.readLong();
			u.mTimeZone = in.readString();
			u.mLocale = in.readString();
			u.mAppId = in.readString();
			u.mDeviceInfo = in.readString();
			return u;
		}

		@Override
		public Tech149User[] newArray(int size) {
			return new Tech149User[size];
		}
	};

}
