/*
 * Hosts a stack of child fragments in navigationContainerLayout, with the root fragment at its
 * base. showFragment pushes children onto the child back stack, the back stack listener resumes a
 * revealed fragment, and popAllChildren clears the stack. The listener is registered only between
 * onResume and onPause, and onNavigationChanged is the hook notified after each change.
 */
package com.obnomex.epaper.base;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.branetra.epaper.levz.R;

public abstract class NavigationFragment extends BaseNavFragment {

    protected View backButton;
    private boolean backEnabled = true;
    private String currentTag = null;

    /**
     * A fragment shown again by a pop was only hidden, so the listener resumes the current
     * fragment when its tag differs from the last pushed tag. Example: after pushing a child
     * tagged with its class name and popping back, the root tagged "navigationRoot" does not
     * match, so it is resumed.
     */
    private FragmentManager.OnBackStackChangedListener navigationListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            if (getFragmentManager() != null) {
                Fragment current = getCurrentFragment();
                if (current != null &&
                        (current.getTag() == null || currentTag == null || !current.getTag().equals(currentTag))) {
                    current.onResume();
                }
            }
            // notify derived class if set
            onNavigationChanged();
        }
    };

    public abstract Fragment getRootFragment();


    /**
     * Shows fragment
     *
     * @param fragment        Fragment to show
     * @param currentFragment Currently shown fragment or null
     * @param forward         If set to true forward animation is played
     */

    public void showFragment(BaseNavFragment fragment, Fragment currentFragment, boolean forward) {
        if (fragment != null && isAdded() && !isRemoving()) {
            FragmentTransaction fm = getChildFragmentManager().beginTransaction();

            // The forward flag only chooses the enter animation: when false, the new fragment
            // appears without one, while the exit and pop animations stay the same.
            fm.setCustomAnimations(forward ? R.anim.frag_push_in : R.anim.no_anim, R.anim.frag_push_out,
                    R.anim.frag_pop_in, R.anim.frag_pop_out);

            // With a current fragment, the new one is added over it and the old one hidden,
            // keeping the old one's state for when back pops the transaction; otherwise the
            // container is replaced.
            if (currentFragment != null) {
                fm.add(R.id.navigationContainerLayout, fragment, fragment.getClass().getName());
                fm.hide(currentFragment);
            } else {
                fm.replace(R.id.navigationContainerLayout, fragment, fragment.getClass().getName());
            }

            currentTag = fragment.getClass().getName();
            fm.addToBackStack(null);
            // commit is asynchronous, so the onNavigationChanged call below runs before the new
            // fragment is in place.
            fm.commit();
            // notify derived class if set
            onNavigationChanged();
        }
    }

    public synchronized void popAllChildren(boolean immediate) {
        // Passing false turns off animations for the popped children, because
        // BaseNavFragment.onCreateAnimation returns a zero-length animation while backEnabled is
        // false; the flag is set back to true afterwards.
        backEnabled = immediate;
        while (getChildFragmentManager().getBackStackEntryCount() > 0) {
            getChildFragmentManager().popBackStackImmediate();
        }
        backEnabled = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        getChildFragmentManager().removeOnBackStackChangedListener(navigationListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getCurrentFragment() == null && getNavigationRootFragment() == null) {
            // show root fragment
            FragmentTransaction fm = getChildFragmentManager().beginTransaction();
            fm.replace(R.id.navigationContainerLayout, getRootFragment(), "navigationRoot");
            fm.commit();
        }

        getChildFragmentManager().addOnBackStackChangedListener(navigationListener);

        // notify derived class if set
        onNavigationChanged();
    }

    public boolean isBackEnabled() {
        return backEnabled;
    }

    public Fragment getCurrentFragment() {
        if (getView() != null && getView().findViewById(R.id.navigationContainerLayout) != null)
            return getChildFragmentManager().findFragmentById(R.id.navigationContainerLayout);
        return null;
    }

    public Fragment getNavigationRootFragment() {
        if (getView() != null && getView().findViewById(R.id.navigationContainerLayout) != null)
            return getChildFragmentManager().findFragmentByTag("navigationRoot");
        return null;
    }

    public void onNavigationChanged() {
    }

    public void goBack() {
        getActivity().onBackPressed();
    }
}
