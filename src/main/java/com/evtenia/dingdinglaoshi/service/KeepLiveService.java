/*
 * While it runs, this started service holds a partial wake lock and reports the user's live-class
 * status to the keep-alive endpoint every 35 seconds. startKeepLive and stopKeepLive start and
 * stop it. Each onStartCommand clears the handler's queue and restarts the report loop unless the
 * intent carries pause=true. onDestroy releases the wake lock and drops pending messages.
 */
package com.evtenia.dingdinglaoshi.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.utils.Logger;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;

import java.util.HashMap;
import java.util.Map;

public class KeepLiveService extends Service {

    /**
     * Acquired in onCreate and released in onDestroy, so the CPU stays awake for the whole
     * lifetime of the service.
     */
    private PowerManager.WakeLock wakeLock;

    //每35秒上报一次状态
    private Handler handler = new Handler() {
        // Message 1111 reports once and then re-posts itself 35 seconds later, so a single message
        // keeps the loop running until the queue is cleared.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1111) {
                reportStatus();
                sendEmptyMessageDelayed(1111, 35 * 1000);
            }
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.logError("result", "轮询服务被创建onCreate");
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, KeepLiveService.class.getName());
            wakeLock.acquire();
        } catch (Throwable e) {
        }
    }

    @Override
    public void onStart(Intent data, int startId) {
        super.onStart(data, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.logError("TAG", "onStartCommand");
        // Clearing first keeps repeated start commands from stacking extra 1111 loops; a pause
        // intent leaves the queue empty, which stops reports while the service stays alive.
        handler.removeCallbacksAndMessages(null);
        if (!(intent != null && intent.getBooleanExtra("pause", false))) {
            handler.sendEmptyMessage(1111);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void reportStatus() {
        // Nothing is sent without a stored user ID. Teachers send their stored state as is;
        // students send 2 when the state is 2 and 1 for any other value, so a state of 0 reports
        // 1.
        if (!TextUtils.isEmpty(UserPrefs.getInstance().getUserId())) {//上传课程状态
            Map<String, String> map = new HashMap<>();
            if (UserPrefs.getInstance().isTeacher()) {
                map.put("teacher_id", "" + UserPrefs.getInstance().getUserId());
                map.put("conference_status", "" + UserPrefs.getInstance().getCurrentState());
            } else {
                map.put("student_id", "" + UserPrefs.getInstance().getUserId());
                map.put("conference_status", "" + (UserPrefs.getInstance().getCurrentState() != 2 ? 1 : 2));
            }
            UploadService.getInstance().sendRequest(ApiUrls.LIVE_KEEP_ALIVE_URL, map, null);
        }
    }

    @Override
    public void onDestroy() {
        Logger.logError("TAG", "onDestroy KeepLiveService");
        super.onDestroy();
        try {
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
                handler = null;
            }
        } catch (Throwable e) {
        }
    }

    public static void startKeepLive(Context context) {
        try {
            Intent intent = new Intent(context, KeepLiveService.class);
            intent.setAction("com.evtenia.dingdinglaoshi.keeplive");
            context.startService(intent);
        } catch (Throwable e) {
        }
    }

    public static void stopKeepLive(Context context) {
        try {
            Intent intent = new Intent(context, KeepLiveService.class);
            intent.setAction("com.evtenia.dingdinglaoshi.keeplive");
            context.stopService(intent);
        } catch (Throwable e) {
        }

    }
}
