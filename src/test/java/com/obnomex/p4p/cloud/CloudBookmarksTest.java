package com.obnomex.p4p.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branetra.epaper.levz.start.StartedApp;
import com.obnomex.epaper.MainActivity;
import com.obnomex.p4p.App;
import com.obnomex.p4p.DeviceIdentity;
import com.obnomex.p4p.model.PdfDocument;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Job 16, cloud bookmarks and sync, from the start: the manager the app creates for its App-ID keeps a page
 * bookmark, an article bookmark and the last-read page, syncs them to the cloud stand-in and lists them in the
 * Merkzettel; at login they are merged into the account, and with the account's local store gone (as on a
 * second device) a sync brings them back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE-w400dp-h1400dp") // a screen tall enough to show the whole list
public class CloudBookmarksTest {
	@Rule
	public final StartedApp app = new StartedApp();

	@Test
	public void bookmarksSyncToTheCloudAndComeBack() throws Exception {
		MainActivity main = app.onboarded().start();
		// The App-ID, as its registration stores it, gets a cloud manager of its own.
		DeviceIdentity.getInstance().setSessionValue("app-1");
		// Its first sync takes what the cloud holds and writes the local store.
		StartedApp.await(() -> new File(store("app-1"), "kv").exists() && CloudManager.isReady());

		PdfDocument issue = App.getInstance().getState().getCatalog().getIssue(101).getDocuments().get(0);
		CloudBookmarkManager bookmarks = CloudBookmarkManager.getInstance();
		bookmarks.setBookmark(issue.getGroupId(), issue.getId(), issue.getReleaseDate(), 1);
		bookmarks.setAvBookmark(issue.getGroupId(), issue.getId(), "7");
		bookmarks.setLastReadPage(issue.getId(), 3);
		// A cut-out, as the reader process stores it through the bookmark service.
		Bookmark cut = CloudBookmarkManager.getFactory().createCutOut(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888),
				issue.getId(), issue.getGroupId(), issue.getReleaseDate(), 0);
		RemoteBookmarks service = RemoteBookmarks.Stub.asInterface(Robolectric.buildService(CloudBookmarksService.class).create().get().onBind(null));
		File cutFile = new File(service.cacheBookmark(cut.toJson().toString()));
		assertTrue(cut.saveToFile(cutFile.getPath()));
		byte[] cutBytes = Files.readAllBytes(cutFile.toPath());
		bookmarks.sync();
		String kv = "bmp_" + issue.getId() + "_2";
		String av = "av_101_" + issue.getId() + "_7";
		StartedApp.await(() -> cloud("app-1").contains(kv) && cloud("app-1").contains(av) && index("app-1").contains(cutFile.getName()));
		assertTrue(cloud("app-1").contains("\"lrp_" + issue.getId() + "\",\"val\":\"4\""));

		main.showArchiveWithAction("showMerkzettel");
		StartedApp.await(() -> texts(main.findViewById(com.branetra.epaper.levz.R.id.archive_merkzettelFragment)).contains("Bachfest mit Besucherrekord"));
		String merkzettel = texts(main.findViewById(com.branetra.epaper.levz.R.id.archive_merkzettelFragment));
		assertTrue(merkzettel.contains("Seite 2") && merkzettel.contains("Seite 1"));

		// Login: the account's manager merges the App-ID's entries into the account.
		DeviceIdentity.getInstance().setUserId("leser@example.org");
		StartedApp.await(() -> cloud("leser@example.org").contains(av) && CloudManager.isReady()
				&& bookmarks.getBookmarks(false).size() == 3);

		// The account's local store is lost, as on a second device: after logout and login the sync restores it.
		DeviceIdentity.getInstance().setUserId(null);
		StartedApp.await(() -> CloudManager.isReady() && CloudManager.getInstance().getSsoId() == null);
		File account = store("leser@example.org");
		for (File f : account.listFiles()) assertTrue(f.delete());
		DeviceIdentity.getInstance().setUserId("leser@example.org");
		File restoredCut = new File(account, cutFile.getName());
		StartedApp.await(() -> CloudManager.isReady() && bookmarks.getBookmarks(false).size() == 3
				&& CloudManager.getInstance().getFileMap().get(cutFile.getName()).isDownloaded());
		assertArrayEquals(cutBytes, Files.readAllBytes(restoredCut.toPath()));
		assertTrue(bookmarks.hasBookmark(issue.getId(), 1));
		assertTrue(bookmarks.hasAvBookmark(issue.getGroupId(), issue.getId(), "7"));
		assertEquals(3, bookmarks.getLastReadPage(issue.getId()));

		// A removed bookmark leaves the cloud too.
		bookmarks.unsetAvBookmark(issue.getGroupId(), issue.getId(), "7");
		bookmarks.sync();
		StartedApp.await(() -> !cloud("leser@example.org").contains(av));
		assertFalse(bookmarks.hasAvBookmark(issue.getGroupId(), issue.getId(), "7"));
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

	private static String texts(View view) {
		StringBuilder b = new StringBuilder();
		if (view == null || !view.isShown()) return "";
		if (view instanceof TextView) b.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) b.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return b.toString();
	}
}
