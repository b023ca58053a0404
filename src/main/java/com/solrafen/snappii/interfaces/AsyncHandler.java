package com.solrafen.snappii.interfaces;

/**
 * Receives the result of an asynchronous call.
 */
public interface AsyncHandler<T> {
    /**
     * From NewSnappiiRequestor, at most one of the two is called, and always on the main thread.
     */
    void onSuccess(T result);

    void onError(Exception e);
}
