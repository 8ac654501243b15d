package com.obnomex.events;

import android.content.Intent;
import android.util.Log;

/** EventBus posts events to the global/static EvQueue. */
public class EventBus {

	/** Register receiver for event. */
	public static void register(String eventName, EventReceiver receiver) {

		try {
			EvQueue.getInstance().register(eventName, receiver);
		} catch (Exception err) {
			Log.e("EV", "EV.register(..) Exception!", err);
		}
	}

	/**
	 * Post the event to all registered receivers.
	 * 
	 * @param eventName
	 *            the name of the event to send
	 * @param eventData
	 *            the object of data to send with the event
	 */

	public static void post(String eventName, Object eventData) {

		try {
			EvQueue.getInstance().post(eventName, eventData);
		} catch (Throwable err) {
			Log.e("EV", "EV.post(..) error!", err);
		}
	}

	/**
	 * Send the event as a broadcast intent through the application context.
	 * 
	 * @param eventName
	 *            the name of the event to send
	 * @param eventData
	 *            the string as data
	 */

	@SuppressWarnings("all")
	public static void postBroadcast(String eventName, String eventData) {

		try {

			Intent intent = new Intent();
			intent.setAction("com.obnomex.events.EVENT_RECEIVER");
			intent.putExtra("broadcast_event_name_key", eventName);
			if (eventData != null)
				intent.putExtra("broadcast_event_data_key", eventData);
			EvQueue.getInstance().sendIntent(intent);
		} catch (Throwable err) {
			Log.e("EV", "EV.post(..) error!", err);
		}
	}

}
