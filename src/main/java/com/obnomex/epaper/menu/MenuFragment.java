package com.obnomex.epaper.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.obnomex.epaper.base.ActionCallback;
import com.obnomex.epaper.base.NavigationFragment;
import com.branetra.epaper.levz.R;

/**
 * Slide-In-Menü-Bereich. Ein BACK, das nicht intern behandelt wird, schließt das Menü.
 */
public class MenuFragment extends NavigationFragment implements View.OnClickListener
{
    private View topBar;

    /**
     * True only when the inflated layout contains the back button view.
     */
    public boolean hasBackButton() {
        return backButton!=null;
    }

    @Override
    public boolean handleBackPressed() {
        //Bei gesetztem Flag wird BACK nicht behandelt, damit das Menü zuklappt
        if (getArguments()!=null && getArguments().getBoolean("shouldDismissMenu", false))
        {
            return false;
        }
        return super.handleBackPressed();
    }

    /**
     * Asks every child fragment that implements ActionCallback to hide its keyboard. Other
     * children are skipped.
     */
    public void dismissChildKeyboards()
    {
        for (Fragment child : getChildFragmentManager().getFragments())
        {
            if (child instanceof ActionCallback)
            {
                ((ActionCallback)child).dismissKeyboard();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == backButton)
        {
            // The back button first tries navigation inside the menu. The menu closes only when
            // nothing was handled.
            if (!handleBackPressed())
            {
                //close menu
                getMainActivity().closeMenu(true);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.menu_fragment, container, false);

        topBar = ret.findViewById(R.id.menu_topbar);
        backButton = ret.findViewById(R.id.menu_backBtn);
        // Layouts without the back button leave backButton null, which also makes hasBackButton
        // false.
        if (backButton!=null)
        {
            backButton.setOnClickListener(this);
        }
        return ret;
    }

    @Override
    public Fragment getRootFragment() {
        // A new root instance is created on each call.
        return new MenuFragment2();
    }

    @Override
    public void onNavigationChanged()
    {
        //show topbar only for child fragments
        topBar.setVisibility(hasChildFragments()? View.VISIBLE : View.GONE);
    }
}
