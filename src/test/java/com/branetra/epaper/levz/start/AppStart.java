package com.branetra.epaper.levz.start;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnomex.epaper.MainActivity;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import server.BackendServer;

/**
 * The program's start in its host. It starts the backend stand-in on 127.0.0.1:8765, then Robolectric creates
 * the manifest's Application (LVZApp) and launches the launcher activity (MainActivity) through the app's own
 * start, lets the init finish (evAppInitDone) and writes what the screen shows to target/start/: screen.png (the
 * window drawn in NATIVE graphics mode) and screen.txt (the visible texts).
 */
public class AppStart {

	public static void main(String[] args) throws Exception {
		BackendServer server = new BackendServer(8765, Paths.get("stubs/server/data"));
		server.start();
		Result result;
		try {
			result = new JUnitCore().run(Run.class);
		} finally {
			server.stop();
		}
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "de-rDE")
	public static class Run {
		private final Object[] state = new Object[1];
		// The event bus holds its receivers weakly.
		private final EventReceiver initDone = (name, data) -> {
			state[0] = data;
			return false;
		};

		@Test
		public void start() throws Exception {
			EventBus.register("evAppInitDone", initDone);
			// A device's external storage, which the app downloads to, is mounted.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			ShadowEnvironment.setExternalStorageState(RuntimeEnvironment.getApplication().getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
			ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
			for (long end = System.nanoTime() + 60_000_000_000L; state[0] == null && System.nanoTime() < end; ) {
				ShadowLooper.idleMainLooper();
				Thread.sleep(50);
			}
			// Lets the screen's animations finish.
			ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
			System.out.println("evAppInitDone: " + state[0]);

			View root = controller.get().getWindow().getDecorView();
			root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
			root.layout(0, 0, root.getWidth(), root.getHeight());
			File dir = new File("target/start");
			dir.mkdirs();
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream(new File(dir, "screen.png"))) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			try (PrintWriter out = new PrintWriter(new File(dir, "screen.txt"), "UTF-8")) {
				writeTexts(root, out);
			}
			System.out.println("Screen written to " + dir.getAbsolutePath());
		}

		private static void writeTexts(View view, PrintWriter out) {
			if (!view.isShown()) {
				return;
			}
			if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
				out.println(((TextView) view).getText());
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					writeTexts(((ViewGroup) view).getChildAt(i), out);
				}
			}
		}
	}
}
