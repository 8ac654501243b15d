package com.obnomex.uilib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * A horizontally scrolling strip of adapter views (the reader's page thumbnails), built on the
 * platform's Gallery: it recycles its item views, flings and reports item clicks.
 */
@SuppressWarnings("deprecation")
public class HorizontalListView extends Gallery {

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Scrolls the item at the position into the middle of the strip.
	 */
	public void scrollToItem(int position) {
		if (position >= 0 && position < getCount()) setSelection(position, true);
	}
}
