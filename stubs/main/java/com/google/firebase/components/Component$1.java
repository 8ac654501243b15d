// Stand-in for the Firebase helper zzf calls as Component$1.a(list) (firebase-common, not served):
// orders the collected components so that each comes after the components providing the types it
// depends on, keeping the given order otherwise, and rejects a dependency cycle.
package com.google.firebase.components;

import java.util.ArrayList;
import java.util.List;

final class Component$1 {
    private Component$1() {
    }

    static List<Component<?>> a(List<Component<?>> components) {
        List<Component<?>> pending = new ArrayList<>(components);
        List<Component<?>> sorted = new ArrayList<>(components.size());
        while (!pending.isEmpty()) {
            Component<?> ready = null;
            for (Component<?> candidate : pending) {
                if (!dependsOnAny(candidate, pending)) {
                    ready = candidate;
                    break;
                }
            }
            if (ready == null) {
                throw new IllegalArgumentException("Dependency cycle among components: " + pending);
            }
            pending.remove(ready);
            sorted.add(ready);
        }
        return sorted;
    }

    /** Whether the component depends on a type that one of the given components provides. */
    private static boolean dependsOnAny(Component<?> component, List<Component<?>> providers) {
        for (Dependency dependency : component.b()) {
            for (Component<?> provider : providers) {
                if (provider.a().contains(dependency.a())) {
                    return true;
                }
            }
        }
        return false;
    }
}
