/*
 * Turns dates and durations into display strings. formatRentDate reads its pattern and wrapping
 * text from string resources through the app context, convertMMyyyyToMMMMyyyy re-parses a compact
 * month-year string, and formatDurationInHourAndMinutes builds an hours-and-minutes text whose
 * unit suffixes depend on the device language.
 */
package de.fenvonia.callabike.util;

import android.content.Context;

import de.fenvonia.callabike.App;
import de.fenvonia.callabike.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

public final class DateUtils {

    private DateUtils() {
    }

    public static String formatRentDate(Date date) {
        Context context = App.getAppContext();

        String rentDateString = new SimpleDateFormat(context.getString(R.string.time_format_rent)
        ).format(date);
        rentDateString = context.getString(R.string.time_counter, rentDateString);

        return rentDateString;
    }

    /**
     * Returns an empty string when the input cannot be parsed, after logging a warning; the month
     * name follows the default locale, e.g. "032020" gives "March 2020" in English.
     */
    public static String convertMMyyyyToMMMMyyyy(String MMyyyyString) {
        SimpleDateFormat MMyyyyFormatter = new SimpleDateFormat("MMyyyy");
        SimpleDateFormat MMMMyyyyFormatter = new SimpleDateFormat("MMMM yyyy");
        String MMMMyYYYYString = "";

        try {
            Date MMyyyyDate = MMyyyyFormatter.parse(MMyyyyString);
            MMMMyYYYYString = MMMMyyyyFormatter.format(MMyyyyDate);
        } catch (ParseException parseE) {
            Timber.w(parseE);
        }

        return MMMMyYYYYString;
    }

    public static String formatDurationInHourAndMinutes(long durationMillis) {
        String minutes;
        String hours;
        if (Locale.getDefault().getLanguage().equals("en")) {
            minutes = " m.";
            hours = " h. ";
        } else {
            minutes = " Min.";
            hours = " Std. ";
        }

        long seconds = durationMillis / 1000;
        long minuten = seconds / 60;

        // Any partial minute rounds up, e.g. 61000 ms is 61 s, so 1 minute plus 1 gives 2.
        if ((seconds % 60) >= 1) {
            minuten += 1;
        }

        // minuten / 60 is integer division done before the float conversion, so std always holds
        // whole hours, e.g. 125 minutes gives std 2 and min 5, which reads "2 h. 5 m." in English.
        float std = minuten / 60;
        float min = minuten % 60;

        String durationStringMinutes;

        // Below one hour only minutes are shown, e.g. 45 gives "45 Min." for a non-English
        // language.
        if ((int) std == 0) {
            durationStringMinutes = (int) min + minutes;
        } else {
            durationStringMinutes = (int) std + hours + (int) min + minutes;
        }

        return durationStringMinutes;
    }
}
