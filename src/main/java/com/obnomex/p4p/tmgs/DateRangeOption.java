package com.obnomex.p4p.tmgs;

import android.content.Context;

import app.res.R;

import com.obnomex.util.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One predefined range of the date filter, from the comma-separated period options: "0" is the
 * whole selectable range, "Nd" and "Nw" reach back N days or weeks from the newest selectable day.
 */
public class DateRangeOption {

    public enum ValidityType {
        ALL_VALID_DATES,
        DAYS,
        WEEKS
    }

    public ValidityType type;
    protected int count;
    protected Date startDate;
    protected Date endDate;

    /**
     * Options that cannot be read are left out.
     */
    public static List<DateRangeOption> parseOptions(String options, Date minDate, Date maxDate) {
        List<DateRangeOption> list = new ArrayList<>();
        for (String option : options.split(",")) {
            try {
                list.add(new DateRangeOption(option.trim(), minDate, maxDate));
            } catch (Throwable t) {
            }
        }
        return list;
    }

    /**
     * A range reaching back before minDate starts at minDate.
     */
    protected DateRangeOption(String option, Date minDate, Date maxDate) {
        if (option.equals("0")) {
            type = ValidityType.ALL_VALID_DATES;
            startDate = minDate;
            endDate = maxDate;
            return;
        }
        char unit = option.charAt(option.length() - 1);
        if (unit == 'd')
            type = ValidityType.DAYS;
        else if (unit == 'w')
            type = ValidityType.WEEKS;
        else
            throw new IllegalArgumentException(option);
        count = Integer.parseInt(option.substring(0, option.length() - 1));
        endDate = DateUtils.startOfDay(maxDate);
        startDate = DateUtils.offset(endDate, -(type == ValidityType.WEEKS ? 7 * count : count));
        if (startDate.before(minDate))
            startDate = minDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getLabel(Context context) {
        if (type == ValidityType.ALL_VALID_DATES)
            return context.getString(R.string.p4p_tmgs_date_option_all);
        if (type == ValidityType.DAYS && count == 0)
            return context.getString(R.string.p4p_tmgs_date_option_today);
        int plurals = type == ValidityType.DAYS ? R.plurals.p4p_tmgs_date_option_days : R.plurals.p4p_tmgs_date_option_weeks;
        return context.getResources().getQuantityString(plurals, count, count);
    }
}
