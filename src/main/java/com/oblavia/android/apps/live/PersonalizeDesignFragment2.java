/*
 * Builds a settings screen of checkbox and button rows that read and change stored display
 * preferences for the event detail, month, week, event list and home views, and for nearby-place
 * proposals. On each resume the rows are rebuilt and then synced from stored values by
 * refreshItemStates. Checkbox taps call toggle methods that flip a stored value, while button rows
 * open picker dialogs whose results come back through the event bus and are applied in
 * handleListPickerResult. Many changes are gated on billing being ready, with exemptions for
 * legacy sessions or for particular pickers, and a blocked change shows a purchase dialog. After a
 * stored change that affects home-screen widgets, that kind of widget is refreshed if any exist.
 */
package com.oblavia.android.apps.live;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.SkuDetails;
import com.oblavia.android.apps.live.calutil.EventActions2;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.Subscription;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.integration.VenueApi;
import com.oblavia.android.apps.live.listitem.ListItem;
import com.oblavia.android.apps.live.listitem.ProVersionItem;
import com.oblavia.android.apps.live.listitem.SectionHeaderItem;
import com.oblavia.android.apps.live.listitem.SettingButtonItem;
import com.oblavia.android.apps.live.listitem.SettingCheckboxItem;
import com.oblavia.android.apps.live.model.Tech149Instance;
import com.oblavia.android.apps.live.model.Tech149Profile;
import com.oblavia.android.apps.live.screen_widgets.EventWidgetProvider;
import com.oblavia.android.apps.live.screen_widgets.EventWidgetUpdateService;
import com.oblavia.android.apps.live.screen_widgets.MonthViewWidgetProvider;
import com.oblavia.android.apps.live.screen_widgets.WeekViewWidgetProvider;
import com.oblavia.android.apps.live.widget.DayCell;
import com.oblavia.android.apps.live.widget.EventWeekViewGrid;
import com.oblavia.android.apps.live.widget.ScreenFragment;
import com.oblavia.android.apps.live.widget.TextBitFlagsPicker;
import com.oblavia.android.apps.live.widget.TextPickerDialog;

import java.util.HashMap;
import java.util.Locale;
import java.util.TreeMap;

/**
 * Suppresses the lint hint that suggests sparse arrays in place of the HashMap<Integer, String>
 * option maps built for the pickers.
 */
@SuppressLint("UseSparseArrays")
public class PersonalizeDesignFragment2 extends ScreenFragment {
	
	private static final String TAG = "PersonalizeDesignLayoutFragment";
	
	// Picker ids delivered back with the list picker result
	private static final int EVENTLIST_SCOPE_ID = 15;
	private static final int WEEKVIEW_FLAGS_AVAILABILITY_ID = 20;
	private static final int EVENTDETAIL_STYLE_ID = 21;
	private static final int MONTHVIEW_FLAGS_AVAILABILITY_ID = 22;
	private static final int HOMEVIEW_SCOPE_ID = 23;
	private static final int EVENTLIST_WIDGET_HEADER_ID = 24;
	
	/**
	 * Created in onCreateView but subscribed only between onResume and onPause, so picker results
	 * published while the screen is paused are not received here.
	 */
	private Subscription dialogResultListener;
	/**
	 * A billing event triggers a full rebuild, because whether the pro-version row appears depends
	 * on billing state.
	 */
	private Subscription billingResultListener;
	private Subscription titleBarResultListener;
	/**
	 * Set in onCreateView from getActivity(). Every preference read and write uses it as context,
	 * so no other method may run before onCreateView.
	 */
	private MainActivity activity;
	
	private LinearLayout contentLayout;
	/**
	 * The row fields are reassigned on every rebuildItems call and read by refreshItemStates,
	 * which therefore must only run after a rebuild has created them.
	 */
	private SettingButtonItem detailStyleRow;
	private SettingCheckboxItem showMapRow;
	private SettingCheckboxItem monthWeekNumbersRow;
	private SettingCheckboxItem monthNavOverlapsRow;
	private SettingCheckboxItem weekVerticalLayoutRow;
    private SettingCheckboxItem weekNavOverlapsRow;
	private SettingCheckboxItem eventListEmptyDaysRow;
	private SettingCheckboxItem eventListWeekHeadersRow;
	private SettingCheckboxItem eventListMonthHeadersRow;
   private SettingButtonItem eventListScopeRow;
   private SettingButtonItem eventListWidgetHeaderRow;
   private SettingCheckboxItem nearbyPlacesRow;
	
	@Override
    public String getScreenName() {
	    return "PersonalizeDesignLayoutFragment";
    }
	
	/**
	 * Removes all rows and inflates them anew in a fixed section order. Rows get only labels and
	 * listeners here, and their checked states and most texts are filled in afterwards by
	 * refreshItemStates. The method is synchronized on the fragment so two rebuilds cannot
	 * interleave their clearing and inflating.
	 */
	private synchronized void rebuildItems() {
		LayoutInflater inflater = getLayoutInflater();
		contentLayout.removeAllViews();
		
		// The pro-version row appears only when billing is not ready while purchase details are
		// already known. With no purchase details the row is left out.
		if (!activity.isBillingReady() && activity.getPurchaseDetails() != null) {
            new ProVersionItem(activity).createView(getLayoutInflater(), contentLayout);
		}

      new SectionHeaderItem(getString(R.string.personalize_designEventDetailView)).createView(inflater, contentLayout);
       // refreshItemStates calls setText on the row unconditionally.
       detailStyleRow = new SettingButtonItem(getString(R.string.personalize_designCLScope));
       detailStyleRow.setActionListener(() -> showEventDetailStylePicker());
       detailStyleRow.inflate(inflater, contentLayout);

       showMapRow = new SettingCheckboxItem(getString(R.string.personalize_designCLEventDetailShowMap));
       // Showing the map has no billing gate. The handler flips the stored value and then re-syncs
       // every row.
       showMapRow.setCheckedListener((checked, item) -> onShowMapToggled(checked, item));
       showMapRow.inflate(inflater, contentLayout);
		
		new SectionHeaderItem(getString(R.string.personalize_designMonthView)).createView(inflater, contentLayout);

		monthWeekNumbersRow = new SettingCheckboxItem(getString(R.string.personalize_designCLMonthViewWeekNumbers));
       // The listener ignores isChecked. The toggle method flips the stored bit instead, and
       // refreshItemStates then sets the checkbox from the stored flags, so a blocked change puts
       // the checkbox back.
       monthWeekNumbersRow.setCheckedListener(new ListItem.CheckedListener() {
			@Override
	        public void onCheckedChanged(boolean isChecked, ListItem item) {
				// month layout flag 1: week numbers hidden
				toggleMonthViewFlag(1);
		    }
		});
		monthWeekNumbersRow.inflate(inflater, contentLayout);
		
		monthNavOverlapsRow = new SettingCheckboxItem(getString(R.string.personalize_designCLNavgationOverlaps));
		monthNavOverlapsRow.setCheckedListener(new ListItem.CheckedListener() {
			@Override
	        public void onCheckedChanged(boolean isChecked, ListItem item) {
				// month layout flag 2: navigation overlap
				toggleMonthViewFlag(2);
		    }
		});
		monthNavOverlapsRow.inflate(inflater, contentLayout);
		
		// The month, week and home scope rows keep a fixed text and are never updated by
		// refreshItemStates, so they stay local variables.
		SettingButtonItem monthScopeRow = new SettingButtonItem(getString(R.string.personalize_designCLScope));
		monthScopeRow.setText(getString(R.string.personalize_settings));
		monthScopeRow.setActionListener(new ListItem.ActionListener() {
			@Override
	        public void onAction() {
		        showMonthViewScopePicker();
	        }
		});
		monthScopeRow.inflate(inflater, contentLayout);

		
		new SectionHeaderItem(getString(R.string.personalize_designWeekView)).createView(inflater, contentLayout);
		
		// Checked only when the stored week layout is 2.
		weekVerticalLayoutRow = new SettingCheckboxItem(getString(R.string.personalize_designCLVerticalLayout));
		weekVerticalLayoutRow.setCheckedListener(new ListItem.CheckedListener() {
			@Override
	        public void onCheckedChanged(boolean isChecked, ListItem item) {
				toggleWeekVerticalLayout();
		    }
		});
		weekVerticalLayoutRow.inflate(inflater, contentLayout);
		

        weekNavOverlapsRow = new SettingCheckboxItem(getString(R.string.personalize_designCLNavgationOverlaps));
        weekNavOverlapsRow.setCheckedListener(new ListItem.CheckedListener() {
            @Override
            public void onCheckedChanged(boolean isChecked, ListItem item) {
                // week layout flag 2: navigation overlap
                toggleWeekViewFlag(2);
            }
        });
        weekNavOverlapsRow.inflate(inflater, contentLayout);
		
		SettingButtonItem weekScopeRow = new SettingButtonItem(getString(R.string.personalize_designCLScope));
		weekScopeRow.setText(getString(R.string.personalize_settings));
		weekScopeRow.setActionListener(new ListItem.ActionListener() {
			@Override
	        public void onAction() {
		        showWeekViewScopePicker();
	        }
		});
		weekScopeRow.inflate(inflater, contentLayout);

       new SectionHeaderItem(getString(R.string.personalize_designEventListView)).createView(inflater, contentLayout);

		// The three event list header rows share one stored bit set, with bits 1, 2 and 4, and
		// toggleEventListHeaders applies the rules that tie bits 1 and 2 together.
		eventListEmptyDaysRow = new SettingCheckboxItem(getString(R.string.personalize_designCLEventListDateHeaderEmptyDays));
		eventListEmptyDaysRow.setCheckedListener(new ListItem.CheckedListener() {
			@Override
	        public void onCheckedChanged(boolean isChecked, ListItem item) {
		        // header flag 1: empty days
		        toggleEventListHeaders(1);
		    }
		});
		eventListEmptyDaysRow.inflate(inflater, contentLayout);

		eventListWeekHeadersRow = new SettingCheckboxItem(getString(R.string.personalize_designCLEventListWeekHeaders));
		eventListWeekHeadersRow.setCheckedListener(new ListItem.CheckedListener() {
			@Override
	        public void onCheckedChanged(boolean isChecked, ListItem item) {
		        // header flag 2: week headers
		        toggleEventListHeaders(2);
		    }
		});
		eventListWeekHeadersRow.inflate(inflater, contentLayout);

		eventListMonthHeadersRow = new SettingCheckboxItem(getString(R.string.personalize_designCLEventListMonthHeaders));
		eventListMonthHeadersRow.setCheckedListener(new ListItem.CheckedListener() {
			@Override
	        public void onCheckedChanged(boolean isChecked, ListItem item) {
		        // header flag 4: month headers
		        toggleEventListHeaders(4);
		    }
		});
		eventListMonthHeadersRow.inflate(inflater, contentLayout);

       // Text is filled in by refreshItemStates from the stored scope.
       eventListScopeRow = new SettingButtonItem(getString(R.string.personalize_designCLScope));
       eventListScopeRow.setActionListener(new ListItem.ActionListener() {
           @Override public void onAction() {
               showEventListScopePicker();
           }
       });
       eventListScopeRow.inflate(inflater, contentLayout);

       eventListWidgetHeaderRow = new SettingButtonItem(getString(R.string.personalize_designCLEventListWidgetHeader));
       eventListWidgetHeaderRow.setActionListener(new ListItem.ActionListener() {
           @Override public void onAction() {
               showEventListHeaderPicker();
           }
       });
       eventListWidgetHeaderRow.inflate(inflater, contentLayout);

       new SectionHeaderItem(getString(R.string.personalize_designHomeView)).createView(inflater, contentLayout);
       SettingButtonItem homeViewScopeRow = new SettingButtonItem(getString(R.string.personalize_designCLScope));
       homeViewScopeRow.setText(getString(R.string.personalize_settings));
       homeViewScopeRow.setActionListener(new ListItem.ActionListener() {
           @Override
           public void onAction() {
               showHomeViewScopePicker();
           }
       });
       homeViewScopeRow.inflate(inflater, contentLayout);

       // Toggling nearby places has no billing gate.
       nearbyPlacesRow = new SettingCheckboxItem(getString(R.string.personalize_showNearbyPlacesProposal));
       nearbyPlacesRow.setCheckedListener(new ListItem.CheckedListener() {
			@Override
	        public void onCheckedChanged(boolean isChecked, ListItem item) {
               toggleNearbyPlaces();
		    }
		});
      nearbyPlacesRow.inflate(inflater, contentLayout);
	}
	
	/**
	 * Asks for a refresh only when at least one event widget exists. Event widgets use
	 * requestUpdate, while the month and week helpers below use updateAsync.
	 */
	private void updateEventWidgets() {
		if (EventWidgetProvider.hasWidgets(activity)) {
         EventWidgetProvider.requestUpdate(activity);
		}
	}
	
	private void updateMonthViewWidgets() {
      if (MonthViewWidgetProvider.hasWidgets(activity)) {
         MonthViewWidgetProvider.updateAsync(activity);
      }
	}
	
	private void updateWeekViewWidgets() {
      if (WeekViewWidgetProvider.hasWidgets(activity)) {
         WeekViewWidgetProvider.updateAsync(activity);
      }
	}

	/**
	 * True only with an active session whose signup app version is below 97. With no active
	 * session it returns false, so such users get no legacy exemption from the billing gate.
	 */
	private boolean isLegacySession() {
		Tech149Session session = Tech149Session.getActiveSession();
		return (session != null) ? session.getSignupAppVersion() < 97 : false;
	}

   private void onShowMapToggled(boolean checked, ListItem item) {
      ViewEventFragment.toggleMapShown(activity);
      refreshItemStates();
   }

	/**
	 * A null result is ignored. Any non-null result is handled as a list picker result, whatever
	 * its origin.
	 */
	private void onDialogResult(String origin, Bundle result) {
	    if (result != null) {
	        handleListPickerResult(result);
			return;
		}
	}
	
	private void onBillingResult(String subject, Bundle result) {
		rebuildItems();
		refreshItemStates();
	}
	
	private void onTitleBarLeftResult(String subject, Bundle result) {
       activity.finishOrReturnHome();
	}

	/**
	 * Reads the picker id and the chosen item id from the bundle. An item id of -1, which is also
	 * the value used when the key is missing, means nothing was chosen, and the result is dropped
	 * without refreshing.
	 */
	private void handleListPickerResult(Bundle result) {
		if (result == null) {
			return;
		}
		int pickerId = result.getInt("Tech149ListPicker_fickerId", -1);
		long itemIdLong = result.getLong("Tech149ListPicker_itemId", -1);

		if (itemIdLong == -1) {
		    return;
		}
		
		// The event list scope (15) and week scope (20) pickers are exempt from the billing gate
		// only for legacy sessions.
		boolean legacyScopeSelected = ((pickerId == EVENTLIST_SCOPE_ID ||
                pickerId == WEEKVIEW_FLAGS_AVAILABILITY_ID) && isLegacySession());
		
		// The detail style (21), widget header (24) and home scope (23) pickers are always exempt
		// from the billing gate.
		boolean newScopeSelected = (pickerId == EVENTDETAIL_STYLE_ID ||
		        pickerId == EVENTLIST_WIDGET_HEADER_ID ||
               pickerId == HOMEVIEW_SCOPE_ID);
		
		// Any other picker needs billing to be ready. For example, a month scope result (22) while
		// billing is not ready opens the purchase dialog, and nothing is stored.
		if (!newScopeSelected && !legacyScopeSelected && !activity.isBillingReady()) {
			showPurchaseRequiredDialog();
			return;
		}

       // Each branch writes only when the chosen value differs from the stored one, narrowing the
       // long id to int. Widgets are refreshed only for the settings they show: event widgets for
       // scope and header type, and week or month widgets for their own scope.
       if (pickerId == EVENTLIST_SCOPE_ID) {
          if (itemIdLong != CalEventListAdapter.getViewScope(activity)) {
              CalEventListAdapter.setViewScope(activity, (int)itemIdLong);
              updateEventWidgets();
          }
       } else if (pickerId == WEEKVIEW_FLAGS_AVAILABILITY_ID) {
			if (itemIdLong != DayCell.getViewScope(activity, 1)) {
				DayCell.setViewScope(activity, 1, (int)itemIdLong);
				updateWeekViewWidgets();
			}
      } else if (pickerId == MONTHVIEW_FLAGS_AVAILABILITY_ID) {
			if (itemIdLong != DayCell.getViewScope(activity, 2)) {
				DayCell.setViewScope(activity, 2, (int)itemIdLong);
				updateMonthViewWidgets();
			}
       } else if (pickerId == EVENTDETAIL_STYLE_ID) {
          if (itemIdLong != EventActions2.getViewStyle(activity)) {
              EventActions2.setViewStyle(activity, (int)itemIdLong);
          }
		} else if (pickerId == HOMEVIEW_SCOPE_ID) {
			if (itemIdLong != MainFragment.getHomeViewScope(activity)) {
				MainFragment.setHomeViewScope(activity, (int)itemIdLong);
			}
       } else if (pickerId == EVENTLIST_WIDGET_HEADER_ID) {
           if (itemIdLong != EventWidgetUpdateService.getHeaderType(activity)) {
               EventWidgetUpdateService.setHeaderType(activity, (int)itemIdLong);
               updateEventWidgets();
           }
       }
		// Runs even when the value was unchanged, so the row texts always match the stored
		// preferences.
		refreshItemStates();
	}

    /**
     * Options are keyed by the stored style value, 0 for detail and 1 for compact. The current
     * style is passed as the preselection, and the choice comes back later through the event bus
     * tagged with EVENTDETAIL_STYLE_ID.
     */
    private void showEventDetailStylePicker() {
        HashMap<Integer, String> options = new HashMap<Integer, String>();
        options.put(0, getString(R.string.personalize_eventDetailViewStyleDetail));
        options.put(1, getString(R.string.personalize_viewStyleCompact));

        TextPickerDialog dialog = TextPickerDialog.newInstance(options, EventActions2.getViewStyle(activity));
        dialog.setHeader(getString(R.string.personalize_designEventDetailView));
        dialog.setCurrentHint(getString(R.string.personalize_designCLEventScopeHint));
        dialog.setPickerId(EVENTDETAIL_STYLE_ID);
        dialog.setSortMode(1);
        dialog.setRatios(0.90, 0.6);
        dialog.show(activity.getSupportFragmentManager(), "pickEventDetailStyle");
    }

   /**
    * The TreeMap orders its keys ascending, so the options are held in key order 0, 1, 2 whatever
    * the insertion order. The stored scope is passed as the current value, and the row later shows
    * compact for 0 and extended for any other value.
    */
   private void showEventListScopePicker() {
       Resources res = getResources();
       TreeMap<Integer, String> options = new TreeMap<Integer, String>();
       options.put(1, res.getString(R.string.personalize_eventListViewScopeFullTitleLoc));
       options.put(2, res.getString(R.string.personalize_eventViewScopeNotes));
       options.put(0, res.getString(R.string.personalize_viewStyleCompact));
       TextBitFlagsPicker dialog = TextBitFlagsPicker.newInstance(options, CalEventListAdapter.getViewScope(activity));
       dialog.setHeader(res.getString(R.string.personalize_designEventListView));
       dialog.setCurrentHint(res.getString(R.string.personalize_designCLEventScopeHint));
       dialog.setPickerId(EVENTLIST_SCOPE_ID);
       dialog.setRatios(0.90, 0.6);
       dialog.show(activity.getSupportFragmentManager(), "pickEventListViewScope");
   }

   /**
    * Options are keyed by the service's header type constants, so the chosen id can be stored
    * directly by setHeaderType.
    */
   private void showEventListHeaderPicker() {
       HashMap<Integer, String> options = new HashMap<Integer, String>();
       options.put(EventWidgetUpdateService.HEADER_TYPE_BASIC, getString(R.string.personalize_widgetListViewHeaderNone));
       options.put(EventWidgetUpdateService.HEADER_TYPE_COMPACT, getString(R.string.personalize_widgetListViewHeaderCompactDesc));
       options.put(EventWidgetUpdateService.HEADER_TYPE_EXTENDED, getString(R.string.personalize_widgetListViewHeaderExtendedDesc));
       TextPickerDialog dialog = TextPickerDialog.newInstance(options, EventWidgetUpdateService.getHeaderType(activity));
       dialog.setHeader(getString(R.string.personalize_designCLEventListWidgetHeader));
       dialog.setCurrentHint(getString(R.string.personalize_designCLScopeHint));
       dialog.setPickerId(EVENTLIST_WIDGET_HEADER_ID);
       dialog.setSortMode(1);
       dialog.setRatios(0.90, 0.6);
       dialog.show(activity.getSupportFragmentManager(), "pickEventListWidgetHeader");
   }

	/**
	 * The month and week scope pickers offer the same three bit options 1, 2 and 4. They differ
	 * only in the DayCell slot (2 for month, 1 for week), header, picker id and fragment tag.
	 */
	private void showMonthViewScopePicker() {
	    Resources res = getResources();
	    TreeMap<Integer, String> options = new TreeMap<Integer, String>();
	    options.put(1, res.getString(R.string.personalize_eventViewScopeTitle));
	    options.put(2, res.getString(R.string.personalize_eventViewScopeLocation));
	    options.put(4, res.getString(R.string.personalize_eventViewScopeStartTime));
	    TextBitFlagsPicker dialog = TextBitFlagsPicker.newInstance(options, DayCell.getViewScope(activity, 2));
	    dialog.setHeader(res.getString(R.string.personalize_designMonthView));
		dialog.setCurrentHint(res.getString(R.string.personalize_designCLEventScopeHint));
		dialog.setPickerId(MONTHVIEW_FLAGS_AVAILABILITY_ID);
		dialog.setRatios(0.90, 0.6);
		dialog.setReadOnlyOptions(1);
		dialog.show(activity.getSupportFragmentManager(), "pickEventMonthViewScope");
	}
	
	private void showWeekViewScopePicker() {
	    Resources res = getResources();
	    TreeMap<Integer, String> options = new TreeMap<Integer, String>();
	    options.put(1, res.getString(R.string.personalize_eventViewScopeTitle));
	    options.put(2, res.getString(R.string.personalize_eventViewScopeLocation));
	    options.put(4, res.getString(R.string.personalize_eventViewScopeStartTime));
	    TextBitFlagsPicker dialog = TextBitFlagsPicker.newInstance(options, DayCell.getViewScope(activity, 1));
	    dialog.setHeader(res.getString(R.string.personalize_designWeekView));
		dialog.setCurrentHint(res.getString(R.string.personalize_designCLEventScopeHint));
		dialog.setPickerId(WEEKVIEW_FLAGS_AVAILABILITY_ID);
		dialog.setRatios(0.90, 0.6);
		dialog.setReadOnlyOptions(1);
		dialog.show(activity.getSupportFragmentManager(), "pickEventWeekViewScope");
	}

	/**
	 * The home view offers four bit options, 1, 2, 4 and 8. The combined value is stored by
	 * MainFragment.setHomeViewScope when the result is applied.
	 */
	private void showHomeViewScopePicker() {
		TreeMap<Integer, String> options = new TreeMap<Integer, String>();
		options.put(1, getString(R.string.personalize_homeViewContentToday));
       options.put(2, getString(R.string.personalize_homeViewContentNextEvent));
		options.put(4, getString(R.string.personalize_contentNextBirthday));
		options.put(8, getString(R.string.personalize_contentWeather));
		TextBitFlagsPicker dialog = TextBitFlagsPicker.newInstance(options, MainFragment.getHomeViewScope(activity));
		dialog.setHeader(getString(R.string.personalize_designHomeView));
		dialog.setCurrentHint(getString(R.string.personalize_designCLScopeHint));
		dialog.setPickerId(HOMEVIEW_SCOPE_ID);
		dialog.setRatios(0.90, 0.6);
		dialog.setReadOnlyOptions(1);
		dialog.setSortMode(1);
       dialog.show(activity.getSupportFragmentManager(), "pickHomeViewScope");
	}

   /**
    * Reads every stored preference and pushes it into the rows. Precondition: rebuildItems has
    * already run, since every row field is dereferenced here.
    */
   private void refreshItemStates() {
       String styleText = EventActions2.getViewStyle(activity) == 1
                ? getString(R.string.personalize_viewStyleCompact)
                : getString(R.string.personalize_eventDetailViewStyleDetail);
        detailStyleRow.setText(styleText);
      showMapRow.setChecked(ViewEventFragment.isMapShown(activity));

      int monthViewFlags = DesignTheme.getMonthViewLayoutFlags(activity);
      // The month checkboxes are inverted against their bits, so checked means the bit is absent.
      // For example, flags 2 leaves week numbers checked and navigation overlap unchecked.
      monthWeekNumbersRow.setChecked(!Utility.hasFlag(monthViewFlags, 1));
      monthNavOverlapsRow.setChecked(!Utility.hasFlag(monthViewFlags, 2));

		int weekViewLayout = EventWeekViewGrid.loadWeekViewLayout(activity);
        int weekViewFlags = DesignTheme.getWeekViewLayoutFlags(activity);
		// layout 2 is the vertical week layout
		weekVerticalLayoutRow.setChecked(weekViewLayout == 2);
        weekNavOverlapsRow.setChecked(!Utility.hasFlag(weekViewFlags, 2));
		
		// Bit 1 is shown inverted, while bits 2 and 4 are shown directly. For example, flags 3
		// leaves empty days unchecked, week headers checked and month headers unchecked.
		int flags = CalEventListAdapter.getHeaderFlags(activity);
		eventListEmptyDaysRow.setChecked(!Utility.hasFlag(flags, 1));
		eventListMonthHeadersRow.setChecked(Utility.hasFlag(flags, 4));
		eventListWeekHeadersRow.setChecked(Utility.hasFlag(flags, 2));

       int scopeStringId = CalEventListAdapter.getViewScope(activity) == 0
                ? R.string.personalize_viewStyleCompact
                : R.string.personalize_eventListViewScopeExtended;
        eventListScopeRow.setText(getResources().getString(scopeStringId));

       // Any header type other than extended or compact is shown as none.
       int headerType = EventWidgetUpdateService.getHeaderType(activity);
       String headerText;
       if (headerType == EventWidgetUpdateService.HEADER_TYPE_EXTENDED) {
           headerText = getString(R.string.personalize_widgetListViewHeaderExtended);
       } else if (headerType == EventWidgetUpdateService.HEADER_TYPE_COMPACT) {
           headerText = getString(R.string.personalize_viewStyleCompact);
       } else {
           headerText = getString(R.string.personalize_widgetListViewHeaderNone);
       }
       eventListWidgetHeaderRow.setText(headerText);

      nearbyPlacesRow.setChecked(VenueApi.areVenueProposalsEnabled(activity));
   }
	
	/**
	 * Re-syncs the rows first, so a checkbox the user just tapped reverts to its stored state.
	 * Without purchase details only a short message is shown, and no dialog.
	 */
	private void showPurchaseRequiredDialog() {
		refreshItemStates();
		SkuDetails detail = activity.getPurchaseDetails();
		if (detail == null) {
			Utility.showMessageFromResource(activity, R.string.personalize_designNotAvailable);
			return;
		}
		
		String message = getResources().getString(R.string.personalize_designRequiresPurchase);
		// Inserts the purchase price into the resource format string.
		message = String.format(Locale.US, message, detail.getPrice());

		AlertDialog.Builder builder = new AlertDialog.Builder(activity, DesignTheme.getAlertDialogStyle());
		builder.setTitle(getResources().getString(R.string.personalize_titleDesign));
		builder.setMessage(message);
		builder.setCancelable(true);
		// OK starts the purchase flow and Cancel only dismisses. The rows are rebuilt later, when
		// a billing event arrives.
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
	        public void onClick(DialogInterface dialog, int which) {
                activity.launchPurchase(); 
	        }
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
	        public void onClick(DialogInterface dialog, int which) {
	        }
		});
		builder.create().show();
	}
	
	/**
	 * Flips one header bit of the event list flags (1 for empty days hidden, 2 for week headers, 4
	 * for month headers) after the billing gate and the special rules below. It then stores the
	 * flags, refreshes rows and updates event widgets.
	 */
	private void toggleEventListHeaders(int div) {
		if (!activity.isBillingReady()) {
			showPurchaseRequiredDialog();
			return;
		}
		
		int flags = CalEventListAdapter.getHeaderFlags(activity);
		
		// Hiding empty days also forces week headers on. For example, flags 0 with div 1 becomes 2
		// here and then 3 after the XOR.
		if (div == 1)  {
			if (!Utility.hasFlag(flags, div)) {
				// Sonderfall: Beim Deaktivieren leerer Tage interpretieren wir das quasi als (De)aktivieren der Wochenenheader
				flags |= 2;
			}
		} else if (div == 2) {
			// Turning week headers off is refused while empty days are hidden. Flags 3 with div 2
			// shows the message and leaves the flags unchanged, while flags 2 with div 2 goes on
			// to become 0.
			if (Utility.hasFlag(flags, div)) {
				if (Utility.hasFlag(flags, 1)) {
					DebugLog.log(DebugLog.LogCategory.LIFECYCLE, TAG, "toggleEventListHeaderFlags wantWeekHeaders=false wantEmptyDays=false");
					Utility.showMessageFromResource(activity,  R.string.personalize_designCLEventListNoEmptyDaysNoWeekHeader);
					refreshItemStates();
					return;
				}
			}
		}
		
		// The XOR flips only the chosen bit. Month headers (4) have no special rule, so flags 3
		// with div 4 becomes 7.
		flags = flags ^ div;
		CalEventListAdapter.setHeaderFlags(activity, flags);
		refreshItemStates();
		Tech149Instance.invalidatePaddedInstances();
		updateEventWidgets();
	}
	
   /**
    * Writes 1 or 0 to the profile int venueProposals, the opposite of the currently enabled state,
    * and logs the matching tag. There is no billing gate.
    */
   private void toggleNearbyPlaces() {
       String tag;
       int flag;

       if (!VenueApi.areVenueProposalsEnabled(activity)) {
           flag = 1;
           tag = "tech149_enrich_on";
       } else {
           flag = 0;
           tag = "tech149_enrich_off";
       }

       Tech149Profile.setInt(activity, "venueProposals", flag);
       activity.logEvent(TAG, "venues", tag);
       refreshItemStates();
	}

	/**
	 * Requires billing, with no legacy exemption, then flips one month layout bit. For example,
	 * flags 0 with div 1 becomes 1, which unchecks the week numbers row.
	 */
	private void toggleMonthViewFlag(int div) {
		if (!activity.isBillingReady()) {
			showPurchaseRequiredDialog();
			return;
		}

		int flags = DesignTheme.getMonthViewLayoutFlags(activity);
		flags = flags ^ div;
		DesignTheme.setMonthViewLayoutFlags(activity, flags);
		refreshItemStates();
		updateMonthViewWidgets();
	}
	
	/**
	 * Legacy sessions skip the billing gate. The layout has two values, so a stored 2 becomes 1
	 * and any other stored value becomes 2.
	 */
	private void toggleWeekVerticalLayout() {
		if (!isLegacySession() && !activity.isBillingReady()) {
			showPurchaseRequiredDialog();
			return;
		}
		
		// switch between vertical (2) and horizontal (1) week layout
		int value = EventWeekViewGrid.loadWeekViewLayout(activity) == 2 ? 1 : 2;
		EventWeekViewGrid.saveWeekViewLayout(activity, value);
		
		refreshItemStates();
		updateWeekViewWidgets();
	}

	/**
	 * Same as the month toggle but with the legacy exemption. Only bit 2, navigation overlap, is
	 * toggled from this screen.
	 */
	private void toggleWeekViewFlag(int div) {
		if (!isLegacySession() && !activity.isBillingReady()) {
			showPurchaseRequiredDialog();
			return;
		}

		int flags = DesignTheme.getWeekViewLayoutFlags(activity);
		flags = flags ^ div;
		DesignTheme.setWeekViewLayoutFlags(activity, flags);
		refreshItemStates();
		updateWeekViewWidgets();
	}
	
	/**
	 * Relies on activity, which is set in onCreateView before this callback runs. It sets up the
	 * title bar and enables billing setup so billing events can arrive later.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity.setTitleCenterResource(R.string.personalize_setDesignLayoutContentText);
		activity.setTitleBarRightButtons(-1);
		activity.setTitleBarLeftButton(R.drawable.titlebar_button_back_48);
		activity.setBillingSetupEnabled(true);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       super.onCreateView(inflater, container, savedInstanceState);
       DebugLog.log(DebugLog.LogCategory.LIFECYCLE, TAG, "onCreateView");

       // Must be assigned before any row or preference method runs, since they all use it as
       // context.
       activity = (MainActivity) getActivity();
       View view = inflater.inflate(R.layout.fragment_personalize_details, container, false);
       contentLayout = (LinearLayout) view.findViewById(R.id.personalize_contentLayoutItems);

		// The subscriptions are only created here. Subscribing waits for onResume.
		dialogResultListener = new Subscription(TAG, "event_dialog");
		dialogResultListener.setListener((origin, result) -> onDialogResult(origin, result));
		
		billingResultListener = new Subscription(TAG, "event_billing");
		billingResultListener.setListener((origin, result) -> onBillingResult(origin, result));
		
		titleBarResultListener = new Subscription(TAG, "event_titleBarLeft");
		titleBarResultListener.setListener((origin, result) -> onTitleBarLeftResult(origin, result));

       DesignTheme.applyDarkThemeToView(view);
       return view;
	}
	
	/**
	 * Mirrors onResume, so no result handler runs while the screen is paused.
	 */
	@Override
    public void onPause() {
	    super.onPause();
	    EventBus.unsubscribe(dialogResultListener);
	    EventBus.unsubscribe(billingResultListener);
	    EventBus.unsubscribe(titleBarResultListener);
    }
	
	/**
	 * Subscribes, then rebuilds, then refreshes. The order of the last two matters because
	 * refreshItemStates reads the row fields that rebuildItems creates.
	 */
	@Override
	public void onResume() {
	    super.onResume();
	    EventBus.subscribe(dialogResultListener);
	    EventBus.subscribe(billingResultListener);
	    EventBus.subscribe(titleBarResultListener);
		rebuildItems();
		refreshItemStates();
	}
}
