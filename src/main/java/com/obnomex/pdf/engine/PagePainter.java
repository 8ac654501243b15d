/*
 * Holds the geometry of one PDF page and draws it onto a canvas. fitWidth or fitHeight derive the
 * integer and float page sizes from the native aspect ratio and fill pageRect and pageRectF.
 * setZoom then scales those into clipRect and clipRectF, which draw uses, so a fit call must come
 * before setZoom and setZoom before draw. draw chooses among the thumbnail, fit and large tiles
 * from the view's TileManager by zoom state and readiness. It then paints media overlays and, when
 * this painter holds the selected search result, its highlights. The page's document comes either
 * directly from one constructor or from the split document given to the other.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.obnomex.p4p.article.MediaCache;
import com.obnomex.p4p.article.MediaManifest;
import com.obnomex.p4p.article.MediaOverlay;

import app.res.drawable;

import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.search.SearchResult;
import com.obnomex.pdf.engine.search.SearchResultAdapter;

import java.util.List;

public class PagePainter {

    /**
     * Integer page area at zoom 1, always anchored at 0,0.
     */
    protected Rect pageRect = new Rect();
    protected RectF pageRectF = new RectF();

    protected int height;
    protected int width;
    /**
     * Unrounded float size. getScale returns scaledWidth, and PageSpread.toPageUnits divides by
     * it.
     */
    protected float scaledWidth;
    protected float scaledHeight;
    protected float zoom = 1;
    /**
     * Set by the caller separately from the zoom value. draw takes the large-tile path only when
     * both this flag and a zoom above 1 hold.
     */
    protected boolean zoomed = false;

    protected Rect clipRect = new Rect();
    protected RectF clipRectF = new RectF();

    protected Paint bitmapPaint = new Paint();
    protected Paint strokePaint = new Paint();
    protected Paint highlightPaint = new Paint();

    protected int pageNumber;
    protected int nativeHeight;
    /**
     * nativeHeight / nativeWidth is the height-to-width ratio used by fitWidth and fitHeight. Zero
     * in either field throws ArithmeticException in the int division.
     */
    protected int nativeWidth;

    /**
     * Exactly one of pageInfo and document is set, depending on the constructor. getDocument falls
     * back to pageInfo.openCore when document is null.
     */
    protected SplitPdfDocument pageInfo;
    
    protected Rect drawBounds = new Rect();

    /**
     * Both index arrays are filled by PageSpread when it builds a spread around this painter.
     */
    protected int[] logicalIndices;
    protected int[] rawIndices;
    protected PdfDocument document = null;

    /**
     * Shared by every painter as the gray fill for black-box media.
     */
    protected static Paint placeholderPaint = new Paint();
    static {
        placeholderPaint.setColor(Color.GRAY);
        placeholderPaint.setStyle(Paint.Style.FILL);
    }

    public PagePainter(SplitPdfDocument pageInfo, int pageNumber, int nativeWidth, int nativeHeight) {
        this.pageInfo = pageInfo;
        this.pageNumber = pageNumber;
        this.nativeWidth = nativeWidth;
        this.nativeHeight = nativeHeight;

        // deactivate anti-aliasing of strokes
        strokePaint.setAntiAlias(false);
        bitmapPaint.setAntiAlias(false);
        // Bitmap filtering smooths tiles that are drawn at a size other than the one they were
        // rendered at.
        bitmapPaint.setFilterBitmap(true);

    }
    public PagePainter(PdfDocument document, int pageNumber, int nativeWidth, int nativeHeight) {
        this.document = document;
        this.pageNumber = pageNumber;
        this.nativeWidth = nativeWidth;
        this.nativeHeight = nativeHeight;

        // deactivate anti-aliasing of strokes
        strokePaint.setAntiAlias(false);
        bitmapPaint.setAntiAlias(false);
        bitmapPaint.setFilterBitmap(true);

    }

    /**
     * Both rectangles start at 0,0. The float one keeps the unrounded size for media and highlight
     * placement.
     */
    private void updateRects() {
        pageRectF.left = 0;
        pageRectF.top = 0;
        pageRectF.right = scaledWidth;
        pageRectF.bottom = scaledHeight;
        pageRect.left = 0;
        pageRect.top = 0;
        pageRect.right = width;
        pageRect.bottom = height;
    }

    public int getHeight() {
        return height;
    }

    public int fitHeight(int targetHeight) {
        height = targetHeight;
        // Integer division truncates: height 1000, nativeWidth 2 and nativeHeight 3 give width 666,
        // while scaledWidth keeps 666.67.
        width = (height * nativeWidth) / nativeHeight;
        scaledHeight = height;
        scaledWidth = (scaledHeight * nativeWidth) / nativeHeight;
        updateRects();
        // Returns the truncated integer width, which PageSpread adds up for two-page spreads.
        return width;
    }

    /**
     * Zoom values of 1 or less are clamped to 1 and the clip matches the page. For a 600x800 page
     * at zoom 1.5, clipRectF becomes 0,0,900,1200. Floor keeps clipRect inside the float clip.
     * Because left and top are always 0, only right and bottom change.
     */
    public void setZoom(float newZoom, boolean isZoomed) {

        this.zoomed = isZoomed;
        this.zoom = newZoom;
        if (zoom <= 1.0f) {
            zoom = 1.0f;
            clipRect.set(pageRect);
            clipRectF.set(pageRectF);
        } else {
            clipRectF.left = pageRectF.left * zoom;
            clipRectF.top = pageRectF.top * zoom;
            clipRectF.right = pageRectF.right * zoom;
            clipRectF.bottom = pageRectF.bottom * zoom;
            clipRect.left = (int)Math.floor(clipRectF.left);
            clipRect.top = (int)Math.floor(clipRectF.top);
            clipRect.right = (int)Math.floor(clipRectF.right);
            clipRect.bottom = (int)Math.floor(clipRectF.bottom);
        }
    }

    /**
     * The thumbnail and fit tiles are requested first, and the fit tile at the page size. The
     * branches below then use whichever has a bitmap.
     */
    public void draw(Canvas canvas, PdfView source,
            boolean isSmoothRendering, boolean allowThumbs, boolean isSelected) {

        TileManager tm = source.getTilaManager();
        TileManager.Tile requestMediumTile = tm.requestThumbTile(pageNumber, source);
        TileManager.Tile requestLargeFitTile = tm.requestFitPageTile(pageNumber,
                allowThumbs, isSmoothRendering, pageRect.width(),
                pageRect.height(), source);

        canvas.getClipBounds(drawBounds);
        // A selected page uses strokePaint, which has no bitmap filtering set.
        Paint usePaint = isSelected ? strokePaint : bitmapPaint;

        // intersect trims drawBounds to the visible part of the zoomed page. When nothing is
        // visible, the method returns before any tile, media or search highlight is drawn.
        if (!drawBounds.intersect(clipRect)) {
            return;
        }

        // Three cases follow. The first is smooth rendering while zoomed above 1, using large
        // tiles. The second is any other zoom above 1. The third is zoom exactly 1.
        if (isSmoothRendering && zoom > 1.0f && zoomed) {

            TileManager.Tile requestLargeScaledTile = tm.requestLargePageTile(pageNumber,
                    allowThumbs, isSmoothRendering, clipRect.width(),
                    clipRect.height(), drawBounds, source);
            // The large tile is used only when its bounds cover the whole visible area. Until it
            // is ready, the fit tile, or else the thumbnail, is stretched over the clip underneath
            // so no gap shows.
            if (requestLargeScaledTile != null
                    && requestLargeScaledTile.getBounds()
                    .contains(drawBounds)) {
                if (!requestLargeScaledTile.isReady(drawBounds)) {
                    // draw the preview tile until the large tile is ready
                    if (requestLargeFitTile != null
                            && requestLargeFitTile.getBitmap() != null) {
                        requestLargeFitTile.draw(canvas, clipRect, usePaint);
                    } else if (requestMediumTile != null
                            && requestMediumTile.getBitmap() != null) {
                        requestMediumTile.draw(canvas, clipRect, usePaint);
                    }
                }

                requestLargeScaledTile.draw(canvas,
                        requestLargeScaledTile.getBounds(), usePaint);

            } else {
                // The large tile does not cover the view. Once panning and flinging have stopped,
                // it is re-aimed at the visible area and its pending request cancelled. Meanwhile
                // the fit tile or thumbnail fills the clip.
                if (requestLargeScaledTile != null
                        && !source.isPanning() &&
                        !source.isFlinging()) {
                    requestLargeScaledTile.fitToRect(drawBounds);
                    tm.cancelTile(requestLargeScaledTile);
                }
                if (requestLargeFitTile != null
                        && requestLargeFitTile.getBitmap() != null) {
                    requestLargeFitTile.draw(canvas, clipRect, usePaint);
                } else if (requestMediumTile != null
                        && requestMediumTile.getBitmap() != null) {
                    requestMediumTile.draw(canvas, clipRect, usePaint);
                }
            }

        } else if (zoom > 1.0f) {

            // This branch runs when smooth rendering is off or the zoomed flag is false. The fit
            // tile is used only when rendering is smooth; otherwise the thumbnail is stretched.
            if (isSmoothRendering && requestLargeFitTile != null
                    && requestLargeFitTile.getBitmap() != null) {
                requestLargeFitTile.draw(canvas, clipRect, usePaint);
            } else if (requestMediumTile != null
                    && requestMediumTile.getBitmap() != null) {
                requestMediumTile.draw(canvas, clipRect, usePaint);
            }

        } else if (zoom == 1.0f) {

            if (requestLargeFitTile != null
                    && requestLargeFitTile.getBitmap() != null) {

                // A fit tile whose size no longer matches the page rectangle, such as after a
                // refit, triggers a large-tile request at the current page size. The stale fit
                // tile stays on screen until the large tile can cover the view.
                if (requestLargeFitTile.getBounds().width() != pageRect
                        .width()
                        || requestLargeFitTile.getBounds().height() != pageRect
                            .height()) {

                    TileManager.Tile requestLargeScaledTile = tm.requestLargePageTile(
                            pageNumber, allowThumbs, isSmoothRendering,
                            pageRect.width(), pageRect.height(),
                            drawBounds, source);
                    if (requestLargeScaledTile != null
                            && requestLargeScaledTile.isDrawable()
                            && requestLargeScaledTile.getBounds().contains(
                                    drawBounds)) {
                        requestLargeScaledTile.draw(canvas,
                                requestLargeScaledTile.getBounds(),
                                usePaint);
                    } else {
                        if (requestLargeScaledTile != null
                                && requestLargeScaledTile.getBitmap() != null
                                && !source.isPanning()
                                && !source.isFlinging()) {
                            requestLargeScaledTile.fitToRect(drawBounds);
                            tm.cancelTile(requestLargeScaledTile);
                        }
                        requestLargeFitTile.draw(canvas, pageRect,
                                usePaint);
                    }

                } else {
                    requestLargeFitTile.draw(canvas, pageRect, usePaint);
                }
            } else if (requestMediumTile != null
                    && requestMediumTile.getBitmap() != null) {
                requestMediumTile.draw(canvas, pageRect, usePaint);
            }
        }

        // Each hit's bounds are scaled to the zoomed page size and shifted by the clip origin, so
        // overlays follow the zoom.
        List<MediaManifest.Media> hits = source.getHitsForPage(pageNumber);
        if (hits != null) {

            highlightPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            highlightPaint.setAntiAlias(true);
            highlightPaint.setStrokeWidth(0);

            highlightPaint.setColor(Color.GREEN);
            highlightPaint.setAlpha(150);

            for (MediaManifest.Media m : hits) {
                RectF mupped = m.scaledBounds(clipRectF.width(),
                        clipRectF.height());
                mupped.offset(clipRectF.left, clipRectF.top);
                m.offsetBounds(mupped, drawBounds);
                MediaOverlay mo = MediaCache.getInstance().getIcon(m.getMediaType(), true);
                // Black-box media get a gray rectangle. Other media use their cached icon. When no
                // icon exists or its draw returns false, article media draw nothing and the rest
                // get the default media bitmap at the top-left corner.
                if(m instanceof MediaManifest.BlackBoxMedia){
                    canvas.drawRect(mupped,placeholderPaint);
                }else if (mo == null || !mo.draw(canvas, mupped)){

                    if(m instanceof MediaManifest.ArticleHtmlMedia){
                        // draw nothing
                    } else if(m instanceof MediaManifest.ArticleJsonMedia){
                        // draw nothing
                    } else {
                        Bitmap defBmp = MediaCache.getInstance().loadBitmap(drawable.pdf_media_img_default);
                        if (defBmp != null) {
                            canvas.drawBitmap(defBmp, mupped.left, mupped.top, null);
                        }
                    }
                }

                // Gallery media are registered with the view once. They are matched by identity
                // against each GalleryRect's source, so repeated draws add no duplicates.
                boolean found = false;
                if(m instanceof MediaManifest.GalleryEmbeddedMedia){
                    for(int j=0;j<source.galleryRects.size();j++){
                        GalleryRect grect = source.galleryRects.get(j);
                        if(grect.getSource() == m){
                            found = true;
                            break;
                        }
                    }
                    if(!found) {
                        GalleryRect galleryRect = new GalleryRect(false,m);
                        source.addGalleryRect(galleryRect);
                    }
                }



                // Every hit is handed to the view with its on-screen rectangle and the current
                // zoom, whatever was drawn above.
                source.drawPageItem(canvas, m, mupped, zoom);
            }
        }

        SearchResultAdapter sra = PdfReaderActivity.getInstance().getPageSource();
        if(sra != null) {
            final SearchResult selected = sra.getSelectedResult();
            // The search highlight is drawn only when the selected result's page is this very
            // painter. It uses the zoomed clip size and origin.
            if (selected != null && selected.getPage() == this) {
                final float vw = clipRectF.width();
                final float vh = clipRectF.height();
                selected.drawHighlights(canvas, vw, vh, clipRectF.left, clipRectF.top);
            }
        }

    }

    public void setRawIndices(int[] rawIndices) {
        this.rawIndices = rawIndices;
    }

    /**
     * Same derivation as fitHeight, from the width. Width 600 with nativeWidth 3 and nativeHeight
     * 4 gives height 800.
     */
    public int fitWidth(int targetWidth) {
        width = targetWidth;
        height = (width * nativeHeight) / nativeWidth;

        scaledWidth = width;
        scaledHeight = (scaledWidth * nativeHeight) / nativeWidth;
        updateRects();
        return height;
    }
    public Rect getPageRect() {
        return pageRect;
    }
    public void setLogicalIndices(int[] logicalIndices) {
        this.logicalIndices = logicalIndices;
    }
    
    public RectF getPageRectF() {
        return pageRectF;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Returns the unrounded page width in pixels, not a ratio.
     */
    public float getScale() {
        return scaledWidth;
    }
    
    public int getPageNumber() {
        return pageNumber;
    }

    public int[] getRawIndices() {
        return rawIndices;
    }

    public int[] getLogicalIndices() {
        return logicalIndices;
    }

    public PdfDocument getDocument() {
        return document == null ? ( pageInfo.openCore(pageNumber) ) : document;
    }

    public Rect getClipRect() {
        return clipRect;
    }

    public RectF getClipRectF() {
        return clipRectF;
    }

    public boolean isDoublePage() {
        return !isSinglePage();
    }

    /**
     * A square page is not taller than it is wide, so it counts as a double page.
     */
    public boolean isSinglePage() {
        // True when the page is taller than it is wide.
        return nativeHeight > nativeWidth;
    }

}
