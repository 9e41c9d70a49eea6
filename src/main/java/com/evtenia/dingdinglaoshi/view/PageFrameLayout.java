/*
 * Shows a book page image scaled to the view's width, with a frame over each exam region that
 * shows its recording state and offers record, playback, recommend and share actions. setData
 * stores the page size, clears every child and re-adds the page image, then buildFrames inflates
 * one frame per exam with valid corner coordinates. Each frame is sized from its page-unit
 * rectangle times the scale that onMeasure derives from the measured width, and onLayout places it
 * at those scaled coordinates. frameViews, framePoints and frameExams are parallel lists indexed
 * the same way. Frame taps only call OnFrameListener; nothing in the view changes state on a tap.
 */
package com.evtenia.dingdinglaoshi.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.velmenex.imagesharelib.ImageLoader;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.bean.BookPageInfo;
import com.evtenia.dingdinglaoshi.bean.ExamInfo;
import com.evtenia.dingdinglaoshi.bean.FourPoint;
import com.evtenia.dingdinglaoshi.utils.DateUtils;
import com.evtenia.dingdinglaoshi.utils.Logger;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;

import java.util.ArrayList;
import java.util.List;

public class PageFrameLayout extends FrameLayout {
    private int pageWidth;
    private int pageHeight;
    /**
     * View pixels per page unit. It is 1 until a measure pass with a positive width and height
     * sets it.
     */
    private float scale = 1.0f;
    /**
     * The scale that resizeFrames last applied; 0 makes the first real scale always differ.
     */
    private float lastScale = 0.0f;
    private Context context;
    private ImageView pageImage;
    private int measuredWidth;
    private int measuredHeight;
    private List<View> frameViews = new ArrayList<>();
    /**
     * All exams of the current page, including those without a frame; frameExams holds only the
     * framed ones.
     */
    private List<ExamInfo> exams = new ArrayList<>();
    private List<ExamInfo> frameExams = new ArrayList<>();
    /**
     * Page-unit rectangle of each frame, at the same index as frameViews.
     */
    private List<FourPoint> framePoints = new ArrayList<>();
    private OnFrameListener listener;

    public PageFrameLayout(@NonNull Context context) {
        super(context);
        init(context);
    }

    public PageFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PageFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @RequiresApi(api = 21)
    public PageFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        this.pageImage = new ImageView(context);
        this.pageImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // pageImage is added before any data, with height 0 because pageHeight is still 0.
        addPageImage();
    }

    private void addPageImage() {
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.height = (int) (pageHeight * scale);
        addView(pageImage, layoutParams);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // After super measures the children, applyScale may change their params; requestLayout
        // inside it makes the next pass use the new sizes.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measuredWidth = getMeasuredWidth();
        measuredHeight = getMeasuredHeight();
        applyScale();
    }

    private void applyScale() {
        if (measuredWidth > 0 && measuredHeight > 0) {
            // Scale fits the page width, e.g. measured 720 over pageWidth 1440 gives 0.5; the
            // image height is then pageHeight * 0.5.
            scale = measuredWidth * 1f / this.pageWidth;
            Logger.logError("TAG", "scale = "+ scale);
            ViewGroup.LayoutParams layoutParams = pageImage.getLayoutParams();
            layoutParams.height = (int) (pageHeight * scale);
            resizeFrames();
            invalidate();
            requestLayout();
        }
    }

    private void resizeFrames() {
        // The loop runs only when there are frames and the scale has changed, so repeated measure
        // passes at the same width don't rewrite the params.
        if (!frameViews.isEmpty() && lastScale != scale) {
            lastScale = scale;
            int size = frameViews.size();
            for (int i  = 0; i < size; i++) {
                View view = frameViews.get(i);
                FourPoint fourPoint = framePoints.get(i);
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.width = (int) ((fourPoint.getRight() - fourPoint.getLeft()) * scale);
                layoutParams.height = (int) ((fourPoint.getBottom() - fourPoint.getTop()) * scale);
            }
        }

    }

    public void setData(BookPageInfo bookPageInfo, boolean isNight) {
        // Null data leaves the current page and frames unchanged.
        if (bookPageInfo == null) {
            return;
        }

        this.pageWidth = bookPageInfo.getWidth();
        this.pageHeight = bookPageInfo.getHeight();
        // Updates the scale for the new page width before the frames are rebuilt, so buildFrames
        // sizes them with it when a measured size exists.
        applyScale();
        frameViews.clear();
        exams.clear();
        frameExams.clear();
        framePoints.clear();
        // This removes pageImage too; it is re-added below as the first child, under the frames.
        removeAllViews();

        // Clearing the bitmap keeps the previous page from showing while the new one loads.
        pageImage.setImageBitmap(null);
        addPageImage();
        ImageLoader.getInstance().loadWithTransform(context, bookPageInfo.getImgurl(), this.pageImage, isNight);
        if (bookPageInfo.getExam_list() != null) {
            exams.addAll(bookPageInfo.getExam_list());
        }

        // Build the frames.
        buildFrames();

    }

    /**
     * Skips exams whose corner lists have fewer than two values. Each remaining exam gets a fresh
     * frame, so any view not set here keeps the inflated layout's default. Each frame is added to
     * the three parallel lists in the same order.
     */
    private void buildFrames() {
        for(final ExamInfo info : exams) {
            List<Integer> upleft = info.getUpleft();
            if (upleft == null || upleft.size() < 2) {
                continue;
            }

            List<Integer> downright = info.getDownright();
            if (downright == null || downright.size() < 2) {
                continue;
            }

            if (info.getCrosspage() == 1) {
                // Cross-page bottoms are moved into the band below the page: pageHeight 1600 and y
                // 300 give 1900. The exam's own list is changed, and a second pass on a
                // non-negative y gives the same result. pageHeight must be non-zero here.
                downright.set(1, (downright.get(1) % pageHeight) + pageHeight);
            }

            final FourPoint point = new FourPoint(upleft.get(0),
                    upleft.get(1),
                    downright.get(0),
                    downright.get(1));
            framePoints.add(point);

            // Inflated against this view for its params but not attached; addView below attaches
            // it with a computed size.
            final View view = LayoutInflater.from(context).inflate(R.layout.item_book_page_frame, this, false);
            View root = view.findViewById(R.id.ll_root);
            View top = view.findViewById(R.id.ll_top);
            TextView tvLeft = (TextView) view.findViewById(R.id.tv_left);
            TextView tvCenter = (TextView) view.findViewById(R.id.tv_center);
            TextView tvRight = (TextView) view.findViewById(R.id.tv_right);
            final View empty = view.findViewById(R.id.view);
            TextView tvRecommend = (TextView) view.findViewById(R.id.tv_recommend);
            TextView tvShare = (TextView) view.findViewById(R.id.tv_share);
            if (info.getHas_record() == 1) {
                // Recorded state: the label shows the duration from length * 1000, and playback,
                // re-record and share are offered.
                tvLeft.setText("已录制 " + DateUtils.formatDuration(info.getLength() * 1000));
                tvCenter.setText("回放");
                tvRight.setText("重新录制");
                tvShare.setText("分享");
                tvShare.setVisibility(VISIBLE);
                // Re-record and recommend show only when the current user id equals the exam's
                // uploader. TextUtils.equals allows null on either side.
                if (TextUtils.equals(UserPrefs.getInstance().getUserId(), info.getUploader())) {
                    tvRight.setVisibility(View.VISIBLE);
                    tvRecommend.setVisibility(View.VISIBLE);
                } else {
                    tvRight.setVisibility(View.GONE);
                    tvRecommend.setVisibility(View.GONE);
                }

                root.setBackgroundResource(R.drawable.shape_page_frame_green);
                top.setBackgroundColor(context.getResources().getColor(R.color.page_frame_green));
                tvCenter.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onPlayback(info);
                        }
                    }
                });
            } else {
                // Unrecorded state: no playback or share, and tvRight offers a first recording.
                tvLeft.setText("未录制 ");
                tvCenter.setVisibility(GONE);
                tvRight.setText("开始录制");
                tvRecommend.setVisibility(GONE);
                tvShare.setVisibility(GONE);
                root.setBackgroundResource(R.drawable.shape_page_frame_gray);
                top.setBackgroundColor(context.getResources().getColor(R.color.page_frame_gray));
            }

            // Cross-page frames are made transparent whatever their recording state.
            if (info.getCrosspage() == 1) {
                root.setBackgroundResource(R.drawable.shape_page_frame_transparent);
                top.setBackgroundColor(context.getResources().getColor(R.color.transparent));
            }

            empty.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onExamEmptyClick(info);
                    }
                }
            });

            // The same onRecord callback serves a first recording and a re-recording; only the
            // button text differs.
            tvRight.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onRecord(info);
                    }
                }
            });

            tvRecommend.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onRecommend(info);
                    }
                }
            });

            tvShare.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onShare(info);
                    }
                }
            });

            // Only the size is set here; onLayout sets the position from the same rectangle.
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.width = (int) ((point.getRight() - point.getLeft()) * scale);
            layoutParams.height = (int) ((point.getBottom() - point.getTop()) * scale);
            addView(view, layoutParams);
            frameViews.add(view);
            frameExams.add(info);
        }

        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int size = frameViews.size();
        for (int i  = 0; i < size; i++) {
            View view = frameViews.get(i);
            FourPoint fourPoint = framePoints.get(i);
            // Overrides where super put each frame. E.g. scale 0.5 with rectangle
            // (40,60)-(240,160) gives layout(20,30,120,80).
            view.layout((int) (fourPoint.getLeft() * scale),
                    (int) (fourPoint.getTop() * scale),
                    (int) (fourPoint.getRight() * scale),
                    (int) (fourPoint.getBottom() * scale));
        }
    }

    public void setListener(OnFrameListener listener) {
        this.listener = listener;
    }

    /**
     * Only the first cross-page frame changes: green or gray from its recording state, and white
     * text on all three labels.
     */
    public void highlightCrossPageFrame() {
        int i = -1;
        int size = frameExams.size();
        for(int j = 0; j < size; j++) {
            if (frameExams.get(j).getCrosspage() == 1) {
                i = j;
                break;
            }
        }
        if (i != -1) {
            View view = frameViews.get(i);
            View root = view.findViewById(R.id.ll_root);
            View top = view.findViewById(R.id.ll_top);
            if (frameExams.get(i).getHas_record() == 1) {
                root.setBackgroundResource(R.drawable.shape_page_frame_green);
                top.setBackgroundColor(context.getResources().getColor(R.color.page_frame_green));
            } else {
                root.setBackgroundResource(R.drawable.shape_page_frame_gray);
                top.setBackgroundColor(context.getResources().getColor(R.color.page_frame_gray));
            }

            TextView tvLeft = (TextView) view.findViewById(R.id.tv_left);
            TextView tvCenter = (TextView) view.findViewById(R.id.tv_center);
            TextView tvRight = (TextView) view.findViewById(R.id.tv_right);
            tvLeft.setTextColor(getResources().getColor(R.color.white));
            tvCenter.setTextColor(getResources().getColor(R.color.white));
            tvRight.setTextColor(getResources().getColor(R.color.white));
        }
    }

    /**
     * Only the first cross-page frame is dimmed: transparent border, top strip and text on all
     * three labels.
     */
    public void dimCrossPageFrame() {
        int i = -1;
        int size = frameExams.size();
        for(int j = 0; j < size; j++) {
            if (frameExams.get(j).getCrosspage() == 1) {
                i = j;
                break;
            }
        }
        if (i != -1) {
            View view = frameViews.get(i);
            View root = view.findViewById(R.id.ll_root);
            final View top = view.findViewById(R.id.ll_top);
            root.setBackgroundResource(R.drawable.shape_page_frame_transparent);
            top.setBackgroundColor(context.getResources().getColor(R.color.transparent));

            TextView tvLeft = (TextView) view.findViewById(R.id.tv_left);
            TextView tvCenter = (TextView) view.findViewById(R.id.tv_center);
            TextView tvRight = (TextView) view.findViewById(R.id.tv_right);
            tvLeft.setTextColor(getResources().getColor(R.color.transparent));
            tvCenter.setTextColor(getResources().getColor(R.color.transparent));
            tvRight.setTextColor(getResources().getColor(R.color.transparent));
        }
    }

    /**
     * All callbacks come from taps inside a frame and carry that frame's exam. onPlayback fires
     * only for recorded exams, because only they get a tvCenter listener.
     */
    public interface OnFrameListener {
        void onRecord(ExamInfo info);
        void onPlayback(ExamInfo info);
        void onExamEmptyClick(ExamInfo info);

        void onRecommend(ExamInfo info);
        void onShare(ExamInfo examInfo);
    }
}
