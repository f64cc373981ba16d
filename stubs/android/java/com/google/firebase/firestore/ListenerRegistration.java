// Stand-in for Cloud Firestore's ListenerRegistration, used under Robolectric here: the handle of
// a snapshot listener, which the app only removes.
package com.google.firebase.firestore;

public interface ListenerRegistration {

    void remove();
}
