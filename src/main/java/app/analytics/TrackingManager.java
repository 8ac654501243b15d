/*
 * Holds the user's tracking switch as a process-wide singleton backed by shared preferences. init
 * must run before getInstance, which returns null until then; each init replaces the instance with
 * a new one that rereads the stored flag. The constructor and setTrackingOn use the same
 * preference file and key, so a value set in one run is the value the next run starts with.
 */
package app.analytics;

import android.app.Application;
import android.content.Context;

import java.util.HashSet;

public class TrackingManager {

	/**
	 * Used only when no flag has been stored yet; it is read in the constructor, so a change must
	 * come before init to have any effect.
	 */
	protected static boolean trackingDefault = true;

	protected Application application = null;

	private static TrackingManager instance;

	private boolean trackingOn = false;
	/**
	 * A HashSet, so adding the same listener twice keeps one entry, with sameness decided by the
	 * listener's equals.
	 */
	private HashSet<TrackingListener> listeners = new HashSet<TrackingListener>();

	public static void init(Application application) {
		TrackingManager.instance = new TrackingManager(application);
	}

	public static TrackingManager getInstance() {
		return instance;
	}

	protected TrackingManager(Application application) {
		this.application = application;
		this.trackingOn = this.application.getSharedPreferences("prefTrackingManager", Context.MODE_PRIVATE)
				.getBoolean("prefTrackingIsOn", trackingDefault);
	}

	public void addListener(TrackingListener listener) {
		listeners.add(listener);
	}

	/**
	 * Always the inverse of isTrackingOn.
	 */
	public boolean isOptedOut() {
		return !trackingOn;
	}

	public boolean isTrackingOn() {
		return trackingOn;
	}

	/**
	 * Switches tracking and stores the flag where the constructor reads it.
	 */
	public void setTrackingOn(boolean on) {
		trackingOn = on;
		// apply updates the in-memory preferences at once and writes to disk in the background, so
		// a preference read right after this already sees the new flag.
		application.getSharedPreferences("prefTrackingManager", Context.MODE_PRIVATE).edit()
				.putBoolean("prefTrackingIsOn", on).apply();
	}

	/**
	 * Declares no methods.
	 */
	public interface TrackingListener {
	}
}
