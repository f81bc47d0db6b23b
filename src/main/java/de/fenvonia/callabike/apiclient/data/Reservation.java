/*
 * Reads one bike reservation from a SOAP response: the bike number and optional start and end
 * timestamps. It reports the reserved span in whole minutes.
 */
package de.fenvonia.callabike.apiclient.data;

import de.fenvonia.callabike.apiclient.lib.CABObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.fenvonia.ksoap2.serialization.SoapObject;

import timber.log.Timber;

public class Reservation extends CABObject {
    private String bikeNumber;

    private Date reservationStart;

    private Date reservationEnd;

    public Reservation(SoapObject response) {
        super(response);
    }

    @Override
    protected void readFromResponse(SoapObject response) {
        bikeNumber = response.getStringPropertyOrNull("bikeNumber");

        String startTimeStamp = response.getStringPropertyOrNull("reservationStart");
        String endTimeStamp = response.getStringPropertyOrNull("reservationEnd");

        // Pattern Z accepts RFC 822 offsets such as +0100. A new formatter is made per call, so
        // the SimpleDateFormat instance, which is not thread-safe, is never shared.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

        // Start and end are parsed in separate try blocks, so a bad start timestamp does not stop
        // the end from being read. A parse failure is logged and leaves that field unset.
        try {
            if (startTimeStamp != null) {
                reservationStart = dateFormatter.parse(startTimeStamp);
            }
        } catch (ParseException e) {
            Timber.e(e);
        }

        try {
            if (endTimeStamp != null) {
                reservationEnd = dateFormatter.parse(endTimeStamp);
            }
        } catch (ParseException e) {
            Timber.e(e);
        }
    }

    public String getBikeNumber() {
        return bikeNumber;
    }

    public Date getReservationStart() {
        return reservationStart;
    }

    public Date getReservationEnd() {
        return reservationEnd;
    }

    public String getDuration() {
        // Both dates must be set, or getTime throws NullPointerException. The conversion
        // truncates: 1,799,000 ms (29 min 59 s) gives "29".
        Long diffInMS = reservationEnd.getTime() - reservationStart.getTime();
        Long diff = TimeUnit.MINUTES.convert(diffInMS, TimeUnit.MILLISECONDS);
        return String.valueOf(diff);
    }

    @Override
    protected String getDefaultName() {
        return "Type_ReservationCustomer";
    }
}
