package com.solrafen.snappii.network.responses;

/**
 * A successful answer of the API processor: {"data": ...}.
 */
public class BaseResponse<T> {
    /**
     * Set only from the answer's "data" field; there is no setter.
     */
    private T data;

    public T getData() {
        return data;
    }
}
