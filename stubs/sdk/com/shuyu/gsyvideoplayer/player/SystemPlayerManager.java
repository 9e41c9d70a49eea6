/*
 * Stand-in for GSYVideoPlayer's SystemPlayerManager (not served), the back end over Android's
 * own player: here a BasePlayerManager (a TimedMediaPlayer, no sound).
 */
package com.shuyu.gsyvideoplayer.player;

public class SystemPlayerManager extends BasePlayerManager {
}
