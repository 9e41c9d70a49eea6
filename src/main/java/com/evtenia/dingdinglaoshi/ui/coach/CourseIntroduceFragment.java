/*
 * Shows the details of one lesson and lets the user cache its audio. loadData fills in the title,
 * school stage and duration. For course 34 it also probes a video on a background thread for its
 * real duration and posts the result back through handler. It then checks the local outline
 * records for a finished download, so the download button is disabled when a saved file exists. A
 * click on the download button checks the network, asking for confirmation on mobile data, before
 * downloadLesson runs. downloadLesson rejects lessons with no audio or already cached, stores
 * course and outline records, starts the file download and saves the lesson's replay actions,
 * sorted by time, to a local file.
 */
package com.evtenia.dingdinglaoshi.ui.coach;

import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.base.BaseFragment;
import com.evtenia.dingdinglaoshi.bean.CourseDetailInfo;
import com.evtenia.dingdinglaoshi.bean.OutlineInfo;
import com.evtenia.dingdinglaoshi.bean.ReplayAction;
import com.evtenia.dingdinglaoshi.bean.ReplayBean;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.database.CourseDetailDao;
import com.evtenia.dingdinglaoshi.database.CourseOutlineDao;
import com.evtenia.dingdinglaoshi.database.TotalCodeDao;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.network.FileDownloader;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.utils.BackgroundExecutor;
import com.evtenia.dingdinglaoshi.utils.CacheKeyUtils;
import com.evtenia.dingdinglaoshi.utils.DateUtils;
import com.evtenia.dingdinglaoshi.utils.DialogUtils;
import com.evtenia.dingdinglaoshi.utils.FileUtils;
import com.evtenia.dingdinglaoshi.utils.GradeUtils;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.Logger;
import com.evtenia.dingdinglaoshi.utils.NetworkUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CourseIntroduceFragment extends BaseFragment implements View.OnClickListener {

    private TextView nameView;
    private TextView versionView;
    private TextView durationView;
    private TextView gradeView;
    private TextView areaView;
    private TextView countView;
    private ImageView downloadButton;

    /**
     * Both fields come from the arguments set by newInstance; loadData and onClick refuse to act
     * while either is null.
     */
    private OutlineInfo lessonInfo;
    private CourseDetailInfo courseDetail;

    public static CourseIntroduceFragment newInstance(OutlineInfo lesson, CourseDetailInfo detailInfo) {
        CourseIntroduceFragment fragment = new CourseIntroduceFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("lesson", lesson);
        bundle.putSerializable("detail_info", detailInfo);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        if (getArguments() != null) {
            lessonInfo = (OutlineInfo) getArguments().getSerializable("lesson");
            courseDetail = (CourseDetailInfo) getArguments().getSerializable("detail_info");
            // The status of the argument copy is reset to 0 here; loadData may raise it to 2 from
            // the stored outline record.
            if (lessonInfo != null) {
                lessonInfo.setStatus(0);
            }
            Logger.logError("info = " + lessonInfo);
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_course_introduce;
    }

    @Override
    public void initView() {
        downloadButton = (ImageView) contentView.findViewById(R.id.iv_download);
        nameView = (TextView) contentView.findViewById(R.id.tv_name);
        versionView  = (TextView) contentView.findViewById(R.id.tv_version);
        areaView = (TextView) contentView.findViewById(R.id.tv_area);
        countView = (TextView) contentView.findViewById(R.id.tv_count);
        durationView = (TextView) contentView.findViewById(R.id.tv_duration);
        gradeView = (TextView) contentView.findViewById(R.id.tv_grade);

        downloadButton.setOnClickListener(this);
    }

    /**
     * Created when the fragment is constructed, so it posts to that thread's looper;
     * loadVideoDuration uses it to touch durationView from the background thread.
     */
    private Handler handler = new Handler();
    @Override
    public void loadData() {
        if (lessonInfo == null || courseDetail == null) {
            ToastUtils.showToast("课程信息有误");
            return;
        }

        // The stored length is multiplied by 1000, so formatDuration receives milliseconds; for
        // example, a length of 90 becomes 90000.
        nameView.setText(courseDetail.getName() + "-" + lessonInfo.getTitle());
        gradeView.setText("学习阶段：" + getSchoolPeriod(GradeUtils.toGradeName(courseDetail.getGrade())));
        durationView.setText(DateUtils.formatDuration(lessonInfo.getLength() * 1000));
        // 如果是全貌梳理或者减法的话，加载时长
        if (courseDetail.getId() == 34) {
            // The stored length shown above stays on screen until the background probe posts a new
            // value, and it stays there for good if the probe fails.
            BackgroundExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    loadVideoDuration();
                }
            });
        }

        // Only a stored record with status 2 counts as downloaded. Its status is always copied
        // onto lessonInfo, but its save path is copied only when that file still exists.
        if (CourseOutlineDao.getInstance().hasUrl(ApiUrls.decodeUrl(lessonInfo.getLessonaudio_url()))) {
            OutlineInfo info = CourseOutlineDao.getInstance().getOutline(lessonInfo.getId());
            if (info != null && info.getStatus() == 2) {
                if (!TextUtils.isEmpty(info.getSavePath()) && new File(info.getSavePath()).exists()) {
                    lessonInfo.setSavePath(info.getSavePath());
                }
                lessonInfo.setStatus(info.getStatus());
            }
        }
        Logger.logError("" + TextUtils.isEmpty(lessonInfo.getSavePath()));
        // The button stays enabled exactly when no save path is known, so a record whose file was
        // deleted can be downloaded again.
        downloadButton.setEnabled(TextUtils.isEmpty(lessonInfo.getSavePath()));
    }


    private void loadVideoDuration() {
            String path = "";
            // The video path is chosen by lesson id within course 34; for any other lesson it
            // stays empty, and the resulting failure ends in the catch below.
            if ("L4VJM".equals(lessonInfo.getId()) && courseDetail.getId() == 34) {
                path = "http://files.example/upload_tutor_video/全貌梳理.mp4";
            }
            if ("MKBEA".equals(lessonInfo.getId()) && courseDetail.getId() == 34) {
                path = "http://files.example/upload_tutor_video/减法.mp4";
            }

            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                if (path != null) {
                    int signal = 0;
                    HashMap<String, String> headers = null;
                    if (signal == 0) {
                        headers = new HashMap<String, String>();
                        // This User-Agent header is sent with the request that setDataSource makes
                        // for the remote video.
                        headers.put("User-Agent", "Mozilla/5.0 (Linux; U; Android 4.4.2; zh-CN; MW-KW-001 Build/JRO03C) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 UCBrowser/1.0.0.001 U4/0.8.0 Mobile Safari/533.1");
                    }
                    mmr.setDataSource(path, headers);
                }

                // The duration metadata is in milliseconds. A missing value makes parseLong throw,
                // which the outer catch absorbs, so the stored duration stays on screen.
                String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                final Long time = Long.parseLong(duration);
                // The view update is posted to the handler's thread. If onDestroy has already
                // nulled the handler, the exception from this call is caught by the outer catch.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            durationView.setText(DateUtils.formatDuration(time));
                        } catch (Exception e) {

                        }
                    }
                });

            } catch (Exception ex) {

            } finally {
                // The retriever is released on every path, including failures, and errors from
                // release are ignored.
                try {
                    mmr.release();
                } catch (Exception e) {
                }
            }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_download) {
            if (lessonInfo == null || courseDetail == null) {
                ToastUtils.showToast("当前课程信息有误");
                return;
            }

            if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                ToastUtils.showToast("网络不可用");
                return;
            }

            // On mobile data the download starts only when the dialog's confirm button is pressed;
            // any other button in that dialog does nothing.
            if (!NetworkUtils.isWifiConnected(getActivity())) {
                DialogUtils.showConfirmDialog(getActivity(), "当前网络为移动数据网络，确定要下载么", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (R.id.confirm == v.getId()) {
                            downloadLesson();
                        }
                    }
                });
                return;
            }

            downloadLesson();
        }
    }

    private void downloadLesson() {
        // Checks run in this order: no audio URL, a save path whose file exists, then the stored
        // outline record. Any of these stops before a download is started.
        final String url = ApiUrls.decodeUrl(lessonInfo.getLessonaudio_url());
        if (TextUtils.isEmpty(url)) {
            ToastUtils.showToast("当前课程无音频资料");
            return;
        }

        if (!TextUtils.isEmpty(lessonInfo.getSavePath()) && new File(lessonInfo.getSavePath()).exists()) {
            ToastUtils.showToast("课程已经缓存");
            return;
        }

        // The course record is saved once, before the outline, so the outline saved below can
        // refer to its course id.
        if (!CourseDetailDao.getInstance().hasCourse(courseDetail.getId())) {
            CourseDetailDao.getInstance().saveCourse(courseDetail);
        }

        // A stored status of 0 means the lesson is already queued, and a status of 2 with an
        // existing file means it is finished; any other status falls through and downloads again.
        OutlineInfo info = CourseOutlineDao.getInstance().getOutline(lessonInfo.getId());
        if (info != null) {
            if (info.getStatus() == 0) {
                ToastUtils.showToast("已在缓存列表中");
                return;
            }
            if (info.getStatus() == 2 && new File(info.getSavePath()).exists()) {
                lessonInfo.setSavePath(info.getSavePath());
                ToastUtils.showToast("课程已经缓存");
                return;
            }
        }
        ToastUtils.showToast(R.string.add_download);

        // The download target is dir plus fileName, and the same combined path is recorded by
        // saveOutline below.
        final String dir = FileUtils.getDownloadDir();
        final String fileName = FileUtils.getFileName(url);
        String describe = "正在下载“" + lessonInfo.getTitle() + "”直播课资源";

        FileDownloader.getInstance().downloadWithDescribe(url, dir, fileName, describe, new FileDownloader.DownloadListener() {
            @Override
            public void onProgress(long currentBytes, long totalBytes) {
            }

            // The null check covers a download that finishes after the view fields are gone.
            @Override
            public void onFileDownloaded(String url, File file) {
                if (downloadButton != null) {
                    downloadButton.setEnabled(false);
                }
                ToastUtils.showToast(R.string.course_download_success);
            }

            @Override
            public void onDownloadFailed(String url, Exception e) {
                ToastUtils.showToast(R.string.course_download_fail);
            }
        });

        // The outline is recorded right after the download is queued, without waiting for it to
        // finish, so a repeated click finds the record in getOutline.
        CourseOutlineDao.getInstance().saveOutline(lessonInfo, url, dir + fileName, courseDetail.getId());

        requestReplayActions();
    }


    /**
     * Fetches the drawing's replay actions and stores them locally under its drawing id; a failed
     * request is ignored, and a response without actions saves nothing.
     */
    private void requestReplayActions() {    // 请求动作数据，保存到本地
        if (lessonInfo == null) {
            return;
        }
        Map<String, String> map = UserPrefs.getInstance().getLoginParams();
        map.put("drawing_id", lessonInfo.getDrawing_id());
        UploadService.getInstance().sendRequest(ApiUrls.GET_REPLAY_LESSON, map, new ResultCallback() {
            @Override
            public void onSuccess(int requestId, String response) {
                ReplayBean replayBean = GsonUtils.fromJson(response, ReplayBean.class);
                if (replayBean != null) {
                    List<ReplayAction> actions = replayBean.getReplay();
                    if (actions != null && !actions.isEmpty()) {
                        // Sorts by ascending time: for times 1200 and 800 the comparator returns
                        // 400, so the action at 800 comes first.
                        Collections.sort(actions, new Comparator<ReplayAction>() {
                            @Override
                            public int compare(ReplayAction o1, ReplayAction o2) {
                                return o1.getTime() - o2.getTime();
                            }
                        });
                        // The sorted list is saved as JSON, keyed by the lesson's drawing id.
                        FileUtils.saveReplayActions(GsonUtils.toJson(actions), lessonInfo.getDrawing_id());
                        String path = FileUtils.getReplayDir() + CacheKeyUtils.buildCacheKey(lessonInfo.getDrawing_id());
                    }
                }
            }

            @Override
            public void onFail(int requestId, Exception e) {
            }
        });
    }

    // 获取阶段：高中，初中，小学
    private String getSchoolPeriod(String gradeName) {
        // Looks up the grade's stored code by its name and groups it into one of three school
        // stages. For example, K8 or 八年级 gives 初中, and any code not listed gives the unknown
        // label.
        String grade = TotalCodeDao.getInstance().getCodeByName(gradeName);
        Logger.logError("grade is " + grade);
        switch (grade) {
            case "K1":
            case "K2":
            case "K3":
            case "K4":
            case "K5":
            case "K6":
            case "一年级":
            case "二年级":
            case "三年级":
            case "四年级":
            case "五年级":
            case "六年级":
                return "小学";
            case "K7":
            case "K8":
            case "K9":
            case "七年级":
            case "八年级":
            case "九年级":
                return "初中";
            case "K10":
            case "K11":
            case "K12":
            case "高一":
            case "高二":
            case "高三":
                return "高中";
            default:
                return "未知";
        }
    }

    @Override
    public void onDestroy() {
        // Pending posts are removed so that a probe finishing after destruction does not update
        // durationView; the handler is then nulled, and any later post from the probe is caught
        // there.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        super.onDestroy();
    }
}
