package com.obnomex.epaper.gui;

import android.view.View;

import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.i;

/**
 * Snaps paged managers to the first item of their current page; other managers use the superclass
 * behaviour.
 */
public class PagedSnapHelper extends i
{
	private OrientationHelper verticalHelper;
	private OrientationHelper horizontalHelper;
	
	private int offsetFromStart(View view, OrientationHelper helper)
	{
		int start = helper.d(view) - helper.f();
		return start;
	}
	
	private View findCenterView(RecyclerView.LayoutManager layoutManager, OrientationHelper helper) 
	{
		
		if(layoutManager instanceof PagedLinearLayoutManager)
		{
			// e(int) maps the adapter position to the attached child.
			int firstItemOnPage = ((PagedLinearLayoutManager) layoutManager).firstItemOnPage(((PagedLinearLayoutManager) layoutManager).getCurrentPage());
			return ((PagedLinearLayoutManager) layoutManager).e(firstItemOnPage);
		}

		return super.c(layoutManager);
	}
	
	private OrientationHelper getHorizontalHelper(RecyclerView.LayoutManager layoutManager) 
	{
		if (horizontalHelper == null) 
		{
			horizontalHelper = OrientationHelper.a(layoutManager);
		}
		return horizontalHelper;
    }
	
	private OrientationHelper getVerticalHelper(RecyclerView.LayoutManager layoutManager) 
	{
		if (verticalHelper == null) 
		{
			verticalHelper = OrientationHelper.b(layoutManager);
	    }
	    return verticalHelper;
    }
	
	@Override
	public void a(RecyclerView recyclerView)
	{
		super.a(recyclerView);
	}
	
	@Override
	public int[] a(RecyclerView.LayoutManager layoutManager, View targetView) 
	{
		// An axis whose b() or c() is false gets a distance of 0.
		int[] out = new int[2];
		if (layoutManager.b())
		{
			out[0] = offsetFromStart(targetView, getHorizontalHelper(layoutManager));
		}
		else
		{
			out[0] = 0;
		}
		if (layoutManager.c())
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
	public View c(RecyclerView.LayoutManager layoutManager)
	{
		// For paged managers the chosen helper does not affect which view is returned.
		if(layoutManager instanceof PagedLinearLayoutManager)
		{
			OrientationHelper helper;
			if(layoutManager.b())
				helper = getHorizontalHelper(layoutManager);
			else
				helper = getVerticalHelper(layoutManager);
			return findCenterView(layoutManager, helper);
		}
		return super.c(layoutManager);
	}
}
