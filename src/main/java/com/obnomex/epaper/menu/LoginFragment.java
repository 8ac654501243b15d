/*
 * A login form. The login button turns the typed name and password into a Session through BaseApp
 * and validates it with ValidationTask, which reports back to this fragment. While validation
 * runs, the fields and the login button are disabled. The result re-enables them, shows a dialog
 * and logs an IOL login event. The remind button opens the configured forgotten-password page in a
 * web popup, and subclasses can change the layout, the post-login step and the initial focus
 * through the protected hooks.
 */
package com.obnomex.epaper.menu;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.WebViewFragment;
import com.obnomex.epaper.access.AnalyticsTracker;
import com.obnomex.epaper.base.ActionCallback;
import com.obnomex.epaper.base.BaseNavFragment;
import com.obnomex.epaper.gui.DialogFactory;
import com.obnomex.p4p.App;
import com.obnomex.p4p.ValidationTask;
import com.obnomex.p4p.model.Session;
import com.branetra.epaper.levz.R;

import de.infonline.lib.IOLLoginEvent;
import de.infonline.lib.IOLSession;
import de.infonline.lib.IOLSessionType;

public class LoginFragment extends BaseNavFragment implements TextView.OnEditorActionListener, View.OnClickListener,
        ValidationTask.ValidationListener, ActionCallback
{

    private EditText loginEditText, passwordEditText;
    private @SuppressWarnings("FieldCanBeLocal")
    Button loginButton, remindButton;

    @Override
    public void onValidationDone(Session.ValidationResult status, Session session)
    {
        // The result is dropped when the fragment has no activity or is detached, since the
        // dialogs and getString need one.
        if (getActivity() == null || !isAdded())
        {
            return;
        }
        DialogFactory.AlertBuilder mStatus;
        // Re-enabled before branching, so every status, including any other than the three handled
        // below, leaves the form usable.
        passwordEditText.setEnabled(true);
        loginEditText.setEnabled(true);
        loginButton.setEnabled(true);

        IOLSession infonline;
        if (status == Session.ValidationResult.VALID)
        {
            mStatus = BaseApp.getInstance().getGuiManager().createDialog(R.string.login_success);
            // Only the success dialog is cancelable; its OK runs closeAfterLogin, which leaves the
            // login page.
            mStatus.setCancelable(true);
            mStatus.setNegative(getString(R.string.ok), new Runnable() {
                @Override
                public void run() {
                    closeAfterLogin();
                }
            });
            mStatus.show(getActivity());
            // Success is logged as a Succeeded event under BaseApp's key plus "_login". INVALID
            // and FAILED_TO_CHECK both log Failed under the same key.
            infonline = IOLSession.getSessionForType(IOLSessionType.SZM);
            infonline.logEvent(new IOLLoginEvent(IOLLoginEvent.IOLLoginEventType.Succeeded, BaseApp.getInstance().getInfonlineKey() + "_login", null));
        }
        else if (status == Session.ValidationResult.INVALID)
        {
            mStatus = BaseApp.getInstance().getGuiManager().createDialog(R.string.login_invalid);
            mStatus.setNegative(getString(R.string.ok), null);
            mStatus.show(getActivity());
            infonline = IOLSession.getSessionForType(IOLSessionType.SZM);
            infonline.logEvent(new IOLLoginEvent(IOLLoginEvent.IOLLoginEventType.Failed, BaseApp.getInstance().getInfonlineKey() + "_login", null));
        }
        else if (status == Session.ValidationResult.FAILED_TO_CHECK)
        {
            // FAILED_TO_CHECK differs from INVALID only in the message it shows.
            mStatus = BaseApp.getInstance().getGuiManager().createDialog(R.string.login_failed);
            mStatus.setNegative(getString(R.string.ok), null);
            mStatus.show(getActivity());
            infonline = IOLSession.getSessionForType(IOLSessionType.SZM);
            infonline.logEvent(new IOLLoginEvent(IOLLoginEvent.IOLLoginEventType.Failed, BaseApp.getInstance().getInfonlineKey() + "_login", null));
        }
    }

    @Override
    public void onValidationStart(Session session) {
        // With the fields and button disabled, a second validation cannot be started from this
        // form while one runs.
        passwordEditText.setEnabled(false);
        loginEditText.setEnabled(false);
        loginButton.setEnabled(false);
    }

    @Override
    public void dismissKeyboard() {
        hideKeyboard(loginEditText);
        hideKeyboard(passwordEditText);
    }

    @Override
    public void onClick(View v) {
        // Both handled buttons set the tracker and the clicked button, then share the tracking
        // call at the end; other views return first.
        AnalyticsTracker analyticsTracker;
        Button clicked;
        if (v == loginButton)
        {
            Session url = BaseApp.getInstance().getDownloadUrl(loginEditText.getText().toString(), passwordEditText.getText().toString());
            // The task is given this fragment as its ValidationListener and one null Void
            // argument.
            new ValidationTask(url, this).execute((Void) null);
            analyticsTracker = BaseApp.getInstance().getTracker();
            clicked = loginButton;
        }
        else if (v == remindButton)
        {
            String url = null;
            // The config URL is read only when both the state and its config exist.
            if (App.getInstance().getState() != null && App.getInstance().getState().getConfig() != null)
            {
                url = App.getInstance().getState().getConfig().getParameter("forgottenPWUrl");
            }
            if (url == null || url.length() == 0)
            {
                url = BaseApp.getInstance().getUserToken();
            }

            // The web popup opens only for a non-empty URL, but the click is tracked either way.
            if (url != null && url.length() > 0)
            {
                Bundle webArgs = new Bundle();
                webArgs.putString("extraTitle", remindButton.getText().toString());
                webArgs.putString("extraUrl", url);
                WebViewFragment askFragment = new WebViewFragment();
                askFragment.setArguments(webArgs);
                getMainActivity().showPopup(askFragment);
            }
            analyticsTracker = BaseApp.getInstance().getTracker();
            clicked = remindButton;
        }
        else
        {
            return;
        }
        // The event label is the button's current text, so it follows the displayed language.
        analyticsTracker.trackEvent("buttonClick", "Anmeldung", clicked.getText().toString(), null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(getLayout(), container, false);

        loginEditText = (EditText)root.findViewById(R.id.login_loginEditText);
        loginEditText.setOnEditorActionListener(this);
        passwordEditText = (EditText)root.findViewById(R.id.login_passwordEditText);
        passwordEditText.setOnEditorActionListener(this);
        loginButton = (Button)root.findViewById(R.id.login_loginBtn);
        loginButton.setOnClickListener(this);
        remindButton = (Button)root.findViewById(R.id.login_remindBtn);
        remindButton.setOnClickListener(this);

        return root;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        // From the login field, the editor action moves focus to the password field. From the
        // password field, it clicks the login button, which runs the same onClick path. Returning
        // false leaves the action unconsumed.
        if (v == loginEditText)
        {
            passwordEditText.requestFocus();
        }
        else if (v == passwordEditText)
        {
            loginButton.performClick();
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        dismissKeyboard();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // By default, every resume focuses the login field and asks for the keyboard implicitly; a
        // subclass can turn this off through shouldFocusLoginField.
        if (shouldFocusLoginField())
        {
            loginEditText.requestFocus();
            //show keyboard
            InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(loginEditText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    protected int getLayout() {
        return R.layout.menu_login_fragment;
    }

    /**
     * Goes back in the navigation parent, then closes the menu through the main activity.
     */
    protected void closeAfterLogin()
    {
        getNavigationParent().goBack();
        getMainActivity().closeMenu(true);
    }

    protected boolean shouldFocusLoginField()
    {
        return true;
    }
}
