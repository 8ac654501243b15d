package com.obnomex.p4p;

import android.os.AsyncTask;

/**
 * Runs doWork() on a background thread and hands its result to onPostExecute on the main thread.
 */
public abstract class BackgroundTask extends AsyncTask<Void, Void, Boolean> {

	protected abstract Boolean doWork();

	@Override
	protected final Boolean doInBackground(Void... params) {
		return doWork();
	}

	/**
	 * Tasks run in parallel, so a long one does not hold up the others.
	 */
	public void start() {
		executeOnExecutor(THREAD_POOL_EXECUTOR);
	}
}
