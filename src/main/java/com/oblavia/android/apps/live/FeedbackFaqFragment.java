/*
 * Shows the current user's FAQ entries as a flat column of views, adding a section header wherever
 * an entry's group name differs from the previous entry's. onCreateView keeps the activity and
 * inflater, then fills the layout through populateFaqs. onActivityCreated sets the title bar and
 * creates the back-button subscription, which onResume and onPause register and remove.
 */
package com.oblavia.android.apps.live;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.Subscription;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.Tech149Faq;
import com.oblavia.android.apps.live.listitem.FaqItem;
import com.oblavia.android.apps.live.listitem.SectionHeaderItem;
import com.oblavia.android.apps.live.widget.ScreenFragment;

/**
 * Entries are added straight into a LinearLayout instead of an adapter, so every FAQ view is built
 * up front.
 */
public class FeedbackFaqFragment extends ScreenFragment {
    private MainActivity activity;
    private LinearLayout contentLayout;
    /**
     * Kept from onCreateView for populateFaqs, which inflates each header and item with it.
     */
    private LayoutInflater inflater;
    private Subscription titleBarLeftSubscription;

    /**
     * Removes all existing views first, so calling it again replaces the list instead of adding
     * duplicates.
     */
    private void populateFaqs() {
        contentLayout.removeAllViews();

        /* show the section header */
        String currentGroupName = null;

        /* get all faqs */
        for (Tech149Faq faq : Tech149Faq.getFaqsForUser(activity, false)) {
            // current faq group name
            String faqGroupName = faq.getGroupName();

            // faqs without a group name get no section header
            if (!Utility.isEmpty(faqGroupName)) {
                // different than last group name?  create a section break
                if (!Utility.stringEquals(currentGroupName, faqGroupName)) {
                    SectionHeaderItem header = new SectionHeaderItem(faq.getGroupName());
                    header.createView(inflater, contentLayout);
                }
            }

            /* show the faq */
            FaqItem item = new FaqItem(faq);
            item.setImageOption(8);
            item.setContext(activity, getScreenName());
            item.bind(inflater, contentLayout);

            // Updated even for an empty group name, so the group sequence A, A, empty, A produces
            // two A headers: one at the start and one after the entry without a group.
            currentGroupName = faqGroupName;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Relies on activity having been set in onCreateView, which runs before this method.
        activity.setTitleCenterResource(R.string.titlebar_Feedback);
        activity.setTitleBarRightButtons(-1);
        activity.setTitleBarLeftButton(R.drawable.titlebar_button_back_48);

        // Created here but active only while resumed, because onResume subscribes it and onPause
        // removes it.
        titleBarLeftSubscription = new Subscription("FeedbackFAQFragment",
                "event_titleBarLeft");
        titleBarLeftSubscription.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String type, Bundle bundle) {
                activity.finishOrReturnHome();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        activity = (MainActivity) getActivity();
        this.inflater = inflater;

        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "FeedbackFAQFragment", "onCreateView");

        View layout = inflater.inflate(R.layout.fragment_feedback, container, false);
        contentLayout = (LinearLayout) layout.findViewById(R.id.feedbackFragment_content);

        /* show all faqs */
        populateFaqs();

        DesignTheme.applyDarkThemeToView(layout);

        return layout;
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.unsubscribe(titleBarLeftSubscription);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.subscribe(titleBarLeftSubscription);
    }

    @Override
    public String getScreenName() {
        return "FeedbackFAQFragment";
    }

}
