/*
 * Plays a shared exam's lesson audio and keeps a ReplayView's drawing in step with time-stamped
 * replay actions, gating playback behind purchase, trial or membership checks. onCreate takes the
 * exam id from the intent or a stored MobLink scene, fetches the book and exam, and prepares the
 * wake lock and the shared audio player. Starting playback first loads the replay actions sorted
 * by time, then starts the audio. While playing, a 500 ms handler tick and any seek dispatch the
 * actions whose time has passed, using the shared lastPosition, currentPosition and actionIndex
 * cursor. A separate Timer only refreshes the progress bar.
 */
package com.evtenia.dingdinglaoshi.ui.share;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.mob.moblink.MobLink;
import com.mob.moblink.Scene;
import com.mob.moblink.SceneRestorable;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.auth.ClientType;
import com.netease.nimlib.sdk.auth.OnlineClient;
import com.velmenex.imagesharelib.ImageLoader;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.SplashActivity;
import com.evtenia.dingdinglaoshi.bean.BookInfo;
import com.evtenia.dingdinglaoshi.bean.ExamDetailInfo;
import com.evtenia.dingdinglaoshi.bean.ExamShareBean;
import com.evtenia.dingdinglaoshi.bean.ProAndCity;
import com.evtenia.dingdinglaoshi.bean.ReplayAction;
import com.evtenia.dingdinglaoshi.bean.ReplayBean;
import com.evtenia.dingdinglaoshi.bean.TryoutBean;
import com.evtenia.dingdinglaoshi.call.ScreenWakeLock;
import com.evtenia.dingdinglaoshi.callback.ItemClickListener;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.callback.StepListener;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.ui.mine.ChargeVipActivity;
import com.evtenia.dingdinglaoshi.ui.mine.PayOrderActivity;
import com.evtenia.dingdinglaoshi.ui.replay.ReplayView;
import com.evtenia.dingdinglaoshi.utils.DialogUtils;
import com.evtenia.dingdinglaoshi.utils.FileUtils;
import com.evtenia.dingdinglaoshi.utils.GradeUtils;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.Logger;
import com.evtenia.dingdinglaoshi.utils.MediaPlayUtils;
import com.evtenia.dingdinglaoshi.utils.NetworkUtils;
import com.evtenia.dingdinglaoshi.utils.StatusBarHelper;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;
import com.evtenia.dingdinglaoshi.view.LoadingDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 分享练习页
 */
public class SharePracticeListActivity extends AppCompatActivity implements View.OnClickListener, SceneRestorable, ItemClickListener, StepListener {
    /**
     * Set from the scene flag "运营", or forced true after a successful tryout; while true,
     * canAccessExam passes at once.
     */
    private boolean isOperatorMode;//是否运营

    private ReplayView replayView;

    /**
     * Always created and cleared together by startProgressTimer and stopProgressTimer, so at most
     * one progress timer is running.
     */
    protected Timer progressTimer;
    protected ProgressTimerTask progressTask;
    private ScreenWakeLock screenWakeLock;

    private MediaPlayUtils audioPlayer;//播放音频

    /**
     * Both come from the same response: shareExam is what the buy dialog receives, practiceExam
     * supplies the audio URL and is only replaced when the response holds an exam.
     */
    private ExamDetailInfo shareExam;
    private ExamDetailInfo practiceExam;

    private BookInfo book;

    private LoadingDialog loadingDialog;
    private Dialog buyDialog;

    /**
     * Zero means no exam is known; fetchShareInfo sends nothing unless this is positive.
     */
    private int examId = 0;//exam id

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window win = getWindow();
        StatusBarHelper.setTranslucentStatus(win);
        win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // FLAG_SECURE keeps the window content out of screenshots and screen recordings.
        win.setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_share_practice_list);

        // The intent id is applied first, so a pending scene read in readSceneParams overrides it.
        int id = getIntent().getIntExtra("id", 0);
        if (id > 0) {
            examId = id;
        }
        // examId must be final before fetchShareInfo, and replayView must exist before the
        // response reaches applyShareInfo.
        readSceneParams();
        initPlayerView();
        fetchShareInfo();
        initTracker();
        initAudioPlayer();
    }

    /**
     * Only a stored scene whose path is "exam" is used; a non-numeric exam_id prints the stack
     * trace and leaves the intent's id in place.
     */
    private void readSceneParams() {
        Map<String, Object> params = UserPrefs.getInstance().getSceneMap();
        String scenePath = UserPrefs.getInstance().getScenePath();
        if (!TextUtils.isEmpty(scenePath) && TextUtils.equals(scenePath, "exam")) {
            String examId = (String) params.get("exam_id");
            String userId = (String) params.get("user_id");
            // The stored scene is cleared as soon as it is read, so it is applied here at most
            // once.
            UserPrefs.getInstance().clearScene();
            String flag = (String) params.get("flag");
            //flag为运营，则可以不弹出购买界面
            isOperatorMode = TextUtils.equals("运营", flag);
            if (TextUtils.isEmpty(examId)) {
                Logger.logError("题目id不合法");
            } else {
                try {
                    this.examId = Integer.parseInt(examId);
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);

                }
            }
        }
    }

    private void initPlayerView() {
        // This activity is passed in as the listener; the StepListener callbacks below handle the
        // view's play, pause and seek requests.
        replayView = new ReplayView(this, findViewById(R.id.root_view), this);
    }

    /**
     * Sends the login params plus exam_id; only a parsed response with code 0 is applied, so
     * failures and error codes leave book and exams as they were.
     */
    private void fetchShareInfo() {
        if (examId > 0) {
            Map<String, String> map = UserPrefs.getInstance().getLoginParams();
            map.put("exam_id", "" + examId);
            UploadService.getInstance().sendRequest(ApiUrls.GET_EXAM_AND_BOOK, map, new ResultCallback() {
                @Override
                public void onSuccess(int requestId, String response) {
                    ExamShareBean bean = GsonUtils.fromJson(response, ExamShareBean.class);
                    if (bean != null && bean.getCode() == 0) {
                        applyShareInfo(bean);
                    }
                }

                @Override
                public void onFail(int requestId, Exception e) {

                }
            });
        }
    }

    /**
     * A null exam keeps the previous practiceExam and drawingId, while book and shareExam are
     * overwritten even with null.
     */
    private void applyShareInfo(ExamShareBean bean) {
        BookInfo book = this.book = bean.getBook();
        ExamDetailInfo exam = shareExam = bean.getExam();
        List<BookInfo> recommends = bean.getRecommends();
        replayView.bindData(book, exam, recommends);
        if (exam != null) {
            // drawingId keys both the replay request and the saved action file.
            drawingId = exam.getDrawing_id();
            practiceExam = exam;
        }
    }

    /**
     * Created only once; acquired in onResume, released in onPause and destroyed in onDestroy.
     */
    protected void initTracker() {
        if (screenWakeLock == null) {
            screenWakeLock = new ScreenWakeLock(this);
        }
    }

    /**
     * Any previous player is stopped and released before the shared MediaPlayUtils instance is
     * taken and given fresh listeners. Error and completion stop the tick and the timer; prepare
     * starts both; seek-complete resumes them.
     */
    private void initAudioPlayer() {
        if (audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer.release();
            audioPlayer = null;
        }
        audioPlayer = MediaPlayUtils.getInstance();
        audioPlayer.setErrorListener(new MediaPlayUtils.ErrorListener() {
            @Override
            public void onError() {
                replayView.setState(7);
                progressHandler.removeMessages(19);
                stopProgressTimer();
            }
        });
        audioPlayer.setCompletionListener(new MediaPlayUtils.CompletionListener() {
            @Override
            public void onCompletion() {
                replayView.setState(6);
                progressHandler.removeMessages(19);
                stopProgressTimer();
            }
        });
        audioPlayer.setPreparedListener(new MediaPlayUtils.PreparedListener() {
            @Override
            public void onPrepared() {
                // Each prepare restarts the sync from the beginning: the view is reset, and
                // lastPosition -1 makes the next tick dispatch every action up to the current
                // position.
                replayView.setState(2);
                progressHandler.sendEmptyMessage(19);
                startProgressTimer();
                replayView.reset();
                lastPosition = -1;
                currentPosition = 0;
                actionIndex = 0;
            }

        });
        audioPlayer.setSeekCompleteListener(new MediaPlayUtils.SeekCompleteListener() {
            @Override
            public void onSeekComplete() {
                // onSeek removed the tick and stopped the timer, so both restart here; the tick
                // waits MIN_DELAY (500 ms) first.
                progressHandler.sendEmptyMessageDelayed(19, MIN_DELAY);
                startProgressTimer();
            }
        });
    }

    @Override
    public void onReturnSceneData(Scene scene) {
        Logger.logError("onReturnSceneData path is " + scene.getPath());
        Logger.logError("onReturnSceneData params is " + scene.getParams());
        HashMap<String, Object> params = scene.getParams();
        String examId = (String) params.get("exam_id");
        String userId = (String) params.get("user_id");
        String flag = (String) params.get("flag");
        isOperatorMode = TextUtils.equals("运营", flag);
        if (TextUtils.isEmpty(examId)) {
            Logger.logError("题目id不合法");
        } else {
            try {
                this.examId = Integer.parseInt(examId);
                fetchShareInfo();
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);

            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come first so getIntent() hands MobLink the new intent rather than the
        // one that created the activity.
        setIntent(intent);
        MobLink.updateNewIntent(this.getIntent(), this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig != null) {
            Window win = getWindow();
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {// 横屏
                win.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                if (replayView != null) {
                    replayView.setLandscape(true);
                }
            } else {
                win.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                if (replayView != null) {
                    replayView.setLandscape(false);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // In landscape, back leaves full screen through the view instead of closing the activity.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && replayView != null) {
            replayView.toggleFullScreen();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (screenWakeLock != null) {
            screenWakeLock.acquire();
        }
        if (replayView != null) {
            replayView.refreshPalette();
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
        if (screenWakeLock != null) {
            screenWakeLock.destroy();
            screenWakeLock = null;
        }
        if (replayView != null) {
            replayView.release();
        }
        if (audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer.setErrorListener(null);
            audioPlayer.setCompletionListener(null);
            audioPlayer.setPreparedListener(null);
            audioPlayer.setSeekCompleteListener(null);
            audioPlayer = null;
        }
        if (progressHandler != null) {
            progressHandler.removeCallbacksAndMessages(null);
            progressHandler = null;
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        stopProgressTimer();
        NIMClient.getService(AuthServiceObserver.class).observeOtherClients(onlineClientObserver, false);
        if (buyDialog != null) {
            buyDialog.dismiss();
            buyDialog = null;
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onItemClick(View v, int position) {

    }

    protected void startProgressTimer() {
        // Stopping first guarantees a single timer; the task then runs immediately and every 500
        // ms.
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

    //step
    @Override
    public void onStartPlay() {
        if (!canAccessExam()) {
            return;
        }
        if (audioPlayer != null && replayView != null) {
            if (practiceExam == null) {
                ToastUtils.showToast("未获取到资源");
                return;
            }
            if (audioPlayer.isPlaying()) {
                //正在播放
                audioPlayer.pause();
                replayView.setState(5);
                // Pausing stops the sync tick but leaves the progress timer running.
                progressHandler.removeMessages(19);
            } else if (audioPlayer.isPaused()) {
                //播放暂停
                audioPlayer.playUrl(ApiUrls.decodeUrl(practiceExam.getLessonaudio_url()));
                replayView.setState(2);
                progressHandler.sendEmptyMessage(19);
            } else {
                String url = practiceExam.getLessonaudio_url();
                Logger.logError("savePath is " + url);
                if (!TextUtils.isEmpty(url) && url.startsWith("http")) {
                    if (!NetworkUtils.isNetworkAvailable(this)) {
                        ToastUtils.showToast("网络不可用");
                    } else if (NetworkUtils.isWifiConnected(this)) {
                        replayView.setState(1);
                        playLessonAudio();
                    } else {
                        DialogUtils.showConfirmDialog(this, "当前播放将消耗流量，确认播放吗？", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Only the confirm button starts playback; any other click on the
                                // dialog does nothing here.
                                if ((R.id.confirm) == v.getId()) {
                                    replayView.setState(1);
                                    playLessonAudio();
                                }
                            }
                        });
                    }
                } else {
                    replayView.setState(1);
                    playLessonAudio();
                }
            }
        }
    }

    /**
     * Checks run in order and the first passing rule grants access: operator mode, a teacher whose
     * certificate state is 3, an operation user, a bought book, a free book, and finally a VIP
     * course with a matching grade. A missing book denies access with a toast.
     */
    private boolean canAccessExam() {
        //分享进入，运营模式直接进入
        if (isOperatorMode) {
            return true;
        }
        if (UserPrefs.getInstance().isTeacher() && UserPrefs.getInstance().getCertificateState() == 3) {
            return true;
        }
        if (UserPrefs.getInstance().isOperation()) {
            return true;
        }
        if (book == null) {
            ToastUtils.showToast("未获取到资源");
            return false;
        }
        //已购买，直接进入
        if (book.getBought() == 1) {
            return true;
        }
        //练习册金额是否为0
        if (book != null) {
            // A price that fails to parse keeps 0 and is treated as free; for example, "0.00" also
            // gives 0 and passes.
            String infoPrice = book.getPrice();
            double price = 0;
            try {
                price = Double.parseDouble(infoPrice);
            } catch (Exception e1) {
            }
            if (price <= 0) {
                return true;
            }
        }
        // A course not covered by the user's VIP shows the buy dialog instead of playing.
        if (!UserPrefs.getInstance().isVipCourse(book.getCourse())) {
            showBuyDialog(shareExam);
            return false;
        }
        // A VIP user still needs the book's grade to equal their own grade.
        if (book.getGrade() != UserPrefs.getInstance().getGradeInt()) {
            ToastUtils.showToast(R.string.grade_not_common);
            return false;
        }

        return true;
    }


    /**
     * Called only after canAccessExam has checked that book is non-null, since every label is
     * filled from book. Any open buy dialog is dismissed first so only one is shown.
     */
    private void showBuyDialog(final ExamDetailInfo examInfo) {
        if (buyDialog != null) {
            buyDialog.dismiss();
            buyDialog = null;
        }
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_buy_book, null);
        buyDialog = new Dialog(this, R.style.dialog);
        buyDialog.setContentView(view);
        buyDialog.setCanceledOnTouchOutside(true);
        buyDialog.show();

        ImageView image = (ImageView) view.findViewById(R.id.image);
        TextView grade = (TextView) view.findViewById(R.id.tv_grade);
        TextView name = (TextView) view.findViewById(R.id.tv_name);
        TextView press = (TextView) view.findViewById(R.id.tv_press);
        TextView tip = (TextView) view.findViewById(R.id.tv_tip);
        Button confirm = (Button) view.findViewById(R.id.confirm);
        Button cancel = (Button) view.findViewById(R.id.cancel);

        ImageLoader.getInstance().loadWithDefault(this, book.getCoverurl(), image, R.mipmap.icon_book_default);

        // With no areas the label uses "全国"; otherwise it uses the first area's city, giving for
        // example "全国 <grade name> <course>".
        String area = "全国";
        List<ProAndCity> areas = book.getArea();
        if (areas != null && !areas.isEmpty()) {
            area = areas.get(0).getCity();
        }
        String course = area + " " + GradeUtils.toGradeName(book.getGrade()) + " " + book.getCourse();
        grade.setText(course);
        name.setText(book.getBookname());
        String pressStr = book.getAuthor() + "编著\n" + book.getPublisher();
        press.setText(pressStr);
        // The trial count is read once when the dialog is built; confirm then either starts a
        // trial or opens payment, based on that value.
        final int tryCount = UserPrefs.getInstance().getTrailCount();
        String tips = "您好，您的免费试用剩余  " + tryCount + "  次，您可以点击下方按钮" + (tryCount > 0 ? "试用" : "购买") + "购买此练习册精讲，或开通会员后免费使用所有的练习册精讲。";
        tip.setText(tips);
        cancel.setText(R.string.open_up_membership);

        if (tryCount > 0) {
            confirm.setText(R.string.tryout);
        } else {
            confirm.setText(R.string.buy_the_book);
        }
        view.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyDialog.dismiss();
            }
        });
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyDialog.dismiss();
                if (tryCount > 0) {
                    requestTryout(examInfo);
                } else {
                    goToPayOrder(examInfo);
                }
            }
        });
        // The cancel button is relabelled to open membership and starts the VIP screen with
        // request code 2; onActivityResult then fetches the book again.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyDialog.dismiss();
                ChargeVipActivity.startForResult(SharePracticeListActivity.this, 2);
            }
        });
    }

    private void goToPayOrder(ExamDetailInfo examInfo) {
        PayOrderActivity.startWithBook(this, examInfo, book, 1);
    }

    /**
     * A null response or a failed request shows the connection error, and a non-zero code shows
     * the server's message. Success sets operator mode so the repeated onStartPlay passes
     * canAccessExam, and later plays in this session skip the checks too.
     */
    private void requestTryout(final ExamDetailInfo examInfo) {
        Map<String, String> map = UserPrefs.getInstance().getLoginParams();
        UploadService.getInstance().sendRequest(800004, map, new ResultCallback() {
            @Override
            public void onSuccess(int requestId, String response) {
                TryoutBean bean = GsonUtils.fromJson(response, TryoutBean.class);
                if (bean == null) {
                    ToastUtils.showToast(R.string.connect_error);
                } else if (bean.getCode() != 0) {
                    ToastUtils.showToast(bean.getError_msg());
                } else {
                    isOperatorMode = true;
                    onStartPlay();
                }
            }

            @Override
            public void onFail(int requestId, Exception e) {
                ToastUtils.showToast(R.string.connect_error);
            }
        });
    }

    @Override
    public void onPlayPause() {
        if (audioPlayer != null && replayView != null) {
            if (audioPlayer.isPlaying()) {
                //正在播放
                audioPlayer.pause();
                replayView.setState(5);
                progressHandler.removeMessages(19);
            } else {
                audioPlayer.playUrl(ApiUrls.decodeUrl(practiceExam.getLessonaudio_url()));
                replayView.setState(2);
                progressHandler.sendEmptyMessage(19);
            }
        }
    }

    @Override
    public void onDownload() {

    }

    @Override
    public void onSeek(int progress) {
        progressHandler.removeMessages(19);
        stopProgressTimer();
        replayView.showStartLoading();
        int newTime = audioPlayer.getDuration() * progress / 100;
        currentPosition = newTime;
        if (lastPosition == currentPosition) {
            Logger.logError("时间没变，不做任何操作");
        } else if (lastPosition < currentPosition) {
            //从lastTime执行快进动作
            Logger.logError("快进" + lastPosition + "-" + currentPosition);
            dispatchForwardActions(lastPosition, currentPosition);
        } else {
            //回退
            dispatchBackwardActions(-1, currentPosition);
        }
        // The next tick only dispatches once playback passes the seek target.
        lastPosition = currentPosition;
        replayView.updateProgress(newTime, audioPlayer.getDuration());
        audioPlayer.seekTo(newTime);
        if (audioPlayer.isPlaying()) {
            replayView.showLivePlayingControls();
        } else {
            replayView.showLoadingState();
        }
        startProgressTimer();
    }

    /**
     * Milliseconds between sync ticks.
     */
    private static final int MIN_DELAY = 500;
    /**
     * -1 means nothing has been dispatched yet; both positions are in player milliseconds.
     */
    private int lastPosition = -1;
    private int currentPosition = 0;

    private String drawingId = "";

    /**
     * Audio starts only after the replay actions arrive, so a failed request leaves the view in
     * state 7 with no audio. On success the actions are replaced, sorted, the audio is started,
     * and the list is saved as JSON under drawingId.
     */
    private void playLessonAudio() {
        Map<String, String> map = UserPrefs.getInstance().getLoginParams();
        map.put("drawing_id", drawingId);
        UploadService.getInstance().sendRequest(ApiUrls.GET_REPLAY, map, new ResultCallback() {
            @Override
            public void onSuccess(int requestId, String response) {
                ReplayBean bean = GsonUtils.fromJson(response, ReplayBean.class);
                if (bean == null) {
                    ToastUtils.showToast("获取回放数据失败");
                    if (replayView != null) {
                        replayView.setState(7);
                    }
                } else {
                    replayActions.clear();
                    if (bean.getReplay() != null) {
                        replayActions.addAll(bean.getReplay());
                    }
                    // The dispatch methods walk the list in order and stop at the first later
                    // action, so it must be sorted by time ascending; for example, times 3000,
                    // 1000 become 1000, 3000.
                    Collections.sort(replayActions, new Comparator() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            return compareActions((ReplayAction) o1, (ReplayAction) o2);
                        }

                        public int compareActions(ReplayAction o1, ReplayAction o2) {
                            return o1.getTime() - o2.getTime();
                        }
                    });

                    for (ReplayAction action : replayActions) {
                        Logger.logError("--- action --- " + action);
                    }
                    loadReplayData();
                    FileUtils.saveReplayActions(GsonUtils.toJson(replayActions), drawingId);
                }
            }

            @Override
            public void onFail(int requestId, Exception e) {
                ToastUtils.showToast(R.string.connect_error);
                if (replayView != null) {
                    replayView.setState(7);
                }
            }
        });
    }

    private void loadReplayData() {
        if (audioPlayer == null) {
            return;
        }
        audioPlayer.play(ApiUrls.decodeUrl(practiceExam.getLessonaudio_url()), false);
    }

    /**
     * Kept sorted by time; actionIndex is the index of the last action dispatched.
     */
    private List<ReplayAction> replayActions = new ArrayList<>();
    private int actionIndex = 0;

    /**
     * Scans indexes 0 through actionIndex, collecting actions not later than time, and at the
     * first later action moves actionIndex back to just before it, never below 0. The view then
     * resets and applies the collected list. Example: actions at 1000, 3000 and 5000 with
     * actionIndex 2, seeking to 2000: index 0 is collected, 3000 stops the scan with actionIndex
     * 0, and the view redraws with [1000].
     */
    private void dispatchBackwardActions(int preTime, int time) {
        Logger.logError("快退" + preTime + "-" + time);
        if (replayActions.isEmpty()) {
            Logger.logError("actions is empty");
        } else if (actionIndex < replayActions.size()) {
            //1.遍历[0, actionIndex]
            //2.将time之后的过滤掉
            //reset 然后顺序执行
            List<ReplayAction> actionList = new ArrayList<>();
            for (int i = 0; i <= actionIndex; i++) {
                if (replayActions.get(i).getTime() > time) {
                    actionIndex = (i - 1) < 0 ? 0 : i - 1;
                    break;
                } else if (replayActions.get(i).getTime() >= preTime || preTime < 0) {
                    actionList.add(replayActions.get(i));
                }
            }
            if (replayView != null) {
                replayView.resetAndApply(actionList);
            }
            return;
        }
    }

    /**
     * Starting at actionIndex, collects actions up to time that are later than preTime, or every
     * such action when preTime is negative, and moves actionIndex to the last one collected. The
     * preTime filter keeps the inclusive start index from being applied twice. Example: actions at
     * 1000, 3000 and 5000, actionIndex 0, preTime 1500, time 4000: only 3000 is applied, and
     * actionIndex becomes 1.
     */
    private void dispatchForwardActions(int preTime, int time) {
        if (replayActions.isEmpty()) {
            Logger.logError("actions is empty");
        } else if (actionIndex < replayActions.size()) {
            List<ReplayAction> actionList = new ArrayList<>();
            for (int i = actionIndex; i < replayActions.size() && time >= replayActions.get(i).getTime(); i++) {
                //增加过滤
                if (replayActions.get(i).getTime() > preTime || preTime < 0) {
                    actionList.add(replayActions.get(i));
                    actionIndex = i;
                }
            }
            Logger.logError("需要进行操作有 " + actionList.size());
            if (replayView != null) {
                replayView.applyActions(actionList);
            }
        }
    }

    /**
     * Created on the main thread with the activity, so ticks run on the UI thread. What 19 is a
     * tick that reschedules itself every MIN_DELAY without condition, so only removeMessages(19)
     * stops it. It dispatches only when the position has moved forward or nothing has been
     * dispatched yet.
     */
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 19) {
                if (audioPlayer != null) {
                    currentPosition = audioPlayer.getCurrentPosition();
                    if (currentPosition > lastPosition || lastPosition < 0) {
                        dispatchForwardActions(lastPosition, currentPosition);
                        lastPosition = currentPosition;
                    }
                }
                sendEmptyMessageDelayed(19, MIN_DELAY);
            }
        }
    };

    /**
     * Runs on the Timer's thread and posts to the UI thread because views must be updated there;
     * the null check covers fields cleared by onDestroy before the post runs.
     */
    private class ProgressTimerTask extends TimerTask {

        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {//ui
                    if (replayView != null && audioPlayer != null) {
                        replayView.updateProgress(audioPlayer.getCurrentPosition(), audioPlayer.getDuration());
                    }
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        fetchShareInfo();
    }

    private boolean isLoading = false;
    /**
     * Only the first reported client is used: its type is mapped to a label, with unlisted types
     * staying "其他端", and the splash screen is opened with the kick flag. A null or empty list is
     * ignored.
     */
    private Observer<List<OnlineClient>> onlineClientObserver = new Observer<List<OnlineClient>>() {
        public void onEvent(List<OnlineClient> onlineClients) {
            if (onlineClients == null || onlineClients.isEmpty()) {
                return;
            }
            OnlineClient client = onlineClients.get(0);
            String clientName = "其他端";

            switch (client.getClientType()) {
                case ClientType.Web:
                    clientName = "网页端";
                    break;
                case ClientType.Windows:
                case ClientType.MAC:
                    clientName = "电脑端";
                    break;
                case ClientType.iOS:
                    clientName = "苹果端";
                    break;
                case ClientType.Android:
                    clientName = "安卓端";
                    break;
            }
            SplashActivity.startWithKickOther(SharePracticeListActivity.this, true, clientName);
        }
    };
}
