// Stand-in for Cloud Firestore's CollectionReference, used under Robolectric here: names a
// collection of the in-memory FirebaseFirestore replacement.
package com.google.firebase.firestore;

public class CollectionReference {

    private final FirebaseFirestore store;
    private final String name;

    CollectionReference(FirebaseFirestore store, String name) {
        this.store = store;
        this.name = name;
    }

    public DocumentReference document(String id) {
        return new DocumentReference(store, name, id);
    }
}
