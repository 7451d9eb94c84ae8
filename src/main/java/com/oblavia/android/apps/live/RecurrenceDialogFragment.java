/*
 * Lets the user choose how an event repeats and returns the choice as a recurrence rule string.
 * newInstance seeds the selected option and the interval, weekday, count and until fields from the
 * event's parsed rule. onCreate restores those fields after recreation, and onSaveInstanceState
 * writes them under matching keys. Picking an option row only updates the fields and sub-views,
 * and the number, weekday and date pickers report back through the listener callbacks, each
 * refreshing its own view. Only the save button builds the rule and hands it, with the option id,
 * to the base picker.
 */
package com.oblavia.android.apps.live;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblavia.android.apps.live.calutil.EventDateTimeText;
import com.oblavia.android.apps.live.calutil.RecurrenceUtil;
import com.oblavia.android.apps.live.calutil.RecurrenceUtil.RecurrenceRule;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DebugLog.LogCategory;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.widget.DatePickerFragment;
import com.oblavia.android.apps.live.widget.ListPickerFragment;
import com.oblavia.android.apps.live.widget.NumberPickerDialog;
import com.oblavia.android.apps.live.widget.TextBitFlagsPicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeMap;

public class RecurrenceDialogFragment extends ListPickerFragment
      implements DatePickerFragment.DateSetCallback, NumberPickerDialog.NumberSetListener, ListPickerFragment.ItemPickedListener {

   /**
    * Event whose start, end, all-day flag and existing rule drive every label and the built rule.
    * It is set by newInstance or restored in onCreate, and most methods here dereference it
    * without a null check.
    */
   private Tech149Event event = null;
   
   private LinearLayout intervalLayout;
   private Button intervalButton;
   private TextView intervalUnitsView;
   private LinearLayout daysLayout;
   private Button daysButton;
   
   private Button repeatCountButton;
   private Button untilButton;
   
   /**
    * Selected option id, 0 to 6, matching the row ids in loadItems. Option 0 is the one labelled
    * by calEvent_rrNone, and it disables the count and until buttons.
    */
   private int frequency = 0;
   /**
    * Comma-separated two-letter weekday codes such as "MO,WE". When this is null or empty, the
    * weekday of the event start is used instead.
    */
   private String repeatByDay;
   /**
    * -1 marks each of these three as unset. repeatCount and repeatUntil are kept mutually
    * exclusive, because setting one through its picker resets the other to -1.
    */
   private int repeatInterval = -1;
   private int repeatCount = -1;
   private long repeatUntil = -1;
   

   /**
    * Builds the rule from the current fields and reports it with the option id through
    * selectItemWithPayload. A yearly choice (option 6) is refused while the event lasts longer
    * than 31,104,000,000 ms, which is 360 days; in that case a message is shown and the dialog
    * stays open.
    */
   private void onSave() {
      // check for invalid yearly repeat
      final long duration = (event.getDTEnd() - event.getDTStart());
      if (frequency == 6 && duration > 31104000000L) {
         Utility.showMessageFromResource(getActivity(), R.string.calEvent_rrYearlyEventSpansYear);
         return;
      }
      
      // select the selected frequency and return the constructed rule as result payload
      String rrule = RecurrenceUtil.buildRule(event, frequency, repeatCount, repeatUntil, repeatInterval, repeatByDay);
      super.selectItemWithPayload(frequency, rrule);
   }
   
   /**
    * The picker starts at the current count, or at 10 when none is set, and is limited to 2..20.
    * Picker id 79 routes the result in onNumberSet to repeatCount.
    */
   private void showRepeatCountPicker() {
      Resources res = getActivity().getResources();
      int value = (repeatCount == -1) ? 10 : repeatCount;
      String title = res.getString(R.string.rrNumberPicker_repeatCountHeader);
      NumberPickerDialog picker = new NumberPickerDialog(getActivity(), title, value, 2, 20);
      picker.setOnNumberSetListener(this);
      picker.setPickerId(79);
      picker.show();
   }
   
   /**
    * Keys are the same bit values that computeByDayMask produces: 1 for "SU", 2 for "MO", and so
    * on up to 64 for "SA", paired with long day names 1 to 7. Picker id 81 routes the chosen mask
    * to onItemPicked.
    */
   private void showByDaysPicker() {
      TreeMap<Integer, String> pickerMap = new TreeMap<Integer, String>();
      pickerMap.put(1, AppConfig.getLongDayName(1));
      pickerMap.put(2, AppConfig.getLongDayName(2));
      pickerMap.put(4, AppConfig.getLongDayName(3));
      pickerMap.put(8, AppConfig.getLongDayName(4));
      pickerMap.put(16, AppConfig.getLongDayName(5));
      pickerMap.put(32, AppConfig.getLongDayName(6));
      pickerMap.put(64, AppConfig.getLongDayName(7));
      // Preselects the stored days, or the event's own weekday when none are stored.
      int selFlags = computeByDayMask();
      TextBitFlagsPicker bitFlagsPicker = TextBitFlagsPicker.newInstance(pickerMap, selFlags);
      bitFlagsPicker.setHeader(this.getResources().getString(R.string.rrTextPicker_repeatByDaysHeader));
      bitFlagsPicker.setPickerId(81);
      bitFlagsPicker.setListener(this);
      bitFlagsPicker.setRatios(0.9, 0.5);
      bitFlagsPicker.show(getActivity().getSupportFragmentManager(), "pickByDays");
   }
   
   /**
    * Values 1..60 are allowed, and an unset or 1 interval opens at 1. Picker id 80 routes the
    * result to repeatInterval.
    */
   private void showIntervalPicker() {
      Resources res = this.getResources();
      int value = (repeatInterval <= 1) ? 1 : repeatInterval; 
      String title = res.getString(R.string.rrNumberPicker_repeatIntervalHeader);
      NumberPickerDialog picker = new NumberPickerDialog(getActivity(), title, value, 1, 60);
      picker.setOnNumberSetListener(this);
      picker.setPickerId(80);
      picker.show();
   }
   
   /**
    * Opens the date picker at the current until date, or at a default when none is set. The chosen
    * date comes back through onDateChosen.
    */
   private void showUntilDatePicker() {
      long dateTime = repeatUntil;
      // without an until date, default to two years after the event start
      if (repeatUntil == -1) {
         Calendar calendar = Calendar.getInstance();
         calendar.setTimeInMillis(event.getDTStart());
         // Only year, month and day are replaced, so the start's time of day is kept. With the
         // default lenient calendar, a February 29 start rolls to March 1.
         calendar.set(calendar.get(Calendar.YEAR) + 2, calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
         dateTime = calendar.getTimeInMillis();
      }

      // show the date picker
      DatePickerFragment picker = new DatePickerFragment();
      picker.setRequest(0, dateTime);
      picker.setCallback(this);
      picker.show(getActivity().getSupportFragmentManager(), "datePicker");
   }
   
   /**
    * Converts the stored codes, or the start weekday's code, into the bit mask the weekday picker
    * uses. Codes are found with contains on the whole string, so order and separators don't
    * matter; for example, "MO,WE" gives 2 | 8 = 10. Returns 0 when no code string can be found.
    */
   private int computeByDayMask() {
      String byDay = repeatByDay;
      if (Utility.isEmpty(repeatByDay))
         byDay = RecurrenceUtil.getWeekdayCode(getEventCalendar(), event.getDTStart());
      if (byDay == null)
         return 0;
      int flags = 0;
      if (byDay.contains("MO"))
         flags |= 2;
      if (byDay.contains("TU"))
         flags |= 4;
      if (byDay.contains("WE"))
         flags |= 8;
      if (byDay.contains("TH"))
         flags |= 16;
      if (byDay.contains("FR"))
         flags |= 32;
      if (byDay.contains("SA"))
         flags |= 64;
      if (byDay.contains("SU"))
         flags |= 1;
      return flags;
   }
   
   /**
    * Inverse of computeByDayMask. Codes are appended in Monday-to-Saturday order with Sunday last,
    * and the trailing comma is dropped. So 65 becomes "SA,SU", and 0 becomes the empty string,
    * which the other methods treat like no selection.
    */
   private String buildByDayString(int flags) {
      String value = "";
      if (Utility.hasFlag(flags, 2))
         value += "MO,";
      if (Utility.hasFlag(flags, 4))
         value += "TU,";
      if (Utility.hasFlag(flags, 8))
         value += "WE,";
      if (Utility.hasFlag(flags, 16))
         value += "TH,";
      if (Utility.hasFlag(flags, 32))
         value += "FR,";
      if (Utility.hasFlag(flags, 64))
         value += "SA,";
      if (Utility.hasFlag(flags, 1))
         value += "SU,";
      if (value.length() != 0)
         value = value.substring(0, value.length() - 1);
      return value;
   }

   /**
    * All-day events get a UTC calendar, so date fields read from their start come out in UTC;
    * other events use the device's default zone. Each call returns a new instance.
    */
   private Calendar getEventCalendar() {
      Calendar calendar = null;
      if (event.isAllDay() == true) {
         calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
      } else {
         calendar = Calendar.getInstance();
      }
      return calendar;
   }
   
   //////////////////////////////////////////////////////////////////////
   //
   // Update view and picker item texts
   //
   //////////////////////////////////////////////////////////////////////
   
   private String describeOption(Calendar calendar, int opId, long startMillis) {
      // The shared calendar is first moved to the event start, so the date-based labels read its
      // fields. For a start on 14 March, option 5 formats day 14, and option 6 formats month 3
      // (MONTH is zero-based, hence the +1) and day 14. Option 4 fills in the week-of-month
      // ordinal and weekday names, using empty text when either lookup gives null. Unknown ids
      // return null.
      Resources res = getResources();
      calendar.setTimeInMillis(startMillis);
      switch (opId) {
      case 0:
         return res.getString(R.string.calEvent_rrNone);
      case 1:
         return res.getString(R.string.calEvent_rrDaily);
      case 2:
         return res.getString(R.string.calEvent_rrWeekDaily);
      case 3:
         return res.getString(R.string.calEvent_rrWeekly);
      case 4: {
         String text = res.getString(R.string.calEvent_rrMonthlyDay);
         String weekText = RecurrenceUtil.getOrdinalText(res, RecurrenceUtil.getWeekOfMonth(calendar, startMillis));
         String dayText = RecurrenceUtil.getDayNames(RecurrenceUtil.getWeekdayCode(calendar, startMillis));
         text = String.format(text, weekText == null ? "" : weekText, dayText == null ? "" : dayText);
         return text;
      }
      case 5: {
         String text = res.getString(R.string.calEvent_rrMonthlyDate);
         text = String.format(text, calendar.get(Calendar.DATE));
         return text;
      }
      case 6: {
         String text = res.getString(R.string.calEvent_rrYearly);
         text = String.format(text, calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
         return text;
      }
      }
      return null;
   }
   
   /**
    * The weekday row is shown only for option 3. Its text comes from the stored codes, falling
    * back to the event start's weekday.
    */
   private void updateDaysView() {
      if (frequency != 3) {
         daysLayout.setVisibility(View.GONE);
      } else {
         daysLayout.setVisibility(View.VISIBLE);
         String byDaysText = null;
         if (Utility.isEmpty(repeatByDay)) {
            byDaysText = RecurrenceUtil.getDayNames(RecurrenceUtil.getWeekdayCode(getEventCalendar(), event.getDTStart()));
         } else {
            byDaysText = RecurrenceUtil.getDayNames(repeatByDay);
         }
         daysButton.setText((byDaysText != null) ? byDaysText : "");
      }
   }
   
   /**
    * Picks a unit label for each option. Options 0 and 2, and any unknown id, hide the row and
    * return before touching the text. An unset (-1) or 1 interval is shown as "1".
    */
   private void updateIntervalView() {
      Resources res = getResources();
      int unitsTextId = 0;
      switch (frequency) {
      case 1:
         unitsTextId = R.string.rrListPicker_intervalUnitDays;
         break;
      case 3:
         unitsTextId = R.string.rrListPicker_intervalUnitWeeks;
         break;
      case 4:
      case 5:
         unitsTextId = R.string.rrListPicker_intervalUnitMonths;
         break;
      case 6:
         unitsTextId = R.string.rrListPicker_intervalUnitYears;
         break;
      case 0:
      case 2:
      default:
         intervalLayout.setVisibility(View.GONE);
         return;
      }
      // show the interval layout and add the units for the given option
      intervalLayout.setVisibility(View.VISIBLE);
      String unitsText = res.getString(unitsTextId);
      intervalUnitsView.setText(unitsText);
      String interval = (repeatInterval > 1) ? String.valueOf(repeatInterval) : "1";
      intervalButton.setText(interval);
   }
   
   /**
    * With option 0, both buttons show not-set text and are disabled. Otherwise a set count takes
    * precedence and the until button reads not set. With no count, the until button shows either
    * the forever text (for -1) or the formatted date.
    */
   private void updateRepeatViews() {
      Resources res = getResources();
      if (frequency == 0) {
         String noText = res.getString(R.string.calEvent_rrRepeatUntilNotSet);
         untilButton.setText(noText);
         noText = res.getString(R.string.calEvent_rrRepeatCountNotSet);
         repeatCountButton.setText(noText);
         untilButton.setEnabled(false);
         repeatCountButton.setEnabled(false);
      } else {
         untilButton.setEnabled(true);
         repeatCountButton.setEnabled(true);
         if (repeatCount != -1) {
            String yesText = res.getString(R.string.calEvent_rrRepeatCount);
            repeatCountButton.setText(String.format(yesText, repeatCount));
            String noText = res.getString(R.string.calEvent_rrRepeatUntilNotSet);
            untilButton.setText(noText);
         } else {
            String noText = res.getString(R.string.calEvent_rrRepeatCountNotSet);
            repeatCountButton.setText(noText);
            String untilText = null;
            if (repeatUntil == - 1)
               untilText = res.getString(R.string.calEvent_rrUntilForever);
            else
               untilText = EventDateTimeText.formatDate(repeatUntil, true);
            untilButton.setText(untilText);
         }
      }
   }
   
   /**
    * Returns null for a null event. When parseRule yields a rule, its type, weekdays, interval,
    * count and until seed the fields. Otherwise the defaults stay, so the dialog opens on option 0
    * with nothing set.
    */
   public static RecurrenceDialogFragment newInstance(Tech149Event event) {
      if (event == null)
         return null;
      
      RecurrenceDialogFragment fragment = new RecurrenceDialogFragment();
      fragment.setRatios(0.9, 0.9);
      fragment.event = event;
      
      // decode the existing recurrence rule
      RecurrenceRule rule = RecurrenceUtil.parseRule(event);
      if (rule != null) {
         fragment.frequency = rule.getType();
         fragment.repeatByDay = rule.getByDay();
         fragment.repeatInterval = rule.getInterval();
         fragment.repeatCount = rule.getCount();
         fragment.repeatUntil = rule.getUntil();
      }
      
      return fragment;
   }

   @Override
   protected int resolveDialogLayout() {
      return R.layout.dialog_rr_listpicker;
   }

   /**
    * Looks up the sub-views, wires each button to its picker or to onSave, then fills the views
    * from the current fields. The three update calls must come after the lookups because they
    * write to these views.
    */
   @Override
   protected void onContentCreated(View content) {
      DebugLog.log(LogCategory.LIFECYCLE, "SetRecurrenceDialogFragment", "onCreateView");
      
      intervalLayout = (LinearLayout)content.findViewById(R.id.event_rrIntervalLayout);
      intervalButton = (Button)content.findViewById(R.id.event_rrInterval);
      intervalUnitsView = (TextView)content.findViewById(R.id.event_rrIntervalUnits);
      daysLayout = (LinearLayout)content.findViewById(R.id.event_rrDaysLayout);
      daysButton = (Button)content.findViewById(R.id.event_rrDays);
      repeatCountButton = (Button)content.findViewById(R.id.event_rrCount);
      untilButton = (Button)content.findViewById(R.id.event_rrUntil);
      Button saveButton = (Button)content.findViewById(R.id.listpicker_save);
      saveButton.setBackgroundResource(getButtonBackground());
      
      intervalButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            showIntervalPicker();
         }
      });
      daysButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            showByDaysPicker();
         }
      });
      untilButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            showUntilDatePicker();
         }
      });
      repeatCountButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            showRepeatCountPicker();
         }
      });
      saveButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            onSave();
         }
      });
      
      updateRepeatViews();
      updateIntervalView();
      updateDaysView();
   }

   @Override
   protected String getHeaderText() {
      return this.getActivity().getResources().getString(R.string.calEvent_rrHeader);
   }

   /**
    * Builds seven rows with ids 0..6 in order, each checked when its id equals frequency. The rows
    * can share one calendar because describeOption resets its time on every call.
    */
   @Override
   protected List<ListPickerItem> loadItems() {
      List<ListPickerItem> items = new ArrayList<ListPickerItem>();
      final long eventStart = event.getDTStart();
      final Calendar calendar = getEventCalendar();
      
      ListPickerItem item = new ListPickerItem();
      item.id = 0;
      item.text = describeOption(calendar, 0, eventStart);
      item.checked = (item.id == frequency);
      items.add(item);
      
      item = new ListPickerItem();
      item.id = 1;
      item.text = describeOption(calendar, 1, eventStart);
      item.checked = (item.id == frequency);
      items.add(item);
      
      item = new ListPickerItem();
      item.id = 2;
      item.text = describeOption(calendar, 2, eventStart);
      item.checked = (item.id == frequency);
      items.add(item);
      
      item = new ListPickerItem();
      item.id = 3;
      item.text = describeOption(calendar, 3, eventStart);
      item.checked = (item.id == frequency);
      items.add(item);
      
      item = new ListPickerItem();
      item.id = 4;
      item.text = describeOption(calendar, 4, eventStart);
      item.checked = (item.id == frequency);
      items.add(item);
      
      item = new ListPickerItem();
      item.id = 5;
      item.text = describeOption(calendar, 5, eventStart);
      item.checked = (item.id == frequency);
      items.add(item);
      
      item = new ListPickerItem();
      item.id = 6;
      item.text = describeOption(calendar, 6, eventStart);
      item.checked = (item.id == frequency);
      items.add(item);
      
      return items;
   }

   @Override
   protected void selectItem(long id) {
      // just update the select option id, but do not 
      // finish the dialog yet
      frequency = (int)id;
      // Interval and weekdays are cleared because their meaning depends on the option, while count
      // and until are kept. The views and the list's check marks are then refreshed to match.
      repeatInterval = -1;
      repeatByDay = null;
      updateRepeatViews();
      updateIntervalView();
      updateDaysView();
      refreshItems();
   }

   @Override
   public void onNumberSet(int pickerId, int numberSet) {
      // Picker ids tell the two number pickers apart: 79 sets the count and clears until, and 80
      // sets the interval. Any other id is ignored.
      if (pickerId == 79) {
         repeatCount = numberSet;
         repeatUntil = -1;
         updateRepeatViews();
      } else if (pickerId == 80) {
         repeatInterval = numberSet;
         updateIntervalView();
      }
   }

   @Override
   public void onItemPicked(int pickerId, long itemPicked, String payload) {
      // Only the weekday picker (id 81) is handled. Its picked value is the bit mask, which is
      // turned back into weekday codes.
      if (pickerId == 81) {
         repeatByDay = buildByDayString((int)itemPicked);
         updateDaysView();
      }
   }
   
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Restores the fields only when there is saved state. The keys match onSaveInstanceState and
      // the defaults match the field initialisers, so a missing repeatByDay comes back null.
      if (savedInstanceState != null) {
         event = (Tech149Event) savedInstanceState.getParcelable("SetRecurrenceDialogFragment_currentEvent");
         frequency = savedInstanceState.getInt("SetRecurrenceDialogFragment_optionId", 0);
         repeatByDay = savedInstanceState.getString("SetRecurrenceDialogFragment_repeatByDay");
         repeatInterval = savedInstanceState.getInt("SetRecurrenceDialogFragment_repeatInterval", -1);
         repeatCount = savedInstanceState.getInt("SetRecurrenceDialogFragment_repeatCount", -1);
         repeatUntil = savedInstanceState.getLong("SetRecurrenceDialogFragment_repeatUntil", -1);
      }
   }
   
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // save the event back into bundle
      outState.putParcelable("SetRecurrenceDialogFragment_currentEvent", event);
      outState.putInt("SetRecurrenceDialogFragment_optionId", frequency);
      // A null repeatByDay is skipped, so after restore getString returns null for the missing
      // key.
      if (repeatByDay != null)
         outState.putString("SetRecurrenceDialogFragment_repeatByDay", repeatByDay);
      outState.putInt("SetRecurrenceDialogFragment_repeatInterval", repeatInterval);
      outState.putInt("SetRecurrenceDialogFragment_repeatCount", repeatCount);
      outState.putLong("SetRecurrenceDialogFragment_repeatUntil", repeatUntil);
   }
   
   //////////////////////////////////////////////////////////////////////
   //
   // DateSetCallback interface implementation
   //
   //////////////////////////////////////////////////////////////////////

   @Override
   public void onDateChosen(int requestCode, int year, int month, int day) {
      // set the repeat end date/until to the selected day
      Calendar calendar = Calendar.getInstance();
      // Calendar.getInstance starts at the current moment in the default zone, and set replaces
      // only year, month and day. So the stored until date carries the current time of day.
      // Clearing the count makes updateRepeatViews show the until date.
      calendar.set(year, month, day);
      repeatUntil = calendar.getTimeInMillis();
      repeatCount = -1;
      updateRepeatViews();
   }
}
