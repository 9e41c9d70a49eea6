/*
 * Stand-in for ExoPlayer's CameraMotionListener (ExoPlayer is not served): what
 * CameraMotionRenderer reports to, a camera rotation at a time and a reset.
 */
package com.google.android.exoplayer2.video.spherical;

public interface CameraMotionListener {

    void onCameraMotion(long timeUs, float[] rotation);

    void onCameraMotionReset();
}
