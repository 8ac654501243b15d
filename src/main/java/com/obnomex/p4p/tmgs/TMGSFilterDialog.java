/*
 * Edits a filter passed as a parcelable under FILTER_OBJ through a builder derived from it. On
 * dismiss it posts the event named by the FILTER_POPUP_CLOSE_EVENT argument, carrying the newly
 * built filter when the builder has changes and null otherwise.
 */
package com.obnomex.p4p.tmgs;

import android.content.DialogInterface;
import android.os.Bundle;

import app.res.BoolResources;

import com.obnomex.events.EventBus;
import com.obnomex.uilib.BaseDialogFragment;

public class TMGSFilterDialog extends BaseDialogFragment {
    protected TMGSFilter filter;
    protected TMGSFilter.Builder filterBuilder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        filter = getArguments().getParcelable("FILTER_OBJ");
        filterBuilder = filter.newBuilder();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Listeners receive null to mean the filter was left unchanged.
        TMGSFilter changedFilter = (filterBuilder.hasChanges()) ? filterBuilder.build() : null;

        EventBus.post(getArguments().getString("FILTER_POPUP_CLOSE_EVENT"), changedFilter);
    }

    @Override
    public final boolean isSmartphoneLayout() {
        return getResources().getBoolean(BoolResources.tmgs_smartphone_layout);
    }
}
