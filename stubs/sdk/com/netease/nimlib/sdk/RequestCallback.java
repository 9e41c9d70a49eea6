/*
 * Stand-in for the NIM SDK's RequestCallback (see NimService): the answer to a request the app
 * made, delivered on the main thread.
 */
package com.netease.nimlib.sdk;

public interface RequestCallback<T> {
    void onSuccess(T param);

    void onFailed(int code);

    void onException(Throwable exception);
}
