// Stand-in for the Firebase helper zzi (firebase-common, not served): the task zzh runs on a
// handler's executor to deliver one event to that handler (through zzh.access$000).
package com.google.firebase.components;

import com.google.firebase.events.Event;

import java.util.Map;

final class zzi implements Runnable {
    private final Map.Entry entry;
    private final Event event;

    private zzi(Map.Entry entry, Event event) {
        this.entry = entry;
        this.event = event;
    }

    static Runnable a(Map.Entry entry, Event event) {
        return new zzi(entry, event);
    }

    @Override
    public void run() {
        zzh.access$000(entry, event);
    }
}
