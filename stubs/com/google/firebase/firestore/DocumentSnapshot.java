// Stand-in for Cloud Firestore's DocumentSnapshot (not served here): one document's data at one moment; toObject
// maps it onto an app class with Gson.
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

public class DocumentSnapshot {

    final DocumentReference mRef;
    final Map<String, Object> mData;

    DocumentSnapshot(DocumentReference ref, Map<String, Object> data) {
        mRef = ref;
        mData = data;
    }

    public String getId() {
        return mRef.getId();
    }

    public DocumentReference getReference() {
        return mRef;
    }

    public Map<String, Object> getData() {
        return mData == null ? null : new HashMap<>(mData);
    }

    public Object get(String field) {
        Object v = mData == null ? FirebaseFirestore.NONE : FirebaseFirestore.field(mData, field);
        return v == FirebaseFirestore.NONE ? null : v;
    }

    public String getString(String field) {
        return (String) get(field);
    }

    public Long getLong(String field) {
        Number n = (Number) get(field);
        return n == null ? null : n.longValue();
    }

    public <T> T toObject(Class<T> valueType) {
        return mData == null ? null : FirebaseFirestore.GSON.fromJson(FirebaseFirestore.GSON.toJsonTree(mData), valueType);
    }
}
