package app.res;

/**
 * Re-exports R.styleable arrays and attribute indexes under one class. Resource ids can change
 * between builds, so use them only at runtime and never persist them. Attribute indexes are
 * positions in the matching array.
 */
public final class StyleableResourceIds {

	public static final int[] View = R.styleable.View;
	public static final int View_dsScaleByHeight = R.styleable.View_dsScaleByHeight;
	public static final int View_dsScaleByWidth = R.styleable.View_dsScaleByWidth;
	public static final int View_dsSourceDeviceDef = R.styleable.View_dsSourceDeviceDef;
}
