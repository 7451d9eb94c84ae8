/*
 * Makes a contact mention in text an underlined link that opens that contact. A click builds a
 * contact lookup URI from the first entity of the attached TextEntityContact, starts an
 * ACTION_VIEW intent from the activity and logs the open. A null entity does nothing.
 */
package com.oblavia.android.apps.live.widget;

import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.oblavia.android.apps.live.MainActivity;
import com.oblavia.android.apps.live.calutil.TextEntityContact;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.integration.CalendarEntry;

import java.util.List;

/**
 * An underlined ClickableSpan which opens the linked contact when clicked.
 */
public class ContactLinkSpan extends ClickableSpan {
    private TextEntityContact event;
    private MainActivity activity;

    public ContactLinkSpan(final MainActivity activity, final TextEntityContact event) {
        this.event = event;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        TextEntityContact e = event;
        if (e != null) {
            final List<CalendarEntry> entries = e.getEntities();
            try {
                // An empty or null list, a non-numeric account name or no app for the intent all
                // end in the catch, which only logs, so the click shows nothing.
                final CalendarEntry entry = entries.get(0);
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                // The account name is parsed as the numeric contact id, and the calendar id serves
                // as the lookup key.
                final Uri uri = ContactsContract.Contacts.getLookupUri(
                        Long.valueOf(entry.getAccountName()), entry.getCalendarId());
                intent.setData(uri);
                activity.startActivity(intent);
                activity.logEvent("Tech149ContactLinkSpan", "event", "tech149_open_contact");
            } catch (Exception e2) {
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE,
                        "Tech149ContactLinkSpan", "onClick: EXCEPTION e=" + e2);
            }
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setUnderlineText(true);
    }
}
