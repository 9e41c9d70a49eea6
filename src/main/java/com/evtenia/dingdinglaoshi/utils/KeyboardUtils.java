/*
 * Closes the on-screen keyboard for a given view through the system input method service.
 */
package com.evtenia.dingdinglaoshi.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {

    /** Hides the soft keyboard that the view holds. */
    public static void hideKeyboard(View view, Activity activity) {
        // A null view or activity does nothing.
        if (view == null || activity == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The view's window token names the window whose keyboard is hidden.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
