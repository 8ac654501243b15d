package app.core.res;

/**
 * Re-exports R.bool ids under one class. Resource ids can change between builds, so use them only
 * at runtime and never persist them.
 */
public final class BooleanResources {

	public static final int pdfOverlayToggleEnabled = R.bool.pdfOverlayToggleEnabled;
}
