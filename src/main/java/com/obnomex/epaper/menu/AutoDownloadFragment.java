/*
 * Turns automatic downloads on and off with one switch that mirrors whether the push channel for
 * the app's push ID is subscribed. A tap enables or disables AutoDownloadService, sets the channel
 * subscription to match and asks the push manager to fetch channels. Leaving the page fetches
 * again, and onResume reads the state back into the switch.
 */
package com.obnomex.epaper.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.base.BaseNavFragment;
import com.obnomex.p4p.autodownload.AutoDownloadService;
import com.obnomex.pushlib.DirectPushManager;
import com.branetra.epaper.levz.R;

public class AutoDownloadFragment extends BaseNavFragment implements View.OnClickListener
{

    private SwitchCompat autoDownloadSwitch;

    @Override
    public void onClick(View v) {
        if (v == autoDownloadSwitch)
        {
            // Turning on enables the service and subscribes when that succeeds.
            // Turning off disables the service and unsubscribes.
            if (autoDownloadSwitch.isChecked())
            {
                // The subscription follows enable's return value, so false leaves the channel
                // unsubscribed.
                boolean enabled = AutoDownloadService.enable();
                DirectPushManager.getInstance().getChannel(BaseApp.getInstance().getPushAppId()).setSubscribed(enabled);
            }
            else
            {
                AutoDownloadService.disable();
                DirectPushManager.getInstance().getChannel(BaseApp.getInstance().getPushAppId()).setSubscribed(false);
            }
            DirectPushManager.getInstance().fetchChannels();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.menu_autodownload_fragment, container, false);
        autoDownloadSwitch = (SwitchCompat)root.findViewById(R.id.autodownload_switch);
        autoDownloadSwitch.setOnClickListener(this);
        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The push manager instance can be null here, so it is checked first, as in onResume.
        if (DirectPushManager.getInstance()!=null)
        {
            DirectPushManager.getInstance().fetchChannels();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Without a manager or channel the switch is disabled and unchecked; otherwise it shows
        // the channel's subscription state.
        boolean enable = DirectPushManager.getInstance()!=null && DirectPushManager.getInstance().getChannel(BaseApp.getInstance().getPushAppId())!=null;
        boolean check = enable && DirectPushManager.getInstance().getChannel(BaseApp.getInstance().getPushAppId()).isSubscribed();
        autoDownloadSwitch.setEnabled(enable);
        autoDownloadSwitch.setChecked(check);
    }
}
