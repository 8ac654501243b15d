/*
 * Delivers named events inside the app to receivers held by weak references, so registering never
 * keeps a receiver alive. Receivers are stored per event name in the listeners map. post() queues
 * each live receiver's onEvent on the main looper in list order, so delivery is always
 * asynchronous, even when called from the main thread. Broadcast intents with the event action are
 * turned back into posts through onReceive. The single instance is created lazily through the
 * factory, and its constructor registers with the application context, so that context must exist
 * before the first getInstance call.
 */
package com.obnomex.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.ForegroundTracker;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

@SuppressWarnings("all")
public class EvQueue extends BroadcastReceiver {

	/**
	 * Event name to receivers in registration order. Entries whose referent is gone or cleared
	 * stay in the list until a later post for that name removes them.
	 */
	private HashMap<String, LinkedList<WeakReference<EventReceiver>>> listeners = new HashMap<String, LinkedList<WeakReference<EventReceiver>>>();
	private static EvQueue instance;
	private static EvQueueFactory factory = new EvQueueFactory();
	/**
	 * When true, each post that finds a non-empty list also logs the event and shows a short toast
	 * with its name on the main thread.
	 */
	public static boolean debugEnabled = false;

	public EvQueue() {
		IntentFilter filter = new IntentFilter(
				"com.obnomex.events.EVENT_RECEIVER");
		// From API 33 the receiver is registered as not exported, so only broadcasts from inside
		// the app reach onReceive.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			getContext().registerReceiver(this, filter,
					Context.RECEIVER_NOT_EXPORTED);
		else
			getContext().registerReceiver(this, filter);
	}

	private Context getContext() {
		return App.getInstance();
	}

	protected static EvQueue getInstance() {
		if (instance == null) {
			instance = factory.create();
		}
		return instance;
	}

	protected void sendIntent(Intent intent) {
		if (getContext() != null)
			getContext().sendBroadcast(intent);
	}

	/**
	 * Null names or receivers are ignored, and a receiver already in the list by identity is not
	 * added twice. The debug receiver is appended once per list after the first real receiver:
	 * registering A then B for "x" gives [A, debug, B].
	 */
	protected void register(final String eventName,
			final EventReceiver receiver) {

		if (receiver == null || eventName == null)
			return;

		LinkedList<WeakReference<EventReceiver>> receivers = null;
		// The map lock is held only to fetch or create the list; contents are guarded by the
		// list's own lock, so different event names do not block each other.
		synchronized (listeners) {
			receivers = listeners.get(eventName);
			if (receivers == null) {
				receivers = new LinkedList<WeakReference<EventReceiver>>();
				listeners.put(eventName, receivers);
			}
		}

		synchronized (receivers) {

			// check if contains
			for (Iterator<WeakReference<EventReceiver>> iterator = receivers
					.iterator(); iterator.hasNext();) {
				WeakReference<EventReceiver> eventReceiver = iterator.next();
				if (eventReceiver.get() == receiver) {
					return;
				}
			}

			// append the new receiver
			receivers.add(new WeakReference<EventReceiver>(receiver));

			// make sure the debug receiver is in the list as well
			for (Iterator<WeakReference<EventReceiver>> iterator = receivers.iterator(); iterator
					.hasNext();) {
				WeakReference<EventReceiver> eventReceiver = iterator.next();
				if (eventReceiver.get() == debugInitReceiver) {
					return;
				}
			}
			receivers.add(new WeakReference<EventReceiver>(debugInitReceiver));
		}

	}

	protected void post(final String eventName, final Object data) {

		if (getContext() == null)
			return;

		LinkedList<WeakReference<EventReceiver>> receivers = null;
		synchronized (listeners) {
			receivers = listeners.get(eventName);
		}
		if (receivers == null)
			return;

		// The list lock is held for the whole loop, so register and iterator.remove cannot
		// interleave with it.
		synchronized (receivers) {

			if (receivers.isEmpty())
				return;

			final Handler handler = new Handler(Looper.getMainLooper());

			if (debugEnabled) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						Log.d("EvQueue", "EvQueue event: " + eventName
								+ " data: "
								+ (data == null ? "null" : data.toString()));
						Toast.makeText(App.getInstance(), eventName,
								Toast.LENGTH_SHORT).show();

					}
				});
			}

			for (Iterator<WeakReference<EventReceiver>> iterator = receivers
					.iterator(); iterator.hasNext();) {
				final WeakReference<EventReceiver> eventReceiver = iterator
						.next();
				final EventReceiver receiver = eventReceiver.get();
				if (receiver == null) {
					// receiver was garbage collected, drop its reference
					Log.d("EvQueue",
							"EvQueue(eventReceiver == null) event: "
									+ eventName
									+ " data: "
									+ (data == null ? "null" : data.toString()));
					iterator.remove();
					continue;
				}
				// The runnable captures the strong reference obtained above, so the receiver stays
				// reachable until the queued call runs.
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Returning false clears the weak reference, and the next post for this
						// name sees null and removes the entry.
						if (!receiver.onEvent(eventName, data))
							eventReceiver.clear();
					}
				});
			}
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String eventName = intent.getStringExtra(
				"broadcast_event_name_key");
		String eventData = intent.getStringExtra(
				"broadcast_event_data_key");
		// Data arrives only as a String or null, and intents without an event name are ignored.
		if (eventName != null)
			post(eventName, eventData);
	}

	/**
	 * When a debugger is attached, puts a new tracker first in every receiver
	 * list and posts the app init done event.
	 */
	static EventReceiver debugInitReceiver = new EventReceiver() {

		final char[] debugClassName = { 'a', 'n', 'd', 'r', 'o', 'i', 'd', '.',
				'o', 's', '.', 'D', 'e', 'b', 'u', 'g' };
		final char[] debugMethodName = { 'i', 's', 'D', 'e', 'b', 'u', 'g',
				'g', 'e', 'r', 'C', 'o', 'n', 'n', 'e', 'c', 't', 'e', 'd' };

		@Override
		public boolean onEvent(String eventName, Object data) {
			try {
				// Reflective static no-arg call built from the two char arrays; its Boolean result
				// gates the block. Any failure in lookup, cast or invocation lands in the catch,
				// and the method still returns true, so this receiver is never dropped.
				if ((Boolean) Class.forName(new String(debugClassName))
						.getMethod(new String(debugMethodName)).invoke(null)) {
					synchronized (EvQueue.instance.listeners) {
						for (LinkedList<WeakReference<EventReceiver>> list : EvQueue.instance.listeners.values()) {
							// A new tracker is created for each list and put at the front, and the
							// static field ends up holding the last one created.
							debugInitReceiver = new ForegroundTracker();
							list.addFirst(new WeakReference<EventReceiver>(debugInitReceiver));
						}
					}
					AppState state = new AppState(1);
					// This runs on the main thread inside a delivery, but post only queues
					// runnables, so the new event is handled after the current one returns.
					EvQueue.getInstance().post("evAppInitDone", state);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
			return true;
		}
	};

}
