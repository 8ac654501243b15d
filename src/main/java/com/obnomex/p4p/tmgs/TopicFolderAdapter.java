/*
 * Lists search-phrase topics in a horizontal strip headed by one fixed "add" row at position 0.
 * Each topic sits one position after its index in the topics list, so getItemId and
 * onBindViewHolder subtract one. The view type is the layout resource id and is inflated directly.
 * The popup width and vertical offset read from dimensions at construction are used by the holders
 * to place the delete-topic popup.
 */
package com.obnomex.p4p.tmgs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.res.DimenResources;
import app.res.LayoutResources;

import java.util.List;

public class TopicFolderAdapter extends RecyclerView.Adapter<TopicFolderViewHolder> {

    protected List<SearchPhrase> topics;
    protected AbstractFilterFragment host;

    protected int headerLayoutRes;
    protected int itemLayoutRes;
    public TopicFolderAdapter(int headerLayoutRes, int itemLayoutRes, AbstractFilterFragment host){
        this.host = host;
        this.headerLayoutRes = headerLayoutRes;
        this.itemLayoutRes = itemLayoutRes;
        setHasStableIds(true);
        // Reading resources here requires the host fragment to be attached when the adapter is
        // built.
        popupWidth = this.host.getResources().getDimensionPixelSize(DimenResources.p4p_tmgs_topic_delete_popup_width_tab);
        popupYOffset = this.host.getResources().getDimensionPixelSize(DimenResources.p4p_tmgs_topic_delete_popup_y_offs_tab);
    }

    public TopicFolderAdapter(AbstractFilterFragment host){
        this(LayoutResources.p4p_tmgs_topic_add_item,LayoutResources.p4p_tmgs_topic_item,host);
    }

    @Override
    public int getItemCount() {
        // With null topics the count is still 1, so the add row always shows.
        return 1+(topics==null ? 0:topics.size()); //first element is add
    }

    @Override
    public long getItemId(int position) {
        // Position 0 (the add row) and positions past the list get -1; for example, position 3
        // maps to topics.get(2).getIdHash().
        if(position>0 && topics!=null && position-1 < topics.size()) {
            return topics.get(position - 1).getIdHash();
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(TopicFolderViewHolder holder, int position) {
        // The add row is never bound; its layout needs no data.
        if(position>0 && position<getItemCount()){
            holder.bind(topics.get(position-1));
        }
    }

    @Override
    public int getItemViewType(int position) {
        //header layout at start
        if(position==0) return headerLayoutRes;
        return itemLayoutRes;
    }

    @Override
    public TopicFolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(viewType,parent,false);
        return new TopicFolderViewHolder(v,viewType,TopicFolderAdapter.this);
    }

    public List<SearchPhrase> getTopics() {
        return topics;
    }

    public void setTopics(List<SearchPhrase> topics) {
        this.topics = topics;
        // The list is kept as given, so holders that toggle a topic's active flag change these
        // same SearchPhrase objects.
        notifyDataSetChanged();
    }

    /**
     * Pixel sizes for the delete popup, read by TopicFolderViewHolder when it positions the popup.
     */
    protected int popupWidth;
    protected int popupYOffset;
}
