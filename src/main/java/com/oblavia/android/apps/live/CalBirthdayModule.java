/*
 * Shows upcoming birthdays in a paging view, or a teaser inviting the user to add one when there
 * is no next birthday event. bindViews must run before the other public method or any teaser
 * click, because it assigns the viewPager, teaserLayout and spacer fields they use. It styles and
 * wires the teaser, then hides every view until showUpcomingBirthday decides what to show. The
 * adapter, created in the constructor, holds the birthday entries; showUpcomingBirthday fills it,
 * moves to the next birthday's page and logs it through showBirthdayPage, which also runs whenever
 * paging settles. Dismissing the teaser is stored as a profile flag, so later calls keep it
 * hidden.
 */
package com.oblavia.android.apps.live;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.model.Tech149Instance;
import com.oblavia.android.apps.live.model.Tech149Profile;
import com.oblavia.android.apps.live.widget.Tech149ViewPager;

import java.util.List;

public class CalBirthdayModule
{
    private Context             context=null;
    private Tech149ViewPager      viewPager=null;
    private LinearLayout        teaserLayout=null;
    private View                spacer=null;
    private ModuleRowCalBirthdayAdapter adapter=null;

    //------------------------------------------------------------------------------------------
    public CalBirthdayModule(MainActivity context)
    {
        this.context=context;
        adapter=new ModuleRowCalBirthdayAdapter(context);
    }

    //------------------------------------------------------------------------------------------
    private void showBirthdayPage(int pos,int caller)
    {
        // Only logs the entry at pos, with caller 0 for a programmatic jump and 1 for a settled
        // swipe. It returns early without logging the page when the adapter has no entry there or
        // the entry has no event, because the messaging flags need the event.
        Tech149Instance.BirthdayEntry bItem=adapter.getEntry(pos);
        if (bItem==null)
        {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE,"MainModuleCalBirthday","logViewPagerPageSelected pos="+pos+" bItem=null");
            return;
        }
        if (bItem.mEvent==null)
        {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE,"MainModuleCalBirthday","logViewPagerPageSelected pos="+pos+" bItem.mEvent=null");
            return;
        }
        int canMess=adapter.messagingFlags(bItem.mEvent);
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE,"MainModuleCalBirthday","SET MODULE type=calBirthday pos="+pos+" id="+bItem.mEvent.getCacheId()+" source="+bItem.mEvent.getSource()+" canMess="+canMess+" caller="+caller);
    }

    //------------------------------------------------------------------------------------------
    private void addBirthday()
    {
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE,"MainModuleCalBirthday","onAddBirthday");
        Bundle m=new Bundle();
        // Opens no screen itself: it publishes fragment target 23 on the event_fragment channel
        // under the MainActivity_fragmentNew key, for whoever listens there.
        m.putInt("MainActivity_fragmentNew",23);
        EventBus.publish("event_fragment",m);
    }

    //------------------------------------------------------------------------------------------
    private void onTeaserClick(View view)
    {
        // Both clickable teaser views share this handler and are told apart by id; any other id is
        // ignored.
        int id=view.getId();
        if (id==R.id.moduleCalBirthday_teaserAction1Layout)
        {
            addBirthday();
        }
        else if (id==R.id.moduleCalBirthday_teaserHide)
        {
            hideTeaser();
        }
    }

    //------------------------------------------------------------------------------------------
    private void hideTeaser()
    {
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE,"MainModuleCalBirthday","onTeaserHide");
        // Persisting the flag makes showUpcomingBirthday keep the teaser and spacer gone on every
        // later call with no birthday, not just until the view is rebuilt.
        Tech149Profile.setBoolean(context,"birthdayTeaserHide",true);
        teaserLayout.setVisibility(View.GONE);
        spacer.setVisibility(View.GONE);
    }

    //------------------------------------------------------------------------------------------
    private void setClickListener(View view)
    {
        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(v == null) return;
                onTeaserClick(v);
            }
        });
    }

    //------------------------------------------------------------------------------------------
    public void bindViews(View view)
    {
        viewPager=(Tech149ViewPager)view.findViewById(R.id.moduleCalBirthday_viewPager);
        teaserLayout=(LinearLayout)view.findViewById(R.id.moduleCalBirthday_teaserLayout);
        spacer=(View)view.findViewById(R.id.moduleCalBirthday_spacer);

        ImageView bigIcon=(ImageView)view.findViewById(R.id.moduleCalBirthday_teaserBigIcon);
        TextView bigText=(TextView)view.findViewById(R.id.moduleCalBirthday_teaserBigText);
        TextView detailText=(TextView)view.findViewById(R.id.moduleCalBirthday_teaserDetailText);
        FrameLayout hideLayout=(FrameLayout)view.findViewById(R.id.moduleCalBirthday_teaserHide);
        LinearLayout action1Layout=(LinearLayout)view.findViewById(R.id.moduleCalBirthday_teaserAction1Layout);
        ImageView action1Icon=(ImageView)view.findViewById(R.id.moduleCalBirthday_teaserAction1Icon);
        TextView action1Line1=(TextView)view.findViewById(R.id.moduleCalBirthday_teaserAction1Line1);
        TextView action1Line2=(TextView)view.findViewById(R.id.moduleCalBirthday_teaserAction1Line2);

        Utility.setViewBackgroundColor(bigIcon,ThemeColors.iconBackgroundColor);
        bigIcon.setColorFilter(ThemeColors.iconTintColor);
        action1Icon.setColorFilter(DesignTheme.getActionIconColor());
        action1Line1.setTextColor(DesignTheme.getTextColorForMode());

        DesignTheme.setTextSizeScaled(context,bigText,30);
        // The detail text is 16 on large tablets and 14 otherwise.
        DesignTheme.setTextSizeScaled(context,detailText,(AppConfig.isLargeTablet(context))?16:14);
        DesignTheme.setTextSizeScaled(context,action1Line1,14);
        DesignTheme.setTextSizeScaled(context,action1Line2,12);

        setClickListener(hideLayout);
        setClickListener(action1Layout);

        viewPager.setWrapContent(true);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int pos, float posOffset, int posOffsetPix)
            {

            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
                // The page is reported when scrolling reaches idle, not in onPageSelected, so it
                // is logged for the page the pager settled on, with caller 1.
                if (state==ViewPager.SCROLL_STATE_IDLE)
                {
                    int pos=viewPager.getCurrentItem();
                    showBirthdayPage(pos,1);
                }
            }

            @Override
            public void onPageSelected(int pos)
            {

            }
        });

        // Everything starts hidden; showUpcomingBirthday later picks between pager and teaser.
        viewPager.setVisibility(View.GONE);
        teaserLayout.setVisibility(View.GONE);
        if (DesignTheme.isDarkMode())
        {
            DesignTheme.applyThemeToView(teaserLayout);
        }
        spacer.setVisibility(View.GONE);
    }

    //------------------------------------------------------------------------------------------
    public void showUpcomingBirthday(boolean load)
    {
        // Without an active session the views are left exactly as they were.
        Tech149Session session=Tech149Session.getActiveSession();
        if (session==null) return;
        int pos=-1;
        Tech149Event eItem=Tech149Instance.getNextBirthdayEvent(context,session.getUserId());

        // No next birthday: the pager is hidden and the teaser plus spacer show unless the user
        // dismissed the teaser earlier.
        if (eItem==null)
        {
            boolean hide=Tech149Profile.getBoolean(context,"birthdayTeaserHide",false);
            viewPager.setVisibility(View.GONE);
            teaserLayout.setVisibility((hide)?View.GONE:View.VISIBLE);
            spacer.setVisibility((hide)?View.GONE:View.VISIBLE);
        }
        else
        {
            viewPager.setVisibility(View.VISIBLE);
            teaserLayout.setVisibility(View.GONE);
            spacer.setVisibility(View.VISIBLE);
            // Entries are reloaded only when the caller asks for it or the adapter is still empty;
            // otherwise the existing list is kept and only the selected page is updated.
            if (load || adapter.getCount()==0)
            {
                List<Tech149Instance.BirthdayEntry> bList=Tech149Instance.getBirthdays(context,session.getUserId());
                adapter.setEntries(bList);
            }
            // If the index is -1 the pager is not moved and only a log line is written.
            pos=adapter.indexOfEvent(eItem);
            if (pos!=-1)
            {
                // Passing false jumps straight to the page without a scroll animation before it is
                // logged with caller 0.
                viewPager.setCurrentItem(pos,false);
                showBirthdayPage(pos,0);
            }
            else DebugLog.log(DebugLog.LogCategory.LIFECYCLE,"MainModuleCalBirthday","showUpcomingBirthday pos=-1 eItemId="+eItem.getCacheId());
        }
    }
}
