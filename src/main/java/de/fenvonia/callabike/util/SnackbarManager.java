/*
 * Shows Snackbars whose message may wrap over several lines, with an optional text colour; a null
 * parent view only logs a warning and shows nothing.
 */
package de.fenvonia.callabike.util;

import android.view.View;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import de.fenvonia.callabike.R;

import timber.log.Timber;

public final class SnackbarManager {

    private static final String VIEW_NULL_WARNING = "snack parent view cannot be null";
    /**
     * Marks "keep the default text colour"; as a result the ARGB colour equal to Integer.MAX_VALUE
     * can never be applied through these methods.
     */
    public static final int DUMMY_NONE_COLOR_VALUE = Integer.MAX_VALUE;

    public static void showMultiLinesBar(View snackParentView, String text,
            int length) {
        showMultiLinesBar(snackParentView, text, length, DUMMY_NONE_COLOR_VALUE);
    }

    public static void showMultiLinesBar(View snackParentView, String text,
            int length, int textColor) {

        if (snackParentView != null) {
            Snackbar snackBar = Snackbar.make(snackParentView, text, length);
            if (textColor != DUMMY_NONE_COLOR_VALUE) {
                // The colour goes to the message text.
                ((TextView) snackBar.getView().findViewById(R.id.snackbar_text)).setTextColor(textColor);
            }
            TextView textView = (TextView) snackBar.getView().findViewById(R.id.snackbar_text);
            // Turns off single-line mode so long messages can wrap instead of being cut.
            textView.setSingleLine(false);
            snackBar.show();
        } else {
            Timber.w(VIEW_NULL_WARNING);
        }
    }
}
