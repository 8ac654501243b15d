/*
 * Hosts the onboarding as a navigation container whose first step is login; the next button then
 * moves to an optional regions step, the push settings step and an optional tutorial step before
 * the onboarding finishes. A splash view covers the steps until app state exists. onResume settles
 * the splash at once when state is already there, and otherwise the "evAppInitDone" event from
 * EventBus settles it one second later. Once finishOnboarding has stored "prefOnboardingShowed",
 * the same splash path removes the onboarding instead of revealing it. onNavigationChanged keeps
 * the back button, the next button and the logo in step with the current step, and a window-insets
 * listener splits system insets between the header and the bottom bar.
 */
package com.obnomex.epaper.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.base.BaseNavFragment;
import com.obnomex.epaper.base.NavigationFragment;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.App;
import com.branetra.epaper.levz.R;

public class OnboardingFragment extends NavigationFragment implements View.OnClickListener, EventReceiver
{
	/**
	 * Made VISIBLE in onCreateView and afterwards only ever set INVISIBLE, by
	 * updateSplashVisibility.
	 */
	protected View splashView;
	/**
	 * Holds the logo or, when the layout has none, the whole header layout; it can still be null,
	 * which onNavigationChanged checks.
	 */
	protected View logoView;
	protected Button nextButton;

	/**
	 * Removes the onboarding and stores the flag that updateSplashVisibility reads, so later runs
	 * skip the steps. Reached from the push step without a tutorial URL, from the tutorial step
	 * and from the tutorial's close link.
	 */
	public void finishOnboarding()
	{
		getMainActivity().removeOnboarding(true);
		App.getPrefsEditor().putBoolean("prefOnboardingShowed", true).apply();
	}

	@Override
	public boolean onEvent(String event, Object sender)
	{
		// Returns false while the fragment is not attached; otherwise returns true for any event
		// name, though only "evAppInitDone" (case-insensitive) acts.
		if (!isAdded() || isDetached())
			return false;

		if (event != null && event.equalsIgnoreCase("evAppInitDone"))
		{
			updateSplashVisibility(true);
		}

		return true;
	}

	/**
	 * delayed true means init has just finished, so the change waits 1000 ms. False applies it at
	 * once. Once onboarding was shown, the steps are popped instead of being revealed.
	 */
	protected void updateSplashVisibility(boolean delayed)
	{
		if(App.getPrefs().getBoolean("prefOnboardingShowed",false))
		{
			if (!delayed)
			{
				getMainActivity().removeOnboarding(true);
			} else
			{
				getView().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						// The delayed runnable can run after the fragment has left its activity,
						// so the activity is checked first.
						if(getMainActivity() != null)
							getMainActivity().removeOnboarding(true);
					}
				}, 1000);
			}
		}
		else
		{
			if (!delayed)
			{
				// The screen is tracked only on the change from VISIBLE to INVISIBLE, so repeated
				// calls from onResume do not track it again.
				if (splashView.getVisibility() == View.VISIBLE)
				{
					BaseApp.getInstance().getTracker().trackScreen("Zeitung auswa\u0308hlen");
				}

				splashView.setVisibility(View.INVISIBLE);
			} else
			{
				getView().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						if (splashView.getVisibility() == View.VISIBLE)
						{
							BaseApp.getInstance().getTracker().trackScreen("Zeitung auswa\u0308hlen");
						}

						splashView.setVisibility(View.INVISIBLE);
					}
				}, 1000);
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		// If no step consumes back, the activity closes.
		if (v == backButton)
		{
			if (!handleBackPressed())
				getMainActivity().finish();
		} else if (v == nextButton)
		{
			// Each step type maps to the step that follows it; a step type not listed here does
			// nothing.
			Fragment currentFragment = getCurrentFragment();
			if (currentFragment != null)
			{
				if (currentFragment instanceof OnboardingLoginFragment)
				{
					OnboardingLoginFragment loginFragment = (OnboardingLoginFragment) currentFragment;
					// The next button on the login step skips login, so the keyboard is closed
					// before moving on.
					loginFragment.dismissKeyboard();
					BaseNavFragment fragment;
					// The regions step is used only when the content manager reports more than one
					// region and region selection is enabled; with one region the flow goes
					// straight to push settings. OnboardingLoginFragment.closeAfterLogin makes the
					// same choice.
					if (BaseApp.getInstance().getContentManager() != null && BaseApp.getInstance().getContentManager().getRegions() != null
							&& BaseApp.getInstance().getContentManager().getRegions().size() > 1 && BaseApp.getInstance().isRegionSelectionEnabled())
					{
						fragment = new OnboardingRegionsFragment();
					} else
					{
						fragment = new OnboardingPushFragment();
					}
					showFragment(fragment, currentFragment, true);

					// The tracked label is the button's current text, which onNavigationChanged
					// set to the skip-login text for this step.
					BaseApp.getInstance().getTracker().trackEvent("buttonClick", "Anmeldung", nextButton.getText().toString(), null);
				} else if (currentFragment instanceof OnboardingRegionsFragment)
				{
					showFragment(new OnboardingPushFragment(), currentFragment, true);
				} else if (currentFragment instanceof OnboardingPushFragment)
				{
					// Without a tutorial URL the onboarding ends here
					if (App.getInstance().getState() == null || App.getInstance().getState().getConfig() == null
							|| App.getInstance().getState().getConfig().getTutorialConfig() == null || BaseApp.getInstance().getState().getConfig().getTutorialConfig().getUrl() == null)
					{
						finishOnboarding();
					} else
					{
						BaseNavFragment fragment;
						fragment = new OnboardingTutorialFragment();
						showFragment(fragment, currentFragment, true);
					}
				}
				else if(currentFragment instanceof OnboardingTutorialFragment)
				{
					finishOnboarding();
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.onboarding_fragment, container, false);
		// backButton is inherited and shares this fragment as its click listener with nextButton.
		backButton = root.findViewById(R.id.onboarding_backBtn);
		backButton.setOnClickListener(this);

		nextButton = (Button) root.findViewById(R.id.onboarding_nextBtn);
		nextButton.setOnClickListener(this);

		splashView = root.findViewById(R.id.onboarding_splash);
		splashView.setVisibility(View.VISIBLE);

		logoView = root.findViewById(R.id.onboarding_logo);
		if (logoView == null)
			logoView = root.findViewById(R.id.onboarding_headerLayout);

		return root;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// When state already exists, the splash is settled without waiting for the init event.
		if (App.getInstance().getState() != null && getView() != null)
			updateSplashVisibility(false);

		// Registration follows the check, so an init event that arrives later still settles the
		// splash with the delay.
		EventBus.register("evAppInitDone", this);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// The root passes insets to each fitsSystemWindows child itself, so each child gets only
		// the sides it needs.
		view.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener()
		{
			@Override
			public WindowInsets onApplyWindowInsets(View v, WindowInsets insets)
			{
				boolean consume = false;
				if (v instanceof ViewGroup)
				{
					ViewGroup vg = (ViewGroup) v;
					for (int i = 0; i < vg.getChildCount(); i++)
					{
						View child = vg.getChildAt(i);
						if (child.getFitsSystemWindows())
						{
							WindowInsets childInsets = insets;
							if (child.getId() == R.id.onboarding_headerLayout)
							{
								// The header keeps the left, top and right insets and drops the
								// bottom one.
								childInsets = insets.replaceSystemWindowInsets(insets.getSystemWindowInsetLeft(),
										insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), 0);
							} else if (child.getId() == R.id.navigationContainerLayout)
							{
								// The bottom bar drops the top inset. A bottom inset larger than
								// the bar height is reduced by that height: 150 px with a 120 px
								// bar gives 30 px, while 100 px stays 100 px.
								int buttonHeight = getResources()
										.getDimensionPixelSize(R.dimen.onboarding_bottom_bar_height);
								if (insets.getSystemWindowInsetBottom() > buttonHeight)
									childInsets = insets.replaceSystemWindowInsets(insets.getSystemWindowInsetLeft(), 0,
											insets.getSystemWindowInsetRight(),
											insets.getSystemWindowInsetBottom() - buttonHeight);
								else
									childInsets = insets.replaceSystemWindowInsets(insets.getSystemWindowInsetLeft(), 0,
											insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
							}

							// If any child consumes its insets, the root consumes the system
							// window insets as well.
							if (child.dispatchApplyWindowInsets(childInsets).isConsumed())
								consume = true;
						}
					}
				}

				if (consume)
					return insets.consumeSystemWindowInsets();
				else
					return insets;
			}
		});
		// Asks for insets again so the new listener runs on this view.
		ViewCompat.requestApplyInsets(view);

	}

	@Override
	public Fragment getRootFragment()
	{
		// Login is the first step; each call creates a new instance.
		return new OnboardingLoginFragment();
	}

	@Override
	public void onNavigationChanged()
	{
		// INVISIBLE rather than GONE keeps the button's space when no step sits above the root.
		if (hasChildFragments())
		{
			backButton.setVisibility(View.VISIBLE);
		} else
		{
			backButton.setVisibility(View.INVISIBLE);
		}

		// The login step, or no step at all, shows the skip-login text; every later step shows the
		// plain next label.
		if (getCurrentFragment() != null && !(getCurrentFragment() instanceof OnboardingLoginFragment))
		{
			nextButton.setText(R.string.next);
		} else
		{
			nextButton.setText(R.string.onboarding_next_without_login);
		}

		// On the regions step the next button stays hidden until a region is selected;
		// OnboardingRegionsFragment.reloadRegions calls back here so the check runs again.
		if (getCurrentFragment() instanceof OnboardingRegionsFragment
				&& BaseApp.getInstance().getContentManager().getSelectedRegion() == null)
			nextButton.setVisibility(View.INVISIBLE);
		else
			nextButton.setVisibility(View.VISIBLE);

		//Hide logo for tutorial
		if(logoView != null)
		{
			if(getCurrentFragment() instanceof OnboardingTutorialFragment)
			{
				logoView.setVisibility(View.GONE);
			}
			else
			{
				logoView.setVisibility(View.VISIBLE);
			}
		}
	}
}
