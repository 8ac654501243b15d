/*
 * Bookmarks screen that can be handed a TMGS filter before it resumes; the next onResume applies
 * it through filterController unless it equals the shared filter, then forgets it.
 */
package com.obnomex.epaper;

import com.obnomex.p4p.tmgs.TMGSBookmarksFragment;
import com.obnomex.p4p.tmgs.TMGSFilter;

public class BookmarksFragment extends TMGSBookmarksFragment {
    private TMGSFilter filter = null;

    public void setFilter(TMGSFilter filter) {
        this.filter = filter;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.filter != null && !this.filter.equals(TMGSBookmarksFragment.sharedFilter)) {
            this.filterController.setFilter(this.filter, true);
        }
        // Cleared on every resume, so a handed-in filter is applied once and later resumes keep
        // the current one.
        this.filter = null;
    }
}
