/*
 * A dialog asking the user to rate the app. Tapping the pledge area or the store link logs the
 * choice, reports it to the server with the message uid and opens the store page; cancel only
 * dismisses. The message uid survives recreation through the saved-instance bundle, and the
 * activity is captured when the view is built.
 */
package com.oblavia.android.apps.live.framework;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblavia.android.apps.live.MainActivity;
import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.Tech149Application;
import com.oblavia.android.apps.live.calutil.CalendarIntents;
import com.oblavia.android.apps.live.framework.DebugLog.LogCategory;
import com.oblavia.android.apps.live.widget.BaseDialog;

public class RatingDialog extends BaseDialog {
	
	/**
	 * Posting to the handler lets the store launch run after dismiss has been called.
	 */
	private Handler handler = new Handler();
	private MainActivity activity;
	private String messageUid;

	private void openGPlay() {
		DebugLog.log(LogCategory.LIFECYCLE, "Tech149RatingDialog", "onActionGPlay");
		handler.post(openPlayStoreRunnable);
		dismiss();
	}
	
	/**
	 * Uses activity from onCreateView, so it must only run after the view exists.
	 */
	private final Runnable openPlayStoreRunnable = new Runnable() {
		public void run() {
			activity.logEvent("Tech149RatingDialog", "user", "tech149_user_rating_gotogplay");
			Tech149Application.sendActionToServer("tech149_inAppMessage_ok", messageUid, "getRating");
			String url = "market://details?id=com.oblavia.android.apps.live";
			CalendarIntents.openUrl(activity, url);
		}
	};

	/**
	 * Always returns 1 after showing.
	 */
	static int showRatingDialog(MainActivity activity, String messageUid) {
		RatingDialog newDialog = new RatingDialog();
		newDialog.messageUid = messageUid;
		newDialog.setWidthRatio(0.9);
		newDialog.show(activity.getSupportFragmentManager(), "ratingDialog");
		activity.logEvent("Tech149RatingDialog", "user", "tech149_user_rating_showdlg");
		return 1;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			messageUid = savedInstanceState.getString("Tech149RatingDialog_messageUID");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		DebugLog.log(LogCategory.LIFECYCLE, "Tech149RatingDialog", "onCreateView");
		// The cast assumes the host is MainActivity; openPlayStoreRunnable depends on this field.
		activity = (MainActivity)this.getActivity();
		
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.dialog_rating, container, false);
		bindRootLayout(view);
		
		LinearLayout pledge = (LinearLayout) view.findViewById(R.id.rating_pledge);
		TextView txtGPlay = (TextView) view.findViewById(R.id.rating_openGPlay);
		TextView txtCancel = (TextView) view.findViewById(R.id.rating_cancel);
		
		txtGPlay.setTextColor(getAccentColor());
		// Both the pledge area and the store text open the store.
		pledge.setOnClickListener(new View.OnClickListener() {    
			public void onClick(View v) {
				openGPlay();
			}
		});
		txtGPlay.setOnClickListener(new View.OnClickListener() {    
			public void onClick(View v) {
				openGPlay();
			}
		});
		txtCancel.setOnClickListener(new View.OnClickListener() {    
			public void onClick(View v) {
				dismiss();
			}
		});
		return view;
	}
	
	/**
	 * Skips the key when there is no uid, so onCreate restores null in that case.
	 */
	@Override
	public void onSaveInstanceState(Bundle _outState) {
		super.onSaveInstanceState(_outState);
		if (messageUid != null) {
			_outState.putString("Tech149RatingDialog_messageUID", messageUid);
		}
	}

	
}
