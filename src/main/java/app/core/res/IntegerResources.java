package app.core.res;

/**
 * Re-exports R.integer ids under one class. Resource ids can change between builds, so use them
 * only at runtime and never persist them.
 */
public final class IntegerResources {

	public static final int pdfSharePageImgDoubleWidthPx = R.integer.pdfSharePageImgDoubleWidthPx;
	public static final int pdfSharePageImgHeightPx = R.integer.pdfSharePageImgHeightPx;
	public static final int pdfSharePageImgWidthPx = R.integer.pdfSharePageImgWidthPx;
}
