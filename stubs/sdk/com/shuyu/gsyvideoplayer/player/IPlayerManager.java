/*
 * Stand-in for GSYVideoPlayer's IPlayerManager (not served): a player back end, as the app's
 * MediaPlayUtils drives it.
 */
package com.shuyu.gsyvideoplayer.player;

import android.content.Context;
import android.os.Message;

import java.util.List;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public interface IPlayerManager {

    /** msg.obj is the GSYModel to play; the option list and cache manager may be null. */
    void initVideoPlayer(Context context, Message msg, List<?> optionModelList, Object cacheManager);

    IMediaPlayer getMediaPlayer();

    void start();

    void stop();

    void pause();

    void release();

    long getCurrentPosition();

    long getDuration();

    void seekTo(long time);
}
