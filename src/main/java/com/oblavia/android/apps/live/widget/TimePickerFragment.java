package com.oblavia.android.apps.live.widget;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Build;
import android.os.Bundle;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DesignTheme;

import java.util.Calendar;

/**
 * The request id and time are saved in instance state; a recreated fragment takes its activity as
 * the listener when the activity implements TimeSetListener.
 */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

  TimePickerFragment.TimeSetListener listener;
  long timeMillis = 0L;
  int requestId = -1;

  private static final String KEY_REQUEST_ID = "requestId";
  private static final String KEY_TIME_MILLIS = "timeMillis";

  public void setListener(final TimePickerFragment.TimeSetListener listener) {
    this.listener = listener;
  }

  public void setTimeTarget(int requestId, long timeInMillis) {
    this.requestId = requestId;
    this.timeMillis = timeInMillis;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt(KEY_REQUEST_ID, requestId);
    outState.putLong(KEY_TIME_MILLIS, timeMillis);
  }

  @Override
  public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {
    //-- Without a listener the selection is ignored.
    if (this.listener == null) return;

    // clearFocus commits any typed-in value, which is then read back from the picker instead of
    // using the callback arguments.
    if (view == null) {
      this.listener.onTimeSelected(requestId, hourOfDay, minuteOfHour);
    } else {
      view.clearFocus();
      hourOfDay = view.getCurrentHour();
      minuteOfHour = view.getCurrentMinute();
      this.listener.onTimeSelected(requestId, hourOfDay, minuteOfHour);
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    if (savedInstanceState != null) {
      requestId = savedInstanceState.getInt(KEY_REQUEST_ID, requestId);
      timeMillis = savedInstanceState.getLong(KEY_TIME_MILLIS, timeMillis);
    }
    if (listener == null && getActivity() instanceof TimeSetListener) {
      listener = (TimeSetListener) getActivity();
    }
    final Calendar now = Calendar.getInstance();
    // Read in the default time zone, so time 0 shows the epoch's local hour.
    now.setTimeInMillis(timeMillis);

    // Use the target time as the default values for the picker
    int hour = now.get(Calendar.HOUR_OF_DAY);
    int minute = now.get(Calendar.MINUTE);
    // The themed style is only used above API 23.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
      //-- Create a new instance of TimePickerDialog with the preferred theme and return it
      return new TimePickerDialog(getActivity(), DesignTheme.getTimePickerDialogStyle(), this, hour, minute, AppConfig.is24HourFormat());
    } else {
      return new TimePickerDialog(getActivity(), this, hour, minute, AppConfig.is24HourFormat());
    }
  }

  public interface TimeSetListener {

    void onTimeSelected(final int requestId, int hour, int minute);
  }
}
