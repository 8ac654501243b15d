package com.branetra.epaper.levz.start;

import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.obnomex.epaper.MainActivity;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.App;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import server.BackendServer;

/**
 * The program's start for a test, as AppStart runs it: the backend stand-in on 127.0.0.1:8765 with a copy of
 * stubs/server/data (which the test may change), a device with its external storage mounted, then LVZApp and
 * the launcher MainActivity through the app's own start until the init is done (evAppInitDone).
 */
public class StartedApp extends ExternalResource {
	public BackendServer server;
	public Path data;
	public ActivityController<MainActivity> controller;
	public Object initDone;
	// The event bus holds its receivers weakly.
	private final EventReceiver receiver = (name, value) -> {
		initDone = value;
		return true;
	};

	@Override
	protected void before() throws Throwable {
		data = Files.createTempDirectory("backend");
		try (var files = Files.newDirectoryStream(Paths.get("stubs/server/data"))) {
			for (Path file : files) {
				Files.copy(file, data.resolve(file.getFileName()));
			}
		}
		server = new BackendServer(8765, data);
		server.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStorageState(RuntimeEnvironment.getApplication().getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
	}

	@Override
	protected void after() {
		server.stop();
	}

	/** Marks the onboarding as shown, as a later start finds it. */
	public StartedApp onboarded() {
		App.getPrefsEditor().putBoolean("prefOnboardingShowed", true).commit();
		return this;
	}

	/** Launches MainActivity and waits for the init. */
	public MainActivity start() throws InterruptedException {
		EventBus.register("evAppInitDone", receiver);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		await(() -> initDone != null);
		ShadowLooper.idleMainLooper();
		return controller.get();
	}

	/** Runs the main looper until the condition holds, for up to a minute. */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.nanoTime() + 60_000_000_000L; !condition.getAsBoolean() && System.nanoTime() < end; ) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}
}
