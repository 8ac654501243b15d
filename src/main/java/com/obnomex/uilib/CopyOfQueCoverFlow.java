/*
 * Draws a stack of adapter-supplied item views as bitmaps. The front item is full size at the
 * bottom of the viewport, and farther items shrink and fade toward a back position; vertical or
 * horizontal drags move through them. onMeasure derives the orientation, viewport, front and back
 * rectangles, exact measure specs and a new container, and onLayout centres that container.
 * ViewCache then uses those specs and bounds to measure, lay out and snapshot the adapter's views,
 * while onDraw maps scrollOffset to visible indices and interpolates each item's size, position
 * and alpha. setController must be called, and a measure and layout pass must run, before anything
 * is drawn.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.LinkedList;

public class CopyOfQueCoverFlow extends View implements GestureDetector.OnGestureListener {

	/**
	 * Available orientations.
	 */
	public static enum Orientation {
		PORTRAIT, LANDSCAPE
	};
	

	/**
	 * Null until setController; while it is null viewCache is also null, so onDraw draws nothing.
	 */
	protected CoverFlowAdapter adapter;
	protected ViewCache viewCache;
	protected GestureDetector gestureDetector;

	/**
	 * Set by onMeasure: landscape only when wider than tall, so a square view counts as portrait.
	 */
	protected Orientation orientation;

	// dimensions
	protected int viewWidth, viewHeight;
	/**
	 * viewportRect is the padded drawing area; itemRect is the front item's full-size box and
	 * scaledItemRect the back item's shrunk box, both in view coordinates once onMeasure has run.
	 */
	protected RectF viewportRect = new RectF(), itemRect = new RectF(), scaledItemRect = new RectF();
	protected int itemWidth, itemHeight;
	protected Rect srcRect = new Rect();

	// items visible and preloaded on each side of the selected one
	protected int itemCount, lastIndex;

	// currently selected item
	protected int selected = 0;

	// scrolling distance, 100 units per item
	protected float scrollOffset = 0;

	/**
	 * Recreated on every measure and positioned by onLayout; its bounds give the rectangle
	 * ViewCache lays item views out in, and it is passed to the adapter as their parent.
	 */
	protected FrameLayout container;

	// (needed to measure views)
	protected int widthSpec, heightSpec;

	// viewport paddings
	protected float portraitPaddingLeft, portraitPaddingTop,
			portraitPaddingRight, portraitPaddingBottom;
	protected float landscapePaddingLeft, landscapePaddingTop,
			landscapePaddingRight, landscapePaddingBottom;

	// item sizes
	protected float portraitItemWidthRatio, portraitItemHeightRatio;
	protected float landscapeItemWidthRatio, landscapeItemHeightRatio;

	// scale of the farthest item
	protected float portraitScale, landscapeScale;

	// scale of alpha of the non-selected items
	protected float minAlphaRatio;

	// scroll factor for touch scrolling
	protected float scrollFactor;

	public CopyOfQueCoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CopyOfQueCoverFlow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Linear map giving a when x is 0 and b when x equals range, extrapolating outside that span;
	 * e.g. x 50, range 100, a 255, b 102 gives 178.5. A negative x yields more than a, which
	 * onDraw checks for alpha.
	 */
	protected float interpolate(float x, float range, float a, float b) {
		return b + (((range - x) * (a - b)) / range);
	}

	protected void init() {
		// defaults
		this.portraitPaddingLeft = 0.15f;
		this.portraitPaddingTop = 0.1f;
		this.portraitPaddingRight = 0.15f;
		this.portraitPaddingBottom = 0.20f;

		this.landscapePaddingLeft = 0.15f;
		this.landscapePaddingTop = 0.05f;
		this.landscapePaddingRight = 0.1f;
		this.landscapePaddingBottom = 0.05f;

		this.portraitItemWidthRatio = 1;
		this.portraitItemHeightRatio = 0.75f;
		this.landscapeItemWidthRatio = 0.6f;
		this.landscapeItemHeightRatio = 0.6f;

		this.portraitScale = 0.6f;
		this.landscapeScale = 0.6f;

		this.minAlphaRatio = 0.4f;

		this.scrollFactor = 0.5f;

		// touch scrolling
		gestureDetector = new GestureDetector(this.getContext(), this);
	}	

	/**
	 * Cache capacity is twice the center index, capped at the item count; itemCount and lastIndex
	 * bound how far past the front item onDraw draws.
	 */
	protected void updateAdapter() {
		if (this.adapter == null) {
			this.viewCache = null;
			return;
		}
		this.adapter.getCount();
		this.viewCache = new ViewCache(Math.min(adapter.getCenterIndex() * 2, adapter.getCount()));
		this.itemCount = adapter.getCenterIndex();
		this.lastIndex = itemCount - 1;
	}

	/**
	 * Returns the selected item index.
	 */
	public int getSelected() {
		return this.selected;
	}

	/**
	 * Returning true claims the gesture, so the detector keeps receiving the move events that
	 * reach onScroll.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (this.viewCache == null)
			return;

		Paint paint = new Paint();

		// roundedIndex is the front item: offset 130 gives floor 1, mod 0.3 and index 1, while 170
		// gives mod 0.7 and index 2.
		double flooredIndex = Math.floor(this.scrollOffset / 100f);
		double mod = ((this.scrollOffset / 100f) - flooredIndex);
		int roundedIndex = (int) (flooredIndex + (mod > 0.5 ? 1 : 0));
		double x = ((this.scrollOffset / 100f) - Math.floor(this.scrollOffset / 100f));
		int sign = (x < 0.0001 ? -1 : x == 0.0001 ? 0 : 1);
		// Up to the halfway point one extra item is drawn at the far end while the front one is
		// still visible; with center index 3, offset 130 draws indices 4 down to 1 and offset 170
		// draws 4 down to 2.
		boolean offSet = (mod <= 0.5 ? true : false);

		// This is the distance at which an item reaches full shrink and minimum alpha. A center
		// index of 1 uses one item's distance instead, since every interpolation below divides by it.
		float x0 = Math.max(this.adapter.getCenterIndex() - 1, 1) * 100;

		RectF dest = new RectF();
		// Clamped to the last adapter index, so near the end fewer items are drawn.
		int maxIndex = Math.min(roundedIndex + (offSet ? this.itemCount : this.lastIndex), this.adapter.getCount() - 1);
		// draw from the farthest item to the nearest one
		for (int i = maxIndex; i >= roundedIndex; --i) {
			// Views are fetched every frame; a cache miss evicts relative to selected, not to the
			// scroll position.
			View view = viewCache.obtainView(this.selected, i);

			float xi = i * (float) 100;

			float distance = xi - this.scrollOffset;

			// Alpha falls from 255 at distance 0 to minAlphaRatio times 255 at distance x0.
			int alpha = Math.round(interpolate(distance, x0, 255, this.minAlphaRatio * 255));

			// Only an item behind the offset (negative distance) exceeds 255, and it then fades
			// out over the first half item: with x0 200 and offset 130, item 1 has distance -30
			// and first gets 278, then interpolate(0.3, 0.5, 255, 0) gives 102.
			if (alpha > 255)
				alpha = Math.round(interpolate((float) mod, 0.5f, 255, 0));

			paint.setAlpha(alpha);

			// Size factor runs from 1 at the front to the orientation's scale at distance x0.
			float factor = interpolate(xi - this.scrollOffset, x0, 1.0f, this.orientation == Orientation.PORTRAIT ? this.portraitScale : this.landscapeScale);

			// The top-left corner slides from itemRect's corner to scaledItemRect's over the same
			// distance.
			float l = interpolate(xi - this.scrollOffset, x0, this.itemRect.left, this.scaledItemRect.left);
			float t = interpolate(xi - this.scrollOffset, x0, this.itemRect.top, this.scaledItemRect.top);

			// Scaling all four edges scales width and height by factor; the position this produces
			// is then replaced by offsetTo.
			dest.set(this.itemRect);
			dest.left *= factor;
			dest.top *= factor;
			dest.right *= factor;
			dest.bottom *= factor;
			dest.offsetTo(l, t);

			// The snapshot is rebuilt if it was dropped or recycled after ViewCache built it.
			if (view.getDrawingCache() == null || view.getDrawingCache().isRecycled())
				view.buildDrawingCache();

			Bitmap bm = view.getDrawingCache();

			srcRect.set(0, 0, bm.getWidth(), bm.getHeight());
			canvas.drawBitmap(bm, srcRect, dest, paint);

		}

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return true;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// Centres the item-sized container box in the view; this depends on onMeasure having
		// created the container and set itemWidth and itemHeight.
		int left_ = (this.viewWidth - this.itemWidth) / 2;
		int top_ = (this.viewHeight - this.itemHeight) / 2;
		this.container.layout(left_, top_, left_ + itemWidth, top_ + itemHeight);
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// measure viewport
		this.viewWidth = this.getMeasuredWidth();
		this.viewHeight = this.getMeasuredHeight();

		// orientation
		this.orientation = this.viewWidth > this.viewHeight ? Orientation.LANDSCAPE : Orientation.PORTRAIT;

		this.container = new FrameLayout(this.getContext());

		// compute item size & positions
		switch (this.orientation) {
		case PORTRAIT:

			this.viewportRect.left = this.viewWidth * this.portraitPaddingLeft;
			this.viewportRect.right = this.viewWidth * (1 - this.portraitPaddingRight);
			this.viewportRect.top = this.viewHeight * this.portraitPaddingTop;
			this.viewportRect.bottom = this.viewHeight * (1 - this.portraitPaddingBottom);

			this.itemWidth = Math.round(this.viewportRect.width() * this.portraitItemWidthRatio);
			this.itemHeight = Math.round(this.viewportRect.height() * this.portraitItemHeightRatio);

			this.itemRect.set(0, 0, this.itemWidth, this.itemHeight);
			this.scaledItemRect.set(0, 0, this.itemWidth, this.itemHeight);
			this.scaledItemRect.left *= this.portraitScale;
			this.scaledItemRect.top *= this.portraitScale;
			this.scaledItemRect.right *= this.portraitScale;
			this.scaledItemRect.bottom *= this.portraitScale;

			// Portrait example, 1000 by 1600 view: viewport 150..850 by 160..1280, item 700 by
			// 840, front box at (150, 440), back box 420 by 504 at (290, 160).
			this.itemRect.offsetTo(this.viewportRect.left + (this.viewportRect.width() - this.itemRect.width()) / 2, this.viewportRect.bottom - this.itemRect.height());
			this.scaledItemRect.offsetTo(this.viewportRect.left + (this.viewportRect.width() - this.scaledItemRect.width()) / 2, this.viewportRect.top);
			break;

		case LANDSCAPE:

			this.viewportRect.left = this.viewWidth * this.landscapePaddingLeft;
			this.viewportRect.right = this.viewWidth * (1 - this.landscapePaddingRight);
			this.viewportRect.top = this.viewHeight * this.landscapePaddingTop;
			this.viewportRect.bottom = this.viewHeight * (1 - this.landscapePaddingBottom);

			this.itemWidth = Math.round(this.viewportRect.width() * this.landscapeItemWidthRatio);
			this.itemHeight = Math.round(this.viewportRect.height() * this.landscapeItemHeightRatio);

			this.itemRect.set(0, 0, this.itemWidth, this.itemHeight);
			this.scaledItemRect.set(0, 0, this.itemWidth, this.itemHeight);
			this.scaledItemRect.left *= this.landscapeScale;
			this.scaledItemRect.top *= this.landscapeScale;
			this.scaledItemRect.right *= this.landscapeScale;
			this.scaledItemRect.bottom *= this.landscapeScale;

			// Landscape puts the front item at the viewport's bottom-left and the back item at its
			// top-right, so items recede diagonally.
			this.itemRect.offsetTo(this.viewportRect.left, this.viewportRect.bottom - this.itemRect.height());
			this.scaledItemRect.offsetTo(this.viewportRect.right - this.scaledItemRect.width(), this.viewportRect.top);
			break;

		default:
			throw new IllegalStateException();
		}

		// EXACTLY specs force every cached view to item size whatever its own layout params say.
		this.widthSpec = MeasureSpec.makeMeasureSpec(this.itemWidth, MeasureSpec.EXACTLY);
		this.heightSpec = MeasureSpec.makeMeasureSpec(this.itemHeight, MeasureSpec.EXACTLY);
		this.container.measure(this.widthSpec, this.heightSpec);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		// determine scroll delta depending on orientation
		if (this.orientation == Orientation.PORTRAIT) {
			float prev = this.scrollOffset;
			// Dragging down (negative distanceY) raises the offset; at factor 0.5 a 40 pixel drag
			// moves 20 units, a fifth of an item. Offsets below 0 snap to 0, and if nothing
			// changed no redraw is posted.
			this.scrollOffset -= this.scrollFactor * distanceY;
			if (this.scrollOffset < 0)
				this.scrollOffset = 0;
			if (this.scrollOffset != prev)
				;
			else
				return true;
		} else /* LANDSCAPE */{
			float prev = this.scrollOffset;
			// Dragging left (positive distanceX) or down raises the offset; 40 pixels left plus 40
			// down gives (40 + 40) / 2 * 0.5 = 20 units.
			this.scrollOffset += this.scrollFactor * (distanceX - distanceY) / 2;
			if (this.scrollOffset < 0)
				this.scrollOffset = 0;
			if (this.scrollOffset != prev)
				;
			else
				return true;
		}

		this.postInvalidate();

		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return this.gestureDetector.onTouchEvent(event);
	}

	/**
	 * Replacing the adapter builds a fresh cache, so no snapshot of the previous adapter's views
	 * is reused.
	 */
	public void setController(CoverFlowAdapter adapter) {
		this.adapter = adapter;
		this.updateAdapter();
		this.invalidate();
	}

	/**
	 * Changes only the index the cache treats as selected and evicts around; the scroll position
	 * is untouched, and views already cached keep the selected flag they were built with.
	 */
	public void setSelected(int index) {
		this.selected = index;
		this.invalidate();
	}

	public static abstract class CoverFlowAdapter {
		public abstract int getCount();	
		public abstract View getView(int index, Orientation orientation, boolean selected, View convertView,  ViewGroup parent );
		/**
		 * Its value is both how many items onDraw shows behind the front one and half the cache
		 * capacity.
		 */
		public abstract int getCenterIndex();
	}


	/**
	 * Pairs a view with the adapter index its snapshot currently shows.
	 */
	class CachedView {

		CachedView(View view, int position) {
			this.view = view;
			this.position = position;
		}

		View view;

		int position;
	}

	class ViewCache {
		/**
		 * Capacity counts views in total, not per side.
		 */
		ViewCache(int numberOfViewsPerSide) {
			this.capacity = numberOfViewsPerSide;
		}

		protected LinkedList<CachedView> views = new LinkedList<CachedView>();

		/**
		 * Looks up by index first; on a miss it builds a new view while under capacity, otherwise
		 * it reuses the entry farthest from center as the adapter's convertView. Either way the
		 * view is measured with the item specs, laid out at the container's bounds and
		 * snapshotted.
		 */
		public View obtainView(int center, int index) {

			for (CachedView view : views)
				if (view.position == index)
					return view.view;

			View view = null;

			if (views
					.size() < capacity) {
				view = adapter.getView(index, orientation, center == index,			
						null, container);			
				view.measure(widthSpec, heightSpec);			
				view.layout(container.getLeft(), container.getTop(), container.getRight(), container.getBottom());

				view.setDrawingCacheBackgroundColor(0x0);
				view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

				view.buildDrawingCache();

				CachedView newItem = new CachedView(view, index);

				views.add(newItem);

			} else {
			

				// recycle the cached view farthest from the center

				CachedView cachedView = null;

				for (CachedView _view : views) {

					// Strict comparison keeps the first of equally distant entries; with center 2
					// and cached positions 0, 4, 3, position 0 is evicted.
					if (cachedView == null
							|| (Math.abs(_view.position - center)) > Math
									.abs(cachedView.position - center)) {
						cachedView = _view;
						view = cachedView.view;
					}

				}

				view = adapter
						.getView(index, orientation, center == index,
								cachedView.view, container);
				
				cachedView.view = view;
				view.measure(widthSpec, heightSpec);
				view.layout(container.getLeft(), container.getTop(),
						container.getRight(), container.getBottom());

				view.setDrawingCacheBackgroundColor(0x0);
				view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

				view.buildDrawingCache();

				cachedView.position = index;

			}

			return view;

		}

		protected int capacity;

	}

}
