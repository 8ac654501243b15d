package com.obnomex.p4p.tmgs;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The longest date range a search may span, read from the GSRangeLimit setting: a count with an
 * optional unit, "d" (days, also without a unit), "w", "m" or "y", e.g. "90", "6w" or "1y".
 */
public class DateRangeLimit {
    protected int field;
    protected int amount;

    protected DateRangeLimit(int field, int amount) {
        this.field = field;
        this.amount = amount;
    }

    /**
     * Returns null for null, unreadable or non-positive limits.
     */
    public static DateRangeLimit parse(String limit) {
        try {
            String s = limit.trim().toLowerCase(Locale.ROOT);
            char unit = s.charAt(s.length() - 1);
            int field = unit == 'w' ? Calendar.WEEK_OF_YEAR : unit == 'm' ? Calendar.MONTH : unit == 'y' ? Calendar.YEAR : Calendar.DAY_OF_MONTH;
            int amount = Integer.parseInt(Character.isDigit(unit) ? s : s.substring(0, s.length() - 1));
            return amount > 0 ? new DateRangeLimit(field, amount) : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The latest end date allowed for the start date.
     */
    public Date limitEndDate(Date start, Date end) {
        return add(start, amount);
    }

    /**
     * The earliest start date allowed for the end date.
     */
    public Date limitStartDate(Date start, Date end) {
        return add(end, -amount);
    }

    private Date add(Date date, int count) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(field, count);
        return calendar.getTime();
    }
}
