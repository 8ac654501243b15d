// Stand-in for Firebase's com.google.firebase.events.Subscriber (firebase-common, not served),
// implemented by com.google.firebase.components.zzh.
package com.google.firebase.events;

import java.util.concurrent.Executor;

public interface Subscriber {
    /** Subscribes the handler on the subscriber's default executor. */
    <T> void a(Class<T> type, EventHandler<? super T> handler);

    <T> void a(Class<T> type, Executor executor, EventHandler<? super T> handler);
}
