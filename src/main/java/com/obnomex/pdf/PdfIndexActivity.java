/*
 * Shows a grid of page thumbnails from the running PdfReaderActivity and marks the visible and
 * bookmarked pages. Tapping a cell finishes with result code position+1, while back and close
 * finish with RESULT_CANCELED. The pages, label formats, bookmark state and thumbnail renderer all
 * come from PdfReaderActivity.getInstance(), so that instance must exist. Each cell's ItemHolder
 * shows whatever thumbnail is ready and fills it in later through onPageReady. When a PPD URL
 * template exists, a receiver registered in onStart and removed in onStop rebinds the grid as
 * pages become available.
 */
package com.obnomex.pdf;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import app.res.pdf.AnimResources;
import app.res.ColorResourceIds;
import app.res.IdResources;
import app.res.LayoutResources;
import app.res.StringResourceIds;

import com.obnomex.pdf.engine.PagePainter;
import com.obnomex.pdf.engine.TileManager;

public class PdfIndexActivity extends PdfReaderBaseActivity 
	implements AdapterView.OnItemClickListener, PdfPPDService.PageListener
{
    /**
     * Stored as the cell view's tag and rebound whenever the grid recycles the cell.
     */
    protected class ItemHolder implements PageRenderListener
    {
        TextView titleText;
        ImageView coverImage;
        View coverContainer, bookmarkMark;
        PagePainter page;

        public ItemHolder(View view)
        {
            titleText = (TextView) view.findViewById(IdResources.pdfIndexItemTitleText);
            coverImage = (ImageView) view.findViewById(IdResources.pdfIndexCoverImageView);
            bookmarkMark = view.findViewById(IdResources.pdfIndexBookmarkMark);
            coverContainer = view.findViewById(IdResources.pdfIndexCoverContainer);
        }

        public void bind(PagePainter page, int idx)
        {
            this.page = page;
            // INVISIBLE keeps the mark's space in the layout, so cells line up whether or not they
            // are bookmarked.
            boolean isBookmarked = isBookmarked(page);
            if (isBookmarked) {
                bookmarkMark.setVisibility(View.VISIBLE);
            } else {
                bookmarkMark.setVisibility(View.INVISIBLE);
            }


            if (isCurrentPage(page))
            {
                coverContainer.setBackgroundColor(getResources().getColor(ColorResourceIds.pdf_page_thumb_curr_mark));
            } else {
                coverContainer.setBackgroundColor(Color.TRANSPARENT);
            }

            titleText.setText(formatPageLabel(page.getLogicalIndices()));
            // This holder is passed as the listener, so a thumbnail that is not ready now arrives
            // later through onPageReady.
            TileManager.Tile tile = PdfReaderActivity.getInstance()
            		.getPageRenderer()
                    .requestThumbTile(idx, this);
            if (tile != null && tile.getBitmap() != null)
            {
                coverImage.setImageBitmap(tile.getBitmap());
            } else {
                // Clearing the image stops a recycled cell from showing the previous page's
                // thumbnail.
                coverImage.setImageBitmap(null);
            }
        }

        @Override
        public void onPageReady(final TileManager.Tile tile, boolean ppdAvailable)
        {
            // Cells are recycled, so a late tile for a page this holder no longer shows is
            // dropped. The image is set through post so that it runs on the view's UI thread.
            if (this.page.getPageNumber() == tile.getPageIndex() && tile.getBitmap() != null) {
                coverImage.post(new Runnable() {
                    @Override
                    public void run() {
                        coverImage.setImageBitmap(tile.getBitmap());
                    }
                });

            }
        }

    }

    protected class GridAdapter extends BaseAdapter
    {

        @Override
        public int getCount()
        {
            return pages.length;
        }

        @Override
        public Object getItem(int idx)
        {
            // Items are looked up by position in pages, so getItem and getItemId are not needed.
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0l;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view;
            // Inflates and attaches a holder only when the grid offers no view to reuse.
            if (convertView == null) {
                view = LayoutInflater.from(getBaseContext())
                        .inflate(LayoutResources.pdf_index_item, parent, false);
                ItemHolder holder = createHolder(view);
                view.setTag(holder);
            } else {
                view = convertView;
            }

            PdfIndexActivity.ItemHolder holder = (PdfIndexActivity.ItemHolder) view.getTag();
            PagePainter page = pages[position];
            holder.bind(page, position);
            return view;
        }

    }


    GridAdapter adapter;
    protected String singlePageFormat, doublePageFormat;
    protected PagePainter[] pages;
    protected GridView gridView;
    protected PdfPPDService.PPDBroadcastReceiver ppdReceiver;

    private PdfReaderActivity readerActivity;

    protected GridAdapter createAdapter()
    {
        return new GridAdapter();
    }

    protected ItemHolder createHolder(View view)
    {
        return new ItemHolder(view);
    }

    protected boolean isCurrentPage(PagePainter page)
    {
        // Checks at most two visible pages, which covers a two-page spread: with [4, 5], pages 4
        // and 5 are both highlighted.
        if (visiblePhysicalPages == null) return false;
        if (visiblePhysicalPages[0] == page.getPageNumber()) return true;
        if (visiblePhysicalPages.length > 1 &&
                visiblePhysicalPages[1] == page.getPageNumber()) return true;
        return false;
    }

    protected boolean isBookmarked(PagePainter page)
    {
        return PdfReaderActivity.getInstance().isPageBookmarked(page);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(LayoutResources.pdf_reader_index_activity);
        readerActivity = PdfReaderActivity.getInstance();
        singlePageFormat = readerActivity.getString(StringResourceIds.pdf_singlePageFormat);
        doublePageFormat = readerActivity.getString(StringResourceIds.pdf_doublePageFormat);
        pages = readerActivity.getPageEntries();
        gridView = (GridView) findViewById(IdResources.pdfIndexGrid);
        adapter = createAdapter();
        gridView.setAdapter(adapter);
        // Scrolls to the first visible page; unlike isCurrentPage, this needs visiblePhysicalPages
        // to be set.
        gridView.setSelection(visiblePhysicalPages[0]);
        gridView.setOnItemClickListener(this);
    }

    public void layoutCloseIndex(View view)
    {
        setResult(RESULT_CANCELED);
        closeIndex();
    }

    @Override
	public void onBackPressed()
    {
        setResult(RESULT_CANCELED);
        closeIndex();
    }

    public void closeIndex()
    {
        finish();
        overridePendingTransition(0, AnimResources.slide_out);
    }

    @Override
    public void onItemClick(AdapterView<?> gridView, View view, int idx, long id)
    {
        // Adding 1 keeps position 0 distinct from RESULT_CANCELED (0): tapping the first cell
        // returns 1.
        setResult(idx+1);
        closeIndex();
    }

    /**
     * One index uses the single-page format, for example [3]. Otherwise the first two indices fill
     * the double-page format, for example [4, 5].
     */
    public String formatPageLabel(int[] logicalPages)
    {
        return (logicalPages.length == 1) ?
                String.format(singlePageFormat, logicalPages[0]) :
                String.format(doublePageFormat, logicalPages[0], logicalPages[1]);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Unregisters only if onStart registered a receiver.
        if (ppdReceiver != null)
            unregisterReceiver(ppdReceiver);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Listens for page availability only when a PPD URL template is configured.
        if (hasPpdUrlTemplate())
        {
            ppdReceiver = PdfPPDService.registerListener(this, getPdfDirectory(), this);
        }
    }

    /**
     * May arrive off the UI thread, so the refresh is posted. The flags in availablePages are not read; the
     * whole grid rebinds.
     */
    @Override
    public void onPagesAvailable(int newPage, int pageNo, boolean[] availablePages)
    {
        runOnUiThread(new Runnable() {

            @Override
            public void run()
            {
                // Guards against a callback arriving before onCreate has set the adapter.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }

        });

    }

}
