/*
 * Builds a help screen with a list of FAQs and a link to all of them, cards for installed social
 * apps, a feedback form and a legal card. onCreateView renders at once from cached FAQs. onStart
 * also requests FAQs in the background, and when nothing was cached, a good response publishes an
 * async-finished event with id 414, which the subscribed handler answers by rendering again.
 * Feedback is sent by opening an email composer with a support tag added to the text. Both
 * subscriptions are created in onActivityCreated and are active only between onResume and onPause.
 */
package com.oblavia.android.apps.live;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.oblavia.android.apps.live.calutil.CalendarIntents;
import com.oblavia.android.apps.live.calutil.EventViewUtil;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.HttpGraphClient;
import com.oblavia.android.apps.live.framework.HttpGraphRequest;
import com.oblavia.android.apps.live.framework.HttpGraphResponse2;
import com.oblavia.android.apps.live.framework.Subscription;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.listitem.EventActionItem;
import com.oblavia.android.apps.live.listitem.FaqItem;
import com.oblavia.android.apps.live.listitem.FeedbackItem;
import com.oblavia.android.apps.live.listitem.SectionHeaderItem;
import com.oblavia.android.apps.live.model.Tech149Faq;
import com.oblavia.android.apps.live.widget.ScreenFragment;

import java.util.List;
import java.util.Locale;

public class FeedbackFragment extends ScreenFragment {

    private MainActivity activity;
    private LayoutInflater inflater;
    private LinearLayout contentLayout;
    private Subscription titleBarSubscription;
    /**
     * Listens for the async-finished event that loadFaqs itself publishes once the first FAQs
     * arrive.
     */
    private Subscription asyncTaskSubscription;

    // View OnClickListeners
    // ----------------------

    private void onAllFaqsClicked(View v) {
        // Reachable only from the all-FAQs card, which gets a click listener only when at least
        // one FAQ was rendered.
        openFaqList();
    }

    private void onFacebookClicked(View v) {
        openFacebook();
    }

    private void onTwitterClicked(View v) {
        // The tracking mark is logged after the URL is handed off, whatever the outcome.
        openUrl("http://twitter.com/exampleapp", "twitter_app");
    }

    private void onPrivacyClicked(View v) {
        openUrl("https://www.vendor.example/privacy.html", "privacy_en");
    }

    private void onImprintClicked(View v) {
        // Only a German app language gets the German imprint; every other language gets English,
        // which fills the %s in the request.
        String language = AppConfig.isLanguage("de") ? "de" : "en";
        String privacyUrl = String.format(Locale.US, "https://graph.vendor.example/helpcontent.php?request=imprint&language=%s", language);
        activity.logEvent("FeedbackFragment", "get_info", "m_imprint");
        HelpActivity.start(activity, privacyUrl, "m_imprint");
    }

    // event handlers
    // --------------

    private void onTitleBarLeft(String eventName, Bundle bundle) {
        // Any left title-bar event closes this screen.
        activity.finishOrReturnHome();
    }

    private void onAsyncTaskFinished(String eventName, Bundle bundle) {
        // Events with no bundle are ignored.
        if (bundle == null) {
            return;
        }
        // A missing id reads as -1 and other ids are ignored, so only the FAQ load's own event
        // causes a re-render.
        if (bundle.getInt("MainActivity_asyncTaskId", -1) == 414) {
            renderContent();
        }
    }

    // other listeners and helpers
    // ---------------------------

    private void onFeedbackSubmit(String feedback) {
        // Empty feedback shows a message and keeps the screen open, and nothing is sent.
        if (Utility.isEmpty(feedback)) {
            Utility.showMessageFromResource(activity, R.string.feedback_noContent);
            return;
        }
        Tech149Session session = Tech149Session.getActiveSession();
        String feedbackToSend = feedback;
        if (session != null) {
            // The tag is added only with an active session: user 42 sending at a clock value of
            // 1000 ms gets "Support-Request: 42_1000" after a blank line.
            feedbackToSend += "\n\nSupport-Request: " + session.getUserId() + "_" + System.currentTimeMillis();
        }
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "FeedbackFragment", "onFeedbackSubmit");
        activity.logEvent("FeedbackFragment", "get_info", "tech149_submit_feedback");
        String subject = getResources().getString(R.string.feedback_subject);
        String[] toEmailAddress = new String[]{"support@vendor.example"};
        // The screen closes right after the composer is asked for, not after the mail is sent.
        CalendarIntents.composeEmail(activity, toEmailAddress, subject, feedbackToSend, null);
        activity.finishOrReturnHome();
    }

    private void openFacebook() {
        // The installed app is tried first; the web page opens if the app is missing or
        // openFacebookApp returns false, and each path logs its own mark.
        if (PackageHelper.isPackageInstalled(activity, "com.facebook.katana") && CalendarIntents.openFacebookApp(activity, "YOUR_FACEBOOK_PAGE_ID")) {
            activity.logEvent("FeedbackFragment", "get_info", "facebook_app");
        } else {
            openUrl("http://facebook.com/exampleapp", "facebook_web");
        }
    }

    private void openUrl(String url, String trackingMark) {
        CalendarIntents.openUrl(activity, url);
        activity.logEvent("FeedbackFragment", "get_info", trackingMark);
    }

    private void openFaqList() {
        Bundle bundle = new Bundle();
        // Code 63 is published for MainActivity to switch fragments; this screen stays unchanged.
        bundle.putInt("MainActivity_fragmentNew", 63);
        EventBus.publish("event_fragment", bundle);
    }

    /**
     * isEmpty tells whether no FAQs were cached when the load began. Only then does a good load
     * force a re-render, because cached FAQs are already on screen.
     */
    private void loadFaqs(boolean isEmpty) {
        ContentValues values = new ContentValues();
        HttpGraphRequest request = new HttpGraphRequest(170, values);
        // Responses are cached for 3600000 ms, one hour, under the faq_cache tag.
        request.setCacheMaxAge(3600000L);
        request.setCacheTag("faq_cache");
        request.setCallback(response -> {
            // An invalid response drops what is cached under the tag and returns without saving or
            // publishing.
            if (!HttpGraphResponse2.isValid(response, 170, true)) {
                HttpGraphClient.clearCache("faq_cache");
                return;
            }
            // Saved before publishing, so the re-render triggered by event 414 reads the new data.
            Tech149Faq.saveFaqData(response.getData());
            if (isEmpty) {
                Bundle bundle = new Bundle();
                bundle.putInt("MainActivity_asyncTaskId", 414);
                EventBus.publish("event_asyncTaskedFinished", bundle);
            }
        });
        HttpGraphClient.submitAsync(request);
    }

    /**
     * Synchronized, so two calls on this fragment never interleave their clear-and-rebuild steps.
     */
    private synchronized void renderContent() {
        // Clearing first makes each render replace the earlier rows instead of adding to them.
        contentLayout.removeAllViews();

        // --
        // Section Faq
        // --
        new SectionHeaderItem(getString(R.string.feedback_faq)).createView(inflater, contentLayout);
        List<Tech149Faq> faqs = Tech149Faq.getFaqsForUser(activity, true);
        for (Tech149Faq faq : faqs) {
            FaqItem item = new FaqItem(faq);
            item.setContext(activity, "FeedbackFragment");
            item.bind(inflater, contentLayout);
        }
        // all faqs item
        EventActionItem.EventActionData actionData = new EventActionItem.EventActionData();
        actionData.fallbackIconRes = R.drawable.action_help_40;
        actionData.iconTint = getColorScheme();
        // With no FAQs yet, the card shows a loading title and has no click action; the re-render
        // after event 414 replaces it.
        if (faqs.size() > 0) {
            actionData.title = getString(R.string.feedback_allFaqs);
            actionData.rowClickListener = this::onAllFaqsClicked;
        } else {
            actionData.title = getString(R.string.feedback_loadingFaqs);
        }
        EventViewUtil.addCard(inflater, contentLayout, actionData);

        // --
        // Section Social Media
        // --
        boolean hasFacebook = PackageHelper.isPackageInstalled(activity, "com.facebook.katana");
        boolean hasTwitter = PackageHelper.isPackageInstalled(activity, "com.twitter.android");
        // The section header appears only if at least one of the two apps is installed.
        if (hasFacebook || hasTwitter) {
            new SectionHeaderItem(getString(R.string.feedback_socialNetworks)).createView(inflater, contentLayout);
        }

        // Facebook
        if (hasFacebook) {
            actionData = new EventActionItem.EventActionData();
            actionData.title = getString(R.string.feedback_snFacebookLine1);
            actionData.subtitle = getString(R.string.feedback_snFacebookLine2);
            actionData.iconSize = 32;
            // The card uses the installed app's own icon as its background.
            actionData.backgroundDrawable = PackageHelper.getAppIcon(activity, "com.facebook.katana");
            actionData.rowClickListener = this::onFacebookClicked;
            EventViewUtil.addCard(inflater, contentLayout, actionData);
        }

        // Twitter
        if (hasTwitter) {
            actionData = new EventActionItem.EventActionData();
            actionData.title = getString(R.string.feedback_snTwitterLine1);
            actionData.subtitle = getString(R.string.feedback_snTwitterLine2);
            actionData.iconSize = 32;
            actionData.backgroundDrawable = PackageHelper.getAppIcon(activity, "com.twitter.android");
            actionData.rowClickListener = this::onTwitterClicked;
            EventViewUtil.addCard(inflater, contentLayout, actionData);
        }

        // --
        // Message Us
        // --
        new SectionHeaderItem(getString(R.string.feedback_messageUs)).createView(inflater, contentLayout);
        FeedbackItem feedback = new FeedbackItem();
        feedback.setListener(this::onFeedbackSubmit);
        feedback.createView(inflater, contentLayout);

        // --
        // Legal
        // --
        new SectionHeaderItem(getString(R.string.feedback_legal)).createView(inflater, contentLayout);

        // legal items
        if (!AppConfig.isLanguage("de")) {
            actionData = new EventActionItem.EventActionData();
            actionData.title = getString(R.string.feedback_privacyLine1);
            actionData.subtitle = getString(R.string.feedback_privacyLine2);
            actionData.fallbackIconRes = R.drawable.action_info_40;
            actionData.rowClickListener = this::onPrivacyClicked;
        } else {
            actionData = new EventActionItem.EventActionData();
            actionData.title = getString(R.string.feedback_imprintLine1);
            actionData.subtitle = getString(R.string.feedback_imprintLine2);
            actionData.fallbackIconRes = R.drawable.action_info_40;
            actionData.rowClickListener = this::onImprintClicked;
        }
        // The tint is set after the branch, so whichever legal card was built gets it.
        actionData.iconTint = getColorScheme();
        EventViewUtil.addCard(inflater, contentLayout, actionData);
    }

    // fragment lifecycle
    // ------------------

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity.setTitleCenterResource(R.string.titlebar_Feedback);
        activity.setTitleBarRightButtons(-1);
        activity.setTitleBarLeftButton(R.drawable.titlebar_button_back_48);

        // handle titlebar events
        titleBarSubscription = new Subscription("FeedbackFragment", "event_titleBarLeft");
        // Created here, but the subscription takes effect only once onResume subscribes it.
        titleBarSubscription.setListener(this::onTitleBarLeft);

        // handle async task events
        asyncTaskSubscription = new Subscription("FeedbackFragment", "event_asyncTaskedFinished");
        asyncTaskSubscription.setListener(this::onAsyncTaskFinished);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        activity = (MainActivity) getActivity();
        this.inflater = inflater;

        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "FeedbackFragment", "onCreateView");
        View view = inflater.inflate(R.layout.fragment_feedback, container, false);
        // contentLayout must be set before the renderContent call below, which shows whatever FAQs
        // are cached at this moment.
        contentLayout = view.findViewById(R.id.feedbackFragment_content);

        // render content manually
        renderContent();

        DesignTheme.applyDarkThemeToView(view);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused, async-finished events are not handled, so event 414 published then causes
        // no re-render.
        EventBus.unsubscribe(titleBarSubscription);
        EventBus.unsubscribe(asyncTaskSubscription);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.subscribe(titleBarSubscription);
        EventBus.subscribe(asyncTaskSubscription);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The cache check runs before the request starts, so isEmpty reflects the state at that
        // moment; a load is started on every start.
        loadFaqs(!Tech149Faq.hasCachedFaqs());
    }

    @Override
    public String getScreenName() {
        return "FeedbackFragment";
    }

}
