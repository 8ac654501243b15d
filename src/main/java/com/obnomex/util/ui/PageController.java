package com.obnomex.util.ui;

import android.view.View;
import android.view.ViewGroup;

/**
 * Page dots: one indicator view per page in a container. The current page's view is activated,
 * and a tap on a view asks the listener to go to that page.
 */
public class PageController implements View.OnClickListener {

	public interface PageListener {
		void goToPage(int pageNo);

		View createPageView(int pageNo);
	}

	private final ViewGroup container;
	private final PageListener listener;

	public PageController(ViewGroup container, PageListener listener, int pageCount) {
		this.container = container;
		this.listener = listener;
		for (int i = 0; i < pageCount; i++) {
			View v = listener.createPageView(i);
			v.setOnClickListener(this);
			container.addView(v);
		}
		selectPage(0, false);
	}

	/**
	 * With notify the listener is asked to show the page.
	 */
	public void selectPage(int index, boolean notify) {
		for (int i = 0; i < container.getChildCount(); i++) {
			container.getChildAt(i).setActivated(i == index);
		}
		if (notify) listener.goToPage(index);
	}

	@Override
	public void onClick(View v) {
		selectPage(container.indexOfChild(v), true);
	}
}
