package com.obnomex.p4p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.branetra.epaper.levz.LVZApp;
import com.obnomex.epaper.MainActivity;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventReceiver;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import server.BackendServer;

/**
 * Job 1, the start: the manifest's LVZApp and the launcher MainActivity load the app state from the
 * backend stand-in and post evAppInitDone; with the backend gone, a reload falls back to the cached
 * state with the offline status.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	private BackendServer server;
	private Object initDone;
	// The event bus holds its receivers weakly.
	private final EventReceiver receiver = (name, data) -> {
		initDone = data;
		return true;
	};

	@Before
	public void startBackend() throws Exception {
		server = new BackendServer(8765, Paths.get("stubs/server/data"));
		server.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStorageState(RuntimeEnvironment.getApplication().getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
	}

	@After
	public void stopBackend() {
		server.stop();
	}

	@Test
	public void startLoadsStateFromBackendAndFallsBackToCacheOffline() throws Exception {
		assertTrue(RuntimeEnvironment.getApplication() instanceof LVZApp);
		EventBus.register("evAppInitDone", receiver);
		Robolectric.buildActivity(MainActivity.class).setup();
		await(() -> initDone != null);

		AppState state = App.getInstance().getState();
		assertSame(state, initDone);
		assertEquals(1, state.getStatus());
		assertEquals("Tageszeitung", state.getCatalog().getIssue(101).getName());
		assertNotNull(state.getCatalog().getIssue(102));

		// As at a new start without the backend: nothing in memory, the cache on disk.
		server.stop();
		App.getInstance().setState(null);
		App.getInstance().checkAppState(true);
		await(() -> App.getInstance().getState() != null);
		AppState offline = App.getInstance().getState();
		assertEquals(2, offline.getStatus());
		assertEquals("Tageszeitung", offline.getCatalog().getIssue(101).getName());
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 60000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}
}
