/*
 * Hosts a live teaching session: it checks the lesson extras, wires SDK observers and a
 * connectivity receiver, and hands the view root and both info objects to TeacherLiveManager. That
 * controller then receives forwarded audio/video events, incoming messages, activity results and
 * back presses. A static flag lets only launches made through start() build the page; any other
 * creation finishes at once. After setup, a four-second tip dialog appears and storage, camera and
 * microphone permissions are requested. While the channel is joined the user state is 2 and a
 * keep-alive service runs; onDestroy reports conference status 0, resets the state to 0 and undoes
 * every registration.
 */
package com.evtenia.dingdinglaoshi.ui.coach;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.auth.OnlineClient;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.AVChatStateObserver;
import com.netease.nimlib.sdk.avchat.model.AVChatAudioFrame;
import com.netease.nimlib.sdk.avchat.model.AVChatNetworkStats;
import com.netease.nimlib.sdk.avchat.model.AVChatSessionStats;
import com.netease.nimlib.sdk.avchat.model.AVChatVideoFrame;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.SplashActivity;
import com.evtenia.dingdinglaoshi.bean.CourseDetailInfo;
import com.evtenia.dingdinglaoshi.bean.OutlineInfo;
import com.evtenia.dingdinglaoshi.call.ScreenWakeLock;
import com.evtenia.dingdinglaoshi.live2.TeacherLiveManager;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.service.KeepLiveService;
import com.evtenia.dingdinglaoshi.utils.ChatStateManager;
import com.evtenia.dingdinglaoshi.utils.DialogUtils;
import com.evtenia.dingdinglaoshi.utils.Logger;
import com.evtenia.dingdinglaoshi.utils.NetworkUtils;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;

import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * 直播授课
 */
public class TeacherLiveActivity extends AppCompatActivity implements AVChatStateObserver,
        TeacherLiveManager.ExitListener, EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {

    /**
     * Gate shared by all instances: start() clears it just before launching and onDestroy sets it
     * again. An instance created without a fresh start(), such as a system recreation after the
     * previous instance was destroyed, therefore finishes in onCreate.
     */
    private static boolean skipOnCreate = true;

    /**
     * Null when onCreate finished early; the lifecycle methods check it before use.
     */
    private TeacherLiveManager liveController;

    private OutlineInfo outline;
    private CourseDetailInfo courseDetail;
    private ScreenWakeLock screenWakeLock;

    private Dialog tipDialog;
    /**
     * Counts down four seconds and then dismisses tipDialog; clicking the dialog's button cancels
     * it.
     */
    private CountDownTimer tipTimer;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window win = getWindow();
        // The window flags are set before the gate check, so they also apply to an instance that
        // finishes at once.
        win.addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        win.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (skipOnCreate) {
            finish();
        } else {
            setContentView(R.layout.activity_teacher_live);
            initLifecycleHelper();
            View root = findViewById(R.id.root_view);
            if (getIntent().getExtras() != null) {
                outline = (OutlineInfo)getIntent().getExtras().getSerializable("lesson");
                courseDetail = (CourseDetailInfo) getIntent().getExtras().getSerializable("detail_info");
            }
            // Both extras are required. If either is missing, the page finishes before any
            // receiver or observer is registered, and onDestroy still runs its full cleanup.
            if (outline == null || courseDetail == null) {
                ToastUtils.showToast("课程信息为空，进入课程失败");
                finish();
                return;
            }
            // 监听网络状态
            IntentFilter netFilter = new IntentFilter();
            netFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(networkReceiver, netFilter);

            // Registration and controller creation happen only on this full path, while onDestroy
            // undoes both unconditionally.
            registerObservers(true);
            liveController = new TeacherLiveManager(this, root, this, outline, courseDetail);
            // Marks a chat as in progress; onDestroy clears the flag.
            ChatStateManager.getInstance().setChatting(true);

            // 设置4秒提示框
            tipTimer = new CountDownTimer(4000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    if (tipDialog != null) {
                        tipDialog.dismiss();
                    }
                }
            };
            showTipDialog();
            // Permissions are requested after the controller is built and the tip is shown; a
            // grant for request code 1 runs this method again through its annotation.
            methodRequiresTwoPermission();
        }
    }

    /**
     * The dialog is created once and reused, and each call shows it and restarts the four-second
     * timer. Its button dismisses the dialog and cancels the timer, so onFinish does not dismiss
     * it a second time.
     */
    private void showTipDialog() {
        String text = "您现在可以上传课程资料（笔画将不保存），就绪后点击右下角授课按钮正式上课";
        if (tipDialog == null) {
            tipDialog = DialogUtils.showMessageDialog(this, "提示", text, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tipDialog.dismiss();
                    tipTimer.cancel();
                }
            });
        }
        tipDialog.show();
        tipTimer.start();
    }

    /**
     * A single switch covers all four SDK subscriptions, so the true call in onCreate and the
     * false call in onDestroy touch the same set.
     */
    private void registerObservers(boolean register) {
        AVChatManager.getInstance().observeAVChatState(this, register);
        NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(statusObserver, register);
        NIMClient.getService(AuthServiceObserver.class).observeOtherClients(clientObserver, register);
        NIMClient.getService(MsgServiceObserve.class).observeReceiveMessage(messageObserver, register);
    }

    /**
     * Creates the wake lock once; onResume acquires it, onPause releases it, and onDestroy
     * destroys it and clears the field.
     */
    protected void initLifecycleHelper() {
        if (this.screenWakeLock == null) {
            this.screenWakeLock = new ScreenWakeLock(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results reach the controller only when it exists, which is only after a full onCreate.
        if (liveController != null) {
            liveController.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Clears the gate before starting the activity so the new instance builds its page. The bundle
     * must carry lesson and detail_info, or onCreate finishes with a toast.
     */
    public static void start(Context context, Bundle ext) {
        skipOnCreate = false;
        Intent intent = new Intent();
        intent.setClass(context, TeacherLiveActivity.class);
        intent.putExtra("KEY_IN_CALLING", false);
        intent.putExtras(ext);
        context.startActivity(intent);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Acquiring here pairs with the release in onPause, so the lock is held only while the
        // page is in the foreground.
        if (screenWakeLock != null) {
            screenWakeLock.acquire();
        }
        if (liveController != null) {
            // The controller is notified on every resume, not only after a camera result.
            liveController.onActivityResultCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (this.screenWakeLock != null) {
            this.screenWakeLock.release();
        }
    }


    @Override
    protected void onDestroy() {
        // Runs first and for every instance, including those finished by the gate, and reports
        // conference status 0.
        reportLiveStopped();
        // Resets the user state that onJoinedChannel set to 2, then stops the keep-alive service
        // that it started.
        UserPrefs.getInstance().setUserState(0);
        KeepLiveService.stopKeepLive(this);
        if (tipTimer != null) {
            tipTimer.cancel();
            tipTimer = null;
        }
        if (tipDialog != null) {
            tipDialog.dismiss();
            tipDialog = null;
        }

        super.onDestroy();
        // The gate is restored after super.onDestroy, so the next creation is rejected unless
        // start() runs again.
        skipOnCreate = true;
        if (this.screenWakeLock != null) {
            this.screenWakeLock.destroy();
            this.screenWakeLock = null;
        }
        registerObservers(false);
        if (liveController != null) {
            liveController.release();
        }
        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered, which happens when onCreate finished early. The catch swallows it, and the
        // field is cleared only after a successful unregister.
        try {
            if (networkReceiver != null) {
                unregisterReceiver(networkReceiver);
                networkReceiver = null;
            }
        } catch (Exception e) {

        }
        ChatStateManager.getInstance().setChatting(false);

    }

    private void reportLiveStopped() {
        Map<String, String> map = UserPrefs.getInstance().getLoginParams();
        map.put("teacher_id", UserPrefs.getInstance().getUserId());
        map.put("conference_status", "0");
        UploadService.getInstance().sendRequest(ApiUrls.TEACHER_ONLINE_URL, map, null);
    }

    @Override
    public void onExit() {
        finish();
    }

    @Override
    public void onJoinedChannel(int code, String audioFile, String videoFile, int elapsed) {
        Logger.logError("LiveActivity", "onJoinedChannel = " + code);
        UserPrefs.getInstance().setUserState(2);
        KeepLiveService.startKeepLive(this);
    }

    @Override
    public void onUserJoined(String account) {
        Logger.logError("LiveActivity", "onUserJoined = " + account);
        // Channel membership events are forwarded to the controller, which owns the session's UI
        // and state.
        liveController.onUserJoin(account);
    }

    @Override
    public void onUserLeave(String account, int event) {
        Logger.logError("LiveActivity", "onUserLeave account = " + account + ",event = " + event);
        liveController.onUserLeave(account);
    }

    @Override
    public void onLeaveChannel() {
        Logger.logError("LiveActivity", "onLeaveChannel 离开频道");
        // Leaving the channel stops the live session in the controller.
        liveController.stopLive();
    }

    /**
     * This and the other empty callbacks below are required by AVChatStateObserver and do nothing
     * here.
     */
    @Override
    public void onProtocolIncompatible(int status) {

    }

    @Override
    public void onDisconnectServer(int code) {

    }

    @Override
    public void onNetworkQuality(String account, int quality, AVChatNetworkStats stats) {

    }

    @Override
    public void onCallEstablished() {

    }

    @Override
    public void onDeviceEvent(int code, String desc) {

    }

    @Override
    public void onTakeSnapshotResult(String account, boolean success, String file) {

    }

    @Override
    public void onConnectionTypeChanged(int netType) {

    }

    @Override
    public void onAVRecordingCompletion(String account, String filePath) {

    }

    @Override
    public void onAudioRecordingCompletion(String filePath) {
        // The path of the finished audio recording is handed to the controller.
        liveController.setAudioPath(filePath);
    }

    @Override
    public void onLowStorageSpaceWarning(long availableSize) {

    }

    @Override
    public void onAudioMixingProgressUpdated(long current, long total) {

    }

    @Override
    public void onFirstVideoFrameAvailable(String account) {

    }

    @Override
    public void onFirstVideoFrameRendered(String user) {

    }

    @Override
    public void onVideoFrameResolutionChanged(String user, int width, int height, int rotate) {

    }

    @Override
    public void onVideoFpsReported(String account, int fps) {

    }

    @Override
    public boolean onVideoFrameFilter(AVChatVideoFrame frame, boolean maybeDualInput) {
        // Both frame filters return false without touching the frame.
        return false;
    }

    @Override
    public boolean onAudioFrameFilter(AVChatAudioFrame frame) {
        return false;
    }

    @Override
    public void onAudioDeviceChanged(int devices) {

    }

    @Override
    public void onReportSpeaker(Map<String, Integer> speakers, int mixedEnergy) {

    }

    @Override
    public void onAudioMixingEvent(int event) {

    }

    @Override
    public void onSessionStats(AVChatSessionStats sessionStats) {

    }

    @Override
    public void onLiveEvent(int i) {

    }

    @Override
    public void onBackPressed() {
        // While the controller exists, Back opens its leave dialog and never closes the page;
        // leaving goes through onExit().
        if (liveController != null) {
            liveController.showLeaveDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding to EasyPermissions routes the result to the granted and denied callbacks
        // below and to the annotated method.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @AfterPermissionGranted(1)
    private void methodRequiresTwoPermission() {
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO};
        // Requests permissions only when any of the three is missing; if all are held, nothing
        // happens.
        if (!EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(this, "辅导需要权限，前往申请", 1, perms);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        Logger.logError("onPermissionsGranted");
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        Logger.logError("onPermissionsDenied");
        ToastUtils.showToast("权限已拒绝，辅导可能无法正常进行");
        // When some permission is permanently denied the system prompt no longer appears, so a
        // settings dialog is offered instead.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    @Override
    public void onRationaleAccepted(int requestCode) {
        Logger.logError("onRationaleAccepted");
    }

    @Override
    public void onRationaleDenied(int requestCode) {
        Logger.logError("onRationaleDenied");
    }


    /**
     * 在线状态观察者
     */
    private Observer<StatusCode> statusObserver = new Observer<StatusCode>() {
        @Override
        public void onEvent(StatusCode statusCode) {
            // Acts only on states from which the SDK will not log in again by itself; the course
            // is finished in the controller before the splash page opens.
            if (statusCode.wontAutoLogin()) {
                // 被踢出、账号被禁用、密码错误等情况
                liveController.onFinishCourse();
                SplashActivity.start(TeacherLiveActivity.this, true);
            }
        }
    };

    /**
     * Uses the same client-type mapping as the evaluation page: 1 Android, 2 Apple, 4 and 64
     * desktop, 16 web, anything else other. Only the first listed client is used.
     */
    private Observer<List<OnlineClient>> clientObserver = new Observer<List<OnlineClient>>() {
        @Override
        public void onEvent(List<OnlineClient> onlineClients) {
            if (onlineClients == null || onlineClients.isEmpty()) {
                return;
            }
            final OnlineClient client = onlineClients.get(0);
            String clientName = "其他端";
            switch (client.getClientType()) {
                case 1:
                    clientName = "安卓端";
                    break;
                case 2:
                    clientName = "苹果端";
                    break;
                case 4:
                    clientName = "电脑端";
                    break;
                case 16:
                    clientName = "网页端";
                    break;
                case 64:
                    clientName = "电脑端";
                    break;
                default:
                    break;
            }
            // The controller's polling is stopped before the splash page is opened with the other
            // client's label.
            if (liveController != null) {
                liveController.stopPolling();
            }

            SplashActivity.startWithKickOther(TeacherLiveActivity.this, true, clientName);
        }
    };

    // 云信消息接收
    Observer<List<IMMessage>> messageObserver =
            new Observer<List<IMMessage>>() {
                @Override
                public void onEvent(List<IMMessage> messages) {
                    // Each received batch is passed to the controller as one list.
                    liveController.onReceiveMessages(messages);
                }
            };



    /**
     * Reacts only to connectivity broadcasts and shows one toast per broadcast: "network
     * interrupted" when no network is available and "network connected" otherwise.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                if (!NetworkUtils.isNetworkAvailable(context)) {
                    ToastUtils.showToast(getApplicationContext(), "网络中断");
                } else {
                    ToastUtils.showToast(getApplicationContext(), "网络已连接");
                }
            }
        }
    };

}
