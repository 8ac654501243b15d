// Stand-in for Firebase's com.google.firebase.components.Component (firebase-common, not served):
// the types one component provides, what it depends on, how it is built and when zzf builds it
// eagerly. Written from zzf's calls (a(), b(), c(), e(), f(), Component.a(instance, types)).
// No anonymous classes here: the class name Component$1 belongs to the sorter next to this file.
package com.google.firebase.components;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class Component<T> {
    private final Set<Class<? super T>> types = new LinkedHashSet<>();
    private final Set<Dependency> dependencies;
    private final ComponentFactory<T> factory;
    private final boolean alwaysEager;
    private final boolean eagerInDefaultApp;

    /**
     * @param type the first provided type; zzf requests it when the component is built eagerly
     */
    @SafeVarargs
    public Component(ComponentFactory<T> factory, Set<Dependency> dependencies, boolean alwaysEager,
            boolean eagerInDefaultApp, Class<T> type, Class<? super T>... moreTypes) {
        this.factory = factory;
        this.dependencies = Collections.unmodifiableSet(new LinkedHashSet<>(dependencies));
        this.alwaysEager = alwaysEager;
        this.eagerInDefaultApp = eagerInDefaultApp;
        types.add(type);
        Collections.addAll(types, moreTypes);
    }

    /** A component without dependencies that provides an existing instance under the given types. */
    @SafeVarargs
    public static <T> Component<T> a(T instance, Class<T> type, Class<? super T>... moreTypes) {
        return new Component<>(container -> instance, Collections.emptySet(), false, false, type, moreTypes);
    }

    /** The provided types, first type first. */
    public Set<Class<? super T>> a() {
        return Collections.unmodifiableSet(types);
    }

    public Set<Dependency> b() {
        return dependencies;
    }

    public ComponentFactory<T> c() {
        return factory;
    }

    /** Built by zzf.a(boolean) whatever its argument. */
    public boolean e() {
        return alwaysEager;
    }

    /** Built by zzf.a(boolean) when its argument is true. */
    public boolean f() {
        return eagerInDefaultApp;
    }

    @Override
    public String toString() {
        return "Component" + types;
    }
}
