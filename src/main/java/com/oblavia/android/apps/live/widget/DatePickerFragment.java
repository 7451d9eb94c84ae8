package com.oblavia.android.apps.live.widget;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import com.oblavia.android.apps.live.framework.DesignTheme;

import java.util.Calendar;

/**
 * DatePikerFragment handles the picking of a date from a dialog window. DateSetCallback
 * defines the callback to be implemented by the consumer that receives what the user picked.
 *
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    /**
     * A callback for when a date has been chosen.
     */
    public interface DateSetCallback {
        void onDateChosen(int requestCode, int year, int month, int day);
    }

    DateSetCallback callback;
    /**
     * Without setRequest, the picker opens on the epoch date in the local time zone, and callbacks
     * get requestCode -1.
     */
    long timeMillis = 0;
    int requestCode = -1;

    private static final String KEY_REQUEST_CODE = "requestCode";
    private static final String KEY_TIME_MILLIS = "timeMillis";

    // Shows the date as the dialog title.
    private void setDialogTitle(final Context context, final Dialog dialog, final long timeMillis) {
        dialog.setTitle(DateUtils.formatDateTime(context, timeMillis,
                DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR |
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY |
                        DateUtils.FORMAT_ABBREV_MONTH));
    }

    public void setRequest(int requestCode, long timeMillis) {
        this.requestCode = requestCode;
        this.timeMillis = timeMillis;
    }

    public void setCallback(DateSetCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_REQUEST_CODE, requestCode);
        outState.putLong(KEY_TIME_MILLIS, timeMillis);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Without a callback, the picked date is dropped.
        if (callback != null) {
            // month is 0-based, as DatePicker reports it.
            callback.onDateChosen(requestCode, year, month, day);
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            requestCode = savedInstanceState.getInt(KEY_REQUEST_CODE, requestCode);
            timeMillis = savedInstanceState.getLong(KEY_TIME_MILLIS, timeMillis);
        }
        if (callback == null && getActivity() instanceof DateSetCallback) {
            callback = (DateSetCallback) getActivity();
        }
        // Use the requested time as the default date in the picker
        final Calendar c = Calendar.getInstance();
        // Calendar.MONTH is 0-based, which is what DatePickerDialog expects.
        c.setTimeInMillis(timeMillis);
        final int year = c.get(Calendar.YEAR);
        final int month = c.get(Calendar.MONTH);
        final int day = c.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it.
        DatePickerDialog dlg;
        // Only above Marshmallow is the theme's dialog style applied. Older versions use the
        // default style and show the date as the title instead.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            final int style = DesignTheme.getDatePickerDialogStyle();
            dlg = new DatePickerDialog(getActivity(), style, this, year, month, day);
        } else {
            dlg = new DatePickerDialog(getActivity(), this, year, month, day);
            setDialogTitle(getActivity(), dlg, timeMillis);
        }

        // Show the spinners instead of the calendar view.
        DatePicker picker = dlg.getDatePicker();
        if (picker != null) {
            picker.setCalendarViewShown(false);
            picker.setSpinnersShown(true);
        }
        return dlg;
    }
}
