/*
 * Stand-in for ExoPlayer's FormatHolder (ExoPlayer is not served): what a source read is handed
 * for the format it may report; CameraMotionRenderer only passes it on.
 */
package com.google.android.exoplayer2;

public final class FormatHolder {
}
