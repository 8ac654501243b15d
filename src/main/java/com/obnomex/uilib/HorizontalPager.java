/*
 * Lays out child views side by side, each measured to the pager's full width, and moves between
 * them by scrolling this view with a Scroller. Touch handling decides when a horizontal drag
 * starts, follows the finger with scrollBy, and on release picks a target page from the fling
 * velocity or from the nearest page. computeScroll steps the animation frame by frame and, when it
 * ends, commits targetScreen to currentScreen and tells the listener. Saved state holds only
 * currentScreen, and the next measure jumps there without animation.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * A pager of full-width child pages: a horizontal drag moves the pages, and on release it snaps to
 * the nearest page, or to the neighbour after a fling. The listener hears the page it settles on.
 */
public class HorizontalPager extends ViewGroup {

	public interface OnScreenSwitchListener {
		void onScreenSelected(int screen);
	}

	protected int currentScreen = 0;
	/**
	 * The page being scrolled to, -1 when none.
	 */
	protected int targetScreen = -1;
	protected Scroller scroller;
	/**
	 * Set by a state restore: the next measure jumps to currentScreen without animation.
	 */
	protected boolean restorePending = false;
	protected int lastMeasuredWidth = -1;
	protected OnScreenSwitchListener listener;

	private VelocityTracker velocityTracker;
	private float lastMotionX;
	private boolean dragging;
	private final int touchSlop;
	private final int minFlingVelocity;

	public HorizontalPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		ViewConfiguration vc = ViewConfiguration.get(context);
		touchSlop = vc.getScaledTouchSlop();
		// Four times the platform minimum, so only a clearly quick swipe changes the page; a
		// slower release snaps to the nearest page.
		minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 4;
	}

	public int getCurrentScreen() {
		return currentScreen;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		// A new width, such as after rotation, or a restore puts the scroll offset back on the
		// current page's left edge; page 2 at width 1080 scrolls to 2160.
		if (restorePending || width != lastMeasuredWidth) {
			scrollTo(currentScreen * width, 0);
			restorePending = false;
		}
		lastMeasuredWidth = width;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int x = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
				x += child.getMeasuredWidth();
			}
		}
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		} else if (targetScreen != -1) {
			// Clamped again because the child count can change while the animation runs.
			currentScreen = Math.max(0, Math.min(targetScreen, getChildCount() - 1));
			targetScreen = -1;
			if (listener != null) listener.onScreenSelected(currentScreen);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastMotionX = ev.getX();
				// A touch-down during a running animation is taken at once, so the finger catches
				// the moving pages.
				dragging = !scroller.isFinished();
				break;
			case MotionEvent.ACTION_MOVE:
				// Past the touch slop the gesture is taken from the children, and lastMotionX
				// restarts here so the first scroll step does not jump by the slop.
				if (Math.abs(ev.getX() - lastMotionX) > touchSlop) {
					dragging = true;
					lastMotionX = ev.getX();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
		velocityTracker.addMovement(ev);
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (!scroller.isFinished()) scroller.abortAnimation();
				lastMotionX = ev.getX();
				break;
			case MotionEvent.ACTION_MOVE:
				// A finger moving left lowers x, which gives a positive dx and scrolls toward the
				// next page.
				int dx = (int) (lastMotionX - ev.getX());
				lastMotionX = ev.getX();
				scrollBy(dx, 0);
				break;
			case MotionEvent.ACTION_UP:
				velocityTracker.computeCurrentVelocity(1000);
				int velocity = (int) velocityTracker.getXVelocity();
				// A positive x velocity is a swipe to the right, which shows the previous page; on
				// the first or last page the release snaps to the nearest page instead.
				if (velocity > minFlingVelocity && currentScreen > 0) snapToScreen(currentScreen - 1);
				else if (velocity < -minFlingVelocity && currentScreen < getChildCount() - 1) snapToScreen(currentScreen + 1);
				else snapToDestination();
				// fall through
			case MotionEvent.ACTION_CANCEL:
				// UP falls through here only to release the tracker, so this second snap runs for
				// CANCEL alone.
				if (ev.getActionMasked() == MotionEvent.ACTION_CANCEL) snapToDestination();
				velocityTracker.recycle();
				velocityTracker = null;
				dragging = false;
				break;
		}
		return true;
	}

	/**
	 * Snaps to the page whose left edge is nearest.
	 */
	protected void snapToDestination() {
		int width = getWidth();
		// With width 1000 and scrollX 1600, (1600 + 500) / 1000 = 2, so once more than half of the
		// next page shows, that page wins.
		snapToScreen(width == 0 ? currentScreen : (getScrollX() + width / 2) / width);
	}

	protected void snapToScreen(int whichScreen) {
		snapToScreen(whichScreen, -1);
	}

	/**
	 * A negative velocity scrolls in a time proportional to the distance (500 ms for a full page);
	 * otherwise the velocity is the duration in ms.
	 */
	protected void snapToScreen(int whichScreen, int velocity) {
		targetScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int delta = targetScreen * getWidth() - getScrollX();
		// A delta of 250 at width 1000 gives 125 ms; a width of 0 gives no animation and avoids a
		// division by zero.
		int duration = velocity < 0 ? (getWidth() == 0 ? 0 : Math.abs(delta) * 500 / getWidth()) : velocity;
		scroller.startScroll(getScrollX(), 0, delta, 0, duration);
		invalidate();
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Bundle state = new Bundle();
		state.putParcelable("super", super.onSaveInstanceState());
		state.putInt("currentScreen", currentScreen);
		return state;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		Bundle bundle = (Bundle) state;
		super.onRestoreInstanceState(bundle.getParcelable("super"));
		currentScreen = bundle.getInt("currentScreen");
		// The layout request leads to onMeasure, where restorePending makes the jump to the
		// restored page.
		restorePending = true;
		requestLayout();
	}
}
