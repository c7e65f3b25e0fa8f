package com.google.android.gms.tasks;

/**
 * Stands in for Play services' Task (com.google.android.gms:play-services-tasks), which the pom
 * lacks: the outcome of an asynchronous call. Only the members the app calls.
 */
public abstract class Task<TResult> {

    public abstract boolean isSuccessful();

    /** Calls the listener on the main thread once the task is complete. */
    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);
}
