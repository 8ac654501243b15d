// Stand-in for Firebase's container base class under its machine name zza (firebase-common, not
// served): zzf extends it, overrides b(Class) and calls the inherited a(Class); zzl narrows it
// for one component's factory.
package com.google.firebase.components;

import com.google.firebase.inject.Provider;

public abstract class zza {
    /** The instance for the type, or null when nothing provides it. */
    public <T> T a(Class<T> type) {
        Provider<T> provider = b(type);
        return provider == null ? null : provider.get();
    }

    /** The provider for the type, or null when nothing provides it. */
    public abstract <T> Provider<T> b(Class<T> type);
}
