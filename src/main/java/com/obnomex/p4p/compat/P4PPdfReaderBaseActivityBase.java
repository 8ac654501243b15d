/*
 * Creates a StorageManager watcher in onCreate and starts and stops it in onStart and onStop, so
 * it runs only while the activity is started.
 */
package com.obnomex.p4p.compat;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.obnomex.p4p.StorageManager;

public class P4PPdfReaderBaseActivityBase extends AppCompatActivity {
	protected StorageManager.UnmountedWatcher readerSession;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		readerSession = StorageManager.newUnmountedWatcher(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		readerSession.start();

	}

	@Override
	protected void onStop() {
		super.onStop();
		readerSession.stop();
	}
}
