/*
 * A PagerSnapHelper that, for a PagedLinearLayoutManager, snaps to the first item of the manager's
 * current page. The snap distance is that view's offset from the start padding, so a released drag
 * or fling settles with the page's first column at the start edge. Other layout managers get the
 * PagerSnapHelper behaviour. The orientation helpers are created on first use and reused
 * afterwards.
 */
package com.obnomex.epaper.gui;

import android.view.View;

import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.PagerSnapHelper;

public class PagedSnapHelper extends PagerSnapHelper
{
	private OrientationHelper verticalHelper;
	private OrientationHelper horizontalHelper;
	
	private int offsetFromStart(View view, OrientationHelper helper)
	{
		// Positive when the view sits after the padded start; scrolling by this amount brings the
		// view flush with it.
		return helper.getDecoratedStart(view) - helper.getStartAfterPadding();
	}
	
	private View findCenterView(RecyclerView.LayoutManager layoutManager, OrientationHelper helper) 
	{
		
		// The target is chosen from currentPage rather than by distance to a centre;
		// scrollHorizontallyBy updates currentPage once a drag passes half a page.
		if(layoutManager instanceof PagedLinearLayoutManager)
		{
			// findViewByPosition(int) maps the adapter position to the attached child.
			int firstItemOnPage = ((PagedLinearLayoutManager) layoutManager).firstItemOnPage(((PagedLinearLayoutManager) layoutManager).getCurrentPage());
			return ((PagedLinearLayoutManager) layoutManager).findViewByPosition(firstItemOnPage);
		}

		return super.findSnapView(layoutManager);
	}
	
	private OrientationHelper getHorizontalHelper(RecyclerView.LayoutManager layoutManager) 
	{
		// Created on the first call and returned on later ones.
		if (horizontalHelper == null) 
		{
			horizontalHelper = OrientationHelper.createHorizontalHelper(layoutManager);
		}
		return horizontalHelper;
    }
	
	private OrientationHelper getVerticalHelper(RecyclerView.LayoutManager layoutManager) 
	{
		if (verticalHelper == null) 
		{
			verticalHelper = OrientationHelper.createVerticalHelper(layoutManager);
	    }
	    return verticalHelper;
    }
	
	@Override
	public void attachToRecyclerView(RecyclerView recyclerView)
	{
		super.attachToRecyclerView(recyclerView);
	}
	
	@Override
	public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView) 
	{
		if(!(layoutManager instanceof PagedLinearLayoutManager))
			return super.calculateDistanceToFinalSnap(layoutManager, targetView);
		// An axis whose canScrollHorizontally() or canScrollVertically() is false gets a distance of 0.
		int[] out = new int[2];
		if (layoutManager.canScrollHorizontally())
		{
			// A first item whose left edge is 300 px past the padding gives out[0] = 300, which
			// scrolls the content left by 300.
			out[0] = offsetFromStart(targetView, getHorizontalHelper(layoutManager));
		}
		else
		{
			out[0] = 0;
		}
		if (layoutManager.canScrollVertically())
		{
			out[1] = offsetFromStart(targetView, getVerticalHelper(layoutManager));
		}
		else 
		{
			out[1] = 0;
		}
		return out;
	}
	
	@Override
	public View findSnapView(RecyclerView.LayoutManager layoutManager)
	{
		if(layoutManager instanceof PagedLinearLayoutManager)
		{
			OrientationHelper helper;
			// The paged manager only scrolls horizontally, so this path uses the horizontal
			// helper.
			if(layoutManager.canScrollHorizontally())
				helper = getHorizontalHelper(layoutManager);
			else
				helper = getVerticalHelper(layoutManager);
			return findCenterView(layoutManager, helper);
		}
		return super.findSnapView(layoutManager);
	}
}
