/*
 * Drives the main activity's side menu under Robolectric and checks what each entry does. The test
 * starts an onboarded app with rating preferences written beforehand, closes the start's message
 * popups, then opens each entry with page() and checks the page, the stored setting, the loaded
 * URL or the started intent. After each page, back() returns to the menu and checks that the list
 * is shown again. All helpers read the activity field, so it must be set before any of them runs.
 * Every tap idles the main looper for three seconds so transactions and animations settle before
 * the next check.
 */
package com.obnomex.epaper.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.branetra.epaper.levz.R;
import com.branetra.epaper.levz.start.StartedApp;
import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.CampaignFragment;
import com.obnomex.epaper.MainActivity;
import com.obnomex.epaper.MessageFragment;
import com.obnomex.epaper.PrivacyFragment;
import com.obnomex.epaper.WebViewFragment;
import com.obnomex.epaper.onboarding.OnboardingTutorialFragment;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.AppConfig;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job 22, the menu: each item of the drawer opens its page or runs its action; the auto-delete,
 * store filter and tracking settings are stored where the app reads them; the info pages show the
 * stand-in's pages and synced texts; feedback goes to the config's address; and the rating prompt
 * appears once the app has run for the config's time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class MenuTest {
	/**
	 * Supplies the started activity, the data folder whose texts.json the terms check reads, and
	 * the controller that recreates the activity for the rating check.
	 */
	@Rule
	public final StartedApp app = new StartedApp();

	/**
	 * Set once at start; after the recreate near the end it still points at the old activity, so
	 * the rating dialog is looked up through the controller instead.
	 */
	private MainActivity activity;

	@Test
	public void menuItemsOpenTheirPagesAndTheirSettingsAreStored() throws Exception {
		// This version has run for 10 minutes on the device before, the config's rating time.
		RuntimeEnvironment.getApplication().getSharedPreferences("spPopRatingManager", Context.MODE_PRIVATE).edit()
				.putInt("spAppVersion", 371).putLong("spTimeRunningStart", 10 * 60 * 1000).commit();
		// The rating preferences are committed before this call so the app finds them when it
		// starts.
		activity = app.onboarded().start();
		// Any message popup still open would cover the menu; closeMessages also asserts that none
		// is left.
		closeMessages();
		AppConfig config = App.getInstance().getState().getConfig();

		// The switch turns auto-delete on and one plus tap raises the days; the test expects 31
		// both in App and in the plural label.
		AutoDeleteFragment autoDelete = (AutoDeleteFragment) page(R.id.menu_autoDeleteBtn);
		tap(autoDelete.getView().findViewById(R.id.autodelete_switch));
		tap(autoDelete.getView().findViewById(R.id.autodelete_plusBtn));
		assertTrue(App.getInstance().isAutoDeleteOldIssuesEnabled());
		assertEquals(31, App.getInstance().getAutoDeleteDays());
		assertEquals(activity.getString(R.string.autodelete_value_label_multiple, 31),
				((TextView) autoDelete.getView().findViewById(R.id.autodelete_valueTxt)).getText().toString());
		back();
		StoreFilterFragment storeFilter = (StoreFilterFragment) page(R.id.menu_autoStoreFilterBtn);
		tap(storeFilter.getView().findViewById(R.id.autodownload_switch));
		assertTrue(App.getAppPreferences().getBoolean("prefStoreFilter", false));
		back();
		// Reopening the page shows the switch checked, so the stored preference is read back and
		// not just the earlier view state.
		assertTrue(((CompoundButton) page(R.id.menu_autoStoreFilterBtn).getView().findViewById(R.id.autodownload_switch)).isChecked());
		back();
		assertTrue(page(R.id.menu_pushBtn) instanceof PushSettingsFragment);
		back();
		assertTrue(page(R.id.menu_appIdBtn) instanceof AppIdFragment);
		back();
		assertTrue(page(R.id.menu_loginBtn) instanceof LoginFragment);
		back();
		assertTrue(page(R.id.menu_regionBtn) instanceof RegionsFragment);
		back();
		// Restoring asks the store, whose answer the menu shows.
		page(R.id.menu_restoreBtn);
		// Waits until the restore item is enabled again, then reads the latest dialog; either the
		// completed or the failed text passes, because the store may answer either way.
		StartedApp.await(() -> activity.getMenuFragment().getView().findViewById(R.id.menu_restoreBtn).isEnabled());
		String restored = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
		assertTrue(restored.equals(activity.getString(R.string.abo_restore_comlpeted)) || restored.equals(activity.getString(R.string.abo_restore_failed)));
		// Dismissed so that later dialog lookups do not find this one.
		ShadowDialog.getLatestDialog().dismiss();

		// The privacy page with its tracking switch; terms as synced from filesHTML; the imprint.
		PrivacyFragment privacy = (PrivacyFragment) popup(R.id.menu_datenschutzBtn);
		assertEquals(config.getPrivacyUrl(), shadowOf(web(privacy)).getLastLoadedUrl());
		boolean tracking = BaseApp.getInstance().getTracker().isTrackingEnabled();
		tap(privacy.getView().findViewById(R.id.webview_PrivacySwitch));
		assertEquals(!tracking, BaseApp.getInstance().getTracker().isTrackingEnabled());
		// The default passed here is the old value, so this also fails if nothing was stored under
		// gaEnabled.
		assertEquals(!tracking, App.getPrefs().getBoolean("gaEnabled", tracking));
		close(privacy);
		// The terms page takes its text from the text store, so the test waits until it is loaded
		// before opening the page.
		StartedApp.await(() -> App.getInstance().getTextStore().loadText("termsOfUse") != null);
		String terms = new JSONObject(Files.readString(app.data.resolve("texts.json"))).getString("termsOfUse");
		assertEquals(terms, popup(R.id.menu_agbBtn).getArguments().getString("extraData"));
		close(popup());
		assertEquals(config.getImpressumUrl(), shadowOf(web(popup(R.id.menu_impressumBtn))).getLastLoadedUrl());
		close(popup());
		assertEquals(BaseApp.getInstance().getEntryPoint(), shadowOf(web(popup(R.id.menu_newsBtn))).getLastLoadedUrl());
		close(popup());

		// The mail names the device's screen class, here of a normal screen at xhdpi.
		RuntimeEnvironment.setQualifiers("+xhdpi");
		page(R.id.menu_feedbackBtn);
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		// The first recipient must be the feedback address set for the test.
		assertEquals("leserservice@example.invalid", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("( normal-xhdpi )"));

		page(R.id.menu_tutorialBtn);
		CampaignFragment campaign = (CampaignFragment) activity.getSupportFragmentManager().findFragmentByTag("bigPopup");
		assertTrue(campaign.getCurrentFragment() instanceof OnboardingTutorialFragment);
		assertEquals(config.getTutorialConfig().getUrl(), shadowOf((WebView) campaign.getCurrentFragment().getView().findViewById(R.id.webview_ContentWebView)).getLastLoadedUrl());
		// Back closes the tutorial campaign; three idle seconds let its removal finish before the
		// tag is checked.
		activity.onBackPressed();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("bigPopup") == null);

		// The rating prompt after the next 5 s of use; it keeps its buttons when the activity is
		// created again.
		StartedApp.await(() -> activity.getSupportFragmentManager().findFragmentByTag("startDialog") != null);
		// Recreating the activity tests that the rating dialog fragment survives with its buttons.
		app.controller.recreate();
		ShadowLooper.idleMainLooper();
		// app.controller.get() gives the new activity; the activity field still holds the
		// destroyed one.
		DialogFragment rating = (DialogFragment) app.controller.get().getSupportFragmentManager().findFragmentByTag("startDialog");
		assertEquals(activity.getString(R.string.ratingDialogYes),
				((AlertDialog) rating.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
	}

	/** Taps a menu item, opening the drawer first as the menu button does. */
	private Fragment page(int item) {
		// Opens the drawer only when it is closed, because tapping the menu button again would
		// toggle it shut.
		if (!activity.isMenuOpen()) {
			tap(activity.findViewById(R.id.mainTopBar_menuBtn));
			View root = activity.getWindow().getDecorView();
			// Draws the window once into a throwaway bitmap and idles a second, so the drawer is
			// laid out and settled before its item is tapped.
			root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		}
		tap(activity.getMenuFragment().getView().findViewById(item));
		// Returns the page the menu fragment now shows, which is the list itself for entries that
		// open a popup or start an intent.
		return activity.getMenuFragment().getCurrentFragment();
	}

	/** The menu's back button. */
	private void back() {
		tap(activity.getMenuFragment().getView().findViewById(R.id.menu_backBtn));
		// Each back must land on the menu list, so a page that does not return there fails at this
		// point.
		assertTrue(activity.getMenuFragment().getCurrentFragment() instanceof MenuFragment2);
	}

	private WebViewFragment popup(int item) {
		page(item);
		return popup();
	}

	private WebViewFragment popup() {
		// Every popup opened from the menu sits under the bigPopup tag; the tutorial's
		// CampaignFragment is looked up directly because it is not cast here.
		return (WebViewFragment) activity.getSupportFragmentManager().findFragmentByTag("bigPopup");
	}

	private static WebView web(WebViewFragment popup) {
		return popup.getView().findViewById(R.id.webview_ContentWebView);
	}

	private static void close(WebViewFragment popup) {
		// Also closes message popups, since closeMessages passes MessageFragment instances here.
		tap(popup.getView().findViewById(R.id.navigation_BackButton));
	}

	/** Closes the start's message popups, the top one first. */
	private void closeMessages() {
		// Copied because each close changes the manager's list; reversed so the last added,
		// topmost popup closes first.
		List<Fragment> fragments = new ArrayList<>(activity.getSupportFragmentManager().getFragments());
		Collections.reverse(fragments);
		for (Fragment f : fragments) {
			if (f instanceof MessageFragment) {
				close((MessageFragment) f);
			}
		}
		assertFalse(activity.getSupportFragmentManager().findFragmentByTag("bigPopup") != null);
	}

	private static void tap(View view) {
		view.performClick();
		// Three idle seconds after every click let posted work and fragment transactions complete
		// before the caller checks the result.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
	}
}
