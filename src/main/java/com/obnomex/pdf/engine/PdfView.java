/*
 * Every draw first runs layoutSpread, which fits the host's current spread again when the spread,
 * the view size or the reset flag has changed, and which then resets zoom and scroll. Zoom and the
 * two scroll offsets are the shared state. offsetX and offsetY turn them into the page's origin in
 * view pixels, and every tap, gallery hand-off and editor position subtracts that origin to get
 * page coordinates. Touches go either to the cut handler or to the scale and gesture detectors. A
 * gesture is offered to an opened gallery first, then to the page galleries, and only then pans,
 * flings or taps the page. A fling runs on the OverScroller, and computeScroll reads its position
 * back.
 */
package com.obnomex.pdf.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.OverScroller;

import com.obnomex.p4p.article.MediaManifest;
import com.obnomex.pdf.PageRenderListener;
import com.obnomex.pdf.PdfOverlayAdapter;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.crossword.Crossword;
import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.interactive.widget.ObjectEditor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The zoomable page canvas of one PdfPageFragment. It fits the fragment's spread into the view,
 * pans, flings and zooms it, and lets the spread's painters draw their tiles, media and widget
 * layers. Taps on a crossword cell edit it; other taps open media or toggle the overlay. In the
 * rect and free-hand cut modes a drag marks a part of the page, which is then shared as an image.
 */
public class PdfView extends View implements PageRenderListener {

    /**
     * Upper bound used by zoomTo; the lower bound is 1, which is the fitted size set by
     * layoutSpread.
     */
    protected static final float MAX_ZOOM = 4f;

    /**
     * Galleries embedded in the page. drawPageItem draws them, and they get first pick of scrolls,
     * flings and taps before the page does. Entries are only ever added here.
     */
    public List<GalleryRect> galleryRects = new ArrayList<GalleryRect>();

    protected PageHost host;
    protected PageSpread spread;
    /**
     * View size at the last fit; a change in either value makes layoutSpread fit the spread again.
     */
    protected int laidOutWidth, laidOutHeight;
    protected boolean shouldReset = true;

    /**
     * Scale over the fitted spread size, kept within 1..MAX_ZOOM by zoomTo.
     */
    protected float zoom = 1f;
    /**
     * Scroll into the zoomed content, kept between 0 and content size minus view size by
     * clampScroll. It only takes effect on an axis where the content is larger than the view.
     */
    protected float scrollX, scrollY;
    /**
     * While any of these flags is set, drawPage passes false as the third argument of the spread's
     * draw.
     */
    protected boolean panning, flinging, scaling;
    protected OverScroller scroller;
    protected GestureDetector gestures;
    protected ScaleGestureDetector scaleGestures;
    protected Rect canvasRect = new Rect();

    /**
     * 0: no cut, 1: rectangle, 2: free hand.
     */
    protected int cutMode = 0;
    /**
     * Runs from the drag start to the current finger position in view pixels, normalised so that
     * left <= right and top <= bottom.
     */
    protected RectF cutRect = new RectF();
    /**
     * Free-hand outline in view pixels; shareCut clips the image to it.
     */
    protected Path cutPath = new Path();
    protected float cutStartX, cutStartY;
    protected Paint cutPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Created on the first tap on an editable cell and attached to the parent view group.
     */
    protected ObjectEditor editor;

    public PdfView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new OverScroller(context);
        gestures = new GestureDetector(context, new Gestures());
        // Pinch zoom keeps the page point under the fingers in place. onScaleEnd redraws so that
        // drawPage can pass true again once scaling stops.
        scaleGestures = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                scaling = true;
                host.hideOverlay();
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomTo(zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                scaling = false;
                invalidate();
            }
        });
        cutPaint.setStyle(Paint.Style.STROKE);
        cutPaint.setColor(Color.RED);
        // 3 dp, scaled by the display density.
        cutPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        // Dashes of 20 px with gaps of 10 px.
        cutPaint.setPathEffect(new DashPathEffect(new float[] {20, 10}, 0));
    }

    public void setDelegate(PageHost host) {
        this.host = host;
    }

    /**
     * The next layout fits the spread again at zoom 1.
     */
    public void setShouldReset(boolean reset) {
        shouldReset = reset;
    }

    public TileManager getTilaManager() {
        return host.getTileManager();
    }

    /**
     * True during a one-finger pan or a pinch; a fling is reported separately by isFlinging.
     */
    public boolean isPanning() {
        return panning || scaling;
    }

    public boolean isFlinging() {
        return flinging;
    }

    public Rect getCanvasRect() {
        // The whole view in its own coordinates, held in one reused Rect.
        canvasRect.set(0, 0, getWidth(), getHeight());
        return canvasRect;
    }

    public List<MediaManifest.Media> getHitsForPage(int rawPage) {
        return host.getHighlights(rawPage);
    }

    public void addGalleryRect(GalleryRect rect) {
        galleryRects.add(rect);
    }

    /**
     * Page items with a view of their own: an embedded gallery is drawn over its media rect.
     */
    public void drawPageItem(Canvas canvas, MediaManifest.Media media, RectF rect, float zoom) {
        // Only galleries that have this media as their source and are not fixed are drawn here.
        // When draw returns true, another redraw is scheduled.
        for (GalleryRect g : galleryRects) {
            if (g.getSource() == media && !g.isFixed() && g.draw(canvas, this)) postInvalidate();
        }
    }

    @Override
    public void onPageReady(TileManager.Tile t, boolean wantsToBeVisible) {
        postInvalidate();
    }

    /**
     * Fits the spread to the view: the whole page, or its width in portrait when the reader fits
     * the width only. Returns false when there is nothing to draw.
     */
    protected boolean layoutSpread() {
        // A custom page or a view that has not been measured yet gives false, so onDraw draws
        // nothing.
        PageSpread s = host == null ? null : host.getCurrentPage();
        if (s == null || s.isCustomPage() || getWidth() == 0 || getHeight() == 0) return false;
        // The spread is fitted again only when something has changed; otherwise the current zoom
        // and scroll are kept.
        if (s != spread || shouldReset || laidOutWidth != getWidth() || laidOutHeight != getHeight()) {
            PdfReaderActivity reader = PdfReaderActivity.getInstance();
            boolean fitWidthOnly = reader != null && reader.isPortraitMode() && reader.isPortraitFitWidthOnly();
            // The spread is fitted to the width first. If the value fitToWidth returns is larger
            // than the view height, the spread is fitted to the height instead. The exception is
            // portrait fit-width mode, where the spread stays width-fitted and is scrolled
            // vertically.
            if (s.fitToWidth(getWidth(), false) > getHeight() && !fitWidthOnly) s.fitToHeight(getHeight());
            spread = s;
            laidOutWidth = getWidth();
            laidOutHeight = getHeight();
            shouldReset = false;
            zoom = 1f;
            scrollX = scrollY = 0;
            // Stops a running fling so that it cannot move the new layout.
            scroller.forceFinished(true);
        }
        // The zoom goes to the spread on every draw; the second argument is true only when the
        // view is zoomed in.
        spread.setZoom(zoom, zoom > 1f);
        return true;
    }

    protected float contentWidth() {
        return spread.getBounds().width() * zoom;
    }

    protected float contentHeight() {
        return spread.getBounds().height() * zoom;
    }

    /**
     * Left edge of the page in view pixels: centred when narrower than the view.
     */
    protected float offsetX() {
        // Example: content 800 wide in a 1000 px view gives 100; content 2000 wide with scrollX
        // 300 gives -300.
        return contentWidth() < getWidth() ? (getWidth() - contentWidth()) / 2 : -scrollX;
    }

    protected float offsetY() {
        return contentHeight() < getHeight() ? (getHeight() - contentHeight()) / 2 : -scrollY;
    }

    protected void clampScroll() {
        // min is taken before max, so when the content is smaller than the view the negative upper
        // bound yields 0. Example: content 1500, view 1000 and scrollX 700 give 500.
        scrollX = Math.max(0, Math.min(scrollX, contentWidth() - getWidth()));
        scrollY = Math.max(0, Math.min(scrollY, contentHeight() - getHeight()));
    }

    protected void zoomTo(float newZoom, float focusX, float focusY) {
        if (spread == null) return;
        newZoom = Math.max(1f, Math.min(newZoom, MAX_ZOOM));
        // The page point under the focus is found at the old zoom, and the new scroll puts that
        // point under the focus again. Example: going from zoom 1 to 2 with focus 500 and offset 0
        // gives pageX 500, so scrollX = 1000 - 500 = 500.
        float pageX = (focusX - offsetX()) / zoom;
        float pageY = (focusY - offsetY()) / zoom;
        zoom = newZoom;
        scrollX = pageX * zoom - focusX;
        scrollY = pageY * zoom - focusY;
        clampScroll();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!layoutSpread()) return;
        // In preview mode the pages past the preview stay blank.
        PdfReaderActivity reader = PdfReaderActivity.getInstance();
        if (reader != null && !reader.isPageAllowed(spread)) return;
        drawPage(canvas);
        // The cut outline is drawn in view coordinates, after drawPage has restored the canvas.
        if (cutMode == 1 && !cutRect.isEmpty()) canvas.drawRect(cutRect, cutPaint);
        else if (cutMode == 2) canvas.drawPath(cutPath, cutPaint);
        // A gallery or photo opened from the page (GalleryRect's instance) lies over the whole view.
        GalleryRect shown = GalleryRect.getInstance();
        if (shown != null && shown.draw(canvas, this)) postInvalidate();
    }

    protected void drawPage(Canvas canvas) {
        canvas.save();
        // Moves the canvas to the page origin and clips to the zoomed content, so nothing is drawn
        // outside the page bounds.
        canvas.translate(offsetX(), offsetY());
        canvas.clipRect(0, 0, contentWidth(), contentHeight());
        spread.draw(canvas, this, !isPanning() && !flinging, false);
        canvas.restore();
    }

    @Override
    public void computeScroll() {
        // While the OverScroller runs, its position becomes the scroll and another frame is
        // requested. The first call after it stops clears flinging and redraws in the still state.
        if (scroller.computeScrollOffset()) {
            scrollX = scroller.getCurrX();
            scrollY = scroller.getCurrY();
            clampScroll();
            postInvalidateOnAnimation();
        } else if (flinging) {
            flinging = false;
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (host == null) return false;
        if (cutMode != 0) return onCutTouch(e);
        // When zoomed in, the parent must not take the drag; onScroll hands it back at an edge.
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN && zoom > 1f) getParent().requestDisallowInterceptTouchEvent(true);
        // Both detectors see every event. The scale detector sets scaling, which makes onScroll
        // ignore two-finger moves.
        scaleGestures.onTouchEvent(e);
        gestures.onTouchEvent(e);
        if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            // Lifting or cancelling ends any gallery drag, whether the gallery is embedded or
            // opened.
            for (GalleryRect g : galleryRects) g.endDrag();
            if (GalleryRect.getInstance() != null) GalleryRect.getInstance().endDrag();
            if (panning) {
                panning = false;
                invalidate();
            }
        }
        return true;
    }

    class Gestures extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // A new touch stops a running fling where it is.
            scroller.forceFinished(true);
            flinging = false;
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
            if (spread == null || scaling) return false;
            // An opened gallery takes every gesture; it pages through its pictures.
            if (GalleryRect.getInstance() != null) {
                GalleryRect.getInstance().onScroll(0, 0, e1, e2, dx, dy);
                invalidate();
                return true;
            }
            // Galleries take the gesture first; the offsets turn view into page coordinates.
            for (GalleryRect g : galleryRects) {
                if (g.onScroll(-offsetX(), -offsetY(), e1, e2, dx, dy)) {
                    invalidate();
                    return true;
                }
            }
            float oldX = scrollX;
            scrollX += dx;
            scrollY += dy;
            clampScroll();
            // At the left or right edge the pager may take over and turn the page.
            if (oldX == scrollX && dx != 0) getParent().requestDisallowInterceptTouchEvent(false);
            // The overlay is hidden once, at the start of a pan.
            if (!panning) host.hideOverlay();
            panning = true;
            invalidate();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
            if (spread == null) return false;
            if (GalleryRect.getInstance() != null) {
                GalleryRect.getInstance().onFling(0, 0, e1, e2, vx, vy);
                invalidate();
                return true;
            }
            for (GalleryRect g : galleryRects) {
                if (g.onFling(-offsetX(), -offsetY(), e1, e2, vx, vy)) {
                    invalidate();
                    return true;
                }
            }
            // Fling bounds are the scroll range. When the content fits the view on both axes there
            // is nothing to fling, and the detector gets false.
            int maxX = (int) Math.max(0, contentWidth() - getWidth());
            int maxY = (int) Math.max(0, contentHeight() - getHeight());
            if (maxX == 0 && maxY == 0) return false;
            flinging = true;
            // Velocities are negated because a finger moving right moves the content right, which
            // lowers scrollX.
            scroller.fling((int) scrollX, (int) scrollY, (int) -vx, (int) -vy, 0, maxX, 0, maxY);
            postInvalidateOnAnimation();
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (spread == null) return false;
            // A tap closes an opened gallery.
            if (GalleryRect.getInstance() != null) {
                GalleryRect.setInstance(null);
                invalidate();
                return true;
            }
            for (GalleryRect g : galleryRects) {
                if (g.onTap(-offsetX(), -offsetY(), e)) {
                    invalidate();
                    return true;
                }
            }
            // A tap is checked against editable crossword cells before media hits. A tap with no
            // media hit, or whose media the host does not open, toggles the overlay.
            if (editCrossword(e.getX() - offsetX(), e.getY() - offsetY())) return true;
            List<MediaManifest.Media> hits = spread.hitTest(host, e.getX() - offsetX(), e.getY() - offsetY());
            if (hits.isEmpty() || !host.openMedia(hits)) host.toggleOverlay();
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            host.hideOverlay();
            // Switches between the fitted size and 2.5x, centred on the tap point.
            zoomTo(zoom > 1f ? 1f : 2.5f, e.getX(), e.getY());
            return true;
        }
    }

    /**
     * A tap on an editable crossword cell of the page (x, y relative to the page) puts the
     * crossword editor there. False when no such cell was hit.
     */
    protected boolean editCrossword(float x, float y) {
        // Only Crossword objects among the objects found at the point are asked for a cell, and
        // only an EDITABLE cell counts.
        for (InteractiveObject o : spread.findLinks(host, x, y)) {
            Crossword.Cell cell = o instanceof Crossword ? ((Crossword) o).findCellAt(x, y) : null;
            if (cell != null && cell.getType() == Crossword.CellType.EDITABLE) {
                if (editor == null) editor = new ObjectEditor((ViewGroup) getParent());
                // The editor gets the current page origin and the spread's raw pages before the
                // cell is focused.
                editor.setOffset(offsetX(), offsetY());
                editor.setPageFilter(spread.getRawPages());
                editor.focusCell(cell, true, null);
                invalidate();
                return true;
            }
        }
        return false;
    }

    /**
     * Back leaves a cut, then a zoom. Returns false when there was neither.
     */
    public boolean handleBackPress() {
        if (cutMode != 0) {
            leaveCutMode();
            return true;
        }
        if (zoom > 1f) {
            // With focus (0,0), the new scroll is the old scroll divided by the old zoom. Example:
            // zoom 2 with scrollY 800 ends at zoom 1 with scrollY 400, before clamping.
            zoomTo(1f, 0, 0);
            return true;
        }
        return false;
    }

    public void enterRectCutMode() {
        enterCutMode(1);
    }

    public void enterFreeCutMode() {
        enterCutMode(2);
    }

    protected void enterCutMode(int mode) {
        cutMode = mode;
        // Any earlier marking is dropped both when entering and when leaving a cut mode.
        cutRect.setEmpty();
        cutPath.reset();
        host.hideOverlay();
        invalidate();
    }

    protected void leaveCutMode() {
        cutMode = 0;
        cutRect.setEmpty();
        cutPath.reset();
        invalidate();
    }

    /**
     * A cut belongs to the shown page only; it is dropped when another page is shown.
     */
    public void leaveCutModeUnlessCurrent() {
        if (cutMode != 0 && !host.isShowingCurrentPage()) leaveCutMode();
    }

    protected boolean onCutTouch(MotionEvent e) {
        float x = e.getX(), y = e.getY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps the pager from taking the drag while the user marks an area.
                getParent().requestDisallowInterceptTouchEvent(true);
                cutStartX = x;
                cutStartY = y;
                cutRect.setEmpty();
                cutPath.reset();
                cutPath.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                // Both shapes are tracked on every move; cutMode decides which one is drawn and
                // shared.
                cutRect.set(Math.min(cutStartX, x), Math.min(cutStartY, y), Math.max(cutStartX, x), Math.max(cutStartY, y));
                cutPath.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                // The path is closed before sharing so that the clip covers the enclosed area.
                cutPath.close();
                shareCut();
                // Each cut mode ends after a single drag, whether that drag is shared or ignored.
                leaveCutMode();
                break;
            case MotionEvent.ACTION_CANCEL:
                leaveCutMode();
                break;
        }
        invalidate();
        return true;
    }

    /**
     * Draws the marked part of the page into an image and hands it to the overlay's share task.
     */
    protected void shareCut() {
        RectF area = new RectF();
        // Free hand uses the bounds of the path as the image size, and clips to the path inside
        // it.
        if (cutMode == 1) area.set(cutRect);
        else cutPath.computeBounds(area, true);
        Rect r = new Rect();
        area.roundOut(r);
        // The area is clipped to the view. If it misses the view or is under 16 px on a side,
        // nothing is shared; for example, a 10x200 drag is ignored.
        if (!r.intersect(0, 0, getWidth(), getHeight()) || r.width() < 16 || r.height() < 16) return;
        PdfReaderActivity reader = PdfReaderActivity.getInstance();
        PdfOverlayAdapter overlay = reader == null ? null : reader.getOverlayController();
        if (overlay == null) return;
        Bitmap bmp = Bitmap.createBitmap(r.width(), r.height(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        // White shows outside a free-hand clip and wherever the page draws nothing.
        c.drawColor(Color.WHITE);
        // Shifts the canvas so the area's top-left corner lands at the bitmap origin; drawPage
        // then draws exactly as on screen.
        c.translate(-r.left, -r.top);
        if (cutMode == 2) c.clipPath(cutPath);
        drawPage(c);
        // Uses the external cache directory when there is one, otherwise the internal cache; the
        // timestamp keeps file names apart.
        File dir = getContext().getExternalCacheDir() != null ? getContext().getExternalCacheDir() : getContext().getCacheDir();
        File f = new File(dir, "pdf_cut_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream os = new FileOutputStream(f)) {
            // A failed compress or write returns without sharing. The stream closes first, and
            // then finally recycles the bitmap on every path.
            if (!bmp.compress(Bitmap.CompressFormat.JPEG, 85, os)) return;
        } catch (Throwable t) {
            return;
        } finally {
            bmp.recycle();
        }
        // ShareTask is an inner class of the overlay adapter, hence overlay.new. It gets the file,
        // the visible logical page numbers and the image size.
        overlay.new ShareTask(new File[] {f}, reader.getVisibleLogicalPageNumbers()).onFileReady(f, r.width(), r.height());
    }
}
