/*
 * Drives the coupon flow through the StartedApp rule. The menu's coupon page first turns down two
 * codes. The test then seeds the server's coupon store and redeems the same code by a deeplink
 * delivered as a new intent. Last, it checks that the kiosk's download button starts a download
 * rather than a buy popup. The entitlement of the current issue is checked between the steps, so
 * the order matters: the coupon enters the store only after the failed tries.
 */
package com.obnomex.p4p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.branetra.epaper.levz.R;
import com.branetra.epaper.levz.start.StartedApp;
import com.obnomex.epaper.BuyFragment;
import com.obnomex.epaper.MainActivity;
import com.obnomex.epaper.reader.ReaderTest;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.download.ZipDirectory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 14, coupons: the menu's coupon page refuses a short code locally and an unknown code with
 * the server's answer; a coupon the server holds, redeemed by a deeplink, grants its abo, and the
 * kiosk then downloads the current issue instead of offering it for sale.
 */
@RunWith(RobolectricTestRunner.class)
public class CouponTest {
	@Rule
	public final StartedApp app = new StartedApp();

	@Test
	public void couponsAreRefusedUnlessTheServerHoldsThem() throws Exception {
		MainActivity activity = app.onboarded().start();
		// The newest document of publication 101 is the issue whose entitlement is checked before
		// and after the redemption.
		PdfDocument issue = App.getInstance().getState().getCatalog().getIssue(101).getLatestDocument();

		activity.openMenuWith(false, null);
		Screen.tap(activity.findViewById(R.id.menu_couponBtn));
		// LVZ-30 gets the too-short message, while LVZ-GUTSCHEIN-30 below passes that check but
		// fails, because the coupon store is still empty at that point.
		Screen.type(activity.findViewById(R.id.coupon_editText), "LVZ-30");
		Screen.tap(activity.findViewById(R.id.coupon_sendBtn));
		Screen.answer(activity.getString(R.string.coupon_failed_too_short), activity.getString(R.string.ok));
		Screen.type(activity.findViewById(R.id.coupon_editText), "LVZ-GUTSCHEIN-30");
		Screen.tap(activity.findViewById(R.id.coupon_sendBtn));
		Screen.answer(activity.getString(R.string.coupon_failed), activity.getString(R.string.ok));
		activity.closeMenu(false);
		assertFalse(App.getInstance().getPurchaseStore().isEntitled(issue));

		// The coupon is added only now, so the same code that just failed succeeds, and the
		// different outcome comes from the store alone.
		Screen.addToStore(app.data, "coupons", "{\"code\": \"LVZ-GUTSCHEIN-30\", \"publicationId\": 101, \"days\": 30}");
		// The deeplink reaches the running activity through pause, newIntent and resume, and the
		// code at the end of its path matches the stored coupon.
		app.controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("obnomex://engine/redeem/LVZ-GUTSCHEIN-30"))).resume();
		StartedApp.await(() -> Screen.dialogText().contains(activity.getString(R.string.couponDeeplinkRedeemSuccessMsgText)));
		assertTrue(App.getInstance().getPurchaseStore().isEntitled(issue));

		// The device has room for the download.
		ReaderTest.freeStorage();
		View downloadButton = activity.findViewById(R.id.kiosk_mainItem).findViewById(R.id.issue_downloadButton);
		assertEquals(View.VISIBLE, downloadButton.getVisibility());
		Screen.tap(downloadButton);
		// The tap must not place a BuyFragment under the bigPopup tag, which is the tag under
		// which the popups are found.
		assertFalse(activity.getSupportFragmentManager().findFragmentByTag("bigPopup") instanceof BuyFragment);
		ZipDirectory download = App.getInstance().getDownloadClient(issue);
		StartedApp.await(() -> download.getState() == 3);
	}
}
