package com.obnomex.p4p.tmgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.branetra.epaper.levz.R;
import com.branetra.epaper.levz.start.StartedApp;
import com.obnomex.epaper.BuyFragment;
import com.obnomex.epaper.MainActivity;
import com.obnomex.epaper.reader.MOLPdfReaderActivity;
import com.obnomex.epaper.reader.ReaderTest;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/**
 * Job 17, search and topic monitor, from the start: a phrase finds the stand-in's articles that hold it and
 * no others, grouped by issue date; an empty phrase starts no search; the date filter narrows the hits; a hit
 * without access opens the buy offer of its issue, one in a downloaded issue the reader at its article; the
 * topic monitor adds a topic from the search, lists its hits and new-hit count, and deletes it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE-w400dp-h1400dp") // a screen tall enough to show the lists
public class SearchTest {
	@Rule
	public final StartedApp app = new StartedApp();

	@Test
	public void searchFindsArticlesAndTopicsMonitorThem() throws Exception {
		MainActivity main = app.onboarded().start();
		StartedApp.await(() -> TmgsManager.getInstance().getTopics() != null);
		TmgsManager.getInstance().markSearchInfoShown();

		main.findViewById(R.id.mainTopBar_searchBtn).performClick();
		StartedApp.await(() -> main.findViewById(R.id.tmgsSearchEdit) != null);
		TextView edit = main.findViewById(R.id.tmgsSearchEdit);
		// An empty phrase starts no search.
		main.findViewById(R.id.tmgsSearchActionBtn).performClick();
		assertNull(TmgsManager.getInstance().getSearchResult());

		edit.setText("Mannschaft");
		main.findViewById(R.id.tmgsSearchActionBtn).performClick();
		StartedApp.await(() -> count(texts(main.findViewById(R.id.tmgsRecyclerView)), "Heimsieg im Spitzenspiel") > 1);
		String hits = texts(main.findViewById(R.id.tmgsRecyclerView));
		assertTrue(hits.contains("Pokal-Aus nach Verlängerung"));
		assertFalse(hits.contains("Bachfest") || hits.contains("Neue Brücke") || hits.contains("Breslau"));

		// 21 hits come in pages of 20: the list's end loads the last one.
		edit.setText("Millionen");
		main.findViewById(R.id.tmgsSearchActionBtn).performClick();
		RecyclerView list = main.findViewById(R.id.tmgsRecyclerView);
		StartedApp.await(() -> texts(list).contains("Halbleiterwerk") && !texts(list).contains("Heimsieg"));
		list.scrollToPosition(list.getAdapter().getItemCount() - 1);
		StartedApp.await(() -> texts(list.getChildAt(list.getChildCount() - 1)).contains("Halbleiterwerk schafft 300 Arbeitsplätze"));
		assertFalse(texts(list).contains("Weitere Treffer laden"));

		// The date filter's option "Heute" leaves today's issue.
		edit.setText("Mannschaft");
		main.findViewById(R.id.tmgsFilterBtnDates).performClick();
		StartedApp.await(() -> filterDialog(main) != null && find(filterDialog(main).getView(), "Heute") != null);
		find(filterDialog(main).getView(), "Heute").performClick();
		StartedApp.await(() -> count(texts(main.findViewById(R.id.tmgsRecyclerView)), "Heimsieg im Spitzenspiel") == 1);
		assertEquals(1, count(texts(main.findViewById(R.id.tmgsRecyclerView)), "Pokal-Aus"));

		// A hit without access (here in the newspaper's supplement) offers its issue for sale.
		edit.setText("Breslau");
		main.findViewById(R.id.tmgsSearchActionBtn).performClick();
		StartedApp.await(() -> texts(main.findViewById(R.id.tmgsRecyclerView)).contains("Drei Tage in Breslau"));
		itemWith(main.findViewById(R.id.tmgsRecyclerView), "Drei Tage in Breslau").performClick();
		StartedApp.await(() -> main.getSupportFragmentManager().findFragmentByTag("bigPopup") instanceof BuyFragment);
		int supplement = App.getInstance().getState().getCatalog().getIssue(102).getDocuments().get(0).getId();
		assertEquals(supplement, main.getSupportFragmentManager().findFragmentByTag("bigPopup").getArguments().getInt("issueId"));
		((BuyFragment) main.getSupportFragmentManager().findFragmentByTag("bigPopup")).dismiss();

		// With access and the issue downloaded, a hit opens the reader at its article.
		PdfDocument issue = ReaderTest.subscribe(101, "levz.abo.30").getLatestDocument();
		ReaderTest.freeStorage();
		main.findViewById(R.id.kiosk_mainItem).performClick();
		StartedApp.await(() -> App.getInstance().getDownloadClient(issue).getState() == 3);
		edit.setText("Mannschaft");
		main.findViewById(R.id.tmgsSearchActionBtn).performClick();
		StartedApp.await(() -> itemWith(main.findViewById(R.id.tmgsRecyclerView), "Heimsieg im Spitzenspiel") != null);
		itemWith(main.findViewById(R.id.tmgsRecyclerView), "Heimsieg im Spitzenspiel").performClick();
		StartedApp.await(() -> Shadows.shadowOf(main).peekNextStartedActivity() != null);
		Intent reader = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(MOLPdfReaderActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals(issue.getId(), reader.getIntExtra("PDF_ISSUE_ID", 0));
		assertEquals("5", reader.getStringExtra("extra_pdf_article_id_tag"));

		// Topic monitor: its add item opens the search, whose theme switch adds the phrase as a topic.
		main.findViewById(R.id.mainTopBar_themenBtn).performClick();
		StartedApp.await(() -> main.findViewById(R.id.tmgsTopicsRecyclerView) != null
				&& ((RecyclerView) main.findViewById(R.id.tmgsTopicsRecyclerView)).getChildCount() == 1);
		((RecyclerView) main.findViewById(R.id.tmgsTopicsRecyclerView)).getChildAt(0).performClick();
		StartedApp.await(() -> main.getSupportFragmentManager().findFragmentByTag("searchFragment") != null);
		View search = main.getSupportFragmentManager().findFragmentByTag("searchFragment").getView();
		((TextView) search.findViewById(R.id.tmgsSearchEdit)).setText("Bachfest");
		search.findViewById(R.id.tmgsSearchActionBtn).performClick();
		StartedApp.await(() -> texts(search.findViewById(R.id.tmgsRecyclerView)).contains("Bachfest mit Besucherrekord"));
		search.findViewById(R.id.tmgsSetThemeSwitch).performClick();
		StartedApp.await(() -> main.getSupportFragmentManager().findFragmentByTag("searchFragment") == null
				&& texts(main.findViewById(R.id.tmgsTopicsRecyclerView)).contains("Bachfest")
				&& texts(main.findViewById(R.id.tmgsRecyclerView)).contains("Bachfest mit Besucherrekord"));

		// The new-hit count (today's issue) shows in the menu.
		main.findViewById(R.id.mainTopBar_kioskBtn).performClick();
		StartedApp.await(() -> main.findViewById(R.id.tmgsTopicsRecyclerView) == null);
		main.findViewById(R.id.mainTopBar_themenBtn).performClick();
		StartedApp.await(() -> TmgsManager.getInstance().getNewHitsCount() == 1);
		assertEquals("1", ((TextView) main.findViewById(R.id.menu_themenBubble)).getText().toString());

		// A long tap on the topic offers to delete it.
		((RecyclerView) main.findViewById(R.id.tmgsTopicsRecyclerView)).getChildAt(1).performLongClick();
		StartedApp.await(() -> deleteDialog(main) != null && deleteDialog(main).getView() != null);
		deleteDialog(main).getView().findViewById(R.id.p4p_tmgs_delete_topic_confirm).performClick();
		StartedApp.await(() -> TmgsManager.getInstance().getTopics().isEmpty()
				&& !texts(main.findViewById(R.id.tmgsTopicsRecyclerView)).contains("Bachfest"));
	}

	private static Fragment filterDialog(MainActivity main) {
		Fragment search = main.getSupportFragmentManager().findFragmentByTag("searchFragment");
		return search == null ? null : search.getChildFragmentManager().findFragmentByTag("TMGSFilterDialog");
	}

	private static Fragment deleteDialog(MainActivity main) {
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			Fragment d = f.getChildFragmentManager().findFragmentByTag("TMGSDeleteTopicConfirmFragment");
			if (d != null) return d;
		}
		return null;
	}

	/** The list row showing a text. */
	private static View itemWith(RecyclerView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
		}
		return null;
	}

	/** The view showing exactly this text. */
	private static View find(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static int count(String s, String part) {
		int n = 0;
		for (int i = s.indexOf(part); i >= 0; i = s.indexOf(part, i + 1)) n++;
		return n;
	}

	/** The texts a view shows. */
	public static String texts(View view) {
		StringBuilder b = new StringBuilder();
		if (view == null || !view.isShown()) return "";
		if (view instanceof TextView) b.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) b.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return b.toString();
	}
}
