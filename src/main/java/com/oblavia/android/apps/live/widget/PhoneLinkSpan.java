/*
 * Clickable text span that dials a contact's number through CalendarIntents and logs a call event;
 * the link is drawn underlined.
 */
package com.oblavia.android.apps.live.widget;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.oblavia.android.apps.live.MainActivity;
import com.oblavia.android.apps.live.calutil.CalendarIntents;
import com.oblavia.android.apps.live.calutil.TextEntityPhoneNumber;
import com.oblavia.android.apps.live.framework.DebugLog;

public class PhoneLinkSpan extends ClickableSpan {
    private TextEntityPhoneNumber contact;
    private MainActivity activity;

    public PhoneLinkSpan(MainActivity activity, TextEntityPhoneNumber contact) {
        super();
        this.contact = contact;
        this.activity = activity;
    }

    @Override
    public void onClick(View widget)
    {
        // With no contact a click does nothing.
        if (contact != null) {
            CalendarIntents.dialNumber(activity, contact.getDialableNumber());
            // The dial has already been started; a logging failure is caught and logged so it
            // can't escape the click handler.
            try {
                activity.logEvent("Tech149PhoneLinkSpan", "event", "tech149_call");
            } catch (Exception e) {
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "Tech149PhoneLinkSpan", " EXCEPTION e=" + e);
            }
        }
    }

    @Override
    public void updateDrawState(TextPaint ds)
    {
        // super is not called, so the text keeps its own color and only gains an underline.
        ds.setUnderlineText(true);
    }
}
