// Stand-in for Cloud Firestore's DocumentReference (not served here): reads and writes one document of
// FirebaseFirestore's in-memory store; the returned Tasks are already complete.
package com.google.firebase.firestore;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

/**
 * Paths are plain slash-joined strings here; unlike Firestore, which throws on a path with the
 * wrong number of segments, nothing in this stub checks them.
 */
public class DocumentReference {

    final String mPath;

    DocumentReference(String path) {
        mPath = path;
    }

    public String getId() {
        return mPath.substring(mPath.lastIndexOf('/') + 1);
    }

    public String getPath() {
        return mPath;
    }

    public CollectionReference getParent() {
        return new CollectionReference(mPath.substring(0, mPath.lastIndexOf('/')));
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(mPath + "/" + collectionPath);
    }

    DocumentSnapshot snapshot() {
        return new DocumentSnapshot(this, FirebaseFirestore.read(mPath));
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(snapshot());
    }

    // Replaces the document with a Map or an app object.
    public Task<Void> set(Object data) {
        try {
            FirebaseFirestore.write(mPath, FirebaseFirestore.plainMap(data));
            return Tasks.forResult(null);
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }

    // Changes the given fields (dotted keys reach into maps) of an existing document.
    @SuppressWarnings("unchecked")
    public Task<Void> update(Map<String, Object> data) {
        synchronized (FirebaseFirestore.STORE) {
            Map<String, Object> old = FirebaseFirestore.read(mPath);
            if (old == null) {
                return Tasks.forException(new FirebaseFirestoreException("NOT_FOUND: No document to update: " + mPath));
            }
            Map<String, Object> doc = new HashMap<>(old);
            for (Map.Entry<String, Object> e : data.entrySet()) {
                String[] keys = e.getKey().split("\\.");
                Map<String, Object> map = doc;
                for (int i = 0; i < keys.length - 1; i++) {
                    Object inner = map.get(keys[i]);
                    Map<String, Object> copy = inner instanceof Map ? new HashMap<>((Map<String, Object>) inner) : new HashMap<>();
                    map.put(keys[i], copy);
                    map = copy;
                }
                map.put(keys[keys.length - 1], FirebaseFirestore.plain(e.getValue()));
            }
            FirebaseFirestore.write(mPath, doc);
            return Tasks.forResult(null);
        }
    }

    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        Map<String, Object> data = new HashMap<>();
        data.put(field, value);
        // An unpaired trailing argument is silently dropped here, whereas Firestore's update
        // throws IllegalArgumentException when fields and values do not pair up.
        for (int i = 0; i + 1 < moreFieldsAndValues.length; i += 2) data.put((String) moreFieldsAndValues[i], moreFieldsAndValues[i + 1]);
        return update(data);
    }

    public Task<Void> delete() {
        FirebaseFirestore.write(mPath, null);
        return Tasks.forResult(null);
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return FirebaseFirestore.watch(null, this, listener);
    }

    // Like the one above, but removed when the activity stops.
    public ListenerRegistration addSnapshotListener(Activity activity, EventListener<DocumentSnapshot> listener) {
        return Query.stopWith(activity, addSnapshotListener(listener));
    }
}
