// Stand-in for Firebase's com.google.firebase.components.ComponentRegistrar (firebase-common, not
// served): a source of components for zzf.
package com.google.firebase.components;

import java.util.List;

public interface ComponentRegistrar {
    List<Component<?>> getComponents();
}
