package com.google.android.exoplayer2.video.spherical;

import android.support.annotation.Nullable;

import com.google.android.exoplayer2.BaseRenderer;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.af;

import java.nio.ByteBuffer;

public class CameraMotionRenderer extends BaseRenderer {
    private final FormatHolder formatHolder = new FormatHolder();
    private final DecoderInputBuffer inputBuffer = new DecoderInputBuffer(1);
    private final ParsableByteArray parser = new ParsableByteArray();
    private long lastTimeUs;
    @Nullable
    private CameraMotionListener listener;
    private long streamOffsetUs;

    public CameraMotionRenderer() {
        super(5);
    }

    @Override
    public int supportsFormat(Format format) {
        return "application/x-camera-motion".equals(format.g) ? 4 : 0;
    }

    @Override
    public void handleMessage(int what, @Nullable Object object) throws ExoPlaybackException {
        if (what == 7) {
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
    protected void p() {
        this.resetState();
    }

    @Override
    public void render(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException {
        while(!this.g() && this.lastTimeUs < 100000L + positionUs) {
            this.inputBuffer.a();
            if (this.readSource(this.formatHolder, this.inputBuffer, false) != -4 || this.inputBuffer.c()) {
                return;
            }

            this.inputBuffer.h();
            this.lastTimeUs = this.inputBuffer.c;
            if (this.listener != null) {
                float[] rotation = this.parseRotation(this.inputBuffer.b);
                if (rotation != null) {
                    af.a(this.listener).onCameraMotion(this.lastTimeUs - this.streamOffsetUs, rotation);
                }
            }
        }

    }

    @Override
    public boolean v() {
        return this.g();
    }

    @Override
    public boolean u() {
        return true;
    }

    // Expects 16 bytes: skips the first 4, then reads three floats.
    @Nullable
    private float[] parseRotation(ByteBuffer data) {
        float[] result;
        if (data.remaining() != 16) {
            result = null;
        } else {
            this.parser.reset(data.array(), data.limit());
            this.parser.c(4 + data.arrayOffset());
            result = new float[3];

            for(int i = 0; i < 3; ++i) {
                result[i] = Float.intBitsToFloat(this.parser.q());
            }
        }

        return result;
    }

    private void resetState() {
        this.lastTimeUs = 0L;
        if (this.listener != null) {
            this.listener.b();
        }

    }
}
