/*
 * A dialog for choosing a date range. The user either taps a predefined range option or opens a
 * from or to date control and picks a day, and each choice writes the start and end dates into
 * filterBuilder. onCreate reads the search bounds, the predefined options and an optional range
 * limit from the arguments. onCreateView builds one button per option under an OptionSelector and
 * preselects the option that matches the current range. Date controls are built the first time
 * they are opened: a DatePicker from Lollipop on, a CalendarView before it. A picked day keeps the
 * start no later than the end, applies the range limit, refreshes both labels and reselects the
 * matching option, or clears the selection.
 */
package com.obnomex.p4p.tmgs;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.DatePicker;
import android.widget.TextView;

import app.res.IdResources;
import app.res.LayoutResources;
import app.res.StyleResources;

import com.obnomex.uilib.OptionSelector;
import com.obnomex.util.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DateFilterFragment extends TMGSFilterDialog implements View.OnClickListener,
    OptionSelector.SelectionListener, CalendarView.OnDateChangeListener, DatePicker.OnDateChangedListener {

    protected TextView fromText;
    protected TextView toText;
    /**
     * Created in onCreate with asterisk markers around the day and month, which showDate turns
     * into bold tags.
     */
    protected SimpleDateFormat dateFormat;

    protected View fromButton;
    protected ViewGroup fromContainer;
    protected CalendarView fromCalendar;
    protected DatePicker fromPicker;

    protected View toButton;
    protected ViewGroup toContainer;
    protected CalendarView toCalendar;
    protected DatePicker toPicker;

    protected ViewGroup optionsContainer;
    /**
     * Kept in the same order as the option buttons, so an OptionSelector index is also an index
     * into this list.
     */
    protected List<DateRangeOption> options;
    protected OptionSelector optionSelector;
    protected Date minSearchDate;
    protected Date maxSearchDate;
    /**
     * When this is null, picking a day only keeps start and end in order and never adjusts the
     * other end.
     */
    protected DateRangeLimit dateRangeLimit;

    /**
     * ** has to be replaced before *, because the other order would turn each ** into two opening
     * tags. For example, "*d. MMMM**" becomes "<b>d. MMMM</b>", and Html.fromHtml then shows the
     * day and month in bold.
     */
    private void showDate(TextView dateText, Date date) {
        String datestr = dateFormat.format(date);
        datestr = datestr.replace("**", "</b>");
        datestr = datestr.replace("*", "<b>");
        dateText.setText(Html.fromHtml(datestr), TextView.BufferType.SPANNABLE);
    }

    /**
     * Either the control or the label may be null, and that part is then skipped; onResume depends
     * on this because the controls exist only after they are first opened. The bounds run from the
     * start of minDate's day to the end of maxDate's day, so both boundary days can be picked in
     * full.
     */
    protected void setupCalendar(CalendarView calendarView, TextView dateText, Date startDate, Date minDate, Date maxDate) {
        if (calendarView != null) {
            if (calendarView.getFirstDayOfWeek() != Calendar.MONDAY) {
                calendarView.setFirstDayOfWeek(Calendar.MONDAY);
            }

            calendarView.setMinDate(DateUtils.startOfDay(minDate).getTime());
            calendarView.setMaxDate(DateUtils.endOfDay(maxDate).getTime());
            calendarView.setDate(startDate.getTime());
        }

        if (dateText != null) {
            showDate(dateText, startDate);
        }
    }

    /**
     * The DatePicker version of setupCalendar. The picker is moved to the day of startDate, and
     * its bounds are then widened to whole days in the same way.
     */
    protected void setupDatePicker(DatePicker datePicker, TextView dateText, Date startDate, Date minDate, Date maxDate) {
        if (datePicker != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(DateUtils.startOfDay(startDate));
            datePicker.updateDate(
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));

            datePicker.setMinDate(DateUtils.startOfDay(minDate).getTime());
            datePicker.setMaxDate(DateUtils.endOfDay(maxDate).getTime());
        }

        if (dateText != null) {
            showDate(dateText, startDate);
        }
    }


    /**
     * Runs when a predefined option is tapped. It closes both date containers, shows the option's
     * dates, moves every existing control to them, stores the range in the builder and closes the
     * dialog.
     */
    @Override
    public boolean onSelectionChanged(OptionSelector selector, int prev, int selected) {
        // A negative index means no option is selected, so the current range and the open controls
        // stay as they are.
        if (selected < 0) {
            return true; // ignore
        }

        fromContainer.setVisibility(View.GONE);
        toContainer.setVisibility(View.GONE);

        DateRangeOption opt = options.get(selected);
        Date fromDate = opt.getStartDate();
        Date toDate = opt.getEndDate();
        showDate(fromText, fromDate);
        showDate(toText, toDate);

        // The API level check matches the way onClick creates the controls, so only the kind that
        // can exist is updated; controls that were never opened are null and are skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (fromPicker != null) {
                Calendar c = Calendar.getInstance();
                c.setTime(fromDate);
                fromPicker.updateDate(
                        c.get(Calendar.YEAR),
                        c.get(Calendar.MONTH),
                        c.get(Calendar.DAY_OF_MONTH));
            }

            if (toPicker != null) {
                Calendar c = Calendar.getInstance();
                c.setTime(toDate);
                toPicker.updateDate(
                        c.get(Calendar.YEAR),
                        c.get(Calendar.MONTH),
                        c.get(Calendar.DAY_OF_MONTH));
            }
        } else {
            if (fromCalendar != null) {
                fromCalendar.setDate(fromDate.getTime());
            }

            if (toCalendar != null) {
                toCalendar.setDate(toDate.getTime());
            }
        }

        // The range is written before dismiss(), so the builder holds the chosen option's dates by
        // the time the dialog closes.
        filterBuilder.setStartDate(fromDate);
        filterBuilder.setEndDate(toDate);

        dismiss();

        return true;
    }

    /**
     * Returns the index of the option that matches the builder's current range, or -1. When
     * selection is false, or the range covers exactly the whole search span, it returns the first
     * ALL_VALID_DATES option; otherwise it returns the first option whose start and end are equal
     * to the range. For example, a hand-picked range that no option covers gives -1, and the
     * selector then shows nothing selected. An options list with no ALL_VALID_DATES entry also
     * gives -1 on the first path.
     */
    protected int findOptionIndex(boolean selection) {
        Date from = filterBuilder.getStartDate();
        Date to = filterBuilder.getEndDate();
        if (!selection || (from.equals(minSearchDate) && to.equals(maxSearchDate))) {
            for (int i = 0; i < options.size(); i++) {
                if (options.get(i).type == DateRangeOption.ValidityType.ALL_VALID_DATES) {
                    return i;
                }
            }
        } else {
            // find matching option
            for (int i = 0; i < options.size(); i++) {
                DateRangeOption opt = options.get(i);
                if (opt.getStartDate().equals(from) && opt.getEndDate().equals(to)) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Opens or closes the tapped side's container and closes the other side's, so at most one date
     * control is visible. The control is built on the first tap and is reset to the builder's date
     * and the search bounds on every tap. Clicks from any other view return before the option
     * selection is touched.
     */
    @Override
    public void onClick(View view) {
        if (view == fromButton) {
            // FROM calendar
            if (fromContainer.getVisibility() == View.VISIBLE) { // toggle
                fromContainer.setVisibility(View.GONE);
            } else {
                fromContainer.setVisibility(View.VISIBLE);
                toContainer.setVisibility(View.GONE); // switch visibility
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (fromCalendar == null) {
                    // Built once, with this fragment as listener, so picked days reach
                    // onSelectedDayChange.
                    fromCalendar = new CalendarView(getContext());
                    fromCalendar.setOnDateChangeListener(this);
                    fromContainer.addView(fromCalendar);
                }

                setupCalendar(fromCalendar, fromText, filterBuilder.getStartDate(), minSearchDate, maxSearchDate);
            } else {
                if(fromPicker == null) {
                    fromPicker = new DatePicker(getContext(), null, StyleResources.p4p_tmgs_date_picker_style);
                    // Hides the picker's embedded calendar view.
                    fromPicker.setCalendarViewShown(false);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(DateUtils.startOfDay(filterBuilder.getStartDate()));
                    // init sets the starting day from the builder and registers this fragment, so
                    // later changes reach onDateChanged.
                    fromPicker.init(
                            calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH), this);
                    fromContainer.addView(fromPicker);
                }

                setupDatePicker(fromPicker, fromText, filterBuilder.getStartDate(), minSearchDate, maxSearchDate);
            }
        } else if (view == toButton) {
            // TO calendar
            if (toContainer.getVisibility() == View.VISIBLE) { // toggle
                toContainer.setVisibility(View.GONE);
            } else {
                toContainer.setVisibility(View.VISIBLE);
                fromContainer.setVisibility(View.GONE); // switch visibility
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (toCalendar == null) {
                    toCalendar = new CalendarView(getContext());
                    toCalendar.setOnDateChangeListener(this);
                    toContainer.addView(toCalendar);
                }

                setupCalendar(toCalendar, toText, filterBuilder.getEndDate(), minSearchDate, maxSearchDate);
            } else {
                if(toPicker == null) {
                    toPicker = new DatePicker(getContext(), null, StyleResources.p4p_tmgs_date_picker_style,
                            StyleResources.p4p_tmgs_date_picker_style);
                    toPicker.setCalendarViewShown(false);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(DateUtils.startOfDay(filterBuilder.getEndDate()));
                    toPicker.init(
                            calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH), this);
                    toContainer.addView(toPicker);
                }

                setupDatePicker(toPicker, toText, filterBuilder.getEndDate(), minSearchDate, maxSearchDate);
            }
        } else {
            // nothing
            return;
        }

        // Clears the highlighted option whenever either date container is toggled.
        optionSelector.select(-1, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Full weekday name, then the day and month between asterisk markers, then the year, all
        // in the device locale.
        dateFormat = new SimpleDateFormat("EEEE, *d. MMMM** yyyy", Locale.getDefault());
        // getArguments() must not be null here. A missing key reads as 0, which the Date
        // constructor treats as the epoch.
        minSearchDate = new Date(getArguments().getLong("MIN_SEARCH_DATE_LONG"));
        maxSearchDate = new Date(getArguments().getLong("MAX_SEARCH_DATE_LONG"));
        // Options are parsed against the search bounds read just above, so those must be set
        // first.
        options = DateRangeOption.parseOptions(
                getArguments().getString("PREDEF_OPTIONS_STR"),
                minSearchDate, maxSearchDate);

        dateRangeLimit = DateRangeLimit.parse(getArguments().getString("SELECTED_DATES_RANGE_LIMIT"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dialog = inflater.inflate(LayoutResources.p4p_tmgs_filter_dates_popup, container, false);

        fromButton = dialog.findViewById(IdResources.tmgs_zeitraum_date_from_btn);
        fromButton.setOnClickListener(this);

        toButton = dialog.findViewById(IdResources.tmgs_zeitraum_date_to_btn);
        toButton.setOnClickListener(this);

        fromText = (TextView) dialog.findViewById(IdResources.tmgs_zeitraum_date_from_text);
        toText = (TextView) dialog.findViewById(IdResources.tmgs_zeitraum_date_to_text);

        fromContainer = (ViewGroup) dialog.findViewById(IdResources.tmgs_zeitraum_calendar_from_container);
        toContainer = (ViewGroup) dialog.findViewById(IdResources.tmgs_zeitraum_calendar_to_container);
        optionsContainer = (ViewGroup) dialog.findViewById(IdResources.tmgs_zeitraum_opts_container);

        //init ranges
        View views[] = new View[options.size()];
        optionsContainer.removeAllViews();
        for(int i=0; i<views.length; i++) {
            View btn = inflater.inflate(LayoutResources.p4p_tmgs_option_btn, optionsContainer, false);
            views[i] = btn;
            optionsContainer.addView(btn);
            ((TextView)btn).setText(options.get(i).getLabel(getContext()));
        }

        // When the filter reports no date change, the ALL_VALID_DATES option is preselected
        // whatever the dates are; otherwise the option that matches the builder's range is
        // preselected, if there is one.
        int selectIdx = findOptionIndex(filter.isDateChanged());
        optionSelector = new OptionSelector(selectIdx, views);
        optionSelector.setSelectionListener(this);

        return dialog;
    }

    /**
     * Copies the filter's dates to the labels and to any controls that exist. On the first resume
     * no control has been opened yet, so only the labels are set.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setupDatePicker(fromPicker, fromText, filter.getStartDate(), minSearchDate, maxSearchDate);
            setupDatePicker(toPicker, toText, filter.getEndDate(), minSearchDate, maxSearchDate);
        } else {
            setupCalendar(fromCalendar, fromText, filter.getStartDate(), minSearchDate, maxSearchDate);
            setupCalendar(toCalendar, toText, filter.getEndDate(), minSearchDate, maxSearchDate);
        }
    }

    /**
     * Handles a day picked on the calendar before Lollipop. If the new start falls after the end,
     * it is moved back to the end and the calendar follows; for example, with the end on day 10,
     * picking day 12 as the start sets the start to day 10. Otherwise the range limit may move the
     * other end, and that end is pushed to the opposite calendar if it exists.
     */
    @Override
    public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
        if (view == fromCalendar) {
            filterBuilder.setStartDateYmd(year, month, dayOfMonth);

            if (filterBuilder.getStartDate().after(filterBuilder.getEndDate())) {
                Date date = filterBuilder.getEndDate();
                filterBuilder.setStartDate(date);
                view.setDate(date.getTime());
            } else if (dateRangeLimit != null) {
                filterBuilder.setStartDateFrom(dateRangeLimit);
                if (toCalendar != null) {
                    toCalendar.setDate(filterBuilder.getEndDate().getTime());
                }
            }

            // performClick runs onClick, which closes the open container, resets that calendar and
            // clears the option; the option is then recomputed at the end of this method.
            fromButton.performClick(); // close it
        } else if (view == toCalendar) {
            filterBuilder.setEndDateYmd(year, month, dayOfMonth);

            if (filterBuilder.getEndDate().before(filterBuilder.getStartDate())) {
                Date date = filterBuilder.getStartDate();
                filterBuilder.setEndDate(date);
                view.setDate(date.getTime());
            } else if (dateRangeLimit != null) {
                filterBuilder.setEndDateFrom(dateRangeLimit);
                if (fromCalendar != null) {
                    fromCalendar.setDate(filterBuilder.getStartDate().getTime());
                }
            }

            toButton.performClick(); // close it
        }

        showDate(fromText, filterBuilder.getStartDate());
        showDate(toText, filterBuilder.getEndDate());

        // Gives -1, and so no highlighted option, when the new range matches no option.
        int selectIdx = findOptionIndex(true);
        optionSelector.select(selectIdx, false);
    }

    /**
     * The Lollipop and later version of onSelectedDayChange, with the same ordering and limit
     * rules. Unlike the calendar version, the date container stays open after a pick.
     */
    @Override
    public void onDateChanged(DatePicker view, int year, int month, int day) {
        // A single Calendar is reused to split each corrected date into year, month and day for
        // updateDate.
        Calendar calendar = Calendar.getInstance();

        if(view == fromPicker) {
            filterBuilder.setStartDateYmd(year, month, day);

            // The clamped date is pushed back into this picker, so the picker never shows a start
            // that lies after the end.
            if (filterBuilder.getStartDate().after(filterBuilder.getEndDate())) {
                Date date = filterBuilder.getEndDate();
                filterBuilder.setStartDate(date);
                calendar.setTime(date);
                fromPicker.updateDate(
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
            } else if (dateRangeLimit != null) {
                filterBuilder.setStartDateFrom(dateRangeLimit);
                if (toPicker != null) {
                    calendar.setTime(filterBuilder.getEndDate());
                    toPicker.updateDate(
                            calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH));
                }
            }
        }
        else if(view == toPicker) {
            filterBuilder.setEndDateYmd(year, month, day);

            if (filterBuilder.getEndDate().before(filterBuilder.getStartDate())) {
                Date date = filterBuilder.getStartDate();
                filterBuilder.setEndDate(date);
                calendar.setTime(date);
                toPicker.updateDate(
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
            } else if (dateRangeLimit != null) {
                // The limit may have moved the start, so the from picker is moved to it if that
                // picker has been created.
                filterBuilder.setEndDateFrom(dateRangeLimit);
                if (fromPicker != null) {
                    calendar.setTime(filterBuilder.getStartDate());
                    fromPicker.updateDate(
                            calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH));
                }
            }
        }

        // Both labels are refreshed because either end may have changed, whichever side was
        // picked.
        showDate(fromText, filterBuilder.getStartDate());
        showDate(toText, filterBuilder.getEndDate());

        int selectIdx = findOptionIndex(true);
        optionSelector.select(selectIdx, false);
    }
}
