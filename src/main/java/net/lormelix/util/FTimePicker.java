/*
 * Dialog fragment that shows a platform time picker starting at the hour and minute given to
 * setHM, in 24-hour mode when the device setting asks for it. It forwards a chosen time to an
 * OnSetListener. setHM and setOnSetListener must be called before the dialog is shown, because
 * onCreateDialog reads the start values at that point. The listener fires at most once per
 * instance, and only for a time that differs from the start values.
 */
package net.lormelix.util;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

/**
 * Time picker
 * Example:
 * FTimePicker ftp = new FTimePicker();
 * ftp.setHM(20, 30);
 * ftp.setOnSetListener(this);
 * ftp.show(getSupportFragmentManager(), "FTimePickerTag");
 *
 * implementing FTimePicker.OnSetListener:
 * public void onSet(int hourOfDay, int minute) {
 * Log.v("-", "onSet " + hourOfDay + ":" + minute);
 * }
 */
public class FTimePicker extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
    private static final String TAG = "FTimePicker";
    private OnSetListener onSetListener = null;
    private int startH, startM;
    /**
     * Guards against repeated onTimeSet callbacks delivering the same choice twice.
     */
    private boolean wasSet;

    /**
     * set start values
     */
    public void setHM(int hour, int minute) {
        startH = hour;
        startM = minute;
    }

    /**
     * set listener
     */
    public void setOnSetListener(OnSetListener l) {
        onSetListener = l;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.v(TAG, "onCreateDialog");
        return new TimePickerDialog(getActivity(), this, startH, startM, DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Example: with a start of 20:30, confirming 20:30 reports nothing. Confirming 21:00
        // reports once, and later calls are ignored.
        if (!wasSet && (hourOfDay != startH || minute != startM)) {
            Log.v(TAG, "onTimeSet");
            wasSet = true;

            if (onSetListener != null)
                onSetListener.onSet(hourOfDay, minute);
        }
    }

    /**
     * listener of selected time
     */
    public interface OnSetListener {
        void onSet(int h, int m);
    }

}
