/*
 * Opens an entry point's URI through CalendarIntents when the conference card built for that entry
 * point is tapped; showConference creates one listener per entry point.
 */
package com.oblavia.android.apps.live.ui.conference;

import android.view.View;

import com.oblavia.android.apps.live.calutil.CalendarIntents;
import com.oblavia.android.apps.live.model.entities.GoogleConferenceData;
import com.oblavia.android.apps.live.model.entities.GoogleConferenceEntryPoint;

/**
 * 入口点点击侦听器
 */
final class EntryPointClickListener implements View.OnClickListener {
    private final GoogleConferenceEntryPoint entryPoint;
    private final GoogleConferenceFragment fragment;

    EntryPointClickListener(GoogleConferenceEntryPoint entryPoint, GoogleConferenceFragment fragment, GoogleConferenceData conferenceData) {
        this.entryPoint = entryPoint;
        this.fragment = fragment;
    }

    /**
     * The host activity is fetched at click time through GoogleConferenceFragment.getMainActivity.
     */
    @Override
    public final void onClick(View view) {
        CalendarIntents.openUrl(GoogleConferenceFragment.getMainActivity(this.fragment), this.entryPoint.getUri());
    }
}
