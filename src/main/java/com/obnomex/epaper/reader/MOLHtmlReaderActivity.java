package com.obnomex.epaper.reader;

import com.obnomex.html.HtmlFileSource;
import com.obnomex.html.HtmlReader;
import com.obnomex.html.HtmlReaderActivity;
import com.obnomex.html.HtmlSource;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.ProductGroup;
import com.obnomex.pdf.PdfReader;

import java.io.File;

/**
 * Reader of HTML issues: the issue's page files in a pager, opened at the requested start page.
 */
public class MOLHtmlReaderActivity extends HtmlReaderActivity {

	/**
	 * The app's HTML reader registry; creating it makes this activity the one HtmlReader starts.
	 */
	public static class Registry extends HtmlReader {
		public Registry() {
			activityClass = MOLHtmlReaderActivity.class;
			instance = this;
		}
	}

	@Override
	protected HtmlSource createSource(ProductGroup group, PdfDocument issue, String indexFilePath) {
		return new HtmlFileSource(new File(indexFilePath), issue.getPages());
	}

	@Override
	protected void onPagesReady(boolean success) {
		int start = getIntent().getIntExtra("HTML_START_PAGE_IDX", 0);
		if (success && start > 0) openPage(getPagerAdapter(), start);
	}

	@Override
	public void onPageSelected(int page) {
		super.onPageSelected(page);
		if (PdfReader.getInstance() != null) PdfReader.getInstance().saveLastReadPage(getIssueId(), page);
	}
}
