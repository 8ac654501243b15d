package com.obnomex.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.branetra.epaper.levz.R;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.branetra.epaper.levz.start.StartedApp;
import com.obnomex.epaper.menu.LoginFragment;
import com.obnomex.epaper.menu.RegionsFragment;
import com.obnomex.epaper.onboarding.OnboardingFragment;
import com.obnomex.epaper.onboarding.OnboardingLoginFragment;
import com.obnomex.epaper.onboarding.OnboardingPushFragment;
import com.obnomex.epaper.onboarding.OnboardingRegionsFragment;
import com.obnomex.epaper.onboarding.OnboardingTutorialFragment;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.ProductGroup;
import com.obnomex.p4p.tmgs.TopicMonitorFragment;

import de.infonline.lib.IOLSession;
import de.infonline.lib.IOLSessionType;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Jobs 2 and 3, the main screen: the first start walks through the onboarding (login, the two
 * editions of the stand-in's data without its supplement group, push, tutorial) to the kiosk of the
 * chosen edition's latest issue, then asks the tracking question once; the kiosk's edition button
 * and calendar change the issue; the tabs, the news button and the menu button open their screens;
 * a recreated activity keeps its tab.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class MainScreenTest {
	@Rule
	public final StartedApp app = new StartedApp();

	@Test
	public void onboardingLeadsToTheChosenEditionsKioskAndTheTabsOpenTheirScreens() throws Exception {
		MainActivity activity = app.start();
		ProductGroup city = App.getInstance().getState().getCatalog().getIssue(101);
		ProductGroup land = App.getInstance().getState().getCatalog().getIssue(105);

		// The tracking question waits for the onboarding.
		assertEquals(0, alerts());
		OnboardingFragment onboarding = (OnboardingFragment) activity.getSupportFragmentManager().findFragmentByTag("onboardingFragment");
		assertTrue(onboarding.getCurrentFragment() instanceof OnboardingLoginFragment);
		tap(activity.findViewById(R.id.onboarding_nextBtn));
		assertTrue(onboarding.getCurrentFragment() instanceof OnboardingRegionsFragment);
		pick(onboarding.getView().findViewById(R.id.region_recyclerView), "Tageszeitung Land");
		tap(activity.findViewById(R.id.onboarding_nextBtn));
		assertTrue(onboarding.getCurrentFragment() instanceof OnboardingPushFragment);
		tap(activity.findViewById(R.id.onboarding_nextBtn));
		assertTrue(onboarding.getCurrentFragment() instanceof OnboardingTutorialFragment);
		WebView tutorial = onboarding.getCurrentFragment().getView().findViewById(R.id.webview_ContentWebView);
		assertEquals(App.getInstance().getState().getConfig().getTutorialConfig().getUrl(), shadowOf(tutorial).getLastLoadedUrl());
		tap(activity.findViewById(R.id.onboarding_nextBtn));
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("onboardingFragment"));
		assertTrue(App.getPrefs().getBoolean("prefOnboardingShowed", false));

		// The tracking consent follows the onboarding, once.
		assertEquals(1, alerts());
		AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
		tap(consent.getButton(AlertDialog.BUTTON_NEGATIVE));
		assertFalse(BaseApp.getInstance().getTracker().isTrackingEnabled());
		assertFalse(BaseApp.getInstance().getTracker().isTrackingMessagePending());

		assertKiosk(activity, land.getLatestDocument());
		assertEquals("infonline_offer_lvz_land", offer());
		// The brochure widget and the bottom ad are requested; the ad stand-in has none.
		View kiosk = activity.getCurrentFragment().getView();
		assertTrue(shadowOf((WebView) kiosk.findViewById(R.id.wvBrochureWidget)).getLastLoadedUrl().startsWith("http://127.0.0.1:8765/sollazo/brochure/widget"));
		assertTrue(((ViewGroup) kiosk.findViewById(R.id.kiosk_adViewContainer)).getChildAt(0) instanceof PublisherAdView);
		assertEquals(View.GONE, kiosk.findViewById(R.id.kiosk_bottomLayout).getVisibility());

		// Another edition through the kiosk's button and the menu's edition page.
		tap(activity.findViewById(R.id.kiosk_regionButton));
		frame(activity);
		assertTrue(activity.isMenuOpen());
		assertTrue(activity.getMenuFragment().getCurrentFragment() instanceof RegionsFragment);
		pick(activity.getMenuFragment().getView().findViewById(R.id.region_recyclerView), "Tageszeitung");
		frame(activity);
		assertFalse(activity.isMenuOpen());
		assertFalse(activity.isFinishing());
		assertKiosk(activity, city.getLatestDocument());
		assertEquals("infonline_offer_lvz", offer());

		// The kiosk's login button opens the login page of the menu; back closes the menu.
		tap(activity.findViewById(R.id.kiosk_loginButton));
		frame(activity);
		assertTrue(activity.getMenuFragment().getCurrentFragment() instanceof LoginFragment);
		activity.onBackPressed();
		frame(activity);
		assertFalse(activity.isMenuOpen());

		// An older issue from the calendar.
		tap(activity.findViewById(R.id.kiosk_mainCover_dateButton));
		ListView dates = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.kiosk_calendar_listView);
		assertEquals(city.getDocuments().size(), dates.getAdapter().getCount());
		Date older = (Date) dates.getAdapter().getItem(2);
		dates.performItemClick(null, 2, 0);
		ShadowLooper.idleMainLooper();
		assertKiosk(activity, city.findDocumentByDate(older));

		tap(activity.findViewById(R.id.mainTopBar_archiveBtn));
		assertTrue(activity.getCurrentFragment() instanceof ArchiveFragment);
		tap(activity.findViewById(R.id.mainTopBar_themenBtn));
		assertTrue(activity.getCurrentFragment() instanceof TopicMonitorFragment);
		tap(activity.findViewById(R.id.mainTopBar_searchBtn));
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("searchFragment") instanceof HostFragment);
		activity.onBackPressed();
		tap(activity.findViewById(R.id.mainTopBar_newsBtn));
		WebViewFragment news = (WebViewFragment) activity.getSupportFragmentManager().findFragmentByTag("bigPopup");
		assertEquals(BaseApp.getInstance().getEntryPoint(), shadowOf((WebView) news.getView().findViewById(R.id.webview_ContentWebView)).getLastLoadedUrl());
		tap(news.getView().findViewById(R.id.navigation_BackButton));
		tap(activity.findViewById(R.id.mainTopBar_menuBtn));
		frame(activity);
		assertTrue(activity.isMenuOpen());
		assertTrue(activity.getMenuFragment().getView().findViewById(R.id.menu_kioskBtn).isShown());

		// Later, the recreated activity keeps the last tab and shows no onboarding and no question.
		tap(activity.getMenuFragment().getView().findViewById(R.id.menu_archiveBtn));
		activity = app.controller.recreate().get();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertTrue(activity.getCurrentFragment() instanceof ArchiveFragment);
		assertEquals(activity.getString(R.string.archive_tab), ((TextView) activity.findViewById(R.id.mainTopBar_title)).getText().toString());
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("onboardingFragment"));
		assertEquals(1, alerts());
	}

	/** The alert dialogs shown so far. */
	private static long alerts() {
		return ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog instanceof AlertDialog).count();
	}

	/** Draws a frame, as the display does, so that the drawer's slide settles. */
	private static void frame(MainActivity activity) {
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		View root = activity.getWindow().getDecorView();
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	private static void tap(View view) {
		view.performClick();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
	}

	/** In the list of editions, all but the one shown can be picked; taps the named one. */
	private static void pick(RecyclerView list, String name) {
		TextView pick = null;
		int shown = 0;
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView row = (TextView) list.getChildAt(i);
			shown += row.isEnabled() ? 0 : 1;
			pick = row.getText().toString().equals(name) ? row : pick;
		}
		assertEquals(1, shown);
		assertTrue(pick.isEnabled());
		tap(pick);
	}

	private static void assertKiosk(MainActivity activity, PdfDocument issue) {
		assertNotNull(issue);
		assertTrue(activity.getCurrentFragment() instanceof KioskFragment);
		View cover = activity.getCurrentFragment().getView().findViewById(R.id.kiosk_mainItem);
		String date = new SimpleDateFormat(activity.getString(R.string.kiosk_date_format), Locale.getDefault()).format(issue.getReleaseDate());
		assertEquals(date, ((TextView) cover.findViewById(R.id.issue_dateTextView)).getText().toString());
		assertEquals(issue.getGroup().getName(), ((TextView) cover.findViewById(R.id.issue_regionTextView)).getText().toString());
		// The one weekend supplement of both editions that is valid on the issue's day.
		RecyclerView supplements = activity.getCurrentFragment().getView().findViewById(R.id.kiosk_beilageRecyclerView);
		assertEquals(1, supplements.getAdapter().getItemCount());
		assertEquals("Beilage Wochenende", ((TextView) supplements.getChildAt(0).findViewById(R.id.issue_dateTextView)).getText().toString());
	}

	/** The INFOnline session's offer key, as the app hands it to the measurement stand-in. */
	private static String offer() throws Exception {
		Field key = IOLSession.class.getDeclaredField("offerIdentifier");
		key.setAccessible(true);
		return (String) key.get(IOLSession.getSessionForType(IOLSessionType.SZM));
	}
}
