package com.obnomex.p4p.inappmsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.branetra.epaper.levz.R;
import com.branetra.epaper.levz.start.StartedApp;
import com.obnomex.epaper.MainActivity;
import com.obnomex.epaper.MessageFragment;
import com.obnomex.p4p.App;
import com.obnomex.p4p.DeviceIdentity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Job 12, the messages: at the start the stand-in's in-app message (its page stored in the app's
 * files) and the config's hello and update messages show in their popups; the in-app message is
 * confirmed to the stand-in; a later init shows none of them again; the menu's message items show
 * them, and a changed hello text shows once more.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class MessagesTest {
	@Rule
	public final StartedApp app = new StartedApp();

	private MainActivity activity;

	@Test
	public void messagesShowOnceAreConfirmedAndStayInTheMenu() throws Exception {
		activity = app.onboarded().start();
		JSONObject hello = new JSONArray(Files.readString(app.data.resolve("companies.json"))).getJSONObject(0).getJSONObject("helloMessages");
		String page = new JSONArray(Files.readString(app.data.resolve("inappmessages.json"))).getJSONObject(0).getString("html");

		List<Bundle> shown = messages();
		assertEquals(3, shown.size());
		assertEquals(page, Files.readString(new File(Uri.parse(shown.get(0).getString("extraUrl")).getPath()).toPath()));
		assertEquals(hello.getString("hello"), shown.get(1).getString("extraDataPlain"));
		assertEquals(hello.getString("update"), shown.get(2).getString("extraDataPlain"));
		// The hello popup's page shows the whole text.
		assertTrue(page(1).contains(hello.getString("hello")));
		StartedApp.await(() -> InappMessageManager2.getInstance().getMessages().get(0).isSynced());
		assertEquals(0, fetch().length());
		closeMessages();

		// A later init shows nothing new.
		app.initDone = null;
		App.getInstance().checkAppState(true);
		StartedApp.await(() -> app.initDone != null);
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(0, messages().size());

		// The menu still shows them.
		assertEquals(shown.get(0).getString("extraUrl"), menuMessage(R.id.menu_inappMsgBtn).getString("extraUrl"));
		assertEquals(hello.getString("hello"), menuMessage(R.id.menu_helloMsgBtn).getString("extraDataPlain"));
		assertEquals(hello.getString("update"), menuMessage(R.id.menu_updateMsgBtn).getString("extraDataPlain"));

		// A changed hello text is new again.
		Path companies = app.data.resolve("companies.json");
		Files.writeString(companies, Files.readString(companies).replace(hello.getString("hello"), "Heute neu: das Wochenend-Magazin."));
		app.initDone = null;
		App.getInstance().checkAppState(true);
		StartedApp.await(() -> app.initDone != null);
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(1, messages().size());
		assertEquals("Heute neu: das Wochenend-Magazin.", messages().get(0).getString("extraDataPlain"));
	}

	/** The messages the stand-in lists for this device. */
	private static JSONArray fetch() throws Exception {
		Request request = new Request.Builder().url("http://127.0.0.1:8765/msg/inappmsg/get")
				.post(new FormBody.Builder().add("udid", DeviceIdentity.getInstance().getDeviceKey()).build()).build();
		try (Response response = new OkHttpClient().newCall(request).execute()) {
			return new JSONArray(response.body().string()).getJSONObject(0).getJSONArray("messages");
		}
	}

	/** The arguments of the message popups shown, in their order. */
	private List<Bundle> messages() {
		List<Bundle> result = new ArrayList<>();
		for (Fragment f : popups()) {
			result.add(f.getArguments());
		}
		return result;
	}

	/** The message popups shown, in their order. */
	private List<Fragment> popups() {
		List<Fragment> result = new ArrayList<>();
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof MessageFragment) {
				result.add(f);
			}
		}
		return result;
	}

	/** The text that a message popup's page shows; data given to loadData is a data: URL, which ends at its first '#'. */
	private String page(int index) {
		ShadowWebView web = shadowOf((WebView) popups().get(index).getView().findViewById(R.id.webview_ContentWebView));
		return web.getLastLoadDataWithBaseURL() != null ? web.getLastLoadDataWithBaseURL().data : web.getLastLoadData().data.split("#")[0];
	}

	/** The popup a message item of the menu opens; it is closed again. */
	private Bundle menuMessage(int item) {
		if (!activity.isMenuOpen()) {
			activity.findViewById(R.id.mainTopBar_menuBtn).performClick();
			ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
			View root = activity.getWindow().getDecorView();
			root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		}
		View button = activity.getMenuFragment().getView().findViewById(item);
		assertTrue(button.isShown() && button.isEnabled());
		button.performClick();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		List<Bundle> shown = messages();
		assertEquals(1, shown.size());
		closeMessages();
		return shown.get(0);
	}

	/** Closes the message popups, the top one first. */
	private void closeMessages() {
		List<Fragment> fragments = popups();
		Collections.reverse(fragments);
		for (Fragment f : fragments) {
			f.getView().findViewById(R.id.navigation_BackButton).performClick();
			ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		}
		assertEquals(0, messages().size());
	}
}
