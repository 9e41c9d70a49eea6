/*
 * Stand-in for the NIM SDK's InvocationFuture (see NimService): returned by a request; the
 * callback set on it gets the service's answer on the main thread.
 */
package com.netease.nimlib.sdk;

public interface InvocationFuture<T> {
    void setCallback(RequestCallback<T> callback);
}
