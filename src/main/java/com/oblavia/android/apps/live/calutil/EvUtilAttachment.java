/*
 * Manages event attachments kept as type 3 xprops. startAttachmentPick enforces a limit of three
 * and a purchase check, then opens a content picker with request code 234. createAttachmentProp
 * turns the picked URI into a new prop. startUpload moves a prop from state 0 to 1 and runs
 * AddXPropAsyncTask, which reads the name, size and mime type, rejects files over 10 MB, copies
 * the content into local storage and sets state 2. The task then publishes its result code on
 * EventBus, and showErrorMessage can turn that code into a message.
 */
package com.oblavia.android.apps.live.calutil;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.appcompat.app.AlertDialog;

import com.oblavia.android.apps.live.MainActivity;
import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.framework.AttachmentStorage;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.model.Tech149EventXProp;
import com.oblavia.android.apps.live.widget.ScreenFragment;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class EvUtilAttachment
{
	/**
	 * The count is checked before billing, so an event that already has 3 attachments gets error
	 * -4 even when billing is ready.
	 */
	public static void startAttachmentPick(MainActivity mainActivity, ScreenFragment screenFragment, List<Tech149EventXProp> evXProps)
	{
		// xprop type 3 holds the attachments, at most 3 are allowed
		int attaCnt = Tech149EventXProp.countOfType(evXProps, 3);
		if (attaCnt >= 3)
		{
			showErrorMessage(screenFragment.getContext(), -4);
			return;
		}

		if (!mainActivity.isBillingReady())
		{
			AlertDialog.Builder dialog = new AlertDialog.Builder(mainActivity, DesignTheme.getAlertDialogStyle());
			dialog.setTitle(mainActivity.getString(R.string.titlebar_ProVersion));
			dialog.setMessage(mainActivity.getString(R.string.calEvent_addAttachmentNoPurchase));
			dialog.setCancelable(true);
			dialog.setPositiveButton(R.string.learn_more, new DialogInterface.OnClickListener()
			{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							Bundle args = new Bundle();
							// The "learn more" button asks through EventBus for fragment 62 to be
							// shown; "not now" only dismisses the dialog.
							args.putInt( "MainActivity_fragmentNew", 62);
							EventBus.publish("event_fragment", args);
						}
					});
			dialog.setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener()
			{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							// Nothing
						}
					});
			dialog.create().show();
			return;
		}
		
		// The picker may return any openable document. The chosen URI reaches the fragment's
		// activity result under request code 234 as the intent that createAttachmentProp reads.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");

		Intent chooser = Intent.createChooser(intent, screenFragment.getString(R.string.calEvent_addAttachmentChooserHeader));
		screenFragment.startActivityForResult(chooser, 234);
	}

	public static Tech149EventXProp createAttachmentProp(Tech149Event evSaved, Intent attaResultIntent)
	{
		if (attaResultIntent == null || evSaved == null)
			return null;

		// The data URI is null when no document came back.
		Uri realUri = attaResultIntent.getData();
		
		// maybe user canceled pick
		if (realUri == null)
			return null;
		
		long userId = evSaved.getUserId();
		long eventId = evSaved.getCacheId();
		try
        {
			// The prop starts with an empty name; name, size and mime type are filled in only
			// later, by fillAttachmentMeta during upload. Any exception while building it gives
			// null.
			Tech149EventXProp prop = new Tech149EventXProp(userId, eventId, Tech149EventXProp.TYPE_ATTACHMENT, "");
			prop.setLocalUri( realUri.toString());
			prop.setState(Tech149EventXProp.STATE_NEW);
			return prop;
        }
        catch (Exception e)
        {
	        return null;
        }
	}

	public static String getFileExtension( Tech149EventXProp prop )
	{
		if (prop == null)
			return "";
		
		String fileName = (prop.getName() != null ? prop.getName() : "");
		// Reads the extension from the stored name, for example "report.pdf" gives "pdf"; when
		// none is found it uses the mime type. The result is never null, only possibly empty.
		String fileExt = MimeTypeMap.getFileExtensionFromUrl(fileName);
		
		// no extension in the file name, fall back to the mime type
		if (TextUtils.isEmpty(fileExt))
			fileExt = MimeTypeMap.getSingleton().getExtensionFromMimeType(prop.getMimeType());
		
		return (fileExt != null ? fileExt : "");
	}

	public static void startUpload( Context context, Tech149EventXProp dirtyProp )
	{
		// Only a state 0 prop is started, and it is set to state 1 before the task runs, so a
		// repeated call for the same prop returns without starting a second task.
		if (dirtyProp == null || dirtyProp.getState() != 0)
			return;
		
		// change properties for the dirty prop
		dirtyProp.setState( 1 );
		
		// run the async task
		new AddXPropAsyncTask(dirtyProp).executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, context );
	}
	
	// return true if it tries to open document reader
	public static boolean openAttachment(Context context, Tech149EventXProp attaProp)
	{
		if (attaProp == null)
			return false;
		
		// A null URI from AttachmentStorage ends here with false, before any activity is started.
		Uri uri = AttachmentStorage.getUriForFile( context, attaProp );
		if (uri == null)
			return false;

		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);

			//Give temporary permissions to the activities we haven't granted permissions to
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            intent.setDataAndType(uri, attaProp.getMimeType());
			Utility.grantReadUriPermission(context, intent, uri);
			// startActivity throws when no app can handle the URI and mime type; the exception is
			// logged and false is returned.
			context.startActivity(intent);
			return true;
		}
		catch (Exception e)
		{
			DebugLog.log( DebugLog.LogCategory.LIFECYCLE, "EvUtilAttachment", "open EXCEPTION e=" + e );
			
			return false;
		}
	}

	public static void removeAttachment( Context context, List<Tech149EventXProp> evcProps, String attaEditId)
	{
		if (evcProps == null)
			return;
		
		// Removes only the first prop with a matching edit id. It deletes the prop's data first,
		// then drops it through the iterator so the list can be changed during the loop.
		for (Iterator<Tech149EventXProp> iterator = evcProps.iterator(); iterator.hasNext();)
        {
			Tech149EventXProp eachAtta = iterator.next();
			if (Utility.stringEquals(eachAtta.getEditId(), attaEditId))
			{
				eachAtta.delete2(context);
				iterator.remove();
				break;
			}
        }
	}

	/**
	 * The result is 0 on success, -1 when the file is too large, -2 when copying fails and -3 when
	 * there is no prop. Failures -1 and -2 also set the prop state to -1.
	 */
	private static class AddXPropAsyncTask extends AsyncTask<Context, Void, Integer>
	{
		private Tech149EventXProp prop;
		private long startTime;
		
		@Override
        protected Integer doInBackground(Context... params)
        {
			startTime = System.currentTimeMillis();
			
			if (prop == null)
				return -3;
			
			// valid
			Context context = params[0];
			Uri uri = Uri.parse(prop.getLocalUri());
			
			// step 1: get meta data from the document provider
			fillAttachmentMeta( context, uri, prop );
			
			// step 2: check the maximum file size (10 MB)
			long fileSize = prop.getSize();
			// 10485760 is 10 × 1024 × 1024 bytes. A size left at 0 because metadata could not be
			// read passes this check.
			if (fileSize > 10485760L)
			{
				prop.setState(-1);
				return -1;
			}
			
			// step 3: copy file content to local directory
			String fullFileName = AttachmentStorage.buildFileName( prop.getEventId(), prop.getCacheId(), prop.getLocalUri() );
            String fileExt = getFileExtension(prop);
			// The copy reads from the original picked URI. The target name comes from the event
			// id, cache id and source URI, with the extension added separately.
			if (!AttachmentStorage.storeUri( context, fullFileName, fileExt, uri))
			{
				prop.setState(-1);
				return -2;
			}

			// step 4: at last, update the prop
			prop.setLocalUri( fullFileName );
			// From here the local URI holds the stored file name rather than the picked URI, and
			// state 2 marks the copy as complete.
			prop.setState( 2 );
			// load the icon bitmap
			prop.loadIconBitmap();
			
			return 0;
        }

		@Override
		protected void onPostExecute(Integer rc)
		{
			// startTime is set in doInBackground, so the logged duration covers the background
			// work up to its delivery on the UI thread.
			long duration = System.currentTimeMillis() - startTime;
			DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "EvUtilAttachment", "AddXPropAsyncTask rc=" + rc + " duration=" + duration);

			// The result code travels with the prop's edit id, so a listener can tell which
			// attachment finished and pass the code to showErrorMessage.
			Bundle args = new Bundle();
			args.putInt( "MainActivity_asyncTaskId", 413 );
			args.putInt( "com.oblavia.android.apps.live.calutil.EvUtilAttachment_attaResult", rc );
			args.putString( "com.oblavia.android.apps.live.calutil.EvUtilAttachment_attaEditId", prop.getEditId() );
			EventBus.publish("event_asyncTaskedFinished", args);
		}
		
		private AddXPropAsyncTask(Tech149EventXProp prop)
		{
			this.prop = prop;
		}
		
	}

	private static void fillAttachmentMeta( Context context, Uri uri, Tech149EventXProp prop )
    {
		if (prop == null)
			return;
		
	    long fileSize = 0;
	    String fileName = null;
	    String mimeType = null;

	    // Any exception is swallowed, and the values read up to that point are kept.
	    try
	    {
		    // here we get meta data from the document content provider
		    if (Utility.stringEquals(uri.getScheme(), ContentResolver.SCHEME_CONTENT))
		    {
		    		Cursor cursor = null;
		    		ContentResolver cr = context.getContentResolver();
		    		// For content URIs the mime type comes from the resolver, and the name and
		    		// size come from the first row of the provider's openable columns; the cursor
		    		// is closed in every case.
		    		mimeType = cr.getType(uri);
		    		
				try
	            {
					cursor = cr.query(uri, null, null, null, null);
					if (cursor != null && cursor.moveToFirst())
					{
						fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
						fileSize = cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE));
					}
	            }
	            finally
	            {
	            		if (cursor != null)
	            			cursor.close();
	            }			
		    }
		    else
		    {
				// Any other URI is treated as a file path, and the extension is lowercased before
				// the mime lookup, so "photo.JPG" gives the jpg type.
				String fileExt = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
				mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt.toLowerCase());
		    		
		    		File file = new File(uri.toString());
		    		fileName = file.getName();
		    		fileSize = file.length();
		    }
	    }
	    catch (Exception e)
	    {
	    	// keep the meta data read so far
	    }
	    
	    // All three fields are always written, as null or 0 when unknown, which replaces any
	    // earlier values.
	    prop.setMimeType( mimeType );
	    prop.setName( fileName );
	    prop.setSize( fileSize );
    }

	//
	// show error message
	//
	public static void showErrorMessage(Context context, int rc)
    {
	    // Code 0 and unknown codes show nothing. Codes -1 to -3 come from the upload task and -4
	    // from the pick limit, and the values 10 and 3 passed to the messages match the limits in
	    // this class.
	    switch (rc)
        {
        case 0:
	        break;
        case -1:
        {
        		String errMsg = context.getString( R.string.calEvent_addAttachmentMessageTooFat, 10L );
    	    	Utility.showMessage(context, errMsg);
        }
        break;
        case -2:
        {
        		String errMsg = context.getString( R.string.calEvent_addAttachmentMessageCannotStore );
    	    	Utility.showMessage(context, errMsg);
        }
	        break;
        case -3:
        {
        		String errMsg = context.getString( R.string.calEvent_addAttachmentMessageNoResult );
    	    	Utility.showMessage(context, errMsg);
        }
	        break;
        case -4:
	    {
	    	String errMsg = context.getString( R.string.calEvent_addAttachmentMessageTooMany, 3 );
	    	Utility.showMessage(context, errMsg);
	    }
	        break;
        default:
	        // ignore
	        break;
        }
    }
	
}
