/*
 * Underlined clickable span that, when tapped, opens the detected link's URL through
 * CalendarIntents and then logs an analytics event through the activity. Any exception from the
 * logging call is caught and written to the debug log.
 */
package com.oblavia.android.apps.live.widget;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.oblavia.android.apps.live.MainActivity;
import com.oblavia.android.apps.live.calutil.CalendarIntents;
import com.oblavia.android.apps.live.calutil.DetectedLink;
import com.oblavia.android.apps.live.framework.DebugLog;

public class WebLinkSpan extends ClickableSpan {
    private DetectedLink link;
    private MainActivity activity;

    public WebLinkSpan(MainActivity activity, DetectedLink link) {
        this.link = link;
        this.activity = activity;
    }

    @Override
    public void onClick(final View widget) {
        // With a null link the tap does nothing.
        if (link != null) {
            CalendarIntents.openUrl(activity, link.getUrl());
            try {
                activity.logEvent("Tech149WebLinkSpan", "event", "tech149_open_url");
            }
            catch (Exception e) {
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "Tech149WebLinkSpan", " EXCEPTION e=" + e);
            }
        }
    }

    @Override
    public void updateDrawState(final TextPaint ds) {
        // Only underlining is set; the color stays whatever the paint already has.
        ds.setUnderlineText(true);
    }
}
