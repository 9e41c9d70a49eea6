/*
 * Stand-in for ExoPlayer's DecoderInputBuffer (ExoPlayer is not served): a sample's data and
 * time, with the calls CameraMotionRenderer makes (clear, isEndOfStream, flip).
 */
package com.google.android.exoplayer2.decoder;

import java.nio.ByteBuffer;

public class DecoderInputBuffer {
    /** Flag set on the buffer that ends the stream. */
    public static final int FLAG_END_OF_STREAM = 4;

    private final int bufferReplacementMode;
    private int flags;
    public ByteBuffer data;
    public long timeUs;

    public DecoderInputBuffer(int bufferReplacementMode) {
        this.bufferReplacementMode = bufferReplacementMode;
    }

    public void clear() {
        flags = 0;
        if (data != null) {
            data.clear();
        }
    }

    public boolean isEndOfStream() {
        return (flags & FLAG_END_OF_STREAM) == FLAG_END_OF_STREAM;
    }

    /** Makes the written data readable from its start. */
    public void flip() {
        data.flip();
    }
}
