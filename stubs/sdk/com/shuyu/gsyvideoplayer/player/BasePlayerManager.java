/*
 * Stand-in for what GSYVideoPlayer's player managers share (not served): each manager plays its
 * GSYModel through a TimedMediaPlayer, which times the medium by its length.
 */
package com.shuyu.gsyvideoplayer.player;

import android.content.Context;
import android.os.Message;

import com.shuyu.gsyvideoplayer.model.GSYModel;

import java.util.List;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.TimedMediaPlayer;

public abstract class BasePlayerManager implements IPlayerManager {
    private TimedMediaPlayer mediaPlayer;

    @Override
    public void initVideoPlayer(Context context, Message msg, List<?> optionModelList, Object cacheManager) {
        GSYModel model = (GSYModel) msg.obj;
        mediaPlayer = new TimedMediaPlayer();
        mediaPlayer.setDataSource(model.getUrl());
        mediaPlayer.setLooping(model.isLooping());
        mediaPlayer.setSpeed(model.getSpeed());
    }

    @Override
    public IMediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    @Override
    public void start() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    @Override
    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
    }

    @Override
    public void pause() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    @Override
    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public long getCurrentPosition() {
        return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public long getDuration() {
        return mediaPlayer != null ? mediaPlayer.getDuration() : 0;
    }

    @Override
    public void seekTo(long time) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(time);
        }
    }
}
