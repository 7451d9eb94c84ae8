/*
 * Supplies an empty FrameLayout as its content and, once the host activity exists, sets the title
 * bar to the app name with the menu button on the left.
 */
package com.oblavia.android.apps.live;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.oblavia.android.apps.live.widget.ScreenFragment;

/**
 * Empty screen that MainActivity shows for fragment id 26; no code in the app sends that id.
 */
public class PlaceholderFragment extends ScreenFragment
{
	public static PlaceholderFragment newInstance()
	{
		return new PlaceholderFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The layout has no children, so the screen stays blank.
		return new FrameLayout(inflater.getContext());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// The cast needs a MainActivity host; any other activity throws ClassCastException here.
		MainActivity activity = (MainActivity) getActivity();
		activity.setTitleAppName();
		activity.setTitleBarLeftButton(R.drawable.titlebar_button_menu_48);
		activity.setTitleBarRightButtons(-2);
	}

	@Override
	public String getScreenName()
	{
		return "PlaceholderFragment";
	}
}
