/*
 * Hosts the in-app SSO login page in a WebView and closes itself once the SSO session recognises a
 * callback URL. Each finished page gets the device and user parameters injected. Closing by
 * button, back key or callback all goes through closeActivity for the same slide-out exit.
 */
package com.obnomex.p4p.sso;

import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import app.res.AnimResources;
import app.res.IdResources;
import app.res.LayoutResources;

import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PActivity;

public class SSOWebViewActivity extends P4PActivity {

    private WebView webView;

    private String entryPoint;
    private String title;

    private TextView titleView;

    /**
     * releaseSession is static and so shared by every instance. It is cleared before releasing, so
     * one setting of the flag causes at most one release.
     */
    public void closeActivity(View v) {
        if (releaseSession) {
            releaseSession = false;
            App.getInstance().releaseSsoSession();
        }
        finish();
        overridePendingTransition(0, AnimResources.slide_out);
    }

    public void onBackPressed() {
        closeActivity(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutResources.act_sso_inapp_browser);

        this.webView = (WebView) findViewById(IdResources.webView);
        // Cache, form data and history are cleared so each login starts without leftovers from an
        // earlier session in this view.
        this.webView.clearCache(true);
        this.webView.clearFormData();
        this.webView.clearHistory();
        this.webView.setScrollContainer(true);

        // JavaScript is needed because injectParams calls the page's setParams function.
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setBuiltInZoomControls(true);
        this.webView.getSettings().setUseWideViewPort(true);
        this.webView.setInitialScale(1);

        // Hides the on-screen zoom buttons on API 11 and later while built-in pinch zoom stays
        // enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            this.webView.getSettings().setDisplayZoomControls(false);

        this.titleView = (TextView) findViewById(IdResources.webViewTitleTextView);
        this.title = getIntent().hasExtra("EXTRA_TITLE") ? getIntent().getStringExtra("EXTRA_TITLE") : null;

        this.titleView.setText(title);
        this.webView.setWebViewClient(webViewClient);

        // Only the "login" entry point loads a page; any other value leaves the view blank.
        this.entryPoint = getIntent().getStringExtra("EXTRA_ENTRY_POINT");
        if (entryPoint.equals("login")) {
            this.webView.loadUrl(App.getInstance().getSsoSession().getLoginUrl());
        }
    }

    private static boolean releaseSession = false;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Created with the activity instance, before onCreate, so it is ready when onCreate installs
     * it.
     */
    WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Runs after each finished load, including redirects within the login flow, so every
            // page receives fresh parameters.
            App.getInstance().getSsoSession().injectParams(view);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            // A handled callback closes the activity and returns true so the WebView does not load
            // that URL. Other URLs fall back to default handling.
            if (App.getInstance().getSsoSession().handleWebViewUrl(url)) {
                closeActivity(view);
                return true;
            } else
                return super.shouldOverrideUrlLoading(view, url);
        }
    };
}
