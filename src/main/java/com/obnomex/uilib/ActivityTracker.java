package com.obnomex.uilib;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Knows which activity of the process is in the foreground: the one resumed last and not paused
 * since.
 */
public class ActivityTracker {

	private static final ActivityTracker instance = new ActivityTracker();

	private WeakReference<Activity> foreground = new WeakReference<Activity>(null);

	public static ActivityTracker getInstance() {
		return instance;
	}

	public synchronized void onActivityResumed(Activity activity) {
		foreground = new WeakReference<Activity>(activity);
	}

	public synchronized void onActivityPaused(Activity activity) {
		if (foreground.get() == activity) foreground = new WeakReference<Activity>(null);
	}

}
