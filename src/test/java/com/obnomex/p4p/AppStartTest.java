package com.obnomex.p4p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.branetra.epaper.levz.LVZApp;
import com.branetra.epaper.levz.start.StartedApp;
import com.obnomex.p4p.model.DataCache;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Job 1, the start: the manifest's LVZApp and the launcher MainActivity load the app state from the
 * backend stand-in and post evAppInitDone; saving that state again writes other bytes; with the
 * backend gone, a reload falls back to the cached state with the offline status.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Rule
	public final StartedApp app = new StartedApp();

	@Test
	public void startLoadsStateFromBackendAndFallsBackToCacheOffline() throws Exception {
		assertTrue(RuntimeEnvironment.getApplication() instanceof LVZApp);
		app.start();

		AppState state = App.getInstance().getState();
		assertSame(state, app.initDone);
		assertEquals(1, state.getStatus());
		assertEquals("Tageszeitung", state.getCatalog().getIssue(101).getName());
		assertTrue(state.getCatalog().getIssue(102) != null);

		// Saving the same state again writes other bytes, as each save draws its own IV.
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		Map<String, String> saved = contents(files);
		assertTrue(DataCache.getInstance().save());
		assertFalse(saved.equals(contents(files)));

		// As at a new start without the backend: nothing in memory, the cache on disk.
		app.server.stop();
		App.getInstance().setState(null);
		App.getInstance().checkAppState(true);
		StartedApp.await(() -> App.getInstance().getState() != null);
		AppState offline = App.getInstance().getState();
		assertEquals(2, offline.getStatus());
		assertEquals("Tageszeitung", offline.getCatalog().getIssue(101).getName());
	}

	private static Map<String, String> contents(File dir) throws Exception {
		Map<String, String> contents = new HashMap<>();
		for (File file : dir.listFiles())
			if (file.isFile())
				contents.put(file.getName(), Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath())));
		return contents;
	}
}
