/*
 * Walks one user through repeated sign-in and sign-out against a subscription seeded into the
 * server's entitlements store before the start. The entitlement of publication 101's newest issue
 * is the observable result. The test starts without onboarding, so the login page is the first
 * screen and the onboarding pages follow only after a successful login. The kiosk and menu buttons
 * toggle one login state, which the kiosk button's label reflects. The last part edits the
 * server's stored accounts and config files directly and reloads the app state.
 */
package com.obnomex.p4p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.branetra.epaper.levz.R;
import com.branetra.epaper.levz.start.StartedApp;
import com.obnomex.epaper.MainActivity;
import com.obnomex.p4p.model.PdfDocument;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 15, publisher login: the first start's login page links the forgotten-password page, and an
 * empty form and a wrong password get the app's message; the user's password signs in, the issues
 * of the user's subscription open and the kiosk offers logout, which signs out again. The menu's
 * login and logout do the same. A login whose subscription has ended is dropped when the next
 * start checks it again.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	@Rule
	public final StartedApp app = new StartedApp();

	@Test
	public void loginGrantsTheSubscriptionUntilLogout() throws Exception {
		// The subscription starts two days before today and runs 30 days, so it is current on
		// whatever day the test runs; the same string is later removed verbatim from
		// accounts.json, so the two must stay identical.
		String subscription = "{\"username\": \"leser@example.invalid\", \"publicationId\": 101, \"productId\": \"levz.abo.30\", "
				+ "\"start\": \"" + LocalDate.now().minusDays(2) + "\", \"days\": 30}";
		Screen.addToStore(app.data, "entitlements", subscription);
		// Unlike the other tests, this calls start() without onboarded(), which leaves the
		// first-start login page on screen.
		MainActivity activity = app.start();
		String invalid = activity.getString(R.string.login_invalid);

		Screen.tap(activity.findViewById(R.id.login_remindBtn));
		DialogFragment page = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("bigPopup");
		assertTrue(page.getArguments().getString("extraUrl").endsWith("/html/lostPassword.html"));
		page.dismiss();
		// Tapping login with both fields empty must give login_invalid, the same message as the
		// wrong password below.
		Screen.tap(activity.findViewById(R.id.login_loginBtn));
		Screen.answer(invalid, activity.getString(R.string.ok));
		// This password and the accepted one differ only in the case of the first letter, so the
		// check is case-sensitive.
		signIn(activity, "leser@example.invalid", "lesen2026");
		Screen.answer(invalid, activity.getString(R.string.ok));
		signIn(activity, "leser@example.invalid", "Lesen2026");
		Screen.answer(activity.getString(R.string.login_success), activity.getString(R.string.ok));
		// At most five taps on next; the loop stops as soon as the onboarding fragment is gone,
		// and the assertion below fails if five taps were not enough.
		for (int step = 0; step < 5 && activity.getSupportFragmentManager().findFragmentByTag("onboardingFragment") != null; step++) {
			Screen.tap(activity.findViewById(R.id.onboarding_nextBtn));
		}
		assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("onboardingFragment"));

		PdfDocument issue = App.getInstance().getState().getCatalog().getIssue(101).getLatestDocument();
		TextView kioskLogin = activity.findViewById(R.id.kiosk_loginButton);
		assertEquals(activity.getString(R.string.kiosk_logout_button), kioskLogin.getText().toString());
		assertTrue(App.getInstance().getPurchaseStore().isEntitled(issue));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.kiosk_mainItem).findViewById(R.id.issue_downloadButton).getVisibility());

		// While signed in, the same kiosk button signs out after the ja answer, and the label's
		// return to the login text is awaited rather than checked at once.
		Screen.tap(kioskLogin);
		Screen.answer(activity.getString(R.string.logout_question), activity.getString(R.string.ja));
		StartedApp.await(() -> kioskLogin.getText().toString().equals(activity.getString(R.string.kiosk_login_button)));
		assertFalse(App.getInstance().getPurchaseStore().isEntitled(issue));

		// While signed out, the menu's login button opens the login form; while signed in, it asks
		// the logout question, as the next steps show.
		activity.openMenuWith(false, null);
		Screen.tap(activity.findViewById(R.id.menu_loginBtn));
		signIn(activity, "leser@example.invalid", "Lesen2026");
		Screen.answer(activity.getString(R.string.login_success), activity.getString(R.string.ok));
		assertEquals(activity.getString(R.string.kiosk_logout_button), kioskLogin.getText().toString());
		activity.openMenuWith(false, null);
		Screen.tap(activity.findViewById(R.id.menu_loginBtn));
		Screen.answer(activity.getString(R.string.logout_question), activity.getString(R.string.ja));
		StartedApp.await(() -> kioskLogin.getText().toString().equals(activity.getString(R.string.kiosk_login_button)));
		assertFalse(App.getInstance().getPurchaseStore().isEntitled(issue));

		// The subscription ends; with the config's check interval of 0 hours the next start checks
		// the login again, and it is dropped.
		activity.openMenuWith(false, null);
		Screen.tap(activity.findViewById(R.id.menu_loginBtn));
		signIn(activity, "leser@example.invalid", "Lesen2026");
		StartedApp.await(() -> kioskLogin.getText().toString().equals(activity.getString(R.string.kiosk_logout_button)));
		// Both files sit in the rule's data directory. The new parameters are inserted right after
		// the opening brace of parameters, so the existing entries stay in place.
		Path store = app.data.resolve("accounts.json"), config = app.data.resolve("companies.json");
		Files.writeString(store, Files.readString(store).replace(subscription, ""));
		Files.writeString(config, Files.readString(config).replace("\"parameters\": {", "\"parameters\": {\"SSO_CHECK_ISSUE\": \"0\", \"SSO_UPDATE\": \"0\","));
		// checkAppState(true) reloads the state as a later start would, and the label's return to
		// the login text shows that the login was dropped.
		App.getInstance().checkAppState(true);
		StartedApp.await(() -> kioskLogin.getText().toString().equals(activity.getString(R.string.kiosk_login_button)));
		assertFalse(App.getInstance().getPurchaseStore().isEntitled(issue));
	}

	private static void signIn(MainActivity activity, String user, String password) {
		Screen.type(activity.findViewById(R.id.login_loginEditText), user);
		Screen.type(activity.findViewById(R.id.login_passwordEditText), password);
		Screen.tap(activity.findViewById(R.id.login_loginBtn));
	}
}
