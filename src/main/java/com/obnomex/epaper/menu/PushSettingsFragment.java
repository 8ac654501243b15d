/*
 * Shows two push switches: the edition switch mirrors the subscription of the edition channel in
 * DirectPushManager, and the news switch mirrors the in-app flag fetched through
 * PushMessageManager. onResume starts the in-app request and sets both switches from current
 * state, onInAppResult stores the returned request and updates the news switch, and onClick writes
 * toggles back, first offering the system settings when notifications are off. A switch shows on
 * only when both its own setting and system notifications are enabled; onPause asks the push
 * manager to fetch channels again.
 */
package com.obnomex.epaper.menu;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.NotificationManagerCompat;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.base.BaseNavFragment;
import com.obnomex.epaper.gui.DialogFactory.AlertBuilder;
import com.obnomex.p4p.messaging.PushMessageManager;
import com.obnomex.p4p.messaging.PushMessageManager.InAppListener;
import com.obnomex.p4p.messaging.PushMessageManager.InAppRequest;
import com.obnomex.pushlib.DirectPushManager;
import com.obnomex.util.ui.LoadingListener;
import com.branetra.epaper.levz.R;

public class PushSettingsFragment extends BaseNavFragment implements View.OnClickListener, InAppListener, LoadingListener{
	
	private SwitchCompat pdfSwitch, p4pSwitch;
	private View progressView;
	
	// in-app flag: 1 = push enabled, -1 = switch not usable
	private InAppRequest pushSetting;
	
	/**
	 * Without a push manager both switches are off and disabled. Until the in-app result arrives
	 * pushSetting is null, so the news switch stays off and disabled.
	 */
	private void updatePushSwitches(){
		boolean hasSwitch = DirectPushManager.getInstance() != null;
		pdfSwitch.setEnabled(hasSwitch);
		if(hasSwitch){
			boolean systemNotifiEnabled = NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
			boolean channelPushEnabled = DirectPushManager.getInstance().getChannel(BaseApp.getInstance().getEditionPushChannelId()).isSubscribed();
			boolean isInAppPushEnabled = pushSetting != null && pushSetting.getInAppFlag() == 1;
			pdfSwitch.setChecked(channelPushEnabled && systemNotifiEnabled);
			p4pSwitch.setChecked(isInAppPushEnabled && systemNotifiEnabled);
			p4pSwitch.setEnabled(pushSetting != null && pushSetting.getInAppFlag() != -1);
		}else{
			pdfSwitch.setChecked(false);
			p4pSwitch.setChecked(false);
			p4pSwitch.setEnabled(false);
		}
	}
	
	/**
	 * Protected so a subclass can supply another layout; it must contain the ids looked up in
	 * onCreateView.
	 */
	protected int getLayoutId() {
		return R.layout.menu_push_fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(getLayoutId(), container, false);
		pdfSwitch = (SwitchCompat) v.findViewById(R.id.push_pdfswitch);
		pdfSwitch.setOnClickListener(this);
		p4pSwitch = (SwitchCompat) v.findViewById(R.id.push_p4pswitch);
		p4pSwitch.setOnClickListener(this);
		progressView = v.findViewById(R.id.push_progressView);
		return v;
	}
	
	@Override
	public void onInAppResult(final InAppRequest request) {
		// Drops results that arrive after the fragment has left.
		if(!isAdded() || isRemoving()){return;}
		pushSetting = request;
		p4pSwitch.setChecked(request.getInAppFlag() == 1 && NotificationManagerCompat.from(getContext()).areNotificationsEnabled());
		// On a failed request an error dialog is shown, and the switch is re-enabled only once it
		// is dismissed and only if the flag is not -1.
		if(!request.isStatusOk()){
			AlertBuilder b = BaseApp.getInstance().getGuiManager().createDialog(R.string.popPushSettingFailedOnConnection);
			b.setNeutral(getString(R.string.ok), new Runnable() {
				
				@Override
				public void run() {
					p4pSwitch.setEnabled(request.getInAppFlag() == -1 ? false : true);
				}
			});
			b.show(getActivity());
		}else{
			p4pSwitch.setEnabled(pushSetting != null && pushSetting.getInAppFlag() != -1);
		}
	}
	
	@Override
	public void onLoadingStarted() {
		progressView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onLoadingFinished() {
		progressView.setVisibility(View.INVISIBLE);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if(DirectPushManager.getInstance() != null){
			DirectPushManager.getInstance().fetchChannels();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		PushMessageManager.getInstance().startInAppRequest(this, this);
		updatePushSwitches();
	}
	
	@Override
	public void onClick(View earlyView) {
		final View v = earlyView;
		// When system notifications are off, a dialog offers the app's notification settings; the
		// toggle below is still applied, but the switch is then forced off, so it only shows on
		// once notifications are allowed.
		boolean isSystemNotificationEnabled = NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
		if(!isSystemNotificationEnabled){
			try{
				final Intent intent = new Intent();
				intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {  // If you're API level 26 or higher
					intent.putExtra("android.provider.extra.APP_PACKAGE", getContext().getPackageName());
				} else {
					// Below API 26 the settings screen reads the package and uid from these extras
					// instead.
					intent.putExtra("app_package", getContext().getPackageName());
					intent.putExtra("app_uid", getContext().getApplicationInfo().uid);
				}
				
				AlertBuilder b = BaseApp.getInstance().getGuiManager().createDialog(R.string.push_system_disabled);
				b.setNeutral(getString(R.string.push_system_disabled_button), new Runnable() {
					@Override
					public void run() {
						startActivity(intent);
					}
				});
				b.show(getActivity());
			}catch(Throwable t){
				
			}
		}
		
		if(v == p4pSwitch){
			if(pushSetting != null){
				// The new flag is posted with this fragment as listener, so the reply arrives in
				// onInAppResult; before any in-app result exists the toggle is only tracked.
				pushSetting.setInAppFlag(p4pSwitch.isChecked());
				pushSetting.postChannels(this, this);
			}
			//TRK
			BaseApp.getInstance().getTracker().trackEvent("buttonClick", "Push News", !p4pSwitch.isChecked() ? "aus" : "ein", null);
			if(!isSystemNotificationEnabled){
				p4pSwitch.setChecked(false);
			}
		}else if(v == pdfSwitch){
			// The edition subscription is set directly on the channel, and onPause then fetches
			// the channels again.
			DirectPushManager.getInstance().getChannel(BaseApp.getInstance().getEditionPushChannelId()).setSubscribed(pdfSwitch.isChecked());
			
			//TRK
			BaseApp.getInstance().getTracker().trackEvent("buttonClick", "Push Ausgabe", !pdfSwitch.isChecked() ? "aus" : "ein", null);
			if(!isSystemNotificationEnabled){
				pdfSwitch.setChecked(false);
			}
		}
	}
}
