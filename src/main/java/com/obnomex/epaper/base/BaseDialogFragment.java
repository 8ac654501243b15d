/*
 * Base for popups shown as dialogs with the app's popup theme. Subclasses plug into back handling
 * through hasBackHistory and handleBackPressed, which both the dialog's system back press and
 * closePopup consult, and supply the title and navigation state that onResume applies. closePopup
 * navigates back through an enclosing NavigationFragment or, without one, dismisses the dialog.
 */
package com.obnomex.epaper.base;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.obnomex.epaper.MainActivity;
import com.obnomex.p4p.DismissableDialog;
import com.branetra.epaper.levz.R;

public abstract class BaseDialogFragment extends DismissableDialog implements BackHandler {
    /**
     * Kept from onCreateDialog so that onResume can dismiss the dialog again once onDismiss has
     * set dismissed.
     */
    private Dialog dialog = null;
    private boolean dismissed = false;
    protected TextView titleView;
    protected View backButton;

    protected View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            closePopup();
        }
    };

    /**
     * Default method to handle back events. This method is called by closePopup(). For overriding back button functionality try to consume event and return true.
     *
     * @return true if back was handled(consumed), otherwise false.
     */

    @Override
    public boolean handleBackPressed() {
        return false;
    }

    @Override
    public int getTheme() {
        return R.style.AppTheme_DialogPopupFragmentTheme;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // System back closes the dialog unless hasBackHistory and handleBackPressed both return
        // true; without history, handleBackPressed is never called.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                if (!hasBackHistory() || !handleBackPressed()) {
                    super.onBackPressed();
                }
            }
        };

        // The status bar colour from getStatusBarColor is applied only on API 23 and newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            dialog.getWindow().setStatusBarColor(getContext().getResources().getColor(getStatusBarColor()));
        }

        this.dialog = dialog;
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        dismissed = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A popup that was dismissed earlier is dismissed again on resume, and the title and
        // navigation updates are skipped; if dismiss throws, the error is ignored and the updates
        // run.
        if (dismissed && dialog != null) {
            try {
                dialog.dismiss();
                return;
            } catch (Throwable err) {
            }
        }


        if (titleView != null) {
            titleView.setText(getTitle());
        }

        updateNavigation();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        backButton = view.findViewById(R.id.navigation_BackButton);
        if (backButton != null) {
            backButton.setOnClickListener(backClickListener);
        }

        titleView = view.findViewById(R.id.navigation_TitleTextView);

        // Every child receives the same full insets even after an earlier child consumed them; if
        // any child consumed them, the system window insets are reported as consumed.
        view.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {

                boolean consumed = false;
                if (v instanceof ViewGroup) {
                    ViewGroup vg = (ViewGroup) v;
                    for (int i = 0; i < vg.getChildCount(); i++) {
                        if (vg.getChildAt(i).dispatchApplyWindowInsets(insets).isConsumed()) {
                            consumed = true;
                        }
                    }
                }
                if (consumed) {
                    return insets.consumeSystemWindowInsets();
                } else {
                    return insets;
                }
            }
        });
        // Requests an inset pass so the listener runs for the newly created view.
        ViewCompat.requestApplyInsets(view);
    }


    /**
     * Override and return true if back history is used, otherwise false
     *
     * @return true or false
     */

    public boolean hasBackHistory() {
        return false;
    }

    /**
     * @return returns title for title text view
     */

    protected abstract String getTitle();

    protected void closePopup() {
        // A subclass that consumes back keeps the popup open; otherwise an enclosing
        // NavigationFragment goes back through the activity's back press, and a standalone popup
        // is dismissed.
        if (handleBackPressed()) {
            return;
        } else {
            NavigationFragment parentFragment = getNavigationParent();
            if (parentFragment != null) {
                parentFragment.goBack();
            } else {
                dismiss();
            }
        }
    }

    /**
     * Updates back button. Override if needed
     */

    protected void updateNavigation() {
        if (backButton != null) {
            backButton.setVisibility(View.VISIBLE);
        }
    }

    public MainActivity getMainActivity() {
        // Null when another activity hosts the popup, so callers must check the result.
        if (getActivity() instanceof MainActivity) {
            return (MainActivity) getActivity();
        } else {
            return null;
        }
    }

    protected NavigationFragment getNavigationParent() {
        if (getParentFragment() != null && getParentFragment() instanceof NavigationFragment) {
            return (NavigationFragment) getParentFragment();
        }
        return null;
    }

    public int getStatusBarColor() {
        return R.color.colorPrimary;
    }
}
