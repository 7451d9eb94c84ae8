/*
 * Lists the user's cached, visible calendars under section headers so one can be picked for
 * sharing. resetViews rebuilds the content on each start: an info alert, then one card per
 * calendar in CALENDAR_ORDER, with each card tagged with its calendar. Tapping a card re-reads
 * that calendar from the cache by id and publishes an event_fragment request for fragment 31 with
 * its cache id. It also logs the action and, when a message uid was given, confirms that in-app
 * message.
 */
package com.oblavia.android.apps.live;

import android.os.Bundle;
import android.view.View;

import com.oblavia.android.apps.live.calutil.EventIcons2;
import com.oblavia.android.apps.live.calutil.EventViewUtil;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.InAppMessageManager;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.Tech149Calendar;
import com.oblavia.android.apps.live.listitem.AlertItem;
import com.oblavia.android.apps.live.listitem.EventActionItem;
import com.oblavia.android.apps.live.listitem.SectionHeaderItem;

import java.util.Collections;
import java.util.List;

/**
 * Implements view where user can choose a calendar to share.
 */
public class CalendarShareSelectFragment extends CalEventDetailFragment {

    /**
     * Set by newInstance and kept across recreation through the saved-state bundle; when null, a
     * click skips the in-app message confirmation.
     */
    private String messageUid = null;

    private String headerTitleFor(int calContent) {
        // Content 1 and 3 get their own headers; every other value, including unlisted ones, falls
        // under the events header.
        switch (calContent) {
            case 1:
                return getString(R.string.calendars_listHeaderBirthdays);
            case 3:
                return getString(R.string.calendars_listHeaderToDos);
            default:
                return getString(R.string.calendars_listHeaderEvents);
        }
    }

    public static CalendarShareSelectFragment newInstance(String messageUid) {
        CalendarShareSelectFragment fragment = new CalendarShareSelectFragment();
        fragment.messageUid = messageUid;
        return fragment;
    }

    private void onCalendarClick(View v) {
        Object tag = v.getTag();
        if (!(tag instanceof Tech149Calendar)) {
            return;
        }
        Tech149Session session = Tech149Session.getActiveSession();
        if (session == null) {
            return;
        }
        Tech149Calendar calItem = (Tech149Calendar) tag;
        // Re-read from the cache by its cache id rather than using the tag object; a calendar no
        // longer found ends the click without effect.
        calItem = Tech149Calendar.findCalendarById(activity, session.getUserId(), calItem.getCacheId());
        if (calItem == null) {
            return;
        }
        Bundle datas = new Bundle();
        datas.putInt("MainActivity_fragmentNew", 31);
        datas.putString("MainActivity_fragmentOriginator", "CalendarShareSelectFragment");
        datas.putLong("MainActivity_calId", calItem.getCacheId());
        // Flag 1 is added only when the calendar has no external id; otherwise the key is absent.
        if (Utility.isEmpty(calItem.getExternalId())) {
            datas.putInt("MainActivity_flags", 1);
        }
        EventBus.publish("event_fragment", datas);

        activity.logEvent(
                "CalendarShareSelectFragment",
                "calendar",
                "tech149_view_share");

        if (messageUid != null) {
            InAppMessageManager.onMessageOk(
                    activity,
                    "CalendarShareSelectFragment",
                    messageUid,
                    "tech149_inAppMessage_ok_2");
        }
    }

    @Override
    public void onActivityCreated(Bundle icicle) {
        super.onActivityCreated(icicle);
        activity.setTitleCenter(getString(R.string.titlebar_Calendars));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            messageUid = savedInstanceState.getString("CalendarShareSelectFragment_messageUID");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("CalendarShareSelectFragment_messageUID", messageUid);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The list is rebuilt on every start, so it reflects the cache as it is at that point.
        resetViews();
    }

    @Override
    protected synchronized void resetViews() {
        super.resetViews();
        hideFooter();
        Tech149Session session = Tech149Session.getActiveSession();
        if (session == null) {
            return;
        }
        List<Tech149Calendar> cachedCalendars = Tech149Calendar.getCachedCalendars(
                activity, session.getUserId());
        // With no session or no cached list, nothing is added beyond what the base resetViews
        // leaves.
        if (cachedCalendars == null) {
            return;
        }
        new AlertItem(
                getString(R.string.calendar_shareSelectInfoText),
                AlertItem.TYPE_PLAIN).inflate(inflater, contentItems);
        // -1 matches no content value, so the first visible calendar always gets a header.
        int lastCalContent = -1;
        // Sorts the returned list in place. A header is emitted for each run of equal content
        // values, so grouping depends on this order: contents 2, 2, 1 give an events header, two
        // cards, a birthdays header, one card.
        Collections.sort(cachedCalendars, PersonalizeCalendarFragment.CALENDAR_ORDER);
        for (Tech149Calendar cal : cachedCalendars) {
            // Hidden calendars are skipped without updating lastCalContent, so they never split a
            // run.
            if (!cal.isCalVisible()) {
                continue;
            }
            // Insert a section header whenever the content type changes.
            if (cal.getCalContent() != lastCalContent) {
                SectionHeaderItem header = new SectionHeaderItem(headerTitleFor(cal.getCalContent()));
                header.createView(inflater, contentItems);
            }
            EventActionItem.EventActionData calItem = new EventActionItem.EventActionData();
            // The icon is drawn at 28, the same value given as iconSize.
            calItem.bitmap = EventIcons2.createCalendarBitmap(activity, cal, 28);
            calItem.iconSize = 28;
            calItem.title = cal.getDisplayName(activity);
            calItem.subtitle = cal.getCalDescription();
            calItem.tag = cal;
            calItem.rowClickListener = view -> onCalendarClick(view);

            EventViewUtil.addCard(inflater, contentItems, calItem);
            lastCalContent = cal.getCalContent();
        }
    }

    @Override
    public String getScreenName() {
        return "CalendarShareSelectFragment";
    }
}
