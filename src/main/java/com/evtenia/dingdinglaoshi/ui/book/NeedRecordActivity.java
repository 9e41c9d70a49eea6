/*
 * Lists the recording requests for one book and turns a chosen request into a prepared recording
 * session. onCreate reads the book id from the intent and loads GET_RECORD_REQUEST_LIST into
 * examList. When a request's record action fires, its exam image is fetched: a single image goes
 * through ImageDownloadTask to a file, while with two or more images the first two are loaded as
 * bitmaps, merged and saved. The resulting file goes to TextRequestTask for OCR, and the
 * recognised text plus request fields are packed into a RecordPrepareInfo for
 * TeacherRecordActivity. recordPending makes the list reload when the user comes back.
 */
package com.evtenia.dingdinglaoshi.ui.book;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.velmenex.imagesharelib.ImageLoader;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.adapter.RecordRequestAdapter;
import com.evtenia.dingdinglaoshi.base.BaseActivity;
import com.evtenia.dingdinglaoshi.bean.BaseImageInfo;
import com.evtenia.dingdinglaoshi.bean.BookInfo;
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

public class NeedRecordActivity extends BaseActivity implements XRecyclerView.LoadingListener, RecordRequestAdapter.StartRecordListener {
    private XRecyclerView recyclerView;
    private List<RequestExam> examList = new ArrayList<>();
    private RecordRequestAdapter examAdapter;
    /**
     * These two hold the two halves of a two-image exam while their downloads finish in any order;
     * mergeAndSave only proceeds once both are set.
     */
    private Bitmap bitmap1;
    private Bitmap bitmap2;
    private int bookId;
    private LoadingDialog loadingDialog;
    /**
     * Set after launching the recording screen so onResume triggers one list refresh on return,
     * then cleared.
     */
    private boolean recordPending = false;

    public static void start(Activity activity, BookInfo bookInfo) {
        Intent intent = new Intent(activity, NeedRecordActivity.class);
        intent.putExtra("id", bookInfo.getId());
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_need_record);
        initView();
        // Read before loadExams because the request sends it as book_id; a missing extra defaults
        // to 0.
        bookId = getIntent().getIntExtra("id", 0);
        loadExams();
    }

    private void initView() {
        setTitleRes(R.string.need_record);
        loadingDialog = new LoadingDialog(this);
        recyclerView = (XRecyclerView) findViewById(R.id.recycler_view);
        LinearLayoutManager manager = new LinearLayoutManager(recyclerView.getContext());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);

        //设置刷新样式
        recyclerView.setRefreshProgressStyle(22);
        //设置加载更多样式
        recyclerView.setLaodingMoreProgressStyle(7);
        recyclerView.setPullRefreshEnabled(true);
        recyclerView.setLoadingMoreEnabled(false);
        //设置刷新监听
        recyclerView.setLoadingListener(this);

        examAdapter = new RecordRequestAdapter(this, examList);
        examAdapter.setStartRecordListener(this);
        //为recyclerView设置adapter
        recyclerView.setAdapter(examAdapter);
    }

    private void loadExams() {
        Map<String, String> map = UserPrefs.getInstance().getLoginParams();
        map.put("book_id", "" + bookId);
        UploadService.getInstance().sendRequest(ApiUrls.GET_RECORD_REQUEST_LIST, map, new ResultCallback() {
            @Override
            public void onSuccess(int functionId, String response) {
                // Unlike onFail there is no null check here; the spinner is stopped before parsing
                // on every successful response.
                recyclerView.refreshComplete();

                // 接下来解析json
                RequestExamBean bean = GsonUtils.fromJson(response, RequestExamBean.class);
                // A null parse or non-zero code leaves the current list unchanged with no message.
                // Only code 0 replaces it, and a missing request_list then empties it.
                if (bean != null && bean.getCode() == 0) {
                    examList.clear();
                    if (bean.getRequest_list() != null) {
                        examList.addAll(bean.getRequest_list());
                    }
                    examAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFail(int functionId, Exception e) {
                if (recyclerView != null) {
                    recyclerView.refreshComplete();
                }
                ToastUtils.showToast(R.string.get_data_fail);
            }
        });
    }

    @Override
    public void onRefresh() {
        loadExams();
    }

    @Override
    public void onLoadMore() {
        // do nothing
    }

    @Override
    public void onStartRecord(RequestExam info) {
        if (info != null) {
            // Requests with no images cannot be recognised, so they stop here with a not-found
            // toast.
            List<BaseImageInfo> imageList = info.getImage();
            if (imageList == null || imageList.isEmpty()) {
                ToastUtils.showToast(R.string.not_find_exam_data);
            } else {
                // When two or more images exist only the first two are downloaded and merged; any
                // further images are ignored.
                if (imageList.size() > 1) {
                    // 需要先下载，然后合并拼接
                    downloadImages(info, imageList.get(0).getImgurl(), imageList.get(1).getImgurl());
                } else {
                    // A single image is downloaded straight to a file; a null file means the
                    // download failed.
                    ImageDownloadTask task = new ImageDownloadTask(this, imageList.get(0).getImgurl());
                    task.setListener(new ImageDownloadTask.FileResultListener() {
                        @Override
                        public void onFileResult(File file) {
                            if (file == null) {
                                ToastUtils.showToast(R.string.recognize_fail);
                            } else {
                                // 开始ocr识别
                                recognizeExam(file.getAbsolutePath(), info);
                            }
                        }
                    });
                    task.execute();
                }
            }
        }
    }

    private void recognizeExam(String path, final RequestExam examInfo) {
        // loadingDialog is nulled in onDestroy, so a download finishing after the activity is gone
        // stops here instead of starting OCR.
        if (loadingDialog == null) {
            return;
        }
        loadingDialog.show();
        loadingDialog.setLoadingText("正在处理...");
        // The dialog stays up until OCR returns. The result listener gets the OCR JSON and an
        // identifier, which is later stored as the session path.
        new TextRequestTask(path, new TextRequestTask.ResultListener() {
            @Override
            public void onResult(String result, String identifier) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                if (TextUtils.isEmpty(result)) {
                    ToastUtils.showToast(R.string.not_recognize_exam);
                } else {
                    parseOcrResult(result, identifier, examInfo);
                }
            }
        }).execute();
    }

    private void parseOcrResult(String result, String identifier, RequestExam examInfo) {
        // A response that does not parse as OcrBean is treated like no recognition at all.
        OcrBean bean = GsonUtils.fromJson(result, OcrBean.class);
        if (bean == null) {
            ToastUtils.showToast(R.string.not_recognize_exam);
            return;
        }
        List<String> textList = bean.getLinesText();
        // All recognised lines are concatenated in order; a null line list yields an empty string
        // that is still passed on.
        StringBuilder builder = new StringBuilder("");
        if (textList != null) {
            for (String text : textList) {
                builder.append(text);
            }
        }
        String ocr = builder.toString();
        Logger.logError("TAG", "before = "+ ocr);
        // Every whitespace character, tabs and line breaks included, is removed, e.g. "2 + 3\n= 5"
        // becomes "2+3=5".
        Pattern p = Pattern.compile("\\s*|\t|\r|\n");
        Matcher m = p.matcher(ocr);
        ocr = m.replaceAll("");

        ExamInfo exam = new ExamInfo();
        exam.setId(examInfo.getId());
        exam.setBook_id(examInfo.getBook_id());

        RecordPrepareInfo info = new RecordPrepareInfo();
        info.setGrade(examInfo.getGrade());
        info.setCourse(examInfo.getCourse());
        info.setExamInfo(exam);
        info.setPath(identifier);
        info.setOcr(ocr);

        List<BaseImageInfo> imageInfos = examInfo.getImage();
        // An image id is attached only for single-image requests; merged two-image exams have no
        // single id and leave it unset.
        if (imageInfos != null && !imageInfos.isEmpty() && imageInfos.size() == 1) {
            BaseImageInfo imageInfo = imageInfos.get(0);
            info.setImageId(imageInfo.getImage_id());
        }
        TeacherRecordActivity.start(this, info);
        // Set after starting TeacherRecordActivity so that returning from it reloads the list via
        // onResume.
        recordPending = true;
    }

    private void downloadImages(final RequestExam examInfo, final String imgurl, String imgurl1) {
        Logger.logError("开始下载");
        // Both slots are reset first so a bitmap left over from an earlier, half-failed attempt
        // cannot be merged with a new one.
        bitmap1 = null;
        bitmap2 = null;
        loadingDialog.show();
        loadingDialog.setLoadingText("处理中...");
        // The two loads run concurrently; each success stores its bitmap and calls mergeAndSave,
        // and only the call that finds both set does the work.
        ImageLoader.getInstance().getRequestManager(this)
                .load(ApiUrls.decodeUrl(imgurl))
                .asBitmap()
                .into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap res, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> transition) {
                        Logger.logError("第一个下载完成"+ res);
                        bitmap1 = res;
                        mergeAndSave(examInfo, imgurl);
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        loadingDialog.dismiss();
                        ToastUtils.showToast(R.string.recognize_fail);
                    }
                });
        // A failure in either load closes the dialog and shows a toast, but the other load still
        // runs and may store its bitmap, which the next attempt clears.
        ImageLoader.getInstance().getRequestManager(this)
                .load(ApiUrls.decodeUrl(imgurl1))
                .asBitmap()
                .into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap res, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> transition) {
                        bitmap2 = res;
                        Logger.logError("第二个下载完成"+ res);
                        // Both callbacks pass the first image's URL, so the merged file is always
                        // named after the first image.
                        mergeAndSave(examInfo, imgurl);
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        loadingDialog.dismiss();
                        ToastUtils.showToast(R.string.recognize_fail);
                    }
                });
    }

    private void mergeAndSave(RequestExam examInfo, String imgurl) {
        // 两张图都下载完成后才合并
        if (bitmap1 == null || bitmap2 == null) {
            return;
        }
        // Reached only after both bitmaps have arrived.
        Bitmap mergedBitmap = BitmapUtils.mergeBitmaps(bitmap1, bitmap2);
        String dirPath = FileUtils.getDirectory("images");
        // Example: if getFileName yields "page" for the first URL, the merged file is
        // "page_12.jpg". dirPath and fileName are concatenated with no separator added here.
        String fileName = FileUtils.getFileName(imgurl) + "_12.jpg";
        boolean result = BitmapUtils.saveBitmap(mergedBitmap, dirPath, fileName);
        if (result) {
            Logger.logError("path is " + dirPath + fileName);
            // On success the loading dialog stays open and recognizeExam takes it over, dismissing
            // it when OCR returns.
            recognizeExam(dirPath + fileName, examInfo);
        } else {
            loadingDialog.dismiss();
            ToastUtils.showToast(R.string.recognize_fail);
        }
        // Both slots are cleared after the attempt, success or not, so a later callback cannot
        // trigger a second merge of the same images.
        bitmap1 = null;
        bitmap2 = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before refresh() so the reload happens once per return from the
        // recording screen.
        if (recordPending) {
            recordPending = false;
            recyclerView.refresh();
        }
    }

    @Override
    protected void onDestroy() {
        // Nulling the dialog here is what makes recognizeExam's null check abort late OCR starts
        // after destruction.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        super.onDestroy();
    }
}
