package com.obnomex.p4p;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.BackendServer;

/**
 * The init's statuses other than online: no backend and nothing cached is an init error (-1000, with
 * a network); a minimum version above the app's 1.0 requires an update (100); a config list without
 * this app's id is "service unavailable" (-1001). One test, as the app's start (Glide's view tag)
 * runs once a process.
 */
@RunWith(RobolectricTestRunner.class)
public class StateLoaderTest {

	@Test
	public void initReportsWhyItIsNotOnline() throws Exception {
		assertEquals(-1000, new StateLoader(App.getInstance()).load(false).getStatus());

		Path data = Files.createTempDirectory("backend");
		for (Path file : Files.newDirectoryStream(Paths.get("stubs/server/data"))) {
			Files.copy(file, data.resolve(file.getFileName()));
		}
		Path companies = data.resolve("companies.json");
		String list = Files.readString(companies);
		BackendServer server = new BackendServer(8765, data);
		server.start();
		try {
			Files.writeString(companies, list.replace("\"appId\": \"levz\",", "\"appId\": \"levz\", \"minAndroidAppVersion\": \"1.0.1\","));
			assertEquals(100, new StateLoader(App.getInstance()).load(false).getStatus());
			Files.writeString(companies, list.replace("\"appId\": \"levz\"", "\"appId\": \"other\""));
			assertEquals(-1001, new StateLoader(App.getInstance()).load(false).getStatus());
		} finally {
			server.stop();
		}
	}
}
