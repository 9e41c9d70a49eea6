/*
 * Stand-in for ExoPlayer's Format (ExoPlayer is not served): the one field that
 * CameraMotionRenderer reads, the sample MIME type.
 */
package com.google.android.exoplayer2;

public final class Format {
    public final String sampleMimeType;

    public Format(String sampleMimeType) {
        this.sampleMimeType = sampleMimeType;
    }
}
