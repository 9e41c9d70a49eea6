/*
 * Shows a page image stretched to the view's width with a tappable box for each exam, placing the
 * boxes by FrameLayout margins rather than in onLayout. The page image stays as child 0. setData
 * removes only the children after it, loads the bitmap through Glide and inflates one
 * margin-positioned frame per exam with usable coordinates. onMeasure computes scale as measured
 * width over page width. updateFrameSizes rescales each frame's size and margins and sets this
 * view's own height to the scaled page height. frameViews and fourPoints are filled together, so
 * index i in both refers to the same exam.
 */
package com.evtenia.dingdinglaoshi.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.velmenex.imagesharelib.ImagePagerActivity;
import com.velmenex.imagesharelib.ImageLoader;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.bean.BaseImageInfo;
import com.evtenia.dingdinglaoshi.bean.BookPageInfo;
import com.evtenia.dingdinglaoshi.bean.ExamInfo;
import com.evtenia.dingdinglaoshi.bean.FourPoint;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 作业图片试卷布局
 */
public class HomeWorkFrameLayoutTest extends FrameLayout {

    /**************************************************
     * 属性
     **************************************************/
    private Context context;
    /**
     * Kept at child index 0, so the removeViews call in setData leaves it in place.
     */
    private ImageView pageImage;
    /**
     * Page size in page pixels from BookPageInfo; both stay 0 until setData runs.
     */
    private int pageWidth;
    private int pageHeight;
    private int measuredWidth;
    private int measuredHeight;
    private float scale = 1; // 布局缩放比例
    /**
     * Scale the frames were last resized for; it starts at 0, so the first resize with frames
     * present always runs.
     */
    private float lastScale = 0;
    private List<View> frameViews = new ArrayList<>(); // 所有作业框
    private List<ExamInfo> examInfos = new ArrayList<>();
    private List<FourPoint> fourPoints = new ArrayList<>();
    /**
     * Distance from a cross-page frame's bottom to the page bottom: a pageHeight of 1000 and a
     * bottom of 850 give 150. It is assigned only in addExamFrames, so it keeps the value of the
     * last cross-page exam processed.
     */
    private int crossPageOffset = 0; // 跨页偏移量
    private PageFrameListener listener;

    /***************************************************
     * interface
     **************************************************/
    public interface PageFrameListener {

    }

    /***************************************************
     * 构造器
     **************************************************/

    public HomeWorkFrameLayoutTest(@NonNull Context context) {
        super(context);
        initView(context);
    }

    public HomeWorkFrameLayoutTest(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        // Children may draw outside this view's bounds, so a frame reaching past the page height
        // is not cut off.
        HomeWorkFrameLayoutTest.this.setClipChildren(false);
        pageImage = new ImageView(context);
        pageImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        initPageImage();
    }

    public HomeWorkFrameLayoutTest(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public HomeWorkFrameLayoutTest(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    /**
     * 初始化试卷图片
     */
    private void initPageImage() {
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                , ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.height = (int) (pageHeight * scale);
        // Index 0 keeps the image beneath every frame added later.
        HomeWorkFrameLayoutTest.this.addView(pageImage, 0, layoutParams);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measuredWidth = getMeasuredWidth();
        measuredHeight = getMeasuredHeight();
        updateScale();
    }

    /**
     * 设置缩放比例（按宽度拉伸）
     */
    private void updateScale() {
        if (measuredWidth > 0 && measuredHeight > 0) {
            // Example: a measured width of 1080 over a pageWidth of 720 gives 1.5.
            scale = measuredWidth * 1.0f / pageWidth;
            Logger.logError("TAG", "scale = " + scale);
            ViewGroup.LayoutParams layoutParams = pageImage.getLayoutParams();
            // The existing params are edited in place; the requestLayout below applies the new
            // height.
            layoutParams.height = (int) (pageHeight * scale);
            updateFrameSizes();
            invalidate();
            requestLayout();
        }
    }

    /**
     * 更新四点框的大小
     */
    private void updateFrameSizes() {
        // Runs only when frames exist and scale has changed since the last resize.
        if (!frameViews.isEmpty() && lastScale != scale) {
            lastScale = scale;
            int size = frameViews.size();
            View view;
            FourPoint fourPoint;
            LayoutParams layoutParams;
            for (int i = 0; i < size; i++) {
                view = frameViews.get(i);
                fourPoint = fourPoints.get(i);
                layoutParams = (LayoutParams) view.getLayoutParams();
                layoutParams.width = (int) ((fourPoint.getRight() - fourPoint.getLeft()) * scale);
                layoutParams.height = (int) ((fourPoint.getBottom() - fourPoint.getTop()) * scale);
                // Frames are placed by margins: a left of 100 and a top of 200 at scale 1.5 become
                // margins of 150 and 300.
                layoutParams.leftMargin = (int) (fourPoint.getLeft() * scale);
                layoutParams.topMargin = (int) (fourPoint.getTop() * scale);
            }
            // This view's own height follows the scaled page, so the parent gives it room for the
            // whole page.
            getLayoutParams().height = (int) (pageHeight * scale);
            // Logs the height five seconds later, after layout has applied the change; new
            // Handler() posts to the calling thread's looper.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Logger.logError("height = " + getHeight());
                }
            }, 5000);

        }
    }

    /**
     * 设置数据
     */
    public void setData(BookPageInfo pageInfo) {
        if (pageInfo != null) {
            pageWidth = pageInfo.getWidth();
            pageHeight = pageInfo.getHeight();
            // The page size is set first, so the frames built below use the new scale.
            updateScale();
            frameViews.clear();
            examInfos.clear();
            fourPoints.clear();
            // Keeps child 0, the page image, and removes every old frame.
            if (getChildCount() > 1) {
                removeViews(1, getChildCount() - 1);
            }
            pageImage.setImageBitmap(null);
            // Loads the decoded URL as a bitmap without animation; the SimpleTarget puts it into
            // pageImage when ready, so the image can arrive after the frames are shown.
            ImageLoader.getInstance().getRequestManager(context).load(ApiUrls.decodeUrl(pageInfo.getImgurl())).asBitmap()
                    .dontAnimate().into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    pageImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    pageImage.setImageBitmap(resource);
                }
            });
            if (pageInfo.getExam_list() != null) {
                examInfos.addAll(pageInfo.getExam_list());
            }
            addExamFrames();
        }
    }

    /**
     * 添加作业框
     */
    private void addExamFrames() {
        // Counts only the frames actually added, because a skipped exam never reaches count++; the
        // labels run 1, 2, 3 without gaps.
        int count = 1;
        for (final ExamInfo info : examInfos) {
            List<Integer> upleft = info.getUpleft();
            if (upleft == null || upleft.size() < 2)
                continue;
            List<Integer> downright = info.getDownright();
            if (downright == null || downright.size() < 2)
                continue;
            FourPoint fourPoint = new FourPoint(upleft.get(0), upleft.get(1)
                    , downright.get(0), downright.get(1));
            // For a cross-page exam, stores how far its bottom sits above the page bottom.
            if (info.getCrosspage() == 1) {
                crossPageOffset = pageHeight - fourPoint.getBottom();
            }
            fourPoints.add(fourPoint);
            View view = LayoutInflater.from(context).inflate(R.layout.item_book_page_frame, this, false);
            View root = view.findViewById(R.id.ll_root);
            View top = view.findViewById(R.id.ll_top);
            TextView leftText = (TextView) view.findViewById(R.id.tv_left);
            TextView centerText = (TextView) view.findViewById(R.id.tv_center);
            TextView rightText = (TextView) view.findViewById(R.id.tv_right);
            View viewEmpty = view.findViewById(R.id.view);
            leftText.setText("作业 第" + count + "题");
            centerText.setVisibility(GONE);
            rightText.setVisibility(GONE);
            // Every frame is drawn green here, whatever the exam's record state.
            root.setBackgroundResource(R.drawable.shape_page_frame_green);
            top.setBackgroundColor(context.getResources().getColor(R.color.page_frame_green));
            // A tap opens the pager with the first image's small and full-size URLs; an exam
            // without images does nothing.
            viewEmpty.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (info != null) {
                        List<BaseImageInfo> list = info.getImage();
                        if (list != null && !list.isEmpty()) {
                            ImagePagerActivity.start(context, new String[]{list.get(0).getImgsmallurl()}
                                    , new String[]{list.get(0).getImgurl()}, true);
                        }
                    }
                }
            });
            // FrameLayout params are needed for the margins to take effect.
            LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                    , ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.width = (int) ((fourPoint.getRight() - fourPoint.getLeft()) * scale);
            layoutParams.height = (int) ((fourPoint.getBottom() - fourPoint.getTop()) * scale);
            layoutParams.leftMargin = (int) (fourPoint.getLeft() * scale);
            layoutParams.topMargin = (int) (fourPoint.getTop() * scale);
            addView(view, layoutParams);
            frameViews.add(view);
            count++;
        }
        // Asks for a new layout pass so the added frames are measured and placed.
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Only FrameLayout's own layout runs here; the margins already position the frames.
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Only stores the listener; PageFrameListener declares no methods.
     */
    public void setListener(PageFrameListener listener) {
        this.listener = listener;
    }

}
