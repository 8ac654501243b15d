/*
 * Answers the filter panel's date range, range limit and product groups by reading them from the
 * host of the TmgsManager singleton on every call. Nothing is cached here, so the values follow
 * the host at once.
 */
package com.obnomex.p4p.tmgs;

import java.util.Date;
import java.util.List;

import com.obnomex.p4p.model.ProductGroup;

/**
 * Supplies filter date range, range limit and product groups from the TMGS host configuration
 **/
public class TmgsResultSource implements FilterDataSource {


    @Override
    public Date getStartDate() {
        return TmgsManager.getInstance().getHost().getStartDate();
    }

    @Override
    public Date getLatestDate() {
        return TmgsManager.getInstance().getHost().getLatestDate();
    }

    @Override
    public String getRangeLimit() {
        return TmgsManager.getInstance().getHost().getRangeLimit();
    }

    @Override
    public List<ProductGroup> getProductGroups() {
        return TmgsManager.getInstance().getHost().getTopics();
    }

}
