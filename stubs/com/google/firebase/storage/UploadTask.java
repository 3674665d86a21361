// Stand-in for Cloud Storage's UploadTask (not served here): a Task of an upload, which here has already finished;
// every Task call is passed to the finished inner Task.
package com.google.firebase.storage;

import android.app.Activity;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

/**
 * Unlike Cloud Storage's UploadTask, this one has no progress listeners, pause, resume or cancel,
 * and its TaskSnapshot carries no byte counts or metadata.
 */
public class UploadTask extends Task<UploadTask.TaskSnapshot> {

    public static class TaskSnapshot {
    }

    private final Task<TaskSnapshot> mTask;

    UploadTask(Task<TaskSnapshot> task) {
        mTask = task;
    }

    @Override public boolean isComplete() { return mTask.isComplete(); }
    @Override public boolean isSuccessful() { return mTask.isSuccessful(); }
    @Override public boolean isCanceled() { return mTask.isCanceled(); }
    @Override public TaskSnapshot getResult() { return mTask.getResult(); }
    @Override public <X extends Throwable> TaskSnapshot getResult(Class<X> type) throws X { return mTask.getResult(type); }
    @Override public Exception getException() { return mTask.getException(); }
    /**
     * These methods return the inner Task rather than this UploadTask; Cloud Storage returns the
     * task itself, so chained calls keep its type.
     */
    @Override public Task<TaskSnapshot> addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> l) { return mTask.addOnSuccessListener(l); }
    @Override public Task<TaskSnapshot> addOnSuccessListener(Activity a, OnSuccessListener<? super TaskSnapshot> l) { return mTask.addOnSuccessListener(a, l); }
    @Override public Task<TaskSnapshot> addOnSuccessListener(Executor e, OnSuccessListener<? super TaskSnapshot> l) { return mTask.addOnSuccessListener(e, l); }
    @Override public Task<TaskSnapshot> addOnFailureListener(OnFailureListener l) { return mTask.addOnFailureListener(l); }
    @Override public Task<TaskSnapshot> addOnFailureListener(Activity a, OnFailureListener l) { return mTask.addOnFailureListener(a, l); }
    @Override public Task<TaskSnapshot> addOnFailureListener(Executor e, OnFailureListener l) { return mTask.addOnFailureListener(e, l); }
    @Override public Task<TaskSnapshot> addOnCanceledListener(Executor e, OnCanceledListener l) { return mTask.addOnCanceledListener(e, l); }
    @Override public Task<TaskSnapshot> addOnCompleteListener(OnCompleteListener<TaskSnapshot> l) { return mTask.addOnCompleteListener(l); }
    @Override public Task<TaskSnapshot> addOnCompleteListener(Executor e, OnCompleteListener<TaskSnapshot> l) { return mTask.addOnCompleteListener(e, l); }
    @Override public <R> Task<R> continueWith(Executor e, Continuation<TaskSnapshot, R> c) { return mTask.continueWith(e, c); }
    @Override public <R> Task<R> continueWithTask(Continuation<TaskSnapshot, Task<R>> c) { return mTask.continueWithTask(c); }
    @Override public <R> Task<R> continueWithTask(Executor e, Continuation<TaskSnapshot, Task<R>> c) { return mTask.continueWithTask(e, c); }
}
