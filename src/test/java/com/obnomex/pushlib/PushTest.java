package com.obnomex.pushlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.widget.SwitchCompat;

import com.branetra.epaper.levz.GCMIntentService;
import com.branetra.epaper.levz.R;
import com.branetra.epaper.levz.start.StartedApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.obnomex.epaper.MainActivity;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.DeviceIdentity;
import com.obnomex.util.HttpClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import server.StandInState;

/**
 * Jobs 11, push: from the start the device registers its token and switches its push state on at the
 * stand-in, and a later init keeps its push manager; the push settings page reads and changes the edition channel and the "news" flag there; a
 * push handed to the messaging service shows nothing while the app is in front, and in the background its notification, opens MainActivity on tap and has its
 * receipt confirmed.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private static final String BASE = "http://127.0.0.1:8765";

	@Rule
	public final StartedApp app = new StartedApp();

	@Test
	public void tokenSettingsAndPushFromTheStart() throws Exception {
		MainActivity main = app.onboarded().start();
		String appId = AppConfig.instance.getDefaultName();
		String udid = DeviceIdentity.getInstance().getDeviceKey();
		String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
		StartedApp.await(() -> token.equals(StandInState.pushToken(app.server, appId)));
		StartedApp.await(() -> get("/mobile/push?opcode=getpushstate&appid=" + appId).contains("\"state\":\"true\""));
		StartedApp.await(() -> StandInState.channelSubscribed(app.server, udid, "3016"));
		DirectPushManager pushManager = DirectPushManager.getInstance();
		app.initDone = null;
		App.getInstance().checkAppState(true);
		StartedApp.await(() -> app.initDone != null);
		ShadowLooper.idleMainLooper();
		assertSame(pushManager, DirectPushManager.getInstance());

		// The push settings page from the menu: both switches as the stand-in has them, then both off.
		main.openMenu(false);
		ShadowLooper.idleMainLooper();
		main.findViewById(R.id.menu_pushBtn).performClick();
		ShadowLooper.idleMainLooper();
		SwitchCompat edition = main.findViewById(R.id.push_pdfswitch);
		SwitchCompat news = main.findViewById(R.id.push_p4pswitch);
		StartedApp.await(() -> news.isEnabled());
		assertTrue(edition.isChecked());
		assertTrue(news.isChecked());
		edition.performClick();
		news.performClick();
		StartedApp.await(() -> get("/channels?udid=" + udid).contains("\"inapp\":0"));
		main.findViewById(R.id.menu_backBtn).performClick();
		StartedApp.await(() -> !StandInState.channelSubscribed(app.server, udid, "3016"));

		// A push through the messaging service: none while the app is in front; in the background
		// its notification, the tap, the receipt.
		Application context = RuntimeEnvironment.getApplication();
		Intent push = new Intent(context, GCMIntentService.class);
		push.putExtra("from", AppConfig.instance.userAgentCache);
		push.putExtra("message", "Die neue Ausgabe ist da");
		push.putExtra("acction", "{\"trackId\":\"t-17\",\"deeplink\":\"obnomex://engine/redeem/NEU\"}");
		Robolectric.buildService(GCMIntentService.class, push).create().startCommand(0, 1);
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(notifications).getNotification(PushService.alternateNotificationId));
		app.controller.pause().stop();
		ShadowLooper.idleMainLooper();
		Robolectric.buildService(GCMIntentService.class, push).create().startCommand(0, 1);
		Notification n = shadowOf(notifications).getNotification(PushService.alternateNotificationId);
		assertNotNull(n);
		assertEquals("my_channel_01", n.getChannelId());
		assertEquals(context.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Die neue Ausgabe ist da", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		n.contentIntent.send();
		Intent launch = shadowOf(context).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		assertEquals(Uri.parse("obnomex://engine/redeem/NEU"), launch.getData());
		assertFalse(StandInState.receiptConfirmed(app.server, udid, "t-17"));
		Robolectric.buildActivity(MainActivity.class, launch).setup();
		StartedApp.await(() -> StandInState.receiptConfirmed(app.server, udid, "t-17"));
	}

	private static String get(String path) {
		String body = HttpClient.get(BASE + path).getResult();
		return body == null ? "" : body;
	}
}
