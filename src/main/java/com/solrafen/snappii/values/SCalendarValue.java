package com.solrafen.snappii.values;

import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.utils.DateTimeUtils;

import java.util.Calendar;

/**
 * A date and time.
 */
public class SCalendarValue extends SValue {

    private Calendar calendar;

    public SCalendarValue(String controlId) {
        super(controlId);
    }

    public Calendar getCalendar() {
        return calendar;
    }

    public void setCalendar(Calendar calendar) {
        // Only the calendar changes: unlike setNow, the text and the empty flag stay as they were.
        this.calendar = calendar;
    }

    /** Filled with the current time, its text the date (with the time for DATETIME). */
    public void setNow(DataType dataType) {
        // In the device's default time zone and locale.
        calendar = Calendar.getInstance();
        setTextValue(DateTimeUtils.convertDateToLocalString(calendar.getTime(), dataType));
        setEmpty(false);
    }
}
