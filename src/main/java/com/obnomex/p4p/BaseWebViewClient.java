package com.obnomex.p4p;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebViewClient of the app's web views: the app gets the first say on every link.
 */
public class BaseWebViewClient extends WebViewClient {

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		return App.getInstance().shouldOverrideUrl(view, url);
	}
}
