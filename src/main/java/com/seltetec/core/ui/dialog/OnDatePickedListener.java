/*
 * Receives the picked date and request id from DatePickerFragment.
 */
package com.seltetec.core.ui.dialog;

import java.util.Calendar;

public interface OnDatePickedListener {
    public void onDatePicked(Calendar date, int requestId);
}
