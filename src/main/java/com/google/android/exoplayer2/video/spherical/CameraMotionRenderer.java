/*
 * Feeds camera-motion samples to a listener as playback advances. Each render call reads samples
 * until it is up to 100 ms past the playback position, decodes each 16-byte sample into three
 * floats and reports them with a time that has the stream offset subtracted. The listener arrives
 * through handleMessage with message 7 and may be absent, in which case samples are read and
 * dropped. A position reset or disabling clears the read-ahead time and tells the listener to
 * reset. The renderer always reports itself ready and ends once the stream has been read to the
 * end.
 */
package com.google.android.exoplayer2.video.spherical;

import android.support.annotation.Nullable;

import com.google.android.exoplayer2.BaseRenderer;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.Util;

import java.nio.ByteBuffer;

public class CameraMotionRenderer extends BaseRenderer {
    /**
     * The holder, input buffer and parser are allocated once and reused for every sample across
     * render calls.
     */
    private final FormatHolder formatHolder = new FormatHolder();
    private final DecoderInputBuffer inputBuffer = new DecoderInputBuffer(1);
    private final ParsableByteArray parser = new ParsableByteArray();
    /**
     * Timestamp of the last sample read, which bounds the read-ahead loop; resetState puts it back
     * to zero so reading resumes from the new position.
     */
    private long lastTimeUs;
    @Nullable
    private CameraMotionListener listener;
    /**
     * Set on each stream change and subtracted from sample times before they reach the listener.
     */
    private long streamOffsetUs;

    public CameraMotionRenderer() {
        super(5);
    }

    @Override
    public int supportsFormat(Format format) {
        // Returns 4 only for the camera-motion MIME type and 0 for every other format.
        return "application/x-camera-motion".equals(format.sampleMimeType) ? 4 : 0;
    }

    @Override
    public void handleMessage(int what, @Nullable Object object) throws ExoPlaybackException {
        if (what == 7) {
            // A null object removes the listener; an object of any other type throws
            // ClassCastException here.
            this.listener = (CameraMotionListener) object;
        } else {
            super.handleMessage(what, object);
        }
    }

    @Override
    protected void onStreamChanged(Format[] formats, long offsetUs) throws ExoPlaybackException {
        this.streamOffsetUs = offsetUs;
    }

    @Override
    protected void onPositionReset(long positionUs, boolean joining) throws ExoPlaybackException {
        this.resetState();
    }

    @Override
    protected void onDisabled() {
        this.resetState();
    }

    @Override
    public void render(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException {
        // Example: at positionUs 2,000,000 the loop keeps reading while lastTimeUs is below
        // 2,100,000, so samples are consumed up to 100 ms ahead of playback.
        while(!this.hasReadStreamToEnd() && this.lastTimeUs < 100000L + positionUs) {
            this.inputBuffer.clear();
            // Only -4 delivers a sample; any other result, or an end-of-stream buffer, leaves the
            // loop so the next render call tries again.
            if (this.readSource(this.formatHolder, this.inputBuffer, false) != -4 || this.inputBuffer.isEndOfStream()) {
                return;
            }

            // Flipping makes remaining() equal to the number of sample bytes written, which
            // parseRotation checks.
            this.inputBuffer.flip();
            this.lastTimeUs = this.inputBuffer.timeUs;
            if (this.listener != null) {
                float[] rotation = this.parseRotation(this.inputBuffer.data);
                if (rotation != null) {
                    // Example: a sample at 5,000,000 us in a stream with offset 1,000,000 us is
                    // reported at 4,000,000 us.
                    Util.castNonNull(this.listener).onCameraMotion(this.lastTimeUs - this.streamOffsetUs, rotation);
                }
            }
        }

    }

    @Override
    public boolean isEnded() {
        return this.hasReadStreamToEnd();
    }

    @Override
    public boolean isReady() {
        return true;
    }

    // Expects 16 bytes: skips the first 4, then reads three floats.
    @Nullable
    private float[] parseRotation(ByteBuffer data) {
        float[] result;
        // Samples of any other size give null, and render then skips the listener call.
        if (data.remaining() != 16) {
            result = null;
        } else {
            this.parser.reset(data.array(), data.limit());
            this.parser.setPosition(4 + data.arrayOffset());
            result = new float[3];

            for(int i = 0; i < 3; ++i) {
                // Each float is rebuilt from the raw bits of four little-endian bytes, taken at
                // bytes 4-7, 8-11 and 12-15 of the sample.
                result[i] = Float.intBitsToFloat(this.parser.readLittleEndianInt());
            }
        }

        return result;
    }

    private void resetState() {
        this.lastTimeUs = 0L;
        if (this.listener != null) {
            this.listener.onCameraMotionReset();
        }

    }
}
