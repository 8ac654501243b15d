/*
 * Groups one or two PagePainters that the pager shows as a single item, and gives the group its
 * logical and raw page numbers. fitToHeight and fitToWidth size the painters and store the
 * spread's bounds. setZoom passes the zoom to each painter and scales those bounds. draw paints
 * the left page and, if present, the right one shifted by the left page's zoomed width, each
 * followed by its widget layer. hitTest and findLinks return the media and interactive objects
 * under a point. A third constructor builds a custom spread without painters, holding only numbers
 * and a tag.
 */
package com.obnomex.pdf.engine;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import com.obnomex.p4p.article.MediaManifest;
import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.interactive.widget.ReaderSessionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PageSpread {
    /**
     * Spread size at zoom 1, set by the fit methods. scaledBounds holds the zoomed copy that
     * setZoom derives from it.
     */
    protected Rect bounds = new Rect();
    protected RectF boundsF = new RectF();
    protected int pageHeight;
    protected int pageWidth;
    protected PagePainter leftPage = null;
    protected PagePainter rightPage = null;
    protected float zoom = 1.0f;

    private boolean customPage = false;
    private int[] rawPages;

    private int[] logicalPages;
    private int[] logicalNumbers;
    private Object tag;

    protected Rect scaledBounds = new Rect();
    protected RectF scaledBoundsF = new RectF();

    /**
     * A custom spread stores [-1000, num, nums...] in one array that all three page arrays share.
     * num 7 with nums {3} gives {-1000, 7, 3}. No painter is set, so methods that use leftPage
     * throw NullPointerException on such a spread.
     */
    public PageSpread(int num, int[] nums, Object tag) {
        if (nums == null || nums.length < 1)
            throw new IllegalArgumentException();
        customPage = true;
        this.tag = tag;

        logicalPages = new int[nums.length + 2];
        logicalPages[0] = -1000;
        logicalPages[1] = num;
        System.arraycopy(nums, 0, logicalPages, 2, nums.length);
        logicalNumbers = logicalPages;
        rawPages = logicalNumbers;
    }

    public PageSpread(PagePainter lp, int pageIdx) {
        this.leftPage = lp;
        // A single-page painter fills one logical slot. A double one fills two slots, yet has one raw
        // page. Numbers are 1-based: pageIdx 4 gives logicalNumbers {5, 6}.
        if (leftPage.isSinglePage()) {
            logicalPages = new int[1];
            logicalPages[0] = pageIdx;
            logicalNumbers = new int[1];
            logicalNumbers[0] = pageIdx+1;
            rawPages = new int[1];
            rawPages[0] = leftPage.getPageNumber();

        } else {
            logicalPages = new int[2];
            logicalPages[0] = pageIdx;
            logicalPages[1] = pageIdx + 1;
            logicalNumbers = new int[2];
            logicalNumbers[0] = pageIdx + 1;
            logicalNumbers[1] = pageIdx + 2;
            rawPages = new int[1];
            rawPages[0] = leftPage.getPageNumber();
        }

        // The painter's logical indices receive the 1-based numbers, and its raw indices receive
        // the 0-based page indices.
        leftPage.setLogicalIndices(logicalNumbers);
        leftPage.setRawIndices(logicalPages);
    }

    public PageSpread(PagePainter lp, PagePainter rp, int pageIdx) {
        // Both pages must be single pages. A double page throws.
        if (lp.isDoublePage() || rp.isDoublePage())
            throw new IllegalArgumentException();

        this.leftPage = lp;
        this.rightPage = rp;

        // Two single pages take consecutive slots: pageIdx 2 gives logicalPages {2, 3} and
        // logicalNumbers {3, 4}. rawPages holds the two painters' own page numbers.
        logicalPages = new int[2];
        logicalPages[0] = pageIdx;
        logicalPages[1] = pageIdx + 1;
        logicalNumbers = new int[2];
        logicalNumbers[0] = pageIdx + 1;
        logicalNumbers[1] = pageIdx + 2;
        rawPages = new int[2];
        rawPages[0] = leftPage.getPageNumber();
        rawPages[1] = rightPage.getPageNumber();

        // Each painter gets its own one-element arrays rather than the spread's shared ones.
        leftPage.setLogicalIndices(new int[] {
            logicalNumbers[0]
        });
        rightPage.setLogicalIndices(new int[] {
            logicalNumbers[1]
        });
        leftPage.setRawIndices(new int[] {
            logicalPages[0]
        });
        rightPage.setRawIndices(new int[] {
            logicalPages[1]
        });
    }

    /**
     * Converts view units to page units. A double page counts double: with getScale() 600, an f of
     * 300 gives 0.5 for a single page and 1.0 for a double one.
     */
    public float toPageUnits(float f) {
        if (leftPage.isDoublePage()) {
            f *= 2;
        }
        return f / leftPage.getScale();
    }

    /**
     * Two pages share the given height and their integer widths are summed. With height 800 and
     * two 3:4 pages, each is 600 wide, giving 1200. boundsF keeps the float widths and the taller
     * float height.
     */
    public int fitToHeight(int fitHeight) {
        pageHeight = fitHeight;

        if (rightPage == null) {
            pageWidth = leftPage.fitHeight(fitHeight);
            bounds.set(leftPage.getPageRect());
            boundsF.set(leftPage.getPageRectF());
        } else {

            pageWidth = leftPage.fitHeight(fitHeight)
                    + rightPage.fitHeight(fitHeight);

            bounds.set(0, 0, pageWidth, pageHeight);
            boundsF.set(0, 0, leftPage.getPageRectF().width()
                    + rightPage.getPageRectF().width(), Math.max(
                            leftPage.getPageRectF().height(), rightPage
                                    .getPageRectF().height()));

        }

        float bw = boundsF.width();
        float bh = boundsF.height();

        return pageWidth;
    }

    public int fitToWidth(int viewWidth, boolean spreadPage) {
        // In spread mode a double page gets twice the view width, so 540 becomes 1080.
        if (leftPage.isDoublePage() && spreadPage) {
            viewWidth = viewWidth + viewWidth;
        }
        pageWidth = viewWidth;

            if (rightPage == null) {

                pageHeight = leftPage.fitWidth(viewWidth);
                boundsF.set(leftPage.getPageRectF());
                bounds.set(leftPage.getPageRect());

            } else {

                // Each page gets half of the width, rounded down, so 1081 gives 540 each. The
                // height is the taller of the two results, while bounds keeps the full viewWidth.
                int halfWidth = viewWidth >> 1;

                pageHeight = Math.max(
                        leftPage.fitWidth(halfWidth),
                        rightPage.fitWidth(halfWidth));

                bounds.set(0, 0, pageWidth, pageHeight);
                boundsF.set(0, 0, leftPage.getPageRectF().width()
                        + rightPage.getPageRectF().width(), Math.max(
                        leftPage.getPageRectF().height(), rightPage
                                .getPageRectF().height()));

            }

            float bw = boundsF.width();
            float bh = boundsF.height();

        return pageHeight;

    }

    /**
     * The factor is stored unclamped here, while each painter clamps its own zoom to at least 1.
     * At factor 1 or below, scaledBounds copies bounds. Above 1, the float bounds are scaled and
     * the int casts truncate.
     */
    public void setZoom(float factor, boolean zoomed) {
        this.zoom = factor;
        if (leftPage != null) {
            leftPage.setZoom(factor, zoomed);
        }
        if (rightPage != null) {
            rightPage.setZoom(factor, zoomed);
        }

        if (zoom <= 1.0f) {
            scaledBounds.set(bounds);
            scaledBoundsF.set(boundsF);
        } else {
            scaledBoundsF.left = boundsF.left * zoom;
            scaledBoundsF.top = boundsF.top * zoom;
            scaledBoundsF.right = boundsF.right * zoom;
            scaledBoundsF.bottom = boundsF.bottom * zoom;
            scaledBounds.left = (int) scaledBoundsF.left;
            scaledBounds.top = (int) scaledBoundsF.top;
            scaledBounds.right = (int) scaledBoundsF.right;
            scaledBounds.bottom = (int) scaledBoundsF.bottom;
        }
    }

    public void draw(Canvas canvas,
            PdfView source,
            boolean isSmoothRendering, boolean isSelected) {

        // Each page is followed by its widget layer, which is sized to that page's zoomed clip so
        // widgets scale with the page.
        if (rightPage == null) {
            leftPage.draw(canvas, source, isSmoothRendering,
                    isSmoothRendering, isSelected);

            ReaderSessionManager.WidgetLayer wl = ReaderSessionManager.getInstance().getLayer(leftPage.getPageNumber());
            if( wl != null){
                wl.setSize(leftPage.getClipRect().width(), leftPage.getClipRect().height());
                wl.draw(canvas, source, isSmoothRendering, isSmoothRendering, isSelected);
            }
        } else {
            // save and restore undo the translation applied below, so the caller's canvas keeps
            // its own transform.
            canvas.save();

            leftPage.draw(canvas, source,
                    isSmoothRendering, isSmoothRendering, isSelected);

            ReaderSessionManager.WidgetLayer wl = ReaderSessionManager.getInstance().getLayer(leftPage.getPageNumber());
            if( wl != null){
                wl.setSize(leftPage.getClipRect().width(), leftPage.getClipRect().height());
                wl.draw(canvas, source, isSmoothRendering, isSmoothRendering, isSelected);
            }

            // the right page is drawn next to the left one
            canvas.translate(leftPage.getClipRect().width(), 0);
            rightPage.draw(canvas, source, isSmoothRendering,
                    isSmoothRendering, isSelected);

            ReaderSessionManager.WidgetLayer wl2 = ReaderSessionManager.getInstance().getLayer(rightPage.getPageNumber());
            if( wl2 != null){
                wl2.setSize(rightPage.getClipRect().width(), rightPage.getClipRect().height());
                wl2.draw(canvas, source, isSmoothRendering, isSmoothRendering, isSelected);
            }

            canvas.restore();
        }

    }

    /**
     * True when this spread's last logical index is below the other's first: {4, 5} precedes {6}
     * but not {5}.
     */
    public boolean precedes(PageSpread other) {
        return logicalPages[logicalPages.length - 1] < other.logicalPages[0];
    }

    public Rect getBounds() {
        return bounds;
    }

    /**
     * Collects the hits of the left page's widget layer and, for two painters, of the right page's
     * layer. Both layers get the same coordinates without any shift.
     */
    public List<InteractiveObject> findLinks(PageHost pageHost, float pdfX, float pdfY) {
        int[] numbers = getRawPages();

        List<InteractiveObject> ret = new ArrayList<InteractiveObject>();

        ReaderSessionManager.WidgetLayer wl = ReaderSessionManager.getInstance().getLayer(leftPage.getPageNumber());
        if (wl != null){
            ret.addAll(wl.hitTest(pdfX, pdfY));
        }

        if(rightPage == null){
            return ret;
        } else {
            wl = ReaderSessionManager.getInstance().getLayer(rightPage.getPageNumber());
            if (wl != null){
                ret.addAll(wl.hitTest(pdfX, pdfY));
            }
        }
        return ret;
    }

    /**
     * The first raw page is tested at x. The second raw page exists only in a two-painter spread
     * and is tested at x minus the left page's zoomed width. With a left width of 900, x 1000
     * becomes 100 on the right page. Results are sorted by MediaManifest.AREA_ORDER.
     */
    public List<MediaManifest.Media> hitTest(PageHost host, float x, float y) {

        int[] pages = getRawPages();
        List<MediaManifest.Media> ret = new ArrayList<MediaManifest.Media>();

        List<MediaManifest.Media> hits = host.getHighlights(pages[0]);
        if (hits != null) {
            for (int i = 0; i < hits.size(); ++i) {
                MediaManifest.Media m = hits.get(i);
                if (m.getBounds().contains(x, y))
                    ret.add(m);
            }
        }

        List<MediaManifest.Media> hits2 = null;
        if (pages.length > 1) {
            hits2 = host.getHighlights(pages[1]);
        }

        if (hits2 != null) {
            for (int i = 0; i < hits2.size(); ++i) {
                MediaManifest.Media m = hits2.get(i);
                float dx = leftPage.getClipRectF().width();
                if (m.getBounds().contains((x - dx), y))
                    ret.add(m);
            }
        }

        // An empty list is returned before sorting.
        if( ret.isEmpty() ) return ret;
        Collections.sort(ret, MediaManifest.AREA_ORDER);
        return ret;
    }

    public int[] getLogicalPages() {
        return logicalPages;
    }

    public int[] getLogicalNumbers() {
        return logicalNumbers;
    }

    public int getNextPageNumber() {
        // One past the last logical index: a double page at pageIdx 4 covers {4, 5} and gives 6.
        return getLogicalPages()[getLogicalPages().length - 1] + 1;
    }

    public int[] getRawPages() {
        return rawPages;
    }

    public boolean isCustomPage() {
        return customPage;
    }

    public Object getTag() {
        return tag;
    }

    @Override
    public String toString() {
        // The labels keep the field names mIsCustomPage, mLogicalPageIdx and so on, and report the
        // custom flag and the three page arrays.
        return "PdfViewPage [mIsCustomPage=" + customPage
                + ", mLogicalPageIdx="
                + Arrays.toString(logicalPages) + ", mLogicalPageNo="
                + Arrays.toString(logicalNumbers)
                + ", mRawPageIdx=" + Arrays.toString(rawPages)
                + "]";
    }

}
