package com.obnomex.uilib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;

import com.obnomex.p4p.inappmsg.InappMessage;

import java.util.ArrayList;

/**
 * The engine's message dialog. It inflates the layout given in "dialogLayoutResId" and shows in
 * it either the hello, update and end-of-life texts ("helloMessageString", "updateMessageString",
 * "eolMessageString", HTML) or the first of the pending in-app messages ("pendingMessages").
 * "shouldDialogBeFullScreen" makes the dialog fill the screen.
 */
public class UiDialogFragment extends DialogFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		View root = inflater.inflate(args.getInt("dialogLayoutResId"), container, false);
		WebView web = new WebView(inflater.getContext());
		((ViewGroup) root).addView(web, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		ArrayList<InappMessage> pending = args.getParcelableArrayList("pendingMessages");
		String url = pending != null && !pending.isEmpty() ? pending.get(0).getIndexUrl() : null;
		if (url != null) {
			web.loadUrl(url);
		} else if (pending != null && !pending.isEmpty()) {
			web.loadDataWithBaseURL(null, pending.get(0).getText(), "text/html", "utf-8", null);
		} else {
			StringBuilder html = new StringBuilder();
			for (String key : new String[] {"helloMessageString", "updateMessageString", "eolMessageString"}) {
				String text = args.getString(key);
				if (text != null) html.append("<p>").append(text).append("</p>");
			}
			web.loadDataWithBaseURL(null, html.toString(), "text/html", "utf-8", null);
		}
		// A tap on the frame around the message closes the dialog.
		root.setOnClickListener(v -> dismissAllowingStateLoss());
		return root;
	}

	@Override
	public void onStart() {
		super.onStart();
		Window window = getDialog() == null ? null : getDialog().getWindow();
		if (window != null && getArguments().getBoolean("shouldDialogBeFullScreen", false)) {
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
	}
}
