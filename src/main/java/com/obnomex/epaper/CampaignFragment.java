/*
 * Shows the onboarding tutorial as a campaign popup, with the tutorial fragment as its root.
 * Finishing the flow or pressing back closes the big popup through the main activity. The splash
 * view is hidden when the view is built. Each navigation change shows the back button, hides the
 * next button and removes the logo.
 */
package com.obnomex.epaper;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.branetra.epaper.levz.R;
import com.obnomex.epaper.onboarding.OnboardingFragment;
import com.obnomex.epaper.onboarding.OnboardingTutorialFragment;

public class CampaignFragment extends OnboardingFragment {

    @Override
    public void finishOnboarding() {
        getMainActivity().removeBigPopup(true);
    }

    /**
     * Left empty, so the splash is only ever made invisible once, in onCreateView.
     */
    @Override
    protected void updateSplashVisibility(boolean delayed) {

    }

    @Override
    public boolean handleBackPressed() {
        // Back is always consumed: it closes the whole popup and returns true instead of stepping
        // back through tutorial pages.
        finishOnboarding();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        if(splashView != null) {
            splashView.setVisibility(View.INVISIBLE);
        }

        return v;
    }

    @Override
    public Fragment getRootFragment() {
        return new OnboardingTutorialFragment();
    }

    @Override
    public void onNavigationChanged() {
        backButton.setVisibility(View.VISIBLE);
        nextButton.setText(R.string.next);
        nextButton.setVisibility(View.INVISIBLE);

        if(logoView != null) {
            logoView.setVisibility(View.GONE);
        }
    }

}
