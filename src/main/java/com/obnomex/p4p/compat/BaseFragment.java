package com.obnomex.p4p.compat;

import androidx.fragment.app.DialogFragment;

/**
 * Base fragment of the UI. It can be shown as a dialog or placed in a container, and may take
 * back presses.
 */
public class BaseFragment extends DialogFragment {

	/**
	 * @return true if the back press was consumed; the default consumes nothing
	 */
	public boolean handleBackPressed() {
		return false;
	}
}
