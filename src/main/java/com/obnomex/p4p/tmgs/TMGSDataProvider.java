/*
 * Base for the host object that supplies topic-monitor and search data: subclasses load articles,
 * topics and JSON arrays, decide which documents are accepted, and provide the fragments, while
 * this class caches each loaded result lazily in a field until clearCache drops them all together.
 * The derived caches chain: getItemsById is built from getFilteredItems, which filters getTopics
 * through accepts. getStartDate and getEarliestDate fall back to the app's current date on any
 * throwable without caching it, so the computation is tried again on the next call. It also finds
 * or creates the search and topic monitor fragments and places the monitor in a container.
 */
package com.obnomex.p4p.tmgs;

import android.util.SparseArray;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.res.BoolResources;
import app.res.IntegerResources;

import com.obnomex.p4p.App;
import com.obnomex.p4p.GlobalAppMonitor;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.P4PFragment;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.ProductGroup;
import com.obnomex.util.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

public abstract class TMGSDataProvider {
    protected Date earliestDate;
    protected Date startDate;
    protected TMGSItemStore itemStore;
    protected List<PdfDocument> articleItems;
    protected List<PdfDocument> issueItems;
    protected SparseArray<PdfDocument> itemsById;
    protected SparseArray<JSONArray> topicArrays;
    protected List<ProductGroup> monitorTopics;
    protected FragmentFactory fragmentFactory;
    /**
     * Only enableMonitoring and stopMonitoring change this flag; isMonitorActive is also true
     * while GlobalAppMonitor reports an active component.
     */
    private boolean monitoring = false;

    public boolean isEnabled() {
        return true;
    }

    public abstract void setSearchText(String text);

    /**
     * Reuses the fragment registered under this tag; otherwise the factory creates one, which is
     * not added to the manager here.
     */
    public TMGSSearchFragment findSearchFragment(P4PActivity activity) {
        TMGSSearchFragment fr = (TMGSSearchFragment) activity.getSupportFragmentManager().findFragmentByTag("TMGSSearchFragment");
        return fr != null ? fr : getFragmentFactory().createSearchFragment();
    }

    public abstract Date computeStartDate();

    public abstract Date getLatestDate();

    public abstract String getAppId();

    protected abstract List<PdfDocument> loadArticles();

    protected abstract JSONArray loadJsonArray(TmgsSearchQuery.QueryType type);

    protected abstract List<ProductGroup> loadTopics();

    public abstract boolean accepts(PdfDocument item);

    public abstract boolean matches(P4PFragment fr, TMGSResultEntry item);

    public abstract boolean matchesItem(P4PFragment fr, TMGSBookmarkItem item);

    public abstract void loadImage(Fragment fr, String path, String imageFile, ImageView view);

    public TopicMonitorFragment findTopicMonitor(P4PActivity activity) {
        TopicMonitorFragment fr = (TopicMonitorFragment) activity.getSupportFragmentManager().findFragmentByTag("TMGSTopicMonitorFragment");
        return fr != null ? fr : getFragmentFactory().createTopicMonitor();
    }

    public boolean isMonitorActive() {
        return monitoring || GlobalAppMonitor.isAnyComponentActive();
    }

    public boolean isSmartphoneLayout() {
        return App.getInstance().getResources().getBoolean(BoolResources.tmgs_smartphone_layout);
    }

    public abstract String getApiBaseUrl();

    public abstract boolean isOffline();

    public boolean isShowIssuesTypeOption() {
        return false;
    }

    public boolean acceptsTopic(ProductGroup group) {
        return false;
    }

    /**
     * Earliest release date over all articles and all topic documents, normalized and cached.
     * Groups with a null document list are skipped. With no documents at all, null is handed to
     * DateUtils.startOfDay, which throws, as does a document with a null release date;
     * getEarliestDate turns either into the current date.
     */
    public Date computeEarliestDate() {
        // Shares the earliestDate cache with getEarliestDate; only clearCache resets it.
        if (earliestDate != null)
            return earliestDate;

        Date earliest = null;

        for (PdfDocument doc : getArticles()) {
            if (earliest == null || doc.getReleaseDate().before(earliest))
                earliest = doc.getReleaseDate();
        }
        for (ProductGroup grp : getTopics()) {
            List<PdfDocument> docs = grp.getDocuments();

            if (docs == null)
                continue;

            for (PdfDocument doc : docs) {
                if (earliest == null || doc.getReleaseDate().before(earliest))
                    earliest = doc.getReleaseDate();
            }
        }

        // The minimum release date is normalized to the start of its day before caching.
        earliestDate = DateUtils.startOfDay(earliest);

        return earliestDate;
    }

    public void enableMonitoring() {
        // Topics load only when app state exists, but the monitoring flag is set either way.
        if (App.getInstance().getState() != null)
            TmgsManager.getInstance().loadTopics(false);

        this.monitoring = true;
    }

    public void stopMonitoring() {
        monitoring = false;
    }

    /**
     * Keeps the accepted documents of all groups in group order; a null group list yields an empty
     * list, and groups without documents are skipped.
     */
    protected List<PdfDocument> buildFilteredList() {
        List<PdfDocument> filtered = new ArrayList<PdfDocument>();
        List<ProductGroup> groups = getTopics();

        if (groups == null)
            return filtered;

        for (int gidx = 0; gidx < groups.size(); gidx++) {
            List<PdfDocument> items = groups.get(gidx).getDocuments();

            if (items == null)
                continue;

            for (int i = 0; i < items.size(); i++) {
                PdfDocument item = items.get(i);

                if (accepts(item))
                    filtered.add(item);
            }
        }

        return filtered;
    }

    public void clearCache() {
        topicArrays = null;
        monitorTopics = null;
        earliestDate = null;
        startDate = null;
        issueItems = null;
        itemsById = null;
        articleItems = null;
    }

    /**
     * Arrays are cached per query type ordinal; a null result from loadJsonArray is not retained,
     * so the load repeats on the next call.
     */
    public final JSONArray getCachedArray(TmgsSearchQuery.QueryType type) {
        if (topicArrays == null)
            topicArrays = new SparseArray<JSONArray>();

        if (topicArrays.get(type.ordinal()) == null)
            topicArrays.put(type.ordinal(), loadJsonArray(type));

        return topicArrays.get(type.ordinal());
    }

    public final List<ProductGroup> getTopics() {
        // A null from loadTopics leaves the cache empty, so loadTopics runs again on every call
        // until it returns a list.
        if (monitorTopics == null)
            monitorTopics = loadTopics();

        return monitorTopics;
    }

    public final List<PdfDocument> getArticles() {
        if (articleItems == null)
            articleItems = loadArticles();

        return articleItems;
    }

    public final List<PdfDocument> getFilteredItems() {
        if (issueItems == null)
            issueItems = buildFilteredList();

        return issueItems;
    }

    public final SparseArray<PdfDocument> getItemsById() {
        // Keyed by document id; when two filtered documents share an id, the later one overwrites
        // the earlier.
        if (itemsById == null) {
            SparseArray<PdfDocument> items = new SparseArray<PdfDocument>();

            for (PdfDocument doc : getFilteredItems()) {
                items.put(doc.getId(), doc);
            }
            itemsById = items;
        }
        return itemsById;
    }

    public final Date getStartDate() {
        if (startDate == null) {
            // The fallback date is returned without being stored, so computeStartDate is retried
            // next time.
            try {
                startDate = computeStartDate();
            } catch (Throwable t) {
                return App.getInstance().getCurrentDate();
            }
        }

        return startDate;
    }

    public final Date getEarliestDate() {
        if (earliestDate == null) {
            try {
                earliestDate = computeEarliestDate();
            } catch (Throwable t) {
                return App.getInstance().getCurrentDate();
            }
        }

        return earliestDate;
    }

    public int getSearchLimit() {
        return 20;
    }

    public int getMaxTopicTitleLength() {
        return 22;
    }

    public String getRangeLimit() {
        return null;
    }

    public String getPeriodOptions() {
        // Produces the comma-separated list "0,0d,1d,2d,1w,2w,4w".
        StringBuilder options = new StringBuilder();
        options.append("0,");
        options.append("0d,");
        options.append("1d,");
        options.append("2d,");
        options.append("1w,");
        options.append("2w,");
        options.append("4w");

        return options.toString();
    }

    public String[] getExtraFieldNames() {
        return null;
    }

    public int getMinPhraseLength() {
        return App.getInstance().getResources().getInteger(IntegerResources.p4p_tmgs_min_search_phrase_length);
    }

    public int getMaxPhraseLength() {
        return App.getInstance().getResources().getInteger(IntegerResources.p4p_tmgs_max_search_phrase_length);
    }

    public TMGSFilter createDefaultFilter() {
        return new TMGSFilter.Builder().build();
    }

    public TMGSItemStore getItemStore() {
        return this.itemStore;
    }

    public void showMonitorIn(P4PActivity activity, int container) {
        showMonitor(activity, container, false);
    }

    public void showMonitor(P4PActivity activity, int container, boolean addToBackStack) {
        // Does nothing for a null activity or when the container already holds a
        // TopicMonitorFragment; otherwise it replaces the container's content under the tag
        // findTopicMonitor looks up, optionally with a back stack entry of the same name.
        if (activity == null)
            return;

        Fragment found = activity.getSupportFragmentManager().findFragmentById(container);
        if (found instanceof TopicMonitorFragment)
            return;

        if (addToBackStack) {
            FragmentTransaction tx = activity.getSupportFragmentManager().beginTransaction();
            tx.replace(container, findTopicMonitor(activity), "TMGSTopicMonitorFragment");
            tx.addToBackStack("TMGSTopicMonitorFragment");
            tx.commit();
        } else {
            FragmentTransaction tx = activity.getSupportFragmentManager().beginTransaction();
            tx.replace(container, findTopicMonitor(activity), "TMGSTopicMonitorFragment");
            tx.commit();
        }
    }

    public abstract String getSsoId();

    public void hideSearchFragment(TMGSSearchFragment tmgsSearchFragment, P4PActivity activity) {
        // commitAllowingStateLoss lets the removal proceed even after the activity has saved its
        // state.
        FragmentTransaction tx = activity.getSupportFragmentManager().beginTransaction();
        tx.remove(tmgsSearchFragment);
        tx.commitAllowingStateLoss();
    }

    public boolean hasItemWithId(int id) {
        SparseArray<PdfDocument> items = getItemsById();
        if (items == null)
            return false;

        return items.get(id) != null;
    }

    public abstract FragmentFactory getFragmentFactory();
}
