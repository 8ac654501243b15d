package com.obnomex.pdf;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.article.MediaCache;
import com.obnomex.p4p.cache.PageCache;
import com.obnomex.p4p.cache.PageGroup;
import com.obnomex.p4p.cloud.CloudBookmarkManager;
import com.obnomex.p4p.article.MediaManifest;
import com.obnomex.pdf.engine.GalleryRect;
import com.obnomex.pdf.engine.PDFCore;
import com.obnomex.pdf.engine.PageFragment;
import com.obnomex.pdf.engine.PagePainter;
import com.obnomex.pdf.engine.PageSpread;
import com.obnomex.pdf.engine.PdfDocument;
import com.obnomex.pdf.engine.PdfPageFragment;
import com.obnomex.pdf.engine.SplitPdfDocument;
import com.obnomex.pdf.engine.TileManager;
import com.obnomex.pdf.engine.search.SearchResultAdapter;
import com.obnomex.pdf.engine.search.WordIndexSearchProvider;
import com.obnomex.pdf.interactive.widget.ReaderSessionManager;
import com.obnomex.util.DescriptionRenderer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The PDF reader screen. One instance runs at a time in the reader process; the engine classes
 * reach it through getInstance(). It opens the issue (one PDF file, or a directory of page files
 * described by PagesMap.json), lays its pages out as spreads in a pager of page fragments, and owns
 * the tile renderer, the overlay, the text search and the page bookmarks.
 */
public class PdfReaderActivity extends PdfReaderBaseActivity implements ViewPager.OnPageChangeListener, PdfPPDService.PageListener {

	private static PdfReaderActivity instance;
	private static PdfDocument document;

	protected PagePainter[] pageEntries;
	protected List<PageSpread> pages = new ArrayList<PageSpread>();
	protected ViewPager pager;
	protected FragmentStatePagerAdapter pagerAdapter;
	protected TileManager pageRenderer;
	protected MediaManifest bookmarkStore;
	protected SearchResultAdapter pageSource;
	protected PdfOverlayAdapter overlayController;
	protected PdfPPDService.PPDBroadcastReceiver ppdReceiver;

	protected int thumbWidth, thumbHeight;
	protected int previewMaxPages = -1;

	public static PdfReaderActivity getInstance() {
		return instance;
	}

	public static PdfDocument getDocument() {
		return document;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		// The reader runs in a process of its own, which opens the page bookmarks for itself.
		if (PageCache.getInstance() == null && PageCache.initBookmarks(this)) PageCache.getInstance().reload();
		previewMaxPages = getIntent().getIntExtra("PDF_PREVIEW_MAX_PAGES", previewMaxPages);
		setContentView(R.layout.pdf_reader_activity);
		initLoadingView(savedInstanceState);
		initTrackingAndAds(savedInstanceState);
		if (!openDocument()) {
			showAlertDialog(0, R.string.pdf_open_error, 0, null).setOnDismissListener(dialog -> closeActivity());
			return;
		}
		onDocumentOpened(savedInstanceState != null, savedInstanceState);
		onDocumentLoaded(savedInstanceState != null);
		// The opened issue is reported once, as HtmlReaderActivity reports an HTML issue.
		if (savedInstanceState == null) App.getInstance().getEventLogger().logContentOpened(getIssueId(), getGroupId(), 0, "pdf");
	}

	/**
	 * A directory is a page-wise issue (SplitPdfDocument), anything else one PDF file. Builds the
	 * painters, spreads, renderer, media, search, overlay and pager. Returns false when the
	 * document cannot be read.
	 */
	protected boolean openDocument() {
		File f = getPdfFile();
		PdfDocument doc = f.isDirectory() ? new SplitPdfDocument(f) : new PDFCore(f.getAbsolutePath(), 72);
		if (!doc.isLoaded() || doc.getPageCount() <= 0) return false;
		document = doc;
		pageEntries = doc.getPainters();
		ReaderSessionManager.getInstance().startSession(getPdfDirectory());
		pages = isPortraitMode() ? buildRawPageList(doc) : buildPageList(doc);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Thumbnails keep the aspect of a single page; double pages get twice the width.
		thumbHeight = Math.round(2 * PdfReader.thumbHeight * dm.density);
		PagePainter first = pageEntries[0];
		thumbWidth = first.isSinglePage() ? first.fitHeight(thumbHeight) : first.fitHeight(thumbHeight) / 2;
		int screenBytes = dm.widthPixels * dm.heightPixels * 4;
		int tileBytes = Math.max(screenBytes * 2, 4 * 1024 * 1024);
		int cacheBytes = (int) Math.min(Math.max(tileBytes * 3L, Runtime.getRuntime().maxMemory() / 4), Integer.MAX_VALUE);
		pageRenderer = new TileManager(doc.getCacheDir(), cacheBytes, Math.min(tileBytes, cacheBytes >> 1));

		if (hasMedia()) {
			MediaCache.init(getPdfDirectory());
			bookmarkStore = MediaCache.readManifest(getPdfDirectory());
		}
		pageSource = createPageSource(doc);
		setVisiblePages(pages.get(0));
		overlayController = createOverlayController();

		pager = new ViewPager(this);
		pager.setId(R.id.pdfPager);
		((ViewGroup) findViewById(R.id.pdfMainLayout)).addView(pager, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		pagerAdapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				PageSpread s = pages.get(position);
				return s.isCustomPage() ? createPageEntry(position, s) : PdfPageFragment.newInstance(position);
			}

			@Override
			public int getCount() {
				return pages.size();
			}

			@Override
			public int getItemPosition(Object object) {
				return ((PageFragment) object).findPosition(pages);
			}
		};
		pager.setAdapter(pagerAdapter);
		int start = findStartPage();
		pager.setCurrentItem(start, false);
		pager.addOnPageChangeListener(this);
		onPageSelected(start);
		return true;
	}

	/**
	 * The raw start page wins over the logical one (the opener passes the last read page as the
	 * logical one); without either the first spread is shown.
	 */
	protected int findStartPage() {
		int raw = getIntent().getIntExtra("PDF_START_RAW_PAGE_IDX", -1);
		int logical = getIntent().getIntExtra("PDF_START_LOGICAL_PAGE_IDX", -1);
		for (int i = 0; i < pages.size(); i++) {
			PageSpread s = pages.get(i);
			if (!s.isCustomPage() && (raw >= 0 ? contains(s.getRawPages(), raw) : contains(s.getLogicalPages(), logical))) return i;
		}
		return 0;
	}

	private static boolean contains(int[] values, int v) {
		for (int x : values) if (x == v) return true;
		return false;
	}

	protected void initLoadingView(Bundle savedInstanceState) {
	}

	protected void initTrackingAndAds(Bundle savedInstanceState) {
	}

	protected void onDocumentOpened(boolean isRestore, Bundle savedInstanceState) {
	}

	protected void onDocumentLoaded(boolean isRestore) {
	}

	protected boolean hasPageIndex() {
		return PdfReader.getInstance() != null && PdfReader.getInstance().getIndexActivityClass() != null;
	}

	/**
	 * Portrait: one spread per physical page. A double page (two pages in one PDF page) covers
	 * two logical pages.
	 */
	protected List<PageSpread> buildRawPageList(PdfDocument doc) {
		List<PageSpread> list = new ArrayList<PageSpread>();
		int logical = 0;
		for (PagePainter p : doc.getPainters()) {
			PageSpread s = new PageSpread(p, logical);
			logical = s.getNextPageNumber();
			list.add(s);
		}
		return list;
	}

	/**
	 * Landscape: the cover stands alone, then two single pages side by side. A double page is a
	 * spread by itself.
	 */
	protected List<PageSpread> buildPageList(PdfDocument doc) {
		List<PageSpread> list = new ArrayList<PageSpread>();
		PagePainter[] painters = doc.getPainters();
		int logical = 0;
		for (int i = 0; i < painters.length; i++) {
			PageSpread s;
			if (i > 0 && painters[i].isSinglePage() && i + 1 < painters.length && painters[i + 1].isSinglePage()) {
				s = new PageSpread(painters[i], painters[i + 1], logical);
				i++;
			} else {
				s = new PageSpread(painters[i], logical);
			}
			logical = s.getNextPageNumber();
			list.add(s);
		}
		return list;
	}

	/**
	 * The fragment of a custom spread (one that shows no issue page, such as an ad page).
	 */
	protected PageFragment createPageEntry(int spreadIdx, PageSpread spread) {
		return new PageFragment();
	}

	/**
	 * Called when the pager shows a fragment's spread.
	 */
	protected void loadPageFragment(PageFragment fragment, int pos) {
	}

	/**
	 * The server word index is preferred; the engine's own text search is used when it has one.
	 */
	protected SearchResultAdapter createPageSource(PdfDocument doc) {
		if (isServerTextSearchEnabled()) {
			WordIndexSearchProvider wordIndex = new WordIndexSearchProvider(getPdfDirectory(), doc);
			if (wordIndex.isAvailable()) return new SearchResultAdapter(wordIndex);
		}
		if (isLocalTextSearchEnabled() && doc.isAvailable()) return new SearchResultAdapter(doc);
		return null;
	}

	protected PdfOverlayAdapter createOverlayController() {
		return new PdfOverlayAdapter();
	}

	protected void onPageRendered(PdfPageFragment fragment, int pageIdx, int[] rawPages, int[] logicalIdx, int[] logicalNo) {
	}

	private void setVisiblePages(PageSpread s) {
		visiblePhysicalPages = s.getRawPages();
		visibleLogicalPages = s.getLogicalPages();
		visibleLogicalPageNumbers = s.getLogicalNumbers();
	}

	/**
	 * In preview mode only spreads starting below the preview page count may be shown.
	 */
	public boolean isPageAllowed(PageSpread s) {
		return !hasPreviewMaxPages() || s.isCustomPage() || s.getLogicalPages()[0] < previewMaxPages;
	}

	@Override
	public void onPageSelected(int position) {
		PageSpread s = pages.get(position);
		if (!isPageAllowed(s)) {
			if (position > 0 && isPageAllowed(pages.get(position - 1))) pager.setCurrentItem(position - 1, true);
			getPreviewModeDialog().show();
			return;
		}
		if (!s.isCustomPage()) {
			setVisiblePages(s);
			if (overlayController != null) overlayController.showPages(visiblePhysicalPages);
			if (PdfReader.getInstance() != null) PdfReader.getInstance().saveLastReadPage(getIssueId(), visibleLogicalPages[0]);
			// The opener reads the last read page back from the cloud bookmarks as a raw page.
			if (AppConfig.cloudBookmarksEnabled && CloudBookmarkManager.getInstance() != null) CloudBookmarkManager.getInstance().setLastReadPage(getIssueId(), visiblePhysicalPages[0]);
			if (hasPpdUrlTemplate()) {
				// The page download service counts pages from 1.
				int[] pageNumbers = new int[visiblePhysicalPages.length];
				for (int i = 0; i < pageNumbers.length; i++) pageNumbers[i] = visiblePhysicalPages[i] + 1;
				PdfPPDService.requestPages(this, getPdfDirectory(), getPpdUrlTemplate(), pageNumbers);
			}
		}
		Object f = pagerAdapter.instantiateItem(pager, position);
		if (f instanceof PageFragment) {
			loadPageFragment((PageFragment) f, position);
			((PageFragment) f).onPageChanged(0);
			if (f instanceof PdfPageFragment && !s.isCustomPage()) onPageRendered((PdfPageFragment) f, position, s.getRawPages(), s.getLogicalPages(), s.getLogicalNumbers());
		}
	}

	@Override
	public void onPageScrolled(int position, float offset, int offsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (state == ViewPager.SCROLL_STATE_DRAGGING) onHideOverlayRequested();
	}

	@Override
	protected void onPreviewNoThanksClicked() {
		// Nothing of the issue may be shown past the preview, so the reader closes when no page is.
		if (pager == null || !isPageAllowed(getCurrentPage())) closeActivity();
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (hasPpdUrlTemplate()) {
			ppdReceiver = PdfPPDService.registerListener(this, getPdfDirectory(), this);
			PdfPPDService.startDownload(this, getPdfDirectory(), getPpdUrlTemplate(), true);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (ppdReceiver != null) {
			unregisterReceiver(ppdReceiver);
			ppdReceiver = null;
		}
	}

	/**
	 * A page of a page-wise issue has arrived: its file is enabled and the pages are drawn again.
	 */
	@Override
	public void onPagesAvailable(int newPage, int pageNo, boolean[] availablePages) {
		runOnUiThread(() -> {
			if (availablePages != null && document instanceof SplitPdfDocument) ((SplitPdfDocument) document).setEnabledPages(availablePages);
			refreshPager();
			renderPageDelayed(0);
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (instance == this) {
			instance = null;
			GalleryRect.setInstance(null);
			if (document != null) document.setLocked(false);
			document = null;
		}
	}

	@Override
	public void onBackPressed() {
		if (GalleryRect.getInstance() != null) {
			GalleryRect.setInstance(null);
			renderPageDelayed(0);
			return;
		}
		Object f = currentFragment();
		if (f instanceof PageFragment && ((PageFragment) f).handleBackPress()) return;
		if (isOverlayShown()) {
			onHideOverlayRequested();
			return;
		}
		closeActivity();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
		if (overlayController == null || !overlayController.handleActivityResult(requestCode, resultCode, data)) super.onActivityResult(requestCode, resultCode, data);
	}

	private Object currentFragment() {
		if (pager == null) return null;
		return pagerAdapter.instantiateItem(pager, pager.getCurrentItem());
	}

	public PagePainter[] getPageEntries() {
		return pageEntries;
	}

	public TileManager getPageRenderer() {
		return pageRenderer;
	}

	public PdfDocument getCurrentDocument() {
		return document;
	}

	public PageSpread getPage(int spreadIdx) {
		return spreadIdx >= 0 && spreadIdx < pages.size() ? pages.get(spreadIdx) : null;
	}

	public PageSpread getCurrentPage() {
		return pager == null ? null : getPage(pager.getCurrentItem());
	}

	public int getThumbWidth() {
		return thumbWidth;
	}

	public int getPageDoubleThumbWidth() {
		return thumbWidth * 2;
	}

	public int getThumbHeight() {
		return thumbHeight;
	}

	public boolean isPortraitMode() {
		return getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * Shows the spread holding the given zero-based logical page (the painters' raw indices).
	 */
	public boolean goToRawPage(int[] rawIdx, boolean notify) {
		if (rawIdx == null || rawIdx.length == 0 || pager == null) return false;
		for (int i = 0; i < pages.size(); i++) {
			if (!pages.get(i).isCustomPage() && contains(pages.get(i).getLogicalPages(), rawIdx[0])) {
				pager.setCurrentItem(i, notify);
				return true;
			}
		}
		return false;
	}

	public void goToPage(int pagerPos, boolean anim) {
		if (pager != null) pager.setCurrentItem(pagerPos, anim);
	}

	/**
	 * Redraws the current page after the delay.
	 */
	public void renderPageDelayed(int ms) {
		Object f = currentFragment();
		if (f instanceof PageFragment) ((PageFragment) f).onPageChanged(ms);
	}

	public void refreshPager() {
		if (pagerAdapter != null) pagerAdapter.notifyDataSetChanged();
	}

	public MediaManifest getBookmarkStore() {
		return bookmarkStore;
	}

	public boolean openContentItem(List<MediaManifest.Media> items) {
		if (items == null || items.isEmpty()) return false;
		MediaManifest.Media m = items.get(0);
		if (m instanceof MediaManifest.ArticleJsonMedia || m instanceof MediaManifest.ArticleHtmlMedia)
			return PdfArticleViewActivity.launch(this, m, bookmarkStore);
		if (m instanceof MediaManifest.Html5Media) return PdfHTML5Activity.launch(this, (MediaManifest.Html5Media) m, bookmarkStore);
		if (m instanceof MediaManifest.VideoMedia) return ((MediaManifest.VideoMedia) m).play(this, getPdfTitle());
		if (m instanceof MediaManifest.UrlMedia) return ((MediaManifest.UrlMedia) m).open(this);
		if (m instanceof MediaManifest.PdfPageMedia) return goToRawPage(new int[] {((MediaManifest.PdfPageMedia) m).getTargetPage()}, true);
		if (m instanceof MediaManifest.GalleryMedia || m instanceof MediaManifest.PhotoMedia) {
			// Shown over the whole page by its PdfView until a tap or back closes it.
			GalleryRect.setInstance(new GalleryRect(true, m));
			renderPageDelayed(0);
			return true;
		}
		return false;
	}

	/**
	 * The issue's page bookmarks: an image of each bookmarked page in the bookmarks PageCache, named
	 * after the bookmarks prefix and the physical page number. Null without a prefix or cache.
	 */
	private PageGroup pinboard() {
		PageCache cache = PageCache.getInstance();
		return cache == null || getBookmarksPrefix() == null ? null : cache.loadGroup(getBookmarksPrefix());
	}

	public boolean areAllPagesBookmarked(int[] rawPages) {
		PageGroup pinned = pinboard();
		if (pinned == null || rawPages == null) return false;
		for (int p : rawPages) if (!pinned.containsPage(p)) return false;
		return true;
	}

	public boolean isPageBookmarked(PagePainter page) {
		return areAllPagesBookmarked(new int[] {page.getPageNumber()});
	}

	public boolean isPageBookmarked(PageSpread spread) {
		return !spread.isCustomPage() && areAllPagesBookmarked(spread.getRawPages());
	}

	/**
	 * Stores a thumbnail-sized image of each page that is not bookmarked yet.
	 */
	public void addToPinboard(int[] rawPages) {
		PageGroup pinned = pinboard();
		if (pinned == null) return;
		for (int p : rawPages) {
			if (pinned.containsPage(p)) continue;
			PagePainter page = pageEntries[p];
			int w = page.fitHeight(thumbHeight);
			Bitmap image = Bitmap.createBitmap(w, thumbHeight, Bitmap.Config.ARGB_8888);
			PdfDocument doc = page.getDocument();
			boolean drawn = doc != null && doc.renderPage2(p, image, w, thumbHeight, 0, 0, w, thumbHeight);
			if (!drawn) image.recycle();
			pinned.addPage(drawn ? image : null, p);
			// The cloud bookmarks keep the page too, for the Merkzettel and the user's other devices.
			if (AppConfig.cloudBookmarksEnabled && CloudBookmarkManager.getInstance() != null) CloudBookmarkManager.getInstance().setBookmark(getGroupId(), getIssueId(), getReleaseDate(), p);
		}
		refreshOverlay();
	}

	public void removeFromPinboard(int[] rawPages) {
		PageGroup pinned = pinboard();
		if (pinned == null) return;
		for (int p : rawPages) {
			pinned.removePage(p);
			if (AppConfig.cloudBookmarksEnabled && CloudBookmarkManager.getInstance() != null) CloudBookmarkManager.getInstance().unsetBookmark(getIssueId(), p);
		}
		refreshOverlay();
	}

	private void refreshOverlay() {
		if (overlayController != null) overlayController.refreshPages();
	}

	public SearchResultAdapter getPageSource() {
		return pageSource;
	}

	public PdfOverlayAdapter getOverlayController() {
		return overlayController;
	}

	public boolean isOverlayShown() {
		return overlayController != null && overlayController.isOverlayVisible();
	}

	/**
	 * Closes an open option cloud, else hides the overlay.
	 */
	public void onHideOverlayRequested() {
		if (isOverlayShown()) overlayController.toggleOverlay();
	}

	/**
	 * A tap on the page shows the overlay or hides it.
	 */
	public void onOverlayButtonClicked() {
		if (isOverlayShown()) onHideOverlayRequested();
		else showThumbs();
	}

	public void showThumbs() {
		if (overlayController != null) overlayController.showOverlay(visiblePhysicalPages);
	}

	/**
	 * Hides the thumbnails only: hideOverlay, which a subclass may extend to close more (such as
	 * the search), is left out.
	 */
	public void hideThumbs() {
		if (overlayController != null && overlayController.overlayToggleEnabled && overlayController.overlayView != null) {
			overlayController.overlayView.setVisibility(View.INVISIBLE);
			overlayController.onHidden();
		}
	}

	/**
	 * Starts the rectangle cut on the current page; false when the page cannot be cut.
	 */
	public boolean startRectCut() {
		Object f = currentFragment();
		if (!(f instanceof PdfPageFragment)) return false;
		((PdfPageFragment) f).enterRectCutMode();
		return true;
	}

	/**
	 * Starts the free-hand cut on the current page; false when the page cannot be cut.
	 */
	public boolean startFreeCut() {
		Object f = currentFragment();
		if (!(f instanceof PdfPageFragment)) return false;
		((PdfPageFragment) f).enterFreeCutMode();
		return true;
	}

	/**
	 * A close cross in a dark circle, sized for a finger.
	 */
	public Bitmap getCloseButtonBitmap(MediaManifest.Media media) {
		int size = Math.round(32 * getResources().getDisplayMetrics().density);
		Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(0xAA000000);
		c.drawCircle(size / 2f, size / 2f, size / 2f, p);
		p.setColor(Color.WHITE);
		p.setStrokeWidth(size / 10f);
		float in = size * 0.3f;
		c.drawLine(in, in, size - in, size - in, p);
		c.drawLine(size - in, in, in, size - in, p);
		return b;
	}

	/**
	 * Page dots of a gallery: [0] another page, [1] the current page.
	 */
	public Bitmap[] getMediaDotBitmaps(MediaManifest.Media media) {
		int size = Math.round(8 * getResources().getDisplayMetrics().density);
		Bitmap[] dots = new Bitmap[2];
		int[] colors = {0x80FFFFFF, Color.WHITE};
		for (int i = 0; i < 2; i++) {
			dots[i] = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
			p.setColor(colors[i]);
			new Canvas(dots[i]).drawCircle(size / 2f, size / 2f, size / 2f, p);
		}
		return dots;
	}

	public DescriptionRenderer getPhotoDescription(MediaManifest.Media media) {
		return new DescriptionRenderer(this);
	}
}
