package com.obnomex.uilib;

import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

/**
 * Expands or collapses an options header (an AppBarLayout), e.g. collapsed while results are
 * shown.
 */
public class CollapsingHeaderHelper {

	private final AppBarLayout appBar;

	private CollapsingHeaderHelper(AppBarLayout appBar) {
		this.appBar = appBar;
	}

	/**
	 * Inside a CoordinatorLayout the header gets the behaviour that lets it be dragged back open
	 * after a fling.
	 */
	public static CollapsingHeaderHelper create(AppBarLayout appBar) {
		ViewGroup.LayoutParams lp = appBar.getLayoutParams();
		if (lp instanceof CoordinatorLayout.LayoutParams) {
			((CoordinatorLayout.LayoutParams) lp).setBehavior(new FixAppBarLayoutBehavior());
		}
		return new CollapsingHeaderHelper(appBar);
	}

	public void setExpanded(boolean expanded, boolean animate) {
		appBar.setExpanded(expanded, animate);
	}
}
