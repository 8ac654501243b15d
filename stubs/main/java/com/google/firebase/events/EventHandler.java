// Stand-in for Firebase's com.google.firebase.events.EventHandler (firebase-common, not served):
// what com.google.firebase.components.zzh calls with each delivered event.
package com.google.firebase.events;

public interface EventHandler<T> {
    void a(Event<T> event);
}
