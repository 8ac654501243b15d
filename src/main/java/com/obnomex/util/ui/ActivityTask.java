/*
 * Runnable whose run delegates to perform, which can use the activity given by setActivity.
 */
package com.obnomex.util.ui;

import com.obnomex.p4p.P4PActivity;

public abstract class ActivityTask implements Runnable {
	
	protected P4PActivity activity; 
	protected abstract void perform(); 
	
	@Override
	public final void run(){
		perform(); 
	}	
	
	public void setActivity(P4PActivity activity) {
		this.activity = activity;
	}
	
}
