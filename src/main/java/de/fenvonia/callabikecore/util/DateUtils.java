/*
 * Formats dates and durations for display. Rent dates use app string resources, month-year digit
 * strings become spelled-out month names, and millisecond durations become rounded-up hours and
 * minutes labelled in German or English.
 */
package de.fenvonia.callabikecore.util;

import android.content.Context;

import com.seltetec.core.logging.TraceLog;

import de.fenvonia.callabike2core.R;
import de.fenvonia.callabikecore.CABCoreApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateUtils
{
    private DateUtils()
    {
    }
    
    public static String formatRentDate(Date date)
    {
        Context context = CABCoreApplication.getAppContext();
        // The pattern comes from a string resource, and month and day names follow the device's
        // default locale.
        SimpleDateFormat sdf = new SimpleDateFormat(context.getString(R.string.time_format_rent));
        String durationDate = sdf.format(date);
        return context.getString(R.string.time_counter, durationDate);
    }

    /**
     * Returns an empty string after logging when the input cannot be parsed. For example, "032020"
     * becomes "March 2020" under an English default locale.
     */
    public static String convertMMyyyyToMMMMyyyy(String date){
        String strDate = "";
        SimpleDateFormat format = new SimpleDateFormat("MMyyyy");
        try {
            Date resultDate = format.parse(date);
            SimpleDateFormat newFormat = new SimpleDateFormat("MMMM yyyy");
            strDate = newFormat.format(resultDate);
        } catch (ParseException e) {
            TraceLog.Log("PARSE STRING EXCEPTION", e.getMessage());
        }

        return strDate;
    }

    public static String formatDurationInHourAndMinutes(long miliseconds)
    {
        String minuteString = " Min.";
        String hourString = " Std. ";

        if (Locale.getDefault().getLanguage().equals("en")) {
            minuteString = " m.";
            hourString = " h. ";
        }
        // Integer division runs before the conversion to float, so each part is a whole number.
        // For example, 3,661,000 ms gives 1 h, 1 min and 1 s.
        float hours = miliseconds/1000/60/60;
        float mins = miliseconds/1000/60%60;
        float sec = miliseconds/1000%60;
        // Any leftover whole second rounds the minutes up, so 3,661,000 ms shows as 1 h 2 min.
        // Remainders below one second are dropped.
        if (sec >= 1)
            mins +=1;
        // Rounding can reach 60. For example, 3,599,000 ms is 59 min 59 s, which becomes 60 min
        // and is carried into 1 h 0 min.
        if (mins >= 60) {
            hours += 1;
            mins = 0;
        }

        String duration;
        // Under an hour only minutes are shown, such as "5 Min."
        if ((int) hours == 0) {
            duration = (int) mins + minuteString;
        } else {
            duration = (int) hours + hourString + (int) mins + minuteString;
        }

        return duration;
    }
}
