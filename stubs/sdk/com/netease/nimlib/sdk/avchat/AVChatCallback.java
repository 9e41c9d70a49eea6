/*
 * Stand-in for the NIM SDK's AVChatCallback (see com.netease.nimlib.sdk.NimService): the answer to
 * a call or room request, on the main thread; code -1 means local audio could not start (RTC
 * not enabled).
 */
package com.netease.nimlib.sdk.avchat;

public interface AVChatCallback<T> {
    void onSuccess(T result);

    void onFailed(int code);

    void onException(Throwable exception);
}
