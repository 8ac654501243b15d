/*
 * Privacy page variant of the web view fragment that adds a switch tied to the analytics tracker:
 * the switch is found once the base view exists, synced to the tracker's setting on each resume,
 * and writes its checked state back on click.
 */
package com.obnomex.epaper;

import android.os.Bundle;
import android.view.View;
import android.widget.Switch;

import com.branetra.epaper.levz.R;

public class PrivacyFragment extends WebViewFragment {

	private Switch privacySwitch;
	
	@Override
	public void onClick(View v) {
		if (v == privacySwitch) {
			BaseApp.getInstance().getTracker().setTrackingEnabled(privacySwitch.isChecked());
		} else
			super.onClick(v);
	}

	@Override
	public void onResume() {
		super.onResume();
		privacySwitch.setChecked(BaseApp.getInstance().getTracker().isTrackingEnabled());
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		privacySwitch = (Switch) view.findViewById(R.id.webview_PrivacySwitch);
		privacySwitch.setOnClickListener(this);
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.webview_datenschutz_fragment;
	}
}
