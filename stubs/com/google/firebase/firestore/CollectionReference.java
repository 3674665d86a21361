// Stand-in for Cloud Firestore's CollectionReference (not served here): a query over one collection path that also
// names and adds its documents.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public class CollectionReference extends Query {

    private static final SecureRandom RANDOM = new SecureRandom();

    CollectionReference(String path) {
        super(path, null);
    }

    public String getPath() {
        return mPath;
    }

    // The document holding this sub-collection, or null for a top-level collection.
    public DocumentReference getParent() {
        int i = mPath.lastIndexOf('/');
        return i < 0 ? null : new DocumentReference(mPath.substring(0, i));
    }

    // A new document with a random 20-character id.
    public DocumentReference document() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) id.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return document(id.toString());
    }

    /**
     * No path check here; Firestore throws when the path does not name a document.
     */
    public DocumentReference document(String documentPath) {
        return new DocumentReference(mPath + "/" + documentPath);
    }

    public Task<DocumentReference> add(Object data) {
        DocumentReference ref = document();
        Task<Void> set = ref.set(data);
        return set.isSuccessful() ? Tasks.forResult(ref) : Tasks.forException(set.getException());
    }
}
