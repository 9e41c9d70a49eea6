/*
 * Extends the base drag and fling detection to multi-touch by following one active pointer.
 * onTouchEvent first updates which pointer is active and stores its current index. It then hands
 * the event to the base class, whose overridden getEventX and getEventY read that pointer's
 * coordinates.
 */
package com.velmenex.imagesharelib.photoview.gesture;

import android.annotation.TargetApi;
import android.content.Context;
import android.view.MotionEvent;

import com.velmenex.imagesharelib.photoview.PointerUtils;

@TargetApi(5)
public class MultiPointerGestureDetector extends BaseGestureDetector {

	/**
	 * The pointer id stays stable across events, while the index is recomputed on every event
	 * because indexes shift as pointers go down and up.
	 */
	private int activePointerId = -1;
	private int activePointerIndex = 0;

	public MultiPointerGestureDetector(Context context) {
		super(context);
	}

	@Override
	float getEventX(MotionEvent ev) {
		// If the indexed read throws, for example because the stored index is -1, the primary
		// pointer's coordinates are used instead.
		try {
			return ev.getX(activePointerIndex);
		} catch (Exception e) {
			return ev.getX();
		}
	}

	@Override
	float getEventY(MotionEvent ev) {
		try {
			return ev.getY(activePointerIndex);
		} catch (Exception e) {
			return ev.getY();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			activePointerId = ev.getPointerId(0);
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			activePointerId = MotionEvent.INVALID_POINTER_ID;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			final int pointerIndex = PointerUtils.getPointerIndex(ev.getAction());
			final int pointerId = ev.getPointerId(pointerIndex);
			if (pointerId == activePointerId) {
				// This was our active pointer going up. Choose a new active
				// pointer and adjust accordingly.
				final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
				activePointerId = ev.getPointerId(newPointerIndex);
				lastX = ev.getX(newPointerIndex);
				lastY = ev.getY(newPointerIndex);
			}
			break;
		}

		// When no pointer is active, this looks up pointer id 0 instead.
		activePointerIndex = ev.findPointerIndex(activePointerId != MotionEvent.INVALID_POINTER_ID ? activePointerId
				: 0);

		return super.onTouchEvent(ev);
	}
}
