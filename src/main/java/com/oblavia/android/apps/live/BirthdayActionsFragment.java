/*
 * Shows a dialog of actions for one birthday event: a header with the title, date, days-to-go
 * text, an optional zodiac sign and an icon, plus rows for call, message, email, edit, delete and
 * share. newInstance puts the event in a field. onCreateView sets mainActivity, inflates the
 * layout, restores the event from saved state and then calls bindEventDetails, which fills the
 * header and attaches listeners only to the enabled rows. Each listener goes through onActionClick
 * to a method that runs one EventActions call and then dismisses the dialog. onSaveInstanceState
 * keeps the event across recreation.
 */
package com.oblavia.android.apps.live;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblavia.android.apps.live.calutil.AttendeeUtil;
import com.oblavia.android.apps.live.calutil.BirthdayUtil;
import com.oblavia.android.apps.live.calutil.EventActions;
import com.oblavia.android.apps.live.calutil.EventDateTimeText;
import com.oblavia.android.apps.live.calutil.EventIcons2;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.widget.BaseDialog;
import com.oblavia.android.apps.live.widget.NetworkImageView;

import java.util.Calendar;

public class BirthdayActionsFragment extends BaseDialog {
    private MainActivity mainActivity;
    private Tech149Event event;
    private TextView titleText;
    private TextView detailText;
    private NetworkImageView birthdayIcon;

    public static BirthdayActionsFragment newInstance(Tech149Event event) {
        BirthdayActionsFragment fragment = new BirthdayActionsFragment();
        // The event goes into a field, not the arguments Bundle, so after the fragment is
        // recreated it comes back only through the key written in onSaveInstanceState.
        fragment.event = event;
        fragment.setWidthRatio(0.9d);
        return fragment;
    }

    /**
     * Dispatches by the clicked view's id. Listeners exist only on rows that the bind methods
     * enabled, so greyed-out rows never get here. An id outside these six cases does nothing.
     */
    private void onActionClick(View view) {
        // Alle click listener von einem Fragment marschalen
        switch (view.getId()) {
            case R.id.eventAction_callLayout:
                callAction();
                break;
            case R.id.eventAction_deleteLayout:
                deleteAction();
                break;
            case R.id.eventAction_eMailLayout:
                emailAction();
                break;
            case R.id.eventAction_editLayout:
                editAction();
                break;
            case R.id.eventAction_messageLayout:
                messageAction();
                break;
            case R.id.eventAction_shareLayout:
                shareAction();
                break;

        }
    }

    private void callAction() {
        new EventActions("CalBirthdayActionsDialogFragment", event).call(mainActivity);
        // Each action closes the dialog after it hands the event to EventActions.
        dismiss();
    }

    private void deleteAction() {
        new EventActions("CalBirthdayActionsDialogFragment", event).delete(mainActivity);
        dismiss();
    }

    private void editAction() {
        if (event == null) {
            return;
        }
        // Read-only events get a detail view instead of an editor. This matches
        // bindEditDeleteShareActions, which relabels the row to "detail" with a search icon for
        // the same condition.
        if (event.isReadOnly(mainActivity)) {
            // Read-only event, just view
            Tech149Session session = Tech149Session.getActiveSession();
            // With no active session the method returns before dismiss(), so the dialog stays
            // open.
            if (session == null) {
                return;
            }
            long userId = session.getUserId();
            // Looks up the event again by its cache id under the current user's id, and passes
            // that copy on instead of the dialog's own instance.
            Tech149Event eventOfUser = Tech149Event.getByCacheId(
                    mainActivity, userId, event.getCacheId());
            Bundle args = new Bundle();
            args.putInt("MainActivity_fragmentNew", 57);
            args.putParcelable("MainActivity_event", eventOfUser);
            // Asks for fragment code 57 on the "event_fragment" channel, with the reloaded event
            // as its parcel.
            EventBus.publish("event_fragment", args);
        } else {
            // Standard Edit
            new EventActions("CalBirthdayActionsDialogFragment", event).edit(mainActivity);
        }
        // Reached by both branches, but not by the early returns above.
        dismiss();
    }

    private void emailAction() {
        new EventActions("CalBirthdayActionsDialogFragment", event).email(mainActivity);
        dismiss();
    }

    private void messageAction() {
        new EventActions("CalBirthdayActionsDialogFragment", event).sms(mainActivity);
        dismiss();
    }

    private void shareAction() {
        new EventActions("CalBirthdayActionsDialogFragment", event).share(mainActivity);
        dismiss();
    }

    /**
     * One anonymous listener per row. It passes the clicked view on, so onActionClick can tell
     * rows apart by id.
     */
    private void setActionClickListener(View view) {
        // Setzt den Click Listener für eine Aktion
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onActionClick(view);
            }
        });
    }


    /**
     * Call and message depend on the organizer string's entity extra, and email depends on its
     * entity type. Each is checked separately, so email can be active while call and message are
     * greyed. A disabled row gets the inactive tint and no listener.
     */
    private void bindContactActions(View view) {
        // Kontakt Aktionen
        LinearLayout callLayout = view.findViewById(R.id.eventAction_callLayout);
        LinearLayout messageLayout = view.findViewById(R.id.eventAction_messageLayout);
        LinearLayout emailLayout = view.findViewById(R.id.eventAction_eMailLayout);

        ImageView callImage = view.findViewById(R.id.eventAction_call);
        ImageView messageImage = view.findViewById(R.id.eventAction_message);
        ImageView emailImage = view.findViewById(R.id.eventAction_eMail);

        String entity = event.getOrganizer();
        String entityType = AttendeeUtil.getEntityType(entity);

        if (Utility.isEmpty(AttendeeUtil.getEntityExtra(entity))) {
            callImage.setColorFilter(ThemeColors.inactiveColor);
            messageImage.setColorFilter(ThemeColors.inactiveColor);
        } else {
            callImage.setColorFilter(getAccentColor());
            messageImage.setColorFilter(getAccentColor());
            setActionClickListener(callLayout);
            setActionClickListener(messageLayout);
        }
        if (Utility.isEmpty(entityType)) {
            emailImage.setColorFilter(ThemeColors.inactiveColor);
        } else {
            emailImage.setColorFilter(getAccentColor());
            setActionClickListener(emailLayout);
        }
    }

    /**
     * Edit, delete and share are always tinted with the accent and always clickable; only the edit
     * row's label and icon change.
     */
    private void bindEditDeleteShareActions(View view) {
        // Layout der Aktionen Edit/Delete/Share
        LinearLayout editLayout = view.findViewById(R.id.eventAction_editLayout);
        LinearLayout deleteLayout = view.findViewById(R.id.eventAction_deleteLayout);
        LinearLayout shareLayout = view.findViewById(R.id.eventAction_shareLayout);

        // Icons der Aktionen Edit/Delete/Share
        ImageView deleteImage = view.findViewById(R.id.eventAction_delete);
        ImageView shareImage = view.findViewById(R.id.eventAction_share);
        ImageView editImage = view.findViewById(R.id.eventAction_edit);

        // Text Views der Aktionen Edit/Delete/Share
        TextView editText = view.findViewById(R.id.eventAction_editText);

        if (event.isReadOnly(mainActivity)) {
            editText.setText(R.string.detailAction_detail);
            editImage.setImageResource(R.drawable.action_search_40);
        } else {
            editText.setText(R.string.detailAction_edit);
            editImage.setImageResource(R.drawable.action_edit_40);
        }

        deleteImage.setColorFilter(getAccentColor());
        shareImage.setColorFilter(getAccentColor());
        editImage.setColorFilter(getAccentColor());

        setActionClickListener(shareLayout);
        setActionClickListener(editLayout);
        setActionClickListener(deleteLayout);
    }

    private void bindEventDetails(View view) {
        // Aktuelles Event vorhanden?
        if (event == null) {
            return;
        }

        // getBirthdayLocalMillis gives the one instant that drives the date text, the days-to-go
        // text and the zodiac lookup. Calendar.MONTH counts from zero, so a date of 14 March
        // yields month 2 and day 14 for both BirthdayUtil calls.
        long todayMillis = BirthdayUtil.getBirthdayLocalMillis(event);
        Calendar eventCal = Calendar.getInstance();
        eventCal.setTimeInMillis(todayMillis);

        int month = eventCal.get(Calendar.MONTH);
        int day = eventCal.get(Calendar.DAY_OF_MONTH);

        String title = event.getTitle();
        String subTitle = EventDateTimeText.formatDate(todayMillis, false);
        String daysToGo = BirthdayUtil.getDaysToGoText(mainActivity, month, day);
        // The date and the days-to-go text are joined with a bullet separator; the zodiac sign is
        // added after them the same way.
        subTitle = Utility.joinNonEmpty(subTitle, daysToGo, " \u2022 ");
        // The zodiac sign is added only when BirthdayUtil classes the event as a plain birthday.
        if (BirthdayUtil.isPlainBirthday(mainActivity, event)) {
            String sign = BirthdayUtil.getZodiacSign(mainActivity, month, day, true);
            subTitle = Utility.joinNonEmpty(subTitle, sign, " \u2022 ");
        }

        // A null title or subtitle is shown as an empty string.
        titleText.setText(title != null ? title : "");
        detailText.setText(subTitle != null ? subTitle : "");

        EventIcons2.bindEventIcon(mainActivity, event, 64, birthdayIcon);

        // Layout der Aktionen Edit/Delete/Share
        bindEditDeleteShareActions(view);

        // Layout der Aktionen Call/Message/Email
        bindContactActions(view);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalBirthdayActionsDialogFragment",
                "onCreateView");

        // Must be set before bindEventDetails, because isReadOnly, the BirthdayUtil calls and the
        // actions all take mainActivity. The cast requires the host to be a MainActivity.
        mainActivity = (MainActivity) getActivity();

        // The last two arguments ensure LayoutParams are inflated
        // properly.
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.dialog_cal_birthdayactions, container, false);

        bindRootLayout(rootView);

        titleText = rootView.findViewById(R.id.event_title);
        detailText = rootView.findViewById(R.id.event_calBirthdayDetail);
        birthdayIcon = rootView.findViewById(R.id.event_calBirthdayIcon);

        // A saved event replaces whatever the field held, and it is restored before binding so
        // that the header uses it.
        if (savedInstanceState != null) {
            event = savedInstanceState.getParcelable("CalBirthdayActionsDialogFragment_currentEvent");
        }

        // If the event is null, the header stays empty and no action row gets a listener.
        bindEventDetails(rootView);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null event is not written, so a dialog that is recreated without one binds nothing.
        if (event != null) {
            outState.putParcelable("CalBirthdayActionsDialogFragment_currentEvent", event);
        }
    }

}
