/*
 * Feeds a sectioned RecyclerView with the items of a TmgsSearchQuery result set. setResultSet
 * takes the item list from the query and redraws. getItemViewType picks a layout resource from the
 * item type and the compact flag, and onCreateViewHolder inflates that same id while the host
 * fragment creates the holder. Binding a load-more row whose sort key differs from the last one
 * seen tells the host to fetch more, so each such row triggers one request. Sort keys double as
 * stable ids.
 */
package com.obnomex.p4p.tmgs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.res.LayoutResources;

import com.obnomex.uilib.SectionRecyclerAdapter;

import java.util.List;

public class TmgsResultAdapter extends SectionRecyclerAdapter<TmgsItemViewHolder> {

    /**
     * Sort key of the last load-more row that triggered a request; it starts at 0.
     */
    protected long lastLoadMoreId = 0;
    protected List<TmgsItem> results;
    protected boolean compactMode;
    protected AbstractFilterFragment host ;

    public TmgsResultAdapter(int layoutRes, int compactLayoutRes, AbstractFilterFragment host){
        this.host = host;
        // Stable ids come from item sort keys, see getItemId.
        setHasStableIds(true);
    }

    public TmgsResultAdapter(AbstractFilterFragment host) {
        this(LayoutResources.p4p_tmgs_item, LayoutResources.p4p_tmgs_item_compact,host);
    }

    @Override
    public int getItemCount() {
        return results == null ? 0:results.size();
    }

    @Override
    public long getItemId(int position) {
        // Positions past the end of the list get id 0.
        if(position>=results.size()) return 0;
        return results.get(position).getSortKey();
    }

    @Override
    public void onBindViewHolder(TmgsItemViewHolder holder, int position) {
        TmgsItem item = results.get(position);
        // Rebinding the same load-more row after scrolling does not request again; a new load-more
        // row with a different sort key does.
        if(item.getItemType()== TmgsItem.ItemType.SPEC_LAYOUT_LOAD_MORE && item.getSortKey()!= lastLoadMoreId){
            //next page not yet loaded for this lower item :
            lastLoadMoreId = item.getSortKey();
            host.onItemChanged(position);
        }

        holder.bind(item);
    }

    public void setResultSet(TmgsSearchQuery queryToBind){
        // A query without a result set leaves results null, which getItemCount reports as zero
        // rows.
        results = queryToBind.getResultSet()==null ? null:queryToBind.getResultSet().getItems();
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        if(position>=results.size()) return 0;//shouldn't happen;
        TmgsItem item = results.get(position);
        switch (item.getItemType()){
            case ARTICLE:
                // Compact mode always gives p4p_tmgs_item_compact; in full mode an article without
                // article data gets p4p_tmgs_item, and only one with article data gets the image
                // layout.
                if(item.getArticle()==null || compactMode) return compactMode ? LayoutResources.p4p_tmgs_item_compact : LayoutResources.p4p_tmgs_item;
                else return LayoutResources.p4p_tmgs_img_item;
            case PAGE_CUT_BOOKMARK:
                return compactMode ? LayoutResources.p4p_tmgs_item_bm_cut_compact : LayoutResources.p4p_tmgs_item_bm_cut;
            case PAGE_BOOKMARK:
                return compactMode ? LayoutResources.p4p_tmgs_item_bm_page_compact : LayoutResources.p4p_tmgs_item_bm_page;
            case DATE_SEPARATOR:
                return LayoutResources.p4p_tmgs_item_date_sep;
            case ARTICLE_BOOKMARK:
                // Same rule as for ARTICLE, using the article-bookmark layouts.
                if(item.getArticle()==null || compactMode) return compactMode ? LayoutResources.p4p_tmgs_item_bm_av_compact : LayoutResources.p4p_tmgs_item_bm_av;
                else return LayoutResources.p4p_tmgs_img_item;
            case SPEC_LAYOUT_LOAD_MORE:
                return LayoutResources.p4p_tmgs_item_load_more;
            case SPEC_LAYOUT_OTHER_RESULTS:
                return LayoutResources.p4p_tmgs_item_displaying_other_results;
        }
        return 0; //should never be here
    }

    @Override
    public TmgsItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is a layout resource id, so it can be inflated directly.
        View v = LayoutInflater.from(parent.getContext()).inflate(viewType,parent,false);
        // The host decides which holder class serves each layout.
        return host.createItem(TmgsResultAdapter.this,v,viewType);
    }

    public void setCompact(boolean compactMode) {
        this.compactMode = compactMode;
        // All rows are rebound because most view types change with the compact flag.
        notifyDataSetChanged();//change view
    }

    @Override
    public boolean isSeparator(int position) {
        // Only date separator rows count as separators.
        return results.get(position).getItemType()== TmgsItem.ItemType.DATE_SEPARATOR;
    }

    public AbstractFilterFragment getHost() {
        return host;
    }
}
