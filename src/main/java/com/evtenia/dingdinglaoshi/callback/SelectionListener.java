/*
 * Callback reporting the selected position.
 */
package com.evtenia.dingdinglaoshi.callback;

public interface SelectionListener {
    void onSelected(int position);
}
