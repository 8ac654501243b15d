/*
 * Shows the content manager's regions in a RecyclerView and lets the user pick one. Each onResume
 * builds a fresh RegionAdapter, fills it from the content manager and registers for
 * "evRegionChanged". A tap on a row hands that region to selectRegion and logs a tracking event.
 * When the event arrives, onEvent reloads the list, then navigates back and asks the main activity
 * to refresh its content. The row of the current region is drawn disabled.
 */
package com.obnomex.epaper.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.base.BaseNavFragment;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.model.ProductGroup;
import com.branetra.epaper.levz.R;

import java.util.ArrayList;
import java.util.List;

public class RegionsFragment extends BaseNavFragment implements EventReceiver {

    protected RecyclerView recyclerView;

    private RegionAdapter adapter;

    @Override
    public boolean onEvent(String event, Object details) {
        // Events that reach a fragment no longer attached to its activity are dropped with false;
        // every other event, related or not, returns true.
        if (!isAdded() || isDetached()) return false;

        if (event != null) {

            if (event.equalsIgnoreCase("evRegionChanged")) {
                // The adapter is only created in onResume, so an event arriving earlier skips the
                // list reload but still navigates back.
                if (adapter != null) {
                    adapter.loadRegions();
                }
                reloadRegions();
            }
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // The layout comes from an overridable getter, so subclasses can swap it, but any
        // replacement must still contain R.id.region_recyclerView.
        View rootView = inflater.inflate(getRegionsLayout(), parent, false);
        recyclerView = rootView.findViewById(R.id.region_recyclerView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new adapter on every resume drops whatever list was shown before and reloads it from
        // the content manager.
        adapter = new RegionAdapter();
        recyclerView.setAdapter(adapter);
        adapter.loadRegions();

        EventBus.register("evRegionChanged", this);
    }

    protected int getRegionItemLayout() {
        return R.layout.menu_region_item;
    }

    protected int getRegionsLayout() {
        return R.layout.menu_regions_fragment;
    }

    /**
     * True when some item lies off screen, at either end. Example: 10 items with item 6 the last
     * fully visible gives 6 < 9, so true. With no items both positions are -1, which gives false.
     * The cast fails if the RecyclerView uses a layout manager other than LinearLayoutManager.
     */
    public boolean hasMoreItems() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        return (layoutManager != null && adapter != null) && (layoutManager.findLastCompletelyVisibleItemPosition() < adapter.getItemCount() - 1 || layoutManager.findFirstCompletelyVisibleItemPosition() > 0);
    }

    /**
     * Protected so subclasses can react to a region change differently; here it leaves this screen
     * and reloads the main content.
     */
    protected void reloadRegions() {
        getNavigationParent().goBack();
        getMainActivity().refreshContent();
    }

    private class RegionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Stays null when the holder was bound to a position outside the list; clicks then do
         * nothing.
         */
        private ProductGroup region = null;
        private TextView titleView;

        public RegionViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            titleView = itemView.findViewById(R.id.regionItem_title);
        }

        /**
         * The current region's row is disabled so it cannot be picked again. With a null region
         * the title keeps whatever text the recycled view had.
         */
        public void bind(ProductGroup pg, boolean isCurrent) {
            region = pg;
            if (region != null) {
                titleView.setText(region.getName());
                itemView.setEnabled(!isCurrent);
            } else {
                itemView.setEnabled(true);
            }
        }

        @Override
        public void onClick(View v) {
            if (region != null) {
                BaseApp.getInstance().getContentManager().selectRegion(region);
                BaseApp.getInstance().getTracker().trackEvent("buttonClick", "Zeitungswahl", "Lokalausgabe", region.getName());
            }
        }

    }

    private class RegionAdapter extends RecyclerView.Adapter<RegionViewHolder> {

        private List<ProductGroup> items = new ArrayList<>();

        public RegionAdapter() {
            super();
            // Stable ids come from the group ids in getItemId, which lets RecyclerView match rows
            // across notifyDataSetChanged.
            setHasStableIds(true);
        }

        /**
         * Returns null instead of throwing for positions outside the list.
         */
        private ProductGroup getItem(int position) {
            if ((position >= 0) && (position < items.size())) {
                return items.get(position);
            }
            return null;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            ProductGroup pg = getItem(position);
            if (pg != null) {
                return pg.getGroupId();
            } else {
                return RecyclerView.NO_ID;
            }
        }

        @Override
        public void onBindViewHolder(RegionViewHolder viewHolder, int position) {
            ProductGroup pg = getItem(position);
            viewHolder.bind(pg, BaseApp.getInstance().getContentManager().isCurrentRegion(pg));
        }

        /**
         * The view type is the layout resource id itself, which onCreateViewHolder inflates
         * directly; all rows share one type.
         */
        @Override
        public synchronized int getItemViewType(int position) {
            return getRegionItemLayout();
        }

        @Override
        public RegionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(viewType, parent, false);
            return new RegionViewHolder(view);
        }

        /**
         * The content manager's list is copied, so later changes to it do not alter the adapter
         * until the next load. A null or empty list gives an empty adapter.
         */
        public void loadRegions() {
            List<ProductGroup> regions = BaseApp.getInstance().getContentManager().getRegions();
            if (regions != null && regions.size() > 0) {
                items = new ArrayList<>(regions);
            } else {
                items = new ArrayList<>();
            }

            notifyDataSetChanged();
        }
    }
}
