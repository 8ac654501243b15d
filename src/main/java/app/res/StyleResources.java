package app.res;

/**
 * Re-exports R.style ids under one class. Resource ids can change between builds, so use them only
 * at runtime and never persist them.
 */
public final class StyleResources {

	public static final int p4p_tmgs_date_picker_style = R.style.p4p_tmgs_date_picker_style;
}
