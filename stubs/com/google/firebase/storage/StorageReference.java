// Stand-in for Cloud Storage's StorageReference (not served here): one object path, kept as a file under
// FirebaseStorage.root(); uploads finish before they are returned.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageReference {

    private final String mPath;

    StorageReference(String path) {
        mPath = path;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(mPath + "/" + pathString.replaceAll("^/+|/+$", ""));
    }

    private File file() {
        return new File(FirebaseStorage.root(), mPath);
    }

    public UploadTask putBytes(byte[] bytes) {
        return store(new ByteArrayInputStream(bytes));
    }

    public UploadTask putFile(Uri uri) {
        try {
            return store(FirebaseStorage.app().getContentResolver().openInputStream(uri));
        } catch (IOException e) {
            return new UploadTask(Tasks.forException(e));
        }
    }

    private UploadTask store(InputStream input) {
        File file = file();
        file.getParentFile().mkdirs();
        try (InputStream in = input; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return new UploadTask(Tasks.forResult(new UploadTask.TaskSnapshot()));
        } catch (IOException e) {
            file.delete();
            return new UploadTask(Tasks.forException(e));
        }
    }

    /**
     * The token here is a name-based UUID of the path, so it stays the same across uploads; Cloud
     * Storage gives each object a random token.
     */
    public Task<Uri> getDownloadUrl() {
        File file = file();
        return file.isFile() ? Tasks.forResult(Uri.parse("https://firebasestorage.googleapis.com/v0/b/" + FirebaseStorage.BUCKET
                + "/o/" + Uri.encode(mPath) + "?alt=media&token=" + java.util.UUID.nameUUIDFromBytes(mPath.getBytes())))
                : Tasks.forException(new FirebaseException("Object does not exist at location: " + mPath));
    }
}
