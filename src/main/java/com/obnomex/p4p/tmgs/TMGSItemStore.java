package com.obnomex.p4p.tmgs;

import java.util.HashMap;
import java.util.List;

public abstract class TMGSItemStore {
    /**
     * volatile covers only reassignment of the map reference; the HashMap contents get no
     * synchronization from it.
     */
    protected volatile HashMap<String, TMGSBookmarkItem> cache = new HashMap<String, TMGSBookmarkItem>();

    public abstract void clear();

    public abstract boolean removeItem(TMGSBookmarkItem item);

    public abstract TMGSBookmarkItem createArticleBookmark(TMGSResultEntry entry);

    public abstract List<TMGSBookmarkItem> getAll();

    /**
     * Gets the cached element with the same articleId and document id as the
     * entry.<br/>
     * Returns null if there's no matching cached item.
     */
    public TMGSBookmarkItem findMatching(TMGSResultEntry entry) {
        if (entry == null)
            return null;

        TMGSBookmarkItem item = cache.get(entry.getArticleId());

        // getId prefers the cached item's source entry, so the match is against that entry's
        // document id when one is set.
        return (item != null && item.getId() == entry.getDocumentId()) ? item : null;
    }
}
