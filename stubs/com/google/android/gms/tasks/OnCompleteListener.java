package com.google.android.gms.tasks;

/**
 * Stands in for Play services' OnCompleteListener (play-services-tasks): told when a Task
 * completes.
 */
public interface OnCompleteListener<TResult> {

    void onComplete(Task<TResult> task);
}
