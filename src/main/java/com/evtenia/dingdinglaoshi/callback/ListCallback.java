/*
 * Callback handing over a loaded list of items of type T.
 */
package com.evtenia.dingdinglaoshi.callback;

import java.util.List;

public interface ListCallback<T> {
    void onLoaded(List<T> list);
}
