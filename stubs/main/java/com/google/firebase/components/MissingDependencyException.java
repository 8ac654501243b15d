// Stand-in for Firebase's com.google.firebase.components.MissingDependencyException
// (firebase-common, not served): thrown by zzf when a required dependency is not provided.
package com.google.firebase.components;

public class MissingDependencyException extends RuntimeException {
    public MissingDependencyException(String message) {
        super(message);
    }
}
