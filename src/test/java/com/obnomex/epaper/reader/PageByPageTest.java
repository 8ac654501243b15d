/*
 * Checks page-by-page download for an issue of group 103. After subscribing and freeing storage,
 * the test picks Wochenmagazin in the region list and taps the cover. It asserts that the download
 * stores PagesMap.json but not the file for page 3. A second tap opens the reader on the issue
 * folder. When the pager turns to item 2, the test runs the page download service for each request
 * the reader started, waits for that page's file, and checks that the screen changes and shows
 * physical page 2.
 */
package com.obnomex.epaper.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.branetra.epaper.levz.R;
import com.branetra.epaper.levz.start.StartedApp;
import com.obnomex.epaper.MainActivity;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.pdf.PdfPPDService;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job 5, page-by-page download: the Wochenmagazin, chosen as edition, downloads its page map and first page; the
 * reader opens it from the issue folder, and the page the reader turns to is fetched as a page zip and shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageByPageTest {
	/**
	 * Provides the onboarded start and the await used for the download and page file.
	 */
	@Rule
	public final StartedApp app = new StartedApp();

	@Test
	public void viewedPageIsFetchedAndShown() throws Exception {
		MainActivity activity = app.onboarded().start();
		PdfDocument issue = ReaderTest.subscribe(103, "levz.magazin.abo.30").getLatestDocument();
		ReaderTest.freeStorage();
		// Opens the region list; every row titled Wochenmagazin is clicked, since the loop does
		// not stop at the first match.
		activity.findViewById(R.id.kiosk_regionButton).performClick();
		ShadowLooper.idleMainLooper();
		RecyclerView regions = activity.findViewById(R.id.region_recyclerView);
		for (int i = 0; i < regions.getChildCount(); i++) {
			if (((TextView) regions.getChildAt(i).findViewById(R.id.regionItem_title)).getText().toString().equals("Wochenmagazin")) {
				regions.getChildAt(i).performClick();
			}
		}
		ShadowLooper.idleMainLooper();
		View cover = activity.findViewById(R.id.kiosk_mainItem);
		cover.performClick();
		// Waits until the issue's download client reaches state 3, after which the folder is
		// checked.
		StartedApp.await(() -> App.getInstance().getDownloadClient(issue).getState() == 3);
		File dir = App.getInstance().getDownloadClient(issue).getDir();
		assertTrue(new File(dir, "PagesMap.json").exists());
		// The test expects pager item 2 to arrive later as the file with suffix .3.pdf, so that
		// file must not exist yet.
		assertFalse(new File(dir, issue.getId() + ".3.pdf").exists());

		// Idles before the second tap so the cover opens the reader instead of acting on the
		// download.
		ShadowLooper.idleMainLooper();
		cover.performClick();
		ShadowLooper.idleMainLooper();
		Intent open = Shadows.shadowOf(activity).getNextStartedActivity();
		// The reader receives the issue folder itself, not a single PDF file.
		assertEquals(dir.getAbsolutePath(), open.getStringExtra("PDF_FILE_PATH"));
		MOLPdfReaderActivity reader = Robolectric.buildActivity(MOLPdfReaderActivity.class, open).setup().get();
		// Kept so the later check can require a screen different from this first page.
		Bitmap first = ReaderTest.shownPage(reader, null);
		((ViewPager) reader.findViewById(R.id.pdfPager)).setCurrentItem(2, false);
		ShadowLooper.idleMainLooper();
		// The system runs the page download service for the reader's requests.
		ServiceController<PdfPPDService> service = Robolectric.buildService(PdfPPDService.class).create();
		ShadowApplication shadowApp = Shadows.shadowOf(reader.getApplication());
		// Drains every started service intent and passes only the page download service's intents
		// to the one built instance; other intents are dropped.
		for (Intent request; (request = shadowApp.getNextStartedService()) != null; ) {
			if (request.getComponent().getClassName().equals(PdfPPDService.class.getName())) {
				service.withIntent(request).startCommand(0, 1);
			}
		}
		// The page file appears once the service has handled the reader's request.
		StartedApp.await(() -> new File(dir, issue.getId() + ".3.pdf").exists());
		// Waits for a screen with text that differs from the first page's screen.
		ReaderTest.shownPage(reader, first);
		ReaderTest.assertArrayEquals(new int[] {2}, reader.getVisiblePhysicalPages());
	}
}
