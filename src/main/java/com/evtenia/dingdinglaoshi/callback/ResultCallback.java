/*
 * Callback reporting a request's response text or its exception, tagged with the caller's request
 * code.
 */
package com.evtenia.dingdinglaoshi.callback;

public interface ResultCallback {
    void onSuccess(int requestCode, String response);
    void onFail(int requestCode, Exception e);
}
