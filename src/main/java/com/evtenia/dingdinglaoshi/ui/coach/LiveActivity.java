/*
 * Runs a student's live lesson screen around a LiveManager. onCreate reads the lesson and course
 * from the intent and stops early when either is missing; otherwise it registers the call-state
 * and message observers and starts the manager with the lesson's audio room. IM messages go to the
 * manager, joining the room calls joinLive, and the teacher leaving the room calls endLive, while
 * the manager closes the screen through onExit. Because onCreate can return before the manager and
 * the wake lock exist, the lifecycle methods check both for null.
 */
package com.evtenia.dingdinglaoshi.ui.coach;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.WindowManager;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.AVChatStateObserver;
import com.netease.nimlib.sdk.avchat.model.AVChatAudioFrame;
import com.netease.nimlib.sdk.avchat.model.AVChatNetworkStats;
import com.netease.nimlib.sdk.avchat.model.AVChatSessionStats;
import com.netease.nimlib.sdk.avchat.model.AVChatVideoFrame;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.bean.CourseDetailInfo;
import com.evtenia.dingdinglaoshi.bean.OutlineInfo;
import com.evtenia.dingdinglaoshi.call.ScreenWakeLock;
import com.evtenia.dingdinglaoshi.live.LiveManager;
import com.evtenia.dingdinglaoshi.utils.ChatStateManager;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;

import java.util.List;
import java.util.Map;

/**
 * 直播听课: the student's live lesson. Hosts LiveManager (whiteboard, chat, audio room) and feeds
 * it the lesson's IM messages; joining the audio room starts the lesson, the teacher leaving it
 * ends the lesson.
 */
public class LiveActivity extends AppCompatActivity implements AVChatStateObserver, LiveManager.ExitCallback {

    /**
     * Built in onCreate with the drawing id course id + "_" + lesson id; for example, course 12
     * and lesson 34 give "12_34". It is null when onCreate stopped early and again after
     * onDestroy, where it is cleared only after the observers are unregistered.
     */
    private LiveManager liveManager;
    /**
     * Kept for onUserLeave, which compares the leaving account with the course's teacher id.
     */
    private CourseDetailInfo courseDetail;
    /**
     * Taken in onResume and released in onPause; null when onCreate finished early.
     */
    private ScreenWakeLock screenWakeLock;

    /**
     * ext carries "detail_info" (CourseDetailInfo) and "lesson" (OutlineInfo).
     */
    public static void start(Activity activity, Bundle ext) {
        Intent intent = new Intent(activity, LiveActivity.class);
        // The caller's bundle is copied whole, so it must hold both "detail_info" and "lesson", or
        // onCreate closes the screen.
        intent.putExtras(ext);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_live_lesson);
        OutlineInfo lesson = (OutlineInfo) getIntent().getSerializableExtra("lesson");
        courseDetail = (CourseDetailInfo) getIntent().getSerializableExtra("detail_info");
        // Without either extra, the screen shows a toast and closes before anything is registered
        // or built, which the null checks in the lifecycle methods below allow for.
        if (lesson == null || courseDetail == null) {
            ToastUtils.showToast("课程信息为空，进入课程失败");
            finish();
            return;
        }
        screenWakeLock = new ScreenWakeLock(this);
        registerObservers(true);
        // The drawing id is the one the teacher's side uses: course id + "_" + lesson id.
        liveManager = new LiveManager(this, findViewById(R.id.root_view), this,
                courseDetail.getId() + "_" + lesson.getId(), courseDetail.getId());
        // The teacher names the audio room with the lesson id and the team id is the lesson's
        // meeting_id.
        liveManager.start(lesson.getId(), courseDetail.getTeacher_id(), lesson.getMeeting_id(), lesson);
    }

    /**
     * True in onCreate and false in onDestroy; the undo runs only when liveManager is non-null,
     * which is exactly the case in which registration happened.
     */
    private void registerObservers(boolean register) {
        AVChatManager.getInstance().observeAVChatState(this, register);
        NIMClient.getService(MsgServiceObserve.class).observeReceiveMessage(messageObserver, register);
    }

    private Observer<List<IMMessage>> messageObserver = new Observer<List<IMMessage>>() {
        @Override
        public void onEvent(List<IMMessage> messages) {
            // Every received IM message list goes to the manager as it is.
            liveManager.onMessage(messages);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        if (screenWakeLock != null) {
            screenWakeLock.acquire();
        }
        // Each return to the front makes the manager reset its view.
        if (liveManager != null) {
            liveManager.resetView();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (screenWakeLock != null) {
            screenWakeLock.release();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (liveManager != null) {
            // Observers come off before the manager is released and cleared, so no late message is
            // handed to a null manager.
            registerObservers(false);
            liveManager.release();
            liveManager = null;
            // The app-wide chatting flag is cleared only when the manager was built.
            ChatStateManager.getInstance().setChatting(false);
        }
        if (screenWakeLock != null) {
            screenWakeLock.destroy();
            screenWakeLock = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back asks the same as the close button.
        if (liveManager != null) {
            liveManager.onCloseClick();
        } else {
            // When onCreate gave up, back keeps its default behaviour.
            super.onBackPressed();
        }
    }

    @Override
    public void onExit() {
        // The LiveManager.ExitCallback: finishing leads to onDestroy and its cleanup.
        finish();
    }

    @Override
    public void onJoinedChannel(int code, String audioFile, String videoFile, int elapsed) {
        // Joining the audio room, with any result code, starts the lesson in the manager.
        liveManager.joinLive();
    }

    @Override
    public void onUserJoined(String account) {
    }

    @Override
    public void onUserLeave(String account, int event) {
        // The teacher leaves the room when the lesson ends.
        if (TextUtils.equals(account, courseDetail.getTeacher_id())) {
            // Other accounts leaving the room are ignored; TextUtils.equals also counts two nulls
            // as equal.
            liveManager.endLive();
        }
    }

    /**
     * This and the other empty callbacks below are required by AVChatStateObserver and do nothing
     * here.
     */
    @Override
    public void onLeaveChannel() {
    }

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
}
