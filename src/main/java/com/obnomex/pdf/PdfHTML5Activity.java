/*
 * Shows an HTML5 package from a local index file in a WebView. launch turns the file into a file
 * URI passed as "EXTRA_URI", and onCreate derives baseUrl from it by dropping the last path
 * segment. The WebViewClient keeps navigation under that prefix inside the WebView and hands other
 * URLs to external apps. Setup and loading happen in onStart, so the page loads again each time
 * the activity returns to the foreground, while onStop clears the view and the in-memory cache.
 * Load errors show a dialog whose OK button or cancellation closes the activity.
 */
package com.obnomex.pdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import app.res.pdf.AnimResources;
import app.res.IdResources;
import app.res.LayoutResources;
import app.res.StringResourceIds;

import com.obnomex.p4p.article.MediaManifest;

public class PdfHTML5Activity extends PdfReaderBaseActivity {
	
	public static final String TAG = PdfHTML5Activity.class.getSimpleName();
	private WebView webView;
	private ProgressBar progressBar;
	private String url = null, baseUrl  = "";
	
	WebChromeClient chromeClient = new WebChromeClient() {
		// Logs JavaScript console output with its source and line to aid debugging package
		// content.
		public void onConsoleMessage(String message, int lineNumber, String sourceID) {
			Log.i(TAG, sourceID + "/line:" + lineNumber +"/msg: " + message);
	    }
    };
    
    private WebViewClient viewClient = new WebViewClient(){
        @Override
        public void onPageFinished(WebView view, String url) {
        	progressBar.setVisibility(View.INVISIBLE);

        }

		@Override
		public void onPageStarted(android.webkit.WebView view, java.lang.String url, android.graphics.Bitmap favicon) {
			progressBar.setVisibility(View.VISIBLE);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			AlertDialog.Builder b = new AlertDialog.Builder(PdfHTML5Activity.this);
			// Falls back to a generic text when the WebView gives no description.
			description = description == null ? getString(StringResourceIds.unknown_browser_error) : description;
			b.setMessage(getString(StringResourceIds.browser_error, description));
			b.setNeutralButton(getString(StringResourceIds.ok), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					closeActivity(null);
				}
			});
			b.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					closeActivity(null);				
				}
			});
			AlertDialog dialog = b.create();
			// Outside touches do not dismiss the dialog; cancelling it, for example with back,
			// still closes the activity.
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	// Returning false lets the WebView load pages under the package directory itself;
        	// returning true means the URL was handled here by an external viewer.
        	if (url.startsWith(baseUrl)) {
        		return false;
        	} else {
        		Intent i = new Intent(Intent.ACTION_VIEW);  
        		i.setData(Uri.parse(url));  
        		try {
        			startActivity(i);
        		} catch (ActivityNotFoundException e) {
        			// With no app to open the URL, it is only logged; true is still returned, so
        			// the WebView stays on the current page.
        			Log.w(TAG, "No activity to open " + url, e);
        		}
            return true;  
        	}
        }
    };
	
	public static boolean launch(Activity context, MediaManifest.Html5Media mediaContent, MediaManifest manifest)
    {
        try {
            PdfReader reader = PdfReader.getInstance();
            Class<?> activityClass = reader.html5ActivityClass;
            // Returns false when the reader has no HTML5 activity class or any step throws.
            if (activityClass == null) return false; // HTML5-View not supported
            Uri uri = Uri.fromFile(mediaContent.getIndexFile());
            if (uri == null)
            	return false;
            
            Intent intent = new Intent(context, activityClass);
            intent.putExtra("EXTRA_URI", uri.toString());
            context.startActivity(intent);
            if (!(context instanceof PdfReaderBaseActivity) || ((PdfReaderBaseActivity) context).shouldAnimate()) {
                context.overridePendingTransition(AnimResources.slide_in,
                		0);
            }
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "Error launching article", e);
            return false;
        }
    }
	/**
	 * Public with a View parameter so a layout onClick can call it; slide_out mirrors the slide_in
	 * used by launch.
	 */
	public void closeActivity(View view) {
		finish();
		if (shouldAnimate()) {
			overridePendingTransition(0,
                    AnimResources.slide_out);
		}
	}
	@Override
	public void onBackPressed() {
		closeActivity(null);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			url = getIntent().getStringExtra("EXTRA_URI");
		} catch (Throwable th) {}
		try {
			Uri uri = Uri.parse(url);
			// Cuts the URL at the last occurrence of its final segment, so a URL ending in
			// "pkg/index.html" gives a base ending in "pkg/". Any failure leaves baseUrl at its
			// initial value.
			baseUrl = url.substring(0, url.lastIndexOf(uri.getLastPathSegment()));
		} catch (Throwable th) {}
		// Without a URL the activity finishes before any view is set.
		if (url == null) {
			finish();
			return;
		}
		setContentView(LayoutResources.pdf_html5_activity);
		webView = (WebView) findViewById(IdResources.webView);
       
        
	}
	@Override
	protected void onResume() { 
		super.onResume();
	}
	@Override
	protected void onStart() {
		super.onStart();
		
		webView.getSettings().setJavaScriptEnabled(true);  
		
		webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		webView.getSettings().setBuiltInZoomControls(false);
		webView.getSettings().setSupportZoom(false);
        webView.setWebViewClient(viewClient);
        webView.setWebChromeClient(chromeClient);
        
        // This later call overrides the false set above. On API 11+ the on-screen zoom buttons are
        // then hidden.
        webView.getSettings().setBuiltInZoomControls(true);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        	webView.getSettings().setDisplayZoomControls(false);
        
    	// Looked up before loadUrl because the client callbacks set its visibility.
    	progressBar = (ProgressBar) findViewById(IdResources.webViewProgressBar);
    	
        
        
        
    	webView.loadUrl(url);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		webView.clearView();
		// false keeps the disk cache and clears only in-memory resources.
		webView.clearCache(false);
		
	}
}
