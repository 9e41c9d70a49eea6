/*
 * Plays back a recorded lesson by driving a list of timed drawing actions from an audio track and
 * replaying them on a palette view. Pressing start resolves an audio source, which is a saved
 * local file, a server URL, or a teacher's unuploaded local recording offered for upload. It then
 * loads the actions from a local cache or the server, sorts them by time and starts the player.
 * Once the player is prepared, a handler polls the audio position every 500 ms and dispatches the
 * actions that fall between the previous and current positions, while a separate Timer refreshes
 * the progress bar. Seeking forward dispatches the skipped actions and seeking backward rewinds
 * the palette, using the shared lastTime, currentTime and actionIndex fields. NIM login-status and
 * other-client observers send the user back to the splash screen.
 */
package com.evtenia.dingdinglaoshi.ui.replay;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.auth.OnlineClient;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.SplashActivity;
import com.evtenia.dingdinglaoshi.call.ScreenWakeLock;
import com.evtenia.dingdinglaoshi.database.CourseOutlineDao;
import com.evtenia.dingdinglaoshi.bean.CourseDetailInfo;
import com.evtenia.dingdinglaoshi.bean.LessonAudioBean;
import com.evtenia.dingdinglaoshi.bean.OutlineInfo;
import com.evtenia.dingdinglaoshi.bean.ReplayAction;
import com.evtenia.dingdinglaoshi.bean.ReplayBean;
import com.evtenia.dingdinglaoshi.bean.UploadUtils;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.callback.StepListener;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.network.ContentImageUploadTask;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.utils.AudioRecordPrefs;
import com.evtenia.dingdinglaoshi.utils.CacheKeyUtils;
import com.evtenia.dingdinglaoshi.utils.DialogUtils;
import com.evtenia.dingdinglaoshi.utils.FileUtils;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.Logger;
import com.evtenia.dingdinglaoshi.utils.MediaPlayUtils;
import com.evtenia.dingdinglaoshi.utils.NetworkUtils;
import com.evtenia.dingdinglaoshi.utils.StatusBarHelper;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;
import com.evtenia.dingdinglaoshi.view.LoadingDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The palette view is constructed with this activity as its StepListener argument, and the play,
 * pause and seek callbacks below drive the player. Every piece of playback state lives in fields
 * of this activity.
 */
public class ReplayActivity extends AppCompatActivity implements StepListener {
    private OutlineInfo lesson;
    private CourseDetailInfo courseDetail;
    /**
     * The list is sorted ascending by getTime() after each load, and both dispatchActions and
     * rewindActions rely on that order to stop scanning early.
     */
    private List<ReplayAction> actions = new ArrayList<>();//回放数据
    private ReplayPaletteView replayController;
    private ScreenWakeLock playbackHelper;
    private MediaPlayUtils audioPlayer;
    /**
     * The handler is created without an explicit Looper, so it runs on the thread that built the
     * activity. Message 19 reposts itself every 500 ms and acts as the polling loop, which stops
     * only when something calls removeMessages(19) or clears the handler.
     */
    private Handler tickHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 19) {
                if (audioPlayer != null) {
                    currentTime = audioPlayer.getCurrentPosition();
                    // Actions are dispatched only when the position has moved forward, or on the
                    // first tick while lastTime is still -1. For example, lastTime 1000 and a
                    // position of 1500 dispatch the actions timed in (1000, 1500], and the same
                    // position on the next tick dispatches nothing.
                    if (currentTime > lastTime || lastTime < 0) {
                        dispatchActions(lastTime, currentTime);
                        lastTime = currentTime;
                    }
                }
                // The tick is rescheduled even when audioPlayer is null, so polling keeps running
                // until it is removed explicitly.
                sendEmptyMessageDelayed(19, 500);
            }
        }
    };

    /**
     * -1 means nothing has been dispatched yet. dispatchActions treats a negative lower bound as
     * "from the beginning".
     */
    private int lastTime = -1;//最近一次比较的时间值
    private int currentTime = 0;//当前音频的时间点
    /**
     * This holds the index of the last action handed to the palette, not the next one.
     * dispatchActions resumes scanning from here, and rewindActions moves it back.
     */
    private int actionIndex = 0;
    protected Timer progressTimer;
    protected ProgressTimerTask progressTask;
    /**
     * This key is used for the AudioRecordPrefs lookup and for the upload report. Loading and
     * caching of actions use lesson.getDrawing_id() directly instead.
     */
    private String drawingId = "";//用于本地查找上传的录音文件
    private LoadingDialog loadingDialog;
    private Dialog confirmDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window win = getWindow();
        StatusBarHelper.setTranslucentStatus(win);
        // The window keeps the screen on during replay, and FLAG_SECURE stops screenshots and
        // display of the window on non-secure screens.
        win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        win.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_replay);
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);
        // Both extras are required. Without them no player or palette is created, and the
        // StepListener callbacks return early on their null checks.
        if (getIntent().getExtras() != null) {
            lesson = (OutlineInfo) getIntent().getExtras().getSerializable("lesson");
            courseDetail = (CourseDetailInfo) getIntent().getExtras().getSerializable("detail_info");
        }
        // These observers are registered with true here and unregistered with false in onDestroy,
        // so each registration is paired with its removal.
        NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(statusObserver, true);
        NIMClient.getService(AuthServiceObserver.class).observeOtherClients(clientObserver, true);
        if (lesson != null && courseDetail != null) {
            drawingId = lesson.getDrawing_id();
            // When the lesson has no drawing id, the fallback key is built as courseDetail id,
            // then "_", then lesson id, so course 12 with lesson 34 gives "12_34".
            if (TextUtils.isEmpty(drawingId))
                drawingId = courseDetail.getId() + "_" + lesson.getId();
            replayController = new ReplayPaletteView(ReplayActivity.this, findViewById(R.id.root_view), lesson, courseDetail, this);
            restoreSavePath();
            Logger.logError(ReplayActivity.class, GsonUtils.toJson(lesson));
            initPlaybackHelper();
            setupAudioPlayer();
        } else {
            ToastUtils.showToast("课程信息有误");
        }
    }

    /**
     * The saved path from the local database replaces the lesson's path only when it is non-empty,
     * the file exists and the record's status equals 2. Otherwise the lesson keeps whatever path
     * it already had.
     */
    private void restoreSavePath() {
        OutlineInfo lessonInfo = CourseOutlineDao.getInstance().getOutline(lesson.getId());
        if (lessonInfo != null && !TextUtils.isEmpty(lessonInfo.getSavePath()) && new File(lessonInfo.getSavePath()).exists() && lessonInfo.getStatus() == 2)
            lesson.setSavePath(lessonInfo.getSavePath());
    }

    /**
     * Actions are taken from memory first, then from the cache file, then from the server.
     * Playback starts only once actions are available, and starting from the server happens inside
     * the request callback.
     */
    private void loadActions() {//下载回放数据
        reportLessonGroupOnce();
        if (!actions.isEmpty()) {//已加载过回放数据
            playLocalFile();
        } else {//尝试读取本地缓存
            // The cache file name is the replay directory plus a key derived from the lesson's
            // drawing id.
            String fileName = FileUtils.getReplayDir() + CacheKeyUtils.buildCacheKey(lesson.getDrawing_id());
            if (new File(fileName).exists()) {
                try {
                    String content = FileUtils.readFile(fileName);
                    List<ReplayAction> actionList = new GsonBuilder().create().fromJson(content, new TypeToken<ArrayList<ReplayAction>>() {
                    }.getType());
                    if (actionList != null)
                        actions.addAll(actionList);//加到列表中
                    // The comparator orders actions by time using plain subtraction of the two
                    // getTime() values.
                    Collections.sort(actions, new Comparator() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            return compareActions((ReplayAction) o1, (ReplayAction) o2);
                        }

                        public int compareActions(ReplayAction o1, ReplayAction o2) {
                            return o1.getTime() - o2.getTime();
                        }
                    });//排序
                } catch (Exception e) {
                    com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
                }
                if (!actions.isEmpty()) {
                    playLocalFile();
                    return;
                }
            }
            fetchReplayActions();//从服务端获取回放数据
        }
    }


    /**
     * Only non-teacher users report the view, and only once per activity instance through
     * lessonGroupReported. A null callback means the server's answer is ignored.
     */
    private void reportLessonGroupOnce() {
        if (UserPrefs.getInstance().isTeacher() || lessonGroupReported)
            return;
        lessonGroupReported = true;
        Map<String, String> map = UserPrefs.getInstance().getLoginParams();
        map.put("lesson_group_id", courseDetail.getId() + "");
        UploadService.getInstance().sendRequest(ApiUrls.RECORD_REPLAY_COUNT, map, null);

    }

    private boolean lessonGroupReported = false;

    /**
     * Only the first reported client is used. Its type code picks the label shown in the kick-out
     * message, codes 4 and 64 share a label, and unknown codes keep the generic one.
     */
    private Observer<List<OnlineClient>> clientObserver = new Observer<List<OnlineClient>>() {
        @Override
        public void onEvent(List<OnlineClient> onlineClients) {
            if (onlineClients == null || onlineClients.isEmpty()) {
                return;
            }
            OnlineClient client = onlineClients.get(0);
            String clientName = "其他端";
            switch (client.getClientType()) {
                case 1:
                    clientName = "安卓端";
                    break;
                case 2:
                    clientName = "苹果端";
                    break;
                case 4:
                case 64:
                    clientName = "电脑端";
                    break;
                case 16:
                    clientName = "网页端";
                    break;
                default:
                    break;
            }
            SplashActivity.startWithKickOther(ReplayActivity.this, true, clientName);
        }

    };

    private Observer<StatusCode> statusObserver = new Observer<StatusCode>() {
        @Override
        public void onEvent(StatusCode statusCode) {
            // Splash is started only when the SDK reports that it will not log in again
            // automatically.
            if (statusCode.wontAutoLogin()) {
                SplashActivity.start(ReplayActivity.this, true);
            }
        }
    };

    /**
     * 从服务端获取回放数据
     */
    private void fetchReplayActions() {
        // The login parameters map is extended with the drawing id before the request is sent.
        Map<String, String> map = UserPrefs.getInstance().getLoginParams();
        map.put("drawing_id", lesson.getDrawing_id());
        UploadService.getInstance().sendRequest(ApiUrls.GET_REPLAY_LESSON, map, new ResultCallback() {
            @Override
            public void onSuccess(int requestId, String response) {
                ReplayBean bean = GsonUtils.fromJson(response, ReplayBean.class);
                // An unparseable response and a network failure both put the palette into state 7,
                // the same state the player's error listener uses.
                if (bean == null) {
                    ToastUtils.showToast("获取回放数据失败");
                    if (replayController != null)
                        replayController.setState(7);
                } else {
                    // Server actions are appended to whatever is already in the list and then
                    // re-sorted as a whole.
                    if (bean.getReplay() != null)
                        actions.addAll(bean.getReplay());
                    Collections.sort(actions, new Comparator() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            return compareActions((ReplayAction) o1, (ReplayAction) o2);
                        }

                        public int compareActions(ReplayAction o1, ReplayAction o2) {
                            return o1.getTime() - o2.getTime();
                        }
                    });//排序
                    // Playback starts right after parsing, and the sorted list is also written to
                    // the replay cache so the next load can skip the request.
                    if (audioPlayer != null)
                        playLocalFile();
                    FileUtils.saveReplayActions(GsonUtils.toJson(actions), lesson.getDrawing_id());
                }
            }

            @Override
            public void onFail(int requestId, Exception error) {
                ToastUtils.showToast(R.string.connect_error);
                if (replayController != null)
                    replayController.setState(7);
            }
        });
    }

    /**
     * 执行时间区间内的回放操作
     *
     * @param preTime
     * @param time
     */
    private void dispatchActions(int preTime, int time) {
        if (actions.isEmpty()) {
            Logger.logError("actions is empty");
            return;
        }
        // Once actionIndex has passed the end of the list, later ticks do nothing.
        if (actionIndex >= actions.size())
            return;
        List<ReplayAction> actionList = new ArrayList<>();
        for (int i = actionIndex; i < actions.size() && time >= actions.get(i).getTime(); i++) {
            if (actions.get(i).getTime() > preTime || preTime < 0) {
                actionList.add(actions.get(i));
                actionIndex = i;//记录下位置
            }
        }
        Logger.logError("需要进行操作有 " + actionList.size());
        if (replayController != null)
            replayController.replayActions(actionList);
    }

    /**
     * Any previous player is stopped and released before the shared instance from
     * MediaPlayUtils.getInstance() is taken and its listeners are replaced.
     */
    private void setupAudioPlayer() {
        if (audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer.release();
            audioPlayer = null;
        }
        audioPlayer = MediaPlayUtils.getInstance();
        audioPlayer.setCompletionListener(new MediaPlayUtils.CompletionListener() {
            @Override
            public void onCompletion() {
                // On completion or error, both the position polling and the progress timer stop,
                // so no more actions are dispatched.
                replayController.setState(6);
                tickHandler.removeMessages(19);
                stopProgressTimer();
            }
        });
        audioPlayer.setErrorListener(new MediaPlayUtils.ErrorListener() {
            @Override
            public void onError() {
                replayController.setState(7);
                tickHandler.removeMessages(19);
                stopProgressTimer();
            }
        });
        audioPlayer.setPreparedListener(new MediaPlayUtils.PreparedListener() {
            @Override
            public void onPrepared() {
                // Each prepare restarts from the beginning: the palette is cleared and the
                // position fields go back to their initial values, so the first tick dispatches
                // every action up to the current position.
                replayController.setState(2);
                tickHandler.sendEmptyMessage(19);
                startProgressTimer();
                replayController.reset();
                lastTime = -1;
                currentTime = 0;
                actionIndex = 0;
            }
        });
        audioPlayer.setSeekCompleteListener(new MediaPlayUtils.SeekCompleteListener() {
            @Override
            public void onSeekComplete() {
                // Polling resumes only after the seek finishes, because onSeek removed it
                // before seeking.
                tickHandler.sendEmptyMessageDelayed(19, 500);
                startProgressTimer();
            }
        });
    }

    /**
     * 初始化播放需要的屏幕唤醒
     */
    protected void initPlaybackHelper() {
        // The wake-lock helper is created only once. onResume acquires it and onPause releases it.
        if (playbackHelper == null) {
            playbackHelper = new ScreenWakeLock(this);
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape adds the fullscreen flag and portrait clears it, and the palette's layout mode
        // is switched to match.
        if (newConfig != null) {
            Window win = getWindow();
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                //land
                win.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                if (replayController != null)
                    replayController.setLandscapeMode(true);
            } else {
                //port
                win.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                if (replayController != null)
                    replayController.setLandscapeMode(false);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // In landscape, back flips the screen back to portrait instead of closing the activity.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && replayController != null)
            replayController.toggleFullScreen();
        else
            super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        // Teardown stops the helpers, the player, the polling loop, the dialogs and the progress
        // timer, and then unregisters both NIM observers.
        super.onDestroy();
        if (playbackHelper != null) {
            playbackHelper.destroy();
            playbackHelper = null;
        }
        if (replayController != null)
            replayController.release();
        // The shared player is stopped and its listeners are set to null, so later player
        // callbacks no longer reach this activity's palette. The field is then cleared.
        if (audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer.setErrorListener(null);
            audioPlayer.setCompletionListener(null);
            audioPlayer.setPreparedListener(null);
            audioPlayer.setSeekCompleteListener(null);
            audioPlayer = null;
        }
        if (tickHandler != null) {
            // Pending ticks are removed before the handler reference is dropped.
            tickHandler.removeCallbacksAndMessages(null);
            tickHandler = null;
        }
        if (confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        stopProgressTimer();
        NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(statusObserver, false);
        NIMClient.getService(AuthServiceObserver.class).observeOtherClients(clientObserver, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (playbackHelper != null) {
            playbackHelper.acquire();
        }
        if (replayController != null)
            replayController.refreshPalette();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (playbackHelper != null) {
            playbackHelper.release();
        }
    }


    /**
     * A playing player is paused, and polling stops while the progress timer keeps running. A
     * paused player resumes from the saved path and polling restarts. An idle player goes through
     * source resolution, loads the actions, and starts playback from there.
     */
    @Override
    public void onStartPlay() {
        if (audioPlayer == null || replayController == null) return;
        if (audioPlayer.isPlaying()) {
            audioPlayer.pause();
            replayController.setState(5);
            tickHandler.removeMessages(19);
        } else if (audioPlayer.isPaused()) {
            audioPlayer.playUrl(lesson.getSavePath());
            replayController.setState(2);
            tickHandler.sendEmptyMessage(19);
        } else {
            // The source is chosen by priority: a valid local save from the database, then the
            // server audio URL, then the teacher's local recording via checkLocalAudio.
            restoreSavePath();
            if (TextUtils.isEmpty(lesson.getSavePath())) {//本地无文件
                if (!TextUtils.isEmpty(lesson.getLessonaudio_url())) {//使用服务端的
                    lesson.setSavePath(ApiUrls.decodeUrl(lesson.getLessonaudio_url()));
                } else {//尝试从本地查找
                    checkLocalAudio();
                    return;
                }
            }
            String url = lesson.getSavePath();
            Logger.logError("savePath is " + url);
            // Any path not starting with "http" is treated as a local file and loaded directly.
            if (TextUtils.isEmpty(url) || !url.startsWith("http")) {//本地文件
                replayController.setState(1);
                loadActions();
            } else {
                if (!NetworkUtils.isNetworkAvailable(this)) {
                    ToastUtils.showToast("网络不可用");
                    return;
                }
                // When the network is up but not on Wi-Fi, loading waits until the user presses
                // confirm in the dialog.
                if (!NetworkUtils.isWifiConnected(this)) {
                    DialogUtils.showConfirmDialog(this, "当前播放将消耗流量，确认播放吗？", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (v.getId() == R.id.confirm) {
                                replayController.setState(1);
                                loadActions();
                            }
                        }
                    });
                } else {
                    replayController.setState(1);
                    loadActions();
                }
            }
        }
    }

    /**
     * A local recording is considered only when the current user is the course's teacher. The file
     * must be registered under drawingId and be at least 1024 bytes. Every failing check shows the
     * same no-audio toast.
     */
    private void checkLocalAudio() {//查找是否有存在上传的录音文件
        if (courseDetail == null || TextUtils.isEmpty(courseDetail.getTeacher_id())) {
            ToastUtils.showToast("该课程无音频资源");
            return;
        }
        if (!TextUtils.equals(UserPrefs.getInstance().getUserId(), courseDetail.getTeacher_id())) {
            ToastUtils.showToast("该课程无音频资源");
            return;
        }
        String path = AudioRecordPrefs.getInstance().getString(drawingId);
        Logger.logError("保存的路径 path is " + path);
        if (TextUtils.isEmpty(path)) {
            ToastUtils.showToast("该课程无音频资源");
            return;
        }
        File file = new File(path);
        if (file.exists() && file.length() >= 1024)
            showUploadPrompt(file);
        else
            ToastUtils.showToast("该课程无音频资源");
    }

    private void showUploadPrompt(final File file) {
        // The dialog is built once and reused. Its click listener captures the file passed on the
        // first call, so that file is the one uploaded on any later confirm.
        if (confirmDialog == null)
            confirmDialog = DialogUtils.showConfirmDialog(ReplayActivity.this, "检测到本地存在该课程的音频文件，是否上传", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.confirm) {
                        uploadAudioFile(file);
                    } else if (v.getId() == R.id.cancel) {

                    }
                }
            });
        confirmDialog.show();
    }

    /**
     * The loading dialog stays up through both the file upload and the report request. It is
     * dismissed on each failure path and in both callbacks of reportUploadedAudio.
     */
    private void uploadAudioFile(File file) {
        loadingDialog.show();
        loadingDialog.setLoadingText("上传文件中，请稍候");
        ContentImageUploadTask task = new ContentImageUploadTask(file.getAbsolutePath());
        task.setListener(new ContentImageUploadTask.ContentUploadListener() {
            @Override
            public void onStart(String path) {

            }

            @Override
            public void onFailure(String path) {
                loadingDialog.dismiss();
                ToastUtils.showToast("上传失败，请重试");
            }

            @Override
            public void onSuccess(UploadUtils result, String path) {
                if (result == null) {
                    loadingDialog.dismiss();
                    ToastUtils.showToast("上传失败，请重试");
                } else {
                    reportUploadedAudio(result.getId());
                }
            }
        });
        task.execute();
    }

    /**
     * The uploaded file id is linked to drawingId on the server. On success, the returned URL is
     * stored on the lesson, so the next idle onStartPlay can play it from the server.
     */
    private void reportUploadedAudio(String id) {
        Map<String, String> map = UserPrefs.getInstance().getLoginParams();
        map.put("drawing_id", drawingId);
        map.put("file_id", id);
        UploadService.getInstance().sendRequest(ApiUrls.UPLOAD_LESSONAUDIO_LESSON, map, new ResultCallback() {
            @Override
            public void onSuccess(int requestId, String response) {
                loadingDialog.dismiss();
                LessonAudioBean bean = GsonUtils.fromJson(response, LessonAudioBean.class);
                if (bean != null && bean.getAudioInfo() != null)
                    lesson.setLessonaudio_url(bean.getAudioInfo().getUrl());
                ToastUtils.showToast("上传成功");
            }

            @Override
            public void onFail(int requestId, Exception error) {
                loadingDialog.dismiss();
                ToastUtils.showToast("上传失败");
            }
        });
    }

    /**
     * 播放课程音频
     */
    private void playLocalFile() {
        audioPlayer.play(lesson.getSavePath(), false);
    }

    @Override
    public void onPlayPause() {
        // Unlike onStartPlay, this does no source resolution and simply pauses or replays the
        // current save path.
        if (audioPlayer == null || replayController == null) return;
        if (audioPlayer.isPlaying()) {
            audioPlayer.pause();
            replayController.setState(5);
            tickHandler.removeMessages(19);
        } else {
            audioPlayer.playUrl(lesson.getSavePath());
            replayController.setState(2);
            tickHandler.sendEmptyMessage(19);
        }

    }

    @Override
    public void onDownload() {

    }


    @Override
    public void onSeek(int progress) {
        // Polling and the progress timer are stopped while seeking. The seek-complete listener
        // restarts polling once the player has moved.
        tickHandler.removeMessages(19);
        stopProgressTimer();
        replayController.showStartLoading();//进度条拖动时显示
        // progress is a percentage of the duration, so a 200000 ms track at progress 25 seeks to
        // 50000 ms.
        int newTime = audioPlayer.getDuration() * progress / 100;
        currentTime = newTime;
        if (lastTime == currentTime) {
            Logger.logError("时间没变，不做任何操作");
        } else if (lastTime < currentTime) {
            Logger.logError("快进" + lastTime + "-" + currentTime);
            dispatchActions(lastTime, currentTime);//直接执行
        } else {//快退，需要进行处理
            rewindActions(-1, currentTime);//挨个更新
        }
        // Setting lastTime to the seek target makes the next tick dispatch only actions after the
        // new position.
        lastTime = currentTime;
        replayController.updateProgress(newTime, audioPlayer.getDuration());
        audioPlayer.seekTo(newTime);
        if (audioPlayer.isPlaying()) {
            replayController.showLivePlayingControls();
        } else {
            replayController.showLoadingState();
        }
        // startProgressTimer first cancels any existing timer, so this call and the one in the
        // seek-complete listener never leave two timers running.
        startProgressTimer();
    }

    /**
     * 快退复原屏幕内容
     *
     * @param preTime
     * @param time
     */
    private void rewindActions(int preTime, int time) {
        Logger.logError("快退" + preTime + "-" + time);
        if (actions.isEmpty()) {
            Logger.logError("actions is empty");
            return;
        }
        if (actionIndex >= actions.size())
            return;
        List<ReplayAction> actionList = new ArrayList<>();
        for (int i = 0; i <= actionIndex; i++) {
            if (actions.get(i).getTime() > time) {
                actionIndex = i - 1 < 0 ? 0 : i - 1;//注意i是从0开始
                break;
            }
            if (actions.get(i).getTime() >= preTime || preTime < 0) {
                actionList.add(actions.get(i));
            }
        }
        if (replayController != null)
            replayController.rewindActions(actionList);
    }

    /**
     * The timer fires immediately and then every 500 ms.
     */
    protected void startProgressTimer() {
        stopProgressTimer();
        progressTimer = new Timer();
        progressTask = new ProgressTimerTask();
        progressTimer.schedule(progressTask, 0, 500);
    }

    protected void stopProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        if (progressTask != null) {
            progressTask.cancel();
            progressTask = null;
        }
    }

    /**
     * The task runs on the Timer's thread and posts the progress update to the UI thread. The null
     * check covers a post that arrives after onDestroy has cleared audioPlayer.
     */
    private class ProgressTimerTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (replayController != null && audioPlayer != null)
                        replayController.updateProgress(audioPlayer.getCurrentPosition(), audioPlayer.getDuration());
                }
            });
        }
    }
}
