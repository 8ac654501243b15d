package com.obnomex.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.branetra.epaper.levz.R;
import com.branetra.epaper.levz.start.StartedApp;

import app.catalog.product.ProductManager;
import app.catalog.product.ProductType;
import de.sollazo.weekliwebwidgets.activities.WISWebDocumentActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Rules of the brochure download: a magazine (publication) chosen on the widget page is stored in its own
 * folder and shown by the publication opener; a download that fails (the brochure withdrawn meanwhile)
 * closes the dialog and leaves neither files nor an index entry, and opens nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class BrochureDownloadTest {
	@Rule
	public final StartedApp app = new StartedApp();

	@Test
	public void publicationShowsFromItsFolderAndFailedDownloadLeavesNothing() throws Exception {
		MainActivity main = app.onboarded().start();
		WebView widget = main.findViewById(R.id.wvBrochureWidget);
		String page;
		try (InputStream in = new URL(shadowOf(widget).getLastLoadedUrl()).openStream()) {
			page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Matcher m = Pattern.compile("href=\"([^\"]+/products/(\\d+)\\.json)\"").matcher(page);
		m.find();
		m.find();
		String brochure = m.group(1);
		m.find();
		assertEquals("7101", m.group(2));

		shadowOf(widget).getWebViewClient().shouldOverrideUrlLoading(widget, m.group(1));
		Intent started = BrochureWidgetTest.nextStarted(main);
		assertEquals(2, started.getIntExtra("productTypeTag", 0));
		WISWebDocumentActivity browser = Robolectric.buildActivity(WISWebDocumentActivity.class, started).setup().get();
		assertEquals("file:///" + main.getFilesDir() + "/sollazo/publication/7101/index.html",
				shadowOf((WebView) browser.findViewById(R.id.wvBrochureView)).getLastLoadedUrl());

		// The brochure is stored from its JSON, then withdrawn before its files are fetched.
		shadowOf(widget).getWebViewClient().shouldOverrideUrlLoading(widget, brochure);
		File dir = new File(main.getFilesDir(), "sollazo/brochure/4102");
		for (long end = System.nanoTime() + 20_000_000_000L; !dir.exists() && System.nanoTime() < end; ) {
			Thread.sleep(20);
		}
		Path data = app.data.resolve("sollazo.json");
		Files.writeString(data, Files.readString(data).replaceAll("\\{\"id\": 4102[^}]*\\},", ""));
		StartedApp.await(() -> !dir.exists());
		ShadowLooper.idleMainLooper();
		assertTrue(ProductManager.loadProducts(main, ProductType.WISProductTypeBrochure).isEmpty());
		assertNull(main.getSupportFragmentManager().findFragmentByTag("pbDialog"));
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
