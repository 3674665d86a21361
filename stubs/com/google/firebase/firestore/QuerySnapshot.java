// Stand-in for Cloud Firestore's QuerySnapshot (not served here): a query's documents and what changed since the
// listener's previous snapshot.
package com.google.firebase.firestore;

import java.util.List;

public class QuerySnapshot {

    private final List<DocumentSnapshot> mDocuments;
    private final List<DocumentChange> mChanges;

    QuerySnapshot(List<DocumentSnapshot> documents, List<DocumentChange> changes) {
        mDocuments = documents;
        mChanges = changes;
    }

    public List<DocumentSnapshot> getDocuments() {
        return mDocuments;
    }

    public List<DocumentChange> getDocumentChanges() {
        return mChanges;
    }
}
