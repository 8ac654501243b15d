/*
 * A filter dialog with two groups of three options: issue status (all, accessible, downloaded) and
 * content type (all, PDF, HTML). Each tap writes the matching enum value to filterBuilder. Each
 * group starts selected at the ordinal of the current filter's value, so the order of the views
 * has to follow the order of the enum constants. The arguments can hide the accessible-issues
 * choice and can show the content-type group; while that group is hidden, a status tap closes the
 * dialog at once.
 */
package com.obnomex.p4p.tmgs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.res.IdResources;
import app.res.LayoutResources;

import com.obnomex.uilib.OptionSelector;

public class FilterOptionsFragment extends TMGSFilterDialog implements OptionSelector.SelectionListener {

    protected OptionSelector issuesStatusSelector;
    protected OptionSelector issuesTypeSelector;
    /**
     * When true, the dialog stays open after a status tap so that a content type can be picked as
     * well.
     */
    protected boolean showModeEnabled = false;
    protected View boughtIssuesView;
    protected View issuesTypeContainer;

    public FilterOptionsFragment()
    {

    }

    @Override
    public boolean onSelectionChanged(OptionSelector selector, int prev, int selected)
    {
        if(selector == issuesStatusSelector)
        {
            // The index is the view's position among the three views given to the selector; any
            // other value, such as a negative one, leaves the builder unchanged.
            switch (selected)
            {
                case 0:
                    filterBuilder.setFilterOption(TMGSFilter.FilterOption.ALL_ISSUES);
                    break;

                case 1:
                    filterBuilder.setFilterOption(TMGSFilter.FilterOption.ACCESSIBLE_ISSUES);
                    break;

                case 2:
                    filterBuilder.setFilterOption(TMGSFilter.FilterOption.DOWNLOADED_ISSUES);
                    break;
            }


            if(!showModeEnabled)
                dismiss();
        }
        else if(selector == issuesTypeSelector)
        {
            // Content-type taps never close the dialog, because this group is visible only in show
            // mode.
            switch (selected)
            {
                case 0:
                    filterBuilder.setContentType(TMGSFilter.ContentType.ALL_ISSUES);
                    break;

                case 1:
                    filterBuilder.setContentType(TMGSFilter.ContentType.PDF_ISSUES);
                    break;

                case 2:
                    filterBuilder.setContentType(TMGSFilter.ContentType.HTML_ISSUES);
                    break;
            }
        }
        return true;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View dialog = inflater.inflate(LayoutResources.p4p_tmgs_filter_options_popup, container, false);
        boughtIssuesView = dialog.findViewById(IdResources.tmgs_filter_opt_bought_issues);
        issuesTypeContainer = dialog.findViewById(IdResources.tmgs_filter_opt_issues_type_container);

        // The ordinal is used as the starting index, so FilterOption constants 0 to 2 line up with
        // the all, accessible and downloaded views in that order.
        issuesStatusSelector = new OptionSelector(filter.getFilterOption().ordinal(),
                dialog.findViewById(IdResources.tmgs_filter_opt_all_issues),
                boughtIssuesView,
                dialog.findViewById(IdResources.tmgs_filter_opt_downloaded_issues));
        issuesStatusSelector.setSelectionListener(this);


        issuesTypeSelector = new OptionSelector(filter.getContentType().ordinal(),
                dialog.findViewById(IdResources.tmgs_filter_opt_issues_type_all_issues),
                dialog.findViewById(IdResources.tmgs_filter_opt_issues_type_pdf_issues),
                dialog.findViewById(IdResources.tmgs_filter_opt_issues_type_html_issues));
        issuesTypeSelector.setSelectionListener(this);

        // With no arguments both flags keep their defaults: the accessible-issues choice stays
        // visible and the content-type group is hidden.
        if(getArguments() != null)
        {
            if (getArguments().getBoolean("HIDE_BOUGHT_ISSUES_OPTTION", false)) {
                boughtIssuesView.setVisibility(View.GONE);
            }

            showModeEnabled = getArguments().getBoolean("SHOW_MODE_ISSUES_OPTTION", false);
        }
        if(showModeEnabled)
            issuesTypeContainer.setVisibility(View.VISIBLE);
        else
            issuesTypeContainer.setVisibility(View.GONE);


        return dialog;
    }

}
