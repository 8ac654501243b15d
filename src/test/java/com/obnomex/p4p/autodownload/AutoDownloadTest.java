package com.obnomex.p4p.autodownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import com.branetra.epaper.levz.GCMIntentService;
import com.branetra.epaper.levz.LVZApp;
import com.branetra.epaper.levz.R;
import com.branetra.epaper.levz.start.StartedApp;
import com.obnomex.epaper.MainActivity;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.DeviceIdentity;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.pushlib.PushService;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import server.StandInState;

/**
 * Job 10, auto-download, in an app that switches it on (LVZ leaves it off): the menu's switch
 * subscribes the auto-download channel at the stand-in; a download push is consumed without a
 * notification and runs the service, which reloads the state, resolves the edition's latest issue and
 * reports the result (the unpaid device has no access to it); switched off, such a push starts nothing;
 * switched on again, the channel is subscribed again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AutoDownloadTest.AutoDownloadApp.class)
public class AutoDownloadTest {
	/** LVZApp with auto-download on, as a subclass switches it on. */
	public static class AutoDownloadApp extends LVZApp {
		@Override
		public boolean isAutoDownloadActive() {
			return true;
		}

		@Override
		public String getPushAppId() {
			// Must match the channel id the test passes to channelSubscribed; change both
			// together.
			return "3017";
		}
	}

	@Rule
	public final StartedApp app = new StartedApp();

	@Test
	public void downloadPushRunsTheServiceWhileSwitchedOn() throws Exception {
		MainActivity main = app.onboarded().start();
		Application context = RuntimeEnvironment.getApplication();
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Set before any push, so the device reports a connected Wi-Fi network when the service
		// runs.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		String udid = DeviceIdentity.getInstance().getDeviceKey();

		main.openMenu(false);
		ShadowLooper.idleMainLooper();
		View entry = main.findViewById(R.id.menu_autoDownloadBtn);
		assertEquals(View.VISIBLE, entry.getVisibility());
		entry.performClick();
		ShadowLooper.idleMainLooper();
		SwitchCompat autoDownload = main.findViewById(R.id.autodownload_switch);
		// The switch starts unchecked, so the first click turns it on and later clicks alternate
		// off and on.
		assertFalse(autoDownload.isChecked());
		autoDownload.performClick();
		StartedApp.await(() -> StandInState.channelSubscribed(app.server, udid, "3017"));

		push(context);
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		// getNextStartedService removes the queued intent; Robolectric does not run it, so the
		// next line builds the service with it and calls startCommand.
		Intent start = shadowOf(context).getNextStartedService();
		assertEquals("com.obnomex.p4p.AutoDownloadService.RUN_INIT", start.getAction());
		Robolectric.buildService(AutoDownloadService.class, start).create().startCommand(0, 1);
		assertEquals(context.getString(R.string.autoDownloadNotifyInitializing), text(notifications));
		// Issue 102 is the place id the push lists, and the expected failure text embeds its
		// latest document's release date as dd.MM.yyyy.
		PdfDocument latest = App.getInstance().getState().getCatalog().getIssue(102).getLatestDocument();
		String failed = context.getString(R.string.autoDownloadNotifyDownloadFailed,
				new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(latest.getReleaseDate()));
		StartedApp.await(() -> failed.equals(text(notifications)));

		autoDownload.performClick();
		StartedApp.await(() -> !StandInState.channelSubscribed(app.server, udid, "3017"));
		// Taking the DISABLE start off the queue leaves it empty, so the null check below sees
		// only what the next push starts.
		assertEquals("com.obnomex.p4p.AutoDownloadService.DISABLE", shadowOf(context).getNextStartedService().getAction());
		push(context);
		assertNull(shadowOf(context).getNextStartedService());
		autoDownload.performClick();
		StartedApp.await(() -> StandInState.channelSubscribed(app.server, udid, "3017"));
	}

	/** A download push for the supplement's edition, handed to the messaging service. */
	private static void push(Application context) {
		Intent push = new Intent(context, GCMIntentService.class);
		// The extra keys, including "acction", are used as they stand; the download action lists
		// place id 102.
		push.putExtra("from", AppConfig.instance.userAgentCache);
		push.putExtra("apps", "{\"alert\":\"Neue Beilage\",\"content-available\":1}");
		push.putExtra("acction", "{\"download\":{\"pdfPlaceIds\":[102]}}");
		Robolectric.buildService(GCMIntentService.class, push).create().startCommand(0, 1);
	}

	private static String text(NotificationManager notifications) {
		Notification n = shadowOf(notifications).getNotification(PushService.defaultNotificationId);
		// Null while nothing is posted under that id, so the await above keeps polling until the
		// text appears.
		return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}
}
