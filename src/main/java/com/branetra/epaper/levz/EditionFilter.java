/*
 * Classifies product groups by their property code. A code containing "BEILAGE" grants access, a
 * code equal to "LVZ" is purchasable, and a code containing "PROSPEKTE" is a fallback. A null
 * group, null properties or a null code gives false from every check.
 */
package com.branetra.epaper.levz;

import com.obnomex.epaper.access.RegionAccess;
import com.obnomex.p4p.model.ProductGroup;

public class EditionFilter extends RegionAccess {
    @Override
    public boolean isAccessRegion(ProductGroup region) {

        return region != null && region.getProperties() != null && region.getProperties().getCode() != null && region.getProperties().getCode().contains("BEILAGE");
    }

    @Override
    public boolean isPurchasableRegion(ProductGroup region) {
        // The match is exact and case-sensitive, so "lvz" and "LVZ_X" are not purchasable, while
        // "LVZ_BEILAGE" still passes the access check.
        return region != null && region.getProperties() != null && region.getProperties().getCode() != null && region.getProperties().getCode().equals("LVZ");
    }

    @Override
    public boolean isFallbackRegion(ProductGroup region) {
        return region != null && region.getProperties() != null && region.getProperties().getCode() != null && region.getProperties().getCode().contains("PROSPEKTE");
    }
}
