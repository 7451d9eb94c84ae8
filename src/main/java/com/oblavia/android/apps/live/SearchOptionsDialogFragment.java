/*
 * Lets the user choose which content types (events bit 1, birthdays 2, to-dos 4) and which fields
 * (title 8, location 32, notes 64) a search covers, shown as checkmark toggles. Each tap flips one
 * bit in scope or searchFlags and redraws the checkmarks. A change that would clear either mask is
 * rejected. The close button publishes both masks with the caller's picker id on event_dialog and
 * dismisses. The caller passes the starting masks to newInstance and the id to setPickerId; all
 * three are saved and restored across recreation.
 */
package com.oblavia.android.apps.live;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.widget.BaseDialog;

import java.util.Locale;

public class SearchOptionsDialogFragment extends BaseDialog {

    private ImageView eventsToggle;
    private ImageView birthdaysToggle;
    private ImageView toDosToggle;
    private ImageView titleToggle;
    private ImageView locationToggle;
    private ImageView notesToggle;

    /**
     * Stays 0 unless setPickerId is called before the dialog reports back.
     */
    private int pickerId;
    private int scope;
    private int searchFlags;

    public static SearchOptionsDialogFragment newInstance(
            int currentScope, int currentSearchFlags) {
        SearchOptionsDialogFragment fragment =
                new SearchOptionsDialogFragment();
        // The dialog takes 0.9 of the available width.
        fragment.setWidthRatio(0.9);
        fragment.scope = currentScope;
        fragment.searchFlags = currentSearchFlags;
        return fragment;
    }

    /**
     * Works on local copies of both masks so a change that would empty either one can be dropped
     * without touching the fields.
     */
    private void onOptionClick(View v) {
        if (v == null) {
            return;
        }
        int vId = v.getId();
        int localScope = scope;
        int localSearchFlags = searchFlags;
        switch (vId) {
            case R.id.calEventSearch_searchContentEventsToggle:
                // XOR flips one bit; for example, scope 3 becomes 2 after tapping events, and 2
                // becomes 3 again on a second tap.
                localScope ^= 1;
                break;
            case R.id.calEventSearch_searchContentBirthdaysToggle:
                localScope ^= 2;
                break;
            case R.id.calEventSearch_searchContentToDosToggle:
                localScope ^= 4;
                break;
            case R.id.calEventSearch_searchFieldsTitleToggle:
                localSearchFlags ^= 8;
                break;
            case R.id.calEventSearch_searchFieldsLocationToggle:
                localSearchFlags ^= 0x20;
                break;
            case R.id.calEventSearch_searchFieldsNotesToggle:
                localSearchFlags ^= 0x40;
                break;
            case R.id.calEventSearch_close:
                // Publishes the current masks straight away; the locals stay unchanged, so the
                // check below only reassigns the same values.
                publishResult();
                break;
        }
        // At least one content type and one search field must stay selected.
        if ((localScope != 0) && (localSearchFlags != 0)) {
            scope = localScope;
            searchFlags = localSearchFlags;
            // The redraw is skipped for close because publishResult has already dismissed the
            // dialog.
            if (vId != R.id.calEventSearch_close) {
                updateToggleStates();
            }
        }
    }

    private void publishResult() {
        Bundle datas = new Bundle();
        // Uses the same picker-id key that AboutMeFragment's dialog handler reads, so a receiver
        // can tell which dialog the result came from.
        datas.putInt("Tech149ListPicker_fickerId", pickerId);
        datas.putInt("SearchOptionsDialogFragment_currentScope", scope);
        datas.putInt("SearchOptionsDialogFragment_currentSearchFlags", searchFlags);
        EventBus.publish("event_dialog", datas);
        dismiss();
    }

    private void bindClickListener(View v) {
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionClick(v);
            }
        });
    }

    /**
     * Redraws all six checkmarks from the current masks; it is called after the view is built and
     * after each accepted toggle.
     */
    private void updateToggleStates() {
        Utility.setCheckmarkIconDefault(
                eventsToggle,
                Utility.hasFlag(scope, 1));

        Utility.setCheckmarkIconDefault(
                birthdaysToggle,
                Utility.hasFlag(scope, 2));

        Utility.setCheckmarkIconDefault(
                toDosToggle,
                Utility.hasFlag(scope, 4));

        Utility.setCheckmarkIconDefault(
                titleToggle,
                Utility.hasFlag(searchFlags, 8));

        Utility.setCheckmarkIconDefault(
                locationToggle,
                Utility.hasFlag(searchFlags, 32));

        Utility.setCheckmarkIconDefault(
                notesToggle,
                Utility.hasFlag(searchFlags, 64));
    }

    public void setPickerId(int id) {
        pickerId = id;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fields set by newInstance and setPickerId come back only through this bundle after
        // recreation; a missing key defaults to 0.
        if (savedInstanceState != null) {
            pickerId = savedInstanceState.getInt("SearchOptionsDialogFragment_pickerId", 0);
            scope = savedInstanceState.getInt("SearchOptionsDialogFragment_currentScope", 0);
            searchFlags = savedInstanceState.getInt("SearchOptionsDialogFragment_currentSearchFlags", 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "SearchOptionsDialogFragment", "onCreateView");
        View v = inflater.inflate(R.layout.dialog_searchoptions, container, false);
        bindRootLayout(v);

        eventsToggle = v.findViewById(R.id.calEventSearch_searchContentEventsToggle);
        birthdaysToggle = v.findViewById(R.id.calEventSearch_searchContentBirthdaysToggle);
        toDosToggle = v.findViewById(R.id.calEventSearch_searchContentToDosToggle);
        titleToggle = v.findViewById(R.id.calEventSearch_searchFieldsTitleToggle);
        locationToggle = v.findViewById(R.id.calEventSearch_searchFieldsLocationToggle);
        notesToggle = v.findViewById(R.id.calEventSearch_searchFieldsNotesToggle);

        TextView events = v.findViewById(R.id.calEventSearch_searchContentEventsText);
        TextView bDays = v.findViewById(R.id.calEventSearch_searchContentBirthdaysText);
        TextView toDos = v.findViewById(R.id.calEventSearch_searchContentToDosText);

        Button closeBtn = v.findViewById(R.id.calEventSearch_close);
        // The close button takes its background from the base dialog's getButtonBackground.
        closeBtn.setBackgroundResource(getButtonBackground());

        final Resources res = getResources();
        final String incl = res.getString(R.string.calEventSearch_include);

        // The include pattern is filled in with each content-type name to build the three labels.
        events.setText(String.format(Locale.US, incl, res.getString(R.string.calendar_editContentEvents)));
        bDays.setText(String.format(Locale.US, incl, res.getString(R.string.calendar_editContentBirthdays)));
        toDos.setText(String.format(Locale.US, incl, res.getString(R.string.calendar_editContentToDos)));

        // The toggles are the clickable ImageViews themselves, so onOptionClick can switch on the
        // tapped view's id.
        bindClickListener(eventsToggle);
        bindClickListener(birthdaysToggle);
        bindClickListener(toDosToggle);
        bindClickListener(titleToggle);
        bindClickListener(locationToggle);
        bindClickListener(notesToggle);
        bindClickListener(closeBtn);

        updateToggleStates();
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the same three values that onCreate reads back, under matching keys.
        outState.putInt("SearchOptionsDialogFragment_pickerId", pickerId);
        outState.putInt("SearchOptionsDialogFragment_currentScope", scope);
        outState.putInt("SearchOptionsDialogFragment_currentSearchFlags", searchFlags);
    }
}
