package com.velmenex.imagesharelib.photoview.gesture;

import android.view.MotionEvent;

/**
 * Turns raw touch events into drag, scale and fling callbacks on one OnGestureListener.
 * GestureDetectorFactory picks the implementation.
 */
public interface GestureHandler {

	/**
	 * Sets a listener to receive gesture events.
	 * @param listener
	 */
	void setListener(OnGestureListener listener);

	/**
	 * Check if scaling is in process.
	 * @return true if scaling is in process.
     */
	boolean isScaling();

	/**
	 * Allows the GestureHandler object to react to touch events.
	 * @param ev motion event.
     * @return true if the event was processed, false otherwise.
     */
	boolean onTouchEvent(MotionEvent ev);

}
