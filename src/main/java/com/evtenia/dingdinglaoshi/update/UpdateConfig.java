/*
 * Holds the application context for the update code in one instance made when the class loads;
 * init must run before UpdateManager downloads.
 */
package com.evtenia.dingdinglaoshi.update;

import android.content.Context;

/**
 * 版本升级配置：保存应用的Context，供升级检查和下载通知使用。
 */
public class UpdateConfig {
    private static UpdateConfig instance = new UpdateConfig();

    private Context context;

    private UpdateConfig() {
    }

    public static UpdateConfig getInstance() {
        return instance;
    }

    public void init(Context context) {
        // Keeps the application context rather than the passed one, so no activity is held for the
        // life of the process.
        this.context = context.getApplicationContext();
    }

    /**
     * True once init has run in this process.
     */
    public boolean isReady() {
        return context != null;
    }

    public Context getContext() {
        return context;
    }
}
