// Stand-in for Firebase's com.google.firebase.inject.Provider (firebase-common, not served):
// the handle through which com.google.firebase.components.zzf hands out a component.
package com.google.firebase.inject;

public interface Provider<T> {
    T get();
}
