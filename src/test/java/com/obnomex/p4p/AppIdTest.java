package com.obnomex.p4p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.branetra.epaper.levz.R;
import com.branetra.epaper.levz.start.StartedApp;
import com.obnomex.epaper.MainActivity;
import com.obnomex.p4p.model.PdfDocument;

import java.time.LocalDate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 15, App-ID: the menu's App-ID page refuses a short and an unknown App-ID, registers the
 * device under a user's App-ID (which brings that user's subscription along) and mails it, then
 * unregisters this device, and after a new registration all devices.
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
		PdfDocument issue = App.getInstance().getState().getCatalog().getIssue(101).getLatestDocument();
		activity.openMenuWith(false, null);
		Screen.tap(activity.findViewById(R.id.menu_appIdBtn));
		TextView shown = activity.findViewById(R.id.appid_appIdTextView);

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
		Screen.tap(activity.findViewById(R.id.appid_sendEmailButton));
		assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains("LVZ-3HX8-5T1W"));

		Screen.tap(activity.findViewById(R.id.appid_unregisterButton));
		Screen.answer(activity.getString(R.string.settAppIdSureUnregisterDevice), activity.getString(R.string.yes));
		Screen.answer(activity.getString(R.string.settAppIdUnregisterDeviceSuccess), activity.getString(R.string.ok));
		assertEquals(null, DeviceIdentity.getInstance().getStoredToken());
		assertEquals("", shown.getText().toString());

		register(activity, "LVZ-3HX8-5T1W");
		Screen.answer(activity.getString(R.string.settAppIdDeviceRegisterSuccess), activity.getString(R.string.ok));
		Screen.tap(activity.findViewById(R.id.appid_unregisterAllButton));
		Screen.answer(activity.getString(R.string.settAppIdSureUnregisterAllDevices), activity.getString(R.string.yes));
		Screen.answer(activity.getString(R.string.settAppIdUnregisterAllDevicesSuccess), activity.getString(R.string.ok));
		// The App-ID is no longer registered for any device, so a second request is refused.
		Screen.tap(activity.findViewById(R.id.appid_unregisterAllButton));
		Screen.answer(activity.getString(R.string.settAppIdSureUnregisterAllDevices), activity.getString(R.string.yes));
		StartedApp.await(() -> Screen.dialogText().contains(activity.getString(R.string.settAppIdUnregisterAllDevicesFailed)));
	}

	private static void register(MainActivity activity, String appId) {
		Screen.type(activity.findViewById(R.id.appid_editText), appId);
		Screen.tap(activity.findViewById(R.id.appid_registerButton));
	}
}
