/*
 * Lists the special calendars from SpecialCalendars as checkbox rows grouped under category
 * headers, and records each toggle as a pending add or remove. The list is rebuilt from scratch on
 * every onResume, after the back button subscription is registered; onPause removes that
 * subscription. Each row keeps its calendar's external id as data, which onCalendarToggled reads
 * back to know which calendar changed.
 */
package com.oblavia.android.apps.live;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.oblavia.android.apps.live.calutil.SpecialCalendars;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.Subscription;
import com.oblavia.android.apps.live.listitem.ListItem;
import com.oblavia.android.apps.live.listitem.SectionHeaderItem;
import com.oblavia.android.apps.live.listitem.SettingCheckboxItem;
import com.oblavia.android.apps.live.widget.ScreenFragment;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the special calendars by category and lets the user select them.
 */
public class InterestingCalendarsFragment extends ScreenFragment {

    /**
     * Orders entries by ascending category id, then by display name using the default-locale
     * Collator, so each category's entries are contiguous; rebuildList relies on that to emit one
     * header per category. For example (2,'B'), (1,'Z'), (2,'A') sort to (1,'Z'), (2,'A'),
     * (2,'B').
     */
    private static final Comparator<SpecialCalendars.SpecialCalendarEntry> calendarComparator = new Comparator<SpecialCalendars.SpecialCalendarEntry>() {
        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(SpecialCalendars.SpecialCalendarEntry left, SpecialCalendars.SpecialCalendarEntry right) {
            // sort by category id first, then by display name
            if (left.getCategoryId() == right.getCategoryId()) {
                return collator.compare(left.getDisplayName(), right.getDisplayName());
            } else {
                return left.getCategoryId() < right.getCategoryId() ? -1 : 1;
            }
        }
    };

    private MainActivity activity;
    private LinearLayout contentLayout;
    private Subscription titleBarLeftEvent;

    /**
     * Includes categories and list sorting.
     */
    private synchronized void rebuildList() {
        // Synchronized on the fragment, so two rebuilds cannot interleave their view removal and
        // inflation.
        final LayoutInflater inflater = getLayoutInflater();

        // Clears the layout first, so repeated resumes do not append duplicate rows.
        contentLayout.removeAllViews();

        List<SpecialCalendars.SpecialCalendarCategory> categories = SpecialCalendars.getCategories(activity);
        List<SpecialCalendars.SpecialCalendarEntry> personalizables = SpecialCalendars.getSpecialCalendars(activity);
        // With no entries the cleared layout stays empty; null categories only suppress the
        // headers.
        if ((personalizables == null) || personalizables.isEmpty()) return;

        Collections.sort(personalizables, calendarComparator);

        // add sectional headers if categorized
        int lastCategoryId = -99;
        for (SpecialCalendars.SpecialCalendarEntry personalizable : personalizables) {
            // skip enabled entries that are not selected
            if (personalizable.isEnabled() && !personalizable.isSelectedAsTodo()) {
                continue;
            }

            // The -99 start value forces a header lookup for the first shown entry; after that a
            // lookup happens only when the id changes, which for sorted input means once per
            // category. An id with no matching category gets no header.
            final int categoryId = personalizable.getCategoryId();
            if ((categories != null) && (categoryId != lastCategoryId)) {
                lastCategoryId = categoryId;

                // add section header once before each catId
                for (SpecialCalendars.SpecialCalendarCategory curr : categories) {
                    if (curr.getCategoryId() == categoryId) {
                        new SectionHeaderItem(curr.getCategoryName()).createView(inflater, contentLayout);
                        break;
                    }
                }
            }

            // Every row reaching this point is either not enabled or selected as to-do, so the
            // checked state always equals isSelectedAsTodo.
            final SettingCheckboxItem calendarItem = new SettingCheckboxItem(personalizable.getDisplayName());
            // The external id stored here is what onCalendarToggled reads back.
            calendarItem.setData(personalizable.getExternalId());
            calendarItem.setChecked(personalizable.isEnabled() || personalizable.isSelectedAsTodo());
            calendarItem.setCheckedListener(new ListItem.CheckedListener() {
                @Override
                public void onCheckedChanged(boolean checked, ListItem source) {
                    onCalendarToggled(checked, source);
                }
            });
            calendarItem.inflate(inflater, contentLayout);
        }
    }

    /**
     * Rows whose data is missing or not a String are ignored. Unchecking calls removePending and
     * checking calls addPending for the row's external id; the list itself is not rebuilt until
     * the next resume.
     */
    private void onCalendarToggled(boolean selected, ListItem sourceItem) {
        if ((sourceItem == null) || !(sourceItem.getData() instanceof String)) return;

        final String externalId = (String) sourceItem.getData();
        if (!selected) {
            SpecialCalendars.removePending(activity, externalId);
        }
        else {
            SpecialCalendars.addPending(activity, externalId);
        }
    }

    // ScreenFragment

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Right buttons are set to -1, and the left back button's event is handled by
        // titleBarLeftEvent.
        activity.setTitleCenterResource(R.string.calendars_addCloudHeader);
        activity.setTitleBarRightButtons(-1);
        activity.setTitleBarLeftButton(R.drawable.titlebar_button_back_48);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "InterestingCalendarsFragment", "onCreateView");
        activity = (MainActivity) getActivity();

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_personalize_details, container, false);

        contentLayout = (LinearLayout) view.findViewById(R.id.personalize_contentLayoutItems);

        // Created in onCreateView so it exists before onResume subscribes it; a back press leaves
        // through finishOrReturnHome.
        titleBarLeftEvent = new Subscription(InterestingCalendarsFragment.class.getSimpleName(), "event_titleBarLeft");
        titleBarLeftEvent.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String event, Bundle extras) {
                activity.finishOrReturnHome();
            }
        });

        DesignTheme.applyDarkThemeToView(view);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.unsubscribe(titleBarLeftEvent);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.subscribe(titleBarLeftEvent);
        // Subscribes before rebuilding, and rebuilds on each resume so changes made while away are
        // shown.
        rebuildList();
    }

    @Override
    public String getScreenName() {
        return InterestingCalendarsFragment.class.getSimpleName();
    }
}
