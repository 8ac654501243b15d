package app.res.pdf;

import app.res.R;

/**
 * Re-exports R.anim ids used by the PDF reader. Resource ids can change between builds, so use
 * them only at runtime and never persist them.
 */
public final class AnimResources {

	public static final int pdf_av_hide_in = R.anim.pdf_av_hide_in;
	public static final int pdf_av_hide_out = R.anim.pdf_av_hide_out;
	public static final int pdf_av_show_in = R.anim.pdf_av_show_in;
	public static final int pdf_av_show_out = R.anim.pdf_av_show_out;
	public static final int slide_in = R.anim.slide_in;
	public static final int slide_out = R.anim.slide_out;
}
