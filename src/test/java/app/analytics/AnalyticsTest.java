package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Switch;

import androidx.viewpager.widget.ViewPager;

import com.branetra.epaper.levz.R;
import com.branetra.epaper.levz.start.StartedApp;
import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.MainActivity;
import com.obnomex.epaper.reader.MOLHtmlReaderActivity;
import com.obnomex.epaper.reader.MOLPdfReaderActivity;
import com.obnomex.epaper.reader.ReaderTest;
import com.obnomex.html.HtmlIssueTest;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job 21, analytics: events tracked while the analytics config cannot be had stay queued and reach the
 * stand-in in one batch once it is there, with the App-ID the device got at the start (session start, an
 * issue bought in the kiosk downloaded and opened in the reader, session end after the app has stopped for
 * ten seconds, the next session start); with tracking switched off on the privacy page a PDF issue opened
 * sends nothing, switched on again its next opening is sent alone, as a PDF issue.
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
		ReaderTest.freeStorage();
		PdfDocument issue = HtmlIssueTest.boughtMagazineIssue(main);
		read(ReaderTest.downloadAndOpen(main, issue));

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
		assertEquals(DeviceIdentity.getInstance().getStoredToken(), batch.getJSONObject("cp").getString("app_id"));
		assertEquals(DeviceIdentity.getInstance().getDeviceKey(), batch.getString("udid"));
		JSONArray events = batch.getJSONArray("ev");
		assertEquals("[session_start, download, open_issue, session_end, session_start]", names(events).toString());
		assertEquals(Integer.toString(issue.getId()), events.getJSONObject(2).getString("p2"));

		// The privacy page from the menu: tracking off, the Tageszeitung (a PDF issue) downloaded and opened,
		// tracking on, opened again.
		main.openMenu(false);
		ShadowLooper.idleMainLooper();
		main.findViewById(R.id.menu_datenschutzBtn).performClick();
		ShadowLooper.idleMainLooper();
		Switch tracking = main.getSupportFragmentManager().findFragmentByTag("bigPopup").getView()
				.findViewById(R.id.webview_PrivacySwitch);
		assertTrue(tracking.isChecked());
		tracking.performClick();
		PdfDocument daily = ReaderTest.subscribe(101, "levz.abo.30").getLatestDocument();
		BaseApp.getInstance().getContentManager().selectRegion(daily.getGroup());
		ShadowLooper.idleMainLooper();
		Robolectric.buildActivity(MOLPdfReaderActivity.class, ReaderTest.downloadAndOpen(main, daily)).setup().pause().stop().destroy();
		tracking.performClick();
		Robolectric.buildActivity(MOLPdfReaderActivity.class, open(main)).setup().pause().stop().destroy();
		StartedApp.await(() -> batches().size() == 2);
		JSONArray opened = batches().get(1).getJSONArray("ev");
		assertEquals("[open_issue]", names(opened).toString());
		assertEquals(Integer.toString(daily.getId()), opened.getJSONObject(0).getString("p2"));
		assertEquals("0", opened.getJSONObject(0).getString("p5"));
	}

	/** A tap on the kiosk's downloaded cover: the reader's intent. */
	private static Intent open(MainActivity main) {
		main.findViewById(R.id.kiosk_mainItem).performClick();
		ShadowLooper.idleMainLooper();
		return Shadows.shadowOf(main).getNextStartedActivity();
	}

	/** The HTML reader, until it shows the issue's pages; then the user leaves it. */
	private static void read(Intent open) throws InterruptedException {
		ActivityController<MOLHtmlReaderActivity> reader = Robolectric.buildActivity(MOLHtmlReaderActivity.class, open).setup();
		ViewPager pager = reader.get().findViewById(R.id.htmlViewPager);
		StartedApp.await(() -> pager.getAdapter() != null);
		reader.pause().stop().destroy();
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
