package com.obnomex.p4p.tmgs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.res.R;

import com.obnomex.uilib.BaseDialogFragment;

/**
 * Popup at a topic folder that asks whether to delete the topic, whose id comes in the
 * DELETED_TOPIC_GS_ID argument, from the topic monitor.
 */
public class TMGSDeleteTopicConfirmFragment extends BaseDialogFragment implements View.OnClickListener {
    protected View confirmButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.p4p_tmgs_delete_topic_popup, container, false);
        confirmButton = v.findViewById(R.id.p4p_tmgs_delete_topic_confirm);
        confirmButton.setOnClickListener(this);
        v.findViewById(R.id.p4p_tmgs_delete_topic_cancel).setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View v) {
        if (v == confirmButton)
            TmgsManager.getInstance().deleteTopic(getArguments().getString("DELETED_TOPIC_GS_ID"));
        dismiss();
    }
}
