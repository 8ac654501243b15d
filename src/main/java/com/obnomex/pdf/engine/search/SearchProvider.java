package com.obnomex.pdf.engine.search;

/**
 * Callbacks may arrive on a worker thread, so UI updates must be posted.
 */
public interface SearchProvider {
    /* starts a search request and notifies results to the assigned callback when available. It is up to implemenation if the request is processed in another thread or instantly */
    SearchRequest startSearch(String query, SearchCallback callback);
    /* cancels all search requests */
    void cancel();
    /* returns whether search is available */
    boolean isAvailable();
}
