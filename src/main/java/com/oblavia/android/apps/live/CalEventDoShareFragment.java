/*
 * Builds a share screen for one calendar instance, which can be sent as a rendered image or as
 * plain text. rebuildOptions lays out the settings rows and the preview for the current shareType.
 * refreshPreview reads the option state and then either builds the text at once or hands a
 * configured ShareImageRenderer to ShareImageTask on a thread pool. The task stores its bitmap in
 * the static sharedBitmap and announces completion on the EventBus with id 412, and the
 * subscription registered in onStart pushes that bitmap into the preview. shareContent sends the
 * current bitmap, or freshly built text, through a chooser and logs an analytics event.
 */
package com.oblavia.android.apps.live;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.oblavia.android.apps.live.calutil.EventDetailsText;
import com.oblavia.android.apps.live.calutil.EventIcons2;
import com.oblavia.android.apps.live.calutil.EventShareText;
import com.oblavia.android.apps.live.calutil.ToDoShareText;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.Subscription;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.PaddedInstance;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.listitem.ListItem;
import com.oblavia.android.apps.live.listitem.SectionHeaderItem;
import com.oblavia.android.apps.live.listitem.SettingButtonItem;
import com.oblavia.android.apps.live.listitem.SettingCheckboxItem;
import com.oblavia.android.apps.live.listitem.SharePreviewItem;
import com.oblavia.android.apps.live.widget.ScreenFragment;
import com.oblavia.android.apps.live.widget.ShareImageRenderer;

public class CalEventDoShareFragment
        extends ScreenFragment
{
    /**
     * Set from getActivity in onCreateView, so it is null until the view exists; the renderers,
     * subscriptions and sharing all use it afterwards.
     */
    private MainActivity activity;
    /**
     * The instance being shared; every option and preview step returns early or falls back when it
     * or its event is null. onCreate restores it from saved state.
     */
    private PaddedInstance currentInstance;
    private Subscription titleBarLeftEvent;
    private Subscription dialogEvent;
    private Subscription asyncTaskEvent;
    private LayoutInflater inflater;
    private LinearLayout contentLayout;
    private SettingButtonItem shareTypeOption;
    /**
     * The checkbox rows are built only when hasNotes or hasPhoto holds, and refreshPreview touches
     * them only behind those same checks.
     */
    private SettingCheckboxItem notesOption = null;
    private SettingCheckboxItem photoOption = null;
    private SharePreviewItem previewView;

    /**
     * Color.WHITE doubles as the "not chosen yet" marker, because refreshPreview replaces a white
     * foreground or background with the event's display colors.
     */
    private int foregroundColor = Color.WHITE;
    private int backgroundColor = Color.WHITE;
    private boolean includePhoto = false;
    private boolean includeNotes = false;
    /**
     * 0 shares an image and 1 shares text; toggleShareType flips between these two values.
     */
    private int shareType = 0;
    /**
     * Says which color the last picker result went to: 0 is the background and anything else is
     * the foreground. It is passed to the preview along with each rendered bitmap.
     */
    private int applyTo = 0;

    /**
     * Kept so that loadPreviewAsync can skip starting a second render while one is still running.
     */
    private ShareImageTask shareTask;
    /**
     * Static, so the last rendered image outlives this fragment instance. It is cleared when the
     * screen is created and replaced on the main thread with each render's new bitmap when it
     * completes, and shareContent sends whatever it holds at that moment.
     */
    private static Bitmap sharedBitmap;

    /**
     * Static, so it holds no reference to the fragment. It receives the context and all its inputs
     * through its fields before execution, and it reports back only through sharedBitmap and the
     * EventBus.
     */
    private static class ShareImageTask
            extends AsyncTask<Void,Void,Void>
    {
        @SuppressLint("StaticFieldLeak")
        private Context context;
        private ShareImageRenderer imageBuilder;
        private boolean includePhotoFlag;
        private EventShareText renderer;
        private Bitmap result;

        @Override
        protected Void doInBackground(Void... params) {
            if (includePhotoFlag) {
                // The icon width in pixels shrinks as density grows: density 2.0 gives 300 / 2.0 =
                // 150 and density 1.5 gives 200, with the cast dropping any fraction.
                int width = (int) (300 / AppConfig.getDensity());
                Bitmap image = EventIcons2.eventBitmap(context, renderer.getEvent(), width);
                imageBuilder.setImage(image);
            }

            imageBuilder.setContent(renderer.getTitle(), renderer.getStartTime(), renderer.getEndTime(), renderer.getLocation());
            // The bitmap is held in result and published only in onPostExecute, which runs on the
            // main thread, so sharedBitmap is never written from the worker thread.
            result = imageBuilder.renderInto(null);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            // Replaces whatever earlier render was kept. The id 412 lets the asyncTaskEvent
            // listener tell this completion apart from other "task finished" events.
            sharedBitmap = result;
            Bundle bundle = new Bundle();
            bundle.putInt("MainActivity_asyncTaskId", 412);
            EventBus.publish("event_asyncTaskedFinished", bundle);
        }
    }

    /**
     * Clears and re-creates every row, so it runs when the view is first created and again after
     * each share type toggle. The checkbox objects are built whenever the event has notes or an
     * icon, even when the current share type keeps them out of the layout, so refreshPreview can
     * set their checked state guarded only by hasNotes and hasPhoto.
     */
    private void rebuildOptions()
    {
        contentLayout.removeAllViews();

        new SectionHeaderItem(getString(R.string.settings)).createView(inflater, contentLayout);
        shareTypeOption = new SettingButtonItem(getString(R.string.calEvent_doShareSetType));
        shareTypeOption.setActionListener(new ListItem.ActionListener() {
            @Override
            public void onAction() {
                toggleShareType();
            }
        });
        shareTypeOption.inflate(inflater, contentLayout);

        if (hasNotes()) {
            notesOption = new SettingCheckboxItem(getString(R.string.calEvent_doShareIncludeNotes));
            notesOption.setCheckedListener(new ListItem.CheckedListener() {
                @Override
                public void onCheckedChanged(boolean checked, ListItem item) {
                    // A checkbox change writes straight to the field and re-renders, so the
                    // preview follows each tap.
                    includeNotes = checked;
                    refreshPreview();
                }
            });
            if (shareType == 1) {
                // notes option only shown for text sharing
                notesOption.inflate(inflater, contentLayout);
            }
        }
        if (hasPhoto()) {
            photoOption = new SettingCheckboxItem(getString(R.string.calEvent_doShareIncludePhoto));
            photoOption.setCheckedListener(new ListItem.CheckedListener() {
                @Override
                public void onCheckedChanged(boolean checked, ListItem item) {
                    includePhoto = checked;
                    refreshPreview();
                }
            });
            if (shareType == 0) {
                // photo option only shown for image sharing
                photoOption.inflate(inflater, contentLayout);
            }
        }

        new SectionHeaderItem(getString(R.string.calEvent_doSharePreview)).createView(inflater, contentLayout);

        previewView = new SharePreviewItem();
        previewView.bind(inflater, contentLayout);
        // 165 is the picker id that onDialogResult matches when a color choice comes back.
        previewView.setColorId(165);

    }

    private int getEventType()
    {
        // 1 = birthday, 2 = event, 3 = to-do; default 2
        int type = 2;
        if (currentInstance !=null && currentInstance.getEvent() != null) {
            type = currentInstance.getEvent().getType();
        }
        return type;
    }

    private EventShareText createRenderer()
    {
        EventShareText renderer = null;
        int eventType = getEventType();
        switch (eventType) {
            case 1:
                // birthday
                renderer = new EventDetailsText();
                renderer.load(activity, currentInstance);
                break;
            case 3:
                // to-do
                renderer = new ToDoShareText();
                renderer.load(activity, currentInstance);
                break;
            case 2:
                renderer = new EventShareText();
                renderer.load(activity, currentInstance);
                break;
            default :
                break;
        }
        return renderer;
    }

    public void setInstance(PaddedInstance instance)
    {
        currentInstance = instance;
    }

    public void setEvent(Tech149Event event)
    {
        if (event != null) {
            // Wraps a bare event in a PaddedInstance that spans the event's own DTStart to DTEnd,
            // with 0 as the last argument; passing null clears the instance instead.
            PaddedInstance instance = new PaddedInstance(event, event.getDTStart(), event.getDTEnd(), 0);
            currentInstance = instance;
        }
        else {
            currentInstance = null;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // Runs after onCreateView has set activity. The three subscriptions are only created here;
        // onStart registers them and onStop removes them, so the fragment listens only between
        // those two calls.
        super.onActivityCreated(savedInstanceState);
        activity.setTitleBarLeftButton(R.drawable.titlebar_button_back_48);
        activity.setTitleBarRightButtons(-1);
        activity.setTitleCenter(getString(R.string.share));

        titleBarLeftEvent = new Subscription("CalEventDoShareFragment", "event_titleBarLeft");
        titleBarLeftEvent.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String event, Bundle bundle) {
                // The back button leaves the screen through finishOrReturnHome.
                activity.finishOrReturnHome();
            }
        });
        dialogEvent = new Subscription(getScreenName(), "event_dialog");
        dialogEvent.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String event, Bundle bundle) {
                onDialogResult(bundle);
            }
        });
        asyncTaskEvent = new Subscription("CalEventDoShareFragment", "event_asyncTaskedFinished");
        asyncTaskEvent.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String event, Bundle bundle) {
                if (bundle == null) {
                    return;
                }
                // A missing id reads as -1, so only this fragment's own render, id 412, updates
                // the preview, using sharedBitmap with the chosen background color and applyTo.
                int idReason = bundle.getInt("MainActivity_asyncTaskId", -1);
                if (idReason == 412) {
                    previewView.update(activity, null, sharedBitmap, backgroundColor, applyTo);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        sharedBitmap = null;

        // Restores the options after recreation. Without a saved bundle the field defaults stand,
        // which means image sharing with white placeholders for both colors.
        if (savedInstanceState != null) {
            currentInstance = savedInstanceState.getParcelable("CalEventDoShareFragment_currentEventInstance");
            foregroundColor = savedInstanceState.getInt("CalEventDoShareFragment_foregroundColor", Color.WHITE);
            backgroundColor = savedInstanceState.getInt("CalEventDoShareFragment_backgroundColor", Color.WHITE);
            includePhoto    = savedInstanceState.getBoolean("CalEventDoShareFragment_includePhoto", false);
            includeNotes    = savedInstanceState.getBoolean("CalEventDoShareFragment_includeNotes", false);
            shareType       = savedInstanceState.getInt("CalEventDoShareFragment_shareType", 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalEventDoShareFragment", "onCreateView");

        // activity and inflater must be set before rebuildOptions runs, because it inflates the
        // rows through this.inflater into contentLayout.
        activity = (MainActivity) getActivity();
        this.inflater = inflater;

        View viewBase = inflater.inflate(R.layout.fragment_event_doshare, container, false);
        contentLayout = (LinearLayout) viewBase.findViewById(R.id.calEventDoShare_contentLayout);
        rebuildOptions();

        Button share = (Button) viewBase.findViewById(R.id.calEventDoShare_share);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                shareContent();
            }
        });
        // On tablets the share button row is fixed at 525 density-independent units converted to
        // pixels, for example 1050 px at density 2.0.
        if (AppConfig.isTablet(activity)) {
            LinearLayout shareButtonLayout = (LinearLayout) viewBase.findViewById(R.id.calEventDoShare_shareButtonLayout);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)   shareButtonLayout.getLayoutParams();
            float density = AppConfig.getDensity();
            layoutParams.width = (int)(525*density);
            shareButtonLayout.setLayoutParams(layoutParams);
        }
        // Dark mode recolors the footer separator and the footer, while light mode styles the
        // share button instead. applyDarkThemeToView is then called on the whole view in both
        // cases.
        if (DesignTheme.isDarkMode()) {
            // footer separator
            Utility.setViewBackgroundColor(viewBase.findViewById(R.id.calEventDoShare_footerSep), ThemeColors.separatorColor);
            LinearLayout footer = (LinearLayout) viewBase.findViewById(R.id.calEventDoShare_footer);
            DesignTheme.applyDarkThemeToView(footer);
        }
        else {
            DesignTheme.applyButtonBackground(share);
        }
        DesignTheme.applyDarkThemeToView(viewBase);
        return viewBase;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // A pending dialog result is flushed instead of refreshing here, since onDialogResult
        // itself ends with refreshPreview when it handles that result.
        if (EventBus.hasPendingEvent("event_dialog")) {
            EventBus.flushPendingEvent();
        }
        else {
            refreshPreview();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putParcelable("CalEventDoShareFragment_currentEventInstance", currentInstance);
        outState.putInt("CalEventDoShareFragment_foregroundColor", foregroundColor);
        outState.putInt("CalEventDoShareFragment_backgroundColor", backgroundColor);
        outState.putBoolean("CalEventDoShareFragment_includePhoto", includePhoto);
        outState.putBoolean("CalEventDoShareFragment_includeNotes", includeNotes);
        outState.putInt("CalEventDoShareFragment_shareType", shareType);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        EventBus.subscribe(titleBarLeftEvent);
        EventBus.subscribe(dialogEvent);
        EventBus.subscribe(asyncTaskEvent);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        EventBus.unsubscribe(titleBarLeftEvent);
        EventBus.unsubscribe(dialogEvent);
        EventBus.unsubscribe(asyncTaskEvent);
    }

    private boolean hasNotes()
    {
        // True only when there is an event and its description is not empty.
        return currentInstance !=null && currentInstance.getEvent() != null && !Utility.isEmpty(currentInstance.getEvent().getDescription());
    }

    private boolean hasPhoto()
    {
        return currentInstance !=null && currentInstance.getEvent() != null && EventIcons2.hasEventIcon(currentInstance.getEvent());
    }

    /**
     * Called on resume, after a checkbox change, a dialog result or a share type toggle. Image
     * mode fills any unset colors from getDisplayColors and renders in the background. Text mode
     * builds the text synchronously with includeNotes and shows it with no bitmap and zero for
     * both color arguments.
     */
    private void refreshPreview()
    {
        // sync up options with data-model.
        if (currentInstance ==null || currentInstance.getEvent() ==null) {
            return;
        }
        Tech149Event event = currentInstance.getEvent();
        EventShareText renderer = createRenderer();
        if (shareType == 0) {
            // share as image
            shareTypeOption.setText(getString(R.string.image));
            if (hasPhoto()) {
                photoOption.setChecked(includePhoto);
            }
            previewView.setMode(0);

            int[] eventColors = event.getDisplayColors(activity);
            if (foregroundColor == Color.WHITE) {
                // only set defaults once, then respect user changes.
                foregroundColor = eventColors[1];
            }
            if (backgroundColor == Color.WHITE) {
                backgroundColor = eventColors[0];
            }

            ShareImageRenderer imageBuilder = new ShareImageRenderer(activity);
            imageBuilder.setBackgroundColor(backgroundColor);
            imageBuilder.setTextColor(foregroundColor);
            // Multi-day events get the compact separator in the image.
            imageBuilder.setCompactSeparator(event.isMultiDay());
            loadPreviewAsync(imageBuilder, renderer);
        }
        else if (shareType == 1) {
            // share as text
            shareTypeOption.setText(getString(R.string.text));
            if (hasNotes()) {
                notesOption.setChecked(includeNotes);
            }
            previewView.setMode(1);
            String shareText = renderer.buildShareText(activity, includeNotes);
            previewView.update(activity, shareText, null, 0, 0);
        }
    }

    /**
     * If a render is already running, this request is dropped rather than queued, so settings
     * changed mid-render show up only on a later refresh. includePhoto is copied into the task at
     * this point, so later checkbox changes do not affect a run in progress.
     */
    private void loadPreviewAsync(ShareImageRenderer imageBuilder, EventShareText renderer)
    {
        if (Utility.isTaskRunning(shareTask)) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, getScreenName(),   "loadPreviewImageAsync did not execute, pending.");
            return;
        }
        shareTask = new ShareImageTask();
        shareTask.context = getAppContext();
        shareTask.imageBuilder = imageBuilder;
        shareTask.includePhotoFlag = includePhoto;
        shareTask.renderer = renderer;

        // THREAD_POOL_EXECUTOR lets this render run alongside other AsyncTasks instead of waiting
        // behind them on the default serial executor.
        shareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * A null bundle still refreshes the preview. Only picker 165 changes state: the chosen color
     * arrives as a long item id and is cast to int, falling back to getColorScheme(). For example,
     * applyTo 0 sets backgroundColor and applyTo 1 sets foregroundColor, while any other picker id
     * just refreshes.
     */
    private void onDialogResult(Bundle bundle)
    {
        if (bundle == null) {
            refreshPreview();
            return;
        }
        int pickerId = bundle.getInt("Tech149ListPicker_fickerId", -1);
        switch (pickerId) {
            case 165:
                applyTo = bundle.getInt("CalEventDetailColorFragment_applyTo", 0);
                int colorSelected = (int) bundle.getLong("Tech149ListPicker_itemId", (long) getColorScheme());
                if (applyTo == 0) {
                    backgroundColor = colorSelected;
                }
                else {
                    foregroundColor = colorSelected;
                }
                break;
            default: break;
        }
        refreshPreview();
    }

    /**
     * Image mode shares only what sharedBitmap holds, so nothing is sent before the first render
     * finishes. The bitmap is saved as a JPEG at quality 90 under a fixed file name and passed as
     * a stream Uri with read permission granted. Text mode rebuilds the text with includeNotes and
     * skips empty text. Failures are only logged, and the analytics event follows either branch
     * whether or not a chooser opened.
     */
    private void shareContent()
    {
        String title = getString(R.string.app_name);
        String type;
        if (shareType == 0) {
            type   = "image";
            if (sharedBitmap != null) {
                Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
                String fileName = "149live_shareContent.jpg";

                try {
                    Uri uri = Utility.saveBitmapAndGetUri(activity, sharedBitmap, format, 90, fileName);
                    if (uri != null) {
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        sendIntent.setType("image/jpeg");
                        Utility.grantReadUriPermission(activity, sendIntent, uri);
                        startActivity(Intent.createChooser(sendIntent, title));
                    }
                }
                catch (Exception eUri) {
                    DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalEventDoShareFragment",   "onShare EXCEPTION e=" + eUri);
                }
            }
        }
        else {
            type = "text";
            try {
                EventShareText renderer = createRenderer();
                String shareText = renderer.buildShareText(activity, includeNotes);
                if (!Utility.isEmpty(shareText)) {
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    sendIntent.setType("text/plain");
                    startActivity(Intent.createChooser(sendIntent, title));
                }
            }
            catch (Exception eUri) {
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalEventDoShareFragment",   "onShare EXCEPTION e=" + eUri);
            }
        }
        String contentId = "event";
        int eventType = getEventType();
        switch (eventType) {
            case 1:
                contentId = "birthday";
                break;
            case 3:
                contentId = "todo";
                break;
            default: break;
        }
        Bundle bundle = new Bundle();
        bundle.putString("content_type", type); // "text" or "image"
        activity.logEventWithParams("CalEventDoShareFragment", contentId, "share", bundle);
    }

    private void toggleShareType()
    {
        // Only the values 0 and 1 flip. The options are rebuilt first because the notes and photo
        // rows depend on shareType, and then the preview is refreshed for the new mode.
        if (shareType == 0) {
            shareType = 1; //TEXT
        }
        else if (shareType == 1) {
            shareType = 0; //IMAGE
        }
        rebuildOptions();
        refreshPreview();
    }


    @Override
    public String getScreenName() {
        return "CalEventDoShareFragment";
    }

}
