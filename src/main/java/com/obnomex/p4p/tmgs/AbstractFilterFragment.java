/*
 * Base for fragments that show result items which can be selected. It keeps a set of selected
 * items and a flag that controls whether that set is reported at all, creates the view holder for
 * each item, and sends opened articles and bookmarks to the host data provider. The host comes
 * from the TmgsManager singleton and gets this fragment together with the entry. Subclasses are
 * told of item changes by position.
 */
package com.obnomex.p4p.tmgs;

import android.view.View;

import com.obnomex.p4p.P4PFragment;

import java.util.HashSet;

public abstract class AbstractFilterFragment extends P4PFragment {

    /**
     * Hash based, so selecting the same item twice keeps one entry, and lookups depend on how
     * TmgsItem defines equality.
     */
    protected HashSet<TmgsItem> selectedItems = new HashSet<>();
    protected boolean filterActive = false;

    abstract public void onItemChanged(int position);

    public TmgsItemViewHolder createItem(TmgsResultAdapter adapter, View view, int viewType)
    {
        return new TmgsItemViewHolder(adapter, view, viewType);
    }

    public void openArticle(TMGSResultEntry entry)
    {
        TmgsManager ctrl = TmgsManager.getInstance();
        TMGSDataProvider host = ctrl.getHost();
        host.matches(AbstractFilterFragment.this, entry);
    }

    public void openBookmark(TMGSBookmarkItem entry)
    {
        TmgsManager ctrl = TmgsManager.getInstance();
        TMGSDataProvider host = ctrl.getHost();
        host.matchesItem(AbstractFilterFragment.this, entry);
    }

    public void setItemSelected(TmgsItem item, boolean selected)
    {
        if(selected)
        {
            selectedItems.add(item);
        }
        else
        {
            selectedItems.remove(item);
        }
    }

    /**
     * Returns false for every item while filterActive is false, even though selectedItems keeps
     * its contents, so turning the filter back on shows the earlier selection again.
     */
    public boolean isItemSelected(TmgsItem item)
    {
        if(!filterActive)
        {
            return false;
        }

        return selectedItems.contains(item);
    }

    public boolean isFilterActive() {
        return filterActive;
    }
}
