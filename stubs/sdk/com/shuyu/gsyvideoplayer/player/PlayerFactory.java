/*
 * Stand-in for GSYVideoPlayer's PlayerFactory (not served): keeps the player back end that the
 * app chooses at start. The app's MediaPlayUtils makes its managers itself, so nothing reads it.
 */
package com.shuyu.gsyvideoplayer.player;

public class PlayerFactory {
    private static Class<? extends IPlayerManager> playManager;

    public static void setPlayManager(Class<? extends IPlayerManager> manager) {
        playManager = manager;
    }
}
