/*
 * Draws a bitmap through a Matrix built from scale, rotation and offset, and outlines the
 * transformed image with a stroked path while editable. Every bitmap setter first runs
 * scaleBitmapToView, which replaces the bitmap with a copy fitted to the measured view, and then
 * updateMatrix, which computes the outline corners and the drawing matrix. setImageBitamp with a
 * CoachImageOperation and getOperation convert to and from that object, negating the degree in
 * each direction. Touch input gets no handling beyond View's default.
 */
package com.evtenia.dingdinglaoshi.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.bean.CoachImageOperation;
import com.evtenia.dingdinglaoshi.utils.Logger;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

//CHECKSTYLE:OFF
public class TouchImageView extends View{
	
	private int unusedSize = 8;
	/**
	 * 当前view的宽度和高度
	 */
	private int viewWidth, viewHeight;
	
	/**
	 * Same values as viewWidth and viewHeight; scaleBitmapToView reads these while computeCorners
	 * reads the view fields.
	 */
	private int measuredWidth, measuredHeight;
	
	private int borderColor = Color.BLUE;
	private int borderWidth = 3;
	private Paint paint;
	
	private boolean editable = false;
	
	private Bitmap bitmap;
	
	/**
	 * sourceBitmap is the last bitmap set from outside and fittedBitmap the scaled copy; comparing
	 * bitmap with fittedBitmap shows whether a new bitmap arrived, so refitting always starts from
	 * the source instead of rescaling a scaled copy.
	 */
	private Bitmap sourceBitmap, fittedBitmap;
	
	/**
	 * Set during the forced measure in scaleBitmapToView so the nested onMeasure does not measure
	 * again.
	 */
	private boolean selfMeasuring = false;
	
	private Path borderPath = new Path();
	
	private PointF anchor = new PointF();
	/**
	 * Set by computeCorners; onDraw reads them only when bitmap is non-null, and each public
	 * bitmap setter calls updateMatrix.
	 */
	private Point cornerTopLeft, cornerTopRight, cornerBottomRight, cornerBottomLeft;
	/**
	 * matrix变换后图片本身的宽和高
	 */
	private int boundsWidth, boundsHeight;
	/**
	 * 旋转角度
	 */
	private float rotation = 0f;
	
	private float scale = 1;
	
	private float fitScale = 1f;
	
	private float offsetX, offsetY;
	
	private Matrix matrix = new Matrix();
	/**
	 * 绘制边框时四个角的偏移量
	 */
	private float centerDx, centerDy;
	
	private Drawable placeholderDrawable;
	
	/**
	 * One instance reused by getOperation, so every call overwrites what earlier callers received.
	 */
	private CoachImageOperation operation = new CoachImageOperation();
	
	/**
	 * Both shorter constructors chain to the three-argument one, so initPaint runs once per
	 * instance.
	 */
	public TouchImageView(Context context) {
		this(context, null);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint();
	}
	
	private void initPaint(){
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(borderColor);
		paint.setStrokeWidth(borderWidth);
		paint.setStyle(Paint.Style.STROKE);
		if(placeholderDrawable == null){
			placeholderDrawable = getContext().getResources().getDrawable(R.drawable.ic_loading_rotate);
		}
		// bitmap is still null at construction, so this call returns without work.
		updateMatrix();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		viewWidth = measuredWidth = getMeasuredWidth();
		viewHeight = measuredHeight = getMeasuredHeight();
		
		scaleBitmapToView();
	}
	
	/**
	 * Replaces bitmap with a copy scaled to fit inside the view, keeping the aspect ratio.
	 * Example: view 1080x1920 and bitmap 2160x2880 give ratios 0.5 and 0.667, so fitScale 0.5
	 * yields 1080x1440. Runs on every measure, each time from the bitmap last set.
	 */
	private void scaleBitmapToView(){
		if(bitmap != null){
			// Any bitmap other than the fitted copy was newly set and becomes the source.
			if(bitmap != fittedBitmap){
				sourceBitmap = bitmap;
			}
			if(measuredWidth != 0 && measuredHeight != 0){
				
				Logger.logError(TouchImageView.class, "width = "+measuredWidth+",height = "+measuredHeight);
				Logger.logError(TouchImageView.class, "bitmap w = "+bitmap.getWidth()+",h = "+bitmap.getHeight());
				
				float s1 = measuredWidth * 1.0f / sourceBitmap.getWidth();
				float s2 = measuredHeight * 1.0f / sourceBitmap.getHeight();
				
				Logger.logError("TAG", "s1 = "+s1+",s2 = "+s2);
				
				fitScale = Math.min(s1, s2);
				
				Matrix m = new Matrix();
				m.postScale(fitScale, fitScale);
				
				bitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), m, true);
				fittedBitmap = bitmap;
			}else if(!selfMeasuring){
				selfMeasuring = true;
				try{
					measure(0, 0);
				}catch(Exception e){
					// Errors from the forced measure are printed and not rethrown, and the finally
					// block always clears the flag.
					ThrowableExtension.printStackTrace(e);
				}finally{
					selfMeasuring = false;
				}
			}
		}
	}
	
	private void prepareFrame(){
	}
	
	/**
	 * Degree is stored negated, so an operation degree of 90 gives rotation -90; values are set
	 * after fitting and before updateMatrix so the matrix uses them.
	 */
	public void setImageBitamp(Bitmap bitmap, CoachImageOperation operation){
		this.bitmap = bitmap;
		scaleBitmapToView();
		scale = (float)operation.getScale();
		rotation = -operation.getDegree();
		offsetX = (float)operation.getTranslateX();
		offsetY = (float)operation.getTranslateY();
		
		updateMatrix();
	}
	
	/**
	 * Keeps the current scale, rotation and offset.
	 */
	public void setImageBitamp(Bitmap bitmap){
		this.bitmap = bitmap;
		scaleBitmapToView();
		updateMatrix();
	}
	
	public void setImageDrawable(Drawable drawable){
		// A null drawable also fails this instanceof check and throws.
		if(!(drawable instanceof BitmapDrawable)){
			throw new NotSupportedException("SingleTouchView not support this Drawable "+drawable);
		}
		BitmapDrawable bd = (BitmapDrawable) drawable;
		bitmap = bd.getBitmap();
		scaleBitmapToView();
		updateMatrix();
	}
	
	public void setImageResource(int resId){
		Drawable drawable = getContext().getResources().getDrawable(resId);
		setImageDrawable(drawable);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		prepareFrame();
		
		super.onDraw(canvas);
		if(bitmap != null){
			canvas.drawBitmap(bitmap, matrix, null);
			if(editable){
				borderPath.reset();
				borderPath.moveTo(cornerTopLeft.x + centerDx, cornerTopLeft.y + centerDy);
				borderPath.lineTo(cornerTopRight.x + centerDx, cornerTopRight.y + centerDy);
				borderPath.lineTo(cornerBottomRight.x + centerDx, cornerBottomRight.y + centerDy);
				borderPath.lineTo(cornerBottomLeft.x + centerDx, cornerBottomLeft.y + centerDy);
				borderPath.lineTo(cornerTopLeft.x + centerDx, cornerTopLeft.y + centerDy);
				borderPath.lineTo(cornerTopRight.x + centerDx, cornerTopRight.y + centerDy);
				
				canvas.drawPath(borderPath, paint);
			}
		}
	}
	
	/**
	 * Scale applies to the fitted bitmap, so bitmapWidth and bitmapHeight are its size on screen.
	 */
	private void updateMatrix(){
		if(bitmap == null){
			return;
		}
		int bitmapWidth = (int)(bitmap.getWidth() * scale);
		int bitmapHeight = (int)(bitmap.getHeight() * scale);
		
		computeCorners(0, 0, bitmapWidth, bitmapHeight, rotation);
		
		float x = 0 , y = 0;
		//如果旋转了90度的奇数倍，则对位置做出修正
		if(rotation % 180 != 0.0f){
			x = (bitmapHeight/2 - bitmapWidth/2);
			y = -x;
		}
		
		// computeCorners already added the centering shift to the corners; subtracting it here and
		// adding the same translation as postTranslate makes the outline sit where the matrix
		// draws the bitmap.
		centerDx = offsetX + x - centerDx;
		centerDy = offsetY + y - centerDy;
		
		matrix.setScale(scale, scale);
		matrix.postRotate(rotation % 360, bitmapWidth/2, bitmapHeight/2);
		matrix.postTranslate(offsetX+x, offsetY+y);
		
		invalidate();
	}
	
	/**
	 * 计算变换后的图片的实际宽高（非view的宽度），和图片四个角的坐标
	 */
	private void computeCorners(int left, int top, int right, int bottom, float degree){
		Point lt = new Point(left, top);
		Point rt = new Point(right, top);
		Point rb = new Point(right, bottom);
		Point lb = new Point(left, bottom);
		Point cp = new Point((left + right)/2, (top + bottom)/2);
		this.cornerTopLeft = SingleTouchView.rotatePoint(cp, lt, degree);
		this.cornerTopRight = SingleTouchView.rotatePoint(cp, rt, degree);
		this.cornerBottomRight = SingleTouchView.rotatePoint(cp, rb, degree);
		this.cornerBottomLeft = SingleTouchView.rotatePoint(cp, lb, degree);
		
		int maxX = maxValue(cornerTopLeft.x, cornerTopRight.x, 
				cornerBottomRight.x, cornerBottomLeft.x);
		int minX = minValue(cornerTopLeft.x, cornerTopRight.x, 
				cornerBottomRight.x, cornerBottomLeft.x);
		
		//图片经过变换后的宽
		boundsWidth = maxX - minX;
		
		int maxY = maxValue(cornerTopLeft.y, cornerTopRight.y, 
				cornerBottomRight.y, cornerBottomLeft.y);
		int minY = minValue(cornerTopLeft.y, cornerTopRight.y, 
				cornerBottomRight.y, cornerBottomLeft.y);
		
		//图片经过变换后的高
		boundsHeight = maxY - minY;
		
		// Center of the rotated bounding box, which the next lines move to the view's center.
		Point viewCenterPoint = new Point(
				(maxX+minX)/2, 
				(maxY+minY)/2);
		
		//view的中点定位到图片的中点
		centerDx = viewWidth /2 - viewCenterPoint.x;
		centerDy = viewHeight /2 - viewCenterPoint.y;
		
		int halfDrawableWidth = 0;
		int halfDrawableHeight = 0;
		
		//将四个角移动到当前view的中点
		
		cornerTopLeft.x += (centerDx+halfDrawableWidth);
		cornerTopRight.x += (centerDx+halfDrawableWidth);
		cornerBottomRight.x += (centerDx+halfDrawableWidth);
		cornerBottomLeft.x += (centerDx+halfDrawableWidth);
		
		cornerTopLeft.y += (centerDy+halfDrawableHeight);
		cornerTopRight.y += (centerDy+halfDrawableHeight);
		cornerBottomRight.y += (centerDy+halfDrawableHeight);
		cornerBottomLeft.y += (centerDy+halfDrawableHeight);
	}
	
	/**
	 * Sorts a fixed-size list view of the varargs array and returns its first element.
	 */
	public int minValue(Integer... integers) {  
		List<Integer> totallist = Arrays.asList(integers);  
        Collections.sort(totallist);  
        return totallist.get(0);
	}  
	  
	/**
	 * Same sort, returning the last element.
	 */
	public int maxValue(Integer... integers) {  
		List<Integer> totallist = Arrays.asList(integers);  
        Collections.sort(totallist);  
        return totallist.get(totallist.size() - 1);
	}
	
	/**
	 * No gesture handling; the transform changes only through the setters.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}
	
	/**
	 * The factor multiplies the fitted bitmap's size.
	 */
	public void setScaleFactor(float factor){
		this.scale = factor;
		updateMatrix();
	}
	
	/**
	 * Offsets are cut to whole numbers before being stored.
	 */
	public void setOffset(float x, float y){
		offsetX = (int) x;
		offsetY = (int) y;
		
		updateMatrix();
	}
	
	public void setDegree(int degree){
		this.rotation = degree;
		updateMatrix();
	}
	
	/**
	 * Clears the transform and the bitmap, so isEmpty becomes true; matrix and corners stay as
	 * they were until a bitmap is set again.
	 */
	public void reset(){
		scale = 1f;
		offsetX = 0f;
		offsetY = 0f;
		rotation = 0f;
		
		bitmap = null;
		
		invalidate();
	}
	
	public float getScale(){
		return scale;
	}
	
	public float getOffsetX(){
		return offsetX;
	}
	
	public float getOffsetY(){
		return offsetY;
	}
	
	public int getDegree(){
		return (int)rotation;
	}
	
	/**
	 * Negates rotation back, so it returns the degree that setImageBitamp was given.
	 */
	public CoachImageOperation getOperation(){
		operation.setDegree((int)-rotation);
		operation.setScale(scale);
		operation.setTranslateX(offsetX);
		operation.setTranslateY(offsetY);
		return operation;
	}
	
	public boolean isEmpty(){
		return bitmap == null;
	}
	
	public void setEditable(boolean editable){
		Logger.logError("切换边框模式 "+editable);
		this.editable = editable;
		invalidate();
	}
	
	/**
	 * Unchecked, thrown by setImageDrawable for drawables that are not BitmapDrawable.
	 */
	public static class NotSupportedException extends RuntimeException{

		private static final long serialVersionUID = 1674773263868453754L;
		
		public NotSupportedException(){
			super();
		}
		
		public NotSupportedException(String detailMessage){
			super(detailMessage);
		}
	}
}
