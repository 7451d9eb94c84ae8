/*
 * Builds a screen for sharing a daily quote or a birthday greeting, either as a rendered image
 * card or as plain text, through the system share chooser. Settings rows open pickers whose
 * results come back over the event bus as "event_dialog" and reach onPickerResult. That method
 * updates the colors, background image or quote and then calls refreshContent. In image mode
 * refreshContent starts a background ShareImageTask with a snapshot of the settings; when the task
 * ends it publishes id 412, and the listener moves its bitmap into the static shareImage and the
 * preview row. The share button then builds its intent from shareImage or from the quote text.
 */
package com.oblavia.android.apps.live;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.oblavia.android.apps.live.calutil.AttendeeUtil;
import com.oblavia.android.apps.live.calutil.CalendarUtil;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.ImageCache;
import com.oblavia.android.apps.live.framework.Subscription;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.Tech149DailyQuote;
import com.oblavia.android.apps.live.listitem.ListItem;
import com.oblavia.android.apps.live.listitem.SectionHeaderItem;
import com.oblavia.android.apps.live.listitem.SettingButtonItem;
import com.oblavia.android.apps.live.listitem.SharePreviewItem;
import com.oblavia.android.apps.live.widget.ImageLoaderKt;
import com.oblavia.android.apps.live.widget.ImagePickerDialog;
import com.oblavia.android.apps.live.widget.QuoteCardRenderer;

/**
 * The bus subscriptions are built in onActivityCreated but only registered between onStart and
 * onStop, so picker or render results published while the screen is stopped are not handled by
 * these listeners.
 */
public class DailyQuoteShareFragment extends CalEventDetailFragment {

    // 0 = daily quote, 1 = birthday greeting
    private int kind = 0;
    // -1 = not chosen yet, taken from the quote
    private int foregroundColor = Color.WHITE;
    /**
     * Same white-means-unset rule as foregroundColor; refreshContent fills it from the quote's
     * background color.
     */
    private int backgroundColor = Color.WHITE;
    /**
     * 0 shares the rendered image, 1 shares plain text; toggleShareType flips between the two.
     */
    private int shareType = 0;
    /**
     * Set by the color picker: 0 makes a picked color apply to backgroundColor, anything else to
     * foregroundColor. It is also passed to the preview row.
     */
    private int applyTo = 0;

    private Tech149DailyQuote quote;

    /**
     * Decoded bitmap for the current background; null means the render task must load it from
     * backgroundImageUrl.
     */
    private Bitmap backgroundImage = null;
    /**
     * Either an ImageCache key, "resId:" plus a resource id, or an http URL. Only this string
     * survives a saved state, not the bitmap.
     */
    private String backgroundImageUrl = null;
    private boolean backgroundImageShadow = false;

    /**
     * Both subscriptions are created in onActivityCreated, which runs before onStart subscribes
     * them.
     */
    private Subscription dialogResultRegistration;
    private Subscription asyncResultRegistration;

    private ShareImageTask shareTask;
    /**
     * Holds the last finished render. It is cleared when the screen is created, and the bus listener
     * sets it from the task on the main thread after id 412 arrives.
     */
    private static Bitmap shareImage;

    /**
     * Both rows are rebuilt on every resetViews, so refreshContent always works on the rows of the
     * current layout.
     */
    private SharePreviewItem previewRow;
    private SettingButtonItem shareTypeRow;


    /**
     * Static, so it holds no reference to the fragment. It gets the app context and a copy of the
     * settings taken at launch, and hands its result back through its image field and a bus
     * event.
     */
    private static class ShareImageTask extends AsyncTask<Void, Void, Void> {

        /**
         * Holds the application context from getAppContext rather than the fragment's activity.
         */
        @SuppressLint("StaticFieldLeak")
        private Context context;

        private Tech149DailyQuote quote;
        private int foregroundColor;
        private int backgroundColor;
        private Bitmap backgroundImage;
        private String backgroundImageUrl;
        private boolean backgroundImageShadow;
        private int kind;
        /**
         * Written on the worker thread and read on the main thread by the bus listener, hence
         * volatile.
         */
        private volatile Bitmap image;

        @Override
        protected Void doInBackground(Void... args) {

            if (quote == null) {
                shareImage = null;
                return null;
            }

            QuoteCardRenderer renderer = new QuoteCardRenderer(context);
            // The quote is wrapped in double quotes on the card; the attribution below it depends
            // on kind.
            String line = "\"" + quote.getText() + "\"";
            String attribution;
            if(kind==1) {
                renderer.setQuoteTextSize(72);
                renderer.setAuthorTextSize(90);
                attribution ="Happy Birthday!";
            } else {
                attribution = "~ " + quote.getAuthor();
            }
            renderer.setQuote(line, attribution);
            // The colors were swapped when the task was launched and are swapped back here. The
            // renderer's background therefore ends up as the fragment's backgroundColor and its
            // text as the fragment's foregroundColor.
            renderer.setBackgroundColor(foregroundColor);
            renderer.setTextColor(backgroundColor);

            // With no URL any passed bitmap is dropped, so clearing the URL is enough to remove a
            // background.
            if (Utility.isEmpty(backgroundImageUrl)) {
                backgroundImage = null;
            } else if (backgroundImage == null) {
                if (ImageCache.isCacheKey(backgroundImageUrl)) {
                    backgroundImage = ImageCache.loadBitmap(backgroundImageUrl);
                } else if (backgroundImageUrl.startsWith("resId:")) {
                    // For "resId:2131230800" the split gives ["resId", "2131230800"], so the
                    // second part is parsed as the resource id. Any other shape leaves
                    // backgroundImage null.
                    String[] pts = backgroundImageUrl.split(":");
                    if (pts.length == 2 && pts[1].length() > 0) {
                        backgroundImage = BitmapFactory.decodeResource(context.getResources(), Integer.parseInt(pts[1]));
                    }
                } else if (backgroundImageUrl.startsWith("http")) {
                    backgroundImage = ImageLoaderKt.loadBitmap(backgroundImageUrl);
                }
            }

            if (backgroundImage != null) {
                renderer.setBackgroundImage(backgroundImage);

                int w = backgroundImage.getWidth();
                int h = backgroundImage.getHeight();
                // Only images smaller than 1024 on either side get a palette color. For example,
                // 800x1200 qualifies because 800 < 1024, while 1024x1024 keeps the chosen color.
                if (w < 1024 || h < 1024) {
                    // small images get a background color taken from the image itself
                    int bgColor = new androidx.palette.graphics.Palette.Builder(backgroundImage).generate().getDominantColor(Color.BLACK);
                    // Palette falls back to black when it finds no dominant color. A white result
                    // is ignored so the chosen background color stays.
                    if (bgColor != Color.WHITE)
                        renderer.setBackgroundColor(bgColor);
                }
                renderer.setShadowEnabled(backgroundImageShadow);

            } else {
                renderer.setShadowEnabled(false);
            }

            // The result is kept in the task; the fragment only sees it after onPostExecute
            // signals id 412.
            image = renderer.renderOnto(null);

            return null;
        }

        @Override
        protected void onPostExecute(Void args) {
            // Runs on the main thread, so the bus listener that reads image also runs there.
            Bundle b = new Bundle();
            b.putInt("MainActivity_asyncTaskId", 412);
            EventBus.publish("event_asyncTaskedFinished", b);
        }
    }

    private void loadPreviewImageAsync() {
        // If a render is still running no second one is queued. Settings changed meanwhile only
        // show after a later refresh.
        if(Utility.isTaskRunning(shareTask)) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, this.getScreenName(), "loadPreviewImageAsync did not execute, pending.");
            return;
        }

        shareTask = new ShareImageTask();
        shareTask.context = getAppContext();

        shareTask.kind = kind;
        shareTask.quote = quote;
        shareTask.foregroundColor = backgroundColor; // swapped colors
        shareTask.backgroundColor = foregroundColor;
        // The task gets copies of the primitive settings and the same bitmap reference, so later
        // changes to the fragment's fields do not affect a render already in flight.
        shareTask.backgroundImage = backgroundImage;
        shareTask.backgroundImageUrl = backgroundImageUrl;
        shareTask.backgroundImageShadow = backgroundImageShadow;

        shareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    public static DailyQuoteShareFragment newInstance(int kind) {
        DailyQuoteShareFragment f = new DailyQuoteShareFragment();
        // kind is set on the instance rather than in arguments; onSaveInstanceState and onCreate
        // carry it across recreation.
        f.kind = kind;
        return f;
    }

    /** The unset color (white, -1), which refreshContent replaces with the quote's own color. */
    private int getDefaultColorId() {
        return Color.WHITE;
    }

    private void showImagePicker() {
        ImagePickerDialog picker = ImagePickerDialog.newInstance();
        // 166 is the id onPickerResult checks to recognise this dialog's result.
        picker.setPickerId(166);
        picker.setRatios(0.9, 0.65);
        picker.show(activity.getSupportFragmentManager(), "image");
    }

    private void onPickerResult(Bundle result) {
        // A null result still refreshes, so the preview is redrawn after a dialog closes with
        // nothing chosen.
        if (result == null) {
            refreshContent();
            return;
        }

        int pickerId = result.getInt("Tech149ListPicker_fickerId", -1);

        if(pickerId == 165) { // color picker
            applyTo = result.getInt("CalEventDetailColorFragment_applyTo", 0);
            // The color arrives as a long item id and is cast to int; if it is missing the
            // fallback is white, which refreshContent treats as unset.
            int c = (int) result.getLong("Tech149ListPicker_itemId", getDefaultColorId());
            if (applyTo == 0)
                backgroundColor = c;
            else
                foregroundColor = c;


        } else if (pickerId == 166) { // image picker
            int type = result.getInt("Tech149ImagePickerDialog_imageType", -1);
            backgroundImageShadow = result.getBoolean("Tech149ImagePickerDialog_shadow", false);
            // A gallery pick only launches the system picker here; the bitmap arrives later in
            // onActivityResult under request code 232.
            if (type == 1) { // picture
                Intent i = new Intent(Intent.ACTION_PICK);
                i.setType("image/*");
                startActivityForResult(i, 232);

            } else if (type == 2) { // builtin images
                // Clearing backgroundImage makes the render task decode the built-in resource from
                // the new "resId:" string.
                int resId = result.getInt("Tech149ImagePickerDialog_imageResId", -1);
                backgroundImageUrl = "resId:" + resId;
                backgroundImage = null;

            } else if (type == 3) { // image URL
                String url = result.getString("Tech149ImagePickerDialog_imageUrl");
                backgroundImageUrl = url;
                backgroundImage = null; // loaded from the URL by the preview task

            }

        } else if(pickerId == 164){ // quote picker
            Tech149DailyQuote q = result.getParcelable("DailyQuoteSelectQuoteFragment_selectedQuote");
            if(q != null)
                quote = q;
        }

        refreshContent();
    }

    private void toggleShareType() {
        // Any value other than 0 or 1 is left unchanged.
        if (shareType == 0)
            shareType = 1; // text
        else if (shareType == 1)
            shareType = 0; // image

        // The rows depend on shareType (the background-image row exists only in image mode), so
        // the views are rebuilt before refreshing.
        resetViews();
        refreshContent();
    }

    @Override
    public void onCloseClicked() {
        String chooserTitle = getString(R.string.app_name);
        Intent shareIntent = null;
        // This local string shadows the field; the field is read through this.shareType and the
        // local only labels the analytics event.
        String shareType = "text";
        if (this.shareType == 0) { // send image

            // If no render has finished yet, or saving fails, shareIntent stays null and the
            // method returns without sharing or logging.
            if(shareImage != null) {
                Uri uriToImage = Utility.saveBitmapAndGetUri(activity, shareImage, Bitmap.CompressFormat.JPEG, 90, "149live_shareContent.jpg");
                // Set image MIME type.
                if (uriToImage != null) {
                    shareIntent  = new Intent(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uriToImage);
                    shareIntent.setType("image/jpeg");
                    // The receiving app needs read permission on the saved file's URI to open it.
                    Utility.grantReadUriPermission(activity, shareIntent, uriToImage);
                }
            }

            shareType = "image";

        } else { // send text
            if(quote != null) {
                String message = getString(R.string.dailyQuote_shareContentText, quote.getText(), quote.getAuthor());
                if(kind==1)
                    message = Utility.joinNonEmpty(getString(R.string.dailyQuote_greetingsIntroText), message, "\n\n");
                String bottomLinks=getString(R.string.calEvent_doShareText149Live);
                message=Utility.joinNonEmpty(message,bottomLinks,"\n\n");
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                shareIntent.setType("text/plain");
            }
        }

        // Nothing is shared when there is no quote in text mode or no image in image mode.
        if(shareIntent==null)
            return;

        String sharedSubject=(kind==1)? getString(R.string.birthday_subject) :getString(R.string.dailyQuote_shareEMailSubject);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, sharedSubject);
        if(getEvent()!=null){
            // A non-empty value from the event organizer is added as a single recipient for mail
            // apps.
            String addresses= AttendeeUtil.getEntityType(getEvent().getOrganizer());
            if(!Utility.isEmpty(addresses))
                shareIntent.putExtra(Intent.EXTRA_EMAIL,new String[]{addresses});
        }

        try {
            startActivity(Intent.createChooser(shareIntent,chooserTitle));
        } catch (Exception e) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "DailyQuoteShareFragment", "onShare EXCEPTION e=" + e);
        }

        // Analytics are logged once the intent exists, even if starting the chooser threw.
        Bundle params = new Bundle();
        params.putString("content_type", shareType);
        activity.logEventWithParams("DailyQuoteShareFragment", "daily_quote", "share", params);
    }

    public void refreshContent() {
        // Nothing is drawn until onActivityCreated has supplied a quote.
        if(quote == null)
            return;

        if (this.shareType == 0) { // send image
            shareTypeRow.setText(getString(R.string.image));
            previewRow.setMode(0);

            // White counts as unset, so any white color is replaced by the quote's own color on
            // each image-mode refresh.
            if(foregroundColor == Color.WHITE)
                foregroundColor = quote.getFgColor();
            if(backgroundColor == Color.WHITE)
                backgroundColor = quote.getBgColor();

            loadPreviewImageAsync();

        } else if (this.shareType == 1) { // send text
            // The text preview leaves out the greeting intro and the app links that onCloseClicked
            // adds to the real message.
            String message =getString(R.string.dailyQuote_shareContentText, quote.getText(), quote.getAuthor());
            shareTypeRow.setText(getString(R.string.text));
            previewRow.setMode(1);
            previewRow.update(activity, message, null, 0, 0);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity.setTitleBarLeftButton(R.drawable.titlebar_button_back_48);
        activity.setTitleBarRightButtons(-1);
        if(kind==1)
            activity.setTitleCenter(getString(R.string.appChooser_headerShareGreetings));
        else
            activity.setTitleCenter(getString(R.string.share));

        // The dialog subscription uses the screen name, which getScreenName returns as the same
        // string as the task subscription below.
        dialogResultRegistration = new Subscription(getScreenName(), "event_dialog");
        dialogResultRegistration.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String eventType, Bundle result) {
                DailyQuoteShareFragment.this.onPickerResult(result);
            }
        });

        asyncResultRegistration = new Subscription("DailyQuoteShareFragment", "event_asyncTaskedFinished");
        asyncResultRegistration.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String eventType, Bundle result) {
                if (result == null)
                    return;

                int asyncTaskId = result.getInt("MainActivity_asyncTaskId", -1);
                if (asyncTaskId == 412) { // preview image rendered
                    // If the task produced no image, the previous shareImage is kept and shown
                    // again.
                    if (shareTask != null && shareTask.image != null)
                        shareImage = shareTask.image;
                    previewRow.update(activity, null, shareImage, backgroundColor, applyTo);
                }
            }
        });

        // A quote restored from saved state or picked earlier is kept; only a missing one gets a
        // default.
        if (quote == null) {
            if(kind==0)
                quote = Tech149DailyQuote.getCachedQuote();
            else {
                String birthday_message = getString(R.string.birthday_saying1);
                String bid = getString(R.string.birthday_author1);
                quote = new Tech149DailyQuote(birthday_message, bid);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resp, Intent data) {
        super.onActivityResult(requestCode, resp, data);
        // Only the gallery request started for image type 1 is handled here, and only on success.
        if (requestCode != 232 || resp != Activity.RESULT_OK)
            return;
         backgroundImage = Utility.getBitmapFromIntent(getActivity(), data, 1024);
            if (backgroundImage == null) {
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, this.getScreenName(), "onActivityResult: mImageBackground=null");
                Utility.showMessageFromResource(activity, R.string.appChooser_shareNoImage);
                return;
            }

            // The picked photo is cut to a 1024 square before it is cached and rendered.
            backgroundImage = Utility.resizeBitmapSquare(backgroundImage, 1024);

            Tech149Session session = Tech149Session.getActiveSession();
            if (session != null) {
                // The cache key depends on the user, the screen and today's Julian day, so a later
                // pick on the same day reuses the same key.
                int calEventId = CalendarUtil.toJulianDay(System.currentTimeMillis());
                String url = ImageCache.cacheKey(session.getUserId(), 1, this.getScreenName(), calEventId);
                ImageCache.cacheBitmap(url, backgroundImage);
                // Storing the key lets the render task reload the bitmap from ImageCache after a
                // state restore. Without a session the URL keeps its previous value.
                backgroundImageUrl = url;
            }
        // Gallery pictures always get the shadow, whatever the image dialog reported.
        backgroundImageShadow = true;
        refreshContent();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The static render from an earlier instance is dropped so it cannot be shared from this
        // screen.
        shareImage = null;
        if (savedInstanceState != null) {
            // kind is stored under the "currentTask" key; the key names must match
            // onSaveInstanceState exactly.
            this.kind = savedInstanceState.getInt("DailyQuoteShareFragment_currentTask", 0);
            this.quote = savedInstanceState.getParcelable("DailyQuoteShareFragment_currentQuote");
            this.foregroundColor = savedInstanceState.getInt("DailyQuoteShareFragment_foregroundColor", Color.WHITE);
            this.backgroundColor = savedInstanceState.getInt("DailyQuoteShareFragment_backgroundColor", Color.WHITE);
            this.shareType = savedInstanceState.getInt("DailyQuoteShareFragment_shareType", 0);

            this.backgroundImageUrl = savedInstanceState.getString("DailyQuoteShareFragment_bgImageUrl");
            this.backgroundImageShadow = savedInstanceState.getBoolean("DailyQuoteShareFragment_bgImageWantShadow", false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // With a dialog result waiting, it is flushed instead of refreshing here, because handling
        // that result ends in refreshContent.
        if (EventBus.hasPendingEvent("event_dialog")) {
            EventBus.flushPendingEvent();
        } else {
            this.refreshContent();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("DailyQuoteShareFragment_currentTask", this.kind);
        outState.putParcelable("DailyQuoteShareFragment_currentQuote", this.quote);
        outState.putInt("DailyQuoteShareFragment_foregroundColor", this.foregroundColor);
        outState.putInt("DailyQuoteShareFragment_backgroundColor", this.backgroundColor);
        outState.putInt("DailyQuoteShareFragment_shareType", this.shareType);
        outState.putString("DailyQuoteShareFragment_bgImageUrl", this.backgroundImageUrl);
        outState.putBoolean("DailyQuoteShareFragment_bgImageWantShadow", this.backgroundImageShadow);
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.subscribe(dialogResultRegistration);
        EventBus.subscribe(asyncResultRegistration);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.unsubscribe(dialogResultRegistration);
        EventBus.unsubscribe(asyncResultRegistration);
    }

    @Override
    public void resetViews() {
        super.resetViews();

        // Views are appended to contentItems after super.resetViews.
        new SectionHeaderItem(getString(R.string.settings)).createView(inflater, contentItems);
        if(kind==1) {
            setButtonText(R.string.send);
            SettingButtonItem shareDailyQuote = new SettingButtonItem(getString(R.string.dailyQuote_shareSelectQuote));
            shareDailyQuote.setActionListener(new ListItem.ActionListener() {
                @Override
                public void onAction() {
                    // The birthday quote list reports its choice with picker id 164, which
                    // onPickerResult reads as a new quote.
                    CalEventDetailFragment f = DailyQuoteSelectQuoteFragment.newInstance("getBirthdayQuotes");
                    f.setPickerId(164);
                    activity.replaceFragmentClearStack(f);
                }
            });
            shareDailyQuote.setText(getString(R.string.pick));
            shareDailyQuote.inflate(inflater, contentItems);
        }
        else {
            setButtonText(R.string.share);
        }

        shareTypeRow = new SettingButtonItem(getString(R.string.calEvent_doShareSetType));
        shareTypeRow.setActionListener(new ListItem.ActionListener() {
            @Override
            public void onAction() {
                DailyQuoteShareFragment.this.toggleShareType();
            }
        });
        shareTypeRow.inflate(inflater, contentItems);

        if (shareType == 0) {
            SettingButtonItem bgRow = new SettingButtonItem(getString(R.string.dailyQuote_shareAddBackgroundImage));
            bgRow.setActionListener(new ListItem.ActionListener() {
                @Override
                public void onAction() {
                    DailyQuoteShareFragment.this.showImagePicker();
                }
            });
            bgRow.setText(getString(R.string.pick));
            bgRow.inflate(inflater, contentItems);
        }

        // preview
        new SectionHeaderItem(getString(R.string.calEvent_doSharePreview)).createView(inflater, contentItems);
        previewRow = new SharePreviewItem();
        previewRow.bind(inflater, contentItems);
        // 165 is the id onPickerResult treats as a color-picker result.
        previewRow.setColorId(165);
    }

    @Override
    public String getScreenName() {
        // Used as the subscription name, the log tag and part of the cache key for picked images.
        return "DailyQuoteShareFragment";
    }
}
