/*
 * Welcome screen after a trial account is converted: refreshContent sets the header texts and
 * appends four promo items to contentItems, each bound by its own PromoItem. Only the sharing item
 * is clickable, publishing an "event_fragment" request with MainActivity_fragmentNew set to 51.
 * Closing publishes a request with the value 0 and MainActivity_fragmentAddBackStack false.
 * newInstance sets the OK label and a listener whose color is 0, which never reports ready and
 * whose reload does nothing.
 */
package com.oblavia.android.apps.live;

import android.os.Bundle;
import android.text.Html;
import android.view.View;

import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.listitem.PromoItem;
import com.oblavia.android.apps.live.widget.ScreenFragment;

public class ConvertTrialSuccessFragment extends PromoFragment
{
    public static ConvertTrialSuccessFragment newInstance()
    {
        ConvertTrialSuccessFragment fragment = new ConvertTrialSuccessFragment();
        fragment.setButtonTextResId(R.string.ok);
        fragment.setListener(new ScreenFragment.ScreenListener()
        {
            @Override
            public int getColor()
            {
                return 0;
            }

            @Override
            public boolean isReady()
            {
                return false;
            }

            @Override
            public void reload()
            {

            }
        });

        return fragment;
    }

    /**
     * Replaces the inherited close action with a fragment switch published on EventBus.
     */
    @Override
    public void onCloseClicked()
    {
        Bundle args = new Bundle();
        args.putInt("MainActivity_fragmentNew", 0);
        args.putBoolean("MainActivity_fragmentAddBackStack", false);
        EventBus.publish("event_fragment", args);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Runs after super.onActivityCreated, so this left-button value is the last one set.
        activity.setTitleBarLeftButton(-2);
    }

    @Override
    public void refreshContent()
    {
        super.refreshContent();

        setHeaderText(getString(R.string.convertTrialSuccess_welcomeHeader));
        setHeaderSubText(getString(R.string.convertTrialSuccess_welcomeSubHeader));

        // Each item starts from its own createStyleBuilder call instead of reusing the previous
        // item's data.
        PromoItem.PromoItemData item = createStyleBuilder();
        item.iconResId = R.drawable.action_cloud_40;
        item.title = getString(R.string.convertTrialSuccess_syncHeader);
        item.spannedSubtitle = Html.fromHtml(getString(R.string.convertTrialSuccess_syncText));

        PromoItem promo = new PromoItem();
        promo.bindPromo(inflater, contentItems, item);

        item = createStyleBuilder();
        item.iconResId = R.drawable.action_phone_40;
        item.title = getString(R.string.convertTrialSuccess_multipleDevicesHeader);
        item.spannedSubtitle = Html.fromHtml(getString(R.string.convertTrialSuccess_multipleDevicesText));

        promo = new PromoItem();
        promo.bindPromo(inflater, contentItems, item);

        item = createStyleBuilder();
        item.iconResId = R.drawable.action_user_add_40;
        item.title = getString(R.string.convertTrialSuccess_shareHeader);
        item.spannedSubtitle = Html.fromHtml(getString(R.string.convertTrialSuccess_shareText));
        item.onClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Bundle args = new Bundle();
                args.putInt("MainActivity_fragmentNew", 51);
                EventBus.publish("event_fragment", args);
            }
        };

        promo = new PromoItem();
        promo.bindPromo(inflater, contentItems, item);

        item = createStyleBuilder();
        item.iconResId = R.drawable.action_settings_40;
        item.title = getString(R.string.convertTrialSuccess_accountHeader);
        // This item uses a plain subtitle, so its string is not parsed as HTML.
        item.subtitle = getString(R.string.convertTrialSuccess_accountText);

        promo = new PromoItem();
        promo.bindPromo(inflater, contentItems, item);

    }

    @Override
    public String getScreenName()
    {
        // Returns a screen name that differs from the class name.
        return "PromoTrialConvertedFragment";
    }
}
