/*
 * Builds the component registry: every type a component lists in a() is mapped to one lazy zzj
 * provider for that component, and then each component's dependencies are checked against those
 * keys. The constructor puts the event bus zzh first, registered under zzh, Subscriber and
 * Publisher. Registrar components follow, then the explicit ones, and the whole list passes
 * through Component$1.a before registration. a(boolean) resolves the selected components first and
 * only then releases the bus's queued events, so handlers subscribed during that resolution still
 * receive them.
 */
package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;
import com.google.firebase.inject.Provider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public final class zzf extends zza {
    private final Map<Class<?>, zzj<?>> b = new HashMap<>();

    private final zzh c;

    private final List<Component<?>> a;

    public zzf(Executor executor, Iterable<ComponentRegistrar> registrars, Component<?>... components) {
        c = new zzh(executor);
        List list = new ArrayList<>();
        list.add(Component.a(c, zzh.class, Subscriber.class, Publisher.class));
        for (ComponentRegistrar registrar : registrars) {
            list.addAll(registrar.getComponents());
        }
        Collections.addAll(list, components);
        a = Collections.unmodifiableList(Component$1.a(list));
        for (Component<?> component : a) {
            a(component);
        }
        a();
    }

    private void a() {
        for (Component<?> component : a) {
            for (Dependency dependency : component.b()) {
                // Only dependencies whose b() is true are checked; one whose type has no entry in
                // the map stops construction with MissingDependencyException.
                if (dependency.b() && !b.containsKey(dependency.a())) {
                    throw new MissingDependencyException(String.format("Unsatisfied dependency for component %s: %s",
                            component, dependency.a()));
                }
            }
        }
    }

    private <T> void a(Component<T> component) {
        zzj provider = new zzj<>(component.c(), new zzl(component, this));
        for (Class<? super T> type : component.a()) {
            // When two components list the same type, the later one stays in the map, because put
            // replaces the earlier provider.
            b.put(type, provider);
        }
    }

    public final void a(boolean initConditional) {
        for (Component<?> component : a) {
            // A component is resolved when e() is true, or when f() is true and initConditional is
            // set; e.g. e() false and f() true with initConditional false is skipped.
            if (!component.e() && (!component.f() || !initConditional)) {
                continue;
            }
            a((Class) component.a().iterator().next());
        }
        c.a();
    }

    @Override
    public final <T> Provider<T> b(Class<T> type) {
        Preconditions.checkNotNull(type, "Null interface requested.");
        // A type that no component lists gives null here, not an empty provider.
        return (Provider<T>) b.get(type);
    }
}
