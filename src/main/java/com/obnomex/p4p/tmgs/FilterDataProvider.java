/*
 * Adapts FilterDataSource to other getter names: an implementer supplies the four abstract
 * getters, and each default method forwards one source query to its counterpart.
 */
package com.obnomex.p4p.tmgs;

import com.obnomex.p4p.model.ProductGroup;

import java.util.Date;
import java.util.List;

/**
 * A FilterDataSource whose values are supplied under these names.
 */
public interface FilterDataProvider extends FilterDataSource {

    Date getDefaultStartDate();

    Date getEarliestDate();

    List<ProductGroup> getPdfGroups();

    /**
     * Served as the range limit, so it must be text that DateRangeLimit.parse reads, such as "90"
     * or "6w", or null.
     */
    String getFilterKey();

    default Date getStartDate() {
        return getDefaultStartDate();
    }

    /**
     * The oldest selectable date in FilterDataSource terms, taken from getEarliestDate.
     */
    default Date getLatestDate() {
        return getEarliestDate();
    }

    default String getRangeLimit() {
        return getFilterKey();
    }

    default List<ProductGroup> getProductGroups() {
        return getPdfGroups();
    }
}
