package com.obnomex.p4p.cloud;

import static org.junit.Assert.assertArrayEquals;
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
import com.obnomex.epaper.reader.MOLPdfReaderActivity;
import com.obnomex.epaper.reader.ReaderTest;
import com.obnomex.p4p.App;
import com.obnomex.p4p.DeviceIdentity;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.tmgs.SearchTest;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Job 16, cloud bookmarks and sync, from the start: for the App-ID the app's cloud manager keeps a page bookmark
 * set in the PDF reader, the page last read there, an article bookmark set in the search list and a cut-out
 * stored through the bookmark service; they reach the cloud stand-in and show in the Merkzettel. At login they
 * are merged into the account; with the account's local store gone (as on a second device) a sync brings them
 * back, and the issue opens again at the page last read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE-w400dp-h1400dp") // a screen tall enough to show the whole list
public class CloudBookmarksTest {
	@Rule
	public final StartedApp app = new StartedApp();

	@Test
	public void bookmarksSyncToTheCloudAndComeBack() throws Exception {
		MainActivity main = app.onboarded().start();
		// The App-ID the device got at the start has a cloud manager of its own; its first sync takes what the
		// cloud holds and writes the local store.
		String appId = DeviceIdentity.getInstance().getStoredToken();
		StartedApp.await(() -> new File(store(appId), "kv").exists() && CloudManager.isReady());

		// The reader: turned to the second page, which is bookmarked.
		PdfDocument issue = ReaderTest.subscribe(101, "levz.abo.30").getLatestDocument();
		ReaderTest.freeStorage();
		Intent open = ReaderTest.downloadAndOpen(main, issue);
		ActivityController<MOLPdfReaderActivity> reader = Robolectric.buildActivity(MOLPdfReaderActivity.class, open).setup();
		((ViewPager) reader.get().findViewById(R.id.pdfPager)).setCurrentItem(1, false);
		StartedApp.await(() -> Arrays.equals(new int[] {1}, reader.get().getVisiblePhysicalPages()));
		reader.get().findViewById(R.id.pdfOverlayBookmarkBtn).performClick();
		reader.pause().stop().destroy();

		// The search list: an article is noted.
		main.findViewById(R.id.mainTopBar_searchBtn).performClick();
		StartedApp.await(() -> main.findViewById(R.id.tmgsSearchEdit) != null);
		((TextView) main.findViewById(R.id.tmgsSearchEdit)).setText("Bachfest");
		main.findViewById(R.id.tmgsSearchActionBtn).performClick();
		RecyclerView hits = main.findViewById(R.id.tmgsRecyclerView);
		StartedApp.await(() -> hits.getChildCount() > 1);
		hits.getChildAt(1).findViewById(R.id.tmgs_item_bookmark_btn).performClick();
		main.removeSearchFragment(false);

		// A cut-out, as the reader process stores it through the bookmark service.
		Bookmark cut = CloudBookmarkManager.getFactory().createCutOut(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888),
				issue.getId(), issue.getGroupId(), issue.getReleaseDate(), 0);
		RemoteBookmarks service = RemoteBookmarks.Stub.asInterface(Robolectric.buildService(CloudBookmarksService.class).create().get().onBind(null));
		File cutFile = new File(service.cacheBookmark(cut.toJson().toString()));
		assertTrue(cut.saveToFile(cutFile.getPath()));
		byte[] cutBytes = Files.readAllBytes(cutFile.toPath());

		// The Merkzettel syncs and lists them.
		main.showArchiveWithAction("showMerkzettel");
		String page = "bmp_" + issue.getId() + "_2";
		String article = "av_101_" + issue.getId() + "_7";
		StartedApp.await(() -> cloud(appId).contains(page) && cloud(appId).contains(article) && index(appId).contains(cutFile.getName()));
		assertTrue(cloud(appId).contains("\"lrp_" + issue.getId() + "\",\"val\":\"2\""));
		StartedApp.await(() -> SearchTest.texts(main.findViewById(R.id.archive_merkzettelFragment)).contains("Bachfest mit Besucherrekord"));
		String merkzettel = SearchTest.texts(main.findViewById(R.id.archive_merkzettelFragment));
		assertTrue(merkzettel.contains("Seite 2") && merkzettel.contains("Seite 1"));

		// Login: the account's manager merges the App-ID's entries into the account.
		CloudBookmarkManager bookmarks = CloudBookmarkManager.getInstance();
		DeviceIdentity.getInstance().setUserId("leser@example.org");
		StartedApp.await(() -> cloud("leser@example.org").contains(article) && CloudManager.isReady()
				&& bookmarks.getBookmarks(false).size() == 3);

		// The account's local store is lost, as on a second device: after logout and login the sync restores it.
		DeviceIdentity.getInstance().setUserId(null);
		StartedApp.await(() -> CloudManager.isReady() && CloudManager.getInstance().getSsoId() == null);
		File account = store("leser@example.org");
		for (File f : account.listFiles()) assertTrue(f.delete());
		DeviceIdentity.getInstance().setUserId("leser@example.org");
		StartedApp.await(() -> CloudManager.isReady() && bookmarks.getBookmarks(false).size() == 3
				&& CloudManager.getInstance().getFileMap().get(cutFile.getName()).isDownloaded());
		assertArrayEquals(cutBytes, Files.readAllBytes(new File(account, cutFile.getName()).toPath()));
		assertTrue(bookmarks.hasBookmark(issue.getId(), 1));
		assertTrue(bookmarks.hasAvBookmark(issue.getGroupId(), issue.getId(), "7"));
		// The issue opens at the page last read.
		main.showKiosk();
		StartedApp.await(() -> main.findViewById(R.id.kiosk_mainItem) != null && main.findViewById(R.id.kiosk_mainItem).isShown());
		MOLPdfReaderActivity again = Robolectric.buildActivity(MOLPdfReaderActivity.class, openedFrom(main, main.findViewById(R.id.kiosk_mainItem))).setup().get();
		StartedApp.await(() -> Arrays.equals(new int[] {1}, again.getVisiblePhysicalPages()));

		// A removed bookmark leaves the cloud too.
		bookmarks.unsetAvBookmark(issue.getGroupId(), issue.getId(), "7");
		bookmarks.sync();
		StartedApp.await(() -> !cloud("leser@example.org").contains(article));
		assertFalse(bookmarks.hasAvBookmark(issue.getGroupId(), issue.getId(), "7"));
	}

	/** The reader intent a tap on a downloaded issue's cover starts. */
	private static Intent openedFrom(MainActivity main, View cover) throws InterruptedException {
		StartedApp.await(() -> true);
		cover.performClick();
		StartedApp.await(() -> Shadows.shadowOf(main).peekNextStartedActivity() != null);
		return Shadows.shadowOf(main).getNextStartedActivity();
	}

	/** The local store of a user's cloud manager. */
	private static File store(String user) {
		return new File(App.getInstance().getFilesDir(), "cm" + DeviceIdentity.md5(user + com.obnomex.p4p.AppConfig.instance.getDefaultName()));
	}

	/** The index of a user's folder in the cloud stand-in. */
	private static String index(String user) {
		try {
			URL url = new URL("http://127.0.0.1:8765/cloud/content/" + DeviceIdentity.md5(user + com.obnomex.p4p.AppConfig.instance.appName) + "/index.json");
			return new String(url.openStream().readAllBytes(), StandardCharsets.UTF_8);
		} catch (java.io.FileNotFoundException e) {
			return "";
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** What the cloud stand-in holds for a user: its answer to a key-value sync that sends nothing. */
	private static String cloud(String user) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8765/cloud/kvstore?ssoId=" + user).openConnection();
			c.setDoOutput(true);
			c.getOutputStream().write("data=[]".getBytes(StandardCharsets.UTF_8));
			return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
