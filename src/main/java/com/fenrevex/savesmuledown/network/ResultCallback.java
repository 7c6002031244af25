/*
 * Receives either a result or an error message from an asynchronous load.
 */
package com.fenrevex.savesmuledown.network;

public interface ResultCallback<T> {
    void onError(String errorMessage);

    void onResult(T result);
}
