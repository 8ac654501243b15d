/*
 * Hosts child fragments on top of the search fragment and routes back presses into them. The first
 * child gets the first chance to handle back; otherwise one child entry is popped. Insets are
 * requested again on each new view so the children receive them.
 */
package com.obnomex.epaper;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import androidx.core.view.ViewCompat;

import com.obnomex.epaper.base.BackHandler;
import com.obnomex.p4p.compat.BaseFragment;
import com.obnomex.p4p.tmgs.TMGSSearchFragment;

public class HostFragment extends TMGSSearchFragment implements BackHandler {

    @Override
    public boolean handleBackPressed() {
        // With an empty child back stack this returns false, so the press is left to the caller.
        if(getChildFragmentManager().getBackStackEntryCount() == 0) {
            return false;
        }

        FragmentManager fm = getChildFragmentManager();
        // Index 0 is the first fragment the manager lists, which is not necessarily the one added
        // most recently.
        Fragment f = fm.getFragments().get(0);

        // A child that is not a BaseFragment is never popped here, yet the press still counts as
        // handled.
        if(f != null && f instanceof BaseFragment) {
            if(!((BaseFragment)f).handleBackPressed()) {
                fm.popBackStackImmediate();
            }
        }
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewCompat.requestApplyInsets(view);
    }
}
