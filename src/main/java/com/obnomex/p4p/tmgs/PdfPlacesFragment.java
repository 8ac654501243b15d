/*
 * A dialog that lists the product groups named by IDs in the arguments, with a toggle on each row
 * and buttons to select or unselect all of them. The selection is stored only in filterBuilder:
 * rows read it when they are bound and change it when tapped, and the bulk buttons change it and
 * then refresh the whole list. The inner adapter and holder share this fragment's groups list and
 * builder. createItemHolder is where subclasses can supply their own holder.
 */
package com.obnomex.p4p.tmgs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.res.IdResources;
import app.res.LayoutResources;

import com.obnomex.p4p.model.ProductGroup;

import java.util.List;

public class
PdfPlacesFragment extends TMGSFilterDialog implements View.OnClickListener {

    protected RecyclerView recyclerView;
    protected View selectAllView;
    protected View unselectAllView;

    /**
     * Loaded in onCreate; the adapter treats a null list as having no rows.
     */
    protected List<ProductGroup> groups;
    protected GroupAdapter adapter;

    /**
     * Select all marks each listed group, and unselect clears every group stored in the builder.
     * Clicks from other views return without refreshing.
     */
    @Override
    public void onClick(View view) {
        if(view == selectAllView) {
            for(ProductGroup group : groups) {
                filterBuilder.setPdfGroup(group, true);
            }
        } else if(view == unselectAllView) {
            filterBuilder.clearPdfGroups();
        } else {
            return;
        }

        // A full refresh makes every row bind again and reread its activated state from the
        // builder.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        groups = ProductGroup.getByIds(getArguments().getIntegerArrayList("PDF_GROUP_IDS_ARRAY_LIST"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dialog = inflater.inflate(LayoutResources.p4p_tmgs_filter_pdfplaces_popup, container, false);
        recyclerView = (RecyclerView) dialog.findViewById(IdResources.tmgsGroupsFilterRecyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        selectAllView = dialog.findViewById(IdResources.tmgs_filter_select_all_issues);
        selectAllView.setOnClickListener(this);

        unselectAllView = dialog.findViewById(IdResources.tmgs_filter_unselect_all_issues);
        unselectAllView.setOnClickListener(this);

        recyclerView.removeAllViews();
        adapter = new GroupAdapter();
        recyclerView.setAdapter(adapter);

        return dialog;
    }

    /**
     * The adapter creates every holder through this method, so an override here changes all rows.
     */
    protected GroupViewHolder createItemHolder(View view) {
        return new GroupViewHolder(view);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    protected class GroupAdapter extends RecyclerView.Adapter<GroupViewHolder> {
        protected GroupAdapter() {
            // The stable IDs are the group IDs, which lets notifyDataSetChanged keep each row tied
            // to the same group; the IDs therefore need to be unique within the list.
            setHasStableIds(true);
        }

        @Override
        public int getItemCount() {
            return groups == null ? 0 : groups.size();
        }

        @Override
        public long getItemId(int position) {
            return groups == null ? 0 : groups.get(position).getGroupId();
        }

        @Override
        public void onBindViewHolder(GroupViewHolder holder, int position) {
            holder.bind(groups.get(position));
        }

        @Override
        public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(LayoutResources.p4p_tmgs_selectable_list_item, parent, false);
            // Goes through createItemHolder rather than the constructor, so a subclass override
            // takes effect.
            return createItemHolder(view);
        }
    }


    protected class GroupViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected View itemView;
        protected TextView titleView;
        protected ProductGroup group;

        public GroupViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            itemView.setOnClickListener(this);
            titleView = (TextView)itemView.findViewById(IdResources.tmgs_item_text);
        }

        public void bind(ProductGroup group) {
            this.group = group;
            titleView.setText(group.getName());
            // The activated state follows the builder's selection each time the row is bound.
            itemView.setActivated(filterBuilder.isPdfGroupSelected(group));
        }

        @Override
        public void onClick(View view) {
            // The view's activated state is taken as the current selection, and the builder and
            // the view are then flipped together so that they stay equal.
            boolean selected = itemView.isActivated();
            filterBuilder.setPdfGroup(group, !selected);
            itemView.setActivated(!selected);
        }
    }
}
