package com.obnomex.uilib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A {@link HorizontalPager} whose pages are laid out with their own measured widths,
 * the first page aligned to the right edge
 *
 */
public final class HBSpecHorizontalPager extends HorizontalPager {

	public HBSpecHorizontalPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}	

	@Override
	protected void snapToScreen(int whichScreen, int velocity) {
		targetScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		final int delta = getPageOffset(targetScreen) - getScrollX();
		// A negative velocity makes the duration proportional to distance, with a full width
		// taking 500 ms; 540 of 1080 pixels takes 250. Otherwise velocity itself is used as the
		// duration.
		scroller.startScroll(getScrollX(), 0, delta, 0, velocity < 0 ? (int) ((float) Math.abs(delta) / getWidth() * 500) : velocity);
		invalidate();
	}
	
	/**
	 * Measures the position where the specified {@link HorizontalPager} page appears on screen
	 * 
	 * @param page {@link HorizontalPager} page to locate
	 * 
	 * @return the X coordinate where the view should appear on screen
	 */
	protected int getScreenXForPage(int page) {	
		int x = getZeroScreenX();
		
		for (int i = 1; i <= page && i < getChildCount(); ++i) {
			x += getChildAt(i).getMeasuredWidth();
		}
		
		return x;
	}

	@Override
	protected void snapToDestination() {
		// This holds the view width. A drag must pass a quarter of it to reach a neighbour: 270
		// pixels for a 1080 wide pager.
		final int scrollX = getWidth();
		int whichScreen = currentScreen;
		int delta = getScrollX() - getPageOffset(currentScreen);
		if ((delta < 0) && (currentScreen != 0) && (scrollX / 4 < -delta)) {
			whichScreen = currentScreen - 1;
		} else if ((delta > 0) && (currentScreen + 1 != getChildCount()) && (scrollX / 4 < delta)) {
			whichScreen = currentScreen + 1;
		}
		snapToScreen(whichScreen);
	}
	
	/**
	 * Measures the position of the specified page
	 * 
	 * @param page {@link HorizontalPager} page for which to measure the position
	 * 
	 * @return the X scroll offset required to display the specified page
	 */
	protected int getPageOffset(int page) {
		int x = 0;
		
		// Summing children 1..page puts each page's right edge on the pager's right edge. With
		// width 1000 and pages 400, 300, 500, page 1 scrolls by 300 to 700..1000 and page 2 by 800
		// to 500..1000.
		for (int i = 1; i <= page && i < getChildCount(); ++i) {
			x += getChildAt(i).getMeasuredWidth();
		}
		
		return x;
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		} else if (targetScreen != -1) {
			currentScreen = Math.max(0, Math.min(targetScreen, getChildCount() - 1));
			if (listener != null) {
				try {
					listener.onScreenSelected(currentScreen);
				} catch (Throwable e) {
					// listener errors are ignored
				}
			}
			targetScreen = -1;
		}
	}

	/**
	 * Measures the X coordinate where the first child on screen will be laid out
	 * 
	 * @return the X coordinate where the first child will be laid out on screen
	 */
	protected int getZeroScreenX() {
		if (getChildCount() < 1) {
			return 0;
		}
		// Right-aligns the first child, so page 0 shows at scroll 0.
		return getMeasuredWidth() - getChildAt(0).getMeasuredWidth();
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (isInEditMode()) {
			return;
		}
		
		int x = getZeroScreenX();
		final int count = getChildCount();
		
		for (int i = 0; i < count; ++i) {
			View child = getChildAt(i);
			
			if (child.getVisibility() != View.GONE) {
				int childW = child.getMeasuredWidth();
				child.layout(x, 0, x + childW, child.getMeasuredHeight());
				x += childW + 0;
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (isInEditMode()) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
			throw new IllegalStateException("ViewSwitcher can only be used in EXACTLY mode.");
		}

		final int height = MeasureSpec.getSize(heightMeasureSpec);
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			throw new IllegalStateException("ViewSwitcher can only be used in EXACTLY mode.");
		}
		
		setMeasuredDimension(width, height);
		
		final int count = getChildCount();
		
		// Pages are measured no wider than the pager and get its full height spec.
		int childSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
		
		for (int i = 0; i < count; ++i) {
			getChildAt(i).measure(childSpec, heightMeasureSpec);
		}
		
		// A pending restore jumps to the current page without animation. A width change re-aims at
		// the current page with zero duration.
		if (restorePending) {
			int offset = getPageOffset(currentScreen);
			scrollTo(offset, 0);
			scroller.startScroll(offset, 0, 0, 0);
		} else if (width != lastMeasuredWidth) {
			targetScreen = Math.max(0, Math.min(getCurrentScreen(), getChildCount() - 1));
			int delta = getPageOffset(targetScreen) - getScrollX();
			scroller.startScroll(getScrollX(), 0, delta, 0, 0);
		}
		
		lastMeasuredWidth = width;
	}	
}
