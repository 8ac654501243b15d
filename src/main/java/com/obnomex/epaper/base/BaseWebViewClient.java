/*
 * Adds mailto handling to the app's base web view client, after the parent client has had the
 * first chance at each URL; subclasses supply the activity used to launch the mail app.
 */
package com.obnomex.epaper.base;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.gui.DialogFactory;
import com.branetra.epaper.levz.R;

public abstract class BaseWebViewClient extends com.obnomex.p4p.BaseWebViewClient {

    public abstract FragmentActivity getHostActivity();

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (super.shouldOverrideUrlLoading(view, url)) {
            return true;
        }

        // A mailto link is always consumed. It opens an email app through ACTION_SENDTO, and if
        // none is installed, an alert with the no_email text and an OK button appears instead.
        if (url != null && url.startsWith("mailto:")) {
            Intent i = new Intent(Intent.ACTION_SENDTO);
            i.setType("message/rfc822");
            i.setData(Uri.parse(url));

            try {
                getHostActivity().startActivity(i);
            } catch (ActivityNotFoundException anfe) {
                DialogFactory.AlertBuilder builder = BaseApp.getInstance().getGuiManager().createDialog(R.string.no_email);
                builder.setNegative(getHostActivity().getString(R.string.ok), null);
                builder.show(getHostActivity());
            }

            return true;

        }

        return false;
    }
}
