/*
 * A PagedLinearLayoutManager that takes the number of columns per page from a styled attribute (at
 * least 1, default 1) and derives the item width from the page width, the reverse of its parent.
 * It also lays out during pre-layout passes.
 */
package com.obnomex.epaper.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.epaper.Styleables;

public class PagedWrapLinearLayoutManager extends PagedLinearLayoutManager
{
	public PagedWrapLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		// Starts with an item size of -1; updateColumnsPerPage here replaces it with the computed
		// width.
		super(context, -1);
		this.context = context;
		TypedArray a = this.context.obtainStyledAttributes(attrs, Styleables.PagedWrapLinearLayoutManager, defStyleAttr, defStyleRes);
		int columnCount = a.getInteger(0, 1);
		a.recycle();
		
        columnsPerPage = Math.max(1, columnCount);
        dirty = true;
		requestLayout();
	}
	
	@Override
	protected boolean shouldSkipLayout(RecyclerView.State state)
	{
		return false;
	}
	
	@Override
	protected void updateColumnsPerPage()
	{
		if(dirty || (pageSize != lastPageSize))
		{
			if(columnsPerPage > 0 && pageSize > 0)
			{
				// Each gap between columns is the smaller horizontal padding, or the larger one
				// when one side is 0.
				int minPadding = Math.min(getPaddingRight(), getPaddingLeft());
				if(minPadding == 0)
					minPadding = Math.max(getPaddingRight(), getPaddingLeft());
				// A 1080 px page with 20 px padding on each side and 4 columns gives (1080 - 40 -
				// 60) / 4 = 245 px; the parent's computeOffsets then spreads the remaining 60 px
				// as three 20 px gaps.
				itemSize = (int)Math.floor((pageSize - getPaddingRight() - getPaddingLeft() - (minPadding * (columnsPerPage-1))) / columnsPerPage);
				dirty = false;
				lastPageSize = pageSize;
			}
		}
	}
}
