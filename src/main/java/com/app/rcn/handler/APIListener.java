/*
 * A callback for an API call, where success and failure both carry a value of type T.
 */
package com.app.rcn.handler;

public interface APIListener<T> {
    void success(T object);

    void failure(T object);
}
