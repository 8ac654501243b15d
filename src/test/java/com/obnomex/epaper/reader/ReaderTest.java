package com.obnomex.epaper.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.branetra.epaper.levz.R;
import com.branetra.epaper.levz.start.StartedApp;
import com.obnomex.epaper.MainActivity;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.ProductGroup;
import com.obnomex.pdf.PdfPageRenderService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Job 6, reading a PDF issue: a downloaded issue opens in the reader, which shows its pages' real content; pages
 * turn, the thumbnails show and lead to their page, the word-index search finds a page, a page bookmark is there
 * again when the reader is opened anew, and a page is shared as an image; the page render service renders a page of
 * the issue to a JPEG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderTest {
	@Rule
	public final StartedApp app = new StartedApp();

	private final List<Object> rendered = new ArrayList<>();
	// The event bus holds its receivers weakly.
	private final EventReceiver renderReceiver = (name, data) -> rendered.add(data);

	@Test
	public void downloadedIssueOpensAndItsPagesTurnShowThumbnailsSearchBookmarkAndShare() throws Exception {
		MainActivity activity = app.onboarded().start();
		subscribe(101, "levz.abo.30");
		freeStorage();
		PdfDocument issue = App.getInstance().getState().getCatalog().getIssue(101).getLatestDocument();
		Intent open = downloadAndOpen(activity, issue);
		ActivityController<MOLPdfReaderActivity> controller = Robolectric.buildActivity(MOLPdfReaderActivity.class, open).setup();
		MOLPdfReaderActivity reader = controller.get();
		ViewPager pager = reader.findViewById(R.id.pdfPager);
		Bitmap first = shownPage(reader, null);

		pager.setCurrentItem(1, false);
		shownPage(reader, first);
		assertArrayEquals(new int[] {1}, reader.getVisiblePhysicalPages());

		reader.findViewById(R.id.pdf_thumbsButton).performClick();
		RecyclerView thumbs = reader.findViewById(R.id.pdf_thumbsRecyclerView);
		StartedApp.await(() -> thumbs.getChildCount() == 4 && drawn((ImageView) thumbs.getChildAt(3).findViewById(R.id.pdfOThumbSinglePageImage)));
		thumbs.getChildAt(3).findViewById(R.id.pdfOThumbSinglePageImage).performClick();
		StartedApp.await(() -> Arrays.equals(new int[] {3}, reader.getVisiblePhysicalPages()));

		reader.findViewById(R.id.pdfOverlaySearchOptionBtn).performClick();
		((EditText) reader.findViewById(R.id.pdfSearchEditText)).setText("3 von 4");
		ListView results = reader.findViewById(R.id.pdfSearchListView);
		StartedApp.await(() -> results.getAdapter().getCount() == 2);
		results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
		StartedApp.await(() -> Arrays.equals(new int[] {2}, reader.getVisiblePhysicalPages()));

		reader.findViewById(R.id.pdfOverlayBookmarkBtn).performClick();
		controller.pause().stop().destroy();
		MOLPdfReaderActivity again = Robolectric.buildActivity(MOLPdfReaderActivity.class, open).setup().get();
		assertTrue(again.areAllPagesBookmarked(new int[] {2}));
		assertFalse(again.areAllPagesBookmarked(new int[] {0}));

		// The device's public pictures folder on its external storage, where shared pages are written.
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
		Shadows.shadowOf(again.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		again.findViewById(R.id.pdf_shareButton).performClick();
		ShadowLooper.idleMainLooper();
		Shadows.shadowOf(again.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.pdfShare_fullPageButton).performClick();
		StartedApp.await(() -> Shadows.shadowOf(again).peekNextStartedActivity() != null);
		Intent share = Shadows.shadowOf(again).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
		assertEquals(1, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

		// The page render service, in a process of its own, renders the issue's second page 200 pixels wide to a JPEG.
		File jpeg = new File(activity.getCacheDir(), "page2.jpg");
		Intent render = new Intent("com.obnomex.pdfPageRenderService.RENDER_PAGE").setClass(activity, PdfPageRenderService.class)
				.putExtra("dirPath", new File(App.getInstance().getDownloadClient(issue).getDir(), issue.getId() + ".pdf").getPath())
				.putExtra("coverFile", jpeg.getPath()).putExtra("rawPageIndex", 1).putExtra("imageWidth", 200);
		assertFalse(activity.getPackageName().equals(activity.getPackageManager().resolveService(render, 0).serviceInfo.processName));
		EventBus.register("com.obnomex.pdfPageRenderService.RENDER_SUCCESS", renderReceiver);
		Robolectric.buildService(PdfPageRenderService.class, render).create().startCommand(0, 1);
		StartedApp.await(() -> rendered.contains(jpeg.getPath()));
		Bitmap page = BitmapFactory.decodeFile(jpeg.getPath());
		assertEquals(200, page.getWidth());
		assertTrue(dark(page, 0, page.getHeight()) > 50);
	}

	/** The test's own purchase: a verified abo of the edition. */
	public static ProductGroup subscribe(int groupId, String productId) {
		ProductGroup edition = App.getInstance().getState().getCatalog().getIssue(groupId);
		long day = 86400000L;
		App.getInstance().getPurchaseStore().addSubscription(edition, edition.getProduct(productId),
				new Date(System.currentTimeMillis() - 10 * day), new Date(System.currentTimeMillis() + 20 * day), "abo", null, null, null, null)
				.acknowledge();
		return edition;
	}

	/** The device has free storage. */
	public static void freeStorage() {
		ShadowStatFs.registerStats(App.getInstance().getExternalFilesDir(null), 100000, 50000, 50000);
	}

	/** Downloads the kiosk's main issue with a tap on it, then taps it again and returns the reader's intent. */
	public static Intent downloadAndOpen(MainActivity activity, PdfDocument issue) throws InterruptedException {
		View cover = activity.findViewById(R.id.kiosk_mainItem);
		cover.performClick();
		StartedApp.await(() -> App.getInstance().getDownloadClient(issue).getState() == 3);
		ShadowLooper.idleMainLooper();
		cover.performClick();
		ShadowLooper.idleMainLooper();
		return Shadows.shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Waits (a minute at most; the pages are drawn by the renderer's threads) until the page under the toolbar
	 * shows text, other than the given screen's, and returns the screen.
	 */
	public static Bitmap shownPage(Activity reader, Bitmap other) throws InterruptedException {
		View root = reader.getWindow().getDecorView();
		for (long end = System.nanoTime() + 60_000_000_000L; System.nanoTime() < end; Thread.sleep(20)) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(screen));
			if (dark(screen, root.getHeight() / 8, root.getHeight() / 4) > 200 && (other == null || !other.sameAs(screen))) return screen;
		}
		throw new AssertionError("page not shown");
	}

	static boolean drawn(ImageView image) {
		return image.getDrawable() != null;
	}

	/** The dark (text) pixels between the rows. */
	static int dark(Bitmap b, int fromRow, int toRow) {
		int n = 0;
		for (int y = fromRow; y < toRow; y++) {
			for (int x = 0; x < b.getWidth(); x++) {
				int c = b.getPixel(x, y);
				if (Color.red(c) + Color.green(c) + Color.blue(c) < 300) n++;
			}
		}
		return n;
	}

	public static void assertArrayEquals(int[] expected, int[] actual) {
		assertEquals(Arrays.toString(expected), Arrays.toString(actual));
	}
}
