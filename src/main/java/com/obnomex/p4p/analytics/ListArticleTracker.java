/*
 * Supplies article id, key, category and title to ArticleTracker from a list of manifest media,
 * reading only entries that are ArticleJsonMedia. A null list, or a position holding another media
 * type, yields empty strings and falls back to documentId for the id. A fixed documentId other
 * than -1 overrides every per-item id.
 */
package com.obnomex.p4p.analytics;

import com.obnomex.p4p.article.MediaManifest;
import com.obnomex.util.ByteFormat;

import java.util.List;

public class ListArticleTracker extends ArticleTracker {

    protected int documentId;
    protected List<MediaManifest.Media> items;

    public ListArticleTracker(List<MediaManifest.Media> items, int documentId) {
        super();
        this.items = items;
        this.documentId = documentId;
    }

    /**
     * Returns null for a null list or a non-article entry; an out-of-range pos throws from the
     * list.
     */
    private MediaManifest.ArticleJsonMedia getItemAt(int pos) {
        MediaManifest.ArticleJsonMedia result = null;
        if(items != null) {
            MediaManifest.Media m = items.get(pos);
            if (m instanceof MediaManifest.ArticleJsonMedia) {
                result = (MediaManifest.ArticleJsonMedia) m;
            }
        }
        return result;
    }

    @Override
    public int getId(int pos) {
        int result;
        MediaManifest.ArticleJsonMedia m = getItemAt(pos);
        // The id is resolved in order: constructor documentId, then the item's own document id,
        // then "document_id" in its JSON. For example, documentId -1 with item id -1 and JSON
        // document_id 42 gives 42, and -1 is returned if all three are missing.
        result = documentId;
        if(result == -1) {
            if(m != null) {
                result = m.getDocumentId();
                if (result == -1) {
                    result = m.getJson().optInt("document_id", -1);
                }
            }
        }
        return result;
    }

    @Override
    public String getKey(int pos) {
        MediaManifest.ArticleJsonMedia m = getItemAt(pos);
        return m != null ? m.getIdString() : "";
    }

    @Override
    public String getCategory(int pos) {
        String result = "";
        MediaManifest.ArticleJsonMedia m = getItemAt(pos);
        if(m != null) {
            // Takes the first non-null of resortTracking, a non-empty resort, the resort value,
            // then subheadline. An empty resortTracking string still wins.
            if (m.getValue("resortTracking") != null) {
                result = m.getValue("resortTracking");
            } else if (m.getResort() != null && !m.getResort().isEmpty()) {
                result = m.getResort();
            } else if (m.getValue("resort") != null) {
                result = m.getValue("resort");
            } else if (m.getValue("subheadline") != null) {
                result = m.getValue("subheadline");
            }
        }
        return result;
    }

    @Override
    public String getTitle(int pos) {
        String result = "";
        MediaManifest.ArticleJsonMedia m = getItemAt(pos);
        if(m != null) {
            if(m.getValue("title") != null) {
                // The title text goes through ByteFormat.cleanText before it is reported.
                result = ByteFormat.cleanText(m.getValue("title"));
            }
        }
        return result;
    }

}
