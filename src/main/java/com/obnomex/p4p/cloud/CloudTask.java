/*
 * A package-private Runnable whose run method does nothing.
 */
package com.obnomex.p4p.cloud;

class CloudTask implements Runnable {

	@Override
	public void run() {
	}
}
