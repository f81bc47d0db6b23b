/*
 * Turns the result code of a failed request into a message and shows it as a multi-line snackbar
 * on the given view.
 */
package de.fenvonia.callabikecore.fragments.bookings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;

import de.fenvonia.callabike2core.R;
import de.fenvonia.callabikecore.util.SnackbarManager;
import de.fenvonia.callabikelib.lib.CABServiceHelper;

public class BookingsErrorHandler {

    public void handle(View contentView, int resultCode, Intent intent, Context context) {
        String errorMessage = null;
        // For -2 the message comes from the result bundle in the intent, and -3 and -5 map to
        // fixed string resources; any other code leaves the message null, so nothing is shown.
        switch (resultCode) {
            case -2:
                Bundle resultBundle = intent.getBundleExtra(CABServiceHelper.RESULT);
                errorMessage = resultBundle.getString(CABServiceHelper.RESULT_ERROR_MESSAGE);
                break;
            case -3:
                errorMessage = context.getString(R.string.error_request);
                break;
            case -5:
                errorMessage = context.getString(R.string.error_server_overload);
                break;
        }

        if (errorMessage != null) {
            SnackbarManager.showMultiLinesBar(contentView, errorMessage, 0, ContextCompat.getColor(context, R.color.color_primary));
        }
    }
}
