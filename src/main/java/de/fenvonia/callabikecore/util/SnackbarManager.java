/*
 * Shows snackbars whose message may wrap over several lines, with an optional custom text color. A
 * null parent view is logged and nothing is shown.
 */
package de.fenvonia.callabikecore.util;

import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.TextView;

import com.seltetec.core.logging.TraceLog;

import de.fenvonia.callabike2core.R;

public final class SnackbarManager
{
    private static final String TAG = "SnackbarManager";
    
    private static final String VIEW_NULL_WARNING = "snack parent view cannot be null";

    /**
     * Sentinel value: passing exactly this leaves the snackbar's message text color unchanged.
     */
    public static final int DUMMY_NONE_COLOR_VALUE = Integer.MAX_VALUE;
    
    public static void showMultiLinesBar(final View content, final String message, final int duration)
    {
        // Delegates with the sentinel value, so the text color stays unchanged.
        showMultiLinesBar(content, message, duration, DUMMY_NONE_COLOR_VALUE);
    }
    
    public static void showMultiLinesBar(final View content, final String message, final int duration, final int color)
    {
        if (content != null)
        {
            final Snackbar snack = Snackbar.make(content, message, duration);
            if (color != DUMMY_NONE_COLOR_VALUE)
            {
                ((TextView) snack.getView().findViewById(R.id.snackbar_text)).setTextColor(color);
            }

            View snackbarView = snack.getView();
            // Multi-line text is enabled on every snackbar, whether or not a color was set.
            TextView snackTextView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
            snackTextView.setSingleLine(false);

            snack.show();
        }
        else
        {
            TraceLog.Log(TAG, VIEW_NULL_WARNING);
        }
    }
    
}
