/*
 * Searches a book's per-page JSON word indexes, kept in a "wordindex" folder inside the book
 * folder with one file per page named by its 1-based number. Each startSearch cancels the previous
 * request and starts a SearchThread that walks the document's pages in order, calling the callback
 * before and after each page and once at the end unless cancelled. A page's index is loaded the
 * first time that page is searched and cached in pageIndexes for later queries. searchPage finds
 * every case-insensitive occurrence of the phrase, overlapping ones included, and gathers the word
 * rects each covers.
 */
package com.obnomex.pdf.engine.search;

import android.util.Log;

import app.reader.res.IntegerResources;

import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PagePainter;
import com.obnomex.pdf.engine.PdfDocument;
import com.obnomex.pdf.engine.PdfTextRect;
import com.obnomex.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WordIndexSearchProvider implements SearchProvider {

    private boolean hasIndex = false;
    private File indexDir;
    private PagePainter pages[];
    private PageWordIndex pageIndexes[];
    private int snippetLength = 80;
    private SearchThread currentSearch = null;

    public WordIndexSearchProvider(File bookFolder, PdfDocument doc) {
        try {
            pages = doc.getPainters();
            pageIndexes = new PageWordIndex[pages.length];
            indexDir = new File(bookFolder, "wordindex");
            // Search counts as available only when the folder exists and holds at least one JSON
            // file; an error anywhere in the constructor also makes it unavailable.
            hasIndex = indexDir.exists() && indexDir.isDirectory();
            if (hasIndex) hasIndex = indexDir.listFiles(FileUtils.jsonFilter).length > 0;
            snippetLength = PdfReaderActivity.getInstance().getResources().getInteger(IntegerResources.pdfTextSearchMinCharsInResult);
        } catch (Throwable t) {
            Log.e(WordIndexSearchProvider.class.getSimpleName(), "Error PdfServerWordIndexSearchProvider init", t);
            hasIndex = false;
        }
    }

    @Override
    public SearchRequest startSearch(String text, SearchCallback callback) {
        // Cancelling only sets a flag, so the old thread may still finish its current page before
        // it stops.
        if (currentSearch != null) currentSearch.cancel();
        currentSearch = new SearchThread(text, callback);
        return currentSearch;
    }

    public List<SearchResult> searchPage(int tableIdx, String phrase) {
        ArrayList<SearchResult> results = new ArrayList<SearchResult>();
        // An index outside the page table gives an empty list.
        if (tableIdx < 0 || tableIdx >= pageIndexes.length) return results;
        if (pageIndexes[tableIdx] == null)
            pageIndexes[tableIdx] = PageWordIndex.load(new File(indexDir, (tableIdx + 1) + ".json"));
        SearchResult res;
        PageWordIndex idx = pageIndexes[tableIdx];

        String lowerPhrase = phrase.toLowerCase();
        int found = idx.lowerText.indexOf(lowerPhrase);

        PdfTextRect r;
        ArrayList<PdfTextRect> rects = new ArrayList<PdfTextRect>();
        while (found >= 0) {
            rects.clear();
            int strt = -1;
            // Finds the word holding the match as the one before the first word starting after it:
            // with words at 0, 4 and 9 and a match at 5, the loop stops at the word at 9 and strt
            // becomes 1.
            for (int i = 0; i < idx.rects.length; ++i) {
                r = idx.rects[i];
                if (r.startIndex > found) {
                    strt = i > 0 ? i - 1 : 0;
                    break;
                }
            }
            // When no word starts after the match, the match lies in the last word.
            if (strt < 0) strt = idx.rects.length - 1;
            int end = found + phrase.length();
            int rIdx = strt;
            r = idx.rects[rIdx];
            // Takes every word from strt that begins before the match end, so "o b" in "foo bar "
            // (found 2, end 5) yields the rects at 0 and 4.
            while (r.startIndex < end) {
                rects.add(r);
                ++rIdx;
                if (rIdx >= idx.rects.length) break;
                r = idx.rects[rIdx];
            }
            // The snippet is cut from the original-case text at the match offset, up to
            // snippetLength characters or the end of the page text.
            res = new SearchResult(phrase, found, idx.text.substring(found, Math.min(found + snippetLength, idx.text.length())), pages[tableIdx], rects.toArray(new PdfTextRect[rects.size()]));
            results.add(res);
            // Restarting at found + 1 also reports overlapping matches: "aa" in "aaa " is found at
            // 0 and at 1.
            found = idx.lowerText.indexOf(lowerPhrase, found + 1);
        }

        return results;
    }

    @Override
    public void cancel() {
        if (currentSearch != null) currentSearch.cancel();
        currentSearch = null;
    }

    @Override
    public boolean isAvailable() {
        return hasIndex;
    }

    /**
     * Starts itself from its constructor, so the request handed back by startSearch is already
     * running.
     */
    private class SearchThread extends Thread implements SearchRequest {
        private List<SearchResult> results = new ArrayList<SearchResult>();
        private volatile boolean cancelled = false;
        private String query;
        private SearchCallback callback;

        SearchThread(String query, SearchCallback callback) {
            super();
            this.query = query;
            this.callback = callback;
            start();
        }

        public String getQuery() {
            return query;
        }

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            // With no open document the thread ends without calling onSearchDone.
            if (PdfReaderActivity.getDocument() == null)
                return;
            PagePainter pages[] = PdfReaderActivity.getDocument().getPainters();
            List<SearchResult> newResults;
            for (int i = 0; i < pages.length; ++i) {
                if (cancelled) return;
                // Progress is reported before each page with the results gathered so far.
                if (callback != null) callback.onScanProgress(this, pages[i], results);
                newResults = searchPage(i, query);
                results.addAll(newResults);
                // Once cancelled, no further results or completion are reported, and the loop
                // stops at the next page.
                if (callback != null && !cancelled)
                    callback.onMoreResults(this, newResults, results);
            }
            if (callback != null && !cancelled)
                callback.onSearchDone(this, results);
        }
    }
}
