/*
 * Shows the conference details of one calendar event. onCreate obtains a fragment-scoped
 * GoogleConferenceViewModel. onViewCreated passes it the event id from the arguments and then
 * observes its conference LiveData. Each non-null value goes to showConference, which rebuilds the
 * content list. For each entry point the list gets a type header, a tappable card handled by
 * EntryPointClickListener, and one row for each non-empty code.
 */
package com.oblavia.android.apps.live.ui.conference;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.oblavia.android.apps.live.CalEventDetailFragment;
import com.oblavia.android.apps.live.MainActivity;
import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.calutil.EventViewUtil;
import com.oblavia.android.apps.live.model.entities.GoogleConferenceData;
import com.oblavia.android.apps.live.model.entities.GoogleConferenceEntryPoint;
import com.oblavia.android.apps.live.listitem.EventActionItem;
import com.oblavia.android.apps.live.listitem.SectionHeaderItem;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;

/**
 * 谷歌会议片段
 */
public final class GoogleConferenceFragment extends CalEventDetailFragment {
    /**
     * Set in onCreate; any read before that throws UninitializedPropertyAccessException.
     */
    private GoogleConferenceViewModel viewModel;

    /** 供点击侦听器获取宿主活动 */
    public static final MainActivity getMainActivity(GoogleConferenceFragment fragment) {
        return fragment.activity;
    }

    /**
     * Picks the header string from the entry point type. A type outside the four cases throws
     * NoWhenBranchMatchedException, and a null type fails in the switch itself with a
     * NullPointerException.
     */
    private final SectionHeaderItem createEntryPointHeader(GoogleConferenceEntryPoint googleConferenceEntryPoint) {
        String entryPointText;
        switch (googleConferenceEntryPoint.getEntryPointType()) {
            case VIDEO:
                entryPointText = getString(R.string.calEventConference_videoHeader);
                break;
            case PHONE:
                entryPointText = getString(R.string.calEventConference_phoneHeader);
                break;
            case SIP:
                entryPointText = getString(R.string.calEventConference_sipHeader);
                break;
            case MORE:
                entryPointText = getString(R.string.calEventConference_moreHeader);
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        Intrinsics.checkNotNullExpressionValue(entryPointText, "when(entryPoint.entryPoi…nce_moreHeader)\n        }");
        String entryPointHeader = entryPointText;
        return new SectionHeaderItem(entryPointHeader);
    }

    /**
     * Builds a row that sets only title and subtitle, used for the code rows under each card.
     */
    private final EventActionItem.EventActionData createRow(String header, String details) {
        EventActionItem.EventActionData data = new EventActionItem.EventActionData();
        data.title = header;
        data.subtitle = details;
        return data;
    }

    /**
     * Registers against the view lifecycle, so the observer is dropped when the view is destroyed
     * and added again by the next onViewCreated. Null values are skipped, leaving the current list
     * unchanged.
     */
    private final void observeConference() {
        GoogleConferenceViewModel viewModel = this.viewModel;
        if (viewModel != null) {
            viewModel.getConference().observe(getViewLifecycleOwner(), new Observer<GoogleConferenceData>() {
                @Override
                public final void onChanged(GoogleConferenceData data) {
                    if (data != null) {
                        GoogleConferenceFragment.this.showConference(data);
                    }
                }
            });
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("viewModel");
            throw null;
        }
    }

    /**
     * Sets the host activity's centered title once the activity exists.
     */
    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        this.activity.setTitleCenter(getString(R.string.calEvent_conferenceHeader));
    }

    /**
     * ViewModelProvider(this) scopes the view model to this fragment, so the same instance and its
     * event id survive configuration changes. It must be set here because onViewCreated and
     * observeConference read it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewModel l_viewModel = new ViewModelProvider(this).get(GoogleConferenceViewModel.class);
        Intrinsics.checkNotNullExpressionValue(l_viewModel, "ViewModelProvider(this).…ailViewModel::class.java)");
        this.viewModel = (GoogleConferenceViewModel) l_viewModel;
    }

    /**
     * Without arguments no event id is set and nothing is shown. If the arguments lack the key,
     * Bundle.getLong yields 0, which is still passed on. The id is set before observing, and
     * LiveData hands its latest value to the new observer once it becomes active, so this order
     * loses nothing.
     */
    @Override
    public void onViewCreated(View view, Bundle bundle) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, bundle);
        Bundle arguments = getArguments();
        if (arguments != null) {
            long longExtra = arguments.getLong("MainActivity_eventId");
            GoogleConferenceViewModel viewModel = this.viewModel;
            if (viewModel != null) {
                viewModel.setEventId(longExtra);
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("viewModel");
                throw null;
            }
        }
        observeConference();
    }

    @Override
    public String getScreenName() {
        return "GoogleConferenceDetailFragment";
    }

    /**
     * Rebuilds the list from scratch after resetViews and hideFooter, and a null entry-point array
     * adds nothing. For example, one PHONE entry point with only a pin "1234" yields its phone
     * header, the card and a single pin row.
     */
    public final void showConference(GoogleConferenceData googleConferenceData) {
        Intrinsics.checkNotNullParameter(googleConferenceData, "conferenceData");
        super.resetViews();
        hideFooter();
        GoogleConferenceEntryPoint[] entryPoints = googleConferenceData.getEntryPoints();
        if (entryPoints != null) {
            // 每个入口点：标题、可点击的卡片，以及其非空的各项代码
            for (GoogleConferenceEntryPoint googleConferenceEntryPoint : entryPoints) {
                createEntryPointHeader(googleConferenceEntryPoint).createView(this.inflater, this.contentItems);
                // The card takes its title from the solution key, its subtitle from the entry
                // point's display label and its networkUrl from the solution name. Title and
                // networkUrl come from the conference, so every entry point's card shares them.
                EventActionItem.EventActionData getSolution = new EventActionItem.EventActionData();
                getSolution.title = googleConferenceData.getSolutionKey();
                getSolution.subtitle = googleConferenceEntryPoint.getDisplayLabel();
                getSolution.networkUrl = googleConferenceData.getSolutionName();
                // Fixed icon size for the card; the code rows from createRow set none.
                getSolution.iconSize = 32;
                // Each listener holds its own entry point, so tapping a card opens that entry
                // point's URI.
                getSolution.rowClickListener = new EntryPointClickListener(googleConferenceEntryPoint, this, googleConferenceData);
                EventViewUtil.addCard(this.inflater, this.contentItems, getSolution);
                String accessCode = googleConferenceEntryPoint.getAccessCode();
                // An empty string counts as absent, like null; the same check guards each code
                // below.
                if (accessCode != null && (accessCode.length() > 0)) {
                    LayoutInflater layoutInflater = this.inflater;
                    LinearLayout linearLayout = this.contentItems;
                    String string = getString(R.string.calEventConference_accessCode);
                    Intrinsics.checkNotNullExpressionValue(string, "getString(R.string.calEventConference_accessCode)");
                    EventViewUtil.addCard(layoutInflater, linearLayout, createRow(string, accessCode));
                }
                String meetingCode = googleConferenceEntryPoint.getMeetingCode();
                if (meetingCode != null && (meetingCode.length() > 0)) {
                    LayoutInflater layoutInflater2 = this.inflater;
                    LinearLayout linearLayout2 = this.contentItems;
                    String string2 = getString(R.string.calEventConference_meetingCode);
                    Intrinsics.checkNotNullExpressionValue(string2, "getString(R.string.calEventConference_meetingCode)");
                    EventViewUtil.addCard(layoutInflater2, linearLayout2, createRow(string2, meetingCode));
                }
                String password = googleConferenceEntryPoint.getPassword();
                if (password != null && (password.length() > 0)) {
                    LayoutInflater layoutInflater3 = this.inflater;
                    LinearLayout linearLayout3 = this.contentItems;
                    String string3 = getString(R.string.calEventConference_password);
                    Intrinsics.checkNotNullExpressionValue(string3, "getString(R.string.calEventConference_password)");
                    EventViewUtil.addCard(layoutInflater3, linearLayout3, createRow(string3, password));
                }
                String passcode = googleConferenceEntryPoint.getPasscode();
                if (passcode != null && (passcode.length() > 0)) {
                    LayoutInflater layoutInflater4 = this.inflater;
                    LinearLayout linearLayout4 = this.contentItems;
                    String string4 = getString(R.string.calEventConference_passcode);
                    Intrinsics.checkNotNullExpressionValue(string4, "getString(R.string.calEventConference_passcode)");
                    EventViewUtil.addCard(layoutInflater4, linearLayout4, createRow(string4, passcode));
                }
                String pin = googleConferenceEntryPoint.getPin();
                if (pin != null && (pin.length() > 0)) {
                    LayoutInflater layoutInflater5 = this.inflater;
                    LinearLayout linearLayout5 = this.contentItems;
                    String string5 = getString(R.string.calEventConference_pin);
                    Intrinsics.checkNotNullExpressionValue(string5, "getString(R.string.calEventConference_pin)");
                    EventViewUtil.addCard(layoutInflater5, linearLayout5, createRow(string5, pin));
                }
            }
        }
    }
}
