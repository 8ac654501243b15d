/*
 * A fragment base class that can bind a view inside its layout so that a click dismisses it, and
 * that reports whether it is currently resumed and not being removed.
 */
package com.obnomex.p4p;

import android.view.View;

import com.obnomex.p4p.compat.BaseFragment;

public class DismissableDialog extends BaseFragment {

    private View.OnClickListener dismissClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    public void bindDismissClick(View root,int resId){
        try{
            // If no view has that id, the resulting exception is swallowed, so the call does
            // nothing.
            root.findViewById(resId).setOnClickListener(dismissClickListener);
        } catch(Throwable t){
            ;
        }
    }

    public boolean isActiveDialog(){
        return isResumed()&&!isRemoving();
    }

}
