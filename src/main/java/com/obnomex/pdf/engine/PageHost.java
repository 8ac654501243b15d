/*
 * Callback surface that page code uses to reach the reader. It covers overlay visibility, zoom and
 * orientation state, the current page and spread, the tile manager, and media highlight lookup and
 * opening.
 */
package com.obnomex.pdf.engine;

import com.obnomex.p4p.article.MediaManifest;

import java.util.List;

public interface PageHost {

    void toggleOverlay();
    boolean isOverlayShown();
    boolean is50Zoom();
    boolean isShowingCurrentPage();
    boolean isPortraitMode();
    PageSpread getCurrentPage();
    PageSpread getCurrentSpread();

    void hideOverlay();
    TileManager getTileManager();

    List<MediaManifest.Media> getHighlights(int mediaPageNumber);
    boolean openMedia(List<MediaManifest.Media> ret);

}
