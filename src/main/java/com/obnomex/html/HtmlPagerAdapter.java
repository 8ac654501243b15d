package com.obnomex.html;

import androidx.viewpager.widget.ViewPager;

import com.obnomex.pdf.PdfPPDService;

/**
 * Adapter of HTML pages.
 */
public interface HtmlPagerAdapter extends ViewPager.OnPageChangeListener, PdfPPDService.PageListener {

	/** Total number of HTML pages. */
	public int getPageCount();

	public void attachPager(ViewPager pager);

	/** Show the HTML page at specified index within the pager. */
	public void showPageAt(ViewPager pager, int page);

	/** Get current pages index. */
	public int getCurrentPage();

	public void detachPager();
}
