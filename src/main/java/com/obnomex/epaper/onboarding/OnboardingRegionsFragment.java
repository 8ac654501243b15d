/*
 * Region selection step of the onboarding: reuses RegionsFragment with onboarding layouts and adds
 * up and down scroll arrows. onResume and every scroll callback from the list recompute the
 * arrows' visibility. reloadRegions is overridden so it only asks the navigation parent to refresh
 * its buttons, which makes the next button appear once a region is selected.
 */
package com.obnomex.epaper.onboarding;

import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.epaper.menu.RegionsFragment;
import com.branetra.epaper.levz.R;

public class OnboardingRegionsFragment extends RegionsFragment
{
	private View scrollUpArrow;
	private View scrollDownArrow;

	/**
	 * Attached only below API 23, where View.OnScrollChangeListener is not available; both
	 * callbacks just refresh the arrows.
	 */
	private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener()
	{
		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState)
		{
			super.onScrollStateChanged(recyclerView, newState);
			updateArrowVisibility();
		}

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy)
		{
			super.onScrolled(recyclerView, dx, dy);
			updateArrowVisibility();
		}
	};

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		scrollUpArrow = view.findViewById(R.id.onboarding_region_scrollarrow_up);
		scrollDownArrow = view.findViewById(R.id.onboarding_region_scrollarrow_down);
		// API 23 and later use the view-level scroll listener, and older versions use the
		// RecyclerView listener, so exactly one of them is attached.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			recyclerView.setOnScrollChangeListener(new View.OnScrollChangeListener()
			{
				@Override
				public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY)
				{
					updateArrowVisibility();
				}
			});
		} else
		{
			recyclerView.addOnScrollListener(scrollListener);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		updateArrowVisibility();
	}

	private void updateArrowVisibility()
	{
		int visibility;
		// isTablet hides the arrows entirely. INVISIBLE keeps their space when nothing more is
		// left. Both arrows always share one state.
		if (isTablet())
			visibility = View.GONE;
		else if (hasMoreItems())
			visibility = View.VISIBLE;
		else
			visibility = View.INVISIBLE;

		// Either arrow may be missing from the layout, so each one is checked before use.
		if (scrollUpArrow != null)
			scrollUpArrow.setVisibility(visibility);
		if (scrollDownArrow != null)
			scrollDownArrow.setVisibility(visibility);
	}

	@Override
	protected int getRegionItemLayout()
	{
		return R.layout.onboarding_region_item;
	}

	@Override
	protected int getRegionsLayout()
	{
		return R.layout.onboarding_regions_fragment;
	}

	@Override
	protected void reloadRegions()
	{
		// Replaces the base reload with a navigation refresh; nothing happens when no navigation
		// parent is attached.
		if (getNavigationParent() != null)
			getNavigationParent().onNavigationChanged();
	}
}
