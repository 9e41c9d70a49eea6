/*
 * Adds pinch scaling to multi-pointer drag and fling. Each touch event goes first to a platform
 * ScaleGestureDetector, which reports finite scale factors and focus points to the same listener,
 * and then to the inherited drag handling. isScaling reports whether a pinch is underway.
 */
package com.velmenex.imagesharelib.photoview.gesture;

import android.annotation.TargetApi;
import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

@TargetApi(8)
public class ScaleDragGestureDetector extends MultiPointerGestureDetector {

	protected final ScaleGestureDetector scaleDetector;

	public ScaleDragGestureDetector(Context context) {
		super(context);

		// Create Scale Detector
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scaleFactor = detector.getScaleFactor();


				boolean trivial = false;
				// NaN or infinite factors are dropped and false is returned, so
				// ScaleGestureDetector does not treat that step as handled and keeps accumulating
				// from its previous span.
				if (!Float.isNaN(scaleFactor) && !Float.isInfinite(scaleFactor)) {
					listener.onScale(scaleFactor, detector.getFocusX(), detector.getFocusY());
					trivial = true;
				}
				return trivial;
			}

			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				// Returning true accepts every pinch start.
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {	
			}
		});
	}

	@Override
	public boolean isScaling() {
		return scaleDetector.isInProgress();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {

        // Both detectors see every event, so drag callbacks can still fire during a pinch.
        scaleDetector.onTouchEvent(ev);
        return super.onTouchEvent(ev);
	}
}
