/*
 * A DrawerLayout that lets the drawer cover the whole screen when the fullscreen_drawer boolean
 * resource is true, and sends Back key releases to an optional listener before the normal
 * handling. Each constructor and every configuration change call updateMinDrawerMargin, which
 * reads and writes DrawerLayout's private margin field by reflection. Because it runs on
 * configuration changes, a resource value that differs per configuration takes effect after
 * rotation. The listener is held weakly, so this layout does not keep it alive.
 */
package com.obnomex.epaper.gui;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.drawerlayout.widget.DrawerLayout;

import com.branetra.epaper.levz.R;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

public class FullDrawerLayout extends DrawerLayout
{
	/**
	 * Weak so that a registered listener can be collected while this view still exists; null means
	 * no listener is set.
	 */
	private WeakReference<BackListener> backListener = null;
	
	public FullDrawerLayout(Context context)
	{
		super(context);
		updateMinDrawerMargin();
	}

	public FullDrawerLayout(Context context, AttributeSet attributeSet)
	{
		super(context, attributeSet);
		updateMinDrawerMargin();
	}

	public FullDrawerLayout(Context context, AttributeSet attributeSet, int defStyleAttr)
	{
		super(context, attributeSet, defStyleAttr);
		updateMinDrawerMargin();
	}

	private boolean isFullscreenDrawer()
	{
		return getResources().getBoolean(R.bool.fullscreen_drawer);
	}
	
	/**
	 * Returns the listener's answer, or false when none is set or it has been collected, so
	 * callers fall back to the default Back handling.
	 */
	public boolean dispatchBackPressed()
	{
		if(backListener != null && backListener.get() != null)
			return backListener.get().handleBack();
		return false;
	}
	
	// Adjusts DrawerLayout's private minimum margin so the drawer can span the whole screen when configured
	protected void updateMinDrawerMargin()
	{
		try
		{
			Field minDrawerMarginField = getClass().getSuperclass().getDeclaredField("mMinDrawerMargin");
			minDrawerMarginField.setAccessible(true);
		
			int currentMinDrawerMargin = ((Integer)minDrawerMarginField.get(this)).intValue();
		
			boolean fullscreenDrawer = isFullscreenDrawer();
			// Writes only on a mismatch: the margin is set to zero when fullscreen and currently
			// positive, and restored to the default when not fullscreen and currently zero.
			if(fullscreenDrawer && currentMinDrawerMargin > 0)
			{
				minDrawerMarginField.set(this, 0);
			}
			else if(!fullscreenDrawer && currentMinDrawerMargin == 0)
			{
				Field defaultMinDrawerMargin = getClass().getSuperclass().getDeclaredField("MIN_DRAWER_MARGIN");
				defaultMinDrawerMargin.setAccessible(true);
				// Converts the dp constant to pixels, rounding half up; for example, a value of 30
				// at density 1.5 gives (int)(45 + 0.5) = 45.
				minDrawerMarginField.set(this, (int) (((Integer)defaultMinDrawerMargin.get(null)).intValue() * getResources().getDisplayMetrics().density + 0.5f));
			}
		}
		catch (Exception ex)
		{
			
		}
	}
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		updateMinDrawerMargin();
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
	    // The key release is consumed only when the listener reports that it handled it; otherwise
	    // DrawerLayout's own Back handling runs.
	    if((keyCode == KeyEvent.KEYCODE_BACK))
	    {
	    	if(dispatchBackPressed())
	    		return true;
	    }
	    
	    return super.onKeyUp(keyCode, event);
	}
	
	public static interface BackListener
	{
		boolean handleBack();
	}
	
	public void setBackListener(BackListener listener)
	{
		// Cleared first, so passing null unregisters the previous listener.
		backListener = null;
		if(listener != null)
			backListener = new WeakReference<FullDrawerLayout.BackListener>(listener);
	}
}
