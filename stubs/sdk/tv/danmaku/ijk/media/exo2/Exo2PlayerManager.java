/*
 * Stand-in for GSYVideoPlayer's Exo2PlayerManager (not served), the back end over ExoPlayer:
 * here a BasePlayerManager (a TimedMediaPlayer, no sound).
 */
package tv.danmaku.ijk.media.exo2;

import com.shuyu.gsyvideoplayer.player.BasePlayerManager;

public class Exo2PlayerManager extends BasePlayerManager {
}
