// Stand-in for Cloud Firestore's DocumentReference, used under Robolectric here: reads one
// document of the in-memory FirebaseFirestore replacement. The Task is complete at once; its
// listeners (added without an executor) run on the main thread, as with the real store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DocumentReference {

    private final FirebaseFirestore store;
    private final String collection;
    private final String id;

    DocumentReference(FirebaseFirestore store, String collection, String id) {
        this.store = store;
        this.collection = collection;
        this.id = id;
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(new DocumentSnapshot(store.read(collection, id)));
    }
}
