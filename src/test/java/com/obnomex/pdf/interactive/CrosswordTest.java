/*
 * Walks the puzzle page from download to print. It subscribes, downloads and opens the latest
 * issue, gets the crossword from the fourth page's interactive layer through puzzle(), taps the
 * first cell and types three letters. It then rebuilds the reader from the same intent to check
 * the letters were kept, and prints. puzzle() runs once for each reader instance and waits for
 * layer 3 before hit-testing. views() flattens the view tree so the test can find the visible
 * PdfView and the editor.
 */
package com.obnomex.pdf.interactive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.branetra.epaper.levz.R;
import com.branetra.epaper.levz.start.StartedApp;
import com.obnomex.epaper.MainActivity;
import com.obnomex.epaper.reader.MOLPdfReaderActivity;
import com.obnomex.epaper.reader.ReaderTest;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.pdf.crossword.Crossword;
import com.obnomex.pdf.engine.PdfView;
import com.obnomex.pdf.interactive.widget.ReaderSessionManager;
import com.obnomex.util.print.shadow.ShadowPrintManager;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Jobs 19 and 20: the newspaper's puzzle page opens in the reader, which finds the crossword's grid in the page
 * image; letters typed into its cells are there when the issue is opened again; the page printed reaches the
 * print manager as a job.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowPrintManager.class)
public class CrosswordTest {
	@Rule
	public final StartedApp app = new StartedApp();

	@Test
	public void gridIsFoundLettersAreKeptAndThePagePrints() throws Exception {
		MainActivity activity = app.onboarded().start();
		PdfDocument issue = ReaderTest.subscribe(101, "levz.abo.30").getLatestDocument();
		ReaderTest.freeStorage();
		Intent open = ReaderTest.downloadAndOpen(activity, issue);
		ActivityController<MOLPdfReaderActivity> controller = Robolectric.buildActivity(MOLPdfReaderActivity.class, open).setup();
		Crossword crossword = puzzle(controller.get());
		// The grid is expected to be 6 rows of 8 cells, all of them editable.
		assertEquals(6, crossword.getCells().length);
		assertEquals(8, crossword.getCells()[0].length);
		for (Crossword.Cell[] row : crossword.getCells()) {
			for (Crossword.Cell cell : row) assertEquals(Crossword.CellType.EDITABLE, cell.getType());
		}

		// A tap on the first cell puts the editor there; the letters fill the word from left to right.
		PdfView page = null;
		for (View v : views(controller.get().getWindow().getDecorView())) {
			// If more than one PdfView is visible, the last one in tree order is kept.
			if (v instanceof PdfView && ((PdfView) v).getGlobalVisibleRect(new Rect())) page = (PdfView) v;
		}
		Rect bounds = controller.get().getCurrentPage().getBounds();
		Crossword.Cell first = crossword.getCells()[0][0];
		long t = SystemClock.uptimeMillis();
		// The page is centred in a wider view, so half the spare width is added to the cell's
		// scaled centre. For example, a 1080-wide view with 1000-wide bounds adds 40. Math.max
		// gives 0 when the page is wider than the view.
		float x = first.getScaledCenterX() + Math.max(0, page.getWidth() - bounds.width()) / 2f;
		float y = first.getScaledCenterY() + Math.max(0, page.getHeight() - bounds.height()) / 2f;
		page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Letting the looper run lets the tap place the editor before the EditText is searched
		// for.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		for (View v : views((View) page.getParent())) {
			if (v instanceof EditText) {
				((EditText) v).append("L");
				((EditText) v).append("V");
				((EditText) v).append("Z");
			}
		}
		// Destroying the first reader means the letters read after reopening must come from saved
		// state, not from the old instance.
		controller.pause().stop().destroy();
		MOLPdfReaderActivity again = Robolectric.buildActivity(MOLPdfReaderActivity.class, open).setup().get();
		Crossword.Cell[] word = puzzle(again).getCells()[0];
		assertEquals("LVZ", word[0].getContent() + word[1].getContent() + word[2].getContent());

		again.findViewById(R.id.pdf_printButton).performClick();
		PrintManager printing = (PrintManager) again.getSystemService(Context.PRINT_SERVICE);
		StartedApp.await(() -> printing.getPrintJobs().size() == 1);
		PrintJob job = printing.getPrintJobs().get(0);
		assertTrue(job.isQueued());
		// The label numbers pages from one, so raw page 3 prints as ": 4".
		assertEquals(again.getPdfTitle() + ": 4", job.getInfo().getLabel());
		// Only the current page goes to the print manager.
		assertEquals(1, ShadowPrintManager.getDocuments().get(0).getPageCount());
	}

	/** Turns to the puzzle page, the fourth, and waits until it shows its crossword. */
	private static Crossword puzzle(MOLPdfReaderActivity reader) throws InterruptedException {
		// Raw page indices start at 0, so index 3 is the fourth page.
		reader.goToRawPage(new int[] {3}, false);
		StartedApp.await(() -> ReaderSessionManager.getInstance().getLayer(3) != null);
		ReaderTest.shownPage(reader, null);
		Rect page = reader.getCurrentPage().getBounds();
		// A hit test at the page centre must find exactly one object, and the test casts it to the
		// crossword.
		List<InteractiveObject> hits = ReaderSessionManager.getInstance().getLayer(3).hitTest(page.width() / 2f, page.height() / 2f);
		assertEquals(1, hits.size());
		return (Crossword) hits.get(0);
	}

	/**
	 * Collects the views depth-first, each parent before its children, starting with the root
	 * itself.
	 */
	private static List<View> views(View root) {
		List<View> all = new java.util.ArrayList<>();
		all.add(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) all.addAll(views(((ViewGroup) root).getChildAt(i)));
		}
		return all;
	}
}
