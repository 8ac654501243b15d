package app.lib.res;

import app.res.R;

/**
 * Re-exports R.style ids under one class. Resource ids can change between builds, so use them only
 * at runtime and never persist them.
 */
public final class StyleResourceIds {

	public static final int CustomDialogStyle = R.style.CustomDialogStyle;
}
