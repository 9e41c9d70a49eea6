package com.evtenia.dingdinglaoshi.utils;

import android.content.res.Resources;

public class DensityUtils {

    /** dp to whole pixels on the device's screen. */
    public static int dpToPx(float dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
