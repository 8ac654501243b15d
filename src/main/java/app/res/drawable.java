package app.res;

/**
 * Re-exports R.drawable ids under one class. Resource ids can change between builds, so use them
 * only at runtime and never persist them.
 */
public final class drawable {

	public static final int pdf_media_img_default = R.drawable.pdf_media_img_default;
}
