/*
 * Stand-in for the media players behind GSYVideoPlayer's managers (system MediaPlayer, ExoPlayer;
 * neither is served): plays a medium on the clock, with no sound. Preparing measures the medium's
 * length from its bytes (ADTS AAC frames, or a WAV header; other formats through Android's
 * MediaMetadataRetriever); then position runs with the clock while started and completion comes
 * when it reaches the length. A medium whose length can't be found is reported as an error.
 */
package tv.danmaku.ijk.media.player;

import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class TimedMediaPlayer implements IMediaPlayer {
    private static final int[] ADTS_SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String dataSource;
    private boolean looping;
    private float speed = 1f;
    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnSeekCompleteListener onSeekCompleteListener;
    private OnErrorListener onErrorListener;
    // Raised by release(), so that a measurement still running is not reported.
    private int generation;
    private boolean prepared;
    private long durationMs;
    private long positionMs;
    // Uptime when playback last started, or -1 while not playing.
    private long startedAt = -1;

    private final Runnable completion = new Runnable() {
        @Override
        public void run() {
            startedAt = -1;
            positionMs = durationMs;
            if (looping) {
                start();
            } else if (onCompletionListener != null) {
                onCompletionListener.onCompletion(TimedMediaPlayer.this);
            }
        }
    };

    public void setDataSource(String path) {
        dataSource = path;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public void setSpeed(float speed) {
        this.speed = speed > 0 ? speed : 1f;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        onSeekCompleteListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    /** A local file is measured at once; a remote one on a background thread. */
    @Override
    public void prepareAsync() {
        final String source = dataSource;
        final int token = generation;
        if (source != null && (source.startsWith("http://") || source.startsWith("https://"))) {
            new Thread("TimedMediaPlayer") {
                @Override
                public void run() {
                    postPrepared(token, measure(source));
                }
            }.start();
        } else {
            postPrepared(token, measure(source));
        }
    }

    private void postPrepared(final int token, final long lengthMs) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (token != generation) {
                    return;
                }
                if (lengthMs < 0) {
                    if (onErrorListener != null) {
                        onErrorListener.onError(TimedMediaPlayer.this, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
                    }
                    return;
                }
                prepared = true;
                durationMs = lengthMs;
                positionMs = 0;
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared(TimedMediaPlayer.this);
                }
            }
        });
    }

    /** Starts or resumes; after completion it starts again from the beginning. */
    public void start() {
        if (!prepared || startedAt >= 0) {
            return;
        }
        if (positionMs >= durationMs) {
            positionMs = 0;
        }
        startedAt = SystemClock.uptimeMillis();
        handler.removeCallbacks(completion);
        handler.postDelayed(completion, (long) Math.ceil((durationMs - positionMs) / speed));
    }

    public void pause() {
        if (startedAt >= 0) {
            positionMs = getCurrentPosition();
            startedAt = -1;
            handler.removeCallbacks(completion);
        }
    }

    /** Stops playback; the player must be prepared again to play. */
    public void stop() {
        pause();
        prepared = false;
    }

    public void release() {
        generation++;
        handler.removeCallbacksAndMessages(null);
        prepared = false;
        startedAt = -1;
        onPreparedListener = null;
        onCompletionListener = null;
        onSeekCompleteListener = null;
        onErrorListener = null;
    }

    public void seekTo(long msec) {
        if (!prepared) {
            return;
        }
        boolean playing = startedAt >= 0;
        pause();
        positionMs = Math.max(0, Math.min(msec, durationMs));
        if (playing) {
            start();
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (onSeekCompleteListener != null) {
                    onSeekCompleteListener.onSeekComplete(TimedMediaPlayer.this);
                }
            }
        });
    }

    public long getCurrentPosition() {
        if (startedAt < 0) {
            return positionMs;
        }
        return Math.min(durationMs, positionMs + (long) ((SystemClock.uptimeMillis() - startedAt) * speed));
    }

    /** The medium's length in milliseconds, 0 until prepared. */
    public long getDuration() {
        return prepared ? durationMs : 0;
    }

    /** The length in milliseconds of the medium at source, or -1 when it can't be read or measured. */
    static long measure(String source) {
        if (source == null || source.isEmpty()) {
            return -1;
        }
        boolean remote = source.startsWith("http://") || source.startsWith("https://");
        String path = source.startsWith("file:") ? Uri.parse(source).getPath() : source;
        long length = -1;
        InputStream in = null;
        try {
            if (remote) {
                HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                in = connection.getInputStream();
            } else {
                in = new FileInputStream(path);
            }
            length = lengthOf(new BufferedInputStream(in));
        } catch (IOException e) {
            return -1;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
        if (length < 0) {
            length = retrieverLength(remote, path);
        }
        return length;
    }

    private static long retrieverLength(boolean remote, String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (remote) {
                retriever.setDataSource(path, new HashMap<String, String>());
            } else {
                retriever.setDataSource(path);
            }
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? -1 : Long.parseLong(duration);
        } catch (RuntimeException e) {
            return -1;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private static long lengthOf(BufferedInputStream in) throws IOException {
        byte[] head = new byte[12];
        in.mark(head.length);
        if (!readFully(in, head)) {
            return -1;
        }
        if (head[0] == 'R' && head[1] == 'I' && head[2] == 'F' && head[3] == 'F'
                && head[8] == 'W' && head[9] == 'A' && head[10] == 'V' && head[11] == 'E') {
            return wavLength(in);
        }
        in.reset();
        return adtsLength(in);
    }

    /** Counts ADTS frames (each 1024 samples per raw data block) up to the end or the first non-frame. */
    private static long adtsLength(InputStream in) throws IOException {
        byte[] header = new byte[7];
        long samples = 0;
        int sampleRate = 0;
        while (readFully(in, header) && (header[0] & 0xff) == 0xff && (header[1] & 0xf6) == 0xf0) {
            int rateIndex = (header[2] >> 2) & 0x0f;
            int frameLength = (header[3] & 0x03) << 11 | (header[4] & 0xff) << 3 | (header[5] & 0xe0) >> 5;
            if (rateIndex >= ADTS_SAMPLE_RATES.length || frameLength < header.length
                    || !skipFully(in, frameLength - header.length)) {
                break;
            }
            sampleRate = ADTS_SAMPLE_RATES[rateIndex];
            samples += 1024L * ((header[6] & 0x03) + 1);
        }
        return sampleRate == 0 ? -1 : samples * 1000 / sampleRate;
    }

    /** The "data" chunk's size over the byte rate of the "fmt " chunk; the RIFF header is read. */
    private static long wavLength(InputStream in) throws IOException {
        byte[] chunk = new byte[8];
        long byteRate = 0;
        while (readFully(in, chunk)) {
            long size = littleEndian(chunk, 4) & 0xffffffffL;
            String id = new String(chunk, 0, 4, "US-ASCII");
            if (id.equals("data")) {
                return byteRate > 0 ? size * 1000 / byteRate : -1;
            }
            long skip = size + (size & 1);
            if (id.equals("fmt ") && size >= 16) {
                byte[] fmt = new byte[16];
                if (!readFully(in, fmt)) {
                    return -1;
                }
                byteRate = littleEndian(fmt, 8) & 0xffffffffL;
                skip -= fmt.length;
            }
            if (!skipFully(in, skip)) {
                return -1;
            }
        }
        return -1;
    }

    private static int littleEndian(byte[] b, int offset) {
        return (b[offset] & 0xff) | (b[offset + 1] & 0xff) << 8 | (b[offset + 2] & 0xff) << 16 | (b[offset + 3] & 0xff) << 24;
    }

    /** False when the stream ends before buffer is full. */
    private static boolean readFully(InputStream in, byte[] buffer) throws IOException {
        int done = 0;
        while (done < buffer.length) {
            int n = in.read(buffer, done, buffer.length - done);
            if (n < 0) {
                return false;
            }
            done += n;
        }
        return true;
    }

    /** False when the stream ends before count bytes are skipped. */
    private static boolean skipFully(InputStream in, long count) throws IOException {
        while (count > 0) {
            long n = in.skip(count);
            if (n <= 0) {
                if (in.read() < 0) {
                    return false;
                }
                n = 1;
            }
            count -= n;
        }
        return true;
    }
}
