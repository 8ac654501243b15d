package com.obnomex.util.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.branetra.epaper.levz.R;
import com.branetra.epaper.levz.start.StartedApp;
import com.obnomex.epaper.BuyFragment;
import com.obnomex.epaper.MainActivity;
import com.obnomex.epaper.gui.IssueViewHolder;
import com.obnomex.epaper.reader.ReaderTest;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.ProductGroup;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Jobs 4 (issue download) from the kiosk: a supplement the user has no right to gives the buy offer; with the
 * edition's abo it downloads with progress into its unpacked folder unless the storage is full, and the finished
 * download is reported to the analytics service; a download broken off half-way resumes from the partial file.
 */
@RunWith(RobolectricTestRunner.class)
public class IssueDownloadTest {
	@Rule
	public final StartedApp app = new StartedApp();

	private final List<Integer> progress = new ArrayList<>();
	// The event bus holds its receivers weakly.
	private final EventReceiver progressReceiver = (name, data) -> {
		ZipDirectory dir = (ZipDirectory) data;
		progress.add(dir.scaleValue(1000));
		return true;
	};

	@Test
	public void supplementDownloadsWithProgressAndABrokenDownloadResumes() throws Exception {
		// The analytics service takes a batch a second.
		Path analytics = app.data.resolve("analytics.json");
		Files.writeString(analytics, Files.readString(analytics).replace("\"minRequestIntervalSeconds\": 10", "\"minRequestIntervalSeconds\": 1"));
		MainActivity activity = app.onboarded().start();
		RecyclerView supplements = activity.findViewById(R.id.kiosk_beilageRecyclerView);
		StartedApp.await(() -> supplements.getChildCount() > 0);
		View cell = supplements.getChildAt(0);
		PdfDocument supplement = ((IssueViewHolder) supplements.getChildViewHolder(cell)).getEdition();
		File zips = new File(activity.getExternalFilesDir(null), ".zips");

		cell.performClick();
		ShadowLooper.idleMainLooper();
		DialogFragment offer = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("bigPopup");
		assertTrue(offer instanceof BuyFragment);
		offer.dismiss();

		// The abo of the newspaper opens its supplements.
		ProductGroup newspaper = ReaderTest.subscribe(101, "levz.abo.30");
		App.getInstance().notifyDocAccessChanged();

		// The device's storage is full.
		cell.performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(activity.getString(R.string.lowMemoryWarning), org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(new File(zips, supplement.getIdString()).exists());

		ReaderTest.freeStorage();
		EventBus.register(supplement.getEncodedId(), progressReceiver);
		cell.performClick();
		ZipDirectory download = App.getInstance().getDownloadClient(supplement);
		StartedApp.await(() -> download.getState() == 3);
		ShadowLooper.idleMainLooper();
		assertTrue(progress.get(0) < 1000);
		assertEquals(1000, (int) progress.get(progress.size() - 1));
		assertTrue(new File(download.getDir(), supplement.getId() + ".pdf").exists());
		assertFalse(download.getPackFile().exists());
		// The finished download reaches the analytics service.
		StartedApp.await(() -> tracked("download", supplement.getId()));

		// The newspaper's download broke off half-way in an earlier run; a tap on its cover fetches the rest.
		PdfDocument issue = newspaper.getLatestDocument();
		byte[] zip;
		try (InputStream in = new URL(issue.getIssueZipUrl()).openStream()) {
			zip = in.readAllBytes();
		}
		ZipDirectory broken = App.getInstance().getDownloadClient(issue);
		broken.writeInfo();
		Files.write(broken.getPackFile().toPath(), Arrays.copyOf(zip, zip.length / 2));
		activity.findViewById(R.id.kiosk_mainItem).performClick();
		StartedApp.await(() -> App.getInstance().getDownloadClient(issue).getState() == 3);
		File pdf = new File(broken.getDir(), issue.getId() + ".pdf");
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			assertEquals(issue.getId() + ".pdf", in.getNextEntry().getName());
			assertArrayEquals(in.readAllBytes(), Files.readAllBytes(pdf.toPath()));
		}
		assertFalse(broken.getPackFile().exists());
	}

	/** Whether the analytics stand-in has received the event for the issue (its second value). */
	private boolean tracked(String event, int issueId) {
		try {
			Path received = app.data.resolve("analytics-received.jsonl");
			for (String line : Files.exists(received) ? Files.readAllLines(received) : List.<String>of()) {
				JSONArray events = new JSONObject(line).getJSONArray("ev");
				for (int i = 0; i < events.length(); i++) {
					JSONObject e = events.getJSONObject(i);
					if (event.equals(e.getString("c")) && Integer.toString(issueId).equals(e.optString("p2"))) return true;
				}
			}
			return false;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
