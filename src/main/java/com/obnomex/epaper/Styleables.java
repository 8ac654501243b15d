package com.obnomex.epaper;

import com.branetra.epaper.levz.R;

/**
 * Re-exports R.styleable arrays of the custom views and layout managers. Resource ids can change
 * between builds, so use them only at runtime and never persist them. Each view reads its single
 * attribute at index 0.
 */
public final class Styleables {

	public static final int[] GridAutofitLayoutManager = R.styleable.GridAutofitLayoutManager;
	public static final int[] PageControlLayout = R.styleable.PageControlLayout;
	public static final int[] PagedLinearLayoutManager = R.styleable.PagedLinearLayoutManager;
	public static final int[] PagedWrapLinearLayoutManager = R.styleable.PagedWrapLinearLayoutManager;
}
