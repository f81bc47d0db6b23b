/*
 * Base class for the booking tab fragments. handleResponse reads the result code from a service
 * reply intent and passes any code other than success to BookingsErrorHandler. On success it
 * fetches the stored result bytes by request id and passes them to the subclass's processResult.
 */
package de.fenvonia.callabike.fragments.bookings;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import de.fenvonia.callabike.apiclient.lib.CABService;
import de.fenvonia.callabike.apiclient.lib.CABServiceHelper;

public abstract class AbstractBookingsPagerFragment extends Fragment {
    protected void handleResponse(Intent intent, Context context) {
        int resultCode = intent.getIntExtra("RESULT_CODE", -1);
        if (resultCode != CABService.REQUEST_SUCCEEDED) {
            new BookingsErrorHandler().handle(getView(), resultCode, intent, context);
        } else {
            long requestId = intent.getLongExtra("REQUEST_ID", -1);
            byte[] result = CABServiceHelper.current().retrieveResult(requestId);
            processResult(result);
        }
    }

    protected abstract void processResult(byte[] operationResult);
}
