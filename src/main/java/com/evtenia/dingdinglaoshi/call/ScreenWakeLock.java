/*
 * Holds the screen awake and lifts the keyguard for the call screen. acquire() takes a non-counted
 * wake lock and disables the keyguard, and release() re-enables the keyguard and frees the lock
 * only while it is held. destroy() releases and drops all references, and exceptions from either
 * path are caught and logged when logging is enabled.
 */
package com.evtenia.dingdinglaoshi.call;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.evtenia.dingdinglaoshi.utils.Logger;

public class ScreenWakeLock {
    private PowerManager.WakeLock wakeLock;
    private KeyguardManager.KeyguardLock keyguardLock = null;
    private KeyguardManager keyguardManager = null;

    /**
     * 初始化WakeLock和键盘管理器
     */
    public ScreenWakeLock(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken, and SCREEN_DIM keeps
        // it on at least dimmed.
        wakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK, "CALL_ACTIVITY#" + super.getClass().getName());
        keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
    }

    /**
     * 释放屏幕唤醒锁
     */
    public void release() {
        try {
            // The keyguard is re-enabled only while the wake lock is held, so a release without an
            // acquire changes nothing.
            if (wakeLock.isHeld()) {
                if (keyguardLock != null) {
                    keyguardLock.reenableKeyguard();
                    keyguardLock = null;
                }
                wakeLock.release();
            }
        } catch (Exception e) {
            if (Logger.enabled  &&  e != null) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    public void acquire() {
        try {
            if (!wakeLock.isHeld()) {
                Logger.logDebug(ScreenWakeLock.class, "mwake up is not held");
                // Without reference counting, one release() frees the lock however many times
                // acquire() ran.
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire();
            }
            Logger.logDebug(ScreenWakeLock.class, "mwake up is held");
            // A new keyguard lock replaces any earlier one on each call, even when the wake lock
            // was already held.
            keyguardLock = keyguardManager.newKeyguardLock("123");
            keyguardLock.disableKeyguard();
        } catch (Exception e) {
            if (Logger.enabled  &&  e != null) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    /**
     * After this the fields are null, so later acquire() or release() calls fail inside their try
     * blocks and are caught there.
     */
    public void destroy() {
        release();
        keyguardLock = null;
        keyguardManager = null;
        wakeLock = null;

    }
}
