/*
 * Shows one notification per download and updates it in place with the progress, then with a done
 * or failed text. Each tracker takes its own id from a shared counter, and onProgress posts again
 * only when the whole percentage changes.
 */
package com.evtenia.dingdinglaoshi.update;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.evtenia.dingdinglaoshi.R;

import java.io.File;

/**
 * 下载进度通知：每个下载一条通知，显示进度、完成或失败。
 */
public class DownloadTracker {
    private static final String CHANNEL_ID = "download";
    /**
     * Shared across trackers and taken under the class lock, so trackers made on different threads
     * get distinct ids.
     */
    private static int nextId = 1000;

    private final NotificationManager manager;
    private final NotificationCompat.Builder builder;
    private final int notificationId;
    private int lastPercent = -1;

    public DownloadTracker(Context context, String describe) {
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O, where a notification needs one; low importance posts
        // it without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "下载", NotificationManager.IMPORTANCE_LOW));
        }
        builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(describe)
                .setOnlyAlertOnce(true);
        synchronized (DownloadTracker.class) {
            notificationId = nextId++;
        }
    }

    /**
     * A total of 0 or less (length unknown) shows an indeterminate bar.
     */
    public void onProgress(long current, long total) {
        // current is multiplied as a long before dividing, so 512 of 2048 bytes gives 25; an
        // unknown total always gives 0.
        int percent = total > 0 ? (int) (current * 100 / total) : 0;
        // Skipping repeats limits posting to one per percent; with an unknown total, only the
        // first call posts.
        if (percent == lastPercent) {
            return;
        }
        lastPercent = percent;
        builder.setProgress(100, percent, total <= 0).setContentText(total > 0 ? percent + "%" : "");
        manager.notify(notificationId, builder.build());
    }

    public void onDownloaded(File file) {
        // The bar is removed and a tap dismisses the notification, which replaces the progress one
        // under the same id.
        builder.setProgress(0, 0, false).setContentText("下载完成").setAutoCancel(true);
        manager.notify(notificationId, builder.build());
    }

    public void onError(Exception e) {
        builder.setProgress(0, 0, false).setContentText("下载失败").setAutoCancel(true);
        manager.notify(notificationId, builder.build());
    }
}
