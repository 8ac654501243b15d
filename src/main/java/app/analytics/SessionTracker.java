/*
 * Groups activity starts and stops into analytics sessions. The constructor hooks the tracker into
 * the application's lifecycle callbacks and into the receiver's listeners. Activity start and stop
 * are rebroadcast as componentStart and componentStop messages, and handle routes those messages
 * to the counting methods. A session starts on the first start while no session is open, and ends
 * ten seconds after the active count drops to zero if nothing is active then and no later drop has
 * happened. activeCount, sessionStarted and pendingStops are shared between caller threads and the
 * executor run, so every access happens under the tracker's own monitor.
 */
package app.analytics;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.concurrent.TimeUnit;

class SessionTracker implements Application.ActivityLifecycleCallbacks, EventReceiver.MessageListener {

	/**
	 * Number of components started and not yet stopped; session decisions depend only on when it
	 * reaches zero.
	 */
	protected int activeCount = 0;
	/**
	 * Stays true through the ten second grace period after the count reaches zero, so a component
	 * that starts inside that window joins the open session instead of opening a new one.
	 */
	protected boolean sessionStarted = false;

	protected Analytics analytics = null;

	/**
	 * Stop runs scheduled but not yet executed; a run may end the session only when it brings this
	 * back to zero.
	 */
	private int pendingStops = 0;

	SessionTracker(Analytics analytics) {
		this.analytics = analytics;
		// analytics is assigned before registering because the lifecycle callbacks and handle
		// reach through it as soon as they fire.
		this.analytics.settings.application.registerActivityLifecycleCallbacks(this);
		this.analytics.receiver.addListener(this);
	}

	protected synchronized void endSession() {
		sessionStarted = false;
		// Logs the end event, then requests a remote config fetch and a send; this is the only
		// scheduleSend call in this class.
		analytics.trackNoParams("session_end");
		analytics.remoteConfig.fetchFromServer();
		analytics.scheduleSend(true);
	}

	public synchronized void onComponentStart(String component) {
		// Both checks are needed: a zero count with an open session means a stop run is still
		// pending, and this start simply continues that session.
		if (activeCount == 0 && !sessionStarted) {
			startSession();
		}
		activeCount++;

		analytics.logInfo("SessionTracker.componentStart(" + component + ") -> ActiveComponentsCount=" + activeCount);
	}

	@Override
	public boolean handle(final String action, final String component) {
		// action must not be null, since equals is called on it.
		if (action.equals("componentStart")) {
			onComponentStart(component);
			return true;
		}
		if (action.equals("componentStop")) {
			onComponentStop(component);
			return true;
		}

		return false;
	}

	protected synchronized void startSession() {
		sessionStarted = true;
		analytics.trackNoParams("session_start");
		// Both the start and the end of a session request a fresh remote config.
		analytics.remoteConfig.fetchFromServer();
	}

	protected Runnable stopRunnable = new Runnable() {
		@Override
		public void run() {
			// Locks the outer tracker, the same monitor the synchronized methods use, so the run
			// cannot interleave with a concurrent start or stop.
			synchronized (SessionTracker.this) {
				pendingStops--;
				// Example: a stop at 0 s makes pendingStops 1, a start at 3 s makes activeCount 1,
				// and a stop at 5 s makes pendingStops 2; the run at 10 s lowers pendingStops to 1
				// and does nothing, and the run at 15 s lowers it to 0 with activeCount 0 and ends
				// the session.
				if (activeCount == 0 && pendingStops == 0) {
					endSession();
				}
			}
		}
	};

	public synchronized void onComponentStop(String component) {
		activeCount--;
		if (activeCount == 0) {
			// Each drop to zero schedules another run. Only the run from the latest drop may end
			// the session; runs left over from earlier drops do nothing.
			pendingStops++;
			// The delay is the grace period; the same Runnable instance is scheduled each time and
			// keeps no state beyond the shared counters.
			analytics.executor.schedule(stopRunnable, 10, TimeUnit.SECONDS);
		}

		analytics.logInfo("SessionTracker.componentStop(" + component + ") -> ActiveComponentsCount=" + activeCount);
	}

	/**
	 * Only start and stop feed the session count, so the other lifecycle callbacks stay empty.
	 */
	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

	}

	@Override
	public void onActivityStarted(Activity activity) {
		// Goes through the receiver instead of calling onComponentStart directly, so activity
		// changes take the same handle path as other componentStart senders; the class name serves
		// as the component label.
		analytics.receiver.broadcast("componentStart", activity.getClass().getName());
	}

	@Override
	public void onActivityResumed(Activity activity) {

	}

	@Override
	public void onActivityPaused(Activity activity) {

	}

	@Override
	public void onActivityStopped(Activity activity) {
		// The matching stop message, labelled with the same class name as the start.
		analytics.receiver.broadcast("componentStop", activity.getClass().getName());
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

	}

	@Override
	public void onActivityDestroyed(Activity activity) {

	}
}
