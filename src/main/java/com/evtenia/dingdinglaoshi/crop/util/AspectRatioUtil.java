package com.evtenia.dingdinglaoshi.crop.util;

public class AspectRatioUtil {

    /** Width over height of the rectangle. */
    public static float calculateAspectRatio(float left, float top, float right, float bottom) {
        return (right - left) / (bottom - top);
    }
}
