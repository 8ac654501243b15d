// Stand-in for Firebase's component factory type (firebase-common, not served): builds the
// instance behind a Component; zzj calls it once, with a container limited to the component's
// declared dependencies (zzl).
package com.google.firebase.components;

public interface ComponentFactory<T> {
    T create(zza container);
}
