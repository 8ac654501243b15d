/*
 * Shows topic-monitor results for the user's saved topics, with a horizontal topic strip, a filter
 * panel and a search box. onCreateView wires the result and topic adapters and the input
 * listeners. onResume registers for three events, restores the manager's last topic result and
 * topics, sends a fresh monitor request and sets the empty state. A monitor request builds a
 * TOPIC_MONITOR_GET query from the current filter and the adapter's topic list, and its timestamp
 * becomes lastResultTs, against which later folder updates from older queries are discarded.
 * Result events swap the adapter's data, while toggling a topic or changing the filter sends a new
 * request when online.
 */
package com.obnomex.p4p.tmgs;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.res.BoolResources;
import app.res.IdResources;
import app.res.LayoutResources;

import com.google.android.material.appbar.AppBarLayout;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventReceiver;
import com.obnomex.uilib.CollapsingHeaderHelper;

import java.util.List;

/**
 * Fragment showing TMGS (topics / monitor) results and allowing addition or deletion of topics
 **/
public class TopicMonitorFragment extends AbstractFilterFragment
        implements EventReceiver,FilterController.FilterCallback,View.OnClickListener, TextView.OnEditorActionListener, TextWatcher {

    /**
     * Latest loaded TOPIC_MONITOR_GET query; its result set feeds resultAdapter, and onItemChanged
     * asks it to refresh.
     */
    protected TmgsResultAdapter resultAdapter;
    protected TmgsSearchQuery currentResult;

    protected RecyclerView topicsRecycler;
    protected RecyclerView resultsRecycler;

    protected FilterController filterHelper;
    protected TopicFolderAdapter topicAdapter;
    protected View rootView;

    protected View noResultsView;

    protected View searchButton;
    protected View clearButton;
    protected AppCompatEditText searchEdit;

    protected CollapsingHeaderHelper headerBar;

    /**
     * Timestamp of the latest monitor request; folder updates from queries older than this are
     * ignored.
     */
    protected long lastResultTs = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutResources.p4p_tmgs_topic_monitor_fragment, container, false);
        boolean smartphoneLayout = getResources().getBoolean(BoolResources.tmgs_smartphone_layout);

        resultAdapter = new TmgsResultAdapter(TopicMonitorFragment.this);

        resultsRecycler = (RecyclerView) rootView.findViewById(IdResources.tmgsRecyclerView);

        resultsRecycler.setLayoutManager(new LinearLayoutManager(getContext()));

        resultsRecycler.setAdapter(resultAdapter);

        filterHelper = new FilterController((ViewGroup) rootView,this);

        // Results start in the full, non-compact layouts.
        resultAdapter.setCompact(false);

        topicsRecycler = (RecyclerView) rootView.findViewById(IdResources.tmgsTopicsRecyclerView);

        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        topicsRecycler.setLayoutManager(llm);

        topicAdapter = new TopicFolderAdapter(TopicMonitorFragment.this);
        topicsRecycler.setAdapter(topicAdapter);

        noResultsView = rootView.findViewById(IdResources.p4p_tmgs_no_results_text);

        searchButton = rootView.findViewById(IdResources.tmgsSearchActionBtn);
        searchButton.setOnClickListener(this);
        searchEdit = (AppCompatEditText) rootView.findViewById(IdResources.tmgsSearchEdit);
        searchEdit.setOnEditorActionListener(TopicMonitorFragment.this);
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEdit.addTextChangedListener(TopicMonitorFragment.this);
        clearButton = rootView.findViewById(IdResources.tmgsSearchClearEditBtn);
        clearButton.setOnClickListener(this);
        // The watcher is already attached, so this runs onTextChanged with empty text and hides
        // the clear button from the start.
        searchEdit.setText("");

        return rootView;
    }

    @Override
    public void onClick(View v) {
        if(v==searchButton){
            submitSearch();
        }
        else if(v==clearButton){
            // Emptying the field also hides the clear button through onTextChanged.
            searchEdit.setText("");
            searchEdit.performClick();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if(actionId==EditorInfo.IME_ACTION_SEARCH){
            submitSearch();
            return true;
        }
        return false;
    }

    private void requestTopicMonitor(){
        if(!TmgsManager.getInstance().getHost().isMonitorActive()){
            // Without an active monitor no query is sent at all.
            return; //should be active to allow request it
        }
        List<SearchPhrase> actTopics = topicAdapter.getTopics();
        // Until the adapter has received topics there is nothing to query.
        if(actTopics!=null){
            TmgsSearchQuery tmonitorResult = TmgsManager.getInstance().createTopicMonitorGet(filterHelper.getCurrentFilter(),actTopics);
            // Recording the timestamp before loading lets onEvent drop folder updates from any
            // earlier query.
            lastResultTs = tmonitorResult.getTimestamp();
            tmonitorResult.loadMore("TOPIC_MONITOR_GET");
            TmgsManager.getInstance().fetchNewHitsCount();
        }
    }

    @Override
    public void onFilterChanged(TMGSFilter newFilter) {
        // Offline, no request goes out; the current filter is put back into the panel so the shown
        // state matches it.
        if(!TmgsManager.getInstance().getHost().isOffline()) {
            requestTopicMonitor();
        }
        else {
            //redisplay current result screen
            if(filterHelper.getCurrentFilter()!=null){
                filterHelper.setFilter(filterHelper.getCurrentFilter(),false);
            }
        }
    }

    public void showResults(boolean noData){
        if(noData){
            // No topics at all: the results list and filter bars are hidden and the
            // add-first-topic container shows.
            noResultsView.setVisibility(View.GONE);
            resultsRecycler.setVisibility(View.INVISIBLE);
            invisibleViewsById(getView(),new int[]{IdResources.tmgs_filter_opts_container,IdResources.tmgs_tm_topics_bar,IdResources.p4p_tmgs_filters_separator});
            showViewById(getView(),IdResources.p4p_tmgs_add_first_tm_container);
            // headerBar exists only on smartphone layouts, where onResume creates it; elsewhere
            // the header step is skipped.
            if(headerBar==null) return;
            headerBar.setExpanded(true,true);
        }
        else if(currentResult==null || currentResult.getResultSet()==null || currentResult.getResultSet().getResults().size()==0){
            noResultsView.setVisibility(View.VISIBLE);
            showViewsById(getView(),new int[]{IdResources.tmgs_filter_opts_container,IdResources.tmgs_tm_topics_bar,IdResources.p4p_tmgs_filters_separator});
            invisibleViewById(getView(),IdResources.p4p_tmgs_add_first_tm_container);
            if(headerBar==null) return;
            headerBar.setExpanded(true,true);
        }
        else{
            // Results present: the list shows and the header collapses.
            noResultsView.setVisibility(View.GONE);
            resultsRecycler.setVisibility(View.VISIBLE);
            showViewsById(getView(),new int[]{IdResources.tmgs_filter_opts_container,IdResources.tmgs_tm_topics_bar,IdResources.p4p_tmgs_filters_separator});
            invisibleViewById(getView(),IdResources.p4p_tmgs_add_first_tm_container);
            if(headerBar==null) return;
            headerBar.setExpanded(false,true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Events are registered on every resume; onEvent also ignores them while the fragment is
        // inactive.
        EventBus.register("EV_QUERY_RESULT_SET_UPDATED",this);
        EventBus.register("EV_TOPIC_FOLDERS_UPDATED",this);
        EventBus.register("EV_TOPIC_FOLDERS_STATE_CHANGED",this);

        currentResult = TmgsManager.getInstance().getTopicResult();
        // Only a loaded query with a result set is shown at once, and its filter is copied into
        // the panel.
        if(currentResult!=null && currentResult.isLoaded() && currentResult.getResultSet()!=null){
            resultAdapter.setResultSet(currentResult);
            TMGSFilter useFilter = currentResult.getResultSet().getFilter();
            if(useFilter!=null){
                filterHelper.setFilter(useFilter,false);
            }
        }
        List<SearchPhrase> topics = TmgsManager.getInstance().getTopics();
        if(topics!=null) topicAdapter.setTopics(topics);

        // Must run after setTopics above, because it reads the topics from the adapter.
        requestTopicMonitor();//fetches most recent result, after that result will be shown

        boolean smartphoneLayout = TmgsManager.getInstance().getHost().isSmartphoneLayout();
        if(smartphoneLayout){
            headerBar = CollapsingHeaderHelper.create(((AppBarLayout)rootView.findViewById(IdResources.tmgsOptionsHeader)));
        }

        // Sets visibility from the manager's topic list, before the fresh result arrives.
        updateEmptyState();
    }

    protected void updateEmptyState(){
        List<SearchPhrase> topics = TmgsManager.getInstance().getTopics();
        boolean noData = topics==null || topics.size()==0;
        showResults(noData);
    }

    @Override
    public boolean onEvent(String evName, Object param) {
        // Events arriving while isActive() is false are left unhandled.
        if(!isActive()){
            return false;//not active right now
        }

        if(evName.equals("EV_QUERY_RESULT_SET_UPDATED")){
            TmgsSearchQuery query = (TmgsSearchQuery) param;
            // Other query types, such as BOOKMARKS_ORGANIZE, are acknowledged but ignored.
            if(query.getQueryType()!= TmgsSearchQuery.QueryType.TOPIC_MONITOR_GET){
                return true;//only process TopicMonitor spec query
            }
            if(query.isLoaded() && query.getResultSet()!=null){
                currentResult = query;
                resultAdapter.setResultSet(currentResult);
                showResults(false);
                // A first page scrolls the list back to the top; later pages leave the scroll
                // position alone.
                if(currentResult.getResultSet().isFirstPage()){
                    resultsRecycler.smoothScrollToPosition(0);
                }
                TMGSFilter resultFilter = currentResult.getResultSet().getFilter();
                // A query marked to persist filters does not push its filter back into the panel.
                if(!currentResult.isPersistFilters() && resultFilter!=null){
                    filterHelper.setFilter(resultFilter,false);
                }
            }
            else {
                //update folders as well, related to current query
                List<SearchPhrase> topics = TmgsManager.getInstance().getTopics();
                // A query that is not yet loaded only refreshes the topic strip and re-applies the
                // current result's filter.
                topicAdapter.setTopics(topics);
                //update filter as well
                TMGSFilter resultFilter = currentResult!=null && currentResult.getResultSet()!=null ? currentResult.getResultSet().getFilter() : null;
                if(resultFilter!=null){
                    filterHelper.setFilter(resultFilter,false);
                }
            }
        }
        else if(evName.equals("EV_TOPIC_FOLDERS_UPDATED")){
            TmgsSearchQuery query = (TmgsSearchQuery) param;
            // With lastResultTs at 1000, an update from a query stamped 900 is dropped.
            if(query.getTimestamp() <lastResultTs){
                return true; //don't care about this temp query anymore
            }
            //update folders
            List<SearchPhrase> topics = TmgsManager.getInstance().getTopics();
            topicAdapter.setTopics(topics);
        }
        else if(evName.equals("EV_TOPIC_FOLDERS_STATE_CHANGED")){
            //update query according new filter
            requestTopicMonitor();
            // Returns before updateEmptyState, so visibility stays as it was until the new result
            // arrives.
            return true;
        }
        else {
            // Any other event name is acknowledged without changes.
            return true;
        }

        // Runs after result and folder updates, recomputing visibility from the manager's topic
        // list.
        updateEmptyState();

        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        if(currentResult!=null) {
            // Only the current result's timestamp is stored, and only when a result exists.
            state.putLong("tmgsLastResultTs",currentResult.getTimestamp());
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The clear button shows only while the field holds text.
        int visibility = s!=null && s.length()>0 ? View.VISIBLE:View.GONE;
        clearButton.setVisibility(visibility);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    protected void submitSearch(){
        String searchText = searchEdit.getText().toString();
        // Invalid text, or valid text while offline, leaves everything unchanged; otherwise the
        // host receives the text and the keyboard is hidden.
        if(TmgsManager.getInstance().isValidQuery(searchText)) {
            if(TmgsManager.getInstance().getHost().isOffline()) {
                return;
            }
            else{
                TmgsManager.getInstance().getHost().setSearchText(searchText);
                hideKeyboard(searchEdit);
            }
        }
    }

    @Override
    public void onPanelClosed() {
        hideKeyboard(searchEdit);
    }

    @Override
    public void onItemChanged(int idx) {
        // Reached from TmgsResultAdapter when a new load-more row is bound; without a current
        // result or while offline nothing is requested.
        if(currentResult==null) return;
        if(TmgsManager.getInstance().getHost().isOffline()) return;
        currentResult.refresh();
    }

    @Override
    public Fragment asFragment() {
        // Lets shared code treat this filter host as a plain Fragment.
        return TopicMonitorFragment.this;
    }
}
