/*
 * Keeps pending event records in a list that is mirrored to an encrypted file as a count followed
 * by one UTF string per event. Loads, inserts and saves run as tasks on the shared single-thread
 * executor, and sendEvents calls takeBatch and acknowledgeBatch from that same thread. A batch is
 * a prefix of the list, taken once and kept until acknowledged; success removes that many head
 * entries.
 */
package app.analytics;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class EventQueue {

	protected Analytics analytics;
	protected List<JSONObject> events;
	
	protected JSONArray batch;
	protected int batchCount;
	
	EventQueue(Analytics analytics) {
		this.analytics = analytics;
		loadAsync();
	}
	
	private List<JSONObject> loadEvents() {
		InputStream in = null;
		try {
			in = analytics.openDecryptingStream(analytics.settings.eventsFile);
			DataInputStream stream = new DataInputStream(in);
			
			// A missing or unreadable file, as on first start, ends in the catch and yields an
			// empty queue.
			int count = stream.readInt();
			
			List<JSONObject> list = new LinkedList<>();
			
			for (int i=0;i<count;i++) {
				String item = stream.readUTF();
				JSONObject obj = new JSONObject(item);
				list.add(obj); 
			}
			return list;	
		} catch (Throwable e) {
			analytics.logError("loadQueue", e);
			return new LinkedList<>();
		} finally {
			try {
				in.close();
			} catch (Throwable t) {}
		}
	}
	
	
	private void saveEvents() {
		OutputStream out = null;
		try {
			// Rewrites the whole file, since the encrypting stream overwrites instead of
			// appending.
			out = analytics.openEncryptingStream(analytics.settings.eventsFile);
			
			DataOutputStream stream = new DataOutputStream(out);
			stream.writeInt(events.size());
			for (JSONObject ev : events) {
				stream.writeUTF(ev.toString());
			}
		} catch (Throwable e) {
			analytics.logError("saveQueue.run", e);
		} finally {
			try {
				out.close();
			} catch (Throwable t) {}
		}
	}
	
	
	public JSONArray takeBatch(int maxEventsPerRequest) {
		if (batch!=null) return batch;
		
		batch = new JSONArray();
		// For example, 25 queued events with a limit of 10 give a batch of the first 10 entries.
		batchCount = Math.min(maxEventsPerRequest, events.size());
		
		int count = 0;
		
		for (JSONObject ev : events) {
			if (count>=batchCount) break;
			batch.put(ev);
			count++;
		}
		
		batchCount = count;
		
		return batch;
	}
	
	
	public void loadAsync() {
		analytics.executor.execute(new Runnable() {
			public void run() {
				events = loadEvents();
			} 
		});
	}
	
	public void enqueue(final JSONObject object) {
		analytics.executor.execute(new Runnable() {
			public void run() {
				events.add(object);
				if (events.size()>Analytics.maxQueuedEvents) {
					events.remove(0);
					// The batch is a head prefix, so dropping the oldest event lowers how many
					// entries a successful acknowledge removes.
					if (batchCount>0) batchCount--;
				}
			}
		});
		// Queued after the add task, so the saved file includes the new event.
		saveAsync();
	}
	
	public void acknowledgeBatch(boolean success) {
		if (batch==null) 
			return;
		
		if (success) {
			int count = 0;
			
			Iterator<JSONObject> it = events.iterator();
			
			while (it.hasNext()) {
				if (count>=batchCount) break;				
				it.next();
				it.remove();
				count++;
			}
			
			saveAsync();
		}
		
		batch = null;
		batchCount = 0;
	}
	
	public void saveAsync() {
		analytics.executor.execute(new Runnable() {
			public void run() {
				saveEvents();
			} 
		});
	}
}
