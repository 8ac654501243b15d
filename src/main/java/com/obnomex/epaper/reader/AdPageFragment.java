/*
 * Reader page that shows one 300x250 ad for the unit id passed in the fragment arguments.
 * onCreateView puts a hidden PublisherAdView into the container, with manual impressions enabled.
 * The first onResume after that makes it visible and requests an ad; later resumes only resume it.
 * onPause pauses the view and onDestroyView destroys and clears it, so the next onCreateView
 * builds a new one. A failed load makes the reader activity refresh its pager, and a successful
 * one hides the info text.
 */
package com.obnomex.epaper.reader;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PageFragment;
import com.branetra.epaper.levz.R;

public class AdPageFragment extends PageFragment {

	protected String adUnitId;

   private FrameLayout adContainer;
   private PublisherAdView adView;

   private TextView infoView;

   
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Arguments must be set; "adUnitId" is read once here and then applied to every new ad
		// view.
		adUnitId = getArguments().getString("adUnitId");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.pdf_ad_page, container, false);
		

        adContainer = rootView.findViewById(R.id.pdfAdContainer);
        // adView is null on first creation and after onDestroyView, which is when the view is
        // built and configured.
        if (this.adView==null) {
            adView = new PublisherAdView(getContext());

            adContainer.addView(adView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            // With manual impressions on, an impression is only counted when recordImpression
            // calls recordManualImpression.
            adView.setManualImpressionsEnabled(true);
            adView.setVisibility(View.INVISIBLE);
            adView.setAdSizes(new AdSize(300, 250));
            adView.setAdUnitId(adUnitId);
        }


        infoView = rootView.findViewById(R.id.pdfAdInfo);

		//ads
	    adView.setAdListener(new AdListener() {

	        @Override
			public void onAdFailedToLoad(int errorCode) {
	        	// The reader activity and page are checked again inside the runnable because it
	        	// runs later and either may be gone by then.
	        	if (getReaderActivity() == null) return;
	        	getReaderActivity().runOnUiThread(new Runnable(){
				@Override
				public void run() {
					if (getReaderActivity() == null || getPage() == null) return;
					getReaderActivity().isPageBookmarked(getPage());
					
					getReaderActivity().refreshPager();
				}});
			}

			@Override
			public void onAdLoaded() {
				// Posting to the ad view runs the visibility change on the UI thread.
				adView.post(new Runnable(){

		            @Override
		            public void run() {
						infoView.setVisibility(View.INVISIBLE);
		            }});
			}
	    });
		
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if (adView != null) {
			adView.destroy();
			adView = null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
        if (adView != null) adView.pause();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		if (getActivity() != null) {
			// The view starts INVISIBLE, so visibility acts as a "requested already" flag: only
			// the first resume after creation sends an ad request, and later ones just call
			// resume().
			if (adView != null && adView.getVisibility() != View.VISIBLE) {
				getActivity().runOnUiThread(new Runnable(){

		            @Override
		            public void run() {
		            	adView.setVisibility(View.VISIBLE);
		                PublisherAdRequest.Builder reqBuilder = new PublisherAdRequest.Builder();
						adView.loadAd(reqBuilder.build());
                        adView.resume();
		            }});
			} else {
                if (adView != null) adView.resume();
			}
		} else {
            if (adView != null) adView.resume();
		}
	}
	
	/**
	 * Casts the reader activity's static instance; the cast fails if that instance is a different
	 * reader type.
	 */
	public MOLPdfReaderActivity getReaderActivity() {
		return (MOLPdfReaderActivity)PdfReaderActivity.getInstance();
	}

	public void recordImpression() {
		if (adView != null) adView.recordManualImpression();
	}
}
