/*
 * Multi-select list picker over flag values from a TreeMap, ordered by key, with the selection
 * held as one int bitmask. loadItems turns each map entry into a checkable item from the mask.
 * selectItem toggles bits, honouring read-only bits and an optional maximum count, then refreshes
 * the items. dismissPicker reports the final mask through notifyPicked, or failing that publishes
 * it on the EventBus. The header, mask, limits and options are written to and rebuilt from the
 * instance-state Bundle using per-index keys.
 */
package com.oblavia.android.apps.live.widget;

import android.annotation.SuppressLint;
import android.os.Bundle;

import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

@SuppressLint("UseSparseArrays")
public class TextBitFlagsPicker extends ListPickerFragment {

  private String header;
  /**
   * Bitmask of chosen flags; 0 is the state that shows a key-0 option as checked.
   */
  private int selectedOptions;
  /**
   * Bits that selectItem refuses to toggle; starts at 0 and changes only through
   * setReadOnlyOptions.
   */
  private int readOnlyOptions;
  private TreeMap<Integer, String> options;
  /**
   * -1 means no limit; optionMaxCountMessageId uses -1 for no message.
   */
  private int maxOptionCount;
  private int optionMaxCountMessageId;

  public static TextBitFlagsPicker newInstance(TreeMap<Integer, String> options, int selectedOptions) {
    final TextBitFlagsPicker picker = new TextBitFlagsPicker();
    // The caller's map is kept by reference, not copied.
    picker.options = options;
    picker.selectedOptions = selectedOptions;
    picker.readOnlyOptions = 0;
    picker.maxOptionCount = -1;
    picker.optionMaxCountMessageId = -1;
    picker.setRatios(0.9, 0.75);
    return picker;
  }

  @Override
  protected String getHeaderText() {
    return header;
  }

  @Override
  protected List<ListPickerItem> loadItems() {
    List<ListPickerItem> items = new ArrayList<>();
    if (options != null && !options.isEmpty()) {
      for (Map.Entry<Integer, String> option : options.entrySet()) {
        int optionValue = option.getKey();
        String optionName = option.getValue();
        ListPickerItem item = new ListPickerItem();
        item.id = optionValue;
        item.text = optionName;
        // multi-select: a checked flag can be tapped off again (selectItem toggles it)
        item.type = 2;
        // Key 0 is checked only when nothing else is. Any other key counts as checked only when
        // all its bits are set, so key 3 with mask 1 is unchecked.
        if (optionValue == 0) {
          item.checked = (selectedOptions == 0);
        } else {
          item.checked = ((selectedOptions & optionValue) == optionValue);
        }
        items.add(item);
      }
    }
    return items;
  }

  @Override
  protected void dismissPicker() {
    // Only when notifyPicked returns false is the mask published as a long, with the picker id, on
    // the "event_dialog" channel.
    if (!notifyPicked(selectedOptions, null)) {
      final Bundle msgData = new Bundle();
      msgData.putInt("Tech149ListPicker_fickerId", getPickerId());
      msgData.putLong("Tech149ListPicker_itemId", selectedOptions);
      EventBus.publish("event_dialog", msgData);
    }
    super.dismissPicker();
  }

  @Override
  protected void selectItem(long optValue) {
    int selectedOption = (int) optValue;
    // Choosing key 0 clears every flag.
    if (selectedOption == 0) {
      selectedOptions = 0;
    } else {
      //-- Read-only options cannot be toggled.
      if (Utility.hasFlag(readOnlyOptions, selectedOption)) {
        return;
      }
      // True unless every bit of the key is already set; with mask 1 and key 3 it is true.
      boolean isNewSelection = ((selectedOptions & selectedOption) != selectedOption);
      if (isNewSelection) {
        //-- Maximum reached? Don't allow further selections.
        if (maxOptionCount != -1) {
          int existingOptions = countCheckedItems();
          // The limit blocks only new selections, so deselecting still works once the maximum is
          // reached.
          if (existingOptions >= maxOptionCount) {
            if (optionMaxCountMessageId != -1) {
              Utility.showMessageFromResource(getActivity(), optionMaxCountMessageId);
            }
            return;
          }
        }
      }
      // A new selection sets every bit of the key. With selection 1 and key 3 the result is 3.
      selectedOptions = isNewSelection ? (selectedOptions | selectedOption) : (selectedOptions & ~selectedOption);
    }
    // Runs after every accepted change, so item checks are rebuilt from the new mask.
    refreshItems();
  }

  public void setHeader(final String header) {
    this.header = header;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (savedInstanceState != null) {
      this.header = savedInstanceState.getString("tech149TextPickerBitFlags_currentHeader");
      // Defaults match newInstance, so a Bundle missing a key still leaves the limits off.
      this.selectedOptions = savedInstanceState.getInt("tech149TextPickerBitFlags_currentOptions", 0);
      this.readOnlyOptions = savedInstanceState.getInt("tech149TextPickerBitFlags_readOnlyOptions", 0);
      this.maxOptionCount = savedInstanceState.getInt("tech149TextPickerBitFlags_optionMaxCount", -1);
      this.optionMaxCountMessageId = savedInstanceState.getInt("tech149TextPickerBitFlags_optionMaxCountMessId", -1);
      // Saved pairs are read back by index; a count of 0 yields an empty map rather than null.
      this.options = new TreeMap<>();
      int count = savedInstanceState.getInt("tech149TextPickerBitFlags_optionCount", 0);
      for (int index = 0; index < count; index++) {
        // Locale.US keeps the index digits identical to the keys written in onSaveInstanceState.
        String keyValue = String.format(Locale.US, "%d_%s", index, "tech149TextPickerBitFlags_optionId");
        String keyName = String.format(Locale.US, "%d_%s", index, "tech149TextPickerBitFlags_optionText");
        int value = savedInstanceState.getInt(keyValue);
        String name = savedInstanceState.getString(keyName);
        this.options.put(value, name);
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString("tech149TextPickerBitFlags_currentHeader", header);
    outState.putInt("tech149TextPickerBitFlags_currentOptions", selectedOptions);
    outState.putInt("tech149TextPickerBitFlags_readOnlyOptions", readOnlyOptions);
    outState.putInt("tech149TextPickerBitFlags_optionMaxCount", maxOptionCount);
    outState.putInt("tech149TextPickerBitFlags_optionMaxCountMessId", optionMaxCountMessageId);
    if (this.options != null) {
      outState.putInt("tech149TextPickerBitFlags_optionCount", options.size());
      // The index follows TreeMap ascending key order, and restoring into a TreeMap gives the same
      // order back.
      int index = 0;
      for (Map.Entry<Integer, String> option : options.entrySet()) {
        String keyValue = String.format(Locale.US, "%d_%s", index, "tech149TextPickerBitFlags_optionId");
        String keyName = String.format(Locale.US, "%d_%s", index, "tech149TextPickerBitFlags_optionText");
        outState.putInt(keyValue, option.getKey());
        outState.putString(keyName, option.getValue());
        index++;
      }
    } else {
      outState.putInt("tech149TextPickerBitFlags_optionCount", 0);
    }
  }

  public void setReadOnlyOptions(int readOnlyOptions) {
    this.readOnlyOptions = readOnlyOptions;
  }
}
