package com.obnomex.p4p;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.obnomex.p4p.compat.BaseFragment;
import com.obnomex.p4p.model.PdfDocument;

/**
 This is a base fragment.
 It adds additional functions to base fragment
 such as hideKeyboard, showing/hiding views
 **/
public class P4PFragment extends BaseFragment {
    /**
     * hide keyboard using InputMethod manager (for ease of access)
     *
     * @param view
     */
    public void hideKeyboard(View view) {
        // Any Throwable is swallowed, including the NullPointerException when the fragment has no
        // activity or the view is null; the keyboard then simply stays open.
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
        } catch (Throwable t) {
            // ignore error when hide keyboard
        }
    }

    /**
     * post UI Event
     * @param issue
     * @param export
     */
    protected void postUiEvent(PdfDocument issue, Object export) {
        this.getP4PActivity().openIssue(issue, export);
    }

    /**
     * Returns false when parent is null or no view with the id exists under it, true only when a
     * view was set to GONE. Unlike invisibleViewById, GONE also gives up the view's layout space.
     */
    public final boolean goneViewById(View parent, int id) {
        // set the view to gone
        if (parent == null) {
            return false;
        } else {
            View target = parent.findViewById(id);
            if (target == null) {
                return false;
            } else {
                target.setVisibility(View.GONE);
                return true;
            }
        }
    }
    /**
     * hide views from fragment
     * @param parent
     * @param ids
     */
    public final boolean invisibleViewsById(View parent, int... ids) {
        // Returns true once parent and a non-empty id list are given, even if no id matched. Ids
        // not found under parent are skipped.
        if (parent == null || ids == null || ids.length == 0)
            return false;
        for (int i = 0; i < ids.length; i++) {
            View target = parent.findViewById(ids[i]);
            if (target != null)
                target.setVisibility(View.INVISIBLE);
        }
        return true;
    }
    /**
     * hide views from fragment
     * @param views
     */
    public final boolean invisibleViews(View... views) {
        // Null entries are skipped; the result is still true when every entry is null.
        if (views == null || views.length == 0)
            return false;
        for (int i = 0; i < views.length; i++) {
            if (views[i] != null)
                views[i].setVisibility(View.INVISIBLE);
        }
        return true;
    }

    /**
     * post UI Action
     * @param issue
     * @param export
     */
    protected void postUiAction(PdfDocument issue, Object export) {
        this.getP4PActivity().updateIssueDefault(issue, export);
    }

    /**
     * hide view by id
     * @param parent
     * @param id
     * @return
     */
    public final boolean invisibleViewById(View parent, int id){
        if (parent == null) {
            return false;
        } else {
            View target = parent.findViewById(id);
            if (target == null) {
                return false;
            } else {
                target.setVisibility(View.INVISIBLE);
                return true;
            }
        }
    }
    /**
     * Same contract as invisibleViewsById: true even when none of the ids are found.
     */
    public final boolean showViewsById(View parent, int... ids){
        if (parent == null || ids == null || ids.length == 0)
            return false;
        for (int i = 0; i < ids.length; i++){
            View target = parent.findViewById(ids[i]);
            if (target != null)
                target.setVisibility(View.VISIBLE);
        }
        return true;
    }
    public final boolean showViews(View... views){
        if (views == null || views.length == 0)
            return false;
        for (int i = 0; i < views.length; i++)
            if (views[i] != null)
                views[i].setVisibility(View.VISIBLE);
        return true;
    }
    public final boolean showViewById(View parent, int id){
        if (parent == null) {
            return false;
        } else {
            View target = parent.findViewById(id);
            if (target == null) {
                return false;
            } else {
                target.setVisibility(View.VISIBLE);
                return true;
            }
        }
    }

    /**
     * return whether a fragment is active
     * @return
     */
    public boolean isActive() {
        // A fragment that is still resumed but already being removed counts as inactive.
        return isResumed() && !isRemoving();
    }

    /**
     * return P4PActivity
     *
     * @return
     */
    public P4PActivity getP4PActivity() {
        // Null while the fragment is detached. Throws ClassCastException when the host is not a
        // P4PActivity, and postUiEvent and postUiAction inherit both cases.
        return (P4PActivity) getActivity();
    }
}
