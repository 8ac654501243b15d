/*
 * Lets the user search topics through the TmgsManager singleton, show the results in a
 * RecyclerView, and add or remove the typed phrase as a monitored topic with the theme switch.
 * runSearch asks the manager for a new query object and keeps it in searchResult. EventBus updates
 * for that same object then refill the adapter and switch the layout through updateViewState.
 * onCreateView wires every view before any text or search is set, and onResume registers for
 * events afterwards. The static currentFilter carries the chosen filter from one instance of this
 * fragment to the next.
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
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventReceiver;
import com.obnomex.uilib.CollapsingHeaderHelper;

import app.res.IdResources;
import app.res.LayoutResources;

public class TMGSSearchFragment extends AbstractFilterFragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, EventReceiver, TextView.OnEditorActionListener, TextWatcher, FilterController.FilterCallback {
    protected View backArrowButton;
    protected View searchButton;
    protected View clearButton;
    protected View switchBar;
    protected View infoText;
    protected View noResultsText;
    protected View topSeparator;

    protected SwitchCompat headersOnlySwitch;
    protected SwitchCompat themeSwitch;
    protected AppCompatEditText searchEdit;

    /**
     * The query whose results are shown; onEvent compares incoming queries to it by identity, and
     * it stays null until a search runs or onCreateView restores the manager's stored result.
     */
    protected TmgsSearchQuery searchResult;
    protected TmgsResultAdapter resultsAdapter;
    protected RecyclerView resultsList;
    protected FilterController filterController;
    protected View rootView;
    /**
     * Static, so a filter picked in one instance is the starting filter of every later instance;
     * onCreateView fills in the default only while it is still null.
     */
    protected static TMGSFilter currentFilter = null;
    protected CollapsingHeaderHelper optionsHeaderHelper;

    /**
     * Returns without doing anything when the host is offline or the text is not a valid query.
     * Otherwise the new query is stored in searchResult before refresh, so any
     * EV_QUERY_RESULT_SET_UPDATED raised for it is recognised in onEvent as the displayed one.
     */
    private void runSearch() {
        TmgsManager manager = TmgsManager.getInstance();
        if (manager.getHost().isOffline()) {
            return;
        }
        String query = searchEdit.getText().toString();
        if (!manager.isValidQuery(query)) {
            return;
        }
        searchResult = manager.searchTopic(query, filterController.getCurrentFilter());
        searchResult.refresh();

        // The keyboard is hidden only once a search has actually started; both early returns leave
        // it open.
        hideKeyboard(searchEdit);
        if (manager.shouldShowSearchInfo()) {
            showSearchInfoDialog();
        }
    }

    @Override
    public void onFilterChanged(TMGSFilter filter) {
        // On a read-only host no search runs, and the controller is set back to its current filter
        // if there is one.
        if (TmgsManager.getInstance().getHost().isOffline()) {
            if (filterController.getCurrentFilter() != null) {
                filterController.setFilter(filterController.getCurrentFilter(), false);
            }
            return;
        }
        // Stored in the shared static before searching, so a later-created fragment starts with
        // this filter.
        currentFilter = filter;
        runSearch();
    }

    /**
     * Returns false only while the fragment is inactive; every other event, whether handled or
     * not, is reported as consumed.
     */
    public boolean onEvent(String event, Object data) {
        if (!isActive()) {
            return false;
        }
        if (event.equals("EV_QUERY_RESULT_SET_UPDATED")) {
            TmgsSearchQuery query = (TmgsSearchQuery) data;
            // A query other than the displayed one only matters if it is a TOPIC_MONITOR_ADD. In
            // add-topic mode a loaded one closes the fragment through the back arrow, and an
            // unloaded one unchecks the theme switch without firing the listener. Any other
            // foreign query is consumed without touching the view.
            if (searchResult != query) {
                if (query.getQueryType() == TmgsSearchQuery.QueryType.TOPIC_MONITOR_ADD) {
                    if (getArguments().getBoolean("CALLED_TO_ADD_TOPIC")) {
                        if (query.isLoaded()) {
                            backArrowButton.performClick();
                            return true;
                        }
                    }
                    if (!query.isLoaded()) {
                        setThemeSwitchCheckedSilently(false);
                        return true;
                    }
                }
                return true;
            }
            // The result set has not arrived yet, so this returns before the adapter, the layout
            // or the theme switch are touched.
            if (searchResult.getResultSet() == null) {
                return true;
            }
            resultsAdapter.setResultSet(searchResult);
            updateViewState(false);
            // Scrolls to the top only for a first page, so later pages do not make the list jump.
            if (searchResult.getResultSet().isFirstPage()) {
                resultsList.smoothScrollToPosition(0);
            }
        }
        else if (!event.equals("EV_TOPIC_FOLDERS_UPDATED")) {
            return true;
        }
        updateThemeSwitch();
        return true;
    }

    /**
     * On smartphone layouts the dialog fragment replaces the fullscreen container as an ordinary
     * fragment; otherwise it is shown floating. Both use the same tag. Any Throwable is swallowed,
     * such as a null activity after detach or a commit after the state was saved.
     */
    public void showSearchInfoDialog() {
        try {
            FragmentManager fm = getActivity().getSupportFragmentManager();

            DialogFragment infoDialogFragment = new SearchInfoDialog();
            String tag = "TMGSSearchInfoDialogFragment";
            if (TmgsManager.getInstance().getHost().isSmartphoneLayout()) {
                FragmentTransaction tx = fm.beginTransaction();
                tx.replace(IdResources.p4p_tmgs_search_fragment_fullscreen_container, infoDialogFragment, tag);
                tx.commit();
            }
            else {
                infoDialogFragment.show(fm, tag);
            }
        } catch (Throwable t) {
            return;
        }
    }

    /**
     * Used to undo the user's flip when the add or delete is refused.
     */
    protected void toggleThemeSwitch() {
        setThemeSwitchCheckedSilently(!themeSwitch.isChecked());
    }

    /**
     * The listener is detached while the state is set, so a programmatic change never reaches
     * onCheckedChanged and adds or deletes a topic. It is always reattached to this fragment
     * afterwards.
     */
    private void setThemeSwitchCheckedSilently(boolean checked) {
        themeSwitch.setOnCheckedChangeListener(null);
        themeSwitch.setChecked(checked);
        themeSwitch.setOnCheckedChangeListener(this);
    }

    /**
     * Checks the switch exactly when the manager has a topic whose name equals the displayed
     * phrase; does nothing without a search result or a switch.
     */
    protected void updateThemeSwitch() {
        if (searchResult == null) {
            return;
        }
        String phrase = searchResult.getPhrase();
        boolean switchState = TmgsManager.getInstance().getTopicByName(phrase) != null;
        if (themeSwitch != null) {
            setThemeSwitchCheckedSilently(switchState);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * The switch follows the text as it is typed, so an existing topic name shows as checked
     * before any search. The clear button is visible only while the text is non-empty.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (themeSwitch != null && TmgsManager.getInstance() != null) {
            boolean isTopic = TmgsManager.getInstance().getTopicByName(s.toString()) != null;
            setThemeSwitchCheckedSilently(isTopic);
        }
        if (s != null && s.length() > 0) {
            clearButton.setVisibility(View.VISIBLE);
        }
        else {
            clearButton.setVisibility(View.GONE);
        }
    }

    /**
     * Chooses one of three layouts: initial (nothing searched), no results, and results. The
     * options header is expanded in the first two and collapsed in the last.
     */
    public void updateViewState(boolean initial) {
        if (initial) {
            noResultsText.setVisibility(View.GONE);
            infoText.setVisibility(View.VISIBLE);
            resultsList.setVisibility(View.INVISIBLE);

            if (switchBar != null) {
                switchBar.setVisibility(View.INVISIBLE);
            }
            else if (themeSwitch != null) {
                themeSwitch.setVisibility(View.INVISIBLE);
            }

            if (topSeparator != null) {
                topSeparator.setVisibility(View.INVISIBLE);
            }

            // In add-topic mode the filter options are replaced by the adding-topic text.
            if (getArguments().getBoolean("CALLED_TO_ADD_TOPIC")) {
                goneViewById(rootView, IdResources.tmgs_filter_opts_container);
                showViewById(rootView, IdResources.p4p_tmgs_adding_tm_text);
            }
            else {
                infoText.setVisibility(View.VISIBLE);
                goneViewById(rootView, IdResources.p4p_tmgs_adding_tm_text);
            }
            if (optionsHeaderHelper != null) {
                optionsHeaderHelper.setExpanded(true, true);
            }
        }
        else if (searchResult == null || searchResult.getResultSet() == null || searchResult.getResultSet().getItems().size() <= 0) {
            infoText.setVisibility(View.GONE);
            if (switchBar != null) {
                switchBar.setVisibility(View.VISIBLE);
                headersOnlySwitch.setVisibility(View.GONE);
            }
            else if (themeSwitch != null) {
                themeSwitch.setVisibility(View.VISIBLE);
            }
            noResultsText.setVisibility(View.VISIBLE);
            showViewById(rootView, IdResources.tmgs_filter_opts_container);
            goneViewById(rootView, IdResources.p4p_tmgs_adding_tm_text);
            if (optionsHeaderHelper != null) {
                optionsHeaderHelper.setExpanded(true, true);
            }
        }
        else {
            noResultsText.setVisibility(View.GONE);
            infoText.setVisibility(View.INVISIBLE);
            resultsList.setVisibility(View.VISIBLE);
            if (switchBar != null) {
                switchBar.setVisibility(View.VISIBLE);
                headersOnlySwitch.setVisibility(View.VISIBLE);
            }
            else if (themeSwitch != null) {
                themeSwitch.setVisibility(View.VISIBLE);
            }
            if (topSeparator != null) {
                topSeparator.setVisibility(View.VISIBLE);
            }
            showViewById(rootView, IdResources.tmgs_filter_opts_container);
            goneViewById(rootView, IdResources.p4p_tmgs_adding_tm_text);
            if (optionsHeaderHelper != null) {
                optionsHeaderHelper.setExpanded(false, true);
            }
        }
    }

    public Fragment asFragment() {
        return this;
    }

    public void onPanelClosed() {
        hideKeyboard(searchEdit);
    }

    /**
     * Refreshes the whole displayed query whatever the position is, and skips this while offline
     * or before any search.
     */
    public void onItemChanged(int position) {
        if (searchResult == null) {
            return;
        }
        TmgsManager manager = TmgsManager.getInstance();
        if (manager.getHost().isOffline()) {
            return;
        }
        searchResult.refresh();
    }

    /**
     * The headers-only switch toggles the adapter's compact rows. For the theme switch, being
     * offline or having invalid text reverts the flip silently. Otherwise the topic named by the
     * edit text (not the searched phrase) is added when checked and deleted when unchecked.
     */
    public void onCheckedChanged(CompoundButton button, boolean switchState) {
        if (button == headersOnlySwitch) {
            resultsAdapter.setCompact(switchState);
        } else if (button == themeSwitch) {
            String query = searchEdit.getText().toString();
            if (TmgsManager.getInstance().getHost().isOffline() || !TmgsManager.getInstance().isValidQuery(query)) {
                toggleThemeSwitch();
            }
            else if (themeSwitch.isChecked()) {
                TmgsManager.getInstance().addTopic(query);
            } else {
                TmgsManager.getInstance().deleteTopicByName(query);
            }
        }
    }

    /**
     * In add-topic mode, back also clears the manager's search, so the next onCreateView does not
     * restore it. Clear empties the text, and onTextChanged then hides the clear button and
     * re-syncs the switch.
     */
    public void onClick(View v) {
        if (v == backArrowButton) {
            TmgsManager.getInstance().getHost().hideSearchFragment(this, getP4PActivity());
            if (getArguments().getBoolean("CALLED_TO_ADD_TOPIC")) {
                TmgsManager.getInstance().clearSearch();
            }
            hideKeyboard(searchEdit);
        } else if (v == searchButton) {
            runSearch();
        } else if (v == clearButton) {
            searchEdit.setText("");
            searchEdit.performClick();
        }
    }

    /**
     * Default filter: every PDF group selected.
     */
    protected TMGSFilter createDefaultFilter() {
        TMGSFilter.Builder b = new TMGSFilter.Builder();
        b.selectAllPdfGroups();
        return b.build();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstState) {
        rootView = inflater.inflate(LayoutResources.p4p_tmgs_search_fragment, container, false);

        resultsAdapter = new TmgsResultAdapter(this);
        resultsList = rootView.findViewById(IdResources.tmgsRecyclerView);
        resultsList.setLayoutManager(new LinearLayoutManager(getContext()));
        resultsList.setAdapter(resultsAdapter);

        // The controller is created before the switches and edit text, so the filter is in place
        // before any search below can read it.
        filterController = new FilterController((ViewGroup)rootView, this);
        // Without a manager no default is built, and a null currentFilter is passed to setFilter.
        if (currentFilter == null && TmgsManager.getInstance() != null) {
            currentFilter = createDefaultFilter();
        }
        filterController.setFilter(currentFilter, false);

        headersOnlySwitch = rootView.findViewById(IdResources.tmgsHeadersOnlySwitch);
        if (headersOnlySwitch != null) {
            headersOnlySwitch.setOnCheckedChangeListener(this);
            resultsAdapter.setCompact(headersOnlySwitch.isChecked());
        }
        else {
            resultsAdapter.setCompact(false);
        }
        themeSwitch = rootView.findViewById(IdResources.tmgsSetThemeSwitch);
        if (themeSwitch != null && TmgsManager.getInstance() != null) {
            if (!TmgsManager.getInstance().getHost().isEnabled()) {
                themeSwitch.setVisibility(View.GONE);
                // Nulled when the host is disabled, so the null checks elsewhere treat the switch
                // as absent.
                themeSwitch = null;
            }
            else {
                themeSwitch.setOnCheckedChangeListener(this);
            }
        }

        backArrowButton = rootView.findViewById(IdResources.tmgsSearchBackArrowBtn);
        backArrowButton.setOnClickListener(this);
        searchButton = rootView.findViewById(IdResources.tmgsSearchActionBtn);
        searchButton.setOnClickListener(this);
        // The edit's listeners and clearButton are set up before the setText calls below, because
        // setText fires onTextChanged, which uses clearButton.
        searchEdit = rootView.findViewById(IdResources.tmgsSearchEdit);
        searchEdit.setOnEditorActionListener(this);
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEdit.addTextChangedListener(this);
        clearButton = rootView.findViewById(IdResources.tmgsSearchClearEditBtn);
        clearButton.setOnClickListener(this);
        switchBar = rootView.findViewById(IdResources.p4p_tmgs_search_switch_bar);
        topSeparator = rootView.findViewById(IdResources.tmgs_search_top_separator);
        infoText = rootView.findViewById(IdResources.p4p_tmgs_search_info_text);
        noResultsText = rootView.findViewById(IdResources.p4p_tmgs_no_results_text);

        // Add-topic mode, a missing manager or no stored result starts with an empty, focused
        // edit; otherwise the manager's last result is shown again.
        if (isCalledToAddTopic() || TmgsManager.getInstance() == null || TmgsManager.getInstance().getSearchResult() == null) {
            updateViewState(true);
            searchEdit.setText("");
            searchEdit.requestFocus();
        } else {
            searchResult = TmgsManager.getInstance().getSearchResult();
            searchEdit.setText(searchResult.getPhrase());
            updateViewState(false);
        }

        // A valid PHRASE_TO_FILL_IN argument starts a search at once, replacing any restored
        // result.
        String hintPhrase = getArguments().getString("PHRASE_TO_FILL_IN");
        if (TmgsManager.getInstance() != null && TmgsManager.getInstance().isValidQuery(hintPhrase)) {
            searchEdit.setText(hintPhrase);
            runSearch();
            hideKeyboard(searchEdit);
        }

        updateThemeSwitch();

        return rootView;
    }

    /**
     * Consumes only the IME search action; other actions go to default handling.
     */
    public boolean onEditorAction(TextView v, int actionID, KeyEvent e) {
        if (actionID == EditorInfo.IME_ACTION_SEARCH) {
            runSearch();
            return true;
        }
        return false;
    }

    /**
     * Registers for both events on each resume and pushes the kept result back into the adapter.
     * The header helper exists only on smartphone layouts and only from here on, so the
     * updateViewState calls in the first onCreateView skip header expansion.
     */
    public void onResume() {
        super.onResume();
        EventBus.register("EV_QUERY_RESULT_SET_UPDATED", this);
        EventBus.register("EV_TOPIC_FOLDERS_UPDATED", this);

        if (searchResult != null) {
            resultsAdapter.setResultSet(searchResult);
        }

        if (TmgsManager.getInstance() != null && TmgsManager.getInstance().getHost().isSmartphoneLayout()) {
            AppBarLayout optionsHeader = rootView.findViewById(IdResources.tmgsOptionsHeader);
            optionsHeaderHelper = CollapsingHeaderHelper.create(optionsHeader);
        }
    }

    protected boolean isCalledToAddTopic() {
        return getArguments().getBoolean("CALLED_TO_ADD_TOPIC");
    }

    /**
     * Only the displayed result's timestamp is saved.
     */
    public void onSaveInstanceState(Bundle state) {
        if (searchResult != null) {
            state.putLong("tmgsLastResultTs", searchResult.getTimestamp());
        }
    }
}
