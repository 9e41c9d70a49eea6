/*
 * Shows one page image stretched to the view's width and lays a tappable box over it for each exam
 * whose corner coordinates are given in page pixels. setData stores the page size, rebuilds all
 * children and inflates one frame per usable exam. onMeasure recomputes scale as measured width
 * over page width and resizes the image and the frames. onLayout then moves each frame to its page
 * rectangle multiplied by scale. frameViews, fourPoints and frameInfos are filled together, so
 * index i in each refers to the same exam; updateFrameSizes, onLayout and the cross-page methods
 * rely on that.
 */
package com.evtenia.dingdinglaoshi.view;

import android.content.Context;
import android.os.Build;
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

import com.velmenex.imagesharelib.ImageLoader;
import com.velmenex.imagesharelib.ImagePagerActivity;
import com.velmenex.imagesharelib.ImagePagerSplicingActivity;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.bean.BaseImageInfo;
import com.evtenia.dingdinglaoshi.bean.BookPageInfo;
import com.evtenia.dingdinglaoshi.bean.ExamInfo;
import com.evtenia.dingdinglaoshi.bean.FourPoint;
import com.evtenia.dingdinglaoshi.utils.DateUtils;
import com.evtenia.dingdinglaoshi.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 作业图片试卷布局
 */
public class HomeWorkFrameLayout extends FrameLayout {

    /**************************************************
     * 属性
     **************************************************/
    private Context context;
    /**
     * Added as a child with height pageHeight * scale, so the image area matches the page
     * stretched to the view's width.
     */
    private ImageView pageImage;
    /**
     * Page size in page pixels from BookPageInfo; both stay 0 until setData runs.
     */
    private int pageWidth;
    private int pageHeight;
    /**
     * Size taken in onMeasure; updateScale does nothing while either is 0, that is, before the
     * first measure pass.
     */
    private int measuredWidth;
    private int measuredHeight;
    /**
     * For example, a 720-wide page in a 1080-pixel-wide view gives 1.5.
     */
    private float scale = 1; // 布局缩放比例
    /**
     * Scale the frames were last resized for; it starts at 0, so the first updateFrameSizes call
     * with frames present always resizes them.
     */
    private float lastScale = 0;
    private List<View> frameViews = new ArrayList<>(); // 所有作业框
    /**
     * Raw exam list of the current page, including exams that are later skipped for missing
     * coordinates.
     */
    private List<ExamInfo> examInfos = new ArrayList<>();
    /**
     * Only the exams that actually got a frame, kept parallel to frameViews and fourPoints.
     */
    private List<ExamInfo> frameInfos = new ArrayList<>();
    private List<FourPoint> fourPoints = new ArrayList<>();
    /**
     * Exam ids in the order passed to setData; an exam's position here gives its question number.
     */
    private List<Integer> counts = new ArrayList<>();
    private PageFrameListener listener;

    /***************************************************
     * interface
     **************************************************/
    public interface PageFrameListener {

    }

    /***************************************************
     * 构造器
     **************************************************/

    public HomeWorkFrameLayout(@NonNull Context context) {
        super(context);
        init(context);
    }

    public HomeWorkFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HomeWorkFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public HomeWorkFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Every constructor ends here; the image is added at once with height 0 because pageHeight is
     * still 0.
     */
    private void init(Context context) {
        this.context = context;
        pageImage = new ImageView(context);
        pageImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        initPageImage();
    }

    /**
     * 初始化试卷图片
     */
    private void initPageImage() {
        // FrameLayout params make the image span the width; the WRAP_CONTENT height is replaced
        // right away by the scaled page height.
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                , ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.height = (int) (pageHeight * scale);
        // Also called again from setData, because removeAllViews there detaches the image too.
        HomeWorkFrameLayout.this.addView(pageImage, layoutParams);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size can only be read after super.onMeasure has set it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measuredWidth = getMeasuredWidth();
        measuredHeight = getMeasuredHeight();
        // Runs on every measure pass, so scale follows width changes.
        updateScale();
    }

    /**
     * 设置缩放比例（按宽度拉伸）
     */
    private void updateScale() {
        // Skipped until the view is measured; until then scale keeps its last value, which starts
        // at 1.
        if (measuredWidth > 0 && measuredHeight > 0) {
            // Fit-to-width factor: a measured width of 1080 and a pageWidth of 720 give 1.5.
            scale = measuredWidth * 1.0f / pageWidth;
            Logger.logError("TAG", "scale = " + scale);
            // Edits the image's existing params in place, and the requestLayout below applies the
            // new height; for example, a pageHeight of 1000 at scale 1.5 becomes 1500.
            ViewGroup.LayoutParams layoutParams = pageImage.getLayoutParams();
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
        // Runs only when frames exist and scale differs from the last resize, so repeated measures
        // at the same width leave the params alone.
        if (!frameViews.isEmpty() && lastScale != scale) {
            lastScale = scale;
            int size = frameViews.size();
            View view;
            FourPoint fourPoint;
            ViewGroup.LayoutParams layoutParams;
            for (int i = 0; i < size; i++) {
                view = frameViews.get(i);
                fourPoint = fourPoints.get(i);
                layoutParams = view.getLayoutParams();
                // Frame size is the page rectangle's size times scale: 200 x 100 page pixels at
                // 1.5 become 300 x 150. Position is left to onLayout.
                layoutParams.width = (int) ((fourPoint.getRight() - fourPoint.getLeft()) * scale);
                layoutParams.height = (int) ((fourPoint.getBottom() - fourPoint.getTop()) * scale);
            }
        }
    }

    /**
     * 设置数据
     */
    public void setData(BookPageInfo pageInfo, List<Integer> ids, boolean isDing) {
        if (pageInfo != null) {
            // The page size is set before updateScale so that the frames built below use the new
            // scale.
            pageWidth = pageInfo.getWidth();
            pageHeight = pageInfo.getHeight();
            updateScale();
            // All parallel lists are reset together, so their indices stay aligned for the new
            // page.
            frameViews.clear();
            examInfos.clear();
            frameInfos.clear();
            fourPoints.clear();
            counts.clear();
            // Removes the old frames and the page image; initPageImage re-adds the image with the
            // new height.
            removeAllViews();
            // Clears the previous page's bitmap so that it is not shown while the new one loads.
            pageImage.setImageBitmap(null);
            initPageImage();
            ImageLoader.getInstance().loadWithTransform(context, pageInfo.getImgurl(), pageImage, isDing);
            if (pageInfo.getExam_list() != null)
                examInfos.addAll(pageInfo.getExam_list());
            if (ids != null)
                counts.addAll(ids);
            // Frames are built after counts is filled, because their labels look up ids in it.
            addExamFrames();
        }
    }

    /**
     * 添加作业框
     */
    private void addExamFrames() {
        // An exam without at least two values in both upleft and downright gets no frame and no
        // entry in fourPoints or frameInfos.
        for (final ExamInfo info : examInfos) {
            List<Integer> upleft = info.getUpleft();
            if (upleft == null || upleft.size() < 2)
                continue;
            List<Integer> downright = info.getDownright();
            if (downright == null || downright.size() < 2)
                continue;
            if (info.getCrosspage() == 1) // 若跨页，纵坐标换算到下一页范围内
                downright.set(1, downright.get(1) % pageHeight + pageHeight);
            FourPoint fourPoint = new FourPoint(upleft.get(0), upleft.get(1)
                    , downright.get(0), downright.get(1));
            // Appended together with frameViews and frameInfos below, so index i stays aligned
            // across the lists.
            fourPoints.add(fourPoint);
            // Inflated against this view so it gets layout params, but not attached; addView
            // attaches it below.
            View view = LayoutInflater.from(context).inflate(R.layout.item_book_page_frame, this, false);
            View root = view.findViewById(R.id.ll_root);
            View top = view.findViewById(R.id.ll_top);
            TextView leftText = (TextView) view.findViewById(R.id.tv_left);
            TextView centerText = (TextView) view.findViewById(R.id.tv_center);
            TextView rightText = (TextView) view.findViewById(R.id.tv_right);
            View viewEmpty = view.findViewById(R.id.view);
            // The question number is the id's position in counts plus 1; an id missing from counts
            // gives index -1 and the label number 0.
            int index = counts.indexOf(new Integer(info.getId()));
            leftText.setText("作业 第" + (index + 1) + "题");
            centerText.setVisibility(GONE);
            rightText.setVisibility(GONE);
            // A recorded exam shows length times 1000, formatted by DateUtils.formatDuration, on a
            // green frame; any other exam gets a gray frame.
            if (info.getHas_record() == 1) {
                rightText.setText(DateUtils.formatDuration(info.getLength() * 1000));
                rightText.setVisibility(VISIBLE);
                root.setBackgroundResource(R.drawable.shape_page_frame_green);
                top.setBackgroundColor(context.getResources().getColor(R.color.page_frame_green));
            } else {
                rightText.setVisibility(GONE);
                root.setBackgroundResource(R.drawable.shape_page_frame_gray);
                top.setBackgroundColor(context.getResources().getColor(R.color.page_frame_gray));
            }
            // A cross-page frame starts with a transparent background and top bar, overriding the
            // color chosen above; its text color is not changed here. highlightCrossPage and
            // dimCrossPage toggle this later.
            if (info.getCrosspage() == 1) { // 若跨页
                root.setBackgroundResource(R.drawable.shape_page_frame_transparent);
                top.setBackgroundColor(context.getResources().getColor(R.color.transparent));
            }
            // A tap on the inner view opens the exam's images. With two or more images, the
            // splicing pager gets the full-size URLs of the first and second. With one, the plain
            // pager gets its small and full-size URLs.
            viewEmpty.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (info != null) {
                        List<BaseImageInfo> list = info.getImage();
                        if (list != null && !list.isEmpty()) {
                            String bigUrl = list.get(0).getImgurl();
                            String smallUrl = list.get(0).getImgsmallurl();
                            if (list.size() > 1) {
                                String extra = list.get(1).getImgurl();
                                ImagePagerSplicingActivity.start(context, new String[]{bigUrl}, new String[]{extra}, true);
                            } else {
                                ImagePagerActivity.start(context, new String[]{smallUrl}, new String[]{bigUrl}, true);
                            }
                        }
                    }
                }
            });
            // Plain ViewGroup params, which addView converts for FrameLayout; only width and
            // height matter, since onLayout sets the position.
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                    , ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.width = (int) ((fourPoint.getRight() - fourPoint.getLeft()) * scale);
            layoutParams.height = (int) ((fourPoint.getBottom() - fourPoint.getTop()) * scale);
            addView(view, layoutParams);
            frameViews.add(view);
            frameInfos.add(info);
        }
        // Frames have no position until the next layout pass runs onLayout.
        requestLayout();
    }

    /**
     * 设置作业框的位置
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // FrameLayout first places the children by its own rules; the loop then overrides that,
        // moving each frame to its scaled page rectangle.
        super.onLayout(changed, left, top, right, bottom);
        View view;
        FourPoint fourPoint;
        int size = frameViews.size();
        for (int i = 0; i < size; i++) { // 改变作业框的位置
            view = frameViews.get(i);
            fourPoint = fourPoints.get(i);
            // Example: scale 1.5 and rectangle (100, 200, 300, 400) give bounds (150, 300, 450,
            // 600). A cross-page frame's bottom lies below pageHeight * scale.
            view.layout((int) (fourPoint.getLeft() * scale), (int) (fourPoint.getTop() * scale)
                    , (int) (fourPoint.getRight() * scale), (int) (fourPoint.getBottom() * scale));
        }
    }

    /***************************************************
     * 公共方法
     **************************************************/

    /**
     * 高亮跨页区域
     */
    public void highlightCrossPage() {
        // Only the first cross-page frame is handled; its index in frameInfos is also its index in
        // frameViews.
        int crossIndex = -1; // 是否存在跨页item
        int size = frameInfos.size();
        for (int i = 0; i < size; i++) {
            if (frameInfos.get(i).getCrosspage() == 1) {
                crossIndex = i;
                break;
            }
        }
        if (crossIndex != -1) {
            View view = frameViews.get(crossIndex);
            View root = view.findViewById(R.id.ll_root);
            View top = view.findViewById(R.id.ll_top);
            TextView leftText = (TextView) view.findViewById(R.id.tv_left);
            TextView centerText = (TextView) view.findViewById(R.id.tv_center);
            TextView rightText = (TextView) view.findViewById(R.id.tv_right);
            // White text over the restored green or gray background makes the frame show again.
            leftText.setTextColor(getResources().getColor(R.color.white));
            centerText.setTextColor(getResources().getColor(R.color.white));
            rightText.setTextColor(getResources().getColor(R.color.white));
            if (frameInfos.get(crossIndex).getHas_record() == 1) {
                root.setBackgroundResource(R.drawable.shape_page_frame_green);
                top.setBackgroundColor(context.getResources().getColor(R.color.page_frame_green));
            } else {
                root.setBackgroundResource(R.drawable.shape_page_frame_gray);
                top.setBackgroundColor(context.getResources().getColor(R.color.page_frame_gray));
            }
        }
    }

    /**
     * 透明化跨页区域
     */
    public void dimCrossPage() {
        // Same search as in highlightCrossPage, so only the first cross-page frame is affected.
        int crossIndex = -1; // 是否存在跨页item
        for (int i = 0, size = frameInfos.size(); i < size; i++) {
            if (frameInfos.get(i).getCrosspage() == 1) {
                crossIndex = i;
                break;
            }
        }
        if (crossIndex != -1) {
            View crossView = frameViews.get(crossIndex);
            View viewRoot = crossView.findViewById(R.id.ll_root);
            View viewTop = crossView.findViewById(R.id.ll_top);
            // A transparent background and text hide the frame while it stays in place with its
            // click listener.
            viewRoot.setBackgroundResource(R.drawable.shape_page_frame_transparent);
            viewTop.setBackgroundColor(context.getResources().getColor(R.color.transparent));
            TextView leftText = (TextView) crossView.findViewById(R.id.tv_left);
            TextView centerText = (TextView) crossView.findViewById(R.id.tv_center);
            TextView rightText = (TextView) crossView.findViewById(R.id.tv_right);
            leftText.setTextColor(getResources().getColor(R.color.transparent));
            centerText.setTextColor(getResources().getColor(R.color.transparent));
            rightText.setTextColor(getResources().getColor(R.color.transparent));
        }
    }

    /**
     * Only stores the listener; PageFrameListener declares no methods.
     */
    public void setListener(PageFrameListener listener) {
        this.listener = listener;
    }

}
