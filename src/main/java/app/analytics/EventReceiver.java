/*
 * Carries events from secondary processes to the main one over a broadcast whose action is the
 * package name plus a fixed suffix. Only the main process registers the receiver, as not exported,
 * and secondary processes send intents restricted to their own package. Each message, whether
 * received or local, is offered to the listeners in order until one returns true.
 */
package app.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

class EventReceiver extends BroadcastReceiver {
    protected Analytics analytics;
    protected IntentFilter filter;
    protected String action;
    
    protected List<MessageListener> listeners = new ArrayList<MessageListener>();
    
    EventReceiver(Analytics analytics) {
        this.analytics = analytics;

        action = analytics.settings.application.getPackageName()+".analytics.MultiProcessComm";
        
        if (analytics.settings.mainProcess) {
        	/* Der einzige Event-Empfänger ist die Haupt-App */
	        filter = new IntentFilter(action);
	        // Registered only in the main process; secondary processes only send, so they never
	        // receive their own broadcasts.
	        analytics.settings.application.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
	        
        }
    }

    public void addListener(MessageListener l) {
        listeners.add(l);
    }

    public void broadcast(String action, String param) {
    	// In the main process the message is handed straight to the listeners, without a
    	// broadcast.
    	if (analytics.settings.mainProcess) {
    		for (int i=0;i<listeners.size();i++) {
                if (listeners.get(i).handle(action, param)) break;
            }
    	} else {
    		/* An main broadcasten */
    		Intent intent = new Intent(this.action);
    		intent.setPackage(analytics.settings.application.getPackageName());
    		intent.putExtra("MultiProcessComm.Action", action);
    		intent.putExtra("MultiProcessComm.Param", param);
    		analytics.settings.application.sendBroadcast(intent);
    	}
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents with any other action are ignored; missing extras reach the listeners as null
        // values.
        if (intent.getAction().equals(action)) {
        	String messageAction = intent.getStringExtra("MultiProcessComm.Action");
        	String param = intent.getStringExtra("MultiProcessComm.Param");
        	
        	/* Listener nacheinander aufrufen, bis einer die Nachricht behandelt */
            for (int i=0;i<listeners.size();i++) {
                if (listeners.get(i).handle(messageAction, param)) break;
            }
        }
    }

    public interface MessageListener {
        public boolean handle(String action, String param);
    }
    
    

   
}
