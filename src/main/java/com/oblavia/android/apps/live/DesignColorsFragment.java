/*
 * Builds a settings list of color rows for calendar list headers, grid backgrounds and the home
 * day icon, plus a background color and photo row on large tablets. Each row opens a color
 * selection fragment tagged with a numeric picker id. The chosen color comes back as an
 * "event_dialog" bus event, and onPickerResult stores it through DesignTheme or MainFragment and
 * updates the matching row's swatch. Both subscriptions are created once in onActivityCreated,
 * attached in onResume and detached in onPause, so events reach this screen only while it is
 * resumed; a billing event rebuilds the whole list.
 */
package com.oblavia.android.apps.live;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.Subscription;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.listitem.ListItem;
import com.oblavia.android.apps.live.listitem.ProVersionItem;
import com.oblavia.android.apps.live.listitem.SectionHeaderItem;
import com.oblavia.android.apps.live.listitem.SettingButtonItem;
import com.oblavia.android.apps.live.listitem.SettingColorItem;

public class DesignColorsFragment extends CalEventDetailFragment {

    /**
     * Row references are kept in fields so onPickerResult can update one swatch without rebuilding
     * the list; every call to resetViews replaces them with new objects.
     */
    private SettingColorItem daysColorItem;
    private SettingColorItem weekendColorItem;
    private SettingColorItem todayColorItem;

    private SettingColorItem gridWeekendItem;
    private SettingColorItem gridTodayItem;

    private SettingColorItem homeIconItem;

    private SettingColorItem tabletColorItem;
    private SettingButtonItem tabletBackgroundItem;

    /**
     * Built once in onActivityCreated and registered with the EventBus only between onResume and
     * onPause.
     */
    private Subscription dialogListener;
    private Subscription billingListener;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Subscribe to list picker dialog response.
        dialogListener = new Subscription("PersonalizeDesignCalViewColorsFragment", "event_dialog");
        // The listener ignores the event name and passes only the bundle on, so onPickerResult
        // must tell pickers apart by the id stored inside it.
        dialogListener.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String eventName, Bundle b) {
                onPickerResult(b);
            }
        });

        // Subscribe to purchase updates.
        billingListener = new Subscription("PersonalizeDesignCalViewColorsFragment", "event_billing");
        // Rebuilding the list after a purchase update lets the PRO badge appear or disappear to
        // match the new billing state.
        billingListener.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String eventName, Bundle b) {
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "PersonalizeDesignCalViewColorsFragment", "onPurchaseEvent");
                resetViews();
            }
        });

        activity.setTitleCenterResource(R.string.personalize_calendarViews);
        activity.setTitleBarLeftButton(R.drawable.titlebar_button_back_48);
        hideFooter();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // A cancelled pick or any other request code leaves the stored background untouched.
        if (resultCode == Activity.RESULT_OK) {
            // 232 is the image picker request code.
            if (requestCode == 232) {
                // The null check below matters because resetViews creates the tablet rows only on
                // large tablets, so on other devices this field can still be null.
                MainFragment.setTabletBackgroundPhoto(activity, intent);

                // Change tablet background button text to "Change".
                if (tabletBackgroundItem != null) {
                    tabletBackgroundItem.setText(getString(R.string.change));
                }
            }
        }
    }


    /** {@inheritDoc} */
    @Override
    public void onPause() {
        super.onPause();

        // While another fragment such as the color screen is shown, picker results are not
        // delivered here; they arrive after the next resume.
        EventBus.unsubscribe(dialogListener);
        EventBus.unsubscribe(billingListener);
    }


    /** {@inheritDoc} */
    @Override
    public void onResume() {
        super.onResume();

        // Rows are rebuilt before the flush, so any result delivered by the flush updates the row
        // objects now on screen.
        EventBus.subscribe(dialogListener);
        EventBus.subscribe(billingListener);
        resetViews();
        EventBus.flushPendingEvent();
    }


    /** Handle result from list picker dialog. */
    private void onPickerResult(Bundle b) {
        // A missing bundle is ignored.
        if (b == null) {
            return;
        }

        // Both keys default to -1, and an item id of -1 means nothing was chosen, so nothing is
        // saved.
        int pickerId = b.getInt("Tech149ListPicker_fickerId", -1);
        long id = b.getLong("Tech149ListPicker_itemId", -1);
        if (id == -1) return;

        // When billing is not ready, no color is saved and the purchase dialog for the design
        // feature is shown instead.
        if (!activity.isBillingReady()) {
            String name = getString(R.string.personalize_titleDesign);
            activity.showPurchaseDialog(name);

            return;
        }

        // The ids match the ones passed to applyDesignOption in resetViews: 10 to 12 are list
        // header rows, 21 and 22 grid rows, 31 the home icon and 32 the tablet color. Any other id
        // changes nothing.
        switch (pickerId) {
            case 10:
                // A weekday change re-reads all three list header swatches, while cases 11 and 12
                // refresh only their own row.
                DesignTheme.setListWeekDayHeaderColor(activity, (int) id);
                daysColorItem.setColor(DesignTheme.getListWeekDayHeaderColor());
                weekendColorItem.setColor(DesignTheme.getListWeekendHeaderColor());
                todayColorItem.setColor(DesignTheme.getListTodayHeaderColor());
                break;

            case 11:
                DesignTheme.setListWeekendHeaderColor(activity, (int) id);
                weekendColorItem.setColor(DesignTheme.getListWeekendHeaderColor());
                break;

            case 12:
                DesignTheme.setListTodayHeaderColor(activity, (int) id);
                todayColorItem.setColor(DesignTheme.getListTodayHeaderColor());
                break;

            case 21:
                DesignTheme.setGridViewTodayColor(activity, (int) id);
                gridTodayItem.setColor(DesignTheme.getGridViewTodayColor());
                break;

            case 22:
                // Store 0 when no color is selected.
                if (id == ThemeColors.NO_COLOR) {
                    DesignTheme.setGridViewWeekendColor(activity, 0);
                } else {
                    DesignTheme.setGridViewWeekendColor(activity, (int) id);
                }
                // The swatch is re-read from DesignTheme, so it shows the stored value, which is 0
                // after a no-color pick rather than the raw id.
                gridWeekendItem.setColor(DesignTheme.getGridViewWeekendColor());
                break;

            case 32:
                // A solid color replaces any background photo choice, which is why the button
                // label returns to Pick below.
                MainFragment.setTabletBackgroundColor(activity, (int) id);

                tabletColorItem.setColor(MainFragment.getTabletBackgroundColor(activity));

                // Reset tablet background button text to "Pick".
                tabletBackgroundItem.setText(getString(R.string.pick));
                break;

            case 31:
                DesignTheme.setHomeDayIconColor(activity, (int) id);
                homeIconItem.setColor(DesignTheme.getHomeDayIconColor());
                break;
        }
    }


    /** Opens the color selection screen for the given color type and option flags. */
    private void applyDesignOption(int colorTypeId, int compactAlternatesFlags) {
        // The picker id set here is the value later read back as pickerId in onPickerResult. The
        // second argument is a bit mask: 1 selects the compact palette, 2 enables the alternate
        // option and 4 enables apply-to with 0. For example 2 turns on only the alternate option,
        // 0 turns on nothing and 7 would turn on all three.
        CalEventDetailColorFragment colorFragment = CalEventDetailColorFragment.newInstance();
        colorFragment.setPickerId(colorTypeId);

        if (Utility.hasFlag(compactAlternatesFlags, 1)) {
            colorFragment.useCompactPalette();
        }

        if (Utility.hasFlag(compactAlternatesFlags, 2)) {
            colorFragment.enableAlternate();
        }

        if (Utility.hasFlag(compactAlternatesFlags, 4)) {
            colorFragment.enableApplyTo(0);
        }

        activity.replaceFragmentClearStack(colorFragment);
    }


    /** Open the image picker */
    private void launchImagePicker() {
        // The picked image returns to onActivityResult under the same request code 232.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, 232);
    }


    @Override
    public synchronized void resetViews() {
        // Every row is discarded and rebuilt from the stored values. The method is synchronized,
        // so two rebuilds cannot add rows to contentItems at the same time.
        contentItems.removeAllViews();


        // PRO badge.
        if (!activity.isBillingReady()) {
            if (activity.getPurchaseDetails() != null) {
                ProVersionItem proItem = new ProVersionItem(activity);
                proItem.createView(getLayoutInflater(), contentItems);
            }
        }

        
        // List Screen.
        SectionHeaderItem listViewHeaderItem = new SectionHeaderItem(getString(R.string.personalize_designListViewWeekViewDayHeaderColor));
        // Rows appear in the order they are inflated here, each section header followed by its
        // rows.
        listViewHeaderItem.createView(inflater, contentItems);

        daysColorItem = new SettingColorItem(getString(R.string.personalize_designDays));
        daysColorItem.setText(getString(R.string.pick));
        daysColorItem.setColor(DesignTheme.getListWeekDayHeaderColor());
        daysColorItem.setActionListener(new ListItem.ActionListener() {
            @Override
            public void onAction() {
                // The three list header rows pass 2 (alternate option only), as does the grid
                // weekend row; the grid today, home icon and tablet color rows pass 0.
                applyDesignOption(10, 2);
            }
        });
        daysColorItem.inflate(inflater, contentItems);

        weekendColorItem = new SettingColorItem(getString(R.string.personalize_designWeekend));
        weekendColorItem.setText(getString(R.string.pick));
        weekendColorItem.setColor(DesignTheme.getListWeekendHeaderColor());
        weekendColorItem.setActionListener(new ListItem.ActionListener() {
            @Override
            public void onAction() {
                applyDesignOption(11, 2);
            }
        });
        weekendColorItem.inflate(inflater, contentItems);

        todayColorItem = new SettingColorItem(getString(R.string.personalize_designToday));
        todayColorItem.setText(getString(R.string.pick));
        todayColorItem.setColor(DesignTheme.getListTodayHeaderColor());
        todayColorItem.setActionListener(new ListItem.ActionListener() {
            @Override
            public void onAction() {
                applyDesignOption(12, 2);
            }
        });
        todayColorItem.inflate(inflater, contentItems);


        // Grid View Screen.
        SectionHeaderItem gridViewHeaderItem = new SectionHeaderItem(getString(R.string.personalize_designGridViewBackgroundColor));
        gridViewHeaderItem.createView(inflater, contentItems);

        gridWeekendItem = new SettingColorItem(getString(R.string.personalize_designWeekend));
        gridWeekendItem.setText(getString(R.string.pick));
        // The stored grid weekend value may be 0 when the user picked no color, and the swatch is
        // given that 0 directly.
        gridWeekendItem.setColor(DesignTheme.getGridViewWeekendColor());
        gridWeekendItem.setActionListener(new ListItem.ActionListener() {
            @Override
            public void onAction() {
                applyDesignOption(22, 2);
            }
        });
        gridWeekendItem.inflate(inflater, contentItems);

        gridTodayItem = new SettingColorItem(getString(R.string.personalize_designToday));
        gridTodayItem.setText(getString(R.string.pick));
        gridTodayItem.setColor(DesignTheme.getGridViewTodayColor());
        gridTodayItem.setActionListener(new ListItem.ActionListener() {
            @Override
            public void onAction() {
                applyDesignOption(21, 0);
            }
        });
        gridTodayItem.inflate(inflater, contentItems);


        // Home Screen.
        SectionHeaderItem homeViewHeaderItem = new SectionHeaderItem(getString(R.string.personalize_designHomeView));
        homeViewHeaderItem.createView(inflater, contentItems);

        homeIconItem = new SettingColorItem(getString(R.string.personalize_designHomeDayIconColor));
        homeIconItem.setText(getString(R.string.pick));
        homeIconItem.setColor(DesignTheme.getHomeDayIconColor());
        homeIconItem.setActionListener(new ListItem.ActionListener() {
            @Override
            public void onAction() {
                applyDesignOption(31, 0);
            }
        });
        homeIconItem.inflate(inflater, contentItems);


        // Tablet Background Screen.
        if (AppConfig.isLargeTablet(activity)) {
            int tabletBackgroundColor = MainFragment.getTabletBackgroundColor(activity);
            // -1 from MainFragment means no custom color is stored, so the swatch shows the
            // theme's default background, the dark or light one depending on the current mode.
            boolean hasNoCustomColor = tabletBackgroundColor == -1;

            if (hasNoCustomColor) {
                if (DesignTheme.isDarkMode()) {
                    // Dark mode.
                    tabletBackgroundColor = ThemeColors.DARK_BACKGROUND_COLOR;
                } else {
                    // Light mode.
                    tabletBackgroundColor = ThemeColors.backgroundLight;
                }
            }

            tabletColorItem = new SettingColorItem(getString(R.string.personalize_tabletBackgroundColor));
            tabletColorItem.setText(getString(R.string.pick));
            tabletColorItem.setColor(tabletBackgroundColor);
            tabletColorItem.setActionListener(new ListItem.ActionListener() {
                @Override
                public void onAction() {
                    applyDesignOption(32, 0);
                }
            });
            tabletColorItem.inflate(inflater, contentItems);

            tabletBackgroundItem = new SettingButtonItem(getString(R.string.personalize_tabletBackground));
            // The button label depends on hasNoCustomColor: Change when no custom color is stored,
            // Pick when one is.
            tabletBackgroundItem.setText(getString(hasNoCustomColor ? R.string.change : R.string.pick));
            tabletBackgroundItem.setWeight(1.2f);
            tabletBackgroundItem.setActionListener(new ListItem.ActionListener() {
                @Override
                public void onAction() {
                    launchImagePicker();
                }
            });

            tabletBackgroundItem.inflate(inflater, contentItems);
        }
    }


    @Override
    public String getScreenName() {
        // The same name is used as the subscription tag and the log tag in this class.
        return "PersonalizeDesignCalViewColorsFragment";
    }
}
