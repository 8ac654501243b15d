/*
 * The service is its own Runnable: each start command schedules a poll on the main looper two
 * seconds later, and each poll reads every print job from PrintManager, compares its state with
 * the one remembered under its id in the states map, and then either schedules the next poll or
 * stops the service.
 */
package com.obnomex.util.print;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.print.PrintJob;
import android.print.PrintManager;
import android.util.Log;

/**
 * Watches the app's print jobs in one place: logs each job's state changes and stops itself once
 * no job is queued, started or blocked any more.
 */
public class PrintJobMonitorService extends Service implements Runnable {

	private static final long POLL_MS = 2000;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final java.util.Map<String, Integer> states = new java.util.HashMap<String, Integer>();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Clearing any pending poll first keeps repeated start commands from running parallel poll
		// chains.
		handler.removeCallbacks(this);
		handler.postDelayed(this, POLL_MS);
		return START_NOT_STICKY;
	}

	@Override
	public void run() {
		PrintManager printManager = (PrintManager) getSystemService(PRINT_SERVICE);
		boolean active = false;
		for (PrintJob job : printManager.getPrintJobs()) {
			String id = job.getId().toString();
			int state = job.getInfo().getState();
			// put returns the previous state, null for a job not seen before, so each job's first
			// state is logged too.
			Integer old = states.put(id, state);
			if (old == null || old != state) {
				Log.i("PrintJobMonitor", job.getInfo().getLabel() + " state " + state);
			}
			active |= job.isQueued() || job.isStarted() || job.isBlocked();
		}
		if (active) {
			handler.postDelayed(this, POLL_MS);
		} else {
			stopSelf();
		}
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(this);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
