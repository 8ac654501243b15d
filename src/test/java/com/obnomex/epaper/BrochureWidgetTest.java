/*
 * Drives the started app through the brochure widget using Robolectric shadows. A tap on a WebView
 * link is simulated by calling the WebViewClient's shouldOverrideUrlLoading with hrefs scraped
 * from the served HTML, and each activity the tap starts is read back from the shadow's queue of
 * started intents. The test downloads one brochure, checks its stored files and the viewer's URL,
 * and follows an outside link and the kiosk link. It then stops the backend and works through the
 * archive offline. ArchiveTest also uses links and nextStarted, and BrochureDownloadTest uses
 * nextStarted.
 */
package com.obnomex.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.branetra.epaper.levz.R;
import com.branetra.epaper.levz.start.StartedApp;

import de.sollazo.weekliwebwidgets.activities.WISWebDocumentActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job 18, brochures: a brochure chosen on the kiosk's widget page is downloaded behind the progress
 * dialog and shown from its stored copy in the document browser, whose links to other sites open in a
 * Custom Tab; the widget's kiosk link opens online there. Offline, the archive's Prospekte section lists the brochure, opens it in the offline viewer and
 * deletes it in edit mode.
 */
@RunWith(RobolectricTestRunner.class)
public class BrochureWidgetTest {
	/**
	 * StartedApp starts the backend on a fresh copy of the stub data before each test and stops it
	 * after, while the test itself calls start.
	 */
	@Rule
	public final StartedApp app = new StartedApp();

	@Test
	public void chosenBrochureDownloadsShowsAndIsDeletedFromArchive() throws Exception {
		// onboarded() sets the preference before start, so the kiosk and its widget are on screen
		// instead of the onboarding.
		MainActivity main = app.onboarded().start();
		WebView widget = main.findViewById(R.id.wvBrochureWidget);
		String widgetUrl = shadowOf(widget).getLastLoadedUrl();
		assertEquals("http://127.0.0.1:8765/sollazo/brochure/widget?region=leipzig&apiKey=local-test-key", widgetUrl);
		// links fetches the widget page from the backend again over HTTP, so the count of 4
		// depends on the stub data.
		List<String> links = links(widgetUrl);
		// Leipzig's current brochures and magazine, then the kiosk page.
		assertEquals(4, links.size());

		// Taps the first brochure, which is expected to lead to a download and then to the
		// document browser.
		shadowOf(widget).getWebViewClient().shouldOverrideUrlLoading(widget, links.get(0));
		Intent browser = nextStarted(main);
		// The progress dialog must already be gone by the time the browser intent has been
		// started.
		assertNull(main.getSupportFragmentManager().findFragmentByTag("pbDialog"));
		assertEquals(WISWebDocumentActivity.class.getName(), browser.getComponent().getClassName());
		assertEquals(4101, browser.getIntExtra("identifierTag", 0));
		File dir = new File(main.getFilesDir(), "sollazo/brochure/4101");
		// A file counts as stored only if it is non-empty, because a missing file has length 0 and
		// fails with its name as the message.
		for (String name : new String[]{"index.html", "Pages/page-1.jpg", "Pages/page-3.jpg", "Resources/style.css"}) {
			assertTrue(name, new File(dir, name).length() > 0);
		}
		WISWebDocumentActivity document = Robolectric.buildActivity(WISWebDocumentActivity.class, browser).setup().get();
		// The browser must load the stored copy from the download folder, not a network URL.
		assertEquals("file:///" + dir.getPath() + "/index.html", loaded(document, R.id.wvBrochureView));
		// The page's link to the distributor's website opens in a Custom Tab.
		WebView view = document.findViewById(R.id.wvBrochureView);
		// Returning true means the client handled the link itself instead of letting the WebView
		// load it; index 1 is the second href on the stored page.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, links("file://" + dir.getPath() + "/index.html").get(1)));
		assertEquals("https://www.frischmarkt.example/", nextStarted(document).getDataString());

		// Index 3 is the last of the four widget links, the kiosk page, which is expected to load
		// online.
		shadowOf(widget).getWebViewClient().shouldOverrideUrlLoading(widget, links.get(3));
		Intent kiosk = nextStarted(main);
		assertEquals("http://127.0.0.1:8765/sollazo/brochure/kiosk?region=leipzig&apiKey=local-test-key", loaded(Robolectric.buildActivity(WISWebDocumentActivity.class, kiosk).setup().get(), R.id.wvBrochureView));

		// From here on the backend is unreachable, so the archive and the viewer must work from
		// stored files only.
		app.server.stop();
		main.showArchive();
		ShadowLooper.idleMainLooper();
		// This button switches the archive to the section holding the brochure, where exactly one
		// entry is expected.
		main.findViewById(R.id.archive_supplementsButton).performClick();
		ShadowLooper.idleMainLooper();
		RecyclerView list = main.findViewById(R.id.archive_archiveRecyclerView);
		assertEquals(1, list.getAdapter().getItemCount());
		assertEquals("Wochenangebote", ((TextView) list.getChildAt(0).findViewById(R.id.issue_regionTextView)).getText().toString());
		list.getChildAt(0).performClick();
		Intent offline = nextStarted(main);
		assertEquals(SollazoOfflineViewerActivity.class.getName(), offline.getComponent().getClassName());
		assertEquals("file:///" + dir.getPath() + "/index.html", loaded(Robolectric.buildActivity(SollazoOfflineViewerActivity.class, offline).setup().get(), R.id.wvOfflineBrochure));

		// In edit mode, tapping the only row selects it, and Done opens a confirmation whose
		// positive button deletes the brochure.
		main.findViewById(R.id.archive_editButton_centered).performClick();
		ShadowLooper.idleMainLooper();
		list.getChildAt(0).performClick();
		main.findViewById(R.id.archive_editDoneButton).performClick();
		ShadowLooper.idleMainLooper();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The test polls instead of asserting at once, because the deletion may finish after the
		// click returns.
		StartedApp.await(() -> list.getAdapter().getItemCount() == 0);
		assertFalse(dir.exists());
	}

	static List<String> links(String page) throws Exception {
		String html;
		try (InputStream in = new URL(page).openStream()) {
			html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		List<String> links = new ArrayList<>();
		Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
		while (m.find()) {
			links.add(m.group(1).replace("&amp;", "&"));
		}
		return links;
	}

	static Intent nextStarted(Activity activity) throws InterruptedException {
		Intent[] started = new Intent[1];
		// The array keeps the first intent found across polls. Once started[0] is set, the ||
		// short-circuits, so getNextStartedActivity, which removes the intent from the shadow's
		// queue, is not called again. If nothing starts within await's one-minute limit, the
		// assertion in await fails.
		StartedApp.await(() -> started[0] != null || (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return started[0];
	}

	private static String loaded(Activity activity, int webViewId) {
		WebView view = activity.findViewById(webViewId);
		// If the layout has no such WebView, this fails with an assertion instead of passing null
		// to shadowOf.
		assertNotNull(view);
		return shadowOf(view).getLastLoadedUrl();
	}
}
