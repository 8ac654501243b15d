/*
 * Redeems a coupon code. The send button checks the code length and runs ListLoadTask, which uses
 * this fragment both as loading listener and as result listener; during the request the field and
 * button are disabled. The result picks one of three messages, announces an access update on the
 * event bus and shows a dialog whose OK returns to the previous page.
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
import com.obnomex.epaper.base.ActionCallback;
import com.obnomex.epaper.base.BaseNavFragment;
import com.obnomex.epaper.gui.DialogFactory;
import com.obnomex.events.EventBus;
import com.obnomex.p4p.Api;
import com.obnomex.p4p.ListLoadTask;
import com.obnomex.util.ui.LoadingListener;
import com.branetra.epaper.levz.R;

import java.util.Vector;

public class MenuCouponFragment extends BaseNavFragment implements View.OnClickListener, TextView.OnEditorActionListener, ListLoadTask.ListListener, LoadingListener, ActionCallback {

    private Button sendButton;
    private EditText codeEditText;

    @Override
    public void onResult(Api.VerificationResult<Vector<Api.Entitlement>> result)
    {
        int msgId;
        // Success needs at least one entitlement. Success with 2 entitlements gives coupon_success
        // and clears the code. Success with none gives coupon_failed. No success gives the network
        // error, whatever the data.
        if (result.success && result.data.size() > 0)
        {
            msgId = R.string.coupon_success;
            codeEditText.setText(null);
        }
        else
        {
            msgId = result.success ? R.string.coupon_failed : R.string.networkErrorTryAgain;
        }
        // Posted for every outcome, before the dialog is built.
        EventBus.post("evDocAccessUpdated", this);
        DialogFactory.AlertBuilder mSuccess = BaseApp.getInstance().getGuiManager().createDialog(msgId);
        mSuccess.setNegative(getString(R.string.ok), new Runnable() {
            @Override
            public void run() {
                // OK goes back only when a navigation parent exists; otherwise it just closes the
                // dialog.
                if (getNavigationParent() != null)
                {
                    getNavigationParent().goBack();
                }
            }
        });
        mSuccess.show(getActivity());
    }

    @Override
    public void dismissKeyboard() {
        hideKeyboard(codeEditText);
    }

    @Override
    public void onLoadingStarted() {
        codeEditText.setEnabled(false);
        sendButton.setEnabled(false);
    }

    @Override
    public void onLoadingFinished() {
        codeEditText.setEnabled(true);
        sendButton.setEnabled(true);
    }

    @Override
    public void onClick(View v) {
        if (v == sendButton)
        {
            String couponCode = codeEditText.getText().toString();
            // Codes under 8 characters are rejected before any request: "ABC1234" (7 characters)
            // shows the too-short dialog, while "ABC12345" goes to the task.
            if (couponCode.length() < 8)
            {
                DialogFactory.AlertBuilder mErr = BaseApp.getInstance().getGuiManager().createDialog(R.string.coupon_failed_too_short);
                mErr.setNegative(getString(R.string.ok), null);
                mErr.show(getActivity());
                return;
            }
            ListLoadTask task = new ListLoadTask(this, this);
            task.execute(couponCode);
            // Tracked right after the task starts, whatever the result turns out to be.
            BaseApp.getInstance().getTracker().trackEvent("buttonClick", "Coupon Code", "einlösen", sendButton.getText().toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(getLayout(), container, false);

        sendButton = (Button)root.findViewById(R.id.coupon_sendBtn);
        sendButton.setOnClickListener(this);
        codeEditText = (EditText)root.findViewById(R.id.coupon_editText);
        codeEditText.setOnEditorActionListener(this);

        return root;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Any editor action, whatever its id, submits through the button's click path, so the
        // length check still applies. A hardware key submits on key down only, and nothing is
        // submitted while the button is disabled. Returning true consumes the action.
        if (sendButton.isEnabled() && (event == null || event.getAction() == KeyEvent.ACTION_DOWN))
        {
            sendButton.performClick();
        }
        return true;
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
        // The default returns false, so the code field gets no automatic focus or keyboard unless
        // a subclass overrides shouldFocusCodeField.
        if (shouldFocusCodeField())
        {
            codeEditText.requestFocus();
            //show keyboard
            InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(codeEditText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    protected int getLayout() {
        return R.layout.menu_coupon_fragment;
    }

    protected boolean shouldFocusCodeField()
    {
        return false;
    }
}
