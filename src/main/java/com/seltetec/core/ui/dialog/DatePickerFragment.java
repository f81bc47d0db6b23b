/*
 * Shows a DatePickerDialog filled from the Calendar in the arguments, or from now. On selection it
 * sends a copy with the year, month and day replaced, plus requestId, to the fragment tagged
 * destTag if that fragment implements OnDatePickedListener. Otherwise it sends it to the activity
 * if the activity does. setArguments must run before the dialog is created, because getArguments
 * is read without a null check.
 */
package com.seltetec.core.ui.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private static final String ARG_DEST_TAG = "arg_dest_tag";
    private static final String ARG_DATE = "arg_date";
    private static final String ARG_REQUEST_ID = "arg_request_id";
    private Calendar date;
    private String destTag;
    private int requestId;

    /**
     * With no destTag, the result can only reach the activity.
     */
    public void setArguments(Calendar initialDate, int requestId) {
        setArguments(initialDate, null, requestId);
    }
    public void setArguments(Calendar initialDate, String destTag, int requestId) {
        Bundle args = new Bundle();
        if (initialDate != null)
            args.putSerializable(ARG_DATE, initialDate);
        if (destTag != null)
            args.putString(ARG_DEST_TAG, destTag);
        args.putInt(ARG_REQUEST_ID, requestId);
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        date = (Calendar) getArguments().getSerializable(ARG_DATE);
        if (date == null) {
            date = Calendar.getInstance();
        }
        destTag = getArguments().getString(ARG_DEST_TAG);
        requestId = getArguments().getInt(ARG_REQUEST_ID);
        int year = date.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, as DatePickerDialog expects, so March is passed as 2.
        int month = date.get(Calendar.MONTH);
        int day = date.get(Calendar.DAY_OF_MONTH);

        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Cloning keeps the initial time of day and time zone, and leaves this.date untouched for
        // later picks.
        Calendar date = (Calendar) this.date.clone();
        date.set(Calendar.YEAR, year);
        date.set(Calendar.MONTH, month);
        date.set(Calendar.DAY_OF_MONTH, day);
        if (destTag != null) {
            Fragment f = getActivity().getSupportFragmentManager().findFragmentByTag(destTag);
            // The return makes sure only one listener is told. A missing or non-listener fragment
            // falls through to the activity.
            if (f != null && (f instanceof OnDatePickedListener)) {
                ((OnDatePickedListener)f).onDatePicked(date, requestId);
                return;
            }
        }
        if (getActivity() instanceof OnDatePickedListener) {
            ((OnDatePickedListener)getActivity()).onDatePicked(date, requestId);
        }
    }
}
