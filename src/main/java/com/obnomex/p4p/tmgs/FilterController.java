package com.obnomex.p4p.tmgs;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.res.IdResources;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.model.ProductGroup;

/**
 * Drives the filter bar found in a fragment's view. The dates, issues and options buttons open
 * their popups from the host's FragmentFactory; a popup closed with changes makes the changed
 * filter the current one and reports it to the callback. A button is activated while its part of
 * the filter differs from the default.
 */
public class FilterController implements View.OnClickListener, EventReceiver {

    public interface FilterCallback {
        void onFilterChanged(TMGSFilter filter);

        void onPanelClosed();

        Fragment asFragment();
    }

    protected FilterCallback callback;
    protected TMGSFilter filter;
    protected FilterDataSource dataSource = new TmgsResultSource();
    protected View datesButton;
    protected View issuesButton;
    protected View optionsButton;
    /**
     * Posted by this controller's popups when they close; unique, so several filter bars can be
     * alive at once.
     */
    protected final String closeEvent = "FILTER_POPUP_CLOSE_EVENT_" + System.identityHashCode(this);

    public FilterController(ViewGroup root, FilterCallback callback) {
        this.callback = callback;
        datesButton = root.findViewById(IdResources.tmgsFilterBtnDates);
        issuesButton = root.findViewById(IdResources.tmgsFilterBtnIssues);
        optionsButton = root.findViewById(IdResources.tmgsFilterBtnOptions);
        for (View button : new View[]{datesButton, issuesButton, optionsButton}) {
            if (button != null)
                button.setOnClickListener(this);
        }
        EventBus.register(closeEvent, this);
    }

    public void setFilter(TMGSFilter filter, boolean notify) {
        this.filter = filter;
        updateButtons();
        if (notify)
            callback.onFilterChanged(filter);
    }

    public TMGSFilter getCurrentFilter() {
        return filter;
    }

    public void setDataProvider(FilterDataSource dataSource) {
        this.dataSource = dataSource;
    }

    protected void updateButtons() {
        if (filter == null)
            return;
        if (datesButton != null)
            datesButton.setActivated(filter.isDateChanged());
        if (issuesButton != null)
            issuesButton.setActivated(filter.hasSelectedPdfGroups());
        if (optionsButton != null)
            optionsButton.setActivated(filter.isFiltered());
    }

    @Override
    public void onClick(View v) {
        // Without a filter there is nothing a popup could edit.
        if (filter == null)
            return;

        TMGSDataProvider host = TmgsManager.getInstance().getHost();
        Bundle args = new Bundle();
        args.putParcelable("FILTER_OBJ", filter);
        args.putString("FILTER_POPUP_CLOSE_EVENT", closeEvent);

        TMGSFilterDialog popup;
        if (v == datesButton) {
            popup = host.getFragmentFactory().createDateFilter();
            args.putLong("MIN_SEARCH_DATE_LONG", dataSource.getLatestDate().getTime());
            args.putLong("MAX_SEARCH_DATE_LONG", dataSource.getStartDate().getTime());
            args.putString("PREDEF_OPTIONS_STR", host.getPeriodOptions());
            args.putString("SELECTED_DATES_RANGE_LIMIT", dataSource.getRangeLimit());
        } else if (v == issuesButton) {
            popup = host.getFragmentFactory().createGroupFilter();
            args.putIntegerArrayList("PDF_GROUP_IDS_ARRAY_LIST", ProductGroup.toIds(dataSource.getProductGroups()));
        } else if (v == optionsButton) {
            popup = host.getFragmentFactory().createFilterOptions();
            args.putBoolean("HIDE_BOUGHT_ISSUES_OPTTION", filter.isHideBoughtIssues());
            args.putBoolean("SHOW_MODE_ISSUES_OPTTION", filter.isShowIssuesTypeOption());
        } else {
            return;
        }
        popup.setArguments(args);
        popup.show(callback.asFragment().getChildFragmentManager(), "TMGSFilterDialog");
    }

    /**
     * A popup posts its changed filter when it closes, or null when nothing was changed.
     */
    @Override
    public boolean onEvent(String event, Object data) {
        if (data != null)
            setFilter((TMGSFilter) data, true);
        callback.onPanelClosed();
        return true;
    }
}
