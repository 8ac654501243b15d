package com.obnomex.events;

/** Creates the shared EvQueue; a subclass can supply another queue. */
public class EvQueueFactory {

	public EvQueue create() {
		return new EvQueue();
	}
}
