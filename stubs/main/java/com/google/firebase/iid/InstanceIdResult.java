// Stand-in for Firebase Instance ID's com.google.firebase.iid.InstanceIdResult (firebase-iid, not
// served): what FirebaseInstanceId.getInstanceId() completes with.
package com.google.firebase.iid;

public interface InstanceIdResult {
    /** The token a push server addresses this app instance with. */
    String getToken();
}
