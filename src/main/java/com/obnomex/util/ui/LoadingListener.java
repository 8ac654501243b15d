package com.obnomex.util.ui;

/**
 * Lets a background task show or hide a loading state on its UI.
 */
public interface LoadingListener {

	void onLoadingStarted();

	void onLoadingFinished();
}
