/*
 * Binds a switch and plus/minus buttons to App's auto-delete settings. Each click writes the new
 * setting to App and then reads it back for display, so the screen shows whatever App stored.
 * onResume does the same read every time the page returns.
 */
package com.obnomex.epaper.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.obnomex.epaper.base.BaseNavFragment;
import com.obnomex.p4p.App;
import com.branetra.epaper.levz.R;

public class AutoDeleteFragment extends BaseNavFragment implements View.OnClickListener
{

    private SwitchCompat autoDeleteSwitch;
    private View plusButton, minusButton, valueLayout;
    private TextView valueTextView;

    private void updateValueLabel()
    {
        int val = App.getInstance().getAutoDeleteDays();
        // Only values above 1 use the plural string. A value of 3 gives the multiple form, while
        // 1, or any lower value App returns, gives the single form.
        valueTextView.setText(val > 1 ?
                getString(R.string.autodelete_value_label_multiple, val)
                : getString(R.string.autodelete_value_label_single, val));
    }

    private void updateSwitchState()
    {
        boolean enabled = App.getInstance().isAutoDeleteOldIssuesEnabled();
        autoDeleteSwitch.setChecked(enabled);
        // While auto-delete is off, the day controls and their layout are disabled.
        valueLayout.setEnabled(enabled);
        minusButton.setEnabled(enabled);
        plusButton.setEnabled(enabled);
    }

    @Override
    public void onClick(View v) {
        if (v == autoDeleteSwitch)
        {
            App.getInstance().setAutoDeleteEnabled(autoDeleteSwitch.isChecked());
            updateSwitchState();
        }
        else if (v == minusButton)
        {
            // The label re-reads the day count from App instead of using the computed value, so
            // any limit App applies to the new value shows up.
            App.getInstance().setAutoDeleteDays(App.getInstance().getAutoDeleteDays()-1);
            updateValueLabel();
        }
        else if (v == plusButton)
        {
            App.getInstance().setAutoDeleteDays(App.getInstance().getAutoDeleteDays()+1);
            updateValueLabel();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.menu_autodelete_fragment, container, false);
        autoDeleteSwitch = (SwitchCompat)root.findViewById(R.id.autodelete_switch);
        // This is a click listener, not a checked-change listener, so only user taps write the
        // setting; setChecked in updateSwitchState does not call back into onClick.
        autoDeleteSwitch.setOnClickListener(this);
        plusButton = root.findViewById(R.id.autodelete_plusBtn);
        plusButton.setOnClickListener(this);
        minusButton = root.findViewById(R.id.autodelete_minusBtn);
        minusButton.setOnClickListener(this);
        valueTextView = (TextView)root.findViewById(R.id.autodelete_valueTxt);
        valueLayout = root.findViewById(R.id.autodelete_valueLayout);
        return root;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        updateSwitchState();
        updateValueLabel();
    }
}
