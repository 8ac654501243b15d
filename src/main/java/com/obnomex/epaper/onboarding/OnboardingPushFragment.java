/*
 * Push settings step of the onboarding: reuses PushSettingsFragment and swaps in only its own
 * layout.
 */
package com.obnomex.epaper.onboarding;

import com.obnomex.epaper.menu.PushSettingsFragment;
import com.branetra.epaper.levz.R;

public class OnboardingPushFragment extends PushSettingsFragment
{
    @Override
    protected int getLayoutId()
    {
        return R.layout.onboarding_push_fragment;
    }
}
