/*
 * A row of page indicator views that follows a PagedLinearLayoutManager. attachManager registers
 * this layout as the manager's PageListener. onPageCountChanged then adds or removes one inflated
 * indicator per page, and onPageChanged disables the current page's indicator and enables the
 * others. Clicking a clickable indicator scrolls the manager to the first item of the page stored
 * in that indicator's tag. The manager is held weakly; changing the indicator layout id rebuilds
 * every indicator, and the layout editor shows three indicators as a preview.
 */
package com.obnomex.epaper.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.obnomex.epaper.Styleables;

import java.lang.ref.WeakReference;

public class PageControlLayout extends LinearLayout implements PagedLinearLayoutManager.PageListener, View.OnClickListener
{
	/**
	 * 0 means no layout has been set; since setPageIndicatorLayoutId returns early for an
	 * unchanged id, the first real id always triggers a rebuild.
	 */
	private int indicatorLayoutId = 0;
	
	private LayoutInflater inflater;
	
	private WeakReference<PagedLinearLayoutManager> layoutManagerRef;
	
	public PageControlLayout(Context context)
	{
		super(context);
	}
	
	public PageControlLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		applyAttributes(context, attrs, 0);
	}
	
	public PageControlLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		applyAttributes(context, attrs, defStyle);
	}
	
	public PageControlLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		TypedArray a = context.obtainStyledAttributes(attrs, Styleables.PageControlLayout, defStyleAttr, defStyleRes);
		setPageIndicatorLayoutId(a.getResourceId(0, 0));
		a.recycle();
	}
	
	private void applyAttributes(Context context, AttributeSet attrs, int defStyle)
	{
		TypedArray a = context.obtainStyledAttributes(attrs, Styleables.PageControlLayout, defStyle, 0);
		setPageIndicatorLayoutId(a.getResourceId(0, 0));
		a.recycle();
	}
	
	private View createIndicator(int position)
	{
		if(inflater == null)
			inflater = LayoutInflater.from(getContext());
		// Inflated with this view as parent, for its layout params, but not attached;
		// onPageCountChanged inserts it at its page index.
		View indicator = inflater.inflate(indicatorLayoutId, this, false);
		// Holds the page index that onClick reads back.
		indicator.setTag(position);
		if(indicator.isClickable())
			indicator.setOnClickListener(this);
		return indicator;
	}
	
	public void detachManager()
	{
		// Clears the old manager's listener so that it no longer drives this layout after being
		// replaced.
		if(layoutManagerRef != null && layoutManagerRef.get() != null)
	    	((PagedLinearLayoutManager)layoutManagerRef.get()).setPageListener(null);
		layoutManagerRef = null;
	}
	
	public void attachManager(PagedLinearLayoutManager layoutManager)
	{
		detachManager();
	    
		if(layoutManager != null)
		{
			layoutManagerRef = new WeakReference<PagedLinearLayoutManager>(layoutManager);
	    	layoutManager.setPageListener(this);
		}
	    else
	    	layoutManagerRef = null;
	}
	
	@Override
	public synchronized void onPageCountChanged(int newPageCount)
	{
		int currentCount = getChildCount();
		
		// Indicators are only appended at the end or trimmed from it, so existing ones keep their
		// page tags; going from 2 to 5 pages adds tags 2, 3 and 4.
		if(currentCount < newPageCount)
		{
			for(int i = currentCount; i < newPageCount; i++)
			{
				addView(createIndicator(i), i);
			}
		}
		else if(currentCount > newPageCount)
		{
			for(int i = currentCount - 1; i >= newPageCount; i--)
			{
				removeViewAt(i);
			}
		}
		
		// Applies the enabled state again so that newly added indicators reflect the manager's
		// current page.
		if(layoutManagerRef != null && layoutManagerRef.get() != null)
			onPageChanged(((PagedLinearLayoutManager)layoutManagerRef.get()).getCurrentPage());
		else if(isInEditMode())
		{
			onPageChanged(0);
		}
		
		// With one page or none the control is hidden, but INVISIBLE keeps its space in the parent
		// layout.
		if(newPageCount > 1)
			setVisibility(VISIBLE);
		else
			setVisibility(INVISIBLE);
	}
	
	@Override
	public synchronized void onPageChanged(int newPage)
	{
		for(int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			// The current page's indicator is disabled, which a state selector can draw as
			// selected; a disabled view also delivers no clicks.
			if(i == newPage)
				child.setEnabled(false);
			else
				child.setEnabled(true);
		}
	}
	
	@Override
	protected void finalize() throws Throwable
	{
		
		detachManager();
		super.finalize();
	}
	
	@Override
	public void onClick(View v)
	{
	   // The page comes from the tag set in createIndicator, and scrollToPosition on the manager
	   // starts a smooth scroll to that page's first item.
	   int page = ((Integer)v.getTag()).intValue();
	   
	   if(layoutManagerRef != null && layoutManagerRef.get() != null)
		   ((PagedLinearLayoutManager)layoutManagerRef.get()).scrollToPosition(((PagedLinearLayoutManager)layoutManagerRef.get()).firstItemOnPage(page));
	}
	
	
	public void setPageIndicatorLayoutId(int indicatorLayoutId)
	{
		if(indicatorLayoutId == this.indicatorLayoutId)
			return;
		this.indicatorLayoutId = indicatorLayoutId;
		
		// Remembers how many indicators existed, so the same count is rebuilt with the new layout.
		int pagesCount = getChildCount();
		removeAllViews();
		
		if(pagesCount == 0 && isInEditMode())
			pagesCount = 3;
		
		onPageCountChanged(pagesCount);
	}
}
