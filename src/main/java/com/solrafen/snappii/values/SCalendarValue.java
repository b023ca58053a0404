package com.solrafen.snappii.values;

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
        this.calendar = calendar;
    }
}
