package com.seltetec.core.ui.dialog;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

/**
 * Time picker whose minutes snap to quarter hours: 0, 15, 30 or 45.
 */
public class TimeGritPickerDialog extends TimePickerDialog {

    /**
     * Last snapped minute. It starts at the constructor's minute.
     */
    int prevMinute;

    public TimeGritPickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute,
                                boolean is24HourView) {
        super(context, callBack, hourOfDay, minute, is24HourView);
        prevMinute = minute;
    }

    public TimeGritPickerDialog(Context context, int theme, OnTimeSetListener callBack,
                                int hourOfDay, int minute, boolean is24HourView) {
        super(context, theme, callBack, hourOfDay, minute, is24HourView);
        prevMinute = minute;
    }

    public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {
        // if the minutes have decreased, or gone to 59 (ie. a rollover) then we will reduce to last minute allowed
        if (minute < prevMinute || minute == 59) {
            // Going down from 30 to 29 gives 15. Jumping to 59 gives 45.
            prevMinute = roundedMinute(minute);
        }
        // if the minutes have increased then we round up to next allowed minute
        else if (minute > prevMinute) {
            // Going up from 15 to 16 gives 30. 46 gives 0, and the hour is not changed here.
            prevMinute = roundedUpMinute(minute);
        }
        // need value to be the rounded version, which isn't otherwise resaved into the TimePicker
        if (minute != prevMinute) {
            timePicker.setCurrentMinute(prevMinute);
        }
        // The parent gets the snapped minute, so the dialog reports the rounded value.
        super.onTimeChanged(timePicker, hourOfDay, prevMinute);
    }

    /**
     * Rounds down to a quarter: 44 gives 30.
     */
    protected int roundedMinute(int minute) {
        if (minute < 15) {
            return 0;
        } else if (minute < 30) {
            return 15;
        } else if (minute < 45) {
            return 30;
        } else {
            return 45;
        }
    }
    /**
     * Goes to the next quarter above: 14 gives 15. 45 to 59 wrap to 0.
     */
    protected int roundedUpMinute(int minute) {
        if (minute < 15) {
            return 15;
        } else if (minute < 30) {
            return 30;
        } else if (minute < 45) {
            return 45;
        } else {
            return 0;
        }
    }
}
