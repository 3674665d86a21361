// Stand-in for Cloud Firestore's DocumentChange (not served here): one document added to, changed in or removed
// from a query's result.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Firestore also gives old and new indices; this stub has none.
 */
public class DocumentChange {

    public enum Type { ADDED, MODIFIED, REMOVED }

    private final Type mType;
    private final DocumentSnapshot mDocument;

    private DocumentChange(Type type, DocumentSnapshot document) {
        mType = type;
        mDocument = document;
    }

    public Type getType() {
        return mType;
    }

    public DocumentSnapshot getDocument() {
        return mDocument;
    }

    // Removals (with the old data) first, then additions and changes in the new order.
    static List<DocumentChange> diff(List<DocumentSnapshot> before, List<DocumentSnapshot> after) {
        Map<String, DocumentSnapshot> old = new HashMap<>(), now = new HashMap<>();
        for (DocumentSnapshot d : before) old.put(d.mRef.mPath, d);
        for (DocumentSnapshot d : after) now.put(d.mRef.mPath, d);
        List<DocumentChange> changes = new ArrayList<>();
        for (DocumentSnapshot d : before) {
            if (!now.containsKey(d.mRef.mPath)) changes.add(new DocumentChange(Type.REMOVED, d));
        }
        for (DocumentSnapshot d : after) {
            DocumentSnapshot o = old.get(d.mRef.mPath);
            if (o == null) changes.add(new DocumentChange(Type.ADDED, d));
            else if (!Objects.equals(o.mData, d.mData)) changes.add(new DocumentChange(Type.MODIFIED, d));
        }
        return changes;
    }
}
