/*
 * Turns a failed service result code into a snackbar message on the given view. Only server
 * overload, request error and SOAP fault produce a message. Any other code leaves the message
 * null, so nothing is shown.
 */
package de.fenvonia.callabike.fragments.bookings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;

import de.fenvonia.callabike.R;
import de.fenvonia.callabike.apiclient.lib.CABService;
import de.fenvonia.callabike.apiclient.lib.CABServiceHelper;
import de.fenvonia.callabike.util.SnackbarManager;

public class BookingsErrorHandler {
    public void handle(View view, int resultCode, Intent intent, Context context) {
        String message = null;

        switch (resultCode) {
            case CABService.REQUEST_SERVER_OVERLOAD:
                message = context.getString(R.string.error_server_overload);
                break;

            case CABService.REQUEST_ERROR:
                message = context.getString(R.string.error_request);
                break;

            case CABService.REQUEST_SOAP_FAULT:
                // For a SOAP fault the text is the server's error message taken from the result
                // bundle, not a resource string.
                Bundle bundle = intent.getBundleExtra(CABServiceHelper.RESULT);
                message = bundle.getString(CABServiceHelper.RESULT_ERROR_MESSAGE);

                break;
        }

        if (message != null) {
            // The message is shown with the colour resolved from color_primary; the null check
            // keeps unmatched codes silent.
            SnackbarManager.showMultiLinesBar(view, message, 0, ContextCompat.getColor(context, R.color.color_primary));
        }
    }
}
