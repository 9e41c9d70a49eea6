/*
 * Keeps three matrices for an ImageView. baseMatrix fits the drawable into the padded view,
 * suppMatrix holds the user's zoom and pan, and drawMatrix combines the two and is set on the
 * view. Touches feed a tap detector and a scale/drag detector that calls back onDrag, onScale and
 * onFling. Each change goes through applyMatrix, which corrects suppMatrix so the image stays in
 * view. A fling runs as a FlingRunnable reposted each frame, and a new touch, fling or refit
 * cancels it.
 */
package com.velmenex.imagesharelib.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

import com.velmenex.imagesharelib.photoview.gesture.GestureDetectorFactory;
import com.velmenex.imagesharelib.photoview.gesture.GestureHandler;
import com.velmenex.imagesharelib.photoview.gesture.OnGestureListener;
import com.velmenex.imagesharelib.photoview.scroller.BaseScroller;

/**
 * Makes an ImageView zoomable: the image is fitted into the view, pinched between 1x and 3x,
 * dragged and flung within its bounds, and a single tap is reported to the OnViewTapListener.
 * While the image can't move further sideways, the parent (a pager) may take the drag over.
 */
public class PhotoAttacher implements View.OnTouchListener, View.OnLayoutChangeListener, OnGestureListener {
    /**
     * Scales are relative to the fitted image: 1 is the fit and 3 is three times it.
     */
    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 3f;

    public interface OnViewTapListener {
        void onViewTap(View view, float x, float y);
    }

    private final ImageView imageView;
    private final GestureHandler scaleDragDetector;
    private final GestureDetector tapDetector;
    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final RectF displayRect = new RectF();
    private final float[] matrixValues = new float[9];
    private OnViewTapListener viewTapListener;
    private FlingRunnable currentFling;

    public PhotoAttacher(ImageView imageView) {
        this.imageView = imageView;
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setOnTouchListener(this);
        imageView.addOnLayoutChangeListener(this);
        scaleDragDetector = GestureDetectorFactory.create(imageView.getContext(), this);
        tapDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (viewTapListener != null) {
                    viewTapListener.onViewTap(PhotoAttacher.this.imageView, e.getX(), e.getY());
                }
                return true;
            }
        });
        // The image is fitted at once. If the view has no size yet, onLayoutChange fits it again
        // once the size arrives.
        update();
    }

    public void setOnViewTapListener(OnViewTapListener listener) {
        viewTapListener = listener;
    }

    /**
     * Call after the ImageView's drawable changed: fits the new image into the view, unzoomed.
     */
    public void update() {
        // Both matrices start over, so a refit also drops any zoom and pan. With no drawable, no
        // intrinsic size or no laid-out size, baseMatrix stays the identity.
        cancelFling();
        baseMatrix.reset();
        suppMatrix.reset();
        Drawable drawable = imageView.getDrawable();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
                && getViewWidth() > 0 && getViewHeight() > 0) {
            baseMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, getViewWidth(), getViewHeight()), Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only a size change refits, because a refit resets the zoom; a move that keeps the same
        // size leaves it alone.
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            update();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        if (imageView.getDrawable() == null) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            ViewParent parent = v.getParent();
            if (parent != null) {
                // Each gesture starts by stopping the parent pager from intercepting; onDrag hands
                // control back when the image can't move further.
                parent.requestDisallowInterceptTouchEvent(true);
            }
            cancelFling();
        }
        tapDetector.onTouchEvent(ev);
        scaleDragDetector.onTouchEvent(ev);
        // Both detectors see every event, and consuming them all keeps the rest of the gesture
        // coming here.
        return true;
    }

    @Override
    public void onDrag(float dx, float dy) {
        suppMatrix.postTranslate(dx, dy);
        applyMatrix();
        RectF rect = getDisplayRect();
        ViewParent parent = imageView.getParent();
        // The pager may take over only when no pinch is in progress. The image must also be no
        // wider than the view, or already at its left edge while dragging right, or at its right
        // edge while dragging left.
        if (parent != null && rect != null && !scaleDragDetector.isScaling()
                && (rect.width() <= getViewWidth() || (dx > 0 && rect.left >= 0) || (dx < 0 && rect.right <= getViewWidth()))) {
            parent.requestDisallowInterceptTouchEvent(false);
        }
    }

    @Override
    public void onScale(float scaleFactor, float focusX, float focusY) {
        float scale = getScale();
        // At scale 2.5, a factor of 1.5 gives 3.75, which is clamped to 3, so suppMatrix scales by
        // 1.2 about the focus. At a limit the target equals the scale and nothing changes.
        float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * scaleFactor));
        if (target != scale) {
            suppMatrix.postScale(target / scale, target / scale, focusX, focusY);
            applyMatrix();
        }
    }

    @Override
    public void onFling(float startX, float startY, float velocityX, float velocityY) {
        cancelFling();
        RectF rect = getDisplayRect();
        if (rect == null || scaleDragDetector.isScaling()) {
            return;
        }
        currentFling = new FlingRunnable(rect, Math.round(velocityX), Math.round(velocityY));
        imageView.post(currentFling);
    }

    private void cancelFling() {
        if (currentFling != null) {
            currentFling.scroller.forceFinished(true);
            currentFling = null;
        }
    }

    private float getScale() {
        suppMatrix.getValues(matrixValues);
        // Only suppMatrix's x scale is read; onScale keeps it equal in both axes.
        return matrixValues[Matrix.MSCALE_X];
    }

    private int getViewWidth() {
        return imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
    }

    private int getViewHeight() {
        return imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
    }

    /**
     * The shared displayRect field is returned and overwritten by every call, so callers must read
     * it before calling again.
     */
    private RectF getDisplayRect() {
        Drawable drawable = imageView.getDrawable();
        if (drawable == null) {
            return null;
        }
        displayRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawMatrix.mapRect(displayRect);
        return displayRect;
    }

    /**
     * Keeps the image inside the view: centred along an axis where it is smaller than the view,
     * otherwise with no gap at either edge.
     */
    private void applyMatrix() {
        // drawMatrix applies base first, then supp. It is built, measured, and built again after
        // suppMatrix has been shifted by the bounds correction.
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        RectF rect = getDisplayRect();
        if (rect != null) {
            suppMatrix.postTranslate(boundsOffset(rect.left, rect.right, getViewWidth()),
                    boundsOffset(rect.top, rect.bottom, getViewHeight()));
            drawMatrix.set(baseMatrix);
            drawMatrix.postConcat(suppMatrix);
        }
        imageView.setImageMatrix(drawMatrix);
    }

    private static float boundsOffset(float start, float end, int viewSize) {
        if (end - start <= viewSize) {
            // An image 200 wide in a 300 view with its left edge at 20 moves by 30, leaving 50 on
            // each side. For a wider image, a left edge at 10 moves by -10, a right edge at 250
            // moves by +50, and an image already covering the view stays put.
            return (viewSize - (end - start)) / 2 - start;
        } else if (start > 0) {
            return -start;
        } else if (end < viewSize) {
            return viewSize - end;
        }
        return 0;
    }

    /**
     * Moves the image frame by frame along the scroller's fling. Scroll positions count how far
     * the image's left/top edge lies beyond the view's.
     */
    private class FlingRunnable implements Runnable {
        final BaseScroller scroller = BaseScroller.create(imageView.getContext());
        private int currentX, currentY;

        FlingRunnable(RectF rect, int velocityX, int velocityY) {
            // Scroll positions are the image's offset past the view edge, so a left edge at -100
            // gives 100.
            currentX = Math.round(-rect.left);
            currentY = Math.round(-rect.top);
            // For an image 600 wide in a 300 view, x runs from 0 to 300. Taking the current
            // position into the range keeps it valid when the image starts outside it.
            int maxX = Math.max(currentX, Math.round(rect.width() - getViewWidth()));
            int maxY = Math.max(currentY, Math.round(rect.height() - getViewHeight()));
            int minX = Math.min(currentX, 0);
            int minY = Math.min(currentY, 0);
            scroller.fling(currentX, currentY, velocityX, velocityY, minX, maxX, minY, maxY, 0, 0);
        }

        @Override
        public void run() {
            // A fling that was cancelled or replaced by a newer one stops here, even if it was
            // already posted.
            if (scroller.isFinished() || currentFling != this) {
                return;
            }
            if (scroller.computeScroll()) {
                int newX = scroller.getCurrX();
                int newY = scroller.getCurrY();
                // The image moves opposite to the scroll: x going from 100 to 110 shifts it 10 px
                // left, and applyMatrix then keeps it in bounds.
                suppMatrix.postTranslate(currentX - newX, currentY - newY);
                applyMatrix();
                currentX = newX;
                currentY = newY;
                // The runnable reposts itself for the next frame only while computeScroll()
                // returns true.
                imageView.postOnAnimation(this);
            }
        }
    }
}
