/*
 * Receives the picked time and request id from TimePickerFragment.
 */
package com.seltetec.core.ui.dialog;

import java.util.Calendar;

public interface OnTimePickedListener {
    public void onTimePicked(Calendar time, int requestId);
}
