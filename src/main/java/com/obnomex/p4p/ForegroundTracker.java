package com.obnomex.p4p;

import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.model.DataCache;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Observes the app's events: counts them and keeps the time of the last one. The counts are kept
 * in the data cache.
 */
public class ForegroundTracker implements EventReceiver, DataCache.BinaryWritable {

	private int eventCount = 0;
	private long lastEventTime = 0;

	@Override
	public boolean onEvent(String eventName, Object data) {
		eventCount++;
		lastEventTime = System.currentTimeMillis();
		return true;
	}

	public void readFrom(DataInputStream in) throws IOException {
		eventCount = in.readInt();
		lastEventTime = in.readLong();
	}

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeInt(eventCount);
		out.writeLong(lastEventTime);
	}
}
