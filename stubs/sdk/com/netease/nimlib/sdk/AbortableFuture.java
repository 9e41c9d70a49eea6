/*
 * Stand-in for the NIM SDK's AbortableFuture (see NimService): the future that login returns.
 */
package com.netease.nimlib.sdk;

public interface AbortableFuture<T> extends InvocationFuture<T> {
}
