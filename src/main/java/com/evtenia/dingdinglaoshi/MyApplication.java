/*
 * Sets up process-wide SDKs when the app process starts. onCreate initializes the NIM client in
 * every process. Only when getProcessName matches the package name does it go on to wire the
 * message and incoming-call observers, schedule base-data loading, and configure the image,
 * sharing, crash-report, push, deep-link and video-player libraries. getProcessName polls the
 * running-process list for this pid, and isMainProcess compares the result with the package name.
 * The static appContext, set first in onCreate, is what the incoming-call observer later passes to
 * TeacherCoachActivity.
 */
package com.evtenia.dingdinglaoshi;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.mob.MobSDK;
import com.mob.moblink.MobLink;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.SDKOptions;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.shuyu.gsyvideoplayer.player.PlayerFactory;
import com.tencent.bugly.crashreport.CrashReport;
import com.velmenex.imagesharelib.ImageConfig;
import com.evtenia.dingdinglaoshi.callback.SceneRestoreListener;
import com.evtenia.dingdinglaoshi.observer.IMMessageReceiver;
import com.evtenia.dingdinglaoshi.observer.PhoneCallStateObserver;
import com.evtenia.dingdinglaoshi.service.LoadBaseDataService;
import com.evtenia.dingdinglaoshi.ui.coach.TeacherCoachActivity;
import com.evtenia.dingdinglaoshi.update.UpdateConfig;
import com.evtenia.dingdinglaoshi.utils.ChatStateManager;
import com.evtenia.dingdinglaoshi.utils.Logger;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;

import tv.danmaku.ijk.media.exo2.Exo2PlayerManager;

public class MyApplication extends Application {

    /**
     * Assigned at the start of onCreate, so it is null until the application object has been
     * created; the call observer uses it to start an activity without an Activity context.
     */
    public static Context appContext;

    public MyApplication() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;

        // SDK初始化（启动后台服务，若已经存在用户登录信息， SDK 将完成自动登录）
        NIMClient.init(this, null, new SDKOptions());

        // NIM init above runs in every process of the app, but everything in this block runs only
        // in the process whose name equals the package name.
        if (isMainProcess(this)) {
            // This must come before ImageConfig.debug and initCrashReport read Logger.enabled
            // below, so both of them get false.
            Logger.enabled = false;
            registerIncomingCallObserver(true);
            // 注册消息接收的监听器
            NIMClient.getService(MsgServiceObserve.class).observeReceiveMessage(IMMessageReceiver.getInstance(), true);
            // 距上次加载基础数据超过三天，或地区数据未初始化
            if (System.currentTimeMillis() - UserPrefs.getInstance().getBaseDataTime() > 259200000L || !UserPrefs.getInstance().isInitArea()) {
                // 初始化数据
                LoadBaseDataService.startLoadingBaseData(this);
            }
            // 版本升级
            UpdateConfig.getInstance().init(this);
            ImageConfig.debug = Logger.enabled;
            ImageConfig.appName = "dingding";
            ImageConfig.imageFolder = "image";
            MobSDK.init(this);


            // 获取当前包名
            String packageName = getPackageName();
            // 获取当前进程名
            String processName = getProcessName(this);
            // 设置是否为上报进程
            CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(this);
            // Inside this block the process name already equals the package name, so this
            // evaluates to true here.
            strategy.setUploadProcess(processName == null || processName.equals(packageName));
            // 初始化Bugly
            CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", Logger.enabled, strategy);

            // Reset on every main-process start, so the stored login flag begins each launch as
            // false.
            UserPrefs.getInstance().setUserLogin(false);

            // 设置开启日志,发布时请关闭日志
            JPushInterface.setDebugMode(false);
            JPushInterface.init(this);

            MobLink.setRestoreSceneListener(new SceneRestoreListener());

            PlayerFactory.setPlayManager(Exo2PlayerManager.class);
        }
    }


    /**
     * 获取当前进程名
     *
     * @return 当前进程名
     */
    public String getProcessName(Context context) {
        String processName = null;
        // ActivityManager
        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        // Polls until the running-process list has an entry for this pid, waiting 100 ms between
        // passes; the method returns only once it has found a non-empty name.
        while (true) {
            for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                if (info.pid == android.os.Process.myPid()) {
                    processName = info.processName;
                    break;
                }
            }
            // go home
            if (!TextUtils.isEmpty(processName)) {
                return processName;
            }
            // take a rest and again
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                // An interrupt is only printed, and the loop keeps polling.
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so classes in secondary dex files are loadable
        // by the time the SDKs initialize.
        MultiDex.install(this);
    }

    @Override
    public void onTerminate() {
        // 程序终止的时候执行
        super.onTerminate();
    }

    /**
     * 判断当前进程是否主进程
     *
     * @return true 是
     */
    public boolean isMainProcess(Context ctx) {
        String packageName = ctx.getPackageName();
        String processName = getProcessName(ctx);
        // Returns false whenever the name differs, for example in a process whose name is the
        // package name plus a suffix.
        return packageName.equals(processName);
    }

    /**
     * 注册音视频来电观察者
     */
    private void registerIncomingCallObserver(boolean register) {
        Observer<AVChatData> inComingCallObserver = new Observer<AVChatData>() {
            @Override
            public void onEvent(AVChatData data) {
                String extra = data.getExtra();
                Logger.logError("Extra", "Extra Message->" + extra);
                // A call is rejected if the phone is not idle, the app's chatting flag is set, or
                // an AV chat is already active (current chat id non-zero); rejection sends control
                // command 9 for the incoming chat id and stops here.
                if (PhoneCallStateObserver.getInstance().getState() != PhoneCallStateObserver.PhoneCallStateEnum.IDLE
                        || ChatStateManager.getInstance().isChatting()
                        || AVChatManager.getInstance().getCurrentChatId() != 0) {
                    Logger.logInfo("MyApplication", "reject incoming call data =" + data.toString() + " as local phone is not idle");
                    AVChatManager.getInstance().sendControlCommand(data.getChatId(), (byte) 9, null);
                    return;
                }
                // 有网络来电打开AVChatActivity
                if ("TEACHER".equals(UserPrefs.getInstance().getRole())) {
                    // 老师接听学生拨打的视频（语音私聊）
                    ChatStateManager.getInstance().setChatting(true);
                    // The chatting flag was set just before this, so any further incoming call
                    // takes the rejection branch above.
                    TeacherCoachActivity.startInCall(appContext, data, true);
                }
            }
        };
        // The register flag is passed straight through; onCreate calls this with true.
        AVChatManager.getInstance().observeIncomingCall(inComingCallObserver, register);
    }
}
