/*
 * Stand-in for the NetEase live player SDK's NEThreadExecutorPool (the SDK is not served): one
 * background thread whose Handler runs the SDK's delayed work.
 */
package com.netease.neliveplayer.util.thread;

import android.os.Handler;
import android.os.HandlerThread;

public class NEThreadExecutorPool {
    private static NEThreadExecutorPool instance;
    private final Handler handler;

    private NEThreadExecutorPool() {
        HandlerThread thread = new HandlerThread("NEThreadExecutorPool");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public static synchronized NEThreadExecutorPool getInstance() {
        if (instance == null) {
            instance = new NEThreadExecutorPool();
        }
        return instance;
    }

    public Handler getHandler() {
        return handler;
    }
}
