/*
 * Starts App service initialization with this activity once the base onCreate setup has run.
 */
package com.obnomex.p4p;

import android.os.Bundle;

public class P4PMainActivity extends P4PActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.getInstance().initializeServices(this);
	}

}
