/*
 * Shows the user's bookmarks in a RecyclerView, lets them filter the list and delete a selection.
 * A filter change from FilterController is stored in the static sharedFilter and turned into a
 * BOOKMARKS_ORGANIZE query; its result comes back through EventBus as EV_QUERY_RESULT_SET_UPDATED,
 * which onResume registers for, goes to the adapter, and drives showEmptyState to pick which views
 * are visible. Delete mode is entered with deleteButton, lets the user select all or some rows,
 * and removes them after a yes/no dialog. onCreateView creates the adapter, controller and views
 * that onResume and the click and event handlers rely on, so it has to run first.
 */
package com.obnomex.p4p.tmgs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.res.IdResources;
import app.res.LayoutResources;
import app.res.StringResourceIds;

import com.google.android.material.appbar.AppBarLayout;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.model.ProductGroup;
import com.obnomex.uilib.CollapsingHeaderHelper;

import java.util.Date;
import java.util.List;

public class TMGSBookmarksFragment extends AbstractFilterFragment implements
        CompoundButton.OnCheckedChangeListener, View.OnClickListener,
        EventReceiver, FilterController.FilterCallback {
    /**
     * Static, so every instance of this fragment shares the last applied filter; it is seeded from
     * the host's default filter when still null.
     */
    protected static TMGSFilter sharedFilter;
    protected TmgsResultAdapter adapter;
    protected RecyclerView recyclerView;
    protected View rootView;
    protected FilterController filterController;
    protected TmgsSearchQuery resultSet;
    protected SwitchCompat headersOnlySwitch;
    protected View switchBar;
    protected View topSeparator;
    protected View deleteButton;
    protected TextView selectAllText;
    protected View cancelButton;
    protected View confirmButton;
    protected CollapsingHeaderHelper headerAnimator;
    protected View searchInfoView;

    /**
     * Builds a bookmarks request from the controller's current filter and starts loading it; the
     * result is not returned here but arrives later in onEvent.
     */
    private void organizeBookmarks() {
        TmgsSearchQuery query = TmgsManager.getInstance().createBookmarksRequest(filterController.getCurrentFilter());

        query.getTimestamp();
        query.loadMore("BOOKMARKS_ORGANIZE");
    }

    @Override
    public void onFilterChanged(TMGSFilter newFilter) {
        // When offline the new filter is neither stored nor queried, and the controller is put
        // back to the filter it held before.
        if (TmgsManager.getInstance().getHost().isOffline()) {
            if (filterController.getCurrentFilter() != null) {
                filterController.setFilter(this.filterController.getCurrentFilter(), false);
            }
        } else {
            sharedFilter = newFilter;
            organizeBookmarks();
        }
    }

    @Override
    public void setItemSelected(TmgsItem item, boolean add) {
        // Redraws all rows so checkmarks match the selection, then refreshes the select-all label
        // and confirm button.
        super.setItemSelected(item, add);

        adapter.notifyDataSetChanged();
        updateSelectAllLabel();
    }

    @Override
    public boolean onEvent(String event, Object data) {
        // Inactive fragments report the event as unhandled; active ones return true for every
        // event, including ones they ignore.
        if (!isActive())
            return false;

        if (event.equals("EV_QUERY_RESULT_SET_UPDATED")) {
            TmgsSearchQuery set = (TmgsSearchQuery) data;

            if (set.getQueryType() == TmgsSearchQuery.QueryType.BOOKMARKS_ORGANIZE) {
                // Whether the "no bookmarks" state shows depends on the item store being empty,
                // not on how many results the query returned.
                if (set.isLoaded() && set.getResultSet() != null) {
                    resultSet = set;
                    adapter.setResultSet(resultSet);
                    showEmptyState(TmgsManager.getInstance().getHost().getItemStore().getAll().isEmpty());
                } else {
                    // For an update that is not loaded yet, the filter is restored from the held
                    // resultSet, if any, falling back to its inner result set's filter.
                    TMGSFilter filter = resultSet == null ? null : resultSet.getFilter();

                    if (filter == null && resultSet != null && resultSet.getResultSet() != null)
                        filter = resultSet.getResultSet().getFilter();

                    if (filter != null)
                        filterController.setFilter(filter, false);
                }
            }
        }

        return true;
    }

    /**
     * Three states: no bookmarks, items shown, and no matching results. headerAnimator is null
     * outside the smartphone layout, so those cases return early. setExpanded gets true for both empty
     * states and false when items are shown.
     */
    public void showEmptyState(boolean showNoBookmarksText) {
        if (showNoBookmarksText) {
            goneViewById(rootView, IdResources.p4p_tmgs_no_results_text);
            showViewById(rootView, IdResources.p4p_tmgs_no_bookmarks_text);
            goneViewById(rootView, IdResources.p4p_tmgs_options_container);
            invisibleViewById(rootView, IdResources.tmgs_no_results_tm_hint);
            searchInfoView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.INVISIBLE);
            if (switchBar != null)
                switchBar.setVisibility(View.INVISIBLE);
            if (topSeparator != null)
                topSeparator.setVisibility(View.INVISIBLE);
            if (headerAnimator == null)
                return;
        } else if (resultSet != null && resultSet.getResultSet() != null && resultSet.getResultSet().getItems().size() > 0) {
            showViewById(rootView, IdResources.p4p_tmgs_options_container);
            goneViewById(rootView, IdResources.p4p_tmgs_no_results_text);
            goneViewById(rootView, IdResources.p4p_tmgs_no_bookmarks_text);
            searchInfoView.setVisibility(View.INVISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
            if (switchBar != null) {
                switchBar.setVisibility(View.VISIBLE);
                headersOnlySwitch.setVisibility(View.VISIBLE);
            }
            if (topSeparator != null)
                topSeparator.setVisibility(View.VISIBLE);
            if (headerAnimator == null)
                return;
            headerAnimator.setExpanded(false, true);
            return;
        } else {
            searchInfoView.setVisibility(View.GONE);
            if (switchBar != null) {
                switchBar.setVisibility(View.GONE);
                headersOnlySwitch.setVisibility(View.GONE);
            }
            invisibleViewById(rootView, IdResources.tmgs_no_results_tm_hint);
            showViewById(rootView, IdResources.p4p_tmgs_no_results_text);
            goneViewById(rootView, IdResources.p4p_tmgs_no_bookmarks_text);
            showViewById(rootView, IdResources.p4p_tmgs_options_container);
            invisibleViewById(rootView, IdResources.tmgs_no_results_tm_hint);

            if (headerAnimator == null)
                return;
        }
        headerAnimator.setExpanded(true, true);
    }

    @Override
    public void onPanelClosed() {
    }

    @Override
    public void onItemChanged(int index) {
        // The index is ignored; the whole result set is refreshed, except when there is none or
        // the host is offline.
        if (resultSet == null)
            return;
        if (TmgsManager.getInstance().getHost().isOffline()) return;
        resultSet.refresh();
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // The headers-only switch toggles the adapter's compact mode.
        if (button == headersOnlySwitch) {
            adapter.setCompact(isChecked);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == deleteButton) {
            // Enters delete mode: filter buttons hide, select-all, confirm and cancel appear, and
            // confirm stays disabled until updateSelectAllLabel sees at least one selected item.
            filterActive = true;
            invisibleViewsById(rootView, new int[]{
                    IdResources.tmgsFilterBtnDates,
                    IdResources.tmgsFilterBtnIssues,
                    IdResources.tmgsFilterBtnOptions,
                    IdResources.tmgsFilterBtnDelete});
            showViews(new View[]{selectAllText, confirmButton, cancelButton});
            confirmButton.setEnabled(false);
            selectedItems.clear();
            adapter.notifyDataSetChanged();
        } else if (v == selectAllText) {
            // Toggles: with 5 items and 2 selected, all items are added; with 5 and 5, the
            // selection is cleared; without a loaded result set it is cleared as well.
            if (resultSet != null && resultSet.getResultSet() != null && resultSet.getResultSet().getItems() != null
                    && resultSet.getResultSet().getItems().size() > selectedItems.size())
                selectedItems.addAll(resultSet.getResultSet().getItems());
            else
                selectedItems.clear();

            adapter.notifyDataSetChanged();
            updateSelectAllLabel();
        } else if (v == cancelButton) {
            clearSelection();
        } else if (v == confirmButton) {
            // Deletion only happens on the dialog's yes button; no closes the dialog and keeps
            // delete mode and the selection.
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(StringResourceIds.p4p_tmgs_bm_delete_confirm_msg);
            builder.setPositiveButton(StringResourceIds.yes,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Hands the selected items to removeBookmarks and then leaves delete
                            // mode.
                            TmgsManager.getInstance().removeBookmarks(selectedItems);
                            clearSelection();
                        }
                    });
            builder.setNegativeButton(StringResourceIds.no, null);
            builder.create().show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Views, adapter and controller are created here each time the view is built; onResume and
        // the click handlers use them without null checks.
        rootView = inflater.inflate(LayoutResources.p4p_tmgs_bookmarks_fragment, container, false);
        adapter = new TmgsResultAdapter(this);
        recyclerView = (RecyclerView) rootView.findViewById(IdResources.tmgsRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        filterController = new FilterController((ViewGroup) rootView, this);
        filterController.setDataProvider(createDataSource());

        // The default filter is taken from the host only once, while sharedFilter is still null.
        if (sharedFilter == null && TmgsManager.getInstance() != null)
            sharedFilter = TmgsManager.getInstance().getHost().createDefaultFilter();

        filterController.setFilter(sharedFilter, false);

        headersOnlySwitch = (SwitchCompat) rootView.findViewById(IdResources.tmgsHeadersOnlySwitch);

        // The switch may be missing from the layout; compact mode is then always off.
        if (headersOnlySwitch != null) {
            headersOnlySwitch.setOnCheckedChangeListener(this);
            adapter.setCompact(headersOnlySwitch.isChecked());
        } else
            adapter.setCompact(false);
        switchBar = rootView.findViewById(IdResources.p4p_tmgs_search_switch_bar);
        topSeparator = rootView.findViewById(IdResources.tmgs_search_top_separator);
        searchInfoView = rootView.findViewById(IdResources.p4p_tmgs_search_info_text);
        rootView.findViewById(IdResources.p4p_tmgs_no_results_text);

        // Delete, select-all, cancel and confirm views must exist in the layout, since they are
        // used without null checks; the last three start invisible until delete mode.
        deleteButton = rootView
                .findViewById(IdResources.tmgsFilterBtnDelete);
        deleteButton.setOnClickListener(this);

        selectAllText = (TextView) rootView.findViewById(IdResources.p4p_tmgs_options_delete_select_all);
        selectAllText.setOnClickListener(this);
        selectAllText.setVisibility(View.INVISIBLE);

        cancelButton = rootView.findViewById(IdResources.p4p_tmgs_options_delete_cancel);
        cancelButton.setOnClickListener(this);
        cancelButton.setVisibility(View.INVISIBLE);

        confirmButton = rootView.findViewById(IdResources.p4p_tmgs_options_delete_confirm);
        confirmButton.setOnClickListener(this);
        confirmButton.setVisibility(View.INVISIBLE);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers for result updates and reuses the manager's cached bookmarks result, if any,
        // instead of issuing a new query.
        EventBus.register("EV_QUERY_RESULT_SET_UPDATED", this);
        resultSet = TmgsManager.getInstance() != null ? TmgsManager.getInstance().getBookmarksResult() : null;

        if (resultSet != null && resultSet.getResultSet() != null) {
            // The resultSet field is already assigned, so showEmptyState sees the cached set
            // before the adapter receives it.
            showEmptyState(TmgsManager.getInstance().getHost().getItemStore().getAll().isEmpty());
            adapter.setResultSet(resultSet);
            // A filter carried by the cached result replaces sharedFilter so the controller shows
            // the filter that produced the list.
            if (resultSet.getResultSet().getFilter() != null) {
                sharedFilter = resultSet.getResultSet().getFilter();
                filterController.setFilter(sharedFilter, false);
            }
        } else
            showEmptyState(true);

        if (TmgsManager.getInstance() != null) {
            // The item store is cleared only after the emptiness checks above have read it.
            TmgsManager.getInstance().getHost().getItemStore().clear();
            // headerAnimator is created only for the smartphone layout and only after the
            // showEmptyState calls above, so on the first resume those calls leave the header
            // alone.
            if (TmgsManager.getInstance().getHost().isSmartphoneLayout())
                headerAnimator = CollapsingHeaderHelper.create((AppBarLayout) rootView.findViewById(IdResources.tmgsOptionsHeader));
        }
    }

    protected FilterDataSource createDataSource() {
        return new BookmarkDataSource();
    }

    @Override
    public Fragment asFragment() {
        return this;
    }

    /**
     * Leaves delete mode: the selection is dropped, the delete controls hide and the filter
     * buttons return.
     */
    protected void clearSelection() {
        filterActive = false;
        selectedItems.clear();
        invisibleViews(new View[]{selectAllText, confirmButton,
                cancelButton});
        showViewsById(rootView, new int[]{IdResources.tmgsFilterBtnDates,
                IdResources.tmgsFilterBtnIssues, IdResources.tmgsFilterBtnOptions,
                IdResources.tmgsFilterBtnDelete});
        adapter.notifyDataSetChanged();
    }

    /**
     * Confirm is enabled only while something is selected; the label reads "select all" while
     * fewer items are selected than listed, e.g. 2 of 5, and "unselect all" otherwise.
     */
    protected void updateSelectAllLabel() {
        if (resultSet != null && resultSet.getResultSet() != null && resultSet.getResultSet().getItems() != null) {
            confirmButton.setEnabled(selectedItems.size() > 0);

            if (selectedItems.size() < resultSet.getResultSet().getItems().size()) {
                selectAllText.setText(StringResourceIds.p4p_tmgs_select_all_issues);
            } else {
                selectAllText.setText(StringResourceIds.p4p_tmgs_unselect_all_issues);
            }
        } else {
            confirmButton.setEnabled(false);
            selectAllText.setText(StringResourceIds.p4p_tmgs_select_all_issues);
        }
    }

    /**
     * Dates and product groups come from a freshly built host default filter on each call, not
     * from the filter currently applied.
     */
    class BookmarkDataSource extends TmgsResultSource {

        @Override
        public Date getLatestDate() {
            return TmgsManager.getInstance().getHost().createDefaultFilter().getStartDate();
        }

        @Override
        public List<ProductGroup> getProductGroups() {
            return TmgsManager.getInstance().getHost().createDefaultFilter().getAllPdfGroups();
        }
    }

}
