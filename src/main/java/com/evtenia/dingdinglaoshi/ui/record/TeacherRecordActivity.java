/*
 * Hosts a recording session that RecordPresenter drives. The presenter gets the root view, this
 * activity as its exit listener, and the RecordPrepareInfo from the intent. The activity keeps the
 * screen on and fullscreen, holds a ScreenWakeLock between onResume and onPause, asks for storage,
 * audio and camera permissions, and passes resume, back presses and activity results to the
 * presenter. Phone-call and NIM observers are registered in onCreate and removed in onDestroy. A
 * sign-in from another client stops the recording before the splash screen opens. The presenter
 * ends the session by calling onExit, which finishes the activity.
 */
package com.evtenia.dingdinglaoshi.ui.record;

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
import com.netease.nimlib.sdk.auth.ClientType;
import com.netease.nimlib.sdk.auth.OnlineClient;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.SplashActivity;
import com.evtenia.dingdinglaoshi.bean.RecordPrepareInfo;
import com.evtenia.dingdinglaoshi.call.ScreenWakeLock;
import com.evtenia.dingdinglaoshi.observer.PhoneCallStateObserver;
import com.evtenia.dingdinglaoshi.service.KeepLiveService;
import com.evtenia.dingdinglaoshi.utils.AVChatSoundPlayer;
import com.evtenia.dingdinglaoshi.utils.ChatStateManager;
import com.evtenia.dingdinglaoshi.utils.Logger;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;

import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class TeacherRecordActivity extends AppCompatActivity implements RecordPresenter.RecordExitListener, EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks{
    private ScreenWakeLock audioController;
    private RecordPresenter controller;

    @Override
    public void onExit() {
        finish();
    }

    /**
     * RecordPrepareInfo travels as a Serializable under "record_info", which onCreate reads back.
     */
    public static void start(Activity activity, RecordPrepareInfo info) {
        Intent intent = new Intent(activity, TeacherRecordActivity.class);
        intent.putExtra("record_info", info);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置全屏，并让屏幕始终保持亮度
        Window win = getWindow();
        // Window flags are set before setContentView so the first layout is already fullscreen and
        // the screen stays lit.
        win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        win.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_teacher_record);
        // The wake lock is created here so that onResume has one to acquire.
        initAudioController();
        registerObservers(true);
        //获取传递参数
        RecordPrepareInfo info = (RecordPrepareInfo) getIntent().getSerializableExtra("record_info");
        // The info is passed as-is and is null when the extra is absent.
        controller = new RecordPresenter(TeacherRecordActivity.this, findViewById(R.id.root_view), this, info);
        // Runs after the presenter exists. If some permission is missing, a rationale is shown and
        // the system request follows.
        methodRequiresTwoPermission();
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.logError("onNewIntent");
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {

    }

    private Observer<List<OnlineClient>> otherClientsObserver = new Observer<List<OnlineClient>>() {
        @Override
        public void onEvent(List<OnlineClient> clients) {
            if (clients == null || clients.isEmpty()) {
                return;
            }
            // Only the first client is used; a null or empty list is ignored.
            OnlineClient client = clients.get(0);
            String clientStr = "其他端";
            switch (client.getClientType()) {
                case ClientType.Windows:
                    clientStr = "电脑端";
                    break;
                case ClientType.MAC:
                    clientStr = "电脑端";
                    break;
                case ClientType.Web:
                    clientStr = "网页端";
                    break;
                case ClientType.iOS:
                    clientStr = "苹果端";
                    break;
                case ClientType.Android:
                    clientStr = "安卓端";
                    break;
                default:
                    break;
            }
            // Recording is stopped before leaving, so the session does not keep running behind the
            // splash screen.
            if(controller != null) {
                controller.onStopRecord();
            }

            SplashActivity.startWithKickOther(TeacherRecordActivity.this, true, clientStr);
        }
    };
    Observer<Integer> callObserver = new Observer<Integer>() {
        @Override
        public void onEvent(Integer integer) {
            // Any phone-call event stops the sound player; the integer passed in is not checked.
            AVChatSoundPlayer.getInstance().stop();
            Logger.logError("TeacherRecordActivity", "接听电话，挂断网络电话");
        }
    };

    /**
     * One switch registers or removes all three observers, so onCreate and onDestroy stay
     * symmetric.
     */
    private void registerObservers(boolean register) {
        PhoneCallStateObserver.getInstance().observePhoneCall(callObserver, register);
        NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(onlineStatusObserver, register);
        NIMClient.getService(AuthServiceObserver.class).observeOtherClients(otherClientsObserver, register);
    }

    private Observer<StatusCode> onlineStatusObserver = new Observer<StatusCode>() {

        @Override
        public void onEvent(StatusCode status) {
                    /*
                     * 1.被踢,在其它端登录
                     * */
            if (status.wontAutoLogin()) {
                // kickout, goto login
                SplashActivity.start(TeacherRecordActivity.this, true);
            }
        }
    };


    @Override
    protected void onResume() {
        super.onResume();
        if (audioController != null) {
            // Acquired on each resume and released on each pause, so the lock is held only while
            // the screen is in front.
            audioController.acquire();
        }
        if (controller != null) {
            controller.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (audioController != null) {
            audioController.release();
        }
    }

    @Override
    public void onBackPressed() {
        // While a presenter exists, Back asks to exit or to stop the recording. The activity then
        // finishes through onExit.
        if(controller != null) {
            controller.onCloseClicked();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the keep-alive service before teardown.
        KeepLiveService.stopKeepLive(this);
        super.onDestroy();
        registerObservers(false);
        if (audioController != null) {
            audioController.destroy();
            audioController = null;
        }
        if(controller != null) {
            // The presenter's onPause is called only here, at destroy time, not from the
            // activity's onPause.
            controller.onPause();
        }
        // Clears the shared chatting flag so other screens no longer see a session in progress.
        ChatStateManager.getInstance().setChatting(false);
    }

    protected void initAudioController() {
        // The null check lets repeated calls reuse one lock.
        if (audioController == null) {
            audioController = new ScreenWakeLock(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions sends the result to the callbacks below and, for request code 1 once
        // granted, calls methodRequiresTwoPermission again, which then finds every permission
        // held.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @AfterPermissionGranted(1)
    private void methodRequiresTwoPermission() {
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
        if (!EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(this, "录制需要权限，前往申请", 1, perms);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        Logger.logError("onPermissionsGranted");
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        Logger.logError("onPermissionsDenied");
        ToastUtils.showToast("权限已拒绝，录制可能无法正常进行");
        // When a permission was denied with "don't ask again", only the system settings screen can
        // grant it, so the settings dialog is opened.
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(controller != null) {
            // Activity results go to the presenter, which started those activities.
            controller.onActivityResult(requestCode, resultCode,data);
        }
    }
}
