package com.obnomex.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.branetra.epaper.levz.R;
import com.branetra.epaper.levz.start.StartedApp;
import com.obnomex.epaper.gui.IssueViewHolder;
import com.obnomex.epaper.reader.ReaderTest;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.ProductGroup;

import app.catalog.product.ProductManager;
import app.catalog.product.ProductType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job 9, "Meine Ausgaben" and auto-delete: downloaded issues show in the archive's sections; auto-delete, set to
 * its shortest time, removes the newspaper issue older than that at the next (here offline) start and keeps the
 * newer one and the supplement; the supplement is deleted in the archive's edit mode, where selecting all of
 * the Beilagen leaves the brochure of the Prospekte.
 */
@RunWith(RobolectricTestRunner.class)
public class ArchiveTest {
	@Rule
	public final StartedApp app = new StartedApp();

	@Test
	public void archiveListsAndDeletesAndAutoDeleteRemovesOldIssues() throws Exception {
		MainActivity activity = app.onboarded().start();
		// A brochure taken from the widget.
		WebView widget = activity.findViewById(R.id.wvBrochureWidget);
		shadowOf(widget).getWebViewClient().shouldOverrideUrlLoading(widget, BrochureWidgetTest.links(shadowOf(widget).getLastLoadedUrl()).get(0));
		BrochureWidgetTest.nextStarted(activity);
		assertEquals(1, ProductManager.loadProducts(activity, ProductType.WISProductTypeBrochure).size());
		// The abo of the newspaper opens its supplements.
		ProductGroup newspaper = ReaderTest.subscribe(101, "levz.abo.30");
		ReaderTest.freeStorage();
		long day = 86400000L;

		RecyclerView supplements = activity.findViewById(R.id.kiosk_beilageRecyclerView);
		StartedApp.await(() -> supplements.getChildCount() > 0);
		PdfDocument supplement = ((IssueViewHolder) supplements.getChildViewHolder(supplements.getChildAt(0))).getEdition();
		download(supplements.getChildAt(0), supplement);
		PdfDocument latest = newspaper.getLatestDocument();
		download(activity.findViewById(R.id.kiosk_mainItem), latest);
		// The oldest issue, picked in the kiosk's calendar.
		activity.findViewById(R.id.kiosk_mainCover_dateButton).performClick();
		ShadowLooper.idleMainLooper();
		ListView dates = org.robolectric.Shadows.shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.kiosk_calendar_listView);
		dates.performItemClick(null, dates.getCount() - 1, 0);
		PdfDocument oldest = newspaper.getDocuments().lastElement();
		download(activity.findViewById(R.id.kiosk_mainItem), oldest);
		assertTrue(oldest.getReleaseDate().before(new Date(System.currentTimeMillis() - 5 * day)));

		// Auto-delete on, after the fewest days.
		activity.openMenuWith(false, "showAutoDelete");
		ShadowLooper.idleMainLooper();
		activity.findViewById(R.id.autodelete_switch).performClick();
		for (int i = 0; i < 30; i++) {
			activity.findViewById(R.id.autodelete_minusBtn).performClick();
		}
		assertTrue(App.getInstance().isAutoDeleteOldIssuesEnabled());
		assertEquals(3, App.getInstance().getAutoDeleteDays());
		// The next start finds the backend gone and goes on with the cached state.
		app.server.stop();
		App.getInstance().checkAppState(true);
		StartedApp.await(() -> App.getInstance().getDownloadClient(oldest).getState() == 0);
		assertFalse(App.getInstance().getDownloadClient(oldest).getDir().exists());
		assertEquals(3, App.getInstance().getDownloadClient(latest).getState());
		assertEquals(3, App.getInstance().getDownloadClient(supplement).getState());
		assertTrue(App.getInstance().getEntitlementStore().load());
		assertEquals(null, App.getInstance().getEntitlementStore().getIssue(oldest.getId()));

		activity.findViewById(R.id.mainTopBar_archiveBtn).performClick();
		ShadowLooper.idleMainLooper();
		RecyclerView list = activity.findViewById(R.id.archive_archiveRecyclerView);
		assertEquals(List.of(latest.getId()), shown(list));
		activity.findViewById(R.id.archive_supplementsButton).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, list.getAdapter().getItemCount());
		activity.findViewById(R.id.archive_beilageButton).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(List.of(supplement.getId()), shown(list));
		activity.findViewById(R.id.archive_editButton).performClick();
		ShadowLooper.idleMainLooper();
		list.getChildAt(0).performClick();
		activity.findViewById(R.id.archive_editSelectAllButton).performClick();
		activity.findViewById(R.id.archive_editDoneButton).performClick();
		ShadowLooper.idleMainLooper();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StartedApp.await(() -> !App.getInstance().getDownloadClient(supplement).getDir().exists() && shown(list).isEmpty());
		assertEquals(1, ProductManager.loadProducts(activity, ProductType.WISProductTypeBrochure).size());
	}

	/** Taps the cell and waits until its issue is downloaded. */
	private static void download(View cell, PdfDocument issue) throws InterruptedException {
		cell.performClick();
		StartedApp.await(() -> App.getInstance().getDownloadClient(issue).getState() == 3);
	}

	private static List<Integer> shown(RecyclerView list) {
		List<Integer> ids = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			ids.add(((IssueViewHolder) list.getChildViewHolder(list.getChildAt(i))).getEdition().getId());
		}
		return ids;
	}
}
