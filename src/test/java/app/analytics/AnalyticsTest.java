package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Switch;

import com.branetra.epaper.levz.R;
import com.branetra.epaper.levz.start.StartedApp;
import com.obnomex.epaper.MainActivity;
import com.obnomex.p4p.App;
import com.obnomex.p4p.DeviceIdentity;
import com.obnomex.p4p.model.PdfDocument;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job 21, analytics: events tracked while the analytics config cannot be had stay queued and reach the
 * stand-in in one batch once it is there (session start, opened issue, session end after the app has
 * stopped for ten seconds, the next session start); with tracking switched off on the privacy page an
 * opened issue sends nothing, switched on again the next one is sent alone.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
	@Rule
	public final StartedApp app = new StartedApp();

	@Test
	public void queuedEventsReachTheStandInUnlessSwitchedOff() throws Exception {
		Path config = app.data.resolve("analytics.json");
		String settings = new String(Files.readAllBytes(config), StandardCharsets.UTF_8);
		Files.write(config, "{}".getBytes(StandardCharsets.UTF_8));
		MainActivity main = app.onboarded().start();
		// The consent dialog of the first start: the user agrees.
		AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
		consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The device's App-ID, stored as the App-ID registration stores it; events are sent only with one.
		DeviceIdentity.getInstance().setSessionValue("A-1001");
		PdfDocument issue = App.getInstance().getState().getCatalog().getIssue(101).getLatestDocument();
		// The reader's report of an opened issue.
		App.getInstance().getEventLogger().logContentOpened(issue.getId(), issue.getGroupId(), 0, "html");

		Files.write(config, settings.replace("\"minRequestIntervalSeconds\": 10", "\"minRequestIntervalSeconds\": 1")
				.getBytes(StandardCharsets.UTF_8));
		app.controller.pause().stop();
		for (long end = System.currentTimeMillis() + 11000; System.currentTimeMillis() < end; ) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		app.controller.restart().start().resume();
		StartedApp.await(() -> batches().size() == 1);
		JSONObject batch = batches().get(0);
		assertEquals("A-1001", batch.getJSONObject("cp").getString("app_id"));
		assertEquals(DeviceIdentity.getInstance().getDeviceKey(), batch.getString("udid"));
		JSONArray events = batch.getJSONArray("ev");
		assertEquals("[session_start, open_issue, session_end, session_start]", names(events).toString());
		assertEquals(Integer.toString(issue.getId()), events.getJSONObject(1).getString("p2"));

		// The privacy page from the menu: tracking off, an opened issue, tracking on, the next one.
		main.openMenu(false);
		ShadowLooper.idleMainLooper();
		main.findViewById(R.id.menu_datenschutzBtn).performClick();
		ShadowLooper.idleMainLooper();
		Switch tracking = main.getSupportFragmentManager().findFragmentByTag("bigPopup").getView()
				.findViewById(R.id.webview_PrivacySwitch);
		assertTrue(tracking.isChecked());
		tracking.performClick();
		App.getInstance().getEventLogger().logContentOpened(issue.getId(), issue.getGroupId(), 1, "html");
		tracking.performClick();
		App.getInstance().getEventLogger().logContentOpened(issue.getId(), issue.getGroupId(), 2, "html");
		StartedApp.await(() -> batches().size() == 2);
		JSONArray later = batches().get(1).getJSONArray("ev");
		assertEquals(1, later.length());
		assertEquals("2", later.getJSONObject(0).getString("p4"));
	}

	/** What the stand-in has received, one batch a line. */
	private List<JSONObject> batches() {
		try {
			Path file = app.data.resolve("analytics-received.jsonl");
			if (!Files.exists(file)) {
				return Collections.emptyList();
			}
			List<JSONObject> result = new ArrayList<>();
			for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
				result.add(new JSONObject(line));
			}
			return result;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static List<String> names(JSONArray events) throws Exception {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < events.length(); i++) {
			names.add(events.getJSONObject(i).getString("c"));
		}
		return names;
	}
}
