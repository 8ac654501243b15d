/*
 * Runs the PDF reader's overlay: it is the adapter for a horizontal strip of page thumbnails, and
 * it handles clicks on the bookmark, index, share, cut and search buttons. The constructor looks
 * up views in the activity's layout through createOverlayView and registers this object as their
 * listener. onClick dispatches by view identity, opening option "clouds" over outerLayout, which
 * closes any open cloud when clicked. The pageNumbers field is set by showOverlay and showPages
 * and drives the current-page mark, the bookmark icon and sharing. ThumbHolder fills each cell's
 * bitmap when a tile arrives, and ShareTask counts the exported images before it launches a send
 * chooser on the UI thread.
 */
package com.obnomex.pdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import app.core.res.AnimResources;
import app.core.res.BooleanResources;
import app.res.ColorResourceIds;
import app.core.res.DrawableResources;
import app.res.IdResources;
import app.core.res.IntegerResources;
import app.res.LayoutResources;
import app.res.StringResourceIds;

import com.obnomex.p4p.App;
import com.obnomex.pdf.engine.PagePainter;
import com.obnomex.pdf.engine.TileManager;
import com.obnomex.pdf.engine.search.SearchResultAdapter;
import com.obnomex.uilib.HorizontalListView;
import lib.permission.PermissionManager;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements actions for PDF overlay buttons.
 */
public class PdfOverlayAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Taken from the activity's static instance during field initialisation, so that instance must
	 * already exist and have its layout set; the two format strings below are read from it in
	 * declaration order, before the constructor body runs.
	 */
	private PdfReaderActivity activity = PdfReaderActivity.getInstance();

	protected HorizontalListView thumbsListView;

	/**
	 * The single-page format is given one int argument and the double-page format two (see
	 * formatPageTitle).
	 */
	protected String singlePageFormat = activity.getString(StringResourceIds.pdf_singlePageFormat);
	protected String doublePageFormat = activity.getString(StringResourceIds.pdf_doublePageFormat);

	protected View outerLayout;
	protected TextView titleTextView;
	protected View bookmarkSetCloud, bookmarkUnsetCloud;
	protected View setBookmarkBtn, unsetBookmarkBtn;

	protected ImageView bookmarkBtn;
	protected ImageView thumbGridBtn;

	protected ImageView shareBtn;
	protected View shareOptionsCloud;
	protected View sharePageByEmailBtn;

	/**
	 * Target sizes for exported share images: single pages use shareImgWidthPx, other pages use
	 * shareImgDoubleWidthPx, and both use shareImgHeightPx.
	 */
	protected int shareImgWidthPx;
	protected int shareImgDoubleWidthPx;
	protected int shareImgHeightPx;

	protected View cutOptionsCloud;
	protected View rectCutBtn, freeCutBtn;

	protected ImageView cutOptionBtn;

	protected View searchCloud;
	protected EditText searchEditText;
	protected ListView searchListView;

	protected ImageView searchOptionBtn;
	protected InputMethodManager inputMethodManager;

	/**
	 * Page numbers currently shown in the reader; null until showOverlay or showPages first stores
	 * them. One entry is a single page, two entries a spread.
	 */
	protected int[] pageNumbers;
	/**
	 * Page entries from the activity; an adapter position is an index into this array.
	 */
	protected PagePainter[] pages;
	protected View overlayView;

	/**
	 * Stays true until the constructor reads the boolean resource after createOverlayView, so that
	 * setup runs with the default value.
	 */
	protected boolean overlayToggleEnabled = true;

	/**
	 * Order matters: pages must be set before createOverlayView attaches this adapter to the list.
	 * overlayView is still null while that happens, so isOverlayVisible and getCount return false
	 * and 0 during setup.
	 */
	public PdfOverlayAdapter() {
		shareImgWidthPx = activity.getResources().getInteger(IntegerResources.pdfSharePageImgWidthPx);
		shareImgDoubleWidthPx = activity.getResources().getInteger(IntegerResources.pdfSharePageImgDoubleWidthPx);
		shareImgHeightPx = activity.getResources().getInteger(IntegerResources.pdfSharePageImgHeightPx);
		pages = activity.getPageEntries();
		overlayView = createOverlayView();
		// Allow or deny thumbnail page switching by "toggle"?
		overlayToggleEnabled = activity.getResources().getBoolean(BooleanResources.pdfOverlayToggleEnabled);
	}

	/**
	 * Returns the PDF Reader Activity.
	 *
	 * @return the PDF Reader Activity.
	 */
	public PdfReaderActivity getActivity() {
		return activity;
	}

	protected ThumbHolder createThumbHolder(View thumbView) {
		return new ThumbHolder(thumbView);
	}

	protected ShareTask createShareTask(File[] files, int[] visiblePages) {
		return new ShareTask(files, visiblePages);
	}

	/**
	 * Formats an array of page numbers into a user-friendly string.
	 * <p>
	 * Uses {@link #singlePageFormat} and {@link #doublePageFormat} to format either one or two page numbers.
	 *
	 * @param pageNumbers the array of page numbers to format.
	 * @return the user-friendly formatted string of page numbers.
	 */
	public String formatPageTitle(int[] pageNumbers) {
		// Expects at least one entry. Any length other than 1 uses only the first two numbers,
		// e.g. {3, 4} is formatted with doublePageFormat as (3, 4).
		if (pageNumbers.length == 1) {
			return String.format(singlePageFormat, pageNumbers[0]);
		} else {

			return String.format(doublePageFormat, pageNumbers[0], pageNumbers[1]);
		}

	}

	/**
	 * Handle results delivered from the Index Activity (result of grid cell "click").
	 *
	 * @param requestCode the request code identifying this activity.
	 * @param resultCode  the result code from the activity.
	 * @param data        the result data, if any.
	 * @return true if the result was handled, false otherwise.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// 8922 is the request code that onClick passes to startActivityForResult for the index
		// activity. The page index comes back encoded as resultCode minus one: resultCode 5 opens
		// entry 4. Activity.RESULT_OK is -1, which gives -2 and is rejected by the check below.
		if ((requestCode == 8922) && (resultCode != Activity.RESULT_CANCELED)) {
			int page = resultCode - 1;
			if (page >= 0) {
				openPage(page, false);
				return true;
			}
		}
		return false;
	}

	protected boolean openPage(int pageIndex, boolean notify) {
		// Out-of-range indices return false without navigating; otherwise the entry's raw indices
		// are handed to the activity, whose result is returned.
		if ((pageIndex >= 0) && (pageIndex < pages.length)) {
			return PdfReaderActivity.getInstance().goToRawPage(pages[pageIndex].getRawIndices(), notify);
		}
		return false;
	}

	protected boolean isBookmarked(PagePainter page) {
		return getActivity().isPageBookmarked(page);
	}

	/**
	 * Join an array of page numbers into a single comma-separated string.
	 *
	 * @param pageNumbers the array of page numbers.
	 * @return the comma-separated page numbers string.
	 */
	public String joinPageNumbers(int[] pageNumbers) {
		// Expects a non-empty array; {3, 4, 5} becomes "3, 4, 5".
		String joined = Integer.toString(pageNumbers[0]);
		for (int i = 1; i < pageNumbers.length; i++) {
			joined += ", " + pageNumbers[i];
		}
		return joined;
	}

	/**
	 * Hides the overlay view, if {@link #overlayToggleEnabled} is true.
	 */
	public void hideOverlay() {
		// When toggling is disabled the overlay stays as it is and onHidden is not called.
		if (overlayToggleEnabled) {
			overlayView.setVisibility(View.INVISIBLE);
			onHidden();
		}
	}

	/**
	 * True if the page's number matches either shown number, e.g. a page numbered 7 while {6, 7}
	 * is shown; always false before any pages are shown.
	 */
	protected boolean isCurrentPage(PagePainter page) {
		if (pageNumbers == null)
			return false;

		if (pageNumbers[0] == page.getPageNumber())
			return true;

		return (pageNumbers.length > 1) && (pageNumbers[1] == page.getPageNumber());
	}

	/**
	 * Collapses the overlay view.
	 * <p>
	 * Executes outerLayout.performClick() to hide any open option cloud.
	 */
	public void collapseOverlay() {
		// a visible outer layout means a cloud is open; hide it
		if ((outerLayout != null) && (outerLayout.getVisibility() == View.VISIBLE))
			outerLayout.performClick();
	}

	/**
	 * All given pages must be bookmarked; this decides both the toolbar icon and which bookmark
	 * cloud opens.
	 */
	protected boolean hasBookmark(int[] pageNumbers) {
		return getActivity().areAllPagesBookmarked(pageNumbers);
	}

	/**
	 * Returns the container view whose visibility serves as the overlay's visibility. Every lookup
	 * may yield null when the layout lacks that view, so most wiring is guarded; the cut and
	 * search branches instead require their related views to exist once the button exists.
	 */
	protected View createOverlayView() {
		View container = activity.findViewById(IdResources.pdfReaderOverlayViewContainer);

		inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		if (getActivity().hasPreviewMaxPages()) {
			View overlayLayout = activity.findViewById(IdResources.pdfOverlayToolbarLayout);
			if (overlayLayout != null) {
				overlayLayout.setVisibility(View.INVISIBLE);
			}
		}

		thumbsListView = (HorizontalListView) activity.findViewById(IdResources.pdfOverlayThumbsListView);
		if (thumbsListView != null) {
			thumbsListView.setAdapter(this);
			thumbsListView.setOnItemClickListener(this);
		}

		bookmarkBtn = (ImageView) activity.findViewById(IdResources.pdfOverlayBookmarkBtn);
		if (bookmarkBtn != null) {
			if (getActivity().getBookmarksPrefix() == null) {
				// bookmarks are disabled
				bookmarkBtn.setVisibility(View.GONE);
			} else {
				bookmarkBtn.setOnClickListener(this);
			}
		}

		thumbGridBtn = (ImageView) activity.findViewById(IdResources.pdfOverlayThumbGridBtn);
		if (thumbGridBtn != null) {
			if (PdfReader.getInstance().getIndexActivityClass() == null) {
				// index activity is disabled
				thumbGridBtn.setVisibility(View.GONE);
			} else {
				thumbGridBtn.setOnClickListener(this);
			}
		}

		shareBtn = (ImageView) activity.findViewById(IdResources.pdfOverlayShareBtn);
		if (shareBtn != null) {
			// INVISIBLE rather than GONE keeps the button's space in the toolbar.
			if (activity.isSendPageByEmail()) {
				shareBtn.setVisibility(View.VISIBLE);
				shareBtn.setOnClickListener(this);
			} else {
				shareBtn.setVisibility(View.INVISIBLE);
			}
		}

		shareOptionsCloud = activity.findViewById(IdResources.pdfShareOptionsCloud);

		sharePageByEmailBtn = activity.findViewById(IdResources.pdfSharePageByEmailBtn);
		if (sharePageByEmailBtn != null) {
			sharePageByEmailBtn.setOnClickListener(this);
		}

		cutOptionBtn = (ImageView) activity.findViewById(IdResources.pdfOverlayCutOptionBtn);
		if (cutOptionBtn != null) {
			cutOptionBtn.setOnClickListener(this);

			cutOptionsCloud = activity.findViewById(IdResources.pdfCutOptionsCloud);

			rectCutBtn = activity.findViewById(IdResources.pdfRectCutBtn);
			// A layout that has the cut option button must also provide both cut buttons, since
			// they are used without a null check.
			rectCutBtn.setOnClickListener(this);

			freeCutBtn = activity.findViewById(IdResources.pdfFreeCutBtn);
			freeCutBtn.setOnClickListener(this);
		}

		// outerLayout, bookmarkSetCloud and bookmarkUnsetCloud are used for creating
		// a click-listener around the overlay which hides the current cloud
		outerLayout = activity.findViewById(IdResources.pdfOverlayOuterLayout);
		if (outerLayout != null)
			outerLayout.setOnClickListener(this);
		bookmarkSetCloud = activity.findViewById(IdResources.pdfBookmarkSetCloud);
		bookmarkUnsetCloud = activity.findViewById(IdResources.pdfBookmarkUnsetCloud);

		setBookmarkBtn = activity.findViewById(IdResources.pdfSetBookmarkBtn);
		if (setBookmarkBtn != null) {
			setBookmarkBtn.setOnClickListener(this);
		}

		unsetBookmarkBtn = activity.findViewById(IdResources.pdfUnsetBookmarkBtn);
		if (unsetBookmarkBtn != null) {
			unsetBookmarkBtn.setOnClickListener(this);
		}

		titleTextView = (TextView) activity.findViewById(IdResources.pdfOverlayTopBarTitleTextView);
		if ((titleTextView != null) && (activity.getPdfTitle() != null)) {
			titleTextView.setText(activity.getPdfTitle());
		}

		searchOptionBtn = (ImageView) activity.findViewById(IdResources.pdfOverlaySearchOptionBtn);
		if (searchOptionBtn != null) {
			// Search is offered only when the activity has a page source; without one the button
			// is removed.
			SearchResultAdapter searchAdapter = activity.getPageSource();
			if (searchAdapter == null)
				searchOptionBtn.setVisibility(View.GONE);
			else {
				searchOptionBtn.setOnClickListener(this);
				searchCloud = activity.findViewById(IdResources.pdfSearchCloud);
				searchEditText = (EditText) searchCloud.findViewById(IdResources.pdfSearchEditText);
				searchListView = (ListView) searchCloud.findViewById(IdResources.pdfSearchListView);
				// Touching the result list hides the keyboard; returning false lets the list still
				// handle the touch for scrolling and item clicks.
				searchListView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						inputMethodManager.hideSoftInputFromWindow(searchEditText.getApplicationWindowToken(), 0);
						return false;
					}
				});
				searchAdapter.attachSearchBox(searchEditText);
				searchAdapter.attachListView(searchListView);
				// If the search box already holds text when the overlay is built, the search cloud
				// is opened by simulating a click.
				if (searchEditText.getText().length() > 0)
					searchOptionBtn.performClick();
			}
		}

		// adjust the layouts according to which of the buttons are visible
		if (shareBtn != null && shareBtn.getVisibility() == View.GONE) {
			if (cutOptionsCloud != null) {
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) cutOptionsCloud.getLayoutParams();
				params.rightMargin -= shareBtn.getWidth();
				cutOptionsCloud.setLayoutParams(params);
			}
			if (bookmarkSetCloud != null) {
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) bookmarkSetCloud.getLayoutParams();
				params.rightMargin -= shareBtn.getWidth();
				bookmarkSetCloud.setLayoutParams(params);
			}
			if (bookmarkUnsetCloud != null) {
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) bookmarkUnsetCloud.getLayoutParams();
				params.rightMargin -= shareBtn.getWidth();
				bookmarkUnsetCloud.setLayoutParams(params);
			}
			if (titleTextView != null) {
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) titleTextView.getLayoutParams();
				if (params.rightMargin >= shareBtn.getWidth())
					params.rightMargin -= shareBtn.getWidth();
				titleTextView.setLayoutParams(params);
			}
			if (searchCloud != null) {
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) searchCloud.getLayoutParams();
				if (params.rightMargin >= shareBtn.getWidth())
					params.rightMargin -= shareBtn.getWidth();
				searchCloud.setLayoutParams(params);
			}
		}
		if (bookmarkBtn != null && bookmarkBtn.getVisibility() == View.GONE) {
			if (cutOptionsCloud != null) {
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) cutOptionsCloud.getLayoutParams();
				params.rightMargin -= bookmarkBtn.getWidth();
				cutOptionsCloud.setLayoutParams(params);
			}
			if (titleTextView != null) {
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) titleTextView.getLayoutParams();
				if (params.rightMargin >= bookmarkBtn.getWidth())
					params.rightMargin -= bookmarkBtn.getWidth();
				titleTextView.setLayoutParams(params);
			}
			if (searchCloud != null) {
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) searchCloud.getLayoutParams();
				if (params.rightMargin >= bookmarkBtn.getWidth())
					params.rightMargin -= bookmarkBtn.getWidth();
				searchCloud.setLayoutParams(params);
			}
		}
		if (searchOptionBtn != null && searchOptionBtn.getVisibility() == View.GONE) {
			if (cutOptionsCloud != null) {
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) cutOptionsCloud.getLayoutParams();
				params.rightMargin -= searchOptionBtn.getWidth();
				cutOptionsCloud.setLayoutParams(params);
			}
			if (titleTextView != null) {
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) titleTextView.getLayoutParams();
				if (params.rightMargin >= searchOptionBtn.getWidth())
					params.rightMargin -= searchOptionBtn.getWidth();
				titleTextView.setLayoutParams(params);
			}
		}

		return container;
	}

	/**
	 * Shows the given array of pageNumbers in the overlay view.
	 *
	 * @param pageNumbers the array of page numbers.
	 */
	public void showPages(int[] pageNumbers) {
		// Does nothing while the overlay is hidden, so pageNumbers is not updated then;
		// showOverlay stores them again when it opens. Any failure while updating is swallowed.
		try {
			if (!isOverlayVisible())
				return;

			// notifyDataSetChanged below rebinds visible cells, which read this field for the
			// current-page mark.
			this.pageNumbers = pageNumbers;
			// update overlay
			notifyDataSetChanged();
			// scroll thumbnail cell to first page number
			if (thumbsListView != null)
				thumbsListView.scrollToItem(this.pageNumbers[0]);
			// The icon shows the checked state only when every shown page is bookmarked.
			if (bookmarkBtn != null)
				if (hasBookmark(pageNumbers))
					bookmarkBtn.setImageResource(DrawableResources.btn_pdf_bookmark_checked);
				else
					bookmarkBtn.setImageResource(DrawableResources.btn_pdf_bookmark_unchecked);
		} catch (Throwable onShowThrowable) {
			// errors while updating the overlay are ignored
		} // try
	}

	protected void setBookmark(int[] pageNumbers) {
		getActivity().addToPinboard(pageNumbers);
	}

	/**
	 * Checks if the overlay is visible.
	 *
	 * @return true if the overlay is visible, false otherwise.
	 */
	public boolean isOverlayVisible() {
		// Null while the constructor is still running createOverlayView, e.g. when the list asks
		// for getCount as the adapter is attached.
		if (overlayView == null)
			return false;
		return overlayView.getVisibility() == View.VISIBLE;
	}

	/**
	 * Closes an open option cloud or, if none is open, hides the overlay.
	 */
	public void toggleOverlay() {
		if (overlayToggleEnabled) {
			// A visible outerLayout means a cloud is open; clicking it closes only the cloud and
			// leaves the overlay showing.
			if ((outerLayout != null) && (outerLayout.getVisibility() == View.VISIBLE))
				outerLayout.performClick();
			else
				hideOverlay();
		}
	}

	/**
	 * Makes the the overlay visible, if {@link #overlayToggleEnabled} is true.
	 */
	public final void showOverlay(int[] pageNumbers) {
		// A null argument is ignored so that refreshThumbs always has page numbers to scroll to.
		if (pageNumbers == null)
			return;

		if (overlayToggleEnabled) {
			this.pageNumbers = pageNumbers;
			overlayView.setVisibility(View.VISIBLE);
			// The container must be VISIBLE before refreshThumbs, because getCount returns 0 while
			// it is hidden.
			refreshThumbs();
			onThumbsShown();
		}
	}

	/**
	 * its an extension point to implement in sub classes.
	 */
	protected void onThumbsShown() {}

	/**
	 * its an extension point to implement in sub classes.
	 */
	protected void onHidden() {}

	protected void unsetBookmark(int[] pageNumbers) {
		getActivity().removeFromPinboard(pageNumbers);
	}

	@Override
	public int getCount() {
		// While hidden the strip has no rows, so no thumbnails are requested.
		if (!isOverlayVisible())
			return 0;

		return pages.length;
	}

	@Override
	public Object getItem(int i) {
		// Rows carry no item or id; onItemClick works from the position alone.
		return null;
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		// Reuses recycled cells; the ThumbHolder stored as the tag avoids repeated view lookups
		// and is rebound for the new position.
		if (view == null) {
			view = LayoutInflater.from(getActivity()).inflate(LayoutResources.pdf_page_thumb_item, viewGroup, false);
			view.setTag(createThumbHolder(view));
		}
		ThumbHolder holder = (ThumbHolder) view.getTag();
		holder.bind(pages[i], i);
		return view;
	}

	/**
	 * Same update as showPages but without the visibility check; it needs pageNumbers to be
	 * non-null, which showOverlay ensures.
	 */
	protected void refreshThumbs() {
		notifyDataSetChanged();
		// scroll thumbnail cell to first page number
		if (thumbsListView != null)
			thumbsListView.scrollToItem(pageNumbers[0]);
		if (bookmarkBtn != null)
			if (hasBookmark(pageNumbers))
				bookmarkBtn.setImageResource(DrawableResources.btn_pdf_bookmark_checked);
			else
				bookmarkBtn.setImageResource(DrawableResources.btn_pdf_bookmark_unchecked);
	}

	/**
	 * Refreshes the currently displayed pages.
	 * <p>
	 * Invokes showPages only if a set of pageNumbers are currently displayed.
	 */
	public void refreshPages() {
		// Nothing happens before pages have been shown once.
		if (pageNumbers != null)
			showPages(pageNumbers);
	}

	@Override
	public void onClick(View w) {
		// Opening a cloud also shows outerLayout, so a tap outside the cloud reaches the
		// outerLayout branch below and closes it.
		if (w == bookmarkBtn) {
			outerLayout.setVisibility(View.VISIBLE);
			if (hasBookmark(pageNumbers))
				bookmarkUnsetCloud.setVisibility(View.VISIBLE);
			else
				bookmarkSetCloud.setVisibility(View.VISIBLE);
		} else if (w == setBookmarkBtn) {
			outerLayout.setVisibility(View.GONE);
			bookmarkSetCloud.setVisibility(View.GONE);
			setBookmark(pageNumbers);
		} else if (w == unsetBookmarkBtn) {
			outerLayout.setVisibility(View.GONE);
			bookmarkUnsetCloud.setVisibility(View.GONE);
			unsetBookmark(pageNumbers);
		} else if (w == thumbGridBtn) {
			// The result comes back through handleActivityResult with the same request code.
			Intent indexIntent = new Intent(getActivity(), PdfReader.getInstance().getIndexActivityClass());
			getActivity().startActivityForResult(indexIntent, 8922);
			getActivity().overridePendingTransition(AnimResources.slide_in, 0);
		} else if (w == shareBtn) {
			outerLayout.setVisibility(View.VISIBLE);
			shareOptionsCloud.setVisibility(View.VISIBLE);
		} else if (w == sharePageByEmailBtn) {
			outerLayout.setVisibility(View.GONE);
			shareOptionsCloud.setVisibility(View.GONE);
			// The export runs only after storage permission is granted. The runnable reads the
			// pageNumbers field when it runs, not when the button was clicked.
			PermissionManager.PermissionRequest r = PermissionManager.getInstance().request(PermissionManager.storagePermissions);
			r.setOnGranted(new Runnable() {
				@Override
				public void run() {
					File cacheDir = App.getInstance().getExternalCacheDir();
					File[] files = new File[pageNumbers.length];
					for (int i = 0; i < files.length; i++) {
						// One cache file per shown page, named with the page number through the
						// share file name format.
						files[i] = new File(cacheDir, String.format(activity.getString(StringResourceIds.pdf_share_document_name), pageNumbers[i]));
					}
					// The subject uses the activity's visible logical page numbers, while the file
					// names use pageNumbers.
					ShareTask task = createShareTask(files, getActivity().getVisibleLogicalPageNumbers());
					// The task is passed to the progress dialog before any tile save is requested.
					activity.showProgressDialog(StringResourceIds.pdf_generating_page_to_share, task);
					for (int i = 0; i < files.length; i++) {
						PagePainter page = PdfReaderActivity.getInstance().getCurrentDocument().getPainter(pageNumbers[i]);
						// Single pages get shareImgWidthPx and the others shareImgDoubleWidthPx,
						// matching bind(), where a single page shows the single-page thumbnail.
						// Images are JPEG at quality 85.
						activity.getPageRenderer().requestTileSave(pageNumbers[i], page.isSinglePage() ? shareImgWidthPx : shareImgDoubleWidthPx, shareImgHeightPx, files[i], Bitmap.CompressFormat.JPEG, 85, task);
					}
				};
			});
			r.checkAndRequest(getActivity());
		} else if (w == cutOptionBtn) {
			outerLayout.setVisibility(View.VISIBLE);
			cutOptionsCloud.setVisibility(View.VISIBLE);
		} else if (w == rectCutBtn) {
			outerLayout.setVisibility(View.GONE);
			cutOptionsCloud.setVisibility(View.GONE);
			// The overlay is hidden only when the activity reports that the cut mode started.
			if (activity.startRectCut() && overlayToggleEnabled)
				hideOverlay();
		} else if (w == freeCutBtn) {
			outerLayout.setVisibility(View.GONE);
			cutOptionsCloud.setVisibility(View.GONE);
			if (activity.startFreeCut() && overlayToggleEnabled)
				hideOverlay();
		} else if (w == searchOptionBtn) {
			if (outerLayout != null) {
				outerLayout.setVisibility(View.VISIBLE);
			}
			searchCloud.setVisibility(View.VISIBLE);
			searchEditText.requestFocus();
			// The keyboard is left hidden only when results are on screen: the query reaches the
			// minimum length and the result count is not zero. With a minimum of 3, the text "ab"
			// shows the keyboard.
			if ((searchEditText.getText().length() >= activity.getPageSource().getMinQueryLength()) && (activity.getPageSource().getCount() != 0)) {
				// results are shown, keep the keyboard hidden
			} else {
				inputMethodManager.showSoftInput(searchEditText, 0);
			}
		} else if (w == outerLayout) {
			// Closes every cloud, any of which may be absent from the layout, hides the keyboard
			// and cancels a running search.
			outerLayout.setVisibility(View.GONE);
			if (bookmarkSetCloud != null)
				bookmarkSetCloud.setVisibility(View.GONE);
			if (bookmarkUnsetCloud != null)
				bookmarkUnsetCloud.setVisibility(View.GONE);
			if (shareOptionsCloud != null)
				shareOptionsCloud.setVisibility(View.GONE);
			if (cutOptionsCloud != null)
				cutOptionsCloud.setVisibility(View.GONE);
			if (searchCloud != null)
				searchCloud.setVisibility(View.GONE);
			if (searchEditText != null) {
				inputMethodManager.hideSoftInputFromWindow(searchEditText.getApplicationWindowToken(), 0);
				activity.getPageSource().cancelSearch();
			}
		}

	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// The position is the index into pages, checked for range in openPage.
		openPage(position, false);
	}

	/**
	 * Holds the views of one thumbnail cell and fills them when the page tile is rendered.
	 */
	protected class ThumbHolder implements PageRenderListener {

		/**
		 * Cell views looked up once in the constructor; any of them missing from the thumbnail
		 * layout leads to a NullPointerException in bind.
		 */
		protected TextView pageNumberView;
		protected ImageView singlePageImage, doublePageImage;
		protected View currentMarkLayout;

		/**
		 * The page last bound to this cell. onPageReady compares against it so that a tile for a
		 * page the recycled cell no longer shows is dropped.
		 */
		protected PagePainter page;

		protected View bookmarkIcon;

		public ThumbHolder(View thumbView) {
			pageNumberView = (TextView) thumbView.findViewById(IdResources.pdfOThumbPageNoTextView);
			singlePageImage = (ImageView) thumbView.findViewById(IdResources.pdfOThumbSinglePageImage);
			doublePageImage = (ImageView) thumbView.findViewById(IdResources.pdfOThumbDoublePageImage);
			bookmarkIcon = thumbView.findViewById(IdResources.pdfOThumbBookmark);
			currentMarkLayout = thumbView.findViewById(IdResources.pdfOThumbCurrMarkLayout);
		}

		/**
		 * Sets the bookmark marker, the current-page highlight and the logical page title, then
		 * requests the thumbnail tile with this holder as listener. If a tile with a bitmap is
		 * returned at once it is shown; otherwise the image is cleared until onPageReady supplies
		 * one.
		 */
		public void bind(PagePainter page2, int position) {
			this.page = page2;
			if (PdfOverlayAdapter.this.isBookmarked(page2))
				bookmarkIcon.setVisibility(View.VISIBLE);
			else
				bookmarkIcon.setVisibility(View.INVISIBLE);
			if (PdfOverlayAdapter.this.isCurrentPage(page2))
				currentMarkLayout.setBackgroundColor(PdfOverlayAdapter.this.getActivity().getResources().getColor(ColorResourceIds.pdf_page_thumb_curr_mark));
			else
				currentMarkLayout.setBackgroundColor(Color.TRANSPARENT);
			pageNumberView.setText(PdfOverlayAdapter.this.formatPageTitle(page2.getLogicalIndices()));

			// Single pages use singlePageImage and hide the double image; spreads show
			// doublePageImage and keep singlePageImage INVISIBLE, so its space remains.
			if (page2.isSinglePage()) {
				// display single page thumbnail
				doublePageImage.setVisibility(View.GONE);
				singlePageImage.setVisibility(View.VISIBLE);
				TileManager.Tile thumbTile = PdfOverlayAdapter.this.getActivity().getPageRenderer().requestThumbTile(position, this);
				if ((thumbTile != null) && (thumbTile.getBitmap() != null)) {
					singlePageImage.setImageBitmap(thumbTile.getBitmap());
				} else {
					singlePageImage.setImageBitmap(null);
				}
			} else {
				// display double page thumbnail
				doublePageImage.setVisibility(View.VISIBLE);
				TileManager.Tile thumbTile = PdfOverlayAdapter.this.getActivity().getPageRenderer().requestThumbTile(position, this);
				if ((thumbTile != null) && (thumbTile.getBitmap() != null)) {
					doublePageImage.setImageBitmap(thumbTile.getBitmap());
				} else {
					doublePageImage.setImageBitmap(null);
				}
				singlePageImage.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public void onPageReady(final TileManager.Tile tile, boolean requested) {
			// Drops tiles for another page; for example, a cell rebound to page 7 ignores a late
			// tile for page 3.
			if (page.getPageNumber() != tile.getPageIndex()) {
				return;
			}
			if (tile.getBitmap() != null) {
				if (page.isSinglePage()) {
					// The bitmap is set on the main looper, so the view is updated on the UI
					// thread whatever thread delivers the tile.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							singlePageImage.setImageBitmap(tile.getBitmap());
							singlePageImage.postInvalidate();
						}
					});
				} else {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							doublePageImage.setImageBitmap(tile.getBitmap());
							doublePageImage.postInvalidate();
						}
					});
				}
			}
		}
	}

	/**
	 * Collects the exported page images and, once the last one is ready, sends them through a
	 * chooser. pendingCount starts at the number of files and falls by one per onFileReady; at
	 * zero, run is posted to the UI thread. Cancelling the progress dialog sets cancelled, which
	 * stops the count and skips the send.
	 */
	public class ShareTask implements PageExportListener, Runnable, DialogInterface.OnCancelListener {
		File[] files;
		int pendingCount;
		int[] pageNumbers;
		/**
		 * Volatile because it is set by the dialog cancel callback and read in onFileReady and
		 * run.
		 */
		volatile boolean cancelled = false;

		public ShareTask(File[] files, int[] pageNumbers) {
			this.files = files;
			this.pendingCount = files.length;
			this.pageNumbers = pageNumbers;
		}

		@Override
		public void onFileReady(File f, int width, int height) {
			// After a cancel the file is only marked for deletion and the count is left unchanged,
			// so run is not posted by this call.
			if (cancelled) {
				f.deleteOnExit();
				return;
			}
			pendingCount--;
			if (pendingCount == 0) {
				// With two pages, the second onFileReady takes the count from 1 to 0 and posts
				// this task.
				activity.runOnUiThread(this);
			}
		}

		protected String getExtraText(int[] pageNumbers) {
			// Returns null here, so no body text is added; a subclass can return HTML, which run
			// converts with Html.fromHtml.
			return null;
		}

		protected String buildSubject(int[] pageNumbers) {
			// Fills the subject format with the app name and the joined page numbers, e.g. "3, 4".
			return String.format(activity.getString(StringResourceIds.pdf_share_page_email_subject), activity.getString(StringResourceIds.app_name), joinPageNumbers(pageNumbers));
		}

		@Override
		public void onCancel(DialogInterface dialogInterface) {
			cancelled = true;
		}

		@Override
		public void run() {
			// called from UI thread!
			activity.dismissProgressDialog();
			// Failures anywhere in building or sending the intent are caught and printed, so they
			// do not reach the UI thread's caller.
			try {
				if (!cancelled) {
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
					emailIntent.setType("text/html");
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, buildSubject(pageNumbers));
					String extra = getExtraText(pageNumbers);
					if (extra != null) {
						emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(extra));
					}
					ArrayList<Uri> uris = new ArrayList<>();
					for (int i = 0; i < files.length; i++) {
						Uri uri;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							uri = FileProvider.getUriForFile(getActivity().getApplicationContext(), getActivity().getPackageName() + ".fileprovider", files[i]);
						} else {
							uri = Uri.fromFile(files[i]);
						}
						uris.add(uri);
					}
					emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
					try {
						// the user can choose the e-mail app
						activity.startActivity(Intent.createChooser(emailIntent, activity.getString(StringResourceIds.share_mail_choose_app)));
					} catch (ActivityNotFoundException ex) {
						// cannot send email for some reason
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						// Shown when no app can handle the chooser intent, and only if the
						// activity is not finishing.
						builder.setMessage(StringResourceIds.NoEmail);
						builder.setPositiveButton(StringResourceIds.OK, null);
						AlertDialog dialog = builder.create();
						if (!activity.isFinishing()) {
							dialog.show();
						}
					}
				}
				// clean up after us
				for (int i = 0; i < files.length; i++) {
					// deleteOnExit only marks the files; they stay in the cache until the VM
					// exits, so the receiving app can still read them. This runs whether or not
					// the task was cancelled.
					files[i].deleteOnExit();
				}
			} catch (Throwable t) {
				// The error is only logged; the progress dialog was already dismissed before the
				// try block.
				t.printStackTrace();
			}
		}

	}
}
