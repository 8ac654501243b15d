package com.obnomex.p4p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.branetra.epaper.levz.R;
import com.branetra.epaper.levz.start.StartedApp;
import com.obnomex.epaper.MainActivity;
import com.obnomex.p4p.model.PdfDocument;

import java.time.LocalDate;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job 15, App-ID: the start gives a new device an App-ID of its own, which the menu's App-ID page
 * shows. The page refuses a short and an unknown App-ID, registers the device under a user's App-ID
 * (which brings that user's subscription along, and which a later init keeps) and mails it, then
 * unregisters this device, which the next init gives its own App-ID again, and after a new
 * registration unregisters all devices.
 */
@RunWith(RobolectricTestRunner.class)
public class AppIdTest {
	@Rule
	public final StartedApp app = new StartedApp();

	@Test
	public void appIdRegistersAndUnregistersTheDevice() throws Exception {
		Screen.addToStore(app.data, "entitlements", "{\"username\": \"abonnent@example.invalid\", \"publicationId\": 101, \"productId\": \"levz.abo.30\", "
				+ "\"start\": \"" + LocalDate.now().minusDays(2) + "\", \"days\": 30}");
		MainActivity activity = app.onboarded().start();
		String own = DeviceIdentity.getInstance().getStoredToken();
		assertTrue(own.matches("LVZ-\\w{4}-\\w{4}"));
		PdfDocument issue = App.getInstance().getState().getCatalog().getIssue(101).getLatestDocument();
		activity.openMenuWith(false, null);
		Screen.tap(activity.findViewById(R.id.menu_appIdBtn));
		TextView shown = activity.findViewById(R.id.appid_appIdTextView);
		assertEquals(own, shown.getText().toString());

		register(activity, "LVZ-7Q4K");
		Screen.answer(activity.getString(R.string.settAppIdEnterIdTooShort), activity.getString(R.string.ok));
		register(activity, "LVZ-0000-0000");
		Screen.answer(activity.getString(R.string.settAppIdDeviceRegisterFailed), activity.getString(R.string.ok));
		assertFalse(App.getInstance().getPurchaseStore().isEntitled(issue));

		register(activity, "LVZ-3HX8-5T1W");
		Screen.answer(activity.getString(R.string.settAppIdDeviceRegisterSuccess), activity.getString(R.string.ok));
		assertEquals("LVZ-3HX8-5T1W", shown.getText().toString());
		assertEquals("LVZ-3HX8-5T1W", DeviceIdentity.getInstance().getStoredToken());
		assertTrue(App.getInstance().getPurchaseStore().isEntitled(issue));
		reinit();
		assertEquals("LVZ-3HX8-5T1W", DeviceIdentity.getInstance().getStoredToken());
		Screen.tap(activity.findViewById(R.id.appid_sendEmailButton));
		assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains("LVZ-3HX8-5T1W"));

		Screen.tap(activity.findViewById(R.id.appid_unregisterButton));
		Screen.answer(activity.getString(R.string.settAppIdSureUnregisterDevice), activity.getString(R.string.yes));
		Screen.answer(activity.getString(R.string.settAppIdUnregisterDeviceSuccess), activity.getString(R.string.ok));
		assertEquals(null, DeviceIdentity.getInstance().getStoredToken());
		assertEquals("", shown.getText().toString());
		reinit();
		assertEquals(own, DeviceIdentity.getInstance().getStoredToken());

		register(activity, "LVZ-3HX8-5T1W");
		Screen.answer(activity.getString(R.string.settAppIdDeviceRegisterSuccess), activity.getString(R.string.ok));
		Screen.tap(activity.findViewById(R.id.appid_unregisterAllButton));
		Screen.answer(activity.getString(R.string.settAppIdSureUnregisterAllDevices), activity.getString(R.string.yes));
		Screen.answer(activity.getString(R.string.settAppIdUnregisterAllDevicesSuccess), activity.getString(R.string.ok));
		// The App-ID is no longer registered for any device, so a second request is refused.
		Screen.tap(activity.findViewById(R.id.appid_unregisterAllButton));
		Screen.answer(activity.getString(R.string.settAppIdSureUnregisterAllDevices), activity.getString(R.string.yes));
		StartedApp.await(() -> Screen.dialogText().contains(activity.getString(R.string.settAppIdUnregisterAllDevicesFailed)));
		Screen.answer(activity.getString(R.string.settAppIdUnregisterAllDevicesFailed), activity.getString(R.string.ok));

		// The page is left before the server's answer comes, which then finds it gone and shows
		// nothing.
		View progress = activity.findViewById(R.id.appid_progressView);
		Screen.type(activity.findViewById(R.id.appid_editText), "LVZ-7Q4K-2M9P");
		activity.findViewById(R.id.appid_registerButton).performClick();
		activity.findViewById(R.id.menu_backBtn).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		StartedApp.await(() -> progress.getVisibility() == View.INVISIBLE);
		assertEquals("LVZ-7Q4K-2M9P", DeviceIdentity.getInstance().getStoredToken());
		assertFalse(Screen.dialogText().contains(activity.getString(R.string.settAppIdDeviceRegisterSuccess)));
	}

	/** The app's state is loaded again, as at a later start, until the init is done. */
	private void reinit() throws InterruptedException {
		app.initDone = null;
		App.getInstance().refreshAppState();
		StartedApp.await(() -> app.initDone != null);
	}

	private static void register(MainActivity activity, String appId) {
		Screen.type(activity.findViewById(R.id.appid_editText), appId);
		Screen.tap(activity.findViewById(R.id.appid_registerButton));
	}
}
