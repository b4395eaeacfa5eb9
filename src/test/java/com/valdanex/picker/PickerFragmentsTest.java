/*
 * Shows a date picker fragment and then a time picker fragment in a bare Robolectric activity. For
 * each one it checks that the dialog opens on the values passed in, changes the value in the
 * dialog and confirms it. It then checks that the listeners received the new choices in order.
 */
package com.valdanex.picker;

import static org.junit.Assert.assertEquals;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.TimePicker;

import androidx.fragment.app.FragmentActivity;

import com.pribetor.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PickerFragmentsTest {
    @Test
    public void pickersShowTheGivenValuesAndHandOnTheChoice() {
        // setup() takes the activity through create, start and resume, so its fragment manager can
        // show dialogs.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        List<String> chosen = new ArrayList<>();

        DatePickerFragment date = new DatePickerFragment();
        // Months are zero-based, as in DatePicker, so 11 is December and the later update to month
        // 0 is reported as "2027-0-5".
        date.setFragmentArguments((view, year, month, day) -> chosen.add(year + "-" + month + "-" + day), 2026, 11, 17);
        date.show(activity.getSupportFragmentManager(), "date");
        // show() only queues a transaction; running it now creates the dialog, so getDialog() is
        // non-null.
        activity.getSupportFragmentManager().executePendingTransactions();
        DatePickerDialog dateDialog = (DatePickerDialog) date.getDialog();
        assertEquals(11, dateDialog.getDatePicker().getMonth());
        dateDialog.getDatePicker().updateDate(2027, 0, 5);
        dateDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the date listener run before the time fragment is shown.
        Host.awaitIdle();

        TimePickerFragment time = new TimePickerFragment();
        time.setFragmentArguments((view, hour, minute) -> chosen.add(hour + ":" + minute), 21, 30);
        time.show(activity.getSupportFragmentManager(), "time");
        activity.getSupportFragmentManager().executePendingTransactions();
        TimePickerDialog timeDialog = (TimePickerDialog) time.getDialog();
        // Finds the picker by the platform's own "timePicker" id from the dialog's root view,
        // because the dialog exposes no getter for it.
        TimePicker picker = timeDialog.findViewById(android.R.id.content).getRootView()
                .findViewById(activity.getResources().getIdentifier("timePicker", "id", "android"));
        assertEquals(21, picker.getHour());
        timeDialog.updateTime(6, 45);
        timeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.awaitIdle();

        // A single list collects the output of both listeners, so this also checks that the date
        // choice arrived before the time choice.
        assertEquals(List.of("2027-0-5", "6:45"), chosen);
    }
}
