/*
 * Shows the pages of one textbook chapter as a vertical list and lets a teacher act on each exam
 * drawn on a page: view its image, record an explanation, replay a recording, edit recommended
 * courses, or share it. Pages are fetched by book and chapter, and an exam that crosses a page
 * boundary is copied onto the following page so both pages show it. Recording first gets the exam
 * image (merging two downloaded bitmaps for cross-page exams), runs recognition on the saved file,
 * then opens the recording screen and marks the list for reload on the next resume. A scroll
 * listener keeps the page counter current, finishes jumps requested from the page picker, and
 * highlights the cross-page frame of the last visible page while dimming the one above it. The
 * loading dialog field doubles as a liveness flag: onDestroy nulls it and async callbacks return
 * early when it is null.
 */
package com.evtenia.dingdinglaoshi.ui.record;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.bigkoo.pickerview.OptionsPickerView;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.mob.moblink.ActionListener;
import com.mob.moblink.MobLink;
import com.mob.moblink.Scene;
import com.velmenex.imagesharelib.ImageLoader;
import com.velmenex.imagesharelib.ImagePagerActivity;
import com.velmenex.imagesharelib.ImagePagerSplicingActivity;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.adapter.RecordPageAdapter;
import com.evtenia.dingdinglaoshi.adapter.RecommendCourseAdapter;
import com.evtenia.dingdinglaoshi.base.BaseActivity;
import com.evtenia.dingdinglaoshi.bean.BaseImageInfo;
import com.evtenia.dingdinglaoshi.bean.BaseResult;
import com.evtenia.dingdinglaoshi.bean.BookInfo;
import com.evtenia.dingdinglaoshi.bean.BookPageBean;
import com.evtenia.dingdinglaoshi.bean.BookPageInfo;
import com.evtenia.dingdinglaoshi.bean.CourseDetailInfo;
import com.evtenia.dingdinglaoshi.bean.ExamInfo;
import com.evtenia.dingdinglaoshi.bean.OcrBean;
import com.evtenia.dingdinglaoshi.bean.RecommendCourseBean;
import com.evtenia.dingdinglaoshi.bean.RecordPrepareInfo;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.network.ImageDownloadTask;
import com.evtenia.dingdinglaoshi.network.TextRequestTask;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.ui.replay.CoachReplayActivity;
import com.evtenia.dingdinglaoshi.utils.BitmapUtils;
import com.evtenia.dingdinglaoshi.utils.DensityUtils;
import com.evtenia.dingdinglaoshi.utils.FileUtils;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.Logger;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;
import com.evtenia.dingdinglaoshi.view.LoadingDialog;
import com.evtenia.dingdinglaoshi.view.PageFrameLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RecordFourthActivity extends BaseActivity implements View.OnClickListener, RecordPageAdapter.PageItemListener {

    /**
     * Nulled in onDestroy; recognition and recommendation callbacks check it to tell whether the
     * activity is still alive.
     */
    private LoadingDialog loadingDialog;
    private RecordPageAdapter pageAdapter;
    private RecyclerView recyclerView;
    private boolean firstLoad = true;

    private BookInfo bookInfo;
    /**
     * Chapter id is sent with the page request; the chapter name becomes the title and appears in
     * the share text.
     */
    private int chapterId;
    private String chapterName;

    private TextView courseTitleView, countText, pageText, switchPageText;
    /**
     * Backing list shared with pageAdapter; it is cleared and refilled in place so the adapter
     * keeps the same reference.
     */
    private List<BookPageInfo> pages = new ArrayList<>();
    /**
     * Values for the page picker, one per loaded page counting up from firstPageNumber; refilled
     * in place because the picker is built once with this list.
     */
    private ArrayList<Integer> pageNumbers = new ArrayList<>();
    private OptionsPickerView<Integer> pagePicker;
    private Dialog recommendDialog;

    private ImageView closeIcon;
    private RecommendCourseAdapter recommendAdapter;
    private CheckBox selectAllBox;

    /**
     * Page numbers of the first and last loaded pages, both 0 when nothing is loaded; subtracting
     * firstPageNumber turns a page number into an adapter position.
     */
    private int firstPageNumber = 0, lastPageNumber = 0;
    /**
     * Adapter position chosen in the picker; scrollToTarget asks the next onScrolled call to align
     * that item's top when it started below the screen.
     */
    private int targetPosition;
    private boolean scrollToTarget = false;
    /**
     * Set once the recording screen is opened so the next onResume reloads the pages.
     */
    private boolean needRefresh = false;

    private RecyclerView recommendRecyclerView;
    /**
     * Last visible adapter position seen by updateVisiblePage, -1 before the first scroll
     * callback.
     */
    private int lastVisiblePosition = -1;
    private List<CourseDetailInfo> recommendCourses = new ArrayList<>();
    /**
     * Exam whose recommendations are being edited; null while a request is pending or after it
     * failed, which makes submitRecommendCourses do nothing.
     */
    private ExamInfo currentExam;

    /**
     * Results of the two parallel image loads for a cross-page exam; merging waits until both are
     * non-null.
     */
    private Bitmap firstBitmap, secondBitmap;

    /**
     * Packs the book, chapter id and name under the keys that onCreate reads back; BookInfo
     * travels as a Serializable.
     */
    public static void start(Activity activity, BookInfo bookInfo, int chapterId, String name) {
        Intent intent = new Intent(activity, RecordFourthActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("book_info", bookInfo);
        bundle.putInt("chapter_id", chapterId);
        bundle.putString("name", name);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_fourth);
        // Without extras bookInfo stays null, so loadBookPages returns at once and the list stays
        // empty.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            bookInfo = (BookInfo) bundle.getSerializable("book_info");
            chapterId = bundle.getInt("chapter_id");
            chapterName = bundle.getString("name");
        }
        // Views and the adapter are set up before loading, because the load callback calls
        // notifyDataSetChanged on pageAdapter.
        initTitleBar();
        loadBookPages();
    }

    private void initTitleBar() {
        setTitle(chapterName);
        loadingDialog = new LoadingDialog(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        courseTitleView = (TextView) findViewById(R.id.tv_title);
        countText = (TextView) findViewById(R.id.tv_count);
        pageText = (TextView) findViewById(R.id.tv_page);
        switchPageText = (TextView) findViewById(R.id.tv_switch_page);
        switchPageText.setOnClickListener(this);
        LinearLayoutManager layoutmanager = new LinearLayoutManager(this);
        layoutmanager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutmanager);
        pageAdapter = new RecordPageAdapter(this, pages);
        pageAdapter.setItemListener(this);
        pageAdapter.setTransformEnabled(bookInfo != null && bookInfo.getCopyright_status() == 0);
        recyclerView.setAdapter(pageAdapter);
        // scrollListener is a field initialised before onCreate runs, so it is non-null here;
        // onDestroy removes it again.
        recyclerView.addOnScrollListener(scrollListener);

    }

    /**
     * 加载教材数据
     */
    private void loadBookPages() {
        if (bookInfo == null) {
            return;
        }
        // Login parameters are extended with book and chapter ids; on success the page list
        // replaces the current one, while a null parse or non-zero code only shows a toast and
        // leaves the old pages.
        Map<String, String> params = UserPrefs.getInstance().getLoginParams();
        params.put("book_id", "" + bookInfo.getId());
        params.put("chapter_id", "" + chapterId);
        UploadService.getInstance().sendRequest(ApiUrls.GET_PAGES_BY_CHAPTER, params, new ResultCallback() {
            @Override
            public void onSuccess(int protocolType, String responseString) {
                BookPageBean result = GsonUtils.fromJson(responseString, BookPageBean.class);
                if (result == null) {
                    ToastUtils.showToast(R.string.connect_error);
                } else if (result.getCode() != 0) {
                    ToastUtils.showToast(result.getError_msg());
                } else {
                    setPageList(result.getPage_list());
                }
            }

            @Override
            public void onFail(int protocolType, Exception e) {
                ToastUtils.showToast(R.string.connect_error);
            }
        });
    }

    /**
     * 设置页码数据并刷新列表，
     * 跨页的题目复制一份放到下一页
     */
    private void setPageList(List<BookPageInfo> pageList) {
        // Everything derived from the previous load is reset first, so a null or empty response
        // leaves an empty list and a zero page range.
        pages.clear();
        pageNumbers.clear();
        firstPageNumber = 0;
        lastPageNumber = 0;
        if (pageList != null && !pageList.isEmpty()) {
            int size = pageList.size();
            BookPageInfo pageInfo;
            BookPageInfo nextPageInfo;
            ExamInfo examInfo;
            List<Integer> points;
            for (int i = 0; i < size; i++) {
                pageInfo = pageList.get(i);
                // The last page is skipped because no following page exists to receive its
                // cross-page exam.
                if (pageInfo.getCrosspage_exam() == null || i == size - 1) {
                    continue;
                }
                nextPageInfo = pageList.get(i + 1);
                // A copy of the cross-page exam is flagged as not crossing and placed on the next
                // page, while the original stays on its own page.
                examInfo = new ExamInfo(pageInfo.getCrosspage_exam());
                examInfo.setCrosspage(0);
                points = examInfo.getUpleft();
                if (points != null && points.size() > 1) {
                    // The y value of the top-left point is moved up by this page's height plus a
                    // 6dp gap so it is measured from the next page; with height 1000, y 1180 and
                    // 6dp as 12px it becomes 1180 - 1000 - 12 = 168.
                    points.set(1, points.get(1) - pageInfo.getHeight() - DensityUtils.dpToPx(6.0F));
                }
                // The next page may arrive without an exam list, so one is created before the copy
                // is added.
                if (nextPageInfo.getExam_list() == null) {
                    nextPageInfo.setExam_list(new ArrayList<ExamInfo>());
                }
                nextPageInfo.getExam_list().add(examInfo);
            }
            // The response list is added as a whole, now including the copies placed on following
            // pages.
            pages.addAll(pageList);
        }
        if (!pages.isEmpty()) {
            firstPageNumber = pages.get(0).getPage_number();
            lastPageNumber = pages.get(pages.size() - 1).getPage_number();
            // Picker values count up from the first page number, one per page: first page 12 with
            // 5 pages gives 12 to 16. lastPageNumber is read from the data and only shows in the
            // counter text.
            int count = firstPageNumber + pages.size();
            for (int i = firstPageNumber; i < count; i++) {
                pageNumbers.add(i);
            }
        }
        pageAdapter.notifyDataSetChanged();
    }

    @Override
    public void onExamEmptyClick(ExamInfo examInfo) {
        if (examInfo == null) {
            return;
        }
        // Nothing happens without images. Two or more images mean a cross-page exam, whose first
        // two full-size URLs open in the spliced viewer; a single image opens in the pager with
        // its small URL passed first and its full URL second.
        List<BaseImageInfo> images = examInfo.getImage();
        if (images == null || images.isEmpty()) {
            return;
        }
        if (images.size() > 1) { //横跨页面
            String url1 = images.get(0).getImgurl();
            String url2 = images.get(1).getImgurl();
            ImagePagerSplicingActivity.start(this, new String[]{url1}, new String[]{url2}, true);
        } else {
            ImagePagerActivity.start(this, new String[]{images.get(0).getImgsmallurl()}, new String[]{images.get(0).getImgurl()}, true);

        }
    }

    @Override
    public void onExamRecord(final ExamInfo examInfo) {
        // bookInfo is required because startTeacherRecord reads its grade and course.
        if (examInfo == null || bookInfo == null) {
            return;
        }
        List<BaseImageInfo> images = examInfo.getImage();
        if (images == null || images.isEmpty()) {
            ToastUtils.showToast("未找到题目数据");
            return;
        }
        // Cross-page exams merge two images before recognition; a single image is downloaded to a
        // file by ImageDownloadTask, and a null file ends with a recognition-failed toast.
        if (images.size() > 1) { //横跨页面
            String url1 = images.get(0).getImgurl();
            String url2 = images.get(1).getImgurl();
            downloadSplicedImages(examInfo, url1, url2);
        } else {
            ImageDownloadTask task = new ImageDownloadTask(this, images.get(0).getImgurl());
            task.setListener(new ImageDownloadTask.FileResultListener() {
                @Override
                public void onFileResult(File file) {
                    if (file == null) {
                        ToastUtils.showToast(R.string.recognize_fail);
                    } else {
                        recognizeImage(file.getAbsolutePath(), examInfo);
                    }
                }
            });
            task.execute();

        }
    }

    /**
     * Both loads run at once through Glide and each success calls mergeAndRecognize, which goes on
     * only when both bitmaps are set, so either may finish first. Resetting the fields first stops
     * a bitmap from an earlier attempt from pairing with a new one. The first URL is passed on to
     * name the merged file.
     */
    private void downloadSplicedImages(final ExamInfo examInfo, final String imgurl, final String imgurl1) {
        Logger.logError("开始下载");
        firstBitmap = null;
        secondBitmap = null;
        loadingDialog.show();
        loadingDialog.setLoadingText("处理中...");
        ImageLoader.getInstance().getRequestManager(this)
                .load(ApiUrls.decodeUrl(imgurl)).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                Logger.logError("第一个下载完成" + resource);
                firstBitmap = resource;
                mergeAndRecognize(examInfo, imgurl);
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                // Either load failing hides the dialog, clears both bitmaps and shows the
                // recognition-failed toast.
                onSplicedImageFailed();
            }
        });
        ImageLoader.getInstance().getRequestManager(this)
                .load(ApiUrls.decodeUrl(imgurl1)).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                secondBitmap = resource;
                Logger.logError("第二个下载完成" + resource);
                mergeAndRecognize(examInfo, imgurl);
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                onSplicedImageFailed();
            }
        });
    }

    private void onSplicedImageFailed() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        firstBitmap = null;
        secondBitmap = null;
        ToastUtils.showToast(R.string.recognize_fail);
    }

    private void mergeAndRecognize(ExamInfo examInfo, String url) {
        // The call from the first finished load finds one bitmap missing and returns; the call
        // from the second merges them, first bitmap then second.
        if (firstBitmap == null || secondBitmap == null) {
            return;
        }
        Bitmap bitmap = BitmapUtils.mergeBitmaps(firstBitmap, secondBitmap);
        // The file is named after the URL plus a fixed suffix in the images directory, and
        // directory and name are joined directly into the path. On save failure the dialog is
        // dismissed here; on success it stays up and recognizeImage keeps using it.
        String path = FileUtils.getDirectory("images");
        String name = FileUtils.getFileName(url) + "_12.jpg";
        boolean result = BitmapUtils.saveBitmap(bitmap, path, name);
        if (result) {
            Logger.logError("path is " + path + name);
            recognizeImage(path + name, examInfo);
        } else {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            ToastUtils.showToast(R.string.recognize_fail);
        }
        // Clear both bitmaps so the next cross-page recording cannot reuse an image from this exam.
        firstBitmap = null;
        secondBitmap = null;
    }

    @Override
    public void onExamPlayback(ExamInfo examInfo) {
        if (examInfo == null) {
            return;
        }
        openCoachReplay(examInfo);
    }

    @Override
    public void onExamRecommend(final ExamInfo examInfo) {
        // A dialog left open from an earlier exam is closed and currentExam cleared, so a submit
        // cannot pair an old selection with this request.
        if (recommendDialog != null) {
            recommendDialog.dismiss();
        }
        currentExam = null;
        loadingDialog.show();
        loadingDialog.setLoadingText("处理中……");
        Map<String, String> params = UserPrefs.getInstance().getLoginParams();
        params.put("exam_id", "" + examInfo.getId());
        UploadService.getInstance().sendRequest(ApiUrls.GET_MY_RECOMMEND_LESSONS_BY_EXAM, params, new ResultCallback() {
            @Override
            public void onSuccess(int protocolType, String responseString) {
                // A null dialog means onDestroy already ran, so the response is dropped.
                if (loadingDialog == null) {
                    return;
                }
                loadingDialog.dismiss();
                RecommendCourseBean result = GsonUtils.fromJson(responseString, RecommendCourseBean.class);
                if (result == null) {
                    ToastUtils.showToast(R.string.connect_error);
                } else if (result.getCode() != 0) {
                    ToastUtils.showToast(result.getError_msg());
                } else {
                    // currentExam is set only on success and before the dialog is filled, so the
                    // later submit sends this exam's id.
                    currentExam = examInfo;
                    showRecommendDialog(result);
                }
            }

            @Override
            public void onFail(int protocolType, Exception e) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                ToastUtils.showToast(R.string.connect_error);
            }
        });

    }

    @Override
    public void onExamShare(final ExamInfo info) {
        Logger.logError("PracticeListActivity onShare");
        // The scene carries user id, exam id and flag under the /exam path; MobLink returns an id
        // for it asynchronously, the share dialog opens only on success, and errors are only
        // logged.
        HashMap senceParams = new HashMap<>();
        senceParams.put("user_id", UserPrefs.getInstance().getUserId());
        senceParams.put("exam_id", info.getId() + "");
        senceParams.put("flag", UserPrefs.getInstance().getFlag());
        Scene s = new Scene();
        s.path = "/exam";
        s.params = senceParams;
        MobLink.getMobID(s, new ActionListener() {
            @Override
            public void onResult(Object o) {
                Logger.logError("PracticeListActivity getMobID success");
                String mobId = (String) o;
                showShareDialog(info, mobId);
            }

            @Override
            public void onError(Throwable throwable) {
                Logger.logError("PracticeListActivity getMobID onError ");
                ThrowableExtension.printStackTrace(throwable);
            }
        });
    }

    /**
     * Title link and page link both carry the mob id and exam id, and only the page link adds the
     * operation flag. The text uses the book name and chapter name, so bookInfo has to be non-null
     * here.
     */
    private void showShareDialog(final ExamInfo info, final String mobId) {
        final OnekeyShare oks = new OnekeyShare();
        oks.setTitle("您的好友分享给您");
        oks.setTitleUrl("https://share.example/Public/html/exam_share.html?mobid=" + mobId + "&&id=" + info.getId());
        oks.setText("《" + bookInfo.getBookname() + "》" + chapterName + "习题精讲，快去看看吧！");
        oks.setUrl("https://share.example/Public/html/exam_share.html?mobid=" + mobId + "&&id=" + info.getId() + "&&flag=" + UserPrefs.getInstance().getOperationFlag());
        oks.disableSSOWhenAuthorize(); //关闭sso授权
        oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
            @Override
            public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
                // For Wechat the share becomes a web page with a logo image and the link is set
                // again on oks; QQ only gets the logo image.
                if ("Wechat".equals(platform.getName())) {
                    paramsToShare.setImageUrl("https://share.example/Public/html/logo.png");
                    oks.setUrl("https://share.example/Public/html/exam_share.html?mobid=" + mobId + "&&id=" + info.getId() + "&&flag=" + UserPrefs.getInstance().getOperationFlag());
                    paramsToShare.setShareType(Platform.SHARE_WEBPAGE);
                }
                if ("QQ".equals(platform.getName())) {
                    paramsToShare.setImageUrl("https://share.example/Public/html/logo.png");
                }
            }
        });
        // Each share outcome, whether completed, failed or cancelled, shows its own toast; errors
        // are also logged.
        oks.setCallback(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                String name = platform.getName();
                String status;
                status = "分享完成";
                ToastUtils.showToast(status);
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                ThrowableExtension.printStackTrace(throwable);
                ToastUtils.showToast("分享失败");

            }

            @Override
            public void onCancel(Platform platform, int i) {
                ToastUtils.showToast("分享取消");
            }
        });
        // 启动分享
        oks.show(this);
    }

    /**
     * The dialog and its views are built on first use and then reused, so the listeners below are
     * attached only once.
     */
    private void showRecommendDialog(RecommendCourseBean result) {
        if (result == null) {
            return;
        }
        if (recommendDialog == null) {
            recommendDialog = new Dialog(this, R.style.dialog);
            View view = View.inflate(this, R.layout.dialog_recommend_course, null);
            closeIcon = (ImageView) view.findViewById(R.id.iv_close);
            selectAllBox = (CheckBox) view.findViewById(R.id.cb_all);
            recommendRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
            Button commit = (Button) view.findViewById(R.id.btn_commit);
            recommendDialog.setContentView(view);
            ((SimpleItemAnimator) recommendRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

            recommendAdapter = new RecommendCourseAdapter(this, recommendCourses);
            final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            recommendRecyclerView.setLayoutManager(layoutManager);
            recommendRecyclerView.setAdapter(recommendAdapter);
            // Select-all sets the flag on every course in the list and redraws all rows.
            selectAllBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    for (int i = 0; i < recommendCourses.size(); i++) {
                        recommendCourses.get(i).setRecommend(isChecked);
                    }
                    recommendAdapter.notifyDataSetChanged();
                }
            });
            closeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    recommendDialog.dismiss();
                }
            });
            // Commit dismisses the dialog and then submits the current flags.
            commit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (recommendDialog != null) {
                        recommendDialog.dismiss();
                    }
                    submitRecommendCourses();
                }
            });
        }
        // Each show resets the list: clearing before unchecking select-all means that listener
        // loops over an empty list, so the flags set below survive. Server-recommended courses
        // come first with the flag set, then the other lesson groups as returned.
        recommendRecyclerView.scrollToPosition(0);
        recommendCourses.clear();
        selectAllBox.setChecked(false);
        List<CourseDetailInfo> lessonGroupList = result.getLesson_group_list();
        List<CourseDetailInfo> recommendList = result.getRecommeded_lesson_group_list();
        if (recommendList != null) {
            for (int i = 0; i < recommendList.size(); i++) {
                recommendList.get(i).setRecommend(true);
            }
            recommendCourses.addAll(recommendList);
        }
        if (lessonGroupList != null) {
            recommendCourses.addAll(lessonGroupList);
        }
        recommendAdapter.notifyDataSetChanged();
        recommendDialog.show();
    }

    private void submitRecommendCourses() {
        if (currentExam == null) {
            return;
        }
        // Ids of every flagged course are sent as a JSON list with the exam id; with nothing
        // flagged an empty list is still sent. A null parse or non-zero code counts as failure.
        List<Integer> gIdList = new ArrayList<>();
        for (int i = 0; i < recommendCourses.size(); i++) {
            CourseDetailInfo infoTemp = recommendCourses.get(i);
            if (infoTemp.isRecommend()) {
                gIdList.add(infoTemp.getId());
            }
        }
        Map<String, String> params = UserPrefs.getInstance().getLoginParams();
        params.put("exam_id", "" + currentExam.getId());
        params.put("lesson_group_id_list", GsonUtils.toJson(gIdList));

        UploadService.getInstance().sendRequest(ApiUrls.EDIT_RECOMMEND_LESSONS_TO_EXAM, params, new ResultCallback() {
            @Override
            public void onSuccess(int protocolType, String responseString) {
                BaseResult result = GsonUtils.fromJson(responseString, BaseResult.class);
                if (result == null || result.getCode() != 0) {
                    ToastUtils.showToast("设置失败");
                    return;
                }
                ToastUtils.showToast("设置成功");
            }

            @Override
            public void onFail(int protocolType, Exception e) {
                ToastUtils.showToast(R.string.connect_error);
            }
        });
    }

    /**
     * 打开老师回放界面
     */
    private void openCoachReplay(ExamInfo examInfo) {
        // Passes the uploader name, decoded audio URL, drawing id, uploader and exam id to the
        // replay screen.
        CoachReplayActivity.start(this, examInfo.getUploader_name(), ApiUrls.decodeUrl(examInfo.getLessonaudio_url()), examInfo.getDrawing_id(), examInfo.getUploader(), examInfo.getId());

    }

    /**
     * 识别图片
     */
    private void recognizeImage(String path, final ExamInfo examInfo) {
        // Returns without doing anything after onDestroy. The dialog is shown here because the
        // single-image path arrives without it; the task hands back the result text and the path,
        // and an empty result stops with a retry toast.
        if (loadingDialog == null) {
            return;
        }
        loadingDialog.show();
        loadingDialog.setLoadingText("正在处理...");
        TextRequestTask task = new TextRequestTask(path, new TextRequestTask.ResultListener() {
            @Override
            public void onResult(String result, String path) {
                if (loadingDialog == null) {
                    return;
                }
                loadingDialog.dismiss();
                if (TextUtils.isEmpty(result)) {
                    ToastUtils.showToast("未识别到题目，请重试");
                    return;
                }
                startTeacherRecord(result, path, examInfo);
            }
        });

        task.execute();
    }

    /**
     * 进入讲解页面
     */
    private void startTeacherRecord(String result, String path, ExamInfo examInfo) {
        // The recognized lines are joined with no separator and every whitespace character is then
        // removed, so lines "x = 1" and "y" become "x=1y".
        OcrBean ocrBean = GsonUtils.fromJson(result, OcrBean.class);
        if (ocrBean == null) {
            ToastUtils.showToast("未识别到题目，请重试");
            return;
        }
        List<String> ocrList = ocrBean.getLinesText();
        StringBuilder sb = new StringBuilder("");
        if (ocrList != null) {
            for (String str : ocrList) {
                sb.append(str);
            }
        }
        String ocr = sb.toString();
        Logger.logError("TAG", "before = " + ocr);
        Pattern p = Pattern.compile("\\s*|\t|\r|\n");
        Matcher m = p.matcher(ocr);
        ocr = m.replaceAll("");
        RecordPrepareInfo recordPrepareInfo = new RecordPrepareInfo();
        recordPrepareInfo.setGrade(bookInfo.getGrade());
        recordPrepareInfo.setCourse(bookInfo.getCourse());
        recordPrepareInfo.setExamInfo(examInfo);
        recordPrepareInfo.setPath(path);
        recordPrepareInfo.setOcr(ocr);
        // An image id is passed only for single-image exams; cross-page exams leave it unset.
        List<BaseImageInfo> images = examInfo.getImage();
        if (images != null && !images.isEmpty() && images.size() == 1) {
            recordPrepareInfo.setImageId(images.get(0).getImage_id());
        }
        TeacherRecordActivity.start(this, recordPrepareInfo);
        // Set after launching so the page list is reloaded when this screen resumes.
        needRefresh = true;
    }

    @Override
    protected void onResume() {
        // needRefresh is false on the first resume after onCreate, so pages are not loaded twice.
        super.onResume();
        if (needRefresh) {
            needRefresh = false;
            loadBookPages();
        }
    }

    @Override
    protected void onDestroy() {
        // Nulling loadingDialog makes pending network and recognition callbacks return early; the
        // picker and the recommend dialog are dismissed as well.
        super.onDestroy();
        if (recyclerView != null && scrollListener != null) {
            recyclerView.removeOnScrollListener(scrollListener);
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        if (pagePicker != null) {
            pagePicker.dismiss(); //关闭并销毁pickerview
            pagePicker = null;
        }
        if (recommendDialog != null) {
            recommendDialog.dismiss();
        }


    }

    @Override
    public void onClick(View v) {
        // The picker is built on the first click once pages exist and reused after that; its
        // values list is refilled in place on each reload.
        if (v.getId() == R.id.tv_switch_page) { //选择其他页面
            if (pages.isEmpty()) {
                ToastUtils.showToast("无可选择的页码");
            } else {
                if (pagePicker == null) {
                    showPagePicker();
                }
                pagePicker.show();
            }
        }
    }

    private void showPagePicker() {
        pagePicker = new OptionsPickerView<>(this);
        pagePicker.setPicker(pageNumbers);
        pagePicker.setCyclic(false);
        pagePicker.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                if (recyclerView == null) {
                    return;
                }
                // The picker index selects a page number, and subtracting firstPageNumber gives
                // the adapter position: picking 15 when the first page is 12 gives position 3.
                int position = pageNumbers.get(options1);
                position = position - firstPageNumber;
                targetPosition = position;
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                // A target at or above the first visible item goes straight to the top. A visible
                // target is aligned by scrolling by its child's top, the child index being
                // position minus the first visible position. For a target below the screen,
                // scrollToTarget lets onScrolled correct its top after the scroll.
                if (position <= firstVisiblePosition) {
                    layoutManager.scrollToPositionWithOffset(position, 0);
                } else if (position <= lastVisibleItem) {
                    int top = recyclerView.getChildAt(position - firstVisiblePosition).getTop();
                    recyclerView.scrollBy(0, top);
                } else {
                    layoutManager.scrollToPositionWithOffset(position, 0);
                    //如果不显示，在滑动完成后调整位置
                    scrollToTarget = true;
                }
            }
        });
    }

    //定义滑动监听
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
            int position = manager.findFirstVisibleItemPosition();
            // Counter shows the first visible page number, the first~last range and the page
            // count: first page 12, position 2, last page 16 and 5 pages give "14/12~16 共5页".
            pageText.setText((firstPageNumber + position) + "/" + firstPageNumber + "~" + lastPageNumber + " 共" + pages.size() + "页");
            if (scrollToTarget) { //需要移动到目标位置
                // The flag is cleared before acting so the correction runs only once, and the
                // target is aligned only if it is among the attached children.
                scrollToTarget = false;
                int targetOffset = targetPosition - manager.findFirstVisibleItemPosition();
                if (targetOffset >= 0 && targetOffset < recyclerView.getChildCount()) {
                    int top_distance = recyclerView.getChildAt(targetOffset).getTop();
                    recyclerView.scrollBy(0, top_distance);
                }
            }
            updateVisiblePage(manager);
        }
    };

    /**
     * 更新当前页面的播放状态
     */
    private void updateVisiblePage(LinearLayoutManager manager) {
        // Acts only when the last visible position changes. When that position first changes from
        // -1 to anything but 0, it is only recorded and the page above it dimmed; otherwise the
        // last visible page's cross-page frame is highlighted and the one above dimmed, so moving
        // from 3 to 4 highlights item 4 and dims item 3.
        int newLastVisible = manager.findLastVisibleItemPosition();
        if (lastVisiblePosition == newLastVisible) {
            return;
        }
        if (lastVisiblePosition == -1 && newLastVisible != 0) {
            lastVisiblePosition = newLastVisible;
            pausePreviousPage(manager, newLastVisible);
            return;
        }
        lastVisiblePosition = newLastVisible;

        try {
            // findViewByPosition returns null for a view that is not laid out; the cast and calls
            // then throw, and the exception is caught and logged.
            View view = manager.findViewByPosition(newLastVisible);
            PageFrameLayout frameLayout = (PageFrameLayout) view.findViewById(R.id.fl_page);
            frameLayout.highlightCrossPageFrame();
            //停止上一个view的播放，播放当前view
            pausePreviousPage(manager, newLastVisible);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }


    }

    private void pausePreviousPage(LinearLayoutManager manager, int lastVisible) {
        // Position 0 has no page above it, so nothing is dimmed; a missing view throws inside the
        // try and is logged.
        if (lastVisible - 1 >= 0) {
            int position = lastVisible - 1;
            try {
                PageFrameLayout frameLayout;
                View view = manager.findViewByPosition(position);
                frameLayout = (PageFrameLayout) view.findViewById(R.id.fl_page);
                frameLayout.dimCrossPageFrame();
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

}
