// Stand-in for Cloud Firestore's DocumentSnapshot, used under Robolectric here: the fields of one
// document of the in-memory FirebaseFirestore replacement at the time it was read (null fields:
// no such document).
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {

    private final Map<String, Object> fields;

    DocumentSnapshot(Map<String, Object> fields) {
        this.fields = fields;
    }

    public String getString(String field) {
        return fields != null ? (String) fields.get(field) : null;
    }
}
