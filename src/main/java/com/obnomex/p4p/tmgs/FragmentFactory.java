/*
 * Creates the fragments of this feature, a new instance on each call; createTypeFilter and
 * createFilterOptions both return a FilterOptionsFragment.
 */
package com.obnomex.p4p.tmgs;

public class FragmentFactory {
    public TMGSSearchFragment createSearchFragment() {
        throw null;
    }

    public DateFilterFragment createDateFilter() { return new DateFilterFragment(); }

    public FilterOptionsFragment createTypeFilter() { return new FilterOptionsFragment(); }

    public PdfPlacesFragment createGroupFilter() { return new PdfPlacesFragment(); }

    public FilterOptionsFragment createFilterOptions() { return new FilterOptionsFragment(); }

    public TopicMonitorFragment createTopicMonitor() {
        return new TopicMonitorFragment();
    }
}
