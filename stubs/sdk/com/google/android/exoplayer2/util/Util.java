/*
 * Stand-in for ExoPlayer's Util (ExoPlayer is not served): castNonNull, the one helper that
 * CameraMotionRenderer calls.
 */
package com.google.android.exoplayer2.util;

public final class Util {

    private Util() {
    }

    /** Returns the value as a non-null type; the caller has checked it. */
    public static <T> T castNonNull(T value) {
        return value;
    }
}
