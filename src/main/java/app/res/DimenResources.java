package app.res;

/**
 * Re-exports R.dimen ids under one class. Resource ids can change between builds, so use them only
 * at runtime and never persist them.
 */
public final class DimenResources {

	public static final int p4p_tmgs_topic_delete_popup_width_tab = R.dimen.p4p_tmgs_topic_delete_popup_width_tab;
	public static final int p4p_tmgs_topic_delete_popup_y_offs_tab = R.dimen.p4p_tmgs_topic_delete_popup_y_offs_tab;
}
