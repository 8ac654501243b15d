/*
 * Reads issue details from the launch intent, resolves the issue, and finishes at once if it
 * cannot be found or no pager exists. It then creates the source and loads it on a background
 * task. onContentLoaded builds the first adapter and opens page 0. Adapters replaced by openPage
 * are kept on a history stack that back navigation pops. Page selection asks the PPD service for
 * the current and next page, and availability updates are forwarded to the current adapter.
 * Between onStart and onStop a PPD listener is registered when a URL template is present.
 */
package com.obnomex.html;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.viewpager.widget.ViewPager;

import app.res.IdResources;
import app.res.LayoutResources;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.GlobalAppMonitor;
import com.obnomex.p4p.cloud.CloudBookmarkManager;
import com.obnomex.p4p.compat.P4PPdfReaderBaseActivityBase;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.ProductGroup;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.uilib.ActivityTracker;

import java.io.File;
import java.util.Date;
import java.util.Stack;

/**
 * A base activity for HTML issue reader.
 */

@SuppressWarnings("all")
public abstract class HtmlReaderActivity extends P4PPdfReaderBaseActivityBase
		implements ViewPager.OnPageChangeListener, PdfPPDService.PageListener {

	private InputMethodManager inputMethodManager;
	protected ViewPager pager;

	protected String title;
	protected int groupId;
	protected long releaseTime;
	protected Date releaseDate;
	protected int issueId;
	protected String indexFilePath;
	protected File indexFile;
	protected String ppdUrlTemplate = null;

	protected PdfPPDService.PPDBroadcastReceiver ppdReceiver;

	/**
	 * The adapter that was showing, and its page at the moment another adapter replaced it.
	 */
	protected class HistoryEntry {
		int page;
		HtmlPagerAdapter adapter;
	}

	/**
	 * Stays -1 when the extra is absent; the builder's disablePreview writes 0.
	 */
	private int previewMaxPages = -1;
	protected ProductGroup group;
	protected PdfDocument issue;
	protected HtmlSource source;
	protected Stack<HistoryEntry> history = new Stack<HistoryEntry>();
	protected boolean statsSent = false;

	@Override
	protected void onResume() {
		super.onResume();
		if (ActivityTracker.getInstance() != null) {
			ActivityTracker.getInstance().onActivityResumed(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (ActivityTracker.getInstance() != null) {
			ActivityTracker.getInstance().onActivityPaused(this);
		}
	}

	/** Forwards the available pages to the current pager adapter. */
	@Override
	public void onPagesAvailable(int newPage, int pageNo, boolean[] availablePages) {
		try {
			PdfPPDService.PageListener listener = getPagerAdapter();
			if (listener != null)
				listener.onPagesAvailable(newPage, pageNo, availablePages);
		} catch (Throwable err) {
			err.printStackTrace();
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int value) {
	}

	/** Requests the current and the next page from the PPD service. */
	@Override
	public void onPageSelected(int page) {

		HtmlPagerAdapter adapter = getPagerAdapter();
		if (adapter != null) {
			// Uses the adapter's own current page rather than the position argument: for p = 4 it
			// requests pages 4 and 5.
			int p = adapter.getCurrentPage();
			PdfPPDService.requestPages(this, indexFile, ppdUrlTemplate,
					new int[] { p, p + 1 });
		}
	}

	
	public void openPage(HtmlPagerAdapter adapter, int index) {
		// Only an outgoing HtmlPagerAdapter different from the new one is pushed, so reopening the
		// same adapter does not grow the history.
		if(pager.getAdapter() instanceof HtmlPagerAdapter && pager.getAdapter() != adapter) {
			HistoryEntry h = new HistoryEntry();
			h.adapter = (HtmlPagerAdapter)pager.getAdapter();
			h.page = h.adapter.getCurrentPage();
			history.push(h);
			h.adapter.attachPager(pager);
		}
		adapter.showPageAt(pager, index);
	}
	
	protected void onContentLoaded(boolean success) {
		if (success) {
			try {
				HtmlPagerAdapter adapter = source.createAdapter();
				openPage(adapter, 0);
				onPageSelected(0);
			} catch (Throwable err) {
				err.printStackTrace();
				// A failure while creating or opening the adapter is reported to onPagesReady as a
				// failed load; onPagesReady and reportStats run in both cases, and their errors
				// are swallowed.
				success = false;
			}
		}

		try {
			onPagesReady(success);
			reportStats();
		} catch (Throwable err) {
		}
	}

	protected void onPagesReady(boolean success) {
	}

	@Override
	public void finish() {
		if (source != null) {
			source.close();
			source = null;
		}
		super.finish();
	}

	public boolean tryGoBack() {
		return goBack(-1);
	}

	/**
	 * bookmarkedIndex is used only when it falls within the popped adapter's page count. Otherwise
	 * the saved page is shown: with saved page 7, 10 pages and index 12, page 7 opens. tryGoBack
	 * passes -1, which always picks the saved page.
	 */
	public boolean goBack(int bookmarkedIndex) {
		if (history == null || history.isEmpty())
			return false;

		HtmlPagerAdapter prevAdapter = null;
		if (pager.getAdapter() instanceof HtmlPagerAdapter)
			prevAdapter = (HtmlPagerAdapter) pager.getAdapter();

		// The adapter currently in the pager gets attachPager before the popped adapter shows its
		// page, and detachPager afterwards.
		if (prevAdapter != null)
			prevAdapter.attachPager(pager);

		HistoryEntry h = history.pop();
		h.adapter.showPageAt(pager,
				(0 <= bookmarkedIndex && bookmarkedIndex < h.adapter
						.getPageCount()) ? bookmarkedIndex : h.page);

		if (prevAdapter != null)
			prevAdapter.detachPager();

		return true;
	}

	public void showKeyboard(View view) {
		inputMethodManager.showSoftInput(view, 0);
	}

	public void hideKeyboard(View view) {
		inputMethodManager.hideSoftInputFromWindow(
				view.getApplicationWindowToken(), 0);
	}

	public void layoutCloseReader(View view) {
		finish();
	}

	public void layoutOverlayBack(View view) {
		onBackPressed();
	}

	public HtmlPagerAdapter getPagerAdapter() {
		return (HtmlPagerAdapter) pager.getAdapter();
	}

	@Override
	public void onBackPressed() {
		// A subclass may consume back first; otherwise history is popped, and the activity
		// finishes only when history is empty.
		if (!shouldInterceptBack() && !tryGoBack())
			finish();
	}

	public boolean shouldInterceptBack() {
		return false;
	}

	public int getGroupId() {
		return groupId;
	}

	public int getIssueId() {
		return issueId;
	}

	public boolean hasPpdTemplate() {
		return ppdUrlTemplate != null;
	}

	protected ViewPager initPager() {
		setContentView(LayoutResources.html_reader_activity);
		return (ViewPager) findViewById(IdResources.htmlViewPager);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated reader has already reported its issue.
		statsSent = savedInstanceState != null;
		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		title = getIntent().getStringExtra("HTML_TITLE");
		if (title == null)
			title = "";

		groupId = getIntent().getIntExtra("HTML_GROUP_ID", -1);
		releaseTime = getIntent().getLongExtra("HTML_RELEASE_DATE", -1L);
		issueId = getIntent().getIntExtra("HTML_ISSUE_ID", -1);
		indexFilePath = getIntent().getStringExtra("HTML_INDEX_FILE_PATH");
		indexFile = new File(indexFilePath);
		ppdUrlTemplate = getIntent().getStringExtra("ppdUrlTemplate");
		releaseDate = new Date(releaseTime);

		previewMaxPages = getIntent().getIntExtra(
				"HTML_PREVIEW_MAX_PAGES", previewMaxPages);

		if (AppConfig.cloudBookmarksEnabled) {
			String s = getIntent().getStringExtra(
					"HTML_CLOUD_BOOKMARK_JSON");
			CloudBookmarkManager.getFactory().setBookmarkJson(s);
		}

		if (App.getInstance() != null && App.getInstance().getState() != null
				&& App.getInstance().getState().getCatalog() != null) {

			// Lookup order is group by id, then document by id, then by release date, then the
			// entitlement store by issue id.
			group = App.getInstance().getState().getCatalog().getIssue(groupId);
			if (group != null) {
				issue = group.findDocumentById(issueId);
				if (issue == null)
					issue = group.findDocumentByDate(releaseDate);
			}

			if (issue == null && App.getInstance().getEntitlementStore() != null) {
				issue = App.getInstance().getEntitlementStore()
						.getIssue(issueId);
			}
		}

		if (issue == null) {
			finish();
			return;
		}

		pager = initPager();
		if (pager == null) {
			finish();
			return;
		}
		// The pager does not save or restore its own state; its content comes from the source
		// loaded for this instance.
		pager.setSaveEnabled(false);
		pager.addOnPageChangeListener(this);

		// Source is null on each new instance, so the load task starts once per instance.
		if (source == null) {
			source = createSource(group, issue, indexFilePath);
			new ContentLoadTask().execute((Void) null);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// finish() also closes and nulls the source, so after finishing this branch is skipped and
		// close is not called twice.
		if (source != null) {
			source.close();
			source = null;
		}
		if (history != null) {
			// Errors are swallowed per entry, so one failing adapter does not stop the others from
			// detaching.
			for (int i = 0; i < history.size(); i++) {
				try {
					history.get(i).adapter.detachPager();
				} catch (Throwable err) {
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		GlobalAppMonitor.sendStartBroadcast(this);

		if (hasPpdTemplate()) {
			ppdReceiver = PdfPPDService.registerListener(this, indexFile, this);
			PdfPPDService.startDownload(this, indexFile, ppdUrlTemplate, true);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		GlobalAppMonitor.sendStopBroadcast(this);

		if (ppdReceiver != null) {
			unregisterReceiver(ppdReceiver);
			// Nulling the field keeps a later onStop from unregistering the same receiver again.
			ppdReceiver = null;
		}
	}

	protected void reportStats() {
		if (statsSent)
			return;

		try {

			// The flag is set only after the logger call succeeds, so a thrown error leaves it
			// false and a later call logs again.
			App.getInstance().getEventLogger()
					.logContentOpened(
							getIssueId(), getGroupId(), 0,
							"html");
			statsSent = true;
		} catch (Throwable err) {
		}
	}

	/**
	 * Factory method to create the reader specific source of the content.
	 */
	protected abstract HtmlSource createSource(ProductGroup group,
			PdfDocument issue, String indexFilePath);

	/** Loads the content in the background and reports the result. */
	class ContentLoadTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			// Runs on a background thread; any Throwable counts as a failed load. onPostExecute
			// then passes the result to onContentLoaded on the UI thread.
			try {
				return source.load();
			} catch (Throwable t) {
				t.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onContentLoaded(result);
		}
	}
}
