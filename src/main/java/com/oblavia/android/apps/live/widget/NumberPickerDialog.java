/*
 * Modal dialog holding a NumberPicker bounded by a minimum and maximum and starting at the current
 * value. The picker's change listener keeps value current, and tapping Set passes the picker id
 * and that value to the listener. Cancel has no listener and only closes the dialog.
 */
package com.oblavia.android.apps.live.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.oblavia.android.apps.live.R;

/**
 * AlertDialog holding a NumberPicker.
 */
public class NumberPickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

	

	  /**
	   * Receives the id given to setPickerId and the picker's current value.
	   */
	  public interface NumberSetListener { 
	        void onNumberSet(int pickerId, int numberSet);
	    }
	  private String[] displayedValues;
	  
	  private NumberSetListener onNumberSetListener;
	    private NumberPicker picker;
	    private String title;

	    /**
	     * Updated on each change in the picker; this field, not the picker, is what gets reported.
	     */
	    private int value;
	    private int maxValue;
	    private int minValue;
  /**
   * Stays -1 until setPickerId is called.
   */
  private int pickerId=-1;
  
	    
	    public NumberPickerDialog(Context context, String title, int currentValue, int minValue, int maxValue) {
	        
	        super(context);
	        
	        value = currentValue;
	        this.minValue = minValue;
	        this.maxValue = maxValue;
	        this.displayedValues = null;

	        setTitleText(title);
	        
	        setButton(BUTTON_POSITIVE, context.getText(R.string.set), this);
	        // With a null listener Cancel only dismisses and never reaches onClick.
	        setButton(BUTTON_NEGATIVE, context.getText(R.string.cancel), (OnClickListener)null);
	        
	        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View v = li.inflate(R.layout.dialog_numberpicker, null);
	        setView(v);
	        
	        setupPicker(v);
	    }
	  
	    private void setupPicker(View v) {
	        picker = (NumberPicker) v.findViewById(R.id.numberpicker_picker);
	        // Minimum and maximum are set before the value so setValue is checked against the
	        // final range.
	        picker.setMinValue(minValue);
	        picker.setMaxValue(maxValue);

	        picker.setDisplayedValues(this.displayedValues);
	        
	        picker.setValue(value);
	        
	        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() { 	            
	            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
	                value = newVal;
	            }
	        });
	        
	        // Rules of NumberPicker: you have to deal with strings
	        
	        int numVals = (maxValue - minValue) + 1;
	        displayedValues = new String[numVals];
	        for (int i = 0; i < numVals; ++ i) {
	            String s = Integer.toString(minValue + i);
	            displayedValues[i] = s;
	        }
	    }
	    
	  private void setTitleText(String title) {

	        this.title = title;
	        setTitle(title != null ? title : "");
	    }
	  
	/**
	 * Without a listener, Set just closes the dialog.
	 */
	public void setOnNumberSetListener(NumberSetListener onNumberSetListener) {
        this.onNumberSetListener = onNumberSetListener;
	}

	public void setPickerId( int pickerId)
	{
		this.pickerId = pickerId;
	}
	    
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (onNumberSetListener != null) {
            // Ends any text edit still open in the picker before the stored value is reported.
            picker.clearFocus();
            onNumberSetListener.onNumberSet(this.pickerId, this.value);
      	}
	}
	  
}
