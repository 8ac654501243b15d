/*
 * Installs an in-app billing stub with a single-issue and a subscription offer before the start,
 * then drives three purchase paths: the buy dialog, the menu's restore and a buy deeplink. Each
 * time, the stub's completed purchase is fed back through onActivityResult. Each path ends with no
 * purchase record and no entitlement for the newest issue of publication 101.
 */
package com.obnomex.p4p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;

import com.android.vending.billing.IInAppBillingService;
import com.branetra.epaper.levz.R;
import com.branetra.epaper.levz.start.StartedApp;
import com.obnomex.epaper.MainActivity;
import com.obnomex.p4p.model.PdfDocument;

import androidx.fragment.app.DialogFragment;

import java.text.SimpleDateFormat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job 13, buying: the kiosk's buy button opens the buy dialog with the store's prices; a purchase
 * the store completes is refused by the app's own signature check, and so is its restore and a
 * buy started by a deeplink. The issue stays unpaid throughout.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	@Rule
	public final StartedApp app = new StartedApp();

	@Test
	public void storePurchasesStayUnpaid() throws Exception {
		IInAppBillingService.Stub store = Screen.installStore();
		// The single-issue SKU ends in today's date in the yyyy_MM_dd pattern, so it names the
		// issue of the day the test runs.
		String issueSku = "levz.issue.lvz." + new SimpleDateFormat("yyyy_MM_dd").format(new java.util.Date());
		// The assertion below expects the offered 1990000 to appear on the single-issue button as
		// 1,99.
		store.offer(issueSku, "inapp", 1990000);
		store.offer("levz.abo.30", "subs", 29990000);
		MainActivity activity = app.onboarded().start();
		PdfDocument issue = App.getInstance().getState().getCatalog().getIssue(101).getLatestDocument();
		ShadowActivity screen = shadowOf(activity);

		Screen.tap(activity.findViewById(R.id.kiosk_mainItem).findViewById(R.id.issue_buyButton));
		DialogFragment buy = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("bigPopup");
		Button single = buy.getView().findViewById(R.id.buy_singleIssueButton);
		Button abo30 = buy.getView().findViewById(R.id.buy_abo30Button);
		// The price text is read only after both buttons have become enabled.
		StartedApp.await(() -> single.isEnabled() && abo30.isEnabled());
		assertTrue(single.getText().toString().contains("1,99"));

		Screen.tap(single);
		// The tap makes the activity start the store's purchase screen through an IntentSender,
		// and that request's code is reused so that onActivityResult routes the result back.
		ShadowActivity.IntentSenderRequest purchaseScreen = screen.getLastIntentSenderRequest();
		((P4PActivity) activity).onActivityResult(purchaseScreen.requestCode, Activity.RESULT_OK, store.completePurchase());
		// After the refused purchase the single button is enabled again, and the buy dialog is
		// still added.
		StartedApp.await(() -> single.isEnabled());
		assertTrue(buy.isAdded());
		assertFalse(App.getInstance().getPurchaseStore().isEntitled(issue));

		// The store reports the purchase again on a restore; the signature check refuses it again.
		activity.openMenuWith(false, null);
		Screen.tap(activity.findViewById(R.id.menu_restoreBtn));
		StartedApp.await(() -> Screen.dialogText().contains(activity.getString(R.string.abo_restore_comlpeted)));
		// An empty getAllRecords shows that the restore stored nothing at all, not only that this
		// issue is unentitled.
		assertEquals(0, App.getInstance().getPurchaseStore().getAllRecords().size());

		app.controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("obnomex://engine/buy/101/levz.abo.30"))).resume();
		// The deeplink has started a purchase once a new sender request replaces the earlier one,
		// and its result is then delivered with the fixed request code 8119.
		StartedApp.await(() -> screen.getLastIntentSenderRequest() != purchaseScreen);
		((P4PActivity) activity).onActivityResult(8119, Activity.RESULT_OK, store.completePurchase());
		// Idling the main looper runs the queued work before the record count and entitlement are
		// checked.
		ShadowLooper.idleMainLooper();
		assertEquals(0, App.getInstance().getPurchaseStore().getAllRecords().size());
		assertFalse(App.getInstance().getPurchaseStore().isEntitled(issue));
	}
}
