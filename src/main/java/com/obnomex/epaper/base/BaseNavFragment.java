package com.obnomex.epaper.base;

import android.view.animation.Animation;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.MainActivity;
import com.obnomex.p4p.P4PFragment;

public abstract class BaseNavFragment extends P4PFragment implements BackHandler {

    /**
     * With no child back stack entries, back is not consumed. Otherwise it is always reported as
     * consumed; the top child is asked first and, if it does not handle it, the back stack is popped.
     */
    @Override
    public boolean handleBackPressed() {

        if (getChildFragmentManager().getBackStackEntryCount() == 0) {
            return false;
        } else {

            FragmentManager fm = getChildFragmentManager();
            // This is the last entry of getFragments(), the fragment added most recently.
            Fragment fragment = fm.getFragments().get(fm.getFragments().size() - 1);

            boolean handled = fragment instanceof BaseNavFragment
                    && ((BaseNavFragment) fragment).handleBackPressed();
            if (!handled) {
                fm.popBackStackImmediate();
            }

            return true;
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {

        NavigationFragment parentFragment = getNavigationParent();
        if (parentFragment == null) {
            return super.onCreateAnimation(transit, enter, nextAnim);
        } else {
            // While the parent has back disabled, a zero-length animation is used so transitions
            // appear instantly.
            if (parentFragment.isBackEnabled()) {
                return super.onCreateAnimation(transit, enter, nextAnim);
            }
            // no animation while back navigation is disabled
            Animation animation = new Animation() {
            };
            animation.setDuration(0L);
            return animation;
        }
    }

    public boolean hasChildFragments() {
        return getChildFragmentManager().getBackStackEntryCount() > 0;
    }

    public MainActivity getMainActivity() {
        // Throws ClassCastException if the host is not a MainActivity, unlike the dialog version,
        // which returns null.
        return (MainActivity) getActivity();
    }

    public NavigationFragment getNavigationParent() {
        if (getParentFragment() != null && getParentFragment() instanceof NavigationFragment) {
            return (NavigationFragment) getParentFragment();
        }

        return null;
    }

    public boolean isTablet() {
        return BaseApp.getInstance().isTablet();
    }
}
