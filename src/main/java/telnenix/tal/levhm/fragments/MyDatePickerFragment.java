/*
 * Date-picker dialog that opens at a date given as strings and reports back through an
 * ExtraDetails.DateSetListener. The caller sets the listener and start date before show, and
 * onCreateDialog reads the stored fields.
 */
package telnenix.tal.levhm.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import telnenix.tal.levhm.R;

public class MyDatePickerFragment extends DialogFragment {

    /**
     * The month is zero-based here, as DatePickerDialog expects.
     */
    int year;
    int month;
    int day;
    private ExtraDetails.DateSetListener sendDateListener;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DatePickerDialog picker = new DatePickerDialog(getActivity(), R.style.MyDatePickerDialogTheme, dateSetListener, year, month, day);
        // Clicks the first touchable view of the DatePicker as soon as it is built; which view
        // that is depends on the platform's picker layout.
        picker.getDatePicker().getTouchables().get(0).performClick();
        return picker;
    }

    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            // Sends only the picker's year as text, for example "1980"; the chosen day and month
            // are not passed on.
            if (sendDateListener != null)
                sendDateListener.setDate("" + datePicker.getYear());
        }
    };

    public void setDateSet(ExtraDetails.DateSetListener l) {
        sendDateListener = l;
    }

    /**
     * Each part falls back on its own, so "05", "03" and "x" give day 5, month 2 and year 1925.
     */
    public void setStartDate(String day, String month, String year) {
        try {
            this.year = Integer.valueOf(year);
        } catch (NumberFormatException e) {
            this.year = 1925;
        }
        try {
            this.month = Integer.valueOf(month) - 1;
        } catch (NumberFormatException e) {
            this.month = 0;
        }
        try {
            this.day = Integer.valueOf(day);
        } catch (NumberFormatException e) {
            this.day = 1;
        }
    }

}
