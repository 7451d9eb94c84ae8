/*
 * Feeds a recycling pager with birthday rows. setEntries filters and sorts BirthdayEntry items,
 * createView inflates a module_cal row tagged with a BirthdayRowHolder, and bindView fills name,
 * date, countdown, age detail and up to two action slots. Clicks on a row or on its two action
 * layouts go through onRowClick, which finds the row's event by walking up to the tagged view and
 * dispatches by view id. Binding and click handling both use messagingFlags, so the action text
 * shown and the action taken agree on SMS versus email. Icons and strings are static and loaded
 * once, through loadResources, from the constructor.
 */
package com.oblavia.android.apps.live;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblavia.android.apps.live.calutil.AttendeeUtil;
import com.oblavia.android.apps.live.calutil.BirthdayUtil;
import com.oblavia.android.apps.live.calutil.CalendarIntents;
import com.oblavia.android.apps.live.calutil.EventActions;
import com.oblavia.android.apps.live.calutil.EventDateTimeText;
import com.oblavia.android.apps.live.calutil.EventIcons2;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.Tech149App;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.model.Tech149Instance;
import com.oblavia.android.apps.live.model.Tech149Instance.BirthdayEntry;
import com.oblavia.android.apps.live.widget.DayIconView;
import com.oblavia.android.apps.live.widget.NetworkImageView;
import com.oblavia.android.apps.live.widget.RecyclingPagerAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Module row for birthday events.
 */
public class ModuleRowCalBirthdayAdapter extends RecyclingPagerAdapter {

    private final LayoutInflater inflater;
    private MainActivity activity;
    /**
     * Filtered and sorted copy kept by setEntries; pager positions index into it.
     */
    private List<BirthdayEntry> entries;
    /**
     * Optional promotion for the second action. setEntries resets it to null; while it is null,
     * bindView leaves the second slot empty and handleAction2 returns at once.
     */
    private Tech149App app;

    /**
     * Shared across instances and filled once by loadResources.
     */
    private static Bitmap emailIcon = null;
    private static Bitmap messageIcon = null;
    private static Bitmap giftsIcon = null;

    private static String birthdayMessage = null;
    private static String birthdayDetailMobile = null;
    private static String birthdayDetailEmail = null;
    private static String shareGreetings = null;

    public ModuleRowCalBirthdayAdapter(MainActivity activity) {
        this.activity = activity;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        entries = new ArrayList<BirthdayEntry>();
        app = null;
        // Loads the static icons and strings before any row is bound.
        loadResources(this.activity);
    }

    // =====================================================================
    // Click handling
    // =====================================================================

    private Tech149Event eventFromView(View v) {
        Tech149Event result = null;
        // Walks from the clicked view up the parent chain to the first view tagged with a
        // BirthdayRowHolder. createView tags only the row root, so a click on an action layout
        // resolves to its row's event.
        for (View view = v; view != null; view = (View) view.getParent()) {
            Object tag = view.getTag();
            if (tag != null && (tag instanceof BirthdayRowHolder)) {
                BirthdayRowHolder viewHolder = (BirthdayRowHolder) tag;
                result = viewHolder.event;
                break;
            }
        }
        return result;
    }

    private void handleAction1(Tech149Event event) {
        if (event == null) {
            return;
        }

        // Bit 2 means a mobile number is present and bit 1 an email address, as built by
        // messagingFlags.
        int canMess = messagingFlags(event);
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "ModuleRowCalBirthdayAdapter", "onAction1=canMess=" + canMess + " subType=" + event.getSubType());

        // Non-plain (contact) birthdays message the contact directly; plain birthdays open the
        // greetings fragment instead.
        if ( !BirthdayUtil.isPlainBirthday(activity, event) ) {            // Contact birthday
            if (canMess == 0) {
                return;
            }
            String organizer = event.getOrganizer();
            // SMS wins when both are present: flags 3 has bit 2 set, so the number is used and the
            // email ignored.
            if ( Utility.hasFlag(canMess, 2) == true ) {                         // SMS
                String mobileNumber = AttendeeUtil.getEntityExtra(organizer);
                CalendarIntents.sendSmsTo(activity, mobileNumber, null);
            }
            else {                                                      // EMail
                String[] emails = new String[1];
                emails[0] = AttendeeUtil.getEntityType(organizer);
                CalendarIntents.composeEmail(activity, emails, null, null, null);
            }
        }
        else {                                                          // Birthday greeting
            // Asks MainActivity over the bus to open fragment 36 for this event's cache id, then
            // logs the action.
            Bundle args = new Bundle();

            args.putInt("MainActivity_fragmentNew", 36);
            args.putLong("MainActivity_eventId", event.getCacheId());

            EventBus.publish("event_fragment", args);

            activity.logEvent("ModuleRowCalBirthdayAdapter", "birthday", "tech149_send_greetings");
        }
    }

    private void handleAction2(Tech149Event event) {

        if (app == null) {
            return;
        }

        String noAction = null;

        // Delegates to the promotion's own click handling with the activity.
        app.handleClick(activity, null);
    }

    private void onRowClick(View v) {
        Tech149Event event = eventFromView(v);
        if (event == null) {
            return;
        }

        // The id of the clicked view picks the action; any other id does nothing.
        int viewId = v.getId();
        switch (viewId) {
            case R.id.module_action1Layout: {
                handleAction1(event);
                break;
            }
            case R.id.module_action2Layout: {
                handleAction2(event);
                break;
            }
            case R.id.module_cal: {
                openCalendarEvent(event);
                break;
            }
            default: {
                break;
            }
        }
    }

    private void openCalendarEvent(Tech149Event event) {
        if (event == null) {
            return;
        }
        EventActions.showEventDetail(activity, "ModuleRowCalBirthdayAdapter", event);
    }

    private void setClickListeners(View itemView) {
        // The same listener serves the row root and both action layouts; onRowClick tells them
        // apart by id.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRowClick(v);
            }
        });
    }

    // =====================================================================
    // Rendering
    // =====================================================================

    public void bindView(int position, View itemView) {
        // The holder comes from the tag set in createView. Actions are cleared first because rows
        // are recycled, and otherwise a previous entry's actions would carry over.
        BirthdayRowHolder viewHolder = (BirthdayRowHolder) itemView.getTag();
        viewHolder.clearActions();

        BirthdayEntry entry = getEntry(position);
        // Positions outside entries, and entries without an event, get no further binding.
        if (entry == null || entry.mEvent == null) {
            return;
        }

        Context context = activity;
        Tech149Event event = entry.mEvent;

        // The birthday's local time in millis drives the date text and the day badge.
        long dtStart = BirthdayUtil.getBirthdayLocalMillis(event);

        // Title, date and countdown
        String displayName = BirthdayUtil.getDisplayTitle(context, event);
        String displayDate = EventDateTimeText.formatDate(dtStart, false);
        // Countdown and age use the entry's own year, month and day fields rather than the event
        // time.
        String displayCountdown = BirthdayUtil.getDaysToGoText(context, entry.mMonth, entry.mDay);

        // Detail: zodiac + age for plain birthdays, age only for contact birthdays
        String age = BirthdayUtil.formatAge(context, entry.mYear, entry.mMonth, entry.mDay);
        String detailText;
        if (BirthdayUtil.isPlainBirthday(context, event)) {
            String zodiac = BirthdayUtil.getZodiacSign(context, entry.mMonth, entry.mDay, false);
            // Plain birthdays combine zodiac sign and age through Utility.joinNonEmpty with a
            // bullet separator; contact birthdays show the age alone.
            detailText = Utility.joinNonEmpty(zodiac, age, " \u2022 ");
        } else {
            detailText = age;
        }

        // Stored so that eventFromView can recover the event from a click.
        viewHolder.event = entry.mEvent;

        // Icon: day-of-month badge
        EventIcons2.bindEventDayIcon(context, entry.mEvent, dtStart, 100, viewHolder.eventIconFrame, viewHolder.icon, viewHolder.dayIcon);

        // Title = name
        viewHolder.titleView.setText((displayName == null) ? "" : displayName);

        // Big text = date
        viewHolder.bigText.setText((displayDate == null) ? "" : displayDate);

        // Detail text = countdown
        viewHolder.detailText1.setText((displayCountdown == null) ? "" : displayCountdown);

        // The second detail line collapses when there is no text.
        if (!Utility.isEmpty(detailText)) {
            viewHolder.detailText2.setVisibility(View.VISIBLE);
            viewHolder.detailText2.setText(detailText);
        } else {
            viewHolder.detailText2.setVisibility(View.GONE);
        }

        int textColor = DesignTheme.getTextColorForMode();
        int actionColor = DesignTheme.getActionIconColor();

        // Action 1: Greetings / Message
        if (!BirthdayUtil.isPlainBirthday(context, entry.mEvent)) {

            // With neither a number nor an address, flags are 0 and the first slot stays empty for
            // contact birthdays.
            int canMess = messagingFlags(entry.mEvent);
            if (canMess != 0) {
                String guest = entry.mEvent.getOrganizer();
                String line2 = null;
                String messageFmt = null;
                Bitmap messageIcon = null;
                if (Utility.hasFlag(canMess, 2) == true) {
                    line2 = AttendeeUtil.getEntityExtra(guest);
                    messageFmt = ModuleRowCalBirthdayAdapter.birthdayDetailMobile;
                    messageIcon = ModuleRowCalBirthdayAdapter.messageIcon;
                } else {
                    line2 = AttendeeUtil.getEntityType(guest);
                    messageFmt = ModuleRowCalBirthdayAdapter.birthdayDetailEmail;
                    messageIcon = ModuleRowCalBirthdayAdapter.emailIcon;
                }

                // The chosen format receives the number or the address; for example, flags 2 put
                // the mobile number into birthdayDetailMobile.
                line2 = String.format(Locale.US, messageFmt, line2);
                viewHolder.setAction(0, ModuleRowCalBirthdayAdapter.birthdayMessage, line2, textColor);
                viewHolder.setActionTint(0, actionColor);
                viewHolder.setIcon(0, messageIcon);
            }
        }
        else {
            // Plain birthdays always get the greetings action with the message icon.
            viewHolder.setAction(0, ModuleRowCalBirthdayAdapter.birthdayMessage, ModuleRowCalBirthdayAdapter.shareGreetings, textColor);
            viewHolder.setActionTint(0, actionColor);
            viewHolder.setIcon(0, ModuleRowCalBirthdayAdapter.messageIcon);
        }

        // Action 2: App promotions (only when present)
        if (app != null) {
            viewHolder.setAction(1, app.getTeaser1(), app.getTeaser2(), textColor);
            viewHolder.setActionTint(1, actionColor);
            viewHolder.setIcon(1, ModuleRowCalBirthdayAdapter.giftsIcon);
        }

        // bindActions hides the divider when neither slot was filled and pushes both slots to
        // their views through SummaryItem.
        viewHolder.bindActions();
        Utility.invalidateViewTree(itemView);
    }

    public View createView(ViewGroup container) {
        // Inflates the shared module_cal layout and caches its child views in a holder, so
        // bindView does no lookups.
        View itemView = inflater.inflate(R.layout.module_cal, container, false);

        BirthdayRowHolder viewHolder = new BirthdayRowHolder();
        viewHolder.titleView = (TextView) itemView.findViewById(R.id.title);
        viewHolder.eventIconFrame = (FrameLayout) itemView.findViewById(R.id.moduleCal_eventIconFrame);
        viewHolder.icon = (NetworkImageView) itemView.findViewById(R.id.module_icon);
        viewHolder.dayIcon = (DayIconView) itemView.findViewById(R.id.moduleCal_dayOfMonth);
        viewHolder.bigText = (TextView) itemView.findViewById(R.id.module_bigText);
        viewHolder.detailText1 = (TextView) itemView.findViewById(R.id.module_detailText1);
        viewHolder.detailText2 = (TextView) itemView.findViewById(R.id.module_detailText2);
        viewHolder.actionDivider = (View) itemView.findViewById(R.id.module_actionDivider);
        viewHolder.action1Line1 = (TextView) itemView.findViewById(R.id.module_action1Line1);
        viewHolder.action1Line2 = (TextView) itemView.findViewById(R.id.module_action1Line2);
        viewHolder.action1Icon = (ImageView) itemView.findViewById(R.id.module_action1Icon);
        viewHolder.action1Layout = (LinearLayout) itemView.findViewById(R.id.module_action1Layout);
        viewHolder.action2Line1 = (TextView) itemView.findViewById(R.id.module_action2Line1);
        viewHolder.action2Line2 = (TextView) itemView.findViewById(R.id.module_action2Line2);
        viewHolder.action2Icon = (ImageView) itemView.findViewById(R.id.module_action2Icon);
        viewHolder.action2Layout = (LinearLayout) itemView.findViewById(R.id.module_action2Layout);

        // Text sizes are scaled through DesignTheme from base values 24, 30, 14 and 12.
        DesignTheme.setTextSizeScaled(activity, viewHolder.titleView, 24);
        DesignTheme.setTextSizeScaled(activity, viewHolder.bigText, 30);
        DesignTheme.setTextSizeScaled(activity, viewHolder.detailText1, 14);
        DesignTheme.setTextSizeScaled(activity, viewHolder.detailText2, 14);
        DesignTheme.setTextSizeScaled(activity, viewHolder.action1Line1, 14);
        DesignTheme.setTextSizeScaled(activity, viewHolder.action1Line2, 12);
        DesignTheme.setTextSizeScaled(activity, viewHolder.action2Line1, 14);
        DesignTheme.setTextSizeScaled(activity, viewHolder.action2Line2, 12);

        // Listeners go on the root and both action layouts; the tag set next is what eventFromView
        // searches for.
        setClickListeners(itemView);
        setClickListeners(viewHolder.action1Layout);
        setClickListeners(viewHolder.action2Layout);
        itemView.setTag(viewHolder);
        DesignTheme.applyThemeToView(itemView);

        return itemView;
    }

    // =====================================================================
    // Helpers
    // =====================================================================

    public int messagingFlags(Tech149Event event) {
        if (event == null) {
            return 0;
        }

        // Builds a bit set from the organizer string: 2 when a mobile number is present and 1 when
        // an email address is; both give 3, and neither gives 0.
        int canMess = 0;
        String guest = event.getOrganizer();

        // getEntityType supplies the email address and getEntityExtra the mobile number, matching
        // their use in handleAction1 and bindView.
        String emailAddress = AttendeeUtil.getEntityType(guest);
        String mobileNumber = AttendeeUtil.getEntityExtra(guest);

        if ( !Utility.isEmpty(mobileNumber) ) {
            canMess = canMess | 2;             // Send direct
        }
        if ( !Utility.isEmpty(emailAddress) ) {
            canMess = canMess | 1;             // Send email
        }

        return canMess;
    }

    public BirthdayEntry getEntry(int position) {
        // Checks both bounds; with an empty list size - 1 is -1, so every position returns null.
        if (position > (entries.size() - 1)) {
            return null;
        }
        if (position < 0) {
            return null;
        }
        return entries.get(position);
    }

    public int indexOfEvent(Tech149Event e) {
        // Compares by reference, so only the same event object matches; returns -1 if none does.
        int count = getCount();
        for (int i = 0; i < count; i++) {
            BirthdayEntry entry = getEntry(i);
            if (entry.mEvent == e) {
                return i;
            }
        }
        return -1;
    }

    public void loadResources(Context c) {
        Resources resources = c.getResources();

        // Each static is filled only while still null, so later adapters reuse the first load;
        // bitmaps are loaded at size 40.
        if (ModuleRowCalBirthdayAdapter.emailIcon == null) {
            ModuleRowCalBirthdayAdapter.emailIcon = Utility.getResourceBitmap(resources, R.drawable.action_email_40, 40, true);
        }
        if (ModuleRowCalBirthdayAdapter.messageIcon == null) {
            ModuleRowCalBirthdayAdapter.messageIcon = Utility.getResourceBitmap(resources, R.drawable.action_message_40, 40, true);
        }
        if (ModuleRowCalBirthdayAdapter.giftsIcon == null) {
            ModuleRowCalBirthdayAdapter.giftsIcon = Utility.getResourceBitmap(resources, R.drawable.action_gifts_40, 40, true);
        }

        if (ModuleRowCalBirthdayAdapter.birthdayMessage == null) {
            ModuleRowCalBirthdayAdapter.birthdayMessage = resources.getString(R.string.moduleAction_birthdayMessage);
        }

        if (ModuleRowCalBirthdayAdapter.birthdayDetailMobile == null) {
            ModuleRowCalBirthdayAdapter.birthdayDetailMobile = resources.getString(R.string.moduleAction_birthdayMessageDetailMobile);
        }

        if (ModuleRowCalBirthdayAdapter.birthdayDetailEmail == null) {
            ModuleRowCalBirthdayAdapter.birthdayDetailEmail = resources.getString(R.string.moduleAction_birthdayMessageDetailEMail);
        }

        if (ModuleRowCalBirthdayAdapter.shareGreetings == null) {
            ModuleRowCalBirthdayAdapter.shareGreetings = resources.getString(R.string.moduleAction_birthdayMessageShareGreetings);
        }
    }

    public void setEntries(List<BirthdayEntry> entries) {
        // Replaces the list in place and clears app on every call; a null list leaves the adapter
        // empty but still notifies.
        this.entries.clear();
        this.app = null;
        if (entries == null) {
            notifyDataSetChanged();
            return;
        }
        for (BirthdayEntry entry : entries) {
            // Skips entries without an event and entries whose event subtype is 1.
            if (entry.mEvent == null || (entry.mEvent.getSubType() == 1)) {
                continue;
            }
            this.entries.add(entry);
        }
        // Sort order comes from Tech149Instance.BDAY_COMPARATOR.
        Collections.sort(this.entries, Tech149Instance.BDAY_COMPARATOR);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public View createView(int position, View convertView, ViewGroup container) {
        // Reuses a recycled row when one is given; only new rows are inflated.
        if (convertView == null) {
            convertView = createView(container);
        }
        bindView(position, convertView);
        return convertView;
    }

    // =====================================================================
    // Inner classes
    // =====================================================================

    private class BirthdayRowHolder {
        /**
         * Two action slots, filled by setAction and pushed to the views by bindActions.
         */
        private final SummaryItem[] actions = new SummaryItem[2];

        Tech149Event event;                    // Event shown in this row.
        TextView titleView;                    // Name
        FrameLayout eventIconFrame;
        NetworkImageView icon;
        DayIconView dayIcon;                   // Day of month
        TextView bigText;                      // Date
        TextView detailText1;                  // Days to go
        TextView detailText2;                  // Zodiac + age
        View actionDivider;
        TextView action1Line1;
        TextView action1Line2;
        ImageView action1Icon;
        LinearLayout action1Layout;
        TextView action2Line1;
        TextView action2Line2;
        ImageView action2Icon;
        LinearLayout action2Layout;

        private void bindActions() {
            // The divider shows when at least one slot is filled.
            boolean visible = ((actions[0] != null) || (actions[1] != null));
            actionDivider.setVisibility((visible == false) ? View.GONE : View.VISIBLE);

            SummaryItem.bindTo(actions[0], action1Layout, action1Icon, action1Line1, action1Line2);
            SummaryItem.bindTo(actions[1], action2Layout, action2Icon, action2Line1, action2Line2);
        }

        public void setAction(int index, String title, String info, int textColor) {
            // An empty title leaves the slot as it was, which after clearActions means empty.
            if (Utility.isEmpty(title)) {
                return;
            }

            SummaryItem action = new SummaryItem(title, info, textColor);
            if (index > 1) {
                index = 2;
            } else if (index < 0) {
                index = 0;
            }
            actions[index] = action;
        }

        public void setIcon(int index, Bitmap icon) {
            // -1 means no color, so setIconTinted only sets the bitmap.
            setIconTinted(index, icon, -1);
        }

        public void setIconTinted(int index, Bitmap icon, int iconColor) {
            if (icon == null) {
                return;
            }
            if (index > 1) {
                index = 2;
            } else if (index < 0) {
                index = 0;
            }

            SummaryItem action = actions[index];
            // An icon attaches only to a slot that setAction already filled, so setAction must
            // come first, as in bindView.
            if (action == null) {
                return;
            }
            action.setBitmap(icon);
            if (iconColor != -1) {
                action.setIconResId(iconColor);
            }
        }

        public void clearActions() {
            actions[0] = null;
            actions[1] = null;
        }

        public void setActionTint(int index, int tint) {

            // The tint goes straight onto the icon view rather than into the SummaryItem; indexes
            // other than 0 and 1 are ignored.
            if (index == 0) {                                                   // Action 1
                if (action1Icon == null) {
                    return;
                }
                action1Icon.setColorFilter(tint);
                return;
            }

            if (index == 1) {                                                   // Action 2
                if (action2Icon == null) {
                    return;
                }
                action2Icon.setColorFilter(tint);
                return;
            }
        }
    }
}
