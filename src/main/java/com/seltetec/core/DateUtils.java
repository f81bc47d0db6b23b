/*
 * Parses ISO 8601 timestamps into a Calendar by first rewriting the zone suffix into the numeric
 * form that the pattern's Z reads.
 */
package com.seltetec.core;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public final class DateUtils {

    private DateUtils() {
    }

    /**
     * Parses "yyyy-MM-dd'T'HH:mm:ss" followed by "Z", "+hh:mm" or "+hhmm".
     */
    public static Calendar fromISO8601(String iso8601) throws ParseException {
        // A trailing "Z" becomes "+0000" and "+02:00" becomes "+0200"; only a suffix at the very
        // end is rewritten.
        String date = iso8601.replaceAll("Z$", "+0000").replaceAll("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(date));
        return calendar;
    }
}
