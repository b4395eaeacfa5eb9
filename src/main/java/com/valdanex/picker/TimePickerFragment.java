/*
 * Dialog fragment showing a time picker whose listener and starting time come from
 * setFragmentArguments, which must be called before the dialog is created.
 */
package com.valdanex.picker;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.text.format.DateFormat;

public class TimePickerFragment extends DialogFragment {
    private TimePickerDialog.OnTimeSetListener mListener;
    private int mHourOfDay;
    private int mMinute;

    /**
     * hourOfDay is on a 0-23 scale; the dialog picks 12- or 24-hour display from the device
     * setting.
     */
    public void setFragmentArguments(TimePickerDialog.OnTimeSetListener listener, int hourOfDay, int minute) {
        this.mListener = listener;
        this.mHourOfDay = hourOfDay;
        this.mMinute = minute;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the time passed in setFragmentArguments as the initial values for the picker
        return new TimePickerDialog(getActivity(), mListener, mHourOfDay, mMinute, DateFormat.is24HourFormat(getActivity()));
    }
}
