/*
 * Lists the exam requests of one book that still need a recording, and starts the recording flow
 * for the one the teacher picks. On create it logs into the NIM IM service and loads the request
 * list. The list loads again after login succeeds, on pull-to-refresh, and on returning from the
 * recording screen. Starting a record downloads the exam image: a single image goes straight to a
 * file, while two images are fetched as bitmaps, merged and saved. Text recognition then runs on
 * that file, whitespace is stripped from its result, and TeacherRecordActivity opens with a
 * RecordPrepareInfo. The two download callbacks share firstBitmap and secondBitmap, and
 * awaitingRecordResult carries the hand-off through to onResume.
 */
package com.evtenia.dingdinglaoshi.ui.book;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.velmenex.imagesharelib.ImageLoader;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.SplashActivity;
import com.evtenia.dingdinglaoshi.adapter.RecordRequestAdapter;
import com.evtenia.dingdinglaoshi.base.BaseActivity;
import com.evtenia.dingdinglaoshi.bean.BaseImageInfo;
import com.evtenia.dingdinglaoshi.bean.ExamInfo;
import com.evtenia.dingdinglaoshi.bean.OcrBean;
import com.evtenia.dingdinglaoshi.bean.RecordPrepareInfo;
import com.evtenia.dingdinglaoshi.bean.RequestExam;
import com.evtenia.dingdinglaoshi.bean.RequestExamBean;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.network.ImageDownloadTask;
import com.evtenia.dingdinglaoshi.network.TextRequestTask;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.ui.record.TeacherRecordActivity;
import com.evtenia.dingdinglaoshi.utils.BitmapUtils;
import com.evtenia.dingdinglaoshi.utils.FileUtils;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.Logger;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;
import com.evtenia.dingdinglaoshi.view.LoadingDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 需要录制，跳转到的界面
 */
public class JumpNeedRecordActivity extends BaseActivity implements XRecyclerView
        .LoadingListener, RecordRequestAdapter.StartRecordListener {

    /**
     * Sent as book_id when the list loads; examId only narrows the loaded list. Both fall back to
     * 0 when the extra is missing.
     */
    private int bookId;
    private int examId;
    private RecordRequestAdapter adapter;
    /**
     * The adapter holds this same list instance, so it is cleared and refilled in place and never
     * reassigned.
     */
    private List<RequestExam> examList = new ArrayList<>();
    private LoadingDialog loadingDialog;
    private XRecyclerView recyclerView;
    /**
     * Set once the recording screen has been opened; onResume consumes it so the list refreshes
     * only once per hand-off.
     */
    private boolean awaitingRecordResult = false;

    public static void start(Context context, int bookId, int examId) {
        Intent intent = new Intent(context, JumpNeedRecordActivity.class);
        // A context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK to start an activity;
        // CLEAR_TOP is added alongside it.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        intent.putExtra("book_id", bookId);
        intent.putExtra("exam_id", examId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_need_record);
        // Must run first: loginIm shows the loadingDialog created here, and loadExamList uses
        // recyclerView and adapter.
        initViews();
        bookId = getIntent().getIntExtra("book_id", 0);
        examId = getIntent().getIntExtra("exam_id", 0);
        loginIm();
        // The list is requested without waiting for login, and a successful login requests it a
        // second time.
        loadExamList();
    }

    private void loginIm() {
        loadingDialog.show();
        loadingDialog.setLoadingText("获取数据中");
        // The IM credentials are the stored user id and the stored yx token from UserPrefs.
        LoginInfo loginInfo = new LoginInfo(UserPrefs.getInstance().getUserId(), UserPrefs
                .getInstance().getYxToken());
        AbortableFuture<LoginInfo> loginRequest = NIMClient.getService(AuthService.class).login
                (loginInfo);
        loginRequest.setCallback(new RequestCallback<LoginInfo>() {
            @Override
            public void onSuccess(LoginInfo param) {
                handleLoginSuccess(param);
            }

            private void handleLoginSuccess(LoginInfo param) {
                // Turns off the SDK's message notifications while this app is logged in.
                NIMClient.toggleNotification(false);
                loadExamList();
                UserPrefs.getInstance().setUserLogin(true);
            }

            @Override
            public void onFailed(int code) {
                // On login failure or exception the screen cannot continue, so it shows a toast,
                // goes back to the splash screen and closes.
                if (loadingDialog != null) loadingDialog.dismiss();
                ToastUtils.showToast(R.string.get_data_fail);
                SplashActivity.start(JumpNeedRecordActivity.this, false);
                finish();
            }

            @Override
            public void onException(Throwable exception) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(exception);
                if (loadingDialog != null) loadingDialog.dismiss();
                ToastUtils.showToast(R.string.get_data_fail);
                SplashActivity.start(JumpNeedRecordActivity.this, false);
                finish();
            }
        });
    }

    private void initViews() {
        setTitleRes(R.string.need_record);
        loadingDialog = new LoadingDialog(this);
        recyclerView = ((XRecyclerView) findViewById(R.id.recycler_view));
        LinearLayoutManager manager = new LinearLayoutManager(recyclerView.getContext());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        recyclerView.setRefreshProgressStyle(22);
        recyclerView.setLaodingMoreProgressStyle(7);
        recyclerView.setPullRefreshEnabled(true);
        recyclerView.setLoadingMoreEnabled(false);
        recyclerView.setLoadingListener(this);
        adapter = new RecordRequestAdapter(this, examList);
        adapter.setStartRecordListener(this);
        recyclerView.setAdapter(adapter);
    }

    private void loadExamList() {
        // The login params map is the base of the request; book_id is the only key added.
        Map<String, String> map = UserPrefs.getInstance().getLoginParams();
        map.put("book_id", bookId + "");
        UploadService.getInstance().sendRequest(ApiUrls.GET_RECORD_REQUEST_LIST, map, new
                ResultCallback() {
                    @Override
                    public void onSuccess(int requestId, String response) {
                        if (loadingDialog != null) loadingDialog.dismiss();
                        recyclerView.refreshComplete();
                        RequestExamBean bean = GsonUtils.fromJson(response, RequestExamBean
                                .class);
                        // Only a parsed response with code 0 replaces the rows. A null bean or a
                        // non-zero code leaves the current list on screen.
                        if (bean != null && bean.getCode() == 0) {
                            examList.clear();
                            List<RequestExam> request_list = bean.getRequest_list();
                            if (request_list != null) {
                                // Builds a probe from bookId and examId and finds a match through
                                // RequestExam.equals. On a match only that request is shown;
                                // otherwise every request is shown, as when examId is the default
                                // 0 and matches nothing.
                                int index = request_list.indexOf(new RequestExam(bookId, examId));
                                if (index != -1) {
                                    examList.add(request_list.get(index));
                                } else {
                                    examList.addAll(request_list);
                                }
                            }
                            adapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onFail(int requestId, Exception e) {
                        if (loadingDialog != null) loadingDialog.dismiss();
                        recyclerView.refreshComplete();
                        ToastUtils.showToast(R.string.get_data_fail);
                    }
                });
    }

    @Override
    public void onRefresh() {
        loadExamList();
    }

    /**
     * Left empty because loading more is disabled in initViews.
     */
    @Override
    public void onLoadMore() {

    }

    /**
     * Filled separately by the two Glide callbacks in downloadImagePair; a merge happens only once
     * both are non-null.
     */
    private Bitmap firstBitmap, secondBitmap;

    @Override
    public void onStartRecord(final RequestExam info) {
        if (info != null) {
            List<BaseImageInfo> image = info.getImage();
            if (image == null || image.isEmpty()) {
                ToastUtils.showToast(R.string.not_find_exam_data);
                return;
            }
            // With two or more images, only the first two are used and merged into one; a single
            // image is downloaded directly to a file.
            if (image.size() > 1) {
                String imgurl1 = image.get(0).getImgurl();
                String imgurl2 = image.get(1).getImgurl();
                downloadImagePair(info, imgurl1, imgurl2);
            } else {
                ImageDownloadTask task = new ImageDownloadTask(this, image.get(0).getImgurl());
                task.setListener(new ImageDownloadTask.FileResultListener() {
                    @Override
                    public void onFileResult(File file) {
                        // A null file means the download failed, so recognition is skipped.
                        if (file == null) {
                            ToastUtils.showToast(R.string.recognize_fail);
                            return;
                        }
                        recognizeOcr(file.getAbsolutePath(), info);
                    }
                });
                task.execute();
            }
        }
    }

    private void recognizeOcr(String path, final RequestExam examInfo) {
        // onDestroy sets loadingDialog to null, so a download that finishes after the screen is
        // gone stops here.
        if (loadingDialog == null) return;
        loadingDialog.show();
        loadingDialog.setLoadingText("正在处理...");
        // The task receives the image path and calls back with the raw recognition JSON and the
        // same path.
        new TextRequestTask(path, new TextRequestTask.ResultListener() {
            @Override
            public void onResult(String result, String path) {
                if (loadingDialog != null) loadingDialog.dismiss();
                if (TextUtils.isEmpty(result)) {
                    ToastUtils.showToast(R.string.not_recognize_exam);
                    return;
                }
                handleOcrResult(result, path, examInfo);
            }
        }).execute();
    }

    private void handleOcrResult(String result, String path, final RequestExam examInfo) {
        OcrBean bean = GsonUtils.fromJson(result, OcrBean.class);
        if (bean == null) {
            ToastUtils.showToast(R.string.not_recognize_exam);
            return;
        }
        List<String> linesText = bean.getLinesText();
        // Recognized lines are joined with no separator between them.
        StringBuilder sb = new StringBuilder("");
        if (linesText != null) {
            for (String s : linesText) {
                sb.append(s);
            }
        }
        String ocr = sb.toString();
        Logger.logError("TAG", "before = " + ocr);
        // The \s* branch matches any run of whitespace, so replaceAll removes every space, tab and
        // newline. For example, "x + 1 =\t2" becomes "x+1=2".
        Pattern p = Pattern.compile("\\s*|\t|\r|\n");
        Matcher m = p.matcher(ocr);
        ocr = m.replaceAll("");
        // 跳转到录制界面
        ExamInfo exam = new ExamInfo();
        // Only the exam id and book id are copied into the ExamInfo handed to the recording
        // screen.
        exam.setId(examInfo.getId());
        exam.setBook_id(examInfo.getBook_id());
        RecordPrepareInfo info = new RecordPrepareInfo();
        info.setGrade(examInfo.getGrade());
        info.setCourse(examInfo.getCourse());
        info.setExamInfo(exam);
        info.setPath(path);
        info.setOcr(ocr);
        List<BaseImageInfo> image = examInfo.getImage();
        // An image id is passed only for a single-image exam; a merged pair has no single id.
        if (image != null && !image.isEmpty() && image.size() == 1) {
            info.setImageId(image.get(0).getImage_id());
        }
        TeacherRecordActivity.start(JumpNeedRecordActivity.this, info);
        // Set after the recording screen starts, so the next onResume, when the user comes back,
        // reloads the list.
        awaitingRecordResult = true;
    }

    private void downloadImagePair(final RequestExam examInfo, final String imgurl1,
                                   final String imgurl2) {
        Logger.logError("开始下载");
        // Cleared so that a bitmap left over from an earlier attempt cannot be merged with a new
        // one.
        firstBitmap = null;
        secondBitmap = null;
        loadingDialog.show();
        loadingDialog.setLoadingText("处理中...");
        // Both URLs pass through ApiUrls.decodeUrl before Glide loads them.
        String decodedUrl1 = ApiUrls.decodeUrl(imgurl1);
        ImageLoader.getInstance().getRequestManager(JumpNeedRecordActivity.this)
                .load(decodedUrl1)
                .asBitmap()
                .into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation
                            <? super Bitmap> glideAnimation) {
                        Logger.logError("第一个下载完成" + resource);
                        firstBitmap = resource;
                        mergeBitmapsAndSave(examInfo, imgurl1);
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        // If one load fails, its bitmap stays null, so a later success from the
                        // other load never reaches the merge.
                        if (loadingDialog != null) loadingDialog.dismiss();
                        ToastUtils.showToast(R.string.recognize_fail);
                    }
                });
        String decodedUrl2 = ApiUrls.decodeUrl(imgurl2);
        ImageLoader.getInstance().getRequestManager(JumpNeedRecordActivity.this)
                .load(decodedUrl2)
                .asBitmap()
                .into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, com.bumptech.glide.request
                            .animation.GlideAnimation<? super Bitmap> glideAnimation) {
                        secondBitmap = resource;
                        Logger.logError("第二个下载完成" + resource);
                        // imgurl1 is passed from both callbacks, so the saved file name always
                        // comes from the first URL.
                        mergeBitmapsAndSave(examInfo, imgurl1);
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        if (loadingDialog != null) loadingDialog.dismiss();
                        ToastUtils.showToast(R.string.recognize_fail);
                    }
                });
    }

    private void mergeBitmapsAndSave(final RequestExam examInfo, String url) {
        // The first callback to finish returns here; the second one does the merge.
        if (firstBitmap == null || secondBitmap == null) return;
        Bitmap bitmap = BitmapUtils.mergeBitmaps(firstBitmap, secondBitmap);
        String dir = FileUtils.getDirectory("images");
        // The file name is FileUtils.getFileName of the first URL with "_12.jpg" appended. It is
        // joined to dir with no separator added, and the same string is the path passed to
        // recognition.
        String name = FileUtils.getFileName(url) + "_12.jpg";
        boolean save = BitmapUtils.saveBitmap(bitmap, dir, name);
        if (save) {
            Logger.logError("path is " + dir + name);
            recognizeOcr(dir + name, examInfo);
        } else {
            loadingDialog.dismiss();
            ToastUtils.showToast(R.string.recognize_fail);
        }
        // Reset after each merge so that the next pair starts empty.
        firstBitmap = null;
        secondBitmap = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // refresh() drives the list's pull-to-refresh, which reaches onRefresh and calls
        // loadExamList.
        if (awaitingRecordResult) {
            awaitingRecordResult = false;
            recyclerView.refresh();
        }
    }

    @Override
    protected void onDestroy() {
        // Nulling the dialog lets late callbacks see null and skip their dismiss and recognition
        // steps.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        super.onDestroy();
    }
}
