/*
 * Frameless information popup for the search feature. It records through TmgsManager that it has
 * been shown and removes itself from its fragment manager once dismissed.
 */
package com.obnomex.p4p.tmgs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;

import app.res.IdResources;
import app.res.LayoutResources;

import com.obnomex.p4p.DismissableDialog;

public class SearchInfoDialog extends DismissableDialog{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 2 is the no-frame dialog style
        setStyle(STYLE_NO_FRAME, 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The back key and outside taps cannot close it, leaving the close button bound in
        // onCreateView as the user's way out.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(LayoutResources.p4p_tmgs_search_info_popup, container, false);

        bindDismissClick(v, IdResources.p4p_tmgs_popup_close_btn);

        return v;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The manager is null once the fragment is detached, so removal is skipped then.
        if(getFragmentManager() != null) {
            FragmentTransaction trans = getFragmentManager().beginTransaction();
            trans.remove(this);
            trans.commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called on every resume, so the shown flag is set again after returning from the
        // background.
        TmgsManager.getInstance().markSearchInfoShown();
    }
}
