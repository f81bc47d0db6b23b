/*
 * Base for the booking tab fragments: it reads the result code from a service broadcast, fetches
 * the raw result bytes for code 0 and hands them to the subclass, and passes any other code to
 * BookingsErrorHandler.
 */
package de.fenvonia.callabikecore.fragments.bookings;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import de.fenvonia.callabikelib.lib.CABServiceHelper;

public abstract class AbstractBookingsPagerFragment extends Fragment {

    /**
     * Passes a successful result to {@link #processResult(byte[])}, otherwise shows the error.
     *
     * @param intent
     * @param context
     */
    protected void handleResponse(Intent intent, Context context) {
        // A missing extra gives -1, which takes the error branch; the error handler has no case
        // for -1, so nothing is shown.
        int resultCode = intent.getIntExtra("RESULT_CODE", -1);
        switch (resultCode) {
            case 0:
                long resultID = intent.getLongExtra("REQUEST_ID", -1);
                byte[] resultRaw = CABServiceHelper.current().retrieveResult(resultID);

                processResult(resultRaw);
                break;
            default:
                BookingsErrorHandler errorHandler = new BookingsErrorHandler();
                errorHandler.handle(getView(), resultCode, intent, context);
                break;
        }
    }

    protected abstract void processResult(byte[] rawResult);

}
