/*
 * Base class for promotional screens: it inflates a shared layout with a header, a subheader, an
 * item list and a close button, and leaves the close action to subclasses through onCloseClicked.
 * Header texts and the button label are kept in fields as well as in views, so they can be set
 * before the views exist and are restored after recreation. refreshContent pushes the stored texts
 * into the views and empties the item list, and createStyleBuilder gives the default text style
 * for items. The title bar's back button is subscribed between onStart and onStop and closes the
 * screen through the activity.
 */
package com.oblavia.android.apps.live;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.Subscription;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.listitem.PromoItem;
import com.oblavia.android.apps.live.widget.ScreenFragment;

public abstract class PromoFragment extends ScreenFragment
{
	LayoutInflater inflater;
	MainActivity activity;

	private TextView headerView;
	private TextView headerSubView;
	LinearLayout contentItems;
	private Button closeButton = null;
	
	private int promoId = -1;
	private int buttonTextResId = R.string.close;
	private String headerText = null;
	private String headerSubText = null;

	private Subscription titleBarLeftListener;
	
	/**
	 * Returns a new style each call, with theme text colours and a limit of 3 title lines and 10
	 * subtitle lines, so callers can change their copy freely.
	 */
	PromoItem.PromoItemData createStyleBuilder()
	{
		PromoItem.PromoItemData style = new PromoItem.PromoItemData();
		
		style.titleColor = ThemeColors.textColor;
		style.subtitleColor = ThemeColors.secondaryTextColor;
		style.titleMaxLines = 3;
		style.subtitleMaxLines = 10;
		
		return style;
	}
	
	public PromoFragment()
	{
	}
	
	/**
	 * Stores the label so onCreateView can apply it later, and updates the button now only once it
	 * exists.
	 */
	public void setButtonTextResId(int resId)
	{
		buttonTextResId = resId;
		if (closeButton != null)
			closeButton.setText(buttonTextResId);
	}

	/**
	 * The text is stored first so that refreshContent and onSaveInstanceState keep it even when
	 * the view is not yet created.
	 */
	public void setHeaderSubText(String text)
	{
		headerSubText = text;
		Utility.setText(headerSubView, text);
	}

	public void setHeaderText(String text)
	{
		headerText = text;
		Utility.setText(headerView, text);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		activity.setTitleBarLeftButton(R.drawable.titlebar_button_back_48);
		activity.setTitleBarRightButtons(-1);
		
		// Created here rather than in onCreateView; onStart, which runs afterwards, subscribes it.
		titleBarLeftListener = new Subscription(getScreenName(), "event_titleBarLeft");
		titleBarLeftListener.setListener(new Subscription.Listener()
		{
			@Override
			public void onEvent(String name, Bundle params)
			{
				activity.finishOrReturnHome();
			}			
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if (savedInstanceState != null)
		{
			promoId = savedInstanceState.getInt("PromoFragment_fickerId", -1);
			buttonTextResId = savedInstanceState.getInt("PromoFragment_buttonTextResId", R.string.close);
			headerText = savedInstanceState.getString("PromoFragment_headerText");
			headerSubText = savedInstanceState.getString("PromoFragment_headerSubText");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		
		DebugLog.log(DebugLog.LogCategory.LIFECYCLE, getScreenName(), "onCreateView");
		
		activity = (MainActivity)getActivity();
		this.inflater = inflater;

		View view = inflater.inflate(R.layout.fragment_promo, container, false);
		
		headerView = (TextView)view.findViewById(R.id.promo_header);
		headerSubView = (TextView)view.findViewById(R.id.promo_hint);
		contentItems = (LinearLayout)view.findViewById(R.id.promo_contentItems);
		closeButton = (Button)view.findViewById(R.id.promo_close);

		// On tablets the scroll content and the close button row are both capped at 525
		// density-scaled pixels and centred; with density 2.0 that is 1050 pixels.
		if (AppConfig.isTablet(activity))
		{
			float density = AppConfig.getDensity();
			
			RelativeLayout.LayoutParams content_params;
			ScrollView content = (ScrollView)view.findViewById(R.id.promo_content);
			content_params = (RelativeLayout.LayoutParams)content.getLayoutParams();
			content_params.width = (int)(525 * density);
			content_params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			content.setLayoutParams(content_params); 

			RelativeLayout.LayoutParams closeBtnParams;
			LinearLayout closeBtnLayout = (LinearLayout)view.findViewById(R.id.promo_closeButtonLayout);
			closeBtnParams = (RelativeLayout.LayoutParams)closeBtnLayout.getLayoutParams();
			closeBtnParams.width = content_params.width;
			closeBtnParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			closeBtnLayout.setLayoutParams(closeBtnParams);
		}

		// Both branches use getButtonTextColor as the screen background; dark mode also gives the
		// button a themed background and the theme's text colour, while light mode only tints the
		// button text.
		if(!DesignTheme.isDarkMode())
		{
			Utility.setViewBackgroundColor(view, getButtonTextColor());
			closeButton.setTextColor(getColorScheme());
		}
		else
		{
			Utility.setViewBackgroundColor(view, getButtonTextColor());
			DesignTheme.applyButtonBackground(closeButton);
			closeButton.setTextColor(ThemeColors.textColor);
		}
		
		closeButton.setText(buttonTextResId);
		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onCloseClicked();
			}
		});

		// Called last, after every view has been found, since it writes the stored header texts
		// and clears the item list.
		refreshContent();
		return view;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		outState.putInt("PromoFragment_fickerId", promoId);
		outState.putInt("PromoFragment_buttonTextResId", buttonTextResId);
		outState.putString("PromoFragment_headerText", headerText);
		outState.putString("PromoFragment_headerSubText", headerSubText);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		EventBus.subscribe(titleBarLeftListener);
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		EventBus.unsubscribe(titleBarLeftListener);
	}
	
	/**
	 * Clears any items already in the list, so subclasses can add a fresh set after calling it.
	 */
	synchronized void refreshContent()
	{
		Utility.setText(headerView, headerText);
		Utility.setText(headerSubView, headerSubText);
		
		contentItems.removeAllViews();
	}

	public abstract void onCloseClicked();

	/**
	 * Dark background colour in dark mode, otherwise the theme's primary colour.
	 */
	public int getButtonTextColor()
	{
		return DesignTheme.isDarkMode() ? ThemeColors.darkBackgroundColor : DesignTheme.getPrimaryColor();
	}
}
