package app.core.res;

/**
 * Re-exports R.anim ids under one class. Resource ids can change between builds, so use them only
 * at runtime and never persist them.
 */
public final class AnimResources {

	public static final int slide_in = R.anim.slide_in;
}
