/*
 * Stand-in for ExoPlayer's BaseRenderer (ExoPlayer is not served): the base that the first
 * commit's CameraMotionRenderer extends, with the members it overrides and calls. No sample
 * stream is ever handed to a renderer here (nothing in the tree runs ExoPlayer's renderer
 * machinery), so reading the source reads nothing.
 */
package com.google.android.exoplayer2;

import android.support.annotation.Nullable;

import com.google.android.exoplayer2.decoder.DecoderInputBuffer;

public abstract class BaseRenderer {
    /** readSource's result when nothing was read. */
    public static final int RESULT_NOTHING_READ = -3;

    private final int trackType;

    public BaseRenderer(int trackType) {
        this.trackType = trackType;
    }

    /** 4 when the format is handled, 0 when it is not. */
    public abstract int supportsFormat(Format format) throws ExoPlaybackException;

    public void handleMessage(int what, @Nullable Object object) throws ExoPlaybackException {
    }

    protected void onStreamChanged(Format[] formats, long offsetUs) throws ExoPlaybackException {
    }

    protected void onPositionReset(long positionUs, boolean joining) throws ExoPlaybackException {
    }

    protected void onDisabled() {
    }

    public abstract void render(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException;

    public abstract boolean isEnded();

    public abstract boolean isReady();

    /** Reads the next sample into buffer; with no stream there is none to read. */
    protected final int readSource(FormatHolder formatHolder, DecoderInputBuffer buffer, boolean formatRequired) {
        return RESULT_NOTHING_READ;
    }

    /** With no stream, its end is never read. */
    protected final boolean hasReadStreamToEnd() {
        return false;
    }
}
