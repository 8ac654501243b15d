package com.obnomex.uilib;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;

/**
 * A popup dialog: full screen in the smartphone layout, otherwise placed by gravity, position and
 * width.
 */
public class BaseDialogFragment extends DialogFragment {

	private int gravity = Gravity.CENTER;
	private int positionX, positionY;
	private int width = ViewGroup.LayoutParams.WRAP_CONTENT;

	public boolean isSmartphoneLayout() {
		return false;
	}

	public void setGravity(int gravity) {
		this.gravity = gravity;
	}

	/**
	 * x within the visible window area.
	 */
	public void setPositionX(int x, View anchor) {
		positionX = x;
	}

	/**
	 * y in screen coordinates; the part of the screen above the anchor's window frame (the status
	 * bar) is taken off.
	 */
	public void setPositionY(int y, View anchor) {
		Rect frame = new Rect();
		anchor.getWindowVisibleDisplayFrame(frame);
		positionY = y - frame.top;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, getTheme());
	}

	@Override
	public void onStart() {
		super.onStart();
		Window window = getDialog() == null ? null : getDialog().getWindow();
		if (window == null) return;
		if (isSmartphoneLayout()) {
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		} else {
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.gravity = gravity;
			lp.x = positionX;
			lp.y = positionY;
			lp.width = width;
			window.setAttributes(lp);
		}
	}
}
