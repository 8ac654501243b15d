/*
 * Pairs one raw page index with that page's entry from PdfReaderActivity's page list, plus a
 * bitmap and two rectangles describing the page's placement. The render listener is held through a
 * WeakReference, so a holder never keeps the listener alive. Callers read the state through final
 * getters.
 */
package com.obnomex.pdf;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.obnomex.pdf.engine.PagePainter;

import java.lang.ref.WeakReference;

public class PageHolder {

	protected Bitmap mBmp;

	protected WeakReference<PageRenderListener> callbackRef;

	protected Rect bounds;

	protected int mPageHeight;

	protected int mPageWidth;

	protected int mRawPageIdx;

	protected PagePainter pageInfo;

	protected Rect scaledBounds;

	protected boolean mIsThumb;

	public PageHolder(int pageIdx, PageRenderListener cb, boolean isThumb) {
		this.mRawPageIdx = pageIdx;
		pageInfo = PdfReaderActivity.getInstance().getPageEntries()[pageIdx];
		callbackRef = new WeakReference<PageRenderListener>(cb);
		this.mIsThumb = isThumb;
		bounds = new Rect();
		scaledBounds = new Rect();
	}

	public Bitmap getBitmap() {
		// A bitmap recycled elsewhere is dropped here, so callers get null rather than an unusable
		// recycled bitmap.
		if (mBmp != null && mBmp.isRecycled()) {
			mBmp = null;
		}
		return mBmp;
	}

	public final Rect getBounds() {
		return bounds;
	}

	public final int getPageIndex() {
		return mRawPageIdx;
	}

	public final Rect getScaledBounds() {
		return scaledBounds;
	}

	public final boolean isThumb() {
		return mIsThumb;
	}

}
