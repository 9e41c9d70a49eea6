/*
 * Stand-in for ijkplayer's IMediaPlayer (GSYVideoPlayer's players are not served): the player
 * that an IPlayerManager hands out, with the listeners and the prepare call that the app uses.
 */
package tv.danmaku.ijk.media.player;

public interface IMediaPlayer {

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnSeekCompleteListener(OnSeekCompleteListener listener);

    void setOnErrorListener(OnErrorListener listener);

    /** Starts preparing; OnPreparedListener or OnErrorListener is called later on the main thread. */
    void prepareAsync();

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnSeekCompleteListener {
        void onSeekComplete(IMediaPlayer mp);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }
}
