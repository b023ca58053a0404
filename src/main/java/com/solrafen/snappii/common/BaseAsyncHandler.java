package com.solrafen.snappii.common;

import android.os.Handler;
import android.os.Looper;

import com.solrafen.snappii.interfaces.AsyncHandler;

/**
 * An AsyncHandler whose results can be delivered on the main thread, for callbacks that touch
 * views: a worker calls postSuccess/postError, and onSuccess/onError then run on the main thread.
 */
public abstract class BaseAsyncHandler<T> implements AsyncHandler<T> {

    /**
     * Bound to the main looper, so the handler can be created on any thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void postSuccess(final T result) {
        // Always posted, so onSuccess runs later even when called from the main thread.
        mainHandler.post(() -> onSuccess(result));
    }

    public void postError(final Exception e) {
        mainHandler.post(() -> onError(e));
    }
}
