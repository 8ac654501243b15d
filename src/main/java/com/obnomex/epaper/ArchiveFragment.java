/*
 * Shows the archive screen with four exclusive tabs: newspaper issues, supplements from the access
 * region, brochures from the product catalog, and a bookmarks child fragment. Each tab except
 * bookmarks has its own date and group filter, held in static fields, restored from preferences,
 * and applied by refreshList when it rebuilds the recycler list. An edit mode swaps the filter
 * buttons for select-all, cancel and done buttons. Selections collect in two sets; on confirmation
 * they go to a background task that deletes issues, their bookmarks and brochures. A view-scoped
 * Bundle carries the active tab and edit mode across view recreation.
 */
package com.obnomex.epaper;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.catalog.product.BrochureProduct;
import app.brochures.catalog.product.ProductCatalog;
import app.catalog.product.ProductType;
import app.catalog.product.Publication;

import com.obnomex.epaper.access.AnalyticsTracker;
import com.obnomex.epaper.access.RegionAccess;
import com.obnomex.epaper.base.BaseNavFragment;
import com.obnomex.epaper.gui.DialogFactory;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.EntitlementStore;
import com.obnomex.p4p.model.EntitlementStore2;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.ProductGroup;
import com.obnomex.p4p.tmgs.FilterController;
import com.obnomex.p4p.tmgs.FilterDataProvider;
import com.obnomex.p4p.tmgs.TMGSBookmarkItem;
import com.obnomex.p4p.tmgs.TMGSFilter;
import com.obnomex.p4p.tmgs.TmgsManager;
import com.obnomex.util.DateUtils;
import com.obnomex.util.thumbs.ThumbsManager;
import com.branetra.epaper.levz.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class ArchiveFragment extends BaseNavFragment implements View.OnClickListener, EventReceiver, com.obnomex.p4p.DeleteIssuesTask.DeleteListener, FilterController.FilterCallback {
    /**
     * Both formats are static and shared by every instance; parseFormat reads the leading
     * yyyy-MM-dd part of a brochure validity string, and displayFormat renders it with a German
     * weekday abbreviation for the brochure cards.
     */
    private static SimpleDateFormat parseFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMAN);
    private static SimpleDateFormat displayFormat = new SimpleDateFormat("EE dd.MM.", Locale.GERMAN);
    /**
     * Built once in onCreateView from a string resource with the device locale, then reused by
     * every issue row's date text until the process ends.
     */
    static SimpleDateFormat dateFormat;
    /**
     * The three tab filters are static, so they outlive a single fragment instance; loadFilters
     * fills any that are null and onFilterChanged replaces the one for the active tab.
     */
    private static TMGSFilter zeitungFilter = null;
    private static TMGSFilter beilageFilter = null;
    private static TMGSFilter prospekteFilter = null;

    /**
     * Nothing in this class adds to this list; the brochure tab passes it to the issue adapter,
     * which leaves that adapter empty.
     */
    private final List<PdfDocument> allIssues = new ArrayList<>();
    // Views
    private View issuesButton;
    private View beilageButton;
    private View supplementsButton;
    private View merkzettelButton;
    private RecyclerView archiveRecyclerView;
    /**
     * Child fragment declared in the layout; its view is shown in place of the recycler when the
     * bookmarks tab is active.
     */
    private BookmarksFragment bookmarksFragment;

    private View emptyLayout;
    private TextView emptyInfoText;
    private View datesFilterButton;
    private View issuesFilterButton;
    private View optionsFilterButton;
    private View editButton;
    private View editCenteredButton;
    private View editCancelButton;
    private View editDoneButton;
    private View editSelectAllButton;

    // Data
    private FilterController filterController;
    private IssueAdapter issueAdapter;
    private IssueListAdapter brochureAdapter;
    /**
     * State captured in onDestroyView, while the fragment instance lives on, and read back by the
     * next onCreateView; it takes precedence over the system-saved bundle and is cleared once
     * applied.
     */
    private Bundle savedState = null;
    /**
     * Issues ticked for deletion in edit mode; the row holders test membership by document id, not
     * by object identity.
     */
    private HashSet<PdfDocument> selectedIssues = new HashSet<>();
    /**
     * Ids of brochures ticked for deletion; only BrochureViewHolder and select-all in the brochure
     * tab fill it.
     */
    private HashSet<Integer> selectedBrochureIds = new HashSet<>();

    private boolean reloadPending = false; // set by loadFilters(true); onResume then resets the bookmarks filter

    @Override
    public Fragment asFragment() {
        return this;
    }

    // Mirrors the dates button's bias around the issues button, or centers the options button
    private void updateFilterPosition() {
        // With the issues filter button gone only two buttons remain, so the options button is
        // centred at bias 0.5.
        if (issuesFilterButton.getVisibility() == View.GONE) {
            ConstraintLayout.LayoutParams optionsParams = (ConstraintLayout.LayoutParams) optionsFilterButton.getLayoutParams();
            optionsParams.horizontalBias = 0.5F;
            optionsFilterButton.setLayoutParams(optionsParams);
        } else {
            ConstraintLayout.LayoutParams datesParams = (ConstraintLayout.LayoutParams) datesFilterButton.getLayoutParams();
            ConstraintLayout.LayoutParams optionsParams = (ConstraintLayout.LayoutParams) optionsFilterButton.getLayoutParams();
            // Reflects the dates button through the issues button: with issues at 0.5 and dates at
            // 0.2 the options button gets 0.5 × 2 − 0.2 = 0.8.
            optionsParams.horizontalBias = ((ConstraintLayout.LayoutParams) issuesFilterButton.getLayoutParams()).horizontalBias * 2.0F - datesParams.horizontalBias;
            optionsFilterButton.setLayoutParams(optionsParams);
        }
        // Forces a new layout pass so the changed bias takes effect right away.
        optionsFilterButton.requestLayout();
    }

    /**
     * Finds the oldest release date among entitled issues for a tab (1 access region, 2 fallback
     * region, anything else all regions), starting from the current time, so with no documents it
     * returns now.
     */
    private Date earliestDate(int selectedTabId) {
        Date earliest = new Date();
        switch (selectedTabId) {
            // Access-region documents count only if getRelatedIssues returns a non-empty list; an
            // exception from that call skips the document without changing the result.
            case 1: {
                ProductGroup accessRegion = BaseApp.getInstance().getContentManager().getAccessRegion();
                if (accessRegion != null) {
                    Collection<PdfDocument> documents = App.getInstance().getEntitlementStore().getIssues(accessRegion, accessRegion.getDocuments(), true, null);
                    for (PdfDocument doc : documents) {
                        if (doc.getReleaseDate().before(earliest)) {
                            try {
                                List<PdfDocument> editions = BaseApp.getInstance().getContentManager().getRelatedIssues(doc);
                                if (editions != null && !editions.isEmpty())
                                    earliest = doc.getReleaseDate();
                            } catch (Throwable t) {
                            }
                        }
                    }
                }
                break;
            }
            // Same rule as case 1, but for the fallback region's documents.
            case 2: {
                ProductGroup fallbackRegion = BaseApp.getInstance().getContentManager().getFallbackRegion();
                if (fallbackRegion != null) {
                    Collection<PdfDocument> docs = App.getInstance().getEntitlementStore().getIssues(fallbackRegion, fallbackRegion.getDocuments(), true, null);
                    for (PdfDocument doc : docs) {
                        if (doc.getReleaseDate().before(earliest)) {
                            try {
                                List<PdfDocument> editions = BaseApp.getInstance().getContentManager().getRelatedIssues(doc);
                                if (editions != null && !editions.isEmpty())
                                    earliest = doc.getReleaseDate();
                            } catch (Throwable t) {
                            }
                        }
                    }
                }
                break;
            }
            // All regions with no related-issue check; null entries in the region list are
            // skipped.
            default: {
                List<ProductGroup> regions = BaseApp.getInstance().getContentManager().getRegions();
                for (ProductGroup g : regions) {
                    if (g != null) {
                        Collection<PdfDocument> docs = App.getInstance().getEntitlementStore().getIssues(g, g.getDocuments(), true, null);
                        for (PdfDocument doc : docs) {
                            if (doc.getReleaseDate().before(earliest))
                                earliest = doc.getReleaseDate();
                        }
                    }
                }
                break;
            }
        }
        // Used by loadFilters as the start date of a newly built default filter.
        return earliest;
    }

    /**
     * Clicking the tab that is already active returns at once, so the filter is not reapplied and
     * the list is not rebuilt.
     */
    private void selectSection(View btn) {
        if (btn.isActivated())
            return;
        // Exactly one tab button ends up activated; the other methods read the active tab from
        // these flags.
        issuesButton.setActivated(btn == issuesButton);
        beilageButton.setActivated(btn == beilageButton);
        supplementsButton.setActivated(btn == supplementsButton);
        merkzettelButton.setActivated(btn == merkzettelButton);

        if (btn == merkzettelButton) {
            bookmarksFragment.getView().setVisibility(View.VISIBLE);
            archiveRecyclerView.setVisibility(View.GONE);
        } else { // section == 0 || section == 1 || section == 2
            bookmarksFragment.getView().setVisibility(View.GONE);
            archiveRecyclerView.setVisibility(View.VISIBLE);
            // The issues filter button exists only on the issues tab; in edit mode it stays
            // INVISIBLE rather than GONE so the layout keeps its place.
            issuesFilterButton.setVisibility(btn == issuesButton ? (isEditMode() ? View.INVISIBLE : View.VISIBLE) : View.GONE);
            updateFilterPosition();
            // Hands the stored filter for the new tab to the controller without notifying, then
            // refreshList applies it.
            if (btn == issuesButton)
                filterController.setFilter(zeitungFilter, false);
            else if (btn == beilageButton)
                filterController.setFilter(beilageFilter, false);
            else if (btn == supplementsButton)
                filterController.setFilter(prospekteFilter, false);
            refreshList();
        }
        // Reapplies the current edit mode so the button visibilities fit the new tab, for example
        // hiding all filter buttons on the brochure tab.
        setEditMode(isEditMode());
    }

    /**
     * Writes the filter as JSON under the preference key of the active tab; on the bookmarks tab
     * no key matches, so apply writes nothing new.
     */
    private void saveFilter(TMGSFilter filterToSave) {
        String json = filterToSave.toJson().toString();
        SharedPreferences.Editor editor = App.getPreferencesEditor();
        // The key chosen here must match the one that loadFilters reads for the same tab.
        if (issuesButton.isActivated()) editor.putString("prefStoreFilterZeitung", json);
        else if (beilageButton.isActivated()) editor.putString("prefStoreFilterBeilage", json);
        else if (supplementsButton.isActivated()) editor.putString("prefStoreFilterProspekte", json);
        // apply commits to preferences asynchronously, without blocking the UI thread.
        editor.apply();
    }

    /**
     * Rebuilds the visible list from the active tab and the controller's current filter and
     * updates the empty-state hint.
     */
    private void refreshList() {
        // Before onResume creates the issue adapter, or before a filter is set, there is nothing
        // to show, so calls from onCreateView do nothing.
        if (issueAdapter == null || filterController.getCurrentFilter() == null)
            return;

        // The brochure tab swaps in the brochure adapter, created lazily and kept for later
        // visits, and ignores the date and group filter.
        if (supplementsButton.isActivated()) {
            if (brochureAdapter == null)
                brochureAdapter = new IssueListAdapter();
            archiveRecyclerView.setAdapter(brochureAdapter);

            // Passing the empty allIssues list clears the issue adapter, so select-all on this tab
            // adds no issues to the selection.
            issueAdapter.setIssues(allIssues);
            brochureAdapter.loadBrochures();

            emptyInfoText.setText(getString(R.string.archive_empty_prospekte));
            // The hint is shown whenever the catalog returned no brochures, and hidden otherwise.
            emptyLayout.setVisibility(brochureAdapter.getItemCount() <= 0 ? View.VISIBLE : View.GONE); // make visible when list is empty
        } else {
            // Every other tab, including bookmarks, whose recycler is hidden, uses the issue
            // adapter.
            archiveRecyclerView.setAdapter(issueAdapter);

            // Pdf groups
            List<Integer> selectedGroupIds = filterController.getCurrentFilter().getSelectedPdfGroupIds();

            // Date
            Date startDate = filterController.getCurrentFilter().getStartDate();
            Date endDate = filterController.getCurrentFilter().getEndDate();

            List<PdfDocument> issues = new ArrayList<>();

            EntitlementStore2 store = App.getInstance().getEntitlementStore();
            boolean updateEmptyHint = false;
            // Issues tab: entitled issues of every region whose group id the filter has selected,
            // within the date range.
            if (issuesButton.isActivated()) {
                List<ProductGroup> regions = new ArrayList<>();
                if (BaseApp.getInstance().getContentManager().getRegions() != null)
                    regions.addAll(BaseApp.getInstance().getContentManager().getRegions());

                for (ProductGroup region : regions) {
                    if (region != null) {
                        // A region is skipped unless its group id is in the filter's selected
                        // list, so an empty selection yields no issues.
                        if (!selectedGroupIds.contains(region.getGroupId()))
                            continue;
                        Collection<PdfDocument> docs = store.getIssues(region, region.getDocuments(), true, null);
                        for (PdfDocument doc : docs) {
                            // Both range ends are inclusive: an issue released exactly on the
                            // start or end date is kept, anything before or after is dropped.
                            if (doc.getReleaseDate().before(startDate) || doc.getReleaseDate().after(endDate))
                                continue;
                            issues.add(doc);
                        }
                    }
                }

                // The hint is updated only for the issues and supplements tabs; on the bookmarks
                // tab it keeps its last state.
                updateEmptyHint = true;
            } else if (beilageButton.isActivated()) {
                // Only one region
                ProductGroup region = BaseApp.getInstance().getContentManager().getAccessRegion();
                // Supplements tab: only the access region, and only documents for which
                // getRelatedIssues returns a non-empty list without throwing.
                if (region != null) {
                    Collection<PdfDocument> docs = store.getIssues(region, region.getDocuments(), true, null);
                    for (PdfDocument doc : docs) {
                        if (doc.getReleaseDate().before(startDate) || doc.getReleaseDate().after(endDate))
                            continue;
                        try {
                            List<PdfDocument> related = BaseApp.getInstance().getContentManager().getRelatedIssues(doc);
                            // A null or empty related list, or an exception, drops the document
                            // just as in earliestDate case 1.
                            if (related == null || related.isEmpty())
                                continue;
                        } catch (Throwable e) {
                            continue;
                        }
                        issues.add(doc);
                    }
                }

                updateEmptyHint = true;
            }
            // setIssues applies the filter option and sorting, so the count tested below is the
            // number of rows actually shown.
            issueAdapter.setIssues(issues);
            // The hint text is set together with the visibility because the brochure tab writes a
            // different text into the same view.
            if (updateEmptyHint) {
                if (issueAdapter.getItemCount() == 0) {
                    emptyLayout.setVisibility(View.VISIBLE);
                    emptyInfoText.setText(getString(R.string.archive_empty));
                } else
                    emptyLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Records the active tab as 0 to 3 (issues, supplements, brochures, bookmarks) plus the edit
     * flag; with no tab active no section is stored and restore falls back to 0.
     */
    private Bundle createState() {
        Bundle res = new Bundle();
        // These numbers must match the switch in onCreateView.
        if (issuesButton.isActivated()) res.putInt("section", 0);
        else if (beilageButton.isActivated()) res.putInt("section", 1);
        else if (supplementsButton.isActivated()) res.putInt("section", 2);
        else if (merkzettelButton.isActivated()) res.putInt("section", 3);
        res.putBoolean("editMode", isEditMode());
        return res;
    }

    /**
     * Inflates the layout, binds buttons, builds the filter controller with its data provider,
     * loads the filters, then restores tab and edit mode. refreshList does nothing here on first
     * creation because the adapter comes only in onResume.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The static format is created only once, so a locale change later in the process does not
        // affect it.
        if (dateFormat == null)
            dateFormat = new SimpleDateFormat(getString(R.string.archive_date_format), Locale.getDefault());

        View res = inflater.inflate(R.layout.archive_fragment, container, false);
        {
            issuesButton = res.findViewById(R.id.archive_issuesButton);
            issuesButton.setOnClickListener(this);
            beilageButton = res.findViewById(R.id.archive_beilageButton);
            beilageButton.setOnClickListener(this);
            supplementsButton = res.findViewById(R.id.archive_supplementsButton);
            supplementsButton.setOnClickListener(this);
            merkzettelButton = res.findViewById(R.id.archive_merkzettelButton);
            merkzettelButton.setOnClickListener(this);

            archiveRecyclerView = res.findViewById(R.id.archive_archiveRecyclerView);

            bookmarksFragment = (BookmarksFragment) getChildFragmentManager().findFragmentById(R.id.archive_merkzettelFragment);

            emptyLayout = res.findViewById(R.id.archive_emptyLayout);
            emptyInfoText = res.findViewById(R.id.archive_emptyLayout_infoText);
            datesFilterButton = res.findViewById(R.id.tmgsFilterBtnDates);
            issuesFilterButton = res.findViewById(R.id.tmgsFilterBtnIssues);
            optionsFilterButton = res.findViewById(R.id.tmgsFilterBtnOptions);

            editButton = res.findViewById(R.id.archive_editButton);
            editButton.setOnClickListener(this);
            editCenteredButton = res.findViewById(R.id.archive_editButton_centered);
            editCenteredButton.setOnClickListener(this);
            editCancelButton = res.findViewById(R.id.archive_editCancelButton);
            editCancelButton.setOnClickListener(this);
            editDoneButton = res.findViewById(R.id.archive_editDoneButton);
            editDoneButton.setOnClickListener(this);
            editSelectAllButton = res.findViewById(R.id.archive_editSelectAllButton);
            editSelectAllButton.setOnClickListener(this);

            // The controller must exist before loadFilters and selectSection, since selectSection
            // sets its filter.
            filterController = new FilterController((ViewGroup) res, this);

            // supplies dates and groups to the filter widget
            filterController.setDataProvider(new FilterDataProvider() {

                // The default start of the date range comes from the host configuration of the
                // TmgsManager singleton.
                @Override
                public Date getDefaultStartDate() {
                    return TmgsManager.getInstance().getHost().getStartDate();
                }

                // Oldest release date of entitled issues across all regions, starting from now,
                // the same as earliestDate's default case; unlike that method, it does not check
                // the region list for null.
                @Override
                public Date getEarliestDate() {
                    Date earliest = new Date();
                    List<ProductGroup> regions = BaseApp.getInstance().getContentManager().getRegions();
                    for (ProductGroup g : regions) {
                        if (g != null) {
                            Collection<PdfDocument> docs = App.getInstance().getEntitlementStore().getIssues(g, g.getDocuments(), true, null);
                            for (PdfDocument doc : docs) {
                                if (doc.getReleaseDate().before(earliest))
                                    earliest = doc.getReleaseDate();
                            }
                        }
                    }
                    return earliest;
                }

                @Override
                public List<ProductGroup> getPdfGroups() {
                    return BaseApp.getInstance().getContentManager().getRegions();
                }

                // The host's range limit serves as the filter key.
                @Override
                public String getFilterKey() {
                    return TmgsManager.getInstance().getHost().getRangeLimit();
                }
            });

            // load filters
            loadFilters(false);

            // restore tab and edit mode
            if (savedInstanceState != null && savedState == null)
                savedState = savedInstanceState.getBundle("savedBundle");

            // Values other than 0 to 3 select no tab, and onResume later falls back to the issues
            // tab.
            if (savedState != null) {
                switch (savedState.getInt("section", 0)) {
                    case 0: {
                        selectSection(issuesButton);
                        break;
                    }
                    case 1: {
                        selectSection(beilageButton);
                        break;
                    }
                    case 2: {
                        selectSection(supplementsButton);
                        break;
                    }
                    case 3: {
                        selectSection(merkzettelButton);
                        break;
                    }
                }
                // The edit mode is restored after the tab so setEditMode sees the right active
                // tab.
                setEditMode(savedState.getBoolean("editMode", false));
            } else {
                setEditMode(false);
            }
            // Cleared so a later restore does not reuse stale state; onSaveInstanceState then
            // builds fresh state from the views.
            savedState = null;
        }
        return res;
    }

    /**
     * The views are still readable here, so the tab and edit mode are captured for the next
     * onCreateView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Holds the state while the instance lives without a view, for example on the back stack.
        savedState = createState();
    }

    /**
     * Creates the adapter, handles a pending navigation request, ensures a tab is active,
     * subscribes to events and refreshes the list.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The adapter is kept across view recreation, so only the first resume creates it.
        if (issueAdapter == null)
            issueAdapter = new IssueAdapter();
        if (archiveRecyclerView.getAdapter() == null)
            archiveRecyclerView.setAdapter(issueAdapter);
        // An extraAction of showMerkzettel opens the bookmarks tab and showArchive opens the
        // issues tab; any other value is ignored.
        if (getArguments() != null && getArguments().getString("extraAction") != null) {
            if (getArguments().getString("extraAction").equals("showMerkzettel"))
                selectSection(merkzettelButton);
            else if (getArguments().getString("extraAction").equals("showArchive"))
                selectSection(issuesButton);
            // The action is removed so it fires only once and does not override a tab the user
            // chooses later.
            getArguments().remove("extraAction");
        }
        // Without a restored or requested tab, the issues tab is the default.
        if (!issuesButton.isActivated() && !beilageButton.isActivated() && !supplementsButton.isActivated() && !merkzettelButton.isActivated()) {
            selectSection(issuesButton);
        }

        // The fragment subscribes to four events on each resume; onEvent reacts to three of them.
        EventBus.register("evAppInitDone", this);
        EventBus.register("evArchivDeleteTaskDone", this);
        EventBus.register("evOldIssuesAutoDeleteTaskDone", this);
        EventBus.register("evDocAccessUpdated", this);
        refreshList();

        if (reloadPending && bookmarksFragment != null)
            bookmarksFragment.setFilter(new TMGSFilter.Builder().build()); // reset the bookmarks filter
        reloadPending = false;
    }

    /**
     * Uses the state captured in onDestroyView if the view is already gone; otherwise reads the
     * live views.
     */
    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // The key must match the one onCreateView reads from savedInstanceState.
        out.putBundle("savedBundle", savedState != null ? savedState : createState());
    }

    /**
     * Handles a navigation request while the view is visible; otherwise the arguments wait for
     * onResume.
     */
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Checking getView and isVisible keeps selectSection from touching views that are not
        // there.
        if (getView() != null && isVisible() && args != null && args.getString("extraAction") != null) {
            if (args.getString("extraAction").equals("showMerkzettel"))
                selectSection(merkzettelButton);
            else if (args.getString("extraAction").equals("showArchive"))
                selectSection(issuesButton);
            getArguments().remove("extraAction");
        }
    }

    /**
     * Returns false when the fragment is not attached; otherwise refreshes on document access and
     * deletion events.
     */
    @Override
    public boolean onEvent(String event, Object data) {
        boolean needUpdate = false;
        // Detached fragments may have no views or context, so nothing is touched.
        if (!isAdded())
            return needUpdate;

        if (event.equals("evDocAccessUpdated") || event.equals("evArchivDeleteTaskDone") || event.equals("evOldIssuesAutoDeleteTaskDone")) {
            refreshList();
        }
        // evAppInitDone causes no refresh and only reaches this return value, which is true only
        // while the fragment is resumed and visible.
        return isResumed() && isVisible();
    }

    @Override
    public void onPanelClosed() {

    }

    /**
     * Routes tab clicks to selectSection and edit-bar clicks to the edit mode and deletion logic.
     */
    @Override
    public void onClick(View v) {
        if (v == issuesButton)
            selectSection(v);
        else if (v == beilageButton)
            selectSection(v);
        else if (v == supplementsButton)
            selectSection(v);
        else if (v == merkzettelButton)
            selectSection(v);

        else if (v == editButton || v == editCenteredButton) {
            // Entering edit mode starts from an empty selection; both adapters rebind so rows show
            // their checkboxes.
            selectedIssues.clear();
            selectedBrochureIds.clear();
            setEditMode(true);
            issueAdapter.notifyDataSetChanged();
            if (brochureAdapter != null)
                brochureAdapter.notifyDataSetChanged();
            // The tracking category follows the tab, bookmarks or own issues.
            BaseApp.getInstance().getTracker().trackEvent("buttonClick", isBookmarksSection() ? "Merkzettel" : "Meine Ausgaben", "Bearbeiten", null);
        } else if (v == editCancelButton) {
            selectedIssues.clear();
            selectedBrochureIds.clear();
            setEditMode(false);
            issueAdapter.notifyDataSetChanged();
            if (brochureAdapter != null)
                brochureAdapter.notifyDataSetChanged();
        } else if (v == editDoneButton) {
            // With nothing selected, Done just leaves edit mode, as in the else branch.
            if (selectedIssues.size() > 0 || selectedBrochureIds.size() > 0) {
                DialogFactory.AlertBuilder builder = BaseApp.getInstance().getGuiManager().createDialog(R.string.archive_edit_question);
                builder.setNeutral(getString(R.string.nein), new Runnable() {
                    @Override
                    public void run() {
                        // Cancel edit mode
                        selectedIssues.clear();
                        selectedBrochureIds.clear();
                        setEditMode(false);
                        // Reload data to reset lists
                        issueAdapter.notifyDataSetChanged();
                        if (brochureAdapter != null)
                            brochureAdapter.notifyDataSetChanged();
                    }
                });
                builder.setPositive(getString(R.string.ja), new Runnable() {
                    @Override
                    public void run() {
                        // Builds a tracking string from the selected issues, for example two
                        // issues named A and B give "A|B"; selected brochures are not part of it.
                        List<String> issues = new ArrayList<>();
                        Iterator<PdfDocument> it = selectedIssues.iterator();
                        while (it.hasNext()) {
                            PdfDocument issue = it.next();
                            issues.add(AnalyticsTracker.getTrackingName(issue));
                        }
                        String trackingString = TextUtils.join("|", issues);

                        // The task gets its own copy of selectedBrochureIds, so that set may
                        // change while the brochure deletion runs.
                        DeleteIssuesTask task = new DeleteIssuesTask(selectedIssues, new ArrayList<>(selectedBrochureIds), ArchiveFragment.this, true);
                        // removeDownload is true, so the base task also removes the downloaded
                        // files; onDeleteFinished ends edit mode when it completes.
                        task.execute((Void) null);

                        BaseApp.getInstance().getTracker().trackEvent("buttonClick", isBookmarksSection() ? "Merkzettel" : "Meine Ausgaben", "Löschen", trackingString);
                    }
                });
                builder.show(getActivity());
            } else { // No Issues selected, leave edit mode
                selectedIssues.clear();
                selectedBrochureIds.clear();
                setEditMode(false);
                issueAdapter.notifyDataSetChanged();
                if (brochureAdapter != null)
                    brochureAdapter.notifyDataSetChanged();
            }
        } else if (v == editSelectAllButton) {
            // Select all replaces the selection with every issue the adapter shows, after
            // filtering.
            selectedIssues.clear();
            selectedIssues.addAll(issueAdapter.issues);
            issueAdapter.notifyDataSetChanged();

            // Brochures are only added on the brochure tab, even though the brochure adapter may
            // still hold a list from an earlier visit.
            if (brochureAdapter != null && supplementsButton.isActivated()) {
                selectedBrochureIds.clear();
                for (BrochureProduct issue : brochureAdapter.brochures)
                    selectedBrochureIds.add(issue.getId());
                brochureAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onDeleteStart(com.obnomex.p4p.DeleteIssuesTask task) {

    }

    /**
     * Runs when the delete task reports completion; it leaves edit mode and rebinds the issue
     * rows, while the refreshed list comes from the deletion events in onEvent.
     */
    @Override
    public void onDeleteFinished(com.obnomex.p4p.DeleteIssuesTask task) {
        selectedIssues.clear();
        setEditMode(false);
        issueAdapter.notifyDataSetChanged();
    }

    /**
     * In edit mode the normal controls become INVISIBLE so they keep their layout space, and done,
     * cancel and select-all become VISIBLE; outside edit mode it is the reverse.
     */
    public void setEditMode(boolean editMode) {
        // For example with editMode true, visibleModeActive is INVISIBLE and visibleModeInactive
        // is VISIBLE.
        int visibleModeActive = editMode ? View.INVISIBLE : View.VISIBLE;
        int visibleModeInactive = !editMode ? View.INVISIBLE : View.VISIBLE;
        // On the brochure tab the filter buttons and the normal edit button are always GONE; only
        // the centred edit button is shown.
        if (supplementsButton.isActivated()) {
            editCenteredButton.setVisibility(visibleModeActive);
            datesFilterButton.setVisibility(View.GONE);
            issuesFilterButton.setVisibility(View.GONE);
            optionsFilterButton.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
        } else {
            editButton.setVisibility(visibleModeActive);
            editCenteredButton.setVisibility(View.GONE);
            datesFilterButton.setVisibility(visibleModeActive);
            issuesFilterButton.setVisibility(issuesButton.isActivated() ? visibleModeActive : View.GONE);
            optionsFilterButton.setVisibility(visibleModeActive);
        }
        // The visibility of editDoneButton is also the only record of the edit mode, which
        // isEditMode reads back.
        editDoneButton.setVisibility(visibleModeInactive);
        editCancelButton.setVisibility(visibleModeInactive);
        editSelectAllButton.setVisibility(visibleModeInactive);
        updateFilterPosition();
    }

    /**
     * Edit mode is derived from a view, so it is only meaningful after setEditMode has run once on
     * the current view.
     */
    public boolean isEditMode() {
        return editDoneButton.getVisibility() == View.VISIBLE;
    }

    /**
     * Stores the new filter in the static slot of the active tab, persists it if the user opted
     * in, asks once whether to opt in, and rebuilds the list.
     */
    @Override
    public void onFilterChanged(TMGSFilter filter) {
        // On the bookmarks tab no slot matches and the filter is not stored.
        if (issuesButton.isActivated())
            zeitungFilter = filter;
        else if (beilageButton.isActivated())
            beilageFilter = filter;
        else if (supplementsButton.isActivated())
            prospekteFilter = filter;

        boolean doSave = App.getAppPreferences().getBoolean("prefStoreFilter", false);

        // When storing is off and the question has never been shown, the dialog is shown;
        // answering yes turns storing on and saves this filter.
        if (!doSave && !App.getAppPreferences().getBoolean("prefStoreFilterPopupShowed", false)) {
            final SharedPreferences.Editor editor = App.getPreferencesEditor();
            DialogFactory.AlertBuilder builder = BaseApp.getInstance().getGuiManager().createDialog(R.string.storeFilter_popupMsg);
            builder.setTitleRes(R.string.storeFilter_popupTitle);
            builder.setNeutral(getString(R.string.nein), null);
            builder.setPositive(getString(R.string.ja), new Runnable() {
                @Override
                public void run() {
                    editor.putBoolean("prefStoreFilter", true);
                    editor.apply();
                    saveFilter(filter);
                }
            });
            builder.show(getActivity());

            // The question is marked as shown at once, whatever the answer, so it is offered only
            // one time.
            editor.putBoolean("prefStoreFilterPopupShowed", true);
            editor.apply();
        } else if (doSave) {
            saveFilter(filter);
        }

        // The list is rebuilt right away, independent of the dialog.
        refreshList();
    }

    /**
     * Fills the three tab filters from preferences or from defaults; with true it first discards
     * all three and asks onResume to reset the bookmarks filter.
     */
    public void loadFilters(boolean includeBookmarksFilter) {
        // Without true, filters already in the static fields are kept unless stored copies exist,
        // since stored JSON overwrites them.
        if (includeBookmarksFilter) {
            zeitungFilter = null;
            beilageFilter = null;
            prospekteFilter = null;
        }

        // Stored filters are read only while the user has opted in to storing them.
        if (App.getAppPreferences().getBoolean("prefStoreFilter", false)) {
            String json = App.getAppPreferences().getString("prefStoreFilterZeitung", null);
            if (json != null) {
                try {
                    JSONObject obj = new JSONObject(json);
                    zeitungFilter = new TMGSFilter(obj);
                } catch (Throwable t) {
                }
            }
            json = App.getAppPreferences().getString("prefStoreFilterBeilage", null);
            if (json != null) {
                try {
                    JSONObject obj = new JSONObject(json);
                    beilageFilter = new TMGSFilter(obj);
                } catch (Throwable t) {
                }
            }
            json = App.getAppPreferences().getString("prefStoreFilterProspekte", null);
            if (json != null) {
                try {
                    JSONObject obj = new JSONObject(json);
                    prospekteFilter = new TMGSFilter(obj);
                } catch (Throwable t) {
                }
            }
        }

        // Default issues filter: start at the oldest entitled issue across all regions, then
        // resetDates on the builder.
        if (zeitungFilter == null) {
            TMGSFilter.Builder builder = new TMGSFilter.Builder();
            builder.setStartDate(earliestDate(0));
            builder.resetDates();
            zeitungFilter = builder.build();
        }

        // Default supplements filter: the earliest date is used only if the access region has
        // documents; otherwise the builder's own defaults apply.
        if (beilageFilter == null) {
            PdfDocument firstIssue = null;
            ProductGroup accessRegion;
            // The last document serves only as an existence check; its value is not used further.
            if (BaseApp.getInstance().getContentManager() != null && (accessRegion = BaseApp.getInstance().getContentManager().getAccessRegion()) != null && accessRegion.getDocuments() != null && accessRegion.getDocuments().size() > 0)
                firstIssue = accessRegion.getDocuments().lastElement();
            TMGSFilter.Builder builder = new TMGSFilter.Builder();
            // earliestDate(1) can still return now if no document has related issues.
            if (firstIssue != null) {
                builder.setStartDate(earliestDate(1));
                builder.resetDates();
            }
            beilageFilter = builder.build();
        }

        if (prospekteFilter == null) {
            PdfDocument firstIssue = null;
            ProductGroup fallbackRegion;
            if (BaseApp.getInstance().getContentManager() != null && (fallbackRegion = BaseApp.getInstance().getContentManager().getFallbackRegion()) != null && fallbackRegion.getDocuments() != null && fallbackRegion.getDocuments().size() > 0)
                firstIssue = fallbackRegion.getDocuments().lastElement();
            TMGSFilter.Builder builder = new TMGSFilter.Builder();
            if (firstIssue != null) {
                builder.setStartDate(earliestDate(2));
                builder.resetDates();
            }
            prospekteFilter = builder.build();
        }

        // The flag makes the next onResume give the bookmarks fragment an empty filter.
        if (includeBookmarksFilter)
            reloadPending = true;
    }

    /**
     * Safe to call before the view exists, when the button field is still null.
     */
    public boolean isBookmarksSection() {
        if (merkzettelButton != null && merkzettelButton.isActivated())
            return true;
        return false;
    }

    /**
     * Extends the base delete task: after the base work it removes bookmarks of the deleted issues
     * and deletes the given brochures from the product catalog.
     */
    public static class DeleteIssuesTask extends com.obnomex.p4p.DeleteIssuesTask {
        Collection<Integer> brochureIds;

        /**
         * brochureIds is iterated in the background, so the caller passes its own list.
         */
        public DeleteIssuesTask(Collection<PdfDocument> issues, Collection<Integer> brochureIds, DeleteListener listener, boolean removeDownload) {
            super(issues, listener, removeDownload);
            this.brochureIds = brochureIds;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The base deletion runs first, before bookmarks and brochures.
            super.doInBackground(voids);
            if (issues != null) {
                boolean didRemoveBookmark = false;
                // Each issue is handled in its own try, so an error for one issue does not stop
                // the rest.
                for (int i = 0; i < issues.size(); i++) {
                    try {
                        PdfDocument issue = issues.get(i);
                        List<TMGSBookmarkItem> bookmarks = BaseApp.getInstance().getTmgsSession().getItemStore().getAll();
                        if (bookmarks != null && bookmarks.size() > 0) {
                            for (TMGSBookmarkItem item : bookmarks) {
                                // Bookmarks and issues are matched by numeric id.
                                if (item.getId() == issue.getId())
                                    didRemoveBookmark = didRemoveBookmark | BaseApp.getInstance().getTmgsSession().getItemStore().removeItem(item);
                            }
                        }
                    } catch (Throwable e) {

                    }
                }
                if (didRemoveBookmark)
                    BaseApp.getInstance().getTmgsSession().getItemStore().clear();
            }
            // The whole brochure loop shares one try, so the first brochure that throws ends the
            // loop and the rest are not attempted.
            try {
                final ProductCatalog catalog = ProductCatalog.getInstance();
                for (Integer brochureId : brochureIds) {
                    catalog.deleteBrochure(App.getInstance(), brochureId);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    // Classes

    // List adapter
    private class IssueAdapter extends RecyclerView.Adapter<IssueViewHolder> {
        /**
         * Always replaced as a whole by setIssues; select-all reads it directly.
         */
        private List<PdfDocument> issues = new ArrayList<PdfDocument>();

        /**
         * Stable ids come from document ids, so the RecyclerView can match rows across data
         * changes.
         */
        public IssueAdapter() {
            super();
            setHasStableIds(true);
        }

        /**
         * Filters by the option of the controller's current filter, sorts newest day first and
         * replaces the list; null or empty input gives an empty list.
         */
        public void setIssues(List<PdfDocument> issues) {
            List<PdfDocument> filteredIssues = new ArrayList<>();
            // An option other than the three handled ones also leaves the list empty.
            if (issues != null && issues.size() > 0) { // Filter
                TMGSFilter.FilterOption filterOption = filterController.getCurrentFilter().getFilterOption();
                if (filterOption == TMGSFilter.FilterOption.ALL_ISSUES)
                    filteredIssues.addAll(issues);
                else if (filterOption == TMGSFilter.FilterOption.ACCESSIBLE_ISSUES) {
                    EntitlementStore store = App.getInstance().getPurchaseStore();
                    // Accessible
                    for (PdfDocument issue : issues) {
                        if (store.isEntitled(issue) || issue.isDefaultProductActive())
                            filteredIssues.add(issue);
                    }
                } else if (filterOption == TMGSFilter.FilterOption.DOWNLOADED_ISSUES) {
                    // Downloaded
                    for (PdfDocument issue : issues) {
                        // A download client state other than 0 counts as downloaded here.
                        if (App.getInstance().getDownloadClient(issue).getState() != 0)
                            filteredIssues.add(issue);
                    }
                }
            }
            // Sort
            Collections.sort(filteredIssues, new Comparator<PdfDocument>() {
                RegionAccess regionAccess;

                @Override
                public int compare(PdfDocument o1, PdfDocument o2) {
                    // Compares o2 with o1 at the start of the day, so later days come first and
                    // times within a day are ignored.
                    int res = DateUtils.startOfDay(o2.getReleaseDate()).compareTo(DateUtils.startOfDay(o1.getReleaseDate()));
                    if (res == 0) { // Same day: current region first, then by group name
                        // The region lookup is fetched once per comparator and reused for the rest
                        // of the sort.
                        if (regionAccess == null)
                            regionAccess = BaseApp.getInstance().getContentManager();
                        boolean current1 = regionAccess.isCurrentRegion(o1.getGroup());
                        boolean current2 = regionAccess.isCurrentRegion(o2.getGroup());
                        if (current1 && !current2)
                            res = -1;
                        else if (current2 && !current1)
                            res = 1;
                        else
                            res = o1.getGroup().getName().compareTo(o2.getGroup().getName());
                    }
                    return res;
                }
            });

            // The new list replaces the old one before notifying, so all rows rebind against it.
            this.issues = filteredIssues;
            notifyDataSetChanged();
        }

        /**
         * Out-of-range positions return null rather than throwing.
         */
        public PdfDocument getIssue(int pos) {
            if (pos >= 0 && pos < issues.size())
                return issues.get(pos);
            return null;
        }

        /**
         * The view type is the layout id itself; issues from the access or fallback region use the
         * supplement card.
         */
        @Override
        public synchronized int getItemViewType(int position) {
            PdfDocument issue = getIssue(position);
            if (issue != null && (BaseApp.getInstance().getContentManager().isAccessRegion(issue.getGroup()) || BaseApp.getInstance().getContentManager().isFallbackRegion(issue.getGroup())))
                return R.layout.archive_beilage_item;
            return R.layout.archive_item;
        }

        /**
         * Counts the filtered list, not the input.
         */
        @Override
        public int getItemCount() {
            return issues.size();
        }

        /**
         * Must match the stable-id setting in the constructor; a missing issue reports NO_ID.
         */
        @Override
        public long getItemId(int position) {
            PdfDocument issue = getIssue(position);
            if (issue != null)
                return issue.getId();
            return RecyclerView.NO_ID;
        }

        /**
         * viewType is a layout resource id from getItemViewType, so it can be inflated directly.
         */
        @Override
        public IssueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View v = inflater.inflate(viewType, parent, false);
            return new IssueViewHolder(v);
        }

        @Override
        public void onBindViewHolder(IssueViewHolder holder, int position) {
            PdfDocument issue = getIssue(position);
            holder.bind(issue);
        }
    }

    // List adapter
    public class IssueListAdapter extends RecyclerView.Adapter<BrochureViewHolder> {
        /**
         * Loaded from the product catalog each time the brochure tab is refreshed.
         */
        private List<BrochureProduct> brochures;
        private List<Publication> publications;

        /**
         * Reloads the brochure list from the catalog; publications is set to null, so every count
         * and bind uses the brochures.
         */
        public void loadBrochures() {
            brochures = ProductCatalog.getInstance().getBrochures(getActivity());
            publications = null;
            notifyDataSetChanged();
        }

        /**
         * Brochures take priority over publications; with neither loaded the count is 0.
         */
        @Override
        public int getItemCount() {
            if (brochures != null)
                return brochures.size();
            else if (publications != null)
                return publications.size();
            return 0;
        }

        /**
         * Reads the brochure id directly.
         */
        @Override
        public long getItemId(int position) {
            return brochures.get(position).getId();
        }

        /**
         * Every brochure row uses the supplement card layout.
         */
        @Override
        public int getItemViewType(int position) {
            return R.layout.archive_beilage_item;
        }

        @Override
        public BrochureViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View v = inflater.inflate(viewType, parent, false);
            return new BrochureViewHolder(v);
        }

        @Override
        public void onBindViewHolder(BrochureViewHolder holder, int position) {
            if (brochures != null && brochures.size() > position)
                holder.bindBrochure(brochures.get(position));
            else if (publications != null && publications.size() > position)
                holder.bindPublication(publications.get(position));
        }
    }

    // ViewHolder
    private class IssueViewHolder extends com.obnomex.epaper.gui.IssueViewHolder {
        /**
         * Shown as ticked or unticked only in delete mode; otherwise it is invisible.
         */
        protected View deleteCheckbox;

        public IssueViewHolder(View v) {
            super(v);
            deleteCheckbox = v.findViewById(R.id.issue_deleteCheckbox);
        }

        @Override
        protected Fragment getFragment() {
            return ArchiveFragment.this;
        }

        @Override
        protected void refreshState() {
            super.refreshState();
            updateCheckbox();
        }

        /**
         * Only issues whose download task is in state 3 can be ticked in edit mode.
         */
        protected boolean isDeleteMode() {
            return isEditMode() && downloadTask.getState() == 3;
        }

        /**
         * Matches by id, so another document object with the same id also counts as selected.
         */
        protected boolean isIssueSelected() {
            Iterator<PdfDocument> it = selectedIssues.iterator();
            while (it.hasNext()) {
                PdfDocument d = it.next();
                if (d.getId() == edition.getId())
                    return true;
            }
            return false;
        }

        /**
         * Called after every state refresh and after every tick, so the box always follows the
         * selection.
         */
        protected void updateCheckbox() {
            if (isDeleteMode()) { // Delete Mode, Issue is downloaded
                deleteCheckbox.setVisibility(View.VISIBLE);
                deleteCheckbox.setActivated(isIssueSelected());
            } else {
                deleteCheckbox.setVisibility(View.INVISIBLE);
                deleteCheckbox.setActivated(false);
            }
        }

        @Override
        protected String getDateText(PdfDocument issue) {
            return ArchiveFragment.dateFormat.format(issue.getReleaseDate());
        }

        /**
         * Access and fallback region issues show their own name, other issues show their region's
         * group name.
         */
        @Override
        protected String getRegionText(PdfDocument issue) {
            if (BaseApp.getInstance().getContentManager().isAccessRegion(issue.getGroup()) || BaseApp.getInstance().getContentManager().isFallbackRegion(issue.getGroup())) { // Move Beilage in product name
                return issue.getName();
            } else
                return issue.getGroup().getName();
        }

        /**
         * In delete mode a tap toggles the selection; outside edit mode it opens the issue; in
         * edit mode a tap on a not-downloaded issue does nothing.
         */
        @Override
        public void onContentClick(View v) {
            try {
                // Errors while handling the tap are printed and swallowed.
                if (isDeleteMode()) {
                    if (isIssueSelected())
                        selectedIssues.remove(edition);
                    else
                        selectedIssues.add(edition);
                    updateCheckbox();
                } else if (!isEditMode()) {
                    ArchiveFragment.this.getMainActivity().showIssue(getEdition(), -1, ArchiveFragment.this);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    // ViewHolder
    public class BrochureViewHolder extends IssueViewHolder {
        /**
         * Set in bindBrochure; all overrides below read it.
         */
        protected BrochureProduct brochure;

        public BrochureViewHolder(View v) {
            super(v);
        }

        /**
         * Every brochure can be ticked in edit mode, with no download check.
         */
        @Override
        protected boolean isDeleteMode() {
            return isEditMode();
        }

        /**
         * Selection is tracked by brochure id in the fragment's set.
         */
        @Override
        protected boolean isIssueSelected() {
            return selectedBrochureIds.contains(brochure.getId());
        }

        /**
         * Toggles the brochure id in edit mode, otherwise opens the offline viewer.
         */
        @Override
        public void onContentClick(View v) {
            if (isDeleteMode()) {
                if (isIssueSelected())
                    selectedBrochureIds.remove(brochure.getId());
                else
                    selectedBrochureIds.add(brochure.getId());
                updateCheckbox();
            } else if (!isEditMode()) {
                openBrochure();
            }
        }

        /**
         * Starts the offline viewer with the brochure id and the brochure product type as extras.
         */
        public void openBrochure() {
            Intent intent = new Intent(getActivity(), SollazoOfflineViewerActivity.class);
            // Starts the viewer as a new task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("brochureIdTag", brochure.getId());
            intent.putExtra("productTypeTag", ProductType.WISProductTypeBrochure.getValue());
            getActivity().startActivity(intent);
        }

        /**
         * Binds title, cover and validity range; the expensive part runs only when the holder gets
         * a different brochure object.
         */
        public void bindBrochure(BrochureProduct i) {
            // Rebinding the same object skips the image load and text building, but still
            // refreshes the checkbox below.
            if (brochure != i) {
                brochure = i;
                coverImage.setImageDrawable(null);
                coverImage.requestLayout();
                // The first image URL serves both as the cache key and as the source for the
                // thumbnail.
                String imageUrl = i.getImages().get(0).getUrl();
                ThumbsManager.getInstance().loadImageWithListener(getFragment(), imageUrl, imageUrl, coverImage, this);
                SpannableStringBuilder sb = new SpannableStringBuilder();
                try {
                    // Keeps the first ten characters, the yyyy-MM-dd part, of each validity string
                    // for parseFormat; a shorter or null string throws and goes to the catch.
                    String fromText = brochure.getValidFrom().substring(0, 10);
                    String toText = brochure.getValidTo().substring(0, 10);
                    if (fromText != null && fromText.length() > 0) {
                        sb.append(ArchiveFragment.displayFormat.format(parseFormat.parse(fromText)));
                    } else {
                        sb.append("--");
                    }
                    // Only the start date is bold; the span covers everything appended so far.
                    sb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, sb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    // The separator is appended after the first span and stays plain, since the
                    // second span starts after it.
                    sb.append(" bis ");
                    int start = sb.length();
                    if (toText != null && toText.length() > 0) {
                        sb.append(ArchiveFragment.displayFormat.format(parseFormat.parse(toText)));
                    } else {
                        sb.append("--");
                    }
                    sb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, sb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                } catch (Throwable t) {
                    // On any parse error the date line is left empty instead of showing a partial
                    // text.
                    t.printStackTrace();
                    sb.clear();
                }

                regionText.setText(brochure.getTitle());
                dateText.setText(sb);
            }
            // Brochures show no download size, and the checkbox is refreshed on every bind so
            // edit-mode changes appear.
            downloadedSizeText.setVisibility(View.GONE);
            updateCheckbox();
        }

        public void bindPublication(Publication b) {

        }
    }
}
