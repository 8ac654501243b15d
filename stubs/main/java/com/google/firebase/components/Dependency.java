// Stand-in for Firebase's com.google.firebase.components.Dependency (firebase-common, not served):
// a type a component needs, as zzf checks it.
package com.google.firebase.components;

public final class Dependency {
    private final Class<?> type;
    private final boolean required;

    public Dependency(Class<?> type, boolean required) {
        this.type = type;
        this.required = required;
    }

    /** The type depended on. */
    public Class<?> a() {
        return type;
    }

    /** Whether zzf rejects the component set when no component provides a(). */
    public boolean b() {
        return required;
    }
}
