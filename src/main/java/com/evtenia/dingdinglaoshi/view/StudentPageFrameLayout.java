/*
 * Shows a book page image scaled to the container's width and overlays one inflated frame view per
 * exam region, placed at page coordinates multiplied by scale. setData clears the old frames and
 * children, loads the page image through ImageLoader, then builds the frames. onMeasure recomputes
 * scale from the measured width and pageWidth, then resizes the image and frames, and onLayout
 * places each frame at its scaled rectangle. frameViews, framePoints and frameInfos stay
 * index-aligned, and updateFrameSizes, onLayout and the cross-page methods depend on that. Clicks
 * on parts of a frame go to the PageFrameListener.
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

public class StudentPageFrameLayout extends FrameLayout{
	/**
	 * 页面图片与容器图片之间的比率
	 */
	private float scale = 1.0f;
	
	/**
	 * Page size in the same units as the exam corner points, taken from BookPageInfo in setData.
	 */
	private int pageWidth, pageHeight;
	
	private int measuredWidth, measuredHeight;
	
	/**
	 * Scale at which frame sizes were last applied; starting at 0 means the first positive scale
	 * always resizes the frames.
	 */
	private float lastScale = 0f;
	
	private PageFrameListener listener;
	
	/**
	 * frameViews, framePoints and frameInfos hold one entry per frame that was actually built, at
	 * the same index; examInfos also keeps entries that were skipped for missing points.
	 */
	private List<View> frameViews = new ArrayList<>();
	private List<ExamInfo> examInfos = new ArrayList<>();
	private List<FourPoint> framePoints = new ArrayList<>();
	private List<ExamInfo> frameInfos = new ArrayList<>();
	private ImageView pageImage;
	private Context context;

	public StudentPageFrameLayout(@NonNull Context context) {
		super(context);
		init(context);
	}

	public StudentPageFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public StudentPageFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}
	
	@RequiresApi(api = 21)
	public StudentPageFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context);
	}

	/**
	 * Every constructor creates pageImage and stores context. addPageImage, setData and
	 * addExamFrames all use both.
	 */
	private void init(Context context) {
		this.context = context;
		pageImage = new ImageView(context);
		pageImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		addPageImage();
	}
	
	/**
	 * Adds pageImage at full width with height pageHeight * scale, so it is 0 high from init until
	 * setData supplies a page height.
	 */
	private void addPageImage(){
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		layoutParams.height = (int)(pageHeight * scale);
		addView(pageImage, layoutParams);
	}
	
	/**
	 * Stores the measured size after super so updateScale can derive the scale from the real
	 * container width.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measuredWidth = getMeasuredWidth();
		measuredHeight = getMeasuredHeight();
		
		updateScale();
	}
	
	/**
	 * 根据容器的大小和图片的大小更新缩放因子
	 */
	private void updateScale(){
		// Until the first measure nothing changes, and scale keeps its previous value.
		if(measuredWidth > 0 && measuredHeight > 0){
			//根据当前测量的容器的宽和图片的宽，重新计算缩放因子
			scale = measuredWidth * 1.0f / pageWidth;
			Logger.logError("TAG", "scale = "+scale);
			//根据新的缩放因子设置PageImage的尺寸
			ViewGroup.LayoutParams layoutParams = pageImage.getLayoutParams();
			layoutParams.height = (int)(pageHeight * scale);
			
			updateFrameSizes();
			
			invalidate();
			requestLayout();
		}
	}
	
	/**
	 * 根据缩放因子更新所有外框的尺寸
	 */
	private void updateFrameSizes(){
		// Skips the loop when the scale has not changed since the last resize.
		if(frameViews.isEmpty() || lastScale == scale){
			return;
		}
		lastScale = scale;
		FourPoint point;
		int size = frameViews.size();
		for(int i = 0; i < size; i++){
			View view = frameViews.get(i);
			point = framePoints.get(i);
			ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
			// Example: left 100 and right 500 at scale 0.5 give a width of 200.
			layoutParams.width = (int)((point.getRight() - point.getLeft()) * scale);
			layoutParams.height = (int)((point.getBottom() - point.getTop()) * scale);
		}
	}
	
	/**
	 * A null bookPageInfo leaves the current page and frames untouched.
	 */
	public void setData(BookPageInfo bookPageInfo, boolean isInternal){
		if(bookPageInfo != null){
			//加载页面图片
			pageWidth = bookPageInfo.getWidth();
			pageHeight = bookPageInfo.getHeight();
			
			// Scale is updated before the frames are rebuilt, so a view that is already measured
			// builds them at the new page's scale.
			updateScale();
			
			frameViews.clear();
			examInfos.clear();
			framePoints.clear();
			frameInfos.clear();
			// This also removes pageImage, which is why addPageImage runs again right after.
			removeAllViews();
			// Clears the previous page's bitmap before the new image load starts.
			pageImage.setImageBitmap(null);
			addPageImage();
			
			ImageLoader.getInstance().loadWithTransform(context,bookPageInfo.getImgurl(), pageImage, isInternal);
			
			if(bookPageInfo.getExam_list() != null){
				examInfos.addAll(bookPageInfo.getExam_list());
			}
			//为页面图片添加外框
			addExamFrames();
		}
	}
	
	/**
	 * 为页面添加外框
	 */
	private void addExamFrames(){
		FourPoint point;
		View rootView;
		View borderView;
		View topBarView;
		TextView leftTextView;
		TextView centerTextView;
		TextView rightTextView;
		View mask;
		ViewGroup.LayoutParams layoutParams;
		for(final ExamInfo info : examInfos){
			List<Integer> point1 = info.getUpleft();
			// Exams missing either corner pair get no frame and no entry in the aligned lists.
			if(point1 == null || point1.size() < 2){
				continue;
			}
			List<Integer> point2 = info.getDownright();
			if(point2 == null || point2.size() < 2){
				continue;
			}
			if(info.getCrosspage() == 1){//跨页
				// Cross-page frames get a bottom below the page's own bottom edge: with pageHeight
				// 3000, a bottom of 200 or 3200 becomes 3200; the value is written back into the
				// list getDownright returned.
				point2.set(1, pageHeight + point2.get(1) % pageHeight);
			}
			point = new FourPoint(point1.get(0), point1.get(1), point2.get(0), point2.get(1));
			framePoints.add(point);
			// Inflated against this layout without attaching; it is added later with explicit size
			// params.
			rootView = LayoutInflater.from(context).inflate(R.layout.item_book_page_frame, this, false);
			borderView = rootView.findViewById(R.id.ll_root);
			topBarView = rootView.findViewById(R.id.ll_top);
			leftTextView = (TextView)rootView.findViewById(R.id.tv_left);
			centerTextView = (TextView)rootView.findViewById(R.id.tv_center);
			rightTextView = (TextView)rootView.findViewById(R.id.tv_right);
			mask = rootView.findViewById(R.id.view);
			//已录制
			if(info.getHas_record() == 1){
				centerTextView.setVisibility(View.VISIBLE);
				leftTextView.setText("已录制 "+DateUtils.formatDuration(info.getLength()*1000));
				//设置右侧文字
				rightTextView.setText("回放");
				borderView.setBackgroundResource(R.drawable.shape_page_frame_green);
				topBarView.setBackgroundColor(context.getResources().getColor(R.color.page_frame_green));
				topBarView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(listener != null){
							listener.onPlayback(info);
						}
					}
				});
			}else{//未录制
				// Unrecorded frames hide share; the top bar requests recording only while
				// has_request is not 1, checked again at click time.
				centerTextView.setVisibility(View.GONE);
				//设置左侧文字
				leftTextView.setText("未录制");
				//设置右侧文字
				if (info.getHas_request()!=1) {
					rightTextView.setText("请求录制");
				}else{
					rightTextView.setText("");
				}
				topBarView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(listener != null && info.getHas_request() != 1){
							listener.onRequestRecord(info);
						}
					}
				});
				borderView.setBackgroundResource(R.drawable.shape_page_frame_gray);
				topBarView.setBackgroundColor(context.getResources().getColor(R.color.page_frame_gray));
			}
			centerTextView.setText("分享");
			centerTextView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(listener != null){
						listener.onShare(info);
					}
				}
			});
			// Cross-page frames override the green or gray look with transparency until
			// highlightCrossPage shows them.
			if(info.getCrosspage() == 1){//跨页
				borderView.setBackgroundResource(R.drawable.shape_page_frame_transparent);
				topBarView.setBackgroundColor(context.getResources().getColor(R.color.transparent));
			}
			//设置点击监听，用户可以点击下面的遮罩部分
			mask.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(listener != null){
						listener.onBlankClick(info);
					}
				}
			});
			// Only the size is set here; onLayout sets the position from the same point.
			layoutParams = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			layoutParams.width = (int)((point.getRight() - point.getLeft()) * scale);
			layoutParams.height = (int)((point.getBottom() - point.getTop()) * scale);
			addView(rootView, layoutParams);
			// Appended together with framePoints above so the three lists keep matching indexes.
			frameViews.add(rootView);
			frameInfos.add(info);
		}
		requestLayout();
	}
	
	/**
	 * After FrameLayout places its children, each frame is re-laid at its scaled rectangle.
	 * Example: points 100,200,500,400 at scale 0.5 give 50,100,250,200.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		FourPoint point;
		int size = frameViews.size();
		for(int i = 0; i < size; i++){
			View view = frameViews.get(i);
			point = framePoints.get(i);
			view.layout((int)(point.getLeft() * scale), (int)(point.getTop() * scale), (int)(point.getRight() * scale), (int)(point.getBottom() * scale));
		}
	}
	
	/**
	 * Finds the first frame whose exam is cross-page and gives it the green or gray colours by
	 * record state with white text; does nothing if there is none.
	 */
	public void highlightCrossPage(){
		ExamInfo info;
		int size = frameInfos.size();
		int index = -1;
		for(int i = 0; i < size; i++){
			info = frameInfos.get(i);
			if(info.getCrosspage() == 1){
				index = i;
				break;
			}
		}
		if(index != -1){
			View view = frameViews.get(index);
			View rootView = view.findViewById(R.id.ll_root);
			View topBarView = view.findViewById(R.id.ll_top);
			//已录制
			if(frameInfos.get(index).getHas_record() == 1){
				rootView.setBackgroundResource(R.drawable.shape_page_frame_green);
				topBarView.setBackgroundColor(context.getResources().getColor(R.color.page_frame_green));
			}else{//未录制
				rootView.setBackgroundResource(R.drawable.shape_page_frame_gray);
				topBarView.setBackgroundColor(context.getResources().getColor(R.color.page_frame_gray));
			}
			TextView leftTextView = (TextView)view.findViewById(R.id.tv_left);
			TextView centerTextView = (TextView)view.findViewById(R.id.tv_center);
			TextView rightTextView = (TextView)view.findViewById(R.id.tv_right);
			leftTextView.setTextColor(getResources().getColor(R.color.white));
			centerTextView.setTextColor(getResources().getColor(R.color.white));
			rightTextView.setTextColor(getResources().getColor(R.color.white));

		}
	}
	
	/**
	 * Undoes highlightCrossPage for the first cross-page frame by making its background and text
	 * transparent.
	 */
	public void dimCrossPage(){
		ExamInfo info;
		int size = frameInfos.size();
		int index = -1;
		for(int i = 0; i < size; i++){
			info = frameInfos.get(i);
			if(info.getCrosspage() == 1){
				index = i;
				break;
			}
		}
		if(index != -1){
			View view = frameViews.get(index);
			View rootView = view.findViewById(R.id.ll_root);
			View topBarView = view.findViewById(R.id.ll_top);
			rootView.setBackgroundResource(R.drawable.shape_page_frame_transparent);
			topBarView.setBackgroundColor(context.getResources().getColor(R.color.transparent));
			TextView leftTextView = (TextView)view.findViewById(R.id.tv_left);
			TextView centerTextView = (TextView)view.findViewById(R.id.tv_center);
			TextView rightTextView = (TextView)view.findViewById(R.id.tv_right);
			leftTextView.setTextColor(getResources().getColor(R.color.transparent));
			centerTextView.setTextColor(getResources().getColor(R.color.transparent));
			rightTextView.setTextColor(getResources().getColor(R.color.transparent));

		}
	}
	
	/**
	 * The listener is read at click time, so it can be set after setData; null turns the callbacks
	 * off.
	 */
	public void setListener(PageFrameListener listener){
		this.listener = listener;
	}
	
	/**
	 * onPlayback comes from a recorded frame's top bar, onRequestRecord from an unrequested
	 * unrecorded one, onShare from the center text and onBlankClick from the mask, each with that
	 * frame's ExamInfo.
	 */
	public interface PageFrameListener{
		public void onPlayback(ExamInfo examInfo);

		public void onBlankClick(ExamInfo examInfo);

		public void onRequestRecord(ExamInfo examInfo);

		void onShare(ExamInfo examInfo);
	}
	
}
