/*
 * A GridLayoutManager that chooses its span count by dividing the available width (or the height,
 * in horizontal orientation) by a fixed column width. onLayoutChildren recomputes the count only
 * when the column width has changed or the view size differs from the size at the last
 * computation. The column width comes from the first styled attribute and falls back to 48dp when
 * it is missing or not positive.
 */
package com.obnomex.epaper.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.epaper.Styleables;

public class GridAutofitLayoutManager extends GridLayoutManager
{
    /**
     * View size at the last span computation; -1 forces a computation on the first layout.
     */
    private int lastWidth = -1;
    private int lastHeight = -1;
    private boolean sizeDirty = true;
    private int columnWidth;

    public GridAutofitLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
    	super(context, 1);
        // Initialize settings from attributes
        TypedArray a = context.obtainStyledAttributes(attrs, Styleables.GridAutofitLayoutManager, defStyleAttr, defStyleRes);    
        // Index 0 of the styleable array; it is 0 when unset, and resolveColumnWidth replaces that
        // with the default.
        int columnWidth = a.getDimensionPixelSize(0, 0);
        a.recycle();

        columnWidth = resolveColumnWidth(context, columnWidth);
        
        setColumnWidth(columnWidth);
    }

    private int resolveColumnWidth(Context context, int width)
    {
        if (width <= 0)
        {
            // Default 48dp wide columns
            width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, context.getResources().getDisplayMetrics());
        }
        return width;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) 
    {
        // Initialize column count according to parent size
        int width = getWidth();
        int height = getHeight();
        
        if(sizeDirty || width != lastWidth || height != lastHeight)
        {
	        // Skipped while the view is still unmeasured (zero size); sizeDirty then stays true,
	        // so the next layout tries again.
	        if(columnWidth > 0 && width > 0 && height > 0)
	        {
	        	int size = 0;
	        	if(getOrientation() == RecyclerView.VERTICAL)
	        		size = width - (getPaddingRight()) - (getPaddingLeft());
	        	else
	        		size = height - (getPaddingTop()) - (getPaddingBottom());
	        	
	        	// Integer division rounds down, so 1000 px of content with 300 px columns gives 3
	        	// spans; content narrower than one column still gets 1 span.
	        	setSpanCount(Math.max(1, size / columnWidth));
	        	
	        	sizeDirty = false;
	        	
	        	lastWidth = width;
	        	lastHeight = height;
	        }
        }
        super.onLayoutChildren(recycler, state);
    }

    public void setColumnWidth(int newColumnWidth)
    {
        // Widths that are not positive, or that are unchanged, are ignored, so the span count is
        // flagged for recomputation only on a real change.
        if (newColumnWidth > 0 && newColumnWidth != columnWidth)
        {
            columnWidth = newColumnWidth;
            sizeDirty = true;
        }
    }
}
