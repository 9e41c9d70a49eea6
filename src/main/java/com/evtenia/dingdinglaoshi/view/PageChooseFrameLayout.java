/*
 * Shows a book page image scaled to the view's width, with a tappable frame over each exam region,
 * and lets the user pick exams by tapping a frame's top strip. setData stores the page size and
 * rebuilds every child: first the page image, then the frames that buildFrames inflates from each
 * exam's corner coordinates in page units. onMeasure derives the scale from the measured width,
 * and onLayout places each frame at its page coordinates times that scale. frameViews, framePoints
 * and frameExams are parallel lists with one index per built frame. New frames start in the chosen
 * look only for exams passed to setChoose before setData; taps are reported through
 * OnChooseListener.
 */
package com.evtenia.dingdinglaoshi.view;

import android.content.Context;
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
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.bean.BookPageInfo;
import com.evtenia.dingdinglaoshi.bean.ExamInfo;
import com.evtenia.dingdinglaoshi.bean.FourPoint;
import com.evtenia.dingdinglaoshi.utils.DateUtils;
import com.evtenia.dingdinglaoshi.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class PageChooseFrameLayout extends FrameLayout {
    private int pageWidth;
    private int pageHeight;
    /**
     * View pixels per page unit. It stays at 1 until a measure pass with a positive size replaces
     * it.
     */
    private float scale = 1.0f;
    /**
     * The scale that resizeFrames last applied. Starting at 0 means the first real scale always
     * counts as a change.
     */
    private float lastScale = 0.0f;
    private Context context;
    private ImageView pageImage;
    private int measuredWidth;
    private int measuredHeight;
    private List<View> frameViews = new ArrayList<>();
    /**
     * Every exam from the current page, including those that get no frame because their corner
     * lists are too short.
     */
    private List<ExamInfo> exams = new ArrayList<>();
    private List<FourPoint> framePoints = new ArrayList<>();
    /**
     * Exams in the chosen state, matched by equals. It is not cleared by setData, so a choice
     * carries over to a new page.
     */
    private List<ExamInfo> chosenExams = new ArrayList<>();
    private OnChooseListener listener;

    public PageChooseFrameLayout(@NonNull Context context) {
        super(context);
        init(context);
    }

    /**
     * Every constructor sets context and creates pageImage through init.
     */
    public PageChooseFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PageChooseFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @RequiresApi(api = 21)
    public PageChooseFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Runs before any data arrives, so pageImage is added with height pageHeight * scale = 0 until
     * setData and a measure pass give it a size.
     */
    private void init(Context context) {
        this.context = context;
        this.pageImage = new ImageView(context);
        this.pageImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addPageImage();
    }

    private void addPageImage() {
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Width fills the parent; the height follows the page, e.g. pageHeight 1600 at scale 0.5
        // gives 800 px.
        layoutParams.height = (int) (pageHeight * scale);
        addView(pageImage, layoutParams);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super measures the children with their current params; applyScale may then change those
        // params, and its requestLayout makes the next pass use them.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measuredWidth = getMeasuredWidth();
        measuredHeight = getMeasuredHeight();
        applyScale();
    }

    private void applyScale() {
        if (measuredWidth > 0 && measuredHeight > 0) {
            // Only the width sets the scale, so the page fits the width and the height follows.
            // E.g. measured width 540 and pageWidth 1080 give 0.5. A zero size skips the whole
            // step.
            scale = measuredWidth * 1f / this.pageWidth;
            Logger.logError("TAG", "scale = " + scale);
            ViewGroup.LayoutParams layoutParams = pageImage.getLayoutParams();
            layoutParams.height = (int) (pageHeight * scale);
            resizeFrames();
            invalidate();
            requestLayout();
        }
    }

    private void resizeFrames() {
        // Skips the loop when no frames are built or the scale is the same as last time. Frames
        // built later get the current scale in buildFrames, so they don't depend on this step.
        if (!frameViews.isEmpty() && lastScale != scale) {
            lastScale = scale;
            int size = frameViews.size();
            for (int i = 0; i < size; i++) {
                View view = frameViews.get(i);
                FourPoint fourPoint = framePoints.get(i);
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.width = (int) ((fourPoint.getRight() - fourPoint.getLeft()) * scale);
                layoutParams.height = (int) ((fourPoint.getBottom() - fourPoint.getTop()) * scale);
            }
        }

    }

    /**
     * Replaces the chosen set with the given exams; null clears it. Frames already built are not
     * repainted, so call this before setData, or use setExamChosen for a frame on screen.
     */
    public void setChoose(List<ExamInfo> chosenExams) {
        this.chosenExams.clear();
        if (chosenExams != null) {
            this.chosenExams.addAll(chosenExams);
        }
    }

    /**
     * Changes only the look of the frame. chosenExams is not changed and the listener is not
     * called. Does nothing when the exam has no frame (frameExams), which is checked with equals.
     */
    public void setExamChosen(final ExamInfo examInfo, boolean isChosen) {
        int i = frameExams.indexOf(examInfo);
        if (i >= 0) {
            final View view = frameViews.get(i);
            View root = view.findViewById(R.id.ll_root);
            View top = view.findViewById(R.id.ll_top);
            ImageView image = (ImageView) view.findViewById(R.id.image);
            if (isChosen) {
                root.setBackgroundResource(R.drawable.shape_page_frame_green);
                top.setBackgroundColor(context.getResources().getColor(R.color.page_frame_green));
                image.setVisibility(View.VISIBLE);
            } else {
                root.setBackgroundResource(R.drawable.shape_page_frame_gray);
                top.setBackgroundColor(context.getResources().getColor(R.color.page_frame_gray));
                image.setVisibility(GONE);
            }
        }
    }

    public void setData(BookPageInfo bookPageInfo, boolean isNight) {
        // Null data leaves the current page, frames and choices as they are.
        if (bookPageInfo == null) {
            return;
        }

        this.pageWidth = bookPageInfo.getWidth();
        this.pageHeight = bookPageInfo.getHeight();
        // Recomputes the scale for the new page width before the frames are built, so buildFrames
        // sizes them with it once the view has been measured.
        applyScale();
        frameViews.clear();
        exams.clear();
        framePoints.clear();
        frameExams.clear();
        // This also removes pageImage, which is added back below as the first child so that every
        // frame draws above it.
        removeAllViews();

        // Drops the old bitmap so the previous page doesn't show while the new image loads.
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
     * The exam behind each built frame, at the same index as frameViews and framePoints. Lookups
     * by index must use this list, not exams.
     */
    private List<ExamInfo> frameExams = new ArrayList<>();

    /**
     * Inflates one frame per exam that has at least an x and a y in both corner lists, and sets
     * its label, starting look and click handlers. Each built frame is added to the three parallel
     * lists, and its size comes from the page-unit rectangle times the current scale.
     */
    private void buildFrames() {
        for (final ExamInfo info : exams) {
            List<Integer> upleft = info.getUpleft();
            if (upleft == null || upleft.size() < 2) {
                continue;
            }

            List<Integer> downright = info.getDownright();
            if (downright == null || downright.size() < 2) {
                continue;
            }

            if (info.getCrosspage() == 1) {
                // For a cross-page exam the bottom y is mapped into the band one page height
                // below, e.g. pageHeight 1600 and y 200 give 1800, so the frame reaches past the
                // bottom of the page. This writes into the exam's own list; doing it again on a
                // non-negative y gives the same value. pageHeight must not be 0 here.
                downright.set(1, (downright.get(1) % pageHeight) + pageHeight);
            }

            final FourPoint point = new FourPoint(upleft.get(0),
                    upleft.get(1),
                    downright.get(0),
                    downright.get(1));
            framePoints.add(point);

            // The parent is passed so that the layout's params are resolved, but the frame is not
            // attached; addView below attaches it with computed params.
            final View view = LayoutInflater.from(context).inflate(R.layout.item_book_page_choose_frame, this, false);
            final View root = view.findViewById(R.id.ll_root);
            final View top = view.findViewById(R.id.ll_top);
            TextView tvLeft = (TextView) view.findViewById(R.id.tv_left);
            ImageView image = (ImageView) view.findViewById(R.id.image);
            final View empty = view.findViewById(R.id.view);
            if (info.getHas_record() == 1) {
                // Only recorded exams show a duration, formatted from length * 1000; others get a
                // blank label.
                tvLeft.setText("已录制 " + DateUtils.formatDuration(info.getLength() * 1000));
            } else {
                tvLeft.setText(" ");
            }

            if (chosenExams.contains(info)) {
                root.setBackgroundResource(R.drawable.shape_page_frame_green);
                top.setBackgroundColor(context.getResources().getColor(R.color.page_frame_green));
                image.setVisibility(View.VISIBLE);
            } else {
                root.setBackgroundResource(R.drawable.shape_page_frame_gray);
                top.setBackgroundColor(context.getResources().getColor(R.color.page_frame_gray));
                image.setVisibility(GONE);
            }

            // Cross-page frames get a transparent border and top strip whatever their choice
            // state, but the check image still follows the choice.
            if (info.getCrosspage() == 1) {
                root.setBackgroundResource(R.drawable.shape_page_frame_transparent);
                top.setBackgroundColor(context.getResources().getColor(R.color.transparent));
            }

            // A tap on the frame body is only reported; it doesn't change the choice.
            empty.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onExamEmptyClick(info);
                    }
                }
            });

            top.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Toggles the choice: updates chosenExams, then repaints, then notifies the
                    // listener. Removing uses equals, the same way contains matches.
                    if (chosenExams.contains(info)) {
                        chosenExams.remove(info);
                        root.setBackgroundResource(R.drawable.shape_page_frame_gray);
                        top.setBackgroundColor(context.getResources().getColor(R.color.page_frame_gray));
                        image.setVisibility(GONE);
                        // Repainting a cross-page frame keeps it transparent, as in its starting
                        // look.
                        if (info.getCrosspage() == 1) {
                            root.setBackgroundResource(R.drawable.shape_page_frame_transparent);
                            top.setBackgroundColor(context.getResources().getColor(R.color.transparent));
                        }

                        if (listener != null) {
                            listener.onExamDeselected(info);
                        }
                    } else {
                        chosenExams.add(info);
                        root.setBackgroundResource(R.drawable.shape_page_frame_green);
                        top.setBackgroundColor(context.getResources().getColor(R.color.page_frame_green));
                        image.setVisibility(View.VISIBLE);
                        if (info.getCrosspage() == 1) {
                            root.setBackgroundResource(R.drawable.shape_page_frame_transparent);
                            top.setBackgroundColor(context.getResources().getColor(R.color.transparent));
                        }

                        if (listener != null) {
                            listener.onExamSelected(info);
                        }
                    }
                }
            });

            // Only the size is set here; the position is set in onLayout from the same page-unit
            // rectangle.
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.width = (int) ((point.getRight() - point.getLeft()) * scale);
            layoutParams.height = (int) ((point.getBottom() - point.getTop()) * scale);
            addView(view, layoutParams);
            frameViews.add(view);
            frameExams.add(info);
        }

        requestLayout();
    }

    /**
     * Acts only on the first cross-page frame in frameExams. Its border, top strip and label text
     * become transparent, and the check image is left as it is.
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
            View top = view.findViewById(R.id.ll_top);
            root.setBackgroundResource(R.drawable.shape_page_frame_transparent);
            top.setBackgroundColor(context.getResources().getColor(R.color.transparent));

            TextView tvLeft = (TextView) view.findViewById(R.id.tv_left);
            tvLeft.setTextColor(getResources().getColor(R.color.transparent));
        }
    }

    /**
     * Gives the first cross-page frame the solid look for its choice state (green with check
     * image, or gray) and white label text.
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
            final ExamInfo info = frameExams.get(i);
            View view = frameViews.get(i);
            View root = view.findViewById(R.id.ll_root);
            View top = view.findViewById(R.id.ll_top);
            ImageView image = (ImageView) view.findViewById(R.id.image);
            if (chosenExams.contains(info)) {
                root.setBackgroundResource(R.drawable.shape_page_frame_green);
                top.setBackgroundColor(context.getResources().getColor(R.color.page_frame_green));
                image.setVisibility(View.VISIBLE);
            } else {
                root.setBackgroundResource(R.drawable.shape_page_frame_gray);
                top.setBackgroundColor(context.getResources().getColor(R.color.page_frame_gray));
                image.setVisibility(GONE);
            }

            TextView tvLeft = (TextView) view.findViewById(R.id.tv_left);
            tvLeft.setTextColor(getResources().getColor(R.color.white));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // super places every child by FrameLayout rules; the loop then moves each frame to its
        // page rectangle times the scale. E.g. scale 0.5 and corners (100,200)-(300,400) give
        // layout(50,100,150,200).
        super.onLayout(changed, left, top, right, bottom);
        int size = frameViews.size();
        for (int i = 0; i < size; i++) {
            View view = frameViews.get(i);
            FourPoint fourPoint = framePoints.get(i);
            view.layout((int) (fourPoint.getLeft() * scale),
                    (int) (fourPoint.getTop() * scale),
                    (int) (fourPoint.getRight() * scale),
                    (int) (fourPoint.getBottom() * scale));
        }
    }

    public void setListener(OnChooseListener listener) {
        this.listener = listener;
    }

    /**
     * onExamSelected and onExamDeselected come after a top-strip tap has changed the choice;
     * onExamEmptyClick comes from a tap on the frame body.
     */
    public interface OnChooseListener {
        void onExamSelected(ExamInfo info);

        void onExamDeselected(ExamInfo info);

        void onExamEmptyClick(ExamInfo info);
    }
}
