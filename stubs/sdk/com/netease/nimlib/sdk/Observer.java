/*
 * Stand-in for the NIM SDK's Observer (see NimService): the listener that every NIM observer
 * registration in the app takes; events arrive on the main thread.
 */
package com.netease.nimlib.sdk;

public interface Observer<T> {
    void onEvent(T event);
}
