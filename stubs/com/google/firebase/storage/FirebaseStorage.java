// Stand-in for Cloud Storage for Firebase (not served here): objects are files under a folder of this
// machine (the app's files dir "storage/<path>", or the folder the setting firebase.storage.dir names);
// their download URLs have Firebase's form, which backend.StorageServer serves from that folder.
package com.google.firebase.storage;

import android.content.Context;

public class FirebaseStorage {

    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    // The project's bucket, as the app's checks of download URLs name it.
    static final String BUCKET = "your-project-id.appspot.com";

    static java.io.File root() {
        String dir = System.getProperty("firebase.storage.dir");
        return dir != null ? new java.io.File(dir) : new java.io.File(app().getFilesDir(), "storage");
    }

    public StorageReference getReference(String location) {
        return new StorageReference(location.replaceAll("^/+|/+$", ""));
    }

    // The running application (FirebaseApp may not be initialised, so it is asked of the framework).
    static Context app() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
