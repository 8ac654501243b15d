package com.obnomex.util.thumbs;

/**
 * Told when ThumbsManager has loaded a requested thumb.
 */
public interface ThumbListener {

	void onThumbLoaded(Thumb thumb);
}
