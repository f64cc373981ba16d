// Replacement for the Cloud Firestore document store, used under Robolectric here: documents kept
// in memory by collection and id, filled once per process from the "collections" of the seed
// file firebase-seed.json (class path).
package com.google.firebase.firestore;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class FirebaseFirestore {

    private static FirebaseFirestore instance;

    /** collection name → document id → fields */
    private final Map<String, Map<String, Map<String, Object>>> collections = new HashMap<>();

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) instance = new FirebaseFirestore();
        return instance;
    }

    private FirebaseFirestore() {
        InputStream in = FirebaseFirestore.class.getClassLoader().getResourceAsStream("firebase-seed.json");
        if (in == null) return;
        JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        if (!root.has("collections")) return;
        Type type = new TypeToken<Map<String, Map<String, Map<String, Object>>>>() {}.getType();
        Map<String, Map<String, Map<String, Object>>> seed = new Gson().fromJson(root.get("collections"), type);
        collections.putAll(seed);
    }

    public CollectionReference collection(String name) {
        return new CollectionReference(this, name);
    }

    /** The fields of a stored document (a copy), or null when there is none. */
    synchronized Map<String, Object> read(String collection, String id) {
        Map<String, Map<String, Object>> documents = collections.get(collection);
        Map<String, Object> fields = documents != null ? documents.get(id) : null;
        return fields != null ? new HashMap<>(fields) : null;
    }
}
