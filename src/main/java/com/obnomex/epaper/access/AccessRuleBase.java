/*
 * Session subclass whose constructors pass 0 and false, or 0 and true.
 */
package com.obnomex.epaper.access;

import com.obnomex.p4p.model.Session;

public abstract class AccessRuleBase extends Session {
	
	 public AccessRuleBase() {
		super(0, false);
	}

	public AccessRuleBase(final String id, final String course) {
        super(0, true);

    }
	
}
