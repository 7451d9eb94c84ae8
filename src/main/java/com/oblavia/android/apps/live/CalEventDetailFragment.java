/*
 * Shows one calendar event in a screen fragment with an item area, a loading panel and a footer
 * close button; subclasses fill contentItems and read the event through getInstance or getEvent.
 * The event is held as a PaddedInstance built by setEvent or loadEvent. It survives recreation
 * through onSaveInstanceState and onCreate, together with the picker id and button label. Call
 * order matters: onCreateView sets activity and inflater before onActivityCreated uses activity
 * for the title bar and builds the two subscriptions that onStart registers on EventBus and onStop
 * removes.
 */
package com.oblavia.android.apps.live;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.Subscription;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.PaddedInstance;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.widget.ScreenFragment;

/**
 * Base fragment showing the details of an event.
 */
public abstract class CalEventDetailFragment extends ScreenFragment
{
    /**
     * Built in onActivityCreated, so they are null before it; subscribed in onStart and
     * unsubscribed in onStop.
     */
    private Subscription titleBarLeftEvent;
    private Subscription titleBarRightEvent;

    protected LinearLayout contentItems;
    private LinearLayout footer;

    /**
     * Stays null until onCreateView; every use outside it checks for null, so setters can be
     * called before the view exists.
     */
    private Button closeButton = null;

    private LinearLayout loadingLayout;
    protected LayoutInflater inflater;
    private RelativeLayout contentLayout;

    private PaddedInstance currentInstance;

    protected MainActivity activity;

    private int pickerId = -1;
    /**
     * Kept here so a label set before the view exists, or restored from saved state, is applied
     * when the button is created.
     */
    private int buttonTextResId = R.string.close;

    /**
     * Passed to handleBackToHome when the title-bar back arrow closes the screen; the footer
     * button does not use it.
     */
    private boolean hideOnClose = false;

    private void onTitleBarLeftClick(String event, Bundle args)
    {
        notifyClose();
    }

    private void onTitleBarRightClick(String event, Bundle args)
    {
        onTitleBarRightAction();
    }

    PaddedInstance getInstance()
    {
        return currentInstance;
    }

    int getPickerId()
    {
        return pickerId;
    }

    protected void hideFooter()
    {
        if (footer != null)
            footer.setVisibility(View.GONE);
    }

    public boolean isHideOnClose()
    {
        return hideOnClose;
    }

    /**
     * Hands the bundle to EventBus as a pending "event_dialog" event instead of publishing it,
     * then leaves the screen with finishOrReturnHome.
     */
    void dispatchDialog(Bundle args)
    {
        EventBus.setPendingEvent("event_dialog", args);
        activity.finishOrReturnHome();
    }

    /**
     * Footer button action; unlike the back arrow it ignores hideOnClose, and subclasses may
     * override it to close differently.
     */
    public void onCloseClicked()
    {
        activity.finishOrReturnHome();
    }

    protected void notifyClose()
    {
        this.activity.handleBackToHome(hideOnClose);
    }

    /**
     * Stores the resource id first so later view creation and saved state use it, then relabels
     * the button only if it already exists.
     */
    public void setButtonText(int buttonTextResId)
    {
        this.buttonTextResId = buttonTextResId;
        if (closeButton != null)
            closeButton.setText(buttonTextResId);
    }

    /**
     * Without an active session the instance is cleared. With one, a cache miss passes null to
     * setEvent, which clears it too, so callers must handle getEvent returning null.
     */
    public void loadEvent(Context context, long eventId)
    {
        Tech149Event event = null;

        Tech149Session session = Tech149Session.getActiveSession();
        if (session != null)
        {
            event = Tech149Event.getByCacheId(context, session.getUserId(), eventId);
            setEvent(event);
        }
        else
            currentInstance = null;
    }

    /**
     * Wraps the event with its own start and end, so the instance spans exactly the event's stored
     * times.
     */
    public void setEvent(Tech149Event tech149Event)
    {
        if (tech149Event != null)
            currentInstance = new PaddedInstance(tech149Event, tech149Event.getDTStart(), tech149Event.getDTEnd(), 0);
        else
            currentInstance = null;
    }

    public void setHideOnClose(boolean hideOnClose)
    {
        this.hideOnClose = hideOnClose;
    }

    /**
     * True shows the loading panel, hides the content and disables the close button; false does
     * the reverse. Each view is touched only once it exists.
     */
    protected void setLoading(boolean loading)
    {
        if (loadingLayout != null && contentLayout != null)
        {
            loadingLayout.setVisibility(loading ? View.VISIBLE : View.GONE);
            contentLayout.setVisibility(loading ? View.GONE : View.VISIBLE);
        }

        if (closeButton != null)
            closeButton.setEnabled(!loading);
    }

    public void setPickerId(int pickerId)
    {
        this.pickerId = pickerId;
    }

    protected void showFooter()
    {
        if (footer != null)
            footer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Needs activity, which onCreateView has already assigned.
        activity.setTitleBarLeftButton(R.drawable.titlebar_button_back_48);
        activity.setTitleBarRightButtons(-1);

        // Both subscriptions are keyed by getScreenName, so each subclass registers under its own
        // screen name.
        titleBarLeftEvent = new Subscription(getScreenName(), "event_titleBarLeft");
        titleBarLeftEvent.setListener((event, args) -> onTitleBarLeftClick(event, args));

        titleBarRightEvent = new Subscription(getScreenName(), "event_titleBarRight");
        titleBarRightEvent.setListener((event, args) -> onTitleBarRightClick(event, args));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Missing keys fall back to the same defaults as the fields, -1 and R.string.close.
        if (savedInstanceState != null)
        {
            pickerId = savedInstanceState.getInt("CalEventDetailFragment_fickerId", -1);
            currentInstance = savedInstanceState.getParcelable("CalEventDetailFragment_currentEventInstance");
            buttonTextResId = savedInstanceState.getInt("CalEventDetailFragment_buttonTextResId", R.string.close);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, getScreenName(), "onCreateView");

        activity = (MainActivity) getActivity();
        this.inflater = inflater;

        View view = inflater.inflate(R.layout.fragment_event_detail, container, false);

        loadingLayout = view.findViewById(R.id.calEventDetail_loading);

        contentItems = view.findViewById(R.id.calEventDetail_contentItems);
        contentLayout = view.findViewById(R.id.calEventDetail_contentLayout);
        footer = view.findViewById(R.id.calEventDetail_footer);

        final LinearLayout closeButtonLayout = view.findViewById(R.id.calEventDetail_closeButtonLayout);
        // On tablets the button row gets a fixed width scaled by density; at density 2.0 that is
        // 525 × 2 = 1050 pixels.
        if (AppConfig.isTablet(activity))
        {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) closeButtonLayout.getLayoutParams();
            layoutParams.width = (int) (525 * AppConfig.getDensity());
            closeButtonLayout.setLayoutParams(layoutParams);
        }

        if (DesignTheme.isDarkMode())
        {
            View footerSep = view.findViewById(R.id.calEventDetail_footerSep);
            Utility.setViewBackgroundColor(footerSep, ThemeColors.separatorColor);
            DesignTheme.applyDarkThemeToView(footer);
        }

        closeButton = view.findViewById(R.id.calEventDetail_close);
        DesignTheme.applyButtonBackground(closeButton);

        // Applies the label stored by setButtonText or restored in onCreate.
        closeButton.setText(buttonTextResId);

        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onCloseClicked();
            }
        });

        // Starts each new view empty and out of the loading state.
        resetViews();

        DesignTheme.applyDarkThemeToView(view);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putInt("CalEventDetailFragment_fickerId", pickerId);
        savedInstanceState.putParcelable("CalEventDetailFragment_currentEventInstance", currentInstance);
        savedInstanceState.putInt("CalEventDetailFragment_buttonTextResId", buttonTextResId);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        EventBus.subscribe(titleBarLeftEvent);
        EventBus.subscribe(titleBarRightEvent);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        EventBus.unsubscribe(titleBarLeftEvent);
        EventBus.unsubscribe(titleBarRightEvent);
    }

    /**
     * Requires onCreateView to have run, since contentItems is not null-checked here.
     */
    protected synchronized void resetViews()
    {
        setLoading(false);

        contentItems.removeAllViews();
    }

    /**
     * Empty by default, so the right title-bar button does nothing unless a subclass overrides
     * this.
     */
    protected void onTitleBarRightAction()
    {

    }

    Tech149Event getEvent()
    {
        if (currentInstance == null)
            return null;

        return currentInstance.getEvent();
    }
}
