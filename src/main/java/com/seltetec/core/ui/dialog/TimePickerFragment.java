/*
 * Shows a time picker filled from the Calendar in the arguments, or from now. It uses
 * TimeGritPickerDialog, which snaps minutes to quarter hours. The result is a copy of that
 * Calendar with the hour and minute replaced, sent with requestId to the fragment tagged destTag
 * if it implements OnTimePickedListener, otherwise to the activity if it does. setArguments must
 * run before the dialog is created, since getArguments is read without a null check.
 */
package com.seltetec.core.ui.dialog;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    private static final String ARG_DEST_TAG = "arg_dest_tag";
    private static final String ARG_TIME = "arg_time";
    private static final String ARG_REQUEST_ID = "arg_request_id";
    /**
     * Holds the time base, including its date, that results are built from.
     */
    private Calendar date;
    private String destTag;
    private int requestId;

    /**
     * With no destTag, only the activity can receive the result.
     */
    public void setArguments(Calendar initialTime, int requestId) {
        setArguments(initialTime, null, requestId);
    }

    public void setArguments(Calendar initialTime, String destTag, int requestId) {
        Bundle args = new Bundle();
        if (initialTime != null)
            args.putSerializable(ARG_TIME, initialTime);
        if (destTag != null)
            args.putString(ARG_DEST_TAG, destTag);
        args.putInt(ARG_REQUEST_ID, requestId);
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        date = (Calendar) getArguments().getSerializable(ARG_TIME);
        if (date == null) {
            date = Calendar.getInstance();
        }
        destTag = getArguments().getString(ARG_DEST_TAG);
        requestId = getArguments().getInt(ARG_REQUEST_ID);
        int hour = date.get(Calendar.HOUR_OF_DAY);
        int minute = date.get(Calendar.MINUTE);

        // The 12 or 24 hour layout follows the device's time format setting.
        return new TimeGritPickerDialog(getActivity(), this, hour, minute,
                DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Only the hour and minute change, so the date, seconds and milliseconds come from the
        // initial Calendar: 10:07:30 picked as 14:15 gives 14:15:30.
        Calendar date = (Calendar) this.date.clone();
        date.set(Calendar.HOUR_OF_DAY, hourOfDay);
        date.set(Calendar.MINUTE, minute);
        if (destTag != null) {
            Fragment f = getActivity().getSupportFragmentManager().findFragmentByTag(destTag);
            // The return keeps the activity from also being told. A missing or non-listener
            // fragment falls through to the activity.
            if (f != null && (f instanceof OnTimePickedListener)) {
                ((OnTimePickedListener)f).onTimePicked(date, requestId);
                return;
            }
        }
        if (getActivity() instanceof OnTimePickedListener) {
            ((OnTimePickedListener)getActivity()).onTimePicked(date, requestId);
        }
    }

}
