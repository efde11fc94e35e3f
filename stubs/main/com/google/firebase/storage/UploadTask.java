// Stand-in for firebase-storage, which no registry serves: an upload copies the Uri's content
// into the object's file under the local folder, and completes a real play-services-tasks Task.
package com.google.firebase.storage;

import android.app.Activity;
import android.net.Uri;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Executor;

/**
 * The copy runs at once, on the calling thread, inside the constructor, unlike Firebase, whose
 * UploadTask uploads in the background and extends StorageTask with pause, resume, cancel and
 * progress listeners; none of those exist here. Every listener and getter below hands off to a
 * task that is already complete, so isCanceled is always false and listeners added later still
 * fire.
 */
public class UploadTask extends Task<UploadTask.TaskSnapshot> {

    /** What a finished upload hands its success listeners. */
    public class TaskSnapshot {
        /**
         * The snapshot carries nothing, unlike Firebase's, which reports the bytes transferred and
         * the stored object's metadata.
         */
        private TaskSnapshot() {
        }
    }

    private final Task<TaskSnapshot> task;

    /** Copies at once on the calling thread; the listeners run on the main thread. */
    UploadTask(StorageReference reference, Uri uri) {
        TaskCompletionSource<TaskSnapshot> source = new TaskCompletionSource<>();
        try (InputStream in = open(uri)) {
            if (in == null) {
                throw new IOException("No content at " + uri);
            }
            File target = reference.file();
            File parent = target.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("Cannot create " + parent);
            }
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            source.setResult(new TaskSnapshot());
        } catch (Exception e) {
            source.setException(e);
        }
        task = source.getTask();
    }

    /** file:// is read directly; any other scheme through the content resolver of the Firebase app's context. */
    private static InputStream open(Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) {
            return new FileInputStream(uri.getPath());
        }
        return FirebaseApp.getInstance().getApplicationContext().getContentResolver().openInputStream(uri);
    }

    @Override
    public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        task.addOnSuccessListener(listener);
        return this;
    }

    @Override
    public UploadTask addOnSuccessListener(Activity activity, OnSuccessListener<? super TaskSnapshot> listener) {
        task.addOnSuccessListener(activity, listener);
        return this;
    }

    @Override
    public UploadTask addOnSuccessListener(Executor executor, OnSuccessListener<? super TaskSnapshot> listener) {
        task.addOnSuccessListener(executor, listener);
        return this;
    }

    @Override
    public UploadTask addOnFailureListener(OnFailureListener listener) {
        task.addOnFailureListener(listener);
        return this;
    }

    @Override
    public UploadTask addOnFailureListener(Activity activity, OnFailureListener listener) {
        task.addOnFailureListener(activity, listener);
        return this;
    }

    @Override
    public UploadTask addOnFailureListener(Executor executor, OnFailureListener listener) {
        task.addOnFailureListener(executor, listener);
        return this;
    }

    @Override
    public Exception getException() {
        return task.getException();
    }

    @Override
    public TaskSnapshot getResult() {
        return task.getResult();
    }

    @Override
    public <X extends Throwable> TaskSnapshot getResult(Class<X> exceptionType) throws X {
        return task.getResult(exceptionType);
    }

    @Override
    public boolean isCanceled() {
        return task.isCanceled();
    }

    @Override
    public boolean isComplete() {
        return task.isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return task.isSuccessful();
    }
}
