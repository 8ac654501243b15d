package com.obnomex.p4p;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.branetra.epaper.levz.start.StartedApp;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * What the account tests do on the screen as a user, the store they buy in, and the entries they
 * add to the backend stand-in's store.
 */
final class Screen {

	private Screen() {
	}

	/**
	 * Installs the billing stand-in as the device's store, bound when the app asks for Play billing.
	 * It offers nothing until the test offers a product.
	 */
	static IInAppBillingService.Stub installStore() {
		Application app = RuntimeEnvironment.getApplication();
		IInAppBillingService.Stub store = new IInAppBillingService.Stub(app);
		Intent bind = new Intent(AppConfig2.AppConstants.PAYMENT_ACTION).setPackage(AppConfig2.AppConstants.PLAY_SERVICE_PACKAGE);
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = AppConfig2.AppConstants.PLAY_SERVICE_PACKAGE;
		info.serviceInfo.name = "InAppBillingService";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), store);
		return store;
	}

	/** Adds the entry (JSON) to a list of the backend stand-in's store, its copy of accounts.json. */
	static void addToStore(Path data, String list, String entry) throws IOException {
		Path store = data.resolve("accounts.json");
		String text = Files.readString(store).replace("\"" + list + "\": []", "\"" + list + "\": [" + entry + "]");
		Files.writeString(store, text.contains(entry) ? text : text.replace("\"" + list + "\": [", "\"" + list + "\": [" + entry + ", "));
	}

	/** Taps the view and lets the main thread run what it posted. */
	static void tap(View view) {
		view.performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Types the text into the field. */
	static void type(View field, String text) {
		((TextView) field).setText(text);
	}

	/** The texts of the dialogs showing, the one shown last first. */
	static String dialogText() {
		ShadowLooper.idleMainLooper();
		StringBuilder texts = new StringBuilder();
		for (Dialog dialog : showing()) {
			texts.append(text(dialog));
		}
		return texts.toString();
	}

	/**
	 * Waits for the dialog that shows the message, for up to a minute, and presses its button with
	 * the label.
	 */
	static void answer(String message, String label) throws InterruptedException {
		StartedApp.await(() -> dialogWith(message) != null);
		tap(find(dialogWith(message).getWindow().getDecorView(), label));
	}

	private static Dialog dialogWith(String message) {
		for (Dialog dialog : showing()) {
			if (text(dialog).contains(message)) {
				return dialog;
			}
		}
		return null;
	}

	private static String text(Dialog dialog) {
		StringBuilder texts = new StringBuilder();
		collect(dialog.getWindow().getDecorView(), texts);
		return texts.toString();
	}

	private static List<Dialog> showing() {
		List<Dialog> dialogs = new ArrayList<>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				dialogs.add(0, dialog);
			}
		}
		return dialogs;
	}

	private static void collect(View view, StringBuilder texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			texts.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	private static View find(View view, String text) {
		if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
