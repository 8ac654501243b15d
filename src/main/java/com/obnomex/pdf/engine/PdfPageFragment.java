/*
 * Page fragment that hosts one PdfView and serves as its delegate, answering the view's questions
 * about overlay, zoom, orientation, spreads and highlights by forwarding to the PdfReaderActivity
 * singleton. Each constructor call stores itself in the static instance, so getInstance returns
 * the newest fragment; renderTile and selectPage use it only as an entry point and work on the
 * activity's page entries, not on this fragment's own state. Calls that reach the view do nothing
 * until onCreateView has stored pdfView. newInstance passes the logical page under the
 * "pageFragmentIdx" argument.
 */
package com.obnomex.pdf.engine;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.res.IdResources;
import app.res.LayoutResources;

import com.obnomex.p4p.article.MediaManifest;
import com.obnomex.pdf.PageRenderListener;
import com.obnomex.pdf.PdfReaderActivity;

import java.util.List;

public class PdfPageFragment extends PageFragment implements PageHost, PageRenderListener {

    @Override
    public List<MediaManifest.Media> getHighlights(int page) {
        // The store is looked up again here because the constructor leaves provider null when no
        // activity existed yet; without a store this returns null rather than an empty list.
        if (provider == null)
            provider = PdfReaderActivity.getInstance().getBookmarkStore();
        if (provider == null)
            return null;
        else
            return provider.getPageMedia(page);
    }

    /**
     * Set once a store is found and not replaced afterwards.
     */
    MediaManifest provider;

    PdfView pdfView;

    private static PdfPageFragment instance;

    /**
     * The most recently created page fragment. The tile renderer draws through it from its own
     * threads.
     */
    public static PdfPageFragment getInstance() {
        return instance;
    }

    /**
     * Draws the clip (clipX, clipY, clipW, clipH) of the raw page, scaled to fullW x fullH, into
     * bmp. Throws when the page cannot be drawn (e.g. not downloaded yet), so the renderer does not
     * keep an empty tile.
     */
    public void renderTile(int rawPage, Bitmap bmp, int fullW, int fullH, int clipX, int clipY, int clipW, int clipH) {
        // rawPage indexes the activity's page entries directly, so it must lie within that array;
        // a false result from renderPage2 is turned into the same exception as a missing document.
        PdfDocument doc = PdfReaderActivity.getInstance().getPageEntries()[rawPage].getDocument();
        if (doc == null || !doc.renderPage2(rawPage, bmp, fullW, fullH, clipX, clipY, clipW, clipH))
            throw new IllegalStateException("Page not rendered: " + rawPage);
    }

    /**
     * Makes a pinned (shown) page the engine's selected page, replacing the page selected before,
     * so its tiles are drawn from the selected page.
     */
    public void selectPage(int rawPage) {
        // A page whose entry has no document yet is ignored without error.
        PdfDocument doc = PdfReaderActivity.getInstance().getPageEntries()[rawPage].getDocument();
        if (doc != null) doc.setCurrentPage(rawPage);
    }

    public PdfPageFragment() {
        // Overwrites the shared instance, so with several fragments alive getInstance points at
        // the one built last.
        instance = this;
        if (PdfReaderActivity.getInstance() != null)
            provider = PdfReaderActivity.getInstance().getBookmarkStore();
    }

    public static PdfPageFragment newInstance(int logicalPage) {
        // Any exception while building the fragment is swallowed and null is returned, so callers
        // must check the result.
        try {
            PdfPageFragment pFrag = new PdfPageFragment();
            Bundle args = new Bundle();
            args.putInt("pageFragmentIdx", logicalPage);
            pFrag.setArguments(args);
            return pFrag;
        } catch (Exception ignored) {
        }
        return null;
    }

    @Override
    public void onPageReady(TileManager.Tile t, boolean changed) {

    }

    @Override
    public void onPageChanged(int delayMs) {
        if (pdfView != null) {
            pdfView.postInvalidateDelayed(delayMs);
        }
    }

    @Override
    public void onNeighborAdded(PageFragment other) {
        if (pdfView != null) {
            // Reset is asked for when the neighbor comes before this page: with this page at index
            // 5, a neighbor at 4 gives true and one at 6 gives false.
            pdfView.setShouldReset(getPageIndex() > other.getPageIndex());
            pdfView.postInvalidate();
        }
    }

    @Override
    public void onNeighborRemoved(PageFragment other) {
        if (pdfView != null) {
            pdfView.setShouldReset(getPageIndex() > other.getPageIndex());
            pdfView.postInvalidate();
            // A second redraw one second later follows the immediate one.
            pdfView.postInvalidateDelayed(1000);
            pdfView.leaveCutModeUnlessCurrent();
        }
    }

    @Override
    public boolean openMedia(List<MediaManifest.Media> rectList) {
        return PdfReaderActivity.getInstance().openContentItem(rectList);
    }

    @Override
    public boolean isPortraitMode() {
        // Any exception here, including one from a missing activity, makes the answer portrait.
        try {
            return PdfReaderActivity.getInstance().isPortraitMode();
        } catch (Exception e) {
        }
        return true;
    }

    @Override
    public boolean isOverlayShown() {
        return PdfReaderActivity.getInstance().isOverlayShown();
    }

    @Override
    public void hideOverlay() {
        PdfReaderActivity.getInstance().onHideOverlayRequested();
    }

    @Override
    public PageSpread getCurrentSpread() {
        return PdfReaderActivity.getInstance().getCurrentPage();
    }

    @Override
    public boolean isShowingCurrentPage() {
        PdfReaderActivity r = PdfReaderActivity.getInstance();
        if (r == null)
            return false;
        // Spreads are compared by reference, so this is true only when the activity's current
        // spread is the very object this fragment shows.
        return PdfReaderActivity.getInstance().getCurrentPage() == getCurrentPage();
    }

    @Override
    public void toggleOverlay() {
        PdfReaderActivity.getInstance().onOverlayButtonClicked();
    }

    @Override
    public TileManager getTileManager() {
        return PdfReaderActivity.getInstance().getPageRenderer();
    }

    @Override
    public PageSpread getCurrentPage() {
        return getPage();
    }

    @Override
    public boolean is50Zoom() {
        // Reads the 50% zoom flag kept for the current orientation.
        if (PdfReaderActivity.getInstance().isPortraitMode())
            return PdfReaderActivity.getInstance().isPortrait50Zoom();
        else
            return PdfReaderActivity.getInstance().isLandscape50Zoom();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutResources.pdf_page_fragment, container, false);
        // Storing pdfView here is what lets the null-checked calls elsewhere reach the view from
        // now on.
        pdfView = view.findViewById(IdResources.pdfView);
        pdfView.setDelegate(this);

        // Both spreads must be non-null. Reset is also forced while isShowingCurrentPage holds.
        if (getCurrentSpread() != null && getCurrentPage() != null)
            pdfView.setShouldReset(getCurrentSpread().precedes(getCurrentPage()) || isShowingCurrentPage());

        return view;
    }

    @Override
    public boolean handleBackPress() {
        // Without a view the back press is left to the caller.
        return pdfView != null && pdfView.handleBackPress();
    }

    /**
     * Both cut switches do nothing until onCreateView has set pdfView.
     */
    public void enterFreeCutMode() {
        if (pdfView != null)
            pdfView.enterFreeCutMode();
    }

    public void enterRectCutMode() {
        if (pdfView != null)
            pdfView.enterRectCutMode();
    }
}
