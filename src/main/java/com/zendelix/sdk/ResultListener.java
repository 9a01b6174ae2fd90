/*
 * Receives the result of an operation through a single callback.
 */
package com.zendelix.sdk;

public interface ResultListener<T> {
    void onResult(T result);
}
