// Stand-in for Firebase's restricted container under its machine name zzl (firebase-common, not
// served): what zzf gives one component's factory; it hands out only the types that component
// declares as dependencies.
package com.google.firebase.components;

import com.google.firebase.inject.Provider;

import java.util.HashSet;
import java.util.Set;

final class zzl extends zza {
    private final Set<Class<?>> declared = new HashSet<>();
    private final Component<?> component;
    private final zza container;

    zzl(Component<?> component, zza container) {
        for (Dependency dependency : component.b()) {
            declared.add(dependency.a());
        }
        this.component = component;
        this.container = container;
    }

    @Override
    public <T> Provider<T> b(Class<T> type) {
        if (!declared.contains(type)) {
            throw new IllegalArgumentException(component + " requested undeclared dependency " + type);
        }
        return container.b(type);
    }
}
