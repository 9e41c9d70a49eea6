/*
 * Runs the student's side of a one-to-one audio coaching call. onCreate keeps the screen on,
 * registers the NIM call, message and login observers, then builds a CallPresenter over the root
 * view and starts the call to the account taken from the intent. Every later event, from the
 * teacher's answer to a hang-up or a forced logout, is handed to that presenter. The activity is
 * the presenter's exit listener and finishes on onExit. onDestroy unregisters the same observers,
 * releases the presenter and clears the app-wide chatting flag.
 */
package com.evtenia.dingdinglaoshi.ui.coach;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.auth.OnlineClient;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.AVChatStateObserver;
import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;
import com.netease.nimlib.sdk.avchat.model.AVChatAudioFrame;
import com.netease.nimlib.sdk.avchat.model.AVChatCalleeAckEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatCommonEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatNetworkStats;
import com.netease.nimlib.sdk.avchat.model.AVChatSessionStats;
import com.netease.nimlib.sdk.avchat.model.AVChatVideoFrame;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.SplashActivity;
import com.evtenia.dingdinglaoshi.bean.GuideTeacherInfo;
import com.evtenia.dingdinglaoshi.call.CallPresenter;
import com.evtenia.dingdinglaoshi.call.ScreenWakeLock;
import com.evtenia.dingdinglaoshi.utils.AVChatSoundPlayer;
import com.evtenia.dingdinglaoshi.utils.ChatStateManager;
import com.evtenia.dingdinglaoshi.utils.Logger;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;

import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * The student's call screen: dials the teacher through call.CallPresenter, whose view is
 * call.CallScreenController, and passes the NIM call and message events on to it.
 */
public class CoachActivity extends AppCompatActivity implements AVChatStateObserver,
        CallPresenter.ExitListener, EasyPermissions.PermissionCallbacks {
    /**
     * Keeps the screen awake while the activity is in front: acquired in onResume, released in
     * onPause and destroyed in onDestroy.
     */
    private ScreenWakeLock activityHelper;
    /**
     * Created in onCreate and used by every observer and lifecycle method below, none of which
     * checks it for null.
     */
    private CallPresenter callPresenter;

    /**
     * bundle holds "teacher_info" (GuideTeacherInfo), "subscribe" (an appointment) and an optional
     * "path" (a photo to put on the board once the teacher answers). The call is always an audio
     * call, so the two ints the callers pass are not needed here.
     */
    public static void start(Activity activity, String teacherAccount, Bundle bundle, int source, int callType) {
        // The extras of bundle are copied into the intent first and the teacher's account is added
        // after them under "account", which onCreate reads back; because it is put last, it
        // replaces any same-named key in bundle.
        Intent intent = new Intent(activity, CoachActivity.class);
        intent.putExtras(bundle);
        intent.putExtra("account", teacherAccount);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window win = getWindow();
        // Turns the display on when the window shows and keeps it on for as long as the window
        // stays visible; fullscreen is added by the next call.
        win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        win.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_coach);
        activityHelper = new ScreenWakeLock(this);
        // Observers are registered before the call is started below, so the teacher's answer to
        // that call already has a listener.
        registerObservers(true);
        Intent intent = getIntent();
        String account = intent.getStringExtra("account");
        GuideTeacherInfo info = (GuideTeacherInfo) intent.getSerializableExtra("teacher_info");
        // Each call gets a new drawing id, made the way the recording screen makes its own.
        String drawingId = UserPrefs.getInstance().getUserId() + "_" + System.currentTimeMillis();
        // This activity is passed to the presenter both as its context and as the
        // CallPresenter.ExitListener whose onExit closes the screen; the same drawing id, for
        // example "u1_1234567890123", goes to both the constructor and start.
        callPresenter = new CallPresenter(this, findViewById(R.id.root_view), this, drawingId);
        // The "subscribe" flag reads as false when the caller left it out, and "path" is null when
        // no photo was given.
        callPresenter.start(account, drawingId, info, intent.getBooleanExtra("subscribe", false),
                intent.getStringExtra("path"));
        // Permissions are asked for only after the call has been started, so starting the call
        // does not wait for the user's answer.
        requestPermission();
    }

    /**
     * Called with true in onCreate and with false in onDestroy, using the same observer instances,
     * so each registration made here is undone there.
     */
    private void registerObservers(boolean register) {
        AVChatManager.getInstance().observeAVChatState(this, register);
        AVChatManager.getInstance().observeCalleeAckNotification(calleeAckObserver, register);
        AVChatManager.getInstance().observeHangUpNotification(hangUpObserver, register);
        NIMClient.getService(MsgServiceObserve.class).observeReceiveMessage(messageObserver, register);
        NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(onlineStatusObserver, register);
        NIMClient.getService(AuthServiceObserver.class).observeOtherClients(onlineClientsObserver, register);
    }

    /**
     * Handles the teacher's answer. The playing sound is stopped first in every case. Busy plays a
     * tone and leaves the screen open. Reject plays a tone, shows a toast and closes the screen.
     * Agree moves the presenter to its connecting state.
     */
    private Observer<AVChatCalleeAckEvent> calleeAckObserver = new Observer<AVChatCalleeAckEvent>() {
        @Override
        public void onEvent(AVChatCalleeAckEvent ackInfo) {
            AVChatSoundPlayer.getInstance().stop();
            if (ackInfo.getEvent() == AVChatEventType.CALLEE_ACK_BUSY) {
                AVChatSoundPlayer.getInstance().play(AVChatSoundPlayer.RingerTypeEnum.PEER_BUSY);
            } else if (ackInfo.getEvent() == AVChatEventType.CALLEE_ACK_REJECT) {
                AVChatSoundPlayer.getInstance().play(AVChatSoundPlayer.RingerTypeEnum.PEER_REJECT);
                ToastUtils.showToast("对方未接听");
                finish();
            } else if (ackInfo.getEvent() == AVChatEventType.CALLEE_ACK_AGREE) {
                // The teacher took the call; the talk starts once the call is established.
                callPresenter.onConnecting();
            }
        }
    };

    /**
     * The other side hung up: the sound is stopped, a toast says the call ended, and the presenter
     * hangs up on this side too.
     */
    private Observer<AVChatCommonEvent> hangUpObserver = new Observer<AVChatCommonEvent>() {
        @Override
        public void onEvent(AVChatCommonEvent event) {
            AVChatSoundPlayer.getInstance().stop();
            ToastUtils.showToast("通话结束");
            callPresenter.hangUp();
        }
    };

    /**
     * Every incoming IM message list is handed to the presenter as it is; any choosing by session
     * is left to the presenter.
     */
    private Observer<List<IMMessage>> messageObserver = new Observer<List<IMMessage>>() {
        @Override
        public void onEvent(List<IMMessage> imMessages) {
            callPresenter.onMessagesReceived(imMessages);
        }
    };

    private Observer<StatusCode> onlineStatusObserver = new Observer<StatusCode>() {
        @Override
        public void onEvent(StatusCode statusCode) {
            // Only a status after which the SDK will not log in again by itself ends the call and
            // starts the splash screen with true; other status changes leave the call running.
            if (statusCode.wontAutoLogin()) {
                callPresenter.hangUp();
                SplashActivity.start(CoachActivity.this, true);
            }
        }
    };

    /**
     * Fires when this account is online on another client. The first listed client's type chooses
     * the label, then the call is hung up and the splash screen is started with that label.
     */
    private Observer<List<OnlineClient>> onlineClientsObserver = new Observer<List<OnlineClient>>() {
        @Override
        public void onEvent(List<OnlineClient> onlineClients) {
            // A null or empty list leaves the call running.
            if (onlineClients == null || onlineClients.isEmpty()) {
                return;
            }
            String os = "其他端";
            // For example, a client type of 4 or 64 gives 电脑端, while a type of 8 matches no case
            // and keeps 其他端.
            switch (onlineClients.get(0).getClientType()) {
                case 16:
                    os = "网页端";
                    break;
                case 4:
                case 64:
                    os = "电脑端";
                    break;
                case 1:
                    os = "安卓端";
                    break;
                case 2:
                    os = "苹果端";
                    break;
            }
            callPresenter.hangUp();
            SplashActivity.startWithKickOther(CoachActivity.this, true, os);
        }
    };

    @Override
    public void onCallEstablished() {
        // Routes the call's audio to the loudspeaker before the presenter switches to its answered
        // state.
        AVChatManager.getInstance().setSpeaker(true);
        callPresenter.onCallAnswered();
    }

    @Override
    public void onDisconnectServer(int i) {
        // Only a toast is shown; the call and the screen stay as they are.
        ToastUtils.showToast("网络连接超时");
    }

    /**
     * This and the other empty callbacks below are required by AVChatStateObserver and do nothing
     * on this screen.
     */
    @Override
    public void onJoinedChannel(int code, String audioFile, String videoFile, int elapsed) {
    }

    @Override
    public void onUserJoined(String account) {
    }

    @Override
    public void onUserLeave(String account, int event) {
    }

    @Override
    public void onLeaveChannel() {
    }

    @Override
    public void onProtocolIncompatible(int i) {
    }

    @Override
    public void onNetworkQuality(String s, int i, AVChatNetworkStats networkStats) {
    }

    @Override
    public void onDeviceEvent(int i, String s) {
    }

    @Override
    public void onTakeSnapshotResult(String s, boolean b, String file) {
    }

    @Override
    public void onConnectionTypeChanged(int i) {
    }

    @Override
    public void onAVRecordingCompletion(String accId, String filePath) {
    }

    @Override
    public void onAudioRecordingCompletion(String file) {
    }

    @Override
    public void onLowStorageSpaceWarning(long l) {
    }

    @Override
    public void onAudioMixingProgressUpdated(long progressMs, long durationMs) {
    }

    @Override
    public void onFirstVideoFrameAvailable(String s) {
    }

    @Override
    public void onFirstVideoFrameRendered(String s) {
    }

    @Override
    public void onVideoFrameResolutionChanged(String s, int width, int height, int rotate) {
    }

    @Override
    public void onVideoFpsReported(String s, int i) {
    }

    @Override
    public boolean onVideoFrameFilter(AVChatVideoFrame avChatVideoFrame, boolean b) {
        return false;
    }

    @Override
    public boolean onAudioFrameFilter(AVChatAudioFrame avChatAudioFrame) {
        return false;
    }

    @Override
    public void onAudioDeviceChanged(int i) {
    }

    @Override
    public void onReportSpeaker(Map<String, Integer> map, int i) {
    }

    @Override
    public void onAudioMixingEvent(int i) {
    }

    @Override
    public void onSessionStats(AVChatSessionStats avChatSessionStats) {
    }

    @Override
    public void onLiveEvent(int i) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The wake lock is taken again each time the screen comes back to the front, before the
        // presenter gets its own resume.
        activityHelper.acquire();
        callPresenter.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Released whenever the screen leaves the front, so the lock is held only while the
        // activity is visible.
        activityHelper.release();
    }

    @Override
    public void onBackPressed() {
        // Back is handed to the presenter's cancelCall instead of the default finish.
        callPresenter.cancelCall();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of activities started from this screen are passed on to the presenter.
        callPresenter.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the same observers registered in onCreate before the presenter is released,
        // so no later event reaches a released presenter.
        registerObservers(false);
        activityHelper.destroy();
        callPresenter.release();
        // Clears the app-wide chatting flag once this call screen is gone.
        ChatStateManager.getInstance().setChatting(false);
    }

    @Override
    public void onExit() {
        // The CallPresenter.ExitListener callback: finishing leads to onDestroy and its cleanup.
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the system's answer to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied below and runs the method annotated with request code 1 again once
        // all of its permissions are granted.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Request code 1 ties this method to the request made inside it, so EasyPermissions calls it
     * again after the grant; on that run the check passes and nothing more is asked.
     */
    @AfterPermissionGranted(1)
    private void requestPermission() {
        String[] perms = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA
        };
        // When all three permissions are already held, nothing is requested and no callback
        // follows.
        if (!EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(this, "辅导需要权限，前往申请", 1, perms);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // Only logs; the call was already started in onCreate.
        Logger.logError("onPermissionsGranted");
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        ToastUtils.showToast("权限已拒绝，辅导可能无法正常进行");
        // When the user has chosen never to be asked again for a denied permission, the system
        // prompt can no longer appear, so a dialog leading to the app's settings is shown instead.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }
}
