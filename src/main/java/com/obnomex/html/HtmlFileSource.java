package com.obnomex.html;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.File;

/**
 * The pages of an HTML issue as the download leaves them in the issue directory: one file
 * "<dirName>.<pageNumber>.html" per page, numbered from 1 like the page files of a page-wise PDF
 * issue. The page count is the issue's, or the highest page found when that is larger.
 */
public class HtmlFileSource extends HtmlSource {

	protected final File dir;
	protected final int issuePages;
	protected int pageCount;

	public HtmlFileSource(File dir, int issuePages) {
		this.dir = dir;
		this.issuePages = issuePages;
	}

	public File getPageFile(int index) {
		return new File(dir, dir.getName() + "." + (index + 1) + ".html");
	}

	@Override
	public boolean load() {
		int count = issuePages;
		String[] names = dir.list();
		if (names != null) {
			String prefix = dir.getName() + ".";
			for (String name : names) {
				if (name.startsWith(prefix) && name.endsWith(".html")) {
					try {
						count = Math.max(count, Integer.parseInt(name.substring(prefix.length(), name.length() - 5)));
					} catch (NumberFormatException ignored) {
					}
				}
			}
		}
		pageCount = count;
		// Without the first page there is nothing to show.
		return count > 0 && getPageFile(0).exists();
	}

	@Override
	public HtmlPagerAdapter createAdapter() {
		return new PageAdapter();
	}

	@Override
	public void close() {
	}

	/**
	 * One WebView per page; a page not yet downloaded stays blank until its file arrives.
	 */
	protected class PageAdapter extends PagerAdapter implements HtmlPagerAdapter {

		protected ViewPager pager;
		protected int currentPage = 0;

		@Override
		public int getCount() {
			return pageCount;
		}

		@Override
		public int getPageCount() {
			return pageCount;
		}

		@SuppressLint("SetJavaScriptEnabled")
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			WebView webView = new WebView(container.getContext());
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setAllowFileAccess(true);
			File page = getPageFile(position);
			webView.setTag(page.exists());
			if (page.exists()) webView.loadUrl("file://" + page.getAbsolutePath());
			container.addView(webView);
			return webView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			WebView webView = (WebView) object;
			container.removeView(webView);
			webView.destroy();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/** Blank pages are built again once their file is there. */
		@Override
		public int getItemPosition(Object object) {
			return Boolean.TRUE.equals(((View) object).getTag()) ? POSITION_UNCHANGED : POSITION_NONE;
		}

		@Override
		public void attachPager(ViewPager pager) {
			this.pager = pager;
		}

		@Override
		public void showPageAt(ViewPager pager, int page) {
			attachPager(pager);
			if (pager.getAdapter() != this) pager.setAdapter(this);
			currentPage = Math.max(0, Math.min(page, pageCount - 1));
			pager.setCurrentItem(currentPage, false);
		}

		@Override
		public int getCurrentPage() {
			return pager != null ? pager.getCurrentItem() : currentPage;
		}

		@Override
		public void detachPager() {
			if (pager != null) currentPage = pager.getCurrentItem();
			pager = null;
		}

		@Override
		public void onPageSelected(int position) {
			currentPage = position;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPagesAvailable(int newPage, int pageNo, boolean[] availablePages) {
			if (availablePages != null) pageCount = Math.max(pageCount, availablePages.length);
			notifyDataSetChanged();
		}
	}
}
