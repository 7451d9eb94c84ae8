/*
 * Runs the design personalization screen, which shows color swatches for the app and the home
 * screen widgets, a widget transparency slider and checkboxes for dark mode and an opaque
 * navigation bar. Most settings are stored through DesignTheme. After each change the fragment
 * rebuilds its controls with refreshUi and, for widget-related settings, updates any placed
 * widgets. A color pick opens a CalEventDetailColorFragment tagged with a picker id, and the
 * result comes back as a dialog event that onDialogResult routes by that same id. Changes from
 * pickers, the slider and the checkboxes apply only when activity.isBillingReady() is true;
 * otherwise a purchase prompt appears, and reset to defaults has no such check.
 */
package com.oblavia.android.apps.live;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.SkuDetails;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.Subscription;
import com.oblavia.android.apps.live.framework.DesignColors;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.screen_widgets.BaseWidgetProvider;
import com.oblavia.android.apps.live.widget.MainNavigationBar;
import com.oblavia.android.apps.live.widget.ScreenFragment;

import java.util.Locale;

/** Screen fragment for personalizing the app and widget design. */
public class PersonalizeDesignFragment extends ScreenFragment {

    /**
     * Host activity, set in onCreateView. Billing state, purchase details, screen switching and
     * title bar setup all go through it, so it must be set before any other method runs.
     */
    private MainActivity activity;
    /**
     * Kept so toggleDarkMode and resetDefault can restyle the whole screen after it is built.
     */
    private View rootView;
    private TextView hintText;
    private LinearLayout buyNowLayout;
    private LinearLayout appColorsLayout;
    private LinearLayout widgetColorsLayout;
    private LinearLayout calendarsLayout;
    private LinearLayout resetLayout;
    private Button buyNowButton;
    private ImageView darkModeIcon;
    private ImageView primaryColorIcon;
    private ImageView actionIconColorIcon;
    private ImageView actionButtonColorIcon;
    private TextView widgetColorText;
    private ImageView widgetPrimaryColorIcon;
    private ImageView widgetBackgroundColorIcon;
    private ImageView widgetListViewDateColorIcon;
    private ImageView widgetDateColorIcon;
    private ImageView opaqueNavigationIcon;
    /**
     * Shows the widget background alpha inverted: progress 0 is fully opaque and 255 fully clear.
     */
    private SeekBar transparencySeekBar;
    /**
     * Created in onCreateView but subscribed only in onResume and unsubscribed in onPause, so
     * events are handled only while the screen is resumed.
     */
    private Subscription dialogEventListener;
    private Subscription billingEventListener;
    private Subscription titleBarEventListener;

    /**
     * Reached from the buy-now button and from the OK button of the purchase dialog.
     */
    private void openPurchase() {
        activity.launchPurchase();
    }

    /**
     * Combines the given color with the new alpha and stores it as the widget background. It
     * updates the widgets before refreshUi so the screen reads back the stored value. The Yes
     * branch of the transparency hint passes ThemeColors.DARK here, which replaces the current
     * background color but keeps the chosen alpha.
     */
    private void applyTransparency(int widgetColor1, int alpha) {
        int widgetColor2 = DesignColors.withAlpha(widgetColor1, alpha);
        DesignTheme.setWidgetBackgroundColor(activity, widgetColor2);
        refreshWidgets();
        refreshUi();
    }

    /**
     * Skips the widget update when no widget is placed; the new setting is already stored and is
     * used when a widget is next drawn.
     */
    private void refreshWidgets() {
        if ( !BaseWidgetProvider.isAnyWidgetPresent(activity) ) {
            return;
        }
        BaseWidgetProvider.updateAllWidgets(activity);
    }

    /**
     * Rebuilds every control from DesignTheme, the billing state and the navigation bar setting,
     * so callers can use it after any change and on resume without tracking what changed. It
     * stores nothing. synchronized makes concurrent calls on this fragment run one at a time.
     */
    private synchronized void refreshUi() {
        // Swatch edge in density-independent units, scaled below; at density 2.0 it gives 40-pixel
        // bitmaps.
        final int SIZE = 20;
        int color;

        SkuDetails purchaseDetails = activity.getPurchaseDetails();
        boolean isBillingReady = activity.isBillingReady();
        // When the details are null, the buy button is disabled and the not-available text
        // replaces the priced teaser.
        boolean purchaseReady = (purchaseDetails != null);

        // hide or show teaser
        if( isBillingReady ) {
            buyNowLayout.setVisibility(View.GONE);
        }
        else {
            buyNowLayout.setVisibility(View.VISIBLE);
            buyNowButton.setEnabled(purchaseReady);

            String text;
            int resId = purchaseReady ? R.string.personalize_designTeaser : R.string.personalize_designNotAvailable;
            text = getResources().getString(resId);
            if( purchaseReady ) {
                // The teaser string takes the price as its single format argument; Locale.US fixes
                // how the template is formatted, while the price text is used as getPrice()
                // returns it.
                text = String.format(Locale.US, text, purchaseDetails.getPrice());
            }
            hintText.setText(text);
        }

        // update theme text colors
        if ( DesignTheme.isDarkMode() ) {
            color = ThemeColors.LIGHT;
            Utility.applyTextColor(buyNowLayout, color);
            Utility.applyTextColor(appColorsLayout, color);
            Utility.applyTextColor(widgetColorsLayout, color);
            Utility.applyTextColor(calendarsLayout, color);
            Utility.applyTextColor(resetLayout, color);

            darkModeIcon.setBackgroundResource(R.drawable.background_checkbox_dark);
            opaqueNavigationIcon.setBackgroundResource(R.drawable.background_checkbox_dark);
        }
        else {
            color = ThemeColors.DARK;
            Utility.applyTextColor(buyNowLayout, color);
            Utility.applyTextColor(appColorsLayout, color);
            Utility.applyTextColor(widgetColorsLayout, color);
            Utility.applyTextColor(calendarsLayout, color);
            Utility.applyTextColor(resetLayout, color);

            darkModeIcon.setBackgroundResource(R.drawable.background_checkbox);
            opaqueNavigationIcon.setBackgroundResource(R.drawable.background_checkbox);
        }

        Utility.setCheckmarkIconDefault(darkModeIcon, DesignTheme.isDarkMode());

        // update theme color samples
        int sizePixels = (int)( SIZE * AppConfig.getDensity() );
        Bitmap primaryColorBitmap = Utility.createColorBitmap(sizePixels, DesignTheme.getPrimaryColor() );
        primaryColorIcon.setImageBitmap(primaryColorBitmap);

        Bitmap actionIconBitmap = Utility.createColorBitmap(sizePixels, DesignTheme.getActionIconColor() );
        actionIconColorIcon.setImageBitmap(actionIconBitmap);

        Bitmap actionButtonBitmap = Utility.createColorBitmap(sizePixels, DesignTheme.getActionButtonColor() );
        actionButtonColorIcon.setImageBitmap(actionButtonBitmap);

        Bitmap widgetPrimaryBitmap = Utility.createColorBitmap(sizePixels, DesignTheme.getWidgetActionColor() );
        widgetPrimaryColorIcon.setImageBitmap(widgetPrimaryBitmap);

        Bitmap widgetBackgroundBitmap = Utility.createColorBitmap(sizePixels, DesignTheme.getWidgetBackgroundColor() );
        widgetBackgroundColorIcon.setImageBitmap(widgetBackgroundBitmap);

        Bitmap widgetListViewDateBitmap = Utility.createColorBitmap(sizePixels, DesignTheme.getEventListWidgetDayIcon() );
        widgetListViewDateColorIcon.setImageBitmap(widgetListViewDateBitmap);

        Bitmap widgetDateBitmap = Utility.createColorBitmap(sizePixels, DesignTheme.getWidgetDateViewColor() );
        widgetDateColorIcon.setImageBitmap(widgetDateBitmap);

        // update transparency
        int widgetBackgroundColor = DesignTheme.getWidgetBackgroundColor();
        int alpha = Color.alpha(widgetBackgroundColor);

        // The label above the widget color button follows the background's base color. DARK shows
        // the primary-color label and any other color shows the actions-and-icons label, so the
        // label can change after a background pick or a Yes in the transparency hint.
        if ( DesignColors.getBaseColor(widgetBackgroundColor) == ThemeColors.DARK ) {
            widgetColorText.setText( getResources().getString(R.string.personalize_designWidgetPrimaryColor) );
        }
        else {
            widgetColorText.setText( getResources().getString(R.string.personalize_designWidgetActionsIcons) );
        }

        // Progress is 255 minus alpha. For example, a background alpha of 191 puts the thumb at
        // 64, and an opaque background puts it at 0. onTransparencyChanged reverses the same
        // formula. Setting progress here stores nothing, because the slider listener acts only
        // when a touch ends.
        transparencySeekBar.setMax(255);
        transparencySeekBar.setProgress( Math.max(255 - alpha, 0) );

        // update navigation bar
        Utility.setCheckmarkIconDefault( opaqueNavigationIcon, MainNavigationBar.isOpaque(activity));
    }


    /**
     * Applies a color returned from the picker. The picker id selects the setting; ids 1, 2, 3, 5,
     * 6, 7 and 9 match the ids applyColorPick passes, and any other id is ignored. The item id is
     * narrowed to int and stored as the color. Ids 2 and 3 change only app colors, so they skip
     * the widget update.
     */
    private void onDialogResult(Bundle arguments) {
        int pickerId = -1;
        long itemId;

        if( arguments == null ) {
            return;
        }

        // These key strings must match the ones the picker writes. A missing picker id reads as -1
        // and matches no branch.
        pickerId = arguments.getInt("Tech149ListPicker_fickerId", -1);
        itemId = arguments.getLong("Tech149ListPicker_itemId", -1);

        // An item id of -1, which is also the default when the key is absent, means no selection.
        // In that case nothing is stored and no purchase prompt appears.
        if( itemId == -1 )
            return;

        // Billing is checked only after a real selection. The picker can be browsed freely, but
        // the choice is dropped with a purchase prompt until billing is ready.
        boolean isBillingReady = activity.isBillingReady();
        if( !isBillingReady ) {
            showPurchaseRequired();
            return;
        }

        if (pickerId == 1) {
            DesignTheme.setPrimaryColor(activity, (int)itemId);
            refreshWidgets();
            refreshUi();
        }
        else if (pickerId == 2) {
            DesignTheme.setActionIconColor(activity, (int)itemId);
            refreshUi();
        }
        else if (pickerId == 3) {
            DesignTheme.setActionButtonColor(activity, (int)itemId);
            refreshUi();
        }
        else if (pickerId == 5) {
            DesignTheme.setWidgetActionColor(activity, (int)itemId);
            refreshWidgets();
            refreshUi();
        }
        else if (pickerId == 9) {
            DesignTheme.setWidgetBackgroundColor(activity, (int)itemId);
            refreshWidgets();
            refreshUi();
        }
        else if (pickerId == 6) {
            DesignTheme.setEventListWidgetDayIcon(activity, (int)itemId);
            refreshWidgets();
            refreshUi();
        }
        else if (pickerId == 7) {
            // Only picker 7 is opened with the apply-to option, so only its result carries an
            // apply-to value, which defaults to 0 and is passed along with the color.
            int applyTo = arguments.getInt("CalEventDetailColorFragment_applyTo", 0);
            DesignTheme.setWidgetDateViewColors(activity, (int) itemId, applyTo);
            refreshWidgets();
            refreshUi();
        }
    }


    /**
     * Sends the click of every bound view to onButtonClick, which dispatches on the view id. A new
     * control needs both a bindClick call and an id branch there.
     */
    private void bindClick(View button) {
        button.setOnClickListener
        (
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onButtonClick(v);
                }
            }
        );
    }


    /**
     * Inflates the layout, caches the view references in fields, wires the click, slider and event
     * listeners, and applies the theme. Subscriptions are only built here and are activated in
     * onResume. Control contents such as swatches, teaser and slider position are filled by
     * refreshUi on resume, not here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "PersonalizeDesignFragment", "onCreateView");

        // get context
        activity = (MainActivity)getActivity();

        // inflate the layout and cache view references.
        View view = inflater.inflate(R.layout.fragment_personalize_design, container, false);

        // widgets
        hintText = (TextView)view.findViewById(R.id.personalize_designHint);
        buyNowLayout = (LinearLayout)view.findViewById(R.id.personalize_designLayoutBuyNow);
        buyNowButton = (Button)view.findViewById(R.id.personalize_designBuyNow);
        appColorsLayout = (LinearLayout)view.findViewById(R.id.personalize_designLayoutAppColors);
        widgetColorsLayout = (LinearLayout)view.findViewById(R.id.personalize_designLayoutWidgetColors);
        calendarsLayout = (LinearLayout)view.findViewById(R.id.personalize_designLayoutCalendars);
        resetLayout = (LinearLayout)view.findViewById(R.id.personalize_designLayoutReset);
        darkModeIcon = (ImageView)view.findViewById(R.id.personalize_designSetDarkMode);
        primaryColorIcon = (ImageView)view.findViewById(R.id.personalize_designPrimaryColorIcon);
        actionIconColorIcon = (ImageView)view.findViewById(R.id.personalize_designActionIconColorIcon);
        actionButtonColorIcon = (ImageView)view.findViewById(R.id.personalize_designActionButtonColorIcon);
        widgetPrimaryColorIcon = (ImageView)view.findViewById(R.id.personalize_designWidgetPrimaryColorIcon);
        widgetColorText = (TextView)view.findViewById(R.id.personalize_designWidgetPrimaryColorText);
        widgetBackgroundColorIcon = (ImageView)view.findViewById(R.id.personalize_designWidgetBackgroundColorIcon);
        widgetListViewDateColorIcon = (ImageView)view.findViewById(R.id.personalize_designWidgetListViewDateColorIcon);
        widgetDateColorIcon = (ImageView)view.findViewById(R.id.personalize_designWidgetDateColorIcon);
        transparencySeekBar = (SeekBar)view.findViewById(R.id.personalize_designWidgetTransparency);
        opaqueNavigationIcon = (ImageView)view.findViewById(R.id.personalize_designSetOpaqueNavigationBar);
        Button primaryColorButton = (Button)view.findViewById(R.id.personalize_designSetPrimaryColor);
        Button actionIconColorButton = (Button)view.findViewById(R.id.personalize_designSetActionIconColor);
        Button actionButtonColorButton = (Button)view.findViewById(R.id.personalize_designSetActionButtonColor);
        Button calendarViewsButton = (Button)view.findViewById(R.id.personalize_calendarViews);
        Button widgetPrimaryColorButton = (Button)view.findViewById(R.id.personalize_designSetWidgetPrimaryColor);
        Button widgetBackgroundColorButton = (Button)view.findViewById(R.id.personalize_designSetWidgetBackgroundColor);
        Button widgetListViewDateColorButton = (Button)view.findViewById(R.id.personalize_designSetWidgetListViewDateColor);
        Button widgetDateColorButton = (Button)view.findViewById(R.id.personalize_designSetWidgetDateColor);
        Button calendarOpenButton = (Button)view.findViewById(R.id.personalize_designCalendarOpen);
        Button resetDefaultButton = (Button)view.findViewById(R.id.personalize_designResetDefault);

        // tint the transparency slider with the accent color
        if (Build.VERSION.SDK_INT >= 16 ) {
            // Tints the slider's track, indeterminate drawable and thumb once with the theme
            // accent color, using SRC_IN so only the drawable shapes take the color.
            int accentColor = DesignTheme.getAccentColor();
            transparencySeekBar.getProgressDrawable().setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            transparencySeekBar.getIndeterminateDrawable().setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            transparencySeekBar.getThumb().setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // hints
        TextView hintAppView = (TextView)view.findViewById(R.id.personalize_designHintApp);
        TextView hintWidgetsView = (TextView)view.findViewById(R.id.personalize_designHintWidgets);
        // The two hint labels are clickable and open help dialogs through onButtonClick.
        bindClick(hintAppView);
        bindClick(hintWidgetsView);

        // set color buttons
        bindClick(buyNowButton);
        bindClick(darkModeIcon);
        bindClick(primaryColorButton);
        bindClick(actionIconColorButton);
        bindClick(actionButtonColorButton);
        bindClick(calendarViewsButton);
        bindClick(widgetPrimaryColorButton);
        bindClick(widgetBackgroundColorButton);
        bindClick(widgetListViewDateColorButton);
        bindClick(widgetDateColorButton);
        bindClick(calendarOpenButton);
        bindClick(resetDefaultButton);
        bindClick(opaqueNavigationIcon);

        transparencySeekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    // Transparency is applied once when the drag ends, not on every progress step,
                    // so settings and widgets update a single time per gesture. Programmatic
                    // setProgress calls in refreshUi never reach this method.
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        if( seekBar == null )
                            return;
                        onTransparencyChanged( seekBar.getProgress() );
                    }
                }
        );

        // create dialog event listener
        dialogEventListener = new Subscription("PersonalizeDesignFragment", "event_dialog");
        // Setting a listener only records the callback; EventBus delivers nothing to it until
        // onResume subscribes it.
        dialogEventListener.setListener (
                new Subscription.Listener() {
                    @Override
                    public void onEvent(String what, Bundle data) {
                        onDialogResult(data);
                    }
                }
        );

        // create purchase event listener
        billingEventListener = new Subscription("PersonalizeDesignFragment", "event_billing");
        billingEventListener.setListener (
                new Subscription.Listener() {
                    @Override
                    public void onEvent(String what, Bundle data) {
                        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "PersonalizeDesignFragment", "onPurchaseEvent");
                        // A billing change can show or hide the teaser, enable the buy button and
                        // change its price text, and refreshUi recomputes all of these.
                        refreshUi();
                    }
                }
        );

        // create titlebar event listener
        titleBarEventListener = new Subscription("PersonalizeDesignFragment", "event_titleBarLeft");
        titleBarEventListener.setListener (
                new Subscription.Listener() {
                    @Override
                    public void onEvent(String what, Bundle data) {
                        // The left title bar button, given a back icon in onActivityCreated,
                        // leaves this screen through the activity.
                        activity.finishOrReturnHome();
                    }
                }
        );

        // apply fonts, colors, margins to layout
        DesignTheme.applyThemeToView(view);

        this.rootView = view;

        return view;
    }

    /**
     * Each id maps to one action, and an unmatched id does nothing. Only toggleDarkMode and
     * toggleOpaqueNavigation check billing here. Picks are checked when their result arrives, and
     * help, calendar screens, purchase and reset are not checked.
     */
    private void onButtonClick(View button) {
        if( button == null )
            return;

        int id = button.getId();

        if( id == R.id.personalize_designCalendarOpen )
        {
            openCalendarOpen();
        }
        else if( id == R.id.personalize_designHintApp || id == R.id.personalize_designHintWidgets )
        {
            showHelp(id);
        }
        else if( id == R.id.personalize_designSetDarkMode ) {
            toggleDarkMode();
        }
        else if( id == R.id.personalize_designSetOpaqueNavigationBar ) {
            toggleOpaqueNavigation();
        }
        else if( id == R.id.personalize_designSetPrimaryColor )
        {
            pickPrimaryColor();
        }
        else if( id == R.id.personalize_designSetActionIconColor )
        {
            pickActionIconColor();
        }
        else if( id == R.id.personalize_designSetActionButtonColor )
        {
            pickActionButtonColor();
        }
        else if( id == R.id.personalize_designSetWidgetPrimaryColor )
        {
            pickWidgetPrimaryColor();
        }
        else if( id == R.id.personalize_designSetWidgetBackgroundColor )
        {
            pickWidgetBackgroundColor();
        }
        else if( id == R.id.personalize_designSetWidgetListViewDateColor )
        {
            pickWidgetListViewDateColor();
        }
        else if( id == R.id.personalize_designSetWidgetDateColor )
        {
            pickWidgetDateColor();
        }
        else if( id == R.id.personalize_designBuyNow )
        {
            openPurchase();
        }
        else if( id == R.id.personalize_designResetDefault )
        {
            resetDefault();
        }
        else if( id == R.id.personalize_calendarViews )
        {
            openCalendarViews();
        }
    }

    /**
     * Turns slider progress back into alpha; for example, progress 64 gives alpha 191. Fully
     * opaque or fully clear values and DARK base colors are applied directly. For another base
     * color with a partial alpha, a hint dialog appears if usage info 1 is not yet set. Yes
     * switches the background to ThemeColors.DARK and No keeps the current color, both with this
     * alpha.
     */
    private void onTransparencyChanged(int progress) {
        boolean isBillingReady = activity.isBillingReady();

        if( !isBillingReady ) {
            showPurchaseRequired();
            return;
        }

        int widgetColor1 = DesignTheme.getWidgetBackgroundColor();
        // max keeps alpha from going negative if progress ever exceeds 255.
        int _alpha = Math.max(255 - progress, 0);

        // ignore extremes
        if( _alpha == 0 || _alpha == 255 ) {
            // continue below
        }
        // check target items
        else if( DesignColors.getBaseColor(widgetColor1) == ThemeColors.DARK )
        {
          // continue below
        }
        else if ( !DesignTheme.hasUsageInfo(activity, 1) ) {
            // The dialog stores nothing by itself; only its buttons call applyTransparency.
            // Dismissing it with back or an outside touch applies no change.
            AlertDialog.Builder builder = new AlertDialog.Builder( activity, DesignTheme.getAlertDialogStyle() );
            builder.setTitle( getResources().getString(R.string.personalize_designWidgetTransparency) );
            final String message = getResources().getString(R.string.personalize_designWidgetTransparencyHint);
            builder.setMessage(message);
            builder.setCancelable(true );

            final int alpha = _alpha;

            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // apply widget transparency
                    applyTransparency(ThemeColors.DARK, alpha);
                }
            }
            );
            // No keeps the current background color, base included, and changes only its alpha.
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // apply widget transparency
                    applyTransparency(widgetColor1, alpha);
                }
            }
            );

            // show the dialog
            AlertDialog alertDialog = builder.create();
            // show() returns immediately, so the usage flag below is set before the user answers.
            // A cancelled dialog still counts as seen, and the next slider release then applies
            // the value directly.
            alertDialog.show();

            // user has seen the transparency hint
            DesignTheme.setUsageInfos(activity, 1);
            // Returns so the new alpha is applied only from a dialog button.
            return;
        }

        applyTransparency(widgetColor1, _alpha);
    }

    /**
     * Publishes a screen-switch request; 7 is the screen code the receiver of event_fragment
     * switches on.
     */
    private void openCalendarOpen() {
        Bundle data = new Bundle();
        data.putInt("MainActivity_fragmentNew", 7);
        EventBus.publish("event_fragment", data);
    }

    private void pickActionButtonColor() {
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "PersonalizeDesignFragment", "pickActionButtonColor");
        applyColorPick(3, 1);
    }

    private void pickActionIconColor() {
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "PersonalizeDesignFragment", "pickActionIconColor");
        applyColorPick(2, 1);
    }

    // flags: 1 = compact palette, 2 = alternate, 4 = apply-to option
    private void applyColorPick(int colorTarget, int flags) {
        // Replaces this screen with the color picker and clears the back stack. The picker id set
        // here is the id onDialogResult later switches on. Flags combine the bits listed above: 6
        // means alternate plus apply-to, 3 means compact plus alternate, and 0 means no options.
        CalEventDetailColorFragment detailsFragment = CalEventDetailColorFragment.newInstance();
        detailsFragment.setPickerId(colorTarget);

        if( Utility.hasFlag(flags,1) )
            detailsFragment.useCompactPalette();

        if( Utility.hasFlag(flags,2) )
            detailsFragment.enableAlternate();

        if( Utility.hasFlag(flags,4) )
            detailsFragment.enableApplyTo(0);

        activity.replaceFragmentClearStack(detailsFragment);
    }

    private void pickPrimaryColor() {
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "PersonalizeDesignFragment", "pickPrimaryColor");
        applyColorPick(1, 1);
    }

    private void pickWidgetBackgroundColor() {
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "PersonalizeDesignFragment", "pickWidgetBackgroundColor");
        // Flags 2 request the alternate option only, with the full palette.
        applyColorPick(9, 2);
    }

    private void pickWidgetDateColor() {
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "PersonalizeDesignFragment", "pickWidgetDateColor");
        // Flags 6 (2 plus 4) request the alternate option and the apply-to option. The apply-to
        // value returns with picker 7's result.
        applyColorPick(7, 6);
    }

    private void pickWidgetListViewDateColor() {
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "PersonalizeDesignFragment", "pickWidgetListViewDateColor");
        // Flags 0 request the default palette with no options.
        applyColorPick(6, 0);
    }

    private void pickWidgetPrimaryColor() {
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "PersonalizeDesignFragment", "pickWidgetPrimaryColor");
        // Flags 3 (1 plus 2) request the compact palette with the alternate option.
        applyColorPick(5, 3);
    }

    /**
     * Restores design defaults without a billing check, clears the tablet background, updates any
     * widgets, then restyles and redraws this screen. The dark mode flag is read before the reset.
     * If it was on, the light background has to be applied to the already-styled root view.
     */
    private void resetDefault() {
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "PersonalizeDesignFragment", "resetDefault");
        boolean darkMode = DesignTheme.isDarkMode();
        DesignTheme.resetDesignSettings(activity);
        MainFragment.clearTabletBackground(activity);

        if ( BaseWidgetProvider.isAnyWidgetPresent(activity) ) {
            BaseWidgetProvider.updateAllWidgets(activity);
        }

        if ( darkMode ) {
            DesignTheme.applyLiteModeBackground(activity, rootView);
        }
        refreshUi();
    }

    private void openCalendarViews() {
        Bundle data = new Bundle();
        // Same screen-switch request as openCalendarOpen, with the screen code 67.
        data.putInt("MainActivity_fragmentNew", 67);
        EventBus.publish("event_fragment", data);
    }

    private void showPurchaseRequired() {
        final String message = getString(R.string.personalize_designRequiresPurchase);
        // The required-purchase text is a template; showPurchaseDialog fills in the price.
        showPurchaseDialog(message);
    }

    /**
     * Needs the product details for the price; when they are null, only a not-available toast is
     * shown. The price is the single format argument for the template. OK starts the purchase flow
     * and Cancel just closes the dialog.
     */
    private void showPurchaseDialog(String template) {
        SkuDetails purchaseDetails = activity.getPurchaseDetails();

        if( purchaseDetails == null ) {
            Utility.showToast(activity, R.string.personalize_designNotAvailable);
            return;
        }

        // format message with the product details
        String message = template;
        message = String.format(Locale.US, message, purchaseDetails.getPrice() );

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, DesignTheme.getAlertDialogStyle() );
        builder.setTitle( getResources().getString(R.string.personalize_titleDesign) );
        builder.setMessage(message);
        builder.setCancelable(true );

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                openPurchase();
            }
        }
        );
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }
        );

        // show the dialog
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Requires billing. After the toggle, the new state decides the next step. Turning dark mode
     * on also overwrites the primary color with ThemeColors.DARK_MODE_PRIMARY and reapplies the
     * theme to the whole screen. Turning it off only restyles the background with the light look
     * and leaves the primary color as it is.
     */
    private void toggleDarkMode() {
        boolean isReady = activity.isBillingReady();

        if( !isReady ) {
            showPurchaseRequired();
            return;
        }

        DesignTheme.toggleDarkMode(activity);

        // dark mode switched on
        if (DesignTheme.isDarkMode()) {
            DesignTheme.setPrimaryColor(activity, ThemeColors.DARK_MODE_PRIMARY);
            DesignTheme.applyThemeToView(rootView);
        }
        // dark mode switched off
        else {
            DesignTheme.applyLiteModeBackground(activity, rootView);
        }
        refreshUi();
    }

    /**
     * Requires billing. Turning opaque on also sets the navigation and status bar styles to 2;
     * turning it off leaves both styles unchanged.
     */
    private void toggleOpaqueNavigation() {
        boolean isReady = activity.isBillingReady();

        if( !isReady ) {
            showPurchaseRequired();
            return;
        }

        MainNavigationBar.toggleOpaque(activity);

        if (MainNavigationBar.isOpaque(activity)) {
            DesignTheme.setNavigationBarStyle(activity, 2);
            DesignTheme.setStatusBarStyle(activity, 2);
        }

        refreshUi();
    }

    /**
     * Chooses the title and help address by which hint was tapped. The address keeps its %s
     * language placeholder and is passed unformatted to HelpDialogFragment.
     */
    private void showHelp(int viewId) {
        String title;
        String url;

        if( viewId == R.id.personalize_designHintApp ) {
            title = getResources().getString(R.string.personalize_designHeaderApp);
            url = "https://graph.example/helpcontent.php?request=designApp&language=%s";
        }
        else {
            title = getResources().getString(R.string.personalize_designHeaderWidgets);
            url = "https://graph.example/helpcontent.php?request=designWidgets&language=%s";
        }
        // show the dialog
        HelpDialogFragment fragment = HelpDialogFragment.newInstance(title, url);
        fragment.setRatios(0.9,0.8);
        fragment.show(activity.getSupportFragmentManager(), "helpDialog");
    }


    /** Called when the activity is first created. */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Sets the title, a back button on the left and the right buttons, then switches on
        // billing setup. Its outcome reaches this fragment as the billing event, which triggers
        // refreshUi.
        super.onActivityCreated(savedInstanceState);

        activity.setTitleCenterResource(R.string.titlebar_Personalize);

        // set titlebar buttons
        activity.setTitleBarRightButtons( -1 );
        activity.setTitleBarLeftButton( R.drawable.titlebar_button_back_48 );

        activity.setBillingSetupEnabled(true);
    }


    /**
     * Unsubscribes all three listeners so no dialog, billing or title bar event is handled while
     * the screen is not resumed.
     */
    @Override
    public void onPause() {
        super.onPause();

        // unsubscribe from events
        EventBus.unsubscribe( dialogEventListener );
        EventBus.unsubscribe( billingEventListener );
        EventBus.unsubscribe( titleBarEventListener );
    }

    /**
     * Subscribes the listeners first, then redraws from stored settings, which may have changed
     * while paused, for example in the color picker. Pending events are flushed last, so any event
     * released then reaches active listeners and an up-to-date screen.
     */
    @Override
    public void onResume() {
        super.onResume();

        EventBus.subscribe( dialogEventListener );
        EventBus.subscribe( billingEventListener );
        EventBus.subscribe( titleBarEventListener );

        refreshUi();

        // flush stored events
        EventBus.flushPendingEvent();
    }

    @Override
    public String getScreenName() {
        return "PersonalizeDesignFragment";
    }
}
