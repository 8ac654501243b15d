package com.obnomex.epaper;

import android.os.Bundle;

import com.branetra.epaper.levz.R;

public class MessageFragment extends WebViewFragment {

    /**
     * Packs the non-null values into arguments under the keys the web view fragment reads; a null
     * value leaves its key out of the bundle.
     */
    public static MessageFragment newInstance(String title, String dataPlain, String data, String url) {
        MessageFragment fragment = new MessageFragment();
        Bundle args = new Bundle();
        if(title != null) {
            args.putString("extraTitle", title);
        }
        if(dataPlain != null) {
            args.putString("extraDataPlain", dataPlain);
        }
        if(data != null) {
            args.putString("extraData", data);
        }
        if(url != null) {
            args.putString("extraUrl", url);
        }

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Every link followed inside the message opens a new web view popup titled as the news section
     * and loading the app's entry point, not the clicked URL. Returning true means the message
     * view itself never navigates.
     */
    @Override
    protected boolean handleUrl(String url) {
        Bundle args = new Bundle();
        args.putString("extraTitle", getString(R.string.menu_news_button));
        args.putString("extraUrl", BaseApp.getInstance().getEntryPoint());


        WebViewFragment f = new WebViewFragment();
        f.setArguments(args);
        getMainActivity().showPopup(f);
        return true;
    }


    @Override
    public int getTheme() {
        return R.style.AppTheme_DialogPopupFragmentTheme;
    }

    @Override
    public int getStatusBarColor() {
        // Tablets get the background colour for the status bar, and phones get a transparent one.
        if(BaseApp.getInstance().isTablet()) {
            return R.color.colorBackground;
        }else{
            return R.color.transparent;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.message_fragment;
    }
}
