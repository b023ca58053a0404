package com.solrafen.snappii.utils;

import com.solrafen.snappii.config.controls.DataType;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the user reads them, and dates as data sources store them.
 */
public final class DateTimeUtils {

    /** The forms a stored date may take, tried in turn (after milliseconds since 1970). */
    private static final String[] STORED_FORMATS = {
            "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"
    };

    private DateTimeUtils() {
    }

    /** The date in the user's locale and time zone: with the time for DATETIME, else the day only. */
    public static String convertDateToLocalString(Date date, DataType dataType) {
        // Uses the default locale and time zone as they are at each call.
        DateFormat format = dataType == DataType.DATETIME
                ? DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                : DateFormat.getDateInstance(DateFormat.SHORT);
        return format.format(date);
    }

    /** The stored date (milliseconds or yyyy-MM-dd[ HH:mm:ss]) in local time, or null. */
    public static Calendar parseStoredDate(String text) {
        Calendar calendar = Calendar.getInstance();
        try {
            // Tried first, so a text of digits only is always read as milliseconds, never as one
            // of the date forms.
            calendar.setTimeInMillis(Long.parseLong(text.trim()));
            return calendar;
        } catch (NumberFormatException e) {
            // not milliseconds
        }
        // The order matters: parse reads a matching start and ignores the rest, so trying
        // "yyyy-MM-dd" first would drop the time.
        for (String pattern : STORED_FORMATS) {
            try {
                // Locale.US keeps the digits and separators fixed whatever the device locale. A
                // new formatter is made for each pattern, since SimpleDateFormat isn't
                // thread-safe.
                calendar.setTime(new SimpleDateFormat(pattern, Locale.US).parse(text.trim()));
                return calendar;
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }
}
