/*
 * Extends the base PDF reader with ad page spreads, a search hit list, a left index drawer and a
 * thumbnail bar. Data arrives as intent extras, which readIntentExtras stores in fields and
 * writeExtrasToIntent writes back. The static pendingArticleId is shared by every instance in the
 * process and is cleared once its article opens. The base reader creates a
 * ReaderOverlayController, which binds its buttons in createOverlayView and then handles clicks,
 * drawer events and page changes. Pages move through loadPageFragment, which hides the controls,
 * and onPageRendered, which shows them again.
 */
package com.obnomex.epaper.reader;

import android.animation.Animator;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.MobileAds;
import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.gui.DialogFactory;
import com.obnomex.epaper.access.PopRatingManager;
import com.obnomex.p4p.article.MediaManifest;
import com.obnomex.pdf.PdfArticleViewActivity;
import com.obnomex.pdf.PdfOverlayAdapter;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.PageRenderListener;
import com.obnomex.pdf.engine.PageFragment;
import com.obnomex.pdf.engine.PagePainter;
import com.obnomex.pdf.engine.PageSpread;
import com.obnomex.pdf.engine.PdfDocument;
import com.obnomex.pdf.engine.PdfPageFragment;
import com.obnomex.pdf.engine.TileManager;
import com.obnomex.pdf.engine.search.SearchProvider;
import com.obnomex.pdf.engine.search.SearchRequest;
import com.obnomex.pdf.engine.search.SearchResult;
import com.obnomex.pdf.engine.search.SearchResultAdapter;
import com.obnomex.pdf.engine.search.WordIndexSearchProvider;
import com.obnomex.util.print.PrintHelper;
import com.branetra.epaper.levz.R;

import lib.permission.PermissionManager;

import org.json.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * The drawer is addressed with Gravity.LEFT throughout rather than a start/end gravity, which is
 * what the RtlHardcoded lint check reports.
 */
@SuppressLint("RtlHardcoded")
public class MOLPdfReaderActivity extends PdfReaderActivity {

    /**
     * The base close runs first and the pop transition is set after it, because
     * overridePendingTransition applies to the activity transition requested just before it.
     */
    @Override
    public void closeActivity() {
        super.closeActivity();

        MOLPdfReaderActivity.this
                .overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
    }

    /**
     * Installed on pdfMainLayout in onPostCreate. It hands the insets to each direct child itself
     * instead of letting the framework stop at the first child that consumes them. For example,
     * with system insets of left 0, top 24, right 0, bottom 48, the drawer layout receives
     * 0/24/0/0 and every other child receives 0/24/0/48.
     */
    private View.OnApplyWindowInsetsListener insetsListener = new View.OnApplyWindowInsetsListener() {

        @Override
        public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
            // Each dispatch call sits on the left of the ||, so it runs for every child even after
            // an earlier child has already consumed the insets.
            boolean consumed = false;

            // A view that is not a ViewGroup gets no dispatch here and the insets are returned
            // unchanged.
            if(v instanceof  ViewGroup) {
                ViewGroup retViewGroup = (ViewGroup) v;

                // Every child gets the insets; the drawer layout without the bottom inset
                for(int i = 0; i < retViewGroup.getChildCount(); i++) {
                    View retView = retViewGroup.getChildAt(i);

                    // The drawer gets a copy with a bottom inset of zero, so the bottom system
                    // inset never reaches the drawer's content.
                    if(retView == drawerLayout) {
                        consumed = retView.dispatchApplyWindowInsets(insets.replaceSystemWindowInsets(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), 0)).isConsumed() || consumed;
                    } else {
                        consumed = retView.dispatchApplyWindowInsets(insets).isConsumed() || consumed;
                    }
                }
            }

            // If any child consumed the insets, the consumed copy is returned so the parent stops
            // applying system window insets past this layout.
            if(consumed) {
                return insets.consumeSystemWindowInsets();
            }

            return insets;
        }
    };

    /**
     * Null when the layout has no pdfDrawerLayout; each use below checks for null first.
     */
    private DrawerLayout drawerLayout;
    /**
     * Static, so an article id set by one instance is still seen by the next instance in the same
     * process. Both null and "" mean nothing is pending, and showPendingArticle writes "" after
     * launching the article.
     */
    protected static String pendingArticleId;
    /**
     * Shown by initLoadingView while an article id is pending and hidden in onResume once the id
     * is null or empty.
     */
    private View loadingView;

    /**
     * Read from the intent in readIntentExtras and written back unchanged in writeExtrasToIntent.
     */
    private boolean isBeilage;
    private String coverUrl;
    /**
     * Used as one of the arguments in the share e-mail subject built by createShareTask.
     */
    private String groupName;
    /**
     * Appended to every screen and button tracking call made by this activity.
     */
    private String trackingLabel;
    private String articleTrackingLabel;

    /**
     * Restores the drawer and search state that onSaveInstanceState stored under "indexOpened" and
     * "searchOpened". Both keys must stay identical in the two methods.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The status bar is colored only from API level 23 (M) onward; older devices keep the
        // theme's color.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }

        // pdfMainLayout is expected in the layout; findViewById returns null without it, and this
        // call would then throw.
        findViewById(R.id.pdfMainLayout).setOnApplyWindowInsetsListener(insetsListener);

        drawerLayout = (DrawerLayout) findViewById(R.id.pdfDrawerLayout);
        if(drawerLayout != null) {
            drawerLayout.setScrimColor(ResourcesCompat.getColor(getResources(), R.color.semi_transparent_black_light, getTheme()));
        }

        // Saved state exists only on a re-creation. The search panel is set explicitly in both
        // directions so that it matches the saved flag whatever state the overlay starts in.
        if(savedInstanceState != null) {
            if(savedInstanceState.getBoolean("indexOpened", false)) {
                openIndexDrawer();
            }
            if(getOverlay() != null) {
                if(savedInstanceState.getBoolean("searchOpened", false)) {
                    getOverlay().showSearch();
                } else {
                    getOverlay().hideSearch();
                }
            }
        }
    }


    /**
     * The loading view appears only when an article id is pending, covering the reader until
     * showPendingArticle launches that article.
     */
    @Override
    protected void initLoadingView(Bundle savedInstanceState) {
        loadingView = findViewById(R.id.pdfLoadingView);
        if(loadingView!= null) {
            if(pendingArticleId != null && !pendingArticleId.isEmpty()) {
                loadingView.setVisibility(View.VISIBLE);
            } else {
                loadingView.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Every page spread gets an AdPageFragment. The ad unit id comes from the spread's tag, which
     * addInlistRectangles sets to a String for inserted ad spreads. The cast assumes that any
     * other spread's tag is also a String or null.
     */
    @Override
    protected PageFragment createPageEntry(int pageSpreadIdx, PageSpread pageSpread) {

        AdPageFragment pageFragment = new AdPageFragment();
        Bundle args = new Bundle();
        args.putInt("pageFragmentIdx", pageSpreadIdx);
        // A spread without a tag stores null here.
        args.putString("adUnitId", (String) pageSpread.getTag());
        pageFragment.setArguments(args);

        return pageFragment;
    }

    /**
     * Replaces the base behavior. Loading a page hides the overlay controls, and onPageRendered
     * shows them again once the page has been drawn.
     */
    @Override
    protected void loadPageFragment(PageFragment pageFragment, int posIdx) {
        // overlayController is cast without a type check, so it must be the
        // ReaderOverlayController returned by createOverlayController.
        if(overlayController != null) {
            ((ReaderOverlayController) overlayController).setControlsHidden(true);
        }

        // Record the ad impression
        if(pageFragment instanceof AdPageFragment) {
            ((AdPageFragment) pageFragment).recordImpression();
        }
    }

    /**
     * Chooses the search backend. With server search on, the downloaded word index is used when
     * available; otherwise the PDF's own text is used if local search is on and the document is
     * available. If neither holds, pageSource keeps whatever value it already had. With server
     * search off, the PDF text is used when local search is on and the document is available, and
     * in every other case the result is null.
     */
    @Override
    protected SearchResultAdapter createPageSource(PdfDocument pdfDocument) {
        if(isServerTextSearchEnabled()) {
            WordIndexSearchProvider wordIndex = new WordIndexSearchProvider(getPdfDirectory(), pdfDocument);
            if(wordIndex.isAvailable()) {
                pageSource = new SearchHitsView(wordIndex, findViewById(R.id.pdfSearchCloud));
            } else if(isLocalTextSearchEnabled() && pdfDocument.isAvailable()) {
                pageSource = new SearchHitsView(pdfDocument, findViewById(R.id.pdfSearchCloud));
            }
        } else if(!isLocalTextSearchEnabled() || !pdfDocument.isAvailable()) {
            // No search backend is set, so getPageSource returns null afterwards.
            pageSource = null;
        } else {
            pageSource = new SearchHitsView(pdfDocument, findViewById(R.id.pdfSearchCloud));
        }

        return pageSource;
    }

    @Override
    protected boolean hasPageIndex() {
        return false;
    }

    /**
     * Once the document is loaded, the menu button's visibility is decided and any pending article
     * is opened.
     */
    @Override
    protected void onDocumentLoaded(boolean isRestore) {
        super.onDocumentLoaded(isRestore);

        // Show or Hide menu button
        View pdfMenuButton = findViewById(R.id.pdf_menuButton);
        // The menu button is shown only when the article reader is used, media exists, a bookmark
        // store is present and at least one page carries ArticleJsonMedia.
        if(pdfMenuButton != null) {
            if(BaseApp.getInstance().usesArticleReader() && hasMedia() && getBookmarkStore() != null) {
                boolean hasArticleJsonMediaObjects = false;
                // The scan stops at the first page that holds an ArticleJsonMedia. The inner break
                // leaves the media loop, and the check after it leaves the page loop.
                for(int i = 0; i < getBookmarkStore().getPageCount(); i++) {
                    List<MediaManifest.Media> mediaObjects = getBookmarkStore().getPageMedia(i);
                    if(mediaObjects != null && mediaObjects.size() > 0) {
                        for(MediaManifest.Media mediaObject : mediaObjects) {
                            if(mediaObject instanceof MediaManifest.ArticleJsonMedia) {
                                hasArticleJsonMediaObjects = true;
                                break;
                            }
                        }
                    }

                    if (hasArticleJsonMediaObjects) {
                        break;
                    }
                }
                pdfMenuButton.setVisibility(!hasArticleJsonMediaObjects ? View.GONE : View.VISIBLE);
            } else {
                pdfMenuButton.setVisibility(View.GONE);
            }
        }

        // showPendingArticle reads the bookmark store's page media, so it runs only when media is
        // present.
        if (hasMedia()) {
            showPendingArticle();
        }
    }

    @Override
    protected void readIntentExtras() {
        super.readIntentExtras();

        Intent intent = getIntent();
        // Load extra info from Intent Extras
        coverUrl = intent.getStringExtra("PDF_COVER_URL");
        // Defaults to false when the extra is missing.
        isBeilage = intent.getBooleanExtra("PDF_IS_BEILAGE", false);
        groupName = intent.getStringExtra("GROUP_NAME");

        trackingLabel = intent.getStringExtra("gaPdfTrackingLabel");
        // This key, with its capital A, must stay identical in writeExtrasToIntent and
        // initTrackingAndAds, or the label is lost when the activity is restarted.
        articleTrackingLabel = intent.getStringExtra("gaArticleTrackingLAbel");

        // The intent value is read only while the static id is null or empty, so an id still
        // pending in this process takes precedence.
        if(pendingArticleId == null || pendingArticleId.isEmpty()) {
            // The intent value may itself be missing, leaving the id null.
            pendingArticleId = getIntent().getStringExtra("extra_pdf_article_id_tag");
        }

        // Copies the feedback details from the intent into the PopRatingManager singleton. A
        // missing extra is passed on as null.
        PopRatingManager.INSTANCE.setDeviceName(getIntent().getStringExtra("extra_feedback_hardware_name"));
        PopRatingManager.INSTANCE.setOsVersion(getIntent().getStringExtra("extra_feedback_os_version"));
        PopRatingManager.INSTANCE.setAppIdInfo(getIntent().getStringExtra("extra_feedback_app_id"));
        PopRatingManager.INSTANCE.setDeviceId(getIntent().getStringExtra("extra_feedback_device_id"));
        PopRatingManager.INSTANCE.setFreeStorage(getIntent().getStringExtra("extra_feedback_storage_remaining"));
        PopRatingManager.INSTANCE.setAppVersion(getIntent().getStringExtra("extra_feedback_app_version"));
        PopRatingManager.INSTANCE.setLegacyValue(getIntent().getStringExtra("extra_feedback_app_name"));
    }

    /**
     * Reads the two tracking labels again with the same keys readIntentExtras uses, then
     * initializes the Google Mobile Ads SDK with this activity as context.
     */
    @Override
    protected void initTrackingAndAds(Bundle savedInstanceState) {
        // Setup Tracking
        trackingLabel = getIntent().getStringExtra("gaPdfTrackingLabel");
        articleTrackingLabel = getIntent().getStringExtra("gaArticleTrackingLAbel");
        // Initialize Ads
        MobileAds.initialize(this);
    }

    /**
     * Writes the counterpart of every value that readIntentExtras reads, so a restarted activity
     * receives the same cover, group, tracking labels and pending article.
     */
    @Override
    protected void writeExtrasToIntent(Intent intent) {
        super.writeExtrasToIntent(intent);
        intent.putExtra("PDF_COVER_URL", coverUrl);
        intent.putExtra("PDF_IS_BEILAGE", isBeilage);
        intent.putExtra("GROUP_NAME", groupName);
        // A constant value written on every call; it is not read anywhere in this class.
        intent.putExtra("CustomSetOfArticles", "allItems");
        intent.putExtra("gaPdfTrackingLabel", trackingLabel);
        intent.putExtra("gaArticleTrackingLAbel", articleTrackingLabel);
        // After an article has been launched this is "", which readIntentExtras treats the same as
        // no pending id.
        intent.putExtra("extra_pdf_article_id_tag", pendingArticleId);
    }

    /**
     * The index fragment is looked up by its tag and is refreshed only if it has been added.
     */
    @Override
    protected void onDocumentOpened(boolean isRestore, Bundle savedInstanceState) {
        super.onDocumentOpened(isRestore, savedInstanceState);
        // Refresh the index once the document is open
        MOLPdfIndexFragment indexFragment = getIndexFragment();
        if(indexFragment != null) {
            indexFragment.refreshIndex();
        }
    }

    /**
     * Both the raw list and the final page list get the ad spreads inserted, because
     * addInlistRectangles changes the list in place and returns the same list.
     */
    @Override
    protected List<PageSpread> buildRawPageList(PdfDocument pdfDocument) {
        List<PageSpread> pageSpreadList = super.buildRawPageList(pdfDocument);
        addInlistRectangles(pageSpreadList);
        return pageSpreadList;
    }

    @Override
    protected List<PageSpread> buildPageList(PdfDocument pdfDocument) {
        List<PageSpread> pageSpreadList = super.buildPageList(pdfDocument);
        addInlistRectangles(pageSpreadList);
        return pageSpreadList;
    }

    /**
     * Logical page numbers after which an ad spread is inserted. An entry's position j chooses the
     * ad slot name "inlist-rectangle-(j+1)", so page 4 uses "inlist-rectangle-2".
     */
    private int[] inlistPageIndices = new int[] { 2, 4, 10 };

    /**
     * Inserts ad spreads into the list in place, only when the PDF viewer is used and the intent
     * flags ads as supported. For example, with spreads [A(1), B(2,3), C(4,5)], page 2 in B
     * inserts an ad spread at index 2 and moves i to 2. The loop then steps to index 3, which is
     * C, and page 4 inserts another ad at index 4.
     */
    private List<PageSpread> addInlistRectangles(List<PageSpread> pageSpreadList) {
        if(BaseApp.getInstance().usesPdfViewer() && isAdsSupported()) {
            for(int i = 0; i < pageSpreadList.size(); i++) {
                PageSpread pageSpread = pageSpreadList.get(i);
                for (int pageIdx = 0; pageIdx < pageSpread.getLogicalPages().length; pageIdx++) {
                    // The inner loop keeps reading the spread fetched before any insertion, so a
                    // spread holding two listed pages gets two ad spreads, one after the other.
                    int logicalPageNumber = pageSpread.getLogicalPages()[pageIdx];

                    for(int j = 0; j < inlistPageIndices.length; j++) {
                        if(logicalPageNumber == inlistPageIndices[j]) {
                            String resortName = getResortName(logicalPageNumber);
                            int adPageNumber = logicalPageNumber + 1;
                            // The resort of the page before the ad goes into the ad unit id
                            // together with the slot name.
                            String adUnitId = BaseApp.getInstance().buildAdUnitId(resortName, "inlist-rectangle-" + (j + 1));
                            // When no ad unit id can be built for the resort and slot, no spread
                            // is inserted for that page.
                            if(adUnitId != null) {
                                // The new spread carries the index of the spread it follows, the
                                // logical page number plus one, and the ad unit id as its tag,
                                // which createPageEntry reads back.
                                PageSpread adPageSpread = new PageSpread(i, new int[] { adPageNumber }, adUnitId);
                                // i is advanced before the insertion so the new spread lands
                                // directly after the current one and the outer loop does not visit
                                // it.
                                i++;
                                pageSpreadList.add(i, adPageSpread);
                            }
                        }
                    }
                }
            }
        }

        return pageSpreadList;
    }

    /**
     * Returns null when no fragment with that tag has been added.
     */
    public MOLPdfIndexFragment getIndexFragment() {
        return (MOLPdfIndexFragment) getSupportFragmentManager().findFragmentByTag(getString(R.string.pdf_index_tag));
    }

    /**
     * Returns null when the base controller is not a ReaderOverlayController, so every caller
     * checks for null.
     */
    private ReaderOverlayController getOverlay() {
        if(getOverlayController() instanceof MOLPdfReaderActivity.ReaderOverlayController) {
            return (MOLPdfReaderActivity.ReaderOverlayController) getOverlayController();
        }
        return null;
    }

    @Override
    protected PdfOverlayAdapter createOverlayController() {
        return new ReaderOverlayController();
    }

    /**
     * Overrides the base handler with no action.
     */
    @Override
    public void onOverlayButtonClicked() {
    }

    /**
     * Closes the index drawer whenever the thumbnails are shown.
     */
    @Override
    public void showThumbs() {
        super.showThumbs();
        if(drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT, true);
        }
    }

    /**
     * The rating manager is told about the pause before the base class pauses.
     */
    @Override
    protected void onPause() {
        PopRatingManager.INSTANCE.onApplicationPause(this);
        super.onPause();
    }

    /**
     * The overlay is refreshed and re-registered as the drawer listener, and the loading view is
     * hidden once no article is pending.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if(getOverlay() != null) {
            getOverlay().updateThumbAnimations();

            // The listener is removed before it is added because createOverlayView also adds it.
            // Without the removal, each resume would add one more registration, and the drawer
            // would call every callback that many times.
            if(drawerLayout != null) {
                drawerLayout.removeDrawerListener(getOverlay());
                drawerLayout.addDrawerListener(getOverlay());
            }
        }

        if(loadingView!= null) {
            if(pendingArticleId == null || pendingArticleId.isEmpty()) {
                loadingView.setVisibility(View.GONE);
            }
        }

        PopRatingManager.INSTANCE.onApplicationResume(this);

    }

    /**
     * Writes the flags that onPostCreate reads back on re-creation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("indexOpened", isDrawerOpen());
        if (getOverlay() != null) {
            outState.putBoolean("searchOpened", getOverlay().isSearchShown());
        }
    }

    /**
     * Returns false when there is no overlay.
     */
    public boolean isDrawerOpen() {
        if(getOverlay() != null) {
            return getOverlay().isDrawerOpen();
        }
        return false;
    }

    public void openIndexDrawer() {
        if(getOverlay() != null) {
            getOverlay().openDrawer();
        }
    }

    public void closeIndexDrawer() {
        if(getOverlay() != null) {
            getOverlay().closeDrawer();
        }
    }

    /**
     * Back first closes an open search panel and consumes the press. Only a second press reaches
     * the base handling.
     */
    @Override
    public void onBackPressed() {
        if(getOverlay() != null && getOverlay().isSearchShown()) {
            getOverlay().hideSearch();
            return;
        }
        super.onBackPressed();
    }

    public boolean isBeilage() {
        return isBeilage;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getTrackingLabel() {
        return trackingLabel;
    }

    /**
     * The overlay is removed as a drawer listener so the drawer keeps no reference to it after the
     * activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        if(getOverlay() != null && drawerLayout != null) {
            drawerLayout.removeDrawerListener(getOverlay());
        }
        super.onDestroy();
    }

    /**
     * Looks through every page's media for the ArticleJsonMedia whose id matches the pending id
     * and opens the first match. If nothing matches, the id stays pending and the loading view
     * stays up.
     */
    private void showPendingArticle() {
        if (pendingArticleId != null && !pendingArticleId.isEmpty()) {
            for (int i = 0; i < getBookmarkStore().getPageCount(); i++) {
                List<MediaManifest.Media> mediaObjects = getBookmarkStore().getPageMedia(i);
                // Pages without media are skipped.
                if (mediaObjects == null) continue;
                for (MediaManifest.Media mediaObject : mediaObjects) {
                    if (mediaObject instanceof MediaManifest.ArticleJsonMedia && ((MediaManifest.ArticleJsonMedia) mediaObject).getIdString().equals(pendingArticleId)) {
                        // The bookmark store passed here is the same one that getBookmarkStore
                        // returned for the search above.
                        PdfArticleViewActivity.launch(this, mediaObject, bookmarkStore);
                        // Clearing both the static id and the intent extra means neither a later
                        // instance nor a restart from this intent opens the article again.
                        pendingArticleId = "";
                        getIntent().removeExtra("extra_pdf_article_id_tag");
                        return;
                    }
                }
            }
        }
    }

    /**
     * Ads are supported only when the intent says so; a missing extra counts as false.
     */
    protected boolean isAdsSupported() {
        return getIntent().getBooleanExtra("ADS_SUPPORTED", false);
    }


    /**
     * Called once a page has been drawn. It shows the overlay controls that loadPageFragment hid
     * and records one screen view per logical page.
     */
    @Override
    protected void onPageRendered(PdfPageFragment pageFragment, int pageIndex, int[] rawPageNumbers, int[] logicalPageIndices, int[] logicalPageNumbers) {
        if(overlayController != null) {
            ((ReaderOverlayController) overlayController).setControlsHidden(false);
        }

        // logicalPageNumbers must hold at least one entry.
        BaseApp.getInstance().getTracker().trackScreen("Lesemodus|Seitenansicht|" + trackingLabel + "|S." + logicalPageNumbers[0]);

        // A double spread such as pages 4 and 5 records two screen views, one for page 4 and one
        // for page 5.
        if(logicalPageNumbers.length > 1) {
            BaseApp.getInstance().getTracker().trackScreen("Lesemodus|Seitenansicht|" + trackingLabel + "|S." + logicalPageNumbers[1]);
        }
    }

    /**
     * Returns the first non-empty "resort" string found in the JSON content of the page's
     * ArticleJsonMedia. It returns null when there is no bookmark store, no media or no such
     * value.
     */
    public String getResortName(int pageIdx) {
        MediaManifest bs = getBookmarkStore();
        if (bs == null) return null;
        List<MediaManifest.Media> mediaList = bs.getPageMedia(pageIdx);

        if (mediaList != null) {
            for (MediaManifest.Media media : mediaList) {
                if (media instanceof MediaManifest.ArticleJsonMedia) {
                    MediaManifest.ArticleJsonMedia amedia = (MediaManifest.ArticleJsonMedia) media;
                    JSONObject jn = amedia.getContent();

                    // optString with a null fallback yields null when the key is missing, and a
                    // null content object also yields null.
                    String temp = jn != null ? jn.optString("resort", null) : null;

                    if (temp != null && temp.length() > 0) {
                        return temp;
                    }
                }
            }
        }

        return null;
    }


    /**
     * Search results adapter bound to the views inside the search panel. It remembers the last
     * query so a search box attached again shows it. Hit count updates from the search callbacks
     * are moved onto the UI thread.
     */
    class SearchHitsView extends SearchResultAdapter implements View.OnClickListener {
        protected View hitCountContainer;
        protected TextView hitCountText;
        protected View clearButton;
        protected View loadingProgress;
        /**
         * Set from each search request and restored into a newly attached search box.
         */
        protected String lastQuery;

        public SearchHitsView(SearchProvider searchProvider, View v) {
            super(searchProvider);
            bindViews(v);
        }

        /**
         * Resets the base adapter's result state and empties the search views. Any Throwable is
         * swallowed, so a failure part way through leaves the remaining views as they were.
         */
        private void clearSearch() {
            try {
                results.clear();
                currentSearch = null;
                lastQuery = null;
                searchComplete = true;
                scanPages = null;
                if (searchBox != null) {
                    searchBox.setText(null);
                }
                // The refresh runnable is posted to the main looper so the list rebuilds on the UI
                // thread, and a delayed invalidate redraws it after 500 ms.
                if (listView != null) {
                    new Handler(Looper.getMainLooper()).post(refreshRunnable);
                    listView.postInvalidateDelayed(500);
                    listView.setVisibility(View.GONE);
                }
                // Only hitCountText is checked, but hitCountContainer and loadingProgress are
                // assigned in the same bindViews call.
                if (hitCountText != null) {
                    hitCountContainer.setVisibility(View.GONE);
                    hitCountText.setText(null);
                    loadingProgress.setVisibility(View.GONE);
                }
            } catch (Throwable t) {
            }
        }

        @Override
        protected ResultViewHolder createHolder(View itemView) {
            return new SearchHitViewHolder(itemView);
        }

        /**
         * A search box attached after a search has run shows that search's query again.
         */
        @Override
        public synchronized void attachSearchBox(EditText searchField) {
            super.attachSearchBox(searchField);
            if(lastQuery != null) {
                searchField.setText(lastQuery);
            }
        }

        /**
         * When earlier results exist, the list, hit count and progress bar are restored. The
         * progress bar stays visible while the search is still running.
         */
        @Override
        public synchronized void attachListView(ListView sr) {
            super.attachListView(sr);
            if(resultCount > 0) {
                listView.setVisibility(View.VISIBLE);
                hitCountContainer.setVisibility(View.VISIBLE);
                // The format string is passed through Html.fromHtml, so the count is shown inside
                // whatever markup the resource contains.
                hitCountText.setText(Html.fromHtml(getString(R.string.pdf_text_search_format, "" + resultCount)), TextView.BufferType.SPANNABLE);
                loadingProgress.setVisibility(searchComplete ? View.GONE : View.VISIBLE);
            }

        }

        /**
         * Records the query and shows the final hit count with the progress bar hidden.
         */
        @Override
        public synchronized void onSearchDone(SearchRequest searchRequest, List<SearchResult> results) {
            super.onSearchDone(searchRequest, results);
            lastQuery = searchRequest.getQuery();
            final int count = results.size();

            // The views are updated through runOnUiThread, which runs at once when already on the
            // UI thread and posts the update otherwise. The count is copied into a final local
            // before the Runnable captures it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listView.setVisibility(View.VISIBLE);
                    hitCountContainer.setVisibility(View.VISIBLE);
                    hitCountText.setText(Html.fromHtml(getString(R.string.pdf_text_search_format, "" + count)), TextView.BufferType.SPANNABLE);
                    loadingProgress.setVisibility(View.GONE);
                }
            });
        }

        /**
         * Shows the running total taken from allResults, not the size of the newest batch.
         */
        @Override
        public synchronized void onMoreResults(SearchRequest searchRequest, List<SearchResult> newResults, List<SearchResult> allResults) {
            super.onMoreResults(searchRequest, newResults, allResults);
            lastQuery = searchRequest.getQuery();
            final int count = allResults.size();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listView.setVisibility(View.VISIBLE);
                    hitCountContainer.setVisibility(View.VISIBLE);
                    hitCountText.setText(Html.fromHtml(getString(R.string.pdf_text_search_format, "" + count)), TextView.BufferType.SPANNABLE);
                    // The progress bar stays visible because more results may follow; onSearchDone
                    // hides it.
                    loadingProgress.setVisibility(View.VISIBLE);
                }
            });
        }

        /**
         * INVISIBLE rather than GONE keeps the clear button's space in the layout, so the text
         * field does not change width as text is typed or deleted.
         */
        @Override
        public synchronized void afterTextChanged(Editable s) {
            super.afterTextChanged(s);
            clearButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
        }

        /**
         * Called again from createOverlayView so the fields point to the views that exist now.
         */
        public void bindViews(View v) {
            loadingProgress = v.findViewById(R.id.pdfSearchLoadingProgressBar);
            clearButton = v.findViewById(R.id.pdfSearchEditTextClearBtn);
            // This adapter is the clear button's click listener, and onClick compares the clicked
            // view with clearButton.
            clearButton.setOnClickListener(this);
            hitCountContainer = v.findViewById(R.id.pdfSearchHitCount);
            hitCountText = (TextView) v.findViewById(R.id.pdfSearchHitCountText);
        }

        @Override
        public void onClick(View v) {
            if (v == clearButton) {
                clearSearch();
            }
        }

        @Override
        protected int getItemLayout() {
            return R.layout.pdf_search_result_item;
        }

        /**
         * Result row. showCount hides the row, bind shows a result's snippet, and showScanning
         * shows a placeholder while pages are being scanned.
         */
        class SearchHitViewHolder extends SearchResultAdapter.ResultViewHolder {
            private View rootView;

            public SearchHitViewHolder(View itemView) {
                super(itemView);
                rootView = itemView;
            }

            @Override
            public void showCount(int position) {
                rootView.setVisibility(View.GONE);
            }

            @Override
            public void bind(SearchResult searchResult) {
                rootView.setVisibility(View.VISIBLE);
                result = searchResult;
                String text = result.getSnippet();
                // The snippet may contain HTML, which is reduced to plain text; a null snippet
                // stays null.
                String plainText = text != null ? Html.fromHtml(text).toString() : text;
                snippetView.setText(plainText);
            }

            @Override
            public void showScanning(int[] pages) {
                rootView.setVisibility(View.VISIBLE);
                snippetView.setText(R.string.pdf_text_search_item_scanning);
            }
        }
    }


    /**
     * Overlay that controls the thumbnail bar, the index drawer and the share, print, bookmark,
     * search and menu buttons. As a drawer listener it keeps the menu button's activated state in
     * step with the drawer. As a layout change listener on the thumbnail list, it rebuilds the
     * show and hide animations whenever the list's height changes.
     */
    private class ReaderOverlayController extends PdfOverlayAdapter implements DrawerLayout.DrawerListener, View.OnLayoutChangeListener {

        private View thumbsButton;
        private View menuButton;
        private View shareButton;
        private View printButton;
        private RecyclerView thumbsRecyclerView;
        private ThumbsAdapter thumbsAdapter;
        /**
         * Starts at -1 so that the first updateThumbAnimations call builds the transitions, unless
         * the measured height happens to be exactly one pixel.
         */
        private int lastTransitionOffset = -1;

        /**
         * Acts only while the search panel is visible: it turns off the search option button,
         * hides the keyboard and cancels the running search.
         */
        private void hideSearch() {
            if (searchCloud.getVisibility() == View.VISIBLE) {
                if (searchOptionBtn != null) {
                    searchOptionBtn.setActivated(false);
                }
                searchCloud.setVisibility(View.GONE);
                inputMethodManager.hideSoftInputFromWindow(searchEditText.getApplicationWindowToken(), 0);
                MOLPdfReaderActivity.this.getPageSource().cancelSearch();
            }
        }

        /**
         * Acts only while the search panel is hidden: it shows the panel, focuses the field and
         * refreshes the result list.
         */
        private void showSearch() {
            if (searchCloud.getVisibility() != View.VISIBLE) {
                if (searchOptionBtn != null) {
                    searchOptionBtn.setActivated(true);
                }
                searchCloud.setVisibility(View.VISIBLE);
                searchEditText.requestFocus();
                // The keyboard opens only if the current text is shorter than the minimum query
                // length or there are no results yet, so existing results are not covered by the
                // keyboard.
                if (searchEditText.getText().length() < MOLPdfReaderActivity.this.getPageSource().getMinQueryLength()
                        || MOLPdfReaderActivity.this.getPageSource().getCount() == 0) {
                    inputMethodManager.showSoftInput(searchEditText, 0);
                }
                pageSource.notifyDataSetChanged();
            }
        }

        /**
         * Share subject arguments are the app name, groupName, the release date formatted as
         * dd.MM.yyyy in the default locale, and the shared page numbers joined together.
         */
        @Override
        protected PdfOverlayAdapter.ShareTask createShareTask(File[] files, int[] pageNumbers) {
            return new PdfOverlayAdapter.ShareTask(files, pageNumbers) {
                @Override
                protected String buildSubject(int[] pages) {
                    String date = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
                            .format(MOLPdfReaderActivity.this.getReleaseDate());
                    Activity activity = MOLPdfReaderActivity.this;
                    return activity.getString(R.string.pdf_share_page_email_subject,
                            activity.getString(R.string.app_name),
                            MOLPdfReaderActivity.this.groupName, date, ReaderOverlayController.this.joinPageNumbers(pages));
                }
            };
        }

        /**
         * pages must hold at least one entry. For example, [1] gives the first-page text, [5]
         * gives singlePageFormat with 5, and [4, 5] gives doublePageFormat with 4 and 5.
         */
        @Override
        public String formatPageTitle(int[] pages) {
            // Any page number of 1 or less counts as the first page.
            if (pages.length == 1) {
                if (pages[0] <= 1) {
                    return MOLPdfReaderActivity.this.getString(R.string.pdf_first_page);
                }
                return String.format(singlePageFormat, Integer.valueOf(pages[0]));
            }
            // Any length other than one uses the first two entries.
            return String.format(doublePageFormat, Integer.valueOf(pages[0]), Integer.valueOf(pages[1]));
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
        }

        /**
         * Called with true by loadPageFragment and with false by onPageRendered. It needs the
         * buttons that createOverlayView binds. INVISIBLE keeps the bar's layout in place.
         */
        public void setControlsHidden(boolean hidden) {
            if (hidden) {
                thumbsButton.setVisibility(View.INVISIBLE);
                // The menu button only ever switches between VISIBLE and INVISIBLE here, so a GONE
                // set by onDocumentLoaded stays GONE in both directions.
                if (menuButton.getVisibility() == View.VISIBLE) {
                    menuButton.setVisibility(View.INVISIBLE);
                }
                shareButton.setVisibility(View.INVISIBLE);
                printButton.setVisibility(View.INVISIBLE);
                if (this.bookmarkBtn != null) {
                    this.bookmarkBtn.setVisibility(View.INVISIBLE);
                }
                if (this.searchOptionBtn != null) {
                    this.searchOptionBtn.setVisibility(View.INVISIBLE);
                }
                // Hiding the controls also closes the search panel, the drawer and the thumbnails.
                hideSearch();
                closeDrawer();
                MOLPdfReaderActivity.this.hideThumbs();
            } else {
                thumbsButton.setVisibility(View.VISIBLE);
                if (menuButton.getVisibility() == View.INVISIBLE) {
                    menuButton.setVisibility(View.VISIBLE);
                }
                shareButton.setVisibility(View.VISIBLE);
                printButton.setVisibility(View.VISIBLE);
                if (bookmarkBtn != null) {
                    bookmarkBtn.setVisibility(View.VISIBLE);
                }
                if (searchOptionBtn != null) {
                    searchOptionBtn.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Hiding the overlay also closes the search panel.
         */
        @Override
        public void hideOverlay() {
            super.hideOverlay();
            hideSearch();
        }

        /**
         * When the user starts dragging the drawer, the thumbnails are hidden while the overlay is
         * visible, and the search panel is closed if it is open.
         */
        @Override
        public void onDrawerStateChanged(int newState) {
            if (newState == DrawerLayout.STATE_DRAGGING) {
                if (isOverlayVisible()) {
                    MOLPdfReaderActivity.this.hideThumbs();
                }
                if (isSearchShown()) {
                    hideSearch();
                }
            }
        }

        /**
         * Looks up the overlay's views in the activity and registers this controller as their
         * click listener. It also sets the drawer lock and hooks up the drawer and layout
         * listeners.
         */
        @Override
        protected View createOverlayView() {
            View view = super.createOverlayView();
            thumbsRecyclerView = (RecyclerView) MOLPdfReaderActivity.this.findViewById(R.id.pdf_thumbsRecyclerView);
            thumbsAdapter = new ThumbsAdapter();
            thumbsRecyclerView.setAdapter(thumbsAdapter);
            menuButton = MOLPdfReaderActivity.this.findViewById(R.id.pdf_menuButton);
            menuButton.setOnClickListener(this);
            thumbsButton = MOLPdfReaderActivity.this.findViewById(R.id.pdf_thumbsButton);
            thumbsButton.setOnClickListener(this);
            shareButton = MOLPdfReaderActivity.this.findViewById(R.id.pdf_shareButton);
            shareButton.setOnClickListener(this);
            printButton = MOLPdfReaderActivity.this.findViewById(R.id.pdf_printButton);
            printButton.setOnClickListener(this);
            // Printing stays disabled where PrintHelper reports no support.
            printButton.setEnabled(PrintHelper.isSupported());
            if (bookmarkBtn != null) {
                // Without a bookmarks prefix the bookmark button is switched off and disabled;
                // otherwise it reflects whether the visible pages are bookmarked.
                if (getActivity().getBookmarksPrefix() == null) {
                    bookmarkBtn.setActivated(false);
                    bookmarkBtn.setEnabled(false);
                } else {
                    bookmarkBtn.setActivated(hasBookmark(MOLPdfReaderActivity.this.getVisiblePhysicalPages()));
                    bookmarkBtn.setEnabled(true);
                }
            }
            // The drawer can be swiped open only while the menu button is visible; otherwise it is
            // locked closed.
            if (MOLPdfReaderActivity.this.drawerLayout != null) {
                if (menuButton.getVisibility() == View.VISIBLE) {
                    MOLPdfReaderActivity.this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.LEFT);
                } else {
                    MOLPdfReaderActivity.this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.LEFT);
                }
                // This registration is the one onResume removes and re-adds, so the controller
                // stays registered only once.
                MOLPdfReaderActivity.this.drawerLayout.addDrawerListener(this);
            }
            updateThumbAnimations();
            if (searchCloud != null) {
                searchCloud.setOnClickListener(this);
            }
            thumbsRecyclerView.addOnLayoutChangeListener(this);
            // The search adapter may have been built against earlier views, so it is pointed at
            // the search panel that exists now.
            if (MOLPdfReaderActivity.this.getPageSource() instanceof SearchHitsView) {
                ((SearchHitsView) MOLPdfReaderActivity.this.getPageSource())
                        .bindViews(getActivity().findViewById(R.id.pdfSearchCloud));
            }
            return view;
        }

        /**
         * Stores the visible pages, moves the thumbnail list to them while the overlay is visible
         * and updates the bookmark button.
         */
        @Override
        public void showPages(int[] pages) {
            try {
                this.pageNumbers = pages;
                // pageNumbers must not be empty while thumbnails are shown. Any Throwable thrown
                // here is swallowed.
                if (isOverlayVisible()) {
                    notifyDataSetChanged();
                    // The first visible page number is used as the thumbnail list position.
                    thumbsRecyclerView.smoothScrollToPosition(this.pageNumbers[0]);
                }
                if (bookmarkBtn != null) {
                    bookmarkBtn.setActivated(hasBookmark(MOLPdfReaderActivity.this.getVisiblePhysicalPages()));
                }
            } catch (Throwable t) {
            }
        }

        /**
         * Called when the overlay hides; the thumbnails button loses its activated state.
         */
        @Override
        protected void onHidden() {
            thumbsButton.setActivated(false);
        }

        /**
         * Refreshes the thumbnails and jumps without animation to the first visible page, while
         * showPages scrolls smoothly.
         */
        @Override
        protected void onThumbsShown() {
            notifyDataSetChanged();
            thumbsRecyclerView.scrollToPosition(pageNumbers[0]);
            thumbsButton.setActivated(true);
        }

        /**
         * Acts only when the drawer is open; onDrawerClosed also clears the menu button
         * afterwards.
         */
        public void closeDrawer() {
            if (MOLPdfReaderActivity.this.drawerLayout != null && MOLPdfReaderActivity.this.drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                MOLPdfReaderActivity.this.drawerLayout.closeDrawer(Gravity.LEFT, true);
                menuButton.setActivated(false);
            }
        }

        public boolean isDrawerOpen() {
            return MOLPdfReaderActivity.this.drawerLayout != null && MOLPdfReaderActivity.this.drawerLayout.isDrawerOpen(Gravity.LEFT);
        }

        public boolean isSearchShown() {
            return searchCloud.getVisibility() == View.VISIBLE;
        }

        /**
         * Acts only when the drawer exists and is closed.
         */
        public void openDrawer() {
            if (MOLPdfReaderActivity.this.drawerLayout != null && !MOLPdfReaderActivity.this.drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                MOLPdfReaderActivity.this.drawerLayout.openDrawer(Gravity.LEFT, true);
                menuButton.setActivated(true);
                // The thumbnails are hidden here only while search is visible, and search is then
                // closed. onDrawerOpened hides the thumbnails in every case once the drawer is
                // open.
                if (isSearchShown()) {
                    MOLPdfReaderActivity.this.hideThumbs();
                }
                if (isSearchShown()) {
                    hideSearch();
                }
            }
        }

        // Slides the thumbnail bar in and out from above, matching its current height
        protected void updateThumbAnimations() {
            // The hidden offset is the negative measured height of the thumbnail list's parent.
            // For example, a 120 px parent gives -120, so appearing runs translationY from -120 to
            // 0 and alpha from 0 to 1 over 300 ms, and disappearing runs the reverse.
            int offset = -((View) thumbsRecyclerView.getParent()).getMeasuredHeight();
            // The transition is rebuilt only when the height has changed since the last build.
            if (lastTransitionOffset != offset) {
                float hiddenOffset = offset;
                // The animators have a null target because LayoutTransition sets each animated
                // child as the target itself.
                Animator appearAnimator = ObjectAnimator.ofPropertyValuesHolder((Object) null,
                        PropertyValuesHolder.ofFloat("translationY", hiddenOffset, 0.0F),
                        PropertyValuesHolder.ofFloat("alpha", 0.0F, 1.0F));
                appearAnimator.setDuration(300L);
                Animator disappearAnimator = ObjectAnimator.ofPropertyValuesHolder((Object) null,
                        PropertyValuesHolder.ofFloat("translationY", 0.0F, hiddenOffset),
                        PropertyValuesHolder.ofFloat("alpha", 1.0F, 0.0F));
                disappearAnimator.setDuration(300L);
                // The transition is installed on the parent of the overlay view container, so it
                // animates that container's children as they appear and disappear.
                LayoutTransition transition = new LayoutTransition();
                transition.setAnimator(LayoutTransition.APPEARING, appearAnimator);
                transition.setAnimator(LayoutTransition.DISAPPEARING, disappearAnimator);
                ((ViewGroup) MOLPdfReaderActivity.this.findViewById(R.id.pdfReaderOverlayViewContainer)
                        .getParent()).setLayoutTransition(transition);
                lastTransitionOffset = offset;
            }
        }

        /**
         * The thumbnail list is refreshed together with the overlay's own data.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            thumbsAdapter.notifyDataSetChanged();
        }

        /**
         * Handles the overlay buttons. Each handled button sets a tracking name, and one tracking
         * event is sent at the end. A click that no branch here handles goes to the base class and
         * returns without tracking.
         */
        @Override
        public void onClick(View view) {
            String buttonName;
            if (view == thumbsButton) {
                if (isOverlayVisible()) {
                    MOLPdfReaderActivity.this.hideThumbs();
                } else {
                    MOLPdfReaderActivity.this.showThumbs();
                }
                if (isSearchShown()) {
                    hideSearch();
                }
                if (isDrawerOpen()) {
                    closeDrawer();
                }
                buttonName = "Seitenvorschau";
            } else if (view == this.bookmarkBtn) {
                if (hasBookmark(MOLPdfReaderActivity.this.getVisiblePhysicalPages())) {
                    unsetBookmark(MOLPdfReaderActivity.this.getVisiblePhysicalPages());
                } else {
                    setBookmark(MOLPdfReaderActivity.this.getVisiblePhysicalPages());
                    DialogFactory.AlertBuilder alertBuilder = BaseApp.getInstance().getGuiManager()
                            .createDialog(MOLPdfReaderActivity.this.getString(R.string.pdf_bookmark_added));
                    alertBuilder.setPositive(MOLPdfReaderActivity.this.getString(R.string.ok), null);
                    alertBuilder.show(MOLPdfReaderActivity.this);
                }
                if (bookmarkBtn != null) {
                    bookmarkBtn.setActivated(hasBookmark(MOLPdfReaderActivity.this.getVisiblePhysicalPages()));
                }
                buttonName = "Speichern auf Merkliste";
            } else if (view == shareButton) {
                if (isSearchShown()) {
                    hideSearch();
                }
                if (isOverlayVisible()) {
                    MOLPdfReaderActivity.this.hideThumbs();
                }
                if (isDrawerOpen()) {
                    closeDrawer();
                }
                new SharePopup(getActivity()).show(shareButton);
                buttonName = "Teilen";
            } else if (view == menuButton) {
                if (MOLPdfReaderActivity.this.drawerLayout != null) {
                    if (MOLPdfReaderActivity.this.drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                        MOLPdfReaderActivity.this.drawerLayout.closeDrawer(Gravity.LEFT, true);
                        menuButton.setActivated(false);
                    } else {
                        MOLPdfReaderActivity.this.drawerLayout.openDrawer(Gravity.LEFT, true);
                        menuButton.setActivated(true);
                    }
                }
                buttonName = "Index";
            } else if (view == printButton) {
                try {
                    // The pages visible when the button is pressed are printed; any failure is
                    // only logged.
                    int[] pages = MOLPdfReaderActivity.this.getVisiblePhysicalPages();
                    // One visible page drawn as a double page uses the double width. For example,
                    // a single double page prints at shareImgDoubleWidthPx, while two single pages
                    // each use shareImgWidthPx.
                    int width = pages.length == 1 && MOLPdfReaderActivity.this.getCurrentDocument().getPainter(pages[0]).isDoublePage()
                            ? shareImgDoubleWidthPx : shareImgWidthPx;
                    // The constructor starts the job itself, so no reference is kept.
                    new PrintJob(pages, width, shareImgHeightPx);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                buttonName = "Print";
            } else {
                // Both the search option button and the search panel itself toggle search.
                if (view != searchOptionBtn && view != searchCloud) {
                    super.onClick(view);
                    return;
                }
                if (isSearchShown()) {
                    hideSearch();
                } else {
                    showSearch();
                }
                if (isOverlayVisible()) {
                    MOLPdfReaderActivity.this.hideThumbs();
                }
                if (isDrawerOpen()) {
                    closeDrawer();
                }
                buttonName = "Suchen";
            }
            // All buttons handled above share one event category and this activity's tracking
            // label.
            BaseApp.getInstance().getTracker().trackEvent("buttonClick", "Zeitung", buttonName, MOLPdfReaderActivity.this.trackingLabel);
        }

        /**
         * Keeps the menu button in step when the drawer is closed by a swipe or by code.
         */
        @Override
        public void onDrawerClosed(View view) {
            menuButton.setActivated(false);
        }

        /**
         * Opening the drawer always hides the thumbnails.
         */
        @Override
        public void onDrawerOpened(View view) {
            menuButton.setActivated(true);
            MOLPdfReaderActivity.this.hideThumbs();
        }

        /**
         * Any layout change of the thumbnail list checks whether the animation height needs
         * rebuilding.
         */
        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            updateThumbAnimations();
        }

        // Renders the given pages one after another and hands each one to the printer
        class PrintJob implements PageRenderListener, Runnable, DialogInterface.OnCancelListener {
            /**
             * volatile so that a cancel from the progress dialog is seen on whatever thread
             * delivers onPageReady.
             */
            volatile boolean cancelled = false;
            int nextIndex = 0;
            int[] pages;
            int width;
            int height;
            String jobTitlePrefix;

            /**
             * Shows a progress dialog with this job as its cancel listener, then requests the
             * first page. If the renderer returns a ready bitmap at once, that page is handled
             * right away; otherwise it arrives later through onPageReady.
             */
            public PrintJob(int[] pages, int width, int height) {
                this.pages = pages;
                this.width = width;
                this.height = height;
                MOLPdfReaderActivity.this.showProgressDialog(R.string.printGeneratingPage, this);
                // Each print job title is this prefix plus the page index plus one, so page index
                // 0 becomes "Title: 1".
                jobTitlePrefix = MOLPdfReaderActivity.this.getPdfTitle() + ": ";
                TileManager.Tile result = MOLPdfReaderActivity.this.getPageRenderer()
                        .requestFitPageTile(this.pages[nextIndex], false, true, this.width, this.height, this);
                // A tile without a bitmap is left to arrive later through the listener.
                if (result != null && result.getBitmap() != null) {
                    onPageReady(result, result.isFullSize());
                }
            }

            @Override
            public void onPageReady(TileManager.Tile result, boolean isFinal) {
                // After a cancel, no further page is printed or requested, and this method does
                // not dismiss the dialog.
                if (cancelled) {
                    return;
                }
                // A tile without a bitmap is skipped but still counts as done.
                if (result.getBitmap() != null) {
                    PrintHelper.printBitmap(jobTitlePrefix + (pages[nextIndex] + 1), result.getBitmap(), MOLPdfReaderActivity.this, 1);
                }
                nextIndex++;
                if (nextIndex < pages.length) {
                    TileManager.Tile nextResult = MOLPdfReaderActivity.this.getPageRenderer()
                            .requestFitPageTile(pages[nextIndex], false, true, width, height, this);
                    if (nextResult != null && nextResult.getBitmap() != null) {
                        onPageReady(nextResult, nextResult.isFullSize());
                    }
                } else {
                    // The dismissal runs through run() on the UI thread because this callback may
                    // arrive on another thread.
                    MOLPdfReaderActivity.this.runOnUiThread(this);
                }
            }

            /**
             * Set when the user cancels the progress dialog.
             */
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelled = true;
            }

            @Override
            public void run() {
                MOLPdfReaderActivity.this.dismissProgressDialog();
            }
        }

        /**
         * Popup with the three share options shown below the share button: full page, free-hand
         * cut and rectangle cut.
         */
        class SharePopup implements View.OnClickListener {
            protected PopupWindow popupWindow;
            protected View contentView;
            protected View fullPageButton;
            protected View freeHandCutButton;
            protected View rectCutButton;

            public SharePopup(Context context) {
                contentView = LayoutInflater.from(context).inflate(R.layout.pdf_share_popup, null);
                fullPageButton = contentView.findViewById(R.id.pdfShare_fullPageButton);
                fullPageButton.setOnClickListener(this);
                freeHandCutButton = contentView.findViewById(R.id.pdfShare_freeHandCutButton);
                freeHandCutButton.setOnClickListener(this);
                rectCutButton = contentView.findViewById(R.id.pdfShare_rectCutButton);
                rectCutButton.setOnClickListener(this);
                // Sharing the full page is offered only when the activity allows sending pages by
                // e-mail.
                fullPageButton.setEnabled(MOLPdfReaderActivity.this.isSendPageByEmail());
            }

            protected void dismiss() {
                popupWindow.dismiss();
            }

            /**
             * Builds the popup from the dimension resources and shows it below and centered on the
             * anchor. The anchor stays activated while the popup is open.
             */
            public void show(final View anchor) {
                DialogFactory.PopupHelper popupBuilder = BaseApp.getInstance().getGuiManager()
                        .createPopup(getContentView(),
                        MOLPdfReaderActivity.this.getResources()
                        .getDimensionPixelSize(R.dimen.share_popup_width), 0,
                        MOLPdfReaderActivity.this.getResources()
                        .getDimensionPixelSize(R.dimen.popup_margin_vertical),
                        MOLPdfReaderActivity.this.getResources()
                        .getDimensionPixelSize(R.dimen.popup_margin_horizontal));
                // popupWindow is set only here, so dismiss works only after show has run.
                popupWindow = popupBuilder.createPopupWindow(ReaderOverlayController.this.getActivity(), anchor);
                // Tapping the popup's background closes it and deactivates the anchor.
                contentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SharePopup.this.dismiss();
                        anchor.setActivated(false);
                    }
                });
                popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        anchor.setActivated(false);
                    }
                });
                popupBuilder.showAt(ReaderOverlayController.this.getActivity(), anchor, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                // Any dismissal, by tap or otherwise, deactivates the anchor again through the
                // dismiss listener.
                anchor.setActivated(true);
            }

            public View getContentView() {
                return contentView;
            }

            /**
             * The popup is dismissed after every option except a cut mode that fails to start,
             * which returns early and leaves the popup open.
             */
            @Override
            public void onClick(View view) {
                if (view == fullPageButton) {
                    // The pages are saved only after storage permission is granted. The request
                    // runs asynchronously, and the popup closes without waiting for it.
                    PermissionManager.PermissionRequest request = PermissionManager.getInstance().request(PermissionManager.storagePermissions);
                    request.setOnGranted(new Runnable() {
                        @Override
                        public void run() {
                            // One file per visible physical page is created in the public pictures
                            // directory.
                            File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                            File[] files = new File[MOLPdfReaderActivity.this.getVisiblePhysicalPages().length];
                            for (int i = 0; i < files.length; i++) {
                                // The file name comes from a format string filled with the
                                // physical page number.
                                files[i] = new File(picturesDir,
                                        String.format(MOLPdfReaderActivity.this.getString(R.string.pdf_share_document_name),
                                        Integer.valueOf(MOLPdfReaderActivity.this.getVisiblePhysicalPages()[i])));
                            }
                            ReaderOverlayController overlay = ReaderOverlayController.this;
                            PdfOverlayAdapter.ShareTask shareTask = overlay.createShareTask(files, overlay.getActivity().getVisibleLogicalPageNumbers());
                            // The share task serves both as the progress dialog's listener and as
                            // the callback for every tile save.
                            MOLPdfReaderActivity.this.showProgressDialog(R.string.pdf_generating_page_to_share, shareTask);
                            for (int i = 0; i < files.length; i++) {
                                PagePainter page = PdfReaderActivity.getInstance().getCurrentDocument()
                                        .getPainter(MOLPdfReaderActivity.this.getVisiblePhysicalPages()[i]);
                                // Each page is saved as a JPEG at quality 85, with single pages at
                                // the single width and double pages at the double width.
                                MOLPdfReaderActivity.this.getPageRenderer()
                                        .requestTileSave(MOLPdfReaderActivity.this.getVisiblePhysicalPages()[i],
                                        page.isSinglePage() ? overlay.shareImgWidthPx : overlay.shareImgDoubleWidthPx,
                                        overlay.shareImgHeightPx, files[i], Bitmap.CompressFormat.JPEG, 85, shareTask);
                            }
                        }
                    });
                    request.checkAndRequest(ReaderOverlayController.this.getActivity());
                } else if (view == freeHandCutButton) {
                    // The overlay is tidied up only when the cut mode actually started.
                    if (!MOLPdfReaderActivity.this.startFreeCut()) {
                        return;
                    }
                    if (ReaderOverlayController.this.isOverlayVisible()) {
                        MOLPdfReaderActivity.this.hideThumbs();
                    }
                    if (ReaderOverlayController.this.isDrawerOpen()) {
                        ReaderOverlayController.this.closeDrawer();
                    }
                    if (ReaderOverlayController.this.isSearchShown()) {
                        ReaderOverlayController.this.hideSearch();
                    }
                } else {
                    // Any other view that is not the rectangle cut button, or a rectangle cut that
                    // fails to start, leaves the popup open.
                    if (view != rectCutButton || !MOLPdfReaderActivity.this.startRectCut()) {
                        return;
                    }
                    if (ReaderOverlayController.this.isOverlayVisible()) {
                        MOLPdfReaderActivity.this.hideThumbs();
                    }
                    if (ReaderOverlayController.this.isDrawerOpen()) {
                        ReaderOverlayController.this.closeDrawer();
                    }
                    if (ReaderOverlayController.this.isSearchShown()) {
                        ReaderOverlayController.this.hideSearch();
                    }
                }
                // Reached after starting a full-page share or a cut mode.
                dismiss();
            }
        }

        /**
         * Adapter over the overlay's pages array, with one thumbnail per page painter.
         */
        private class ThumbsAdapter extends RecyclerView.Adapter<ThumbViewHolder> {
            public ThumbsAdapter() {
                // Stable ids taken from page numbers let RecyclerView keep each row matched to its
                // page across notifyDataSetChanged.
                setHasStableIds(true);
            }

            @Override
            public int getItemCount() {
                return ReaderOverlayController.this.pages.length;
            }

            @Override
            public long getItemId(int position) {
                // Page numbers are assumed unique, since they serve as stable ids.
                return getPage(position).getPageNumber();
            }

            @Override
            public void onBindViewHolder(ThumbViewHolder holder, int position) {
                holder.bind(getPage(position), position);
            }

            @Override
            public int getItemViewType(int position) {
                // The layout id doubles as the view type and is inflated directly in
                // onCreateViewHolder.
                return R.layout.pdf_page_thumb_item;
            }

            @Override
            public ThumbViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(ReaderOverlayController.this.getActivity()).inflate(viewType, parent, false);
                return new ThumbViewHolder(view);
            }

            PagePainter getPage(int position) {
                return ReaderOverlayController.this.pages[position];
            }
        }

        /**
         * Thumbnail row. It shows the page image, title, bookmark mark, current-page mark and
         * resort header, and it navigates to the page when tapped.
         */
        private class ThumbViewHolder extends RecyclerView.ViewHolder implements PageRenderListener, View.OnClickListener {
            private PagePainter page;
            private TextView pageNumberText;
            private TextView ressortText;
            private ImageView singlePageImage;
            private ImageView doublePageImage;
            private View bookmarkMark;
            private View currentMark;

            ThumbViewHolder(View view) {
                super(view);
                pageNumberText = (TextView) view.findViewById(R.id.pdfOThumbPageNoTextView);
                ressortText = (TextView) view.findViewById(R.id.pdfOThumbRessortTextView);
                singlePageImage = (ImageView) view.findViewById(R.id.pdfOThumbSinglePageImage);
                singlePageImage.setOnClickListener(this);
                doublePageImage = (ImageView) view.findViewById(R.id.pdfOThumbDoublePageImage);
                doublePageImage.setOnClickListener(this);
                bookmarkMark = view.findViewById(R.id.pdfOThumbBookmark);
                currentMark = view.findViewById(R.id.pdfOThumbCurrMarkLayout);
                // The resort header is shown only if the menu button was visible when this row was
                // created.
                if (ReaderOverlayController.this.menuButton.getVisibility() == View.VISIBLE) {
                    ressortText.setVisibility(View.VISIBLE);
                } else {
                    ressortText.setVisibility(View.GONE);
                }
            }

            // Returns the resort name only on the first page of a resort
            private String getResortHeader(int pageIdx) {
                // Walks back to the nearest earlier page that has a resort. With resorts A, A,
                // none, B on pages 0 to 3, page 1 gives null because page 0 has the same resort
                // ignoring case. Page 3 skips page 2 and gives B because page 1 has A. Page 0
                // always gives null.
                if (pageIdx > 0) {
                    String resort = MOLPdfReaderActivity.this.getResortName(pageIdx);
                    // Pages without a resort are skipped; if no earlier page has one, the page's
                    // own resort is returned.
                    for (int i = pageIdx - 1; i >= 0; i--) {
                        String previousResort = MOLPdfReaderActivity.this.getResortName(i);
                        if (previousResort != null && previousResort.equalsIgnoreCase(resort)) {
                            return null;
                        }
                        if (previousResort != null && !previousResort.equalsIgnoreCase(resort)) {
                            return resort;
                        }
                    }
                    return resort;
                }
                return null;
            }

            /**
             * Binds a page painter to this row. The bookmark and current marks, the title and the
             * resort header come from the overlay, and the image is requested from the page
             * renderer by adapter position.
             */
            void bind(PagePainter page, int position) {
                this.page = page;
                if (ReaderOverlayController.this.isBookmarked(page)) {
                    bookmarkMark.setVisibility(View.VISIBLE);
                } else {
                    bookmarkMark.setVisibility(View.INVISIBLE);
                }
                Resources resources = ReaderOverlayController.this.getActivity().getResources();
                // The current page gets a colored mark, while other pages get a transparent one so
                // a recycled row loses its old mark.
                if (ReaderOverlayController.this.isCurrentPage(page)) {
                    currentMark.setBackgroundColor(resources.getColor(R.color.pdf_page_thumb_curr_mark));
                } else {
                    currentMark.setBackgroundColor(resources.getColor(R.color.transparent));
                }
                // The title uses the logical indices, so a double page shows both of its numbers.
                pageNumberText.setText(ReaderOverlayController.this.formatPageTitle(page.getLogicalIndices()));
                // The header is looked up by the painter's page number.
                ressortText.setText(getResortHeader(page.getPageNumber()));
                if (page.isSinglePage()) {
                    doublePageImage.setVisibility(View.GONE);
                    singlePageImage.setVisibility(View.VISIBLE);
                    // The thumbnail may be returned at once or arrive later through
                    // onPageReady. A null bitmap clears the image left from a recycled page.
                    TileManager.Tile result = ReaderOverlayController.this.getActivity().getPageRenderer().requestThumbTile(position, this);
                    if (result != null && result.getBitmap() != null) {
                        singlePageImage.setImageBitmap(result.getBitmap());
                    } else {
                        singlePageImage.setImageBitmap(null);
                    }
                } else {
                    doublePageImage.setVisibility(View.VISIBLE);
                    TileManager.Tile result = ReaderOverlayController.this.getActivity().getPageRenderer().requestThumbTile(position, this);
                    if (result != null && result.getBitmap() != null) {
                        doublePageImage.setImageBitmap(result.getBitmap());
                    } else {
                        doublePageImage.setImageBitmap(null);
                    }
                    singlePageImage.setVisibility(View.INVISIBLE);
                }
            }

            /**
             * A tile may arrive after the row was recycled for another page. It is applied only
             * while its page index still equals the bound page's number and it has a bitmap.
             */
            @Override
            public void onPageReady(final TileManager.Tile result, boolean isFinal) {
                // page is set in bind, which must have run before any tile is delivered.
                if (page.getPageNumber() == result.getPageIndex() && result.getBitmap() != null) {
                    // The image is set on the main looper because the callback may arrive on
                    // another thread.
                    Handler handler = new Handler(Looper.getMainLooper());
                    if (page.isSinglePage()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                singlePageImage.setImageBitmap(result.getBitmap());
                                singlePageImage.postInvalidate();
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                doublePageImage.setImageBitmap(result.getBitmap());
                                doublePageImage.postInvalidate();
                            }
                        });
                    }
                }
            }

            /**
             * Jumps to the page's raw indices. On phones, the thumbnail overlay is also closed so
             * the page is visible.
             */
            @Override
            public void onClick(View view) {
                MOLPdfReaderActivity.this.goToRawPage(page.getRawIndices(), true);
                if (BaseApp.getInstance().isPhone() && ReaderOverlayController.this.isOverlayVisible()) {
                    MOLPdfReaderActivity.this.hideThumbs();
                }
            }
        }
    }
}
