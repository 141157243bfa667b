/*
 * Provides the script-facing date and time logic for picker widgets, leaving the platform work to
 * the abstract underscore hooks. setDate splits a Date into year, month, day, hour and minute
 * fields, then calls _setDate so the subclass can show them. getDate reads each part back from the
 * hooks, uses 0 for any null, stores it in the fields and rebuilds a Date with seconds set to
 * zero. The fields act as the shared state between these two directions.
 */
package net.dorroria.ccps.obj.widget;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import net.dorroria.ccps.ScriptCallable;

public abstract class DateTimePicker extends Widget {
    /**
     * NumberFormat instances are not thread-safe, so every use below synchronizes on it; with at
     * least two digits, 5 formats as "05".
     */
    private NumberFormat twoDigitFormat;
    boolean showDate;
    boolean showTime;
    protected Integer day_of_month;
    protected Integer month;
    protected Integer year;
    protected Integer hours;
    protected Integer minutes;

    public DateTimePicker() {
        twoDigitFormat = NumberFormat.getIntegerInstance();
        twoDigitFormat.setMinimumIntegerDigits(2);
    }

    @ScriptCallable
    public void setDate(Date date) {
        // GregorianCalendar uses the default time zone, and its MONTH is zero-based, so January is
        // stored as 0.
        Calendar cal = new GregorianCalendar();
        cal.setTime(date);
        this.year = cal.get(Calendar.YEAR);
        this.month = cal.get(Calendar.MONTH);
        this.day_of_month = cal.get(Calendar.DAY_OF_MONTH);
        this.hours = cal.get(Calendar.HOUR_OF_DAY);
        this.minutes = cal.get(Calendar.MINUTE);
        _setDate();
    }

    public final void setShowDate(boolean showDate) {
        this.showDate = showDate;
    }

    public final void setShowTime(boolean showTime) {
        this.showTime = showTime;
    }

    /**
     * Returns the one-based month, so a stored 0 formats as "01".
     */
    private String getMonth() {
        String returnValue;
        Integer m = _getMonth();
        if (m != null) {
            month = m;
        } else {
            month = 0;
        }
        synchronized (twoDigitFormat) {
            returnValue = twoDigitFormat.format(month + 1);
        }
        return returnValue;
    }

    private String getDayOfMonth() {
        String returnValue;
        Integer dom = _getDayOfMonth();
        if (dom != null) {
            day_of_month = dom;
        } else {
            // A day of 0 is passed to a lenient GregorianCalendar in getDate, where it rolls back
            // to the last day of the previous month.
            day_of_month = 0;
        }
        synchronized (twoDigitFormat) {
            returnValue = twoDigitFormat.format(day_of_month);
        }
        return returnValue;
    }

    private String getHour() {
        String returnValue;
        Integer h = _getHour();
        if (h != null) {
            hours = h;
        } else {
            hours = 0;
        }
        synchronized (twoDigitFormat) {
            returnValue = twoDigitFormat.format(hours);
        }
        return returnValue;
    }

    private String getMinute() {
        String returnValue;
        Integer m = _getMinute();
        if (m != null) {
            minutes = m;
        } else {
            minutes = 0;
        }
        synchronized (twoDigitFormat) {
            returnValue = twoDigitFormat.format(minutes);
        }
        return returnValue;
    }

    @ScriptCallable
    public Date getDate() {
        Integer y = _getYear();
        if (y != null) {
            this.year = y;
        } else {
            this.year = 0;
        }
        // Each getter is called for its side effect of refreshing the matching field from the
        // subclass hooks; their formatted return values are not used here.
        this.year.toString();
        this.getMonth();
        this.getDayOfMonth();
        this.getHour();
        this.getMinute();
        // Seconds are always zero, so a Date passed to setDate loses its seconds and milliseconds
        // on the way back.
        Calendar cal = new GregorianCalendar(this.year, this.month, this.day_of_month, this.hours, this.minutes, 0);
        return cal.getTime();
    }

    @ScriptCallable
    public String getDateString() {
        return this.getDate().toLocaleString();
    }

    /**
     * Only the visibility flags are copied beyond what clonePopulate copies; the date and time
     * fields start empty in the clone.
     */
    protected Object clone() throws CloneNotSupportedException {
        DateTimePicker newInstance = WidgetFactory.getDateTimePicker();
        super.clonePopulate(newInstance);
        newInstance.showDate = showDate;
        newInstance.showTime = showTime;
        return newInstance;
    }

    protected abstract Integer _getDayOfMonth();
    protected abstract Integer _getHour();
    protected abstract Integer _getMinute();
    protected abstract Integer _getMonth();
    protected abstract Integer _getYear();
    protected abstract void _setDate();
}
