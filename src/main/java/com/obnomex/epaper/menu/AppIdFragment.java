/*
 * Manages the device's app ID token on a settings page: it shows the stored token, registers the
 * device with a typed ID, unregisters this device or all devices after a confirmation dialog, and
 * mails the token. Every button goes through onClick. That method either starts a network task
 * with this fragment as its listener or builds a dialog that is shown at the end. Each task's
 * callback stops the progress view and drops the answer once the fragment is detached. It then
 * resets the input field, refreshes the token label and shows a success or failure dialog.
 */
package com.obnomex.epaper.menu;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.base.ActionCallback;
import com.obnomex.epaper.base.BaseNavFragment;
import com.obnomex.epaper.gui.DialogFactory;
import com.obnomex.p4p.AccountInfoTask;
import com.obnomex.p4p.Api;
import com.obnomex.p4p.BooleanCheckTask;
import com.obnomex.p4p.CheckTask;
import com.obnomex.p4p.DeviceIdentity;
import com.obnomex.util.ui.LoadingListener;
import com.branetra.epaper.levz.R;

public class AppIdFragment extends BaseNavFragment implements View.OnClickListener, TextView.OnEditorActionListener,
        AccountInfoTask.AccountListener, CheckTask.BoolCallback, BooleanCheckTask.BooleanListener, LoadingListener, ActionCallback
{

    /**
     * Bound in onCreateView and compared by identity in onClick to choose the action.
     */
    private Button registerButton, unregisterButton, unregisterAllButton, sendEmailButton;
    private EditText appIdEditText;
    private TextView appIdTextView;
    /**
     * Shown while a task runs and hidden by every result callback; INVISIBLE rather than GONE
     * keeps its space in the layout.
     */
    private View progressView;

    /**
     * Handles the register result. Null counts as a connection failure, success puts the server's
     * token in the label, and anything else reports a failed registration. The input is cleared
     * only on success, so a rejected ID stays in the field for editing.
     */
    @Override
    public void onResult(Api.AccountData result)
    {
        onLoadingFinished();
        // The page may be gone when the answer comes.
        if (!isAdded()) return;
        DialogFactory.AlertBuilder mResult;
        if (result == null)
        {
            mResult = BaseApp.getInstance().getGuiManager().createDialog(R.string.errorConnectionFailed);
        }
        else if (result.success)
        {
            // Drops any pending input-method composition first, so the emptied field keeps no
            // half-composed text.
            appIdEditText.clearComposingText();
            appIdEditText.setText("");
            appIdTextView.setText(result.token);
            mResult = BaseApp.getInstance().getGuiManager().createDialog(R.string.settAppIdDeviceRegisterSuccess);
        }
        else
        {
            mResult = BaseApp.getInstance().getGuiManager().createDialog(R.string.settAppIdDeviceRegisterFailed);
        }
        mResult.setNegative(getString(R.string.ok), null);
        mResult.show(getActivity());
    }

    /**
     * Reports the single-device unregister result, as its messages show. The field is cleared
     * whatever the outcome, and on success the label re-reads the stored token from DeviceIdentity
     * rather than taking a value from the task.
     */
    @Override
    public void onResult2(boolean success)
    {
        onLoadingFinished();
        // The page may be gone when the answer comes.
        if (!isAdded()) return;
        appIdEditText.clearComposingText();
        appIdEditText.setText("");
        DialogFactory.AlertBuilder mResult;
        if (success)
        {
            appIdTextView.setText(DeviceIdentity.getInstance().getStoredToken());
            mResult = BaseApp.getInstance().getGuiManager().createDialog(R.string.settAppIdUnregisterDeviceSuccess);
        }
        else
        {
            mResult = BaseApp.getInstance().getGuiManager().createDialog(R.string.settAppIdUnregisterDeviceFailed);
        }
        mResult.setNegative(getString(R.string.ok), null);
        mResult.show(getActivity());
    }

    @Override
    public void dismissKeyboard() {
        hideKeyboard(appIdEditText);
    }

    /**
     * Callback for unregistering all devices. It is handled the same way as onResult2, with
     * its own messages.
     */
    @Override
    public void onResult(boolean success)
    {
        onLoadingFinished();
        // The page may be gone when the answer comes.
        if (!isAdded()) return;
        appIdEditText.clearComposingText();
        appIdEditText.setText("");
        DialogFactory.AlertBuilder mResult;
        if (success)
        {
            // As in the single-device case, the label shows whatever token DeviceIdentity holds
            // after the call.
            appIdTextView.setText(DeviceIdentity.getInstance().getStoredToken());
            mResult = BaseApp.getInstance().getGuiManager().createDialog(R.string.settAppIdUnregisterAllDevicesSuccess);
        }
        else
        {
            mResult = BaseApp.getInstance().getGuiManager().createDialog(R.string.settAppIdUnregisterAllDevicesFailed);
        }
        mResult.setNegative(getString(R.string.ok), null);
        mResult.show(getActivity());
    }

    @Override
    public void onLoadingStarted() {
        progressView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoadingFinished() {
        progressView.setVisibility(View.INVISIBLE);
    }

    /**
     * Branches that need a confirmation or error leave it in mSure for the shared show call at the
     * end. Branches that start a task or show their own dialog return early, and unknown views
     * return before that call.
     */
    @Override
    public void onClick(View v) {
        DialogFactory.AlertBuilder mSure;
        if (v == sendEmailButton)
        {
            final String subject = getContext().getString(R.string.settAppIdSendByMailSubject);
            final String content = getContext().getString(R.string.settAppIdSendByMailBody, DeviceIdentity.getInstance().getStoredToken());

            Intent mail = new Intent(Intent.ACTION_SENDTO);
            // A bare mailto URI with ACTION_SENDTO limits the choice to mail apps; subject and
            // body travel as extras, with the body embedding the stored token.
            mail.setData(Uri.parse("mailto:"));
            mail.putExtra(Intent.EXTRA_SUBJECT, subject);
            mail.putExtra(Intent.EXTRA_TEXT, content);
            // No activity is started when the main activity is gone or finishing.
            if (getMainActivity() == null || getMainActivity().isFinishing())
            {
                return;
            }
            try {
                getMainActivity().startActivity(mail);
                return;
            }
            catch (ActivityNotFoundException e)
            {
                // With no mail app installed, this error dialog falls through to the shared show
                // below.
                mSure = BaseApp.getInstance().getGuiManager().createDialog(R.string.no_email);
                mSure.setNegative(getString(R.string.ok), null);
            }
        }
        else if (v == registerButton)
        {
            String appIdToken = appIdEditText.getText().toString();
            // IDs shorter than 10 characters are rejected before any network call. For example,
            // "abc123" (6 characters) shows the too-short dialog, while a 10-character ID goes to
            // AccountInfoTask.
            if (appIdToken.length() < 10)
            {
                DialogFactory.AlertBuilder mSureToUnregister = BaseApp.getInstance().getGuiManager().createDialog(R.string.settAppIdEnterIdTooShort);
                mSureToUnregister.setNegative(getString(R.string.ok), null);
                mSureToUnregister.show(getActivity());
                return;
            }
            // Progress is shown before execute so it covers the whole request;
            // onResult(AccountData) hides it.
            onLoadingStarted();
            new AccountInfoTask(appIdToken, this).execute();
            return;
        }
        else if (v == unregisterButton)
        {
            mSure = BaseApp.getInstance().getGuiManager().createDialog(R.string.settAppIdSureUnregisterDevice);
            // The task starts only if the user confirms, and the token is read from DeviceIdentity
            // at that moment.
            mSure.setPositive(getString(R.string.yes), new Runnable() {
                @Override
                public void run() {
                    onLoadingStarted();
                    new CheckTask(DeviceIdentity.getInstance().getStoredToken(), AppIdFragment.this).execute();
                }
            });
            mSure.setNeutral(getString(R.string.no), null);
        }
        else if (v == unregisterAllButton)
        {
            mSure = BaseApp.getInstance().getGuiManager().createDialog(R.string.settAppIdSureUnregisterAllDevices);
            // Same confirmation flow, but BooleanCheckTask reports through onResult(boolean).
            mSure.setPositive(getString(R.string.yes), new Runnable() {
                @Override
                public void run()
                {
                    onLoadingStarted();
                    new BooleanCheckTask(DeviceIdentity.getInstance().getStoredToken(), AppIdFragment.this).execute();
                }
            });
            mSure.setNeutral(getString(R.string.no), null);
        }
        else
        {
            return;
        }
        mSure.show(getActivity());
    }

    @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.menu_appid_fragment, container, false);
        registerButton = (Button)root.findViewById(R.id.appid_registerButton);
        registerButton.setOnClickListener(this);
        sendEmailButton = (Button)root.findViewById(R.id.appid_sendEmailButton);
        sendEmailButton.setOnClickListener(this);
        unregisterButton = (Button)root.findViewById(R.id.appid_unregisterButton);
        unregisterButton.setOnClickListener(this);
        unregisterAllButton = (Button)root.findViewById(R.id.appid_unregisterAllButton);
        unregisterAllButton.setOnClickListener(this);
        appIdEditText = (EditText)root.findViewById(R.id.appid_editText);
        appIdEditText.setOnEditorActionListener(this);
        appIdTextView = (TextView)root.findViewById(R.id.appid_appIdTextView);
        progressView = root.findViewById(R.id.appid_progressView);

        return root;
    }

    /**
     * Any editor action, whatever its id or key event, submits as if the register button were
     * pressed. Returning false leaves the action unconsumed.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        onClick(registerButton);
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
        // When no DeviceIdentity instance exists, the refresh is skipped and the label keeps its
        // inflated text.
        if (DeviceIdentity.getInstance() != null)
        {
            appIdTextView.setText(DeviceIdentity.getInstance().getStoredToken());
        }
    }
}
