package com.oblavia.android.apps.live;

import android.os.Bundle;

import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.Tech149DailyQuote;
import com.oblavia.android.apps.live.listitem.ListItem;
import com.oblavia.android.apps.live.listitem.SectionHeaderItem;
import com.oblavia.android.apps.live.listitem.SettingButtonItem;
import com.oblavia.android.apps.live.listitem.SettingCheckboxItem;

/**
 * Fragment for managing user's Daily Quote preferences
 */
public class DailyQuoteSettingsFragment extends CalEventDetailFragment {

	/**
	 * These are null until resetViews creates them, so refreshSettings must not run before that.
	 */
	private SettingButtonItem languageItem;
	private SettingCheckboxItem quoteItem, notifyItem;

	/**
	 * Event handler: update setting rows with current settings
	 */
	private void refreshSettings() {
		
		//	Set language label
		String language = Tech149DailyQuote.getLanguage(activity);
		// Any value other than "de", including none, is labelled English.
		languageItem.setText(getString(Utility.stringEquals(language, "de") ? R.string.german : R.string.english));
		
		//	Set checkbox states
		boolean enable = Tech149DailyQuote.isShowEnabled(activity);
		quoteItem.setChecked(enable);
		// When quotes are off, the notify row is disabled but still shows the stored notify flag.
		notifyItem.setEnabled(enable);
		notifyItem.setChecked(Tech149DailyQuote.shouldNotify(activity));
	}
	
	/**
	 * Event handler: toggle Daily Quote language
	 */
	private void toggleLanguage() {

		//	Flip language between English and German
		String language = Tech149DailyQuote.getLanguage(activity);
		// Any value other than "de", including none, switches to "de". An exact "de" is set to "en".
		if (!Utility.stringEquals(language, "de"))
			Tech149DailyQuote.setLanguage(activity, "de");
		else
			Tech149DailyQuote.setLanguage(activity, "en");
		
		//	Refresh views
		refreshSettings();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		//	Set page title
		activity.setTitle(getString(R.string.personalize_dailyQuote));
	}

	@Override
	protected void resetViews() {
		super.resetViews();
		hideFooter();
		
		new SectionHeaderItem(getString(R.string.settings)).createView(inflater, contentItems);

		//	Create checkbox rows
		quoteItem = new SettingCheckboxItem(getString(R.string.dailyQuote_settingsQuoteOn));
		quoteItem.setCheckedListener(new ListItem.CheckedListener() {
			@Override
			public void onCheckedChanged(boolean isChecked, ListItem item) {
				// The stored setting is toggled rather than using isChecked. refreshSettings then
				// resyncs the checkbox with the stored value.
				Tech149DailyQuote.toggleShowMode(activity);
				refreshSettings();
			}
		});
		quoteItem.inflate(inflater, contentItems);
		notifyItem = new SettingCheckboxItem(getString(R.string.dailyQuote_settingsNotification));
		notifyItem.setCheckedListener(new ListItem.CheckedListener() {
			@Override
			public void onCheckedChanged(boolean isChecked, ListItem item) {
				Tech149DailyQuote.toggleNotifyFlag(activity);
				refreshSettings();
			}
			
		});
		notifyItem.inflate(inflater, contentItems);
		
		//	Create language button
		languageItem = new SettingButtonItem(getString(R.string.dailyQuote_selectLanguage));
		languageItem.setActionListener(new ListItem.ActionListener() {
			@Override
			public void onAction() {
				toggleLanguage();
			}
		});
		languageItem.inflate(inflater, contentItems);
		
		//	Update rows with current settings
		refreshSettings();
	}
	
	@Override
    public String getScreenName() {
        return "DailyQuoteSettingsFragment";
    }
}
