/*
 * Event bus that keeps, for each event type, the handlers and the executor each handler must run
 * on. Until a() is called, published events are only queued. a() takes the queue under the lock,
 * sets the field to null and then dispatches those events outside the lock; after that, every
 * publish dispatches at once. Lookups and registration share the object's monitor, while each
 * type's handler map is a ConcurrentHashMap, so iterating during dispatch tolerates registrations
 * made meanwhile.
 */
package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

class zzh implements Publisher, Subscriber {
    private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> a = new HashMap<>();

    // Events published before the queue is drained are held here; null once drained.
    private Queue<Event<?>> b = new ArrayDeque<>();

    private final Executor c;

    zzh(Executor executor) {
        this.c = executor;
    }

    static void access$000(Map.Entry entry, Event event) {
        ((EventHandler) entry.getKey()).a(event);
    }

    private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> b(Event<?> event) {
        Map<EventHandler<Object>, Executor> handlers = a.get(event.b());
        if (handlers == null) {
            return Collections.emptySet();
        }
        // The live entry set is returned and iterated after the lock is released;
        // ConcurrentHashMap's weakly consistent iterator does not throw if a handler is added
        // meanwhile.
        return handlers.entrySet();
    }

    final void a() {
        Queue<Event<?>> queue;
        synchronized (this) {
            // Nulling the queue inside the lock makes only the first call drain it; later calls
            // see null and do nothing.
            if (this.b != null) {
                queue = this.b;
                this.b = null;
            } else {
                queue = null;
            }
        }
        if (queue != null) {
            for (Event<?> event : queue) {
                a(event);
            }
        }
    }

    public void a(Event<?> event) {
        Preconditions.checkNotNull(event);
        synchronized (this) {
            if (b != null) {
                b.add(event);
                return;
            }
        }
        // Each handler gets its own task on the executor it was registered with, so handlers of
        // one event may run concurrently.
        for (Map.Entry<EventHandler<Object>, Executor> entry : b(event)) {
            entry.getValue().execute(zzi.a(entry, event));
        }
    }

    @Override
    public <T> void a(Class<T> type, EventHandler<? super T> handler) {
        // Handlers registered without an executor use the one given to the constructor.
        a(type, this.c, handler);
    }

    @Override
    public synchronized <T> void a(Class<T> type, Executor executor, EventHandler<? super T> handler) {
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(handler);
        Preconditions.checkNotNull(executor);
        // Registering the same handler again for one type replaces its executor rather than adding
        // a second entry.
        if (!a.containsKey(type)) {
            a.put(type, new ConcurrentHashMap<>());
        }
        ((ConcurrentHashMap) a.get(type)).put(handler, executor);
    }
}
