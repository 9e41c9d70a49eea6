/*
 * Callback reporting a click on a list item's view and its position.
 */
package com.evtenia.dingdinglaoshi.callback;

import android.view.View;

public interface ItemClickListener {
    void onItemClick(View view, int position);
}
