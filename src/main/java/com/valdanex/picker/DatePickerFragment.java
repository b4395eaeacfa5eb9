/*
 * Dialog fragment showing a date picker; setFragmentArguments must run before the dialog is
 * created, because onCreateDialog reads the stored listener and date.
 */
package com.valdanex.picker;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;

public class DatePickerFragment extends DialogFragment {
    private DatePickerDialog.OnDateSetListener mListener;
    private int mYear;
    private int mMonth;
    private int mDay;

    /**
     * month goes straight to DatePickerDialog, so it is zero-based, e.g. 0 for January.
     */
    public void setFragmentArguments(DatePickerDialog.OnDateSetListener listener, int year, int month, int day) {
        this.mListener = listener;
        this.mYear = year;
        this.mMonth = month;
        this.mDay = day;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the date passed in setFragmentArguments as the initial date in the picker
        return new DatePickerDialog(getActivity(), mListener, mYear, mMonth, mDay);
    }
}
