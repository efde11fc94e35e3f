// Stand-in for firebase-storage, which no registry serves: a reference is an object path, and
// the object is the file at that path under the folder FirebaseStorage names.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

public class StorageReference {
    /** Segments joined by "/", no leading or trailing slash; "" is the root. */
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    /** Empty segments are dropped, so child("a/").child("b") and child("a/b") are the same object. */
    public StorageReference child(String pathString) {
        StringBuilder joined = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (!segment.isEmpty()) {
                if (joined.length() > 0) {
                    joined.append('/');
                }
                joined.append(segment);
            }
        }
        return new StorageReference(joined.toString());
    }

    /**
     * Reads the object at once on the calling thread; the listeners still run on the main thread,
     * as the task's do. Fails when the object does not exist or is larger than the given maximum.
     */
    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        TaskCompletionSource<byte[]> source = new TaskCompletionSource<>();
        try {
            File file = file();
            if (!file.isFile()) {
                throw new FileNotFoundException("Object does not exist at location: " + path);
            }
            if (file.length() > maxDownloadSizeBytes) {
                throw new IndexOutOfBoundsException("Object " + path + " has " + file.length()
                        + " bytes, more than the maximum of " + maxDownloadSizeBytes);
            }
            source.setResult(Files.readAllBytes(file.toPath()));
        } catch (Exception e) {
            source.setException(e);
        }
        return source.getTask();
    }

    /** Copies the content the Uri points at into this object's file. */
    public UploadTask putFile(Uri uri) {
        return new UploadTask(this, uri);
    }

    File file() {
        return new File(FirebaseStorage.folder(), path);
    }
}
