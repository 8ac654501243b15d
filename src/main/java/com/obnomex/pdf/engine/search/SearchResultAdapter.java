/*
 * List adapter and controller for the text-search panel: typing in the attached box starts a
 * search through the SearchProvider once the query is long enough, and the provider's callbacks,
 * which may come from a background thread, fill the result list. Callbacks for any request other
 * than currentSearch are dropped, so results of a replaced query do not mix in. The list shows
 * each result plus one bottom status row that reports either the page being scanned or the final
 * count; resultCount includes that row and is changed only inside runnables run on the main
 * thread. Clicking a result cancels the search and moves the reader to the result's page.
 */
package com.obnomex.pdf.engine.search;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.res.IdResources;
import app.reader.res.IntegerResources;
import app.res.LayoutResources;
import app.res.StringResourceIds;

import com.obnomex.pdf.PageRenderListener;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PagePainter;
import com.obnomex.pdf.engine.TileManager;

import java.util.ArrayList;
import java.util.List;

public class SearchResultAdapter extends BaseAdapter implements SearchCallback, AdapterView.OnItemClickListener, TextWatcher {

    /**
     * The status row sits at index results.size(), right after the last result.
     */
    protected List<SearchResult> results = new ArrayList<SearchResult>();
    protected String scanCompletedText;
    protected SearchResult selectedResult;
    protected EditText searchBox;
    protected ListView listView;

    protected SearchProvider provider;
    /**
     * Callbacks are accepted only for this request; it becomes null when the search finishes, so
     * later callbacks from it return early.
     */
    protected SearchRequest currentSearch;
    /**
     * Used only until the constructor reads the resource value.
     */
    protected int minPhraseLen = 3;
    protected boolean searchComplete = false;

    /**
     * Row count reported to the ListView, kept apart from results.size() so the list sees a new
     * count only when notifyDataSetChanged runs with it on the main thread.
     */
    protected int resultCount = 0;

    /**
     * Logical page numbers of the page being scanned, or null when no scan is running; while set,
     * the status row shows scanning progress.
     */
    protected int[] scanPages;

    protected Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            resultCount = results.size();
            // Adds the status row while a scan runs or after completion: 4 results mid-scan give 5
            // rows, while no search yet gives 0 rows.
            if (searchComplete || scanPages != null) ++resultCount;
            notifyDataSetChanged();
        }
    };

    public SearchResultAdapter(SearchProvider provider) {
        super();
        this.provider = provider;
        // The activity must exist when the adapter is built.
        minPhraseLen = PdfReaderActivity.getInstance().getResources().getInteger(IntegerResources.pdfTextSearchMinPhraseLen);
        scanCompletedText = PdfReaderActivity.getInstance().getResources().getString(StringResourceIds.pdf_text_search_scanning_completed);
    }

    protected ResultViewHolder createHolder(View view) {
        return new ResultViewHolder(view);
    }

    public void cancelSearch() {
        try {
            provider.cancel();
        } catch (Throwable t) {
        }
    }

    public synchronized void attachSearchBox(EditText box) {
        searchBox = box;
        // The text is restored before this adapter registers as listener on the box, so restoring
        // it does not start a search.
        if (currentSearch != null) searchBox.setText(currentSearch.getQuery());
        searchBox.addTextChangedListener(this);
    }

    public synchronized void attachListView(ListView view) {
        listView = view;
        listView.setAdapter(this);
        listView.setOnItemClickListener(this);
    }

    @Override
    public synchronized void onScanProgress(SearchRequest request, PagePainter page, List<SearchResult> results) {
        try {
            if (request != currentSearch) return;
            // Only the page being scanned is stored; results are collected through onMoreResults.
            this.scanPages = page.getLogicalIndices();
            // Posted to the main looper because the callback may run on a search thread and
            // adapter changes must be announced on the UI thread.
            new Handler(Looper.getMainLooper()).post(refreshRunnable);
            listView.postInvalidateDelayed(500);
        } catch (Throwable t) {
        }
    }

    @Override
    public synchronized void onSearchDone(SearchRequest request, List<SearchResult> results) {
        try {
            if (request != currentSearch) return;
            // Replaces the collected results with the provider's final list, so the shown list
            // ends equal to what the provider reports.
            this.results.clear();
            this.results.addAll(results);
            // Clearing currentSearch makes any later callback of this request return early.
            currentSearch = null;
            searchComplete = true;
            scanPages = null;
            new Handler(Looper.getMainLooper()).post(refreshRunnable);
            listView.postInvalidateDelayed(500);
        } catch (Throwable t) {
        }
    }

    @Override
    public synchronized void onMoreResults(SearchRequest request, List<SearchResult> newResults, List<SearchResult> allResults) {
        try {
            if (request != currentSearch) return;
            this.results.addAll(newResults);
            new Handler(Looper.getMainLooper()).post(refreshRunnable);
            listView.postInvalidateDelayed(500);
        } catch (Throwable t) {
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public synchronized void afterTextChanged(Editable editable) {
        try {
            clearSelection();
            searchComplete = false;
            final String text = editable.toString();
            // A query changed in more than case cancels the running request and clears scan
            // progress; a change of case alone keeps it running.
            if (currentSearch != null && !currentSearch.getQuery().equalsIgnoreCase(text)) {
                currentSearch.cancel();
                scanPages = null;
            }
            PdfReaderActivity.getInstance().runOnUiThread(new Runnable() {
                               @Override
                               public void run() {
                                   // Queries shorter than minPhraseLen keep the old results and
                                   // only refresh the count; with a minimum of 3, "ca" leaves the
                                   // list as is and "cat" clears it and starts a search.
                                   resultCount = results.size();
                                   if (text.length() >= minPhraseLen) {
                                       resultCount = 0;
                                       results.clear();
                                       // The returned request becomes the one the callbacks are
                                       // compared against.
                                       currentSearch = provider.startSearch(text, SearchResultAdapter.this);
                                   }
                                   notifyDataSetChanged();
                               }
                           }
            );
        } catch (Throwable t) {
        }

    }

    public synchronized void clearSelection() {
        selectedResult = null;
    }

    protected int getItemLayout() {
        return LayoutResources.pdf_text_search_result_item;
    }

    public int getMinQueryLength() {
        return minPhraseLen;
    }

    public synchronized SearchResult getSelectedResult() {
        return selectedResult;
    }

    @Override
    public synchronized int getCount() {
        return resultCount;
    }

    @Override
    public synchronized Object getItem(int i) {
        // getView reads results directly by position, so no item object is handed out.
        return null;
    }

    @Override
    public synchronized long getItemId(int i) {
        return i;
    }

    @Override
    public synchronized View getView(int
                                             idx, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(getItemLayout(), viewGroup, false);
            view.setTag(createHolder(view));
        }
        ResultViewHolder holder = (ResultViewHolder) view.getTag();
        // Every index below results.size() binds a result; the status row shows scanning while
        // scanPages is set and the count otherwise.
        if (idx == results.size()) { //bottom line with count
            if (scanPages == null)
                holder.showCount(results.size());
            else
                holder.showScanning(scanPages);
        } else
            holder.bind(results.get(idx));
        return view;
    }

    @Override
    public synchronized void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        final ResultViewHolder holder = (ResultViewHolder) view.getTag();
        // The status row's holder has no result, so clicks on it do nothing.
        if (holder == null || holder.result == null) return; // no data
        final SearchResult clicked = holder.result;
        try {
            provider.cancel();
        } catch (Throwable t) { //not important
        }
        // Selection and navigation run on the main thread: the overlay is closed, the reader moves
        // to the page's raw indices and a render follows after 500 ms.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                selectedResult = clicked;
                PdfReaderActivity.getInstance().getOverlayController().collapseOverlay();
                PdfReaderActivity.getInstance().getOverlayController().hideOverlay();
                PdfReaderActivity.getInstance().goToRawPage(clicked.getPage().getRawIndices(), false);
                PdfReaderActivity.getInstance().renderPageDelayed(500);
            }
        });
        adapterView.postInvalidateDelayed(200);
    }

    /**
     * Row holder that also receives thumbnail tiles as a PageRenderListener; result is null while
     * the row shows the status line, which makes tiles arriving then be ignored.
     */
    public class ResultViewHolder implements PageRenderListener {
        protected SearchResult result;

        protected TextView titleView;
        protected TextView snippetView;
        protected ImageView thumbView;
        protected ImageView doubleThumbView;

        public ResultViewHolder(View view) {
            titleView = (TextView) view.findViewById(IdResources.pdfTextSearchResultTitle);
            snippetView = (TextView) view.findViewById(IdResources.pdfTextSearchResultText);
            thumbView = (ImageView) view.findViewById(IdResources.pdfTextSearchResultThumbImg);
            doubleThumbView = (ImageView) view.findViewById(IdResources.pdfTextSearchResultDoubleThumbImg);
        }

        public void showCount(int count) {
            result = null;
            try {
                thumbView.setVisibility(View.GONE);
                doubleThumbView.setVisibility(View.GONE);
                titleView.setVisibility(View.GONE);
                snippetView.setVisibility(View.VISIBLE);
                // The count is formatted into the completed-scan text read from resources in the
                // constructor.
                snippetView.setText(String.format(scanCompletedText, count));
            } catch (Throwable t) {
            }
        }

        @Override
        public void onPageReady(final TileManager.Tile tile, boolean changed) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The tile is applied only if the holder still shows a result on that page,
                    // since a recycled row may have been rebound to another result or to the
                    // status row before the tile arrives.
                    if (result != null && tile.getPageIndex() == result.getPage().getPageNumber()) {
                        // Same rule as bind: single pages use thumbView, other pages use
                        // doubleThumbView.
                        if (result.getPage().isSinglePage())
                            thumbView.setImageBitmap(tile != null ? tile.getBitmap() : null);
                        else
                            doubleThumbView.setImageBitmap(tile != null ? tile.getBitmap() : null);
                    }
                }
            });
        }

        public void bind(SearchResult res) {
            result = res;
            // A tile that is ready now is shown at once; this holder is passed as listener so a
            // tile finished later arrives through onPageReady.
            TileManager.Tile t = PdfReaderActivity.getInstance().getPageRenderer().requestThumbTile(res.getPage().getPageNumber(), this);
            if (res.getPage().isSinglePage()) {
                thumbView.setVisibility(View.VISIBLE);
                doubleThumbView.setVisibility(View.GONE);
                thumbView.setImageBitmap(t != null ? t.getBitmap() : null);
            } else {
                thumbView.setVisibility(View.GONE);
                doubleThumbView.setVisibility(View.VISIBLE);
                doubleThumbView.setImageBitmap(t != null ? t.getBitmap() : null);
            }
            titleView.setVisibility(View.VISIBLE);
            snippetView.setVisibility(View.VISIBLE);
            // The title is built from the page's logical numbers, not its raw ones.
            titleView.setText(PdfReaderActivity.getInstance().getOverlayController().formatPageTitle(res.getPage().getLogicalIndices()));
            snippetView.setText(res.getSnippet());
        }

        public void showScanning(int[] scanPages) {
            result = null;
            try {
                thumbView.setVisibility(View.GONE);
                doubleThumbView.setVisibility(View.GONE);
                titleView.setVisibility(View.VISIBLE);
                snippetView.setVisibility(View.VISIBLE);
                titleView.setText(StringResourceIds.pdf_text_search_item_scanning);
                // The page text comes from the adapter's current scanPages field.
                snippetView.setText(PdfReaderActivity.getInstance().getOverlayController().formatPageTitle(SearchResultAdapter.this.scanPages));
            } catch (Throwable t) {
            }
        }
    }
}
