/*
 * Picks the gesture handler by Android API level. Below ECLAIR it returns drag only; below FROYO
 * it adds multi-pointer tracking; from FROYO up it adds pinch scaling. The listener is attached
 * before the handler is returned.
 */
package com.velmenex.imagesharelib.photoview.gesture;

import android.content.Context;
import android.os.Build;

public final class GestureDetectorFactory {

    public static GestureHandler create(Context context, OnGestureListener listener) {
        GestureHandler detector;
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion < Build.VERSION_CODES.ECLAIR) {
            detector = new BaseGestureDetector(context);
        } else if (sdkVersion < Build.VERSION_CODES.FROYO) {
            detector = new MultiPointerGestureDetector(context);
        } else {
            detector = new ScaleDragGestureDetector(context);
        }
        detector.setListener(listener);
        return detector;
    }
}
