/*
 * Provides an in-app web page viewer plus WebView clients that route links into it. start packs
 * the URL, an optional title and a zoom flag into an intent; onCreate reads them and loads the
 * URL, or inline HTML from EXTRA_DATA when no URL is given. HistoryWebViewClient drives the
 * progress bar, fills the title from the page when none was supplied, shows load errors in a
 * dialog and records navigated URLs. After each recorded URL it notifies subclasses through
 * onNavigationStateChanged. UrlLoadingWebViewClient serves WebViews elsewhere, opening http links
 * in this activity, while onStart and onStop report visibility to GlobalAppMonitor.
 */
package com.obnomex.p4p;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.res.AnimResources;
import app.res.IdResources;
import app.res.LayoutResources;
import app.res.StringResourceIds;
import com.obnomex.util.ActivityDeclarationChecker;

import java.util.HashMap;
import java.util.Stack;

@SuppressLint("SetJavaScriptEnabled")
public class InappBrowserActivity extends Activity {
	private ProgressBar progressBar;
	private WebView webView;
	private TextView titleView;
	private String url = null;
	private String title = null;
	private HistoryWebViewClient historyClient = new HistoryWebViewClient();
	/**
	 * Target of both the launch intent and the manifest declaration check.
	 */
	private static Class<?> activityClass = InappBrowserActivity.class;

	/**
	 * Gives an external WebView a client that opens http links in this activity, and returns it so
	 * the caller can keep a reference.
	 */
	public static UrlLoadingWebViewClient attachUrlClient(WebView webView, String baseUrl, boolean loadPageZoomButtons){
		UrlLoadingWebViewClient c =  new UrlLoadingWebViewClient(baseUrl, loadPageZoomButtons);
		webView.setWebViewClient(c);
		return c;
	}

	public static void init(Context context){
		// Fails at init rather than later, when starting an undeclared activity would fail.
		if (!ActivityDeclarationChecker.isActivityDeclared(context,activityClass)){
			throw new IllegalStateException("\n\nInappBrowserActivity NOT declared in Manifest, copy from P4PLib Manifest..\n\n");
		}
	}

	public static class UrlLoadingWebViewClient extends BaseWebViewClient {
		protected UrlOverrideListener listener;
		protected String url;
		protected boolean zoomAllowed;

		public UrlLoadingWebViewClient(String baseUrl, boolean loadPageZoomButtons) {
			this.url = baseUrl;
			this.zoomAllowed = loadPageZoomButtons;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (listener!=null){
				if (listener.shouldOverride(view, url)) return true;
			}
			if (super.shouldOverrideUrlLoading(view, url)) return true;

			if (url.startsWith("http")) {
				// launch in browser activity
				Context ctx = App.getInstance().getActivity();
				if (ctx == null) {
					ctx = view.getContext();
				}
				InappBrowserActivity.start(ctx, url, null, this.zoomAllowed);
				return true;
			}
			return false;
		}
	}

	class HistoryWebViewClient extends BaseWebViewClient {
		private Stack<String> history = new Stack<String>();
		private HashMap<String, String> pageTitles = new HashMap<String, String>();

		public synchronized boolean hasHistory() {
			return !history.isEmpty();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			progressBar.setVisibility(View.INVISIBLE);
			// An explicit title from the intent is never overwritten; otherwise the page title is
			// shown and stored under its URL.
			if (title == null) {
				titleView.setText(view.getTitle());
				pageTitles.put(url, view.getTitle());
			}

		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
									String description, String failingUrl) {
			AlertDialog.Builder ab = new AlertDialog.Builder(
					InappBrowserActivity.this);
			// A null description is replaced by a generic message so the dialog text is always
			// filled.
			if (description == null) {
				description = getString(StringResourceIds.unknown_browser_error);
			}

			ab.setMessage(getString(StringResourceIds.browser_error, description))
					.setCancelable(false).setNeutralButton(getString(StringResourceIds.ok), new DialogInterface.OnClickListener() {

				// Empty handler; the dialog still closes when the button is pressed.
				@Override
				public void onClick(DialogInterface arg0,
						int arg1) {

				}
			});
			AlertDialog dlg = ab.create();
			dlg.show();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			synchronized (history) {
				// Consecutive repeats are not recorded: navigating A then A again leaves the stack
				// as [A].
				if (!history.empty() && history.peek().equals(url)) {
					// already the latest history entry, nothing new to record
					return super.shouldOverrideUrlLoading(view, url);
				}
				history.push(url);
			}
			// Posts the navigation notice so that the subclass hook runs on the UI thread.
			runOnUiThread(new NavUpdateRunnable());
			return super.shouldOverrideUrlLoading(view, url);
		}

	}

	class NavUpdateRunnable implements Runnable {

		@Override
		public void run() {
			onNavigationStateChanged(
					InappBrowserActivity.this.historyClient != null
							&& InappBrowserActivity.this.historyClient
							.hasHistory());
		}
	}

	/**
	 * No-op here; subclasses override it to react once history exists.
	 */
	protected void onNavigationStateChanged(boolean hasHistory) {
		// to be overriden

	}

	public static void start(Context context, String url, String title,
			boolean zoomButtons) {
		Intent i = new Intent(context.getApplicationContext(), activityClass);
		i.putExtra("EXTRA_URL", url);
		if (title != null) {
			i.putExtra("EXTRA_TITLE", title);
		}
		i.putExtra("EXTRA_ZOOM_ALLOWED", zoomButtons);
		context.startActivity(i);
		// Only an activity caller can get the slide-in transition.
		if (context instanceof Activity) {
			Activity a = (Activity) context;
			a.overridePendingTransition(AnimResources.slide_in, 0);
		}

	}

	public void closeActivity(View v) {
		// Loading is stopped before finishing; the back key also lands here, so back closes the
		// viewer instead of stepping back through pages.
		webView.stopLoading();
		finish();
		overridePendingTransition(0, AnimResources.slide_out);
	}

	@Override
	public void onBackPressed() {
		closeActivity(null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutResources.act_inapp_browser);
		webView = (WebView) findViewById(IdResources.webView);
		webView.setWebViewClient(historyClient);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(
				getIntent().getBooleanExtra("EXTRA_ZOOM_ALLOWED", true));
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			// On Honeycomb and later, pinch zoom stays available while the on-screen zoom buttons
			// are hidden.
			webView.getSettings().setDisplayZoomControls(false);
		}

		progressBar = (ProgressBar) findViewById(IdResources.webViewProgressBar);
		titleView = (TextView) findViewById(IdResources.webViewTitleTextView);
		if (getIntent().hasExtra("EXTRA_TITLE")) {
			title = getIntent().getStringExtra("EXTRA_TITLE");
		}
		// May be null here; onPageFinished then fills the title from the loaded page.
		titleView.setText(title);

		url = getIntent().getStringExtra("EXTRA_URL");
		if (url != null) {
			webView.loadUrl(url);
		} else {
			String data = getIntent().getStringExtra("EXTRA_DATA");
			// Without a URL, EXTRA_DATA is shown as HTML; start never sets it, so it only comes
			// from intents built elsewhere.
			webView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Pairs each visible period with one start and one stop broadcast, keeping the monitor's
		// count balanced.
		GlobalAppMonitor.sendStartBroadcast(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		GlobalAppMonitor.sendStopBroadcast(this);
	}

	public interface UrlOverrideListener{
		boolean shouldOverride(WebView view, String url);
	}

}
