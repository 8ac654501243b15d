package com.obnomex.pdf.engine;

import com.obnomex.p4p.article.MediaManifest;

import java.util.List;

public interface PageHost {

    void clearSelection();
    boolean isValid();
    boolean isReady();
    boolean isLoading();
    boolean isZoomed();
    PageSpread getCurrentPage();
    PageSpread getCurrentSpread();

    void invalidate();
    TileManager getTileManager();

    /**
     * Media for a raw page number. PageSpread.hitTest treats a null result as no hits.
     */
    List<MediaManifest.Media> getHighlights(int mediaPageNumber);
    boolean handleSelection(List<MediaManifest.Media> ret);

}
