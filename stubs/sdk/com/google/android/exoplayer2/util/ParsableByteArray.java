/*
 * Stand-in for ExoPlayer's ParsableByteArray (ExoPlayer is not served): a read position over a
 * byte array, with the calls CameraMotionRenderer makes.
 */
package com.google.android.exoplayer2.util;

public final class ParsableByteArray {
    private byte[] data = new byte[0];
    private int position;

    public void reset(byte[] data, int limit) {
        this.data = data;
        this.position = 0;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /** Reads four bytes, least significant first. */
    public int readLittleEndianInt() {
        int value = (data[position] & 0xff)
                | (data[position + 1] & 0xff) << 8
                | (data[position + 2] & 0xff) << 16
                | (data[position + 3] & 0xff) << 24;
        position += 4;
        return value;
    }
}
