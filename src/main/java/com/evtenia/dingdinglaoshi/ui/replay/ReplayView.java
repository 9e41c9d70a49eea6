/*
 * Drives a replay screen that rebuilds a drawing board by applying a stream of ReplayAction
 * records (paints, page changes, images, text tags, image transforms) on top of bound book and
 * exam data. Actions aimed at pages other than the current one are stored in three per-page maps
 * and in the palette, and a change_page action redraws the board from those stores. Playback
 * callbacks inherited from ReplayController are forwarded to the StepListener and also decide
 * whether the pause overlay is visible. That overlay holds a ViewPager whose first page is a
 * teacher fragment and whose other pages show courses fetched over the network after bindData. The
 * constructor runs initViews, which sets every view field the other methods rely on.
 */
package com.evtenia.dingdinglaoshi.ui.replay;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmenex.imagesharelib.ImageLoader;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.bean.BaseImageInfo;
import com.evtenia.dingdinglaoshi.bean.BookInfo;
import com.evtenia.dingdinglaoshi.bean.CoachImageOperation;
import com.evtenia.dingdinglaoshi.bean.CourseDetailInfo;
import com.evtenia.dingdinglaoshi.bean.CourseListBean;
import com.evtenia.dingdinglaoshi.bean.ExamDetailInfo;
import com.evtenia.dingdinglaoshi.bean.PaintInfo;
import com.evtenia.dingdinglaoshi.bean.ProAndCity;
import com.evtenia.dingdinglaoshi.bean.ReplayAction;
import com.evtenia.dingdinglaoshi.bean.StuRecommendCourseBean;
import com.evtenia.dingdinglaoshi.bean.TextTagInfo;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.callback.StepListener;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.ui.book.SearchPracticeActivity;
import com.evtenia.dingdinglaoshi.utils.GradeUtils;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.Logger;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;
import com.evtenia.dingdinglaoshi.view.JustifyTextView;
import com.evtenia.dingdinglaoshi.view.MyPalette;
import com.evtenia.dingdinglaoshi.view.OneToOneScaleRelativeLayout;
import com.evtenia.dingdinglaoshi.view.TouchImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReplayView extends ReplayController {
    private Activity activity;
    private View rootView;
    private StepListener listener;

    private ViewPager viewPager;
    private ImageView nextButton;
    private ImageView prevButton;

    private ImageView closeButton;

    private BookInfo book;
    private View appBar;

    /**
     * Page currently shown; actions for this page are drawn at once, while actions for any other
     * page are only stored until a change_page action makes it current.
     */
    private int currentPage = 1;
    private View pauseLayout;

    private FrameLayout containerLayout;
    private OneToOneScaleRelativeLayout scaleLayout;
    private TextView titleView;

    private MyPalette palette;

    private FrameLayout textContainer;
    private TouchImageView touchImageView;
    private ImageView imageView;
    private Bitmap firstBitmap;
    private Bitmap secondBitmap;

    private RecommendPagerAdapter pagerAdapter;
    /**
     * Posts delayed palette redraws; release() empties it and sets it to null.
     */
    private Handler handler = new Handler();
    /**
     * Image URL per page id, consulted when a page becomes current or a relocate_image arrives.
     */
    private Map<Integer, String> imageMap = new HashMap<>();
    /**
     * Latest rotation, translation and scale per page id, filled by relocate_image actions and
     * reapplied whenever that page's image is loaded.
     */
    private Map<Integer, CoachImageOperation> operationMap = new HashMap<>();
    /**
     * Text tags per page id, kept so they can be rebuilt after the text container is emptied on a
     * page change.
     */
    private Map<Integer, List<TextTagInfo>> textTagMap = new HashMap<>();

    //recommend
    private ImageView bookImage;
    private TextView bookNameView;
    private TextView examCountView;
    private LinearLayout recommendContainer;

    /**
     * Courses shown by the pager; both network loaders replace its whole contents and then refresh
     * the adapter.
     */
    private ArrayList<CourseDetailInfo> courseList = new ArrayList<>();
    private String teacherId = "";
    private int examId = 0;

    /**
     * Set once bindData finds an uploader id; the pause overlay only appears while this is true.
     */
    private boolean hasTeacher = false;

    /**
     * Stays null until bindData finds an uploader, and while null the pager adapter reports zero
     * pages.
     */
    private RecommendTeacherFragment teacherFragment;

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // Next clamps at the last pager index, so tapping it on the final page re-selects the same
        // page.
        if (v.getId() == R.id.iv_next) {
            int index = viewPager.getCurrentItem();
            if (index < (pagerAdapter.getCount() - 1)) {
                index++;
            }
            viewPager.setCurrentItem(index, true);
        } else if (v.getId() == R.id.iv_pre) {
            int index = viewPager.getCurrentItem();
            // Previous ignores taps on the first page because the index would become -1.
            index--;
            if (index >= 0 && index < pagerAdapter.getCount()) {
                viewPager.setCurrentItem(index, true);
            }
        } else if (v.getId() == R.id.iv_close) {
            hidePauseOverlay();
        }
    }

    public ReplayView(Activity context, View root, StepListener listener) {
        super(context, root);
        this.activity = context;
        this.rootView = root;
        this.listener = listener;
        initViews();
    }

    private void initViews() {
        appBar = rootView.findViewById(R.id.appbar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Approximates the status bar as 25 dp, for example 75 px at density 3.0, so the app
            // bar is not drawn under a translucent status bar.
            int statusBarHeight = (int) (25 * (activity.getResources().getDisplayMetrics().density));
            appBar.setPadding(0, statusBarHeight, 0, 0);
        }

        rootView.findViewById(R.id.left_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });

        scaleLayout = (OneToOneScaleRelativeLayout) rootView.findViewById(R.id.scale_view);
        scaleLayout.setListener(new OneToOneScaleRelativeLayout.OnScaleListener() {
            @Override
            public void onScaleChanged() {
                // The redraw is delayed 200 ms, presumably so the layout has settled at its new
                // scale before the palette recomputes its scale.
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

        titleView = (TextView) rootView.findViewById(R.id.title);

        containerLayout = (FrameLayout) rootView.findViewById(R.id.fl_container);

        textContainer = (FrameLayout)rootView.findViewById(R.id.fl_text_container);

        touchImageView = (TouchImageView) rootView.findViewById(R.id.touch_image_view);
        imageView = (ImageView) rootView.findViewById(R.id.img);

        palette = (MyPalette) rootView.findViewById(R.id.mypalette);

        pauseLayout = rootView.findViewById(R.id.cl_pause);

        nextButton = (ImageView) rootView.findViewById(R.id.iv_next);
        prevButton = (ImageView) rootView.findViewById(R.id.iv_pre);
        closeButton = (ImageView) rootView.findViewById(R.id.iv_close);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        nextButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        // The cast means the hosting activity must be an AppCompatActivity, or construction throws
        // ClassCastException.
        pagerAdapter = new RecommendPagerAdapter(((AppCompatActivity) activity).getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        palette.setTapListener(new MyPalette.OnPaletteTapListener() {
            @Override
            public void onTap() {
                onPaletteTap();
            }
        });

        // Replay is view-only, so drawing on the palette is turned off before the hook for
        // subclasses runs.
        setCanDraw(false);
        onViewsInitialized();

        // Starts the palette on page 1 to agree with the initial currentPage value.
        palette.setCurPage(1);

        //recommend

        bookImage = (ImageView) rootView.findViewById(R.id.iv_book);
        bookNameView = (TextView) rootView.findViewById(R.id.tv_book_name);
        examCountView = (TextView) rootView.findViewById(R.id.tv_exam_count);
        recommendContainer = (LinearLayout) rootView.findViewById(R.id.ll_recommend_container);
        rootView.findViewById(R.id.view_book_bg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBook(book);
            }
        });
    }

    //加载教师课程
    private void loadLessonGroups() {
        // Does nothing without a teacher id; on success courseList is replaced, and a failed
        // request leaves the current list as it is.
        if (!TextUtils.isEmpty(teacherId)) {
            Map<String, String> params = UserPrefs.getInstance().getLoginParams();
            // The teacher id is added to the map returned by the login-params helper before the
            // request is sent.
            params.put("teacher_id", teacherId);

            UploadService.getInstance().sendRequest(ApiUrls.GET_LESSON_GROUP_LIST_BY_TEACHER, params, new ResultCallback() {

                @Override
                public void onSuccess(int requestId, String result) {
                    CourseListBean bean = GsonUtils.fromJson(result, CourseListBean.class);
                    if (bean != null && bean.getCode() == 0) {
                        courseList.clear();
                        if (bean.getLesson_group_list() != null) {
                            courseList.addAll(bean.getLesson_group_list());
                        }
                        pagerAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onFail(int requestId, Exception e) {

                }
            });
        }
    }

    //加载推荐的课程
    private void loadRecommendGroups() {
        // Needs both a positive exam id and a teacher id; bindData only calls it when examId is
        // positive.
        if (examId > 0 && !TextUtils.isEmpty(teacherId)) {
            Map<String, String> params = UserPrefs.getInstance().getLoginParams();
            params.put("exam_id", "" + examId);
            params.put("teacher_id", teacherId);

            UploadService.getInstance().sendRequest(ApiUrls.GET_RECOMMEND_LESSONS_BY_EXAM, params, new ResultCallback() {

                @Override
                public void onSuccess(int requestId, String result) {
                    StuRecommendCourseBean bean = GsonUtils.fromJson(result, StuRecommendCourseBean.class);
                    if (bean != null && bean.getCode() == 0) {
                        courseList.clear();
                        if (bean.getRecommeded_group_list() != null) {
                            courseList.addAll(bean.getRecommeded_group_list());
                        }
                        pagerAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onFail(int requestId, Exception e) {

                }
            });
        }
    }

    /**
     * Binds the book header, at most two recommended books, and then, only when an exam is given,
     * its images, the teacher page and one of the two course loaders.
     */
    public void bindData(BookInfo book, ExamDetailInfo exam, List<BookInfo> recommends) {
        if (book != null) {
            ImageLoader.getInstance().load(activity, book.getCoverurl(), bookImage);
            bookNameView.setText(book.getBookname());
            examCountView.setText("共" + book.getExamNumber() + "题");
            this.book = book;

            titleView.setText(book.getBookname());
        }

        recommendContainer.removeAllViews();
        if (recommends != null && recommends.size() > 0) {
            int count = recommends.size();
            // Only the first two recommendations are shown, so a list of five adds two layouts.
            if (count > 2) {
                count = 2;
            }
            for (int i = 0; i < count; ++i) {
                BookInfo bookInfo = recommends.get(i);
                addRecommendBook(bookInfo);
            }
        }

        // With no exam, the images, teacher fragment and course lists are left untouched.
        if (exam == null) {
            return;
        }
        loadExamImages(exam);

        teacherId = exam.getUploader();
        if (!TextUtils.isEmpty(teacherId)) {
            hasTeacher = true;

            teacherFragment = RecommendTeacherFragment.newInstance(teacherId);
            // Creating the fragment changes getCount from 0 to at least 1, so the adapter is told
            // to refresh.
            pagerAdapter.notifyDataSetChanged();
        }

        examId = exam.getId();
        // A non-positive exam id falls back to the teacher's own lesson groups; otherwise lessons
        // recommended for that exam are loaded.
        if (examId <= 0) {
            loadLessonGroups();
        } else {
            loadRecommendGroups();
        }
    }

    private void loadExamImages(ExamDetailInfo exam) {
        List<BaseImageInfo> image = exam.getImage();
        if (image != null && !image.isEmpty()) {
            // Only the first two images are used; with one image it is loaded straight into
            // coverImage, with two or more both are fetched as bitmaps and combined.
            if (image.size() <= 1) {
                //只有一张图片
                ImageLoader.getInstance().load(activity, image.get(0).getImgurl(), coverImage);
            } else {
                //多张图片
                //第一张图片
                ImageLoader.getInstance().getRequestManager(activity).load(ApiUrls.decodeUrl(image.get(0).getImgurl()))
                        .asBitmap().into(new com.bumptech.glide.request.target.ImageViewTarget<Bitmap>(coverImage) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        if (resource != null) {
                            // Each callback stores its bitmap and tries to merge, so the merge
                            // happens once both have arrived, in whichever order.
                            firstBitmap = resource;
                            showMergedImage();
                        }
                    }
                });

                //第二张图片
                ImageLoader.getInstance().getRequestManager(activity).load(ApiUrls.decodeUrl(image.get(1).getImgurl()))
                        .asBitmap().into(new com.bumptech.glide.request.target.ImageViewTarget<Bitmap>(cover2Image) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        if (resource != null) {
                            secondBitmap = resource;
                            showMergedImage();
                        }
                    }
                });
            }
        }
    }

    private void showMergedImage() {
        if (firstBitmap != null && secondBitmap != null) {
            Bitmap bitmap = mergeBitmaps(firstBitmap, secondBitmap);
            coverImage.setScaleType(ImageView.ScaleType.FIT_START);
            coverImage.setImageBitmap(bitmap);
            if (coverImage.getDrawingCache() != null && !coverImage.getDrawingCache().isRecycled()) {
                coverImage.getDrawingCache().recycle();
            }
            // Clearing both fields makes a later single callback unable to trigger another merge
            // until both bitmaps are present again.
            firstBitmap = null;
            secondBitmap = null;
        }
    }

    /**
     * Stacks bmp2 under bmp1 at bmp1's width, scaling bmp2 to keep its aspect ratio; e.g. bmp1
     * 1000x800 and bmp2 500x400 give bmp2Height 400*1000/500 = 800 and a 1000x1600 result.
     */
    public Bitmap mergeBitmaps(Bitmap bmp1, Bitmap bmp2) {
        int width = bmp1.getWidth();
        Bitmap retBmp;
        if (bmp2.getWidth() != width) {
            // Integer division truncates, so a fractional scaled height is rounded down.
            int bmp2Height = bmp2.getHeight() * width / bmp2.getWidth();
            //修正宽
            retBmp = Bitmap.createBitmap(width, bmp1.getHeight() + bmp2Height, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(retBmp);
            Bitmap newSizeBmp2 = scaleBitmap(bmp2, width, bmp2Height);
            canvas.drawBitmap(bmp1, 0, 0, null);
            canvas.drawBitmap(newSizeBmp2, 0, bmp1.getHeight(), null);
        } else {
            retBmp = Bitmap.createBitmap(width, bmp1.getHeight() + bmp2.getHeight(), Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(retBmp);
            canvas.drawBitmap(bmp1, 0, 0, null);
            canvas.drawBitmap(bmp2, 0, bmp1.getHeight(), null);
        }
        return retBmp;
    }

    /**
     * Scales each axis separately, so the aspect ratio is kept only when the target sizes are
     * proportional; e.g. 500x400 to 1000x800 gives factors 2.0 and 2.0.
     */
    public Bitmap scaleBitmap(Bitmap bitmap, int widthNew, int heightNew) {
        //定义预转换成的图片的宽度和高度
        // 获得图片的宽高
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // 计算缩放比例
        float scaleWidth = ((float) widthNew) / width;
        float scaleHeight = ((float) heightNew) / height;
        // 取得想要缩放的matrix参数
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        // 得到新的图片
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    private void addRecommendBook(BookInfo bookInfo) {
        View bookLayout = View.inflate(activity, R.layout.layout_share_book_layout, null);
        ImageView image = (ImageView) bookLayout.findViewById(R.id.image);
        TextView tvGrade = (TextView) bookLayout.findViewById(R.id.tv_grade);
        TextView tvName = (TextView) bookLayout.findViewById(R.id.tv_name);
        TextView tvPress = (TextView) bookLayout.findViewById(R.id.tv_press);

        ImageLoader.getInstance().load(activity, bookInfo.getCoverurl(), image);
        // Default area label, replaced by the first entry's city when the book lists any areas.
        String area = "全国";
        List<ProAndCity> areas = bookInfo.getArea();
        if (areas != null && !areas.isEmpty()) {
            area = areas.get(0).getCity();
        }
        String nameGrade = area + " " + GradeUtils.toGradeName(bookInfo.getGrade()) + " " + bookInfo.getCourse();
        tvGrade.setText(nameGrade);
        tvName.setText(bookInfo.getBookname());
        String press = bookInfo.getAuthor() + "编著\n" + bookInfo.getPublisher();
        tvPress.setText(press);

        bookLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBook(bookInfo);
            }
        });

        recommendContainer.addView(bookLayout);
    }

    private void openBook(BookInfo info) {
        if (info != null) {
            SearchPracticeActivity.start(activity, info);
        }
    }

    public void showPauseOverlay() {
        // The overlay is shown only in full screen and only once a teacher is known; all other
        // cases leave its visibility unchanged.
        if (hasTeacher && isFullScreen) {
            pauseLayout.setVisibility(View.VISIBLE);
        }
    }

    public void hidePauseOverlay() {
        pauseLayout.setVisibility(View.GONE);
    }

    /**
     * Flips between landscape and portrait; if the requested orientation is neither, for example
     * unspecified, only updateTopVisibility runs.
     */
    public void toggleFullScreen() {
        if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            isFullScreen = false;

            // Leaving full screen also hides the overlay, since showPauseOverlay only applies in
            // full screen.
            hidePauseOverlay();
        } else if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            isFullScreen = true;
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        updateTopVisibility();
    }

    /**
     * In landscape the app bar is hidden and the board container fills its parent; in portrait the
     * container wraps its content.
     */
    public void setLandscape(boolean isLandscape) {
        int visibility = isLandscape ? View.GONE : View.VISIBLE;
        if (appBar != null) {
            appBar.setVisibility(visibility);
        }

        if (containerLayout != null) {
            if (isLandscape) {
                containerLayout.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                containerLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            containerLayout.requestLayout();
        }
    }

    public void revertPaint(String paint_id) {
        if (palette != null) {
            palette.revertPaint(paint_id);
        }
    }

    /**
     * A null operation becomes a default one, and the loaded bitmap goes to touchImageView with
     * that operation rather than being shown in imageView directly.
     */
    public void loadImage(String url, CoachImageOperation operation) {
        if (operation == null) {
            operation = new CoachImageOperation();
        }

        final CoachImageOperation finalOperation = operation;
        ImageLoader.getInstance()
                .getRequestManager(activity).load(ApiUrls.decodeUrl(url))
                .asBitmap().into(new com.bumptech.glide.request.target.ImageViewTarget<Bitmap>(imageView) {
            @Override
            protected void setResource(Bitmap loadedImage) {
                touchImageView.setImageBitamp(loadedImage, finalOperation);
            }
        });
    }

    public void clearImage() {
       touchImageView.reset();
    }

    public void setPage(int page_id) {
        palette.setCurPage(page_id);
    }

    /**
     * Empties all three per-page maps and wipes the board, so a following action list is applied
     * to a blank state.
     */
    public void reset() {
        imageMap.clear();
        operationMap.clear();
        textTagMap.clear();

        clearCurrentPage();
        touchImageView.reset();
        if (palette != null) {
            palette.resetState();
        }

        // This matches the palette's initial page set in initViews, so replays start on page 1.
        currentPage = 1;
    }

    @Override
    protected void onFullscreenClick() {
        super.onFullscreenClick();

        toggleFullScreen();
    }

    @Override
    protected void onStartClick() {
        super.onStartClick();

        if (listener != null) {
            listener.onStartPlay();
        }
    }

    @Override
    protected void onPlayPauseClick() {
        super.onPlayPauseClick();

        if (listener != null) {
            listener.onPlayPause();
        }
    }

    @Override
    public void seekTo(int progress) {
        super.seekTo(progress);

        if (listener != null) {
            listener.onSeek(progress);
        }
    }

    @Override
    public void showLoadingState() {
        super.showLoadingState();
        showPauseOverlay();
    }

    @Override
    protected void hideAllControls() {
        super.hideAllControls();
    }

    @Override
    public void showPausedControls() {
        super.showPausedControls();
        showPauseOverlay();
    }

    @Override
    public void showErrorState() {
        super.showErrorState();
        hidePauseOverlay();
    }

    @Override
    public void showPlayingControls() {
        super.showPlayingControls();
        hidePauseOverlay();
    }

    @Override
    public void showLivePlayingControls() {
        super.showLivePlayingControls();
        hidePauseOverlay();
    }

    @Override
    public void showStartLoading() {
        super.showStartLoading();
        hidePauseOverlay();
    }

    /**
     * Places a tag by margins in the text container, converting board coordinates to view
     * coordinates through the palette when one exists and using them as-is otherwise.
     */
    public void addTextTag(TextTagInfo tagInfo) {
        if (tagInfo != null && textContainer != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            if (palette == null) {
                params.leftMargin = (int)tagInfo.getX();
                params.topMargin = (int)tagInfo.getY();
            } else {
                params.leftMargin = (int)palette.toViewX(tagInfo.getX());
                params.topMargin = (int)palette.toViewY(tagInfo.getY());
            }
            textContainer.addView(createTextView(tagInfo), params);
        }
    }

    public void addTextTags(List<TextTagInfo> tagInfos) {
        if (tagInfos != null && !tagInfos.isEmpty()) {
            for (TextTagInfo tagInfo : tagInfos) {
                addTextTag(tagInfo);
            }
        }
    }

    private TextView createTextView(TextTagInfo tagInfo) {
        TextView tv = new JustifyTextView(activity);
        tv.setText(tagInfo.getText());
        tv.setTextColor(activity.getResources().getColor(R.color.black));

        // A size of zero or less keeps the TextView's default size; otherwise the size is
        // converted like an x coordinate and enlarged by 5%, e.g. a converted 20 px becomes 21 px.
        if (tagInfo.getSize() > 0 && palette != null) {
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    1.05f * palette.toViewX(tagInfo.getSize()));
        }
        return tv;
    }

    /**
     * Falls back to the raw value when there is no palette, matching addTextTag.
     */
    public double toScreenX(float x) {
        return palette == null ? x : palette.toViewX(x);
    }

    public double toScreenY(float y) {
        return palette == null ? y : palette.toViewY(y);
    }

    public void setCanDraw(boolean canDraw) {
        if (palette != null) {
            palette.setCanDraw(canDraw);
        }
    }

    public void refreshPalette() {
        if (palette != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    palette.redraw();
                }
            }, 200);
        }
    }

    /**
     * Applies actions in list order, which matters because a page's image or tags only show when a
     * change_page for it comes first or the page is already current.
     */
    public void applyActions(List<ReplayAction> actions) {
        if (actions != null && !actions.isEmpty()) {
            Logger.logError("ReplayUi size is " + actions.size());

            for (int i = 0; i < actions.size(); ++i) {
                ReplayAction action = actions.get(i);
                applyAction(action);
            }
        }
    }

    public void applyAction(ReplayAction action) {
        int page = action.getPage_id();
        // A paint for the current page and one for any other page go to different addPaints
        // overloads.
        if (TextUtils.equals("new_paint", action.getAction())) {
            List<PaintInfo> paintInfos = new ArrayList<>();
            PaintInfo info = new PaintInfo(action.getPaint(), action.getPaint_id());
            paintInfos.add(info);

            if (page == currentPage) {
                palette.addPaints(paintInfos, page);
            } else {
                palette.addPaints(page, paintInfos);
            }
        } else if (TextUtils.equals("change_page", action.getAction())) {
            // Switching pages redraws the palette, then restores that page's cached image with its
            // cached transform, or clears the image, then rebuilds its text tags.
            currentPage = page;

            setPage(page);
            palette.redraw();
            if (imageMap.get(page) != null) {
                // The cached operation is applied to a fresh object, so the stored operation is
                // not the one passed to loadImage.
                CoachImageOperation operation = new CoachImageOperation();
                operation.setOperation(operationMap.get(page));
                loadImage(imageMap.get(page), operation);
            } else {
                clearImage();
            }
            clearTextTags();
            addTextTags(textTagMap.get(page));
        } else if (TextUtils.equals("revert_paint", action.getAction())) {
            revertPaint("" + action.getPaint_id());
        } else if (TextUtils.equals("new_image", action.getAction())) {
            // The URL is cached even for other pages so a later change_page can show it.
            imageMap.put(page, action.getImgurl());
            if (currentPage == page) {
                CoachImageOperation operation = new CoachImageOperation();
                operation.setOperation(operationMap.get(page));
                loadImage(action.getImgurl(), operation);
            }
        } else if (TextUtils.equals("clean_page", action.getAction())) {
            // Only paint and text are cleared; the page's cached image and transform stay in their
            // maps.
            textTagMap.remove(page);
            if (currentPage == page) {
                clearCurrentPage();
            } else {
                clearPagePaint(page);
            }
        } else if (TextUtils.equals("new_text", action.getAction())) {
            // The tag list for a page is created on its first new_text action.
            List<TextTagInfo> textTagInfos = textTagMap.get(page);
            if (textTagInfos == null) {
                textTagInfos = new ArrayList<>();
                textTagMap.put(page, textTagInfos);
            }

            TextTagInfo tagInfo = new TextTagInfo();
            tagInfo.setDrawing_id(action.getDrawing_id());
            tagInfo.setPage_id(page);
            tagInfo.setX(action.getX());
            tagInfo.setY(action.getY());
            tagInfo.setText(action.getText());
            tagInfo.setSize(action.getSize());

            textTagInfos.add(tagInfo);

            if (currentPage == page) {
                addTextTag(tagInfo);
            }
        } else if (TextUtils.equals("relocate_image", action.getAction())) {
            // Wraps the angle into one turn, e.g. 450 becomes 90; Java's remainder keeps the sign,
            // so -90 stays -90.
            int degree = action.getDegree() % 360;
            // Translations are stored after conversion to view coordinates, so they reflect the
            // palette scale at the time the action is applied.
            double translateX = toScreenX((float) action.getTranslateX());
            double translateY = toScreenY((float) action.getTranslateY());
            double scale = action.getScale();

            //将数据给缓存起来
            CoachImageOperation imageOperation = operationMap.get(page);
            if (imageOperation == null) {
                imageOperation = new CoachImageOperation();
                operationMap.put(page, imageOperation);
            }
            imageOperation.setDegree(degree);
            imageOperation.setTranslateX(translateX);
            imageOperation.setTranslateY(translateY);
            imageOperation.setScale(scale);

            // A transform for a page without an image is only cached and is applied when an image
            // for that page later loads.
            if (currentPage == page && imageMap.get(currentPage) != null) {
                loadImage(imageMap.get(currentPage), imageOperation);
            }
        }
    }

    /**
     * Removes every pending delayed runnable so none runs after the view is gone, then drops the
     * handler.
     */
    public void release() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    /**
     * Empty hook called on palette taps, for subclasses to override.
     */
    public void onPaletteTap() {

    }

    /**
     * Empty hook called once from initViews after the palette and pager are set up.
     */
    public void onViewsInitialized() {

    }

    public void clearCurrentPage() {
        if (palette != null) {
            palette.clearCurrentPage();
        }

        clearTextTags();
    }

    public void clearPagePaint(int page_id) {
        if (palette != null) {
            palette.clearPage(page_id);
        }
    }

    public void clearTextTags() {
        if (textContainer != null) {
            textContainer.removeAllViews();
        }
    }

    /**
     * Rebuilds the board from scratch by resetting and replaying the whole list; because reset
     * sets currentPage back to 1, pages are tracked correctly only if the list starts from the
     * beginning of the session.
     */
    public void resetAndApply(List<ReplayAction> actions) {
        reset();

        if (actions != null && !actions.isEmpty()) {
            Logger.logError("回退");

            for (int i = 0; i < actions.size(); ++i) {
                ReplayAction action = actions.get(i);
                applyAction(action);
            }
        }
    }

    class RecommendPagerAdapter extends FragmentPagerAdapter {

        public RecommendPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // One teacher page plus one page for every two courses, rounded up; e.g. 5 courses
            // give 5/2 + 1 + 1 = 4 pages, 4 courses give 3.
            return teacherFragment != null ? courseList.size() / 2 + 1 + (courseList.size() % 2 == 1 ? 1 : 0) : 0;
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 is always the teacher fragment; each later position builds a new course
            // fragment from its index and the shared course list.
            if (position == 0) {
                return teacherFragment;
            } else {
                return RecommendCourseFragment.newInstance(position, courseList);
            }
        }
    }
}
