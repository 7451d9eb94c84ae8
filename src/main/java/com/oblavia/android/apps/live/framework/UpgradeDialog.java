/*
 * A dialog that shows an upgrade hint and opens its help URL. presentDialogIfWanted reads the URL,
 * action and target from the profile, shows the dialog and marks it shown; the pledge area and
 * "more info" both open the help page and dismiss. The URL, action and target are kept across
 * recreation through the saved-instance bundle.
 */
package com.oblavia.android.apps.live.framework;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.oblavia.android.apps.live.HelpActivity;
import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.framework.DebugLog.LogCategory;
import com.oblavia.android.apps.live.model.Tech149Profile;
import com.oblavia.android.apps.live.widget.BaseDialog;

public class UpgradeDialog extends BaseDialog { 
	
	private String url;
	private int action;
	private int target;

	/**
	 * Both click targets share openHelp, so they behave the same.
	 */
	private void onPledgeClicked(View _view) {
		openHelp();
	}

	private void onMoreInfoClicked(View _view) {
		openHelp();
	}

	private void onCloseClicked(View _view) {
		dismiss();
	}
	
	public static UpgradeDialog newInstance() {
		return new UpgradeDialog();
	}

	/** Shows the upgrade hint that ActivityStateHelper stored from the session data, once. */
	public static void presentDialogIfWanted(FragmentActivity _activity) {
		String url = Tech149Profile.getString(_activity, Tech149Profile.KEY_UPGRADE_HINT_URL);
		// The shown flag defaults to true, so the dialog appears only when the profile has
		// explicitly stored false and a non-empty URL.
		if (Tech149Profile.getBoolean(_activity, Tech149Profile.KEY_UPGRADE_HINT_SHOWN, true) || Utility.isEmpty(url)) {
			return;
		}
		UpgradeDialog dialog = newInstance();
		dialog.setUrl(url);
		dialog.setAction(Tech149Profile.getInt(_activity, Tech149Profile.KEY_UPGRADE_HINT_ACTION, -1));
		dialog.setTarget(Tech149Profile.getInt(_activity, Tech149Profile.KEY_UPGRADE_HINT_TARGET, -1));
		dialog.show(_activity.getSupportFragmentManager(), "upgradeDialog");
		// The flag is set right after show, so later calls return early.
		Tech149Profile.setBoolean(_activity, Tech149Profile.KEY_UPGRADE_HINT_SHOWN, true);
	}

	private void openHelp() {
		HelpActivity.start(getActivity(), url, "upgradeInfo");
		dismiss();
	}

	public void setAction(int _action) {
		action = _action;
	}

	public void setTarget(int _target) {
		target = _target;
	}

	public void setUrl(String _url) {
		url = _url;
	}
	
	/**
	 * Restores the values saved in onSaveInstanceState, with -1 as the default for action and
	 * target.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			url = savedInstanceState.getString("Tech149UpgradeDialog_currentUrl");
			action = savedInstanceState.getInt("Tech149UpgradeDialog_currentAction", -1);
			target = savedInstanceState.getInt("Tech149UpgradeDialog_currentTarget", -1);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		DebugLog.log(LogCategory.LIFECYCLE, "Tech149UpgradeDialog", "onCreateView");
		
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.dialog_upgrade, container, false);
		bindRootLayout(view);
		
		LinearLayout pledge = (LinearLayout) view.findViewById(R.id.upgrade_pledge);
		ImageView icon = (ImageView) view.findViewById(R.id.upgrade_icon);
		TextView txtMoreInfo = (TextView) view.findViewById(R.id.upgrade_moreInfo);
		TextView txtClose = (TextView) view.findViewById(R.id.inAppMessage_close);

		Drawable roundedRectDrawable = DesignTheme.createRoundedRectDrawable(4);
		Utility.setViewBackgroundDrawable(icon, roundedRectDrawable);
		icon.setImageResource(R.drawable.action_folder_40);
		txtMoreInfo.setTextColor(getAccentColor());
		
		pledge.setOnClickListener(_v -> UpgradeDialog.this.onPledgeClicked(_v));
		txtMoreInfo.setOnClickListener(_v -> UpgradeDialog.this.onMoreInfoClicked(_v));
		txtClose.setOnClickListener(_v -> UpgradeDialog.this.onCloseClicked(_v));

		return view;
	}
	
	/**
	 * Writes all three fields unconditionally, so a null url is saved and restored as null.
	 */
	@Override
	public void onSaveInstanceState(Bundle _outState) {
		super.onSaveInstanceState(_outState);
		_outState.putString("Tech149UpgradeDialog_currentUrl", url);
		_outState.putInt("Tech149UpgradeDialog_currentAction", action);
		_outState.putInt("Tech149UpgradeDialog_currentTarget", target);
	}
	
}
