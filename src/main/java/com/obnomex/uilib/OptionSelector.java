package com.obnomex.uilib;

import android.view.View;

/**
 * Radio-group behaviour over any views: the chosen view is activated, a click chooses its view.
 */
public class OptionSelector implements View.OnClickListener {

	public interface SelectionListener {
		/**
		 * Returns false to keep the previous choice.
		 */
		boolean onSelectionChanged(OptionSelector selector, int previous, int selected);
	}

	private final View[] options;
	private int selected = -1;
	private SelectionListener listener;

	public OptionSelector(int selectedIndex, View... options) {
		this.options = options;
		for (View v : options) {
			if (v != null) v.setOnClickListener(this);
		}
		select(selectedIndex, false);
	}

	public void setSelectionListener(SelectionListener listener) {
		this.listener = listener;
	}

	/**
	 * -1 (or any index outside the options) clears the choice.
	 */
	public void select(int index, boolean notify) {
		int previous = selected;
		selected = index >= 0 && index < options.length ? index : -1;
		if (notify && listener != null && !listener.onSelectionChanged(this, previous, selected)) selected = previous;
		for (int i = 0; i < options.length; i++) {
			if (options[i] != null) options[i].setActivated(i == selected);
		}
	}

	@Override
	public void onClick(View v) {
		for (int i = 0; i < options.length; i++) {
			if (options[i] == v) select(i, true);
		}
	}
}
