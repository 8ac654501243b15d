package com.obnomex.epaper.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.SystemClock;
import android.print.PrintManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.branetra.epaper.levz.R;
import com.branetra.epaper.levz.start.StartedApp;
import com.obnomex.epaper.MainActivity;
import com.obnomex.p4p.App;
import com.obnomex.p4p.DeviceIdentity;
import com.obnomex.p4p.article.MediaManifest;
import com.obnomex.p4p.cloud.CloudBookmarkManager;
import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.tmgs.SearchTest;
import com.obnomex.pdf.PdfArticleViewActivity;
import com.obnomex.pdf.PdfHTML5Activity;
import com.obnomex.pdf.PdfReader;
import com.obnomex.pdf.engine.GalleryRect;
import com.obnomex.pdf.engine.PdfView;
import com.obnomex.util.print.PrintJobMonitorService;
import com.obnomex.util.print.shadow.ShadowPrintManager;
import com.obnomex.util.print.shadow.ShadowPrintingWebView;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job 7, articles and rich media of a downloaded issue: an article opens from the app's openArticle (a search
 * hit) and from a tap on it in the reader, and shows its title, text and picture in the AV template that the
 * app downloaded; the index opens another article and the font grows; the article prints as a job of the print
 * manager, and its pin notes it in the Merkzettel through the cloud bookmarks and takes it out again; a gallery
 * tapped on the page opens over it and an HTML5 medium opens in its own screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowPrintManager.class, ShadowPrintingWebView.class})
public class ArticleReaderTest {
	@Rule
	public final StartedApp app = new StartedApp();

	@Test
	public void articlesOpenFromTheReaderAndTheIndexAndPageMediaOpen() throws Exception {
		MainActivity activity = app.onboarded().start();
		// The cloud manager of the App-ID the start gave keeps article bookmarks.
		StartedApp.await(() -> CloudManager.isReady() && DeviceIdentity.getInstance().getStoredToken().equals(CloudManager.getInstance().getAppId()));
		PdfDocument issue = ReaderTest.subscribe(101, "levz.abo.30").getLatestDocument();
		ReaderTest.freeStorage();
		activity.findViewById(R.id.kiosk_mainItem).performClick();
		StartedApp.await(() -> App.getInstance().getDownloadClient(issue).getState() == 3);

		// A search hit opens its article through the reader.
		assertTrue(activity.openArticle(issue, "3", null));
		MOLPdfReaderActivity reader = Robolectric.buildActivity(MOLPdfReaderActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		// The template is unpacked and stamped with the config's time, so it is fetched again only when that is newer.
		File template = PdfReader.getHtmlTemplateDir();
		StartedApp.await(() -> template.lastModified() == App.getInstance().getState().getConfig().getAvTemplateTime());
		assertTrue(new File(template, "index.html").exists());
		assertTrue(shown(open(shadowOf(reader).getNextStartedActivity())).contains("<h1 class=\"title\">Mehr Lehrer für den ländlichen Raum</h1>"));

		// A tap on the first article of the first page.
		PdfView page = drawnPage(reader, 0);
		tap(reader, page, 0, 0);
		MOLArticleActivity article = open(shadowOf(reader).getNextStartedActivity());
		String html = shown(article);
		assertTrue(html.contains("<h1 class=\"title\">Neue Brücke über die Weiße Elster eröffnet</h1>"));
		assertTrue(html.contains("Rund 4000 Radfahrer sollen sie täglich nutzen."));
		assertTrue(html.contains("body { font-size:86%; }"));
		assertTrue(html.contains("<img src=\"file://" + new File(App.getInstance().getDownloadClient(issue).getDir(), "art-1-1.jpg").getAbsolutePath() + "\">"));

		// In the index, the sports ressort and its first article.
		article.findViewById(R.id.article_menuButton).performClick();
		RecyclerView index = (RecyclerView) article.getIndexFragment().getView();
		row(index, "Sport").performClick();
		ShadowLooper.idleMainLooper();
		row(index, "Heimsieg im Spitzenspiel").performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		html = shown(article);
		assertTrue(html.contains("<h1 class=\"title\">Heimsieg im Spitzenspiel</h1>"));
		// Without a picture the template's image is left out.
		assertTrue(html.contains("<div id=\"image\"></div>"));
		article.findViewById(R.id.pdfArticleFontMax).performClick();
		assertTrue(shown(article).contains("body { font-size:100%; }"));

		// Printed, the article reaches the print manager as a job under its title.
		article.findViewById(R.id.article_printButton).performClick();
		assertEquals(PrintJobMonitorService.class.getName(), shadowOf(article).getNextStartedService().getComponent().getClassName());
		PrintManager printing = (PrintManager) article.getSystemService(Context.PRINT_SERVICE);
		StartedApp.await(() -> printing.getPrintJobs().size() == 1);
		assertEquals("Heimsieg_im_Spitzenspiel", printing.getPrintJobs().get(0).getInfo().getLabel());
		assertTrue(printing.getPrintJobs().get(0).isQueued());

		// The pin notes the article in the Merkzettel and takes it out again.
		View pin = article.findViewById(R.id.article_pinButton);
		pin.performClick();
		StartedApp.await(() -> CloudBookmarkManager.getInstance().hasAvBookmark(issue.getGroupId(), issue.getId(), "5"));
		activity.showArchiveWithAction("showMerkzettel");
		StartedApp.await(() -> SearchTest.texts(activity.findViewById(R.id.archive_merkzettelFragment)).contains("Heimsieg im Spitzenspiel"));
		assertTrue(pin.isActivated());
		pin.performClick();
		StartedApp.await(() -> !CloudBookmarkManager.getInstance().hasAvBookmark(issue.getGroupId(), issue.getId(), "5") && !pin.isActivated());

		// The gallery of the first page opens over it with its first picture; a tap closes it.
		tap(reader, page, 0, 2);
		assertTrue(GalleryRect.getInstance().getSource() instanceof MediaManifest.GalleryMedia);
		StartedApp.await(() -> pixels(reader, Color.rgb(0x8A, 0x15, 0x38)) > 10000);
		tap(reader, page, 0, 0);
		assertNull(GalleryRect.getInstance());

		// The HTML5 medium of the second page.
		((ViewPager) reader.findViewById(R.id.pdfPager)).setCurrentItem(1, false);
		tap(reader, drawnPage(reader, 1), 1, 2);
		Intent html5 = shadowOf(reader).getNextStartedActivity();
		assertEquals(PdfHTML5Activity.class.getName(), html5.getComponent().getClassName());
		PdfHTML5Activity bundle = Robolectric.buildActivity(PdfHTML5Activity.class, html5).setup().get();
		String url = shadowOf((WebView) bundle.findViewById(R.id.webView)).getLastLoadedUrl();
		assertTrue(url, url.endsWith("/" + issue.getId() + "/umfrage_zip/index.html"));

		// A later hit opens its own article in a new reader.
		assertTrue(activity.openArticle(issue, "5", null));
		MOLPdfReaderActivity again = Robolectric.buildActivity(MOLPdfReaderActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		assertTrue(shown(open(shadowOf(again).getNextStartedActivity())).contains("<h1 class=\"title\">Heimsieg im Spitzenspiel</h1>"));
	}

	private static MOLArticleActivity open(Intent intent) {
		assertEquals(MOLArticleActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(MOLArticleActivity.class, intent).setup().get();
	}

	/** The HTML that the article reader's current page shows. */
	private static String shown(PdfArticleViewActivity article) {
		ShadowLooper.idleMainLooper();
		ViewPager pager = article.findViewById(R.id.pdfArticleViewPager);
		PdfArticleViewActivity.ArticleFragment page = (PdfArticleViewActivity.ArticleFragment) article.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + pager.getId() + ":" + pager.getCurrentItem());
		return shadowOf(page.getWebView()).getLastLoadDataWithBaseURL().data;
	}

	private static View row(RecyclerView index, String text) {
		for (int i = 0; i < index.getChildCount(); i++) {
			View item = index.getChildAt(i);
			for (int id : new int[] {R.id.pdfIndexRessort_text, R.id.pdfIndexArticle_text}) {
				TextView t = item.findViewById(id);
				if (t != null && text.contentEquals(t.getText())) return t;
			}
		}
		throw new AssertionError(text);
	}

	/** The PdfView of the shown page, once the page has been drawn with its media. */
	private static PdfView drawnPage(MOLPdfReaderActivity reader, int pageIndex) throws InterruptedException {
		StartedApp.await(() -> {
			screen(reader);
			return reader.getBookmarkStore().getPageMedia(pageIndex).get(0).getBounds().width() > 0;
		});
		ViewPager pager = reader.findViewById(R.id.pdfPager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return find(pager.getChildAt(i));
		}
		throw new AssertionError("no page shown");
	}

	private static PdfView find(View v) {
		if (v instanceof PdfView) return (PdfView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			PdfView found = find(((ViewGroup) v).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}

	/** A tap on the middle of a medium of the page (the page lies centred in its view). */
	private static void tap(MOLPdfReaderActivity reader, PdfView view, int pageIndex, int media) {
		RectF bounds = reader.getBookmarkStore().getPageMedia(pageIndex).get(media).getBounds();
		float x = (view.getWidth() - reader.getCurrentPage().getBounds().width()) / 2f + bounds.centerX();
		float y = Math.max(0, (view.getHeight() - reader.getCurrentPage().getBounds().height()) / 2f) + bounds.centerY();
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
	}

	private static Bitmap screen(MOLPdfReaderActivity reader) {
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		View root = reader.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		return b;
	}

	/** The screen's pixels near the colour. */
	private static int pixels(MOLPdfReaderActivity reader, int color) {
		Bitmap b = screen(reader);
		int n = 0;
		for (int y = 0; y < b.getHeight(); y++) {
			for (int x = 0; x < b.getWidth(); x++) {
				int c = b.getPixel(x, y);
				if (Math.abs(Color.red(c) - Color.red(color)) + Math.abs(Color.green(c) - Color.green(color)) + Math.abs(Color.blue(c) - Color.blue(color)) < 24) n++;
			}
		}
		return n;
	}
}
