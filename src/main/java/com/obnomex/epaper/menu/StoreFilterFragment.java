/*
 * Binds one switch to the boolean preference "prefStoreFilter". onResume copies the stored value
 * into the switch, and each click writes the switch's new state back. Switching it on also deletes
 * three category keys.
 */
package com.obnomex.epaper.menu;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;

import com.obnomex.epaper.base.BaseNavFragment;
import com.obnomex.p4p.App;
import com.branetra.epaper.levz.R;

public class StoreFilterFragment extends BaseNavFragment implements View.OnClickListener{

	private SwitchCompat filterSwitch;
	
	@Override
	public void onClick(View v) {
		if (v == filterSwitch) {
			SharedPreferences.Editor editor = App.getPreferencesEditor();
			editor.putBoolean("prefStoreFilter", filterSwitch.isChecked());
			// Turning the filter on removes the three category keys; turning it off leaves them
			// untouched. apply() writes asynchronously.
			if (filterSwitch.isChecked()){
				editor.remove("prefStoreFilterZeitung");
				editor.remove("prefStoreFilterBeilage");
				editor.remove("prefStoreFilterProspekte");
			}
			editor.apply();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.menu_store_filter_fragment, parent, false);
		
		filterSwitch = rootView.findViewById(R.id.autodownload_switch);
		filterSwitch.setOnClickListener(this);
		
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Defaults to false when nothing was stored. Reading the value in onResume picks up
		// changes made while the fragment was paused.
		boolean storeFilter = App.getAppPreferences().getBoolean("prefStoreFilter", false);
		filterSwitch.setChecked(storeFilter);
	}
	
}
