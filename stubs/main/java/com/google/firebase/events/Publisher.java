// Stand-in for Firebase's com.google.firebase.events.Publisher (firebase-common, not served),
// implemented by com.google.firebase.components.zzh.
package com.google.firebase.events;

public interface Publisher {
    /** Hands the event to every handler subscribed to its type. */
    void a(Event<?> event);
}
