package com.obnomex.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.branetra.epaper.levz.R;
import com.branetra.epaper.levz.start.StartedApp;
import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.MainActivity;
import com.obnomex.epaper.reader.MOLHtmlReaderActivity;
import com.obnomex.epaper.reader.ReaderTest;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.ProductGroup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job 8, HTML issues: with the magazine chosen as edition, its bought HTML issue downloads on a tap on the
 * kiosk's cover and opens on the next in the app's HTML reader, which shows the issue's pages and turns them.
 */
@RunWith(RobolectricTestRunner.class)
public class HtmlIssueTest {
	@Rule
	public final StartedApp app = new StartedApp();

	@Test
	public void magazineIssueOpensInTheHtmlReaderAndTurnsPages() throws Exception {
		MainActivity activity = app.onboarded().start();
		ReaderTest.freeStorage();
		PdfDocument issue = boughtMagazineIssue(activity);
		Intent started = ReaderTest.downloadAndOpen(activity, issue);
		assertEquals(MOLHtmlReaderActivity.class.getName(), started.getComponent().getClassName());
		MOLHtmlReaderActivity reader = Robolectric.buildActivity(MOLHtmlReaderActivity.class, started).setup().get();
		ViewPager pager = reader.findViewById(R.id.htmlViewPager);
		StartedApp.await(() -> pager.getAdapter() != null);
		assertEquals(3, pager.getAdapter().getCount());
		assertTrue(pageUrl(pager, 0).endsWith(issue.getId() + ".1.html"));

		pager.setCurrentItem(1, false);
		ShadowLooper.idleMainLooper();
		assertEquals(1, reader.getPagerAdapter().getCurrentPage());
		assertTrue(pageUrl(pager, 1).endsWith(issue.getId() + ".2.html"));
	}

	/** The user picks the magazine as the edition; its newest issue, bought by the test's own call, is the kiosk's cover. */
	public static PdfDocument boughtMagazineIssue(MainActivity activity) throws InterruptedException {
		ProductGroup magazine = App.getInstance().getState().getCatalog().getIssue(104);
		BaseApp.getInstance().getContentManager().selectRegion(magazine);
		TextView region = activity.findViewById(R.id.kiosk_mainItem).findViewById(R.id.issue_regionTextView);
		StartedApp.await(() -> "Kulturmagazin".contentEquals(region.getText()));
		PdfDocument issue = magazine.getLatestDocument();
		App.getInstance().getPurchaseStore().addPurchaseForOrder(issue, issue.findProduct().getProductId(), "order", null, null);
		App.getInstance().notifyDocAccessChanged();
		return issue;
	}

	private static String pageUrl(ViewPager pager, int position) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View child = pager.getChildAt(i);
			String url = shadowOf((WebView) child).getLastLoadedUrl();
			if (url != null && url.endsWith("." + (position + 1) + ".html")) return url;
		}
		return "";
	}
}
