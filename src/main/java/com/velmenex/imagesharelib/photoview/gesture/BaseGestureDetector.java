/*
 * Turns a raw touch stream into drag and fling callbacks on an OnGestureListener. ACTION_DOWN
 * obtains a VelocityTracker and records the start point. ACTION_MOVE reports deltas once movement
 * from the last reported point reaches the touch slop. ACTION_UP computes velocity and reports a
 * fling when it is fast enough; both CANCEL and UP recycle the tracker. Subclasses override
 * getEventX and getEventY to read a chosen pointer. The listener is called without a null check,
 * so setListener must come before any touch event.
 */
package com.velmenex.imagesharelib.photoview.gesture;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

public class BaseGestureDetector implements GestureHandler {

	protected OnGestureListener listener;

	@Override
	public void setListener(OnGestureListener listener) {
		this.listener = listener;		
	}
	
	/**
	 * The last reported point. Move deltas are measured from here, and subclasses reset it when
	 * the active pointer changes.
	 */
	float lastX;
	float lastY;
	
	/**
	 * Both thresholds come from ViewConfiguration and are scaled for the screen density.
	 */
	final float touchSlop;
	final float minFlingVelocity;
	
	private boolean dragging;
	
	private VelocityTracker velocityTracker;

	public BaseGestureDetector(Context context) {
		final ViewConfiguration configuration = ViewConfiguration.get(context);
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		touchSlop = configuration.getScaledTouchSlop();
	}

	float getEventX(MotionEvent ev) {
		return ev.getX();
	}

	float getEventY(MotionEvent ev) {
		return ev.getY();
	}

	@Override
	public boolean isScaling() {
		return false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			velocityTracker = VelocityTracker.obtain();
			if (null != velocityTracker) {
				velocityTracker.addMovement(ev);
			} else {
				Log.i("CupcakeGestureDetector", "Velocity tracker is null");
			}
			
			lastX = getEventX(ev);
			lastY = getEventY(ev);
			dragging = false;
			break;
			
		case MotionEvent.ACTION_MOVE: {
			final float x = getEventX(ev);
			final float y = getEventY(ev);
			final float dx = x - lastX;
			final float dy = y - lastY;
			
			// Until dragging starts, lastX and lastY are not advanced, so the distance is measured
			// from the down point. For example, with a slop of 8, a move of (6, 6) is about 8.49
			// away and starts the drag.
			if (!dragging) {
				// Compare the drag distance with the touch slop
				dragging = Math.sqrt(dx * dx + dy * dy) >= touchSlop;
			}
			
			if (dragging) {
				// The first drag delta includes the whole distance covered before the slop was
				// reached. After that, deltas are per event, because lastX and lastY advance each
				// time.
				listener.onDrag(dx, dy);
				lastX = x;
				lastY = y;
				
				if (velocityTracker != null) {
					velocityTracker.addMovement(ev);
				}
			}
			break;
		}
			
		case MotionEvent.ACTION_CANCEL: 
			// Recycle Velocity Tracker
			if (velocityTracker != null) {
				velocityTracker.recycle();
				velocityTracker = null;
			}
			break;
			
		case MotionEvent.ACTION_UP:
			if (dragging && null != velocityTracker) {
				lastX = getEventX(ev);
				lastY = getEventY(ev);
				
				// Compute velocity in pixels per second
				velocityTracker.addMovement(ev);
				// A unit of 1000 gives pixels per second, the same unit as minFlingVelocity.
				velocityTracker.computeCurrentVelocity(1000);

				final float vX = velocityTracker.getXVelocity();
				final float vY = velocityTracker.getYVelocity();
				
				
				// If the velocity is at least minVelocity, perform a fling
				if (Math.max(Math.abs(vX), Math.abs(vY)) >= minFlingVelocity) {
					// A fling needs either axis to reach the minimum; for example, vX=-600 and
					// vY=100 against a minimum of 50 passes on the x axis. Velocities are negated
					// before being passed on.
					listener.onFling(lastX, lastY, -vX, -vY);
				}
			}

			if (null != velocityTracker) {
				velocityTracker.recycle();
				velocityTracker = null;
			}
			break;
		}
		
		// Every event is reported as consumed, whatever its action.
		return true;
	}

}
