package com.obnomex.events;

/** An interface for an event receiver. Returning false drops the receiver. */
public interface EventReceiver {
	public boolean onEvent(String eventName, Object data);
}
