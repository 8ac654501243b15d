package com.obnomex.p4p.tmgs;

import com.obnomex.p4p.model.ProductGroup;

import java.util.Date;
import java.util.List;

/**
 * Supplies a FilterController's popups with the selectable date range, the limit on its length and
 * the selectable product groups.
 */
public interface FilterDataSource {

    /**
     * Newest selectable date.
     */
    Date getStartDate();

    /**
     * Oldest selectable date.
     */
    Date getLatestDate();

    /**
     * Longest selectable range, as read by DateRangeLimit.parse; may be null.
     */
    String getRangeLimit();

    List<ProductGroup> getProductGroups();
}
