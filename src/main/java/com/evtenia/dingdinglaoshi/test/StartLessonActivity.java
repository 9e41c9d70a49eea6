/*
 * Opens a live audio lesson for the LessonInfo passed in the intent's "lesson" extra. onCreate
 * builds the views, derives a room name from the lesson and a meeting id from the user and current
 * time, and asks AVChatManager to create that room. Success, or code 417, leads to joinRoom, which
 * enables RTC, sets parameters and joins as audio. A successful join reports the lesson start to
 * the server with the lesson and meeting ids. A missing lesson shows a toast and finishes the
 * screen, and onDestroy cancels pending handler work and leaves the room.
 */
package com.evtenia.dingdinglaoshi.test;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.netease.nimlib.sdk.avchat.AVChatCallback;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatChannelInfo;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.avchat.model.AVChatParameters;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.bean.LessonInfo;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.utils.Logger;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;
import com.evtenia.dingdinglaoshi.view.MyPalette;
import com.evtenia.dingdinglaoshi.view.OneToOneScaleRelativeLayout;

import java.util.HashMap;
import java.util.Map;

public class StartLessonActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Read from the intent in onCreate; when it is null the screen finishes before any room work
     * starts.
     */
    private LessonInfo lesson;
    private View paletteRoot;
    /**
     * 头部
     **/
    private View topBar;
    private TextView nameText;
    private TextView closeButton;
    private Chronometer durationChronometer;

    /**
     * 底部
     **/
    private View bottomBar;
    private EditText messageInput;
    private TextView sendButton;
    private ImageView penButton;
    private ImageView micButton;

    private ImageView retractButton;

    private ImageView image;
    private MyPalette palette;

    /**
     * Runs the delayed palette rescale; onDestroy clears its queue and sets it to null.
     */
    private Handler handler = new Handler();
    /**
     * Lesson name and id joined by an underscore; the same name is used to create, join and leave
     * the room.
     */
    private String roomName;
    /**
     * User id plus the current time in milliseconds, so each opening of the screen gets a new id;
     * the server receives it as meeting_id.
     */
    private String meetingId;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live);
        initViews();
        if (getIntent().getExtras() != null) {
            lesson = (LessonInfo) getIntent().getExtras().getSerializable("lesson");
        }
        if (lesson == null) {
            // finish() only schedules the close and onCreate keeps running, so the room setup sits
            // in the else branch.
            ToastUtils.showToast("课程信息为空，开启课程失败");
            finish();
        }else {
            roomName = lesson.getName() + "_" + lesson.getId();
            meetingId = UserPrefs.getInstance().getUserId() + "_" + System.currentTimeMillis();
            // The room is joined once it is created, or when it still exists from an earlier
            // start (417), unless the screen is already closing. Other failures are just logged
            // and the screen stays open.
            AVChatManager.getInstance().createRoom(roomName,"", new AVChatCallback<AVChatChannelInfo>() {
                @Override
                public void onSuccess(AVChatChannelInfo o) {
                    if (!isFinishing()) {
                        joinRoom();
                    }
                    Logger.logError("创建房间成功");
                }

                @Override
                public void onFailed(int i) {
                    Logger.logError("创建房间失败code = " + i);
                    if (i == 417 && !isFinishing()) {
                        joinRoom();
                    }
                }

                @Override
                public void onException(Throwable throwable) {
                    ThrowableExtension.printStackTrace(throwable);
                    Logger.logError("创建房间出错");
                }
            });
        }
    }

    private void joinRoom() {
        // RTC is enabled first, then the parameters are set, then the room is joined; leaveRoom
        // undoes this with leaveRoom2 followed by disableRtc.
        AVChatManager.getInstance().enableRtc();
        AVChatParameters parameters = new AVChatParameters();
        parameters.setInteger(AVChatParameters.KEY_SESSION_MULTI_MODE_USER_ROLE, 0);
        AVChatManager.getInstance().setParameters(parameters);
        // Joins the room named by roomName as an audio-only session.
        AVChatManager.getInstance().joinRoom2(roomName, AVChatType.AUDIO, new AVChatCallback<AVChatData>() {
            @Override
            public void onSuccess(AVChatData o) {
                Logger.logError("加入房间成功");
                onRoomJoined(o);
            }

            @Override
            public void onFailed(int i) {
                Logger.logError("加入房间失败");
                // Failure code -1 gets the local-audio start message; every other code gets the
                // general connection error.
                if (i == -1) {
                    ToastUtils.showToast(R.string.start_local_audio_fail);
                } else {
                    ToastUtils.showToast(R.string.connect_error);
                }
            }

            @Override
            public void onException(Throwable throwable) {
                Logger.logError("加入房间出错");
            }
        });
    }

    private void onRoomJoined(AVChatData info) {
        Map<String, String> params = UserPrefs.getInstance().getLoginParams();
        // The server call carries the login parameters plus this lesson's id and the meeting id
        // built in onCreate; its response and failure are both ignored.
        params.put("lesson_id", lesson.getId() + "");
        params.put("meeting_id", meetingId);
        UploadService.getInstance().sendRequest(ApiUrls.START_LESSON_URL, params, new ResultCallback() {
            @Override
            public void onSuccess(int requestId, String response) {

            }

            @Override
            public void onFail(int requestId, Exception e) {

            }
        });
    }

    private void initViews() {

        // Each scale change schedules palette.refreshScale 200 ms later on handler, so several
        // quick changes each queue their own refresh.
        OneToOneScaleRelativeLayout scaleRelativeLayout = (OneToOneScaleRelativeLayout) findViewById(R.id.scale_view);
        scaleRelativeLayout.setListener(new OneToOneScaleRelativeLayout.OnScaleListener() {
            @Override
            public void onScaleChanged() {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (palette != null) {
                            palette.refreshScale();
                        }
                    }
                }, 200);
            }
        });
        nameText = (TextView) findViewById(R.id.tv_name);
        closeButton = (TextView) findViewById(R.id.tv_close);
        durationChronometer = (Chronometer) findViewById(R.id.tv_duration);
        sendButton = (TextView) findViewById(R.id.tv_send);
        messageInput = (EditText) findViewById(R.id.edit);
        topBar = findViewById(R.id.rl_top);
        bottomBar = findViewById(R.id.rl_bottom);
        paletteRoot = findViewById(R.id.palette_root);

        penButton = (ImageView) findViewById(R.id.iv_pen);
        micButton = (ImageView) findViewById(R.id.iv_mic);
        retractButton = (ImageView) findViewById(R.id.iv_retract);

        image = (ImageView) findViewById(R.id.img);
        palette = (MyPalette) findViewById(R.id.mypalette);
        // The finish-drawing listener is registered but does nothing with the string it receives.
        palette.setOnFinishDrawingListener(new MyPalette.FinishDrawingListener() {
            @Override
            public void onFinishDrawing(String s) {
            }
        });
        // All five buttons route to this activity's onClick.
        closeButton.setOnClickListener(this);
        penButton.setOnClickListener(this);
        micButton.setOnClickListener(this);
        retractButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        // The pen button starts in the selected state.
        penButton.setSelected(true);
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending rescale runnables are removed so none runs after the activity is destroyed.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        leaveRoom();
    }

    public void leaveRoom() {
        // The leave result is ignored, and disableRtc runs right after the leave request is issued
        // rather than from its callback.
        AVChatManager.getInstance().leaveRoom2(roomName, new AVChatCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {

            }

            @Override
            public void onFailed(int code) {

            }

            @Override
            public void onException(Throwable exception) {

            }
        });
        AVChatManager.getInstance().disableRtc();
    }
}
