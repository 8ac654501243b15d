// Stand-in for Firebase's com.google.firebase.events.Event (firebase-common, not served):
// a payload tagged with the type that com.google.firebase.components.zzh routes it by.
package com.google.firebase.events;

public class Event<T> {
    private final Class<T> type;
    private final T payload;

    public Event(Class<T> type, T payload) {
        this.type = type;
        this.payload = payload;
    }

    /** The payload. */
    public T a() {
        return payload;
    }

    /** The type handlers subscribe to. */
    public Class<T> b() {
        return type;
    }
}
