// Stand-in for Firebase's lazy provider under its machine name zzj (firebase-common, not served):
// zzf maps every type of one component to one zzj, which builds the instance on the first get()
// and returns that same instance afterwards.
package com.google.firebase.components;

import com.google.firebase.inject.Provider;

final class zzj<T> implements Provider<T> {
    private final ComponentFactory<T> factory;
    private final zza container;
    private volatile T instance;

    zzj(ComponentFactory<T> factory, zza container) {
        this.factory = factory;
        this.container = container;
    }

    @Override
    public T get() {
        T result = instance;
        if (result == null) {
            synchronized (this) {
                result = instance;
                if (result == null) {
                    result = factory.create(container);
                    instance = result;
                }
            }
        }
        return result;
    }
}
