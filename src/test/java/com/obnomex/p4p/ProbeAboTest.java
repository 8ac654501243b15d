package com.obnomex.p4p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.branetra.epaper.levz.R;
import com.branetra.epaper.levz.start.StartedApp;
import com.obnomex.epaper.MainActivity;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.ProductGroup;

import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job 14, probe abo: at the start the app asks the server for a probe abo of the edition that
 * offers one; a probe abo the server holds is verified by the server, grants the edition's
 * issues from its start day on (and the supplement current with them) and is announced once, after
 * the tracking question.
 */
@RunWith(RobolectricTestRunner.class)
public class ProbeAboTest {
	@Rule
	public final StartedApp app = new StartedApp();

	@Test
	public void probeAboOfTheServerGrantsTheEdition() throws Exception {
		Screen.addToStore(app.data, "probeAbos", "{\"publicationId\": 101, \"productId\": \"probeAbo.lvz\", \"days\": 14}");
		MainActivity activity = app.onboarded().start();
		ProductGroup edition = App.getInstance().getState().getCatalog().getIssue(101);
		PdfDocument issue = edition.getLatestDocument();
		PdfDocument older = edition.findDocumentById(issue.getId() - 1);

		StartedApp.await(() -> App.getInstance().getPurchaseStore().isEntitled(issue));
		assertFalse(App.getInstance().getPurchaseStore().isEntitled(older));
		assertTrue(App.getInstance().getPurchaseStore().isEntitled(App.getInstance().getState().getCatalog().getIssue(102).getLatestDocument()));

		Screen.answer(activity.getString(R.string.tracking_title), activity.getString(R.string.tracking_negative_button));
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		String shown = Screen.dialogText();
		String announcement = activity.getString(R.string.probeabo_message, 14);
		assertTrue(shown.contains(announcement));
		// Once: the start's later steps do not show it again.
		assertEquals(shown.indexOf(announcement), shown.lastIndexOf(announcement));
	}
}
