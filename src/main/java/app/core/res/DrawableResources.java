package app.core.res;

/**
 * Re-exports R.drawable ids under one class. Resource ids can change between builds, so use them
 * only at runtime and never persist them.
 */
public final class DrawableResources {

	public static final int btn_pdf_bookmark_checked = R.drawable.btn_pdf_bookmark_checked;
	public static final int btn_pdf_bookmark_unchecked = R.drawable.btn_pdf_bookmark_unchecked;
}
