/*
 * Callback reporting a long press on a list item's view and its position.
 */
package com.evtenia.dingdinglaoshi.callback;

import android.view.View;

public interface ItemLongClickListener {
    void onItemLongClick(View view, int position);
}
