/*
 * Plays back a recorded tutoring session, with the audio going through the MediaPlayUtils player
 * while timestamped drawing actions are replayed onto a ReplayPageView in step with the audio
 * position. The view reports user input through the StepListener callbacks: start, pause, seek and
 * download. Starting play picks an audio source (cached file, else remote URL, else an offer to
 * upload a local recording), loads the action list from a local cache or the server, and then
 * hands the audio to the player. Once the player is prepared, a handler message (what 19) polls
 * the position every 500 ms and sends the actions between the last and the current position, while
 * a Timer refreshes the progress bar. lastTime, currentTime and actionIndex are shared by polling,
 * seeking and preparation, and they are reset on each prepare.
 */
package com.evtenia.dingdinglaoshi.ui.replay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.auth.ClientType;
import com.netease.nimlib.sdk.auth.OnlineClient;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.SplashActivity;
import com.evtenia.dingdinglaoshi.bean.LessonAudioBean;
import com.evtenia.dingdinglaoshi.bean.ReplayAction;
import com.evtenia.dingdinglaoshi.bean.ReplayBean;
import com.evtenia.dingdinglaoshi.bean.UploadUtils;
import com.evtenia.dingdinglaoshi.call.ScreenWakeLock;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.callback.StepListener;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.network.ContentImageUploadTask;
import com.evtenia.dingdinglaoshi.network.FileDownloader;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.utils.AudioRecordPrefs;
import com.evtenia.dingdinglaoshi.utils.CacheKeyUtils;
import com.evtenia.dingdinglaoshi.utils.DialogUtils;
import com.evtenia.dingdinglaoshi.utils.FileUtils;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.Logger;
import com.evtenia.dingdinglaoshi.utils.MediaPlayUtils;
import com.evtenia.dingdinglaoshi.utils.NetworkUtils;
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

public class CoachReplayActivity extends AppCompatActivity implements StepListener {
    private String teacherName;
    private String audioUrl;
    /**
     * The bundle can overwrite this with null, and TextUtils.isEmpty in onCreate treats null and
     * "" the same.
     */
    private String drawingId = "";
    private String teacherId;
    private int examId;
    private String localAudioPath;
    /**
     * Kept sorted by ascending time and filled once, from the cache or the server. prepareActions
     * reuses it when it is not empty, so later plays skip loading.
     */
    private List<ReplayAction> actions = new ArrayList<>();
    private ReplayPageView replayView;
    private MediaPlayUtils audioPlayer;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Each tick reads the player position and dispatches only when it moved forward, which
            // sends the range (lastTime, currentTime]. A paused player does not advance, so no
            // action is sent twice. For example, the first tick after prepare has lastTime -1 and
            // position 0, so it sends every action at time 0.
            if (msg.what == 19) {
                if (audioPlayer != null) {
                    currentTime = audioPlayer.getCurrentPosition();
                    if (currentTime > lastTime) {
                        dispatchActionsInRange(lastTime, currentTime);
                        lastTime = currentTime;
                    }
                }
                // The tick reschedules itself regardless of the branch taken. It stops only
                // through removeMessages(19) on pause, completion, error and seek, or through
                // removeCallbacksAndMessages in onDestroy.
                handler.sendEmptyMessageDelayed(19, 500);
            }
        }
    };
    /**
     * A value of -1 means nothing has been dispatched yet. dispatchActionsInRange treats any
     * negative lower bound as no bound at all.
     */
    private int lastTime = -1;
    private int currentTime = 0;
    /**
     * Index of the last action sent and the point where the next forward scan starts. onPrepared
     * resets it to 0, and dispatchActionsBackward moves it back.
     */
    private int actionIndex = 0;
    /**
     * Timer and task only drive the progress display, every 500 ms. startTimer and stopTimer
     * always replace or clear them together.
     */
    protected Timer timer;
    /**
     * Acquired in onResume, released in onPause and destroyed in onDestroy.
     */
    private ScreenWakeLock audioFocusManager;
    protected ProgressTimerTask progressTask;
    /**
     * Built on the first showUploadPrompt call and reused after that.
     */
    private Dialog uploadDialog;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 保持亮屏并全屏
        Window win = getWindow();
        win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        win.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // 禁止截屏
        win.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_coach_replay);

        // The dialog cannot be cancelled, so it stays up until the upload callbacks dismiss it on
        // success or failure.
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setCancelable(false);

        // Registered with true here and unregistered with false in onDestroy. The two calls must
        // stay paired.
        NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(onlineStatusObserver, true);
        NIMClient.getService(AuthServiceObserver.class).observeOtherClients(otherClientsObserver, true);

        // These keys must match the ones start writes, including "dteacher_id" as spelled. getInt
        // gives 0 when exam_id is absent.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            teacherName = bundle.getString("teacher_name");
            audioUrl = bundle.getString("audio_url");
            drawingId = bundle.getString("drawing_id");
            teacherId = bundle.getString("dteacher_id");
            examId = bundle.getInt("exam_id");
        }
        // audioUrl is decoded once here. resolveLocalAudio and onDownload both derive the cache
        // file name from this decoded value.
        audioUrl = ApiUrls.decodeUrl(audioUrl);

        // With no drawing id, replayView and the player are never set up; onStartPlay and
        // onPlayPause then return early on their null checks.
        if (TextUtils.isEmpty(drawingId)) {
            ToastUtils.showToast("辅导数据有误");
        } else {
            Logger.logError("drawing_id is " + drawingId);
            // The view gets this activity as its StepListener, so its controls call back into
            // onStartPlay, onPlayPause, onSeek and onDownload.
            replayView = new ReplayPageView(this, findViewById(R.id.fl_container), this);
            replayView.setTitle(teacherName + "（老师）的辅导");
            replayView.setTeacherAndExam(teacherId, examId);
            // This runs after replayView exists, so a found cache file can hide the download
            // button at once.
            resolveLocalAudio();
            initAudioFocusManager();
            // setupPlayer only installs listeners. Nothing plays until onStartPlay.
            setupPlayer();
        }
    }

    /**
     * Packs the five values under the keys that onCreate reads back.
     */
    public static void start(Activity activity, String teacherName, String audioUrl, String drawingId, String teacherId, int examId) {
        Intent intent = new Intent(activity, CoachReplayActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("teacher_name", teacherName);
        bundle.putString("audio_url", audioUrl);
        bundle.putString("drawing_id", drawingId);
        bundle.putString("dteacher_id", teacherId);
        bundle.putInt("exam_id", examId);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    /**
     * Sets localAudioPath to the cached file when it exists, else null. The file name comes from
     * audioUrl the same way onDownload names its download, so a finished download is found here
     * on the next first play.
     */
    private void resolveLocalAudio() {
        localAudioPath = null;
        if (!TextUtils.isEmpty(audioUrl)) {
            String savePath = FileUtils.getAudioDir() + FileUtils.getFileName(audioUrl);
            if (new File(savePath).exists()) {
                localAudioPath = savePath;
                // 如果是缓存的，则隐藏下载按钮
                if (replayView != null) {
                    replayView.setDownloadEnabled(false);
                }
            }
        }
    }

    /**
     * Makes sure actions are loaded before the audio is handed to the player. It reuses the
     * in-memory list, else reads the JSON cache under the replay dir named by the cache key of
     * drawingId. A missing file, a parse error (caught and printed) or an empty result all fall
     * through to fetchReplayData.
     */
    private void prepareActions() {
        if (!actions.isEmpty()) {
            loadAudioIntoPlayer();
        } else {
            String fileName = FileUtils.getReplayDir() + CacheKeyUtils.buildCacheKey(drawingId);
            if (new File(fileName).exists()) {
                try {
                    String jsonString = FileUtils.readFile(fileName);
                    Gson gson = new GsonBuilder().create();
                    List<ReplayAction> cachedActions = gson.fromJson(jsonString, new TypeToken<ArrayList<ReplayAction>>() {
                    }.getType());
                    if (cachedActions != null) {
                        actions.addAll(cachedActions);
                    }
                    // Sorting by time is required, because both dispatch methods stop at the first
                    // action later than their target time.
                    Collections.sort(actions, new Comparator() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            ReplayAction a1 = (ReplayAction) o1;
                            ReplayAction a2 = (ReplayAction) o2;
                            return a1.getTime() - a2.getTime();
                        }
                    });
                    for (ReplayAction action : actions) {
                        Logger.logError("action --- " + action);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!actions.isEmpty()) {
                    loadAudioIntoPlayer();
                    return;
                }
            }
            // Reached when there is no cache file or the cache yielded no actions.
            fetchReplayData();
        }
    }

    /**
     * Posts the login params plus drawing_id. On success it appends the returned actions, sorts
     * them, loads the audio, and only then writes the sorted list to the cache file that
     * prepareActions reads on the next run. A null bean or a failed request sets state 7, the same
     * state the player error listener sets.
     */
    private void fetchReplayData() {
        Map<String, String> params = UserPrefs.getInstance().getLoginParams();
        params.put("drawing_id", drawingId);
        UploadService.getInstance().sendRequest(ApiUrls.GET_REPLAY, params, new ResultCallback() {
            @Override
            public void onSuccess(int requestCode, String json) {
                ReplayBean replayBean = GsonUtils.fromJson(json, ReplayBean.class);
                if (replayBean == null) {
                    ToastUtils.showToast("获取回放数据失败");
                    if (replayView != null) {
                        replayView.setState(7);
                    }
                    return;
                }
                if (replayBean.getReplay() != null) {
                    actions.addAll(replayBean.getReplay());
                }
                Collections.sort(actions, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        ReplayAction a1 = (ReplayAction) o1;
                        ReplayAction a2 = (ReplayAction) o2;
                        return a1.getTime() - a2.getTime();
                    }
                });
                for (ReplayAction action : actions) {
                    Logger.logError("--- action --- " + action);
                }
                loadAudioIntoPlayer();
                // 缓存数据
                FileUtils.saveReplayActions(GsonUtils.toJson(actions), drawingId);
            }

            @Override
            public void onFail(int requestCode, Exception e) {
                ToastUtils.showToast(R.string.connect_error);
                if (replayView != null) {
                    replayView.setState(7);
                }
            }
        });
    }

    /**
     * From actionIndex onward, stops at the first action later than time and sends those later
     * than preTime, or all when preTime < 0. Example: times 0, 400, 900, cursor 0, range (-1,
     * 500] sends 0 and 400, cursor 1. Next range (500, 1000] rescans from 400, skips it by the
     * preTime filter, sends 900, cursor 2.
     */
    private void dispatchActionsInRange(int preTime, int time) {
        if (actions.isEmpty()) {
            Logger.logError("actions is empty");
            return;
        }
        // Guard against a cursor at or past the end; in that case nothing is sent until onPrepared
        // resets actionIndex.
        if (actionIndex >= actions.size()) {
            return;
        }
        List<ReplayAction> actionList = new ArrayList<>();
        for (int i = actionIndex; i < actions.size(); i++) {
            if (time < actions.get(i).getTime()) {
                break;
            }
            if (actions.get(i).getTime() > preTime || preTime < 0) {
                actionList.add(actions.get(i));
                // The cursor stays on the last action sent rather than one past it. The next scan
                // re-reads that action and drops it through the preTime filter.
                actionIndex = i;
            }
        }
        // 一次性添加
        if (replayView != null) {
            // The batch goes to the view in one call, even when it is empty.
            replayView.replayActions(actionList);
        }
    }

    /**
     * MediaPlayUtils.getInstance supplies the player, and any earlier player held here is stopped
     * and released first. The four listeners drive the view state and start or stop the tick and
     * the timer.
     */
    private void setupPlayer() {
        if (audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer.release();
            audioPlayer = null;
        }
        audioPlayer = MediaPlayUtils.getInstance();
        audioPlayer.setCompletionListener(new MediaPlayUtils.CompletionListener() {
            @Override
            public void onCompletion() {
                // State 6 on completion. Stopping the tick and the timer freezes the progress and
                // the dispatch position.
                replayView.setState(6);
                handler.removeMessages(19);
                stopTimer();
            }
        });
        audioPlayer.setErrorListener(new MediaPlayUtils.ErrorListener() {
            @Override
            public void onError() {
                replayView.setState(7);
                handler.removeMessages(19);
                stopTimer();
            }
        });
        audioPlayer.setPreparedListener(new MediaPlayUtils.PreparedListener() {
            @Override
            public void onPrepared() {
                // 准备就绪，可以播放了。
                replayView.setState(2);
                // Prepare starts playback from the beginning. The view is cleared and the cursors
                // are reset, so the ticks redraw the actions from time 0 onward.
                handler.sendEmptyMessage(19);
                startTimer();
                replayView.reset();
                lastTime = -1;
                currentTime = 0;
                actionIndex = 0;
            }
        });
        audioPlayer.setSeekCompleteListener(new MediaPlayUtils.SeekCompleteListener() {
            @Override
            public void onSeekComplete() {
                // onSeek stopped the tick and timer; they resume only once the player
                // reports the seek finished.
                handler.sendEmptyMessageDelayed(19, 500);
                startTimer();
            }
        });
    }

    /**
     * Created only once, even if called again.
     */
    protected void initAudioFocusManager() {
        if (audioFocusManager == null) {
            audioFocusManager = new ScreenWakeLock(this);
        }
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
        // Teardown order: wake lock, view, player (released, then its listeners cleared), handler,
        // dialog, timer, and finally the IM observers.
        if (audioFocusManager != null) {
            audioFocusManager.destroy();
            audioFocusManager = null;
        }
        if (replayView != null) {
            replayView.release();
        }
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer.setErrorListener(null);
            audioPlayer.setCompletionListener(null);
            audioPlayer.setPreparedListener(null);
            audioPlayer.setSeekCompleteListener(null);
            audioPlayer = null;
        }
        if (handler != null) {
            // Passing null drops every pending tick, so none fires after destroy.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (uploadDialog != null) {
            uploadDialog.dismiss();
            uploadDialog = null;
        }
        stopTimer();
        NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(onlineStatusObserver, false);
        NIMClient.getService(AuthServiceObserver.class).observeOtherClients(otherClientsObserver, false);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with the release in onPause. The palette is refreshed on every resume.
        if (audioFocusManager != null) {
            audioFocusManager.acquire();
        }
        if (replayView != null) {
            replayView.refreshPalette();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (audioFocusManager != null) {
            audioFocusManager.release();
        }
    }

    /**
     * Has three branches. Playing pauses with state 5 and stops the tick, but the progress timer
     * keeps running. Paused resumes from localAudioPath with state 2. Anything else is a fresh
     * start, which resolves the source and loads the actions.
     */
    @Override
    public void onStartPlay() {
        if (audioPlayer == null || replayView == null) {
            return;
        }
        if (audioPlayer.isPlaying()) {
            audioPlayer.pause();
            replayView.setState(5);
            handler.removeMessages(19);
        } else if (audioPlayer.isPaused()) {
            audioPlayer.playUrl(localAudioPath);
            replayView.setState(2);
            handler.sendEmptyMessage(19);
        } else {
            // The cache is re-checked on each fresh start, so a download that finished since
            // onCreate gets used.
            resolveLocalAudio();

            // 如果本地不存在
            if (TextUtils.isEmpty(localAudioPath)) {
                // 检查原始的url，是否存在，存在就优先用原始的
                if (TextUtils.isEmpty(audioUrl)) {
                    promptLocalAudioUpload();
                    return;
                }
                localAudioPath = audioUrl;
            }

            String savePath = localAudioPath;
            Logger.logError("savePath is " + savePath);
            // Only http or https sources need the network checks. A local path goes straight to
            // preparing.
            if (!TextUtils.isEmpty(savePath) && savePath.startsWith("http")) {
                if (!NetworkUtils.isNetworkAvailable(CoachReplayActivity.this)) {
                    ToastUtils.showToast("网络不可用");
                    return;
                }
                // On mobile data, playing waits for the confirm button. Any other click leaves the
                // state unchanged.
                if (!NetworkUtils.isWifiConnected(CoachReplayActivity.this)) {
                    DialogUtils.showConfirmDialog(CoachReplayActivity.this, "当前播放将消耗流量，确认播放吗？", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (v.getId() == R.id.confirm) {
                                replayView.setState(1);
                                prepareActions();
                            }
                        }
                    });
                    return;
                }
            }
            // State 1 is shown while actions and audio load. The prepared listener later switches
            // it to 2.
            replayView.setState(1);
            prepareActions();
        }
    }

    /**
     * Only the teacher whose id equals teacherId may upload. The recorded file path is looked up
     * under drawingId. A missing path, a missing file or a file under 1024 bytes all count as no
     * audio. For example, an 800-byte file shows the toast, and a 2048-byte file shows the upload
     * prompt.
     */
    private void promptLocalAudioUpload() {
        String userId = UserPrefs.getInstance().getUserId();
        // 仅仅只允许老师上传本地音频
        if (!TextUtils.equals(userId, teacherId)) {
            ToastUtils.showToast("该辅导无音频回放");
            return;
        }

        String path = AudioRecordPrefs.getInstance().getString(drawingId);
        Logger.logError("保存的路径为" + path);
        if (TextUtils.isEmpty(path)) {
            ToastUtils.showToast("该辅导无音频回放");
        } else {
            final File file = new File(path);
            if (!file.exists() || file.length() < 1 * 1024) {
                ToastUtils.showToast("该辅导无音频回放");
            } else {
                showUploadPrompt(file);
            }
        }
    }

    /**
     * The dialog and its listener are created once. The listener keeps the file from the first
     * call, and later calls only show it again.
     */
    private void showUploadPrompt(final File file) {
        if (uploadDialog == null) {
            uploadDialog = DialogUtils.showConfirmDialog(CoachReplayActivity.this, "检测到本地存在该课程的音频文件，是否上传",
                    new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.confirm) {
                        uploadAudio(file);
                    } else if (v.getId() == R.id.cancel) {
                    }
                }
            });
        }
        uploadDialog.show();
    }

    // 上传音频文件
    private void uploadAudio(final File file) {
        // A failure or a null result dismisses the loading dialog here. On success it stays up
        // until saveUploadedAudio's request ends.
        loadingDialog.show();
        loadingDialog.setLoadingText("上传文件中，请稍候");
        ContentImageUploadTask task = new ContentImageUploadTask(file.getAbsolutePath());
        task.setListener(new ContentImageUploadTask.ContentUploadListener() {
            @Override
            public void onStart(String taskId) {

            }

            @Override
            public void onFailure(String taskId) {
                loadingDialog.dismiss();
                ToastUtils.showToast("上传失败，请重试");
            }

            @Override
            public void onSuccess(UploadUtils result, String taskId) {
                if (result == null) {
                    loadingDialog.dismiss();
                    ToastUtils.showToast("上传失败，请重试");
                    return;
                }
                String fileId = result.getId();
                saveUploadedAudio(fileId);
            }
        });
        task.execute();
    }

    // 收到音频文件id，保存音频，往服务器上报
    private void saveUploadedAudio(String fileId) {
        // Links the uploaded file id to this drawing. On success audioUrl becomes the returned
        // URL, so the next fresh onStartPlay checks the cache under that name and then plays it
        // remotely.
        Map<String, String> params = UserPrefs.getInstance().getLoginParams();
        params.put("drawing_id", drawingId);
        params.put("file_id", fileId);
        UploadService.getInstance().sendRequest(ApiUrls.UPLOAD_LESSONAUDIO, params, new ResultCallback() {
            @Override
            public void onSuccess(int requestCode, String json) {
                loadingDialog.dismiss();
                LessonAudioBean lessonAudioBean = GsonUtils.fromJson(json, LessonAudioBean.class);
                if (lessonAudioBean != null && lessonAudioBean.getAudioInfo() != null) {
                    audioUrl = lessonAudioBean.getAudioInfo().getUrl();
                }
                ToastUtils.showToast("上传成功");
            }

            @Override
            public void onFail(int requestCode, Exception e) {
                loadingDialog.dismiss();
                ToastUtils.showToast("上传失败");
            }
        });
    }

    /**
     * Hands localAudioPath to the player. The prepared listener then starts the ticks and the
     * timer and resets the cursors.
     */
    private void loadAudioIntoPlayer() {
        if (audioPlayer == null) {
            return;
        }
        audioPlayer.playUrl(localAudioPath);
    }

    /**
     * Unlike onStartPlay, any non-playing state calls playUrl(localAudioPath) directly, with no
     * source resolution and no action loading.
     */
    @Override
    public void onPlayPause() {
        if (audioPlayer == null || replayView == null) {
            return;
        }
        if (audioPlayer.isPlaying()) {
            audioPlayer.pause();
            replayView.setState(5);
            handler.removeMessages(19);
        } else {
            audioPlayer.playUrl(localAudioPath);
            replayView.setState(2);
            handler.sendEmptyMessage(19);
        }
    }

    /**
     * Downloads audioUrl into the audio dir under FileUtils.getFileName(audioUrl), the same path
     * resolveLocalAudio checks. Nothing happens when audioUrl is empty, and progress reports are
     * ignored.
     */
    @Override
    public void onDownload() {
        // 缓存下载
        if (!TextUtils.isEmpty(audioUrl)) {
            ToastUtils.showToast("开始缓存");
            String dirPath = FileUtils.getAudioDir();
            String savePath = FileUtils.getFileName(audioUrl);
            FileDownloader.getInstance().download(audioUrl, dirPath, savePath, new FileDownloader.DownloadListener() {
                @Override
                public void onFileDownloaded(String url, File file) {
                    // 下载完成后，隐藏下载按钮
                    if (replayView != null) {
                        replayView.setDownloadEnabled(false);
                    }
                    ToastUtils.showToast("辅导回放缓存完成，下次播放将使用本地缓存数据");
                }

                @Override
                public void onDownloadFailed(String url, Exception e) {
                    ToastUtils.showToast("辅导回放缓存失败");
                }

                @Override
                public void onProgress(long current, long total) {

                }
            });
        }
    }

    @Override
    public void onSeek(int progress) {
        // The tick and the timer stop while seeking. The seek-complete listener restarts the tick
        // 500 ms later and restarts the timer.
        handler.removeMessages(19);
        stopTimer();
        replayView.showStartLoading();
        // progress is a percentage of the duration. For example, a 200000 ms duration at progress
        // 25 gives 50000.
        currentTime = audioPlayer.getDuration() * progress / 100;
        if (lastTime == currentTime) {
            Logger.logError("时间没变，不做任何操作");
        } else if (lastTime < currentTime) {
            Logger.logError("快进" + lastTime + "-" + currentTime);
            // A forward seek only sends the actions in (lastTime, target]. A backward seek
            // rebuilds the view through dispatchActionsBackward from the first action up to the
            // target.
            dispatchActionsInRange(lastTime, currentTime);
        } else {
            dispatchActionsBackward(-1, currentTime);
        }
        // lastTime moves to the target, so the next tick only sends actions after it.
        lastTime = currentTime;
        replayView.updateProgress(currentTime, audioPlayer.getDuration());
        Logger.logError("seek to progress is " + progress);
        Logger.logError("seek to time is " + currentTime);
        audioPlayer.seekTo(currentTime);
        if (audioPlayer.isPlaying()) {
            replayView.showLivePlayingControls();
        } else {
            replayView.showLoadingState();
        }
        // startTimer stops any running timer first, so the call from the seek-complete listener
        // that follows still leaves only one timer.
        startTimer();
    }

    /**
     * Scans from 0 up to the cursor and collects the actions at or before time (all of them when
     * preTime is negative). At the first later action, the cursor moves to the one before it, or
     * to 0. For example, with times 0, 400 and 900, cursor 2 and time 500, it sends 0 and 400 and
     * sets the cursor to 1. The view receives the result through replayFrom, not replayActions.
     */
    private void dispatchActionsBackward(int preTime, int time) {
        if (actions.isEmpty()) {
            Logger.logError("actions is empty");
            return;
        }
        if (actionIndex >= actions.size()) {
            return;
        }
        List<ReplayAction> actionList = new ArrayList<>();
        for (int index = 0; index <= actionIndex; index++) {
            if (actions.get(index).getTime() > time) {
                actionIndex = (index - 1 < 0 ? 0 : index-1);
                break;
            }
            if (actions.get(index).getTime() >= preTime || preTime < 0) {
                actionList.add(actions.get(index));
            }
        }
        // 一次性添加
        if (replayView != null) {
            replayView.replayFrom(actionList);
        }
    }

    /**
     * The task runs at once and then every 500 ms.
     */
    protected void startTimer() {
        stopTimer();
        timer = new Timer();
        progressTask = new ProgressTimerTask();
        timer.schedule(progressTask, 0, 500);
    }

    /**
     * Cancels both the Timer and its task. Does nothing when neither exists.
     */
    protected void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (progressTask != null) {
            progressTask.cancel();
            progressTask = null;
        }
    }

    /**
     * Timer runs tasks on its own thread, so the view update is posted to the UI thread. The null
     * checks skip the update when the view or the player is absent.
     */
    private class ProgressTimerTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (replayView != null && audioPlayer != null) {
                        replayView.updateProgress(audioPlayer.getCurrentPosition(), audioPlayer.getDuration());
                    }
                }
            });
        }
    }

    /**
     * Looks only at the first reported client. It maps the client type to a label, with Windows
     * and MAC sharing one label and unknown types getting the default, and then opens
     * SplashActivity in kick mode with that label.
     */
    private Observer<List<OnlineClient>> otherClientsObserver = new Observer<List<OnlineClient>>() {

        @Override
        public void onEvent(List<OnlineClient> onlineClients) {
            if (onlineClients == null || onlineClients.isEmpty()) {
                return;
            }

            OnlineClient client = onlineClients.get(0);
            String device = "其他端";
            switch (client.getClientType()) {
                case ClientType.Web:
                    device = "网页端";
                    break;
                case ClientType.Windows:
                    device = "电脑端";
                    break;
                case ClientType.Android:
                    device = "安卓端";
                    break;
                case ClientType.iOS:
                    device = "苹果端";
                    break;
                case ClientType.MAC:
                    device = "电脑端";
                    break;
            }

            SplashActivity.startWithKickOther(CoachReplayActivity.this, true, device);
        }
    };

    /**
     * Opens SplashActivity when the status reports that the IM SDK will not log in again by
     * itself.
     */
    private Observer<StatusCode> onlineStatusObserver = new Observer<StatusCode>() {
        @Override
        public void onEvent(StatusCode statusCode) {
            if (statusCode.wontAutoLogin()) {
                SplashActivity.start(CoachReplayActivity.this, true);
            }
        }
    };
}
