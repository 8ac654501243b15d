/*
 * Tutorial step of the onboarding: shows the configured tutorial URL in a WebView, with a progress
 * view shown while a page loads. onResume loads the URL once per view, and onDestroyView resets
 * urlLoaded so a recreated view loads it again. Back first steps through the WebView history. A
 * link with the "close" scheme finishes the onboarding through the parent OnboardingFragment.
 */
package com.obnomex.epaper.onboarding;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.base.BaseNavFragment;
import com.obnomex.epaper.base.BaseWebViewClient;
import com.obnomex.p4p.App;
import com.branetra.epaper.levz.R;

public class OnboardingTutorialFragment extends BaseNavFragment
{
	protected View contentView;
	protected WebView webView;
	protected View progressView;
	/**
	 * Set once loadUrl has handed a URL to the WebView, so later resumes do not reload the page.
	 */
	protected boolean urlLoaded = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		contentView = inflater.inflate(R.layout.onboarding_tutorial_fragment, container, false);
		progressView = contentView.findViewById(R.id.webview_ProgressView);
		webView = (WebView) contentView.findViewById(R.id.webview_ContentWebView);

		return contentView;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		urlLoaded = false;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Pauses the WebView together with the fragment; onResume resumes it before loading
		// anything.
		webView.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		webView.onResume();
		if (!urlLoaded)
		{
			loadUrl();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// The cache, form data and history are cleared and the settings are applied before the
		// first load in onResume. Settings: JavaScript on, pinch zoom without on-screen controls,
		// a wide viewport and an initial scale of 1 so the page opens at the smallest scale.
		webView.clearCache(true);
		webView.clearFormData();
		webView.clearHistory();
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.setInitialScale(1);
		webView.getSettings().setDisplayZoomControls(false);
		webView.setWebViewClient(webClient);
		webView.setWebChromeClient(new WebChromeClient());
		// A transparent background lets the layout behind the page show through.
		webView.setBackgroundColor(0x00000000);
		webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
	}

	@Override
	public boolean handleBackPressed()
	{
		// Returns false when the history is empty, which leaves back handling to the caller.
		if (webView.canGoBack())
		{
			webView.goBack();
			return true;
		} else
		{
			return false;
		}
	}

	protected void loadUrl()
	{
		// If state, config or tutorial config is missing, nothing loads and urlLoaded stays false,
		// so the next onResume tries again.
		if (App.getInstance().getState() != null && App.getInstance().getState().getConfig() != null
				&& App.getInstance().getState().getConfig().getTutorialConfig() != null)
		{
			String url = BaseApp.getInstance().getState().getConfig().getTutorialConfig().getUrl();
			webView.loadUrl(url);
			urlLoaded = true;
		}
	}

	private WebViewClient webClient = new BaseWebViewClient()
	{
		@Override
		public FragmentActivity getHostActivity()
		{
			return getActivity();
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);

			// Page start shows the progress view and page finish hides it.
			if (progressView != null)
				progressView.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			super.onPageStarted(view, url, favicon);

			if (progressView != null)
				progressView.setVisibility(View.VISIBLE);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			if (url != null)
			{
				Uri uri = Uri.parse(url);
				// A "close:" link ends the onboarding
				if (uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("close"))
				{
					// Only a parent that is an OnboardingFragment is finished. The URL is consumed
					// in either case, so the WebView never tries to load it.
					if(getNavigationParent() instanceof OnboardingFragment)
					{
						((OnboardingFragment)getNavigationParent()).finishOnboarding();
					}
					return true;
				}
			}
			// Every other URL goes to BaseWebViewClient's handling.
			return super.shouldOverrideUrlLoading(view, url);
		}
	};
}
