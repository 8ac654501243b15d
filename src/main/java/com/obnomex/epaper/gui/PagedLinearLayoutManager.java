/*
 * A horizontal RecyclerView layout manager that divides items into pages, each one
 * RecyclerView-width wide, with columnsPerPage evenly spaced columns in a single row.
 * onLayoutChildren derives the column count, maps every position to a page and column, and
 * attaches only the previous, current and next pages, in page order. scrollHorizontallyBy moves
 * these children; once a drag passes half a page, it recycles the page left behind, changes
 * currentPage and fills the new neighbour. A PageListener is told when the page count or the
 * current page changes. scrollToPosition smooth-scrolls the target to the start edge.
 */
package com.obnomex.epaper.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.epaper.Styleables;

public class PagedLinearLayoutManager extends RecyclerView.LayoutManager implements RecyclerView.SmoothScroller.ScrollVectorProvider
{
	private final Rect tempRect = new Rect();
	
	/**
	 * Width of one page in pixels, taken from getWidth() on each layout; -1 until the first
	 * layout.
	 */
	protected int pageSize = -1;
	/**
	 * MAX_VALUE means not yet computed; while it stays so, onLayoutChildren returns without laying
	 * anything out.
	 */
	protected int columnsPerPage = Integer.MAX_VALUE;
	
	private int currentPage = 0;
	private int pageCount = 0;
	
	/**
	 * Maps each adapter position to its page and column; rebuilt on every layout.
	 */
	private SparseArray<PageSlot> slots;
	/**
	 * X position of each column within a page, measured from the left edge; rowBounds holds the
	 * top and bottom of the single row.
	 */
	private int[] columnOffsets;
	private int[] rowBounds;
	
	/**
	 * Set when currentPage had to be clamped after the page count shrank, so the next layout
	 * places that page exactly at the start instead of keeping the old scroll offset.
	 */
	private boolean needsRealign;
	
	private PageListener pageListener;
	
	protected int itemSize;
	
	/**
	 * Forces updateColumnsPerPage to recompute even when the page width is unchanged.
	 */
	protected boolean dirty = true;
	protected int lastPageSize = -1;
	
	protected Context context;
	
	public PagedLinearLayoutManager(Context context, int columnWidth)
	{
		super();
		this.context = context;
		this.itemSize = columnWidth;
		dirty = true;
		requestLayout();
	}
	
	public PagedLinearLayoutManager(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes)
	{
		super();
		this.context = context;
		TypedArray attributes = context.obtainStyledAttributes(attributeSet, Styleables.PagedLinearLayoutManager, defStyleAttr, defStyleRes);
        int columnWidth = attributes.getDimensionPixelSize(0, 0);
        attributes.recycle();
		itemSize = columnWidth;
		dirty = true;
		requestLayout();
	}
	
	public static interface PageListener
	{
		void onPageCountChanged(int newCount);
		void onPageChanged(int newPage);
	}
	
	protected static class PageSlot
	{
		final int page;
		final int column;
		
		PageSlot(int page, int column)
		{
			this.page = page;
			this.column = column;
		}
	}
	
	@Override
	public boolean canScrollHorizontally()
	{
		return true;
	}
	
	@Override
	public boolean canScrollVertically()
	{
		return false;
	}
	
	protected void updateColumnsPerPage()
	{
		if(dirty || (pageSize != lastPageSize))
		{
			if(itemSize > 0 && pageSize > 0)
			{
				// A 1080 px page with 20 px padding on each side and 200 px items gives 1040 / 200
				// = 5 columns; at least 1 column is always kept.
				columnsPerPage = Math.max(1, (int)Math.floor((pageSize - getPaddingRight() - getPaddingLeft())/itemSize));
				dirty = false;
				lastPageSize = pageSize;
			}
		}
	}
	
	private void computeOffsets()
	{
		columnOffsets = new int[this.columnsPerPage];
		rowBounds = new int[2];
		// The width left over after all columns is spread across the gaps between them; 5 columns
		// of 200 px in 1040 px leave 40 px, so each of the 4 gaps gets 10 px and the columns start
		// at 20, 230, 440, 650 and 860.
		int widthSpace = this.pageSize - getPaddingLeft() - getPaddingRight() - (this.itemSize * this.columnsPerPage);
		// A single column gets no gap and sits at the left padding.
		int spacing = this.columnsPerPage > 1 ? ((int)Math.floor(widthSpace / (this.columnsPerPage - 1))) : 0;
		
		int currentX = getPaddingLeft();
		
		for(int i = 0; i < this.columnsPerPage; i++)
		{
			this.columnOffsets[i] = currentX;
			currentX += this.itemSize + spacing;
		}
        
        // The single row spans from top padding to getHeight() minus bottom padding.
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        
        this.rowBounds[0] = getPaddingTop();
        this.rowBounds[1] = this.rowBounds[0] + h;
	}
	
	private void reset()
	{
		slots = null;
		needsRealign = false;
		currentPage = 0;
		// -1 differs from any computed count, so the next layout always reports the page count to
		// the listener.
		pageCount = -1;
		requestLayout();
	}
	
	public int getCurrentPage()
	{
		return currentPage;
	}
	
	protected boolean shouldSkipLayout(RecyclerView.State state)
	{
		// Pre-layout passes are skipped; only the real layout pass places children.
		if(state.isPreLayout())
		{
			return true;
		}
		return false;
	}

	@Override
	public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state)
	{
		if(shouldSkipLayout(state))
		{
			return;
		}
		int pageSize = getWidth();
        
        this.pageSize = pageSize;
		
        updateColumnsPerPage();
		
		// Nothing is laid out until both the item size and the page width are positive.
		if(columnsPerPage == Integer.MAX_VALUE)
			return;
		
		boolean layoutRequested = state.willRunPredictiveAnimations();
		
		// Listener calls are forced unless state.willRunPredictiveAnimations() or state.isPreLayout() is true.
		boolean pageCountChanged = !layoutRequested && !state.isPreLayout();
		boolean pageNumbersChanged = pageCountChanged;
		
		// Rounds up, so 11 items at 5 per page give 3 pages, the last holding 1 item.
		int newPageCount = (int)Math.ceil(((float)state.getItemCount()) / ((float)this.columnsPerPage));
		if(newPageCount != pageCount)
		{
			pageCount = newPageCount;
			pageNumbersChanged = true;
			pageCountChanged = true;
			// If the current page no longer exists, for example page 3 after shrinking to 2 pages,
			// it moves to page 1 and is realigned.
			if(pageCount > 0 && currentPage >= pageCount)
			{
				currentPage = pageCount - 1;
				needsRealign = true;
			}
		}
        
		computeOffsets();
		
        buildSlots(recycler, state);
        
        if(state.getItemCount() == 0)
        {
            detachAndScrapAttachedViews(recycler);
			currentPage = 0;
			pageNumbersChanged = true;
        }
        else
        {
			int offset = 0;
			
			if(needsRealign)
			{
				// Places page currentPage exactly at the start, with no leftover scroll.
				offset = -(currentPage * this.pageSize);
				needsRealign = false;
			}
			else if(getChildCount() != 0)
			{
				// Only the previous, current and next page are attached, so the current page starts at child page 0 or 1
				int firstPageForLayoutCalculation = currentPage > 1 ? 1 : currentPage;
				
				int firstItemOnPage = firstItemOnPage(firstPageForLayoutCalculation);
				if(firstItemOnPage > -1)
				{
					View v = getChildAt(firstItemOnPage);
					if(v != null)
					{
						// The current page's first child is at child index 0 or 1 ×
						// columnsPerPage; its distance from the padding is the scroll in progress,
						// which is then turned into an offset for absolute page positions.
						offset = getDecoratedLeft(v) - getPaddingLeft();
					}
				}
				
				offset -= (currentPage * this.pageSize);
			}
			
			// Every view is scrapped before being re-added, so fillPage rebuilds the child order
			// from scratch.
			detachAndScrapAttachedViews(recycler);
			
			// fillPage rejects pages -1 and pageCount, so at either end only two pages are
			// attached.
			for(int i = -1; i <= 1; i++)
			{
				fillPage(currentPage+i, offset, recycler, state);
			}
        }
		
		if(pageListener != null)
		{
			if(pageCountChanged)
				pageListener.onPageCountChanged(pageCount);
			if(pageNumbersChanged)
				pageListener.onPageChanged(currentPage);
		}
     }
	
	/**
	 * Position 7 with 5 columns lands on page 1, column 2.
	 */
	private void buildSlots(RecyclerView.Recycler recycler, RecyclerView.State state)
	{
		int itemCount = state.getItemCount();
		
		slots = new SparseArray<PageSlot>(itemCount);
		
		int column = 0;
		int page = 0;
		
		for(int i = 0; i < itemCount; i++)
		{
			if(column >= columnsPerPage)
			{
				page++;
				column = 0;
			}
			slots.put(i, new PageSlot(page, column));
			column++;
		}
	}
	
	/**
	 * Shrinks AT_MOST and EXACTLY sizes by the margins and decoration insets so the child measures
	 * within them; UNSPECIFIED specs are returned unchanged.
	 */
	private int adjustMeasureSpec(int spec, int startInset, int endInset)
    {
        if (startInset == 0 && endInset == 0)
        	return spec;
        
        int mode = View.MeasureSpec.getMode(spec);
        if (mode == View.MeasureSpec.AT_MOST || mode == View.MeasureSpec.EXACTLY)
        	return View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(spec) - startInset - endInset, mode);
        return spec;
    }
	
	private void measureChildWithInsets(View child, int widthSpec, int heightSpec)
    {
		View view = child;
		
		calculateItemDecorationsForChild(child, tempRect);
        final RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
        widthSpec = adjustMeasureSpec(widthSpec, lp.leftMargin + tempRect.left, lp.rightMargin
                + tempRect.right);
        heightSpec = adjustMeasureSpec(heightSpec, lp.topMargin + tempRect.top, lp.bottomMargin
                + tempRect.bottom);
        child.measure(widthSpec, heightSpec);
    }
	
	private int lastItemOnPage(int pageNumber, RecyclerView.State state)
	{
		// The last page may be partial: with 11 items and 5 columns, page 2 ends at item 10, not
		// 14.
		int potentialLastItem = columnsPerPage * (pageNumber + 1) - 1;
		if(potentialLastItem > (state.getItemCount() - 1))
		{
			return state.getItemCount() - 1;
		}
		return potentialLastItem;
	}
	
	public int firstItemOnPage(int pageNumber)
	{
		// Called with 0 or 1 instead of a page number, this also gives a child index within the
		// attached pages.
		return columnsPerPage * pageNumber;
	}
	
	private int fillPage(int pageNumber, int mainDistance, RecyclerView.Recycler recycler, RecyclerView.State state)
	{
		if(pageNumber < 0 || pageNumber >= pageCount)
			return 0;
		
		int startIndex = firstItemOnPage(pageNumber);
		int endIndex = lastItemOnPage(pageNumber, state);
		
		// Earlier pages are inserted at child index 0 so children stay in page order, which findViewByPosition(int)
		// and recyclePage depend on.
		int childIndex = (pageNumber < currentPage) ? 0 : getChildCount();
		boolean wasRemoved = false;
		
		for(int i = startIndex; i <= endIndex; i++)
		{
			View p = recycler.getViewForPosition(i);
			RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams)p.getLayoutParams();
			
			wasRemoved |= lp.isItemRemoved();
			
			PageSlot slot = slots.get(i);
			
			addView(p, childIndex++);
			// Width is fixed to itemSize unless lp.width asks for something else; height is at
			// most the row height.
			int childWidthSpec = RecyclerView.LayoutManager.getChildMeasureSpec(this.itemSize, View.MeasureSpec.EXACTLY, 0, lp.width, false);
			int childHeightSpec = RecyclerView.LayoutManager.getChildMeasureSpec(rowBounds[1] - rowBounds[0], View.MeasureSpec.AT_MOST, 0, lp.height, false);
			measureChildWithInsets(p, childWidthSpec, childHeightSpec);
			
			// The page's absolute position, plus the scroll offset, plus the column's position
			// within the page.
			int x = (slot.page * this.pageSize) + mainDistance + columnOffsets[slot.column];
			x += lp.leftMargin;
			int y = rowBounds[0] + lp.topMargin;
			layoutDecorated(p, x, y, x + getDecoratedMeasuredWidth(p), y + getDecoratedMeasuredHeight(p));
		}
		
		// Returns pageSize, or 0 when any item on the page is being removed.
		if(wasRemoved)
		{
			return 0;
		}
		
		return this.pageSize;
	}
	
	private void recyclePage(int page, RecyclerView.Recycler recycler, RecyclerView.State state)
	{
		if(page < 0 || page >= pageCount)
			return;
		// Map the page to its position among the attached pages (previous, current, next)
		if(page < currentPage)
			page = 0;
		else if(page > currentPage)
			page = 2;
		
		// page is now 0, 1 or 2, so these are child indices; going from the end keeps the lower
		// indices valid while views are removed.
		int firstItemIndex = page * columnsPerPage;
		int lastItemIndex = (page + 1) * columnsPerPage - 1;
		
		for(int i = lastItemIndex; i >= firstItemIndex; i--)
		{
			View v = getChildAt(i);
			if(v != null)
			{
				removeAndRecycleViewAt(i, recycler);
			}
		}
	}
	
	@Override
	public boolean supportsPredictiveItemAnimations()
	{
		return true;
	}
	
	@Override
	public int computeHorizontalScrollExtent(RecyclerView.State state)
	{
		// The extent is one page, so the scrollbar thumb spans one page of the range.
		return pageSize;
	}

	@Override
	public int computeHorizontalScrollOffset(RecyclerView.State state)
	{
		if(getChildCount() == 0)
			return 0;
		
		int currentPageForLayoutCalculation = currentPage > 1 ? 1 : currentPage;
		
		int startOfCurrentPageFromStart = currentPage * this.pageSize;
		int startOfCurrentPageFromContent = getDecoratedLeft(getChildAt(currentPageForLayoutCalculation * this.columnsPerPage));
		int contentOffset = startOfCurrentPageFromContent - getPaddingLeft();
		
		// On page 2 with 1080 px pages and no padding, a first child at -300 gives 2160 + 300 =
		// 2460.
		return startOfCurrentPageFromStart + getPaddingLeft() - contentOffset;
	}
	
	@Override
	public int computeHorizontalScrollRange(RecyclerView.State state)
	{
		// Three 1080 px pages with no padding give a range of 3240.
		return (this.pageCount * this.pageSize) - getPaddingLeft() - getPaddingRight();
	}

	@Override
	public RecyclerView.LayoutParams generateDefaultLayoutParams()
	{
		return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
	}
	
	@Override
	public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams layoutParams)
	{
		return new RecyclerView.LayoutParams(layoutParams);
	}
	
	@Override
	public RecyclerView.LayoutParams generateLayoutParams(Context context, AttributeSet attributeSet)
	{
		return new RecyclerView.LayoutParams(context, attributeSet);
	}
	
	@Override
	public void onItemsChanged(RecyclerView recyclerView)
	{
		super.onItemsChanged(recyclerView);
		removeAllViews();
		reset();
	}
	
	@Override
	public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter)
	{
		// A new adapter discards all views and starts again from page 0.
		removeAllViews();
		reset();
	}
	
	@Override
	public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position)
	{
		// scrollToPosition itself animates, so both paths share one scroller.
		scrollToPosition(position);
	}
	
	@Override
	public boolean isAutoMeasureEnabled()
	{
		return true;
	}
	
	@Override
	public View findViewByPosition(int targetPos)
	{
		// The leftmost attached page is currentPage - 1, or 0 when currentPage is 0 or 1; with 5
		// columns and currentPage 3, position 17 maps to child 17 - 10 = 7.
		int currentPageForLayoutCalculation = (currentPage > 1 ? currentPage - 1 : 0);
		targetPos -= (currentPageForLayoutCalculation * this.columnsPerPage);
		return getChildAt(targetPos);
	}
	
	@Override
	public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state)
	{
		if(getChildCount() == 0 || dx == 0)
			return 0;
		
		int firstPageForLayoutCalculation = currentPage > 1 ? 1 : currentPage;
		
		int firstItemOnCurrentPage = firstItemOnPage(firstPageForLayoutCalculation);
		int contentOffset = 0;
		if(firstItemOnCurrentPage > -1)
		{
			View viewOnPage = getChildAt(firstItemOnCurrentPage);
			if(viewOnPage != null)
			{
				contentOffset = getDecoratedLeft(viewOnPage) - getPaddingLeft();
			}
		}
		
		// contentOffset is 0 when the current page is at rest and negative while it is dragged
		// toward the next page.
		int distanceFromStartToCurrentPageEnd = contentOffset + this.pageSize;
		
		// distanceFromStart is the scroll still available back to page 0, and distanceFromEnd the
		// scroll still available to the last page's start; they limit deltaX in each direction.
		int distanceFromStart = contentOffset - (this.currentPage * this.pageSize);
		int distanceFromEnd = ((pageCount > 1 ? pageCount - 1 : 0) * this.pageSize) + distanceFromStart;
		
		int deltaX = dx;
		
		if(dx < 0)
		{
			deltaX = Math.max(dx, distanceFromStart);
			
			// Checks the current page's left edge after the move; with 1080 px pages, an offset of
			// 400 dragged by -200 reaches 600, which is more than 540, so the previous page
			// becomes current.
			if((contentOffset - deltaX) > (this.pageSize / 2) && currentPage > 0)
			{
				recyclePage(currentPage + 1, recycler, state);
				currentPage--;
				if(pageListener != null)
				{
					pageListener.onPageChanged(currentPage);
				}
				// distanceFromStart equals the offset onLayoutChildren uses, so the new page lines
				// up with those already attached; recycling before the page change keeps at most
				// three pages in page order.
				fillPage(currentPage - 1, distanceFromStart, recycler, state);
			}
		}
		else
		{
			deltaX = Math.min(dx, (distanceFromEnd < 0 ? 0 : distanceFromEnd));
			
			// The current page's right edge after the move; below half a page, the next page
			// becomes current.
			if((distanceFromStartToCurrentPageEnd - deltaX) < (this.pageSize / 2) && currentPage < (pageCount - 1))
			{
				recyclePage(currentPage - 1, recycler, state);
				currentPage++;
				if(pageListener != null)
				{
					pageListener.onPageChanged(currentPage);
				}
				fillPage(currentPage + 1, distanceFromStart, recycler, state);
			}
		}
		
		// Returning less than dx tells RecyclerView that an edge was reached.
		offsetChildrenHorizontal(-deltaX);
		
		return deltaX;
	}

	@Override
	public void scrollToPosition(int position)
	{
		// computeScrollVectorForPosition gives the direction, and SNAP_TO_START aligns the target
		// item with the start edge once it is visible.
		PageSmoothScroller pageToScrollToHelper = new PageSmoothScroller(context);
		pageToScrollToHelper.setTargetPosition(position);
		startSmoothScroll(pageToScrollToHelper);
	}
	
	public void setPageListener(PageListener listener)
	{
		pageListener = listener;
	}
	
	private class PageSmoothScroller extends LinearSmoothScroller
	{
		public PageSmoothScroller(Context context)
		{
			super(context);
		}
		
		@Override
		public PointF computeScrollVectorForPosition(int targetPosition)
		{
			return PagedLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
		}
		
		@Override
		protected int getHorizontalSnapPreference()
		{
			return SNAP_TO_START;
		}
		
		@Override
		public int calculateDxToMakeVisible(View view, int snapPreference)
		{
			return super.calculateDxToMakeVisible(view, snapPreference);
		}
	}
	
	@Override
	public boolean checkLayoutParams(RecyclerView.LayoutParams layoutParams)
	{
		if(layoutParams instanceof RecyclerView.LayoutParams)
			return true;
		return false;
	}
	
	@Override
	public PointF computeScrollVectorForPosition(int targetPosition)
	{
		PointF direction = new PointF(0, 0);
		
		if(columnsPerPage > 0)
		{
			// Target 12 with 5 columns is page 2; from page 0 the vector points right, from page 3
			// left, and on the same page it is zero.
			int pageToScrollTo = (int)Math.floor(((double)targetPosition) / ((double)this.columnsPerPage));
			int currentPage = getCurrentPage();
			if (pageToScrollTo > currentPage)
			{
				direction.x = 1;
			}
			else if (pageToScrollTo < currentPage)
			{
				direction.x = -1;
			}
		}
		
		return direction;
	}
}
