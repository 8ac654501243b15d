package app.res;

/**
 * Re-exports R.integer ids under one class. Resource ids can change between builds, so use them
 * only at runtime and never persist them.
 */
public final class IntegerResources {

	public static final int p4p_tmgs_max_search_phrase_length = R.integer.p4p_tmgs_max_search_phrase_length;
	public static final int p4p_tmgs_min_search_phrase_length = R.integer.p4p_tmgs_min_search_phrase_length;
}
