/*
 * Login step of the onboarding: reuses LoginFragment with an onboarding layout and leaves the
 * login field unfocused. When LoginFragment calls closeAfterLogin, it moves on to the next
 * onboarding step instead of closing.
 */
package com.obnomex.epaper.onboarding;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.base.NavigationFragment;
import com.obnomex.epaper.base.BaseNavFragment;
import com.obnomex.epaper.menu.LoginFragment;
import com.branetra.epaper.levz.R;

public class OnboardingLoginFragment extends LoginFragment{

    @Override
    protected int getLayout()
    {
        return R.layout.onboarding_login_fragment;
    }

    @Override
    protected void closeAfterLogin()
    {
        dismissKeyboard();
        BaseNavFragment fragment;
        NavigationFragment parent;
        // The navigation parent shows either the regions step, when there is more than one region
        // and selection is enabled, or the push step, from this step.
        if(BaseApp.getInstance().getContentManager() != null && BaseApp.getInstance().getContentManager().getRegions() != null
                && BaseApp.getInstance().getContentManager().getRegions().size() > 1 && BaseApp.getInstance().isRegionSelectionEnabled())
        {
            parent = getNavigationParent();
            fragment = new OnboardingRegionsFragment();
        }
        else
        {
            parent = getNavigationParent();
            fragment = new OnboardingPushFragment();
        }
        parent.showFragment(fragment, this, true);
    }

    @Override
    protected boolean shouldFocusLoginField()
    {
        return false;
    }
}
