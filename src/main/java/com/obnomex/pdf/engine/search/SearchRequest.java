package com.obnomex.pdf.engine.search;

/**
 * Basic objecto for tracking each search individually, as well as canceling it
 */
public interface SearchRequest {
    /**
     * Used to tell whether newly typed text still matches this request.
     */
    String getQuery();
    void cancel();
}
