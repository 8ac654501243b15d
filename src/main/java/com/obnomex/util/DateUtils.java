package com.obnomex.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Date arithmetic at day granularity, in the default time zone.
 */
public class DateUtils {

    public static void resetTime(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Midnight at the start of the date's day.
     */
    public static Date startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        resetTime(calendar);
        return calendar.getTime();
    }

    /**
     * The last millisecond of the date's day.
     */
    public static Date endOfDay(Date date) {
        return new Date(offset(date, 1).getTime() - 1);
    }

    public static boolean isSameDay(Date a, Date b) {
        return startOfDay(a).equals(startOfDay(b));
    }

    /**
     * The start of the day the given number of days after the date's day.
     */
    public static Date offset(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startOfDay(date));
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }
}
