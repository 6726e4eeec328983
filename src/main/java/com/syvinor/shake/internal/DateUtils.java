/*
 * Converts between epoch milliseconds and timestamp strings with millisecond precision and a zone
 * offset, formatted in UTC or the device's default zone. Parsing falls back to the current time
 * when the text does not match the pattern.
 */
package com.syvinor.shake.internal;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

    public static long parseDate(String date) {
        // A new formatter on every call keeps callers from sharing SimpleDateFormat state, which
        // is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US);
        format.setTimeZone(TimeZone.getDefault());

        try {
            return format.parse(date).getTime();
        } catch (ParseException e) {
            ShakeLog.error("Failed parsing date", e);
            // A malformed string yields the current time rather than an error, so callers cannot
            // tell bad input from a timestamp of now.
            return new Date().getTime();
        }
    }

    public static String formatNow() {
        // Calendar.getInstance().getTimeInMillis() is the current time.
        return formatUtc(Calendar.getInstance().getTimeInMillis());
    }

    public static String formatDate(long date) {
        return formatDateInZone(date, TimeZone.getDefault());
    }

    public static String formatDateInZone(long date, TimeZone zone) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US);
        format.setTimeZone(zone);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        return format.format(calendar.getTime());
    }

    public static String formatUtc(long date) {
        return formatDateInZone(date, TimeZone.getTimeZone("UTC"));
    }
}
